/*
 * Keeps a sign-in token on the device, encrypted under an AES-GCM key in the Android keystore that
 * only works after a strong biometric check, and answers over a Flutter method channel. protect
 * makes a fresh key, prompts, encrypts the token with the unlocked cipher and saves IV and
 * ciphertext in private preferences. unlock reads that entry, builds a decrypting cipher from the
 * stored IV and returns the plaintext once the prompt succeeds. Both go through authenticate,
 * which refuses while a prompt is open and reports each failure as an error code. clear drops the
 * saved entry and the key together.
 */
package com.talbedor.prototype.talbedor_linked_devices

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.flutter.plugin.common.MethodChannel
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class BiometricSession(private val activity: FragmentActivity) {
    private val preferences = activity.getSharedPreferences("talbedor_biometric", Context.MODE_PRIVATE)
    /**
     * Set just before a prompt opens and reset in every callback and catch, so a second call
     * during an open prompt gets biometric_unavailable instead of a second prompt.
     */
    private var pending = false

    private fun keys(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun hasSession(): Boolean = preferences.contains("session")

    private fun available(): Boolean {
        return BiometricManager.from(activity).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun status(): Map<String, Boolean> = mapOf("available" to available(), "saved" to hasSession())

    fun protect(token: String, result: MethodChannel.Result) {
        authenticate(encrypt = true, result = result) { cipher ->
            val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
            // Stored as "<iv>:<ciphertext>", both Base64 without line wrapping.
            val value = "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
            // commit writes synchronously and returns false on failure; check then throws, and the
            // catch in onAuthenticationSucceeded turns that into biometric_storage. The null
            // return makes result.success send null.
            check(preferences.edit().putString("session", value).commit())
            null
        }
    }

    fun unlock(result: MethodChannel.Result) {
        // limit = 2 splits at the first colon only, and Base64 has no colons, so "AbC=:XyZ=" gives
        // ["AbC=", "XyZ="]; a missing entry or one with no colon falls into the error below.
        val parts = preferences.getString("session", null)?.split(':', limit = 2)
        if (parts == null || parts.size != 2) {
            result.error("biometric_missing", "Sign in with your password to set up fingerprint sign-in.", null)
            return
        }
        authenticate(encrypt = false, iv = parts[0], result = result) { cipher ->
            String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
        }
    }

    private fun createKey(): SecretKey {
        // Any saved ciphertext belongs to the old key and could not be decrypted with the new one,
        // so it is removed along with that key.
        clear()
        val builder = KeyGenParameterSpec.Builder(
            KEY,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // On API 30 and later, a timeout of 0 means every use of the key needs its own
        // strong-biometric authentication, tied to the CryptoObject passed to the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(builder.build())
        return generator.generateKey()
    }

    private fun authenticate(
        encrypt: Boolean,
        result: MethodChannel.Result,
        iv: String? = null,
        useCipher: (Cipher) -> String?,
    ) {
        if (pending || !available()) {
            result.error("biometric_unavailable", "Fingerprint sign-in is unavailable. Use your password.", null)
            return
        }
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            if (encrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, createKey())
            } else {
                // Null when the key was never made or has been deleted, so the leftover preference
                // entry is removed too.
                val key = keys().getKey(KEY, null) as? SecretKey
                if (key == null) {
                    clear()
                    result.error("biometric_expired", "Fingerprint sign-in needs to be set up again.", null)
                    return
                }
                // 128 is the GCM tag length in bits; if the stored ciphertext was altered, doFinal
                // fails after the prompt and is reported as biometric_storage.
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(checkNotNull(iv), Base64.NO_WRAP)))
            }
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    // Cancel, the negative button and lockouts all arrive here, and the system's
                    // message is passed through.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        pending = false
                        result.error("biometric_failed", errString.toString(), null)
                    }

                    override fun onAuthenticationSucceeded(auth: BiometricPrompt.AuthenticationResult) {
                        pending = false
                        try {
                            // Only the cipher returned by the authentication may be used; for
                            // encryption its iv was generated by init.
                            result.success(useCipher(checkNotNull(auth.cryptoObject?.cipher)))
                        } catch (error: Exception) {
                            result.error(
                                "biometric_storage",
                                "Could not use fingerprint sign-in. Try your password.",
                                null,
                            )
                        }
                    }
                },
            )
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(if (encrypt) "Enable biometric sign-in" else "Sign in to TalbeDor")
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .setNegativeButtonText("Cancel")
                .build()
            // Set only after every step that can throw, so an earlier failure never leaves a
            // prompt marked as pending.
            pending = true
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        } catch (error: KeyPermanentlyInvalidatedException) {
            pending = false
            runCatching { clear() }
            result.error(
                "biometric_expired",
                "Biometrics changed. Sign in with your password and set up fingerprint again.",
                null,
            )
        } catch (error: Exception) {
            pending = false
            result.error("biometric_storage", "Could not use fingerprint sign-in. Try your password.", null)
        }
    }

    fun clear() {
        check(preferences.edit().remove("session").commit())
        keys().deleteEntry(KEY)
    }

    private companion object {
        const val KEY = "talbedor.biometric_session"
    }
}
