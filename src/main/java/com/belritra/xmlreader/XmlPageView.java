/*
 * Renders one page, or a spread of two consecutive pages, of a paginated book onto the view's
 * canvas, and turns taps and horizontal swipes into page moves. The host activity supplies the
 * book through setBook and the page through setPosition, which triggers a redraw. onDraw walks the
 * page's range of paragraphs and lines, drawing scaled images, styled text, justified spacing and
 * highlight boxes, and shifts the second page of a spread right by one screen width. onTouchEvent
 * computes a new index from the shared pageIndex field, columns and the book's twoPage flag, then
 * hands it with an end-of-book flag to the activity's showPage; a tap in the middle zone toggles
 * the menu instead.
 */
package com.belritra.xmlreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.store.AppUtils;
import com.belritra.appclub.ApplicationClass;

public class XmlPageView extends View {
	/**
	 * Host activity, cast from the constructor's context; it receives showPage and toggleMenu
	 * calls from touch handling and serves as the toast context.
	 */
	xmlBookMain activity;
	/**
	 * Current page index, shared by drawing and touch handling; with a two-page spread it is the
	 * index of the left-drawn page.
	 */
	int pageIndex = 0;
	/**
	 * Position of the last ACTION_DOWN, kept until the matching ACTION_UP so the gesture can be
	 * measured.
	 */
	float touchDownX;
	float touchDownY;
	Paint paint;
	BookContent book;
	/**
	 * When set, image blocks are skipped while drawing and add no vertical space.
	 */
	public boolean imagesDisabled;
	/**
	 * Layout mode: 1 draws two pages side by side and pages by two; any other value draws one page
	 * and pages by one.
	 */
	int columns;
	private final ApplicationClass app;

	/**
	 * The context must be an xmlBookMain and its application context an ApplicationClass;
	 * otherwise the casts throw ClassCastException.
	 */
	public XmlPageView(Context context) {
		super(context);
		activity = (xmlBookMain) context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		book = null;
		touchDownX = 0.0F;
		touchDownY = 0.0F;
		app = (ApplicationClass)context.getApplicationContext();
		AppUtils.logDebug("Reader", "MIN_DISTANCE = 30.0");
	}

	/**
	 * Only stores the content; nothing is redrawn until setPosition or another invalidate.
	 */
	public void setBook(BookContent content) {
		book = content;
	}

	/**
	 * Stores the page and layout mode, then invalidate schedules onDraw so the new page appears.
	 */
	public void setPosition(int position, int columns) {
		pageIndex = position;
		this.columns = columns;
		invalidate();
	}

