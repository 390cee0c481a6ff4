/*
 * Runs BookmarkHandler from a real Koin graph built with bookmarkModule on the Robolectric
 * application context. Bookmarks of all three types go through save, list, lookup by source,
 * update, delete and clear, and a blank title must be refused. Each test calls startKoin itself
 * and tearDown calls stopKoin. Without that, the next test's startKoin would find a graph already
 * started.
 */
package com.belbelio.app.domain

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.domain.model.BookmarkType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun savesListsUpdatesDeletesAndClearsBookmarks() = runBlocking {
        // The handler comes from the started graph, so the module's wiring is exercised along with
        // the handler.
        val handler = startKoin { androidContext(context); modules(bookmarkModule) }.koin.get<BookmarkHandler>()
        val pdf = Uri.parse("file:///sdcard/book.pdf")
        assertTrue(handler.savePdfBookmark(pdf, sentenceIndex = 7, pageNumber = 2).isSuccess)
        // saveTextBookmark returns the stored bookmark; its id is used later to load the saved
        // text and to delete it.
        val text = handler.saveTextBookmark("Pasted text to keep.", "Pasted", sentenceIndex = 1).getOrThrow()
        handler.saveWebBookmark("https://example.org/a", "Article", sentenceIndex = 3).getOrThrow()

        val listed = handler.getAllBookmarks().first()
        assertEquals(setOf(BookmarkType.PDF, BookmarkType.TEXT, BookmarkType.WEB), listed.map { it.type }.toSet())
        assertEquals(2, handler.getPdfBookmark(pdf)!!.pageNumber)
        assertEquals("Pasted text to keep.", handler.loadText(text.id))

        // The copy keeps the listed bookmark's id and gets a newer updatedAt. saving it must
        // change the note that lookup by URL returns.
        val updated = listed.first { it.type == BookmarkType.WEB }.copy(note = "read later", updatedAt = System.currentTimeMillis() + 1)
        handler.saveBookmark(updated).getOrThrow()
        assertEquals("read later", handler.getWebBookmark("https://example.org/a")!!.note)

        // Deleting the text bookmark leaves two of the three and also drops its stored text, so
        // loadText then returns null.
        handler.deleteBookmark(text.id).getOrThrow()
        assertEquals(2, handler.getAllBookmarks().first().size)
        assertEquals(null, handler.loadText(text.id))

        handler.clearAllBookmarks().getOrThrow()
        assertTrue(handler.getAllBookmarks().first().isEmpty())
    }

    @Test
    fun aBookmarkWithABlankTitleIsRefused() = runBlocking {
        val handler = startKoin { androidContext(context); modules(bookmarkModule) }.koin.get<BookmarkHandler>()
        // A title of only spaces counts as blank: the save reports failure and the list stays
        // empty.
        assertTrue(handler.saveTextBookmark("Some text.", "  ", sentenceIndex = 0).isFailure)
        assertTrue(handler.getAllBookmarks().first().isEmpty())
    }
}
