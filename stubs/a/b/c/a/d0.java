/*
 * Stand-in for an outside notification-compat class that no registry serves under this name:
 * one notification action, with only the members that app.notify.NotifyHelper uses.
 */
package a.b.c.a;

import android.app.PendingIntent;
import android.os.Bundle;

public class d0 {
    /** extras */
    public Bundle a;
    /** remote inputs */
    public h0[] b;
    /** allows generated replies */
    public boolean c;
    /** shows user interface */
    public boolean d = true;
    /** semantic action */
    public int e;
    /** icon */
    public int f;
    /** title */
    public CharSequence g;
    /** intent sent when the action is chosen */
    public PendingIntent h;

    /** Whether choosing the action shows a user interface. */
    public boolean a() {
        return d;
    }
}
