/*
 * Installs composable content as an activity's view. If the first child of the window's content
 * frame is already a ComposeHostView, it only swaps that view's content. Otherwise it builds a new
 * host view, attaches the activity as the decor view's owners where none are set, and makes the
 * host the content view.
 */
package compose;

import activity.HostActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.a0_2;

import app.persistent.ComposableLambda;

import savedstate.SavedStateViews;

import ui.ComposeHostView;

public abstract class ComposeViewSetup {
    /**
     * -2 is ViewGroup.LayoutParams.WRAP_CONTENT, used here for both width and height.
     */
    public static final ViewGroup.LayoutParams wrapContentParams = new ViewGroup.LayoutParams(-2, -2);

    public static void setComposeContent(HostActivity activity, ComposableLambda composableLambda) {
        ComposeHostView composeHostView;
        // If the content frame has no children, getChildAt(0) returns null and the instanceof
        // check fails, so a new host view is built.
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View childAt = viewGroup.getChildAt(0);
        if (childAt instanceof ComposeHostView) {
            composeHostView = (ComposeHostView) childAt;
        } else {
            composeHostView = null;
        }
        // Reusing the existing host keeps its view in place. The early return skips the owner
        // setup and setContentView.
        if (composeHostView != null) {
            composeHostView.setParentCompositionContext(null);
            composeHostView.setContent(composableLambda);
            return;
        }
        ComposeHostView hostView = new ComposeHostView(activity);
        hostView.setParentCompositionContext(null);
        hostView.setContent(composableLambda);
        View decorView = activity.getWindow().getDecorView();
        // Attach the activity as the view tree owners when none are set yet.
        if (a0_2.g(decorView) == null) {
            a0_2.l(decorView, activity);
        }
        if (a0_2.h(decorView) == null) {
            a0_2.m(decorView, activity);
        }
        if (SavedStateViews.getSavedStateOwner(decorView) == null) {
            SavedStateViews.setSavedStateOwner(decorView, activity);
        }
        activity.setContentView(hostView, wrapContentParams);
    }
}
