/*
 * Maps an integer mode to one lambda body used when building navigation calls. These are
 * navigate-option blocks that pop the back stack up to a route, pop-up blocks that set saveState
 * or inclusive, argument blocks, and selectors that turn a byte into hex or an object into its id.
 * Parent modes build a new instance with a child mode and pass it to popUpTo, so modes work in
 * pairs such as 7 with 8. Every branch casts its input, so a value of the wrong type throws
 * ClassCastException.
 */
package app.notification

import app.navigation.NavArgumentBuilder
import app.navigation.NavigateOptionsBuilder
import app.navigation.PopUpToBuilder
import app.wire.dto.AdminUserDto
import com.midedor.shared.domain.model.Post

/**
 * Navigate-option, pop-up and argument blocks plus hex and id selectors, picked by [mode].
 */
@Suppress("UNCHECKED_CAST")
class NavigationCallbacks(val mode: Int) : Function1<Any?, Any?> {
    /**
     * Returns Unit from every builder mode; only modes 26 to 28 and the else branch return a
     * value.
     */
    override fun invoke(value: Any?): Any? {
        when (mode) {
            0 -> {
                val options = value as NavigateOptionsBuilder
                // Pops back to "feed" and keeps the popped entries' state, since mode 5 sets
                // saveState; mode 1 does the same through mode 3.
                options.popUpTo("feed", NavigationCallbacks(5) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            1 -> {
                val options = value as NavigateOptionsBuilder
                options.popUpTo("feed", NavigationCallbacks(3) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            2 -> {
                val options = value as NavigateOptionsBuilder
                // Pops to the integer 0 with mode 4, which makes the pop inclusive; modes 18 and
                // 24 repeat this with 19 and 25.
                options.popUpTo(0, NavigationCallbacks(4) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            3 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.saveState = true
                return Unit
            }
            4 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            5 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.saveState = true
                return Unit
            }
            6 -> {
                val argument = value as NavArgumentBuilder
                argument.configure()
                return Unit
            }
            7 -> {
                val options = value as NavigateOptionsBuilder
                // Pops up to and including "welcome"; modes 9, 10 and 15 do the same through 12,
                // 13 and 16, and mode 11 does it for "login" through 14.
                options.popUpTo("welcome", NavigationCallbacks(8) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            8 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            9 -> {
                val options = value as NavigateOptionsBuilder
                options.popUpTo("welcome", NavigationCallbacks(12) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            10 -> {
                val options = value as NavigateOptionsBuilder
                options.popUpTo("welcome", NavigationCallbacks(13) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            11 -> {
                val options = value as NavigateOptionsBuilder
                options.popUpTo("login", NavigationCallbacks(14) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            12 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            13 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            14 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            15 -> {
                val options = value as NavigateOptionsBuilder
                options.popUpTo("welcome", NavigationCallbacks(16) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            16 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            17 -> {
                val options = value as NavigateOptionsBuilder
                // Removes the "pending_verification" route as well, through the inclusive mode 20.
                options.popUpTo("pending_verification", NavigationCallbacks(20) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            18 -> {
                val options = value as NavigateOptionsBuilder
                options.popUpTo(0, NavigationCallbacks(19) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            19 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            20 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            21 -> {
                val argument = value as NavArgumentBuilder
                argument.configure()
                return Unit
            }
            22 -> {
                val argument = value as NavArgumentBuilder
                argument.configure()
                // Optional argument: nullable with an explicit null default.
                val builder = argument.argument
                builder.nullable = true
                builder.defaultValue = null
                builder.defaultValuePresent = true
                return Unit
            }
            23 -> {
                val argument = value as NavArgumentBuilder
                argument.configure()
                return Unit
            }
            24 -> {
                val options = value as NavigateOptionsBuilder
                options.popUpTo(0, NavigationCallbacks(25) as PopUpToBuilder.() -> Unit)
                return Unit
            }
            25 -> {
                val popUpTo = value as PopUpToBuilder
                popUpTo.inclusive = true
                return Unit
            }
            // Formats the byte as two lowercase hex digits, treating a negative byte as unsigned,
            // so 10 gives "0a" and -1 gives "ff".
            26 -> return "%02x".format(value as Byte)
            27 -> return "%02x".format(value as Byte)
            28 -> {
                val post = value as Post
                return post.id
            }
            else -> {
                // Any mode not matched above lands here and must receive an AdminUserDto; this
                // includes negative modes and numbers above 28.
                val user = value as AdminUserDto
                return user.id
            }
        }
    }
}
