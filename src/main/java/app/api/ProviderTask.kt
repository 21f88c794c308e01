/*
 * Packs nine actions into one zero-argument function type: mode picks the action, and target is
 * cast to the type that action needs, so a mismatched pair fails with ClassCastException only when
 * invoked. Modes 0, 5 and 6 run a side effect and return Unit; the others return a value, which
 * for mode 4 may be null.
 */
package app.api

import androidx.lifecycle.viewModelScope
import app.auth2.ChatRepositoryImpl
import app.cache2.AppDatabase
import app.chat.AdminUsersViewModel
import app.chat.ChannelsLoader
import app.chat.ChatRoomUiState
import app.chat.ModerationViewModel
import app.state.DragOffsetState
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import okhttp3.OkHttpClient
import versioning.FileSource
import java.io.File
import java.io.FileInputStream

/**
 * Zero-argument callbacks; [mode] selects the action and [target] is the object it works on.
 */
internal class ProviderTask(
    val mode: Int,
    val target: Any?,
) : () -> Any? {
    override fun invoke(): Any? = when (mode) {
        // HttpClientFactory creates this mode with its shared OkHttpClient.
        0 -> {
            val okHttpClient = target as OkHttpClient
            okHttpClient.p.e()
            Unit
        }
        1 -> {
            val services = target as ApiServices
            ChatApi(services.apiClient)
        }
        2 -> {
            val source = target as FileSource
            // Opens a new stream on each invoke, so each call reads the file from its start.
            FileInputStream(source.file as File).toByteReadChannel()
        }
        3 -> (target as ChatRepositoryImpl).state
        4 -> {
            val db = target as AppDatabase
            // Null when the query finds no row.
            db.queries.selectCurrent().executeAsOneOrNull()?.value
        }
        5 -> {
            val moderationViewModel = target as ModerationViewModel
            moderationViewModel.refresh()
            Unit
        }
        6 -> {
            val adminViewModel = target as AdminUsersViewModel
            // Launching in viewModelScope returns at once; the loader runs later and is cancelled
            // with the view model.
            adminViewModel.viewModelScope.launch(block = ChannelsLoader(adminViewModel, null))
            Unit
        }
        7 -> {
            val uiState = target as ChatRoomUiState
            // Example: tags [b, a] and [a] give [a, b].
            uiState.messages.flatMap { it.tags }.distinct().sorted()
        }
        8 -> Clock.System.todayIn(target as TimeZone)
        else -> {
            val todayState = target as DragOffsetState
            (todayState.value as LocalDate).minus(DatePeriod(days = 1))
        }
    }
}
