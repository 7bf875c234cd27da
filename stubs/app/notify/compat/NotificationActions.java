/*
 * Stand-in for getBundleForAction, which the support library keeps inside its own package:
 * turns an action into a Bundle, with only the member that app.notify.NotifyHelper uses.
 */
package app.notify.compat;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class NotificationActions {
    /** Returns the Bundle that carries the action. */
    public static Bundle getBundleForAction(NotificationCompat.Action action) {
        // Unlike the support library, this stub adds no remote inputs and no
        // allow-generated-replies extra.
        Bundle bundle = new Bundle();
        bundle.putInt("icon", action.icon);
        bundle.putCharSequence("title", action.title);
        bundle.putParcelable("actionIntent", action.actionIntent);
        bundle.putBundle("extras", action.getExtras() != null ? new Bundle(action.getExtras()) : new Bundle());
        bundle.putBoolean("showsUserInterface", action.getShowsUserInterface());
        bundle.putInt("semanticAction", action.getSemanticAction());
        return bundle;
    }
}
