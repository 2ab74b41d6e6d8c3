package com.zentatec.forevermapngtrial.model;

import com.zentatec.forevermapngtrial.ui.custom.filter.FilterInterface;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Model class for a map or sound resource.
 * 
 */
public class DownloadResource implements Comparable<DownloadResource>, FilterInterface {

    /** The number of days after which to reset the purchase push counters */
    public static final long NUMBER_OF_DAYS_TO_RESET_PURCHASE_PUSH_USAGE_COUNTERS = 7;

    /** The number of actions to trigger purchase push */
    public static final long NUMBER_OF_PURCHASE_PUSH_ACTIONS_TO_SHOW_POPUP = 5;

    /**
     * Resource Types
     */
    /** Map resource type */
    public static final byte MAP_RESOURCE = 0;
    /** Sound file resource type */
    public static final byte SOUND_FILE_RESOURCE = 1;

    /**
     * map names, keyed by language
     */
    private Map<String, String> names;

    /**
     * sound file name
     */
    private String languageName;

    /**
     * map code
     */
    private String code;

    /**
     * price depending on the currency
     */
    private String price;

    /**
     * parent code
     */
    private String parentCode;

    /**
     * map type
     */
    private String type;

    /**
     * map size
     */
    private long size;

    /**
     * big id
     */
    private int bigID;

    /**
     * map path
     */
    private String path;

    /**
     * download order
     */
    private int downloadOrder;

    /**
     * no downloaded bytes
     */
    private long noDownloadedBytes;

    /**
     * state of the resource
     */
    private byte state;

    /**
     * Bytes from the latest connection, kept apart from noDownloadedBytes. Both are reset to 0 by
     * clearResourceData.
     */
    private long downloadedBytesInLastConnection;

    /**
     * Reset to false only by clearResourceData(true).
     */
    private boolean clearedFromStatusList;

    /* resource type(sound or map) */
    private byte resourceType;

    /* the time of the last purchase push action */
    private long purchasePushActionTime;

    /* the number of purchase push actions */
    private int purchasePushUsageCounter;

    /* the url from where the resource will be downloaded */
    private String downloadPath;

    private long version;

    /** The path to the zip file stored on the sd card */
    private String zipPath;

    /** The unzipped size of the map */
    private long unzippedSize;

    /** The path to the large bundles of map textures */
    private String texturesBigFilePath;

    /** The item size in skms */
    private long skmSize;

    /** The size of the map textures bundle */
    private long texturesBigFileSize;

    /**
     * the constructor
     * 
     * @param resourceType
     *            the resource type (map or sound file)
     */
    public DownloadResource(byte resourceType) {
        this.resourceType = resourceType;
        // Only map resources get a names map here. For other types, getName and setName throw
        // NullPointerException and getNames returns null until setNames is called; sound files use
        // getLanguageName instead.
        if (resourceType == MAP_RESOURCE) {
            names = new LinkedHashMap<String, String>();
        }
    }

    /**
     * Gets the map name in the current language, falling back to English.
     * 
     * @return the map name
     */
    public String getName() {
        String language = ForeverMapUtils.getCurrentLocale();
        // Falls back to the "en" entry when the current language has none. Returns null if neither
        // entry exists.
        return names.get(language) == null ? names.get(Locale.ENGLISH.getLanguage()) :  names.get(language);
    }

    /**
     * Sets the name for a certain language.
     * 
     * @param name
     *            the name to be set
     * @param language
     *            the language of the name
     */
    public void setName(String name, String language) {
        names.put(language, name);
    }

    /**
     * Gets the paths to the textures of the map.
     * 
     * @return the map textures path
     */
    public String getTexturesBigFilePath() {
        return texturesBigFilePath;
    }

    /**
     * Sets the map textures path.
     * 
     * @param texturesPath
     *            the textures path to set
     */
    public void setTexturesBigFilePath(String texturesPath) {
        this.texturesBigFilePath = texturesPath;
    }

    /**
     * Gets the map code.
     * 
     * @return the map code
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the map code.
     * 
     * @param mapCode
     *            the map code to be set
     */
    public void setCode(String mapCode) {
        this.code = mapCode;
    }

    /**
     * Gets the parentCode.
     * 
     * @return the parent code
     */
    public String getParentCode() {
        return parentCode;
    }

    /**
     * Sets the parentCode.
     * 
     * @param parentCode
     *            the parent code to be set
     */
    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    /**
     * Gets the map type.
     * 
     * @return the map type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the map type.
     * 
     * @param mapType
     *            the map type to be set
     */
    public void setType(String mapType) {
        this.type = mapType;
    }

    /**
     * Gets the map size.
     * 
     * @return the size of the map
     */
    public long getSize() {
        return size;
    }

