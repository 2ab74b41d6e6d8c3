package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.CoordinatePicker;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.search.SKPlace;

import java.util.ArrayList;

/**
 * Gives the user the possibility to specify geographical location, using absolute coordinates (the GPS coordinates
 * format can be changed between degrees / minutes / seconds and decimal).<br/>
 * 
 */
public class CoordinateSearchActivity extends BaseActivity {
	
	/**
	 * Default latitude (San Francisco).
	 */
	private static final double DEFAULT_LATITUDE = 37.779167;
	
	/**
	 * Default longitude (San Francisco).
	 */
	private static final double DEFAULT_LONGITUDE = -122.419167;
	
	/**
	 * Minute symbol.
	 */
	private static final char minute = '\'';
	
	/**
	 * Second symbol.
	 */
	private static final char second = '\"';
	
	/**
	 * Degree symbol.
	 */
	private static final char degree = '\u00b0';
	
	/**
	 * Initial for north.
	 */
	private static String northInitial;
	
	/**
	 * Initial for south.
	 */
	private static String southInitial;
	
	/**
	 * Initial for west.
	 */
	private static String westInitial;
	
	/**
	 * Initial for east.
	 */
	private static String eastInitial;
	
	/**
	 * Current displayed coordinate format - true for decimal, false for degrees - minutes - second.
	 */
	private boolean isDecimal = false;
	
	/**
	 * The degree - minutes - second coordinate picker fields.
	 */
	private CoordinatePicker[] latitudeCoordinates, longitudeCoordinates;
	
	/**
	 * The decimal coordinate picker fields.
	 */
	private EditText latitudeOneField, longitudeOneField;
	
	/**
	 * The latitude field that currently contains the degrees - minutes - second coordinates.
	 */
	private RelativeLayout latitudePickerThreeField;
	
	/**
	 * The latitude view that currently contains the decimal coordinates.
	 */
	private RelativeLayout latitudePickerOneField;
	
	/**
	 * The longitude field that currently contains the degrees - minutes - second coordinates.
	 */
	private RelativeLayout longitudePickerThreeField;
	
	/**
	 * The longitude view that currently contains the decimal coordinates.
	 */
	private RelativeLayout longitudePickerOneField;
	
	/**
	 * The view flipper whose two displayed views are the coordinate pickers for the current GPS coordinates format.
	 */
	private ViewFlipper modeFlipper;
	
	/**
	 * The view flipper used to switch between landscape and portrait mode.
	 */
	private ViewFlipper orientationFlipper;
	
	/**
	 * The initial latitude.
	 */
	private double initLatitude;
	
