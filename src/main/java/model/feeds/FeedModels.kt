/*
 * Immutable value types for the feed screens, some wrapping server responses. As data classes they
 * compare, copy and destructure by their constructor fields, which the tests rely on when they
 * compare whole models.
 */
package model.feeds

import data.remote.response.AppreciatedBy
import data.remote.response.Comment
import data.remote.response.CommentsResponse
import data.remote.response.FeedDetailResponse
import data.remote.response.Posts

data class ClapsComments(val id: Int, val clapCount: Int, val commentsCount: Int, val hasClapped: Boolean)

/**
 * One row of the detail screen; [type] names the row, [label] is a string resource id.
 */
data class FeedDetailDataModel(
    val type: String,
    val post: Posts? = null,
    val clapsComments: ClapsComments? = null,
    val claps: List<AppreciatedBy>? = null,
    val comment: Comment? = null,
    val label: Int? = null
)

data class FeedDetailModel(val detailResponse: FeedDetailResponse, val commentsResponse: CommentsResponse)

data class Vote(val pollID: Int, val answerID: Int)

data class SelectedFeed(
    val position: Int,
    val feedID: Int,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val canReport: Boolean,
    val postType: Int
)

data class ExistingImages(val imageID: Int, val url: String)

data class NewImages(val imagePath: String)

/**
 * A photo of a post being edited: existingImages for an image already on the server, or newImages
 * for a picked file saved on the device.
 */
data class Photos(val existingImages: ExistingImages?, val newImages: NewImages?)

/**
 * startIndex and endIndex mark where the name sits in a post's text; for example, in "Thanks "
 * plus a two-word name, the span is 7 to 14. Both default to -1.
 */
data class FeedUserSearchModel(
    val pk: Int,
    val firstName: String,
    val lastName: String,
    val profilePic: String,
    val startIndex: Int = -1,
    val endIndex: Int = -1
)
