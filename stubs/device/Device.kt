// Stand-ins for the phone's AndroidKeyStore (keys in memory, shared by all instances) and fingerprint
// sensor (a shadow of the platform prompt that waits for a touch or a cancel).
package device

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.Executor
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi

object AndroidKeyStore : Provider("AndroidKeyStore", "1", "") {
    /**
     * Keys are plain SunJCE AES keys in this in-memory map, unlike the real AndroidKeyStore, which
     * keeps them outside the app process.
     */
    val stored = mutableMapOf<String, Key>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?) = stored[alias]
        override fun engineDeleteEntry(alias: String) = stored.remove(alias).let {}
        override fun engineContainsAlias(alias: String) = TODO()
        override fun engineAliases() = TODO()
        override fun engineSize() = TODO()
        override fun engineIsKeyEntry(alias: String) = TODO()
        override fun engineIsCertificateEntry(alias: String) = TODO()
        override fun engineGetCertificateChain(alias: String) = TODO()
        override fun engineGetCertificate(alias: String) = TODO()
        override fun engineGetCertificateAlias(cert: Certificate) = TODO()
        override fun engineGetCreationDate(alias: String) = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = TODO()
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var alias: String

        /**
         * Only the alias is read; the spec's authentication and purpose limits are ignored, which
         * the real keystore enforces.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) = run { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) = TODO()
        override fun engineInit(keysize: Int, random: SecureRandom?) = TODO()
        override fun engineGenerateKey() = KeyGenerator.getInstance("AES", "SunJCE").generateKey().also { stored[alias] = it }
    }
}

@Implements(BiometricPrompt::class)
class Sensor {
    /**
     * No prompt appears and the cancellation signal is ignored; the callback waits for answer.
     */
    @Implementation
    fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        waiting = { touched ->
            executor.execute {
                if (touched) callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
                else callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            }
        }
    }

    companion object {
        private var waiting: ((Boolean) -> Unit)? = null

        fun answer(touched: Boolean) = checkNotNull(waiting).also { waiting = null }(touched)
    }
}
