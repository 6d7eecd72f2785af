/*
 * Encrypts and decrypts strings with DES under a string key, carrying the ciphertext as Base64
 * text. encode turns UTF-8 bytes into Base64 ciphertext, and decode reverses that. Every failure
 * is printed and turned into a null return.
 */
package com.valbeto.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

    private static final String ALGORITHM = "DES";

    private static SecretKey generateKey(String keyStr) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
            // DESKeySpec takes the first 8 bytes of the key's default-charset encoding. A shorter
            // key throws here, so null is returned, and cipher.init then fails in the caller.
            DESKeySpec keySpec = new DESKeySpec(keyStr.getBytes());
            return factory.generateSecret(keySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }

    public static String decode(String key, String plainText) {
        // The argument is Base64 ciphertext and is decoded before decryption.
        return decode(key, Base64.decode(plainText, Base64.DEFAULT));
    }

    public static String decode(String key, byte[] cryptograph) {
        try {
            // Plain "DES" leaves the mode and padding to the provider's defaults, so encode and
            // decode only match under the same defaults.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            SecretKey secretKey = generateKey(key);

            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            byte[] data = cipher.doFinal(cryptograph);

            return new String(data, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String encode(String key, String plainText) {
        try {
            return encode(key, plainText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encode(String key, byte[] cryptograph) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            SecretKey secretKey = generateKey(key);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey); //设置工作模式为加密模式，给出密钥

            byte[] data = cipher.doFinal(cryptograph);

            // Base64.DEFAULT wraps long output with line breaks, and decode's Base64.DEFAULT
            // accepts them.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
