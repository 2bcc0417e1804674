/*
 * Wraps NetworkService for the create/edit screen. It passes the calls through and turns the
 * integer share setting and the image-ID string into form-data bodies. Nothing is cached, and each
 * method hands back the Retrofit stream, so the caller chooses the threads and when the request
 * runs.
 */
package data.repository

import data.remote.NetworkService
import data.remote.response.FeedDetailResponse
import data.remote.response.Posts
import data.remote.response.SearchUser
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class CreateFeedRepository(private val networkService: NetworkService) {

    /**
     * singleOrError fits because the detail call emits one response. An empty stream would fail
     * with NoSuchElementException.
     */
    fun getFeedDetail(feedID: Int): Single<FeedDetailResponse> = networkService.getFeedDetail(feedID).singleOrError()

    /**
     * [shareWithDeptOnly] is 10 for the user's department only, 20 for everyone.
     */
    fun createPost(title: RequestBody?, description: RequestBody?, mediaFiles: List<MultipartBody.Part>,
                   shareWithDeptOnly: Int): Single<Posts> =
        networkService.createPost(title, description, mediaFiles, shareWithDeptOnly.toString().toRequestBody(MultipartBody.FORM))

    /**
     * [deleteImageIDs] are the ids of the post's images to remove, comma-separated.
     */
    fun editPost(title: RequestBody?, description: RequestBody?, mediaFiles: List<MultipartBody.Part>,
                 feedID: Int, deleteImageIDs: String?): Single<Posts> =
        networkService.editPost(feedID, title, description, mediaFiles, deleteImageIDs?.toRequestBody(MultipartBody.FORM))

    fun searchUsers(text: String): Observable<List<SearchUser>> = networkService.searchUsers(text)
}
