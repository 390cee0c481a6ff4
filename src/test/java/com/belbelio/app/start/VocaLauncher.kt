/*
 * Launches the real app inside Robolectric and captures its screen. First it registers
 * MediaStoreStandIn under the MediaStore authority. Next it routes bindService for the playback
 * component to a binder from a VocaPlaybackService built here, before MainActivity is set up, so
 * that any bind the app makes while starting finds it. It then builds MainActivity from an
 * environment-shaped intent and steps the main looper, printing each new sentence PlaybackStateBus
 * reports. Finally it draws the decor view into a bitmap and writes it out as a PNG.
 */
package com.belbelio.app.start

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.app.MainActivity
import com.belbelio.app.app.VocaApplication
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.service.VocaPlaybackService
import mediastore.MediaStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command's host (tools/start): does what a phone does for the app and nothing more.
 * Robolectric brings up the manifest's Application (VocaApplication), binds the playback service
 * when the app asks for it, opens MainActivity with the intent given on the command line
 * (VOCA_TEXT, VOCA_URL or VOCA_FILE, set by tools/start), runs the main looper, and saves the window as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = VocaApplication::class, qualifiers = "w411dp-h891dp-xhdpi")
class VocaLauncher {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val component = ComponentName(app, VocaPlaybackService::class.java)
        // Without this filter, a service query for MediaSessionService.SERVICE_INTERFACE would not
        // list VocaPlaybackService.
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(MediaSessionService.SERVICE_INTERFACE))
        // The service is created only once; its onBind result is what every later bind to this
        // component receives.
        val service = Robolectric.buildService(VocaPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
        )

        val intent = Intent(app, MainActivity::class.java)
        // An empty variable counts as unset. The three are applied in order, so when several are
        // set the later ones replace the action and data, while VOCA_TEXT's extra stays on the
        // intent.
        System.getenv("VOCA_TEXT")?.takeIf { it.isNotEmpty() }?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        System.getenv("VOCA_URL")?.takeIf { it.isNotEmpty() }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getenv("VOCA_FILE")?.takeIf { it.isNotEmpty() }?.let {
            // absoluteFile turns a path relative to the working directory into a full file URI.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val looper = shadowOf(Looper.getMainLooper())
        // Starts below any valid index, so sentence 0 is printed the first time it is reported.
        var spoken = -1
        // VOCA_SECONDS defaults to 5, and each pass advances 10 ms of looper time: 5 gives 500
        // passes. A value that is not an integer throws NumberFormatException.
        repeat((System.getenv("VOCA_SECONDS") ?: "5").toInt() * 100) {
            looper.idleFor(Duration.ofMillis(10))
            // Gives other threads real time to run between looper steps.
            Thread.sleep(2)
            val tts = PlaybackStateBus.tts.value
            // Prints only when the index changes, numbered from 1. getOrNull/orEmpty print an
            // empty quote if the index is past the list.
            if (tts.isSpeaking && tts.currentSpokenSentenceIndex != spoken) {
                spoken = tts.currentSpokenSentenceIndex
                println("Voca: speaking sentence ${spoken + 1}: \"${tts.spokenSentences.getOrNull(spoken).orEmpty()}\"")
            }
        }

        val view = activity.window.decorView
        // createBitmap throws if the decor view still has zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getenv("VOCA_PNG") ?: "target/voca-start.png").absoluteFile
        // Creates the default target folder, or any folder named in VOCA_PNG, if it is missing.
        out.parentFile?.mkdirs()
        // The quality argument has no effect for lossless PNG.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Voca: window saved to $out")
    }
}
