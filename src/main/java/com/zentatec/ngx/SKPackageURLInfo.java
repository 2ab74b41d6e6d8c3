/*
 * Holds the three download locations of one offline package as plain strings, set and read through
 * accessors that do no checks.
 */
package com.zentatec.ngx;

/**
 * Class containing Urls for downloading an offline package
 *
 */
public class SKPackageURLInfo {

    private String mapURL;
    private String nameBrowserFilesURL;
    private String texturesURL;

    public String getMapURL() {
        return mapURL;
    }

    public String getNameBrowserFilesURL() {
        return nameBrowserFilesURL;
    }

    public String getTexturesURL() {
        return texturesURL;
    }

    public void setMapURL(String mapURL) {
        this.mapURL = mapURL;
    }

    public void setNameBrowserFilesURL(String nameBrowserFilesURL) {
        this.nameBrowserFilesURL = nameBrowserFilesURL;
    }

    public void setTexturesURL(String texturesURL) {
        this.texturesURL = texturesURL;
    }

    @Override
    public String toString() {
        // Prints textures first, then name browser files, then the map, each on its own line;
        // unset fields appear as null.
        return " TEXTURES = " + texturesURL + "\n NB FILES=" + nameBrowserFilesURL + "\nSKM " + mapURL;
    }
}
