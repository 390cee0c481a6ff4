/*
 * Checks document loading under Robolectric. It covers plain text and Markdown through
 * ProcessDocumentUseCase, PDFs page by page into the repository and its cache, resuming at a
 * bookmarked page, and PDFProcessor's handling of broken and encrypted files. setUp starts a fresh
 * Koin graph for each test, holding the bookmark module plus the document definitions, and
 * tearDown stops it. Progress is watched by collecting progressFlow on a Default-dispatcher scope
 * that starts before processing and is cancelled after a short sleep.
 */
package com.belbelio.app.tts.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.tts.data.pdf.PDFProcessor
import com.belbelio.app.tts.data.repository.DocumentCacheRepositoryImpl
import com.belbelio.app.tts.data.repository.DocumentProcessorImpl
import com.belbelio.app.tts.data.repository.DocumentRepositoryImpl
import com.belbelio.app.tts.domain.model.DocumentType
import com.belbelio.app.tts.domain.model.ProcessingStatus
import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress
import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository
import com.belbelio.app.tts.domain.repository.IDocumentProcessor
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set in setUp from the test's Koin graph, so both are singletons of that one graph.
     */
    private lateinit var processor: IDocumentProcessor
    private lateinit var repository: IDocumentRepository

    @Before
    fun setUp() {
        // The document definitions as tts/di/TtsModule declares them.
        val koin = startKoin {
            androidContext(context)
            modules(bookmarkModule, module {
                singleOf(::DocumentRepositoryImpl) { bind<IDocumentRepository>() }
                single<IDocumentCacheRepository> { DocumentCacheRepositoryImpl(androidContext()) }
                single<IDocumentProcessor> {
                    DocumentProcessorImpl(androidContext(), androidContext().contentResolver, androidContext().cacheDir)
                }
            })
        }.koin
        processor = koin.get()
        repository = koin.get()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Three one-line pages with a two-entry outline whose page numbers start at 1. The PDF tests
     * check pages and outline against these values.
     */
    private fun pdf(name: String) = writeTestPdf(
        File(context.filesDir, name),
        listOf("Page one text.", "Page two text.", "Page three text."),
        listOf("Opening" to 1, "Ending" to 3),
    )

    @Test
    fun plainTextAndMarkdownOpenFromUriIntoPagesWithProgress() = runBlocking {
        // Synchronized because the collector appends on a Default thread while the test thread
        // reads.
        val progress = Collections.synchronizedList(mutableListOf<DocumentProcessingProgress>())
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch { processor.progressFlow.collect { progress.add(it) } }
        // Lets the collector subscribe before processing starts, so the early 0.1 update is
        // caught.
        Thread.sleep(100)
        val useCase = ProcessDocumentUseCase(processor, repository)
        val txt = File(context.filesDir, "notes.txt").apply { writeText("First line of notes.\nSecond line.") }
        val md = File(context.filesDir, "readme.md").apply { writeText("# Title\n\nSome *Markdown* body.") }

        val plain = useCase.processDocument(Uri.fromFile(txt).toString(), "text/plain")
        // The whole text file becomes one page, with its line break kept.
        assertEquals(listOf("First line of notes.\nSecond line."), plain.pages)
        assertEquals(plain.pages, repository.pages.value)
        val markdown = useCase.processDocument(Uri.fromFile(md).toString(), "text/markdown")
        // Markdown is typed as TXT, and its text is kept raw, markup included.
        assertEquals(DocumentType.TXT, markdown.fileType)
        // first waits for a non-empty value that begins with "#", which skips the empty value and
        // the earlier plain text.
        assertEquals("# Title\n\nSome *Markdown* body.", repository.fullText.first { it.isNotEmpty() && it.startsWith("#") })
        // Lets the last progress update reach the collector before the scope is cancelled.
        Thread.sleep(100)
        scope.cancel()
        assertTrue(progress.any { it.progress == 0.1f })
        // Progress ends at exactly 1.0 once a document is done.
        assertEquals(1.0f, progress.last().progress)
    }

    @Test
    fun pdfOpensFromUriPageByPageIntoTheCacheWithItsOutline() {
        val file = pdf("book.pdf")
        runBlocking { repository.loadDocument(Uri.fromFile(file)) }
        // loadDocument can return before extraction is done, so the looper is pumped until the
        // status reads COMPLETED.
        pumpMainLooperUntil { repository.processingStatus.value == ProcessingStatus.COMPLETED }
        assertEquals(listOf("Page one text.", "Page two text.", "Page three text."), repository.pages.value)
        // Page numbers start at 1, and a fresh load opens on page 1.
        assertEquals(1, repository.currentPageNumber.value)

        // The whole-document path relays the PDF reader's progress and maps the outline to pages.
        val progress = Collections.synchronizedList(mutableListOf<DocumentProcessingProgress>())
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch { processor.progressFlow.collect { progress.add(it) } }
        Thread.sleep(100)
        // On this whole-document path, all the text comes back as a single page.
        val content = runBlocking { processor.processDocument(file.absolutePath, null) }
        Thread.sleep(100)
        scope.cancel()
        assertTrue(content.pages.single().contains("Page two text."))
        // Each outline entry keeps its title and its 1-based page.
        assertEquals(listOf("Opening" to 1, "Ending" to 3), content.tableOfContents.map { it.title to it.pageNumber })
        // A value above 0.4 together with a total of 3 pages shows that per-page progress from the
        // PDF reader is passed on.
        assertTrue(progress.any { it.totalPages == 3 && it.progress > 0.4f })
    }

    @Test
    fun goesToAPageAndResumesAPdfAtItsSavedPageWithEarlierPagesFromTheCache() {
        val uri = Uri.fromFile(pdf("resume.pdf"))
        runBlocking { repository.loadDocument(uri) }
        pumpMainLooperUntil { repository.processingStatus.value == ProcessingStatus.COMPLETED }
        repository.goToPage(2)
        assertEquals(2, repository.currentPageNumber.value)

        // A PDF bookmark keeps the page; reopening goes straight there and extracts from it on.
        val handler = org.koin.core.context.GlobalContext.get().get<BookmarkHandler>()
        // The page number is what drives the reopen; sentenceIndex is saved alongside it.
        runBlocking { handler.savePdfBookmark(uri, sentenceIndex = 4, pageNumber = 3) }
        val saved = runBlocking { handler.getPdfBookmark(uri) }!!
        // The !! operators fail the test if the bookmark or its page number is missing.
        runBlocking { repository.loadDocumentAndGoToPage(uri, saved.pageNumber!!) }
        pumpMainLooperUntil { repository.processingStatus.value == ProcessingStatus.COMPLETED }
        assertEquals(3, repository.currentPageNumber.value)
        // Pages before the target stay as empty strings, so the list keeps all 3 positions and
        // indexes still match page numbers.
        assertEquals(listOf("", "", "Page three text."), repository.pages.value)

        // Page 1 was not extracted this time: going to it reads the document cache.
        repository.goToPage(1)
        // Page 1 is filled in asynchronously, so the looper is pumped until its text appears.
        pumpMainLooperUntil { repository.pages.value[0].isNotEmpty() }
        assertEquals("Page one text.", repository.pages.value[0])
    }

    @Test
    fun brokenOrPasswordLockedPdfGivesAnErrorDocumentAndARestrictedOneReads() = runBlocking {
        // Built directly, outside Koin, to call processPDF on its own.
        val pdfs = PDFProcessor(context, context.contentResolver, context.cacheDir)
        val broken = File(context.filesDir, "broken.pdf").apply { writeText("not a pdf") }
        // A file that cannot be parsed returns content with an error message and no pages, instead
        // of throwing.
        val content = pdfs.processPDF(Uri.fromFile(broken), "broken.pdf")
        assertTrue(content.errorMessage!!.startsWith("Failed to process PDF"))
        assertTrue(content.pages.isEmpty())
        // An owner password only restricts permissions; a user password is needed to open the file.
        fun protect(name: String, userPassword: String) = File(context.filesDir, name).also { file ->
            PDDocument.load(pdf("plain-$name")).use {
                // The owner password is "owner". The user password decides whether the file opens
                // without one.
                it.protect(StandardProtectionPolicy("owner", userPassword, AccessPermission()).apply { encryptionKeyLength = 128 })
                it.save(file)
            }
        }
        // With user password "user", the file cannot be read without it, so processing yields this
        // error.
        assertEquals("PDF is encrypted or password protected.", pdfs.processPDF(Uri.fromFile(protect("locked.pdf", "user")), "locked.pdf").errorMessage)
        // An empty user password opens the file, with only the owner's permission settings
        // applied, so its text is extracted.
        val restricted = pdfs.processPDF(Uri.fromFile(protect("restricted.pdf", "")), "restricted.pdf")
        assertEquals(null, restricted.errorMessage)
        assertTrue(restricted.pages.joinToString(" ").contains("Page two text."))
    }
}
