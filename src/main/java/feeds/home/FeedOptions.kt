package feeds.home

/**
 * An option picked on a feed row: [type] 1 deletes, 2 reports abuse.
 */
data class FeedOptions(val type: Int, val index: Int, val feedID: Int, val flag: Boolean)
