package feeds.home.post

import android.view.ViewGroup
import feeds.detail.FeedDetailActivity
import feeds.home.FeedOptions
import feeds.home.poll.PollItemViewHolder
import io.reactivex.subjects.PublishSubject

/**
 * A post row: a feed row without the poll part. A click opens the post's detail screen directly,
 * since PollItemViewModel.onPollClick skips posts without pollInfo.
 */
class PostItemViewHolder(parent: ViewGroup, feedOptionsSubject: PublishSubject<FeedOptions>) :
    PollItemViewHolder(parent, feedOptionsSubject, null) {

    override fun onRowClick() {
        viewModel.data.value?.let { FeedDetailActivity.open(activity, it.id) }
    }
}
