/*
 * Collects small Compose building blocks for the chat screens, plus standalone helpers that share
 * no state with them. The composables take their palette from LocalAppColors. They draw a labelled
 * text field, a bottom sheet with a single switch, a round clickable holder and a recording panel
 * that scales view-model amplitudes to 0..1 for a waveform. The other functions are precondition
 * checks that throw on failure, an asynchronous Handler factory and thin wrappers over the
 * coroutine intrinsics. A recursive copy of a node tree and doubling of a 16-byte block in
 * GF(2^128) complete the set.
 */
package app.chat.ui3

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.theme.FieldShape
import app.chat.theme.LocalAppColors
import app.chat.ui.ChatRoomViewModel
import app.chat.ui2.RecordingWaveform
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

inline fun createStroke(
    color: Color,
    optWidth: Dp
): BorderStroke {
    return BorderStroke(width = optWidth, brush = SolidColor(color))
}

// An error text (supportingText) switches the label and border to the error color and is shown below the field.
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String?,
    placeholder: String?,
    supportingText: String? = null,
    isEnabled: Boolean,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailingIcon: (@Composable () -> Unit)? = null,
    testTag: String? = null
) {
    val colors = LocalAppColors.current
    // Only nullness decides the error state, so an empty supportingText still colors the field as
    // an error and adds an empty line below it.
    val hasError = supportingText != null
    Column(modifier = modifier.fillMaxWidth()) {
        // The label is upper-cased, and its 6 dp spacer sits inside the same let, so a null label
        // leaves no gap above the field.
        label?.let {
            Text(
                text = it.uppercase(),
                color = if (hasError) colors.error else colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.5.sp,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(modifier = Modifier.height(6.dp))
        }
        // The outline that changes color comes from the border modifier, which uses the error or
        // border color; the field's own outline colors are set to white in every state and so do
        // not follow focus or enabled state.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .border(2.dp, if (hasError) colors.error else colors.border, FieldShape)
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
            enabled = isEnabled,
            placeholder = { placeholder?.let { Text(text = it, color = colors.textSecondary) } },
            trailingIcon = trailingIcon,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            shape = FieldShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
                focusedContainerColor = colors.background,
                unfocusedContainerColor = colors.background,
                disabledContainerColor = colors.background.copy(alpha = 0.5f),
                cursorColor = colors.accent,
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.White,
                disabledBorderColor = Color.White,
                errorBorderColor = Color.White
            )
        )
        if (hasError) {
            Spacer(modifier = Modifier.height(4.dp))
            // The non-null assertion cannot throw here, because hasError is true only when
            // supportingText is non-null.
            Text(
                text = supportingText!!,
                modifier = Modifier.padding(start = 4.dp),
                color = colors.error,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

//ChannelDialog
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelDialog(
    channelId: String,
    channelName: String,
    isMuted: Boolean,
    onToggle: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val colors = LocalAppColors.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.background
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = channelName, modifier = Modifier.weight(1f), color = colors.textPrimary)
            // Any switch change ignores the new checked value, runs onToggle when it is non-null
            // and then closes the sheet; the switch shows only what the caller passes in isMuted.
            Switch(
                checked = isMuted,
                onCheckedChange = {
                    onToggle?.invoke()
                    onDismiss()
                }
            )
        }
    }
}