    /**
     * Sets the map size.
     * 
     * @param mapSize
     *            the map size to be set
     */
    public void setSize(long mapSize) {
        this.size = mapSize;
    }

    /**
     * Gets the map path.
     * 
     * @return the path of the map
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the map path.
     * 
     * @param mapPath
     *            the map path to be set
     */
    public void setPath(String mapPath) {
        this.path = mapPath;
    }

    /**
     * Gets the file size of the bytes already downloaded.
     * 
     * @return the no of downloaded bytes
     */
    public long getNoDownloadedBytes() {
        return noDownloadedBytes;
    }

    /**
     * Sets the file size of the downloaded bytes.
     * 
     * @param downloadedBytes
     *            the size of the downloaded bytes to be set
     */
    public void setNoDownloadedBytes(long downloadedBytes) {
        this.noDownloadedBytes = downloadedBytes;
    }

    /**
     * Gets the current state of the resource.
     * 
     * @return the state of the resource
     */
    public byte getState() {
        return state;
    }

    /**
     * Sets the current state of the resource.
     * 
     * @param state
     *            the current state
     */
    public void setState(byte state) {
        this.state = state;
    }

    /**
     * Gets downloaded bytes in last connection.
     * 
     * @return downloaded bytes in last connection
     */
    public long getDownloadedBytesInLastConnection() {
        return downloadedBytesInLastConnection;
    }

    /**
     * Sets downloaded bytes in last connection.
     * 
     * @param downloadedBytesInLastConnection
     *            downloaded bytes in last connection
     */
    public void setDownloadedBytesInLastConnection(long downloadedBytesInLastConnection) {
        this.downloadedBytesInLastConnection = downloadedBytesInLastConnection;
    }

    /**
     * Gets the names for all languages
     * @return the names
     */
    public Map<String, String> getNames() {
        return names;
    }

    /**
     * Sets the name for all languages.
     * 
     * @param newNames
     *            the names to be set, as "language=name" pairs separated by ";"
     */
    public void setNames(String newNames) {
        // Replaces the whole map, and creates it even for sound resources. Example:
        // "en=Germany;de=Deutschland" gives {en=Germany, de=Deutschland}.
        names = new LinkedHashMap<>();
        String []keyValuePairs = newNames.split(";");
        for(String pair : keyValuePairs){
            // A pair without "=" throws ArrayIndexOutOfBoundsException. Text after a second "=" is
            // dropped.
            String[] newName = pair.split("=");
            names.put(newName[0], newName[1]);
        }
    }

    @Override
    public int compareTo(DownloadResource another) {
        String currentResourceName;
        String anotherResourceName;
        // Sound files sort by language name and every other type by localized name, so maps and
        // sound files can share one sorted list.
        if (this.getResourceType() == SOUND_FILE_RESOURCE) {
            currentResourceName = getLanguageName();
        } else {
            currentResourceName = getName();
        }
        if (another.getResourceType() == SOUND_FILE_RESOURCE) {
            anotherResourceName = another.getLanguageName();
        } else {
            anotherResourceName = another.getName();
        }

        // resources without a name are sorted last
        if (currentResourceName != null && anotherResourceName != null) {
            // Both names are lowercased with the default locale before comparing.
            return currentResourceName.toLowerCase().compareTo(anotherResourceName.toLowerCase());
        } else if (currentResourceName != null) {
            return -1;
        } else if (anotherResourceName != null) {
            return 1;
        }
        // Two unnamed resources compare as equal.
        return 0;
    }

