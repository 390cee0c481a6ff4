/*
 * Exercises three import helpers on small literal inputs. SoftWrapRepair joins lines broken inside
 * prose. PageFurniture removes a repeated header and page numbers from a list of page texts.
 * FeedParser turns RSS XML into a feed with a title and entries.
 */
package com.belbelio.app.domain

import com.belbelio.app.domain.importing.PageFurniture
import com.belbelio.app.domain.importing.SoftWrapRepair
import com.belbelio.app.domain.reader.FeedParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportingTest {
    @Test
    fun softWrapsInProseAreJoinedButListItemsKeepTheirLines() {
        // The hyphen at the line end is removed and the next line joined, giving "international";
        // lines starting with "- " stay on lines of their own.
        val text = SoftWrapRepair.unwrap("The quick brown fox jumps over the inter-\nnational dog.\n- one\n- two")
        assertTrue(text, text.startsWith("The quick brown fox jumps over the international dog."))
        assertTrue(text, text.contains("\n- one\n- two"))
    }

    @Test
    fun runningHeadersAndPageNumbersLeaveThePageEdgesOnly() {
        // Every page starts with the same header line and ends with "Page n". Page 2 also repeats
        // the header text in its middle, and that copy must survive, because only the first and
        // last lines are taken off.
        val pages = (1..4).map { "The Long Road\nBody of page $it.\nMore body here.\nPage $it" }.toMutableList()
        pages[1] = "The Long Road\nBody of page 2.\nThe Long Road\nThe road went on.\nMore body here.\nPage 2"
        val stripped = PageFurniture.strip(pages)
        assertEquals("Body of page 1.\nMore body here.", stripped[0])
        assertEquals("Body of page 2.\nThe Long Road\nThe road went on.\nMore body here.", stripped[1])
    }

    @Test
    fun rssFeedItemsBecomeEntries() {
        val feed = FeedParser.parse(
            """<rss><channel><title>News</title><item><title>First</title><link>https://example.org/1</link>
               <description>Hello</description></item></channel></rss>""",
            "https://example.org/feed.xml",
        )
        assertEquals("News", feed.title)
        assertEquals(listOf("First"), feed.entries.map { it.title })
    }
}
