/*
 * Checked exception for encryption failures; Encryptor wraps any exception from the cipher's final
 * step in it.
 */
package com.selretro.workforce.messaging;

/**
 * Generic exception for encryption failures.
 */
public class EncryptorException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptorException(String s) {
        super(s);
    }

    public EncryptorException(String s, Throwable t) {
        super(s, t);
    }
}
