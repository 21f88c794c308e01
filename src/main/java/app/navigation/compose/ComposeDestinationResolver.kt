/*
 * Picks the enter or exit transition for a navigation change from the destinations of a back-stack
 * entry. Content reads the entry from entry() and returns enter transitions, while Dialog reads
 * alternateEntry() and returns exit transitions. Both read the popping flag of the shared
 * NavigatorState on every call to choose between pop and normal transitions. They then walk the
 * destination's hierarchy for the first destination that supplies a transition and otherwise defer
 * to a caller-supplied fallback.
 */
package app.navigation.compose

import app.navigation.EnterTransitionProvider
import app.navigation.ExitTransitionProvider
import app.navigation.NavBackStackEntry
import app.navigation.NavBackStackEntryHolder

/**
 * Sealed type backing two resolvers over the graph's per-route enter/exit transitions.
 */
sealed interface ComposeDestinationResolver :
    Function1<NavBackStackEntryHolder<NavBackStackEntry>, Any?> {

    /**
     * Keeps no state of its own and reads popping afresh on each invoke, so one instance follows
     * the navigator as it switches between push and pop.
     */
    class Content(
        val state: NavigatorState,
        val fallbackWhenEnabled: Function1<NavBackStackEntryHolder<NavBackStackEntry>, EnterTransitionProvider?>,
        val fallback: Function1<NavBackStackEntryHolder<NavBackStackEntry>, EnterTransitionProvider?>,
    ) : ComposeDestinationResolver {
        override fun invoke(
            scope: NavBackStackEntryHolder<NavBackStackEntry>,
        ): EnterTransitionProvider? {
            // The cast throws ClassCastException if the entry's destination is not a
            // ComposeDestination, so this resolver only suits entries of that type.
            val resolved = scope.entry().destination as ComposeDestination
            return if (state.popping.value) {
                // The first non-null transition in hierarchy order wins, so a destination earlier
                // in that sequence overrides any later one; ComposeNavDestination and other types
                // return null and are skipped.
                resolved.hierarchy
                    .firstNotNullOfOrNull { destination ->
                        when (destination) {
                            is ComposeDestination ->
                                destination.popEnterTransition?.invoke(scope)

                            // Graph destinations contribute no transition of their own.
                            is ComposeNavDestination -> null

                            else -> null
                        }
                    }
                    ?: fallbackWhenEnabled(scope)
            } else {
                resolved.hierarchy
                    .firstNotNullOfOrNull { destination ->
                        when (destination) {
                            is ComposeDestination ->
                                destination.enterTransition?.invoke(scope)

                            is ComposeNavDestination -> null

                            else -> null
                        }
                    }
                    ?: fallback(scope)
            }
        }
    }

    class Dialog(
        val state: NavigatorState,
        val fallbackWhenEnabled: Function1<NavBackStackEntryHolder<NavBackStackEntry>, ExitTransitionProvider?>,
        val fallback: Function1<NavBackStackEntryHolder<NavBackStackEntry>, ExitTransitionProvider?>,
    ) : ComposeDestinationResolver {
        override fun invoke(
            scope: NavBackStackEntryHolder<NavBackStackEntry>,
        ): ExitTransitionProvider? {
            // Uses alternateEntry() rather than entry(), so the exit transition comes from that
            // entry's destination.
            val resolved = scope.alternateEntry().destination as ComposeDestination
            // With popping true, popExitTransition is tried and fallbackWhenEnabled is used if
            // none is found; otherwise exitTransition is tried with fallback behind it.
            return if (state.popping.value) {
                resolved.hierarchy
                    .firstNotNullOfOrNull { destination ->
                        when (destination) {
                            is ComposeDestination ->
                                destination.popExitTransition?.invoke(scope)

                            // Graph destinations contribute no transition of their own.
                            is ComposeNavDestination -> null

                            else -> null
                        }
                    }
                    ?: fallbackWhenEnabled(scope)
            } else {
                resolved.hierarchy
                    .firstNotNullOfOrNull { destination ->
                        when (destination) {
                            is ComposeDestination ->
                                destination.exitTransition?.invoke(scope)

                            is ComposeNavDestination -> null

                            else -> null
                        }
                    }
                    ?: fallback(scope)
            }
        }
    }
}
