package utils

/**
 * Wraps a LiveData value that must be handled only once, such as a navigation or a finished post.
 */
class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /**
     * The content the first time it is asked for, null after that.
     */
    fun getIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
