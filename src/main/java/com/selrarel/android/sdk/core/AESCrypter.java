package com.selrarel.android.sdk.core;

import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 256-bit key made from the SHA-256 of the device id, so it is the same for every user
 * of the device and across restarts. Offline files are handled in chunks of 10000 bytes with
 * AES/CTR: the counter of chunk n starts at block n * 625, so each chunk is ciphered on its own,
 * in place and with its length kept. Strings use AES/GCM with a random IV and come out as Base64
 * of IV + ciphertext. A new Cipher is made for each call, so threads can share the instance.
 */
public class AESCrypter {
    private static final int CHUNK_SIZE = 10000;
    private static final int GCM_IV_SIZE = 12;
    private static AESCrypter _instance;
    private SecretKeySpec mKey;

    public static synchronized AESCrypter getDefault() {
        if (_instance == null) {
            _instance = new AESCrypter();
        }
        return _instance;
    }

    // Made on first use, once initSdk has read the device id.
    private synchronized SecretKeySpec getKey() throws GeneralSecurityException {
        if (mKey == null) {
            String deviceId = SWSdk.getDefault().getDeviceId();
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(SWSdk.getDefault().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8));
            mKey = new SecretKeySpec(hash, "AES");
        }
        return mKey;
    }

    public void encrypt(int blockIndex, byte[] buffer, int offset, int length) throws IOException {
        cipherChunk(Cipher.ENCRYPT_MODE, blockIndex, buffer, offset, length);
    }

    public void decrypt(int blockIndex, byte[] buffer, int offset, int length) throws IOException {
        cipherChunk(Cipher.DECRYPT_MODE, blockIndex, buffer, offset, length);
    }

    private void cipherChunk(int mode, int blockIndex, byte[] buffer, int offset, int length) throws IOException {
        try {
            byte[] counter = ByteBuffer.allocate(16).putLong(8, (long) blockIndex * (CHUNK_SIZE / 16)).array();
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, getKey(), new IvParameterSpec(counter));
            cipher.doFinal(buffer, offset, length, buffer, offset);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String encrypt(String value) throws GeneralSecurityException {
        byte[] iv = new byte[GCM_IV_SIZE];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array();
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException or a GeneralSecurityException when the text is not a
     * ciphertext made by encrypt(String) on this device.
     */
    public String decrypt(String value) throws GeneralSecurityException {
        byte[] in = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, GCM_IV_SIZE));
        return new String(cipher.doFinal(in, GCM_IV_SIZE, in.length - GCM_IV_SIZE), StandardCharsets.UTF_8);
    }
}
