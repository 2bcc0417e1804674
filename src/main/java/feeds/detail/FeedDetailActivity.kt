/*
 * Shows one post as a flat list of typed rows: the post, its clap and comment counts, who clapped,
 * a comments label, and the comments or a no-comments row. rowText renders each row as text.
 * onCreate builds the view model and observes its results, patching the local rows in place. It
 * then wires the buttons and finally requests the detail. Row 0 must be the post row, since the
 * header buttons and the poll read rows[0].post. An edit sets a result without closing; a delete
 * sets the deleted ID and closes.
 */
package feeds.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import application.MyApplication
import com.root.flab.R
import data.remote.response.AppreciatedBy
import io.reactivex.disposables.CompositeDisposable
import model.feeds.ClapsComments
import model.feeds.FeedDetailDataModel
import model.feeds.Vote
import utils.askReportReason
import utils.checkedIndex
import utils.showAnswers
import utils.showMessages
import utils.textAdapter

/**
 * One post with its claps and comments; started with the post's id, it answers with the changed
 * post or the deleted id.
 */
class FeedDetailActivity : ComponentActivity() {

    companion object {
        /**
         * These keys are shared with CreatePostActivity and read by FeedsListActivity. Renaming
         * one breaks the other screens' results.
         */
        const val EXTRA_FEED_ID = "feed_id"
        const val EXTRA_POST = "post"
        const val EXTRA_DELETED_ID = "deleted_id"

        /**
         * Request code 1. FeedsListActivity handles this result on the same path as the create
         * screen's.
         */
        fun open(activity: Activity, feedID: Int) = activity.startActivityForResult(
            Intent(activity, FeedDetailActivity::class.java).putExtra(EXTRA_FEED_ID, feedID), 1)
    }

