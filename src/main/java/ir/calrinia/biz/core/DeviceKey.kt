/*
 * The device-bound signing key: an EC P-256 key pair kept in the Android keystore under one
 * alias, made on first use. The server learns the public key (X.509, Base64) and then asks for
 * token refreshes signed with it (SHA256withECDSA, Base64).
 */
package ir.calrinia.biz.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object DeviceKey {
    private const val ALIAS = "calrinia_device_key"

    /** The keystore holding the key pair, made there first if it is missing. */
    @Synchronized
    private fun keyStore(): KeyStore {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
            generator.generateKeyPair()
        }
        return keyStore
    }

    /** Throws when no key can be had. */
    fun publicKeyBase64(): String =
        Base64.encodeToString(keyStore().getCertificate(ALIAS).publicKey.encoded, Base64.NO_WRAP)

    /** The signature of text, or null when signing fails. */
    fun sign(text: String): String? = runCatching {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(keyStore().getKey(ALIAS, null) as PrivateKey)
        signature.update(text.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }.getOrNull()
}
