/*
 * Static helpers that check whether a value is empty, replace text literally and read the active
 * profile.
 */
package com.selvator.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class Utils {
    /**
     * False for null, an empty or blank String, an empty Collection, Map or array; true otherwise.
     */
    public static boolean isValued(Object value) {
        if (value == null) return false;
        // isBlank counts whitespace-only text such as " " as empty, not only "".
        if (value instanceof String) return !((String) value).isBlank();
        if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
        if (value instanceof Map) return !((Map<?, ?>) value).isEmpty();
        // Arrays of any component type, primitive ones included, are measured through reflection
        // because they cannot be cast to one array type.
        if (value.getClass().isArray()) return Array.getLength(value) > 0;
        return true;
    }

    public static boolean isNotValued(Object value) {
        return !isValued(value);
    }

    /**
     * Replaces every occurrence of from by to, literally.
     */
    public static String replace(String text, String from, String to) {
        // Throws NullPointerException if text, from or to is null.
        return text.replace(from, to);
    }

    /**
     * The active Spring profile named by the spring.profiles.active system property, or null.
     */
    public static String getActiveProfile() {
        // Only the system property is read, not Spring's Environment, so a profile set any other
        // way is not seen here.
        return System.getProperty("spring.profiles.active");
    }
}
