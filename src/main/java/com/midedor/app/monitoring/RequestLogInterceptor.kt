package com.midedor.app.monitoring

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor for the image client: counts each response in [DebugLogCounters] and, while
 * [DebugLogSettings] is on, writes `METHOD path -> status (ms)` or the failure into [DebugLog].
 */
class RequestLogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val startMs = System.currentTimeMillis()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            DebugLogCounters.noteTransportFail()
            if (DebugLogSettings.isEnabledFast()) {
                DebugLog.record(DebugLog.Category.NETWORK, "${request.method} ${request.url.encodedPath} FAILED ${e::class.simpleName}")
            }
            throw e
        }
        DebugLogCounters.noteHttp(response.code)
        if (DebugLogSettings.isEnabledFast()) {
            val ms = System.currentTimeMillis() - startMs
            DebugLog.record(DebugLog.Category.NETWORK, "${request.method} ${request.url.encodedPath} -> ${response.code} (${ms}ms)")
        }
        return response
    }
}
