/*
 * Backs a post detail screen. It loads a post and its first page of comments together and turns
 * them into a flat list of typed rows for an adapter. It then handles claps, comment likes, new
 * comments, comment paging, poll votes, abuse reports and deletion, and posts each outcome to its
 * own LiveData. Each request runs on the io scheduler, is observed on the main thread, and its
 * disposable joins the shared CompositeDisposable. The methods share `post`, `allClapsList`,
 * `allCommentsList` and `commentsURL`. Clapping, commenting and voting copy the lateinit `post`,
 * so they need `getFeedDetail` to have delivered its result first.
 */
package feeds.detail

import androidx.lifecycle.MutableLiveData

import com.root.flab.R

import data.remote.response.AppreciatedBy
import data.remote.response.ClapPostResponse
import data.remote.response.Comment
import data.remote.response.CommentsResponse
import data.remote.response.LikeOnCommentResponse
import data.remote.response.Posts
import data.repository.PostListRepository

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action

import org.json.JSONException
import org.json.JSONObject

import model.feeds.ClapsComments
import model.feeds.FeedDetailDataModel
import model.feeds.FeedDetailModel
import model.feeds.Vote

import utils.NetworkHelper
import utils.Resource
import utils.Status
import utils.base.BaseViewModel
import utils.rx.SchedulerProvider