@Composable
fun ClickableContainer(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val colors = LocalAppColors.current
    // The clip comes before background and clickable, so both the fill and the touch feedback are
    // cut to the 36 dp circle.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(colors.buttonBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

// Puts the value into the upper 32 bits; the lower 32 bits stay zero.
fun packToLong(packed: Int): Long {
    // Example: 3 gives 0x0000000300000000, and -1 gives 0xFFFFFFFF00000000, because sign extension
    // fills the high bits and the shift drops them.
    return (packed.toLong() shl 32) or (0L and 0xFFFFFFFFL)
}

@Composable
fun RecordingPanel(
    chatRoomViewModel: ChatRoomViewModel,
    recordingDuration: String,
    recipientId: String?,
    onSendFile: (() -> Unit)?
) {
    // Collecting as state makes the panel recompose each time the view model emits a new amplitude
    // list.
    val rawAmplitudes by chatRoomViewModel.amplitudes.collectAsState()

    val normalizedAmplitudes =
        if (rawAmplitudes.isEmpty()) {
            emptyList<Float>()
        } else {
            // Each value is divided by 32767 and clamped, so 16383 maps to about 0.5, negatives
            // map to 0 and anything above 32767 maps to 1.
            rawAmplitudes.map { amp ->
                (amp / Short.MAX_VALUE.toFloat()).coerceIn(0f, 1f)
            }
        }

    // Cancel is passed as a method reference; stop gets the recipient and onSendFile as its
    // success callback, and both of these may be null.
    RecordingWaveform(
        recordingDuration,
        normalizedAmplitudes,
        chatRoomViewModel::cancel,
        { chatRoomViewModel.stop(recipientId = recipientId, onSuccess = onSendFile) }
    )
}
fun checkArgument(boolean: Boolean) {
    if (!boolean) {
        throw IllegalArgumentException()
    }
}
fun checkArgumentWithMessage(expression: Boolean, errorMessage: String?) {
    if (!expression) {
        // A null errorMessage becomes the text "null" through the nullable toString.
        throw IllegalArgumentException(errorMessage.toString())
    }
}

/**
 * Both bounds are inclusive: with start 0 and end 3, the value 3 passes and 5 throws with "(too
 * high)"; a null propertyName appears as "null" in the message.
 */
fun checkInRange(propertyName: String?, value: Int, start: Int, end: Int) {
    if (value < start) {
        throw IllegalArgumentException("$propertyName is out of range of [$start, $end] (too low)")
    }
    if (value > end) {
        throw IllegalArgumentException("$propertyName is out of range of [$start, $end] (too high)")
    }
}
fun checkNotNull(value: Any?, errorMessage: String?) {
    if (value == null) {
        // As with the argument checks, a null message is turned into the text "null".
        throw NullPointerException(errorMessage.toString())
    }
}
fun checkState(value: Boolean, errorMessage: String?) {
    if (!value) {
        // Unlike the checks above, the message is passed unchanged, so a null message gives an
        // exception without a message.
        throw IllegalStateException(errorMessage)
    }
}

// Creates a Handler whose messages are asynchronous; before API 28 through the hidden constructor.
@SuppressLint("PrivateApi")
fun createHandler(looper: Looper): Handler {
    // From API 28 the public factory is used and no reflection is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Handler.createAsync(looper)
    }
    try {

        // The Boolean argument true asks for asynchronous messages, the same behaviour createAsync
        // gives.
        return Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
            .newInstance(looper ,null, true)
    } catch (e: IllegalAccessException) {
        // A missing or inaccessible constructor is only logged, and control falls through to the
        // plain Handler at the end.
        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor",
            e)
    } catch (e: InstantiationException) {
        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor",
            e)
    } catch (e: NoSuchMethodException) {
        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor",
            e)
    } catch (e: InvocationTargetException) {
        // The constructor's own exception is unwrapped: runtime exceptions and errors are rethrown
        // as they are, and any other cause is wrapped in a RuntimeException.
        val cause = e.cause
        if (cause is RuntimeException) {
            throw (cause as RuntimeException?)!!
        }
        if (cause is Error) {
            throw (cause as Error?)!!
        }
        throw RuntimeException(cause)
    }
    // This fallback Handler delivers messages synchronously, so callers on older devices lose the
    // asynchronous behaviour without an error.
    return Handler(looper)
}
fun <R, T> createContinuation(
    receiver: R,
    completion: Continuation<T>,
    block: suspend R.() -> T
): Continuation<Unit> {
    // The coroutine is created but not started and is not bound to any dispatcher; resuming the
    // returned continuation with Unit runs the block, and its result or exception goes to
    // completion.
    return block.createCoroutineUnintercepted(receiver, completion)
}
//copyChildren
// Rebuilds each child node of the group as a component and inserts it at the same index.
fun copyChildren(
    to: v0.a_2,
    from: v0.y_2
) {
    // Children matching neither type are passed over. A v0.y_2 child is rebuilt, filled through a
    // recursive call and only then inserted, so the copy keeps the full nesting depth.
    val size = from.x.size
    for (index in 0 until size) {
        val child = from.x[index]
        if (child is v0.B_2) {
            val textChild = v0.f_2()
            textChild.d = child.p
            textChild.n_3 = true
            textChild.c()
            textChild.s.g(child.q)
            textChild.c()
            textChild.c()
            textChild.b = child.r
            textChild.c()
            textChild.c = child.s
            textChild.c()
            textChild.g = child.t
            textChild.c()
            textChild.e = child.u
            textChild.c()
            textChild.f = child.v_3
            textChild.o = true
            textChild.c()
            textChild.h = child.w_3
            textChild.o = true
            textChild.c()
            textChild.i = child.x
            textChild.o = true
            textChild.c()
            textChild.j = child.y
            textChild.o = true
            textChild.c()
            textChild.k = child.z
            textChild.p = true
            textChild.c()
            textChild.l = child.A
            textChild.p = true
            textChild.c()
            textChild.m = child.B
            textChild.p = true
            textChild.c()
            to.e(index, textChild)
        } else if (child is v0.y_2) {
            val groupChild = v0.a_2()
            groupChild.k = child.o
            groupChild.c()
            groupChild.l = child.p
            groupChild.s = true
            groupChild.c()
            groupChild.o = child.s
            groupChild.s = true
            groupChild.c()
            groupChild.p = child.t
            groupChild.s = true
            groupChild.c()
            groupChild.q = child.u
            groupChild.s = true
            groupChild.c()
            groupChild.r = child.v_3
            groupChild.s = true
            groupChild.c()
            groupChild.m = child.q
            groupChild.s = true
            groupChild.c()
            groupChild.n_3 = child.r
            groupChild.s = true
            groupChild.c()
            groupChild.f = child.w
            groupChild.g = true
            groupChild.c()
            copyChildren(groupChild, child)
            to.e(index, groupChild)
        }
    }
}


