/*
 * Loads paginated feeds through a PublishProcessor of page numbers and keeps the shared
 * allFeedsList in step with deletions, edits, new posts and pull-to-refresh, publishing each
 * change through LiveData. Page numbers enter through getMoreFeeds or onPullRefresh, and the init
 * pipeline fetches them on the io scheduler one after another with concatMapMaybe; numbers pushed
 * while the pipeline cannot take them are dropped by onBackpressureDrop. On success it appends the
 * results and stores the next link. The loading flag gates loadMore, and a null feedsUrl stops
 * further page requests. Delete and report calls run as separate one-shot requests in the same
 * CompositeDisposable.
 */
package feeds.home

import androidx.lifecycle.MutableLiveData

import com.root.flab.R

import data.remote.response.FeedsListResponse
import data.remote.response.Posts
import data.repository.PostListRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import utils.NetworkHelper
import utils.Resource
import utils.base.BaseViewModel
import utils.rx.SchedulerProvider

class FeedsListViewModel(schedulerProvider: SchedulerProvider,
                         compositeDisposable: CompositeDisposable,
                         networkHelper: NetworkHelper,
                         private val postListRepository: PostListRepository,
                         private val allFeedsList: ArrayList<Posts>,
                         private val paginator: PublishProcessor<Int>) : BaseViewModel(schedulerProvider, compositeDisposable, networkHelper) {

    /**
     * Last page number requested; it starts at 0, so the first getMoreFeeds asks for page 1.
     */
    private var page: Int = 0
    val loading: MutableLiveData<Boolean> = MutableLiveData()
    val feeds: MutableLiveData<Resource<Pair<FeedsListResponse, Boolean?>>> = MutableLiveData()
    val onPostDelete: MutableLiveData<Int> = MutableLiveData()
    /**
     * Marks that the next delivered page answers a pull-to-refresh; it is sent along with the
     * response so the observer can tell a replacement from an append.
     */
    private val isPullToRefresh: MutableLiveData<Boolean> = MutableLiveData()
    val refreshFeeds: MutableLiveData<Resource<List<Posts>>> = MutableLiveData()
    val feedsCount: MutableLiveData<Int> = MutableLiveData()
    val onFeedEdit: MutableLiveData<Resource<Posts>> = MutableLiveData()

    /**
     * Next-page link from the last response. It starts non-null so the first load runs, and once a
     * response carries a null next, getMoreFeeds sends no more pages.
     */
    private var feedsUrl: String? = ""

    /**
     * Subscribed once at construction. concatMapMaybe turns each page request into a Maybe, so a
     * failing request completes empty instead of ending the whole stream.
     */
    init {
        // Every page number pushed into the paginator loads that page of feeds
        compositeDisposable.add(paginator
            .onBackpressureDrop()
            .doOnNext { loading.postValue(true) }
            .concatMapMaybe { pageNumber -> postListRepository.getFeedsList(page = pageNumber)
                    .subscribeOn(Schedulers.io())
                    .doOnError {
                        // A failed page is reported and dropped here, so the paginator keeps
                        // serving; the next load asks for the same page again.
                        page--
                        isPullToRefresh.postValue(false)
                        loading.postValue(false)
                        handleError(it)
                    }
                    .toMaybe()
                    .onErrorComplete()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                loading.postValue(false)

                // The pull-to-refresh flag is read here, before it is reset to false below, so the
                // observer gets the flag that belongs to this page.
                feeds.postValue(Resource.success(Pair(response, isPullToRefresh.value)))

                // The count is taken from the response as-is; removeFeed and onNewFeed later
                // overwrite it with the local list size.
                feedsCount.postValue(response.count)

                allFeedsList.addAll(response.results)
                feedsUrl = response.next
                isPullToRefresh.postValue(false)
            }, { throwable ->
                isPullToRefresh.postValue(false)
                loading.postValue(false)
                handleError(throwable)
            }))
    }

    /**
     * Advances the page and pushes it only when online and a next link is known. For example, once
     * a response returns next = null, further calls leave page unchanged and send nothing.
     */
    private fun getMoreFeeds() {
        if (checkInternetConnection() && feedsUrl != null) {
            page++
            paginator.onNext(page)
        }
    }

    /**
     * Removes the first post with a matching id, then posts a success message, the deleted id and
     * the new list size; an unknown id changes nothing.
     */
    private fun removeFeed(feedID: Int) {
        val indexOfFeed = allFeedsList.indexOfFirst { it.id == feedID }
        if (indexOfFeed > -1) {
            allFeedsList.removeAt(indexOfFeed)
            messageStringId.postValue(Resource.success(R.string.feed_deleted))
            onPostDelete.postValue(feedID)
            feedsCount.postValue(allFeedsList.size)
        }
    }

    /**
     * The post is removed locally only after the server call succeeds. An id of zero or below, or
     * no connection, skips the call entirely; index is not used.
     */
    fun deleteFeed(index: Int, feedID: Int) {
        if (checkInternetConnection() && feedID > 0) {
            loading.postValue(true)
            compositeDisposable.add(postListRepository.makeFeedDeleteCall(feedID = feedID)
                .subscribeOn(schedulerProvider.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading.postValue(false)
                    removeFeed(feedID)
                }, {
                    loading.postValue(false)
                    handleError(it)
                }))
        }
    }

    /**
     * The reason is sent wrapped in a JSON object under the "notes" key, e.g. {"notes":"spam"}.
     * Success only posts a message and leaves the list unchanged.
     */
    fun reportAbuse(index: Int, feedID: Int, reason: String) {
        if (checkInternetConnection() && feedID > 0) {
            loading.postValue(true)
            val jsonObject = JSONObject()
            jsonObject.put("notes", reason)
            compositeDisposable.add(postListRepository.makeFeedReportAbuseCall(feedID = feedID, notes = jsonObject.toString())
                .subscribeOn(schedulerProvider.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading.postValue(false)
                    messageStringId.postValue(Resource.success(R.string.feed_report_success))
                }, {
                    loading.postValue(false)
                    handleError(it)
                }))
        }
    }

    override fun onCreate() {
        getMoreFeeds()
    }

    fun loadMore() {
        // loading starts as null, so loadMore has no effect until a first page request has set and
        // cleared the flag; it also does nothing while a request is running.
        if (loading.value != null && loading.value == false) {
            getMoreFeeds()
        }
    }

    /*Replaces the feed at the given index and notifies observers of the edit*/
    fun onFeedEdit(feed: Posts?, index: Int) {
        if (feed != null) {
            // index must lie within allFeedsList or the assignment throws; a null feed is ignored.
            allFeedsList[index] = feed

            onFeedEdit.postValue(Resource.success(feed))
        }
    }

    fun onNewFeed(feed: Posts) {
        // New posts go to the top. Observers receive a copy, so later changes to allFeedsList do
        // not alter the list that was posted.
        allFeedsList.add(0, feed)
        refreshFeeds.postValue(Resource.success(ArrayList(allFeedsList)))
        feedsCount.postValue(allFeedsList.size)
    }

    fun onPullRefresh() {
        // Resets to page 1 and clears the local list before requesting, without the connection,
        // loading and feedsUrl checks that getMoreFeeds and loadMore apply.
        page = 1
        isPullToRefresh.postValue(true)
        allFeedsList.clear()
        paginator.onNext(page)
    }
}
