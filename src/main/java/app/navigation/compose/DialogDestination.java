/*
 * Dialog destination owned by a DialogNavigator. Each instance builds its own DialogProperties
 * from the same fixed arguments and stores the given composable as its three-argument dialog
 * content.
 */
package app.navigation.compose;

import dialog.DialogProperties;

import app.persistent.ComposableLambda;

import kotlin.jvm.functions.Function3;

import nav.DialogDestinationMarker;
import nav.NavDestination;

public final class DialogDestination extends NavDestination implements DialogDestinationMarker {
    public final DialogProperties dialogProperties;
    public final Function3 dialogContent;

    public DialogDestination(DialogNavigator dialogNavigator, ComposableLambda composableLambda) {
        super(dialogNavigator);
        this.dialogProperties = new DialogProperties(true, true, 1, true, true);
        this.dialogContent = composableLambda;
    }
}
