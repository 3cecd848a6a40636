/*
 * Spring component for string hashing, AES encryption, Base64 coding and key generation. Each
 * one-argument method delegates to its two-argument form, passing the secret key injected from
 * common.security.secret-key. The hash methods prepend the key to the text and return lowercase
 * hex. AES output is hex-encoded, and decodeAES expects that same hex. Strings convert through the
 * platform default charset, so encoding and decoding must run under matching charsets.
 */
package com.selvator.common.utils;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SecurityUtils {
    public static final Logger logger = LoggerFactory.getLogger(SecurityUtils.class);

    @Value("${common.security.secret-key}")
    private String secretKey;

    public String encodeMD5(String text) throws Exception {
        return encodeMD5(secretKey, text);
    }

    public String encodeMD5(String key, String text) throws Exception {
        // String concatenation turns a null key or text into the literal "null" instead of
        // throwing.
        return DigestUtils.md5Hex(key + text);
    }

    public String encodeSHA256(String text) throws Exception {
        return encodeSHA256(secretKey, text);
    }

    public String encodeSHA256(String key, String text) throws Exception {
        return DigestUtils.sha256Hex(key + text);
    }

    public String encodeSHA512(String text) throws Exception {
        return encodeSHA512(secretKey, text);
    }

    public String encodeSHA512(String key, String text) throws Exception {
        return DigestUtils.sha512Hex(key + text);
    }

    public String encodeAES(String text) throws Exception {
        return encodeAES(secretKey, text);
    }

    public String encodeAES(String key, String text) throws Exception {
        byte[] result = null;

        // The key string's bytes are used directly. AES accepts only 16, 24 or 32 bytes, so any
        // other length makes init throw InvalidKeyException.
        SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
        // The bare "AES" transformation takes the provider's default mode and padding, so
        // decodeAES must request the same transformation to reverse it.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, spec);

        result = cipher.doFinal(text.getBytes());

        return new String(Hex.encodeHex(result));
    }

    public String decodeAES(String text) throws Exception {
        return decodeAES(secretKey, text);
    }

    public String decodeAES(String key, String text) throws Exception {
        byte[] result = null;

        SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, spec);

        // The input must be even-length hex, or Hex.decodeHex throws DecoderException before
        // decryption.
        result = cipher.doFinal(Hex.decodeHex(text.toCharArray()));

        return new String(result);
    }

    public String encodeBase64(String text) throws Exception {
        return new String(Base64.encodeBase64(text.getBytes()));
    }

    public String decodeBase64(String text) throws Exception {
        return new String(Base64.decodeBase64(text.getBytes()));
    }

    public String checkInputString(String text) throws Exception {
        String checkedString = text;

        // Pads with spaces up to a multiple of 8: length 13 gets 8-5 = 3 spaces and becomes 16.
        // The loop bound reads the unchanged text, so it stays fixed as checkedString grows.
        // Lengths already a multiple of 8, including 0, pass through unchanged.
        if (text.length() % 8 != 0) {
            for (int i = 0; i < 8 - (text.length() % 8); i++) {
                checkedString += " ";
            }
        }

        return checkedString;
    }

    public String makeKeyString() throws Exception {
        return makeKeyString("DESede");
    }

    public String makeKeyString(String algorithm) throws Exception {
        String key = "";

        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        SecretKey secretKey = keyGenerator.generateKey();
        // The generated key's encoded bytes are hex-encoded and uppercased. Its length depends on
        // the algorithm's default key size.
        key = new String(Hex.encodeHex(secretKey.getEncoded()));

        return key.toUpperCase();
    }
}
