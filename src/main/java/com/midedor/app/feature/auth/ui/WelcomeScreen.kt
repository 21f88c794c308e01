/*
 * Renders the entry screen shown before sign-in: an animated decorative background, a logo and
 * tagline, three entry buttons and a legal note with links to the terms and privacy pages.
 * WelcomeScreen reads hasEverLoggedIn from the AuthViewModel and passes each button tap to one of
 * its three callbacks, so the caller decides where navigation goes. The background motion depends
 * on shouldAnimate, which combines the system animator scale, read once on first composition, with
 * a lifecycle observer that flags the resumed state. LegalDisclaimer is a private helper that gets
 * its link actions from WelcomeScreen, which opens fixed addresses through the URI handler.
 */
package com.midedor.app.feature.auth.ui

import android.provider.Settings
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.designsystem.CalmColors

@Composable
fun WelcomeScreen(
    authViewModel: AuthViewModel,
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit,
    onGuestClick: () -> Unit
) {
    val colors = CalmSpeechTheme.colors
    // Collected with lifecycle awareness, so the flow is observed only while the owner is at least
    // STARTED. When the value changes, the screen recomposes and the button order below swaps.
    val hasEverLoggedIn by authViewModel.hasEverLoggedIn.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current

    // Respect reduced motion (accessibility): animations count as disabled when the
    // system animator duration scale is 0.
    val context = LocalContext.current
    // The remember has no keys, so the setting is read once per composition lifetime, and a scale
    // change made while the screen is shown is not picked up. A missing setting falls back to 1f,
    // which counts as enabled.
    val animationsEnabled = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) > 0f
    }

    // Track whether the screen is resumed; the blob animation only runs while it is
    // resumed and animations are enabled.
    val lifecycleOwner = LocalLifecycleOwner.current
    var resumed by remember { mutableStateOf(false) }
    // Keyed on the owner, so a new owner gets a fresh observer and onDispose removes the old one.
    // When the observer is added, the lifecycle replays events up to its current state, so a
    // screen that is already resumed still ends with resumed true. Any later event other than
    // ON_RESUME, such as ON_PAUSE, sets it back to false.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            resumed = event == Lifecycle.Event.ON_RESUME
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // When this is false, both targets below equal their 0f initial values. The transitions keep
    // running but yield a constant 0, so the blobs stay still.
    val shouldAnimate = animationsEnabled && resumed

    val infiniteTransition = rememberInfiniteTransition(label = "blobs")
    // Moves from 0 to 15 over 8000 ms and back, a 16-second cycle. blobOffset2 moves from 0 to -10
    // and back every 12 seconds, so the two offsets drift out of step.
    val blobOffset1 by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = if (shouldAnimate) 15f else 0f,
        animationSpec = infiniteRepeatable(tween(8000), RepeatMode.Reverse),
        label = "blob1"
    )
    val blobOffset2 by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = if (shouldAnimate) -10f else 0f,
        animationSpec = infiniteRepeatable(tween(6000), RepeatMode.Reverse),
        label = "blob2"
    )

    // Canvas centres and radii are raw pixels, not dp, so the blobs look smaller on denser
    // screens. The centres sit at or past the edges, so mostly arcs show. For example, at
    // blobOffset1 = 15 the top-right centre is at (width - 25, -35). At blobOffset2 = -10 the
    // bottom-left centre is at (-20, height + 10), closer to the screen.
    Box(modifier = Modifier.fillMaxSize()) {
        // Soft warm decorative blobs
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Primary blob top-right
            drawCircle(
                color = CalmColors.primary.copy(alpha = 0.08f),
                radius = 180f,
                center = Offset(size.width - 40f + blobOffset1, -20f - blobOffset1)
            )
            // Warm accent blob bottom-left
            drawCircle(
                color = CalmColors.accentWarm.copy(alpha = 0.08f),
                radius = 130f,
                center = Offset(-30f - blobOffset2, size.height + 20f + blobOffset2)
            )
            // Secondary calm blob
            drawCircle(
                color = CalmColors.secondary.copy(alpha = 0.06f),
                radius = 100f,
                center = Offset(size.width + 20f, size.height * 0.55f + blobOffset1)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // This weighted spacer and the one above the buttons split the free height equally.
            // That centres the logo and text block in the space above the buttons and pushes the
            // buttons toward the bottom.
            Spacer(Modifier.weight(1f))

            // A transparent surface used only for its rounded 12 dp shadow. It is 10 dp larger
            // than the logo centred inside it, which leaves 5 dp on each side.
            Surface(
                modifier = Modifier.size(110.dp),
                shape = RoundedCornerShape(30.dp),
                color = Color.Transparent,
                shadowElevation = 12.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    BreathingGlowLogo(sizeDp = 100.dp)
                }
            }

            Spacer(Modifier.height(28.dp))

            // Capped at two lines; any longer text is clipped with the default overflow.
            Text(
                text = "Я рядом, когда трудно говорить",
                modifier = Modifier.fillMaxWidth(0.90f),
                style = MaterialTheme.typography.headlineMedium,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                maxLines = 2
            )

            Spacer(Modifier.height(12.dp))

            // Takes 0.85 of the padded column width, slightly narrower than the 0.90 headline
            // above it.
            Text(
                text = "Авторский подход Елены Смирновой. Путь помощи ребёнку и сообщество родителей, которые понимают вас.",
                modifier = Modifier.fillMaxWidth(0.85f),
                style = MaterialTheme.typography.bodyLarge,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )

            Spacer(Modifier.weight(1f))

            // CTA order depends on last session: if the user has signed in here before,
            // «Войти» is the primary path; for a new/fresh install «Создать аккаунт» leads.
            // The hasEverLoggedIn hint is just a layout hint — either button is always available.
            if (hasEverLoggedIn) {
                CalmButton(
                    text = "Войти",
                    onClick = onLoginClick,
                    style = CalmButtonStyle.PRIMARY
                )
                Spacer(Modifier.height(12.dp))
                CalmButton(
                    text = "Создать аккаунт",
                    onClick = onRegisterClick,
                    style = CalmButtonStyle.SECONDARY
                )
            } else {
                CalmButton(
                    text = "Создать аккаунт",
                    onClick = onRegisterClick,
                    style = CalmButtonStyle.PRIMARY
                )
                Spacer(Modifier.height(12.dp))
                CalmButton(
                    text = "Войти",
                    onClick = onLoginClick,
                    style = CalmButtonStyle.SECONDARY
                )
            }

            Spacer(Modifier.height(4.dp))

            CalmButton(
                text = "Продолжить как гость",
                onClick = onGuestClick,
                style = CalmButtonStyle.TEXT,
            )

            Spacer(Modifier.height(12.dp))

            // The two handlers open fixed addresses through the platform URI handler;
            // LegalDisclaimer only calls whatever lambdas it is given.
            LegalDisclaimer(
                onTermsClick = {
                    uriHandler.openUri("https://speech-app.example/legal/terms")
                },
                onPrivacyClick = {
                    uriHandler.openUri("https://speech-app.example/legal/privacy")
                }
            )

            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Shows the consent sentence and two tappable labels. The highlighted phrases inside the sentence
 * are only styled and have no click handling, so the Row below provides the real tap targets.
 */
@Composable
private fun LegalDisclaimer(
    onTermsClick: () -> Unit,
    onPrivacyClick: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors

    // This string is not remembered, so it is rebuilt on every recomposition. The two withStyle
    // blocks give only the document names the primary colour and medium weight.
    val annotated = buildAnnotatedString {
        append("Продолжая, вы принимаете ")
        withStyle(SpanStyle(color = colors.primary, fontWeight = FontWeight.Medium)) {
            append("Условия использования")
        }
        append(" и ")
        withStyle(SpanStyle(color = colors.primary, fontWeight = FontWeight.Medium)) {
            append("Политику конфиденциальности")
        }
        append(".")
    }

    Column(
        modifier = Modifier.fillMaxWidth(0.90f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = annotated,
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 11.sp,
                lineHeight = 16.sp,
            ),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // clickable comes before padding, so the 4 dp padding falls inside the tap area and
            // enlarges it on every side. The same holds for the privacy label.
            Text(
                text = "Условия",
                modifier = Modifier
                    .clickable(onClick = onTermsClick)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                color = colors.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = "Конфиденциальность",
                modifier = Modifier
                    .clickable(onClick = onPrivacyClick)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                color = colors.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
