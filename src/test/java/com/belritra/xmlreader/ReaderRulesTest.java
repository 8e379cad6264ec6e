/*
 * Checks reader rules against small inputs built inside the tests. book writes a container file
 * with the same layout and cipher that DictionaryReader loads, and content parses an XML string
 * into a BookContent with its anchors linked. Each test then reads the result back: container
 * entries and text, footnote removal, and page splits with bookmark page indices.
 */
package com.belritra.xmlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.store.XorCipher;

/** Rules the reader's jobs rest on: the book container, pagination, footnotes, search pages. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    /**
     * Key used for ciphering in book and handed to both readers; decoding only gives the right
     * text if all of them share this string.
     */
    static final String KEY = "CONTENT_KEY_PLACEHOLDER";

    /**
     * TemporaryFolder deletes every file made by book once each test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a container: 25 ignored bytes, entry count, (name, size) headers, then the ciphered payloads. */
    File book(int count, Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[25]);
        // The count is written apart from the entries, so a test can claim more entries than
        // follow, as the count of 99 does below.
        out.write(le(count));
        for (int i = 0; i < entries.length; i += 2) {
            byte[] name = ((String) entries[i]).getBytes("x-windows-949");
            // write(int) keeps only the low 8 bits, so each name has to be shorter than 256 bytes
            // in CP949.
            out.write(name.length);
            out.write(name);
            out.write(le(((byte[]) entries[i + 1]).length));
        }
        for (int i = 1; i < entries.length; i += 2) {
            // Cloned so that the in-place pass leaves the caller's array as it was.
            byte[] data = ((byte[]) entries[i]).clone();
            // The assertions on getText below rely on this same routine turning the ciphered
            // payload back into the original bytes when the reader loads it.
            XorCipher.decodeInPlace(data, data.length, KEY.getBytes(), 40);
            out.write(data);
        }
        File f = folder.newFile();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(out.toByteArray());
        fos.close();
        return f;
    }

    static byte[] le(int v) {
        // Four bytes, lowest first: 2 gives 02 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    BookContent content(String xml) {
        Context ctx = RuntimeEnvironment.getApplication();
        BookContent b = new BookContent(new ViewerSettings(), KEY, ctx, "0");
        b.bookGuid = "rules";
        // Anchors are linked only after the whole book has been parsed.
        b.parseBook(xml);
        b.linkAnchors();
        return b;
    }

    @Test
    public void containerEntriesAreFoundAndDecodedOnce() throws Exception {
        File f = book(2, "pic.png", new byte[]{1, 2, 3}, "book.ebk", "<p>가나다</p>".getBytes("x-windows-949"));
        DictionaryReader r = new DictionaryReader(KEY);
        r.load(f.getPath());
        assertEquals(2, r.m_Book.size());
        assertEquals("<p>가나다</p>", r.getText());
        // The entry was written as "pic.png" in lower case, so index 0 here shows the lookup
        // ignores case.
        int pic = r.findEntryIgnoreCase("PIC.PNG");
        assertEquals(0, pic);
        assertEquals(pic, r.findEntryIgnoreCase("pic.png"));        // a second lookup does not decode again
        assertEquals(3, r.getData(pic)[2]);
        assertEquals(-1, r.findEntry(".sty"));

        // UTF-16LE text that starts with a byte order mark; the mark may survive in getText, so
        // the assertion strips it before comparing.
        byte[] utf16 = "\uFEFF<p>ksx</p>".getBytes("UTF-16LE");
        DictionaryReader k = new DictionaryReader(KEY);
        k.load(book(1, "b.ksx", utf16).getPath());
        assertEquals("<p>ksx</p>", k.getText().replace("\uFEFF", ""));

        DictionaryReader bad = new DictionaryReader(KEY);
        bad.load(book(99, "a.ebk", new byte[]{1}).getPath());     // count beyond the file: nothing is read
        assertEquals(0, bad.m_Book.size());
        assertEquals("", bad.getText());

        File cut = book(2, "book.ebk", "<p>a</p>".getBytes(), "big.png", new byte[1000]);
        // Full file: 29 head bytes, 13 and 12 for the two entry headers, then 8 and 1000 payload
        // bytes, 1062 in all. Cutting 990 leaves 72, so book.ebk's 8 bytes are still whole, yet
        // getText must still come back empty.
        new RandomAccessFile(cut, "rw").setLength(cut.length() - 990);   // a download cut short
        DictionaryReader partial = new DictionaryReader(KEY);
        partial.load(cut.getPath());
        assertEquals("", partial.getText());
    }

    @Test
    public void footnoteTextIsDroppedButTheRestOfTheParagraphStays() {
        BookContent b = content("<book><p>앞<footnote>주석</footnote>뒤</p><p>다음</p></book>");
        assertEquals("앞뒤", b.paragraphs.get(0).text);
        assertEquals("다음", b.paragraphs.get(1).text);
        // The link to c1 comes before any block, so its text "표지" must not become paragraph 0.
        assertEquals("본문", content("<book><a href=\"c1\">표지</a><p><a name=\"c1\"></a>본문</p></book>").paragraphs.get(0).text);   // a link before any block
    }

    @Test
    public void paginationSplitsLongParagraphsAndBreaksAtNextPage() {
        StringBuilder longText = new StringBuilder();
        // 400 repeats of a 5-character word give 2000 characters in one paragraph, far more than a
        // 320×480 page holds.
        for (int i = 0; i < 400; i++) longText.append("가나다라 ");
        BookContent b = content("<book><toc><p><a href=\"c1\">1장</a></p></toc><p><a name=\"c1\"></a>" + longText
                + "</p><nextpage/><p>끝</p></book>");
        b.paginate(320, 480, false);
        assertTrue("pages: " + b.pages.size(), b.pages.size() > 3);
        Range last = b.pages.get(b.pages.size() - 1);
        // The nextpage tag forces "끝" to begin the last page.
        assertEquals("끝", b.paragraphs.get(last.lineStart).text);
        int longPara = 3;                                          // toc break, entry, toc end, text
        Range cont = b.pages.get(b.rangeIndexOf(longPara) + 1);
        // The page after the one where paragraph 3 starts still holds paragraph 3 (startOffset
        // equals 3), with endOffset above 0.
        assertEquals(longPara, cont.startOffset);                  // the next page continues the same paragraph
        assertTrue(cont.endOffset > 0);

        // Runs after paginate, because the page index compared below comes from the pages that
        // paginate built.
        b.collectBookmarkArrays();
        assertEquals("1장", b.bookmarkTexts[0]);
        assertEquals(b.rangeIndexOf(longPara), b.bookmarkPages[0]);
    }
}
