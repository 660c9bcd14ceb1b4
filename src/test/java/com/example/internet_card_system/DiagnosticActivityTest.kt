/*
 * Checks what DiagnosticActivity shows, running under Robolectric. Each test sets up its input
 * first: a crash file in filesDir, or exit records added to the shadow ActivityManager through
 * exit. It then launches the screen with launch from MainActivityTest.kt and reads the report text
 * out of the view tree. The assertions cover the header lines, the cut crash excerpt, which exits
 * appear and how their traces are cut, and the copy button.
 */
package com.example.internet_card_system

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ClipboardManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagnosticActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName
    /**
     * This is the exact text the report shows when no exit counts, so tests assert either its
     * presence or its absence.
     */
    private val noExits = "No NPC process exits recorded yet. Open NPC once, then reopen this screen."

    /** The screen's layout: the copy button, then the scrolling report. */
    private fun layout(activity: Activity = launch(DiagnosticActivity::class.java).first) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /**
     * This assumes the layout's second child is a ScrollView whose first child is a TextView. The
     * default argument launches a fresh activity on each call.
     */
    private fun report(root: ViewGroup = layout()) = ((root.getChildAt(1) as ScrollView).getChildAt(0) as TextView).text.toString()

    private fun exit(process: String, reason: Int, description: String, trace: String? = null) {
        val builder = ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason)
            .setImportance(100).setDescription(description)
        if (trace != null) builder.setTraceInputStream(trace.toByteArray(Charsets.ISO_8859_1).inputStream())
        shadowOf(app.getSystemService(ActivityManager::class.java)!!).addApplicationExitInfo(builder.build())
    }

    @Test
    fun showsTheReportInItsOwnProcessAndCopiesIt() {
        val (activity, info) = launch(DiagnosticActivity::class.java)
        // The activity is declared to run in a separate process named after the package plus
        // ":diag".
        assertEquals("$pkg:diag", info.processName)
        val root = layout(activity)
        val report = report(root)
        val lines = report.lines()
        assertEquals("App: com.example.internet_card_system v1.0.0 (1)", lines[0])
        assertTrue(lines[1].startsWith("Device: ") && lines[2].startsWith("SoC: ") && lines[3].startsWith("ABIs: "))
        assertTrue(report, report.contains(noExits))

        (root.getChildAt(0) as Button).apply { assertEquals("Copy report", text) }.performClick()
        assertEquals(report, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showsTheLastCrashCut() {
        // The file holds 4000 "x" characters followed by "CUT". The report shows the start of the
        // file but not "CUT", so it must cut the text before the end.
        File(app.filesDir, "npc_last_crash.txt").writeText("Thread: main\n" + "x".repeat(4000) + "CUT")
        val report = report()
        assertTrue(report, report.contains("LAST JAVA CRASH:\nThread: main\nxxx"))
        assertFalse(report.contains("CUT"))
    }

    @Test
    fun showsUpToFourExitsOtherThanDiag() {
        // Exits are added oldest first. Five come from the app process and one from ":diag", but
        // only four may appear, so "oldest" is the one left out.
        exit(pkg, ApplicationExitInfo.REASON_LOW_MEMORY, "oldest")
        // The trace has 50 NUL-separated library names, and the expected text keeps only the first
        // 45.
        exit(pkg, ApplicationExitInfo.REASON_CRASH, "java", (1..50).joinToString("\u0000") { "libnpc$it.so" })
        // In this trace NUL and the 0x80 byte both act as separators. Of the pieces, "a.so" and
        // "plain text" must not appear, while "libapp.so" and the signal line must.
        exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, "native",
            "a.so\u0000libapp.so\u0000plain text\u0000libapp.so\u0080Fatal signal 6 (SIGABRT)")
        exit("$pkg:diag", ApplicationExitInfo.REASON_CRASH, "from diag")
        exit(pkg, ApplicationExitInfo.REASON_ANR, "anr", "\"main\" tid=1 Blocked")
        exit(pkg, 99, "unknown", "java.lang.Error: not read")
        val report = report()

        // Each shown exit starts with a line beginning "=== ", so this counts the entries.
        assertEquals(4, report.lines().count { it.startsWith("=== ") })
        for (hidden in listOf("oldest", "from diag", "not read", "a.so", "plain text", "libnpc46.so", noExits)) {
            assertFalse(hidden, report.contains(hidden))
        }
        val header = "  status=0\nprocess=$pkg  importance=100\ndescription: "
        // An unknown reason shows as UNKNOWN(99) with no trace section. The ANR trace is shown
        // unindented, while native and Java trace lines are indented by two spaces.
        for (shown in listOf("UNKNOWN(99)${header}unknown\n\n", "ANR${header}anr\ntrace:\n\"main\" tid=1 Blocked\n",
            "CRASH_NATIVE${header}native\ntrace:\n  libapp.so\n  Fatal signal 6 (SIGABRT)\n\n",
            "CRASH (Java)${header}java\ntrace:\n" + (1..45).joinToString("") { "  libnpc$it.so\n" } + "\n")) {
            assertTrue(shown, report.contains(shown))
        }
    }

    @Test
    fun diagExitsAloneCountAsNone() {
        // An exit from the ":diag" process alone still yields the no-exits message, because such
        // exits are never counted.
        exit("$pkg:diag", ApplicationExitInfo.REASON_ANR, "from diag")
        assertTrue(report().contains(noExits))
    }
}
