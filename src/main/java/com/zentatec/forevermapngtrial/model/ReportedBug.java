package com.zentatec.forevermapngtrial.model;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Wraps information about a bug
 */
public class ReportedBug {

    public static final String PRE_ID_DELIMITER = "# ";
    public static final String POST_ID_DELIMITER = " - ";
    public static final String COORD_DELIMITER = " / ";
    public static final String BUG_STATUS_CLOSED = "CLOSED";
    public static final String BUG_STATUS_OPEN = "OPEN";
    public static final int BUG_DETAILS_STATUS_POS = 0;
    public static final int BUG_DETAILS_INFO_POS = 1;
    public static final int BUG_DETAILS_DESCRIPTION_POS = 2;
    public static final int TOP_MARGIN_DIPS = 10;

    public String id;
    private String type;
    public Date creationDate;
    public String streetAdress;
    public String cityAddress;
    public String status;
    private double pointX;
    private double pointY;
    public String description;
    public String typeId;

    /**
     * Used to retrieve bug type description for display from bug type ID
     *
     * @return bug type
     */
    public String getType() {
        return type;
    }

    /**
     * Set bug type from the bug type ID
     *
     * @param typeId
     */
    public void setType(final String typeId) {
        this.typeId = typeId;
        // The two string arrays must stay parallel: the ID at index i matches the label at index
        // i. This also needs BaseActivity.currentActivity to be set. An unknown ID makes indexOf
        // return -1, and then the raw ID is used as the type.
        final List<String> typesID = Arrays.asList(BaseActivity.currentActivity.getResources().getStringArray(
                R.array.navigationReportOptionsId));
        int typeIndex = typesID.indexOf(typeId);
        final List<String> opts = Arrays.asList(BaseActivity.currentActivity.getResources().getStringArray(R.array.navigationReportOptions));
        type = typeIndex >= 0 ? opts.get(typeIndex) : typeId;
    }

    public String getCreationDateString(){
        // Formats with the default locale. Throws NullPointerException if no creation date has
        // been set.
        return creationDate.toLocaleString();
    }
    /**
     * Set creationDate bug date from string in sent in listed
     * format. If parsing fails, Date is built with string.
     *
     * @param bugDate
     */
    public void setCreationDate(final String bugDate) {
        // The 'Z' is matched as a literal letter, so the parser is set to read the time as UTC.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            creationDate = sdf.parse(bugDate);
        } catch (ParseException e) {
            // Date(String) is deprecated and throws IllegalArgumentException if it cannot read the
            // string either.
            creationDate = new Date(bugDate);
        }
    }

    public double getPointX() {
        return pointX;
    }

    public void setPointX(final double p) {
        pointX = p;
    }

    public double getPointY() {
        return pointY;
    }

    public void setPointY(final double p) {
        pointY = p;
    }

}
