/*
 * Fills the rows of the report and contribution lists: a choice of map bug categories, a list of
 * speed-limit values, previously reported bugs, and a main menu that also serves as the list of
 * speedcam types. getView lets the superclass build the row, then switches on the inherited
 * currentItemIndicator to fill helperHolder's views and attach a click listener.
 * setCustomItemViews separately decides which parts of the row are visible for each kind. Clicks
 * drive the NavigationWorkflow singleton and read its static mode flags, so a row's behaviour
 * depends on which report mode is active when it is tapped. In speedcam mode the icon arrays are
 * indexed by row position, so the row order must match the array order.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.model.ReportedBug;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.ReportedBugsActivity;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Bug report adapter
 *
 */
public class ReportBugsListAdapter extends GenericListAdapter {

    /**
     * Helper variable indicating a CONTRIBUTE_ITEM item
     */
    public static final int CONTRIBUTE_ITEM = 8;

    /**
     * Marks rows that each hold one speed-limit value as a String, drawn over a speed-limit icon.
     */
    public static final int CONTRIBUTE_SPEEDLIMIT_ITEM = 9;

    /**
     * Indicator for reported bugs list item
     */
    public static final int REPORTED_BUGS = 10;

    /**
     * Helper variable indicating a CONTRIBUTE_MAIN_ITEM item
     */
    public static final int CONTRIBUTE_MAIN_ITEM = 13;


    /**
     * Array with mobile speedcams icons
     */
    private int[] mobileSpeedcamsIcons;
    /**
     * Array with static speedcams icons
     */
    private int[] staticSpeedcamsIcons;

