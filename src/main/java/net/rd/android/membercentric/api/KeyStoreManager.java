/*
 * Encrypts and decrypts short strings with an RSA key pair held under one alias in the Android
 * KeyStore, passing ciphertext around as Base64 text. encryptString creates the pair on first use
 * through getKeyPair and generateKeyPair. decryptString never creates one, so decrypting before
 * anything was encrypted yields null. Failures are logged and reported as a null result rather
 * than thrown.
 */
package net.rd.android.membercentric.api;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyStoreManager {
    private static final String TAG = "KeyStoreMgr";
    /**
     * The single alias is shared by encryption and decryption. Changing it leaves earlier
     * ciphertext without its key.
     */
    private static final String ALIAS = "MemberCentricKey";
    /**
     * RSA with PKCS#1 v1.5 padding encrypts a single block, so the UTF-8 input must fit within the
     * key size minus 11 bytes. For example, a 2048-bit key allows 245 bytes.
     */
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String PROVIDER = "AndroidKeyStore";

    private static final KeyStoreManager instance = new KeyStoreManager();

    public static KeyStoreManager getInstance() {
        return instance;
    }

    private KeyStoreManager() {
    }

    /**
     * Encrypts the provided string using a public key that is stored in the AndroidKeyStore.
     *
     * @param context The current Context
     * @param input   The string to be encrypted
     * @return The encrypted string
     */
    public String encryptString(Context context, String input) {
        try {
            // Empty or null input returns null, the same value a failure returns.
            if (TextUtils.isEmpty(input)) {
                return null;
            }

            Pair<PrivateKey, PublicKey> pair = getKeyPair(context, true);
            if (pair == null) {
                Log.e(TAG, "Unable to retrieve keys");
                return null;
            }

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, pair.second); // use public key to encrypt

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The cipher's final block is produced when the stream is closed. The bytes in
            // outputStream are complete only after close.
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

            cipherOutputStream.write(input.getBytes("UTF-8"));
            cipherOutputStream.flush();
            cipherOutputStream.close();

            byte[] encryptedBytes = outputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks. decryptString decodes with the same flag, which
            // accepts them.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to encrypt string: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Decrypts the provided string using a private key stored in the AndroidKeyStore.
     *
     * @param context A valid Context
     * @param input   The string to be decrypted
     * @return The decrypted string
     */
    public String decryptString(Context context, String input) {
        try {
            if (TextUtils.isEmpty(input)) {
                return null;
            }

            // Passes false so a missing key is not created here, since a fresh key could not
            // decrypt anything written earlier.
            Pair<PrivateKey, PublicKey> pair = getKeyPair(context, false);
            if (pair == null) {
                Log.e(TAG, "Unable to retrieve private key");
                return null;
            }

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, pair.first); // use private key to decrypt

            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(input, Base64.DEFAULT));
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Plaintext bytes are gathered one at a time into a boxed list, then copied below into
            // an array of the same length.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            cipherInputStream.close();

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception ex) {
            // A wrong key, bad padding or invalid Base64 lands here, and the method returns null.
            Log.e(TAG, "Failed to decrypt string: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Retrieves the appropriate key pair from the AndroidKeyStore
     * @param context   A valid Context
     * @param generateIfMissing Whether to generate a new key pair if none exists yet
     * @return  The private and public keys, or null if they could not be loaded
     */
    private Pair<PrivateKey, PublicKey> getKeyPair(Context context, boolean generateIfMissing) {
        try {
            KeyStore ks = KeyStore.getInstance(PROVIDER);
            // The AndroidKeyStore provider must be loaded before use, and it takes no stream or
            // password, hence null.
            ks.load(null);

            if (!ks.containsAlias(ALIAS) && generateIfMissing) {
                generateKeyPair(context);
                // Recurses once with generateIfMissing false, so a failed generation ends in null
                // instead of looping.
                return getKeyPair(context, false);
            }

            // Passes a null password because AndroidKeyStore entries are not password-protected.
            // The key stays inside the store.
            PrivateKey privKey = (PrivateKey) ks.getKey(ALIAS, null);

            // The public key is read from the certificate stored with the pair under the same
            // alias.
            Certificate cert = ks.getCertificate(ALIAS);
            PublicKey pubKey = null;
            if (cert != null) {
                pubKey = cert.getPublicKey();
            }

            if (privKey != null && pubKey != null) {
                return new Pair<>(privKey, pubKey);
            }

            Log.e(TAG, "Failed to load key pair.");
        } catch (Exception ex) {
            Log.e(TAG, "Exception caught while attempting to load key pair: " + ex.getMessage());
        }

        return null;
    }

    @SuppressWarnings("deprecation")
    private void generateKeyPair(Context context) {
        try {
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(new X500Principal("CN=user, O=Sample Company, C=US"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(new Date(2017, 1, 1))
                    .setEndDate(new Date(2099, 12, 31))
                    .build();

            // Generating through the AndroidKeyStore provider stores the pair under ALIAS. The
            // KeyPair that generateKeyPair returns is not kept.
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", PROVIDER);
            gen.initialize(spec);
            gen.generateKeyPair();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to generate key pair: " + ex.getMessage());
        }
    }
}
