/*
 * Formats user-facing text from the tool's message bundle, which is loaded once when the class
 * initializes. Each printf overload wraps its arguments in an array for MessageFormat, which fills
 * {0} to {4} in order.
 */
package com.sun.tools.tzupdater;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class Messages {
    static final ResourceBundle rb = ResourceBundle.getBundle("com.sun.tools.tzupdater.resources.Messages");

    static String printf(String key) {
        // This form returns the bundle text unformatted, so quotes and braces in it stay as
        // written.
        return get(key);
    }

    static String printf(String key, Object subst1) {
        return MessageFormat.format(get(key), new Object[]{subst1});
    }

    static String printf(String key, Object subst1, Object subst2) {
        return MessageFormat.format(get(key), new Object[]{subst1, subst2});
    }

    static String printf(String key, Object subst1, Object subst2, Object subst3) {
        return MessageFormat.format(get(key), new Object[]{subst1, subst2, subst3});
    }

    static String printf(String key, Object subst1, Object subst2, Object subst3, Object subst4) {
        return MessageFormat.format(get(key), new Object[]{subst1, subst2, subst3, subst4});
    }

    static String printf(String key, Object subst1, Object subst2, Object subst3, Object subst4, Object subst5) {
        return MessageFormat.format(get(key), new Object[]{subst1, subst2, subst3, subst4, subst5});
    }

    static String get(String key) {
        // An unknown key throws MissingResourceException.
        return rb.getString(key);
    }
}
