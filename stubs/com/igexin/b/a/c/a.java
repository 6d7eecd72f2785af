/*
 * Stand-in for the Getui push SDK (not vendor code): com.igexin.b.a.c.a, the log-file encryption
 * helper. Simulates encrypted log files: a file is one AES/CTR stream that starts with a 16-byte
 * header holding the IV (the per-process encryption state); each append continues the key
 * stream where the file ends, so the whole file decrypts in one pass with the key.
 */
package com.igexin.b.a.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class a {
    private static final int IV_LENGTH = 16;
    private static byte[] iv;

    private a() {
    }

    /** Starts a new encryption state (a random IV) for this process; files begun from now on use it. */
    public static synchronized void a() {
        byte[] fresh = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(fresh);
        iv = fresh;
    }

    /** The current encryption state (a copy of the IV), null before a() was called. */
    public static synchronized byte[] b() {
        return iv == null ? null : iv.clone();
    }

    /**
     * Opens an appending encrypting stream on the file: an empty file gets the IV header first; a
     * non-empty one must have been begun with the current state. Throws IllegalStateException
     * before a(), IOException for a file begun with another state, and GeneralSecurityException
     * for a null or unusable key (AES needs 16, 24 or 32 bytes).
     */
    public static synchronized OutputStream a(File file, SecretKeySpec key) throws IOException, GeneralSecurityException {
        if (iv == null) {
            throw new IllegalStateException("no encryption state: call a() first");
        }
        if (key == null) {
            throw new GeneralSecurityException("no key");
        }
        long length = file.length();
        if (length > 0) {
            if (length < IV_LENGTH || !Arrays.equals(iv, header(file))) {
                throw new IOException("log file was begun with another encryption state: " + file);
            }
        }
        long offset = Math.max(0, length - IV_LENGTH);
        BigInteger counter = new BigInteger(1, iv).add(BigInteger.valueOf(offset / 16));
        byte[] start = toBlock(counter);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(start));
        int skip = (int) (offset % 16);
        if (skip > 0) {
            cipher.update(new byte[skip]);
        }
        FileOutputStream out = new FileOutputStream(file, true);
        if (length == 0) {
            out.write(iv);
        }
        return new CipherOutputStream(out, cipher);
    }

    private static byte[] header(File file) throws IOException {
        byte[] head = new byte[IV_LENGTH];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < IV_LENGTH) {
                int r = in.read(head, n, IV_LENGTH - n);
                if (r < 0) {
                    throw new IOException("short log file header: " + file);
                }
                n += r;
            }
        }
        return head;
    }

    /** The low 128 bits of the counter as a 16-byte big-endian block (it wraps around). */
    private static byte[] toBlock(BigInteger counter) {
        byte[] raw = counter.toByteArray();
        byte[] block = new byte[16];
        int n = Math.min(raw.length, 16);
        System.arraycopy(raw, raw.length - n, block, 16 - n, n);
        return block;
    }
}
