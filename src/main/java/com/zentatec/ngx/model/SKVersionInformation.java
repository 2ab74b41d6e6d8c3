/*
 * Holds a version number, a minimum revision and three server strings, and orders instances by
 * version number alone.
 */
package com.zentatec.ngx.model;

public class SKVersionInformation implements Comparable {
 public int versionNumber;
 public int minRevisionNumber;
 public String routingServerURL;
 public String nameBrowserServerURL;
 public String nameBrowserService;

 /**
  * Custom constructor with parameters to initialize all the members of this class
  * @param version
  * @param revision
  * @param rServerURL
  * @param nbServerURL
  * @param nameBrowserSvc
  */
 public SKVersionInformation(int version, int revision, String rServerURL, String nbServerURL, String nameBrowserSvc) {
     versionNumber = version;
     minRevisionNumber = revision;
     routingServerURL = rServerURL;
     nameBrowserServerURL = nbServerURL;
     nameBrowserService = nameBrowserSvc;
 }

 /* (non-Javadoc)
  * @see java.lang.Object#toString()
  */
 @Override
 public String toString() {
     return "NGVersionInformation [versionNumber=" + versionNumber + ", minRevisionNumber=" + minRevisionNumber
             + ", routingServerURL=" + routingServerURL + ", nameBrowserServerURL=" + nameBrowserServerURL
             + ", nameBrowserService=" + nameBrowserService + "]";
 }

 @Override
 public int compareTo(Object objToBecompared) {
     // Only versionNumber is compared, so objects differing just in revision or URLs compare as
     // equal; e.g. 5 against 3 gives 1 and 3 against 5 gives -1. The argument is cast, so any
     // other type throws ClassCastException.
     return versionNumber == ((SKVersionInformation)objToBecompared).versionNumber ? 0 : (versionNumber > ((SKVersionInformation)objToBecompared).versionNumber? 1 : -1);
 }
}
