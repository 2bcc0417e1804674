package data.remote.response

/**
 * One post with everyone who clapped for it, as the post's detail call gives it.
 */
data class FeedDetailResponse(
    val created_by: Int,
    val created_on: String,
    val description: String,
    val id: Int,
    val images: ArrayList<Images>,
    val post_type: Int,
    val title: String,
    val isOwner: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val userInfo: UserInfo,
    val appreciatedBy: ArrayList<AppreciatedBy>,
    val hasAppreciated: Boolean,
    val pollInfo: PollInfo?
)

data class FeedsListResponse(val count: Int, val next: String?, val results: List<Posts>)

data class AppreciatedBy(val userInfo: UserInfo)

data class ClapPostResponse(val hasAppreciated: Boolean, val userInfo: UserInfo, val appreciationCount: Int)

/**
 * [count] is the post's comment total, given only with a comment just made.
 */
data class Comment(
    val id: Int,
    val content: String,
    var hasLiked: Boolean,
    var likeCount: Int,
    val count: Int?
)

data class CommentsResponse(val count: Int, val next: String?, val results: List<Comment>)

data class LikeOnCommentResponse(val liked: Boolean, val count: Int, val message: String)

data class SearchUser(val pk: Int, val firstName: String?, val lastName: String?, val profilePicUrl: String?)
