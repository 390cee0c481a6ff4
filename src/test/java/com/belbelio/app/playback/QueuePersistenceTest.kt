/*
 * Simulates an app restart. A Room queue database is opened, changed through
 * RoomPlaybackQueueRepository and closed. It is then opened again under the same file name, and a
 * second repository must read back the earlier writes. The current item, sentence and sleep timer
 * go through PlaybackStateStore separately, and they must still line up with the reloaded rows.
 */
package com.belbelio.app.playback

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueuePersistenceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Both opens register the same migrations; migration2To3 is built around a QueueContentStore,
     * so one is created for it.
     */
    private fun open() = Room.databaseBuilder(context, QueueDatabase::class.java, QueueDatabase.FILE_NAME)
        .addMigrations(QueueDatabase.MIGRATION_1_2, QueueDatabase.migration2To3(QueueContentStore(context)))
        .build()

    private fun tts(id: String, vararg sentences: String) =
        PlaybackItem(id = id, title = "Title $id", kind = PlaybackKind.TTS, source = sentences.joinToString(" "), sentences = sentences.toList())

    @Test
    fun queueIsRestoredFromRoomAfterARestart() = runBlocking {
        val first = open()
        val repository = RoomPlaybackQueueRepository(first.queueDao(), QueueContentStore(context))
        val audio = PlaybackItem(id = "b", title = "Song", kind = PlaybackKind.AUDIO, source = "https://127.0.0.1/a.mp3")
        repository.replace(listOf(tts("a", "One.", "Two.", "Three."), audio, tts("c", "Gone.")))
        // Sets a to sentence 2 at 1,500 ms; the call must report success.
        assertTrue(repository.updateProgress("a", 2, 1_500L))
        // After replace the order is a, b, c. Moving 0 to 1 gives b, a, c, and removing c leaves
        // b, a, so itemIndex 1 in the saved state points at a.
        repository.reorder(0, 1)
        repository.remove("c")
        val state = PlaybackQueueState(queue = repository.load(), itemIndex = 1, sentenceIndex = 2, sleepTimer = SleepTimer.start(60_000L, 0L, playing = true))
        PlaybackStateStore(context).save(state)
        first.close()

        val second = open()
        val restored = RoomPlaybackQueueRepository(second.queueDao(), QueueContentStore(context))
        val items = restored.load()
        assertEquals(listOf("b", "a"), items.map { it.id })
        assertEquals(listOf("One.", "Two.", "Three."), items[1].sentences)
        assertEquals(2, items[1].sentenceIndex)
        assertEquals(1_500L, items[1].positionMs)
        // The reloaded TTS item has its sentences loaded, while the audio item keeps its URL as
        // source.
        assertTrue(items[1].payloadLoaded)
        assertEquals("https://127.0.0.1/a.mp3", items[0].source)
        assertEquals(null, restored.loadItem("c"))
        val metadata = restored.loadMetadata()
        assertEquals(3, metadata[1].playableSentenceCount)

        // Restoring against the metadata finds a again through the saved index, but playback comes
        // back paused and the timer stopped.
        val resumed = PlaybackStateStore(context).restore(metadata)
        assertEquals("a", resumed.currentItem?.id)
        assertFalse(resumed.playWhenReady)
        assertFalse(resumed.sleepTimer.isRunning)
        second.close()
    }
}
