/*
 * BackendStub: the stand-in for the SDK's REST backend, which can't be had. It runs in-process on
 * 127.0.0.1 through okhttp's MockWebServer and serves Robolectric tests and the example host.
 * Every answer is computed from the state it keeps: questions, the user's answers and poll votes,
 * upload slots and uploaded files, the user's address and phone.
 *
 * It is no SMS gateway: nothing is sent anywhere. The 6-digit code it "sends" for the phone is
 * kept in `smsCode` for a test or run to read.
 */
package com.talvafen.panther.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.IOException
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID

class BackendStub(val appGroup: String) {
    private class Question(val id: Int, val title: String, val text: String, val options: List<String>,
        val textMessageEnabled: Boolean, val voiceMessageEnabled: Boolean, val accessLevel: String, val color: String?)

    private class ApiError(val code: Int, override val message: String) : Exception(message)

    private val gson = Gson()
    private val random = SecureRandom()
    private val server = MockWebServer()
    private val questions = mutableMapOf<Int, Question>()
    private val answers = mutableMapOf<Int, String>()                         // question id -> the user's answer
    private val votes = mutableMapOf<Int, MutableList<Pair<String, String>>>() // question id -> (voter, option)
    private val uploadSlots = mutableMapOf<String, String>()                  // policy -> key
    private val files = mutableMapOf<String, ByteArray>()
    private var nextAnswerId = 1

