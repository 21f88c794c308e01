/*
 * Groups chat UI building blocks and helpers as static members of one companion object: Compose
 * screens for the attachment panel, the chat header, the chat room and the readers sheet, plus
 * small modifier, scroll and geometry helpers and an HKDF key-derivation routine. The composables
 * read colors from LocalAppColors or take an AppColors argument, and pass user actions on through
 * the callback lambdas they receive. Their only remembered values are a preference flag and a
 * saveable scroll position. The HKDF function is independent of the UI: it runs a MAC over its
 * inputs to get a pseudorandom key, then chains MAC blocks until the requested length is filled.
 */
package app.chat.ui2

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.AccountSwitcher
import app.account.ui.AccountSwitcherButton
import app.chat.ChatRoomViewModel
import app.chat.ui3.AttachmentOption
import app.chat.ui3.ChatRoomContent
import app.chat.ui3.SecureWindowEffect
import app.offlinecache.ui.UserSheetContent
import app.ui.icons.ChatIcons
import app.ui.screens.AppColors
import app.ui.screens.LocalAppColors
import app.ui.screens.Palette
import com.google.crypto.tink.subtle.EngineFactory

import java.security.GeneralSecurityException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

abstract class ChatScreens {
    abstract fun setSearchActive(finishing: Boolean)
    abstract fun setSelectionEnabled(finishing: Boolean)

