/*
 * Backs one poll entry in a feed list: the inherited `data` holds a `Posts`, and each exposed
 * LiveData is a mapping of it that recomputes whenever `data` changes. User actions start from the
 * current `data` and inherited `position`, and most handlers do nothing unless both are set. Clap
 * and vote requests go through `PostListRepository` on the io scheduler and deliver results on the
 * main thread. Delete and report requests are pushed into a `PublishSubject` that the caller
 * supplies, while navigation and the options menu are signalled through `MutableLiveData` fields.
 */
package feeds.home.poll

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.root.flab.R
import data.remote.response.Answers
import data.remote.response.Posts
import data.repository.PostListRepository
import feeds.home.FeedOptions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import model.feeds.SelectedFeed
import org.json.JSONObject
import utils.Event
import utils.NetworkHelper
import utils.Resource
import utils.base.BaseItemViewModel
import utils.rx.SchedulerProvider

class PollItemViewModel @Inject constructor(
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable,
    networkHelper: NetworkHelper,
    private val postListRepository: PostListRepository
) : BaseItemViewModel<Posts>(schedulerProvider, compositeDisposable, networkHelper) {

    override fun onCreate() {}

    val pollTitle = Transformations.map(data, Function { post -> post.title })
    val pollDescription = Transformations.map(data, Function { post -> post.description })
    val pollCreatedDate = Transformations.map(data, Function { post ->
        changeDateFormat(
            post.created_on
        )
    })
    val pollInfo = Transformations.map(data, Function { post -> post.pollInfo })
    val username = Transformations.map(data, Function { post ->
        "${post.userInfo.firstName} ${post.userInfo.lastName}"
    })

    /**
     * Uses the name of the first department, or an empty string when the user has no departments.
     */
    val department = Transformations.map(data, Function { post ->
        if (post.userInfo.departments.isNotEmpty()) post.userInfo.departments[0].name else ""
    })
    val profileImage =
        Transformations.map(data, Function { post -> "${post.userInfo.profileImg}" })
    /**
     * A null comment count is shown as 0.
     */
    val numberOfComments = Transformations.map(data, Function { post -> post.commentsCount ?: 0 })
    val canEdit = Transformations.map(data, Function { post -> post.canEdit })
    val canDelete = Transformations.map(data, Function { post -> post.canDelete })
    val numberOfClaps = Transformations.map(data, Function { post -> post.clapCount })
    val hasClapped = Transformations.map(data, Function { post -> post.hasClapped })
    /**
     * A post without `pollInfo` counts as inactive.
     */
    val isActive = Transformations.map(data, Function { post -> post.pollInfo?.isPollActive ?: false })

    /**
     * A post without `pollInfo` maps to an empty answer list, so it counts as not voted.
     */
    val hasUserTookPartInPoll =
        Transformations.map(data, Function { post ->
            checkUserParticipation(
                post.pollInfo?.answers ?: emptyList()
            )
        })

    /**
     * Returns true if any answer has `hasVoted` set. For example, flags [false, true, false] give
     * true and an empty list gives false. The loop always visits every answer, even after a match.
     */
    private fun checkUserParticipation(options: List<Answers>): Boolean {
        var voted = false
        options.forEach { option ->
            if (option.hasVoted)
                voted = true
        }
        return voted
    }

    
    val selectedPollID = MutableLiveData<SelectedFeed>()
    val loading = MutableLiveData<Boolean>()

    
    /**
     * Carries a pair of the list position and the post id.
     */
    val onNavigateToFeedDetailScreen = MutableLiveData<Event<Pair<Int, Int>>>()


    /**
     * Passes the post through unchanged so that `shouldShowOptions` has a LiveData source to map.
     */
    val post = Transformations.map(data, Function { post -> post })

    /**
     * Property initializers run in declaration order, so this must stay below `post`; if it moved
     * above, `shouldShowOptions` would read `post` before it is initialized.
     */
    val isOptionsAvailable = shouldShowOptions()

    /**
     * The options are shown when the user can edit, can delete, or is not the owner. An owner with
     * neither permission gets false.
     */
    private fun shouldShowOptions(): LiveData<Boolean> {
        return Transformations.map(post, Function { post ->
            when {
                post.canEdit -> true
                post.canDelete -> true
                !post.isOwner -> true
                else -> false
            }
        })
    }


    /**
     * Without a connection, nothing happens. On success it changes the same `Posts` object,
     * setting `hasClapped` and raising the count (for example 4 to 5), then re-posts it so every
     * mapped field recomputes.
     */
    fun onClapClick() {
        data.value?.let { post ->
            position.value?.let { pos ->
                if (checkInternetConnection()) {
                    compositeDisposable.add(
                        postListRepository.makeClapPost(post.id)
                            .subscribeOn(schedulerProvider.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                post.hasClapped = true
                                post.clapCount = post.clapCount + 1
                                data.postValue(post)
                            }, {
                                messageString.postValue(Resource.error(it.localizedMessage))
                            })
                    )
                }
            }
        }
    }

    /**
     * Emits `FeedOptions` with 1 as the first argument and true as the last; the report handler
     * emits 2 and false.
     */
    fun onFeedDeleteClick(optionSubject: PublishSubject<FeedOptions>) {
        data.value?.let { post ->
            position.value?.let { pos ->
                optionSubject.onNext(FeedOptions(1, pos, post.id, true))
            }
        }
    }

    /**
     * Takes the index and feed id from the caller instead of `data` and `position`, so it works
     * even when those are unset.
     */
    fun onFeedReportAbuseClick(
        optionSubject: PublishSubject<FeedOptions>,
        index: Int,
        feedID: Int
    ) {
        optionSubject.onNext(FeedOptions(2, index, feedID, false))
    }

    /**
     * Only posts that carry `pollInfo` trigger navigation.
     */
    fun onPollClick() {
        data.value?.let { post ->
            position.value?.let { pos ->
                if (post.pollInfo != null) {
                    onNavigateToFeedDetailScreen.postValue(Event(Pair(pos, post.id)))

                }
            }
        }
    }

    /**
     * The flags mirror `shouldShowOptions`: canEdit, canDelete, and not-owner.
     */
    fun onPollOptionsClick() {
        data.value?.let { post ->
            position.value?.let { pos ->
                selectedPollID.postValue(
                    SelectedFeed(
                        pos,
                        post.id,
                        post.canEdit,
                        post.canDelete,
                        !post.isOwner,
                        post.post_type
                    )
                )
            }
        }
    }

    /**
     * A negative index means no option was chosen, so the user gets an error message and no
     * request is made. Otherwise it requires `data` with `pollInfo` and `position` to be set.
     */
    fun onVoteSubmit(answerIndex: Int, pollVoteCastSubject: PublishSubject<Pair<Int, Posts>>) {

        if (answerIndex < 0)
            messageStringId.postValue(Resource.error(R.string.pls_select_one_option))
        else {
            if (checkInternetConnection()) {
                loading.postValue(true)
                // The request body is the JSON object {"answer_id": <id of the chosen answer>}.
                val answerId = data.value!!.pollInfo!!.answers[answerIndex].id
                val jsonObject = JSONObject()
                jsonObject.put("answer_id", answerId)

                // The id and position are read before the request, so the callback uses the values
                // as they were at submission time.
                val postId = data.value!!.id
                val postPosition = position.value!!
                compositeDisposable.add(
                    postListRepository.makeVoteOnPoll(postId, jsonObject.toString())
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            loading.postValue(false)
                            messageStringId.postValue(Resource.success(R.string.successful_vote_on_poll))
                            // The returned post is forwarded only when its id matches the one
                            // voted on, paired with its list position.
                            if (it.id == postId) {
                                pollVoteCastSubject.onNext(Pair(postPosition, it))
                            }
                        }, {
                            // `loading` is cleared on both the success path and the error path.
                            messageString.postValue(Resource.error(it.localizedMessage))
                            loading.postValue(false)
                        })
                )
            }
        }
    }
}
