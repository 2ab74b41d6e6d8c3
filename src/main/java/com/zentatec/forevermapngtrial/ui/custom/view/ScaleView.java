package com.zentatec.forevermapngtrial.ui.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view for layouting a scale bar
 * 
 */
public class ScaleView extends View {
	
	private Paint blackPaint;
	private Paint whitePaint;
	private float scaleSize;
	private Paint distanceTextPaint;
	private int dipScale;
	public static final float pixScale = 150f;
	private float dipTextSize;
	private static final float pixTextSize = 13f;
	private String distanceText;
	
	public ScaleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
		// scale for 150 dp
		dipScale = (int) ((pixScale * context.getResources().getDisplayMetrics().density) + 0.5);
		// Kept as a float, so the +0.5 is not truncated. Example: density 2 gives 26.5, while
		// dipScale gives (int) 300.5 = 300.
		dipTextSize = (float) ((pixTextSize * context.getResources().getDisplayMetrics().density) + 0.5);
		init();
	}
	
	/**
	 * Initialize the paints
	 */
	private void init()
	{
		distanceTextPaint = new Paint();
		
		distanceTextPaint.setColor(Color.BLACK);
		distanceTextPaint.setTextSize(dipTextSize);
		
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStyle(Paint.Style.FILL);
		
		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	/**
	 * Compute view width
	 * @param measureSpec The width measure spec
	 * @return The measured width
	 */
	private int measureWidth(int measureSpec)
	{
		int result = 0;
		
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The natural width is the scale length, capped by the parent under AT_MOST.
			result = dipScale;
			
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	
	/**
	 * Compute view height
	 * @param measureSpec The height measure spec
	 * @return The measured height
	 */
	private int measureHeight(int measureSpec)
	{
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		int mAscent = (int) distanceTextPaint.ascent();
		
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// ascent is negative, so -ascent + descent is the text height, plus the 15px bar area
			// below the baseline and vertical padding.
			result = (int) (-mAscent + distanceTextPaint.descent()) + 15 + getPaddingTop() + getPaddingBottom();
			
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	
	/**
	 * Set the text of the scale view
	 * @param text The distance text
	 */
	public void setDistanceText(String text)
	{
		distanceText = text;
		
		requestLayout();
		invalidate();
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		// Nothing is drawn until setDistanceText has been given a non-null text.
		if(distanceText != null) {
			// draw external line
			canvas.drawLine(0, getHeight() - 5, dipScale, getHeight() - 5, blackPaint);
			// draw left vertical line
			canvas.drawLine(0, getHeight() - 5, 0, getHeight() - 15, blackPaint);
			// draw right vertical line
			canvas.drawLine(dipScale, getHeight() - 15, dipScale, getHeight() - 5, blackPaint);
			
			// compute part length
			final float part = scaleSize / 4;
			final float startY = getHeight() - 13;
			final float endY = getHeight() - 5;
			
			// first part white
			canvas.drawRect(dipScale - scaleSize, startY, dipScale - scaleSize + part, endY, whitePaint);
			// draw dash
			canvas.drawLine(dipScale - scaleSize, startY, dipScale - scaleSize + part, startY, blackPaint);
			// draw first vertical line
			canvas.drawLine(dipScale - scaleSize, startY, dipScale - scaleSize, endY, blackPaint);
			// second  part black
			canvas.drawRect(dipScale - scaleSize + part, startY, dipScale - scaleSize + 2 * part, endY, blackPaint);
			// third part white
			canvas.drawRect(dipScale - scaleSize + 2 * part, startY, dipScale - scaleSize + 3 * part, endY, whitePaint);
			// draw dash
			canvas.drawLine(dipScale - scaleSize + 2 * part, startY, dipScale - scaleSize + 3 * part, startY, blackPaint);
			// fourth part black
			canvas.drawRect(dipScale - scaleSize + 3 * part, startY, dipScale, endY, blackPaint);
			
			// draw the distance text
			final float textWidth = distanceTextPaint.measureText(distanceText, 0, distanceText.length());
			
			// The text is right-aligned 2px before the bar end, with its baseline 2px above the
			// segment tops.
			canvas.drawText(distanceText, (dipScale - textWidth) - 2, startY - 2, distanceTextPaint);
		}
	}
	
	/**
	 * Set the size of the scale bar
	 * @param scaleSize The size of the scale bar
	 */
	public void setScaleSize(float scaleSize)
	{
		// No invalidate here, so a new size appears only at the next redraw, for example after
		// setDistanceText.
		this.scaleSize = scaleSize;
	}
}