class FeedDetailViewModel(
    schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
    networkHelper: NetworkHelper, private val postListRepository: PostListRepository,
    private val allClapsList: ArrayList<AppreciatedBy>, private val allCommentsList: ArrayList<Comment>
) : BaseViewModel(schedulerProvider, compositeDisposable, networkHelper) {

	/**
	 * Set from the combined detail and comments response, then swapped for copies carrying the new
	 * clap, comment or poll state.
	 */
	lateinit var post: Posts
	val loading: MutableLiveData<Boolean> = MutableLiveData()
	val feedDetailData: MutableLiveData<Resource<List<FeedDetailDataModel>>> = MutableLiveData()
	val newComment: MutableLiveData<Resource<Pair<ClapsComments, List<FeedDetailDataModel>>>> = MutableLiveData()
	val refreshClap: MutableLiveData<Resource<Pair<ClapsComments, List<AppreciatedBy>>>> = MutableLiveData()
	val editedPost: MutableLiveData<Posts> = MutableLiveData()
	val moreComments: MutableLiveData<Resource<List<FeedDetailDataModel>>> = MutableLiveData()
	val buttonEnable: MutableLiveData<Boolean> = MutableLiveData()
	val likeOnComment: MutableLiveData<Resource<Pair<Int, Comment>>> = MutableLiveData()
	val updatePollOnVote: MutableLiveData<Resource<Posts>> = MutableLiveData()
	val apiCalls: MutableLiveData<Resource<Status>> = MutableLiveData()
	val deleteSuccess: MutableLiveData<Boolean> = MutableLiveData()
	val isPoll: MutableLiveData<Boolean> = MutableLiveData()

	/**
	 * Holds the next comments page address from the last comments response. Null means no further
	 * page, and `onLoadMoreComments` then does nothing.
	 */
	var commentsURL: String? = ""
	var page: Int = 1

	override fun onCreate() {

	}

	/**
	 * Turns a newly fetched page into comment rows with no label row, for the screen to append. An
	 * empty page still posts an empty success list.
	 */
	private fun addMoreCommentsToDataClass(commentsList: List<Comment>) {
		val pagerFeedList = ArrayList<FeedDetailDataModel>()
		for (comment in commentsList) {
			pagerFeedList.add(FeedDetailDataModel("feed_comments", null, null, null, comment))
		}

		loading.postValue(false)
		moreComments.postValue(Resource.success(pagerFeedList))
	}

	/**
	 * Reads only index 0, because `onSendComment` puts the new comment at the front. A size of 1
	 * means it is the first comment, so a label row comes before it. For example, with no earlier
	 * comments the result is [label, comment]; with three earlier ones (size 4) it is just
	 * [comment].
	 */
	private fun addUserAddedCommentToDataClass(clapComment: ClapsComments, commentsList: List<Comment>) {
		val newList = ArrayList<FeedDetailDataModel>()
		if (commentsList.size == 1)
			newList.add(FeedDetailDataModel("feed_label_comments", null, null, null, null, R.string.comments))
		newList.add(FeedDetailDataModel("feed_comments", null, null, null, commentsList[0]))
		loading.postValue(false)
		buttonEnable.postValue(true)
		newComment.postValue(Resource.success(Pair(clapComment, newList)))
	}

	/**
	 * Builds rows in a fixed order: detail, claps-and-comments bar, claps, then either a label
	 * plus one row per comment or one "no_comments_present" row. Two comments give 3 + 1 + 2 = 6
	 * rows; none gives 4. A null comment count becomes 0.
	 */
	private fun createDataClassForAdapter(post: Posts, clapsList: ArrayList<AppreciatedBy>, commentsList: List<Comment>) {

		val clapComment = ClapsComments(post.id, post.clapCount, post.commentsCount ?: 0, post.hasClapped)
		val singleComment: Comment? = if (commentsList.isNotEmpty()) commentsList[0] else null

		val dataClassList = ArrayList<FeedDetailDataModel>()

		dataClassList.add(FeedDetailDataModel("feed_detail", post, clapComment, clapsList, singleComment))
		dataClassList.add(FeedDetailDataModel("feed_claps_comments", post, clapComment, clapsList, singleComment))
		dataClassList.add(FeedDetailDataModel("feed_claps", post, clapComment, clapsList, singleComment))

		if (commentsList.isNotEmpty()) {
			dataClassList.add(FeedDetailDataModel("feed_label_comments", null, null, null, null, R.string.comments))
			for (comment in commentsList) {
				dataClassList.add(FeedDetailDataModel("feed_comments", null, null, null, comment))
			}
		} else {
			dataClassList.add(FeedDetailDataModel("no_comments_present"))
		}

		loading.postValue(false)
		feedDetailData.postValue(Resource.success(dataClassList))
	}

	/**
	 * Zip emits only once both the detail call and page 1 of comments have answered. A failure in
	 * either goes to onError, which clears loading and posts an error status.
	 */
	fun getFeedDetail(feedID: Int) {
		if (checkInternetConnection()) {
			loading.postValue(true)

			// Loads the post and its first page of comments together
			Observable.zip(postListRepository.getFeedDetailObservable(feedID)
					.subscribeOn(schedulerProvider.io())
					.observeOn(AndroidSchedulers.mainThread()), postListRepository.getCommentsListObservable(feedID, 1).subscribeOn(schedulerProvider.io())
					.observeOn(AndroidSchedulers.mainThread()),
					{ detailResponse, commentsResponse -> FeedDetailModel(detailResponse, commentsResponse) })
					.subscribe(object : Observer<FeedDetailModel> {
				override fun onComplete() {
					loading.postValue(false)
				}

				override fun onError(e: Throwable) {
					loading.postValue(false)
					apiCalls.postValue(Resource.error())
					handleError(e)
				}

				override fun onSubscribe(d: Disposable) {
					compositeDisposable.add(d)
				}

				override fun onNext(feedModel: FeedDetailModel) {
					// Seeds paging, so later loads follow the server's next link rather than
					// counting pages.
					commentsURL = feedModel.commentsResponse.next
					// The clap count is the size of the appreciatedBy list, and the comment count
					// comes from the comments response, not the detail response.
					post = Posts(
							feedModel.detailResponse.created_by,
							feedModel.detailResponse.created_on,
							feedModel.detailResponse.description,
							feedModel.detailResponse.id,
							feedModel.detailResponse.images ?: ArrayList(),
							feedModel.detailResponse.post_type,
							feedModel.detailResponse.title,
							feedModel.detailResponse.isOwner,
							feedModel.detailResponse.canEdit,
							feedModel.detailResponse.canDelete,
							feedModel.commentsResponse.count,
							feedModel.detailResponse.userInfo,
							feedModel.detailResponse.appreciatedBy.size,
							feedModel.detailResponse.hasAppreciated,
							feedModel.detailResponse.pollInfo
					)

					// These running lists are what clap toggles, comment likes, new comments and
					// paging later mutate.
					allClapsList.addAll(feedModel.detailResponse.appreciatedBy)
					allCommentsList.addAll(feedModel.commentsResponse.results)
					editedPost.postValue(post)
					apiCalls.postValue(Resource.success())

					createDataClassForAdapter(post, feedModel.detailResponse.appreciatedBy, feedModel.commentsResponse.results)
					// Only a post_type of exactly 2 marks the post as a poll.
					isPoll.postValue(feedModel.detailResponse.post_type == 2)
				}
			})
		}
	}

	/**
	 * The server decides the new clap state. When it reports appreciated, the user's entry is put
	 * first; otherwise an equal entry is removed. The count is taken from the response, not
	 * counted locally.
	 */
	fun onClapClick(feedID: Int) {
		if (checkInternetConnection()) {
			compositeDisposable.add(
					postListRepository.makeClapPost(
							feedID
					)
							.subscribeOn(schedulerProvider.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									{ clapPostResponse: ClapPostResponse ->

										if (clapPostResponse.hasAppreciated) {
											allClapsList.add(0, AppreciatedBy(
													clapPostResponse.userInfo
											))
										} else {
											allClapsList.remove(AppreciatedBy(
													clapPostResponse.userInfo
											))
										}
										post = post.copy(clapCount = clapPostResponse.appreciationCount, hasClapped = clapPostResponse.hasAppreciated)

										val clapComment = ClapsComments(post.id, post.clapCount, post.commentsCount
												?: 0, post.hasClapped)
										editedPost.postValue(post)
										// Posts the shared `allClapsList` itself, together with
										// the refreshed counts.
										refreshClap.postValue(Resource.success(Pair(clapComment, allClapsList)))
									},
									{ t: Throwable ->
										handleError(t)
									})
			)
		}
	}

	/**
	 * IDs of zero or below are ignored. On success the screen receives a message and
	 * `deleteSuccess` true; on failure, false after the error is handled.
	 */
	fun onDelete(feedID: Int) {
		if (checkInternetConnection() && feedID > 0) {
			loading.postValue(true)
			compositeDisposable.add(
					postListRepository.makeFeedDeleteCall(
							feedID
					)
							.subscribeOn(schedulerProvider.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									object : Action {
										override fun run() {
											loading.postValue(false)
											messageStringId.postValue(Resource.success(R.string.feed_deleted))
											deleteSuccess.postValue(true)

										}
									},
									{ t: Throwable ->
										loading.postValue(false)
										handleError(t)
										deleteSuccess.postValue(false)
									})
			)
		}
	}

	/**
	 * The caller supplies `adapterPosition`, so the screen updates that row without searching. The
	 * comment itself is found in `allCommentsList` by ID.
	 */
	fun onLikeOnCommentClick(commentID: Int, adapterPosition: Int) {
		if (checkInternetConnection()) {
			compositeDisposable.add(
					postListRepository.makeLikeOnCommentPost(
							commentID
					)
							.subscribeOn(schedulerProvider.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									{ likeOnCommentResponse: LikeOnCommentResponse ->
										//Find the position of the like pressed(or unpressed) comment in the list
										val index = allCommentsList.indexOfFirst { it.id == commentID }
										// When the ID is not in the list, nothing is posted, not
										// even the server message.
										if (index > -1) {
											val commentData = allCommentsList[index]
											// Mutates the stored Comment in place, so the object
											// sent to the screen is the same one held in the list.
											commentData.hasLiked = likeOnCommentResponse.liked
											commentData.likeCount = likeOnCommentResponse.count

											messageString.postValue(Resource.success(likeOnCommentResponse.message))
											likeOnComment.postValue(Resource.success(Pair(adapterPosition, commentData)))
										}
									},
									{ t: Throwable ->
										handleError(t)
									})
			)
		}
	}

	fun onLoadMoreComments() {
		// A null `loading` value (nothing posted yet) is not equal to false, so no page loads
		// until loading has been cleared at least once. Because postValue is asynchronous, a
		// pending post is not yet visible here.
		if (loading.value == false && commentsURL != null) {
			loadMoreComments()
		}
	}

	fun onReportAbuse(layoutPosition: Int, feedID: Int, reason: String) {
		if (checkInternetConnection() && feedID > 0) {
			loading.postValue(true)
			// The request body is a JSON object with a single "notes" field holding the reason.
			val params = JSONObject()
			params.put("notes", reason)

			compositeDisposable.add(
					postListRepository.makeFeedReportAbuseCall(
							feedID,
							params.toString()

					)
							.subscribeOn(schedulerProvider.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									{ _ ->
										loading.postValue(false)
										messageStringId.postValue(Resource.success(R.string.feed_report_success))
									},
									{ t: Throwable ->
										loading.postValue(false)
										handleError(t)
									})
			)
		}
	}

	fun onSendComment(feedID: Int, comment: String) {

		// The send button is disabled and loading shown before validation, so every branch below
		// must restore both.
		buttonEnable.postValue(false)
		loading.postValue(true)
		// Blank means empty or only whitespace. Such text is rejected locally with no request.
		if (comment.isBlank()) {
			messageStringId.postValue(Resource.error(R.string.comment_cannot_be_empty))
			buttonEnable.postValue(true)
			loading.postValue(false)
		} else if (checkInternetConnection()) {
			val params = JSONObject()
			params.put("content", comment)

			compositeDisposable.add(
					postListRepository.makeCommentOnPost(
							feedID,
							params.toString()

					)
							.subscribeOn(schedulerProvider.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									{ t: Comment ->
										allCommentsList.add(0, t)
										// The new comment count comes from the count field of the
										// returned Comment.
										post = post.copy(commentsCount = t.count)
										editedPost.postValue(post)
										// Passes the whole list; only its first element, the new
										// comment, becomes a row.
										addUserAddedCommentToDataClass(ClapsComments(post.id, post.clapCount, post.commentsCount!!,
												post.hasClapped), allCommentsList)
									},
									{ t: Throwable ->
										loading.postValue(false)
										handleError(t)
										buttonEnable.postValue(true)
									})
			)
		} else {
			// Offline: both flags are restored without a message here.
			loading.postValue(false)
			buttonEnable.postValue(true)

		}
	}

	/**
	 * The declared exception matches what JSONObject.put may raise while building the body.
	 */
	@Throws(JSONException::class)
	fun onVoteSubmit(vote: Vote) {
		if (checkInternetConnection()) {
			loading.postValue(true)
			val params = JSONObject()
			// The body carries only the chosen answer ID; the poll is addressed by `vote.pollID`.
			params.put("answer_id", vote.answerID)

			compositeDisposable.add(
					postListRepository.makeVoteOnPoll(
							vote.pollID,
							params.toString()
					)
							.subscribeOn(schedulerProvider.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									{ t: Posts ->

										post = post.copy(pollInfo = t.pollInfo)
										// Only pollInfo is taken from the returned post; all other
										// fields of `post` are kept.
										loading.postValue(false)
										messageStringId.postValue(Resource.success(R.string.successful_vote_on_poll))
										editedPost.postValue(post)
										updatePollOnVote.postValue(Resource.success(post))
									},
									{ t: Throwable ->
										messageString.postValue(Resource.error(t.localizedMessage))
										// This error path posts the throwable's localized message
										// directly instead of calling handleError.
										loading.postValue(false)
									})
			)
		}
	}

	/**
	 * `commentsURL` is non-null here because `onLoadMoreComments` checks it first.
	 */
	private fun loadMoreComments() {
		if (checkInternetConnection()) {
			loading.postValue(true)
			compositeDisposable.add(
					postListRepository.getMoreComments(
							commentsURL!!
					)
							.subscribeOn(schedulerProvider.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									{ commentsResponse: CommentsResponse ->
										loading.postValue(false)
										// Moving to the next link, or to null on the last page, is
										// what stops paging.
										commentsURL = commentsResponse.next
										allCommentsList.addAll(commentsResponse.results)
										addMoreCommentsToDataClass(commentsResponse.results)
									},
									{ t: Throwable ->
										loading.postValue(false)
										handleError(t)
									})
			)
		}
	}

}
