/*
 * Answers the "talbedor/biometric" channel by routing each method to one BiometricSession built
 * when the engine is configured; status and clear reply at once, while protect and unlock are
 * handed the result object to answer through.
 */
package com.talbedor.prototype.talbedor_linked_devices

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val session = BiometricSession(this)
        // A protect call without a token throws at the !! instead of replying.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "talbedor/biometric").setMethodCallHandler { call, result ->
            when (call.method) {
                "status" -> result.success(session.status())
                "protect" -> session.protect(call.argument<String>("token")!!, result)
                "unlock" -> session.unlock(result)
                "clear" -> {
                    session.clear()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
