/*
 * Hosts the Flutter UI, registers two method channels on its engine, and installs a crash recorder
 * before the Flutter activity starts. The "npc/online_sms" channel answers every known SMS call
 * with false or an empty list and reports other methods as not implemented. The "npc/app_update"
 * channel handles "installApk": it checks the unknown-sources install permission, then opens the
 * system installer on a FileProvider URI for the given path and returns a status string to Dart.
 * The recorder writes the last uncaught exception to the file DiagnosticActivity reads.
 */
package com.example.internet_card_system

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var methodChannel: MethodChannel? = null
    private val CHANNEL = "npc/online_sms"

    override fun onCreate(savedInstanceState: Bundle?) {
        // It runs before super.onCreate so crashes during Flutter setup are also recorded.
        installCrashRecorder()
        super.onCreate(savedInstanceState)
    }

    // Record uncaught crashes to a file for DiagnosticActivity, then pass them on to the previous handler.
    private fun installCrashRecorder() {
        try {
            val crashFile = java.io.File(applicationContext.filesDir, "npc_last_crash.txt")
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            // This replaces the process-wide default handler. writeText overwrites the file, so
            // only the latest crash is kept.
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                try {
                    val trace = android.util.Log.getStackTraceString(e)
                    crashFile.writeText("Thread: ${t.name}\n$trace")
                } catch (_: Throwable) {}
                // Forwarding keeps the previous handler's behaviour. If there was none, nothing
                // more runs here.
                prev?.uncaughtException(t, e)
            }
        } catch (_: Throwable) {}
    }
    
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        try {
            methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            // Each call is answered exactly once, so Dart futures on this channel always complete.
            methodChannel?.setMethodCallHandler { call, result ->
                when (call.method) {
                    "sendSms" -> result.success(false)
                    "checkPermissions" -> result.success(false)
                    "requestPermissions" -> result.success(false)
                    "getAvailableSims" -> result.success(emptyList<Any>())
                    else -> result.notImplemented()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This call sits outside the try above, so the update channel is still registered if SMS
        // channel setup throws.
        registerUpdateChannel(flutterEngine)
    }

    // In-app updates: FileProvider URI + ACTION_VIEW install intent.
    private fun registerUpdateChannel(flutterEngine: FlutterEngine) {
        try {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "npc/app_update")
                .setMethodCallHandler { call, result ->
                    if (call.method != "installApk") { result.notImplemented(); return@setMethodCallHandler }
                    try {
                        // A missing path returns "error" without touching the installer.
                        val path = call.argument<String>("path") ?: run { result.success("error"); return@setMethodCallHandler }
                        // From API 26 the user must allow this app to install packages. The code
                        // opens that settings page and returns "needs_permission", so Dart has to
                        // call installApk again after the grant.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                            !packageManager.canRequestPackageInstalls()) {
                            startActivity(android.content.Intent(
                                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                android.net.Uri.parse("package:$packageName")))
                            result.success("needs_permission"); return@setMethodCallHandler
                        }
                        // getUriForFile throws if the file is outside the provider's configured
                        // paths, and the catch below turns that into "error".
                        val uri = androidx.core.content.FileProvider.getUriForFile(
                            this, "$packageName.npcupdate", java.io.File(path))
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(intent)
                        result.success("started")
                    } catch (e: Exception) { e.printStackTrace(); result.success("error") }
                }
        } catch (e: Exception) { e.printStackTrace() }
    }
}
