/*
 * Checks under Robolectric that each ExternalSyntheticApiModelOutline0 helper returns the platform
 * object built from its arguments, reading back one field per object. It also checks that
 * createOutputConfiguration throws IllegalArgumentException for a class other than SurfaceTexture.
 */
package androidx.core.graphics

import android.content.Intent
import android.graphics.SurfaceTexture
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExternalSyntheticApiModelOutline0Test {

    @Test
    fun helpersBuildTheirPlatformObjects() {
        val intent = Intent("npc.work")
        assertEquals("npc.work", ExternalSyntheticApiModelOutline0.createJobWorkItem(intent).intent.action)

        val shortcut = ExternalSyntheticApiModelOutline0
            .createShortcutInfoBuilder(RuntimeEnvironment.getApplication(), "npc-1").setShortLabel("NPC").build()
        assertEquals("npc-1", shortcut.id)

        // An output configuration built from a size and a surface class has no surface attached
        // yet, so surface reads null.
        val deferred = ExternalSyntheticApiModelOutline0.createOutputConfiguration(Size(640, 480), SurfaceTexture::class.java)
        assertNull(deferred.surface)
    }

    @Test(expected = IllegalArgumentException::class)
    fun outputConfigurationRefusesOtherClasses() {
        ExternalSyntheticApiModelOutline0.createOutputConfiguration(Size(640, 480), String::class.java)
    }
}
