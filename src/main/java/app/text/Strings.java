/*
 * Wraps text in a fresh StringBuilder; null text throws NullPointerException.
 */
package app.text;

/**
 * 字符串工具
 */
public class Strings {
    /**
     * Returns a new builder that starts with the given text.
     */
    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }
}
