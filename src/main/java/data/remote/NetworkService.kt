/*
 * Declares the backend endpoints as a Retrofit interface whose calls return RxJava 2 streams, and
 * builds the implementation in Networking.create. Relative paths such as "feeds/{id}/" resolve
 * against the base URL given to create. Only getMoreComments takes a full URL instead. Gson maps
 * JSON keys directly onto the response classes' property names.
 */
package data.remote

import data.remote.response.ClapPostResponse
import data.remote.response.Comment
import data.remote.response.CommentsResponse
import data.remote.response.FeedDetailResponse
import data.remote.response.FeedsListResponse
import data.remote.response.LikeOnCommentResponse
import data.remote.response.Posts
import data.remote.response.SearchUser
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The app's backend calls; JSON bodies, multipart for creating and editing a post.
 */
interface NetworkService {

    @GET("feeds/")
    fun getFeedsList(@Query("page") page: Int): Single<FeedsListResponse>

    /**
     * Declared as an Observable, but a Retrofit call emits one response and then completes. That
     * is why CreateFeedRepository can turn it into a Single with singleOrError.
     */
    @GET("feeds/{id}/")
    fun getFeedDetail(@Path("id") feedID: Int): Observable<FeedDetailResponse>

    @GET("feeds/{id}/comments/")
    fun getComments(@Path("id") feedID: Int, @Query("page") page: Int): Observable<CommentsResponse>

    @GET
    fun getMoreComments(@Url url: String): Single<CommentsResponse>

    @POST("feeds/{id}/clap/")
    fun clapPost(@Path("id") feedID: Int): Single<ClapPostResponse>

    /**
     * Completable, so a successful delete needs no body to parse.
     */
    @DELETE("feeds/{id}/")
    fun deleteFeed(@Path("id") feedID: Int): Completable

    @POST("comments/{id}/like/")
    fun likeComment(@Path("id") commentID: Int): Single<LikeOnCommentResponse>

    /**
     * Single<Any>: whatever JSON comes back is parsed with no fixed type.
     */
    @POST("feeds/{id}/report/")
    fun reportAbuse(@Path("id") feedID: Int, @Body body: RequestBody): Single<Any>

    @POST("feeds/{id}/comments/")
    fun commentOnPost(@Path("id") feedID: Int, @Body body: RequestBody): Single<Comment>

    @POST("feeds/{id}/vote/")
    fun voteOnPoll(@Path("id") postID: Int, @Body body: RequestBody): Single<Posts>

    @Multipart
    @POST("feeds/")
    fun createPost(
        @Part("title") title: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part images: List<MultipartBody.Part>,
        @Part("share_with") shareWith: RequestBody
    ): Single<Posts>

    /**
     * Uses the same multipart layout as createPost, sent as a PATCH. A null delete_image_ids is
     * omitted, just like title and description.
     */
    @Multipart
    @PATCH("feeds/{id}/")
    fun editPost(
        @Path("id") feedID: Int,
        @Part("title") title: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part images: List<MultipartBody.Part>,
        @Part("delete_image_ids") deleteImageIDs: RequestBody?
    ): Single<Posts>

    @GET("users/")
    fun searchUsers(@Query("search") text: String): Observable<List<SearchUser>>
}

object Networking {

    /**
     * Each call builds a new Retrofit with a default OkHttpClient, Gson conversion and RxJava 2
     * call adapters.
     */
    fun create(baseUrl: String): NetworkService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(NetworkService::class.java)
}
