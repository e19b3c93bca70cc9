/*
 * Checks a SHA1withRSA signature over a UTF-8 string, using an RSA public key given as Base64
 * X.509 bytes. The public verify is the entry point: it builds the key and hands off to the
 * private overload, so callers get a plain yes or no.
 */
package voiceapp.freakface.security

import android.util.Base64
import android.util.Log
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * An empty argument logs "missing data" and returns false; any exception from decoding, building
 * the key or verifying is caught and also gives false.
 */
fun verify(base64PublicKey: String, signedData: String, base64Signature: String): Boolean {
    var result = false
    if (base64PublicKey.isNotEmpty() && signedData.isNotEmpty() && base64Signature.isNotEmpty()) {
        try {
            val publicKey = generatePublicKey(base64PublicKey)
            result = verify(publicKey, signedData, base64Signature)
        } catch (e: Exception) {
            Log.d("_security", e.message.toString())
        }
    } else {
        Log.d("_security", "missing data")
    }

    return result
}

@Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
private fun generatePublicKey(base64PublicKey: String): PublicKey {
    // Base64.decode throws IllegalArgumentException on malformed input, which the caller's catch
    // turns into false.
    val keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT)
    val keySpec: KeySpec = X509EncodedKeySpec(keyBytes)
    val keyFactory = KeyFactory.getInstance("RSA")
    return keyFactory.generatePublic(keySpec)
}

@Throws(IllegalArgumentException::class, NoSuchAlgorithmException::class, InvalidKeyException::class, SignatureException::class)
private fun verify(publicKey: PublicKey, signedData: String, base64Signature: String): Boolean {
    var result = false
    val sig = Base64.decode(base64Signature, Base64.DEFAULT)
    // The algorithm has to match the one used by the signer, or even a valid signature fails.
    val signature: Signature = Signature.getInstance("SHA1withRSA")
    signature.initVerify(publicKey)
    // The signer has to have signed these same UTF-8 bytes, so a different text encoding makes
    // verification fail.
    signature.update(signedData.toByteArray(Charsets.UTF_8))
    if (signature.verify(sig)) {
        Log.d("_security", "signature verification success")
        result = true
    } else {
        Log.d("_security", "signature verification failed")
    }

    return result
}
