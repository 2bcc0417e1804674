/*
 * Checks PostValidator's functions without the server: the gif markup added to a description, and
 * the per-field results for a new post and an edit. resources turns the validations into a
 * field-to-resource map, so a whole outcome compares in one assertion.
 */
package feeds.create.post

import android.net.Uri
import com.root.flab.R
import okhttp3.MultipartBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import utils.Resource

@RunWith(RobolectricTestRunner::class)
class PostValidatorTest {

    /**
     * A minimal part; these tests only need one entry in the images list.
     */
    private val image = MultipartBody.Part.createFormData("images", "a.jpg")

    /**
     * associate keeps the last resource when a field repeats.
     */
    private fun resources(validations: List<PostValidator.Validation>) =
        validations.associate { it.field to it.resource }

    @Test
    fun checkForGIFAppendsTheGifMarkupThatTheViewModelReads() {
        assertEquals("Hi<gif>https://media.example/a.gif</gif>",
            PostValidator.checkForGIF("Hi", Uri.parse("https://media.example/a.gif")))
        assertEquals("<gif>https://media.example/a.gif</gif>",
            PostValidator.checkForGIF(null, Uri.parse("https://media.example/a.gif")))
        assertEquals("Hi", PostValidator.checkForGIF("Hi", null))
        // With neither text nor GIF, the result stays null.
        assertNull(PostValidator.checkForGIF(null, null))
    }

    @Test
    fun aPostNeedsATitleAndAtLeastOneEntry() {
        // Blank text counts as empty: a one-space title fails, and a space-only description with
        // no images gives no entry.
        assertEquals(mapOf(PostValidator.Validation.Field.TITLE to Resource.error(R.string.title_field_empty),
            PostValidator.Validation.Field.AT_LEAST_ONE_ENTRY to Resource.error(R.string.at_least_one_entry)),
            resources(PostValidator.validatePostFields(" ", " ", emptyList())))
        // A null description passes when an image is present; every field then reports success
        // with no data.
        assertEquals(setOf(Resource.success<Int>()),
            resources(PostValidator.validatePostFields("Title", null, listOf(image))).values.toSet())
    }

    @Test
    fun anEditCountsTheImagesThatThePostKeeps() {
        // An edit that keeps one existing image has an entry even with empty text and no new
        // images; a null count of kept images does not.
        assertEquals(Resource.success<Int>(), resources(PostValidator.validateEditPostFields("Title", "", emptyList(), 1))
            [PostValidator.Validation.Field.AT_LEAST_ONE_ENTRY])
        assertEquals(Resource.error(R.string.at_least_one_entry), resources(PostValidator.validateEditPostFields(
            "Title", "", emptyList(), null))[PostValidator.Validation.Field.AT_LEAST_ONE_ENTRY])
    }
}
