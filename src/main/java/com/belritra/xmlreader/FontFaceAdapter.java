/*
 * Feeds a list view with rows that show each font name from the given list, drawn in a matching
 * typeface. When custom fonts are enabled, positions 0 and 1 use typefaces loaded from bundled
 * asset files and every other position uses the system default. With custom fonts off, all rows
 * use the default. The position alone picks the asset, so whatever names sit at positions 0 and 1
 * are shown in those two asset fonts.
 */
package com.belritra.xmlreader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bms.romanceg.R;

import java.util.ArrayList;

class FontFaceAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> items;
    private int itemLayout;
    private boolean useCustomFonts;

    FontFaceAdapter(Context context, int cellLayout, ArrayList<String> itemlist, boolean bUseCustomFonts) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        items = itemlist;
        itemLayout = cellLayout;
        useCustomFonts = bUseCustomFonts;
    }

    @Override
    public String getItem(int position) {
        return "";
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if( row == null ) {
            // A row is inflated only when no recycled view is offered; the name and typeface are
            // set on every call so that a reused row does not keep a previous font.
            row = inflater.inflate(itemLayout, parent, false);
        }

        TextView fontName = (TextView)row.findViewById(R.id.pop_tag_fontface);   // font name text view
        fontName.setText(items.get(position));

        Typeface tf;
        if (position == 0 && useCustomFonts) {
            AssetManager am = context.getAssets();
            tf = Typeface.createFromAsset(am, "font/NanumGothic.ttf");
        } else if (position == 1 && useCustomFonts) {
            AssetManager am = context.getAssets();
            tf = Typeface.createFromAsset(am,"font/NanumMyeongjo.ttf");
        } else
            tf = Typeface.DEFAULT;

        fontName.setTypeface(tf);
        row.setBackgroundColor(0xFFFFFFFF);

        return row;
    }

}
