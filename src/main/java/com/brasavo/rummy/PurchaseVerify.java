/*
 * Checks that a Play Billing purchase's JSON was signed with the public key held in this class.
 * isSignatureValid passes the purchase's original JSON and signature to verifyPurchase. That
 * method rejects empty input, builds an RSA public key through generatePublicKey, and lets verify
 * check the signature. Each failure is logged and returns false, except a missing algorithm, which
 * is rethrown as a RuntimeException.
 */
package com.brasavo.rummy;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class PurchaseVerify {
    /**
     * Base64 text of an X.509-encoded RSA public key; generatePublicKey decodes it again on every
     * verification call.
     */
    private static final String APP_LICENSE_BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0RYEQGDZMXCA5CXILVXlLGGBLYwhalGh3oaOKh/hJPKMerEZcvC6AcNio4Nsk5TN/J5DdjzXS5LudxqK2mfHQRRFCHMaK8zM3f3ifPamlRqinfYoMEuVf0XKGRoVQfE0ufkxTw8pjx6o5KYQzx0C8g+MWFL4US7bXhVFoeJhB7Y9KYaVlhlWc6xRTBpxbfJGq7BObl6P3tCJtoJLTAEz+m7w0h0/IoLP7QRbweNoEhRtDCp+DyolOb99sP4cpPpfFfHunlRVOHfTCS8t1iZtt27TrGNnXsAmcpR1+7+IdLYbRkLdOZs0Ipuq765V45wEkCFFBdNMH0f0PYq271+RTXcvZv1FxUwdGud/mZuH2mtV8ByYUCRDEM";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    private static final String TAG = "PurchaseVerify";

    public static boolean isSignatureValid(Purchase purchase) {
        return verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    // region Verify purchase

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    static boolean verifyPurchase(String signedData, String signature) {
        // Empty signed data, an empty key constant or an empty signature fails at once, before any
        // key is built.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(APP_LICENSE_BASE_64_ENCODED_PUBLIC_KEY)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        final PublicKey key;

        try {
            // generatePublicKey reports a bad key spec as an IOException, and the catch below
            // turns that into false.
            key = generatePublicKey(APP_LICENSE_BASE_64_ENCODED_PUBLIC_KEY);
            return verify(key, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Error generating PublicKey from encoded key: " + e.getMessage());
            return false;
        }
    }

    static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        final byte[] decodedKey;
        final KeyFactory keyFactory;

        try {
            decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is not turned into false; it leaves this method as an unchecked
            // exception.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            final String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            // The spec error is rethrown as an IOException so that verifyPurchase's single catch
            // handles it.
            throw new IOException(msg);
        }
    }

    /**
     * Returns true only when the decoded signature matches the data under SHA1withRSA; every
     * handled problem gives false.
     */
    static Boolean verify(PublicKey publicKey, String signedData, String signature) {
        final Signature sig;
        byte[] signatureBytes;

        try {
            // The signature is decoded before any crypto setup, so malformed Base64 returns false
            // without creating a Signature.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }

        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the bytes hashed here must match
            // the bytes that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed...");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }
        // Reached only after an InvalidKeyException or a SignatureException has been logged.
        return false;
    }

    // endregion

}
