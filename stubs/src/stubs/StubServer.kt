/*
 * STAND-IN SERVER. The app's real backend can't be had here; this is a small replacement for it,
 * written from the client's own calls (REST routes, queries, JSON fields, WebSocket frames and events
 * as the client code sends and reads them). It keeps its state in memory, seeded at start from
 * stubs/resources/stub-seed.json, and stores uploaded media in a temporary folder.
 *
 * Start: main() below (system property stub.port, default 8080, bound to 127.0.0.1), e.g.
 *   mvn -B -q -o test-compile exec:java -Dexec.mainClass=stubs.StubServerKt -Dexec.classpathScope=test -Dstub.port=8080
 * or from a test: val server = StubServer.start() (free port, in-process); server.baseUrl,
 * server.wsUrl, server.store (state, under store.tx { }); server.stop().
 * Settings (system properties "stub.<name>" for main(), or the map passed to start()): port, seed
 * (path of another data file), mediaDir (default a temp folder removed on stop), accessTtlSec (900),
 * refreshTtlDays (30), longPollMs (20000, pending-credentials wait), transcodeMs (1500), partSize
 * (chunked uploads, 5 MiB), resumeMax (500 newer messages before resume.tooOld).
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StubServer private constructor(val store: Store, val mediaDir: File, private val tempMedia: Boolean) {
    private lateinit var engine: EmbeddedServer<*, *>
    var port = 0
        private set
    val baseUrl get() = "http://localhost:$port"
    val wsUrl get() = "ws://localhost:$port/ws"

    fun stop() {
        engine.stop(100, 1_000)
        if (tempMedia) mediaDir.deleteRecursively()
    }

    fun Application.module() {
        install(WebSockets) { pingPeriod = 15.seconds }
        intercept(ApplicationCallPipeline.Plugins) {
            try {
                proceed()
            } catch (e: ApiError) {
                e.wwwAuth?.let { context.response.header("WWW-Authenticate", it) }
                context.fail(e.status, e.message ?: "", e.code)
            } catch (e: SerializationException) {
                context.fail(HttpStatusCode.BadRequest, "Malformed JSON body")
            } catch (e: IllegalArgumentException) {
                context.fail(HttpStatusCode.BadRequest, e.message ?: "Bad request")
            }
        }
        routing {
            route("/api/v1") {
                authRoutes(store)
                chatRoutes(store, this@module)
                feedRoutes(store)
                adminRoutes(store)
                mediaRoutes(store, mediaDir, this@module)
            }
            metaRoutes(store)
            socket(store, this@module)
        }
    }

    companion object {
        /** Starts the server in-process; port 0 picks a free one. */
        fun start(settings: Map<String, String> = emptyMap(), wait: Boolean = false): StubServer {
            val seedFile = settings["seed"]
            val seedText = if (seedFile != null) File(seedFile).readText()
            else StubServer::class.java.getResource("/stub-seed.json")!!.readText()
            val mediaDir = settings["mediaDir"]?.let { File(it).apply { mkdirs() } }
                ?: Files.createTempDirectory("stub-media").toFile()
            val server = StubServer(Store(Json.parseToJsonElement(seedText).jsonObject, settings), mediaDir, settings["mediaDir"] == null)
            val port = settings["port"]?.toInt() ?: 0
            server.engine = embeddedServer(CIO, port = port, host = "127.0.0.1") { with(server) { module() } }
            server.engine.start(wait = false)
            server.port = runBlocking { server.engine.engine.resolvedConnectors().first().port }
            println("Stand-in server on ${server.baseUrl} (WebSocket ${server.wsUrl}), media in $mediaDir")
            if (wait) Thread.currentThread().join()
            return server
        }
    }
}

fun main() {
    val settings = System.getProperties().stringPropertyNames().filter { it.startsWith("stub.") }
        .associate { it.removePrefix("stub.") to System.getProperty(it) }
    StubServer.start(mapOf("port" to "8080") + settings, wait = true)
}

// ─── Call helpers shared by the route files ───

suspend fun ApplicationCall.body(): JsonObject =
    receiveText().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) as? JsonObject ?: bad("Body must be a JSON object") }
        ?: JsonObject(emptyMap())

suspend fun ApplicationCall.ok(json: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(json.toString(), ContentType.Application.Json, status)

suspend fun ApplicationCall.done(status: HttpStatusCode = HttpStatusCode.OK) =
    ok(buildJsonObject { put("success", true) }, status)

suspend fun ApplicationCall.fail(status: HttpStatusCode, message: String, code: String? = null) =
    ok(buildJsonObject { put("statusCode", status.value); put("message", message); opt("code", code) }, status)

fun ApplicationCall.host(): String = "http://" + (request.headers["Host"] ?: "localhost")
