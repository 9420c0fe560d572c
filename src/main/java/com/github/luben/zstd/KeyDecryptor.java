/*
 * Runs one AES/CBC decryption with PKCS5 padding over data, using the given iv and key bytes, and
 * returns the plaintext. A key or iv of the wrong size, or bad padding, surfaces as the thrown
 * exception.
 */
package com.github.luben.zstd;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a dictionary database's Key column (AES/CBC, PKCS5 padding); the result is the zstd
 * dictionary that the pages are compressed with.
 */
public class KeyDecryptor {

    public static byte[] decrypt(byte[] iv, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