    /**
     * Equality means the same resource type and the same code, not the same name as in compareTo.
     * This resource's code must be non-null when the types match, or a NullPointerException is
     * thrown.
     */
    @Override
    public boolean equals(Object item) {
        if (item != null && item instanceof DownloadResource) {
            DownloadResource object = (DownloadResource) item;
            if (this.getResourceType() == object.getResourceType()) {
                return this.getCode().equals(object.getCode());
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return 31 * resourceType + (code == null ? 0 : code.hashCode());
    }

    /**
     * Unlike compareTo, this chooses by MAP_RESOURCE, so every non-map type uses the language
     * name. The check is case-sensitive and throws on a null or empty name.
     */
    public boolean sameFirstChar(DownloadResource item) {
        String item1Name;
        String item2Name;
        if (this.getResourceType() == MAP_RESOURCE) {
            item1Name = this.getName();
        } else {
            item1Name = this.getLanguageName();
        }
        if (item.getResourceType() == MAP_RESOURCE) {
            item2Name = item.getName();
        } else {
            item2Name = item.getLanguageName();
        }
        return item1Name.charAt(0) == item2Name.charAt(0);
    }

    public boolean isClearedFromStatusList() {
        return clearedFromStatusList;
    }

    public void setClearedFromStatusList(boolean clearedFromStatusList) {
        this.clearedFromStatusList = clearedFromStatusList;
    }

    @Override
    public String getFilterName() {
        // Filters by the same name sameFirstChar uses: the map name for maps, the language name
        // otherwise.
        return resourceType == MAP_RESOURCE ? getName() : getLanguageName();
    }

    /**
     * Gets the map bigID.
     * 
     * @return the bigID of the map
     */
    public int getBigID() {
        return bigID;
    }

    /**
     * Sets the map bigID.
     * 
     * @param bigID
     *            the map bigID to be set
     */
    public void setBigID(int bigID) {
        this.bigID = bigID;
    }

    /**
     * Getter for the download item price
     * @return the price of the download item
     */
    public String getPrice() {
        return price;
    }

    /**
     * Setter for the download item price
     * @param price the new price of the download item
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public long getUnzippedSize() {
        return unzippedSize;
    }

    public void setUnzippedSize(long unzippedSize) {
        this.unzippedSize = unzippedSize;
    }

    /**
     * Gets the download order
     * 
     * @return the download order of the map
     */
    public int getDownloadOrder() {
        return downloadOrder;
    }

    /**
     * Sets the download order
     * 
     * @param downloadOrder
     *            the download order of the map
     */
    public void setDownloadOrder(int downloadOrder) {
        this.downloadOrder = downloadOrder;
    }

    /**
     * Gets the paths to the zip file saved on the sd card.
     * 
     * @return the path to the zip file
     */
    public String getZipPath() {
        return zipPath;
    }

    /**
     * Sets the path to the zip file.
     * 
     * @param zipPath
     *            the zip path to set
     */
    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    /**
     * The map version
     * 
     * @return the map version
     */
    public long getVersion() {
        return version;
    }

    /**
     * Sets the version
     * 
     * @param version
     *            the new version
     */
    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * The resource type (map or sound file)
     * 
     * @return the resource type
     */
    public byte getResourceType() {
        return resourceType;
    }

    /**
     * The sound file language name
     * 
     * @return the language name
     */
    public String getLanguageName() {
        return languageName;
    }

    /**
     * Sets language name
     * 
     * @param languageName
     *            language name
     */
    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    /**
     * Returns the download path for the current resource
     * 
     * @return downloadPath
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Sets the downloadPath field of current DownloadResource
     * 
     * @param downloadPath
     *            the downloadPath
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /**
     * Clears some of the resource data
     * 
     * @param clearFromStatusList
     *            whether the cleared-from-status-list flag is reset as well
     */
    public void clearResourceData(boolean clearFromStatusList) {
        // Resets download progress only; code, sizes, paths, zip path and version are kept.
        // Passing true sets clearedFromStatusList back to false, and passing false leaves it
        // unchanged.
        if (clearFromStatusList){
            clearedFromStatusList = false;
        }
        downloadedBytesInLastConnection = 0;
        noDownloadedBytes = 0;
        // After clearing, downloadOrder is -1 and downloadPath is an empty string rather than
        // null.
        downloadOrder = -1;
        downloadPath = "";
        // Same value as the state field of a newly constructed resource.
        state = 0;
    }

    /**
     * @return size of map when unzipped from server
     */
    public long getSkmSize() {
        return skmSize;
    }

    /**
     * @param skmSize
     *            size of map when unzipped from server
     */
    public void setSkmSize(long skmSize) {
        this.skmSize = skmSize;
    }

    /**
     * Gets the size of the textures bundle.
     * 
     * @return the map textures size
     */
    public long getTexturesBigFileSize() {
        return texturesBigFileSize;
    }

    /**
     * Sets the map textures size.
     * 
     * @param texturesSize
     *            the textures size to set
     */
    public void setTexturesBigFileSize(long texturesSize) {
        this.texturesBigFileSize = texturesSize;
    }

    /**
     * Gets the last purchase push action time
     * 
     * @return the last purchase push action time
     */
    public long getPurchasePushActionTime() {
        return purchasePushActionTime;
    }

    /**
     * Sets the last purchase push action time
     * 
     * @param purchasePushActionTime
     *            the new purchase push action time
     */
    public void setPurchasePushActionTime(long purchasePushActionTime) {
        this.purchasePushActionTime = purchasePushActionTime;
    }

    /**
     * Gets the number of purchase push actions
     * 
     * @return the purchase push usage counter
     */
    public int getPurchasePushUsageCounter() {
        return purchasePushUsageCounter;
    }

    /**
     * Sets the number of purchase push actions
     * 
     * @param purchasePushUsageCounter
     *            the counter
     */
    public void setPurchasePushUsageCounter(int purchasePushUsageCounter) {
        this.purchasePushUsageCounter = purchasePushUsageCounter;
    }
}
