/*
 * Stand-in for NotificationCompat.Builder.limitCharSequenceLength, which the support library keeps
 * protected: the text limit of a notification, with only the member that app.notify.NotifyHelper uses.
 */
package app.notify.compat;

public class NotificationText {
    /** Longest text a notification keeps. */
    private static final int MAX_LENGTH = 5 * 1024;

    /** Returns the text as shown: null stays null, longer text is cut to MAX_LENGTH. */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }
}
