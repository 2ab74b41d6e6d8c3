/*
 * Base activity for screens with a dropdown menu that zooms in and out next to a button.
 * initializeDropdownItems has to run after the layout is set, because the other methods use the
 * views it caches. While the menu is expanded, a transparent view added to the root layout catches
 * taps outside it and collapses it. isDropdownExpanded holds the intended state, which
 * adjustDropDownState applies to the view.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zentatec.forevermapngtrial.R;

public class DropdownActivity extends BaseActivity{
    /**
     * Flag which indicates if the drop down is expanded
     */
    boolean isDropdownExpanded;
    /**
     * The drop down button
     */
    View dropdownButton;
    /**
     * The drop down layout
     */
    View dropdownLayout;

    void initializeDropdownItems() {
        dropdownLayout = findViewById(R.id.dropdown_layout);
        dropdownButton = findViewById(R.id.dropdown_button);
    }
    
    /**
     * Handles event when dropdown is expanded.
     * 
     * @param event
     *        - MotionEvent which has been performed
     */
    @SuppressWarnings("deprecation")
    private boolean isEventInsideDropdownButton(MotionEvent event) {
        // getLocationOnScreen gives the button's top-left corner, which is compared with the
        // touch's raw screen coordinates; the edges count as inside. E.g. a 50x40 button at
        // (100,200) accepts x from 100 to 150 and y from 200 to 240.
        int[] location = new int[2];
        dropdownButton.getLocationOnScreen(location);
        if (event.getRawX() >= location[0] && event.getRawX() <= location[0] + dropdownButton.getWidth() && event.getRawY() >= location[1]
                && event.getRawY() <= location[1] + dropdownButton.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Adds the background of dropdown .
     */
    private void addDropdownBackground() {
        // The overlay is inflated and added only once. Later expansions only make it visible again
        // and reuse its touch listener.
        View transparentBackgroundView = findViewById(R.id.transparent_background_view);
        // if the transparent background element isn't in the layout yet
        if (transparentBackgroundView == null) {
            transparentBackgroundView = getLayoutInflater().inflate(R.layout.element_transparent_background, null);
            RelativeLayout.LayoutParams relatveLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);
            layoutRoot.addView(transparentBackgroundView, relatveLayoutParams);
            transparentBackgroundView.setVisibility(View.VISIBLE);
    
            // when the user tap out of the dropdown, it will colapse
            transparentBackgroundView.setOnTouchListener(new View.OnTouchListener() {
    
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Any touch on the overlay collapses the menu. Returning true for touches over
                    // the button consumes them, so the button's click handler does not toggle the
                    // menu open again. Other touches pass on to the views below.
                    collapseDropdown();
                    return isEventInsideDropdownButton(event);
                }
            });
        } else {
            // just set the visibility of the dropdown background element
            transparentBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the drop down.
     */
    void expandDropdown() {
        // adds the background for the dropdown elements
        addDropdownBackground();
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        // The layout is made visible before it animates, and it is brought to the front so it
        // draws above the overlay just added.
        dropdownLayout.setVisibility(View.VISIBLE);
        dropdownLayout.startAnimation(anim);
        dropdownLayout.bringToFront();
        isDropdownExpanded = true;
    }

    /**
     * Collapse the drop down.
     */
   void collapseDropdown() {
        
        // The layout stays visible while zoom_out plays and is hidden only when the animation
        // ends. The flag and the overlay change at once, so isDropdownExpanded can be false while
        // the layout is still VISIBLE.
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
        // listener for animation
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dropdownLayout.setVisibility(View.GONE);
                dropdownLayout.clearAnimation();
            }
        };
        anim.setAnimationListener(animListener);
        dropdownLayout.startAnimation(anim);

        isDropdownExpanded = false;
        View transparentBackgroundView = findViewById(R.id.transparent_background_view);
        if (transparentBackgroundView != null) {
            transparentBackgroundView.setVisibility(View.GONE);
        }
    }
    /**
     * Adjust the drop down state.
     */
    void adjustDropDownState() {
        // if the drop down should be expanded
        if (isDropdownExpanded && dropdownLayout.getVisibility() == View.GONE) {
            // Brings the view in line with the flag; e.g. a true flag with a GONE layout expands
            // it. Matching states do nothing.
            expandDropdown();
        } else if (!isDropdownExpanded && dropdownLayout.getVisibility() == View.VISIBLE) {
            collapseDropdown();
        }
    }
    /**
     * Handles on click event.
     * 
     * @param view
     *        the clicked view.
     */
    public void handleItemsClick(View view) {
        switch (view.getId()) {
            case R.id.dropdown_button:
                // The button toggles by the flag, not by the view's visibility.
                if (isDropdownExpanded) {
                    collapseDropdown();
                } else {
                    expandDropdown();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets width/height separators in drop down list.
     */
    public void setDropdownSeparators() {
        Button topElement = (Button) findViewById(R.id.top_element);
        Button middleElement = (Button) findViewById(R.id.middle_element);
        Button bottomElement = (Button) findViewById(R.id.bottom_element);
        // Picks the caption with the most characters as the width reference. The middle wins over
        // the top only when strictly longer, and the upper winner beats the bottom on ties. E.g.
        // lengths 5, 8, 8 pick the middle, while 5, 8, 9 keep the bottom.
        int maximumCaptionLengthElementId = R.id.bottom_element;
        Button longerUpperElement;
        if (middleElement.length() > topElement.length()) {
            longerUpperElement = middleElement;
        } else {
            longerUpperElement = topElement;
        }
        if (longerUpperElement.length() >= bottomElement.length()) {
            maximumCaptionLengthElementId = longerUpperElement.getId();
        }
        int[] ids = { R.id.top_element, R.id.middle_element, R.id.bottom_element, R.id.top_separator, R.id.bottom_separator };
        for (int index = 0; index < ids.length; index++) {
            // Every other button and both separators get their left and right edges aligned to the
            // reference, so they all share its width.
            if (ids[index] != maximumCaptionLengthElementId) {
                View view = findViewById(ids[index]);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, maximumCaptionLengthElementId);
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, maximumCaptionLengthElementId);
                view.setLayoutParams(layoutParams);
            }
        }
    }
}