    val refreshToken: String = UUID.randomUUID().toString()
    @Volatile var accessToken: String = UUID.randomUUID().toString()
        private set
    @Volatile var smsCode: String? = null
        private set
    @Volatile var address: Map<String, String>? = null
        private set
    @Volatile var phone: String? = null
        private set
    @Volatile var phoneVerified: Boolean = false
        private set

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@BackendStub) {
                try { route(request) } catch (e: ApiError) { json(e.code, mapOf("message" to e.message)) }
            }
        }
        server.start(InetAddress.getByName(HOST), 0)
        return url("/")
    }

    fun shutdown() = server.shutdown()

    @Synchronized
    fun addQuestion(
        id: Int, title: String, text: String, options: List<String> = emptyList(),
        textMessageEnabled: Boolean = true, voiceMessageEnabled: Boolean = false,
        accessLevel: String = "free", color: String? = null,
    ) {
        questions[id] = Question(id, title, text, options.toList(), textMessageEnabled, voiceMessageEnabled, accessLevel, color)
    }

    @Synchronized fun storedFile(key: String): ByteArray? = files[key]?.copyOf()

    @Synchronized fun answerOf(questionId: Int): String? = answers[questionId]

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: throw ApiError(404, "Not found")
        val path = url.encodedPath.trimEnd('/')
        val get = request.method == "GET"
        val post = request.method == "POST"
        if (post && path == "/auth/token/refresh") return refresh(body(request))
        if (post && path == "/storage/upload") return storeUpload(request)
        if (request.getHeader("Authorization") != "Bearer $accessToken") throw ApiError(401, "Invalid token")
        if (get && path.startsWith("/storage/files/")) {
            val bytes = files[url.pathSegments.drop(2).joinToString("/")] ?: throw ApiError(404, "Not found")
            return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
        }
        if (!path.startsWith("/$appGroup/")) throw ApiError(404, "Not found")
        val rest = path.removePrefix("/$appGroup")
        val match = Regex("/questions/(\\d+)(/answers)?").matchEntire(rest)
        if (match != null && (if (match.groupValues[2].isEmpty()) get else post)) {
            val question = questions[match.groupValues[1].toIntOrNull()] ?: throw ApiError(404, "Question not found")
            return if (get) json(200, questionJson(question)) else answer(question, body(request))
        }
        return when {
            post && rest == "/upload" -> openUploadSlot(body(request))
            post && rest == "/user/address" -> setAddress(body(request))
            post && rest == "/user/phone" -> setPhone(body(request))
            post && rest == "/user/phone/send-code" -> sendCode()
            post && rest == "/user/phone/verify" -> verify(body(request))
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun refresh(body: JsonObject): MockResponse {
        if (body.str("refresh_token") != refreshToken) throw ApiError(401, "Invalid refresh token")
        accessToken = UUID.randomUUID().toString()
        return json(200, mapOf("access_token" to accessToken))
    }

    private fun questionJson(q: Question) = JsonObject().apply {
        addProperty("id", q.id)
        addProperty("title", q.title)
        q.color?.let { addProperty("color", it) }
        addProperty("text_message_enabled", q.textMessageEnabled)
        addProperty("voice_message_enabled", q.voiceMessageEnabled)
        addProperty("access_level", q.accessLevel)
        add("missing_requirements", JsonArray())
        val item = JsonObject().apply {
            addProperty("question_id", QUESTION_KEY)
            addProperty("question_text", q.text)
            if (q.options.isNotEmpty()) {
                add("options", gson.toJsonTree(q.options))
                val counts = votes[q.id].orEmpty().groupingBy { it.second }.eachCount()
                add("votes", JsonObject().apply { q.options.forEach { addProperty(it, counts[it] ?: 0) } })
            }
            answers[q.id]?.let { addProperty("user_answer", it) }
        }
        add("questions", JsonArray().apply { add(item) })
    }

    private fun answer(q: Question, body: JsonObject): MockResponse {
        val texts = body.obj("answers")
        val audio = body.obj("audio_answers")
        val value = when {
            texts != null -> {
                val text = texts.str(QUESTION_KEY)
                if (text.isNullOrBlank()) throw ApiError(400, "Answer is required")
                if (q.options.isNotEmpty() && text !in q.options) throw ApiError(400, "Unknown option")
                text
            }
            audio != null -> {
                val key = audio.str(QUESTION_KEY)
                if (key == null || key !in files) throw ApiError(400, "Unknown audio file")
                if (!q.voiceMessageEnabled) throw ApiError(400, "Voice messages are not enabled")
                key
            }
            else -> throw ApiError(400, "answers or audio_answers is required")
        }
        // one user: a new answer replaces the user's previous one, and so their vote
        votes[q.id]?.removeAll { it.first == USER }
        if (texts != null && q.options.isNotEmpty()) votes.getOrPut(q.id) { mutableListOf() }.add(USER to value)
        answers[q.id] = value
        return json(201, mapOf("id" to nextAnswerId++, "question_id" to q.id, "answer" to value))
    }

    private fun openUploadSlot(body: JsonObject): MockResponse {
        val key = body.str("file_name")
        if (key.isNullOrBlank()) throw ApiError(400, "file_name is required")
        val policy = UUID.randomUUID().toString()
        uploadSlots[policy] = key
        return json(200, mapOf(
            "url" to url("/storage/upload/"),
            "get_url" to url("/storage/files/$key"),
            "fields" to mapOf("key" to key, "policy" to policy),
        ))
    }

    private fun storeUpload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw ApiError(400, "Multipart body expected")
        val parts = mutableMapOf<String, ByteArray>()
        try {
            MultipartReader(request.body, boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    part.use { val bytes = it.body.readByteArray(); if (name != null) parts[name] = bytes }
                }
            }
        } catch (e: IOException) {
            throw ApiError(400, "Malformed multipart body")
        }
        val key = parts["key"]?.decodeToString()
        val policy = parts["policy"]?.decodeToString()
        if (key == null || policy == null || uploadSlots[policy] != key) throw ApiError(403, "Invalid upload policy")
        val file = parts["file"] ?: throw ApiError(400, "file is required")
        files[key] = file
        uploadSlots.remove(policy)
        return MockResponse().setResponseCode(204)
    }

    private fun setAddress(body: JsonObject): MockResponse {
        val fields = listOf("street", "postal_code", "city").associateWith { field ->
            body.str(field)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "$field is required")
        }
        address = fields
        return json(200, fields)
    }

    private fun setPhone(body: JsonObject): MockResponse {
        val given = body.str("phone").orEmpty().trim()
        if (!Regex("\\d{6,15}").matches(given.replace(" ", "").removePrefix("+"))) throw ApiError(400, "Invalid phone number")
        phone = given
        phoneVerified = false
        smsCode = null // a code sent for an earlier number no longer counts
        return json(200, mapOf("phone" to given))
    }

    private fun sendCode(): MockResponse {
        if (phone == null) throw ApiError(400, "No phone number")
        smsCode = "%06d".format(random.nextInt(1_000_000))
        return json(200, mapOf("sent" to true))
    }

    private fun verify(body: JsonObject): MockResponse {
        val sent = smsCode
        if (sent == null || body.str("code") != sent) throw ApiError(400, "Wrong code")
        phoneVerified = true
        smsCode = null
        return json(200, mapOf("verified" to true))
    }

    private fun body(request: RecordedRequest): JsonObject {
        val text = request.body.readUtf8()
        if (text.isBlank()) return JsonObject()
        return runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { throw ApiError(400, "Invalid JSON") }
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    /** Urls name 127.0.0.1, where the server listens, rather than MockWebServer's "localhost". */
    private fun url(path: String) = server.url(path).newBuilder().host(HOST).build().toString()

    private fun json(code: Int, body: Any): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private companion object {
        const val HOST = "127.0.0.1"
        const val QUESTION_KEY = "question_0"
        const val USER = "user"
    }
}
