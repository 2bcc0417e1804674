/*
 * Shows the feed in a RecyclerView whose PostsAdapter is given the posts list. It asks for more
 * when the last row becomes visible and reloads on pull-to-refresh. View model results are applied
 * to the adapter, and option and vote events from the adapter go back to the view model.
 * onActivityResult merges answers from the detail and create screens: a deleted ID removes a row,
 * a known post replaces its row, and an unknown post is added.
 */
package feeds.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import application.MyApplication
import com.root.flab.R
import data.remote.response.Posts
import feeds.create.post.CreatePostActivity
import feeds.detail.FeedDetailActivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.subjects.PublishSubject
import utils.askReportReason
import utils.showMessages

/**
 * The launcher: the company feed of posts and polls.
 */
class FeedsListActivity : ComponentActivity() {

    /**
     * The same list is handed to PostsAdapter. onActivityResult looks posts up in it by id.
     */
    private val posts = ArrayList<Posts>()
    lateinit var viewModel: FeedsListViewModel
    lateinit var adapter: PostsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feeds_list)
        val app = MyApplication.getInstance()
        viewModel = FeedsListViewModel(app.schedulerProvider, CompositeDisposable(), app.networkHelper,
            app.postListRepository, ArrayList(), PublishProcessor.create())
        adapter = PostsAdapter(lifecycle, posts, PublishSubject.create(), PublishSubject.create())

        val refresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_feeds)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lastVisible = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // lastVisible is -1 when there are no rows. loadMore runs on every scroll callback
                // while the last row is visible.
                if (lastVisible >= 0 && lastVisible == adapter.itemCount - 1) viewModel.loadMore()
            }
        })
        refresh.setOnRefreshListener { viewModel.onPullRefresh() }
        // ID 0 opens the create form for a new post.
        findViewById<View>(R.id.btn_new_post).setOnClickListener { CreatePostActivity.open(this, 0) }

        viewModel.feeds.observe(this) { resource ->
            resource.data?.let { adapter.setData(it.first.results, it.second) }
        }
        viewModel.feedsCount.observe(this) {
            findViewById<TextView>(R.id.tv_feeds_count).text = getString(R.string.feeds_count, it)
        }
        viewModel.onPostDelete.observe(this) { adapter.removeFeed(it) }
        viewModel.onFeedEdit.observe(this) { adapter.changeFeedAtIndex(it.data) }
        viewModel.refreshFeeds.observe(this) { resource -> resource.data?.let { adapter.setData(it, true) } }
        viewModel.loading.observe(this) {
            findViewById<View>(R.id.progress).visibility = if (it) View.VISIBLE else View.GONE
            // One loading flag drives both the spinner and the pull-to-refresh indicator.
            refresh.isRefreshing = it
        }
        viewModel.showMessages(this, this)

        adapter.feedOptionsEvent.subscribe { option ->
            when (option.type) {
                1 -> viewModel.deleteFeed(option.index, option.feedID)
                2 -> askReportReason { viewModel.reportAbuse(option.index, option.feedID, it) }
            }
        }
        // Events are (index, post) pairs, swapped here into onFeedEdit's (post, index) order.
        adapter.pollVoteCastEvent.subscribe { viewModel.onFeedEdit(it.second, it.first) }
        viewModel.onCreate()
    }

    /**
     * The detail and create/edit screens answer with the changed or new post, or the deleted id.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so results from both the detail (1) and create (2) screens
        // take this path.
        if (resultCode != RESULT_OK || data == null) return
        val post = data.getSerializableExtra(FeedDetailActivity.EXTRA_POST) as Posts?
        val index = posts.indexOfFirst { it.id == post?.id }
        when {
            // Deletion is checked first, as that result carries no post.
            data.hasExtra(FeedDetailActivity.EXTRA_DELETED_ID) ->
                adapter.removeFeed(data.getIntExtra(FeedDetailActivity.EXTRA_DELETED_ID, 0))
            post == null -> return
            // A newly created post's id is not yet in posts, so index is -1 and it is added. An
            // edited one replaces the row at index.
            index < 0 -> viewModel.onNewFeed(post)
            else -> viewModel.onFeedEdit(post, index)
        }
    }
}
