/*
 * Backs a screen for creating and editing posts: it holds form state in LiveData fields, copies
 * picked image streams into files, loads an existing feed for editing and sends new or edited
 * posts through CreateFeedRepository. Editing starts with getFeedDetail, which fills postTitle,
 * gifURL, postDescription and photosList by parsing the XML-like description with Jsoup.
 * Submitting reads titleField, gifURL and shareWithDeptOnlyField, runs PostValidator, posts the
 * results to validationsList (which feeds titleValidation and atleastOneEntry) and calls the
 * repository only when every check succeeds. Work runs on the io scheduler, results are observed
 * on the main thread, and each subscription is added to compositeDisposable.
 */
package feeds.create.post

import android.graphics.Color
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import application.MyApplication
import com.root.flab.R
import data.remote.response.Posts
import data.repository.CreateFeedRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import model.feeds.ExistingImages
import model.feeds.FeedUserSearchModel
import model.feeds.NewImages
import model.feeds.Photos
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import utils.Event
import utils.FileUtils
import utils.NetworkHelper
import utils.Resource
import utils.Status
import utils.base.BaseViewModel
import utils.rx.SchedulerProvider

class CreatePostViewModel(
        schedulerProvider: SchedulerProvider,
        compositeDisposable: CompositeDisposable,
        networkHelper: NetworkHelper,
        private val createFeedRepository: CreateFeedRepository,
        private val directory: File
) : BaseViewModel(schedulerProvider, compositeDisposable, networkHelper) {

    /**
     * Each async job sets this to true when it starts and back to false on every success and error
     * path, so it can drive a progress indicator.
     */
    val loading = MutableLiveData(false)

    /**
     * Each load replaces the whole list. Picked images become NewImages entries, and the images of
     * a fetched feed become ExistingImages entries.
     */
    val photosList = MutableLiveData<ArrayList<Photos>>()

    /**
     * Written by onCreatePost and onEditPost. The two per-field validation LiveData declared
     * further down are derived from it.
     */
    private val validationsList = MutableLiveData<List<PostValidator.Validation>>()

    val titleField = MutableLiveData<String>()
    val descriptionField = MutableLiveData<String>()

    /**
     * Holds either Color.RED or a color resource id, as chosen by onTitleChange.
     */
    val titleCharCount = MutableLiveData<Int>()

    val shareWithDeptOnlyField = MutableLiveData<Boolean>()

    val onSuccess = MutableLiveData<Event<Posts>>()

    val postTitle = MutableLiveData<String>()
    /**
     * Holds the description with its tag markup stripped, paired with the users tagged in it.
     * Posted by checkForTagInEditMode.
     */
    val postDescription = MutableLiveData<Pair<String, List<FeedUserSearchModel>>>()
    val buttonEnable = MutableLiveData<Boolean>()
    val gifURL = MutableLiveData<Uri>()

    /**
     * Wraps the picked gallery URIs in an Event, the same way onSuccess wraps the posted result.
     */
    val imageCropperList = MutableLiveData<Event<List<Uri>>>()

    val usersList = MutableLiveData<Resource<List<FeedUserSearchModel>>>()

    /**
     * Returns the parsed plain text, or null for null or blank input. Example: "Hi <gif>abc</gif>"
     * has the text "Hi abc". The code posts "abc" as gifURL and returns "Hi " once the GIF text is
     * removed.
     */
    private fun checkForGIF(description: String?): String? {
        description?.let {
            if (description.trim() != "") {
                val doc = Jsoup.parse(description, "", Parser.xmlParser())
                val gifElements = doc.select("gif")

                var desc = doc.text()
                if (gifElements.size > 0) {
                    // Only the first gif element is used. Posting its text as the GIF URI is a
                    // side effect of this check.
                    gifURL.postValue(Uri.parse(gifElements.first().text()))
                    val gifText = gifElements.first().text()
                    // The removal ignores case and strips every occurrence of the GIF text, not
                    // only the one that sat inside the gif element.
                    desc = desc.replace(gifText, "", true)
                }
                return desc
            } else {
                return null
            }
        }
        return null
    }

    /**
     * Rebuilds the editable text and the tagged users from a stored description. Example: "Hi
     * <tag><start_index>3</start_index><end_index>10</end_index><pk>7</pk><display_name>Ann
     * Lee</display_name></tag>" posts "Hi Ann Lee" with one user: pk 7, firstName "Ann", lastName
     * "Lee", startIndex 3, endIndex 10.
     */
    fun checkForTagInEditMode(desc: String?) {
        val list = mutableListOf<FeedUserSearchModel>()
        if (desc != null && desc.trim() != "") {
            var str: String = desc
            val doc = Jsoup.parse(desc, "", Parser.xmlParser())
            val gifElements = doc.select("gif")
            if (gifElements.size > 0) {
                // The raw gif markup is cut from the original string. Everything below edits that
                // raw string, not the Jsoup text.
                str = desc.replace("<gif>${gifElements.first().text()}</gif>", "", true)
            }
            val tagElements = doc.select("tag")
            if (tagElements.size > 0) {
                // These are declared outside the loop, so a tag with no start_index or end_index
                // reuses the previous tag's value, or -1 for the first tag.
                var startIndex = -1
                var endIndex = -1
                var pk: Int
                var displayName: String
                var firstName: String
                var lastName: String

                tagElements.forEach {
                    val startIndexElements = it.select("start_index")
                    if (startIndexElements.size > 0) {
                        // The index text is parsed with toInt. The whole element is then cut from
                        // str, so only the display name text stays where the tag was.
                        startIndex = startIndexElements.first().text().toInt()
                        str = str.replace("<start_index>${startIndexElements.first().text()}</start_index>", "", true)
                    }
                    val endIndexElements = it.select("end_index")
                    if (endIndexElements.size > 0) {
                        endIndex = endIndexElements.first().text().toInt()
                        str = str.replace("<end_index>${endIndexElements.first().text()}</end_index>", "", true)
                    }
                    val pkElements = it.select("pk")
                    if (pkElements.size > 0) {
                        pk = pkElements.first().text().toInt()
                        str = str.replace("<pk>${pkElements.first().text()}</pk>", "", true)
                    } else {
                        // A tag with no pk element gets -1.
                        pk = -1
                    }
                    displayName = it.select("display_name").first().text()

                    // Splits at the first space: "Ann Lee Smith" gives "Ann" and "Lee Smith". A
                    // name with no space, or with a leading space, stays whole as firstName.
                    val indexOfSpace = displayName.indexOf(" ")
                    if (indexOfSpace > 0) {
                        firstName = displayName.substring(0, indexOfSpace)
                        lastName = displayName.substring(indexOfSpace)
                        lastName = lastName.trim()
                    } else {
                        firstName = displayName
                        lastName = ""
                    }

                    list.add(FeedUserSearchModel(
                            pk = pk,
                            firstName = firstName,
                            lastName = lastName,
                            profilePic = "",
                            startIndex = startIndex,
                            endIndex = endIndex
                    ))
                    // Strips only the wrapper markup, and does so on every pass, so the display
                    // name text remains at the tag's position.
                    str = str.replace("<tag>", "")
                    str = str.replace("</tag>", "")
                    str = str.replace("<display_name>", "")
                    str = str.replace("</display_name>", "")
                }
            }
            postDescription.postValue(str to list)
        } else {
            // Null or blank input still posts an empty text and an empty list, so observers always
            // receive a value.
            postDescription.postValue("" to list)
        }

    }

    override fun onCreate() {}

    /**
     * Wraps the text as a multipart form field. A null text gives a null part.
     */
    private fun createPartFromString(text: String?): RequestBody? {
        return if (text != null)
            RequestBody.create(MultipartBody.FORM, text)
        else
            null
    }

    /**
     * Picks one field's result from the latest validation list, and emits Resource.unknown() when
     * that field is absent. The mapping runs only while the result is observed.
     */
    private fun filterValidation(field: PostValidator.Validation.Field): LiveData<Resource<Int>> =
            Transformations.map(validationsList) {
                it.find { validation -> validation.field == field }
                        ?.resource
                        ?: Resource.unknown()
            }

    val titleValidation = filterValidation(PostValidator.Validation.Field.TITLE)

    val atleastOneEntry = filterValidation(PostValidator.Validation.Field.AT_LEAST_ONE_ENTRY)

    /**
     * Copies every stream into a file in directory on the io scheduler, then publishes the saved
     * files as new photos on the main thread.
     */
    fun createFilesOfSelectedImages(inputStreamList: ArrayList<InputStream?>) {
        loading.postValue(true)
        compositeDisposable.add(Observable.fromCallable {
            return@fromCallable inputStreamList.map {
                it?.let {
                    // A null stream maps to null, and the success handler skips it.
                    return@map FileUtils.saveInputStreamToFile(it, directory, 500)
                }
            }.toList()
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(schedulerProvider.io())
                .subscribe({
                    val images = arrayListOf<Photos>()
                    it.forEach {
                        it?.let {
                            images.add(Photos(
                                    existingImages = null,
                                    newImages = NewImages(imagePath = it)
                            ))
                        }
                    }
                    // This replaces photosList instead of appending, so earlier picks are dropped
                    // from it.
                    photosList.postValue(images)
                    loading.postValue(false)

                }, {
                    loading.postValue(false)
                    // On failure, the error's localized message goes to messageString and
                    // photosList keeps its old value.
                    messageString.postValue(Resource.error(it.localizedMessage))

                }))
    }

    /**
     * When offline, or when feedID is zero or negative, nothing is posted, not even loading.
     */
    fun getFeedDetail(feedID: Int) {
        if (checkInternetConnection()) {
            if (feedID > 0) {
                loading.postValue(true)
                compositeDisposable.add(createFeedRepository.getFeedDetail(feedID)
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
                            postTitle.postValue(response.title)

                            // Called for its side effect of posting gifURL. checkForTagInEditMode
                            // then parses the same raw description for tags.
                            checkForGIF(response.description)
                            checkForTagInEditMode(response.description)

                            val responseImagesList = response.images
                            val imagesList = arrayListOf<Photos>()
                            responseImagesList.forEach {
                                // Each thumbnail path is prefixed with imgBaseUrl to build the
                                // shown image address.
                                val existingImages = ExistingImages(it.imageID,
                                        "${MyApplication.getInstance().imgBaseUrl}${it.thumbnailImageUrl}"
                                )
                                imagesList.add(Photos(
                                        existingImages = existingImages,
                                        newImages = null
                                ))
                            }
                            photosList.postValue(imagesList)

                            loading.postValue(false)
                        }, {
                            loading.postValue(false)
                            handleError(it)
                        }))
            }
        }
    }

    /**
     * Disables the button, validates, and sends the post only if every validation succeeds and the
     * device is online. Every path re-enables the button and clears loading.
     */
    fun onCreatePost(mediaFiles: List<MultipartBody.Part>, text: String) {
        buttonEnable.postValue(false)
        loading.postValue(true)

        // Builds the description to send from the typed text and the GIF URI that is current at
        // call time.
        val desc = PostValidator.checkForGIF(text, gifURL.value)

        val validations = PostValidator.validatePostFields(
                title = titleField.value,
                description = desc,
                imagesList = mediaFiles
        )
        validationsList.postValue(validations)

        // An empty validation list also blocks sending, because nothing can be confirmed as
        // successful.
        if (validations.isNotEmpty()) {
            val successList = validations.filter { it.resource.status == Status.SUCCESS }
            // Because of the && operator, the connection is checked only after all validations
            // have passed.
            if (successList.size == validations.size
                    && checkInternetConnection()) {

                // Maps the switch to the request value: true gives 10 and false gives 20. A value
                // must have been set through onShareWithDeptOnlyChange first, or the !! operator
                // throws.
                val finalShareWithDeptOnly = if (shareWithDeptOnlyField.value!!) {
                    10
                } else {
                    20
                }

                compositeDisposable.add(createFeedRepository
                        .createPost(
                                title = createPartFromString(titleField.value),
                                description = createPartFromString(desc),
                                mediaFiles = mediaFiles,
                                shareWithDeptOnly = finalShareWithDeptOnly
                        )
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            messageStringId.postValue(Resource.success(R.string.successful_posted))
                            onSuccess.postValue(Event(it))
                            loading.postValue(false)
                            buttonEnable.postValue(true)
                        }, {
                            loading.postValue(false)
                            handleError(it)
                            buttonEnable.postValue(true)
                        }))

            } else {
                // Failed validation or no connection ends here, with no request sent.
                loading.postValue(false)
                buttonEnable.postValue(true)
            }
        } else {
            loading.postValue(false)
            buttonEnable.postValue(true)
        }
    }

    /**
     * Follows the same flow as onCreatePost, but validation also receives imagesCount. The request
     * carries feedID and deleteImageIDs and sends no share setting.
     */
    fun onEditPost(mediaFiles: List<MultipartBody.Part>,
                   feedID: Int,
                   deleteImageIDs: String?,
                   imagesCount: Int?,
                   text: String?) {

        buttonEnable.postValue(false)
        loading.postValue(true)

        val desc = PostValidator.checkForGIF(text, gifURL.value)

        val validations = PostValidator.validateEditPostFields(
                title = titleField.value,
                description = desc,
                imagesList = mediaFiles,
                imagesCount = imagesCount
        )
        validationsList.postValue(validations)

        if (validations.isNotEmpty()) {
            val successList = validations.filter { it.resource.status == Status.SUCCESS }
            if (successList.size == validations.size
                    && checkInternetConnection()) {

                // Like the create call, this runs on the io scheduler. Success or error both
                // restore loading and the button.
                compositeDisposable.add(createFeedRepository
                        .editPost(
                                title = createPartFromString(titleField.value),
                                description = createPartFromString(desc),
                                mediaFiles = mediaFiles,
                                feedID = feedID,
                                deleteImageIDs = deleteImageIDs

                        )
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            onSuccess.postValue(Event(it))
                            messageStringId.postValue(Resource.success(R.string.successful_edit_post))
                            loading.postValue(false)
                            buttonEnable.postValue(true)
                        }, {
                            loading.postValue(false)
                            handleError(it)
                            buttonEnable.postValue(true)
                        }))

            } else {
                loading.postValue(false)
                buttonEnable.postValue(true)
            }
        } else {
            loading.postValue(false)
            buttonEnable.postValue(true)
        }
    }

    /**
     * Stores the chosen GIF, which the next submit reads through gifURL.value.
     */
    fun onGIFSelection(uri: Uri) {
        gifURL.postValue(uri)
    }

    /**
     * Only forwards the picked URIs inside an Event. No file is created here.
     */
    fun onGalleryImageSelected(uriList: List<Uri>) {
        imageCropperList.postValue(Event(uriList))
    }

    /**
     * Posting null clears the GIF URI, which the next submit reads.
     */
    fun onRemoveGif() {
        gifURL.postValue(null)
    }

    fun onShareWithDeptOnlyChange(shareWithDeptOnly: Boolean) {
        shareWithDeptOnlyField.postValue(shareWithDeptOnly)
    }

    /**
     * Titles longer than 80 characters, from 81 up, post Color.RED. Titles of 80 or fewer post the
     * color resource id.
     */
    fun onTitleChange(title: String) {
        titleField.postValue(title)
        if (title.length > 80)
            titleCharCount.postValue(Color.RED)
        else
            titleCharCount.postValue(R.color.poll_char_count_color)
    }

    /**
     * Waits for 500 ms without new text and skips a query equal to the previous one. switchMap
     * drops a search still running when a new query arrives, so only the latest result reaches
     * usersList.
     */
    fun searchUser(inputText: Observable<String>) {
        compositeDisposable.addAll(inputText.debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap {
                    createFeedRepository.searchUsers(it)
                            .onErrorReturn {
                                // On failure, usersList receives an error resource at this point,
                                // and the search goes on with the next text.
                                usersList.postValue(Resource.error(null))
                                emptyList()
                            }
                }
                .subscribeOn(schedulerProvider.io())
                .doOnError {
                    handleError(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val list = mutableListOf<FeedUserSearchModel>()
                    // A failed search gives an empty success list. Missing names become empty
                    // strings, and the picture path is prefixed with imgBaseUrl.
                    it?.let {
                        it.forEach {
                            // The existing-search model is rebuilt here with no startIndex or
                            // endIndex passed.
                            list.add(FeedUserSearchModel(
                                    pk = it.pk,
                                    firstName = it.firstName ?: "",
                                    lastName = it.lastName ?: "",
                                    profilePic = "${MyApplication.getInstance().imgBaseUrl}${it.profilePicUrl}"
                            ))
                        }
                    }
                    usersList.postValue(Resource.success(list))
                }, {
                    handleError(it)
                }))
    }

}
