/*
 * Hashes the passwords of accounts created offline (LocalAccountStore keeps only hash and salt)
 * with PBKDF2WithHmacSHA256 and a random 16-byte salt, both stored as Base64 text. verify compares
 * in constant time and answers false on any missing value.
 */
package com.valtezo.app.data;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PasswordHasher {

    private static final int ITERATIONS = 10_000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;

    /** Hash et sel, en Base64. */
    public static final class Hashed {
        public final String hash;
        public final String salt;

        Hashed(String hash, String salt) {
            this.hash = hash;
            this.salt = salt;
        }
    }

    private PasswordHasher() {}

    public static Hashed hash(String password) {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        return new Hashed(encode(derive(password, salt)), encode(salt));
    }

    public static boolean verify(String password, String salt, String hash) {
        if (password == null || salt == null || hash == null) return false;
        try {
            byte[] expected = Base64.decode(hash, Base64.NO_WRAP);
            byte[] actual = derive(password, Base64.decode(salt, Base64.NO_WRAP));
            // MessageDigest.isEqual compare en temps constant.
            return MessageDigest.isEqual(expected, actual);
        } catch (RuntimeException e) {
            // Sel ou hash illisible (Base64 invalide, sel vide).
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 indisponible", e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
