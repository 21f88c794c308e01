@file:JvmName("BreadcrumbsKt")

package com.midedor.app.monitoring

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Records a breadcrumb when a screen composable enters the composition
 * (and again whenever [tag] changes). Use at the top of every screen.
 *
 *   BreadcrumbOnLaunch("ChatListScreen")
 */
@Composable
fun BreadcrumbOnLaunch(tag: String) {
    // Keyed on tag, so recomposing with the same tag records nothing and a new tag records again.
    // Nothing needs undoing on dispose.
    DisposableEffect(tag) {
        Breadcrumbs.record("open:$tag")
        onDispose { }
    }
}
