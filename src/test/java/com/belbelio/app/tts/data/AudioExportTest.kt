/*
 * Exercises the speech-export path under Robolectric. It renders text to a WAV and checks the
 * header and sentence timings, checks where the chunk splitter breaks, and runs the MP3 use case
 * and the saving of files into Downloads/Voca. collect runs a flow on Dispatchers.Default while
 * the test thread pumps the main looper. The MP3 test builds its own Koin graph, and tearDown
 * stops it so that a later startKoin can succeed.
 */
package com.belbelio.app.tts.data

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.tts.data.audio.FFmpegEncoder
import com.belbelio.app.tts.data.audio.TextToWavConverter
import com.belbelio.app.tts.data.repository.DocumentProcessorImpl
import com.belbelio.app.tts.data.repository.DocumentRepositoryImpl
import com.belbelio.app.tts.data.repository.FileSaverRepository
import com.belbelio.app.tts.domain.audio.TtsWavProgress
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import com.belbelio.app.tts.domain.repository.IDocumentProcessor
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.repository.IFileSaverRepository
import com.belbelio.app.tts.domain.usecase.GenerateMp3UseCase
import com.belbelio.app.tts.domain.usecase.SaveMp3UseCase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import mediastore.MediaStoreStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioExportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        stopKoin()
    }

    /** Collects on a worker while the main looper runs (the engine reports init there). */
    private fun <T> collect(flow: Flow<T>): List<T> = runBlocking {
        // Collection happens off the test thread. The engine's init report arrives on the main
        // looper, which advances only while this thread pumps it.
        val result = async(Dispatchers.Default) { flow.toList() }
        pumpMainLooperUntil { result.isCompleted }
        // await rethrows any exception the flow ended with.
        result.await()
    }

    @Test
    fun rendersTextToAWavFileThroughTheEngine() {
        val text = "Hello there. A second sentence follows."
        // The last event must be Success. A ClassCastException here means the conversion ended
        // some other way.
        val events = collect(TextToWavConverter().convertTextToWav(context, text, "greeting"))
        val success = events.last() as TtsWavProgress.Success
        val wav = success.wavFile.readBytes()
        // Reads standard little-endian WAV header fields: offset 24 holds the sample rate, 40 the
        // data chunk size, and 4 the RIFF size.
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(22050, header.getInt(24))
        // 60 ms of 22050 Hz 16-bit mono per character, in the data chunk and the RIFF size.
        assertEquals(text.length * 1323 * 2, header.getInt(40))
        // The RIFF size excludes its own 8-byte tag and length. For this 39-character text the
        // data chunk is 39 × 1323 × 2 = 103194 bytes.
        assertEquals(wav.size - 8, header.getInt(4))
        // Texts are nullable and trimmed, so surrounding spaces from splitting do not affect the
        // match.
        assertEquals(listOf("Hello there.", "A second sentence follows."), success.timingMetadata.sentences.map { it.text?.trim() })
        // The second sentence must start after time zero, which shows timings advance from
        // sentence to sentence.
        assertTrue(success.timingMetadata.sentences[1].startMs > 0)
    }

    @Test
    fun longTextIsSplitAtAParagraphBreakBeforeAWordBreak() {
        // With a limit of 9, the first 9 characters are "aa bb\n\ncc". The split falls after the
        // blank line, which stays with the first chunk, rather than at the space after "aa".
        assertEquals(listOf("aa bb\n\n", "cc dd"), TextToWavConverter().splitTextIntoChunks("aa bb\n\ncc dd", 9))
    }

    @Test
    fun mp3ExportEndsWithTheEncodersReportAndAFileIsSavedToDownloadsVoca() {
        // Registered before the Koin graph, so MediaStore inserts and queries from
        // FileSaverRepository reach MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val koin = startKoin {
            androidContext(context)
            modules(module {
                singleOf(::DocumentRepositoryImpl) { bind<IDocumentRepository>() }
                singleOf(::FileSaverRepository) { bind<IFileSaverRepository>() }
                single<IDocumentProcessor> {
                    DocumentProcessorImpl(androidContext(), androidContext().contentResolver, androidContext().cacheDir)
                }
            })
        }.koin
        val documents = koin.get<IDocumentRepository>()
        // The export reads its text from this repository, so the text must be loaded before the
        // use case runs.
        runBlocking { documents.processText("A short chapter to read aloud.") }

        // The last argument is resolved by type from the graph above.
        val export = GenerateMp3UseCase(documents, TextToWavConverter(), FFmpegEncoder(), koin.get())
        val events = collect(export(context, "chapter"))
        // Passing the whole event list as the message shows every stage if the check fails.
        assertTrue(events.toString(), events.any { it is Mp3GenerationProgress.InProgress && it.stage == "WAV generation complete." })
        // The flow is expected to pass the WAV stage and then end in an Error, rather than in
        // success.
        val error = events.last() as Mp3GenerationProgress.Error
        assertTrue(error.message, error.message.contains("MP3 export is unavailable in this build"))

        // Saving goes through FileSaverRepository into Downloads/Voca.
        val mp3 = File(context.cacheDir, "out.mp3").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val json = File(context.cacheDir, "out.json").apply { writeText("{\"sentences\":[]}") }
        val saved = collect(SaveMp3UseCase()(context, Uri.fromFile(mp3), Uri.fromFile(json), "chapter"))
        // If the last event is not Success, error() fails the test with the full list of events.
        val savedUri = (saved.last() as? FileSaveProgress.Success ?: error(saved.toString())).savedUri
        // Reading the saved URI through the content resolver must return the same four bytes that
        // were written.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), context.contentResolver.openInputStream(savedUri)!!.use { it.readBytes() })
        val files = koin.get<IFileSaverRepository>()
        runBlocking {
            // Looking the file up by name in the Voca folder returns the same URI. The same name
            // under another folder returns null.
            assertEquals(savedUri, files.getUriForFileInPublicDirectory(context, "chapter.mp3", "Voca"))
            assertTrue(files.fileExistsInPublicDirectory(context, "chapter.json"))
            assertEquals(null, files.getUriForFileInPublicDirectory(context, "chapter.mp3", "Other"))
        }
        // The source file in the cache is still there after saving.
        assertTrue(mp3.exists())
    }
}
