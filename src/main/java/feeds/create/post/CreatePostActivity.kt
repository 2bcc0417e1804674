/*
 * Runs the create/edit form. onCreate builds a CreatePostViewModel, wires each input to it and
 * observes its LiveData, then calls its onCreate and getFeedDetail last, even when the ID is 0.
 * The screen keeps its own photo list plus the IDs of server images the user removed. On submit it
 * turns new photos into multipart parts: a feed ID above 0 edits, otherwise it creates. Picked
 * gallery URIs go to the view model, and imageCropperList asks the screen to open streams for
 * them. photosList returns the resulting photos, and onSuccess ends the screen with the post as
 * its result.
 */
package feeds.create.post

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.activity.ComponentActivity
import application.MyApplication
import com.root.flab.R
import feeds.detail.FeedDetailActivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.InputStream
import model.feeds.Photos
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import utils.Resource
import utils.Status
import utils.showMessages
import utils.textAdapter

/**
 * Creates a post, or edits the one whose id it is started with; answers with the post.
 */
class CreatePostActivity : ComponentActivity() {

    companion object {
        /**
         * Same "feed_id" key as the detail screen, so both screens read their ID alike.
         */
        const val EXTRA_FEED_ID = FeedDetailActivity.EXTRA_FEED_ID

        /** The same key as the detail screen's, so that the feed list reads both results alike. */
        const val EXTRA_POST = FeedDetailActivity.EXTRA_POST
        /**
         * Request code for the gallery pick, distinct from the 1 and 2 used to start the detail
         * and create screens.
         */
        private const val PICK_IMAGES = 3

        /**
         * Started for result with request code 2. A feedID of 0 opens an empty form for a new
         * post.
         */
        fun open(activity: Activity, feedID: Int) = activity.startActivityForResult(
            Intent(activity, CreatePostActivity::class.java).putExtra(EXTRA_FEED_ID, feedID), 2)
    }

