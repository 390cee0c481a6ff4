/*
 * Drives the real VocaPlaybackService through VocaMediaController under Robolectric. The service
 * is created and its binder registered by hand. Controller commands are then checked against
 * PlaybackStateBus and against the queue stored in the service's Room repository. Every check
 * polls through runUntil, because a command's effect appears only after the main looper has run.
 */
package com.belbelio.app.playback

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.service.VocaPlaybackService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VocaMediaControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The controller is given this scope; stop cancels it before destroying the service.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var service: VocaPlaybackService
    private lateinit var controller: VocaMediaController

    @Before
    fun start() {
        val component = ComponentName(context, VocaPlaybackService::class.java)
        // The service is created directly and its binder registered for its component, so the
        // controller's bind request reaches this instance.
        service = Robolectric.buildService(VocaPlaybackService::class.java).create().get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(context).setComponentNameAndServiceForBindService(component, binder)
        controller = VocaMediaController(context, scope)
        // Tests begin only once the controller is connected and the engine reports ready; a
        // timeout fails setup.
        assertTrue(runUntil { controller.connected.value && PlaybackStateBus.tts.value.isEngineReady })
    }

    @After
    fun stop() {
        scope.cancel()
        service.onDestroy()
    }

    /**
     * Advances the main looper by 2 ms of virtual time and sleeps 2 ms of real time per step, up
     * to virtualMs. It returns the condition's final value, so a timeout shows as a failed
     * assertTrue.
     */
    private fun runUntil(virtualMs: Long = 10_000, condition: () -> Boolean): Boolean {
        var elapsed = 0L
        while (elapsed < virtualMs && !condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
            Thread.sleep(2)
            elapsed += 2
        }
        return condition()
    }

    /**
     * A getter, so each read sees the latest queue state published on the bus.
     */
    private val queue get() = PlaybackStateBus.queue.value
    /**
     * The bus and the database may already hold other items, so order comparisons keep only these
     * three ids.
     */
    private val mine = listOf("item_a", "item_b", "item_c")
    private fun List<PlaybackItem>.ids() = map { it.id }.filter { it in mine }
    /**
     * Reads the stored queue straight from the service's repository, blocking the test thread
     * until it returns.
     */
    private fun stored() = runBlocking { service.queueRepository.load() }

    @Test
    fun reorderRemoveAndSelectReachTheServiceAndPersistInRoom() {
        controller.pause()
        mine.forEach { controller.enqueueTts(it, "Title $it", "Words for $it here. Second line.") }
        assertTrue(runUntil { queue.queue.ids() == mine })

        // Reorder takes positions in the live queue, looked up by id, and moves item_a to item_c's
        // place. The new order must then show both on the bus and in Room.
        controller.reorderQueue(queue.queue.indexOfFirst { it.id == "item_a" }, queue.queue.indexOfFirst { it.id == "item_c" })
        assertTrue(runUntil { queue.queue.ids() == listOf("item_b", "item_c", "item_a") })
        assertTrue(runUntil { stored().ids() == listOf("item_b", "item_c", "item_a") })

        controller.removeQueueItem("item_c")
        assertTrue(runUntil { queue.queue.ids() == listOf("item_b", "item_a") })
        assertTrue(runUntil { stored().ids() == listOf("item_b", "item_a") })

        controller.selectQueueItem("item_a")
        assertTrue(runUntil { queue.currentItem?.id == "item_a" })
        assertEquals(listOf("Words for item_a here.", "Second line."), queue.currentItem?.sentences)
        // A fresh PlaybackStateStore restored over the stored metadata must also point at item_a,
        // so the selection was saved as well as published.
        val restored = PlaybackStateStore(context).restore(runBlocking { service.queueRepository.loadMetadata() })
        assertEquals("item_a", restored.currentItem?.id)
    }

    @Test
    fun sleepTimerIsSetExtendedAndCancelled() {
        controller.playTts("Stay awake a while. There is more to read. And more after that.", 0, "Evening")
        assertTrue(runUntil { queue.playWhenReady })
        controller.setSleepTimer(60_000)
        assertTrue(runUntil { queue.sleepTimer.isRunning })
        // The deadline is read once the timer runs. Extending by 30,000 must move it at least that
        // far, and no more than 10,000 ms beyond that.
        val set = queue.sleepTimer.deadlineElapsedRealtimeMs!!
        controller.extendSleepTimer(30_000)
        assertTrue(runUntil { (queue.sleepTimer.deadlineElapsedRealtimeMs ?: 0) >= set + 30_000 })
        assertTrue(queue.sleepTimer.deadlineElapsedRealtimeMs!! <= set + 30_000 + 10_000)
        controller.cancelSleepTimer()
        // Cancelling clears the timer while playback keeps going.
        assertTrue(runUntil { !queue.sleepTimer.isSet })
        assertTrue(queue.playWhenReady)
    }
}
