/*
 * Builds and shows a plain-text diagnostic report with the app version, device and ABIs, the last
 * recorded Java crash, and up to four recent process exits from the system's exit history.
 * onCreate calls buildReport once and turns any failure into a one-line error string. It then
 * shows the text in a selectable scroll view under a button that copies the same string to the
 * clipboard. buildReport reads the crash file that MainActivity's uncaught-exception handler
 * writes, labels each exit with reasonName, and shrinks binary crash traces through keyStrings. On
 * Android below 11 the report ends after the crash section.
 */
package com.example.internet_card_system

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiagnosticActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Catching Throwable means a failing package lookup or system call still gives a readable
        // screen instead of crashing this activity.
        val report = try { buildReport() } catch (e: Throwable) { "Report error: $e" }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 64, 32, 32)
        }
        val copyBtn = Button(this).apply {
            text = "Copy report"
            setOnClickListener {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("NPC report", report))
                Toast.makeText(this@DiagnosticActivity, "Copied", Toast.LENGTH_SHORT).show()
            }
        }
        val tv = TextView(this).apply {
            text = report
            textSize = 11f
            setTextIsSelectable(true)
        }
        val scroll = ScrollView(this).apply { addView(tv) }
        root.addView(copyBtn)
        // A height of 0 with weight 1 makes the scroll view take all the space left below the
        // button.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    private fun buildReport(): String {
        val sb = StringBuilder()
        val pi = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists only from API 28, so older devices fall back to the int
        // versionCode widened to Long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        sb.appendLine("App: $packageName v${pi.versionName} ($code)")
        sb.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}  Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sb.appendLine("SoC: ${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}")
        }
        sb.appendLine("ABIs: ${Build.SUPPORTED_ABIS.joinToString()}")
        sb.appendLine()

        val crash = File(filesDir, "npc_last_crash.txt")
        if (crash.exists()) {
            sb.appendLine("LAST JAVA CRASH:")
            // The crash text is capped at 4000 characters so one long stack trace cannot flood the
            // report.
            sb.appendLine(crash.readText().take(4000))
            sb.appendLine()
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            sb.appendLine("Process exit history requires Android 11+.")
            return sb.toString()
        }
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // pid 0 asks for exits of every process of this package, up to 8 records. That leaves room
        // for skipped ":diag" entries while still filling the four shown.
        val exits = am.getHistoricalProcessExitReasons(packageName, 0, 8)
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var shown = 0
        for (exit in exits) {
            // Skip exits of the ":diag" process.
            if (exit.processName.endsWith(":diag")) continue
            // The limit is checked after the skip, so ":diag" exits don't count. For example, 8
            // records with 3 from ":diag" show the first 4 of the remaining 5.
            if (shown >= 4) break
            shown++
            sb.appendLine("=== ${fmt.format(Date(exit.timestamp))}  ${reasonName(exit.reason)}  status=${exit.status}")
            sb.appendLine("process=${exit.processName}  importance=${exit.importance}")
            sb.appendLine("description: ${exit.description ?: "-"}")
            if (exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                exit.reason == ApplicationExitInfo.REASON_ANR ||
                exit.reason == ApplicationExitInfo.REASON_CRASH) {
                // For crashes and ANRs: read the trace stream; for ANRs print it as text,
                // otherwise print the key strings found in it.
                val bytes = try { exit.traceInputStream?.use { it.readBytes() } } catch (t: Throwable) { null }
                // bytes is null when the exit has no trace or opening or reading the stream
                // failed. In that case no trace section is written.
                if (bytes != null && bytes.isNotEmpty()) {
                    sb.appendLine("trace:")
                    if (exit.reason == ApplicationExitInfo.REASON_ANR) {
                        // ANR traces are treated as UTF-8 text and cut to 3000 characters. The
                        // other two reasons take the binary scan below.
                        sb.appendLine(String(bytes, Charsets.UTF_8).take(3000))
                    } else {
                        for (s in keyStrings(bytes)) sb.appendLine("  $s")
                    }
                }
            }
            sb.appendLine()
        }
        // shown stays 0 when the history is empty or holds only ":diag" exits.
        if (shown == 0) sb.appendLine("No NPC process exits recorded yet. Open NPC once, then reopen this screen.")
        return sb.toString()
    }

    // Collect printable ASCII runs of at least 6 chars that contain a crash-related keyword (at most 45).
    private fun keyStrings(bytes: ByteArray): List<String> {
        // A LinkedHashSet drops repeated runs but keeps first-seen order, so the later take(45)
        // keeps the earliest matches.
        val out = LinkedHashSet<String>()
        val cur = StringBuilder()
        for (b in bytes) {
            // Masking turns signed bytes into 0..255, so bytes above 0x7F end a run instead of
            // being negative.
            val v = b.toInt() and 0xFF
            if (v in 0x20..0x7E) cur.append(v.toChar())
            else { if (cur.length >= 6) out.add(cur.toString()); cur.setLength(0) }
        }
        // The final run has no non-printable byte after it, so it is flushed here.
        if (cur.length >= 6) out.add(cur.toString())
        val keys = listOf(".so", "bort", "signal", "SIG", "Exception", "Error",
            "flutter", "Fatal", "assert")
        // Keyword matching is case-sensitive. Example: bytes "libfoo.so", 0, "abc", 0 give runs
        // "libfoo.so" (kept, contains ".so") and "abc" (dropped, under 6 chars).
        return out.filter { s -> keys.any { s.contains(it) } }.take(45)
    }

    /**
     * Unlisted codes are shown as their number, for example "UNKNOWN(14)".
     */
    private fun reasonName(r: Int): String = when (r) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH (Java)"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        else -> "UNKNOWN($r)"
    }
}
