package com.selretro.workforce.messaging;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.DESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * DES in CBC mode with block padding, one key per instance. The single cipher object holds state
 * between init and doFinal, so only the synchronized encrypt and decrypt methods drive it.
 */
public class Encryptor {
    /**
     * Shared and re-initialised on every call. Any new method using it must hold the object lock
     * and call init first.
     */
    private BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));

    private KeyParameter key;

    /**
     * Constructor
     * 
     * @param key
     *            the key used in encryption & decryption
     */
    public Encryptor(byte[] key) {
        // The key bytes are used as given, with no hashing or length check here.
        this.key = new KeyParameter(key);
    }

    /**
     * Constructor
     * 
     * @param key
     *            the key used in encryption & decryption
     */
    public Encryptor(String key) {
        // getBytes() uses the platform default charset, so one string can yield different keys on
        // differently configured JVMs.
        this(key.getBytes());
    }

    /**
     * Perform SHA digest
     * 
     * @param input
     *            the byte[] to digest
     * @return the digested byte[]
     */
    public byte[] digest(byte[] input) {
        // A new digester per call keeps this method independent of the shared cipher, so it needs
        // no lock. SHA-1 output is 20 bytes.
        SHA1Digest digester = new SHA1Digest();
        digester.update(input, 0, input.length);

        byte[] output = new byte[digester.getDigestSize()];
        digester.doFinal(output, 0);

        return output;
    }

    /**
     * Private method that uses the assigned block cipher to perform encryption or decryption
     * 
     * @param inText
     *            the byte[] to encrypt or decrypt
     * @return the encrypted or decrypted byte[]
     */
    private byte[] callCipher(byte[] inText) throws EncryptorException {
        // create a temporary buffer the maximum possible length of the crypted text
        int bufferLength = cipher.getOutputSize(inText.length);
        // getOutputSize is an upper bound. For example, encrypting 10 bytes gives 16 and
        // encrypting 16 gives 24. On decrypt, padding removal makes the real result shorter.
        byte[] outText = new byte[bufferLength];

        // mark the current position in the output buffer
        int bytesCrypted = cipher.processBytes(inText, 0, inText.length, outText, 0);
        // Bad padding or a ciphertext length that is not a multiple of 8 surfaces here.
        try {
            // add the final crypted bytes to the output buffer
            bytesCrypted += cipher.doFinal(outText, bytesCrypted);
        } catch (Exception e) {
            throw new EncryptorException("Problem performing encryption", e);
        }

        // copy the crypted bytes to a exactly sized new buffer
        if (bytesCrypted < bufferLength) {
            byte[] finalOutText = new byte[bytesCrypted];
            System.arraycopy(outText, 0, finalOutText, 0, bytesCrypted);
            outText = finalOutText;
        }

        return outText;
    }

    /**
     * Encrypt some raw bytes with the assigned key.
     * 
     * @param inText
     *            the byte[] to encrypt
     * @return the encrypted bytes
     */
    public synchronized byte[] encrypt(byte[] inText) throws EncryptorException {
        // Empty input skips the cipher entirely, so empty encrypts to empty and decrypts back to
        // empty.
        if (inText == null || inText.length == 0) {
            return new byte[0];
        }

        // initialize the cipher
        cipher.init(true, key);

        // encrypt the given text byte array and return the result
        return callCipher(inText);
    }

    /**
     * Decrypt a byte[] previously encrypting with the same algorithm and key specification.
     * 
     * @param inText
     *            the byte[] to decrypt
     * @return the decrypted byte[]
     */
    public synchronized byte[] decrypt(byte[] inText) throws EncryptorException {
        if (inText == null || inText.length == 0) {
            return new byte[0];
        }

        // initialize the cipher
        cipher.init(false, key);

        // decrypt the given text byte array and return the result
        return callCipher(inText);
    }

    /**
     * Encrypt some text with the assigned key.
     * 
     * @param inText
     *            the text to encrypt
     * @return the encrypted bytes
     */
    public byte[] encrypt(String inText) throws EncryptorException {
        // Default-charset bytes; decryptString must run with the same charset to round-trip.
        if (inText == null || inText.length() == 0) {
            return new byte[0];
        }

        // encrypt the text string's byte array and return the result.
        return encrypt(inText.getBytes());
    }

    /**
     * Decrypt a byte[] representing a string previously encrypting with the same algorithm and key specification.
     * 
     * @param inText
     *            the byte[] to decrypt
     * @return the decrypted text
     */
    public String decryptString(byte[] inText) throws EncryptorException {
        if (inText == null || inText.length == 0) {
            return "";
        }

        // Decoded with the platform default charset.
        return new String(decrypt(inText));
    }
}
