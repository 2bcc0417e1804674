/*
 * Keeps the process-wide instance in a companion field that onCreate sets, so getInstance throws
 * UninitializedPropertyAccessException if it is read earlier. onCreate fills the lateinit fields
 * in order: the image base URL, the network helper, then one NetworkService that both repositories
 * share. schedulerProvider alone is ready at construction.
 */
package application

import android.app.Application
import com.root.flab.R
import data.remote.Networking
import data.repository.CreateFeedRepository
import data.repository.PostListRepository
import utils.NetworkHelper
import utils.rx.RxSchedulerProvider
import utils.rx.SchedulerProvider

/**
 * Creates the objects that the screens and list rows hand to their view models. The server's
 * address is the base_url setting.
 */
class MyApplication : Application() {

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance
    }

    lateinit var imgBaseUrl: String
    val schedulerProvider: SchedulerProvider = RxSchedulerProvider()
    lateinit var networkHelper: NetworkHelper
    lateinit var postListRepository: PostListRepository
    lateinit var createFeedRepository: CreateFeedRepository

    override fun onCreate() {
        super.onCreate()
        instance = this
        imgBaseUrl = getString(R.string.img_base_url)
        networkHelper = NetworkHelper(this)
        // Networking.create runs once here, so both repositories use the same Retrofit instance
        // and OkHttpClient.
        val networkService = Networking.create(getString(R.string.base_url))
        postListRepository = PostListRepository(networkService)
        createFeedRepository = CreateFeedRepository(networkService)
    }
}
