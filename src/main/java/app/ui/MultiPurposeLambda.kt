/*
 * Single-argument lambda whose behaviour depends on kind, each using the stored label. Kinds 0 to
 * 4 write it into an N0.t_2 semantics receiver. Kind 5 adds it as a Bearer Authorization header to
 * a Ktor HttpRequestBuilder. Kinds 6 to 8 bind it as parameter 0 of a SqlPreparedStatement. Any
 * other kind appends an "open:" breadcrumb and returns a NoOpDisposable; every other branch
 * returns Unit.
 */
package app.ui

import app.cash.sqldelight.db.SqlPreparedStatement
import app.log.BreadcrumbBuffer
import app.log.NoOpDisposable
import app.text.ColumnUtils
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

class MultiPurposeLambda(
    val label: String,
    val kind: Int
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val semantics = arg as N0.t_2
                // Kinds 0 and 3 make the same two calls in the same order.
                N0.r.d(semantics, label)
                N0.r.f(semantics, 0)
                Unit
            }
            1 -> {
                val descriptor = label
                N0.r.d(arg as N0.t_2, descriptor)
                Unit
            }
            2 -> {
                N0.r.d(arg as N0.t_2, label)
                Unit
            }
            3 -> {
                val semantics = arg as N0.t_2
                N0.r.d(semantics, label)
                N0.r.f(semantics, 0)
                Unit
            }
            4 -> {
                val semantics = arg as N0.t_2
                N0.p_2.k.a(semantics, N0.e_2())
                // The label follows a fixed prefix, so label "x" becomes "Ошибка: x".
                N0.r.d(semantics, "Ошибка: " + label)
                Unit
            }
            5 -> {
                (arg as HttpRequestBuilder).header(
                    HttpHeaders.Authorization,
                    "Bearer ${label}"
                )
                Unit
            }
            6 -> {
                val sqlid = label
                val stmt = arg as SqlPreparedStatement
                stmt.bindString(0, sqlid)
                Unit
            }
            7 -> {
                (arg as SqlPreparedStatement).bindString(0, label)
                Unit
            }
            8 -> {
                (arg as SqlPreparedStatement).bindString(0, label)
                Unit
            }
            else -> {
                val id = label
                val disposableEffectScope = arg as W.J_2

                val crumbsQueue = BreadcrumbBuffer.breadcrumbs
                val entry = ("open:" + "$id")
                // The entry is the current local time in BreadcrumbBuffer.timeFormat, then a
                // space, then "open:" and the id.
                val timeString = java.time.LocalTime.now().format(BreadcrumbBuffer.timeFormat)
                val formatted = ColumnUtils.joinLine(timeString, " ", entry)
                // Holding BreadcrumbBuffer.lock makes the size check, removal and append one step.
                // At 30 entries the oldest is dropped first, so the queue stays at 30.
                synchronized(BreadcrumbBuffer.lock) {
                    if (crumbsQueue.size >= 30) {
                        crumbsQueue.pollFirst()
                    }
                    crumbsQueue.addLast(formatted)
                }

                NoOpDisposable()
            }
        }
    }
}
