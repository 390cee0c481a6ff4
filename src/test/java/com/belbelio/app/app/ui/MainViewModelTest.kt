package com.belbelio.app.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.app.di.appModule
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.model.BookmarkType
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.tts.di.ttsModule
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** MainViewModel as Koin builds it, driven through onAction. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var vm: MainViewModel
    private val store = ViewModelStore()
    private lateinit var service: ServiceController<VocaPlaybackService>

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
            // The application scope lives on VocaApplication; the test host is a plain Application.
            modules(appModule, ttsModule, bookmarkModule, module { single<CoroutineScope> { scope } })
        }
        // Held in a store, as an activity holds it, so clearing the store ends its coroutines.
        vm = ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = GlobalContext.get().get<MainViewModel>() as T
        })[MainViewModel::class.java]
        settle { true }
    }

    @After
    fun stop() {
        store.clear()
        stopKoin()
        scope.cancel()
        service.destroy()
    }

    /** Runs the main looper (and lets background work finish) until [done] holds or 5 s pass. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun typeAndPlay(text: String) {
        vm.onAction(MainAction.UpdateInputText(text))
        vm.onAction(MainAction.SubmitInput)
        settle { vm.processingStatus.value == PdfProcessingStatus.COMPLETED }
    }

    @Test
    fun typedTextIsSubmittedAndPlayed() {
        typeAndPlay("The river runs. The stones stay.")
        assertEquals(PdfProcessingStatus.COMPLETED, vm.processingStatus.value)
        assertEquals("The river runs. The stones stay.", vm.fullDocumentText.value)
        assertEquals(ImportedContentKind.PLAIN_TEXT, vm.importedContentKind.value)
        settle { vm.sentenceTimings.value.size == 2 }
        assertEquals(listOf("The river runs.", "The stones stay."), vm.sentenceTimings.value.map { it.text.trim() })
    }

    @Test
    fun markdownInputIsProjectedForSpeech() {
        typeAndPlay("# Title\n\nSome *emphasis* here.\n\n- one\n- two\n")
        assertEquals(ImportedContentKind.MARKDOWN, vm.importedContentKind.value)
        assertTrue(vm.fullDocumentText.value, !vm.fullDocumentText.value.contains("*"))
    }

    @Test
    fun bookmarkIsSavedListedAndDeleted() {
        // The list is shared while someone collects it, as the screens do.
        val watcher = scope.launch(Dispatchers.Main.immediate) { vm.bookmarks.collect {} }
        typeAndPlay("First sentence here. Second sentence there.")
        vm.onAction(MainAction.SaveCurrentBookmark)
        settle { vm.bookmarks.value.isNotEmpty() && !vm.isLoadingBookmarks.value }
        val bookmark = vm.bookmarks.value.single()
        assertEquals(BookmarkType.TEXT, bookmark.type)
        vm.onAction(MainAction.DeleteBookmark(bookmark))
        settle { vm.bookmarks.value.isEmpty() }
        assertTrue(vm.bookmarks.value.isEmpty())
        watcher.cancel()
    }

    @Test
    fun clearingTheCacheReportsTheResult() {
        val messages = mutableListOf<String>()
        val collector = scope.launchCollect(vm, messages)
        vm.clearCache()
        settle { messages.isNotEmpty() }
        assertEquals("Document cache cleared. Current reading and queue items were kept.", messages.single())
        collector.cancel()
    }
}

private fun CoroutineScope.launchCollect(vm: MainViewModel, into: MutableList<String>) =
    launch(Dispatchers.Main.immediate) { vm.uiError.collect { into += it } }
