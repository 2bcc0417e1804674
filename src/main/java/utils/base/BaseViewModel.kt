/*
 * Base for view models: it holds the scheduler source, the subscriptions to dispose and the
 * connectivity check. It has two message channels, an id and a text, that showMessages turns into
 * Toasts.
 */
package utils.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.root.flab.R
import io.reactivex.disposables.CompositeDisposable
import utils.NetworkHelper
import utils.Resource
import utils.rx.SchedulerProvider

abstract class BaseViewModel(
    protected val schedulerProvider: SchedulerProvider,
    protected val compositeDisposable: CompositeDisposable,
    protected val networkHelper: NetworkHelper
) : ViewModel() {

    val messageStringId: MutableLiveData<Resource<Int>> = MutableLiveData()
    val messageString: MutableLiveData<Resource<String>> = MutableLiveData()

    override fun onCleared() {
        // Disposing before super ends every Rx subscription the model added; a disposed
        // CompositeDisposable also disposes anything added later.
        compositeDisposable.dispose()
        super.onCleared()
    }

    /**
     * True when the device is online; otherwise the network-error message is posted.
     */
    protected fun checkInternetConnection(): Boolean =
        networkHelper.isNetworkConnected().also { connected ->
            if (!connected) messageStringId.postValue(Resource.error(R.string.network_connection_error))
        }

    protected fun handleError(throwable: Throwable?) {
        // Falls back to toString when there is no localized message; a null throwable posts null
        // data, which showMessages ignores.
        messageString.postValue(Resource.error(throwable?.localizedMessage ?: throwable?.toString()))
    }

    abstract fun onCreate()
}