    companion object {
        /** Список последних файлов: документы и видео-кружки */
        @Composable
        @JvmStatic
        fun showRecentFiles(
            colors: AppColors,
            onPickDocument: () -> Unit,
            onPickCircle: () -> Unit,
        ) {
            // The panel has a fixed height of 280dp. The two options, the divider and the header
            // take their natural height, and the weighted Box below gets whatever is left.
            Column(
                modifier = Modifier
                    .fillMaxWidth(1.0f)
                    .height(280.dp)
                    .padding(vertical = 8.dp)
            ) {
                // Each option gets a background tinted with its accent color at 8% alpha and its
                // own callback, so a tap calls onPickDocument or onPickCircle directly.
                AttachmentOption(colors, ChatIcons.Document, colors.primary.copy(alpha = 0.08f), colors.primary, "Документы", "PDF, Word, Excel и другие файлы", onPickDocument)
                AttachmentOption(colors, ChatIcons.VideoCircle, Palette.videoCircle.copy(alpha = 0.08f), Palette.videoCircle, "Видео-кружочек", "Запись на месте", onPickCircle)
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    thickness = 1.dp,
                    color = colors.outline
                )
                Text(
                    text = "Недавние файлы",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.5.sp
                )
                // The recent-files area holds only the empty-state text; weight(1f) centers it in
                // the remaining space of the Column.
                Box(
                    modifier = Modifier.fillMaxWidth(1.0f).weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Нет недавних файлов",
                        color = colors.textSecondary.copy(alpha = 0.6f),
                        fontSize = 13.sp
                    )
                }
            }
        }

        /** Шапка чата: аватар, название, статус и кнопки поиска и уведомлений */
        @Composable
        @JvmStatic
        fun showChatItem(
            name: String,
            unreadCount: Int,
            accountSwitcher: AccountSwitcher,
            isTyping: Boolean,
            onClick: () -> Unit,
            isOnline: Boolean,
            isPinned: Boolean,
            onPinToggle: () -> Unit
        ) {
            val colors = LocalAppColors.current
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(1.0f)
                        .background(colors.surface, RectangleShape)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AccountSwitcherButton(accountSwitcher, null)
                    Spacer(Modifier.width(10.dp))
                    // isOnline picks the avatar shape: a circle when true, a 12dp rounded square
                    // otherwise.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(if (isOnline) CircleShape else RoundedCornerShape(12.dp))
                            .background(Brush.linearGradient(listOf(Palette.accentStart, Palette.accentEnd))),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows the first character of name; an empty name falls back to "?".
                        Text(
                            text = name.firstOrNull()?.toString() ?: "?",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = name, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // The subtitle also branches on isOnline. When it is false, a positive
                        // unreadCount adds a 6dp dot and the count text, so 3 renders "3 онлайн",
                        // while 0 or a negative count shows the plain label.
                        if (isOnline) {
                            Text(text = "Личный диалог", color = colors.textSecondary, fontSize = 12.sp)
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (unreadCount > 0) {
                                    Box(
                                        Modifier
                                            .size(6.dp)
                                            .clip(CircleShape)
                                            .background(Palette.online, RectangleShape)
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text(text = "$unreadCount онлайн", color = Palette.accentEnd, fontSize = 12.sp)
                                } else {
                                    Text(text = "чат", color = Palette.accentEnd, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                    // isTyping only changes the search button's background and icon tint; a tap
                    // calls onClick whatever its value.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (isTyping) Palette.selected else colors.surfaceVariant,
                                RectangleShape
                            )
                            .border(1.dp, colors.outline, RoundedCornerShape(10.dp))
                            .clickable(onClick = onClick),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            ChatIcons.Search,
                            "Поиск",
                            Modifier.size(18.dp),
                            if (isTyping) colors.primary else colors.textPrimary
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    // When isPinned is true, the button shows the notifications-off icon, the
                    // enable description and the highlighted colors. A tap calls onPinToggle in
                    // either state.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (isPinned) Palette.selected else colors.surfaceVariant,
                                RectangleShape
                            )
                            .border(1.dp, colors.outline, RoundedCornerShape(10.dp))
                            .clickable(onClick = onPinToggle),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isPinned) ChatIcons.NotificationsOff else ChatIcons.Notifications,
                            contentDescription = if (isPinned) "Включить уведомления" else "Выключить уведомления",
                            modifier = Modifier.size(18.dp),
                            tint = if (isPinned) colors.primary else colors.textPrimary
                        )
                    }
                }
                HorizontalDivider(thickness = 1.dp, color = colors.outline)
            }
        }

        /** Экран чата; реализация выбирается по флагу useLegacyChat из chat_feature_flags */
        @Composable
        @JvmStatic
        fun showChatRoom(
            channelName: String,
            chatRoomViewModel: ChatRoomViewModel,
            accountSwitcher: AccountSwitcher,
            onChatListClick: (Any?) -> Unit,
            title: String
        ) {
            val context = LocalContext.current
            // remember reads the preference once each time this composable enters composition, so
            // a later change to chat_feature_flags is seen only after it leaves and re-enters.
            // Mode 0 is Context.MODE_PRIVATE, and a missing key reads as false.
            val useLegacyChat = remember {
                context.getSharedPreferences("chat_feature_flags", 0).getBoolean("useLegacyChat", false)
            }
            if (useLegacyChat) {
                ChatRoomContent(channelName, chatRoomViewModel, accountSwitcher, onChatListClick, null, title)
            } else {
                ChatRoomContent(channelName, chatRoomViewModel, accountSwitcher, onChatListClick, null, title)
            }
        }

        /** Нижний лист "Прочитали" со списком прочитавших */
        @OptIn(ExperimentalMaterial3Api::class)
        @Composable
        @JvmStatic
        fun showReadersSheet(readers: List<String>, isGroup: Boolean, lastReadTime: String, onDismiss: () -> Unit) {
            val colors = LocalAppColors.current
            ModalBottomSheet(
                onDismissRequest = onDismiss,
                containerColor = colors.surface
            ) {
                // The sheet only forwards its arguments to UserSheetContent. Dismiss requests go
                // to onDismiss, and the caller decides whether the sheet stays in composition.
                UserSheetContent(colors, isGroup, lastReadTime, readers)
            }
        }

        @JvmStatic
        fun rectFromOffsetAndSize(offset: Offset, size: Size): Rect {
            // Converts the top-left corner and size into edge coordinates; offset (10, 20) with
            // size 30x40 gives left 10, top 20, right 40, bottom 60.
            return Rect(offset.x, offset.y, offset.x + size.width, offset.y + size.height)
        }

        @Composable
        @JvmStatic
        fun showFlagBinding(isFlagEnabled: Boolean) {
            val context = LocalContext.current
            // The effect is keyed on isFlagEnabled, so it is disposed and started again each time
            // the flag changes. The SecureWindowEffect built on that recomposition serves as the
            // effect body.
            DisposableEffect(isFlagEnabled, SecureWindowEffect(context, isFlagEnabled))
        }

        /** HKDF: извлечение ключа с солью (prk) и расширение с info0 до length байт */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun hkdfExpand(macAlgorithm: String, info: ByteArray, prk: ByteArray, info0: ByteArray, length: Int): ByteArray {
            // The cast to javax.crypto.Mac lets one instance be re-keyed with init and reused for
            // both the extract and expand phases.
            val mac = EngineFactory.MAC.getInstance(macAlgorithm) as Mac
            // The block counter is a single byte, so output is capped at 255 MAC lengths; with a
            // 32-byte MAC the limit is 8160 bytes.
            if (length > mac.getMacLength() * 255) {
                throw GeneralSecurityException("size too large")
            }
            // SecretKeySpec rejects an empty key array, so an empty prk is replaced with a
            // zero-filled key of MAC length.
            if (prk.size == 0) {
                mac.init(SecretKeySpec(ByteArray(mac.getMacLength()), macAlgorithm))
            } else {
                mac.init(SecretKeySpec(prk, macAlgorithm))
            }
            // In this extract step prk serves as the MAC key and info as the input material. The
            // result _prk keys every expand block that follows.
            val _prk = mac.doFinal(info)
            val output = ByteArray(length)
            mac.init(SecretKeySpec(_prk, macAlgorithm))
            // ctr starts at 1 and digest starts empty, so the first block is MAC(info0 || 0x01)
            // and each later block is MAC(previous block || info0 || ctr).
            var ctr: Int = 1
            var pos = 0
            var digest = ByteArray(0)
            while (true) {
                mac.update(digest)
                mac.update(info0)
                // toByte keeps the low eight bits; the length check above keeps ctr at or below
                // 255.
                mac.update(ctr.toByte())
                digest = mac.doFinal()
                // The final block is copied after the loop, and only as many of its bytes as still
                // fit. With a 32-byte MAC and length 40, block 1 fills bytes 0 to 31; block 2 then
                // breaks the loop at pos 32 and supplies 8 bytes. Length 32 breaks on the first
                // block and copies all 32 bytes. Length 0 still computes one block but copies
                // nothing.
                if (pos + digest.size >= length) {
                    break
                }
                System.arraycopy(digest, 0, output, pos, digest.size)
                pos += digest.size
                ctr += 1
            }
            System.arraycopy(digest, 0, output, pos, length - pos)
            return output
        }

        @JvmStatic
        fun intsEqual(left: Int, right: Int): Boolean {
            return left == right
        }

        @Composable
        @JvmStatic
        fun rememberDensityAware(): FlingBehavior {
            // Returns the default Compose fling behavior, which depends on the current density.
            // Because it is @Composable, it can only be called from composition.
            return ScrollableDefaults.flingBehavior()
        }

        @Composable
        @JvmStatic
        fun rememberScrollState(): ScrollState {
            // rememberSaveable with ScrollState.Saver restores the scroll offset after recreation
            // such as rotation; a fresh state starts at offset 0.
            return rememberSaveable(saver = ScrollState.Saver) { ScrollState(0) }
        }

        @JvmStatic
        fun withScale(modifier: Modifier, scale: Float): Modifier {
            // A scale of exactly 1.0 returns the modifier unchanged, with no extra graphics layer.
            // Any other value scales both axes about the layer's center, so 2.0 doubles the drawn
            // width and height.
            if (scale != 1.0f || scale != 1.0f) {
                val x = modifier.graphicsLayer(scaleX = scale, scaleY = scale)
                return x
            }
            return modifier
        }

        @JvmStatic
        fun withScrollState(modifier: Modifier, scrollState: ScrollState): Modifier {
            // The passed state owns the scroll offset, so pairing this with rememberScrollState
            // keeps the position across recreation.
            return modifier.verticalScroll(scrollState)
        }
    }
}
