package com.zentatec.forevermapngtrial.ui.custom.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Picks one part of a coordinate (degrees, minutes or seconds): a "+" button, the value followed
 * by its unit, which can also be typed, and a "-" button. The value stays within the range set;
 * the buttons wrap around at its ends. A degrees picker linked to its minutes and seconds pickers
 * holds them at their minimum while the degrees are at their maximum (90° or 180°).
 */
public class CoordinatePicker extends LinearLayout {

    private EditText valueField;

    private int start;

    private int end;

    private int current;

    /**
     * The unit shown after the value; 0 shows none.
     */
    private char unit;

    /**
     * The degrees picker of a minutes or seconds picker
     */
    private CoordinatePicker degPicker;

    /**
     * The minutes and seconds pickers of a degrees picker
     */
    private CoordinatePicker minPicker, secPicker;

    public CoordinatePicker(Context context) {
        this(context, null);
    }

    public CoordinatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        Button incrementButton = new Button(context);
        incrementButton.setText("+");
        incrementButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                readValueField();
                setCurrent(current < end ? current + 1 : start);
            }
        });

        valueField = new EditText(context);
        valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueField.setGravity(Gravity.CENTER);
        valueField.setSelectAllOnFocus(true);
        valueField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    readValueField();
                }
            }
        });
        valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                readValueField();
                return false;
            }
        });

        Button decrementButton = new Button(context);
        decrementButton.setText("-");
        decrementButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                readValueField();
                setCurrent(current > start ? current - 1 : end);
            }
        });

        addView(incrementButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(valueField, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(decrementButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showCurrent();
    }

    /**
     * Sets the range of the value; the current value is brought into it.
     */
    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        setCurrent(current);
    }

    public void setUnit(char unit) {
        this.unit = unit;
        showCurrent();
    }

    public void setMinSecPickers(CoordinatePicker minPicker, CoordinatePicker secPicker) {
        this.minPicker = minPicker;
        this.secPicker = secPicker;
    }

    public void setDegPicker(CoordinatePicker degPicker) {
        this.degPicker = degPicker;
    }

    /**
     * Sets the value, kept within the range.
     */
    public void setCurrent(int current) {
        if (current < start) {
            current = start;
        } else if (current > end) {
            current = end;
        }
        // at the maximum degrees, minutes and seconds can only be at their minimum
        if (degPicker != null && degPicker.current == degPicker.end) {
            current = start;
        }
        this.current = current;
        showCurrent();
        if (current == end) {
            if (minPicker != null) {
                minPicker.setCurrent(minPicker.start);
            }
            if (secPicker != null) {
                secPicker.setCurrent(secPicker.start);
            }
        }
    }

    public int getCurrent() {
        readValueField();
        return current;
    }

    /**
     * Takes the digits the user typed into the value field as the new value.
     */
    private void readValueField() {
        String digits = valueField.getText().toString().replaceAll("[^0-9]", "");
        if (digits.length() > 0 && digits.length() < 10 && Integer.parseInt(digits) != current) {
            setCurrent(Integer.parseInt(digits));
        }
    }

    private void showCurrent() {
        valueField.setText(unit == 0 ? Integer.toString(current) : Integer.toString(current) + unit);
    }
}
