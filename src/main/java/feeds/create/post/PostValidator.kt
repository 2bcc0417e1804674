package feeds.create.post

import android.net.Uri
import com.root.flab.R
import okhttp3.MultipartBody
import utils.Resource

/**
 * The rules a post must meet before it is sent: a title, and at least one of a description, a GIF
 * or an image.
 */
object PostValidator {

    /**
     * Appends the chosen GIF to the description as `<gif>url</gif>`, the markup that
     * CreatePostViewModel reads back out of a post's description.
     */
    fun checkForGIF(text: String?, gifUri: Uri?): String? =
        if (gifUri == null) text else "${text ?: ""}<gif>$gifUri</gif>"

    fun validatePostFields(title: String?, description: String?, imagesList: List<MultipartBody.Part>): List<Validation> =
        validateEditPostFields(title, description, imagesList, 0)

    /**
     * [imagesCount] is how many images the post keeps, those already on the server included.
     */
    fun validateEditPostFields(title: String?, description: String?, imagesList: List<MultipartBody.Part>,
                               imagesCount: Int?): List<Validation> = listOf(
        if (title.isNullOrBlank()) Validation(Validation.Field.TITLE, Resource.error(R.string.title_field_empty))
        else Validation(Validation.Field.TITLE, Resource.success()),
        if (description.isNullOrBlank() && imagesList.isEmpty() && (imagesCount ?: 0) <= 0)
            Validation(Validation.Field.AT_LEAST_ONE_ENTRY, Resource.error(R.string.at_least_one_entry))
        else Validation(Validation.Field.AT_LEAST_ONE_ENTRY, Resource.success())
    )

    data class Validation(val field: Field, val resource: Resource<Int>) {

        enum class Field {
            TITLE,
            AT_LEAST_ONE_ENTRY
        }
    }
}
