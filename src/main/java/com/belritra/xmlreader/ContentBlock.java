/*
 * Holds one paragraph of a book, either text or an image (an image when imagePath is non-empty),
 * and measures it for paging. layout measures the block against a width: for text it fills lines
 * with each wrapped line's start offset and height, and for an image it reads only the image
 * bounds from the book data. findPosition, heightBetween and lastFittingLine then read those
 * results to map a character offset to a line, add up line heights, and find how many lines fit in
 * the space left on a page. Because of this, layout has to run before them.
 */
package com.belritra.xmlreader;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

public class ContentBlock {

    public TextStyle style;
    public boolean bold;
    public boolean underlined;
    public String align;
    public int indent;
    public String text;
    public String imagePath;
    public String caption;
    public int imageIndex;
    public int width;
    public int height;
    public ArrayList<Line> lines; //한 텍스트 단락에 대한 Line들

    public ContentBlock() {
        style = new TextStyle();
        bold = false;
        underlined = false;
        align = "";
        indent = 0;
        text = "";
        imagePath = "";
        caption = "";
        imageIndex = -1;
        lines = new ArrayList<Line>();
    }

    /**
     * Returns the block height in pixels and also stores it in height. The width parameter hides
     * the field and serves as the right limit for xPos.
     */
    public int layout(Typeface boldfont, DictionaryReader book, int width, int maxHeight, int fontIndex, int lineSpacing, boolean center, String text) {
        if (this.isImage()) {
            int imageIndex = book.findEntryIgnoreCase(this.imagePath);
            if (imageIndex == -1) {
                this.height = 0;
                return 0;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;

            byte[] packed = book.getData(imageIndex);
            int resourceSize = book.getSize(imageIndex);
            BitmapFactory.decodeByteArray(packed, 0, resourceSize, options);

            this.height = options.outHeight;
            // Wide images are scaled to fit: a 1600x1200 image in width 800 gets height 600.
            if (options.outWidth > width) {
                this.height = (int)(this.height * ((float)width / options.outWidth));
            }

            // Very short images are doubled (15 becomes 30) before the cap at maxHeight.
            if (this.height < 20) {
                this.height = this.height * 2;
            }

            if (this.height > maxHeight) {
                this.height = maxHeight;
            }

            return this.height;
        }

        this.height = 0;
        int startX = Dimens.margin;
        Line current = new Line();

        Paint textPaint = new Paint();
        textPaint.setTypeface(boldfont);
        // The text size is fontIndex added to the default title size when center is set, or to the
        // style's size otherwise.
        textPaint.setTextSize(fontIndex + (center ? PrefKeys.defaultTitleSize : this.style.fontSize));

        // Every character except space, period and the letters a to z in either case is given the
        // width of one Hangul syllable. The indent is counted in these widths.
        int hangulWidth = (int)Math.ceil(textPaint.measureText("가"));
        int blankWidth = (int)Math.ceil(textPaint.measureText(" "));
        //Line Feed의 길이.
        int defaultHeight = textPaint.getFontMetricsInt(null);
        current.height = defaultHeight;
        int indentSize = hangulWidth * this.indent;
        int xPos = startX + indentSize;

        if (this.text.length() == 0) { //대사가 아닌경우(빈줄)
            current.startIndex = 0;
        }

        else { //대사? 글씨가 있다면
            int index = 0;

            while (index < this.text.length()) {
                String application = this.text.substring(index, index + 1);
                int size;

                if (application.compareTo(" ") == 0 || application.compareTo(".") == 0) {
                    size = blankWidth;
                }

                else if (application.compareToIgnoreCase("a") >= 0 && application.compareToIgnoreCase("z") <= 0) {
                    // These are single-character comparisons that ignore case, so A-Z and a-z are
                    // measured one by one.
                    size = (int)Math.ceil(textPaint.measureText(application));
                }

                else {
                    size = hangulWidth;
                }

                xPos += size;
                // A character that brings xPos to the width starts a new line at its own index.
                // The new line begins at the margin with no indent, and each finished line adds
                // its height plus lineSpacing.
                if (xPos >= width) {
                    this.height += current.height;
                    lines.add(current);

                    this.height += lineSpacing;

                    xPos = Dimens.margin + size;
                    current = new Line();
                    current.height = defaultHeight;
                    current.startIndex = index;
                }

                else {
                    // x keeps the right edge of the last character that fit on the line.
                    current.x = xPos;
                }

                index++;
            }
        }

        // A text block therefore gets at least one line, even when its text is empty. lines is
        // appended to and not cleared, so each call adds to it.
        lines.add(current);
        this.height += current.height;

        this.height += lineSpacing;

        return this.height;
    }

    public int lineCount() {
        return this.lines.size();
    }

    public Bounds findPosition(int location) {
        Bounds bounds;

        for (int lineNo = 0; lineNo < this.lines.size() - 1; lineNo++) {
            Line a = this.lines.get(lineNo);
            Line b = this.lines.get(lineNo + 1);

            //Line a와 b사이의 location이면, 즉 a의 startIndex <= location < b의 startIndex이면 a에서 컨텐츠를 보여주라는 뜻이다.
            if (a.startIndex <= location && location < b.startIndex) {
                bounds = new Bounds();
                bounds.right = lineNo; //보여줄 Line
                bounds.bottom = location - a.startIndex; //해당 라인에서 클리핑할 Start Index

                return bounds;
            }
        }

        //여기까지 왔다면 절대적인 위치는 마지막 Line (lineNo last)의 위치이다.
        bounds = new Bounds();
        Line a = this.lines.get(this.lines.size() - 1);

        bounds.right = this.lines.size() - 1; //펼쳐질 Line의 인덱스
        bounds.bottom = location - a.startIndex; //펼쳐질 Line상에서의 Line의 텍스트 시작 offset

        return bounds;
    }

    /**
     * Adds height plus lineSpacing for lines firstLine through lastLine, both inclusive. An image
     * block returns its whole height.
     */
    public int heightBetween(int firstLine, int lastLine, int lineSpacing) {
        if (isImage()) {
            return this.height;
        }

        int height = 0;
        for (int index = firstLine; index <= lastLine; index++) {
            Line current = this.lines.get(index);
            height += current.height + lineSpacing;
        }

        return height;
    }

    public int lastFittingLine(int startLine, int availableHeight, int lineSpacing) {
        if (isImage()) {
            if (this.height > availableHeight) {
                return 0;
            }

            else {
                return 1;
            }
        }

        if (this.height >= availableHeight) {
            int height = 0;
            int index = startLine;

            while (index < this.lines.size()) {
                Line line = this.lines.get(index);
                if (height + line.height + lineSpacing > availableHeight) {
                    int remainder = index - 1;
                    return remainder; // remainder가 0 이상일때만 유효한 값([0:(최소값)(lines.size() - 1)]이며, 0 미만의 값일 경우에는 현재 페이지에 로딩하기 어려워 다음 페이지에 로딩되어야 하는 컨텐츠가 된다.
                }

                else {
                    height = height + (line.height + lineSpacing);
                }

                index++;
            }
        }

        return (this.lines.size() - 1);
    }

    public boolean isImage() {
        return (this.imagePath.length() > 0);
    }

    public static class TextStyle {

        public String fontFamily; 	//서체(글꼴)
        public int fontSize;		//글자 크기
        public boolean bold;		//서체의 굵기(글자 진하기)
        public String color;		//서체의 색상

        public TextStyle() {
            fontFamily = "굴림";
            fontSize = PrefKeys.defaultTitleSize;
            bold = false;
            color = "#000000";
        }
    }

    public static class Line {

        public int startIndex; //해당 Line의 true offset
        public int height;
        /**
         * Right edge in pixels of the last character placed on this line, set by layout.
         */
        public int x;

        public Line() {
            startIndex = 0;
            height = 0;
            x = 0;
        }
    }
}
