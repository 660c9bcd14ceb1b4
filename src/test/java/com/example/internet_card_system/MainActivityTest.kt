/*
 * Tests MainActivity under Robolectric and also defines launch, which DiagnosticActivityTest
 * reuses. launch finds the activity's launcher entry in the manifest and builds the activity from
 * it. ask sends a MethodCall through the engine's messenger and returns whatever the handler
 * answered: the result on success, the error code on error, or the notImplemented marker. The
 * tests cover the launch theme, both channels, the crash recorder and every installApk answer.
 */
package com.example.internet_card_system

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts an activity as the launcher does, from its launcher entry in the manifest. */
internal fun <T : Activity> launch(cls: Class<T>): Pair<T, ActivityInfo> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // single throws unless exactly one launcher activity has this class name, so a class without a
    // launcher entry fails here.
    val info = app.packageManager.queryIntentActivities(launcher, 0).single { it.activityInfo.name == cls.name }.activityInfo
    // setClassName points the launcher intent at that one activity, and setup drives the activity
    // through its start-up lifecycle.
    return Robolectric.buildActivity(cls, launcher.setClassName(app, info.name)).setup().get() to info
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val notImplemented = "notImplemented"

    /** Sends a method call to a channel as the Dart side does and returns the answer. */
    private fun MainActivity.ask(channel: String, method: String, arguments: Any? = null): Any? {
        // The answer stays null if no callback runs. This works because send calls the handler on
        // this thread before returning.
        var answer: Any? = null
        flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                // Errors collapse to their code, so the tests compare the answer against "error".
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
                override fun notImplemented() { answer = notImplemented }
            })
        return answer
    }

    @Test
    fun startsFromTheLauncherAndBothChannelsAnswer() {
        val (activity, info) = launch(MainActivity::class.java)
        assertEquals(R.style.LaunchTheme, info.themeResource)
        assertEquals(emptyList<Any>(), activity.ask("npc/online_sms", "getAvailableSims"))
        // installApk with no arguments at all answers error.
        assertEquals("error", activity.ask("npc/app_update", "installApk"))
    }

    @Test
    fun crashRecorderWritesTheLastCrashAndHandsItOn() {
        // The current default handler is saved first and restored in finally. The recorder
        // installed during launch then hands each crash on to the collecting handler set below it.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            val file = File(launch(MainActivity::class.java).first.filesDir, "npc_last_crash.txt")
            val crashes = listOf(IllegalStateException("first"), IllegalArgumentException("second"))
            // join makes sure each thread has crashed, and the file is written, before the next
            // thread starts or the file is read.
            for ((i, crash) in crashes.withIndex()) Thread({ throw crash }, "worker-$i").apply { start(); join() }
            val text = file.readText()
            assertTrue(text, text.startsWith("Thread: worker-1\njava.lang.IllegalArgumentException: second\n\tat "))
            // The file holds only the second crash, so each crash replaces the previous one rather
            // than being added to it.
            assertFalse(text.contains("first"))
            assertEquals(crashes, handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun smsChannelAnswersEachMethod() {
        val activity = launch(MainActivity::class.java).first
        // sendSms, checkPermissions and requestPermissions each answer false for a "to" argument.
        // getBalance has no handler, so it answers notImplemented.
        for (method in listOf("sendSms", "checkPermissions", "requestPermissions")) {
            assertEquals(method, false, activity.ask("npc/online_sms", method, mapOf("to" to "123")))
        }
        assertEquals(emptyList<Any>(), activity.ask("npc/online_sms", "getAvailableSims"))
        assertEquals(notImplemented, activity.ask("npc/online_sms", "getBalance"))
    }

    // FileProvider keeps an authority's roots in a static map while each test gets a new data
    // directory, so every case that calls getUriForFile stays in this one test.
    @Test
    fun installApkGivesEachAnswer() {
        val activity = launch(MainActivity::class.java).first
        val apk = mapOf("path" to File(activity.cacheDir, "update.apk").apply { writeText("apk") }.path)
        // The path is passed under the key "file" instead of "path", and the call answers error.
        assertEquals("error", activity.ask("npc/app_update", "installApk", mapOf("file" to "update.apk")))

        // Without permission to request package installs, the call answers needs_permission and
        // opens the unknown-sources settings screen for this package.
        assertEquals("needs_permission", activity.ask("npc/app_update", "installApk", apk))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example.internet_card_system", settings.dataString)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, the call starts an ACTION_VIEW for a content URI under the
        // authority made of the package name plus ".npcupdate".
        assertEquals("started", activity.ask("npc/app_update", "installApk", apk))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.example.internet_card_system.npcupdate/npcupdate/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags)

        val outside = File(activity.filesDir, "update.apk").apply { writeText("apk") }
        // The same file name under filesDir instead of cacheDir gets no content URI, and the call
        // answers error.
        assertEquals("error", activity.ask("npc/app_update", "installApk", mapOf("path" to outside.path)))
        assertEquals(notImplemented, activity.ask("npc/app_update", "downloadApk"))
    }
}
