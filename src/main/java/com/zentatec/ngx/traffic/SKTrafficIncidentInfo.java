package com.zentatec.ngx.traffic;

/**
 * Information on a traffic incident at a position.
 */
public class SKTrafficIncidentInfo {
}
