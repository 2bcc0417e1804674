/*
 * Tests FeedDetailViewModel against the stub server. Each test opens a real post from the server's
 * feed pages, waits for the detail rows, then drives one action and checks the LiveData that
 * answers or the server's state afterwards. The view model is given a comments list that it fills,
 * so tests read loaded comments from it directly.
 */
package feeds.detail

import android.content.Intent
import com.root.flab.R
import data.remote.response.Comment
import data.remote.response.Posts
import feeds.ServerTest
import io.reactivex.disposables.CompositeDisposable
import model.feeds.Vote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import utils.Resource

class FeedDetailViewModelTest : ServerTest() {

    /**
     * Handed to the view model, which adds loaded comments to it.
     */
    private val comments = ArrayList<Comment>()
    private val viewModel by lazy {
        FeedDetailViewModel(app.schedulerProvider, CompositeDisposable(), app.networkHelper, app.postListRepository,
            ArrayList(), comments)
    }

    /** A post of the server's two feed pages that meets [condition]. */
    private fun feed(condition: (Posts) -> Boolean) =
        (1..2).flatMap { app.postListRepository.getFeedsList(it).blockingGet().results }.first(condition)

    /**
     * The default picks a post with more than five comments; the tests below expect seven, five on
     * the first page and two on the next.
     */
    private fun open(condition: (Posts) -> Boolean = { it.commentsCount!! > 5 }): Int {
        val id = feed(condition).id
        viewModel.getFeedDetail(id)
        await(viewModel.feedDetailData)
        return id
    }

    @Test
    fun thePostComesWithItsFirstComments() {
        open()
        val rows = viewModel.feedDetailData.value!!.data!!
        // Expected row order: the post, the counts, the claps, the comments label, then one row
        // for each comment on the first page.
        assertEquals(listOf("feed_detail", "feed_claps_comments", "feed_claps", "feed_label_comments") +
            List(5) { "feed_comments" }, rows.map { it.type })
        assertEquals(7, rows[1].clapsComments!!.commentsCount)
    }

    @Test
    fun aClapAndAnUnclap() {
        val id = open()
        viewModel.onClapClick(id)
        // The condition skips any earlier value and waits for the state after this click.
        val clapped = await(viewModel.refreshClap) { it.data!!.first.hasClapped }.data!!
        // From zero claps, one clap gives a count of 1 and the current user as the only clapper; a
        // second click reverses both.
        assertEquals(1, clapped.first.clapCount)
        assertEquals("Asha", clapped.second.single().userInfo.firstName)
        viewModel.onClapClick(id)
        val unclapped = await(viewModel.refreshClap) { !it.data!!.first.hasClapped }.data!!
        assertEquals(0, unclapped.first.clapCount)
        assertTrue(unclapped.second.isEmpty())
    }

    @Test
    fun aCommentIsSentAndABlankOneRefused() {
        val id = open()
        // A blank comment is refused with a message and no request.
        viewModel.onSendComment(id, " ")
        assertEquals(Resource.error(R.string.comment_cannot_be_empty), await(viewModel.messageStringId))
        viewModel.onSendComment(id, "Well said")
        val (counts, rows) = await(viewModel.newComment).data!!
        // The count rises from 7 to 8, and the new rows hold just the sent comment.
        assertEquals(8, counts.commentsCount)
        assertEquals("Well said", rows.single().comment!!.content)
    }

    @Test
    fun aCommentIsLiked() {
        open()
        // 4 is a list position, which the view model returns along with the updated comment.
        viewModel.onLikeOnCommentClick(comments[0].id, 4)
        val (position, comment) = await(viewModel.likeOnComment).data!!
        assertEquals(4, position)
        assertEquals(true to 1, comment.hasLiked to comment.likeCount)
    }

    @Test
    fun theSecondPageOfComments() {
        open()
        // Waits for loading to end, so the first page is complete before more comments are
        // requested.
        await(viewModel.loading) { !it }
        viewModel.onLoadMoreComments()
        assertEquals(2, await(viewModel.moreComments).data!!.size)
        // After the last page commentsURL is null; seven distinct ids mean no comment was added
        // twice.
        assertEquals(null, viewModel.commentsURL)
        assertEquals(7, comments.map { it.id }.distinct().size)
    }

    @Test
    fun aVote() {
        val id = open { it.pollInfo?.isPollActive == true }
        // Votes for the second answer; afterwards only that answer is marked as voted.
        viewModel.onVoteSubmit(Vote(id, viewModel.post.pollInfo!!.answers[1].id))
        val answers = await(viewModel.updatePollOnVote).data!!.pollInfo!!.answers
        assertEquals(listOf(false, true, false), answers.map { it.hasVoted })
        assertEquals(Resource.success(R.string.successful_vote_on_poll), viewModel.messageStringId.value)
    }

    @Test
    fun theUsersPostIsDeleted() {
        val id = open { it.isOwner }
        viewModel.onDelete(id)
        assertTrue(await(viewModel.deleteSuccess))
        // The server's count drops from 14 to 13.
        assertEquals(13, app.postListRepository.getFeedsList(1).blockingGet().count)
    }

    @Test
    fun aPostIsReported() {
        val id = open { !it.isOwner }
        viewModel.onReportAbuse(0, id, "Spam")
        assertEquals(Resource.success(R.string.feed_report_success), await(viewModel.messageStringId))
    }

    @Test
    fun theScreenShowsThePostAndItsComments() {
        val post = feed { it.commentsCount!! > 5 }
        // Opens the screen by feed id through its intent extra.
        val activity = Robolectric.buildActivity(FeedDetailActivity::class.java,
            Intent().putExtra(FeedDetailActivity.EXTRA_FEED_ID, post.id)).setup().get()
        await(activity.viewModel.feedDetailData)
        // A comment's text on screen shows that the list has drawn its rows; the post's title must
        // be there too.
        awaitThat { screenText(activity).contains("Comment 1") }
        assertTrue(screenText(activity).contains(post.title))
    }
}
