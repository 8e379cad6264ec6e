/*
 * Parses a book's XML text into an ordered list of ContentBlock paragraphs with link and anchor
 * markers. It then splits those paragraphs into page Ranges by laying them out with the current
 * ViewerSettings, and keeps per-book bookmarks in a SQLite table. The calls depend on each other.
 * linkAnchors fills each linking paragraph's imageIndex from parsed paragraphs. paginate builds
 * pages and then reloads bookmarks through findRangeIndex. collectBookmarkArrays maps resolved
 * link targets to pages with rangeIndexOf. Ranges address content by paragraph index plus a line
 * index, and stored bookmarks use a paragraph plus a character position, so bookmark page numbers
 * are recomputed after every pagination.
 */
package com.belritra.xmlreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;

import com.belritra.appclub.ApplicationClass;
import com.belritra.xmlreader.ContentBlock.Line;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookContent {	
	public DictionaryReader book;
	
	public String bookGuid;
	
	/**
	 * Each bookmarkTexts entry pairs with the bookmarkPages entry at the same index;
	 * collectBookmarkArrays rebuilds both from paragraphs whose links were resolved.
	 */
	public String bookmarkTexts[];
	public int bookmarkPages[];
	/**
	 * loadBookmarks fills bookmarkPreviews and bookmarkPositions together, one entry per stored
	 * row ordered by paragraph; positions are indexes into pages.
	 */
	public String bookmarkPreviews[];
	public int bookmarkPositions[];
	
	/**
	 * A paragraph's position in this list is the index used by every Range, Marker and bookmark
	 * row.
	 */
	public ArrayList<ContentBlock> paragraphs;
	public ArrayList<TocEntry> columns;
	public ArrayList<Bounds> sections;
	/**
	 * Each Range covers paragraphs startOffset through lineStart, starting at line endOffset of
	 * the first one. lineEnd holds the last line on the page, -1 when the page ends after a whole
	 * paragraph, or -2 for a break at an underlined paragraph.
	 */
	public ArrayList<Range> pages;
	
	/**
	 * Markers come from the name and href attributes of a tags; their index is the last paragraph
	 * added when the tag was met, or -1 before any paragraph.
	 */
	public ArrayList<Marker> anchors;
	public ArrayList<Marker> links;
	
	/**
	 * Receives all text, style and image data from the parser; tags such as b, font and EtcObject
	 * write into it directly.
	 */
	public ContentBlock currentParagraph;
	
	public String pendingText;
	
	public boolean loaded;
	public boolean ready;
	
	ViewerSettings settings;
	
	public boolean twoPage;
	
	private final ApplicationClass app;
	BookmarkDatabase database;
	
	BookContent(ViewerSettings settings, String fileName, Context ctx, String isTwoColumn)
	{
		app = (ApplicationClass) ctx.getApplicationContext();
		
		book = new DictionaryReader(fileName);
		this.settings = settings;
		
		pendingText = "";
		loaded = false;
		ready = false;

		database = new BookmarkDatabase(ctx);
		// Only "1", in any case, turns on two-page mode.
		twoPage = (isTwoColumn.compareToIgnoreCase("1") == 0);
	}

	/**
	 * Maps a paragraph index and character position to a page index. -1 means the last page, and
	 * other indexes are clamped into the paragraph list. The first page spanning the paragraph
	 * wins, with two exceptions. If the paragraph starts that page at a line beginning after pos,
	 * the search goes on. If the paragraph ends the page and the next page continues it from a
	 * line beginning at or before pos, the search moves to that next page. If nothing matches, 0
	 * is returned.
	 */
	private int findRangeIndex(int para, int pos) {
		int find = 0;

		if (para == -1)
			return pages.size() - 1;
		else {
			if (para >= paragraphs.size())
				para = paragraphs.size() - 1;
			if (para < 0)
				para = 0;
			
			for (int i = 0; i < pages.size(); i++) {
				Range r = pages.get(i);
				find = i;
				
				if((r.startOffset <= para) && (para <= r.lineStart)) {
					ContentBlock p = paragraphs.get(r.startOffset);
					
					if (r.startOffset == para) {
						// When the paragraph has no line at endOffset, the page matches regardless
						// of pos.
						if (p.lines.size() <= r.endOffset || p.lines.get(r.endOffset).startIndex <= pos)
							return find;
					} else if (r.lineStart == para && i < (pages.size() - 1)) {
						Range r2 = pages.get(i + 1);
						
						if ((r2.startOffset == para) && (paragraphs.get(r2.startOffset).lines.get(r2.endOffset).startIndex <= pos)) {
							continue;
						}else {
							find = i;
							return find;
						}
					} else {
						find = i;
						return find;
					}
				}
			}
		}

		return 0;
	}

	private boolean isEmptyParagraph(ContentBlock p) {
		return ((p.text.length() <= 0) && !p.isImage());
	}

	/**
	 * A range counts as blank when every paragraph from startOffset to lineStart has no text and
	 * no image; paginate uses this to drop a trailing empty page.
	 */
	private boolean isRangeBlank(Range r) {
		boolean empty = true;
		
		for (int i = r.startOffset; i <= r.lineStart; i++) {
			ContentBlock p = paragraphs.get(i);
			if (!isEmptyParagraph(p)) {
				empty = false;
				break;
			}
		}
		
		return empty;
	}

	/**
	 * Adds or removes the bookmark for a page range, keyed by the book id, the page's first
	 * paragraph and the character offset of that page's first line (0 when the paragraph has no
	 * such line). A matching row is deleted. Otherwise a row is inserted with a summary of up to
	 * 10 characters from that offset: text of length 25 with chpos 12 gives characters 12 to 21,
	 * and length 20 gives 12 to 19. bookmarkPositions is not updated here.
	 */
	public void toggleBookmark(String fileName, int range) {
		String sql;
		
		Range r = pages.get(range);
		ContentBlock p = paragraphs.get(r.startOffset);
		
		int chpos = ((p.lines.size() > r.endOffset) ? p.lines.get(r.endOffset).startIndex : 0);
		
		int count;
		
		sql = "Select count(*) from bookmark WHERE bookguid = ? and para="+r.startOffset+" and chpos= " + chpos;

		SQLiteDatabase sdb = database.getWritableDatabase();
		Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(fileName) });
		
		if (cursor.moveToNext())
			count = cursor.getInt(0);
		else
			count = 0;
		
		cursor.close();
		
		if (count == 0) // bookmark 추가
		{
			String summary = "";

			if (p.text.length() > 0) 
			{
				if (p.text.length() > (chpos + 10)) 
				{
					summary = p.text.substring(chpos, chpos + 10);					
				}
				else 
				{
					summary = p.text.substring(chpos);
				}
			}
			
			ContentValues values = new ContentValues();
			  
			values.put("bookguid", fileName);
			values.put("para", r.startOffset);
			values.put("chpos", chpos);
			values.put("summary", summary);
			  
			sdb.insert("bookmark", null, values);
		} 
		else // bookmark 삭제
		{
			sdb.execSQL("Delete from bookmark WHERE bookguid = ? and para="+r.startOffset+" and chpos= " + chpos,
					new Object[] { String.valueOf(fileName) });
		}
		
		// Closed after each toggle; the next getWritableDatabase call reopens it.
		database.close();
	}

	/**
	 * Rebuilds pages for a page of the given size, less twice the margin in width and twice the
	 * padding in height. In onePageOnly mode no layout happens: each image paragraph not flagged
	 * underlined gets its own single-paragraph range, and no trailing range is added. Otherwise
	 * paragraphs are laid out in order while hCur tracks the height used in the open range r. That
	 * range is closed and added whenever a paragraph or one of its lines would overflow hMax.
	 * Bookmarks are reloaded at the end because their page numbers depend on the new ranges.
	 */
	public void paginate(int pageWidth, int pageHeight, boolean onePageOnly) {
		Range r = new Range();
		
		int hCur = 0;
		int wMax = pageWidth - (Dimens.margin * 2);
		int hMax = pageHeight - (Dimens.padding * 2);
		
		pages = new ArrayList<Range>();
		columns = new ArrayList<TocEntry>();
		sections = new ArrayList<Bounds>();
		
		// build an array of page breaks
		for(int i=0; i<paragraphs.size(); i++) 
		{
			ContentBlock p = paragraphs.get(i);
			
			if(onePageOnly) 
			{
				// If the paragraph is a image, while splitting the book in to page split at point 			 
				// where the image has been started,
				if((!p.underlined) && p.isImage() ) 
				{			
					r = new Range();
					r.startOffset = i;
					r.endOffset = 0;
					r.lineStart = i;
					r.lineEnd = -1;
					pages.add(r);
				}
			}
			else 
			{
				// Old lines are cleared before layout; underlined paragraphs are not laid out, so
				// their list stays empty and they add no height.
				p.lines = new ArrayList<Line>();
				
				if(p.underlined) 
				{
					// An underlined paragraph forces a break only when hCur is at least 20, so a
					// break right at the top of a page adds no near-empty page; otherwise it is
					// skipped.
					if (hCur >= 20)
					{
						if (r.startOffset == -1)
							r.startOffset = i;
						
						// An empty break paragraph ends the closing page and the next page starts
						// after it; a titled one is pushed to the next page so its text opens it.
						if (p.text.length() == 0) 
						{	
							r.lineStart = i;
							r.lineEnd = -2;
							pages.add(r);
							r = new Range();
							r.startOffset = i + 1;
						} 
						else 
						{
							r.lineStart = i - 1;
							r.lineEnd = -2;
							pages.add(r);
							r = new Range();
							r.startOffset = i;
						}
						
						r.endOffset = 0;
						hCur = 0;
					}
				} 
				else 
				{
					Typeface tf;
					
					// The font face setting picks the typeface: the first name gives the platform
					// default, the second the app's Myeongjo faces, and anything else the Gothic
					// faces, in bold when the paragraph style is bold.
					if (settings.fontFace.equalsIgnoreCase("단말기글꼴")) {
						tf = (p.style.bold) ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD) : Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
					} else if (settings.fontFace.equalsIgnoreCase("나눔명조")) {
						tf = (p.style.bold) ? app.getNanumMyeongjoBold() : app.getNanumMyeongjo();
					} else {
						tf = (p.style.bold) ? app.getNanumGothicBold() : app.getNanumGothic();
					}
					
					p.layout(tf, book, wMax, hMax, settings.fontSize, settings.lineBetween, settings.fontUnity, settings.fontFace);
										
					if((hCur + p.height) <= hMax) 
					{
						hCur += p.height;
					}
					else
					{
						// Index of the last line that fits in the height still free on this page;
						// -1 is treated as no line fitting.
						int lastLine = p.lastFittingLine(0, hMax - hCur, settings.lineBetween);

						if (lastLine != -1) {
							int firstLine = lastLine + 1;
							int h = 0;
							
							while (lastLine > -1) {
								if ((p.lineCount() - 1) > lastLine) {
									firstLine = lastLine + 1;
									
									r.lineStart = i;
									r.lineEnd = lastLine;
									
									pages.add(r);

									r = new Range();
									r.startOffset = i;
									r.endOffset = firstLine;
									
									hCur = 0;
									lastLine = p.lastFittingLine(firstLine, hMax, settings.lineBetween);
								} else {
									// Once the last line fits, the tail from firstLine is
									// measured. If it does not fit in what is left and some page
									// already exists, the open range is closed at the previous
									// paragraph and a new one starts after lastLine.
									h = p.heightBetween(firstLine, lastLine, settings.lineBetween);
									
									if ((hCur + h) <= hMax) {
										hCur += h;
										break;
									} else {
										if (pages.size() > 0) {
											r.lineStart = i - 1;
											r.lineEnd = -1;
											pages.add(r);

											r = new Range();
											r.startOffset = i;
											r.endOffset = lastLine + 1;
											
											hCur = h;
										}
										break;
									}
								}
							}
						} else {
							r.lineStart = i - 1;
							r.lineEnd = -1;
							pages.add(r);
							
							r = new Range();
							r.startOffset = i;
							r.endOffset = 0;
							int h = p.height;
							
							// A paragraph taller than a whole page is split into full-page ranges,
							// and hCur ends as the height of its last part.
							if (hMax < h) {
								lastLine = p.lastFittingLine(0, hMax, settings.lineBetween);
								int firstLine = lastLine + 1;
								
								while (lastLine > -1) {
									if ((p.lineCount() - 1) > lastLine) {
										firstLine = lastLine + 1;
										
										r.lineStart = i;
										r.lineEnd = lastLine;
										
										pages.add(r);

										r = new Range();
										r.startOffset = i;
										r.endOffset = firstLine;

										lastLine = p.lastFittingLine(firstLine, hMax, settings.lineBetween);
										hCur = 0;
									} else {
										hCur = p.heightBetween(firstLine, lastLine, settings.lineBetween);
										break;
									}
								}
							} else {
								hCur = h;
							}
						}
					}
				}
			}
		}

		// The open range is closed at the last paragraph and kept only if it holds something
		// visible.
		if (!onePageOnly) {
			r.lineStart = paragraphs.size() - 1;
			r.lineEnd = -1;
			if (!isRangeBlank(r)) 
			{
				pages.add(r);
			}
		}
		
		// Bookmarks are looked up under bookGuid, so it needs to hold the book id before
		// pagination.
		loadBookmarks(bookGuid);
	}

	/**
	 * Finds the page holding a paragraph: -1 gives the last page and 0 the first. Other values are
	 * clamped and matched against each range's startOffset to lineStart span, with the first match
	 * winning; 0 is returned when no range spans it.
	 */
	public int rangeIndexOf(int contentIndex) {
		if (contentIndex == -1)
			return pages.size() - 1;
		else if (contentIndex == 0)
			return 0;
		else {
			if (contentIndex >= paragraphs.size())
				contentIndex = paragraphs.size() - 1;
			
			if (contentIndex < 0)
				contentIndex = 0;
			
			for (int i = 0; i < pages.size(); i++) {
				Range r = pages.get(i);
				
				if((r.startOffset <= contentIndex) && (contentIndex <= r.lineStart))
					return i;
			}
		}
		
		return 0;
	}

	/**
	 * True when the page index appears among the loaded bookmark pages; false before loadBookmarks
	 * has run.
	 */
	public boolean hasBookmark(int index) 
	{
		if (bookmarkPositions == null)
			return false;
		
		for(int i=0; i<bookmarkPositions.length; i++)
			if (bookmarkPositions[i] == index)
				return true;

		return false;
	}

	/**
	 * Reads every bookmark row for the book ordered by paragraph, maps each to its current page
	 * with findRangeIndex, and stores its summary with an ellipsis appended. A separate count
	 * query sizes the arrays, so both are empty when the book has no rows. Columns are read by
	 * position: 2 as paragraph, 3 as character offset and 4 as summary. pages must already exist.
	 */
	public void loadBookmarks(String fileName) 
	{
		String sql;
		int count;
		
		sql = "Select count(*) from bookmark WHERE bookguid = ?";

		SQLiteDatabase sdb = database.getWritableDatabase();
		Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(fileName) });
		
		if (cursor.moveToNext())
			count = cursor.getInt(0);
		else
			count = 0;

		cursor.close();
		
		bookmarkPositions = new int[count];
		bookmarkPreviews = new String[count];
		
		if (count != 0) {
			Cursor c = sdb.rawQuery("SELECT * FROM bookmark WHERE bookguid = ? ORDER BY para",
					new String[] { String.valueOf(fileName) });
			int i = 0;
			
			while (c.moveToNext()) {
				int para = c.getInt(2);
				int cpos = c.getInt(3);
				
				bookmarkPositions[i] = findRangeIndex(para, cpos);
				bookmarkPreviews[i] = c.getString(4) + "...";
				i++;
			}
			
			c.close();
		}
		
		database.close();
	}

	/**
	 * Builds bookmarkTexts and bookmarkPages from bold paragraphs (those made inside a toc) whose
	 * imageIndex linkAnchors has set. Both passes use the same test, so the counting pass sizes
	 * the arrays exactly. Scanning stops at the first other paragraph once as many entries exist
	 * as there are anchors or links. Each page is the range holding the target paragraph, via
	 * rangeIndexOf, so paginate and linkAnchors must run first.
	 */
	public void collectBookmarkArrays() {
		int count = 0;
		
		for (int i = 0; i < paragraphs.size(); i++) {
			ContentBlock p = paragraphs.get(i);

			if (p.bold && p.imageIndex != -1) {
				count++;
			} else {
				if ((count == anchors.size()) || (count == links.size())) {
					break;
				}
			}
		}

		bookmarkTexts = new String[count];
		bookmarkPages = new int[count];
		
		count = 0;
		
		for (int i = 0; i < paragraphs.size(); i++) {		
			ContentBlock p = paragraphs.get(i);
			
			if (p.bold && p.imageIndex != -1) {
				bookmarkPages[count] = rangeIndexOf(p.imageIndex);
				bookmarkTexts[count] = p.text;
				count++;
			} else {
				if ((count == anchors.size()) || (count == links.size())) {
					break;
				}
			}
		}
	}

	/**
	 * Parses the XML text with a pull parser, rebuilding paragraphs, anchors and links from
	 * scratch. Block tags (p, note, part, chapter, nextpage, toc, cover) each append a new
	 * ContentBlock and make it current. part, chapter, nextpage and toc blocks are underlined,
	 * which paginate treats as page breaks. Inline tags and text change the current block. Any
	 * exception, such as a non-numeric text-indent or size, stops parsing and is only printed,
	 * leaving the paragraphs built so far.
	 */
	public void parseBook(String text) 
	{
		int embedImgCount = 0;
		int footnote_level = 0;
		
		boolean boldTocText = false;
		
        try 
        {
        	paragraphs = new ArrayList<ContentBlock>();
        	anchors = new ArrayList<Marker>();
        	links = new ArrayList<Marker>();
        	
        	currentParagraph = null;
        	
           	XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();    
    		parser.setInput(new StringReader(text));
    		
    		int eventType = parser.getEventType();
    		
    		// Name of the most recent start tag, compared against end tags below.
    		String tagName = "";

    		while(eventType != XmlPullParser.END_DOCUMENT)
    		{ 
    			if(eventType == XmlPullParser.START_TAG) 
    			{
    				tagName = parser.getName();

    				if ((tagName.compareToIgnoreCase("p") == 0) || (tagName.compareToIgnoreCase("note") == 0)) 
    				{
    					// paragraph
    					currentParagraph = new ContentBlock();
    					currentParagraph.bold = boldTocText;
    					// width holds the paragraph's index in the list.
    					currentParagraph.width = paragraphs.size();

    					int count = parser.getAttributeCount();
    					
    					for (int i = 0; i < count; i++) {
    						String attribute = parser.getAttributeName(i);
    						String value = parser.getAttributeValue(i);

    						// Attribute scanning stops at the first empty name or value, so later
    						// attributes are ignored.
    						if ((attribute.length() == 0) || (value.length() == 0))
    							break;
    						
    						if (attribute.compareToIgnoreCase("align") == 0)
    							currentParagraph.align = value;
    						else if (attribute.compareToIgnoreCase("text-indent") == 0) {
    							currentParagraph.indent = Integer.parseInt(value);
    						}
    						
    						// An indent of 0 becomes 1 once any attribute is seen.
    						if (currentParagraph.indent == 0)
    							currentParagraph.indent = 1;
    					}
    					
    					paragraphs.add(currentParagraph);
    				} 
    				else if ((tagName.compareToIgnoreCase("part") == 0) || (tagName.compareToIgnoreCase("chapter") == 0)) 
    				{
    					currentParagraph = new ContentBlock();
    					currentParagraph.bold = boldTocText;
    					currentParagraph.width = paragraphs.size();
    					currentParagraph.underlined = true;
    					
    					paragraphs.add(currentParagraph);
    				}
    				else if (tagName.compareToIgnoreCase("nextpage") == 0) 
    				{
    					// nextpage carries over font family, size, color and bold from the current
    					// block, or uses these defaults when there is none.
    					String fontFamily = "굴림";
    					int fontSize = PrefKeys.defaultTitleSize;
    					String color = "#000000";
    					boolean bold = false;

    					if (currentParagraph != null) 
    					{
    						fontFamily = currentParagraph.style.fontFamily;
    						fontSize = currentParagraph.style.fontSize;
    						bold = currentParagraph.style.bold;
    						color = currentParagraph.style.color;
    					}
    					
    					currentParagraph = new ContentBlock();
    					
    					currentParagraph.style.fontFamily = fontFamily;
    					currentParagraph.style.fontSize = fontSize;
    					currentParagraph.style.bold = bold;
    					currentParagraph.style.color = color;
    					currentParagraph.bold = boldTocText;
    					currentParagraph.width = paragraphs.size();
    					currentParagraph.underlined = true;
    					
    					paragraphs.add(currentParagraph);
    				} 
    				else if (tagName.compareToIgnoreCase("a") == 0) 
    				{
    					int count = parser.getAttributeCount();

    					for (int i = 0; i < count; i++) 
    					{
    						String attribute = parser.getAttributeName(i);
    						String value = parser.getAttributeValue(i);
    						
    						if ((attribute.length() == 0) || (value.length() == 0))
    							break;
    							
    						if (attribute.compareToIgnoreCase("href") == 0)
    						{
    							
    							Marker l = new Marker();
    								
    							l.text = value;
    							// The marker points at the last paragraph added so far, or -1 when
    							// none exists yet.
    							l.index = paragraphs.size() - 1;
    							
    							links.add(l);
    						} 
    						else if (attribute.compareToIgnoreCase("name") == 0) 
    						{
    							Marker l = new Marker();
    							
    							l.text = value;
    							l.index = paragraphs.size() - 1;
    							
    							anchors.add(l);	
    						}
    					}
    				}     				
    				else if (tagName.compareToIgnoreCase("b") == 0)
    				{
    					currentParagraph.style.bold = true;
    				} 
    				else if (tagName.compareToIgnoreCase("footnote") == 0) 
    				{
    					// Text is dropped inside a footnote; footnote_level is cleared by the
    					// footnote end tag or by a p end tag handled below.
    					footnote_level = 1;
    				} 
    				else if (tagName.compareToIgnoreCase("font") == 0) 
    				{
    					int count = parser.getAttributeCount();
    					
    					for (int i = 0; i < count; i++) 
    					{
    						String attribute = parser.getAttributeName(i);
    						String value = parser.getAttributeValue(i);
    						
    						if ((attribute.length() == 0) || (value.length() == 0))
    							break;
    						
    						if (attribute.compareToIgnoreCase("face") == 0)
    						{
    							// A setting of "Auto" keeps the book's face or color, and any
    							// other setting replaces it; fontUnity replaces every size with
    							// the default title size.
    							if (settings.fontFace.compareToIgnoreCase("Auto") == 0)
    								currentParagraph.style.fontFamily = value;
    							else
    								currentParagraph.style.fontFamily = settings.fontFace;
    						} 
    						else if (attribute.compareToIgnoreCase("size") == 0) 
    						{
    							if (settings.fontUnity)
    								currentParagraph.style.fontSize = PrefKeys.defaultTitleSize;
    							else
    								currentParagraph.style.fontSize = Integer.parseInt(value);
    						} 
    						else if (attribute.compareToIgnoreCase("color") == 0) 
    						{
    							if (settings.fontColor.compareToIgnoreCase("Auto") == 0)
    								currentParagraph.style.color = value;
    							else
    								currentParagraph.style.color = settings.fontColor;
    						}
    					}
    				}
    				else if (tagName.compareToIgnoreCase("toc") == 0) // 목차
    				{
    					currentParagraph = new ContentBlock();
    					currentParagraph.width = paragraphs.size();
    					currentParagraph.bold = true;
    					currentParagraph.underlined = true;    					
    					
    					// Blocks created until the toc end tag inherit bold, which marks them as
    					// table-of-contents entries for collectBookmarkArrays.
    					boldTocText = true;
    					
    					paragraphs.add(currentParagraph);
    				} 
    				else if (tagName.compareToIgnoreCase("cover") == 0) // 표지
    				{
    					currentParagraph = new ContentBlock();
    					currentParagraph.width = paragraphs.size();
    					currentParagraph.bold = boldTocText;
    					
    					paragraphs.add(currentParagraph);    					
    				} 
    				else if (tagName.compareToIgnoreCase("EtcObject") == 0) 
    				{
    					// EtcObject tags take image paths from book.strings in order of
    					// appearance: the nth tag gets entry n-1.
    					currentParagraph.imagePath = book.strings[embedImgCount];
    					embedImgCount++;
    				}
    				
    				else if ((tagName.compareToIgnoreCase("img") == 0) || (tagName.compareToIgnoreCase("coverimg") == 0)) 
    				{
    					int count = parser.getAttributeCount();

    					for (int i = 0; i < count; i++) 
    					{
    						String attribute = parser.getAttributeName(i);
    						String value = parser.getAttributeValue(i);

    						if (attribute.compareToIgnoreCase("src") == 0) 
    						{
    							currentParagraph.imagePath = value;
    						}
    					}
    					
    					// When isImage reports true, a new block is started so later text does not
    					// join the image block.
    					if(currentParagraph.isImage()) 
    					{ 							
    						currentParagraph = new ContentBlock();
    						currentParagraph.width = paragraphs.size();
    						currentParagraph.bold = boldTocText;
    						
    						paragraphs.add(currentParagraph);
    					}
    				}
    			} 
    			else if (eventType == XmlPullParser.TEXT) 
    			{
    				// Text that is just a newline is skipped; other text has newlines and tabs
    				// turned into spaces before it is appended.
    				if (parser.getText().compareToIgnoreCase("\n") != 0) 
    				{
    					if(currentParagraph != null) 
    					{
    						if (footnote_level == 0) 
    						{
    							String text2 = parser.getText().replaceAll("\n", " ");

    							currentParagraph.text = currentParagraph.text + text2.replaceAll("\t", " ");
    						}
    					}
    				}
    			}
    			else if (eventType == XmlPullParser.END_TAG) 
    			{
    				String ename = parser.getName();
    				
    				if (ename.compareToIgnoreCase("toc") == 0) 
    				{
    					// Closing a toc adds an underlined, non-bold block, so a page break can
    					// follow the table of contents, and turns off bold for later blocks.
    					currentParagraph = new ContentBlock();
    					currentParagraph.bold = false;
    					currentParagraph.width = paragraphs.size();
    					currentParagraph.underlined = true;
    					
    					paragraphs.add(currentParagraph);
    					
    					boldTocText = false;
    				} 
    				
    				if (ename.compareToIgnoreCase("footnote") == 0)
    					footnote_level = 0;

    				// The paragraph handling below runs only when the end tag differs from the last
    				// start tag name.
    				if (ename.compareToIgnoreCase(tagName) == 0)
    					tagName = "";
    				else {
    					if (ename.compareToIgnoreCase("p") == 0) {
    						// A paragraph holding both an image and text is split. A new
    						// image-only block is inserted ahead of it at the paragraph's recorded
    						// index, and the original keeps only the text, with width set to the
    						// new list size. Later indexes shift by one.
    						if (currentParagraph.isImage() && (currentParagraph.text.length() > 0)) {
								ContentBlock p = new ContentBlock();
								
								p.imagePath = currentParagraph.imagePath;
								p.bold = currentParagraph.bold;
								p.width = currentParagraph.width;
								
								paragraphs.add(currentParagraph.width, p);
								
								currentParagraph.width = paragraphs.size();
								currentParagraph.imagePath = "";
    						}
    						footnote_level = 0;
    					}
    				}
    			}
    			
    			eventType = parser.next(); 
    		}
        } 
        catch (Exception e) 
        {      
            e.printStackTrace();
        }
	}
	
	/**
	 * For every link with a paragraph index, each anchor with the same name (ignoring case) sets
	 * that paragraph's imageIndex to the anchor's paragraph. When several anchors match, the last
	 * one wins. Links made before any paragraph (index -1) are skipped.
	 */
	public void linkAnchors()
	{	
		// resolve anchored links.			
		for (int i = 0; i < links.size(); i++)
		{
			Marker l = links.get(i);
			
			for (int ia = 0; ia < anchors.size(); ia++)
			{
				Marker a = anchors.get(ia);
				
				if (l.text.compareToIgnoreCase(a.text) == 0 && l.index >= 0)
				{
					ContentBlock p = paragraphs.get(l.index);
					p.imageIndex = a.index;
				}
			}
		}
	}
}
