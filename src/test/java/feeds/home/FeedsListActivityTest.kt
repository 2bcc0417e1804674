/*
 * Runs FeedsListActivity against the stub server and works it as a user would: scrolling, tapping
 * row buttons, choosing popup options and dialog buttons, and answering the screens it starts for
 * a result. The helpers wait for the first page of ten rows, scroll to a row to get its view
 * holder, and find a first-page post that meets a condition.
 */
package feeds.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import com.root.flab.R
import data.remote.response.Posts
import feeds.ServerTest
import feeds.detail.FeedDetailActivity
import feeds.home.poll.PollItemViewHolder
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class FeedsListActivityTest : ServerTest() {

    /**
     * Built on first use inside a test, after the server has started, and run to resumed.
     */
    private val activity by lazy { Robolectric.buildActivity(FeedsListActivity::class.java).setup().get() }
    private val list by lazy { activity.findViewById<RecyclerView>(R.id.rv_feeds) }

    /**
     * Ten items in the adapter and at least one laid-out child mean the first page is on screen.
     */
    private fun firstPage() = awaitThat { activity.adapter.itemCount == 10 && list.childCount > 0 }

    /**
     * Scrolling first lets the RecyclerView lay out and bind the row; only rows that are laid out
     * have a view holder.
     */
    private fun holder(position: Int): PollItemViewHolder {
        list.scrollToPosition(position)
        awaitThat { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position) as PollItemViewHolder
    }

    /**
     * Only the ten first-page posts held by the list view model are searched.
     */
    private fun positionOf(condition: (Posts) -> Boolean) =
        (0 until 10).first { condition(activity.viewModel.feeds.value!!.data!!.first.results[it]) }

    private fun pickOption(position: Int, option: Int) {
        holder(position).itemView.findViewById<View>(R.id.btn_options).performClick()
        // Robolectric records the latest popup; the menu item ids here are the string resource ids
        // of their titles.
        awaitThat { ShadowPopupMenu.getLatestPopupMenu() != null }
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(option, 0)
    }

    @Test
    fun theFirstPageIsShownAndTheNextLoadedAtTheEnd() {
        firstPage()
        // The header shows the server's total of 14, while only 10 rows are loaded.
        assertTrue(screenText(activity).contains("14 posts"))
        // Reaching the last row of the page is expected to load page 2, giving 14 rows.
        list.scrollToPosition(9)
        awaitThat { activity.adapter.itemCount == 14 }
    }

    @Test
    fun pullToRefreshReplacesTheList() {
        firstPage()
        holder(9)
        awaitThat { activity.adapter.itemCount == 14 }
        activity.viewModel.onPullRefresh()
        // A refresh drops the second page, leaving the first ten rows.
        awaitThat { activity.adapter.itemCount == 10 }
    }

    @Test
    fun theUsersPostIsDeletedFromItsOptions() {
        firstPage()
        pickOption(positionOf { it.isOwner }, R.string.delete)
        // The deleted row leaves the list, and a Toast confirms the deletion.
        awaitThat { activity.adapter.itemCount == 9 }
        assertEquals(activity.getString(R.string.feed_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherUsersPostIsReportedFromItsOptions() {
        firstPage()
        pickOption(positionOf { !it.isOwner }, R.string.report)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("Spam")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitThat { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.feed_report_success) }
    }

    @Test
    fun aNewPostGoesOnTopAndAnEditedOneChangesInPlace() {
        firstPage()
        // The tap starts the create screen for a result; the post is created through the
        // repository and returned in that result.
        activity.findViewById<View>(R.id.btn_new_post).performClick()
        val created = app.createFeedRepository.createPost("New".toRequestBody(MultipartBody.FORM),
            "Text".toRequestBody(MultipartBody.FORM), emptyList(), 20).blockingGet()
        // receiveResult answers the intent the activity just started, with RESULT_OK and the post
        // in EXTRA_POST.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(FeedDetailActivity.EXTRA_POST, created))
        // Eleven rows show that the new post was added without a reload.
        awaitThat { activity.adapter.itemCount == 11 }
        // Row 4's post with a new title is returned through the detail screen's result.
        val edited = holder(4).viewModel.data.value!!.copy(title = "Edited")
        FeedDetailActivity.open(activity, edited.id)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(FeedDetailActivity.EXTRA_POST, edited))
        // Row 4 takes the new title while row 0 still holds the new post, so the edit replaces the
        // row in place without shifting the others.
        awaitThat { (list.findViewHolderForAdapterPosition(4) as PollItemViewHolder?)?.viewModel?.data?.value?.title == "Edited" }
        assertEquals("New", holder(0).viewModel.data.value!!.title)
    }

    @Test
    fun aPollRowClapsVotesAndOpensTheDetailScreen() {
        firstPage()
        val position = positionOf { it.pollInfo?.isPollActive == true }
        val row = holder(position)
        val post = row.viewModel.data.value!!
        val claps = post.clapCount
        // A clap must add one to the count, set hasClapped and disable the button.
        row.itemView.findViewById<View>(R.id.btn_clap).performClick()
        awaitThat { row.viewModel.data.value!!.hasClapped }
        assertEquals(claps + 1, row.viewModel.data.value!!.clapCount)
        assertTrue(!row.itemView.findViewById<View>(R.id.btn_clap).isEnabled)

        // Voting with no answer checked is refused with a Toast.
        row.itemView.findViewById<View>(R.id.btn_vote).performClick()
        awaitThat { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.pls_select_one_option) }
        (row.itemView.findViewById<RadioGroup>(R.id.rg_answers).getChildAt(0) as RadioButton).isChecked = true
        row.itemView.findViewById<View>(R.id.btn_vote).performClick()
        // The updated post comes back through the list view model's onFeedEdit, with the first
        // answer marked as voted.
        await(activity.viewModel.onFeedEdit) { it.data!!.id == post.id && it.data!!.pollInfo!!.answers[0].hasVoted }

        // Tapping the row starts the detail screen for a result, carrying the post id in
        // EXTRA_FEED_ID.
        holder(position).itemView.performClick()
        awaitThat { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FeedDetailActivity::class.java.name, started.component!!.className)
        assertEquals(post.id, started.getIntExtra(FeedDetailActivity.EXTRA_FEED_ID, 0))
    }
}
