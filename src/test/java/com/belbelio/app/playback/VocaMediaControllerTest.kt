package com.belbelio.app.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.service.VocaPlaybackService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VocaMediaControllerTest {
    @Test
    fun controllerConnectsToThePlaybackServiceSession() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val component = ComponentName(context, VocaPlaybackService::class.java)
        shadowOf(context.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(MediaSessionService.SERVICE_INTERFACE))
        }
        val serviceController = Robolectric.buildService(VocaPlaybackService::class.java).create()
        val service = serviceController.get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .setComponentNameAndServiceForBindService(component, binder)
        val scope = CoroutineScope(SupervisorJob())
        val controller = VocaMediaController(context, scope)
        repeat(20) { shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(controller.connected.value)
        assertTrue(controller.sessionPlaybackState.value.connected)
        assertTrue(controller.sessionPlaybackState.value.canSelectQueueItem)
        scope.cancel()
        serviceController.destroy()
    }
}