    /**
     * Backs the ListView. Each update edits this list and then notifies the adapter.
     */
    private val rows = ArrayList<FeedDetailDataModel>()
    lateinit var viewModel: FeedDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_detail)
        val feedID = intent.getIntExtra(EXTRA_FEED_ID, 0)
        val app = MyApplication.getInstance()
        viewModel = FeedDetailViewModel(app.schedulerProvider, CompositeDisposable(), app.networkHelper,
            app.postListRepository, ArrayList(), ArrayList())

        val list = findViewById<ListView>(R.id.lv_rows)
        val adapter = textAdapter(rows) { rowText(it) }
        list.adapter = adapter
        val comment = findViewById<EditText>(R.id.et_comment)
        val send = findViewById<Button>(R.id.btn_send)
        val answers: RadioGroup = findViewById(R.id.rg_answers)

        viewModel.feedDetailData.observe(this) { resource ->
            rows.clear()
            // A full load replaces every row. data must be non-null or the !! throws.
            rows.addAll(resource.data!!)
            adapter.notifyDataSetChanged()
            val post = rows[0].post!!
            findViewById<View>(R.id.btn_delete).visibility = if (post.canDelete) View.VISIBLE else View.GONE
            // Report is hidden on the user's own post. Delete follows canDelete.
            findViewById<View>(R.id.btn_report).visibility = if (post.isOwner) View.GONE else View.VISIBLE
            answers.showAnswers(post.pollInfo?.answers)
        }
        viewModel.moreComments.observe(this) {
            rows.addAll(it.data!!)
            adapter.notifyDataSetChanged()
        }
        viewModel.newComment.observe(this) { resource ->
            rows.removeAll { it.type == "no_comments_present" }
            val label = rows.indexOfFirst { it.type == "feed_label_comments" }
            // New comments go right after the comments label, e.g. with the label at index 3 they
            // start at 4. Without a label they are appended.
            rows.addAll(if (label < 0) rows.size else label + 1, resource.data!!.second)
            // first carries the new counts. Passing null for claps leaves the clappers row as it
            // is.
            updateCounts(resource.data!!.first, null)
            comment.text.clear()
            adapter.notifyDataSetChanged()
        }
        viewModel.likeOnComment.observe(this) { resource ->
            val (position, liked) = resource.data!!
            // position comes from the item click below, so the updated comment replaces the row
            // that was tapped.
            rows[position] = rows[position].copy(comment = liked)
            adapter.notifyDataSetChanged()
        }
        viewModel.refreshClap.observe(this) { resource ->
            updateCounts(resource.data!!.first, resource.data!!.second)
            adapter.notifyDataSetChanged()
        }
        viewModel.updatePollOnVote.observe(this) { resource ->
            rows[0] = rows[0].copy(post = resource.data)
            answers.showAnswers(resource.data!!.pollInfo?.answers)
        }
        viewModel.isPoll.observe(this) {
            findViewById<View>(R.id.poll_part).visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.buttonEnable.observe(this) { send.isEnabled = it }
        viewModel.loading.observe(this) {
            findViewById<View>(R.id.progress).visibility = if (it) View.VISIBLE else View.GONE
        }
        // Does not finish: the edited post becomes the result whenever the user leaves.
        viewModel.editedPost.observe(this) { setResult(RESULT_OK, Intent().putExtra(EXTRA_POST, it)) }
        viewModel.deleteSuccess.observe(this) {
            if (it) {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_DELETED_ID, feedID))
                finish()
            }
        }
        viewModel.showMessages(this, this)

        findViewById<View>(R.id.btn_clap).setOnClickListener { viewModel.onClapClick(feedID) }
        send.setOnClickListener { viewModel.onSendComment(feedID, comment.text.toString()) }
        findViewById<View>(R.id.btn_delete).setOnClickListener { viewModel.onDelete(feedID) }
        findViewById<View>(R.id.btn_report).setOnClickListener {
            askReportReason { viewModel.onReportAbuse(0, feedID, it) }
        }
        findViewById<View>(R.id.btn_vote).setOnClickListener {
            val chosen = answers.checkedIndex()
            if (chosen < 0) Toast.makeText(this, R.string.pls_select_one_option, Toast.LENGTH_SHORT).show()
            else viewModel.onVoteSubmit(Vote(feedID, viewModel.post.pollInfo!!.answers[chosen].id))
        }
        list.setOnItemClickListener { _, _, position, _ ->
            rows[position].comment?.let { viewModel.onLikeOnCommentClick(it.id, position) }
        }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // True once the last row is on screen, and again on each scroll callback while it
                // stays there. onLoadMoreComments is called each time.
                if (total > 0 && first + visible >= total) viewModel.onLoadMoreComments()
            }
        })
        viewModel.getFeedDetail(feedID)
    }

    /**
     * Copies the counts row and, when claps is non-null, the clappers row. Other rows are kept as
     * they are.
     */
    private fun updateCounts(clapsComments: ClapsComments, claps: List<AppreciatedBy>?) {
        rows.replaceAll {
            when {
                it.type == "feed_claps_comments" -> it.copy(clapsComments = clapsComments)
                it.type == "feed_claps" && claps != null -> it.copy(claps = ArrayList(claps))
                else -> it
            }
        }
    }

    /**
     * Each row type maps to one text. Any other type, "no_comments_present" included, shows the
     * no-comments text.
     */
    private fun rowText(row: FeedDetailDataModel): CharSequence = when (row.type) {
        "feed_detail" -> row.post!!.run {
            "${userInfo.firstName} ${userInfo.lastName}\n$title\n${Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)}"
        }
        "feed_claps_comments" -> row.clapsComments!!.run {
            getString(R.string.claps_count, clapCount) + ", " + getString(R.string.comments_count, commentsCount)
        }
        "feed_claps" -> getString(R.string.clapped_by,
            row.claps!!.joinToString { "${it.userInfo.firstName} ${it.userInfo.lastName}" })
        "feed_label_comments" -> getString(row.label!!)
        "feed_comments" -> row.comment!!.run {
            getString(if (hasLiked) R.string.comment_row_liked else R.string.comment_row, content, likeCount)
        }
        else -> getString(R.string.no_comments)
    }
}
