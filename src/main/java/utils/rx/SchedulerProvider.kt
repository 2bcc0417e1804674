/*
 * Hides the RxJava IO scheduler behind an interface; RxSchedulerProvider returns Schedulers.io().
 */
package utils.rx

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

interface SchedulerProvider {

    fun io(): Scheduler
}

class RxSchedulerProvider : SchedulerProvider {

    override fun io(): Scheduler = Schedulers.io()
}