    /**
     * Kept server images and newly picked ones, in display order. List row i is photos[i].
     */
    private val photos = ArrayList<Photos>()
    /**
     * Server image IDs the user removed, sent on edit as one comma-joined string.
     */
    private val removedImageIDs = ArrayList<Int>()
    lateinit var viewModel: CreatePostViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_post)
        // 0 when the extra is missing, which the submit handler treats as creating a post.
        val feedID = intent.getIntExtra(EXTRA_FEED_ID, 0)
        val app = MyApplication.getInstance()
        viewModel = CreatePostViewModel(app.schedulerProvider, CompositeDisposable(), app.networkHelper,
            app.createFeedRepository, File(cacheDir, "images"))

        val title = findViewById<EditText>(R.id.et_title)
        val description = findViewById<EditText>(R.id.et_description)
        val counter = findViewById<TextView>(R.id.tv_title_count)
        val shareWithDeptOnly = findViewById<CheckBox>(R.id.cb_share)
        val gif = findViewById<EditText>(R.id.et_gif)
        val submit = findViewById<View>(R.id.btn_submit)
        // A kept photo shows its server URL and a new one its file name. An entry with neither set
        // throws at the !!.
        val photosAdapter = textAdapter(photos) { it.existingImages?.url ?: File(it.newImages!!.imagePath).name }
        val photosView = findViewById<ListView>(R.id.lv_photos)
        photosView.adapter = photosAdapter
        val users = ArrayList<String>()
        val usersAdapter = textAdapter(users) { it }
        findViewById<ListView>(R.id.lv_users).adapter = usersAdapter

        title.onTextChanged { viewModel.onTitleChange(it) }
        shareWithDeptOnly.setOnCheckedChangeListener { _, checked -> viewModel.onShareWithDeptOnlyChange(checked) }
        // Pushes the checkbox's starting state, since the listener fires only on later changes.
        viewModel.onShareWithDeptOnlyChange(shareWithDeptOnly.isChecked)
        val searchText = PublishSubject.create<String>()
        findViewById<EditText>(R.id.et_search).onTextChanged { searchText.onNext(it) }
        // The view model receives the stream once, here. Each later keystroke arrives through
        // searchText.
        viewModel.searchUser(searchText)

        findViewById<View>(R.id.btn_add_images).setOnClickListener {
            // With EXTRA_ALLOW_MULTIPLE the answer may come as clipData (several images) or data
            // (one). onActivityResult handles both.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_IMAGES)
        }
        findViewById<View>(R.id.btn_add_gif).setOnClickListener { viewModel.onGIFSelection(Uri.parse(gif.text.toString())) }
        findViewById<View>(R.id.btn_remove_gif).setOnClickListener { viewModel.onRemoveGif() }
        photosView.setOnItemClickListener { _, _, position, _ ->
            photos.removeAt(position).existingImages?.let { removedImageIDs.add(it.imageID) }
            photosAdapter.notifyDataSetChanged()
        }
        submit.setOnClickListener {
            // Only newly picked photos are uploaded. Kept server images are not sent again.
            val parts = photos.mapNotNull { it.newImages }.map {
                val file = File(it.imagePath)
                // Each new image goes under the form field "images", with its file name and the
                // type image/jpeg.
                MultipartBody.Part.createFormData("images", file.name, file.asRequestBody("image/jpeg".toMediaType()))
            }
            // ifEmpty turns an empty join into null, so no delete_image_ids part is sent. Removing
            // server images 4 and 9 sends "4,9". photos.size counts kept plus new images and is
            // passed as the post's image count.
            if (feedID > 0) viewModel.onEditPost(parts, feedID, removedImageIDs.joinToString(",").ifEmpty { null },
                photos.size, description.text.toString())
            else viewModel.onCreatePost(parts, description.text.toString())
        }

        // Shows the title length against 80, e.g. a 12-character title gives "12/80".
        viewModel.titleField.observe(this) { counter.text = "${it.length}/80" }
        // titleCharCount holds either Color.RED itself or a color resource ID, which getColor
        // resolves.
        viewModel.titleCharCount.observe(this) { counter.setTextColor(if (it == Color.RED) it else getColor(it)) }
        // errorText yields null for a non-error resource, and that clears the field's error.
        viewModel.titleValidation.observe(this) { title.error = errorText(it) }
        viewModel.atleastOneEntry.observe(this) { description.error = errorText(it) }
        viewModel.gifURL.observe(this) { findViewById<TextView>(R.id.tv_gif).text = it?.toString() ?: "" }
        viewModel.imageCropperList.observe(this) { event ->
            event.getIfNotHandled()?.let { uris ->
                viewModel.createFilesOfSelectedImages(ArrayList<InputStream?>(uris.map { contentResolver.openInputStream(it) }))
            }
        }
        viewModel.photosList.observe(this) {
            // Each delivery is appended after the photos already shown.
            photos.addAll(it)
            photosAdapter.notifyDataSetChanged()
        }
        viewModel.usersList.observe(this) { resource ->
            users.clear()
            resource.data?.forEach { users.add("${it.firstName} ${it.lastName}") }
            usersAdapter.notifyDataSetChanged()
        }
        viewModel.postTitle.observe(this) { title.setText(it) }
        // Only the pair's first value, the text, is put in the field.
        viewModel.postDescription.observe(this) { description.setText(it.first) }
        viewModel.buttonEnable.observe(this) { submit.isEnabled = it }
        viewModel.loading.observe(this) {
            findViewById<View>(R.id.progress).visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.onSuccess.observe(this) { event ->
            event.getIfNotHandled()?.let {
                // The post goes under the detail screen's key, where FeedsListActivity reads it to
                // insert or replace a row.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_POST, it))
                finish()
            }
        }
        viewModel.showMessages(this, this)
        viewModel.onCreate()
        viewModel.getFeedDetail(feedID)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes, cancelled picks and results without data.
        if (requestCode != PICK_IMAGES || resultCode != RESULT_OK || data == null) return
        val clipData = data.clipData
        // listOfNotNull gives an empty list when neither clipData nor data is set, and that empty
        // list is still passed on.
        val uris = if (clipData != null) (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
        else listOfNotNull(data.data)
        viewModel.onGalleryImageSelected(uris)
    }

    /**
     * An error resource must carry a string resource ID in data, or the !! throws.
     */
    private fun errorText(resource: Resource<Int>): String? =
        if (resource.status == Status.ERROR) getString(resource.data!!) else null

    /**
     * Hands over the full text after each change. The other two callbacks are required by
     * TextWatcher and do nothing.
     */
    private fun EditText.onTextChanged(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(text: Editable) = action(text.toString())

        override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
