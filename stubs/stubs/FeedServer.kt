/*
 * A small working replacement for the app's backend server, which cannot be had here: it serves
 * exactly the calls of data.remote.NetworkService, JSON over HTTP on loopback, from in-memory
 * state made at start (a few users with departments, posts and polls, comments). There is no
 * sign-in: every request is made by one current user, user 1.
 *
 * Start it with: mvn -q test-compile exec:java -Dexec.mainClass=stubs.FeedServerKt -Dexec.classpathScope=test
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.buffer
import okio.source

fun main(args: Array<String>) {
    val server = FeedServer(args.firstOrNull()?.toInt() ?: 8089).start()
    println("Serving on ${server.baseUrl}")
}

class FeedServer(private val port: Int) {

    private class User(val id: Int, val firstName: String, val lastName: String, val department: String)

    private class Image(val id: Int, val bytes: ByteArray)

    private class Comment(val id: Int, val userId: Int, val content: String, val likers: MutableSet<Int> = mutableSetOf())

    private class Answer(val id: Int, val text: String)

    private class Post(
        val id: Int, val createdBy: Int, val createdOn: String, var title: String, var description: String,
        val postType: Int, val shareWith: Int, val answers: List<Answer>, val pollActive: Boolean
    ) {
        val images = mutableListOf<Image>()
        val clappers = mutableListOf<Int>()
        val comments = mutableListOf<Comment>()
        val votes = mutableMapOf<Int, Int>()
        val reports = mutableListOf<String>()
    }

    private val currentUser = 1
    private val users = listOf(User(1, "Asha", "Rao", "Engineering"), User(2, "Ben", "Ortiz", "Design"),
        User(3, "Chen", "Li", "Engineering"), User(4, "Dana", "White", "People"))
    private val posts = mutableListOf<Post>()
    private var lastId = 0
    private val gson = GsonBuilder().serializeNulls().create()
    private lateinit var server: HttpServer
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        for (index in 1..14) {
            val poll = index % 4 == 3
            val answers = if (poll) listOf("Yes", "No", "Not sure").map { Answer(++lastId, it) } else emptyList()
            val post = Post(++lastId, users[index % users.size].id, "2026-12-%02dT09:00:00Z".format(index),
                "${if (poll) "Poll" else "Post"} $index", "Text of ${if (poll) "poll" else "post"} $index",
                if (poll) 2 else 1, 20, answers, index != 7)
            if (index == 2) repeat(7) { post.comments.add(Comment(++lastId, users[it % users.size].id, "Comment ${it + 1}")) }
            if (index % 3 == 0) post.clappers.add(2)
            posts.add(0, post)
        }
    }

    fun start(): FeedServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/") { exchange ->
            try {
                val (code, body) = route(exchange)
                val bytes = if (body == null) ByteArray(0) else gson.toJson(body).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(code, if (code == 204) -1 else bytes.size.toLong())
                if (code != 204) exchange.responseBody.write(bytes)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, Any?> {
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/').split("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val page = query["page"]?.toInt() ?: 1
        val method = exchange.requestMethod
        if (path == listOf("users") && method == "GET") {
            val text = query["search"].orEmpty()
            return 200 to users.filter { "${it.firstName} ${it.lastName}".contains(text, ignoreCase = true) }
                .map { mapOf("pk" to it.id, "firstName" to it.firstName, "lastName" to it.lastName, "profilePicUrl" to "/media/users/${it.id}.jpg") }
        }
        if (path == listOf("feeds")) return when (method) {
            "GET" -> 200 to page(posts, page, 10, "feeds/") { postJson(it) }
            "POST" -> {
                val form = multipart(exchange)
                val post = Post(++lastId, currentUser, "2026-12-17T12:00:00Z", form.text("title"), form.text("description"),
                    1, form.text("share_with").toInt(), emptyList(), false)
                form.images.forEach { post.images.add(Image(++lastId, it)) }
                posts.add(0, post)
                201 to postJson(post)
            }
            else -> 405 to null
        }
        if (path.firstOrNull() == "comments" && path.getOrNull(2) == "like" && method == "POST") {
            val comment = posts.flatMap { it.comments }.find { it.id == path[1].toInt() } ?: return 404 to null
            val liked = comment.likers.add(currentUser) || !comment.likers.remove(currentUser)
            return 200 to mapOf("liked" to liked, "count" to comment.likers.size,
                "message" to if (liked) "You liked the comment" else "You removed your like")
        }
        val post = posts.find { path.firstOrNull() == "feeds" && it.id == path.getOrNull(1)?.toIntOrNull() }
            ?: return 404 to null
        return when ("$method ${path.getOrNull(2).orEmpty()}") {
            "GET " -> 200 to postJson(post) + mapOf("hasAppreciated" to (currentUser in post.clappers),
                "appreciatedBy" to post.clappers.map { mapOf("userInfo" to userJson(it)) })
            "DELETE " -> {
                posts.remove(post)
                204 to null
            }
            "PATCH " -> {
                val form = multipart(exchange)
                form.fields["title"]?.let { post.title = it }
                form.fields["description"]?.let { post.description = it }
                val deleted = form.fields["delete_image_ids"].orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
                post.images.removeAll { it.id in deleted }
                form.images.forEach { post.images.add(Image(++lastId, it)) }
                200 to postJson(post)
            }
            "GET comments" -> 200 to page(post.comments, page, 5, "feeds/${post.id}/comments/") { commentJson(it) }
            "POST comments" -> {
                val comment = Comment(++lastId, currentUser, json(exchange, "content"))
                post.comments.add(0, comment)
                201 to commentJson(comment) + mapOf("count" to post.comments.size)
            }
            "POST clap" -> {
                if (!post.clappers.remove(currentUser)) post.clappers.add(0, currentUser)
                200 to mapOf("hasAppreciated" to (currentUser in post.clappers), "userInfo" to userJson(currentUser),
                    "appreciationCount" to post.clappers.size)
            }
            "POST report" -> {
                post.reports.add(json(exchange, "notes"))
                201 to mapOf("id" to post.id, "notes" to post.reports.last())
            }
            "POST vote" -> {
                val answerId = json(exchange, "answer_id").toInt()
                if (!post.pollActive || post.answers.none { it.id == answerId }) return 400 to mapOf("detail" to "Cannot vote")
                post.votes[currentUser] = answerId
                200 to postJson(post)
            }
            else -> 404 to null
        }
    }

    private fun <T> page(items: List<T>, page: Int, size: Int, path: String, json: (T) -> Any): Map<String, Any?> =
        mapOf("count" to items.size,
            "next" to if (page * size < items.size) "${baseUrl}$path?page=${page + 1}" else null,
            "results" to items.drop((page - 1) * size).take(size).map(json))

    private fun userJson(id: Int): Map<String, Any?> = users.first { it.id == id }.let {
        mapOf("firstName" to it.firstName, "lastName" to it.lastName,
            "departments" to listOf(mapOf("name" to it.department)), "profileImg" to "/media/users/${it.id}.jpg")
    }

    private fun commentJson(comment: Comment) = mapOf("id" to comment.id, "content" to comment.content,
        "hasLiked" to (currentUser in comment.likers), "likeCount" to comment.likers.size, "userInfo" to userJson(comment.userId))

    private fun postJson(post: Post): Map<String, Any?> = mapOf(
        "id" to post.id, "created_by" to post.createdBy, "created_on" to post.createdOn, "title" to post.title,
        "description" to post.description, "post_type" to post.postType, "share_with" to post.shareWith,
        "images" to post.images.map { mapOf("imageID" to it.id, "thumbnailImageUrl" to "/media/images/${it.id}.jpg") },
        "isOwner" to (post.createdBy == currentUser), "canEdit" to (post.createdBy == currentUser && post.postType == 1),
        "canDelete" to (post.createdBy == currentUser), "commentsCount" to post.comments.size,
        "userInfo" to userJson(post.createdBy), "clapCount" to post.clappers.size, "hasClapped" to (currentUser in post.clappers),
        "pollInfo" to if (post.postType != 2) null else mapOf("isPollActive" to post.pollActive,
            "answers" to post.answers.map { mapOf("id" to it.id, "answer" to it.text, "hasVoted" to (post.votes[currentUser] == it.id)) }))

    private fun json(exchange: HttpExchange, name: String): String =
        JsonParser().parse(exchange.requestBody.reader()).asJsonObject.get(name).asString

    private class Form(val fields: Map<String, String>, val images: List<ByteArray>) {
        fun text(name: String) = fields[name].orEmpty()
    }

    private fun multipart(exchange: HttpExchange): Form {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").toMediaType().parameter("boundary")!!
        val fields = mutableMapOf<String, String>()
        val images = mutableListOf<ByteArray>()
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                if (disposition.contains("filename=")) images.add(part.body.readByteArray())
                else fields[name] = part.body.readUtf8()
            }
        }
        return Form(fields, images)
    }
}
