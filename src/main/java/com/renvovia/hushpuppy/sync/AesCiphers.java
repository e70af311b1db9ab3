package com.renvovia.hushpuppy.sync;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesCiphers {

    /**
     * Placeholder key.
     */
    private static final byte[] key = new byte[16];

    private static final byte[] iv = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/NoPadding";
    
    /**
     * A logger.
     */
    private final SyncIntegration.ILogger logger = SyncIntegration.getDelegate().getLogger(getClass());
    
    /**
     * Encryption mode cipher.
     */
    private Cipher encryptCipher;
    
    /**
     * Decryption mode cipher;
     */
    private Cipher decryptCipher;

    /***
     * Create a pair of AES ciphers. One for encryption, one for decryption.
     * Both ciphers use the same padding.
     */
    public AesCiphers() {
        SecretKeySpec key = new SecretKeySpec(AesCiphers.key, "AES");
        IvParameterSpec iv = new IvParameterSpec(AesCiphers.iv);
        try {
            this.encryptCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            this.decryptCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);
        } catch (Exception e) {
            this.logger.error("AES ciphers not available", e);
        }
    }

    /**
     * Obtain the encryption cipher. It will be pre-loaded with
     * the key and initialization vector.
     *
     * @return A cipher in encryption mode.
     */
    public Cipher getEncryptCipher() {
        return this.encryptCipher;
    }

    /**
     * Obtain the decryption cipher. It will be pre-loaded with
     * the key and initialization vector.
     *
     * @return The decryption cipher.
     */
    public Cipher getDecryptCipher() {
        return this.decryptCipher;
    }
}
