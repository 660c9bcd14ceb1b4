package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createJobWorkItem(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    /**
     * s is the shortcut ID; reusing an ID updates that shortcut.
     */
    @JvmStatic
    fun createShortcutInfoBuilder(context: Context, s: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, s)
    }

    /**
     * Creates a deferred output with no Surface yet; c must be SurfaceHolder or SurfaceTexture, or
     * construction throws.
     */
    @JvmStatic
    fun createOutputConfiguration(size: Size, c: Class<*>): OutputConfiguration {
        return OutputConfiguration(size, c)
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }
}
