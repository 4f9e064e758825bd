package com.brasavo.rummy.iap;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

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

/**
 * Verifies purchase signatures on the device.
 */
public class PurchaseVerify {
    public static boolean isSignatureValid(@NonNull Purchase purchase) {
        return verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Empty data, key or signature is rejected before any crypto is attempted.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Key)
                || TextUtils.isEmpty(signature)) {
            Log.w("PurchaseVerify", "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = null;
        try {
            key = generatePublicKey(base64Key);
        } catch (IOException e) {
            Log.e("PurchaseVerify", "Error generating PublicKey from encoded key: " + e.getMessage());
            return false;
        }
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // The decoded key must be an X.509 SubjectPublicKeyInfo RSA key, or
            // InvalidKeySpecException follows.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is required on every Java platform, so a missing algorithm is treated as a fatal
            // error.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w("PurchaseVerify", msg);
            // A bad key is turned into IOException so verifyPurchase can return false instead of
            // crashing.
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data
     * @param signature  Base64-encoded signature
     * @return true if the data and signature match
     */
    private static Boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Malformed Base64 in the signature counts as a failed check, not an error.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("PurchaseVerify", "Base64 decoding failed.");
            return false;
        }
        try {
            // The SHA1withRSA algorithm must match how the signature was created, or every check
            // fails.
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, so the JSON must encode the same as the
            // signed bytes.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w("PurchaseVerify", "Signature verification failed...");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e("PurchaseVerify", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("PurchaseVerify", "Signature exception.");
        }
        // Key and signature exceptions are logged and also count as invalid.
        return false;
    }
}