// Doubles a 16-byte block in GF(2^128): shift left by one bit, reduce with 0x87 when the top bit was set.
fun doubleBlock(
        value: ByteArray
    ): ByteArray {
        // Any size other than 16 throws IllegalArgumentException before any work is done.
        require(value.size == 16) { "value must be a block." }

        val doubleBlock = ByteArray(16)
        for (i in 0 until 16) {
            // Byte 0 is the most significant byte; each byte moves left by one bit and, for bytes
            // 0 to 14, takes the top bit of the next byte as its new low bit.
            doubleBlock[i] = ((value[i].toInt() shl 1) and 0xFE).toByte()
            if (i < 15) {
                doubleBlock[i] = (doubleBlock[i].toInt() or ((value[i + 1].toInt() shr 7) and 0x01)).toByte()
            }
        }
        // The arithmetic shift of a signed byte gives -1 when the top bit is set and 0 otherwise,
        // so the mask yields 0x87 or 0 without a branch; for example, 0x80 followed by zeros
        // doubles to fifteen zero bytes and a final 0x87.
        doubleBlock[15] =
            (doubleBlock[15].toInt() xor ((value[0].toInt() shr 7) and 0x87)).toByte()

        return doubleBlock
    }
public inline fun <T> Continuation<T>.interceptCoroutine(): Continuation<T>{
    // The continuation is wrapped with the ContinuationInterceptor from its context, usually a
    // dispatcher, and is returned as it is when the context has none.
    return this.intercepted()
}
fun <R, T> invokeWithContinuation(
    receiver: R,
    continuation: Continuation<T>,
    block: suspend R.() -> T
): Any? {
    // The block runs at once on the calling thread; the return value is either the block's result
    // or the COROUTINE_SUSPENDED marker, and in that case the result later reaches the
    // continuation.
    return block.startCoroutineUninterceptedOrReturn(receiver, continuation)
}
