/*
 * Presents a reader settings screen where the user picks a typeface, text size, text color,
 * background color, line spacing, alignment and page mode, shows each choice on a preview text at
 * once, and saves the values to the "xmlSetting" preferences file. onCreate loads stored values
 * into a ViewerSettings object, wires the listeners and calls applySettings so every label and the
 * preview match that object. Tapping a row swaps the settings list for a popup list whose item
 * listener writes one field back. Holding a size or spacing button starts a worker thread that
 * steps the value and posts messages to a Handler, so the view updates run on the main thread.
 * Saving, leaving through the Back dialog or finishing from the menu screen ends the activity with
 * a "changesetting" extra holding settingChanged.
 */
package com.belritra.xmlreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bms.romanceg.R;
import com.belritra.appclub.ApplicationClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements Runnable so that startAutoChange can run this activity's run method on a new thread
 * for the hold-to-repeat stepping.
 */
public class xmlSetting extends Activity implements Runnable {

	private ApplicationClass app;
	
	/**
	 * Scroll container holding the inflated settings rows; it is hidden while a popup list is
	 * shown and made visible again when a choice is made or Back is pressed.
	 */
	ScrollView settingView;
	/**
	 * Checked for null before each use, so the background color is applied to it only when the
	 * layout provides it.
	 */
	ScrollView sampleScrollView;
	ListView fontFacePopup, fontColorPopup, backColorPopup, alignPopup, pagePopup;
	TextView previewText;
	Button btnFontSizeMinus, btnFontSizePlus, btnLineSpaceMinus, btnLineSpacePlus, saveButton;
	TextView fontFaceLabel, fontColorLabel, alignLabel, pagesLabel;
	View backColorView;
	
	/**
	 * Working copy of every setting; the listeners edit it, and savePreferences writes it out only
	 * on save or when the menu screen returns a nonzero "setting".
	 */
	ViewerSettings settings;
	SharedPreferences prefs;
	
