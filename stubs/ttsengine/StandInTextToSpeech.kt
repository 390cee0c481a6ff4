// Stand-in: the text-to-speech engine for the Robolectric host, which has none. Robolectric's own
// ShadowTextToSpeech never calls the OnInitListener and, for synthesizeToFile, writes the text itself
// rather than audio. This shadow takes its place for every android.speech.tts.TextToSpeech the app
// builds (TextToWavConverter, the playback service's renderer); it is named in
// src/test/resources/robolectric.properties (shadows=ttsengine.StandInTextToSpeech), so tests and the
// Robolectric start both use it.
// - Init: onInit(SUCCESS) is posted to the main looper, as a bound engine reports it, and runs once the
//   constructor has returned (TextToWavConverter builds the engine off the main thread); the listener is
//   not handed to the real constructor, whose engine lookup would report ERROR on this host.
// - getDefaultEngine(): names the engine as a phone does (Google's, the usual default), where this
//   host, with no engine installed, would answer null.
// - speak(): on the engine thread, onStart, onBeginSynthesis, onRangeStart for each word (with the audio
//   frame where it starts), then onDone. Its params are kept for ShadowTextToSpeech.getLastParams().
// - synthesizeToFile(File): the same callbacks, and the file gets a silent PCM WAV (22050 Hz, mono,
//   16-bit) of 60 ms per character of the text, written before onDone.
// - stop() and QUEUE_FLUSH drop utterances that have not started (onStop(id, false)); shutdown() ends
//   the engine thread.
package ttsengine

import android.content.Context
import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@Implements(TextToSpeech::class)
class StandInTextToSpeech : ShadowTextToSpeech() {

    private val engineThread: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "stand-in-tts").apply { isDaemon = true }
    }

    // stop() and QUEUE_FLUSH move to a new generation; queued work of an older one is dropped.
    private val generation = AtomicInteger()

    @Implementation
    override fun __constructor__(
        context: Context?,
        listener: TextToSpeech.OnInitListener?,
        engine: String?,
        packageName: String?,
        useFallback: Boolean,
    ) {
        // The real constructor still tries to reach an engine and, when that fails, reports ERROR to
        // the listener it is given; only this stand-in reports init, so it is given none.
        super.__constructor__(context, null, engine, packageName, useFallback)
        // A bound engine answers after the constructor has returned, also when another thread builds it.
        val building = Thread.currentThread()
        Handler(Looper.getMainLooper()).post {
            fun stillBuilding() = building.stackTrace.any { it.className == TextToSpeech::class.java.name && it.methodName == "<init>" }
            while (building !== Thread.currentThread() && stillBuilding()) Thread.sleep(1)
            if (!isShutdown) listener?.onInit(TextToSpeech.SUCCESS)
        }
    }

    @Implementation
    fun getDefaultEngine(): String = DEFAULT_ENGINE

    @Implementation
    override fun speak(text: CharSequence?, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        if (isShutdown || text == null) return TextToSpeech.ERROR
        if (queueMode == TextToSpeech.QUEUE_FLUSH) generation.incrementAndGet()
        ReflectionHelpers.setStaticField(ShadowTextToSpeech::class.java, "lastParams", params)
        enqueue(utteranceId, text.toString(), null)
        return TextToSpeech.SUCCESS
    }

    @Implementation
    @Suppress("DEPRECATION")
    override fun speak(text: String?, queueMode: Int, params: HashMap<String, String>?): Int =
        speak(text, queueMode, null, params?.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID))

    @Implementation
    override fun synthesizeToFile(text: CharSequence?, params: Bundle?, file: File?, utteranceId: String?): Int {
        if (isShutdown || text == null || file == null) return TextToSpeech.ERROR
        enqueue(utteranceId, text.toString(), file)
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun stop(): Int {
        generation.incrementAndGet()
        return super.stop()
    }

    @Implementation
    override fun shutdown() {
        generation.incrementAndGet()
        super.shutdown()
        engineThread.shutdown()
    }

    private fun enqueue(utteranceId: String?, text: String, file: File?) {
        val queuedIn = generation.get()
        engineThread.execute {
            val listener: UtteranceProgressListener? = utteranceProgressListener
            if (queuedIn != generation.get()) {
                listener?.onStop(utteranceId, false)
                return@execute
            }
            listener?.onStart(utteranceId)
            listener?.onBeginSynthesis(utteranceId, SAMPLE_RATE, AudioFormat.ENCODING_PCM_16BIT, 1)
            WORD.findAll(text).forEach { word ->
                listener?.onRangeStart(utteranceId, word.range.first, word.range.last + 1, word.range.first * FRAMES_PER_CHAR)
            }
            if (file != null) {
                try {
                    writeSilentWav(file, text.length * FRAMES_PER_CHAR)
                } catch (e: Exception) {
                    listener?.onError(utteranceId, TextToSpeech.ERROR_OUTPUT)
                    return@execute
                }
            }
            listener?.onDone(utteranceId)
        }
    }

    private fun writeSilentWav(file: File, frames: Int) {
        val dataBytes = frames * 2
        DataOutputStream(FileOutputStream(file).buffered()).use { out ->
            out.writeBytes("RIFF")
            out.writeIntLe(36 + dataBytes)
            out.writeBytes("WAVE")
            out.writeBytes("fmt ")
            out.writeIntLe(16)
            out.writeShortLe(1) // PCM
            out.writeShortLe(1) // mono
            out.writeIntLe(SAMPLE_RATE)
            out.writeIntLe(SAMPLE_RATE * 2) // byte rate
            out.writeShortLe(2) // block align
            out.writeShortLe(16) // bits per sample
            out.writeBytes("data")
            out.writeIntLe(dataBytes)
            out.write(ByteArray(dataBytes))
        }
    }

    private fun DataOutputStream.writeIntLe(value: Int) = writeInt(Integer.reverseBytes(value))

    private fun DataOutputStream.writeShortLe(value: Int) = writeShort(java.lang.Short.reverseBytes(value.toShort()).toInt())

    private companion object {
        const val DEFAULT_ENGINE = "com.google.android.tts"
        const val SAMPLE_RATE = 22050
        const val FRAMES_PER_CHAR = SAMPLE_RATE * 60 / 1000
        val WORD = Regex("\\S+")
    }
}
