/*
 * Derives both values by hashing the bytes of the context's package name. MD5 gives a 16-byte IV
 * and SHA-256 a 32-byte key, so the pair is fixed for a given package.
 */
package com.github.luben.zstd;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The IV and key that a dictionary database's Key column is encrypted with (see KeyDecryptor). Both come from
 * the app itself: digests of its package name.
 */
public class Security {

    public static byte[] getIV(Context context) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(context.getPackageName().getBytes());
    }

    public static byte[] getKey(Context context) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes());
    }
}