	/**
	 * Shared by all rows: the id recorded at ACTION_DOWN, compared at ACTION_UP so a row acts only
	 * when the id released matches the id pressed.
	 */
	int touchedViewId;
	/**
	 * Touch handler for every setting row; it opens the matching popup, or resets to defaults,
	 * when the finger is lifted.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {	
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
				touchedViewId = v.getId();
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// A mismatched release is consumed without any action.
				if (v.getId() != touchedViewId)
					return true;			
			
				// Each popup case sets popupOpen so Back closes the popup instead of asking to
				// leave, hides the settings list and the save button, and shows one ListView. The
				// reset row applies defaults directly, and the font-size row, which also has this
				// listener, matches no case.
				switch (v.getId()) {
					case R.id.cell_fontface:
						popupOpen = true;
						settingView.setVisibility(ScrollView.INVISIBLE);
						fontFacePopup.setVisibility(ListView.VISIBLE);
						saveButton.setVisibility(Button.INVISIBLE);
						break;
					case R.id.cell_fontcolor:
						popupOpen = true;
						settingView.setVisibility(ScrollView.INVISIBLE);
						fontColorPopup.setVisibility(ListView.VISIBLE);
						saveButton.setVisibility(Button.INVISIBLE);
						break;
					case R.id.cell_backcolor:
						popupOpen = true;
						settingView.setVisibility(ScrollView.INVISIBLE);
						backColorPopup.setVisibility(ListView.VISIBLE);
						saveButton.setVisibility(Button.INVISIBLE);
						break;
					case R.id.cell_align:
						popupOpen = true;
						settingView.setVisibility(ScrollView.INVISIBLE);
						alignPopup.setVisibility(ListView.VISIBLE);
						saveButton.setVisibility(Button.INVISIBLE);
						break;
					case R.id.cell_page:
						popupOpen = true;
						settingView.setVisibility(ScrollView.INVISIBLE);
						pagePopup.setVisibility(ListView.VISIBLE);
						saveButton.setVisibility(Button.INVISIBLE);
						break;
					case R.id.cell_init:
						resetDefaults();
				}			
			}
			
			// Returning true consumes every event, so the rows never get normal click handling.
			return true;
		}
	};		
		
	/**
	 * Position follows the order of fontFaceNames: 0 and 1 take the two typefaces supplied by the
	 * application object and 2 the platform default, the same mapping applySettings uses for those
	 * names.
	 */
	AdapterView.OnItemClickListener fontFaceClickListener = new AdapterView.OnItemClickListener() {	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	settingView.setVisibility(ScrollView.VISIBLE);
			saveButton.setVisibility(Button.VISIBLE);
			// The stored value is the display name itself, which onCreate later checks against the
			// same three names.
			settings.fontFace = fontFaceNames.get(position);
			fontFaceLabel.setText(settings.fontFace);
        	switch(position) {
        		case 0:
        			previewText.setTypeface(app.getNanumGothic());
        			break;
        		case 1:
        			previewText.setTypeface(app.getNanumMyeongjo());
        			break;
				case 2:
					previewText.setTypeface(Typeface.DEFAULT);
					break;

        	}
			fontFacePopup.setVisibility(ListView.INVISIBLE);
			settingChanged = true;
			popupOpen = false;
		}	
	};
	
	/**
	 * Position 0 is handled as "Auto" and shown as black; any other position n takes colorList
	 * entry n - 1, so position 1 gives "#000000" and position 2 "#696969".
	 */
	AdapterView.OnItemClickListener fontColorClickListener = new AdapterView.OnItemClickListener() {	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
        	settingView.setVisibility(ScrollView.VISIBLE);
			saveButton.setVisibility(Button.VISIBLE);
      		
			if (position == 0) {
        		settings.fontColor = "Auto";
        		fontColorLabel.setText("Auto");
				fontColorLabel.setTextColor(Color.BLACK);
				previewText.setTextColor(Color.BLACK);
			} else {
				settings.fontColor = colorList.get(position - 1).color;
	            // For a real color the label shows the sample string painted in that color instead
	            // of a name.
	            fontColorLabel.setTextColor(Color.parseColor(settings.fontColor));
	            fontColorLabel.setText(R.string.sample_text);
	            previewText.setTextColor(Color.parseColor(settings.fontColor));
			}
			
			fontColorPopup.setVisibility(ListView.INVISIBLE);
			popupOpen = false;
		}
	};
	
	/**
	 * Unlike the font color list, positions map straight onto colorList, so position 0 is
	 * "#000000" and there is no Auto choice.
	 */
	AdapterView.OnItemClickListener backColorClickListener = new AdapterView.OnItemClickListener() {	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
        	settingView.setVisibility(ScrollView.VISIBLE);
			saveButton.setVisibility(Button.VISIBLE);
			
			settings.backColor = colorList.get(position).color;
			backColorView.setBackgroundColor(Color.parseColor(settings.backColor));
			previewText.setBackgroundColor(Color.parseColor(settings.backColor));
			backColorPopup.setVisibility(ListView.INVISIBLE);
			popupOpen = false;
			// The sample scroll area is painted too, so the preview background has no gaps around
			// the text.
			if (sampleScrollView != null)
				sampleScrollView.setBackgroundColor(Color.parseColor(settings.backColor));
		}
	};
	
	/**
	 * The position is stored as settings.align; 0 runs updatePreview, which wraps the sample by
	 * measurement and left-aligns it, while 1 to 3 restore the unwrapped sampleText and set start,
	 * end or horizontal-center gravity.
	 */
	AdapterView.OnItemClickListener alignClickListener = new AdapterView.OnItemClickListener() {	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			alignLabel.setText(alignNames.get(position));			
        	settingView.setVisibility(ScrollView.VISIBLE);
			saveButton.setVisibility(Button.VISIBLE);
        	settings.align = position;
        	if (position == 0) {
        		updatePreview();
        	} else {
        		previewText.setText(sampleText);
        		if (position == 1)
        			previewText.setGravity(Gravity.START);
        		else if (position == 2)
        			previewText.setGravity(Gravity.END);
        		else if (position == 3)
        			previewText.setGravity(Gravity.CENTER_HORIZONTAL);
        	}
        	alignPopup.setVisibility(ListView.INVISIBLE);
        	popupOpen = false;
		}
	};
	
	/**
	 * Stores the row index as lockRotation, the value saved under pagesKey and later used to index
	 * pageNames, so it must stay within that list.
	 */
	AdapterView.OnItemClickListener pageClickListener = new AdapterView.OnItemClickListener() {	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			pagesLabel.setText(pageNames.get(position));			
        	settingView.setVisibility(ScrollView.VISIBLE);
			saveButton.setVisibility(Button.VISIBLE);
			settings.lockRotation = position;
			settingChanged = true;
			pagePopup.setVisibility(ListView.INVISIBLE);
			popupOpen = false;
		}
	};
	
	/**
	 * A long press records the direction in pendingAction and starts the repeat thread; returning
	 * false lets the click listener also fire on release, and that click is what sets stopRepeat
	 * to end the loop.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
        	switch (v.getId()) {
				case R.id.setting_fontsize1:
					pendingAction = MSG_FONTSIZE_DOWN;
					startAutoChange();
					break;
            	case R.id.setting_fontsize2:
            		pendingAction = MSG_FONTSIZE_UP;
					startAutoChange();
            		break;
            	case R.id.setting_linebetween1:
            		pendingAction = MSG_LINESPACE_DOWN;
					startAutoChange();
            		break;
            	case R.id.setting_linebetween2:
            		pendingAction = MSG_LINESPACE_UP;
					startAutoChange();
            		break;
        	}
			
			return false;
        }		
	};
	
    /**
     * Codes for the four stepping directions kept in pendingAction, plus MSG_APPLY_SETTING, the
     * only message code applyMessage handles; the values only need to be distinct.
     */
    static final int MSG_LINESPACE_DOWN = 68;
    static final int MSG_LINESPACE_UP = 79;
    static final int MSG_FONTSIZE_DOWN = 70;
    static final int MSG_FONTSIZE_UP = 71;
    static final int MSG_APPLY_SETTING = 67;
    
    /**
     * Created in onCreate on the main thread, so messages posted from the repeat thread are
     * handled on the main thread.
     */
    MessageHandler handler;
    
    /**
     * fontSizePx is the step value, changed in steps of 2 and stored under "fontsizepx";
     * settings.fontSize is the pixel size derived from it.
     */
    int pendingAction, fontSizePx;
    
    /**
     * Holds the activity weakly so messages still queued after it is gone do not keep it alive;
     * such messages are dropped once the reference clears.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<xmlSetting> settingRef;

        MessageHandler(xmlSetting setting) {
            settingRef = new WeakReference<xmlSetting>(setting);
        }

        @Override
        public void handleMessage(Message m) {
            xmlSetting setting = settingRef.get();
            if (setting != null) {
                setting.applyMessage(m);
            }
        }
    }

	/**
	 * Runs on the main thread for each message a repeat loop posts. It reads the value the worker
	 * already changed, dims the button at the limit or re-enables the opposite one, applies the
	 * value to the preview, rewraps it and marks the settings changed; any other pendingAction
	 * returns before updatePreview.
	 */
	private void applyMessage(Message m) {
		switch (m.what) {			
			case MSG_APPLY_SETTING:
				switch (pendingAction) {
					case MSG_LINESPACE_DOWN:
						// At or below the lower bound the minus button is disabled; otherwise plus
						// is re-enabled, since moving down leaves room above.
						if (settings.lineBetween <= PrefKeys.defaultPageOffset) {
							btnLineSpaceMinus.setBackgroundResource(R.drawable.btn_minus_dim);
							btnLineSpaceMinus.setEnabled(false);
						} else {
							btnLineSpacePlus.setBackgroundResource(R.drawable.xmlbtnplus);
							btnLineSpacePlus.setEnabled(true);
						}
						// Line spacing is passed as extra pixels added to each line with a
						// multiplier of 1.
						previewText.setLineSpacing((float)settings.lineBetween, (float)1.0);
						break;
					case MSG_LINESPACE_UP:
						if (settings.lineBetween >= PrefKeys.maxLineBetween) {
							btnLineSpacePlus.setBackgroundResource(R.drawable.btn_plus_dim);
							btnLineSpacePlus.setEnabled(false);
						} else {
							btnLineSpaceMinus.setBackgroundResource(R.drawable.xmlbtnminus);
							btnLineSpaceMinus.setEnabled(true);
						}						
						previewText.setLineSpacing((float)settings.lineBetween, (float)1.0);
						break;
					case MSG_FONTSIZE_DOWN:
						if (fontSizePx <= PrefKeys.defaultMinFontSize) {
							btnFontSizeMinus.setBackgroundResource(R.drawable.btn_minus_dim);
							btnFontSizeMinus.setEnabled(false);
						} else {
							btnFontSizePlus.setBackgroundResource(R.drawable.xmlbtnplus);
							btnFontSizePlus.setEnabled(true);
						}
						// The size is set in sp from the step value plus defaultTitleSize, read
						// back in pixels and stored as settings.fontSize, then the preview is
						// shown at that pixel value plus defaultTitleSize; with fontSizePx 10, a
						// title size t and a scaled density of 2, fontSize becomes (10 + t) * 2
						// and the preview shows (10 + t) * 2 + t pixels.
						previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePx + PrefKeys.defaultTitleSize);
						settings.fontSize = (int) previewText.getTextSize();
						previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.fontSize + PrefKeys.defaultTitleSize);
						break;
					case MSG_FONTSIZE_UP:
						if (fontSizePx >= PrefKeys.defaultMaxFontSize) {
							btnFontSizePlus.setBackgroundResource(R.drawable.btn_plus_dim);
							btnFontSizePlus.setEnabled(false);
						} else {
							btnFontSizeMinus.setBackgroundResource(R.drawable.xmlbtnminus);
							btnFontSizeMinus.setEnabled(true);
						}
						previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePx + PrefKeys.defaultTitleSize);
						settings.fontSize = (int) previewText.getTextSize();
						previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.fontSize + PrefKeys.defaultTitleSize);
						break;
					default:
						return;
				}
				updatePreview();
				settingChanged = true;
				break;			
		}
	}
	
	/**
	 * stopRepeat is written by both the repeat thread and the click handler, and false means a
	 * repeat loop is running; settingChanged becomes the "changesetting" result extra.
	 */
	boolean stopRepeat, settingChanged;
    
    /**
     * Unwrapped sample shown for alignments 1 to 3; updatePreview assigns the same text before
     * wrapping it.
     */
    String sampleText;
    
	/**
	 * Lists shown in the popups; their indices are what settings.align and settings.lockRotation
	 * store.
	 */
	ArrayList<String> fontFaceNames, alignNames, pageNames;
	ArrayList<ColorItem> colorList;
	/**
	 * True while a popup list covers the settings; it makes Back close the popup rather than offer
	 * to leave.
	 */
	boolean popupOpen;

	/**
	 * Shorter side of the current display in pixels, e.g. 1080 for a 1080 x 2340 screen, used to
	 * pick the default line spacing.
	 */
	public int getMinScreenSide(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Fills the palette shared by both color popups; order matters because list positions index
	 * into it, and the font color list reads it offset by one.
	 */
	private void initColors() {
		colorList = new ArrayList<ColorItem>();
		colorList.add(new ColorItem("black","#000000"));
		colorList.add(new ColorItem("dimgray","#696969"));
		colorList.add(new ColorItem("gray","#808080"));
		colorList.add(new ColorItem("darkgray","#a9a9a9"));
		colorList.add(new ColorItem("silver","#c0c0c0"));
		colorList.add(new ColorItem("lightgrey","#d3d3d3"));
		colorList.add(new ColorItem("gainsboro","#dcdcdc"));
		colorList.add(new ColorItem("whitesmoke","#f5f5f5"));
		colorList.add(new ColorItem("white","#ffffff"));
		colorList.add(new ColorItem("snow","#fffafa"));
		colorList.add(new ColorItem("ghostwhite","#f8f8ff"));
		colorList.add(new ColorItem("floralwhite","#fffaf0"));
		colorList.add(new ColorItem("linen","#faf0e6"));
		colorList.add(new ColorItem("antiquewhite","#faebd7"));
		colorList.add(new ColorItem("papayawhip","#ffefd5"));
		colorList.add(new ColorItem("blanchedalmond","#ffebcd"));
		colorList.add(new ColorItem("bisque","#ffe4c4"));
		colorList.add(new ColorItem("moccasin","#ffe4b5"));
		colorList.add(new ColorItem("navajowhite","#ffdead"));
		colorList.add(new ColorItem("peachpuff","#ffdab9"));
		colorList.add(new ColorItem("mistyrose","#ffe4e1"));
		colorList.add(new ColorItem("lavenderblush","#fff0f5"));
		colorList.add(new ColorItem("seashell","#fff5ee"));
		colorList.add(new ColorItem("oldlace","#fdf5e6"));
		colorList.add(new ColorItem("ivory","#fffff0"));
		colorList.add(new ColorItem("honeydew","#f0fff0"));
		colorList.add(new ColorItem("mintcream","#f5fffa"));
		colorList.add(new ColorItem("azure","#f0ffff"));
		colorList.add(new ColorItem("aliceblue","#f0f8ff"));
		colorList.add(new ColorItem("lavender","#e6e6fa"));
		colorList.add(new ColorItem("lightsteelblue","#b0c4de"));
		colorList.add(new ColorItem("lightslategray","#778899"));
		colorList.add(new ColorItem("slategray","#708090"));
		colorList.add(new ColorItem("steelblue","#4682b4"));
		colorList.add(new ColorItem("royalblue","#4169e1"));
		colorList.add(new ColorItem("midnightblue","#191970"));
		colorList.add(new ColorItem("navy","#000080"));
		colorList.add(new ColorItem("darkblue","#00008b"));
		colorList.add(new ColorItem("mediumblue","#0000cd"));
		colorList.add(new ColorItem("blue","#0000ff"));
		colorList.add(new ColorItem("dodgerblue","#1e90ff"));
		colorList.add(new ColorItem("cornflowerblue","#6495ed"));
		colorList.add(new ColorItem("deepskyblue","#00bfff"));
		colorList.add(new ColorItem("lightskyblue","#87cefa"));
		colorList.add(new ColorItem("skyblue","#87ceeb"));
		colorList.add(new ColorItem("lightblue","#add8e6"));

		colorList.add(new ColorItem("powderblue","#b0e0e6"));
		colorList.add(new ColorItem("paleturquoise","#afeeee"));
		colorList.add(new ColorItem("lightcyan","#e0ffff"));
		colorList.add(new ColorItem("cyan","#00ffff"));
		colorList.add(new ColorItem("aqua","#00ffff"));
		colorList.add(new ColorItem("turquoise","#40e0d0"));
		colorList.add(new ColorItem("mediumturquoise","#48d1cc"));
		colorList.add(new ColorItem("darkturquoise","#00ced1"));
		colorList.add(new ColorItem("lightseagreen","#20b2aa"));
		colorList.add(new ColorItem("cadetblue","#5f9ea0"));
		colorList.add(new ColorItem("darkcyan","#008b8b"));
		colorList.add(new ColorItem("teal","#008080"));
		colorList.add(new ColorItem("darkslategray","#2f4f4f"));
		colorList.add(new ColorItem("darkgreen","#006400"));
		colorList.add(new ColorItem("green","#008000"));
		colorList.add(new ColorItem("forestgreen","#228b22"));
		colorList.add(new ColorItem("seagreen","#2e8b57"));
		colorList.add(new ColorItem("mediumseagreen","#3cb371"));
		colorList.add(new ColorItem("mediumaquamarine","#66cdaa"));
		colorList.add(new ColorItem("darkseagreen","#8fbc8f"));
		colorList.add(new ColorItem("aquamarine","#7fffd4"));
		colorList.add(new ColorItem("palegreen","#98fb98"));
		colorList.add(new ColorItem("lightgreen","#90ee90"));
		colorList.add(new ColorItem("springgreen","#00ff7f"));
		colorList.add(new ColorItem("mediumspringgreen","#00fa9a"));
		colorList.add(new ColorItem("lawngreen","#7cfc00"));
		colorList.add(new ColorItem("chartreuse","#7fff00"));
		colorList.add(new ColorItem("greenyellow","#adff2f"));
		colorList.add(new ColorItem("lime","#00ff00"));
		colorList.add(new ColorItem("limegreen","#32cd32"));
		colorList.add(new ColorItem("yellowgreen","#9acd32"));
		colorList.add(new ColorItem("darkolivegreen","#556b2f"));
		colorList.add(new ColorItem("olivedrab","#6b8e23"));
		colorList.add(new ColorItem("olive","#808000"));
		colorList.add(new ColorItem("darkkhaki","#bdb76b"));
		colorList.add(new ColorItem("palegoldenrod","#eee8aa"));
		colorList.add(new ColorItem("cornsilk","#fff8dc"));
		colorList.add(new ColorItem("beige","#f5f5dc"));
		colorList.add(new ColorItem("lightyellow","#ffffe0"));
		colorList.add(new ColorItem("lightgoldenrodyellow","#fafad2"));
		colorList.add(new ColorItem("lemonchiffon","#fffacd"));
		colorList.add(new ColorItem("wheat","#f5deb3"));
		colorList.add(new ColorItem("burlywood","#deb887"));
		colorList.add(new ColorItem("tan","#d2b48c"));
		colorList.add(new ColorItem("khaki","#f0e68c"));
		colorList.add(new ColorItem("yellow","#ffff00"));
		colorList.add(new ColorItem("gold","#ffd700"));

		colorList.add(new ColorItem("orange","#ffa500"));
		colorList.add(new ColorItem("sandybrown","#f4a460"));
		colorList.add(new ColorItem("darkorange","#ff8c00"));
		colorList.add(new ColorItem("goldenrod","#daa520"));
		colorList.add(new ColorItem("peru","#cd853f"));
		colorList.add(new ColorItem("darkgoldenrod","#b8860b"));
		colorList.add(new ColorItem("chocolate","#d2691e"));
		colorList.add(new ColorItem("sienna","#a0522d"));
		colorList.add(new ColorItem("saddlebrown","#8b4513"));
		colorList.add(new ColorItem("maroon","#800000"));
		colorList.add(new ColorItem("darkred","#8b0000"));
		colorList.add(new ColorItem("brown","#a52a2a"));
		colorList.add(new ColorItem("firebrick","#b22222"));
		colorList.add(new ColorItem("indianred","#cd5c5c"));
		colorList.add(new ColorItem("rosybrown","#bc8f8f"));
		colorList.add(new ColorItem("darksalmon","#e9967a"));
		colorList.add(new ColorItem("lightcoral","#f08080"));
		colorList.add(new ColorItem("salmon","#fa8072"));
		colorList.add(new ColorItem("lightsalmon","#ffa07a"));
		colorList.add(new ColorItem("coral","#ff7f50"));
		colorList.add(new ColorItem("tomato","#ff6347"));
		colorList.add(new ColorItem("orangered","#ff4500"));
		colorList.add(new ColorItem("red","#ff0000"));
		colorList.add(new ColorItem("crimson","#dc143c"));
		colorList.add(new ColorItem("mediumvioletred","#c71585"));
		colorList.add(new ColorItem("deeppink","#ff1493"));
		colorList.add(new ColorItem("hotpink","#ff69b4"));
		colorList.add(new ColorItem("palevioletred","#db7093"));
		colorList.add(new ColorItem("pink","#ffc0cb"));
		colorList.add(new ColorItem("lightpink","#ffb6c1"));
		colorList.add(new ColorItem("thistle","#d8bfd8"));
		colorList.add(new ColorItem("magenta","#ff00ff"));
		colorList.add(new ColorItem("fuchsia","#ff00ff"));
		colorList.add(new ColorItem("violet","#ee82ee"));
		colorList.add(new ColorItem("plum","#dda0dd"));
		colorList.add(new ColorItem("orchid","#da70d6"));
		colorList.add(new ColorItem("mediumorchid","#ba55d3"));
		colorList.add(new ColorItem("darkorchid","#9932cc"));
		colorList.add(new ColorItem("darkviolet","#9400d3"));
		colorList.add(new ColorItem("darkmagenta","#8b008b"));
		colorList.add(new ColorItem("purple","#800080"));
		colorList.add(new ColorItem("indigo","#4b0082"));
		colorList.add(new ColorItem("darkslateblue","#483d8b"));
		colorList.add(new ColorItem("blueviolet","#8a2be2"));
		colorList.add(new ColorItem("mediumpurple","#9370db"));
		colorList.add(new ColorItem("slateblue","#6a5acd"));
		colorList.add(new ColorItem("mediumslateblue","#7b68ee"));
	}
	
	/**
	 * Ends the activity reporting RESULT_OK with settingChanged; it does not save, so a caller
	 * that needs the values kept calls savePreferences first, as the save button does.
	 */
	private void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("changesetting", settingChanged);
		setResult(RESULT_OK, intent);
		finish();
	}
	
    /**
     * Restores defaults and redraws: the typeface becomes the first name, all four step buttons
     * are re-enabled, line spacing is chosen by screen size, colors return to Auto on white, and
     * alignment and page mode take the PrefKeys defaults. Nothing is written to preferences until
     * save.
     */
    private void resetDefaults() {
    	settings.fontFace = fontFaceNames.get(0);
    	settings.fontUnity = false;
    	btnFontSizeMinus.setBackgroundResource(R.drawable.xmlbtnminus);
    	btnFontSizePlus.setBackgroundResource(R.drawable.xmlbtnplus); 
    	btnLineSpacePlus.setBackgroundResource(R.drawable.xmlbtnplus);
    	btnLineSpaceMinus.setBackgroundResource(R.drawable.xmlbtnminus);
    	btnFontSizeMinus.setEnabled(true);
		btnFontSizePlus.setEnabled(true);
    	btnLineSpaceMinus.setEnabled(true);
    	btnLineSpacePlus.setEnabled(true);
    	
        // A 720 x 1280 screen has a shorter side of 720 and takes defaultMargin; 1080 or more
        // takes defaultPadding and anything smaller defaultLineBetween.
        int scrSize = getMinScreenSide();
        if(scrSize>=1080) {
        	settings.lineBetween = PrefKeys.defaultPadding;
        } else if (scrSize>=720) {
        	settings.lineBetween = PrefKeys.defaultMargin;
        } else {
        	settings.lineBetween = PrefKeys.defaultLineBetween;
        }
    	
        int defaultFontSize = PrefKeys.defaultPageNumberSize;
        // The size is recomputed here only when the step value differs; applySettings below
        // recomputes it from fontSizePx in any case.
        if (fontSizePx != defaultFontSize) {
        	fontSizePx = defaultFontSize;
        	previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePx + PrefKeys.defaultTitleSize);
        	settings.fontSize = (int) previewText.getTextSize();
        }
        	
        settings.fontColor = "Auto";
        settings.backColor = "#ffffff";
        settings.align = PrefKeys.defaultAlign;
        settings.lockRotation = PrefKeys.defaultLockRotation;
        
        settingChanged = true;
        applySettings();
	    	
    }
    
    /**
     * Writes every field plus the raw step value; apply commits asynchronously, so the activity
     * can finish right after. The "fontsizepx" key must match the one onCreate reads.
     */
    private void savePreferences() {
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PrefKeys.fontFaceKey, settings.fontFace);
	    editor.putBoolean(PrefKeys.fontUnityKey, settings.fontUnity);
	    editor.putInt(PrefKeys.fontSizeKey, settings.fontSize);
   	    editor.putInt("fontsizepx", fontSizePx);
	    editor.putString(PrefKeys.fontColorKey, settings.fontColor);
	    editor.putString(PrefKeys.backColorKey, settings.backColor);
	    editor.putInt(PrefKeys.lineBetweenKey, settings.lineBetween);
	    editor.putInt(PrefKeys.alignKey, settings.align);
	    editor.putInt(PrefKeys.pagesKey, settings.lockRotation);
	    editor.apply();
    }	
    

	/**
	 * Handles the result of the menu screen launched from onCreateOptionsMenu; only RESULT_OK is
	 * acted on, and the activity then finishes in either branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 
		if (resultCode == RESULT_OK) {		
			int setting = data.getIntExtra("setting",0);
			// A "setting" extra of 0, or a missing one, cancels without saving; any other value
			// saves and reports settingChanged.
			if (setting == 0) {
				setResult(RESULT_CANCELED, new Intent());
			} else {
				savePreferences();				

				Intent intent = new Intent();
				intent.putExtra("changesetting", settingChanged);
				setResult(RESULT_OK, intent);
			}
			
			finish();
		}
	}
	
	/**
	 * Builds the alignment-0 preview by hand: it returns at once for alignments 1 to 3, measures
	 * the sample with a Paint set to the chosen typeface and a scaled size, starts a new line
	 * wherever the next character would overflow the width, and left-aligns the result.
	 */
	void updatePreview() {
		if (settings.align > 0)
			return;
		
	    Paint paint = new Paint();
	    if (settings.fontFace.equalsIgnoreCase("단말기글꼴") )
	    	paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
	    else if (settings.fontFace.equalsIgnoreCase("나눔명조"))
	    	paint.setTypeface(app.getNanumMyeongjo());
	    else paint.setTypeface(app.getNanumGothic());
		// The size is scaled by 160/240, so a sum of 30 gives a paint size of 20.
		paint.setTextSize((settings.fontSize + PrefKeys.defaultTitleSize) * 160 / 240);
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The usable line width is 60 percent of the screen width less 70 pixels; a
		// 1080-pixel-wide screen allows (1080 - 70) * 0.6 = 606 pixels.
		float lineMaxWidth = (float) (((float)dm.widthPixels - 70.0f) * 0.6);
		
		String line = "";
		StringBuilder formatedText = new StringBuilder();
		int wp = 0;
		
		sampleText = "\"옥희는 어떤 반찬을 제일 좋아하누?\"  하고 묻겠지요. 그래 삶은 달걀을 좋아한다고 했더니 마침 상에 놓인 삶은 달걀을 한 알 집어 주면서 나더러 먹으라고 합니다. 나는 그 달걀을 벗겨 먹으면서, ";
		// break the sample text into lines that fit the measured width
		for (int i = 0; i < sampleText.length(); i++) {
			// When the text from wp up to but excluding i is wider than the limit, the piece
			// ending one character earlier was the last that fit; it is emitted with a newline and
			// wp moves to the first character not emitted.
			line = sampleText.substring(wp, i);
			if(paint.measureText(line) > lineMaxWidth) {
				formatedText.append(sampleText.substring(wp, i - 1));
				formatedText.append("\n");
				wp = i - 1;
		   }
		}
		// Appends the tail left after the last break, the piece measured on the final pass.
		formatedText.append(line);
				
		previewText.setText(formatedText.toString());		
		previewText.setGravity(Gravity.START);
	}
	
    /**
     * Pushes every field of settings into the views: typeface, size, text and background color,
     * spacing and alignment, plus the labels. Color.parseColor throws IllegalArgumentException for
     * a stored color it cannot parse, and an align or lockRotation outside its list's range throws
     * on the get calls.
     */
    public void applySettings() 
    {
    	if (settings.fontFace.equalsIgnoreCase("단말기글꼴"))
    		previewText.setTypeface(Typeface.DEFAULT);
    	else if (settings.fontFace.equalsIgnoreCase("나눔명조"))
    		previewText.setTypeface(app.getNanumMyeongjo());
    	else
    		previewText.setTypeface(app.getNanumGothic());  
    	fontFaceLabel.setText(settings.fontFace);
				
		previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePx + PrefKeys.defaultTitleSize);
		settings.fontSize = (int) previewText.getTextSize();
		
		previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.fontSize + PrefKeys.defaultTitleSize);
		
		// "Auto" is matched ignoring case and displayed as black text, with the word itself as the
		// label.
		if(settings.fontColor.compareToIgnoreCase("Auto") == 0)  {
			previewText.setTextColor(Color.BLACK);
			fontColorLabel.setTextColor(Color.BLACK);
			fontColorLabel.setText(settings.fontColor);
		} else {
			previewText.setTextColor(Color.parseColor(settings.fontColor));
			fontColorLabel.setTextColor(Color.parseColor(settings.fontColor));
			fontColorLabel.setText(R.string.sample_text);
		}
		
		previewText.setBackgroundColor(Color.parseColor(settings.backColor));
		backColorView.setBackgroundColor(Color.parseColor(settings.backColor));
		previewText.setLineSpacing((float)settings.lineBetween, (float)1.0);
		if (sampleScrollView != null)
			sampleScrollView.setBackgroundColor(Color.parseColor(settings.backColor));
		if(settings.align == 0) {
			updatePreview();
		} else {
			previewText.setText(sampleText);
			if (settings.align == 1)
				previewText.setGravity(Gravity.START);
			else if (settings.align == 2)
				previewText.setGravity(Gravity.END);
			else if (settings.align == 3)
				previewText.setGravity(Gravity.CENTER_HORIZONTAL);				
		}
		
		alignLabel.setText(alignNames.get(settings.align));		
		pagesLabel.setText(pageNames.get(settings.lockRotation));
    }
    
	/**
	 * Runs on the repeat thread: lowers spacing by 2 every 100 ms, posting a message for each
	 * step, until the release click sets stopRepeat or the value reaches 0 or less; from 6 it
	 * posts 4, 2 and 0 and then stops.
	 */
	public void decreaseLineSpacing() {
		stopRepeat = false;
		while(!stopRepeat) {
			settings.lineBetween = settings.lineBetween - 2;
		
			Message m = Message.obtain(handler, MSG_APPLY_SETTING);
	        handler.sendMessage(m);
	        
	        // The check comes after the post, so the final value is still shown.
	        if(settings.lineBetween <=0) {
	        	stopRepeat = true;
	        	return;
	        }	
			
	        try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Raises spacing by 2 every 100 ms with a message per step, stopping on stopRepeat or at 30 or
	 * above; from 26 it posts 28 and 30.
	 */
	public void increaseLineSpacing() {
	    stopRepeat = false;
		while(!stopRepeat) {
			settings.lineBetween = settings.lineBetween + 2;
			
			Message m = Message.obtain(handler, MSG_APPLY_SETTING);
	        handler.sendMessage(m);
	        
	        if (settings.lineBetween >= 30) {
				stopRepeat = true;
				return;
			}
			
	        // Interrupts and other exceptions are ignored and the loop simply continues.
	        try {
	        	Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Lowers the step value by 2 every 200 ms with a message per step, stopping on stopRepeat or
	 * at 1 or less; from 7 it posts 5, 3 and 1.
	 */
	public void decreaseFontSize() {
		stopRepeat = false;
		while(!stopRepeat) {
			fontSizePx = fontSizePx - 2;
			
			Message m = Message.obtain(handler, MSG_APPLY_SETTING);
	        handler.sendMessage(m);
	        
	        if (fontSizePx <= 1) {
				stopRepeat = true;
				return;
			}
			
	        try {
	        	Thread.sleep(200);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Raises the step value by 2 every 200 ms, stopping on stopRepeat or at 41 or above; from 37
	 * it posts 39 and 41.
	 */
	public void increaseFontSize() {
		stopRepeat = false;
		while(!stopRepeat) {
			fontSizePx = fontSizePx + 2;
			
			Message m = Message.obtain(handler, MSG_APPLY_SETTING);
	        handler.sendMessage(m);
	        
	        if(fontSizePx >= 41) {
	        	stopRepeat = true;
	        	return;
	        }
	        
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * Thread entry started by startAutoChange; it dispatches on pendingAction, which the
	 * long-click handler sets just before starting the thread.
	 */
	@Override
	public void run() {
		if (pendingAction == MSG_LINESPACE_DOWN) {
			decreaseLineSpacing();
		}
		else if (pendingAction == MSG_LINESPACE_UP) {
			increaseLineSpacing();
		} 
		else if (pendingAction == MSG_FONTSIZE_DOWN) {
			decreaseFontSize();
		}	
		else if (pendingAction == MSG_FONTSIZE_UP) {
			increaseFontSize();
		}	
	}

    /**
     * Each long press starts a new thread, and its loop ends only through stopRepeat or its limit.
     */
    public void startAutoChange() {
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Handles save and single steps for the four buttons; a step changes the value by 2, dims or
	 * re-enables buttons against the PrefKeys bounds, applies the value to the preview and rewraps
	 * it.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnSave:
					savePreferences();
					returnResult();
					break;
				case R.id.setting_linebetween1:
					// a click that ends a long-press repeat only stops the repeat
					if (stopRepeat == false) {
		       			stopRepeat = true;
		       			return;
		       		}
					// If the repeat loop already stopped itself at its limit, stopRepeat is true
					// again, so the release click still reaches this point and applies one more
					// step.
					settings.lineBetween = settings.lineBetween - 2;
					if(settings.lineBetween <= PrefKeys.defaultPageOffset) {
						btnLineSpaceMinus.setBackgroundResource(R.drawable.btn_minus_dim);
						btnLineSpaceMinus.setEnabled(false);
					} else {
						btnLineSpacePlus.setBackgroundResource(R.drawable.xmlbtnplus);
						btnLineSpacePlus.setEnabled(true);
					}
					previewText.setLineSpacing((float)settings.lineBetween, (float)1.0);  
					updatePreview();
					settingChanged = true;
					break;
				case R.id.setting_linebetween2:
					if (stopRepeat == false) {
		       			stopRepeat = true;
		       			return;
		       		}
					
					settings.lineBetween = settings.lineBetween + 2;
					if(settings.lineBetween >= PrefKeys.maxLineBetween) {
						btnLineSpacePlus.setBackgroundResource(R.drawable.btn_plus_dim);
						btnLineSpacePlus.setEnabled(false);
					} else {
						btnLineSpaceMinus.setBackgroundResource(R.drawable.xmlbtnminus);
						btnLineSpaceMinus.setEnabled(true);
					}					
					previewText.setLineSpacing((float)settings.lineBetween, (float)1.0);
					updatePreview();
					settingChanged = true;
					break;
				case R.id.setting_fontsize1:
					if (stopRepeat == false) {
		       			stopRepeat = true;
		       			return;
		       		}
					fontSizePx = fontSizePx - 2;
					
					// Plus is re-enabled while the value stays above the minimum; at or below it
					// the minus button is dimmed instead.
					if (fontSizePx > PrefKeys.defaultMinFontSize) {
						btnFontSizePlus.setBackgroundResource(R.drawable.xmlbtnplus);
						btnFontSizePlus.setEnabled(true);
					} else {
						btnFontSizeMinus.setBackgroundResource(R.drawable.btn_minus_dim);
						btnFontSizeMinus.setEnabled(false);
					}	
					previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePx + PrefKeys.defaultTitleSize);
					settings.fontSize = (int) previewText.getTextSize();
					previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.fontSize + PrefKeys.defaultTitleSize);
					updatePreview();
					settingChanged = true;									
					break;
				case R.id.setting_fontsize2: 
					if (stopRepeat == false) {
		       			stopRepeat = true;
		       			return;
		       		}
					fontSizePx = fontSizePx + 2;
					
					if (fontSizePx < PrefKeys.defaultMaxFontSize) {
						btnFontSizeMinus.setBackgroundResource(R.drawable.xmlbtnminus);
						btnFontSizeMinus.setEnabled(true);
					} else {
						btnFontSizePlus.setBackgroundResource(R.drawable.btn_plus_dim);
						btnFontSizePlus.setEnabled(false);
					}													
					previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizePx + PrefKeys.defaultTitleSize);
					settings.fontSize = (int) previewText.getTextSize();					
					previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.fontSize + PrefKeys.defaultTitleSize);	
					updatePreview();
					settingChanged = true;
					break;
			}   	
		}
	};			
	
	/**
	 * Order matters: the content view must exist before findViewById, the name lists and
	 * sampleText must exist before applySettings reads them, and settingChanged is cleared
	 * afterwards so loading counts as no change.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xmlsetting);
        
        app = (ApplicationClass) getApplicationContext();
        handler = new MessageHandler(this);
        stopRepeat = true;
        
        // The setting rows come from a separate layout added to settingView, so their ids can be
        // found through the activity only after addView.
        FrameLayout v = (FrameLayout) View.inflate(this, R.layout.xmlsettinglist, null);
        settingView = (ScrollView) findViewById(R.id.setting_view);
        settingView.addView(v);
		
		Intent intent = getIntent();
		// When the caller passes "lock" as true, orientation is pinned to the caller's: landscape,
		// or portrait for any other value.
		int orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT); 
		if (intent.getBooleanExtra("lock", false) == true) {		
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		}      
		prefs = getSharedPreferences("xmlSetting", Activity.MODE_PRIVATE);

		settings = new ViewerSettings();
        settings.fontFace = prefs.getString(PrefKeys.fontFaceKey, PrefKeys.defaultFontFace);
        // A stored name that is not one of the three known typefaces falls back to the default;
        // the empty statement keeps a valid one.
        if (settings.fontFace.equalsIgnoreCase("나눔고딕") ||
        		settings.fontFace.equalsIgnoreCase("나눔명조") ||
        		settings.fontFace.equalsIgnoreCase("단말기글꼴"))
        	;
        else
        	settings.fontFace = PrefKeys.defaultFontFace;
        
        settings.fontUnity = prefs.getBoolean(PrefKeys.fontUnityKey, false);
        settings.fontColor = prefs.getString(PrefKeys.fontColorKey, "Auto");
        settings.backColor = prefs.getString(PrefKeys.backColorKey, "#ffffff");
        settings.align = prefs.getInt(PrefKeys.alignKey, PrefKeys.defaultAlign);
        settings.lockRotation = prefs.getInt(PrefKeys.pagesKey, PrefKeys.defaultLockRotation);
                
        // A stored spacing wins, and the screen-size default applies only when none was saved.
        int scrSize = getMinScreenSide();
        if(scrSize>=1080) {
        	settings.lineBetween = prefs.getInt(PrefKeys.lineBetweenKey, PrefKeys.defaultPadding);
        } else if (scrSize>=720) {
        	settings.lineBetween = prefs.getInt(PrefKeys.lineBetweenKey, PrefKeys.defaultMargin);
        } else {
        	settings.lineBetween = prefs.getInt(PrefKeys.lineBetweenKey, PrefKeys.defaultLineBetween);
        }       
        
        fontSizePx = prefs.getInt("fontsizepx", PrefKeys.defaultPageNumberSize);
        
        fontFaceNames = new ArrayList<String>();
		fontFaceNames.add("나눔고딕");
		fontFaceNames.add("나눔명조");
		fontFaceNames.add("단말기글꼴");
        
        alignNames = new ArrayList<String>();
        alignNames.add("양쪽");
        alignNames.add("왼쪽");
        alignNames.add("오른쪽");
        alignNames.add("가운데");
        
        pageNames = new ArrayList<String>();
        pageNames.add("한페이지보기");
        pageNames.add("두페이지보기");        
	
		previewText = (TextView) findViewById(R.id.setting_preview_text);
		
		fontFaceLabel = (TextView) findViewById(R.id.setting_fontface);
		fontFaceLabel.setText(settings.fontFace);
		
		btnFontSizeMinus = (Button) findViewById(R.id.setting_fontsize1);		
		btnFontSizeMinus.setOnClickListener(clickListener);
		btnFontSizeMinus.setOnLongClickListener(longClickListener);
		
		btnFontSizePlus = (Button) findViewById(R.id.setting_fontsize2);
		btnFontSizePlus.setOnClickListener(clickListener);
		btnFontSizePlus.setOnLongClickListener(longClickListener);
		
		btnLineSpaceMinus = (Button) findViewById(R.id.setting_linebetween1);
		btnLineSpaceMinus.setOnClickListener(clickListener);
		btnLineSpaceMinus.setOnLongClickListener(longClickListener);
		
		btnLineSpacePlus = (Button) findViewById(R.id.setting_linebetween2);
		btnLineSpacePlus.setOnClickListener(clickListener);
		btnLineSpacePlus.setOnLongClickListener(longClickListener);
		
		// The initial button state uses the repeat loops' limits: spacing at 0 or below or at 30
		// or above, size at 1 or below or at 41 or above.
		if(settings.lineBetween<=0) {
			btnLineSpaceMinus.setBackgroundResource(R.drawable.btn_minus_dim);
			btnLineSpaceMinus.setEnabled(false);
		} else if(settings.lineBetween>=30) {
			btnLineSpacePlus.setBackgroundResource(R.drawable.btn_plus_dim);
			btnLineSpacePlus.setEnabled(false);
		}
		
		if (fontSizePx <= 1) {
		btnFontSizeMinus.setBackgroundResource(R.drawable.btn_minus_dim);
		btnFontSizeMinus.setEnabled(false);
		}			
		if (fontSizePx >= 41) {
		btnFontSizePlus.setBackgroundResource(R.drawable.btn_plus_dim);
		btnFontSizePlus.setEnabled(false);
		}
		
		fontColorLabel = (TextView) findViewById(R.id.setting_fontcolor);
		
		backColorView = findViewById(R.id.setting_backcolor);
		
		alignLabel = (TextView) findViewById(R.id.setting_align);

		pagesLabel = (TextView) findViewById(R.id.setting_pages);
		
		saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setOnClickListener(clickListener);
		
		findViewById(R.id.cell_fontface).setOnTouchListener(touchListener);
		findViewById(R.id.cell_fontsize).setOnTouchListener(touchListener);
		findViewById(R.id.cell_fontcolor).setOnTouchListener(touchListener);
		findViewById(R.id.cell_backcolor).setOnTouchListener(touchListener);
		findViewById(R.id.cell_align).setOnTouchListener(touchListener);
		findViewById(R.id.cell_page).setOnTouchListener(touchListener);
		findViewById(R.id.cell_init).setOnTouchListener(touchListener);
		
		fontFacePopup = (ListView) findViewById(R.id.pop_font);
		FontFaceAdapter fontFaceAdapter = new FontFaceAdapter(this, R.layout.xmlcelltext, fontFaceNames, true);
		fontFacePopup.setOnItemClickListener(fontFaceClickListener);
		fontFacePopup.setAdapter(fontFaceAdapter);		
		fontFacePopup.setVisibility(ListView.INVISIBLE);
		
		initColors();
		
		fontColorPopup = (ListView) findViewById(R.id.pop_font_color);
		// The same palette feeds both color lists; the font color list passes true and its
		// listener reads position minus one.
		ColorListAdapter fontColorAdapter = new ColorListAdapter(this, R.layout.xmlcellcolor, colorList, true);
		fontColorPopup.setOnItemClickListener(fontColorClickListener);
		fontColorPopup.setAdapter(fontColorAdapter);		
		fontColorPopup.setVisibility(ListView.INVISIBLE);
		
		backColorPopup = (ListView) findViewById(R.id.pop_back_color);
		ColorListAdapter backColorAdapter = new ColorListAdapter(this, R.layout.xmlcellcolor, colorList, false);
		backColorPopup.setOnItemClickListener(backColorClickListener);
		backColorPopup.setAdapter(backColorAdapter);				
		backColorPopup.setVisibility(ListView.INVISIBLE);
		
		alignPopup = (ListView) findViewById(R.id.pop_align);
		FontFaceAdapter alignAdapter = new FontFaceAdapter(this, R.layout.xmlcelltext, alignNames, false);
		alignPopup.setOnItemClickListener(alignClickListener);
		alignPopup.setAdapter(alignAdapter);		
		alignPopup.setVisibility(ListView.INVISIBLE);
		
		pagePopup = (ListView) findViewById(R.id.pop_page);
		FontFaceAdapter pageAdapter = new FontFaceAdapter(this, R.layout.xmlcelltext, pageNames, false);
		pagePopup.setOnItemClickListener(pageClickListener);
		pagePopup.setAdapter(pageAdapter);		
		pagePopup.setVisibility(ListView.INVISIBLE);
	
		sampleScrollView = (ScrollView) findViewById(R.id.scrollSampleView);
		sampleText = "\"옥희는 어떤 반찬을 제일 좋아하누?\"  하고 묻겠지요. 그래 삶은 달걀을 좋아한다고 했더니 마침 상에 놓인 삶은 달걀을 한 알 집어 주면서 나더러 먹으라고 합니다. 나는 그 달걀을 벗겨 먹으면서, ";
		applySettings();
		settingChanged = false;
		popupOpen = false;
	}


	/**
	 * Opening the options menu instead launches the menu screen for a result with request code 0;
	 * returning false keeps the system menu from showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent intent = new Intent(this, xmlSettingMenu.class);
		startActivityForResult(intent, 0);
		return false;
	};

	/**
	 * Back closes any open popup and restores the settings list; with no popup it asks before
	 * leaving. The negative button leaves through returnResult without saving, and the positive
	 * one only dismisses the dialog.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

	if (keyCode == KeyEvent.KEYCODE_BACK) {
		if (popupOpen) {
			popupOpen = false;
			settingView.setVisibility(ScrollView.VISIBLE);
			saveButton.setVisibility(Button.VISIBLE);
			fontFacePopup.setVisibility(ListView.INVISIBLE);
			fontColorPopup.setVisibility(ListView.INVISIBLE);
			backColorPopup.setVisibility(ListView.INVISIBLE);
			alignPopup.setVisibility(ListView.INVISIBLE);
			pagePopup.setVisibility(ListView.INVISIBLE);
		} else {
			AlertDialog.Builder alertDlg =  new AlertDialog.Builder(this);
			alertDlg.setTitle("설정 값이 저장되지 않았습니다.");
			alertDlg.setNegativeButton("나가기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					returnResult();
				}
			});
			alertDlg.setPositiveButton("취소", null);
			alertDlg.show(); 	
		}
	}
	return false;
	}	

}
