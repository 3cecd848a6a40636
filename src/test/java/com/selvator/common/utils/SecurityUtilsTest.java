/*
 * Checks SecurityUtils against Commons Codec and against itself, using the key the bean reads from
 * common.security.secret-key.
 */
package com.selvator.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvator.common.StubServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(StubServer.class)
class SecurityUtilsTest {
    @Autowired
    SecurityUtils security;

    @Value("${common.security.secret-key}")
    String key;

    @Test
    void keyedHashesDigestKeyAndText() throws Exception {
        // Each keyed hash is the plain hex digest of the key followed by the text.
        assertEquals(DigestUtils.md5Hex(key + "주문"), security.encodeMD5("주문"));
        assertEquals(DigestUtils.sha256Hex(key + "주문"), security.encodeSHA256("주문"));
        assertEquals(DigestUtils.sha512Hex(key + "주문"), security.encodeSHA512("주문"));
    }

    @Test
    void aesRoundTripUnderTheStoredKey() throws Exception {
        String encoded = security.encodeAES("카드번호 1234-5678");
        assertTrue(encoded.matches("[0-9a-f]+"));
        assertEquals("카드번호 1234-5678", security.decodeAES(encoded));
        // The one-argument form uses the configured key, and the same text under the same key
        // always encrypts to the same output.
        assertEquals(security.encodeAES(key, "카드번호 1234-5678"), encoded);
        // A different 16-character key gives a different output.
        assertNotEquals(security.encodeAES("fedcba9876543210", "카드번호 1234-5678"), encoded);
    }

    @Test
    void base64RoundTrip() throws Exception {
        // Standard Base64, including = padding.
        assertEquals("c2VsdmF0b3I=", security.encodeBase64("selvator"));
        assertEquals("selvator", security.decodeBase64("c2VsdmF0b3I="));
    }

    @Test
    void checkInputStringPadsToAMultipleOfEight() throws Exception {
        // Short text is padded with spaces up to the next multiple of 8; text already 8 characters
        // long is returned unchanged.
        assertEquals("abc     ", security.checkInputString("abc"));
        assertEquals("abcdefgh", security.checkInputString("abcdefgh"));
    }

    @Test
    void makeKeyStringGivesUpperCaseHexOfADesedeKey() throws Exception {
        // 48 uppercase hex digits are 24 bytes, the length of a triple-DES key.
        assertTrue(security.makeKeyString().matches("[0-9A-F]{48}"));
    }
}
