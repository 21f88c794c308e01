/*
 * Draws one of six Compose layouts: a themed wrapper, the main screen with a theme and scale
 * loaded from stored settings, a fullscreen player, a log-category label, a fullscreen image
 * viewer, or a scrolling consent block. ScreenLambda takes two untyped values and an integer
 * selector, and on each composition casts the two values to whatever the chosen branch expects.
 * The caller must pair each kind with values of the matching types, or a cast fails with
 * ClassCastException while the screen is being composed.
 */
package app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.actions.ContextAction
import app.chat.ui3.ChatLoadAction
import app.chat.ui3.PlayerViewFactory
import app.log.LogCategory
import app.main.MainScreen
import app.ui.units.AppTheme
import app.ui.units.UiScale
import coil.compose.AsyncImage
import com.midedor.app.MainActivity

/**
 * Composable content whose layout is selected by [kind]; [primary] and [secondary]
 * carry the values that the chosen layout needs.
 */
internal class ScreenLambda(
    private val primary: Any?,
    private val kind: Int,
    private val secondary: Any?,
) {
    /**
     * The suppression covers casts to generic and function types, such as
     * MutableState<LogCategory> and the composable lambda. For these only the raw type is checked
     * at runtime, so a MutableState holding another element type passes the cast.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Kinds 0 to 4 each have their own branch, and every other value reaches the consent
        // layout. A wrong kind therefore usually shows up as a failed cast rather than an empty
        // screen.
        when (kind) {
            // Only the color scheme varies between callers; shapes and typography always come from
            // the shared AppShapes and AppTypography.
            0 -> MaterialTheme(
                colorScheme = primary as ColorScheme,
                shapes = AppShapes,
                typography = AppTypography,
                content = secondary as @Composable () -> Unit,
            )
            1 -> {
                // The secondary value is passed to MainScreen without a cast, so its type is
                // whatever MainScreen accepts.
                val activity = primary as MainActivity
                // Theme and UI scale are restored once from the stored preferences.
                val themeState = remember {
                    // Mode 0 is Context.MODE_PRIVATE. The elvis operator covers a null result, and
                    // the default string covers a missing key.
                    val stored = activity.getSharedPreferences("calm_speech_prefs", 0)
                        .getString("theme_preference", "SYSTEM") ?: "SYSTEM"
                    // valueOf throws for any stored name that matches no ThemeMode constant, so a
                    // corrupt or outdated value falls back to SYSTEM instead of crashing.
                    val themeMode = try {
                        ThemeMode.valueOf(stored)
                    } catch (e: Exception) {
                        ThemeMode.SYSTEM
                    }
                    mutableStateOf(themeMode)
                }
                // This follows the same pattern as the theme: a second read of the same file, with
                // MEDIUM as the fallback both for a missing key and for an unknown name.
                val uiScaleState = remember {
                    val stored = activity.getSharedPreferences("calm_speech_prefs", 0)
                        .getString("ui_scale_preference", "MEDIUM") ?: "MEDIUM"
                    val uiScale = try {
                        UiScale.valueOf(stored)
                    } catch (e: Exception) {
                        UiScale.MEDIUM
                    }
                    mutableStateOf(uiScale)
                }
                // Reading themeState.value here subscribes this composition to the state, so
                // assigning a new mode recomposes AppTheme. The MutableState objects themselves
                // are handed to MainScreen.
                AppTheme(themeState.value) {
                    MainScreen(uiScaleState, secondary, themeState, activity)
                }
            }
            // For kind 2, primary is the close callback and secondary goes unchanged to the player
            // view factory.
            2 -> Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
            ) {
                // AndroidView calls the factory only when it creates the view, not on every
                // recomposition.
                AndroidView(
                    factory = PlayerViewFactory(secondary, 0),
                    modifier = Modifier.fillMaxSize(),
                )
                // Box stacks its children in declaration order, so the close button declared after
                // the player is drawn above it in the top-end corner.
                IconButton(
                    onClick = primary as () -> Unit,
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                ) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            }
            3 -> {
                // For kind 3, the label uses the full accent color when this category equals the
                // selected one and 70% alpha otherwise. Reading selectedState.value makes every
                // label recompose when the selection changes.
                val category = primary as LogCategory
                val selectedState = secondary as MutableState<LogCategory>
                Text(
                    text = category.name,
                    color = if (selectedState.value == category) {
                        AccentColor
                    } else {
                        AccentColor.copy(alpha = 0.7f)
                    },
                    fontSize = 12.sp,
                )
            }
            4 -> {
                // For kind 4, tapping the black background and pressing the close button both
                // build a ChatLoadAction on the same imageState, but with different integer
                // arguments.
                val imageState = primary as MutableState<*>
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .clickable(onClick = ChatLoadAction(imageState, 23)),
                    contentAlignment = Alignment.Center,
                ) {
                    // ContentScale.Fit keeps the image's aspect ratio, so any leftover area shows
                    // the black background.
                    AsyncImage(
                        model = secondary as String,
                        contentDescription = "Полноэкранное изображение",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                    IconButton(
                        onClick = ChatLoadAction(imageState, 24),
                        modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                    ) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = null)
                    }
                }
            }
            else -> {
                // The else branch needs a color set in primary and a Context in secondary.
                val colors = primary as AppColors
                val context = secondary as Context
                // The fixed 200.dp height together with verticalScroll keeps the long consent text
                // inside a scrolling area instead of stretching the parent layout.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = "Я, являясь субъектом персональных данных, в соответствии со статьёй 10 Федерального закона от 27.07.2006 № 152-ФЗ «О персональных данных», даю отдельное согласие Индивидуальному предпринимателю Ивановой Анне Сергеевне (ИНН 000000000000) на обработку расширенной категории персональных данных:\n\n— пользовательский контент о моих речевых особенностях, размещаемый мной добровольно (текстовые сообщения, записи о практике речи, голосовые и видеосообщения);\n— иной пользовательский контент, который я добровольно размещаю в приложении.\n\nУказанная информация не является медицинскими данными в значении ФЗ-323, поскольку Сервис не оказывает медицинских услуг и работает в педагогическом контексте (ФЗ-273). В качестве дополнительной меры защиты Оператор относит её к расширенной категории по ст.10 ФЗ-152.\n\nЦель обработки: предоставление peer-support коммуникационного сервиса «Спокойная речь», обмен опытом с участниками сообщества, методические консультации специалиста по речи.\n\nОбработка осуществляется с применением средств шифрования. Данные хранятся на серверах в Российской Федерации. Согласие действует до его отзыва.\n\nВы вправе отозвать согласие в любой момент — это повлечёт прекращение доступа к сервису.",
                        color = colors.text,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The link look comes only from the accent color and underline span, while the
                    // click is handled by the surrounding TextButton.
                    val linkText = buildAnnotatedString {
                        withStyle(SpanStyle(color = colors.accent, textDecoration = TextDecoration.Underline)) {
                            append("Читать полный текст согласия")
                        }
                    }
                    // The tap is handed to ContextAction built from the same Context that the
                    // caller supplied as secondary.
                    TextButton(
                        onClick = ContextAction(context, 6),
                        modifier = Modifier.padding(0.dp),
                    ) {
                        Text(linkText)
                    }
                }
            }
        }
    }
}
