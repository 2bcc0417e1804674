/*
 * Binds the feed list to a RecyclerView, choosing a post or poll view holder from each item's
 * post_type. The adapter shares two PublishSubjects with the holders, so their option and vote
 * events reach subscribers of feedOptionsEvent and pollVoteCastEvent. A lifecycle observer on the
 * parent forwards stop, start and destroy to the holders of the attached RecyclerView, while
 * window attach and detach start and stop single holders. The RecyclerView reference is set in
 * onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView, and the lifecycle callbacks
 * do nothing while it is null. The data methods change postsList and then issue the matching
 * notify call.
 */
package feeds.home

import android.view.ViewGroup

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import data.remote.response.Posts

import feeds.home.poll.PollItemViewHolder
import feeds.home.post.PostItemViewHolder

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import utils.base.BaseItemViewHolder

/**
 * [RecyclerView.Adapter] for the feed list, showing posts and polls.
 * Item view holders follow the lifecycle of the parent.
 */
class PostsAdapter(private val parentLifecycle: Lifecycle,
                   private val postsList: ArrayList<Posts>,
                   private val feedOptionsSubject: PublishSubject<FeedOptions>,
                   private val pollVoteCastSubject: PublishSubject<Pair<Int, Posts>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types follow post_type values 1 and 2 directly.
     */
    companion object {
        const val TYPE_POSTS = 1
        const val TYPE_POLL_FEEDBACK = 2
    }

    /**
     * Held only while the adapter is attached, so the lifecycle callbacks can reach the child view
     * holders.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Exposed as read-only Observables, so callers can subscribe but cannot emit.
     */
    val feedOptionsEvent: Observable<FeedOptions> = feedOptionsSubject
    val pollVoteCastEvent: Observable<Pair<Int, Posts>> = pollVoteCastSubject

    init {
        parentLifecycle.addObserver(object : LifecycleObserver {
            // On stop, every child currently laid out is stopped, whether or not it is visible;
            // each holder is cast to BaseItemViewHolder.
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onParentStop() {
                if (recyclerView != null) {
                    for (index in 0 until recyclerView!!.childCount) {
                        recyclerView!!.getChildAt(index)?.let { itView ->
                            (recyclerView!!.getChildViewHolder(itView) as BaseItemViewHolder<*, *>).onStop()
                        }
                    }
                }
            }

            // On start, only positions from the first to the last visible item are restarted. When
            // nothing is visible the positions come back as -1, the check below fails, and nothing
            // runs.
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onParentStart() {
                if (recyclerView != null && recyclerView!!.layoutManager is LinearLayoutManager) {
                    val firstVisibleItem =
                        (recyclerView!!.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    val lastVisibleItem =
                        (recyclerView!!.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    if (firstVisibleItem >= 0 && lastVisibleItem >= firstVisibleItem) {
                        for (index in firstVisibleItem..lastVisibleItem) {
                            recyclerView!!.findViewHolderForAdapterPosition(index)
                                ?.let { itViewHolder ->
                                    (itViewHolder as BaseItemViewHolder<*, *>).onStart()
                                }
                        }
                    }
                }
            }

            // On destroy, each child holder is destroyed and its view model is also cleared
            // through onManualCleared.
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onParentDestroy() {
                if (recyclerView != null) {
                    for (index in 0 until recyclerView!!.childCount)
                        recyclerView!!.getChildAt(index)?.let { itView ->
                            (recyclerView!!.getChildViewHolder(itView) as BaseItemViewHolder<*, *>).run {
                                onDestroy()
                                viewModel.onManualCleared()
                            }
                        }
                }
            }
        })
    }

    /**
     * Append the next page of data into the adapter
     */
    fun appendData(dataList: List<Posts>) {
        val oldItemCount = itemCount
        postsList.addAll(dataList)
        val updatedItemCount = itemCount
        // From an empty adapter a full refresh is issued. Appending an empty list leaves the count
        // unchanged and triggers no notify.
        if (oldItemCount == 0 && updatedItemCount > 0) {
            notifyDataSetChanged()
        }
        else if (1 <= oldItemCount && updatedItemCount > oldItemCount) {
            // With 10 items and 5 added, this inserts positions 10 to 14.
            notifyItemRangeInserted(oldItemCount, updatedItemCount - oldItemCount)
        }
    }

    fun changeFeedAtIndex(feed: Posts?) {
        // For a null feed the inline message lambda runs and its return leaves the method, so no
        // exception is thrown; after this line feed is treated as non-null.
        checkNotNull(feed) { return }
        // The item is found by id, not by position, and only the first match is replaced.
        val indexOfFeed = postsList.indexOfFirst { it.id == feed.id }
        if (indexOfFeed > -1) {
            postsList[indexOfFeed] = feed
            notifyItemChanged(indexOfFeed)
        }
    }

    override fun getItemCount(): Int {
        return postsList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any other post_type gives -1, which onCreateViewHolder rejects with a RuntimeException.
        return when (postsList[position].post_type) {
            1 -> TYPE_POSTS
            2 -> TYPE_POLL_FEEDBACK
            else -> -1
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemModel = postsList[position]
        // Holders of any other type are left unbound.
        when (holder) {
            is PostItemViewHolder -> {
                holder.bind(itemModel, position)
            }
            is PollItemViewHolder -> {
                holder.bind(itemModel, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_POSTS -> PostItemViewHolder(parent, feedOptionsSubject)
            TYPE_POLL_FEEDBACK -> PollItemViewHolder(parent, feedOptionsSubject, pollVoteCastSubject)
            else -> throw RuntimeException("No match for $viewType")
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Each holder is started when its view enters the window, paired with the stop in
     * onViewDetachedFromWindow.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        when (holder) {
            is PostItemViewHolder -> holder.onStart()
            is PollItemViewHolder -> holder.onStart()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        when (holder) {
            is PostItemViewHolder -> holder.onStop()
            is PollItemViewHolder -> holder.onStop()
        }
    }

    /**
     * This method takes care of flushing out the list before displaying the new list on pull to refresh,
     * taking care of called [notifyDataSetChanged]
     */
    fun setData(newList: List<Posts>, isPullToRefresh: Boolean?) {
        // Only an explicit true clears the list; false or null adds newList after the existing
        // items. In both cases the whole list is redrawn.
        if (isPullToRefresh == true) {
            postsList.clear()
        }
        postsList.addAll(newList)
        notifyDataSetChanged()
    }

    fun removeFeed(feedID: Int) {
        // Uses the same id lookup as changeFeedAtIndex; an id that is not present changes nothing
        // and sends no notification.
        val indexOfFeed = postsList.indexOfFirst { it.id == feedID }
        if (indexOfFeed > -1) {
            postsList.removeAt(indexOfFeed)
            // Simply notify that item has been removed
            notifyItemRemoved(indexOfFeed)
        }
    }
}
