/*
 * Stand-in for an outside notification-compat class that no registry serves under this name:
 * turns an action into a Bundle, with only the member that app.notify.NotifyHelper uses.
 */
package a.b.c.a;

import android.os.Bundle;

public class f0 {
    /** Returns the Bundle that carries the action. */
    public static Bundle a(d0 action) {
        Bundle bundle = new Bundle();
        bundle.putInt("icon", action.f);
        bundle.putCharSequence("title", action.g);
        bundle.putParcelable("actionIntent", action.h);
        bundle.putBundle("extras", action.a != null ? new Bundle(action.a) : new Bundle());
        bundle.putBoolean("showsUserInterface", action.a());
        bundle.putInt("semanticAction", action.e);
        return bundle;
    }
}
