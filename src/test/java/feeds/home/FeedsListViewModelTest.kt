/*
 * Drives FeedsListViewModel against the server that the ServerTest base provides; each test calls
 * onCreate, waits on the view model's streams and checks paging over 14 feeds in pages of 10.
 */
package feeds.home

import data.remote.response.Posts
import feeds.ServerTest
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import org.junit.Assert.assertEquals
import org.junit.Test

class FeedsListViewModelTest : ServerTest() {

    private val allFeeds = ArrayList<Posts>()
    /**
     * JUnit makes a new test instance for each test, so each one gets a fresh view model and an
     * empty allFeeds.
     */
    private val viewModel by lazy {
        FeedsListViewModel(app.schedulerProvider, CompositeDisposable(), app.networkHelper, app.postListRepository,
            allFeeds, PublishProcessor.create())
    }

    @Test
    fun theFirstPageReachesFeeds() {
        viewModel.onCreate()
        val page = await(viewModel.feeds).data!!.first
        assertEquals(14, page.count)
        // With 14 feeds at 10 per page, the first page holds 10 and count reports all 14.
        assertEquals(10, page.results.size)
        assertEquals(14, await(viewModel.feedsCount))
    }

    @Test
    fun loadMoreFollowsPagesUntilNextIsNull() {
        viewModel.onCreate()
        await(viewModel.loading) { !it }
        viewModel.loadMore()
        // The second page is the last one, because 14 - 10 leaves 4 and next is null.
        val page = await(viewModel.feeds) { it.data!!.first.next == null }.data!!.first
        assertEquals(4, page.results.size)
        await(viewModel.loading) { !it }
        viewModel.loadMore()
        assertEquals(false, viewModel.loading.value)
        assertEquals(14, allFeeds.map { it.id }.distinct().size)
    }

    @Test
    fun aFailedPageIsReportedAndAskedForAgainByTheNextLoad() {
        viewModel.onCreate()
        await(viewModel.loading) { !it }
        // Stopping the server makes the next page request fail and report a message; after the
        // restart, the same page is asked for again and all 14 ids still arrive.
        server.stop()
        viewModel.loadMore()
        await(viewModel.messageString)
        await(viewModel.loading) { !it }
        server.start()
        viewModel.loadMore()
        await(viewModel.feeds) { it.data!!.first.next == null }
        assertEquals(14, allFeeds.map { it.id }.distinct().size)
    }
}
