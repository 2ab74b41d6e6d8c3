package com.zentatec.ngx;

/**
 * Name and version of the application using the library, sent with the library's requests.
 */
public class SKAppInfo {

    /** The application name; null until set. */
    private String appName;

    /** The application version; null until set. */
    private String appVersion;

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
