/*
 * Checks PostsAdapter under Robolectric. The adapter is built over the test's own posts list, so
 * each test drives it through its methods and then reads that list, or a data observer's
 * callbacks, to see the result.
 */
package feeds.home

import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import data.remote.response.Posts
import data.remote.response.UserInfo
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostsAdapterTest {

    /**
     * Gives the adapter a Lifecycle without an activity; the registry is never moved to any state
     * in these tests.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }
    private val posts = ArrayList<Posts>()
    private val adapter = PostsAdapter(owner.lifecycle, posts, PublishSubject.create(), PublishSubject.create())

    /**
     * Builds a Posts where only id, type and title vary, and every other field is a fixed value.
     */
    private fun post(id: Int, type: Int = 1, title: String = "Post $id") = Posts(1, "2026-12-01T09:00:00Z", "", id,
        ArrayList(), type, title, false, false, false, 0, UserInfo("Ann", "Lee", emptyList(), null), 0, false, null)

    @Test
    fun setDataAppendsAPageAndReplacesTheListOnPullToRefresh() {
        // Both null and false append, so the list becomes [1, 2]; true then clears it before
        // adding, which leaves [3].
        adapter.setData(listOf(post(1)), null)
        adapter.setData(listOf(post(2)), false)
        assertEquals(listOf(1, 2), posts.map { it.id })
        adapter.setData(listOf(post(3)), true)
        assertEquals(listOf(3), posts.map { it.id })
    }

    @Test
    fun appendDataInsertsTheNewItemsAfterTheOldOnes() {
        adapter.setData(listOf(post(1)), null)
        val inserted = ArrayList<Pair<Int, Int>>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted.add(positionStart to itemCount) }
        })
        adapter.appendData(listOf(post(2), post(3)))
        // With one old item, the two new ones are reported as a single insertion at position 1
        // with count 2.
        assertEquals(listOf(1 to 2), inserted)
    }

    @Test
    fun feedsAreChangedAndRemovedByIdAndUnknownIdsAreIgnored() {
        adapter.setData(listOf(post(1), post(2)), null)
        adapter.changeFeedAtIndex(post(2, title = "Edited"))
        // Neither post 9 nor null matches an id in the list, so both calls leave it unchanged.
        adapter.changeFeedAtIndex(post(9))
        adapter.changeFeedAtIndex(null)
        assertEquals(listOf("Post 1", "Edited"), posts.map { it.title })
        // removeFeed takes an id, not an index: removing 1 leaves post 2, whereas index 1 would
        // have removed post 2 itself.
        adapter.removeFeed(1)
        adapter.removeFeed(9)
        assertEquals(listOf(2), posts.map { it.id })
    }

    @Test
    fun anUnknownPostTypeIsRejected() {
        // A post of type 3 gets no view holder, so creating one for it must throw.
        adapter.setData(listOf(post(1, type = 3)), null)
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        assertThrows(RuntimeException::class.java) { adapter.onCreateViewHolder(parent, adapter.getItemViewType(0)) }
    }
}
