/*
 * Draws a circular reading-progress indicator: a full background disc, a pie wedge for the
 * percentage on top, and a stroked outline ring. Sizes are fixed in the constructor from screen
 * density. setProgress only stores the value, so the wedge changes on the next onDraw.
 */
package com.belritra.appclub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.bms.romanceg.R;

public class ReadRateView extends View
{

	int progress = 0;
	
	Paint progressPaint;
	Paint trackPaint;
	
	Paint borderPaint;
	
	RectF trackBounds;
	RectF borderBounds;
	
	public ReadRateView(Context c)
	{
		super(c);
		
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		
		// densityDpi divided by 160 gives the dp-to-pixel scale. E.g. at 320 dpi handle is 2,
		// square is 100 and ref is 96, so trackBounds spans 4 to 96 pixels on both axes.
		float handle = (float)dm.densityDpi / 160.0f;
		
		int area = 50;
		float square = (float)area * handle;
		float ref = 48.0f * handle;
		trackBounds = new RectF(square - ref, square - ref, ref, ref);
		
		float inset = 0.0f * handle;
		RectF progressBound = new RectF(inset, inset, square, square);
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setFilterBitmap(true);
		progressPaint.setColor(getResources().getColor(R.color.readrate));
		
		trackPaint = new Paint();
		trackPaint.setAntiAlias(true);
		trackPaint.setFilterBitmap(true);
		trackPaint.setColor(getResources().getColor(R.color.readrate_bg));
		
		float delta = 1.0f;
		// The outline box is shifted one pixel right and down from trackBounds, e.g. 5 to 97 at
		// 320 dpi.
		borderBounds = new RectF(square - ref + delta, square - ref + delta, ref + delta, ref + delta);
		
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setFilterBitmap(true);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setColor(getResources().getColor(R.color.readrate));
		borderPaint.setStrokeWidth(2.0f);
		
	}

	public void setProgress(int per)
	{
		progress = per;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.parseColor("#00ffffff"));
				
		canvas.drawArc(trackBounds, -90, 360.0f, true, trackPaint);
		// Angles start at -90, which is the top. Multiplying progress by 3.6 maps percent to
		// degrees, e.g. 50 sweeps 180 degrees clockwise.
		canvas.drawArc(trackBounds, -90, progress * 3.6f, true, progressPaint);
		canvas.drawArc(borderBounds, -90, 360.0f, true, borderPaint);
	}

}
