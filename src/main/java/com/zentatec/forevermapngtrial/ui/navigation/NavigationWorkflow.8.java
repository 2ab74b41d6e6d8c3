package com.zentatec.forevermapngtrial.ui.navigation;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.SendBugReportTask;
import com.zentatec.forevermapngtrial.http.sync.SendSpeedcamReportTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.adapter.ReportBugsListAdapter;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener
{
	public static boolean ESTIMATED_TIME_PANEL = true;
	
	/**
	 * Modes activated from the navigation settings dialog
	 */
	public static boolean ROADBLOCK_MODE = false;
	
	public static boolean OVERVIEW_MODE = false;
	
	/**
	 * Used to know when the map bug feedback text screen is visible
	 */
	public static boolean MAP_BUG_FEEDBACK_MODE = false;

	/**
	 * Tells if the map bug report screen is shown
	 */
	public static boolean REPORT_MAP_BUG_MODE = false;
	
	/**
	 * Holds the default main report mode screen(screen with all possible report options and the text screen of it
	 */
	public static boolean MAIN_REPORT_MODE = false;
	
	public static boolean MOBILE_SPEEDCAM_REPORT_MODE = false;
	
	public static boolean STATIC_SPEEDCAM_REPORT_MODE;
	
	public static boolean MAP_BUG_SPEED_LIMIT_REPORT = false;
	
	
	public static boolean SPEEDCAM_TYPE_SPEED_REPORT_MODE = false;
	public static boolean SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE = false;
	/**
	 * Tells if the navigation runs in FREE_DRIVE mode
	 */
	public static boolean FREE_DRIVE_MODE = false;
	
	/**
	 * Flag which tells us if the settings are currently opened
	 */
	public static boolean SETTINGS_MODE = false;
	
	/**
	 * Tells us if the user tapped on the map
	 */
	public static boolean TAPPING_MODE = false;


	private Resources res;
	private ApplicationPreferences preferences;
	private ForeverMapApplication mapApp;
	public SendBugReportTask bugReport;
	private ViewGroup menuOptions;
	/* panel which holds the Distance, ETA and Time counter */
	private ViewGroup routeDistancePanel;
	private ViewGroup navigationSettings;
	private ViewGroup searchingForGPSPanel;

	private ViewGroup mapControls;

	private ViewGroup routeOverviewPanel;
	private RelativeLayout navigationReportScreen;
	private RelativeLayout navigationReportSpeedLimitScreen;

	private RelativeLayout navigationReportFeedbackScreen;

	private RelativeLayout contributeSendFeddbackButton;

	private ImageView contributeSendFeedBackSeparator;
	private ViewGroup roadBlockScreen;
	private ViewGroup speedCamPanel;
	private ViewGroup speedLimitPanel;
	private ViewGroup currentSpeedPanel;
	private ViewGroup estimatedTimePanel;
	private ViewGroup arrivingTimePanel;
	private ViewGroup reRoutingPanel;
	private ViewGroup topBar;
	private ImageView topBarDropShadow;
	

	/* map settings holders */
	private byte mapMode;

	public SKMapSurfaceView mapView;

	private boolean shouldApplyTransformation;

	/**
	 * This flag is read inside the runnables on the UI thread, which is why it is volatile.
	 */
	private volatile boolean gpsIsWorking;
	private boolean reRoutingStarted;
	
	private HashMap<String, Integer> mobileSpeedcamReportTypes;
	private HashMap<String, Integer> staticSpeedcamReportTypes;
	
	private double currentSpeed;
	/**
	 * The speed limit is kept in m/s and converted to km/h with a factor of 3.6 when it is
	 * reported.
	 */
	private double currentSpeedLimit;
	


	/**
	 * This is the zoom that goBackToMapFromRoadBlockScreen restores.
	 */
	private float zoomLevelBeforeOverview;
	
	/**
	 * This decides whether the map controls or the menu options are faded out when settings are
	 * left.
	 */
	public boolean fromPanning;
	
	private boolean fromSettings;
	private boolean fromTapping;
	private double navigationDestinationLatitude;
	private double navigationDestinationLongitude;
	private double navigationStartLatitude;
	private double navigationStartLongitude;
	public boolean fromPortrait;

	/**
	 * Leaves the road block screen and goes back to the settings
	 */
	public void cancelRoadBlocksMode() {

		// The flags change on the calling thread before the UI work is posted, so the mode is
		// already switched when this method returns.
		ROADBLOCK_MODE = false;
		SETTINGS_MODE = true;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				/*
				 * Show the settings menu again with the settings title
				 */
				((BaseActivity) BaseActivity.currentActivity)
						.setActivityTitle(res
								.getString(R.string.settings_label));
				((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
			
				fadeOutWithoutListener(roadBlockScreen);
				inflateSettingsMode();
			}
		});
	}
	
	/**
	 * Here we go when we select to go back to the map from the road block screen
	 * when we are in the ROAD_BLOCKS mode
	 */
	public void goBackToMapFromRoadBlockScreen() {
		logToNaviFile("go back from road block");
		
		/* set the desired map view setup and clean the map */
		this.mapMode = (byte) (this.preferences.getStringPreference("mapDisplayInNavigation").equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.map_display_list)[1]) ? 1 : 0);
		this.mapView.switchMode(this.mapMode == 1 ? true : false);
		// The zoom captured before the overview is restored, then user zooming is turned off again
		// for navigation.
		this.mapView.setZoom(this.zoomLevelBeforeOverview);
		this.mapView.enableZooming(false);
		CustomMapOperations.getInstance().setPanning(true, this.mapMode);
		this.mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
		
		
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
					

			@Override
			public void run() {
				
				
				NavigationWorkflow.ROADBLOCK_MODE = false;

				fadeOutWithoutListener(NavigationWorkflow.this.roadBlockScreen);
				fadeOutWithoutListener(NavigationWorkflow.this.navigationSettings);

				// The controls that were visible before settings depend on whether settings were
				// opened from panning, so only that group is hidden.
				if (NavigationWorkflow.this.fromPanning) {
					fadeOutWithoutListener(NavigationWorkflow.this.mapControls);
				} else {
					fadeOutWithoutListener(NavigationWorkflow.this.menuOptions);
				}

				((BaseActivity) BaseActivity.currentActivity)
						.setActivityTitle(res.getString(R.string.route_calculating_label));
				/**
				 * We go back to the map: with a GPS signal the navigation panels
				 * are shown (or the rerouting panel while rerouting), otherwise
				 * the GPS searching panel
				 */
				if (gpsIsWorking && !reRoutingStarted) {
					// restore the dimensions of the panels
					
					/* Next advices panels */
					setCurrentAndNextAdvicesHeight();
					showBottomNavigationPanels();

					
					/* top bar + speed limit + current speed */
					showTopNavigationPanels();
					
					/* current speed + additional free drive panels */
					showBottomAndLeftNavigationFreeDrivePanels();

				} else {
					if (gpsIsWorking && reRoutingStarted){
						fadeInWithoutListener(reRoutingPanel);
					}else{
					
				
					// show the indicator and the GPS searching label
					fadeInWithoutListener(NavigationWorkflow.this.searchingForGPSPanel);

					// reposition the GPS signal indicator
					setLoadingIndicatorBottomOrAboveETAPossition();
					}
				}

				// The top bar is faded out in every branch above.
				fadeOutWithoutListener(NavigationWorkflow.this.topBar);
				if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
					((MapWorkflowActivity) BaseActivity.currentActivity).setNorthIndicator(false);
				}
			}
		});
	}
	
	/**
	 * Leaves the settings and starts the panning mode
	 */
	public void loadPanningSettings() {

		// Settings are closed before panning starts so that both screens are never shown together.
		cancelSettingsMode(fromPanning);
		startPanningMode();
	}
	
	/**
	 * Leaves the settings and toggles the map display mode used in navigation
	 */
	public void loadViewModeSettings() {

		cancelSettingsMode(fromPanning);

		// This toggles between 0 and 1 and stores the matching entry of map_display_list. That
		// entry is the value goBackToMapFromRoadBlockScreen compares against when it rebuilds the
		// mode.
		if (this.mapMode == 0) {
			this.mapMode = 1;
			this.preferences.setPreference("mapDisplayInNavigation", BaseActivity.currentActivity.getResources().getStringArray(R.array.map_display_list)[1]);
		} else {
			this.preferences.setPreference("mapDisplayInNavigation", BaseActivity.currentActivity.getResources().getStringArray(R.array.map_display_list)[0]);
			this.mapMode = 0;
		}
		// The preference is saved right away so that later reads of mapDisplayInNavigation see the
		// toggled value.
		this.preferences.savePreferences();

	}
	
	/**
	 * Starts the route overview mode
	 */
	public void startOverviewMode() {
		

		logToNaviFile("start overview");
		this.mapView.enableZooming(true);
		
		/* describe the current mode */
		OVERVIEW_MODE = true;
		SETTINGS_MODE = false;
		
		
		this.shouldApplyTransformation = true;
		
		// The overview is kept north up and not turned with the heading.
		this.mapView.setTurnableMap(false);

		// gpsToMercator takes longitude first, and its result holds x at index 0 and y at index 1.
		CustomMapOperations.getInstance().drawStartPoint(this.mapView.gpsToMercator(this.navigationStartLongitude, this.navigationStartLatitude)[0], this.mapView.gpsToMercator(this.navigationStartLongitude, this.navigationStartLatitude)[1]);

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				// fade out the mapControls from the top
				if (NavigationWorkflow.this.fromPanning) {
					fadeOutWithoutListener(NavigationWorkflow.this.mapControls);
				}

				fadeOutWithoutListener(NavigationWorkflow.this.navigationSettings);
				setTextFieldsForOverview();
				fadeInWithoutListener(NavigationWorkflow.this.routeOverviewPanel);
				
				fadeOutWithoutListener(NavigationWorkflow.this.speedCamPanel);
				fadeOutWithoutListener(NavigationWorkflow.this.speedLimitPanel);
				// Only one of the estimated time and arriving time panels is shown, chosen by
				// ESTIMATED_TIME_PANEL.
				if (ESTIMATED_TIME_PANEL) {
					fadeInWithoutListener(NavigationWorkflow.this.estimatedTimePanel);
				} else {
					fadeInWithoutListener(NavigationWorkflow.this.arrivingTimePanel);
				}
				fadeInWithoutListener(NavigationWorkflow.this.currentSpeedPanel);
				setCurrentSpeedPanelBackgroundAndTextsColor();
				fadeInWithoutListener(NavigationWorkflow.this.routeDistancePanel);
				
				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.overview_label));

				((TextView) routeOverviewPanel.findViewById(R.id.navigation_route_overview_destination_label)).setText(R.string.destination_label);

				ViewTreeObserver observer = NavigationWorkflow.this.routeOverviewPanel.getViewTreeObserver();
				// Adding a listener to a dead ViewTreeObserver throws IllegalStateException, so
				// the listener is only attached while the observer is alive.
				if (observer.isAlive()) {

					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// Before the first layout pass both heights are still zero, so the
							// overview offset is computed here. The offset is the top bar height
							// plus the overview panel height plus 10 px; for example, 96 + 200 +
							// 10 gives 306.
							CustomMapOperations.getInstance().switchToOverViewMode(NavigationWorkflow.this.topBar.getHeight() + + NavigationWorkflow.this.routeOverviewPanel.getHeight() + 10);

							// Removing the listener makes the overview switch and the north
							// rotation run once. Otherwise every later layout pass would repeat
							// them.
							NavigationWorkflow.this.routeOverviewPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);

							NavigationWorkflow.this.mapView.rotateTheMapToNorth();
						}
					});
				}
				
				setDebugOverlayPosition(R.id.navigation_route_overview_panel);
				
				if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
					((MapWorkflowActivity) BaseActivity.currentActivity).setNorthIndicator(false);
				}
				
				NavigationWorkflow.this.topBarDropShadow.setVisibility(View.GONE);
				
				// reposition the GPS signal indicator
				NavigationWorkflow.this.setLoadingIndicatorBottomOrAboveETAPossition();
				
				
				
				((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
			}
		});
	}
	
	
	/**
	 * Shows the speed limit report screen
	 */
	public void startMapBugSpeedLimitReportMode(){
		MAP_BUG_SPEED_LIMIT_REPORT = true;
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			
	
			@Override
			public void run() {
				initSpeedScreen();
			}
		});
	}
	
	
	public void cancelMapBugSpeedLimitReportMode(){
		MAP_BUG_SPEED_LIMIT_REPORT = false;
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			
	
			@Override
			public void run() {
				fadeOutWithoutListener(NavigationWorkflow.this.navigationReportSpeedLimitScreen);
			}
		});
	}
	
	public void startMapBugFeedbackMode(final boolean fromSpeedLimit) {
		MAP_BUG_FEEDBACK_MODE = true;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			
		

			@Override
			public void run() {
				// These views are null-checked because they may be missing from the current
				// layout.
				if (NavigationWorkflow.this.contributeSendFeddbackButton != null) {
					NavigationWorkflow.this.contributeSendFeddbackButton.setVisibility(View.VISIBLE);
				}

				if (NavigationWorkflow.this.contributeSendFeedBackSeparator != null) {
					NavigationWorkflow.this.contributeSendFeedBackSeparator.setVisibility(View.VISIBLE);
				}

				fadeInWithoutListener(NavigationWorkflow.this.navigationReportFeedbackScreen);
				/* this is done so the screen goes to the top of all the other child views from the navigation activity */
				if (NavigationWorkflow.this.navigationReportFeedbackScreen != null) {
					NavigationWorkflow.this.navigationReportFeedbackScreen.bringToFront();
				}
				
				/* show the back button */
				((BaseActivity) BaseActivity.currentActivity).showBackButton(true);
				/* We need to focus on the text field which will hold the message
				 * entered by the user
				 */
				BaseActivity.currentActivity.findViewById(R.id.edit_feedback).requestFocus();

				/* Here we determine the text to be written inside the edit text field */
				String reportHint;
				if(fromSpeedLimit){
					reportHint = res.getString(R.string.navigation_report_speedlimit_hint);
				}else{
					reportHint = res.getString(R.string.navigation_report_feedback_hint);
				}

				/* Set the new hint to the text field */
				((EditText)BaseActivity.currentActivity.findViewById(R.id.edit_feedback)).setHint(reportHint);
			}
		});
	}
	public void cancelMapBugFeedbackMode() {

		MAP_BUG_FEEDBACK_MODE = false;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				((MapWorkflowActivity) BaseActivity.currentActivity).hideKeyboard();
				if (NavigationWorkflow.this.contributeSendFeddbackButton != null) {
					NavigationWorkflow.this.contributeSendFeddbackButton.setVisibility(View.GONE);
				}

				if (NavigationWorkflow.this.contributeSendFeedBackSeparator != null) {
					NavigationWorkflow.this.contributeSendFeedBackSeparator.setVisibility(View.GONE);
				}
				fadeOutWithoutListener(NavigationWorkflow.this.navigationReportFeedbackScreen);

				// clear the edit text
				((EditText) BaseActivity.currentActivity.findViewById(R.id.edit_feedback)).setText("");
			}
		});

	}
	
	/**
	 * Shows the speed screen for a speed camera of the given type
	 */
	public void startSpeedcamTypeSpeedReportMode(String speedcamType) {
		// Any type other than the speed type string switches to the speed and red light mode.
		if (speedcamType.equals(res.getString(R.string.speedcam_type_speed))) {
			SPEEDCAM_TYPE_SPEED_REPORT_MODE = true;
		} else {
			SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE = true;
		}
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				initSpeedScreen();
			}
		});
	}
	
	/**
	 * Sends the speed camera report; in the speed camera type modes the given
	 * value is the selected speed, otherwise it is the speed camera type
	 */
	public void sendSpeedcamReport(String speedcamType) {
		// Outside the speed type modes, the reported speed is the current speed limit times 3.6;
		// for example, 13.89 m/s becomes about 50 km/h.
		double speedToReport;
		if (SPEEDCAM_TYPE_SPEED_REPORT_MODE) {
			// In both speed type modes the argument is the speed picked from the list, not a type.
			// It must parse as a number or a NumberFormatException is thrown. The type is then
			// replaced by the fixed resource string so the map lookup below finds it.
			speedToReport = Double.parseDouble(speedcamType);
			speedcamType = res.getString(R.string.speedcam_type_speed);
		} else if (SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE) {
			speedToReport = Double.parseDouble(speedcamType);
			speedcamType = res.getString(R.string.speedcam_type_speed_and_red_light);
		} else {
			/* m/s to km/h */
			speedToReport = this.currentSpeedLimit * 3.6;
		}
		
		SKPosition position = this.mapView.getCurrentGPSPosition(true);
		byte mobileOrFixedCam;
		int speedcamTypeId;
		if (STATIC_SPEEDCAM_REPORT_MODE) {
			mobileOrFixedCam = 1;
			// The type must be a key of the chosen map. A missing key makes get() return null, and
			// intValue() then throws NullPointerException.
			speedcamTypeId = this.staticSpeedcamReportTypes.get(speedcamType).intValue();
		} else {
			mobileOrFixedCam = 0;
			speedcamTypeId = this.mobileSpeedcamReportTypes.get(speedcamType).intValue();
		}
		
		// The flags are cleared only after the lookup above, because that lookup depends on
		// STATIC_SPEEDCAM_REPORT_MODE. This way the next report starts from a neutral state.
		STATIC_SPEEDCAM_REPORT_MODE = false;
		MOBILE_SPEEDCAM_REPORT_MODE = false;
		SPEEDCAM_TYPE_SPEED_REPORT_MODE = false;
		SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE = false;
		
		// Latitude and longitude come from the last user position, while the heading comes from
		// the map's GPS position and is truncated to whole degrees. The current speed is converted
		// from m/s to km/h; for example, 10 m/s becomes 36 km/h.
		SendSpeedcamReportTask sendSpeedcamReport = new SendSpeedcamReportTask(true, BaseActivity.lastUserPosition.getLatitude(), BaseActivity.lastUserPosition.getLongitude(), speedToReport, this.currentSpeed * 3.6, mobileOrFixedCam, speedcamTypeId, 0, (byte) 0, (int) position.getHeading());
		sendSpeedcamReport.execute();
		cancelMainReportMode();
	}
	
	private void initSpeedScreen(){

		fadeInWithoutListener(NavigationWorkflow.this.navigationReportSpeedLimitScreen);
		/* this is done so the screen goes to the top of all the other child views from the navigation activity */
		if (NavigationWorkflow.this.navigationReportSpeedLimitScreen != null) {
			NavigationWorkflow.this.navigationReportSpeedLimitScreen.bringToFront();
		}
		
		((BaseActivity) BaseActivity.currentActivity).showBackButton(true);
		
		int unitMeasureId = R.array.navigationReportKmSpeeds;
		String unit = mapApp.getApplicationPreferences().getStringPreference("distanceUnit");
		// Every distance unit other than the first entry of distance_unit_list uses the mph speed
		// list.
		if (!unit.equals(res.getStringArray(R.array.distance_unit_list)[0])) {
				unitMeasureId = R.array.navigationReportMphSpeeds;
		}
		
		
		final List<String> opts = Arrays.asList(res.getStringArray(unitMeasureId));

		/* set the list adapter */
		final ReportBugsListAdapter navReportOptsItemAdapter = new ReportBugsListAdapter(BaseActivity.currentActivity, 9, opts);
		final ListView navReportOpts = (ListView) BaseActivity.currentActivity.findViewById(R.id.list_view_report_speeds_opts);
		navReportOpts.setAdapter(navReportOptsItemAdapter);
		navReportOpts.setVerticalFadingEdgeEnabled(true);
	}
	
	/**
	 * Shows the main report screen with the available report options
	 */
	public void startReportMode() {


		MAIN_REPORT_MODE = true;
		logToNaviFile("start mai report");
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {

				List<String> options = new LinkedList<String>();
				// A report opened from tapping stops the main drive screen counter and remembers
				// that it came from tapping.
				if (TAPPING_MODE) {
					TAPPING_MODE = false;
					fromTapping = true;
					stopCounterForMainDriveScreen();
					options.add(Arrays.asList(res.getStringArray(R.array.navigationReportMainOptions)).get(0));	
				} else {
					// This simplifies to !FREE_DRIVE_MODE || !fromPortrait || fromTapping. The
					// first main option is left out only in free drive reached from portrait
					// without tapping.
					if(!(FREE_DRIVE_MODE && (fromPortrait || fromTapping)) || fromTapping) {
						options.add(Arrays.asList(res.getStringArray(R.array.navigationReportMainOptions)).get(0));	
					}
					if (SETTINGS_MODE) {
						// Leaving settings for the report screen is recorded so the report can go
						// back to settings.
						fromSettings = true;
						SETTINGS_MODE = false;
					}
				}
				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.contribute_label));
				
				// The second main option is offered only when the mobile speed camera feature has
				// been purchased.
				if (NavigationWorkflow.this.preferences.getBooleanPreference("mobileSpeedcamPurchased")) {
					options.add(Arrays.asList(res.getStringArray(R.array.navigationReportMainOptions)).get(1));
				}
				// The options keep the array order 0, 1, 2, skipping any entry that is not added.
				options.add(Arrays.asList(res.getStringArray(R.array.navigationReportMainOptions)).get(2));

				
				final ReportBugsListAdapter navReportOptsItemAdapter = new ReportBugsListAdapter(BaseActivity.currentActivity, 13, options);
				final ListView navReportOpts = (ListView) BaseActivity.currentActivity.findViewById(R.id.list_view_report_opts);
				navReportOpts.setAdapter(navReportOptsItemAdapter);
				navReportOpts.setVerticalFadingEdgeEnabled(true);
				fadeInWithoutListener(NavigationWorkflow.this.navigationReportScreen);
				/* this is done so the screen goes to the top of all the other child views from the navigation activity */
				if (NavigationWorkflow.this.navigationReportScreen != null) {
					NavigationWorkflow.this.navigationReportScreen.bringToFront();
				}
			}
		});
	}
	
	/**
	 * Shows the list of map bug report options
	 */
	public void startReportMapBugMode(){

		// The map bug list also counts as main report mode, so both flags are set.
		MAIN_REPORT_MODE = true;
		REPORT_MAP_BUG_MODE = true;
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {

				
				if (TAPPING_MODE) {
					TAPPING_MODE = false;
					stopCounterForMainDriveScreen();
				} else if (SETTINGS_MODE) {
					fromSettings = true;
					SETTINGS_MODE = false;
				}
				
				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.contribute_label));
				
				// create the object for reporting the map bug
				bugReport = new SendBugReportTask(navigationDestinationLongitude, navigationDestinationLatitude);
				
				final List<String> opts = Arrays.asList(res.getStringArray(R.array.navigationReportOptions));

				/* set the list adapter */
				final ReportBugsListAdapter navReportOptsItemAdapter = new ReportBugsListAdapter(BaseActivity.currentActivity, 8, opts);
				final ListView navReportOpts = (ListView) BaseActivity.currentActivity.findViewById(R.id.list_view_report_opts);
				navReportOpts.setAdapter(navReportOptsItemAdapter);
				navReportOpts.setVerticalFadingEdgeEnabled(true);

				fadeInWithoutListener(NavigationWorkflow.this.navigationReportScreen);
				/* this is done so the screen goes to the top of all the other child views from the navigation activity */
				if (NavigationWorkflow.this.navigationReportScreen != null) {
					NavigationWorkflow.this.navigationReportScreen.bringToFront();
				}
			}
		});
	}
}
