package com.callatia.remoteagent;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps JSON objects encrypted in the app's private files: AES/GCM under a key that lives in the
 * platform's AndroidKeyStore and never leaves it. Each file holds the IV length, the IV and the
 * ciphertext; the slot name is bound in as associated data. Every key store, cipher or storage
 * failure reaches the caller as IllegalStateException.
 */
final class SecureLocalStore {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "callatia_local_store";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;

    private final File directory;

    SecureLocalStore(Context context) {
        this.directory = new File(context.getFilesDir(), "secure_store");
    }

    /** Null when nothing is stored under the key. */
    JSONObject readObject(String key) {
        AtomicFile file = file(key);
        if (!file.getBaseFile().exists()) {
            return null;
        }
        try {
            ByteBuffer stored = ByteBuffer.wrap(file.readFully());
            byte[] iv = new byte[stored.get()];
            stored.get(iv);
            byte[] ciphertext = new byte[stored.remaining()];
            stored.get(ciphertext);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8));
        } catch (IOException | GeneralSecurityException | JSONException | RuntimeException error) {
            throw new IllegalStateException("Unable to read secure local data", error);
        }
    }

    void writeObject(String key, JSONObject object) {
        AtomicFile file = file(key);
        FileOutputStream output = null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key store picks a fresh IV for every encryption.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            byte[] ciphertext = cipher.doFinal(object.toString().getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            output = file.startWrite();
            output.write(iv.length);
            output.write(iv);
            output.write(ciphertext);
            file.finishWrite(output);
        } catch (IOException | GeneralSecurityException | RuntimeException error) {
            if (output != null) {
                file.failWrite(output);
            }
            throw new IllegalStateException("Unable to write secure local data", error);
        }
    }

    private AtomicFile file(String key) {
        return new AtomicFile(new File(directory, key + ".bin"));
    }

    /** The app's key, made in the key store on first use. */
    private static SecretKey secretKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        Key existing = keyStore.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
