package com.zentatec.ngx.map;

/**
 * The style for the view that will contain the map
 * 
 * 
 */
public class SKMapViewStyle {

    /**
     * Lower value means more detail: HIGH is 1, MEDIUM 2, LOW 3. The declaration order does not
     * follow the values.
     */
    public static final byte STYLE_DETAIL_MEDIUM = (byte) 2;

    public static final byte STYLE_DETAIL_HIGH = (byte) 1;

    public static final byte STYLE_DETAIL_LOW = (byte) 3;

    /**
     * path to the resource folder
     */
    private String resourceFolderPath;

    /**
     * name of the file with style info
     */
    private String styleFileName;

    /**
     * detail level of the style
     */
    private byte styleDetail = -1;

    /**
     * @param resourcesFolderPath
     *            - absolute path to a folder containing style files
     * @param styleFileName
     *            - name of the file with style info(skin folder name)
     */

    public SKMapViewStyle(String resourcesFolderPath, String styleFileName) {
        // styleDetail stays -1 here, which matches none of the STYLE_DETAIL constants.
        this.resourceFolderPath = resourcesFolderPath;
        this.styleFileName = styleFileName;
    }

    /**
     * @param resourcesFolderPath
     *            - absolute path to a folder containing style files
     * @param styleFileName
     *            - name of the file with style info(skin folder name)
     * @param styleDetail
     *            - the style detail level
     */
    public SKMapViewStyle(String resourcesFolderPath, String styleFileName, byte styleDetail) {
        this.resourceFolderPath = resourcesFolderPath;
        this.styleFileName = styleFileName;
        // The detail value is not checked against the STYLE_DETAIL constants.
        this.styleDetail = styleDetail;
    }

    /**
     * @return resource folder path
     */
    public String getResourceFolderPath() {
        return resourceFolderPath;
    }

    /**
     * @return style detail
     */
    public byte getStyleDetail() {
        return styleDetail;
    }

    /**
     * @return style file name
     */
    public String getStyleFileName() {
        return styleFileName;
    }

    /**
     * @param resourceFolderPath
     *            the resource folder path to set
     */
    public void setResourceFolderPath(String resourceFolderPath) {
        this.resourceFolderPath = resourceFolderPath;
    }

    /**
     * @param styleDetail
     *            the style detail to set
     */
    public void setStyleDetail(byte styleDetail) {
        // Any byte is accepted, including values outside 1 to 3.
        this.styleDetail = styleDetail;
    }

    /**
     * @param styleFileName
     *            the style file name to set
     */
    public void setStyleFileName(String styleFileName) {
        this.styleFileName = styleFileName;
    }

}
