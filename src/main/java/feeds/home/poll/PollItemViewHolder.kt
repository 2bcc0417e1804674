/*
 * Binds one feed row to its own PollItemViewModel, built per holder from the application's shared
 * objects. The init block observes each LiveData to fill the row's views and routes clicks. Clap
 * and vote go to the view model. The options button makes it publish selectedPollID, which opens a
 * popup whose choices either open the edit screen or go out through feedOptionsSubject. A row
 * click goes through onRowClick, and onNavigateToFeedDetailScreen then opens the detail screen.
 */
package feeds.home.poll

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.RadioGroup
import android.widget.TextView
import application.MyApplication
import com.root.flab.R
import data.remote.response.Posts
import feeds.create.post.CreatePostActivity
import feeds.detail.FeedDetailActivity
import feeds.home.FeedOptions
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import utils.base.BaseItemViewHolder
import utils.checkedIndex
import utils.showAnswers
import utils.showMessages

/**
 * A feed row. A poll row shows its answers and a vote button; a post row ([pollVoteCastSubject]
 * null) hides them.
 */
open class PollItemViewHolder(
    parent: ViewGroup,
    private val feedOptionsSubject: PublishSubject<FeedOptions>,
    private val pollVoteCastSubject: PublishSubject<Pair<Int, Posts>>?
) : BaseItemViewHolder<Posts, PollItemViewModel>(R.layout.item_feed, parent, MyApplication.getInstance().run {
    /**
     * Each holder gets a new view model and CompositeDisposable. Only the scheduler, helper and
     * repository are app-wide.
     */
    PollItemViewModel(schedulerProvider, CompositeDisposable(), networkHelper, postListRepository)
}) {

    // The cast throws unless the row's context is an Activity. It is used for strings, popups and
    // starting screens for result.
    protected val activity = parent.context as Activity

    init {
        val answers = itemView.findViewById<RadioGroup>(R.id.rg_answers)
        val vote = itemView.findViewById<Button>(R.id.btn_vote)
        val clap = itemView.findViewById<Button>(R.id.btn_clap)
        val options = itemView.findViewById<Button>(R.id.btn_options)
        // Decided once per holder, so a holder stays a post row or a poll row for its whole life.
        itemView.findViewById<View>(R.id.poll_part).visibility = if (pollVoteCastSubject == null) View.GONE else View.VISIBLE

        viewModel.pollTitle.observe(this) { itemView.findViewById<TextView>(R.id.tv_title).text = it }
        viewModel.pollDescription.observe(this) { itemView.findViewById<TextView>(R.id.tv_description).text = it }
        viewModel.pollCreatedDate.observe(this) { itemView.findViewById<TextView>(R.id.tv_date).text = it }
        viewModel.username.observe(this) { itemView.findViewById<TextView>(R.id.tv_username).text = it }
        viewModel.department.observe(this) { itemView.findViewById<TextView>(R.id.tv_department).text = it }
        viewModel.numberOfComments.observe(this) {
            itemView.findViewById<TextView>(R.id.tv_comments).text = activity.getString(R.string.comments_count, it)
        }
        viewModel.numberOfClaps.observe(this) {
            itemView.findViewById<TextView>(R.id.tv_claps).text = activity.getString(R.string.claps_count, it)
        }
        // The row only claps: PollItemViewModel.onClapClick counts every answer as a clap.
        viewModel.hasClapped.observe(this) {
            clap.setText(if (it) R.string.clapped else R.string.clap)
            clap.isEnabled = !it
        }
        viewModel.isOptionsAvailable.observe(this) { options.visibility = if (it) View.VISIBLE else View.GONE }
        // showAnswers receives null for a post without poll info.
        viewModel.pollInfo.observe(this) { answers.showAnswers(it?.answers) }
        viewModel.isActive.observe(this) { vote.isEnabled = it }
        viewModel.hasUserTookPartInPoll.observe(this) {
            itemView.findViewById<View>(R.id.tv_voted).visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.loading.observe(this) {
            itemView.findViewById<View>(R.id.progress).visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.showMessages(this, activity)
        viewModel.selectedPollID.observe(this) { selected ->
            PopupMenu(activity, options).apply {
                // Menu item IDs reuse the string resource IDs, so the click handler tells items
                // apart by the same constants.
                if (selected.canEdit) menu.add(0, R.string.edit, 0, R.string.edit)
                if (selected.canDelete) menu.add(0, R.string.delete, 0, R.string.delete)
                if (selected.canReport) menu.add(0, R.string.report, 0, R.string.report)
                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        // The edit screen is started from the Activity, so its result reaches the
                        // Activity's onActivityResult, not this row.
                        R.string.edit -> CreatePostActivity.open(activity, selected.feedID)
                        R.string.delete -> viewModel.onFeedDeleteClick(feedOptionsSubject)
                        else -> viewModel.onFeedReportAbuseClick(feedOptionsSubject, selected.position, selected.feedID)
                    }
                    true
                }
            }.show()
        }
        viewModel.onNavigateToFeedDetailScreen.observe(this) { event ->
            event.getIfNotHandled()?.let { FeedDetailActivity.open(activity, it.second) }
        }

        clap.setOnClickListener { viewModel.onClapClick() }
        options.setOnClickListener { viewModel.onPollOptionsClick() }
        vote.setOnClickListener {
            // The !! requires a poll row, where the subject is set. The checked index is passed as
            // it is, even when it is below zero.
            viewModel.onVoteSubmit(answers.checkedIndex(), pollVoteCastSubject!!)
        }
        itemView.setOnClickListener { onRowClick() }
    }

    // open so a subclass can change what a row click does. By default the view model decides, and
    // any navigation arrives through onNavigateToFeedDetailScreen.
    protected open fun onRowClick() = viewModel.onPollClick()
}
