/*
 * Stand-in for an outside notification-compat class that no registry serves under this name:
 * the text limit of a notification, with only the member that app.notify.NotifyHelper uses.
 */
package a.b.c.a;

public class e0 {
    /** Longest text a notification keeps. */
    private static final int MAX_LENGTH = 5 * 1024;

    /** Returns the text as shown: null stays null, longer text is cut to MAX_LENGTH. */
    public static CharSequence a(CharSequence text) {
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }
}
