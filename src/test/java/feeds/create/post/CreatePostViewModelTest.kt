/*
 * Drives CreatePostViewModel against the stub server through its public handlers and waits on its
 * LiveData with await. Where a post is saved, the test reads it back by id through the repository,
 * so the assertions hold on what the server stored rather than on view model state.
 */
package feeds.create.post

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.root.flab.R
import feeds.ServerTest
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import model.feeds.FeedUserSearchModel
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import utils.Resource

class CreatePostViewModelTest : ServerTest() {

    /**
     * Picked images are expected to land in this cache subfolder, which the view model gets at
     * construction.
     */
    private val directory by lazy { File(app.cacheDir, "images") }
    /**
     * Built on first use inside a test, after startServer, from the app's shared scheduler,
     * network helper and repository, with a fresh CompositeDisposable.
     */
    private val viewModel by lazy {
        CreatePostViewModel(app.schedulerProvider, CompositeDisposable(), app.networkHelper, app.createFeedRepository, directory)
    }
    private val gif = "https://media.example/party.gif"

    /**
     * Encodes an 800 by 600 bitmap as PNG, giving image bytes that BitmapFactory can decode.
     */
    private fun image(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * A multipart part named images, in the form the create and edit calls take.
     */
    private fun imagePart() = MultipartBody.Part.createFormData("images", "a.png", image().toRequestBody())

    private fun detail(id: Int) = app.createFeedRepository.getFeedDetail(id).blockingGet()

    @Test
    fun aPostIsCreatedWithTitleDescriptionImageAndGif() {
        viewModel.onShareWithDeptOnlyChange(true)
        viewModel.onTitleChange("Launch day")
        viewModel.onGIFSelection(Uri.parse(gif))
        // Waiting on gifURL ensures the GIF is stored before the post is sent.
        await(viewModel.gifURL)
        // The GIF is not passed here; the assertion below expects the view model to append it to
        // the description as gif markup.
        viewModel.onCreatePost(listOf(imagePart()), "We shipped")
        // onSuccess carries an Event holding the new post; getIfNotHandled returns it only on this
        // first read.
        val saved = detail(await(viewModel.onSuccess).getIfNotHandled()!!.id)
        assertEquals("Launch day", saved.title)
        assertEquals("We shipped<gif>$gif</gif>", saved.description)
        assertEquals(1, saved.images.size)
    }

    @Test
    fun aPostWithoutTitleOrEntryIsRefused() {
        // Both get an observer because their values are read later; atleastOneEntry is read from
        // value without waiting.
        viewModel.titleValidation.observeForever {}
        viewModel.atleastOneEntry.observeForever {}
        viewModel.onShareWithDeptOnlyChange(false)
        viewModel.onCreatePost(emptyList(), "")
        assertEquals(Resource.error(R.string.title_field_empty), await(viewModel.titleValidation))
        assertEquals(Resource.error(R.string.at_least_one_entry), viewModel.atleastOneEntry.value)
        // After a refusal the submit button is expected to be enabled again.
        assertEquals(true, await(viewModel.buttonEnable))
        // The server still holding 14 posts, its starting count as the list test also shows, means
        // nothing was created.
        assertEquals(14, app.postListRepository.getFeedsList(1).blockingGet().count)
    }

    @Test
    fun anEditLoadsThePostAndSavesANewTitleAndARemovedImage() {
        // The description holds tag markup for user pk 3, spanning index 7 to 14, plus gif markup;
        // loading must parse both back out.
        val description = "Thanks <tag><pk>3</pk><display_name>Chen Li</display_name><start_index>7</start_index>" +
            "<end_index>14</end_index></tag><gif>$gif</gif>"
        val post = app.createFeedRepository.createPost("Old".toRequestBody(MultipartBody.FORM),
            description.toRequestBody(MultipartBody.FORM), listOf(imagePart()), 20).blockingGet()
        viewModel.getFeedDetail(post.id)
        assertEquals("Old", await(viewModel.postTitle))
        // The tag markup is stripped to the plain name, and the user becomes a search model with
        // span 7 to 14 and an empty picture.
        assertEquals("Thanks Chen Li" to listOf(FeedUserSearchModel(3, "Chen", "Li", "", 7, 14)),
            await(viewModel.postDescription))
        assertEquals(gif, await(viewModel.gifURL).toString())
        // The single loaded photo is an existing image; its id is passed to the edit as the image
        // to remove.
        val imageID = await(viewModel.photosList).single().existingImages!!.imageID

        viewModel.onTitleChange("New")
        // Waiting on titleField ensures the new title has reached the view model before saving.
        await(viewModel.titleField)
        // No new images and the removed image's id as text; the GIF is not passed again.
        viewModel.onEditPost(emptyList(), post.id, "$imageID", 0, "Thanks Chen Li")
        await(viewModel.onSuccess)
        val saved = detail(post.id)
        assertEquals("New", saved.title)
        // The GIF from the loaded post is appended again, while the plain text is saved without
        // tag markup.
        assertEquals("Thanks Chen Li<gif>$gif</gif>", saved.description)
        assertTrue(saved.images.isEmpty())
    }

    @Test
    fun pickedImagesAreSavedAsFiles() {
        // The null stream is expected to be skipped, so only one photo results.
        viewModel.createFilesOfSelectedImages(arrayListOf<InputStream?>(ByteArrayInputStream(image()), null))
        val path = await(viewModel.photosList).single().newImages!!.imagePath
        assertEquals(directory, File(path).parentFile)
        assertTrue(File(path).length() > 0)
    }

    @Test
    fun theTitleCounterTurnsRedAbove80Characters() {
        // Exactly 80 characters keep the normal counter color resource; 81 switch it to Color.RED,
        // so the second await waits for that value.
        viewModel.onTitleChange("a".repeat(80))
        assertEquals(R.color.poll_char_count_color, await(viewModel.titleCharCount))
        viewModel.onTitleChange("a".repeat(81))
        assertEquals(Color.RED, await(viewModel.titleCharCount) { it == Color.RED })
    }

    @Test
    fun userSearchReturnsMatchingNames() {
        // searchUser subscribes on the IO thread: the latest text must wait for it.
        viewModel.searchUser(BehaviorSubject.createDefault("LI"))
        val users = await(viewModel.usersList).data!!
        assertEquals(listOf("Chen Li"), users.map { "${it.firstName} ${it.lastName}" })
        // Picture paths are expected to be prefixed with the app's image base URL.
        assertEquals("${app.imgBaseUrl}/media/users/3.jpg", users[0].profilePic)
    }

    @Test
    fun aFailedUserSearchLeavesLaterSearchesWorking() {
        // Empty, so nothing is searched until onNext.
        val text = BehaviorSubject.create<String>()
        viewModel.searchUser(text)
        // With the server stopped, the first search fails, yet usersList still receives a value.
        server.stop()
        text.onNext("LI")
        await(viewModel.usersList)
        server.start()
        text.onNext("Chen")
        // The later search must still reach the server, so the failure must not end the
        // subscription to the text; the condition skips empty results.
        assertEquals(listOf(3), await(viewModel.usersList) { !it.data.isNullOrEmpty() }.data!!.map { it.pk })
    }

    @Test
    fun theScreenCreatesAPostFromItsFields() {
        // Builds the real screen and runs it to resumed.
        val activity = Robolectric.buildActivity(CreatePostActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_title).setText("Typed title")
        activity.findViewById<EditText>(R.id.et_description).setText("Typed text")
        // Waits until the typed text has reached the view model before submitting.
        await(activity.viewModel.titleField)
        activity.findViewById<View>(R.id.btn_submit).performClick()
        await(activity.viewModel.onSuccess)
        // A saved post finishes the screen and appears first in the server's list.
        assertTrue(activity.isFinishing)
        assertEquals("Typed title", app.postListRepository.getFeedsList(1).blockingGet().results[0].title)
    }
}
