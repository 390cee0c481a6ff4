package com.belbelio.app.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.app.di.appModule
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.tts.di.ttsModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** MainActivity as the app starts it: NavigationRoot, the main screen and its transport bar. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var service: ServiceController<VocaPlaybackService>
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, VocaPlaybackService::class.java)
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(MediaSessionService.SERVICE_INTERFACE))
        }
        service = Robolectric.buildService(VocaPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
        )
        startKoin {
            androidContext(app)
            modules(appModule, ttsModule, bookmarkModule, module { single<CoroutineScope> { scope } })
        }
    }

    @After
    fun stop() {
        activity.pause().stop().destroy()
        stopKoin()
        scope.cancel()
        service.destroy()
    }

    private fun launch(intent: Intent? = null) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle { root() != null }
    }

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun root(): SemanticsNode? = findRoot(activity.get().window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode

    private fun findRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(): List<SemanticsNode> = buildList {
        fun walk(node: SemanticsNode) { add(node); node.children.forEach(::walk) }
        root()?.let(::walk)
    }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun described(label: String) =
        nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }

    /** Clicks the nearest clickable node at or above the one described as [label]. */
    private fun click(label: String) {
        var node = described(label) ?: error("no node described as $label in ${texts()}")
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent ?: error("$label is not clickable")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // One test: koin-compose caches the first Koin root scope in its composition-local default for
    // the whole Robolectric sandbox, so a second startKoin in this class would be read as closed.
    @Test
    fun sharedTextShowsWithTheBarWhichPlaysAndPausesItAndTheQueueRouteOpens() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "The river runs. The stones stay."))
        settle { texts().any { "The river runs." in it } }
        assertTrue(texts().toString(), texts().any { "The river runs." in it })
        assertTrue(described("Reading controls") != null)
        settle { PlaybackStateBus.tts.value.isSpeaking }
        click("Pause")
        settle { !PlaybackStateBus.tts.value.isSpeaking && described("Resume") != null }
        assertTrue("paused from the bar", !PlaybackStateBus.tts.value.isSpeaking)
        click("Resume")
        settle { PlaybackStateBus.tts.value.isSpeaking }
        assertTrue("resumed from the bar", PlaybackStateBus.tts.value.isSpeaking)

        click("Open playback queue")
        settle { "Playback queue" in texts() }
        assertTrue(texts().toString(), "Playback queue" in texts())
        assertTrue(texts().toString(), texts().isNotEmpty())
        click("Back")
        settle { described("Reading controls") != null }
        assertTrue(described("Reading controls") != null)
    }
}
