/*
 * Feeds a list view with rows built from ColorItem entries, each showing the entry's name beside a
 * swatch filled by parsing its color string. When built with the auto option, a synthetic first
 * row labelled "Auto" comes before the entries, and every later position maps to the entry one
 * index earlier. getCount, getItem and getView all apply that same shift, so a change to how the
 * Auto row is placed has to be made in all three together.
 */
package com.belritra.xmlreader;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bms.romanceg.R;

import java.util.ArrayList;

class ColorListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<ColorItem> items;
    private int itemLayout;
    private boolean hasAutoItem;

    ColorListAdapter(Context context, int cellLayout, ArrayList<ColorItem> itemlist, boolean bAuto) {
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        items = itemlist;
        itemLayout = cellLayout;
        hasAutoItem = bAuto;
    }

    @Override
    public String getItem(int position) {
        // With the Auto row present, position 0 yields an empty name and position 3 reads the
        // entry at index 2.
        if(hasAutoItem)
            return position == 0 ? "" : items.get(position - 1).name;
        return items.get(position).name;
    }

    @Override
    public int getCount() {
        // the extra first row is the "Auto" entry
        if(hasAutoItem)
            return items.size() + 1;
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
            // A row is inflated only when no recycled view is offered; a reused row keeps its old
            // text and visibility, so each branch below resets both.
            row = inflater.inflate(itemLayout, parent, false);
        }

        TextView tagView = (TextView)row.findViewById(R.id.pop_tag_color);
        ImageView colorView = (ImageView) row.findViewById(R.id.pop_value_color);
        RelativeLayout layout = (RelativeLayout)row.findViewById(R.id.pop_value_color_layout);
        if(hasAutoItem) {
            if(position == 0) {
                tagView.setText("Auto");
                // Hides the swatch area for the Auto row, while the swatch background keeps
                // whatever color a recycled row last had.
                layout.setVisibility(View.INVISIBLE);
            } else {
                colorView.setBackgroundColor(Color.parseColor(items.get(position - 1).color));
                tagView.setText(items.get(position - 1).name);
                layout.setVisibility(View.VISIBLE);
            }
        } else {
            tagView.setText(items.get(position).name);
            colorView.setBackgroundColor(Color.parseColor(items.get(position).color));
            layout.setVisibility(View.VISIBLE);
        }
        row.setBackgroundColor(0xFFFFFFFF);

        return row;
    }

}
