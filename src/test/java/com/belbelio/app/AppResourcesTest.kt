/*
 * Checks under Robolectric that the packaged resources and manifest entries the app depends on
 * resolve as expected.
 */
package com.belbelio.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun resourcesLoadUnderTheIdsTheFirstCommitGave() {
        // The ids are asserted as exact values, so any change in how resource ids are assigned
        // fails this test.
        assertEquals(2131755037, R.string.app_name)
        assertEquals("Voca", context.getString(R.string.app_name))
        assertEquals(2131100444, R.dimen.widget_corner_radius)
        // The test expects 16dp, so the pixel value scales with the display density; the tolerance
        // absorbs float rounding.
        assertEquals(16f * context.resources.displayMetrics.density,
            context.resources.getDimension(R.dimen.widget_corner_radius), 0.01f)
        // Library code reads its own R: those ids must be in the packaged table too.
        assertTrue(context.getString(androidx.compose.ui.R.string.default_error_message).isNotBlank())
    }

    @Test
    fun manifestDeclaresFileProviderAndServices() {
        val dir = File(context.cacheDir, "tts_output").apply { mkdirs() }
        val uri = FileProvider.getUriForFile(context, "com.belbelio.app.fileprovider", File(dir, "a.mp3"))
        // A file in the cache's tts_output directory must map to that path under the provider's
        // authority.
        assertEquals("content://com.belbelio.app.fileprovider/tts_output/a.mp3", uri.toString())

        val sessions = context.packageManager.queryIntentServices(
            Intent("androidx.media3.session.MediaSessionService").setPackage(context.packageName), 0)
        // Exactly one service may answer the media session interface, and it must be the playback
        // service.
        assertEquals(listOf("com.belbelio.app.service.VocaPlaybackService"), sessions.map { it.serviceInfo.name })
        val rows = context.packageManager.getServiceInfo(
            ComponentName(context, "com.belbelio.app.widget.VocaWidgetSentenceService"), PackageManager.GET_META_DATA)
        // The widget row service must be guarded by the RemoteViews bind permission.
        assertEquals("android.permission.BIND_REMOTEVIEWS", rows.permission)
    }
}
