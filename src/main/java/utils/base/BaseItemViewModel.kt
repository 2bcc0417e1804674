package utils.base

import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import utils.NetworkHelper
import utils.rx.SchedulerProvider

/**
 * The view model of one list row: the row's item and its position in the list.
 */
abstract class BaseItemViewModel<T : Any>(
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable,
    networkHelper: NetworkHelper
) : BaseViewModel(schedulerProvider, compositeDisposable, networkHelper) {

    val data: MutableLiveData<T> = MutableLiveData()
    val position: MutableLiveData<Int> = MutableLiveData()

    fun onManualCleared() = onCleared()

    /**
     * The server's ISO-8601 UTC time, such as 2026-12-01T09:30:00Z, as a day like 01 Dec 2026.
     */
    fun changeDateFormat(date: String): String {
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        parser.timeZone = TimeZone.getTimeZone("UTC")
        return SimpleDateFormat("dd MMM yyyy", Locale.US).format(parser.parse(date)!!)
    }
}
