/*
 * Encrypts strings to bytes and back with Triple DES in CBC mode with PKCS5 padding, using the
 * fixed key and IV from the constants. getInstance lazily creates one shared object whose
 * constructor builds the key, the IV and a single Cipher. encrypt and decrypt each re-initialise
 * that same Cipher before use. Text is converted with UTF-8 on both sides, so decrypting the
 * output of encrypt gives back the original string.
 */
package belmeria.utils;

import android.util.Log;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DESedeEncryption {
    public static final String DESEDE_ENCRYPTION_ALGORITHM = "DESede";
    public static final String DESEDE_ENCRYPTION_TRANSFORMATION = DESEDE_ENCRYPTION_ALGORITHM + "/CBC/PKCS5Padding";
    private static final String UNICODE_FORMAT = "UTF8";
    private static final String KEY = "REPLACE_WITH_24_CHAR_KEY";
    private static final String IV_VECTOR = "asdfghjk";
    private static DESedeEncryption thisPointer;
    private KeySpec myKeySpec;
    private SecretKeyFactory mySecretKeyFactory;
    private Cipher cipher;
    byte[] keyAsBytes;
    private IvParameterSpec iv;

    SecretKey key;


    public static DESedeEncryption getInstance() {
        if (thisPointer == null) {
            thisPointer = new DESedeEncryption();
        }
        return thisPointer;
    }

    public DESedeEncryption() {
        try {
            keyAsBytes = KEY.getBytes(UNICODE_FORMAT);
            // DESedeKeySpec uses the first 24 bytes of the key and throws if there are fewer.
            myKeySpec = new DESedeKeySpec(keyAsBytes);
            mySecretKeyFactory = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_ALGORITHM);
            cipher = Cipher.getInstance(DESEDE_ENCRYPTION_TRANSFORMATION);
            key = mySecretKeyFactory.generateSecret(myKeySpec);
            // DESede in CBC mode needs an 8-byte IV; the same IV is used for every call.
            iv = new IvParameterSpec(IV_VECTOR.getBytes(UNICODE_FORMAT));


        } catch (Exception e) {
            // If any step fails, the error is logged and the later fields stay null; encrypt and
            // decrypt then catch the resulting exception and return null.
            Log.e("CRYPT", "FUCK", e);
        }
    }

    public byte[] encrypt(String unencryptedString) {
        try {
            // Re-initialising before each call resets the cipher, since doFinal ends the previous
            // operation.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] plainText = unencryptedString.getBytes(UNICODE_FORMAT);
            // Output is padded up to a multiple of 8 bytes; for example, a 5-byte string gives 8
            // bytes and an 8-byte string gives 16.
            return cipher.doFinal(plainText);

        } catch (Exception e) {
            Log.e("CRYPT", "ENCRYPT FUCK", e);
            // Returns null on any failure, so callers must check the result.
            return null;
        }

    }


    public String decrypt(byte[] encryptedString) {
        String decryptedString = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // A wrong key, corrupted data or a length that is not a multiple of 8 makes doFinal
            // throw, and the method then returns null.
            byte[] decrypted = cipher.doFinal(encryptedString);
            decryptedString = new String(decrypted, UNICODE_FORMAT);

        } catch (Exception e) {
            Log.e("CRYPT", "DECRYPT FUCK", e);
        }

        return decryptedString;
    }
}
