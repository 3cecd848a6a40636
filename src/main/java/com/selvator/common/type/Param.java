/*
 * A HashMap from String keys to values of any type, with three additions: set as another name for
 * put, a get that returns every value as text, and a serializer to form-encoded text.
 */
package com.selvator.common.type;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Request and result values of the payment services: any value under a String key, read back as text.
 */
public class Param extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public void set(String key, Object value) {
        put(key, value);
    }

    /**
     * The value as text, or null when the key is absent.
     */
    @Override
    public String get(Object key) {
        Object value = super.get(key);
        // String.valueOf turns a stored 25000 into "25000", so callers always get text back, never
        // the number; a key mapped to null gives null, the same as an absent key.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The entries as application/x-www-form-urlencoded text, each part URL-encoded as UTF-8.
     */
    public String toQueryString() {
        StringBuilder query = new StringBuilder();
        // Entries come out in HashMap iteration order, which is unspecified, so the field order of
        // the query string is not fixed.
        for (Map.Entry<String, Object> entry : entrySet()) {
            if (query.length() > 0) query.append('&');
            // A null value is encoded as the text null, spaces become + and an & or = inside a
            // value is percent-escaped, so text such as "셔츠 & 바지=2벌" stays one field.
            query.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                 .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        return query.toString();
    }
}
