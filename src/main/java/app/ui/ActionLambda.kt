/*
 * Bundles several unrelated UI and data callbacks into one function object whose behaviour is
 * picked by kind: accessibility text, file parts for a multipart form, reconciling a sent message
 * in the cache, creating a player cleanup object, inserting a mention, switching a media tab and
 * entering an unlock PIN. Each branch casts the three captured arguments to its own types, so the
 * constructor arguments must match the kind or a ClassCastException follows. Only kind 4 returns
 * something other than Unit.
 */
package app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import app.api.ProviderTask
import app.cache.MessageCache
import app.chat.AppLockViewModel
import app.chat.ChatViewModel
import app.chat.MentionSuggestion
import app.chat.media.ChatEventChannel
import app.chat2.ChatEventSingleton
import app.lock.AppLockManager
import app.media.PlayerEffectCleanup
import app.media.PortSwitchMonitor
import com.midedor.shared.domain.model.Message
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import versioning.FileSource

/**
 * The type and meaning of firstArg, secondArg and thirdArg change with kind, and any kind outside
 * 0 to 6 falls to the PIN branch.
 */
class ActionLambda(val firstArg: Any?, val secondArg: Any?, val thirdArg: Any?, val kind: Int) :
  (Any?) -> Any? {

  /**
   * Kind 1 stores contentType as firstArg, contentLength as secondArg and the file source as
   * thirdArg, the order that branch 1 casts them in.
   */
  constructor(contentLength: Long?, source: FileSource, contentType: String) :
    this(contentType, contentLength, source, 1)

  /**
   * Kind 2 stores contentType, filename and the raw bytes in that order.
   */
  constructor(bytes: ByteArray, contentType: String, filename: String) :
    this(contentType, filename, bytes, 2)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(value: Any?): Any? {
    when (kind) {
      0 -> {
        val semantics = value as SemanticsPropertyReceiver
        val resolvedLabel = secondArg as String
        val hint = thirdArg as String?
        // The label, followed by ". hint" when a hint is present.
        val contentDescription = buildString {
          append(resolvedLabel)
          // Example: label "Send" with hint "Tap twice" gives "Send. Tap twice", while a null or
          // empty hint leaves just "Send".
          if (!hint.isNullOrEmpty()) {
            append(". ")
            append(hint)
          }
        }
        N0.r.d(semantics, contentDescription)
        // The state text property is set only when a value was captured, and a null leaves it
        // untouched.
        val stateText = firstArg as String?
        if (stateText != null) {
          semantics[N0.p_2.E] = stateText
        }
      }

      1 -> {
        val formData = value as FormBuilder
        val file1Provider = thirdArg as FileSource
        val contentLength = secondArg as Long?
        val provider = ChannelProvider(contentLength, ProviderTask(2, file1Provider))
        val headers = Headers.build {
          append(HttpHeaders.ContentType, firstArg as String)
          // The disposition carries only the file's own name, not its path, and the body is
          // streamed through the ChannelProvider built above with the captured length, which may
          // be null.
          append(HttpHeaders.ContentDisposition, "filename=\"${file1Provider.file.name}\"")
        }
        formData.append("file", provider, headers)
      }

      2 -> {
        val document = value as FormBuilder
        val bytes = thirdArg as ByteArray
        val headers = Headers.build {
          append(HttpHeaders.ContentType, firstArg as String)
          append(HttpHeaders.ContentDisposition, "filename=\"${secondArg as String}\"")
        }
        // Unlike kind 1, the whole byte array is appended from memory under the same form field
        // name.
        document.append("file", bytes, headers)
      }

      3 -> {
        val cache = secondArg as MessageCache
        val serverMessage = thirdArg as Message
        val clientNonce = firstArg as String?
        if (clientNonce != null && !clientNonce.isBlank() && clientNonce.length > 0) {
          // Drops the pending temporary copy that was sent with this nonce.
          cache.database.queries.deletePendingByNonce(clientNonce)
        }
        // Whether or not a nonce was given, the server message is deleted and then inserted again,
        // in that order.
        cache.deleteRecentMessage(serverMessage)
        cache.insertMessage(serverMessage)
      }

      4 -> {
        val failover = firstArg as PortSwitchMonitor
        val player = secondArg as f2.n_2
        val viewModel = thirdArg as ChatViewModel
        // The only branch whose result is not Unit; the monitor, player and view model are passed
        // on as captured.
        return PlayerEffectCleanup(failover, player, viewModel, 2)
      }

      5 -> {
        val suggestion = value as MentionSuggestion
        val vm = firstArg as ChatViewModel
        val inputText = secondArg as MutableState<String>
        val cursorPosition = thirdArg as MutableState<Int>
        // cursorPosition must lie between 0 and the text length, or substring throws.
        val textBeforeCursor = inputText.value.substring(0, cursorPosition.value)
        // The last @ before the cursor marks where the mention starts, and everything from it up
        // to the cursor is replaced.
        val atIndex = textBeforeCursor.lastIndexOf('@')
        // Without an @ before the cursor the text stays as it is, but the typing event below is
        // still emitted.
        if (atIndex >= 0) {
          val textAfterCursor = inputText.value.substring(cursorPosition.value)

          val mention = "@${suggestion.username} "
          inputText.value = inputText.value.substring(0, atIndex) + mention + textAfterCursor
          // Example: "hi @jo" with the cursor at 6 and username "ann" gives atIndex 3, the text
          // "hi @ann " and a cursor at 3 + 5 = 8, just past the trailing space.
          cursorPosition.value = mention.length + atIndex
        }
        (vm.typingController.events as ChatEventChannel).emit(ChatEventSingleton)
      }

      6 -> {
        val index = value as Int
        val selectedTab = firstArg as MutableState<Int>
        val selectedUris = secondArg as MutableState<List<Any?>>
        val caption = thirdArg as MutableState<String>

        // Picking a different tab discards the selected items and the caption, while tapping the
        // current tab keeps them.
        if (index != selectedTab.value) {
          selectedUris.value = emptyList()
          caption.value = ""
        }
        selectedTab.value = index
      }

      else -> {
        val digit = value as String
        val appLockViewModel = firstArg as AppLockViewModel
        val onUnlocked = secondArg as () -> Unit
        val currentPin = thirdArg as MutableState<String>
        // Digits are ignored once four are entered, and each accepted digit clears any earlier
        // error.
        if (currentPin.value.length < 4) {
          appLockViewModel.uiState = appLockViewModel.uiState.copy(errorMessage = null)
          val newPin = currentPin.value + digit
          currentPin.value = newPin
          // Verification runs only on the fourth digit, and a missing stored hash or salt counts
          // as a wrong PIN.
          if (newPin.length == 4) {
            val correctPin = newPin
            val prefs = appLockViewModel.appLockManager.prefs
            val storedHash = prefs.getString("pin_hash", null)
            val isValid = if (storedHash != null) {
              val storedSalt = prefs.getString("pin_salt", null)
              if (storedSalt != null) {
                // The salt is stored as a hex string, two characters per byte.
                val salt = storedSalt.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                // The entered PIN is hashed with the decoded salt and compared to the stored hash
                // as a string; for example, a stored salt "0aff" becomes the bytes 0x0a and 0xff.
                AppLockManager.hashPin(correctPin, salt) == storedHash
              } else {
                false
              }
            } else {
              false
            }
            // State is updated before onUnlocked runs, so the callback sees the unlocked state; on
            // failure the error is shown and the PIN cleared, so the next digit starts a fresh
            // attempt.
            if (isValid) {
              appLockViewModel.uiState = appLockViewModel.uiState.copy(isLocked = false, errorMessage = null)
            } else {
              appLockViewModel.uiState = appLockViewModel.uiState.copy(errorMessage = "Неверный PIN-код")
            }
            if (isValid) {
              onUnlocked.invoke()
            } else {
              currentPin.value = ""
            }
          }
        }
      }
    }
    // Every branch except kind 4 ends here.
    return Unit
  }
}
