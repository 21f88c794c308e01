/*
 * Writes structured JSON event logs to Android Log. `record`, `warn` and `error` fix the level.
 * `write` stamps the call with a UTC timestamp, session id and tag, and normalizes the event name.
 * A single background thread then builds and logs the JSON body, so lines come out in call order.
 * Nothing is logged while `appContext` is null.
 */
package com.midedor.app.monitoring

import android.content.Context
import android.os.Build
import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * 事件日志：按 info/warn/error 级别记录事件，在后台单线程中序列化输出。
 * 未设置 appContext 时不记录。
 */
object MediaUploadBreadcrumbs {

    @Volatile
    var logTag: String = ""

    @Volatile
    var appContext: Context? = null

    /** 当前会话标识，随事件一同输出。 */
    @Volatile
    var sessionId: String? = null

    /**
     * Created on the first logged event; its one worker runs the tasks in the order they were
     * submitted.
     */
    private val executor by lazy { Executors.newSingleThreadExecutor() }
    private val serializer by lazy { Json { encodeDefaults = true } }
    /**
     * `SimpleDateFormat` is not thread-safe, so each calling thread gets its own instance.
     */
    private val dateFormat = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // The pattern writes Z as literal text, which matches only because the zone is forced
            // to UTC here.
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun record(event: String, data: Map<String, Any?> = emptyMap()) =
        write(event, "info", data)

    /**
     * Unlike `record`, data may be null, which leaves the data field out of the output.
     */
    fun warn(event: String, data: Map<String, Any?>?) =
        write(event, "warn", data)

    /** 级别为 "error"。异常消息截断为 200 字写入 data["error"]，无消息时不写入。 */
    fun error(event: String, throwable: Throwable? = null, data: Map<String, Any?> = emptyMap()) {
        var mergedData = data
        if (throwable?.message != null) {
            val truncated = throwable.message!!.take(200)
            // An empty map is simply replaced. A non-empty map is copied so the caller's map stays
            // unmodified, and any existing "error" value is overwritten in place.
            mergedData = if (data.isEmpty()) {
                mapOf("error" to truncated)
            } else {
                LinkedHashMap<String, Any?>(data).apply { put("error", truncated) }
            }
        }
        write(event, "error", mergedData)
    }

    private fun write(
        event: String,
        level: String,
        data: Map<String, Any?>?
    ) {
        if (appContext == null) return
        // Timestamp, session id and tag are read on the caller's thread, so the output shows their
        // values at call time rather than when the worker runs.
        val ts = dateFormat.get()!!.format(Date())
        val sid = sessionId
        val tag = logTag
        // 不带命名空间的事件名补上 media_upload. 前缀
        val fullEvent = if (event.contains('.')) {
            event
        } else {
            "media_upload.$event"
        }
        executor.execute {
            // Logged under the fixed tag EventLog; `logTag` appears only inside the JSON body.
            Log.i("EventLog", buildBody(fullEvent, level, ts, tag, sid, data))
        }
    }

    private fun buildBody(
        event: String,
        level: String,
        ts: String,
        tag: String,
        sid: String?,
        data: Map<String, Any?>?
    ): String {
        val obj = buildJsonObject {
            put("event", event)
            put("level", level)
            put("ts", ts)
            put("platform", "android")
            put("log_tag", tag)
            // Manufacturer and model are joined with one space.
            put("device", Build.MANUFACTURER + " " + Build.MODEL)
            if (sid != null) put("session_id", sid)
            // Null or empty data leaves out the "data" key entirely.
            if (data != null && data.isNotEmpty()) {
                val dataObj = buildJsonObject {
                    for ((k, v) in data) {
                        // Strings, numbers and booleans keep their JSON types and null becomes
                        // JSON null. Any other value is stored as its `toString` text, so a list
                        // becomes one string.
                        when (v) {
                            null -> put(k, JsonNull)
                            is String -> put(k, JsonPrimitive(v))
                            is Number -> put(k, JsonPrimitive(v))
                            is Boolean -> put(k, JsonPrimitive(v))
                            else -> put(k, JsonPrimitive(v.toString()))
                        }
                    }
                }
                put("data", dataObj)
            }
        }
        return serializer.encodeToString(JsonObject.serializer(), obj)
    }
}