    /**
     * Only constructor
     *
     * @param activity
     * @param whatKind
     * @param alist
     */
    public ReportBugsListAdapter(Activity activity, int whatKind, List<?> alist) {
        // The superclass receives the kind here; the switches below read it back through the
        // inherited currentItemIndicator.
        super(activity, whatKind);
        // Every kind keeps the caller's list as sourceList, and no filtered copy is made.
        sourceList = alist;
        // Only CONTRIBUTE_MAIN_ITEM builds the icon arrays, and other kinds leave both null;
        // getNavigationReportSpeedcamView is reached only through that kind, so it never reads a
        // null array.
        if (whatKind == CONTRIBUTE_MAIN_ITEM) {
            // 13 icons, one per mobile speedcam type row; row n shows element n, so the mobile
            // type list must follow this order and have no more than 13 entries.
            mobileSpeedcamsIcons = new int[]{R.drawable.icon_report_speedcam_speed,
                    R.drawable.icon_report_speedcam_red_light,
                    R.drawable.icon_report_speedcam_weight,
                    R.drawable.icon_report_speedcam_traffic,
                    R.drawable.icon_report_speedcam_alcohol,
                    R.drawable.icon_report_speedcam_distance,
                    R.drawable.icon_report_speedcam_other,
                    R.drawable.icon_report_speedcam_end_of_tailback,
                    R.drawable.icon_report_speedcam_accident,
                    R.drawable.icon_report_speedcam_roadworks,
                    R.drawable.icon_report_speedcam_obstacle,
                    R.drawable.icon_report_speedcam_slippery,
                    R.drawable.icon_report_speedcam_obstructed_view};
            // 15 icons for static speedcam types, aligned with that list by position in the same
            // way as the mobile array.
            staticSpeedcamsIcons = new int[]{R.drawable.icon_report_speedcam_speed,
                    R.drawable.icon_report_speedcam_distance,
                    R.drawable.icon_report_speedcam_unknown,
                    R.drawable.icon_report_speedcam_ramp,
                    R.drawable.icon_report_speedcam_buslane,
                    R.drawable.icon_report_speedcam_entry_camera,
                    R.drawable.icon_report_speedcam_crosswalk,
                    R.drawable.icon_report_speedcam_weight,
                    R.drawable.icon_report_speedcam_height,
                    R.drawable.icon_report_speedcam_speed_and_red_light,
                    R.drawable.icon_report_speedcam_red_light,
                    R.drawable.icon_report_speedcam_section,
                    R.drawable.icon_report_speedcam_section_end,
                    R.drawable.icon_report_speedcam_tunnel,
                    R.drawable.icon_report_speedcam_overtaking};
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The helpers below write into helperHolder rather than into resultView, so they rely on
        // the superclass having prepared it for this row first.
        View resultView = super.getView(position, convertView, parent);

        switch (currentItemIndicator) {
            case CONTRIBUTE_ITEM:
                getNavigationReportItemView(position);
                break;
            case CONTRIBUTE_SPEEDLIMIT_ITEM:
                getNavigationReportSpeedLimitItemView(position);
                break;
            case REPORTED_BUGS:
                getReportedBugsItemView(position, resultView);
                break;
            case CONTRIBUTE_MAIN_ITEM:
                // One CONTRIBUTE_MAIN_ITEM adapter serves two lists. If either speedcam report
                // flag is set, the rows are speedcam types with icons from the arrays; otherwise
                // they are the top-level report menu entries.
                if (NavigationWorkflow.MOBILE_SPEEDCAM_REPORT_MODE || NavigationWorkflow.STATIC_SPEEDCAM_REPORT_MODE) {
                    getNavigationReportSpeedcamView(position);
                } else {
                    getNavigationReportMainView(position);
                }
                break;
            default:
                break;
        }

        return resultView;
    }

    @Override
    public void setCustomItemViews(int position, View resultView) {
        // These six parts are hidden for every kind before the per-kind switch, so no kind can
        // show distance, navigation, subtitle or download controls.
        helperHolder.distance.setVisibility(View.GONE);
        helperHolder.rightContainerNavigateSeparator.setVisibility(View.GONE);
        helperHolder.navigateSymbol.setVisibility(View.GONE);
        helperHolder.subTitle.setVisibility(View.GONE);
        helperHolder.rightContainerDownloadSeparator.setVisibility(View.GONE);
        helperHolder.labeledContainer.setVisibility(View.GONE);
        switch (currentItemIndicator) {
            case CONTRIBUTE_ITEM:
                // Category rows show only text and an arrow.
                helperHolder.flagHolder.setVisibility(View.GONE);
                helperHolder.flag.setVisibility(View.GONE);
                helperHolder.smallArrow.setVisibility(View.VISIBLE);
                break;
            case CONTRIBUTE_SPEEDLIMIT_ITEM:
                // Speed-limit rows show the flag icon with the speedLimit text drawn over it and a
                // one-line title, and no arrow.
                helperHolder.title.setVisibility(View.VISIBLE);
                helperHolder.titleSecond.setVisibility(View.GONE);
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.speedLimit.setVisibility(View.VISIBLE);
                helperHolder.smallArrow.setVisibility(View.GONE);
                break;
            case REPORTED_BUGS:
                // Bug rows use a date line above the title, a second line for the address and the
                // reported-bugs symbol in place of the flag or price.
                helperHolder.topTitle.setVisibility(View.VISIBLE);
                helperHolder.titleSecond.setVisibility(View.VISIBLE);
                helperHolder.flagHolder.setVisibility(View.GONE);
                helperHolder.flag.setVisibility(View.GONE);
                helperHolder.smallArrow.setVisibility(View.GONE);
                helperHolder.price.setVisibility(View.GONE);
                helperHolder.reportedBugsSymbol.setVisibility(View.VISIBLE);
                break;
            case CONTRIBUTE_MAIN_ITEM:
                // Main menu and speedcam rows both use the flag slot for their icon and keep the
                // arrow.
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.smallArrow.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Gets the reported bugs item view
     *
     * @param position
     * @param resultView
     */
    private void getReportedBugsItemView(int position, View resultView) {
        // For REPORTED_BUGS the list must hold ReportedBug objects; any other element type fails
        // this cast.
        final ReportedBug bug = (ReportedBug) sourceList.get(position);
        helperHolder.title.setTypeface(Typeface.DEFAULT);
        helperHolder.titleSecond.setTypeface(Typeface.DEFAULT);
        helperHolder.topTitle.setText(bug.getCreationDateString());
        // Builds a title such as "# 42 - " followed by the bug's type, using the bug id and
        // getType().
        helperHolder.title.setText(new StringBuilder().append("# ").append(bug.id).append(" - ")
                .append(bug.getType()).toString());
        String street = bug.streetAdress;
        String city = bug.cityAddress;
        // The street and city are joined with a space when both are non-empty, and either one is
        // shown alone otherwise. When both are null or empty, titleSecond is not set here at all.
        if (street != null && street.length() > 0) {
            if (city != null && city.length() > 0) {
                helperHolder.titleSecond.setText(street + " " + city);
            } else {
                helperHolder.titleSecond.setText(street);
            }
        } else {
            if (city != null && city.length() > 0) {
                helperHolder.titleSecond.setText(city);
            }
        }
        // Only the top margin changes, to 10 dp converted to pixels with the current activity; the
        // left, right and bottom margins are copied back unchanged.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) resultView.findViewById(R.id.top_container)
                .getLayoutParams();
        params.setMargins(params.leftMargin, (int) ForeverMapUtils.dipToPix(10,
                        BaseActivity.currentActivity), params.rightMargin,
                params.bottomMargin);
        helperHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap opens the bug's details only when the current activity is
                // ReportedBugsActivity; anywhere else it does nothing.
                if (BaseActivity.currentActivity instanceof ReportedBugsActivity) {
                    // show details for the bug
                    ((ReportedBugsActivity) BaseActivity.currentActivity).showBugDetailsScreen(bug);
                }
            }
        });
    }

