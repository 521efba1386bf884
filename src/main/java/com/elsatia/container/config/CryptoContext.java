/*
 * Both encrypt and decrypt get their key through getKey. getKey generates a 256-bit AES key into
 * the key file when the file is absent, then reads the file once and keeps the key in _key for the
 * life of the object. Each encryption draws a new random IV, so encrypting the same text twice
 * gives two different values. decrypt takes the IV back from the first 12 bytes of the decoded
 * value and decrypts the rest.
 */
package com.elsatia.container.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts an account's secrets with its AES key, kept in a key file that is
 * created on first use. A secret is written as base64 of the 12-byte IV followed by the AES/GCM
 * cipher text.
 */
public class CryptoContext {
    /**
     * GCM needs no padding, so the cipher text is as long as the plain text plus the 16-byte tag
     * set by the 128-bit tag length below.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The length of the IV prefix. Both encrypt's prefix and decrypt's split use it, so a change
     * makes values written before the change unreadable.
     */
    private static final int IV_LENGTH = 12;

    private final File _keyFile;
    private SecretKeySpec _key;

    public CryptoContext(File keyFile) {
        _keyFile = keyFile;
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a fresh IV, because GCM must never use the same IV twice with one
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte text gives 5 + 16 = 21 bytes of cipher text, a 12 + 21 = 33-byte
            // buffer, and 44 base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked, so callers of encrypt need no throws clause.
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * Decrypts a value written by {@link #encrypt(String)} with this account's key.
     */
    public String decrypt(String encrypted) {
        try {
            // The trim accepts a value read with surrounding whitespace or a line break. Bad
            // base64 throws IllegalArgumentException, which the catch below turns into
            // IllegalStateException.
            byte[] bytes = Base64.getDecoder().decode(encrypted.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A decoded value shorter than 12 bytes makes this spec throw
            // IllegalArgumentException. A wrong key or altered bytes fail later in doFinal on the
            // tag check, as a GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Unable to decrypt", e);
        }
    }

    /**
     * Synchronized so that two threads can't both find the file missing and each write a different
     * key.
     */
    private synchronized SecretKeySpec getKey() throws GeneralSecurityException {
        if (_key == null) {
            try {
                // An existing file is reused as it is. It must keep its bytes across runs, or
                // every secret encrypted earlier can no longer be decrypted.
                if (!_keyFile.isFile()) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    // getAbsoluteFile makes sure getParentFile is not null when the key file was
                    // given as a bare name.
                    Files.createDirectories(_keyFile.getAbsoluteFile().getParentFile().toPath());
                    Files.write(_keyFile.toPath(), generator.generateKey().getEncoded());
                }
                // The key is read back from the file even right after writing it, so the key in
                // use is always the one on disk.
                _key = new SecretKeySpec(Files.readAllBytes(_keyFile.toPath()), "AES");
            } catch (IOException e) {
                // _key stays null after a failure, so the next call tries again.
                throw new UncheckedIOException("Unable to read the account key " + _keyFile, e);
            }
        }
        return _key;
    }
}
