/*
 * Robolectric tests play the Dart side of the biometric channel through Host, which installs the
 * stub keystore and sensor, launches MainActivity and replays a comma-separated script. The tests
 * compare the returned reply lists and read the "session" entry of the "talbedor_biometric"
 * preferences, while Launch replays a script from a system property and prints each reply.
 */
package com.talbedor.prototype.talbedor_linked_devices

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import device.AndroidKeyStore
import device.Sensor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()
    private val preferences get() = host.activity.getSharedPreferences("talbedor_biometric", Context.MODE_PRIVATE)
    private val unsaved = "status success {available=true, saved=false}"

    @Test
    fun launchesAndAnswersWithNothingSaved() {
        assertEquals(R.style.LaunchTheme, shadowOf(host.activity).callGetThemeResId())
        // With nothing protected, unlock fails with biometric_missing and an unknown method gets
        // notImplemented.
        assertEquals(listOf(unsaved, "unlock error biometric_missing", "other notImplemented"), host.run("status,unlock,other"))
    }

    @Test
    fun protectUnlockAndClear() {
        // Touch answers the waiting prompt and adds no reply line of its own.
        assertEquals(listOf("protect success null"), host.run("protect:sign-in-token,touch"))
        assertTrue(preferences.getString("session", null)!!.matches(Regex("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+")))
        assertEquals(listOf("unlock success sign-in-token", "clear success null", unsaved), host.run("unlock,touch,clear,status"))
    }

    @Test
    fun cancelFailsAndASecondCallWhileAPromptWaitsIsRefused() {
        // The second protect arrives while the first still waits and is refused at once, so its
        // reply comes first; cancel then fails the first, and the third succeeds on touch.
        assertEquals(
            listOf("protect error biometric_unavailable", "protect error biometric_failed", "protect success null"),
            host.run("protect:a,protect:a,cancel,protect:a,touch"),
        )
    }

    @Test
    fun alteredCiphertextOrLostKeyFails() {
        host.run("protect:a,touch")
        val (iv, sealed) = preferences.getString("session", null)!!.split(':')
        // Swapping the first ciphertext character between A and B alters the sealed data; commit
        // writes it before the next run.
        preferences.edit().putString("session", "$iv:${if (sealed[0] == 'A') 'B' else 'A'}${sealed.drop(1)}").commit()
        assertEquals(listOf("unlock error biometric_storage"), host.run("unlock,touch"))
        // Dropping every stub key makes unlock report biometric_expired, after which status shows
        // nothing saved.
        AndroidKeyStore.stored.clear()
        assertEquals(listOf("unlock error biometric_expired", unsaved), host.run("unlock,status"))
    }
}

// The start: mvn test -Dtest=Launch -Dcalls=status,protect:abc,touch,unlock,touch
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        Host(::println).run(System.getProperty("calls", "status"))
    }
}

// The host's part: installs the device stand-ins, launches MainActivity and plays the Dart side. run sends
// each call (touch, cancel or a method; protect:TOKEN sends the token) and returns the replies, messages cut.
class Host(private val onReply: (String) -> Unit = {}) {
    // The init block runs before the activity property below, so the provider and biometric
    // capability are in place when MainActivity builds its session.
    init {
        Security.addProvider(AndroidKeyStore)
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun run(calls: String): List<String> {
        val replies = mutableListOf<String>()
        fun reply(line: String) = onReply(line).also { replies += line }
        val handler = activity.flutterEngine.dartExecutor.binaryMessenger.handlers.getValue("talbedor/biometric")!!
        for (entry in calls.split(',')) {
            // The added colon gives every entry at least two parts: "status" yields an empty token
            // and so no arguments, while "protect:abc" yields protect and abc.
            val (method, token) = "$entry:".split(':')
            when (entry) {
                "touch", "cancel" -> Sensor.answer(entry == "touch")
                else -> handler.onMethodCall(MethodCall(method, if (token.isEmpty()) null else mapOf("token" to token)), object : MethodChannel.Result {
                    override fun success(result: Any?) = reply("$method success $result")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply("$method error $errorCode: $errorMessage")
                    override fun notImplemented() = reply("$method notImplemented")
                })
            }
            // Drains tasks posted to the main looper before the next entry, so callbacks delivered
            // there are recorded in script order.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // An error line such as "unlock error biometric_missing: ..." keeps only its code, while
        // status maps, holding no colon, stay whole.
        return replies.map { it.substringBefore(':') }
    }
}