	// 화면 그리기
	@Override
	public void onDraw(Canvas canvas) {
		// A local copy keeps the whole draw working on one book reference, even if setBook
		// replaces the field meanwhile.
		BookContent book = this.book;
		if (book == null) {
			canvas.drawColor(Color.WHITE);
			return;
		}

		canvas.drawColor(Color.parseColor(book.settings.backColor));
        // The text area is the screen minus the side margins and the top and bottom padding;
        // images and justified lines are fitted to it.
        int textWidth = Dimens.screenWidth - Dimens.margin * 2;
        int textHeight = Dimens.screenHeight - Dimens.padding * 2;
        // columns == 1 asks for two pages side by side, the second drawn one screen width to the
        // right.
        int pageCount = (columns == 1) ? 2 : 1;

        // With no pages only the background is painted.
        if (book.pages.size() < 1) return;

        // A past-the-end index is pulled back to the last page, or for a spread to the last
        // even-indexed start: 5 pages give 5 % 2 + 5 - 2 = 4, and 6 pages give 0 + 6 - 2 = 4.
        int pageIndex = (this.pageIndex < 1) ? 0 : this.pageIndex;
        if (pageIndex >= book.pages.size()) {
            pageIndex = (pageCount > 1)
                    ? book.pages.size() % 2 + book.pages.size() - 2
                    : book.pages.size() - 1;
        }

        if (pageIndex < 1) pageIndex = 0;
        // A spread whose right-hand page would not exist shrinks to one page: with 5 pages and
        // index 4, 4 + 1 >= 5, so only page 4 is drawn.
        if (pageCount > 1 && (pageIndex + 1) >= book.pages.size()) {
            pageCount = 1;
        }

        // Each pass draws one page, restarting offsetY at the top padding.
        for (int page = 0; page < pageCount; page++) {
            // Page 0 keeps the base index and page 1 adds one, so a spread shows two consecutive
            // pages.
            pageIndex += page;

            // Drawing starts below the top padding
            int offsetY = Dimens.padding;

            if (this.book == null) continue;
            if (book.ready) break;
            if (book.pages.size() == 0) break;
            if (this.pageIndex > book.pages.size() - 1) {
                this.pageIndex = book.pages.size() - 1;
            }

            // A page range spans paragraphs startOffset through lineStart inclusive; endOffset is
            // the first line in the first paragraph and lineEnd the last line in the last
            // paragraph.
            Range pageRange = book.pages.get(pageIndex);
            // A startOffset of -1 marks a page with no content, so nothing is drawn for it.
            if (pageRange.startOffset == -1) break;

            // Paragraph loop
            for (int paraIndex = pageRange.startOffset; paraIndex <= pageRange.lineStart; paraIndex++) {
                // The block is read by index from book.paragraphs, so every index in the page
                // range must be valid there.
                ContentBlock block = book.paragraphs.get(paraIndex);

                // Image block
                if (block.isImage()) {
                    if (imagesDisabled) {
                        continue;
                    }

                    // The image path is looked up case-insensitively in the entries of book.book;
                    // -1 means no entry, and the block is skipped without taking space.
                    int imageIndex = book.book.findEntryIgnoreCase(block.imagePath);
                    if (imageIndex == -1) {
                        continue;
                    }

                    // BitmapFactory returns null for bytes it cannot decode, and such blocks are
                    // skipped like missing ones.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            book.book.getData(imageIndex),
                            0,
                            book.book.getSize(imageIndex));
                    if (bitmap == null) {
                        continue;
                    }
                    int bmpHeight = bitmap.getHeight();
                    int bmpWidth = bitmap.getWidth();

                    // Scale image
                    if (bmpWidth > textWidth) {
                        // Wider images shrink to the text width, keeping their aspect ratio: a
                        // 1200x800 bitmap in a 600-pixel text width becomes 600x400.
                        float scale = (float) textWidth / bmpWidth;
                        bmpHeight = (int) (bitmap.getHeight() * scale);
                        bmpWidth = (int) (bitmap.getWidth() * scale);
                    }
                    // Images under 20 pixels tall are doubled in both dimensions, so a 40x10 image
                    // is drawn at 80x20.
                    if (bmpHeight < 20) {
                        bmpHeight *= 2;
                        bmpWidth *= 2;
                    }
                    // After the earlier steps, an image taller than the text area is scaled down
                    // again to fit its height.
                    if (bmpHeight > textHeight) {
                        float scale = (float) textHeight / bmpHeight;
                        bmpHeight = (int) (bmpHeight * scale);
                        bmpWidth = (int) (bmpWidth * scale);
                    }

                    // The source is the whole bitmap; drawBitmap scales it into the destination
                    // rectangle, which carries the computed size.
                    Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // Horizontal centering on the screen: a 600-pixel-wide image on a 1000-pixel
                    // screen starts at x = 200.
                    int imageX = (Dimens.screenWidth - bmpWidth) / 2;

                    // A page holding a single block centers it vertically
                    if (pageRange.startOffset == pageRange.lineStart) {
                        offsetY = (Dimens.screenHeight - bmpHeight) / 2;
                    }

                    Rect destRect;
                    // The right-hand page of a spread draws at the same position shifted by one
                    // screen width.
                    if (columns == 1 && page == 1) {
                        if (pageIndex == 0) {
                            destRect = new Rect(imageX + Dimens.screenWidth,
                                    offsetY,
                                    imageX + Dimens.screenWidth + bmpWidth,
                                    offsetY + bmpHeight);
                        } else {
                            destRect = new Rect(imageX + Dimens.screenWidth,
                                    offsetY,
                                    imageX + Dimens.screenWidth + bmpWidth,
                                    offsetY + bmpHeight);
                        }
                    } else if (pageIndex == 0) {
                        // On page 0 in portrait orientation the image fills the whole screen width
                        // and the height plus padding, ignoring the scaled size; in landscape it
                        // is centered both ways at its scaled size.
                        if (Dimens.screenWidth < Dimens.screenHeight) {
                            destRect = new Rect(0,
                                    0,
                                    Dimens.screenWidth,
                                    Dimens.screenHeight + Dimens.padding);
                        } else {
                            destRect = new Rect(imageX,
                                    (Dimens.screenHeight - bmpHeight) / 2,
                                    imageX + bmpWidth,
                                    (Dimens.screenHeight - bmpHeight) / 2 + bmpHeight);
                        }
                    } else {
                        // Other pages place the image at the running offsetY, centered
                        // horizontally.
                        destRect = new Rect(imageX,
                                offsetY,
                                imageX + bmpWidth,
                                offsetY + bmpHeight);
                    }

                    canvas.drawBitmap(bitmap, srcRect, destRect, paint);
                    // The next block starts below the image plus the configured line spacing.
                    offsetY += bmpHeight + book.settings.lineBetween;
                    continue;
                }


                // Apply text style properties
                int textColor = Color.parseColor(block.style.color);
                if (book.settings.fontColor.compareToIgnoreCase("auto") != 0) {
                    textColor = Color.parseColor(book.settings.fontColor);
                }
                paint.setColor(textColor);

                // With fontUnity every block uses the default title size; the fontSize setting
                // applies either way.
                if (book.settings.fontUnity) {
                    paint.setTextSize(PrefKeys.defaultTitleSize + book.settings.fontSize);
                } else {
                    paint.setTextSize(block.style.fontSize + book.settings.fontSize);
                }

                // One named face selects the platform default typeface, a second selects one pair
                // of typefaces from the application object, and any other value falls back to a
                // third pair; the block's bold flag picks the bold member of the pair.
                if (book.settings.fontFace.equalsIgnoreCase("단말기글꼴")) {
                    if (block.style.bold) {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    } else {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                    }
                } else if (book.settings.fontFace.equalsIgnoreCase("나눔명조")) {
                    if (block.style.bold) {
                        paint.setTypeface(app.getNanumMyeongjoBold());
                    } else {
                        paint.setTypeface(app.getNanumMyeongjo());
                    }
                } else {
                    if (block.style.bold) {
                        paint.setTypeface(app.getNanumGothicBold());
                    } else {
                        paint.setTypeface(app.getNanumGothic());
                    }
                }

                // Line loop
                int lineStart = (pageRange.startOffset == paraIndex && pageRange.endOffset > 0)
                        ? pageRange.endOffset : 0;
                for (int lineIndex = lineStart; lineIndex < block.lines.size(); lineIndex++) {
                    // The baseline moves down by the font's recommended line spacing before the
                    // line is drawn, so offsetY is the baseline of the current line.
                    offsetY += paint.getFontMetricsInt(null);
                    ContentBlock.Line line = block.lines.get(lineIndex);
                    int textPos = line.startIndex;

                    // Only non-empty text is laid out; an empty paragraph adds spacing and ends
                    // its line loop.
                    if (block.text.length() > 0) {
                        int indentOffset = 0;
                        int spaceOffset = 0;
                        int startX = 0;

                        // Check first char for space
                        if (" ".compareToIgnoreCase(block.text.substring(textPos, textPos + 1)) == 0) {
                            // A leading space on a line is not drawn; spaceOffset records it so
                            // highlight character counts still line up with the line's start
                            // index.
                            spaceOffset = 1;
                            ++textPos;
                        }

                        // Horizontal alignment
                        if (block.align.compareToIgnoreCase("right") == 0) {
                            // line.x is used as the line's width: right alignment ends the text at
                            // the right margin, so a 500-wide line on a 1000-pixel screen with
                            // margin 50 starts at 450.
                            startX = Dimens.screenWidth - Dimens.margin - line.x;
                        } else if (block.align.compareToIgnoreCase("center") == 0) {
                            // Centering takes half the leftover width without adding the left
                            // margin: (1000 - 100 - 500) / 2 = 200 for the same line.
                            startX = (Dimens.screenWidth - Dimens.margin * 2 - line.x) / 2;
                        } else {
                            startX = Dimens.margin;

                            // Indent first line
                            if (lineIndex == 0) {
                                // The first line is indented by a whole number of full-width
                                // character widths: a measured 24.3 rounds up to 25, and an indent
                                // of 2 gives 50 pixels.
                                indentOffset = (int) Math.ceil(paint.measureText("가")) * block.indent;
                                startX += indentOffset;
                            }

                            // align 2 and 3 replace the left start with the right or centered
                            // position, dropping the indent; any other mode keeps it.
                            if (book.settings.align == 2) {
                                startX = Dimens.screenWidth - Dimens.margin - line.x;
                            } else if (book.settings.align == 3) {
                                startX = (Dimens.screenWidth - Dimens.margin * 2 - line.x) / 2;
                            }
                        }

                        // Highlight selected text
                        if (book.loaded) {
                            // The paint colour is saved here and restored after the highlight
                            // boxes, so the text is drawn in its own colour over them.
                            int originalColor = paint.getColor();
                            for (int hIndex = 0; hIndex < book.sections.size(); hIndex++) {
                                // A section matches this line when top equals the paragraph index
                                // and right the line index; bottom is the character offset within
                                // the line where the highlight begins.
                                Bounds sec = book.sections.get(hIndex);
                                if (sec.top != paraIndex || sec.right != lineIndex) {
                                    continue; // Not on this line
                                }

                                // Both edges start at the line's left position; the first loop
                                // advances myeX over the characters before the highlight, not
                                // counting the skipped leading space.
                                float mybX = startX;
                                float myeX = startX;
                                for (int jj = 0; jj < sec.bottom - spaceOffset; jj++) {
                                    myeX += paint.measureText(block.text.substring(textPos + jj, textPos + jj + 1));
                                }
                                // JazaIndex is the highlight's first character in the block text;
                                // the highlight runs for pendingText.length() characters.
                                int JazaIndex = line.startIndex + sec.bottom;

                                // Justified alignment
                                if (book.settings.align == 0) {
                                    // For justified lines other than the last, the box edges must
                                    // include the same extra spacing per character that the text
                                    // drawing adds, so blankWidth is computed the same way as
                                    // below.
                                    if (lineIndex != block.lines.size() - 1) {
                                        ContentBlock.Line nxtLine = block.lines.get(lineIndex + 1);
                                        int nxtChars = nxtLine.startIndex - textPos;
                                        // A trailing space before the next line's start is dropped
                                        // from both the measured text and the character count.
                                        String last = block.text.substring(nxtLine.startIndex - 1,
                                                nxtLine.startIndex);

                                        int lastChar = nxtLine.startIndex;
                                        if (last.compareToIgnoreCase(" ") == 0) {
                                            --lastChar;
                                            --nxtChars;
                                        }

                                        float blankWidth = (float) (textWidth
                                                - paint.measureText(block.text.substring(textPos, lastChar))
                                                - indentOffset) / (nxtChars + 1);

                                        for (int jj = 0; jj < sec.bottom - spaceOffset; jj++) {
                                            mybX += paint.measureText(block.text.substring(textPos + jj, textPos + jj + 1)) + blankWidth;
                                        }
                                        myeX = mybX;
                                        for (int jj = 0; jj < book.pendingText.length(); jj++) {
                                            // The highlight stops at the line's last drawn
                                            // character, so a run longer than the line does not
                                            // extend the box into the next line.
                                            if (JazaIndex + jj >= lastChar) {
                                                break;
                                            }
                                            myeX += paint.measureText(block.text.substring(JazaIndex + jj, JazaIndex + jj + 1)) + blankWidth;
                                        }
                                    } else {
                                        // The paragraph's last line is not justified, so the box
                                        // uses plain character widths starting where the character
                                        // loop ended.
                                        mybX = myeX;
                                        for (int jj = 0; jj < book.pendingText.length(); jj++) {
                                            myeX += paint.measureText(block.text.substring(JazaIndex + jj, JazaIndex + jj + 1));
                                        }
                                    }
                                } else {
                                    mybX = myeX;
                                    for (int jj = 0; jj < book.pendingText.length(); jj++) {
                                        myeX += paint.measureText(block.text.substring(JazaIndex + jj, JazaIndex + jj + 1));
                                    }
                                }

                                // Boxes are filled in opaque cyan and drawn before the text, so
                                // the text remains visible on top.
                                paint.setColor(Color.parseColor("#ff00ffff"));
                                // On the right-hand page of a spread the box is shifted one screen
                                // width, with its top and bottom given in the opposite order.
                                if (columns == 1 && page == 1) {
                                    canvas.drawRect(mybX + Dimens.screenWidth,
                                            offsetY + 5,
                                            myeX + Dimens.screenWidth,
                                            offsetY + 5 - line.height,
                                            paint);
                                } else {
                                    canvas.drawRect(mybX,
                                            offsetY + 5 - line.height,
                                            myeX,
                                            offsetY + 5,
                                            paint);
                                }

                            }
                            paint.setColor(originalColor);
                        }

                        // Draw text line
                        float drawX = startX;
                        // The paragraph's last line has no following line to bound it, so the rest
                        // of the text is drawn in one call and never justified.
                        if (lineIndex == block.lines.size() - 1) {
                            // last line
                            if (columns == 1 && page == 1) {
                                canvas.drawText(block.text.substring(textPos),
                                        startX + Dimens.screenWidth,
                                        offsetY,
                                        paint);
                            } else {
                                canvas.drawText(block.text.substring(textPos), drawX, offsetY, paint);
                            }

                        } else {
                            // The next line's start index marks where this line's text ends.
                            ContentBlock.Line nxtLine = block.lines.get(lineIndex + 1);
                            // Justified alignment
                            if (book.settings.align == 0) {
                                // Justified lines are drawn only when the next line starts after
                                // this one; otherwise this line draws nothing.
                                if (nxtLine.startIndex > line.startIndex) {
                                    int numChar = nxtLine.startIndex - textPos;
                                    String last = block.text.substring(nxtLine.startIndex - 1, nxtLine.startIndex);

                                    int lastChar = nxtLine.startIndex;
                                    if (last.compareToIgnoreCase(" ") == 0) {
                                        --lastChar;
                                        --numChar;
                                    }

                                    // The free width is spread evenly after each character: a text
                                    // width of 600, measured text of 560, no indent and 9
                                    // characters give 40 / 10 = 4 extra pixels per character.
                                    float blankWidth = (float) (textWidth - paint.measureText(block.text.substring(textPos, lastChar)) - indentOffset) / (numChar + 1);

                                    if (columns == 1 && page == 1) {
                                        drawX += Dimens.screenWidth;
                                    }
                                    // Characters are drawn one at a time so each can be followed
                                    // by the extra blankWidth.
                                    while (textPos < lastChar) {
                                        String ch = block.text.substring(textPos, textPos + 1);
                                        canvas.drawText(ch, drawX, offsetY, paint);
                                        drawX += paint.measureText(ch) + blankWidth;
                                        ++textPos;
                                    }
                                }
                            } else {
                                // Left, right or centered alignment
                                if (columns == 1 && page == 1) {
                                    // Left, right and centered lines draw the text range from the
                                    // current position up to the next line's start in a single
                                    // call.
                                    canvas.drawText(block.text, textPos, nxtLine.startIndex, startX + Dimens.screenWidth, offsetY, paint);
                                } else {
                                    canvas.drawText(block.text, textPos, nxtLine.startIndex, startX, offsetY, paint);
                                }
                            }
                        }
                    } else {
                        // Empty paragraph: continue with the next one
                        offsetY += book.settings.lineBetween;
                        // Breaking here skips the spacing at the end of the loop, so an empty
                        // paragraph adds lineBetween once after its font line height.
                        break;
                    }
                    // Each drawn line adds the configured line spacing below it.
                    offsetY += book.settings.lineBetween;
                    // The page ends at line lineEnd of paragraph lineStart, so later lines of that
                    // paragraph are left for the next page.
                    if (pageRange.lineStart == paraIndex && pageRange.lineEnd == lineIndex) {
                        break;
                    }
                }
            }
        }
    }

	// Swipe Motion
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class still sees every event before the gesture handling below.
        super.onTouchEvent(event);
        // Any exception during handling, such as an index beyond the page list, ends the call with
        // false and leaves pageIndex as it was at that point.
        try {
            // Action 0 is ACTION_DOWN; returning true keeps this view receiving the rest of the
            // gesture, including the ACTION_UP handled below.
            if (event.getAction() == 0) {
                this.touchDownX = event.getX();
                this.touchDownY = event.getY();
                return true;
            }

            if (event.getAction() == 1) {
                // Only horizontal travel decides tap versus swipe: more than 30 pixels either way
                // counts as a swipe, whatever the vertical movement.
                final float max_swip_distance = 30.0f;
                final float x = event.getX();
                final float y = event.getY();

                boolean swipe_left = ((this.touchDownX - x) > max_swip_distance);
                boolean swipe_right = ((x - this.touchDownX) > max_swip_distance);

                AppUtils.logDebug("Reader", "--Move : "
                        + (swipe_left ? "Y" : "N") + " / "
                        + (swipe_right ? "Y" : "N") + " / ( "
                        + ((this.touchDownX - x)) + ":"
                        + max_swip_distance + " )");

                // A release within 30 pixels of the touch-down point is a tap, handled by
                // horizontal zones.
                if (!swipe_left && !swipe_right) {
                    // Screen tap
                    if (columns == 1) {
                        // In spread mode the left zone ends at two thirds of one screen width,
                        // computed with integer division: a 1000-pixel screen gives (1000 / 3) * 2
                        // = 666.
                        if (x < (Dimens.screenWidth / 3) * 2) {
                            boolean atEnd = false;
                            // With twoPage set, this zone moves forward by two: with 7 pages,
                            // index 4 becomes 6 and index 5 becomes 7 then 6, and reaching the
                            // last index sets atEnd.
                            if (book.twoPage) {
                                // Move forward two pages
                                if (pageIndex < book.pages.size() - 1) {
                                    pageIndex += 2;
                                }

                                // Don't move past the last page
                                if (pageIndex > book.pages.size() - 1) {
                                    --pageIndex;
                                }

                                if (pageIndex == book.pages.size() - 1) {
                                    atEnd = true;
                                }
                            } else {
                                // Without twoPage it moves back by two; on page 0 a toast is shown
                                // and the index is kept, and index 1 becomes -1 then 0.
                                if (pageIndex == 0) {
                                    Toast.makeText(
                                            activity,
                                            "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    return true;
                                } else if (pageIndex > 0) {
                                    // Page to previous page
                                    pageIndex -= 2;
                                }

                                if (pageIndex < 0) {
                                    // Don't move before first page of book
                                    ++pageIndex;
                                }
                            }
                            activity.showPage(pageIndex, atEnd);
                            return true;
                        }
                        // The right zone starts at screenWidth * 2 / 3 * 2 evaluated left to
                        // right, which is 1332 for a 1000-pixel screen.
                        if (x > Dimens.screenWidth * 2 / 3 * 2) {
                            boolean atEnd = false;
                            if (book.twoPage) {
                                if (pageIndex == 0) {
                                    Toast.makeText(
                                            activity,
                                            "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    return true;
                                } else if (pageIndex > 0) {
                                    // Page to previous page
                                    pageIndex -= 2;
                                }

                                if (pageIndex < 0) {
                                    // Don't move before first page of book
                                    ++pageIndex;
                                }
                            } else {
                                // Move forward two pages
                                if (pageIndex >= book.pages.size() - 2) {
                                    atEnd = true;
                                } else {
                                    pageIndex += 2;
                                }

                                // Don't move past the last page pair
                                if (pageIndex > book.pages.size() - 2) {
                                    // Pages an even number
                                    if (book.pages.size() % 2 == 0) {
                                        pageIndex = book.pages.size() - 2;
                                    } else {
                                        pageIndex = book.pages.size() - 1;
                                    }
                                }
                            }
                            // The new index and the end flag are passed to the activity, which
                            // decides what to show.
                            activity.showPage(pageIndex, atEnd);
                            return true;
                        }
                    } else {
                        // In single-page mode the tap zones are the outer thirds of the screen,
                        // and each move is by one page.
                        if (x < Dimens.screenWidth / 3) {
                            boolean atEnd = false;
                            if (book.twoPage) {
                                // With twoPage set, the left third moves forward and flags atEnd
                                // instead of passing the last page.
                                if (pageIndex >= book.pages.size() - 1) {
                                    atEnd = true;
                                } else {
                                    // Page to next page
                                    ++pageIndex;
                                }
                            } else {
                                if (pageIndex == 0) {
                                    Toast.makeText(
                                            activity,
                                            "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    return true;
                                } else if (pageIndex > 0) {
                                    // Page to previous page
                                    --pageIndex;
                                }
                            }
                            activity.showPage(pageIndex, atEnd);
                            return true;
                        }
                        // The right third mirrors the left: backward with twoPage set, forward
                        // otherwise, each by one page.
                        if (x > Dimens.screenWidth * 2 / 3) {
                            boolean atEnd = false;
                            if (book.twoPage) {
                                if (pageIndex == 0) {
                                    Toast.makeText(
                                            activity,
                                            "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    return true;
                                } else if (pageIndex > 0) {
                                    // Page to previous page
                                    --pageIndex;
                                }
                            } else if (pageIndex >= book.pages.size() - 1) {
                                atEnd = true;
                            } else {
                                // Page to next page
                                ++pageIndex;
                            }
                            activity.showPage(pageIndex, atEnd);
                            return true;
                        }
                    }

                    // A tap outside both side zones toggles the menu and reports the event as not
                    // consumed.
                    activity.toggleMenu();
                    return false;
                }

                // A swipe counts only when horizontal travel exceeds vertical travel; other
                // releases fall through to return false.
                float tDistance1 = Math.abs(this.touchDownX - x);
                float tDistance2 = Math.abs(this.touchDownY - y);

                // Swipe right
                if (columns == 1 && this.touchDownX < x && tDistance1 > tDistance2) {
                    // In spread mode a rightward swipe uses the same rules as the left tap zone:
                    // forward by two with twoPage set, back by two otherwise.
                    boolean atEnd = false;
                    if (book.twoPage) {
                        // Move forward two pages
                        if (pageIndex < book.pages.size() - 1) {
                            pageIndex += 2;
                        }

                        // Don't move past the last page
                        if (pageIndex > book.pages.size() - 1) {
                            --pageIndex;
                        }

                        if (pageIndex == book.pages.size() - 1) {
                            atEnd = true;
                        }
                    } else {
                        if (pageIndex == 0) {
                            Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.",
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        } else if (pageIndex > 0) {
                            // Page to previous page
                            pageIndex -= 2;
                        }

                        if (pageIndex < 0) {
                            // Don't move before first page of book
                            ++pageIndex;
                        }
                    }

                    activity.showPage(pageIndex, atEnd);
                    return true;
                }
                // Swipe left
                else if (columns == 1 && this.touchDownX > x && tDistance1 > tDistance2) {
                    // A leftward swipe in spread mode follows the right tap zone's rules, clamping
                    // forward moves to the last pair.
                    boolean atEnd = false;
                    if (book.twoPage) {
                        // Move backward two pages
                        if (pageIndex == 0) {
                            Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.",
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        } else if (pageIndex > 0) {
                            // Page to previous page
                            pageIndex -= 2;
                        }

                        if (pageIndex < 0) {
                            // Don't move before first page of book
                            ++pageIndex;
                        }
                    } else {
                        // Move forward two pages
                        if (pageIndex >= book.pages.size() - 2) {
                            atEnd = true;
                        } else {
                            // Page to next page
                            pageIndex += 2;
                        }

                        // Don't move past the last page pair
                        if (pageIndex > book.pages.size() - 2) {
                            // Pages an even number
                            if (book.pages.size() % 2 == 0) {
                                pageIndex = book.pages.size() - 2;
                            } else {
                                pageIndex = book.pages.size() - 1;
                            }
                        }
                    }
                    activity.showPage(pageIndex, atEnd);
                } else if (columns != 1 && this.touchDownX < x
                        && tDistance1 > tDistance2) {
                    // In single-page mode a rightward swipe follows the left-third tap rules,
                    // moving one page.
                    boolean atEnd = false;
                    if (book.twoPage) {
                        if (pageIndex >= book.pages.size() - 1) {
                            atEnd = true;
                        } else {
                            // Page to next page
                            ++pageIndex;
                        }
                    } else {
                        if (pageIndex == 0) {
                            Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.",
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        } else if (pageIndex > 0) {
                            // Page to previous page
                            --pageIndex;
                        }
                    }

                    activity.showPage(pageIndex, atEnd);
                    return true;
                } else if (columns != 1 && this.touchDownX > x
                        && tDistance1 > tDistance2) {
                    // A leftward swipe in single-page mode follows the right-third tap rules,
                    // moving one page.
                    boolean atEnd = false;
                    if (book.twoPage) {
                        if (pageIndex == 0) {
                            Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.",
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        } else if (pageIndex > 0) {
                            // Page to previous page
                            --pageIndex;
                        }
                    } else {
                        if (pageIndex >= book.pages.size() - 1) {
                            atEnd = true;
                        } else {
                            // Page to next page
                            ++pageIndex;
                        }
                    }
                    activity.showPage(pageIndex, atEnd);
                    return true;
                }
            }
        } catch (Exception ignored) {
            return false;
        }

		// Events other than ACTION_DOWN and releases handled above are reported as not consumed.
		return false;
	}
}
