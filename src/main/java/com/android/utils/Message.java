/*
 * Turns a settings string into a 128-bit AES key and encrypts text with it into IV-prefixed bytes.
 * g is called to get the key, and e uses that key for each message.
 */
package com.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The gift protocol's encoding: an AES key derived from the DailyDigest setting, and AES/CBC/PKCS5
 * encryption with a random IV carried in front of the encrypted bytes.
 */
public class Message {

    /**
     * The key is the first 16 bytes of the SHA-256 of the UTF-8 string, giving AES-128. The same
     * string always gives the same key.
     */
    public static byte[] g(String digest) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(digest.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] e(String text, byte[] key) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV on every call, so equal texts give different outputs. For example, a 5-byte
        // text pads to 16 bytes, making the output 16 IV bytes plus 16 cipher bytes, 32 in all.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return out;
    }
}
