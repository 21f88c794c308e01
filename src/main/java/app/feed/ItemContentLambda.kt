package app.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.chat.ui2.detailSkeleton

/** Lazy list item content that shows the detail skeleton. */
internal object ItemContentLambda {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Every item draws the same skeleton; the item scope and index are ignored.
        detailSkeleton(null)
    }
}
