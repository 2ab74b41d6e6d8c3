/*
 * Orders reported bugs newest first by their creation time in milliseconds; bugs with equal times
 * compare as equal.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import com.zentatec.forevermapngtrial.model.ReportedBug;

import java.util.Comparator;

/**
 * Compares two {@link ReportedBug} elements based on the creation date
 */
class ReportedBugComparator implements Comparator<ReportedBug> {

    @Override
    public int compare(ReportedBug lhs, ReportedBug rhs) {
        // An older lhs returns 1, so it sorts after the newer rhs.
        if (lhs.creationDate.getTime() < rhs.creationDate.getTime()) {
            return 1;
        } else if (lhs.creationDate.getTime() > rhs.creationDate.getTime()) {
            return -1;
        } else {
            return 0;
        }
    }

}
