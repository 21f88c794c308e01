package stubs

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StubServerTest {
    private lateinit var server: StubServer
    private val http = OkHttpClient()

    @Before fun start() { server = StubServer.start() }
    @After fun stop() { server.stop() }

    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, JsonObject> {
        val req = Request.Builder().url(server.baseUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return http.newCall(req).execute().use { r -> r.code to Json.parseToJsonElement(r.body!!.string()).jsonObject }
    }

    private fun JsonObject.s(vararg path: String): String =
        path.dropLast(1).fold(this) { o, k -> o[k]!!.jsonObject }[path.last()]!!.jsonPrimitive.content

    @Test fun registeredUserIsVerifiedLogsInAndReceivesAMessageOverTheSocket() {
        val (regCode, reg) = call("POST", "/api/v1/auth/register", """{"name":"Анна","email":"anna@example.org"}""")
        assertEquals(201, regCode)
        val userId = reg.s("user", "id")
        assertEquals("pending", reg.s("user", "verificationStatus"))
        assertEquals(403, call("POST", "/api/v1/auth/login", """{"email":"anna@example.org","password":"x"}""").first)

        val admin = call("POST", "/api/v1/auth/login", """{"email":"admin@example.org","password":"admin-pass-1"}""").second.s("tokens", "accessToken")
        assertEquals(200, call("PUT", "/api/v1/admin/users/$userId/verify", """{"status":"verified"}""", admin).first)
        assertEquals("true", call("GET", "/api/v1/auth/pending-credentials?userId=$userId").second.s("hasPendingPassword"))

        val (loginCode, login) = call("POST", "/api/v1/auth/login", """{"email":"anna@example.org","password":"welcome-2025"}""")
        assertEquals(200, loginCode)
        val token = login.s("tokens", "accessToken")

        val frames = LinkedBlockingQueue<JsonObject>()
        val ws = http.newWebSocket(Request.Builder().url(server.wsUrl).header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames += Json.parseToJsonElement(text).jsonObject }
            })
        assertEquals("presence.update", frames.poll(5, TimeUnit.SECONDS)!!.s("type"))

        val channel = "c0000000-0000-4000-8000-000000000001"
        val (sendCode, sent) = call("POST", "/api/v1/channels/$channel/messages",
            """{"content":"Привет","type":"text","clientNonce":"n-1"}""", admin)
        assertEquals(201, sendCode)
        assertEquals("n-1", sent.s("clientNonce"))

        val event = generateSequence { frames.poll(5, TimeUnit.SECONDS) }.first { it.s("type") == "message.new" }
        assertEquals(sent.s("id"), event.s("data", "message", "id"))
        assertEquals("Привет", event.s("data", "message", "content"))
        assertTrue(sent.s("id").toLong() > 0)
        ws.close(1000, null)
    }
}