    /**
     * Gets the {@link #CONTRIBUTE_ITEM} item view
     *
     * @param position
     */
    private void getNavigationReportItemView(final int position) {
        // For CONTRIBUTE_ITEM, sourceList holds the display labels as Strings.
        helperHolder.title.setText((String) sourceList.get(position));
        helperHolder.title.setTypeface(Typeface.DEFAULT);
        // The id array is matched to the labels by index, so the label at position n reports the
        // id at position n; the two resources must keep the same order and length.
        final List<String> optsID = Arrays.asList(res.getStringArray(R.array.navigationReportOptionsId));
        helperHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category id is stored on the shared bugReport before either mode starts.
                NavigationWorkflow.getInstance().bugReport.bugType = optsID.get(position);
                // The missing-speed-limit option is recognised by its localized label and opens
                // the speed-limit picker first. Every other category goes straight to feedback
                // mode with false.
                if (sourceList.get(position).equals(res.getString(R.string.navigation_report_opt_missing_speedlimit))) {
                    NavigationWorkflow.getInstance().startMapBugSpeedLimitReportMode();
                } else {
                    NavigationWorkflow.getInstance().startMapBugFeedbackMode(false);
                }
            }
        });
    }

    /**
     * Gets the {@link #CONTRIBUTE_SPEEDLIMIT_ITEM} item view
     *
     * @param position
     */
    private void getNavigationReportSpeedLimitItemView(final int position) {
        // Declared final so the click listener below can capture the unit label chosen for this
        // row.
        final String unitMeasure;
        String unit = mapApp.getApplicationPreferences().getStringPreference("distanceUnit");
        String kmhLabel = res.getString(R.string.kmh_label);
        String milesLabel = res.getString(R.string.mph_label);
        // Only the first entry of distance_unit_list selects the km/h label; any other stored
        // value gets the mph label.
        if (unit.equals(res.getStringArray(R.array.distance_unit_list)[0])) {
            unitMeasure = kmhLabel;
        } else {
            unitMeasure = milesLabel;
        }
        helperHolder.flag.setImageResource(R.drawable.icon_report_speedcam_speed_limit);
        // The same string appears twice: alone over the icon, and with the unit in the title. For
        // example, "50" becomes "50 " followed by the km/h or mph label.
        helperHolder.speedLimit.setText((String) sourceList.get(position));
        // The typeface is loaded from assets on every bind of a speed-limit row.
        helperHolder.speedLimit.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(),
                "Roboto-Black.ttf"));
        helperHolder.speedLimit.setTextColor(activity.getResources().getColor(R.color.list_item_speed_limit_color));
        helperHolder.title.setText(sourceList.get(position) + " " + unitMeasure);
        helperHolder.title.setTypeface(Typeface.DEFAULT);
        helperHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome depends on the static mode flags at tap time. In map-bug speed-limit
                // mode the value and unit go into bugReport and feedback mode starts with true. In
                // either speed speedcam mode the value is sent as the report. With no flag set,
                // the tap does nothing.
                if (NavigationWorkflow.MAP_BUG_SPEED_LIMIT_REPORT) {
                    NavigationWorkflow.getInstance().bugReport.speedLimit = (String) sourceList.get(position);
                    NavigationWorkflow.getInstance().bugReport.speedLimitUnit = unitMeasure;
                    NavigationWorkflow.getInstance().startMapBugFeedbackMode(true);
                } else if (NavigationWorkflow.SPEEDCAM_TYPE_SPEED_REPORT_MODE
                        || NavigationWorkflow.SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE) {
                    NavigationWorkflow.getInstance().sendSpeedcamReport((String) sourceList.get(position));
                }
            }
        });
    }

    /**
     * Gets {@link #CONTRIBUTE_MAIN_ITEM} item view
     *
     * @param position
     */
    private void getNavigationReportMainView(final int position) {
        helperHolder.title.setText((String) sourceList.get(position));
        helperHolder.title.setTypeface(Typeface.DEFAULT);
        // The icon is picked by comparing the row text with three localized labels. A label that
        // matches none of them leaves the flag image unchanged.
        if (sourceList.get(position).equals(res.getString(R.string.report_map_bug))) {
            helperHolder.flag.setImageResource(R.drawable.report_bug);
        } else if (sourceList.get(position).equals(res.getString(R.string.report_mobile_speedcam))) {
            helperHolder.flag.setImageResource(R.drawable.report_mobile_speedcam);
        } else if (sourceList.get(position).equals(res.getString(R.string.report_static_speedcam))) {
            helperHolder.flag.setImageResource(R.drawable.report_static_speedcam);
        }
        helperHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same label comparison picks the mode: the map bug entry, or speedcam
                // reporting with false for mobile and true for static.
                if (sourceList.get(position).equals(res.getString(R.string.report_map_bug))) {
                    NavigationWorkflow.getInstance().startReportMapBugMode();
                } else if (sourceList.get(position).equals(res.getString(R.string.report_mobile_speedcam))) {
                    NavigationWorkflow.getInstance().startReportSpeedcamMode(false);
                } else if (sourceList.get(position).equals(res.getString(R.string.report_static_speedcam))) {
                    NavigationWorkflow.getInstance().startReportSpeedcamMode(true);
                }
            }
        });
    }

    /**
     * Sets the {@link #CONTRIBUTE_MAIN_ITEM} item view
     *
     * @param position
     */
    private void getNavigationReportSpeedcamView(final int position) {
        helperHolder.title.setText((String) sourceList.get(position));
        helperHolder.title.setTypeface(Typeface.DEFAULT);
        // The mobile array takes priority when that flag is set, and the static array is used
        // otherwise. The list must not be longer than the chosen array.
        if (NavigationWorkflow.MOBILE_SPEEDCAM_REPORT_MODE) {
            helperHolder.flag.setImageResource(mobileSpeedcamsIcons[position]);
        } else {
            helperHolder.flag.setImageResource(staticSpeedcamsIcons[position]);
        }
        helperHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speed and speed-and-red-light types still need a speed value, so they open the
                // speed selection step. Every other type is sent at once as the report.
                if (sourceList.get(position).equals(res.getString(R.string.speedcam_type_speed))
                        || sourceList.get(position).equals(res.getString(R.string.speedcam_type_speed_and_red_light))) {
                    NavigationWorkflow.getInstance().startSpeedcamTypeSpeedReportMode((String) sourceList.get(position));
                } else {
                    NavigationWorkflow.getInstance().sendSpeedcamReport((String) sourceList.get(position));
                }
            }
        });
    }
}
