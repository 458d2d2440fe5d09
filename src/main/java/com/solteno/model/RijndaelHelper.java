package com.solteno.model;

import android.util.Base64;

import com.solteno.util.AppSettings;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rijndael (AES, 128-bit block) in CBC mode: the key is the SHA-256 and the IV the MD5 of the
 * app id; the result is Base64.
 */
public class RijndaelHelper {
    public static String Encrypt(String text) {
        try {
            // SHA-256 gives 32 bytes, which makes the key AES-256; MD5 gives the 16 bytes a CBC IV
            // needs.
            byte[] appId = AppSettings.getAPPID().getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(appId), "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(appId)));
            // NO_WRAP keeps the Base64 on one line; a null text throws NullPointerException here.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            // Checked crypto and encoding failures come out unchecked, as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