	/**
	 * The initial longitude.
	 */
	private double initLongitude;
	
	
	/**
	 * Tests if a decimal coordinate is the same as a degrees - minute - second coordinate stored in a 3 element integer
	 * array.
	 * 
	 * @param decCoord
	 *            the decimal coordinate
	 * @param dmsCoord
	 *            the degree - minute - second coordinate stored in an integer 3 element array
	 * @return true if they're corresponding coordinates, false otherwise
	 */
	private static boolean isEqual(double decCoord, int[] dmsCoord) {
		// Seconds are whole numbers, so many decimal values map to the same three fields; callers
		// use this to keep a more precise decimal value while the fields still agree with it. Only
		// the first three elements are compared.
		int[] convertedDmsCoord = ForeverMapUtils.doubleToDms(decCoord);
		for (int i = 0; i < 3; i++) {
			if (convertedDmsCoord[i] != dmsCoord[i])
				return false;
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.coordinate_search_activity);
		
		// the application must close all activities
		if (mustCloseAllActivities) {
			// While a forced exit is pending nothing is set up: the activity finishes if the SD
			// card dialog was already shown, otherwise it shows that dialog.
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		} else {
			// The initials are static because the static DecimalCoordinateFilter compares button
			// text with them, so they must be loaded before any picker is initialized.
			northInitial = this.getResources().getString(R.string.north_initial);
			southInitial = this.getResources().getString(R.string.south_initial);
			eastInitial = this.getResources().getString(R.string.east_initial);
			westInitial = this.getResources().getString(R.string.west_initial);
			currentActivity = this;
			BaseActivity.addActivity(this, CoordinateSearchActivity.class);
			setActivityTitle(getResources().getString(R.string.menu_bar_item_coordinate_search));
			
			// initialize view flippers and buttons
			orientationFlipper = (ViewFlipper) findViewById(R.id.flipper_holder);
			// updateFlippers must run first, since it selects modeFlipper, in which initDMS and
			// initDecimal look up their views.
			updateFlippers();
			updateButtons();
			
			// initialize the coordinate views
			if (isDecimal) {
				initDecimal();
			} else {
				initDMS();
			}
			// Must follow the picker initialization, which resets every value to zero and the
			// buttons to north / east.
			setInitialCoordinateValues();
			
			showBackButton(true);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
		// The flag is read again on every resume, so a forced exit requested while this activity
		// was in the background closes it too.
		mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
		
		if (mustCloseAllActivities) {
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		}
		startDownloadStatusesActivityWhenFromNotification();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// updateFlippers points modeFlipper at the other orientation's flipper and the init
		// methods rebind the fields to it and reset them, so the current text, picker values and
		// initials are read first and written back afterwards.
		if (!mustCloseAllActivities) {
			if (isDecimal) {
				// maintain the content field of the current coordinate view -
				String orientationNS = ((Button) latitudePickerOneField.findViewById(R.id.orientation_button)).getText().toString();
				String orientationEW = ((Button) longitudePickerOneField.findViewById(R.id.orientation_button)).getText().toString();
				String latitudeText = latitudeOneField.getText().toString();
				String longitudeText = longitudeOneField.getText().toString();
				
				updateFlippers();
				
				initDecimal();
				
				latitudeOneField.setText(latitudeText);
				longitudeOneField.setText(longitudeText);
				((Button) latitudePickerOneField.findViewById(R.id.orientation_button)).setText(orientationNS);
				((Button) longitudePickerOneField.findViewById(R.id.orientation_button)).setText(orientationEW);
			} else {
				// maintain the content fields of the current coordinate view -
				String orientationNS = ((Button) latitudePickerThreeField.findViewById(R.id.orientation_button)).getText().toString();
				
				String orientationEW = ((Button) longitudePickerThreeField.findViewById(R.id.orientation_button)).getText().toString();
				
				int[] latFields = { latitudeCoordinates[0].getCurrent(), latitudeCoordinates[1].getCurrent(), latitudeCoordinates[2].getCurrent() };
				
				int[] longFields = { longitudeCoordinates[0].getCurrent(), longitudeCoordinates[1].getCurrent(), longitudeCoordinates[2].getCurrent() };
				
				updateFlippers();
				
				initDMS();
				
				latitudeCoordinates[0].setCurrent(latFields[0]);
				latitudeCoordinates[1].setCurrent(latFields[1]);
				latitudeCoordinates[2].setCurrent(latFields[2]);
				
				longitudeCoordinates[0].setCurrent(longFields[0]);
				longitudeCoordinates[1].setCurrent(longFields[1]);
				longitudeCoordinates[2].setCurrent(longFields[2]);
				
				((Button) latitudePickerThreeField.findViewById(R.id.orientation_button)).setText(orientationNS);
				
				((Button) longitudePickerThreeField.findViewById(R.id.orientation_button)).setText(orientationEW);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes this activity and starts UnifiedSearchActivity.
		this.finish();
		startActivity(new Intent(this, UnifiedSearchActivity.class));
	}
	
	@Override
	public void backButtonHandler(View view) {
		this.finish();
		startActivity(new Intent(this, UnifiedSearchActivity.class));
	}
	
	/**
	 * Initializes the coordinate pickers having 3 degree - minute - second text edit fields, for the latitude and for
	 * the longitude.
	 */
	private void initDMS() {
		// get the latitude and longitude views associated with the degrees -
		// minutes -
		// seconds format
		latitudePickerThreeField = (RelativeLayout) modeFlipper.findViewById(R.id.latitude_picker);
		longitudePickerThreeField = (RelativeLayout) modeFlipper.findViewById(R.id.longitude_picker);
		
		// In both arrays index 0 is degrees, 1 minutes and 2 seconds; every other method relies on
		// this order.
		latitudeCoordinates = new CoordinatePicker[3];
		latitudeCoordinates[0] = (CoordinatePicker) latitudePickerThreeField.findViewById(R.id.grade_picker);
		latitudeCoordinates[1] = (CoordinatePicker) latitudePickerThreeField.findViewById(R.id.minute_picker);
		latitudeCoordinates[2] = (CoordinatePicker) latitudePickerThreeField.findViewById(R.id.second_picker);
		
		longitudeCoordinates = new CoordinatePicker[3];
		longitudeCoordinates[0] = (CoordinatePicker) longitudePickerThreeField.findViewById(R.id.grade_picker);
		longitudeCoordinates[1] = (CoordinatePicker) longitudePickerThreeField.findViewById(R.id.minute_picker);
		longitudeCoordinates[2] = (CoordinatePicker) longitudePickerThreeField.findViewById(R.id.second_picker);
		
		((Button) latitudePickerThreeField.findViewById(R.id.orientation_button)).setText(northInitial);
		((Button) longitudePickerThreeField.findViewById(R.id.orientation_button)).setText(eastInitial);
		
		// set range and text field restrictions for the elements of the
		// coordinates
		latitudeCoordinates[0].setRange(0, 90);
		latitudeCoordinates[1].setRange(0, 59);
		latitudeCoordinates[2].setRange(0, 59);
		
		latitudeCoordinates[0].setUnit(degree);
		latitudeCoordinates[1].setUnit(minute);
		latitudeCoordinates[2].setUnit(second);
		
		latitudeCoordinates[0].setMinSecPickers(latitudeCoordinates[1], latitudeCoordinates[2]);
		latitudeCoordinates[1].setDegPicker(latitudeCoordinates[0]);
		latitudeCoordinates[2].setDegPicker(latitudeCoordinates[0]);
		
		// Longitude degrees go up to 180, latitude degrees to 90; minutes and seconds run 0..59.
		// The pickers hold magnitudes only and the orientation button holds the sign.
		longitudeCoordinates[0].setRange(0, 180);
		longitudeCoordinates[1].setRange(0, 59);
		longitudeCoordinates[2].setRange(0, 59);
		
		longitudeCoordinates[0].setUnit(degree);
		longitudeCoordinates[1].setUnit(minute);
		longitudeCoordinates[2].setUnit(second);
		
		longitudeCoordinates[0].setMinSecPickers(longitudeCoordinates[1], longitudeCoordinates[2]);
		longitudeCoordinates[1].setDegPicker(longitudeCoordinates[0]);
		longitudeCoordinates[2].setDegPicker(longitudeCoordinates[0]);
		
		// set initial values
		latitudeCoordinates[0].setCurrent(0);
		// Callers that need other values set them after this call.
		latitudeCoordinates[1].setCurrent(0);
		latitudeCoordinates[2].setCurrent(0);
		longitudeCoordinates[0].setCurrent(0);
		longitudeCoordinates[1].setCurrent(0);
		longitudeCoordinates[2].setCurrent(0);
	}
	
	/**
	 * Initializes the coordinate picker having one {@link EditText} field (used for decimal coordinates input).
	 */
	private void initDecimal() {
		// get the latitude and longitude views associated with the decimal
		// format
		latitudePickerOneField = (RelativeLayout) modeFlipper.findViewById(R.id.latitude_picker_1field);
		latitudeOneField = (EditText) latitudePickerOneField.findViewById(R.id.coordinate_textview);
		longitudePickerOneField = (RelativeLayout) modeFlipper.findViewById(R.id.longitude_picker_1field);
		longitudeOneField = (EditText) longitudePickerOneField.findViewById(R.id.coordinate_textview);
		
		// set initial orientation
		Button latButton = (Button) latitudePickerOneField.findViewById(R.id.orientation_button);
		Button longButton = (Button) longitudePickerOneField.findViewById(R.id.orientation_button);
		latButton.setText(northInitial);
		longButton.setText(eastInitial);
		
		// the field is cleared from the filters previously set on it
		latitudeOneField.setFilters(new InputFilter[] {});
		// setText runs a field's filters, so a filter left from an earlier initDecimal call would
		// process the text set below; the "0.0°" text also ends with the degree sign, as the new
		// filter requires.
		longitudeOneField.setFilters(new InputFilter[] {});
		
		// initial values must be set before the filter implementation
		latitudeOneField.setText("0.0" + Character.toString(degree));
		longitudeOneField.setText("0.0" + Character.toString(degree));
		
		// set new filters on the views so coordinate values can be correctly
		// input
		latitudeOneField.setFilters(new InputFilter[] { new DecimalCoordinateFilter(90, latitudeOneField, latButton) });
		// Each filter keeps its own orientation button in step with the minus sign in its field.
		longitudeOneField.setFilters(new InputFilter[] { new DecimalCoordinateFilter(180, longitudeOneField, longButton) });
	}
	
	/**
	 * Sets initial coordinate values - the user's last location, if existing, the latitude and longitude of the
	 * currently shown map, the last searched coordinates, or, if none of these is available, the default coordinates
	 * (San Francisco).
	 */
	private void setInitialCoordinateValues() {
		ForeverMapApplication app = (ForeverMapApplication) getApplication();
		// get the initial coordinates - either the user's current location, or
		// if that's not available, the current map coordinates, or the last
		// searched coordinates, or the default coordinates
		if (BaseActivity.lastUserPosition != null) {
			initLatitude = BaseActivity.lastUserPosition.getLatitude();
			initLongitude = BaseActivity.lastUserPosition.getLongitude();
		} else if (app.getMapView() != null && app.getMapView().getZoomLevel() > 4) {
			ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
			SKPlace center = mapApp.getMapView().getViewportCenter();
			initLatitude = center.getLatitude();
			initLongitude = center.getLongitude();
		} else if (app.getApplicationPreferences().getFloatPreference("coordinateLongitude") != Float.MAX_VALUE &&
			app.getApplicationPreferences().getFloatPreference("coordinateLatitude") != Float.MAX_VALUE) {
				// Float.MAX_VALUE marks a coordinate that was never saved; the saved pair is used
				// only when both are present.
				initLatitude = app.getApplicationPreferences().getFloatPreference("coordinateLatitude");
				initLongitude = app.getApplicationPreferences().getFloatPreference("coordinateLongitude");
			
		} else {
			initLatitude = DEFAULT_LATITUDE;
			initLongitude = DEFAULT_LONGITUDE;
		}
		// Six decimals, the same number the decimal field accepts.
		initLatitude = Place.truncateDecimals(initLatitude, 6);
		initLongitude = Place.truncateDecimals(initLongitude, 6);
		
		// set the initial values on the displayed pickers
		if (isDecimal) {
			latitudeOneField.setText(Math.abs(initLatitude) + Character.toString(degree));
			longitudeOneField.setText(Math.abs(initLongitude) + Character.toString(degree));
			
			if (initLatitude < 0) {
				((Button) latitudePickerOneField.findViewById(R.id.orientation_button)).setText(southInitial);
			}
			
			if (initLongitude < 0) {
				((Button) longitudePickerOneField.findViewById(R.id.orientation_button)).setText(westInitial);
			}
		} else {
			int[] coordFields = ForeverMapUtils.doubleToDms(initLatitude);
			latitudeCoordinates[0].setCurrent(coordFields[0]);
			latitudeCoordinates[1].setCurrent(coordFields[1]);
			latitudeCoordinates[2].setCurrent(coordFields[2]);
			
			coordFields = ForeverMapUtils.doubleToDms(initLongitude);
			longitudeCoordinates[0].setCurrent(coordFields[0]);
			longitudeCoordinates[1].setCurrent(coordFields[1]);
			longitudeCoordinates[2].setCurrent(coordFields[2]);
			
			if (initLatitude < 0) {
				((Button) latitudePickerThreeField.findViewById(R.id.orientation_button)).setText(southInitial);
			}
			
			if (initLongitude < 0) {
				((Button) longitudePickerThreeField.findViewById(R.id.orientation_button)).setText(westInitial);
			}
		}
	}
	
	/**
	 * Switches from degrees - minutes - second to decimal format, maintaining the approximate value.
	 * 
	 * @param previousLat
	 *            the previous latitude, in decimal format
	 * @param previousLong
	 *            the previous longitude, in decimal format
	 */
	private void switchToDecimal(double previousLat, double previousLong) {
		int[] latFields = { latitudeCoordinates[0].getCurrent(), latitudeCoordinates[1].getCurrent(), latitudeCoordinates[2].getCurrent() };
		int[] longFields = { longitudeCoordinates[0].getCurrent(), longitudeCoordinates[1].getCurrent(), longitudeCoordinates[2].getCurrent() };
		// get the new coordinates
		double newLatitude = ForeverMapUtils.dmsToDouble(latFields);
		double newLongitude = ForeverMapUtils.dmsToDouble(longFields);
		
		// update approximation
		latitudeOneField.setText(Double.toString(Place.truncateDecimals(isEqual(previousLat, latFields) ? previousLat : newLatitude, 6))
			+ Character.toString(degree));
		longitudeOneField.setText(Double.toString(Place.truncateDecimals(isEqual(previousLong, longFields) ? previousLong : newLongitude, 6))
			+ Character.toString(degree));
		
		// set orientation
		if (((Button) latitudePickerThreeField.findViewById(R.id.orientation_button)).getText().toString().equals(southInitial)) {
			// In decimal format the sign is part of the text, so a south or west button becomes a
			// leading minus.
			latitudeOneField.setText("-" + latitudeOneField.getText());
		}
		
		if (((Button) longitudePickerThreeField.findViewById(R.id.orientation_button)).getText().toString().equals(westInitial)) {
			longitudeOneField.setText("-" + longitudeOneField.getText());
		}
		((Button) latitudePickerOneField.findViewById(R.id.orientation_button)).setText(((Button) latitudePickerThreeField
			.findViewById(R.id.orientation_button)).getText());
		((Button) longitudePickerOneField.findViewById(R.id.orientation_button)).setText(((Button) longitudePickerThreeField
			.findViewById(R.id.orientation_button)).getText());
		isDecimal = true;
	}
	
	/**
	 * Switches from decimal to degrees - minutes - second format, keeping the previous values in the degree -minutes -
	 * second format, if they correspond to the values of the same coordinates expressed in decimal format currently
	 * displayed.
	 * 
	 * @param previousLatDMS
	 *            the previous latitude expressed in degrees - minute - second format
	 * @param previousLongDMS
	 *            the previous longitude expressed in degrees - minute - second format
	 */
	private void switchToDMS(int[] previousLatDMS, int[] previousLongDMS) {
		// Called while isDecimal is still true, so both values are parsed from the decimal fields,
		// with their sign.
		double latitude = getCoordinateValue(isDecimal, true);
		double longitude = getCoordinateValue(isDecimal, false);
		
		/**
		 * If a change of coordinate format on the decimal input field was made, then the new coordinates must be
		 * updated according to the change.
		 */
		if (Place.truncateDecimals(ForeverMapUtils.dmsToDouble(previousLatDMS), 6) == Math.abs(latitude)) {
			
			// Equality with the magnitude, at the six decimals the decimal text was written with,
			// means the decimal text still holds the value of the last DMS pickers, so those are
			// restored instead of converting again.
			latitudeCoordinates[0].setCurrent(previousLatDMS[0]);
			latitudeCoordinates[1].setCurrent(previousLatDMS[1]);
			latitudeCoordinates[2].setCurrent(previousLatDMS[2]);
			
		} else {
			int[] latFields = ForeverMapUtils.doubleToDms(Math.abs(latitude));
			latitudeCoordinates[0].setCurrent(latFields[0]);
			latitudeCoordinates[1].setCurrent(latFields[1]);
			latitudeCoordinates[2].setCurrent(latFields[2]);
		}
		
		if (Place.truncateDecimals(ForeverMapUtils.dmsToDouble(previousLongDMS), 6) == Math.abs(longitude)) {
			
			longitudeCoordinates[0].setCurrent(previousLongDMS[0]);
			longitudeCoordinates[1].setCurrent(previousLongDMS[1]);
			longitudeCoordinates[2].setCurrent(previousLongDMS[2]);
		} else {
			int[] longFields = ForeverMapUtils.doubleToDms(Math.abs(longitude));
			longitudeCoordinates[0].setCurrent(longFields[0]);
			longitudeCoordinates[1].setCurrent(longFields[1]);
			longitudeCoordinates[2].setCurrent(longFields[2]);
		}
		
		((Button) latitudePickerThreeField.findViewById(R.id.orientation_button)).setText(((Button) latitudePickerOneField
			.findViewById(R.id.orientation_button)).getText());
		((Button) longitudePickerThreeField.findViewById(R.id.orientation_button)).setText(((Button) longitudePickerOneField
			.findViewById(R.id.orientation_button)).getText());
		isDecimal = false;
		
	}
	
	/**
	 * Updates the display state of the format switching buttons.
	 */
	private void updateButtons() {
		// The pressed background marks the active format: button_1field for decimal, button_3field
		// for degrees - minutes - seconds.
		if (isDecimal) {
			findViewById(R.id.button_3field).setBackgroundResource(R.drawable.button_subbar_switch_left_selector_default);
			findViewById(R.id.button_1field).setBackgroundResource(R.drawable.button_subbar_switch_right_selector_pressed);
		} else {
			findViewById(R.id.button_3field).setBackgroundResource(R.drawable.button_subbar_switch_left_selector_pressed);
			findViewById(R.id.button_1field).setBackgroundResource(R.drawable.button_subbar_switch_right_selector_default);
		}
	}
	
	/**
	 * Click handler for the orientation buttons, the two format buttons and the show result
	 * button.
	 */
	public void handleItemsClick(View view) {
		switch (view.getId()) {
			case R.id.orientation_button:
				// Only latitude buttons show N / S and only longitude buttons E / W, so the
				// initial tells which field to edit. In decimal format the minus sign is added or
				// removed in the text itself, and that edit passes through the field's filter like
				// typing.
				TextView orientation = (TextView) view;
				// changes the coordinate's orientation, also adding the
				// negative
				// sign, if necessary
				if (orientation.getText().toString().equals(northInitial)) {
					orientation.setText(southInitial);
					if (isDecimal) {
						latitudeOneField.getText().replace(0, 0, "-");
					}
				} else if (orientation.getText().toString().equals(southInitial)) {
					orientation.setText(northInitial);
					if (isDecimal) {
						latitudeOneField.getText().replace(0, 1, "");
					}
				} else if (orientation.getText().toString().equals(westInitial)) {
					orientation.setText(eastInitial);
					if (isDecimal) {
						longitudeOneField.getText().replace(0, 1, "");
					}
				} else {
					orientation.setText(westInitial);
					if (isDecimal) {
						longitudeOneField.getText().replace(0, 0, "-");
					}
				}
				break;
			case R.id.button_1field:
				// if already on one field format, do nothing
				if (!isDecimal) {
					// switch to decimal format
					modeFlipper.showNext();
					
					// Read before initDecimal, which resets the text; the fields still hold the
					// text of the last decimal session. Until the decimal fields have been created
					// the initial coordinates are used.
					double previousLat = latitudeOneField == null ? Math.abs(initLatitude) : Math.abs(getCoordinateValue(true, true));
					double previousLong = longitudeOneField == null ? Math.abs(initLongitude) : Math.abs(getCoordinateValue(true, false));
					initDecimal();
					
					switchToDecimal(previousLat, previousLong);
					updateButtons();
				}
				break;
			case R.id.button_3field:
				// if already on multiple fields format, do nothing
				if (isDecimal) {
					// Captured before initDMS resets the pickers to zero; switchToDMS restores
					// them if the decimal value was not changed.
					int[] previousLatDMS = { latitudeCoordinates[0].getCurrent(), latitudeCoordinates[1].getCurrent(),
						latitudeCoordinates[2].getCurrent() };
					int[] previousLongDMS = { longitudeCoordinates[0].getCurrent(), longitudeCoordinates[1].getCurrent(),
						longitudeCoordinates[2].getCurrent() };
					modeFlipper.showNext();
					
					// get previous coordinates, to check if a change was made
					// on the
					// decimal input field
					initDMS();
					switchToDMS(previousLatDMS, previousLongDMS);
					updateButtons();
				}
				break;
			case R.id.show_result_button:
				// The place name is what the user sees: degrees, minutes and seconds with the
				// initial for each coordinate, or the decimal magnitude with the initial derived
				// from its sign.
				StringBuilder sb = new StringBuilder();
				if (!isDecimal) {
					sb.append(Integer.toString((latitudeCoordinates[0]).getCurrent()));
					sb.append(degree);
					sb.append(Integer.toString((latitudeCoordinates[1]).getCurrent()));
					sb.append(minute);
					sb.append(Integer.toString((latitudeCoordinates[2]).getCurrent()));
					sb.append(second);
					sb.append(((Button) latitudePickerThreeField.findViewById(R.id.orientation_button)).getText());
					sb.append(" ");
					sb.append(Integer.toString((longitudeCoordinates[0]).getCurrent()));
					sb.append(degree);
					sb.append(Integer.toString((longitudeCoordinates[1]).getCurrent()));
					sb.append(minute);
					sb.append(Integer.toString((longitudeCoordinates[2]).getCurrent()));
					sb.append(second);
					sb.append(((Button) longitudePickerThreeField.findViewById(R.id.orientation_button)).getText());
				} else {
					sb.append(Math.abs(getCoordinateValue(isDecimal, true)));
					sb.append(this.getResources().getString(R.string.grade_coordinate_symbol));
					sb.append(getCoordinateValue(isDecimal, true) >= 0 ? northInitial : southInitial);
					sb.append(" ");
					sb.append(Math.abs(getCoordinateValue(isDecimal, false)));
					sb.append(this.getResources().getString(R.string.grade_coordinate_symbol));
					sb.append(getCoordinateValue(isDecimal, false) >= 0 ? eastInitial : westInitial);
				}
				
				// set current point on map
				double lonX, latY;
				
				// if the point was not modified
				if (!isDecimal && isEqual(initLatitude, new int[] { latitudeCoordinates[0].getCurrent(), latitudeCoordinates[1].getCurrent(),
					latitudeCoordinates[2].getCurrent() })) {
					// restore initial sign and approximation
					latY = Math.abs(initLatitude);
					// The pickers still match the starting coordinate, so its six-decimal
					// magnitude is used instead of the coarser whole-second value; the sign still
					// comes from the button, which may have been flipped.
					if (((Button) latitudePickerThreeField.findViewById(R.id.orientation_button)).getText().equals(southInitial)) {
						latY *= -1;
					}
				} else {
					latY = getCoordinateValue(isDecimal, true);
				}
				
				if (!isDecimal && isEqual(initLongitude, new int[] { longitudeCoordinates[0].getCurrent(), longitudeCoordinates[1].getCurrent(),
					longitudeCoordinates[2].getCurrent() })) {
					// restore initial sign and approximation
					lonX = Math.abs(initLongitude);
					if (((Button) longitudePickerThreeField.findViewById(R.id.orientation_button)).getText().equals(westInitial)) {
						lonX *= -1;
					}
				} else {
					lonX = getCoordinateValue(isDecimal, false);
				}
				ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
				
				// delete old pin
				if (mapApp.getMapView() != null) {
					// The grey pin of the previous result is removed before the new place is sent
					// to the map.
					mapApp.getMapView().deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
				}
				Place p = new Place();
				p.setName(sb.toString());
				p.setLatitude(latY);
				p.setLongitude(lonX);
				p.addMercatorCoordinates(mapApp);
	            p.setIsPoi(true);
				mapApp.connectActivitiesToMap = new ArrayList<Place>();
				mapApp.connectActivitiesToMap.add(p);
				ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_COORDINATES_TO_MAP;
				mapApp.setPlace(null);
				// Stored as floats and read back by setInitialCoordinateValues; a float keeps only
				// about seven significant digits, so a value such as -122.419167 may not come back
				// exactly.
				mapApp.getApplicationPreferences().setPreference("coordinateLatitude", (float) latY);
				mapApp.getApplicationPreferences().setPreference("coordinateLongitude", (float) lonX);
				mapApp.getApplicationPreferences().savePreferences();
				startActivity(new Intent(this, MapWorkflowActivity.class));
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Updates the view flippers, because the screen orientation has changed.
	 */
	private void updateFlippers() {
		// Only small and normal screens have a button_flipper; on larger screens it stays null and
		// is skipped.
		ViewFlipper buttonFlipper = null;
		
		if (((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) || 
			(this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			
			// get the proper view flippers based on the possible screen sizes
			// and orientations
			buttonFlipper = (ViewFlipper) findViewById(R.id.button_flipper);
		}
		
		// Each flipper has two children, so showNext toggles: orientationFlipper shows child 0 in
		// portrait and child 1 in landscape, and the button flipper is moved along with it.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (orientationFlipper.getDisplayedChild() == 1) {
				orientationFlipper.showNext();
				
				if (buttonFlipper != null)
					buttonFlipper.showNext();
			}
			
			modeFlipper = (ViewFlipper) findViewById(R.id.view_flipper_portrait);
		} else {
			if (orientationFlipper.getDisplayedChild() == 0) {
				orientationFlipper.showNext();
				
				if (buttonFlipper != null)
					buttonFlipper.showNext();
			}
			
			modeFlipper = (ViewFlipper) findViewById(R.id.view_flipper_landscape);
		}
		
		// modeFlipper shows child 0 for decimal and child 1 for degrees - minutes - seconds; a
		// newly selected flipper may still show the other format.
		if (isDecimal && modeFlipper.getDisplayedChild() == 1) {
			modeFlipper.showNext();
		} else if (!isDecimal && modeFlipper.getDisplayedChild() == 0) {
			modeFlipper.showNext();
		}
	}
	
	/**
	 * Gets the approximate value for one of the coordinates.
	 * 
	 * @param fromDecimal
	 *            true for decimal format coordinates, false for degrees - minutes - seconds format coordinates
	 * @param getsLatitude
	 *            true if latitude is to be returned, false for longitude
	 * @return the coordinate value - the value parsed from the text of the field, if the decimal format is used (0 if
	 *         it cannot be parsed), or the corresponding decimal coordinate value, if the degrees - minutes - second is
	 *         used
	 */
	private double getCoordinateValue(boolean fromDecimal, boolean getsLatitude) {
		double latNoSign;
		
		if (fromDecimal) {
			// the decimal input view was used - get the text from the edit text
			try {
				EditText latOne = getsLatitude ? latitudeOneField : longitudeOneField;
				// The last character, the degree sign the filter keeps at the end, is dropped
				// before parsing; a leading minus is kept, so the result is signed.
				latNoSign = Double.parseDouble(latOne.getText().toString().substring(0, latOne.getText().toString().length() - 1));
			} catch (NumberFormatException e) {
				// Partial text such as "-" or "." gives 0.
				latNoSign = 0;
			}
		} else {// the degree -minutes - second input view was used - compute
				// the
				// decimal value of the coordinate
			CoordinatePicker[] coordinates = getsLatitude ? latitudeCoordinates : longitudeCoordinates;
			latNoSign = ForeverMapUtils.dmsToDouble(new int[] { coordinates[0].getCurrent(), coordinates[1].getCurrent(), coordinates[2].getCurrent() });
			// In degrees - minutes - seconds format the pickers hold the magnitude and the south
			// or west initial on the button makes the value negative.
			if (((Button) (getsLatitude ? latitudePickerThreeField : longitudePickerThreeField).findViewById(R.id.orientation_button)).getText()
				.equals(getsLatitude ? southInitial : westInitial)) {
				latNoSign *= -1;
			}
		}
		
		return latNoSign;
	}
	
	@Override
	protected void onDestroy() {
		// Removes the entry that addActivity registered in onCreate.
		BaseActivity.removeActivity(CoordinateSearchActivity.class);
		super.onDestroy();
	}
	
	/**
	 * Filter applied for the decimal format text field.
	 * 
	 * 
	 */
	private static class DecimalCoordinateFilter implements InputFilter {
		
		/**
		 * Cancels checking the filter on next pass.
		 */
		private boolean cancelNextCheck;
		
		/**
		 * The threshold for the coordinate: 90 for latitude or 180 for longitude.
		 */
		private double threshold;
		
		/**
		 * The text field associated with this input filter
		 */
		private EditText textField;
		
		/**
		 * The direction button associated with this input filter. The sign of the value in decimal format is kept in
		 * sync with the direction button (N / S for latitude, or E / W for longitude).
		 */
		private Button directionButton;
		
		/**
		 * Instantiates a new decimal coordinate filter.
		 * 
		 * @param thres
		 *            the {@link DecimalCoordinateFilter#threshold threshold}
		 * @param textField
		 *            the {@link DecimalCoordinateFilter#textField text field}
		 * @param directionButton
		 *            the {@link DecimalCoordinateFilter#directionButton direction button}
		 */
		DecimalCoordinateFilter(double thres, EditText textField, Button directionButton) {
			// The threshold is the largest absolute value accepted: 90 for latitude and 180 for
			// longitude, as passed by initDecimal.
			this.threshold = thres;
			this.textField = textField;
			this.directionButton = directionButton;
		}
		
		/**
		 * Updates the direction button to reflect changes in the coordinate's sign. Called when the text of the field
		 * changes, sets the direction accordingly (i.e. without the "-" sign, the direction button would be set to
		 * north for latitude, or east for longitude).
		 * 
		 * @param text
		 *            the text of the decimal coordinate
		 */
		private void updateDirectionButton(String text) {
			// The minus sign in the text decides the direction and the button only follows it.
			// Both pairs of initials are tested, so the same method serves the latitude and the
			// longitude button.
			if (text.startsWith("-")) {
				if (directionButton.getText().equals(northInitial)) {
					directionButton.setText(southInitial);
				} else if (directionButton.getText().equals(eastInitial)) {
					directionButton.setText(westInitial);
				}
			} else {
				if (directionButton.getText().equals(southInitial)) {
					directionButton.setText(northInitial);
				} else if (directionButton.getText().equals(westInitial)) {
					directionButton.setText(eastInitial);
				}
			}
		}
		
		/**
		 * Returning null accepts the edit as typed, while returning old.substring(dstart, dend)
		 * puts back the replaced span and so rejects the edit. Whenever the filter rewrites the
		 * field itself through setText, it first sets cancelNextCheck, because that setText runs
		 * this filter again; the flag lets exactly that one nested pass through unchanged and is
		 * cleared by it.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// if already checked source string
			if (cancelNextCheck) {
				cancelNextCheck = !cancelNextCheck;
				return null;
			}
			
			// the final content of the text field, assuming the source is
			// appended
			String old = dest.toString();
			String insertedString = source.toString().substring(start, end);
			// The text the field would hold if the edit were accepted; e.g. old "12.5°" with the
			// cursor at 2 and "3" typed gives "123.5°".
			String changed = old.substring(0, dstart) + insertedString + old.substring(dend, old.length());
			
			// if a character other than digits, '.', '-' or the degree symbol
			// was entered, or the inserted string ends with the degree symbol,
			// the input cannot be processed
			if (changed.matches(".*[^0-9\\.\\-" + degree + "].*") || insertedString.endsWith(Character.toString(degree))) {
				// Any character other than digits, '.', '-' and the degree sign, or an insertion
				// ending with the degree sign, restores the old text with the cursor left where it
				// was.
				cancelNextCheck = true;
				int prevSelection = textField.getSelectionEnd();
				textField.setText(old);
				textField.setSelection(prevSelection);
				return null;
			}
			
			// true if characters are inserted
			boolean adding = false;
			if (end > start) {
				adding = true;
			}
			
			// the text must always end with the degree symbol
			if (!changed.endsWith(Character.toString(degree))) {
				// Deleting the trailing degree sign is refused by restoring the old text, with the
				// cursor at its end.
				cancelNextCheck = true;
				textField.setText(old);
				textField.setSelection(old.length());
				return null;
			}
			
			// The value without the trailing degree sign, e.g. "-12.5" from "-12.5°".
			String numericPart = changed.substring(0, changed.length() - 1);
			// True for "0", "00", "-0" and similar; false for an empty prefix, so typing at the
			// very start of the field does not take the zero-replacing path.
			boolean allZeroPreceding = old.substring(0, dstart).matches("-?0+");
			boolean addingDigit = source.toString().substring(start, end).matches("[0-9]+(\\.[0-9]*)?");
			
			// if the text before the insertion point contains only zeros
			// (optionally signed) and a number is inserted, the leading zeros
			// are replaced by the inserted number
			if (adding && allZeroPreceding &&
				addingDigit) {
				// the value must not exceed the threshold after inserting
				try {
					// The limit is checked on the text with the zeros still in place, which has
					// the same value as the text after they are dropped.
					double coordValue = Double.parseDouble(numericPart);
					if (Math.abs(coordValue) > threshold
						|| (numericPart.contains(".") && numericPart.length() - numericPart.indexOf(".") > 7)) {// text cannot be
															// modified, nothing
															// changes
						return old.substring(dstart, dend);
					}
				} catch (NumberFormatException e) {
					return old.substring(dstart, dend);
				}// replace the leading zeros with the inserted value
				// Example: old "0.0°", cursor after the first character, "5" typed gives "5.0°";
				// the zeros before the cursor are dropped but a minus sign is kept.
				String prefix = old.substring(0, dstart).startsWith("-") ? "-" : "";
				changed = prefix + source.toString().substring(start, end) + old.substring(dend, old.length());
				
				cancelNextCheck = true;
				textField.setText(changed);
				// The cursor goes right after the inserted text, past the kept sign.
				textField.setSelection(prefix.length() + end - start);
				return null;
				
			}
			
			// check the resulting value
			try {
				// The limit is applied to the absolute value, e.g. 90.5 or -90.5 is refused for
				// latitude but 180 is allowed for longitude.
				double coordValue = Double.parseDouble(numericPart);
				// check exceeded maximum
				if (Math.abs(coordValue) > threshold) {
					return old.substring(dstart, dend);
				}
				
				// accept new digit - check decimal places
				if (numericPart.contains(".") && numericPart.length() - numericPart.indexOf(".") > 7) {
					// More than six digits after the point is refused: "12.1234567" gives 10 - 2 =
					// 8 > 7. Six matches the truncation applied to the initial coordinates.
					return old.substring(dstart, dend);
				}
			} catch (NumberFormatException e) {
				// partial values such as "", "-" or "." are accepted
				if (numericPart.matches("-?\\.?")) {
					// Partial entries "", "-", "." and "-." cannot be parsed but are allowed so a
					// value can be typed from scratch; the sign still drives the direction button.
					updateDirectionButton(changed);
					return null;
				}
				
				return old.substring(dstart, dend);// unable to edit text
			}
			
			// edit accepted
			updateDirectionButton(changed);
			return null;
			
		}
		
	}
	
}
