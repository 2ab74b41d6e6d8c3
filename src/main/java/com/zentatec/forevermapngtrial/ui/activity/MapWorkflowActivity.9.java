package com.zentatec.forevermapngtrial.ui.activity;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.ScaleView;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.ScaleControls;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import java.util.List;

/**
 * Map screen that reacts to routing, map surface, metadata, map download and orientation sensor
 * events.
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener, SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

    public static boolean mustReloadAllTextLayout = false;
    /** Place set as start or destination of the requested route. */
    public static Place routeMarginPlace;
    private ForeverMapApplication mapApp;
    private ApplicationPreferences appPrefs;

    private HorizontalScrollView horizontalScrollView;
    private List<Place> horizontalTopBarItemList;
    private float currentCompassValue;
    private long lastTimeWhenReceivedGpsSingnal;
    private SensorManager sensorManager;
    private Sensor orientation;
    private float[] orientationValues;
    private boolean mapsUpdateScreenIsShown;
    private ViewGroup updateDisclaimer;
    /** The distance of the route. */
    private int routeLength;
    /**
     * Route distance unit which will be used to store settings param for km or miles.
     */
    private String routeDistanceUnit;
    /**
     * True if you have to open automatically popup from cluster at destination.
     */
    private boolean shouldOpenPopupOnDestination;
    /**
     * Selected top item bar index.
     */
    private int selectedTopBarItemIndex;
    /**
     * Scale view shown on the map.
     */
    private ScaleView scaleView;
    /**
     * Scales controller used to get scale values.
     */
    private ScaleControls scaleControls;
    /**
     * Map view instance which operates with.
     */
    private SKMapSurfaceView mapView;
    /**
     * Passed to the map popup when the popup of the active cluster item is updated.
     */
    private boolean shouldBeUp;
    /**
     * The overlay which contains the routing elements.
     */
    private RelativeLayout routingOverlay;
    /**
     * Last exact device screen orientation.
     */
    private int lastExactScreenOrientation = -1;

    public void setHorizontalTobBarItems(int selectedItemIndex) {
        // the top layout for POIs horizontal scroll view
        RelativeLayout linLayout = (RelativeLayout) findViewById(R.id.lin_layout);
        // Clears the old items first so that rebuilding the bar does not duplicate them or their
        // IDs.
        linLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        int size = horizontalTopBarItemList.size();
        for (int i = 0; i < size; i++) {
            // inflate the item view
            View horizontalItem = inflater.inflate(R.layout.element_top_horizontal_list_item, null, false);
            // find the item text view and set it depending on the position
            TextView horizontolItemText = (TextView) horizontalItem.findViewById(R.id.poi_text_view);
            // add PoI text view
            RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsTextView.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            paramsTextView.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            // the GT-P1000 model needs special layout
            if (Build.MODEL.equals("GT-P1000")) {
                paramsTextView.setMargins(0, (int) ForeverMapUtils.dipToPix(-7, this), 0, 0);
                horizontolItemText.setPadding((int) ForeverMapUtils.dipToPix(3, this), 0, (int) ForeverMapUtils.dipToPix(18, this), (int) ForeverMapUtils.dipToPix(3, this));
            } else {
                horizontolItemText.setPadding((int) ForeverMapUtils.dipToPix(5, this), 0, (int) ForeverMapUtils.dipToPix(20, this), 0);
            }
            horizontolItemText.setLayoutParams(paramsTextView);
            horizontolItemText.setText(horizontalTopBarItemList.get(i).getDisplayedName());
            // setting the maximum width for the text view to keep it marquee while
            // it will reach the maximum of it and not larger
            horizontolItemText.setMaxWidth((int) ForeverMapUtils.dipToPix(200, this));
            horizontolItemText.setSingleLine();
            // -1 repeats the marquee without end. setSelected(true) below is needed for the
            // marquee to run.
            horizontolItemText.setMarqueeRepeatLimit(-1);
            horizontolItemText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // fade the text if is too long
            horizontolItemText.setSelected(true);
            // perform the measuring in order to get the optimum width for the text view
            horizontolItemText.measure(0, 0);
            // find the relative layout which centers the text view
            RelativeLayout poiTextViewLayout = (RelativeLayout) horizontalItem.findViewById(R.id.poi_text_view_layout);
            // depending on the measured width, set and resize the relative layout parameters
            RelativeLayout.LayoutParams paramsTextLayout;
            if (Build.MODEL.equals("GT-P1000")) {
                // The layout is the measured text width plus 15 raw pixels, not dp.
                paramsTextLayout = new RelativeLayout.LayoutParams(horizontolItemText.getMeasuredWidth() + 15, (int) ForeverMapUtils.dipToPix(40, this));
            } else {
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
                        || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    paramsTextLayout = new RelativeLayout.LayoutParams(horizontolItemText.getMeasuredWidth() + 15,
                            (int) ForeverMapUtils.dipToPix(36, this));
                } else {
                    paramsTextLayout = new RelativeLayout.LayoutParams(horizontolItemText.getMeasuredWidth() + 15,
                            (int) ForeverMapUtils.dipToPix(58, this));
                }
            }
            paramsTextLayout.setMargins((int) ForeverMapUtils.dipToPix(8, this), (int) ForeverMapUtils.dipToPix(9, this), (int) ForeverMapUtils.dipToPix(8, this),
                    (int) ForeverMapUtils.dipToPix(12, this));
            poiTextViewLayout.setLayoutParams(paramsTextLayout);
            poiTextViewLayout.setClickable(true);
            poiTextViewLayout.measure(0, 0);
            // add the on click listener
            poiTextViewLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // save the selected item and set it as selected
                    Place selectedPlace = horizontalTopBarItemList.get(v.getId() - 1);
                    // The map is centered on the place only in map mode 0. The item is still
                    // selected in every mode.
                    if (mapApp.getMapMode() == 0) {
                        // change the current position in order to be a smoough transition
                        // between clusters
                        int[] clusterMercatorCoords = mapView.getClusterLocation((int) selectedPlace.getMercatorX(), (int) selectedPlace.getMercatorY(),
                                selectedPlace.getCategoryID(), selectedPlace.getPlaceId() >= 7);
                        // -1 means the place is not in a cluster, so the place's own Mercator
                        // coordinates are used instead.
                        if (clusterMercatorCoords[0] == -1) {
                            clusterMercatorCoords = new int[] { (int) selectedPlace.getMercatorX(), (int) selectedPlace.getMercatorY() };
                        }
                        double[] gpsCoords = mapView.mercatorToGps(clusterMercatorCoords[0], clusterMercatorCoords[1]);
                        // Smooth pan over 1000 ms.
                        mapView.centerMapOnPositionSmooth(gpsCoords[0], gpsCoords[1], 1000);
                    }

                    changeSelectedTopBarItem(horizontalTopBarItemList.indexOf(selectedPlace));
                    tapOnPOI(selectedPlace, false, false, true, true);
                    // deselect any cluster item
                    mapView.deselectClusterObjects();
                    changeSelectedTopBarItem(horizontalTopBarItemList.indexOf(selectedPlace));
                    boolean isRecent = selectedPlace.getPlaceId() > 7;
                    mapView.setActiveElementInCluster((int) selectedPlace.getMercatorX(), (int) selectedPlace.getMercatorY(), selectedPlace.getCategoryID(),
                            isRecent);
                }
            });
            // set relative layout params of the image depending on the resolution
            RelativeLayout.LayoutParams paramsIcon;
            // special for the GT-P1000 model
            if (Build.MODEL.equals("GT-P1000")) {
                paramsIcon = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(45, this), (int) ForeverMapUtils.dipToPix(45, this));
                // The icon's left margin is the layout width minus about half the icon size, so
                // the icon overlaps the right edge of the label.
                paramsIcon.setMargins(poiTextViewLayout.getMeasuredWidth() - (int) ForeverMapUtils.dipToPix(23, this), (int) ForeverMapUtils.dipToPix(-6, this), 0,
                        0);
            } else {
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
                        || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {

                    paramsIcon = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(40, this), (int) ForeverMapUtils.dipToPix(40, this));
                    paramsIcon.setMargins(poiTextViewLayout.getMeasuredWidth() - (int) ForeverMapUtils.dipToPix(20, this),
                            (int) ForeverMapUtils.dipToPix(-5, this), 0, 0);
                } else {
                    paramsIcon = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(50, this), (int) ForeverMapUtils.dipToPix(50, this));
                    paramsIcon.setMargins(poiTextViewLayout.getMeasuredWidth() - (int) ForeverMapUtils.dipToPix(25, this),
                            (int) ForeverMapUtils.dipToPix(-6, this), 0, 0);
                }
            }
            // get the ImageView associated with the image
            ImageView horizontalItemIcon = (ImageView) horizontalItem.findViewById(R.id.poi_icon);
            boolean isRecent = mapApp.isRecent(horizontalTopBarItemList.get(i));
            if (mapApp.isFavorite(horizontalTopBarItemList.get(i))) {
                horizontalItemIcon.setImageResource(R.drawable.icon_poi_bookmarked);
            } else {
                horizontalItemIcon.setImageResource(Place.getImageResourceId(horizontalTopBarItemList.get(i).getCategoryID(), this, isRecent, false, false));
            }
            horizontalItemIcon.setLayoutParams(paramsIcon);
            // set the horizontal item and text view with an unique ID (used later to center
            // on that item if it is needed)
            horizontalItem.setId(i + 1);
            // The clickable layout gets the same ID as its item because onClick reads the index
            // from the clicked view.
            poiTextViewLayout.setId(i + 1);
            // params representing the relation between the current item and the previous one
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Every item after the first is placed right of the previous one and overlaps it by 12
            // dp.
            if (i + 1 > 1) {
                params.addRule(RelativeLayout.RIGHT_OF, i);
                params.setMargins((int) ForeverMapUtils.dipToPix(-12, this), 0, 0, 0);
            }
            horizontalItem.setLayoutParams(params);
            linLayout.addView(horizontalItem);
        }

        // The bar is made visible and its scroll bar disabled only the first time. Later calls
        // only replace the items.
        if (horizontalListLayout.getVisibility() == View.GONE) {
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
            horizontalListLayout.setVisibility(View.VISIBLE);
        }
        // Selection is applied only after all items have been added, so the selected index must
        // exist in the new list.
        changeSelectedTopBarItem(selectedItemIndex);

    }

    /**
     * Update section of route distance.
     *
     * @param routeDistance The distance.
     */
    private void updateRouteDistanceTextView(int routeDistance) {

        // update route distance
        if (routingOverlay != null && routingOverlay.getVisibility() == View.VISIBLE && routeLength != 0) {
            // Runs only while the routing overlay is visible and a route length is known.
            TextView distanceTV = (TextView) routingOverlay.findViewById(R.id.route_distance_textview);
            distanceTV.setText(ComputingDistance.convertAndformatDistance(routeDistance, this));
            // store the distance unit used for the displayed distance
            routeDistanceUnit = appPrefs.getStringPreference("distanceUnit");
        }

    }

    /**
     * Update position of bubble from cluster.
     *
     * @return Array of x, y position inserted on the screen.
     */
    private double[] updatePopupFromCluster() {
        // selectedTopBarItemIndex must be a valid index into horizontalTopBarItemList. Places with
        // an ID above 7 are looked up as recent.
        int[] activeItemClusterCoordMercator = mapView.getClusterLocation((int) horizontalTopBarItemList.get(selectedTopBarItemIndex).getMercatorX(),
                (int) horizontalTopBarItemList.get(selectedTopBarItemIndex).getMercatorY(), horizontalTopBarItemList.get(selectedTopBarItemIndex).getCategoryID(),
                horizontalTopBarItemList.get(selectedTopBarItemIndex).getPlaceId() > 7);
        double[] screenPos;
        // -1 means no cluster was found, so the popup is anchored at the place's GPS position,
        // passed as longitude then latitude.
        if (activeItemClusterCoordMercator[0] != -1) {
            screenPos = mapView.mercatorToScreen(activeItemClusterCoordMercator[0], activeItemClusterCoordMercator[1]);
        } else {
            screenPos = mapView.gpsToScreen(horizontalTopBarItemList.get(selectedTopBarItemIndex).getLongitude(), horizontalTopBarItemList.get(selectedTopBarItemIndex)
                    .getLatitude());
        }
        // update map popup
        updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
        // Returns the same screen position that was given to the popup.
        return screenPos;

    }

    /**
     * Set selected place as destination of current route.
     *
     * @param p Selected place.
     */
    private void setSelectedPlaceAsRouteDestination(Place p) {
        ForeverMapApplication fma = (ForeverMapApplication) getApplicationContext();

        // When the starting point is being chosen, the place becomes the route start. Otherwise it
        // becomes the destination, but only if a start already exists. If not, nothing changes.
        if (!fma.isStartingPoint()) {
            if (fma.getStartRoutingPlace() != null) {
                routeMarginPlace = p;
                shouldOpenPopupOnDestination = true;
                fma.setDestinationRoutingPlace(p);
                fma.setEndRoutingType((byte) 4);
                drawRoute(false);
            }
        } else {
            routeMarginPlace = p;
            shouldOpenPopupOnDestination = true;
            fma.setStartRoutingPlace(p);
            fma.setStartRoutingType((byte) 4);
            drawRoute(false);
        }
    }

    /**
     * Displays the update resources screen.
     *
     * @param totalMapsDownloadSize
     *            the size of the maps download
     */
    private void inflateAndShowResourcesUpdateScreen(final long totalMapsDownloadSize) {
        // View changes must happen on the UI thread.
        runOnUiThread(new Runnable() {

            public void run() {
                Logging.writeLog("MapWorkflowActivity", "Show UpdateScreen", 0);
                LayoutInflater inflater = currentActivity.getLayoutInflater();

                updateDisclaimer = (ViewGroup) inflater.inflate(R.layout.update_screen_activity, null, false);
                RelativeLayout.LayoutParams disclaimerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                ((RelativeLayout) currentActivity.findViewById(R.id.layout_root)).addView(updateDisclaimer, disclaimerParams);

                displayUpdateScreen(2);

                TextView screenTitle = (TextView) findViewById(R.id.updates_title);
                screenTitle.setText(getResources().getString(R.string.application_update_title));

                TextView screenMessage = (TextView) findViewById(R.id.updates_message);

                if ("trial".equals("trial")) {
                    screenMessage.setText(getResources().getString(R.string.trial_application_updates_without_new_resources_message));
                } else {

                    if (totalMapsDownloadSize == 0) {
                        screenMessage.setText(getResources().getString(R.string.application_updates_without_new_resources_message));

                    } else {
                        screenMessage.setText(getResources().getString(R.string.application_updates_with_new_resources_message));
                    }
                }

                // The download size row appears only when there is something to download.
                if (totalMapsDownloadSize != 0) {
                    RelativeLayout mapsDataContainer = (RelativeLayout) findViewById(R.id.maps_data_container);
                    mapsDataContainer.setVisibility(View.VISIBLE);
                    TextView mapsDataSize = (TextView) findViewById(R.id.maps_data_size);
                    mapsDataSize.setText(StringUtils.convertBytesToStringRepresentation(totalMapsDownloadSize));
                }
                // The offline note and text are shown only when the application is not online.
                if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                    TextView offlineModeNote = (TextView) findViewById(R.id.offline_mode_note);
                    offlineModeNote.setVisibility(View.VISIBLE);
                    TextView offlineModeText = (TextView) findViewById(R.id.offline_mode_text);
                    offlineModeText.setVisibility(View.VISIBLE);
                }
                // Set only after the screen is fully built.
                mapsUpdateScreenIsShown = true;
            }
        });
    }

    /**
     * Moves the current compass value a tenth of the way towards the new value,
     * going the shorter way around the circle.
     */
    private void applySmoothAlgorithm(float newCompassValue) {
        // Eases the heading toward the new reading by a tenth of the gap. Example: current 100,
        // new 120 gives 102. When the raw gap is 180 or more, the step goes through 0/360 instead
        // of across the circle.
        if (Math.abs(newCompassValue - currentCompassValue) < 180) {
            currentCompassValue = currentCompassValue + 0.1f * (newCompassValue - currentCompassValue);
        } else {
            if (currentCompassValue > newCompassValue) {
                // Current is above new, so step upward through 360. Example: current 350, new 10
                // gives (710 + 0.1 * 20) % 360 = 352, not a jump down toward 10.
                currentCompassValue = (360 + currentCompassValue + 0.1f * ((360 + newCompassValue - currentCompassValue) % 360)) % 360;
            } else {
                // Current is below new, so step downward through 0. Example: current 10, new 350
                // gives (370 - 0.1 * 20) % 360 = 8.
                currentCompassValue = (360 + currentCompassValue - 0.1f * ((360 - newCompassValue + currentCompassValue) % 360)) % 360;
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values;
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ORIENTATION:
            values = event.values;
            // A null array means the sensor was stopped, so late events are ignored. The copy
            // assumes the event carries at least as many values as the array holds (3).
            if (orientationValues != null) {
                for (int i = 0; i < orientationValues.length; i++) {
                    orientationValues[i] = values[i];
                }
                // Readings are throttled to one every 30 ms or more, using the time of the last
                // processed reading. A heading of exactly 0 is never processed.
                if (orientationValues[0] != 0 && System.currentTimeMillis() - lastTimeWhenReceivedGpsSingnal > 30) {
                    applySmoothAlgorithm(orientationValues[0]);
                    int currentExactScreenOrientation = ForeverMapUtils.getExactScreenOrientation();
                    // The device orientation is reported only when it changes. Values other than
                    // 0, 1, 8 and 9 are still stored, so they are not reported again, but nothing
                    // is sent to the map.
                    if (lastExactScreenOrientation != currentExactScreenOrientation) {
                        lastExactScreenOrientation = currentExactScreenOrientation;
                        switch (lastExactScreenOrientation) {
                        case 0:
                            mapView.reportNewDeviceOrientation(3);
                            break;
                        case 1:
                            mapView.reportNewDeviceOrientation(0);
                            break;
                        case 8:
                            mapView.reportNewDeviceOrientation(1);
                            break;
                        case 9:
                            mapView.reportNewDeviceOrientation(2);
                            break;
                        }
                    }
                    // Negative headings are reported as their absolute value.
                    if (orientationValues[0] < 0) {
                        mapView.reportNewHeading(-orientationValues[0]);
                    } else {
                        mapView.reportNewHeading(orientationValues[0]);
                    }
                    lastTimeWhenReceivedGpsSingnal = System.currentTimeMillis();
                }
            }
            break;
        default:
            break;
        }

    }

	/**
	 * Stops the orientation sensor and reset the sensor values.
	 */
	public void stopsTheOrientationSensor() {
		// Cleared before unregistering so that any event still delivered is dropped by the null
		// check in onSensorChanged.
		orientationValues = null;
		if (sensorManager != null && orientation != null) {
			sensorManager.unregisterListener(this, orientation);
		}
	}

	/**
	 * Starts the orientation sensor and resets the sensor values.
	 */
	public void startsTheOrientationSensor() {
		// The array must exist before registering, or the first events would be ignored.
		// sensorManager and orientation must already be set, because neither is checked here.
		orientationValues = new float[3];
		sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
	}

    /**
     * Removes the elements added on the map for routing purposes.
     */
    private void clearRoutingElementsFromMap() {
        // clear routing custom poi
        mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
        mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
        skRouteManager.clearRoutes();
        mapApp.setDestinationRoutingPlace(null);
        mapApp.setStartRoutingPlace(null);
        deleteRoutingUIElements();

    }

    /**
     * Updates the UI labels when the application language changes.
     */
    private void adaptLayoutWhenApplicationLanguageChanges() {
        // Reset first so the relayout is not requested again.
        mustReloadAllTextLayout = false;
        menuBar = null;

        // change translation within routing overlay
        // if route is set, while changhing language
        if (routingOverlay != null && routingOverlay.getVisibility() == View.VISIBLE) {

            // change layout of start route linear
            TextView startPoint = (TextView) routingOverlay.findViewById(R.id.textview_route_start);
            if (mapApp.getStartRoutingPlace() != null) {
                // Only a start at the current position is relabeled. Any other start keeps its own
                // name.
                if (mapApp.getStartRoutingPlace().isCurrentPosition()) {
                    startPoint.setText(getResources().getString(R.string.current_position_label));
                }
            } else {
                startPoint.setText(getResources().getString(R.string.select_start));
            }

            // change layout of destination route linear
            TextView destinationPoint = (TextView) routingOverlay.findViewById(R.id.textview_route_destination);
            if (mapApp.getDestinationRoutingPlace() != null) {
                if (mapApp.getDestinationRoutingPlace().isCurrentPosition()) {
                    destinationPoint.setText(getResources().getString(R.string.current_position_label));
                }
            } else {
                destinationPoint.setText(getResources().getString(R.string.select_destination));
            }
            // The distance text is rebuilt from the stored routeLength in the new language's
            // formatting.
            updateRouteDistanceTextView(routeLength);
        }

        TextView loadingLabel = (TextView) currentActivity.findViewById(R.id.loading_label);
        loadingLabel.setText(currentActivity.getString(R.string.calculating_label));
    }

    /**
     * Displays the scale.
     */
    public void refreshScaleView() {
        // The scale view and its controller are created on first use.
        if (scaleView == null) {
            scaleControls = new ScaleControls(getApplicationContext());
            scaleView = (ScaleView) findViewById(R.id.scaleView);
        }
        if (NavigationWorkflow.PANNING_MODE) {
            scaleView.setVisibility(View.GONE);
        } else {
            // The scale is hidden outside zoom levels 4 to 19, when the "scale" preference is off,
            // or while the routing overlay is visible. routingOverlay must not be null here.
            if (mapView.getZoomLevel() < 4 || mapView.getZoomLevel() > 19 || !appPrefs.getBooleanPreference("scale") || routingOverlay.getVisibility() == View.VISIBLE) {
                scaleView.setVisibility(View.GONE);
                return;
            }

            scaleView.setScaleSize((float) scaleControls.getScaleSize());
            scaleView.setDistanceText(scaleControls.getDistanceText());

            // The view is changed only when it is hidden, which avoids redundant visibility
            // updates.
            if (scaleView.getVisibility() == View.GONE) {
                scaleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hide the scale.
     */
    private void hideScaleView() {
        if (scaleView != null) {
            scaleView.setVisibility(View.GONE);
        }
    }

    /**
     * Modifies the camera so that the north is set upwards.
     */
    public void setMapToNorth() {
        // In drive mode the map turns north at once. Otherwise it turns over 500 ms.
        if (NavigationWorkflow.DRIVE_MODE) {
            mapView.rotateTheMapToNorth();
        } else {
            mapView.rotateTheMapToNorthSmooth(500);
        }
    }
}
