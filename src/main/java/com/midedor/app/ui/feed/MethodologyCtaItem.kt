/*
 * Shows the methodology sections' closing and bookCall texts together in one card, followed by a
 * 16dp gap before the next list item.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.MethodologyCtaItem(
    methodologySections: MethodologySections,
) {
    MethodologyCtaCard(
        closingText = methodologySections.closing,
        callText = methodologySections.bookCall,
    )

    Spacer(Modifier.height(16.dp))
}
