/*
 * Base for Robolectric tests that run against a local FeedServer on the port taken from base_url.
 * Tests poll with awaitThat or await until LiveData or view state changes, because results are
 * posted to the main looper, and they read all visible text with screenText.
 */
package feeds

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import application.MyApplication
import com.root.flab.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer

/**
 * Starts the backend replacement of stubs/ on the app's base_url setting, fresh for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {

    lateinit var server: FeedServer
    val app: MyApplication get() = MyApplication.getInstance()

    @Before
    fun startServer() {
        server = FeedServer(Uri.parse(app.getString(R.string.base_url)).port).start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Runs the main looper, where the view models' answers arrive, until [condition] holds.
     */
    fun awaitThat(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling the shadow main looper runs queued main-thread work, such as LiveData
            // postValue results, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Fails the test once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    fun <T> await(live: LiveData<T>, until: (T) -> Boolean = { true }): T {
        // A null value counts as not there yet, so await waits for the first value that meets
        // until.
        awaitThat { live.value?.let(until) == true }
        return live.value!!
    }

    fun screenText(activity: Activity): String {
        // A depth-first walk that collects each TextView's text, one per line; other leaf views
        // add nothing.
        fun text(view: View): String = when (view) {
            is TextView -> view.text.toString() + "\n"
            is ViewGroup -> (0 until view.childCount).joinToString("") { text(view.getChildAt(it)) }
            else -> ""
        }
        return text(activity.window.decorView)
    }
}
