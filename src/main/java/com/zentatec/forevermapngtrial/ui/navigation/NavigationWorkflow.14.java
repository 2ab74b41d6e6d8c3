package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.res.Resources;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.http.sync.SendSpeedcamReportTask;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.HoloCircularProgressBar;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

	/**
	 * Speed cam advices in these countries show only a danger zone icon, with no camera type or
	 * speed.
	 */
	public static final String[] speedCamCountryExceptions = { "FR", "LI", "CH" };

	/* UI resources */
	private Resources res;

	/* boolean values for determine the current mode */
	public static boolean DRIVE_MODE;

	/**
	 * Static mode flags are shared by every instance and decide which panels may be shown.
	 */
	public static boolean PANNING_MODE = false;

	public static boolean OVERVIEW_MODE = false;

	public static boolean SETTINGS_MODE = false;

	public static boolean ROUTE_INFO_MODE = false;

	public static boolean FREE_DRIVE_MODE = false;

	public static boolean ROADBLOCK_MODE = false;

	public static boolean MAIN_REPORT_MODE = false;

	public static boolean ESTIMATED_TIME_PANEL = true;

	/* boolean values for setting background and text color based on the map style */

	public boolean isDefaultTopPanelBackgroundColor;

	public byte previousMapType;

	public byte currentMapType;

	/** navigation manager */
	public SKNavigationManager navigationManager;

	/** indicates if navigation is terminating */
	public boolean exitNavigationRequested;

	/* speed cam values */
	private boolean speedCamConfirmation;

	private boolean speedLimitExceeded;

	public boolean firstSpeedCamAdviceReceived;

	private boolean speedCamAvailable;

	private int[] mobileSpeedCamIcons;

	private int[] fixedSpeedCamIcons;

	private ViewGroup speedCamPanel;

	private HoloCircularProgressBar speedCamProgressBar;

	private TextView speedCamSpeedText;

	/* flag used for Free Drive mode (in order to send the correct speed cam id to the backend) */

	private boolean mayShowMobileSpeedCamConfirmationPanels;

	private ViewGroup estimatedTimePanel;

	private ViewGroup arrivingTimePanel;

	private ViewGroup routeDistancePanel;

	/* speed cam confirmation dialog panels */
	private ViewGroup speedCamConfirmationPanel;

	private SpeedCamConfirmationThread speedCamConfirmationThread;

	private SpeedCamConfirmationProgressThread progressConfirmationThread;

	private SpeedExceededThread speedExceededThread;

	private TextView debugSpeedCamInfoText;

	private ApplicationPreferences preferences;

	private boolean isUS;

	private String currentCountryCode;

	private ImageView speedCamTypeImage;

	/* speed limit text */
	private TextView speedLimitText;

	/* speed limit value */
	private double currentSpeedLimit;

	/* if speedLimit is available */
	private boolean speedLimitAvailable;

	private ViewGroup speedLimitPanel;

	private ImageView speedLimitImage;

	public void setColors(View convertView, boolean selected) {
		if (selected) {
			convertView.findViewById(R.id.text_holder).setBackgroundResource(R.drawable.ab_transparent_light_holo_selected);
			((TextView) convertView.findViewById(R.id.text_holder).findViewById(R.id.time_text)).setTextColor(res.getColor(R.color.white));
			((TextView) convertView.findViewById(R.id.text_holder).findViewById(R.id.distance_text)).setTextColor(res.getColor(R.color.alternate_selected_text));
		} else {
			// Only the unselected state resets the row background itself, not just the text
			// holder.
			convertView.setBackgroundResource(R.drawable.ab_transparent_light_holo);
			convertView.findViewById(R.id.text_holder).setBackgroundResource(R.drawable.ab_transparent_light_holo);
			((TextView) convertView.findViewById(R.id.text_holder).findViewById(R.id.time_text)).setTextColor(res.getColor(R.color.alternate_blue_text));
			((TextView) convertView.findViewById(R.id.text_holder).findViewById(R.id.distance_text)).setTextColor(res.getColor(R.color.alternate_gray_text));
		}
	}

	private ImageView speedAlertImage;

	private int fakeProgress = 0;

	private int previousSpeedCamId = 0;

	private int currentSpeedCamId = 0;

	private int currentSpeedCamType = 0;

	private int prevSpeedCamType = 0;

	private TextView currentPercentage;

	private ViewGroup currentSpeedPanel;

	private TextView currentSpeedText;

	private TextView currentSpeedTextValue;

	private ViewGroup alternateRoutesCountdownBar;

	private ProgressBar bottomProgressBar;

	private void updateFakeProgressIndicators() {
		// The same value drives both the percentage text and the bottom bar.
		currentPercentage.setText("" + fakeProgress);
		bottomProgressBar.setProgress(fakeProgress);
	}

	private void setBottomProgressVisiblity(boolean shouldBeVisible) {
		alternateRoutesCountdownBar.findViewById(R.id.loading_label).setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
		bottomProgressBar.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * state is a view id. The debug overlay is placed below that view, and only in debug mode.
	 */
	public void setDebugOverlayPosition(int state) {
		if (ForeverMapUtils.isAppInDebugMode()) {
			RelativeLayout debugOverlay = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.debug_overlay);
			RelativeLayout.LayoutParams paramsDebug = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsDebug.addRule(RelativeLayout.BELOW, state);

			// add layout rule only if it exists, (the debug mode is on)
			if (debugOverlay != null) {
				debugOverlay.setLayoutParams(paramsDebug);
			}
		}
	}

	private void logToFile(String data) {
		if (ForeverMapUtils.isAppInDebugMode()) {
			try {
				// Appends to external storage, and only in debug mode. A write failure is printed
				// and otherwise ignored.
				PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/positions.log", true));
				pw.append(data + "\n");
				pw.flush();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void logToNaviFile(String data) {
		if (ForeverMapUtils.isAppInDebugMode()) {
			try {
				PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/navi.log", true));
				// Each line is prefixed with the day, month and time.
				pw.append(DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + " " + data + "\n");
				pw.flush();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method used for making visible speed camera confirmation panels.
	 * 
	 * @param isBackendCameraAvailable
	 *           flag passed on to the speed camera confirmation thread
	 */
	public void showSpeedCamConfirmationPanels(final boolean isBackendCameraAvailable) {
		logToNaviFile("show speed cam confirmation panels");

		isDefaultTopPanelBackgroundColor = false;
		// Restores the map type saved before the speed cam advice changed the colours.
		currentMapType = previousMapType;
		// && binds tighter than ||. Outside free drive this needs the current camera type to be 1.
		// In free drive it needs the previous type to be 1 and the mobile confirmation flag to
		// still be set.
		if (currentSpeedCamType == 1 && !FREE_DRIVE_MODE || FREE_DRIVE_MODE && prevSpeedCamType == 1 && mayShowMobileSpeedCamConfirmationPanels) {
			if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity) && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
				// At most one confirmation thread runs at a time, so a second call while it is
				// alive starts nothing.
				if ((speedCamConfirmationThread == null) || (!speedCamConfirmationThread.isAlive())) {
					speedCamConfirmationThread = new SpeedCamConfirmationThread(isBackendCameraAvailable);
					speedCamConfirmationThread.start();
				}
			} else {
				// When offline or without internet, no confirmation is asked for and the panels
				// are restored at once.
				changeUIAfterSpeedCamConfirmation();
			}
		} else {
			// Cameras that don't need confirmation go straight to restoring the panels.
			changeUIAfterSpeedCamConfirmation();
		}
	}

	/**
	 * Method used for sending speed camera report confirmation.
	 * 
	 * @param status
	 *           the status of the report (1 - confirm, 0 - false report)
	 */
	public void sendSpeedCamConfirmation(byte status) {
		logToNaviFile("send speed cam confirmation, status = " + status);
		SendSpeedcamReportTask sendSpeedcamReport;
		// In free drive the report goes out for the previous camera id. Clearing the flag lets
		// that camera be reported only once.
		if (FREE_DRIVE_MODE && mayShowMobileSpeedCamConfirmationPanels) {
			mayShowMobileSpeedCamConfirmationPanels = false;

			// Only the camera id and the status differ between the two reports.
			sendSpeedcamReport = new SendSpeedcamReportTask(false, 0, 0, 0, 0, (byte) 0, 0, previousSpeedCamId, status, 0);
		} else {
			sendSpeedcamReport = new SendSpeedcamReportTask(false, 0, 0, 0, 0, (byte) 0, 0, currentSpeedCamId, status, 0);
		}
		sendSpeedcamReport.execute();
		// The report task runs on its own, so the UI is reset without waiting for the send to
		// finish.
		changeUIAfterSpeedCamConfirmation();
	}

	/** Method used for dismissing a speed cam by sending a false report */
	public void dismissSpeedCam() {
		// A false report is sent only while the confirmation panels are showing. Otherwise nothing
		// happens.
		if (speedCamConfirmation) {
			sendSpeedCamConfirmation((byte) 0);
		}
	}

	/** Method used for handling click on the left bottom button of the navigation UI. The action performed by this button depends on the current panels visible. */
	public void handlePressOnLeftBottomPanel() {
		// The same button confirms a camera during confirmation and otherwise plays the speed
		// limit.
		if (speedCamConfirmation) {
			// send confirmation of a speed camera
			sendSpeedCamConfirmation((byte) 1);
		} else {
			// play speed limit
			navigationManager.playSpeedLimit();
		}
	}

	/** Method used for changing the navigation UI after confirming/dismissing a speed camera. */
	public void changeUIAfterSpeedCamConfirmation() {
		logToNaviFile("change UI after speed cam confirmation");
		// Posted to the UI thread so callers on any thread can trigger it, since views may only be
		// touched there.
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing these flags makes the next notifySpeedCamAvailable treat the next
				// camera as a first advice.
				speedCamAvailable = false;
				speedCamConfirmation = false;
				firstSpeedCamAdviceReceived = false;
				if ((speedCamConfirmationThread != null) && (speedCamConfirmationThread.isAlive())) {
					speedCamConfirmationThread.cancel();
					speedCamConfirmationThread = null;
				}
				if ((progressConfirmationThread != null) && (progressConfirmationThread.isAlive())) {
					progressConfirmationThread.cancel();
					progressConfirmationThread = null;
				}
				// Swaps back from the confirmation progress bar set in
				// animateSpeedCamConfirmationProgress to the normal one.
				if (speedCamProgressBar != null) {
					speedCamProgressBar.setVisibility(View.GONE);
					speedCamProgressBar = null;
				}
				if (speedCamPanel != null) {
					speedCamProgressBar = (HoloCircularProgressBar) speedCamPanel.findViewById(R.id.speedcam_progressBar);
				}
				speedCamSpeedText.setVisibility(View.GONE);

				// show dismiss background on the speed cam panel
				speedCamPanel.findViewById(R.id.speedcam_dismiss_background).setVisibility(View.VISIBLE);
				setPanelBackgroundAndTextColour(speedCamPanel, null, false, true, currentMapType, false);
				fadeOutWithoutListener(speedCamPanel);

				setPanelBackgroundAndTextColour(speedLimitPanel, null, false, true, currentMapType, false);
				setPanelBackgroundAndTextColour(currentSpeedPanel, currentSpeedText, false, false, currentMapType, false);
				setPanelBackgroundAndTextColour(null, currentSpeedTextValue, true, false, currentMapType, false);

				// The US uses its own speed sign background.
				if (isUS) {
					speedLimitImage.setImageResource(R.drawable.background_speed_sign_us);
				} else {
					speedLimitImage.setImageResource(R.drawable.background_speed_sign);
				}
				fadeOutWithoutListener(speedCamConfirmationPanel);

				// show the speed limit panel
				if (!PANNING_MODE && !OVERVIEW_MODE && !SETTINGS_MODE && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE && DRIVE_MODE) {

					// A limit of 0 is treated as unknown, so the panel is hidden.
					if (speedLimitAvailable && (currentSpeedLimit != 0)) {
						speedLimitImage.setVisibility(View.VISIBLE);
						speedLimitText.setText(String.valueOf(ComputingDistance.getSpeedByUnit(currentSpeedLimit)));
						speedLimitText.setVisibility(View.VISIBLE);
						fadeInWithoutListener(speedLimitPanel);
					} else {
						fadeOutWithoutListener(speedLimitPanel);
					}

					if (!FREE_DRIVE_MODE) {
						fadeInWithoutListener(routeDistancePanel);

						if (ESTIMATED_TIME_PANEL) {
							fadeInWithoutListener(estimatedTimePanel);
						} else {
							fadeInWithoutListener(arrivingTimePanel);
						}
					}
				}

				// Resumes the speed-exceeded alert if the driver is still over the limit and no
				// alert thread is alive.
				if (speedLimitExceeded && ((speedExceededThread == null) || (!speedExceededThread.isAlive()))) {
					speedExceededThread = new SpeedExceededThread(true);
					speedExceededThread.start();
				}

				setCurrentSpeedPanelBackgroundAndTextsColor();

			}
		});
	}

	/**
	 * Method used for updating the speed camera panel when a speed camera is available.
	 * 
	 * @param distance
	 *           the distance according to current location of the user
	 * @param speedCamType
	 *           the type of the speed camera
	 * @param speedSubType
	 *           the subtype of the speed camera
	 * @param speedCamId
	 *           the id of the speed camera
	 * @param speed
	 *           the speed field (if available)
	 */
	public void notifySpeedCamAvailable(int distance, int speedCamType, int speedSubType, final int speedCamId, String speed) {
		// Final copies so the anonymous Runnable can capture the arguments.
		final int speedCamType1 = speedCamType;
		final int speedSubType1 = speedSubType;
		final int distance1 = distance;
		final String speed1 = speed;

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				speedCamAvailable = true;
				if (preferences.getBooleanPreference("showSpeedCamInfo")) {
					debugSpeedCamInfoText.setText(" Speedcam ID = " + speedCamId + "; Dist = " + distance1);
				}
				// we don't want to update the progress bar when the speedcam confirmation panel is shown
				if (!speedCamConfirmation) {

					// Only the first advice for a camera sets up the panel, icon and id. Later
					// advices just move the progress bar.
					if (!firstSpeedCamAdviceReceived) {
						isDefaultTopPanelBackgroundColor = false;
						// The speed cam panel colours use this map type until the confirmation
						// panels restore previousMapType.
						currentMapType = 1;

						firstSpeedCamAdviceReceived = true;
						currentSpeedCamId = speedCamId;
						currentSpeedCamType = speedCamType1;

						// The icon arrays must exist before they are indexed below.
						initSpeedCamIcons();

						speedCamProgressBar.setVisibility(View.VISIBLE);
						// in the countries of the exception list only a danger zone icon is shown, without the speed of the camera
						if (!Arrays.asList(speedCamCountryExceptions).contains(currentCountryCode)) {
							if (speedCamType1 == 0) {
								// Fixed-camera subtypes are 1-based, so only 1 to 15 are valid and
								// 0 would index out of bounds. Subtype 7 maps to the speed icon,
								// which is why only that subtype shows the speed text.
								speedCamTypeImage.setBackgroundResource(fixedSpeedCamIcons[speedSubType1 - 1]);
								if (speedSubType1 == 7) {
									speedCamSpeedText.setVisibility(View.VISIBLE);
									speedCamSpeedText.setText(speed1);
								} else {
									speedCamSpeedText.setVisibility(View.GONE);
								}
							} else {
								// Mobile-camera subtypes are 0-based, so only 0 to 12 are valid.
								// Subtype 1 maps to the speed icon, the only case that shows the
								// speed text.
								speedCamTypeImage.setBackgroundResource(mobileSpeedCamIcons[speedSubType1]);
								if (speedSubType1 == 1) {
									speedCamSpeedText.setVisibility(View.VISIBLE);
									speedCamSpeedText.setText(speed1);
								} else {
									speedCamSpeedText.setVisibility(View.GONE);
								}
							}
						} else {
							speedCamSpeedText.setVisibility(View.GONE);
							speedCamTypeImage.setBackgroundResource(R.drawable.icon_speedcam_danger_zone);
						}
						// The int is cast to float before dividing, so this is not integer
						// division: 250 m left gives 0.75, 1000 m gives 0.0 and 0 m gives 1.0.
						// Distances above 1000 m give a negative value.
						final float animateTo = (float) (1000 - distance1) / 1000;

						speedCamProgressBar.setProgress(animateTo);
						speedCamTypeImage.setVisibility(View.VISIBLE);
						if (!PANNING_MODE && !OVERVIEW_MODE && !SETTINGS_MODE && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE) {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							// Places the speed cam panel above whichever bottom panel is present.
							if (speedLimitAvailable) {
								params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_speed_limit_panel);
							} else {
								params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_current_speed_panel);
							}
							speedCamPanel.setLayoutParams(params);
							// don't show speed cam panel if the exit button is pressed
							if (!exitNavigationRequested) {
								fadeInWithoutListener(speedCamPanel);
							}
							setCurrentSpeedPanelBackgroundAndTextsColor();
						}
					} else {
						final float animateTo = (float) (1000 - distance1) / 1000;
						speedCamProgressBar.setProgress(animateTo);
					}
				}
			}
		});
	}

	/**
	 * Method used for initializing and starting the animation of the progress bar.
	 * 
	 * @param isBackendCameraAvailable
	 *           flag passed on to the progress thread
	 * */
	public void animateSpeedCamConfirmationProgress(boolean isBackendCameraAvailable) {
		logToNaviFile("animate speed cam confirmation progress");
		// Replaces the normal progress bar with the confirmation bar, starting empty.
		speedCamProgressBar.setVisibility(View.GONE);
		speedCamProgressBar = null;
		speedCamProgressBar = (HoloCircularProgressBar) speedCamPanel.findViewById(R.id.speedcam_progressBar_confirmation);
		speedCamProgressBar.setProgress(0.0f);
		speedCamProgressBar.setVisibility(View.VISIBLE);

		// At most one progress thread runs at a time.
		if ((progressConfirmationThread == null) || (!progressConfirmationThread.isAlive())) {
			progressConfirmationThread = new SpeedCamConfirmationProgressThread(isBackendCameraAvailable);
			progressConfirmationThread.start();
		}
	}

	/**
	 * Method used for removing bottom panels.
	 */
	public void removeBottomPanels() {
		// In overview mode the bottom panels are left untouched.
		if (!OVERVIEW_MODE) {
			fadeOutWithoutListener(routeDistancePanel);

			// ESTIMATED_TIME_PANEL selects which of the two time panels is the visible one.
			if (ESTIMATED_TIME_PANEL) {
				fadeOutWithoutListener(estimatedTimePanel);
			} else {
				fadeOutWithoutListener(arrivingTimePanel);
			}
		}
	}

	/**
	 * Method used for turning the left bottom panels into the speed camera dismiss and confirm buttons.
	 */
	public void changeBottomLeftViews() {
		setCurrentSpeedPanelBackgroundAndTextsColor();

		speedCamSpeedText.setVisibility(View.GONE);
		// hide dismiss background
		speedCamPanel.findViewById(R.id.speedcam_dismiss_background).setVisibility(View.GONE);

		// The speed cam panel becomes the dismiss button and the speed limit panel the confirm
		// button. These match dismissSpeedCam and handlePressOnLeftBottomPanel.
		speedCamPanel.setBackgroundResource(R.color.speedcam_progress);

		speedCamTypeImage.setBackgroundResource(R.drawable.button_dismiss_speedcam);
		if (!PANNING_MODE && !OVERVIEW_MODE && !SETTINGS_MODE && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE) {
			speedLimitPanel.setVisibility(View.VISIBLE);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_speed_limit_panel);
		speedCamPanel.setLayoutParams(params);
		speedLimitPanel.setBackgroundResource(R.color.speedcam_background);
		speedLimitText.setVisibility(View.GONE);
		speedLimitImage.setVisibility(View.GONE);
		speedAlertImage.setImageResource(R.drawable.button_confirm_speedcam);
		speedAlertImage.setVisibility(View.VISIBLE);
	}

	/** Method used for canceling the thread started when the speed limit is exceeded. */
	public void cancelSpeedLimitExceededThred() {
		// Cancels only while the limit is flagged as exceeded.
		if ((speedLimitExceeded) && (speedExceededThread != null) && (speedExceededThread.isAlive())) {
			speedExceededThread.cancel();
			speedExceededThread = null;
		}
	}

	/** Method used for initializing the 2 arrays containing the speed camera icons. */
	private void initSpeedCamIcons() {
		// Indexed by mobile subtype 0 to 12. The order must match the subtype numbering.
		mobileSpeedCamIcons = new int[] { R.drawable.icon_speedcam_other, R.drawable.icon_speedcam_speed, R.drawable.icon_speedcam_red_light, R.drawable.icon_speedcam_weight,
				R.drawable.icon_speedcam_traffic, R.drawable.icon_speedcam_alcohol, R.drawable.icon_speedcam_distance, R.drawable.icon_speedcam_end_of_tailback,
				R.drawable.icon_speedcam_accident, R.drawable.icon_speedcam_roadworks, R.drawable.icon_speedcam_obstacle, R.drawable.icon_speedcam_slippery,
				R.drawable.icon_speedcam_obstructed_view };

		// Indexed by fixed subtype minus one, covering 1 to 15. The order must match the subtype
		// numbering.
		fixedSpeedCamIcons = new int[] { R.drawable.icon_speedcam_distance, R.drawable.icon_speedcam_unknown, R.drawable.icon_speedcam_ramp, R.drawable.icon_speedcam_buslane,
				R.drawable.icon_speedcam_entry_camera, R.drawable.icon_speedcam_crosswalk, R.drawable.icon_speedcam_speed, R.drawable.icon_speedcam_weight,
				R.drawable.icon_speedcam_height, R.drawable.icon_speedcam_speed_and_red_light, R.drawable.icon_speedcam_red_light, R.drawable.icon_speedcam_section,
				R.drawable.icon_speedcam_section_end, R.drawable.icon_speedcam_tunnel, R.drawable.icon_speedcam_overtaking };
	}
}
