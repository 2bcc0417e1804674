package data.remote.response

import java.io.Serializable

/**
 * A post (post_type 1) or a poll (post_type 2) as the feed list gives it. Serializable, so that a
 * screen can hand it back to the feed list in an Intent.
 */
data class Posts(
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
    val commentsCount: Int?,
    val userInfo: UserInfo,
    var clapCount: Int,
    var hasClapped: Boolean,
    val pollInfo: PollInfo?
) : Serializable

data class UserInfo(
    val firstName: String,
    val lastName: String,
    val departments: List<Department>,
    val profileImg: String?
) : Serializable

data class Department(val name: String) : Serializable

data class PollInfo(val isPollActive: Boolean, val answers: List<Answers>) : Serializable

data class Answers(val id: Int, val answer: String, val hasVoted: Boolean) : Serializable

data class Images(val imageID: Int, val thumbnailImageUrl: String) : Serializable
