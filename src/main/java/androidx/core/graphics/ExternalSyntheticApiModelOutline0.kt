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
     * id is the shortcut ID; reusing an ID updates that shortcut.
     */
    @JvmStatic
    fun createShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    /**
     * Creates a deferred output with no Surface yet; surfaceClass must be SurfaceHolder or
     * SurfaceTexture, or construction throws.
     */
    @JvmStatic
    fun createOutputConfiguration(size: Size, surfaceClass: Class<*>): OutputConfiguration {
        return OutputConfiguration(size, surfaceClass)
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }
}
