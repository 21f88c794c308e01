package app.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.log.DebugLog
import app.mapping.MappingLambda
import app.ui.common.AdminPanel
import java.text.SimpleDateFormat

/**
 * Launcher callbacks selected by [kind]: the store page (0 and 1), [AdminPanel.open] (2, 3 and 5),
 * sharing of the collected log entries (4) and the special-category consent page (any other kind).
 */
class SideEffectAction(private val context: Context, private val kind: Int) : () -> Unit {
    /**
     * Every branch starts activities from the given context, which need not be an Activity. The
     * chooser in branch 4 also sets the NEW_TASK flag, like the other launches in this class.
     */
    override fun invoke() {
        when (kind) {
            0 -> { val p = context
                val packageName = p.packageName
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                // NEW_TASK lets a non-Activity context start the store activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // Only ActivityNotFoundException falls back to the browser. Any other failure
                    // propagates to the caller.
                    p.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No store app installed: open the store page in a browser instead.
                    p.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                Unit
            }
            1 -> { val p = context
                val packageName = p.packageName
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    p.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No store app installed: open the store page in a browser instead.
                    p.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                Unit
            }
            2 -> AdminPanel.open(context)
            3 -> AdminPanel.open(context)
            4 -> { val p = context
                // The formatter comes from a per-thread holder, so no SimpleDateFormat instance is
                // shared across threads. The !! throws if the holder yields null.
                val formatter: SimpleDateFormat = DebugLog.threadDateFormat.get()!!
                // The entries are copied under DebugLog.lock, so the join below works on a
                // snapshot that other threads cannot change mid-read.
                val entries = synchronized(DebugLog.lock) { DebugLog.entries.toList() }
                // There is one line per entry, joined with newlines. An empty log shares an empty
                // text.
                val text = entries.joinToString("\n", transform = MappingLambda(21, formatter))
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                    putExtra(Intent.EXTRA_SUBJECT, "Lumina диагностика")
                }
                // The chooser asks the user which app receives the text.
                p.startActivity(Intent.createChooser(send, "Поделиться логами").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Unit
            }
            5 -> AdminPanel.open(context)
            else -> { val p = context; p.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://speech-app.example/legal/special-category-consent"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
                Unit
            }
        }
    }
}
