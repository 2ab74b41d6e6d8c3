/*
 * Draws a two-position switch whose width comes from the wider of its two texts and whose thumb
 * fills the half of the track for the current state. The constructor reads the styled attributes
 * and prepares the paints. onMeasure and onDraw both size the track through getHalfWidth, so
 * measured and drawn widths agree. setChecked redraws the view so the thumb and text colours
 * follow the state.
 */
package com.zentatec.forevermapngtrial.ui.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.zentatec.forevermapngtrial.R;

/**
 * An on/off switch: a track showing its left text (off) and its right text (on) and a thumb over
 * the side of the current state. A click toggles it. Reads the attributes of R.styleable.Switch.
 */
public class CustomSwitch extends CompoundButton {

    private CharSequence textLeft;

    private CharSequence textRight;

    private int switchMinWidth;

    private int switchPadding;

    private int innerPadding;

    private int colorUnChecked;

    private int colorChecked;

    private Drawable backgroundDrawable;

    private Drawable switchDrawable;

    private Paint textPaint;

    private Paint fillPaint;

    public CustomSwitch(Context context) {
        this(context, null);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchStyle);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch, defStyle, 0);
        textLeft = a.getText(R.styleable.Switch_textLeft);
        textRight = a.getText(R.styleable.Switch_textRight);
        switchMinWidth = a.getDimensionPixelSize(R.styleable.Switch_switchMinWidth, 0);
        switchPadding = a.getDimensionPixelSize(R.styleable.Switch_switchPadding, 0);
        // When the attribute is missing, the inner padding defaults to 8 dp, scaled by the screen
        // density.
        innerPadding = a.getDimensionPixelSize(R.styleable.Switch_innerPadding,
                (int) (8 * context.getResources().getDisplayMetrics().density));
        colorUnChecked = a.getColor(R.styleable.Switch_colorUnChecked, Color.GRAY);
        colorChecked = a.getColor(R.styleable.Switch_colorChecked, Color.rgb(0, 150, 0));
        backgroundDrawable = a.getDrawable(R.styleable.Switch_backgroundDrawable);
        switchDrawable = a.getDrawable(R.styleable.Switch_switchDrawable);
        // The default is the state the parent constructor already set, so a missing attribute
        // leaves that state unchanged.
        setChecked(a.getBoolean(R.styleable.Switch_isChecked, isChecked()));
        a.recycle();

        // Missing texts become empty strings so that measureText and drawText never get null.
        if (textLeft == null) {
            textLeft = "";
        }
        if (textRight == null) {
            textRight = "";
        }
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getTextSize());
        textPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    /**
     * @return the width of one half of the track
     */
    private int getHalfWidth() {
        // getHalfWidth returns the wider text plus inner padding on both sides, but never less
        // than half the minimum width, rounded up. For example, texts of 40 and 52 px with 8 px
        // padding give 68, and a minimum width of 101 gives 51, so the result is 68.
        int textWidth = (int) Math.ceil(Math.max(textPaint.measureText(textLeft.toString()),
                textPaint.measureText(textRight.toString())));
        return Math.max(textWidth + 2 * innerPadding, (switchMinWidth + 1) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // switchPadding is added only to the measured width. onDraw aligns the track to the right
        // padding, so the extra room stays on the left.
        int width = 2 * getHalfWidth() + getPaddingLeft() + getPaddingRight() + switchPadding;
        int height = fm.descent - fm.ascent + 2 * innerPadding + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int half = getHalfWidth();
        // The track is anchored to the right edge, so any extra width given by the parent stays
        // empty on the left.
        int left = getWidth() - getPaddingRight() - 2 * half;
        Rect track = new Rect(left, getPaddingTop(), left + 2 * half, getHeight() - getPaddingBottom());
        // When checked, the thumb covers the right half of the track; otherwise it covers the left
        // half.
        Rect thumb = isChecked() ? new Rect(track.centerX(), track.top, track.right, track.bottom)
                : new Rect(track.left, track.top, track.centerX(), track.bottom);

        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(track);
            backgroundDrawable.draw(canvas);
        } else {
            fillPaint.setColor(Color.LTGRAY);
            canvas.drawRect(track, fillPaint);
        }
        if (switchDrawable != null) {
            switchDrawable.setBounds(thumb);
            switchDrawable.draw(canvas);
        } else {
            fillPaint.setColor(isChecked() ? colorChecked : colorUnChecked);
            canvas.drawRect(thumb, fillPaint);
        }

        // This centres the text vertically: ascent is negative, so an ascent of -20 and a descent
        // of 5 move the baseline 7.5 px below the centre.
        float textY = track.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        // The text lying under the thumb is drawn white and the other text black. For example,
        // when checked, the right text is white.
        textPaint.setColor(isChecked() ? Color.BLACK : Color.WHITE);
        // Each text is centred in its own half, a quarter of the track width in from its edge.
        canvas.drawText(textLeft.toString(), track.left + half / 2f, textY, textPaint);
        textPaint.setColor(isChecked() ? Color.WHITE : Color.BLACK);
        canvas.drawText(textRight.toString(), track.right - half / 2f, textY, textPaint);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }
}
