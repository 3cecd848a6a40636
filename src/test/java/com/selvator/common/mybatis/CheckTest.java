/*
 * Pins Check's rules for empty values and for equality.
 */
package com.selvator.common.mybatis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CheckTest {
    @Test
    void emptyAndNotEmpty() {
        // Arrays.asList is used instead of List.of because the list contains a null.
        for (Object value : Arrays.asList(null, "", " ", List.of(), Map.of(), new String[0])) {
            assertTrue(Check.empty(value));
            assertFalse(Check.notEmpty(value));
        }
        // The number 0 counts as a value, not as empty.
        for (Object value : Arrays.asList("a", 0, List.of(1), Map.of("k", 1), new String[] {"a"})) {
            assertFalse(Check.empty(value));
            assertTrue(Check.notEmpty(value));
        }
    }

    @Test
    void equalsComparesStringForms() {
        // Values compare by their text, so the Integer 1 equals "1" and a char array equals the
        // String with the same characters.
        assertTrue(Check.equals(1, "1"));
        assertTrue(Check.equals("ab".toCharArray(), "ab"));
        assertFalse(Check.equals("a", "b"));
        assertFalse(Check.equals(null, "a"));
        // A null on either side is never equal, not even to another null, and notEquals is the
        // exact negation of equals.
        assertFalse(Check.equals(null, null));
        assertTrue(Check.notEquals(null, null));
        assertFalse(Check.notEquals(2, "2"));
    }
}
