package com.zentatec.forevermapngtrial.ui.navigation;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.navigation.SKCrossingDescriptor;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.navigation.SKNavigationState;
import com.zentatec.ngx.navigation.SKVisualAdviceColor;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener  {

    @Override
    public void onVisualAdviceChanged(boolean firstVisualAdviceChanged, boolean secondVisualAdviceChanged, final SKNavigationState navigationState) {
        // The SDK may call this off the UI thread, and the ImageViews below may only be touched on
        // the UI thread.
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Stored before the destination check so that they stay current even while updates
                // are blocked. The render methods read these fields, so they must be set before
                // those methods are called.
                currentImageCrossingDescriptor = navigationState.getFirstCrossingDescriptor();
                nextImageCrossingDescriptor = navigationState.getSecondCrossingDescriptor();
                // Once the destination is reached, neither advice image is changed.
                if (!showDestinationReachedFlag) {
                    if (firstVisualAdviceChanged) {
                        // Only whether this is null is used; rendering always writes to a fixed
                        // path.
                        final String currentVisualAdviceFile = navigationState.getCurrentAdviceVisualAdviceFile();

                        if (currentVisualAdviceFile != null) {
                            setCurrentVisualAdviceImage();
                        } else {
                            // INVISIBLE keeps the view's layout space, unlike the GONE used in the
                            // render methods.
                            currentAdviceImage.setVisibility(View.INVISIBLE);
                        }
                    }

                    // if a second visual advice is available, render it as an image and assign it to a PNG file
                    if (secondVisualAdviceChanged) {
                        final String nextVisualAdviceFile = navigationState.getNextAdviceVisualAdviceFile();

                        if (nextVisualAdviceFile != null) {
                            setNextVisualAdviceImage();
                        } else {
                            nextAdviceImageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * The SKNavigationManager used to render the visual advice images.
     */
    public SKNavigationManager navigationManager;

    /**
     * Holds an R.color id and is used as the key for the icon and colour switches. Any id not
     * listed there falls to the dark default.
     */
    private int currentAdviceBackgroundDrawableId;

    private int nextAdviceBackgroundDrawableId;

    /**
     * The ImageView where the image corresponding to the next advice is set.
     */
    private ImageView nextAdviceImageView;

    /**
     * The SKCrossingDescriptor object for the current advice.
     */
    private SKCrossingDescriptor currentImageCrossingDescriptor;


    /**
     * The SKCrossingDescriptor object for the next advice.
     */
    private SKCrossingDescriptor nextImageCrossingDescriptor;

    /**
     * The path to the file where the next advice image is to be rendered.
     */
    private String nextVisualAdviceImage;

    /**
     * Specifies whether the first advice was received.
     */
    private boolean firstAdviceReceived;

    /**
     * While true, onVisualAdviceChanged leaves both advice images unchanged.
     */
    private boolean showDestinationReachedFlag;

    private ImageView currentAdviceImage;

    /**
     * Sets the destination advice image according to the maneuvers panel background
     */
    public void setDestinationIcon() {
        // The cases match those in getVisualAdviceColorAccordingToBackgroundsDrawableColor, so
        // icon and street colours follow the same panel. A new panel colour must be added to both
        // switches.
        switch (currentAdviceBackgroundDrawableId) {
            case R.color.red_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_red);
                break;
            case R.color.green_panel_day_background:
            case R.color.blue_panel_day_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise);
                break;
            case R.color.white:
            case R.color.yellow_panel_day_background:
            case R.color.speedcam_progress:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_dark);
                break;
            case R.color.green_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_green);
                break;
            case R.color.blue_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_blue);
                break;
            case R.color.yellow_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_yellow);
                break;
            case R.color.white_default_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_lightgrey);
                break;
            default:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_dark);
                break;
        }
    }

    /**
     * Gets the {@link SKVisualAdviceColor} based on the maneuvers panel background colour with alpha
     *
     * @param forCurrent whether the colours are for the current advice (true) or the next advice (false)
     * @return {@link SKVisualAdviceColor} based on current colour scheme
     */
    public SKVisualAdviceColor getVisualAdviceColorAccordingToBackgroundsDrawableColor(boolean forCurrent) {
        // Each colour is an RGBA float array with values from 0 to 1. Allowed and forbidden
        // streets use alpha 0.5, which is half opacity. The route street uses alpha 1, so it
        // stands out in the same hue.
        int drawableColorId;
        SKVisualAdviceColor visualAdviceColors = new SKVisualAdviceColor();
        if (forCurrent) {
            drawableColorId = currentAdviceBackgroundDrawableId;
        } else {
            drawableColorId = nextAdviceBackgroundDrawableId;
        }
        switch (drawableColorId) {
            case R.color.red_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{1f, 0.525f, 0.486f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{1f, 0.525f, 0.486f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{1f, 0.525f, 0.486f, 1f});
                break;
            case R.color.green_panel_day_background:
            case R.color.blue_panel_day_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{1f, 1f, 1f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{1f, 1f, 1f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{1f, 1f, 1f, 1f});
                break;
            case R.color.white:
            case R.color.yellow_panel_day_background:
            case R.color.speedcam_progress:
                visualAdviceColors.setAllowedStreetColor(new float[]{0.2f, 0.2f, 0.2f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.2f, 0.2f, 0.2f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.2f, 0.2f, 0.2f, 1f});
                break;
            case R.color.green_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{0.439f, 1f, 0.596f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.439f, 1f, 0.596f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.439f, 1f, 0.596f, 1f});
                break;
            case R.color.blue_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{0.486f, 0.827f, 1f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.486f, 0.827f, 1f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.486f, 0.827f, 1f, 1f});
                break;
            case R.color.yellow_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{1f, 0.854f, 0.486f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{1f, 0.854f, 0.486f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{1f, 0.854f, 0.486f, 1f});
                break;
            case R.color.white_default_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{0.925f, 0.925f, 0.925f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.925f, 0.925f, 0.925f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.925f, 0.925f, 0.925f, 1f});
                break;
            default:
                // Matches the white and day yellow cases, giving dark grey streets. For example,
                // 0.2 is about 51 of 255 per channel.
                visualAdviceColors.setAllowedStreetColor(new float[]{0.2f, 0.2f, 0.2f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.2f, 0.2f, 0.2f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.2f, 0.2f, 0.2f, 1f});
                break;
        }
        // Set for every case so the rendered image is fully transparent behind the streets,
        // letting the panel background show through.
        visualAdviceColors.setBackgroundColor(new float[]{0f, 0f, 0f, 0f});
        return visualAdviceColors;
    }

    /**
     * Renders the current visual advice image as an image and assigns it to a PNG file.
     */
    public void setCurrentVisualAdviceImage() {
        // Nothing is rendered before the first advice arrives. The view keeps whatever it showed
        // before.
        if (firstAdviceReceived) {
            // A fixed file name, so each render overwrites the previous image.
            String currentVisualAdviceImage = ForeverMapUtils.getCurrentMapsFolderPath(BaseActivity.currentActivity) + "/current_advice_image.png";
            final SKVisualAdviceColor visualAdviceColor = getVisualAdviceColorAccordingToBackgroundsDrawableColor(true);
            // The image must be written to the file before it is decoded. Decoding first would
            // show the previous advice.
            navigationManager.renderVisualAdviceImage(currentImageCrossingDescriptor, currentVisualAdviceImage, visualAdviceColor);
            // If the view is null, nothing is shown and no exception is thrown.
            if (currentAdviceImage != null && currentVisualAdviceImage != null) {
                currentAdviceImage.setImageBitmap(BitmapFactory.decodeFile(currentVisualAdviceImage));
                currentAdviceImage.setVisibility(View.VISIBLE);
            } else if (currentAdviceImage != null) {
                currentAdviceImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders the next visual advice image as an image and assigns it to a PNG file.
     */
    public void setNextVisualAdviceImage() {
        if (firstAdviceReceived) {
            // Unlike the current advice path, this path is kept in a field. It uses its own file
            // so the two images never overwrite each other.
            nextVisualAdviceImage = ForeverMapUtils.getCurrentMapsFolderPath(BaseActivity.currentActivity) + "/next_advice_image.png";
            final SKVisualAdviceColor visualAdviceColor = getVisualAdviceColorAccordingToBackgroundsDrawableColor(false);
            // Uses the next-advice background colours, so this image can differ in colour from the
            // current one.
            navigationManager.renderVisualAdviceImage(nextImageCrossingDescriptor, nextVisualAdviceImage, visualAdviceColor);
            if (nextAdviceImageView != null && nextVisualAdviceImage != null) {
                nextAdviceImageView.setImageBitmap(BitmapFactory.decodeFile(nextVisualAdviceImage));
                nextAdviceImageView.setVisibility(View.VISIBLE);
            } else if (nextAdviceImageView != null) {
                nextAdviceImageView.setVisibility(View.GONE);
            }
        }
    }
}
