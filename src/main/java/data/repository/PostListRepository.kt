/*
 * Passes the feed-list, detail, comment, clap, delete, report and vote calls through to
 * NetworkService for the list and detail screens. Calls that send text hand the caller's string to
 * json unchanged as the whole request body. Nothing here builds or escapes JSON, so the caller
 * must pass the complete JSON document.
 */
package data.repository

import data.remote.NetworkService
import data.remote.response.ClapPostResponse
import data.remote.response.Comment
import data.remote.response.CommentsResponse
import data.remote.response.FeedDetailResponse
import data.remote.response.FeedsListResponse
import data.remote.response.LikeOnCommentResponse
import data.remote.response.Posts
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class PostListRepository(private val networkService: NetworkService) {

    fun getFeedsList(page: Int): Single<FeedsListResponse> = networkService.getFeedsList(page)

    fun getFeedDetailObservable(feedID: Int): Observable<FeedDetailResponse> = networkService.getFeedDetail(feedID)

    fun getCommentsListObservable(feedID: Int, page: Int): Observable<CommentsResponse> =
        networkService.getComments(feedID, page)

    /**
     * [url] is the `next` link of the previous comments page, followed as given.
     */
    fun getMoreComments(url: String): Single<CommentsResponse> = networkService.getMoreComments(url)

    fun makeClapPost(feedID: Int): Single<ClapPostResponse> = networkService.clapPost(feedID)

    fun makeFeedDeleteCall(feedID: Int): Completable = networkService.deleteFeed(feedID)

    fun makeLikeOnCommentPost(commentID: Int): Single<LikeOnCommentResponse> = networkService.likeComment(commentID)

    /**
     * notes is the entire request body, not a field inside one.
     */
    fun makeFeedReportAbuseCall(feedID: Int, notes: String): Single<Any> =
        networkService.reportAbuse(feedID, json(notes))

    fun makeCommentOnPost(feedID: Int, comment: String): Single<Comment> =
        networkService.commentOnPost(feedID, json(comment))

    fun makeVoteOnPoll(postID: Int, vote: String): Single<Posts> = networkService.voteOnPoll(postID, json(vote))

    /**
     * OkHttp encodes the string as UTF-8 and, since this media type names no charset, adds
     * charset=utf-8 to the Content-Type.
     */
    private fun json(body: String): RequestBody = body.toRequestBody("application/json".toMediaType())
}
