/*
 * Measures free space on the device's storages and decides where textures and maps are stored.
 * Byte counts come from StatFs on a path, and the free-space figures for the two extra storages
 * come from string arrays laid out as path, free, path, free. getAvailableStorages fills the
 * shared static free-memory fields, builds the labelled choice list, and then resolves a maps
 * path, calling chooseBestStorageLocation, which reads those same fields, so those fields must be
 * set before it runs. The static selection fields and newSelectedStoragePath carry the current
 * choice between calls.
 */
package com.zentatec.forevermapngtrial.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.StorageItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the textures distribution according to memory size.
 */
public class StorageHandler {

    /**
     * The TAG used in logging.
     */
    public static final String TAG = "StorageHandler";

    /**
     * Memory that must remain free on a storage after a download.
     */
    public static final long MINIMUM_FREE_MEMORY = 20 * 1024 * 1024L;

    /**
     * First position in the storage array.
     */
    public static final byte FIRST_POSITION = 0;

    /**
     * Second position in the storage array.
     */
    public static final byte SECOND_POSITION = 1;

    /**
     * Third position in the storage array.
     */
    public static final byte THIRD_POSITION = 2;

    /**
     * Internal memory storage type.
     */
    public static final byte INTERNAL_MEMORY_STORAGE = 1;

    /**
     * External SD card storage type.
     */
    public static final byte EXTERNAL_SD_CARD_STORAGE = 2;

    /**
     * Second SD card storage type.
     */
    public static final byte INTERNAL_SD_CARD_STORAGE = 3;

    /**
     * Old kindle model.
     */
    private static final String OLD_KINDLE_MODEL = "Kindle Fire";

    /**
     * The application files folder.
     */
    public static final String FILES_FOLDER = "/files";

    /**
     * The application folder.
     */
    public static final String OLD_FOREVERMAP2_FOLDER = "/ForeverMap2";

    /**
     * The "/Android/data/" path.
     */
    public static final String ANDROID_DATA_FOLDER = "/Android/data/";

    /**
     * The position type of the chosen storage.
     */
    public static byte selectedStorageType;

    /**
     * The current selected storage index.
     */
    public static int selectedStorageIndex;

    /**
     * Available memory on internal storage.
     */
    public static double availableInternalMemory;

    /**
     * Available memory on external storage.
     */
    public static double availableSDCard;

    /**
     * Available memory on second external storage.
     */
    public static double availableThirdStorage;

    /**
     * Holds the chosen storage type for the textures.
     */
    public static byte selectedStorageTypeForTextures;

    /**
     * Concrete path for the new selected storage.
     */
    public static String newSelectedStoragePath;

    /**
     * Computes available memory.
     *
     * @param path the memory path
     * @return the available memory on the given path
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableMemorySize(String path) {
        // StatFs reads the file system that holds the given path, so any folder on a storage
        // yields that whole storage's free space.
        StatFs stat = new StatFs(path);
        // The int block count and size are widened into long locals, so their product is computed
        // in long and cannot overflow int on large storages. For example, 25600 free blocks of
        // 4096 bytes gives 104,857,600 bytes, which is 100 MB.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return (availableBlocks * blockSize);
    }

    /**
     * Computes the number of needed bytes for downloading an item.
     *
     * @param mapSize needed bytes for downloading a map
     * @return -1 if data is not accessible or the needed bytes, ending up with 0 if select storage has enough memory
     */
    public static long getNeededBytesForADownload(long mapSize) {
        // Stays -1 when the path is null, the data is not accessible, or no storage root can be
        // cut from the path.
        long neededBytes = -1;
        String selectedStoragePath = ForeverMapUtils.getCurrentMapsFolderPath(BaseActivity.currentActivity);
        if (selectedStoragePath != null && ForeverMapUtils.isDataAccessible(selectedStoragePath)) {
            // Paths under "/data" are in internal memory, so the space is measured on the system
            // data directory rather than on the path itself.
            if (selectedStoragePath.startsWith("/data")) {
                // The result is 0 when the map plus the 20 MB reserve fits, and the shortfall
                // otherwise. For example, a 100 MB map with 90 MB free needs 100 + 20 - 90 = 30
                // MB, or 31,457,280 bytes.
                neededBytes = mapSize + MINIMUM_FREE_MEMORY <= getAvailableMemorySize(Environment.getDataDirectory().getPath()) ? 0 : mapSize + MINIMUM_FREE_MEMORY
                        - getAvailableMemorySize(Environment.getDataDirectory().getPath());
            } else {
                String selectedStorageRoot = null;
                // Cuts the storage root at "/Android". For example,
                // "/storage/sdcard1/Android/data/pkg/files" gives "/storage/sdcard1". The test for
                // an index greater than 0 requires the marker to come after at least one
                // character.
                if (selectedStoragePath.indexOf("/Android") > 0 && selectedStoragePath.indexOf("/Android") < selectedStoragePath.length()) {
                    selectedStorageRoot = selectedStoragePath.substring(0, selectedStoragePath.indexOf("/Android"));
                }
                // Fallback for folders built from the application folder name.
                // "/mnt/sdcard/ForeverMap2/maps" cuts to "/mnt/sdcard", because "/ForeverMap" also
                // matches the start of "/ForeverMap2".
                if (selectedStorageRoot == null && selectedStoragePath.indexOf("/ForeverMap") > 0 && selectedStoragePath.indexOf("/ForeverMap") < selectedStoragePath.length()) {
                    selectedStorageRoot = selectedStoragePath.substring(0, selectedStoragePath.indexOf("/ForeverMap"));
                }
                // With no recognised marker, the root stays null and the method keeps returning
                // -1.
                if (selectedStorageRoot != null) {
                    neededBytes = mapSize + MINIMUM_FREE_MEMORY <= getAvailableMemorySize(selectedStorageRoot) ? 0 : mapSize + MINIMUM_FREE_MEMORY - getAvailableMemorySize(selectedStorageRoot);
                }
            }
        }
        return neededBytes;
    }

    /**
     * Chooses the application storage to install the textures.
     *
     * @param context activity context
     * @return the chosen path where the application textures will be installed
     */
    public static String chooseTextureStoragePath(Context context) {
        // Storages are tried in a fixed order: internal memory first, then the storage at array
        // index 2, then the one at index 0. The first that has enough room wins, and each winner
        // also records its type in selectedStorageTypeForTextures.
        Logging.writeLog(TAG, "Tries to install the application textures on internal memory", Logging.LOG_DEBUG);
        // Internal memory is used only with at least 50 MB (52,428,800 bytes) free on the data
        // directory.
        if (getAvailableMemorySize(Environment.getDataDirectory().getPath()) >= 50 * 1024 * 1024L) {
            Logging.writeLog(TAG, "Application textures are installed on internal memory", Logging.LOG_DEBUG);
            selectedStorageTypeForTextures = INTERNAL_MEMORY_STORAGE;
            return context.getFilesDir().getPath();
        }
        // The array holds a storage path at index 0 with its free amount at index 1, and a second
        // storage path at index 2 with its free amount at index 3.
        String availableStorages[] = ForeverMapUtils.availableStorageChecking();
        if (availableStorages[EXTERNAL_SD_CARD_STORAGE] != null) {
            Logging.writeLog(TAG, "Tries to install the application textures on internal SD card", Logging.LOG_DEBUG);
            long bytes = 0;
            try {
                // SECOND_POSITION + THIRD_POSITION is index 3, the free amount that goes with the
                // path at index 2.
                bytes = Long.parseLong(availableStorages[SECOND_POSITION + THIRD_POSITION]);
            } catch (NumberFormatException e) {
                // An unparsable amount leaves bytes at 0, which then fails the threshold below, so
                // this storage is skipped.
                Logging.writeLog(TAG, "Number format exception", Logging.LOG_DEBUG);
            }
            // The parsed amount must be at least 50 for this storage to be taken.
            boolean memoryOnSDCard = bytes >= 50 ? true : false;
            if (memoryOnSDCard) {
                selectedStorageTypeForTextures = INTERNAL_SD_CARD_STORAGE;
                Logging.writeLog(TAG, "Application textures are installed on internal SD card", Logging.LOG_DEBUG);
                boolean returnedByAndroid = false;
                // If the system's primary external storage path starts with this storage's path,
                // the platform's own application folder on it can be returned directly.
                if (Environment.getExternalStorageDirectory() != null) {
                    returnedByAndroid = Environment.getExternalStorageDirectory().getPath().startsWith(availableStorages[EXTERNAL_SD_CARD_STORAGE]);
                }
                if (!returnedByAndroid) {
                    Logging.writeLog(TAG,
                            "Current storage path is not returned by the android API, so we must manually construct the application path", Logging.LOG_DEBUG);
                    // Otherwise the folder is built by hand. For example, "/storage/sdcard1"
                    // becomes "/storage/sdcard1/Android/data/<package>/files".
                    StringBuilder pathBuilder = new StringBuilder(availableStorages[EXTERNAL_SD_CARD_STORAGE]);
                    pathBuilder.append(ANDROID_DATA_FOLDER).append(context.getPackageName()).append(FILES_FOLDER);
                    return pathBuilder.toString();
                } else {
                    Logging.writeLog(TAG, "Current storage path is returned by the android API", Logging.LOG_DEBUG);
                    return context.getExternalFilesDir(null).toString();
                }
            }
        }
        // Last candidate: the storage at index 0, with its free amount at index 1, checked the
        // same way.
        if (availableStorages[FIRST_POSITION] != null) {
            Logging.writeLog(TAG, "Tries to install the application textures on external SD card", Logging.LOG_DEBUG);
            long bytes = 0;
            try {
                bytes = Long.parseLong(availableStorages[SECOND_POSITION]);
            } catch (NumberFormatException e) {
                Logging.writeLog(TAG, "Number format exception", Logging.LOG_DEBUG);
            }
            boolean memoryOnSDCard = bytes >= 50 ? true : false;
            if (memoryOnSDCard) {
                selectedStorageTypeForTextures = EXTERNAL_SD_CARD_STORAGE;
                Logging.writeLog(TAG, "Application textures are installed on external SD card", Logging.LOG_DEBUG);
                boolean returnedByAndroid = false;
                if (Environment.getExternalStorageDirectory() != null) {
                    returnedByAndroid = Environment.getExternalStorageDirectory().getPath().startsWith(availableStorages[FIRST_POSITION]);
                }
                if (!returnedByAndroid) {
                    Logging.writeLog(TAG,
                            "Current storage path is not returned by android API, so we must manually construct the application path", Logging.LOG_DEBUG);
                    StringBuilder pathBuilder = new StringBuilder(availableStorages[FIRST_POSITION]);
                    pathBuilder.append(ANDROID_DATA_FOLDER).append(context.getPackageName()).append(FILES_FOLDER);
                    return pathBuilder.toString();
                } else {
                    Logging.writeLog(TAG, "Current storage path is returned by the android API", Logging.LOG_DEBUG);
                    return context.getExternalFilesDir(null).toString();
                }
            }
        }
        // When nothing qualifies, the result is null and selectedStorageTypeForTextures keeps
        // whatever value it had before.
        Logging.writeLog(TAG, "There is not enough memory on any storage", Logging.LOG_DEBUG);
        return null;
    }

    /**
     * Gets the available storages, computes the available memory on a storage and chooses the storage to be used.
     *
     * @param storageInfo               storage item information
     * @param mapsPath                  maps installation folder path
     * @param fromLoadMapList           true if the best storage location should be chosen
     * @param isCurrentStorageUnmounted if not null, its first element is set to true if the current storage was removed
     * @param fromOpenSettings          true if this method is called when opening the settings
     * @return the list of available storages
     */
    public static List<StorageItem> getAvailableStorages(String[] storageInfo, StringBuilder mapsPath, boolean fromLoadMapList, boolean[] isCurrentStorageUnmounted,
            boolean fromOpenSettings) {
        // Needs BaseActivity.currentActivity to be set; its application context supplies the saved
        // preferences.
        ForeverMapApplication applicationContext = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        ApplicationPreferences applicationPreferences = applicationContext.getApplicationPreferences();
        // The saved storage type decides which storage may stay listed below 700 MB when settings
        // are opened.
        byte chosenStorageType = (byte) applicationPreferences.getIntPreference("chosenStorageType");
        // The byte count is divided in long arithmetic and then stored as a double, so the figure
        // is whole megabytes. For example, 1,610,612,736 bytes becomes 1536 MB.
        availableInternalMemory = getAvailableMemorySize(Environment.getDataDirectory().getPath()) / (1024 * 1024L);
        // Index 1 is the free amount of the storage at path index 0, and index 3 that of the
        // storage at path index 2. A missing entry counts as 0, and a non-numeric one makes
        // Double.parseDouble throw NumberFormatException out of this method.
        if (storageInfo[SECOND_POSITION] != null && storageInfo[THIRD_POSITION + SECOND_POSITION] != null) {
            availableSDCard = Double.parseDouble(storageInfo[SECOND_POSITION]);
            availableThirdStorage = Double.parseDouble(storageInfo[THIRD_POSITION + SECOND_POSITION]);
        } else if (storageInfo[SECOND_POSITION] != null && storageInfo[THIRD_POSITION + SECOND_POSITION] == null) {
            availableSDCard = Double.parseDouble(storageInfo[SECOND_POSITION]);
            availableThirdStorage = 0;
        } else if (storageInfo[THIRD_POSITION + SECOND_POSITION] != null && storageInfo[SECOND_POSITION] == null) {
            availableThirdStorage = Double.parseDouble(storageInfo[THIRD_POSITION + SECOND_POSITION]);
            availableSDCard = 0;
        } else {
            availableSDCard = 0;
            availableThirdStorage = 0;
        }
        List<StorageItem> storageList = new ArrayList<StorageItem>();
        String internalMemoryString;
        // On this model the two labels are swapped: internal memory is shown as application
        // storage, and the index-2 storage is shown as internal memory.
        if (Build.MODEL.equals(OLD_KINDLE_MODEL)) {
            internalMemoryString = BaseActivity.currentActivity.getString(R.string.application_storage);
        } else {
            internalMemoryString = BaseActivity.currentActivity.getString(R.string.internal_memory);
        }
        // At most two decimals, with no trailing zeros. For example, 1536 / 1024 prints "1.5".
        DecimalFormat df = new DecimalFormat("#.##");

        // adds the storage item in the list of available storages
        if (availableInternalMemory < 1024 && availableInternalMemory > 700) {
            storageList.add(new StorageItem(internalMemoryString + " (" + (int) availableInternalMemory + " MB " + BaseActivity.currentActivity.getString(R.string.free) + ")",
                    INTERNAL_MEMORY_STORAGE));
        } else if (availableInternalMemory > 700) {
            storageList.add(new StorageItem(internalMemoryString + " (" + df.format(availableInternalMemory / 1024) + " GB "
                    + BaseActivity.currentActivity.getString(R.string.free) + ")", INTERNAL_MEMORY_STORAGE));
        } else if (fromOpenSettings && newSelectedStoragePath == null && chosenStorageType == INTERNAL_MEMORY_STORAGE) {
            Logging.writeLog(TAG, "Because internal memory is the current selected storage, add it even it its space is lower than 700 MB", Logging.LOG_DEBUG);
            storageList.add(new StorageItem(internalMemoryString + " (" + (int) availableInternalMemory + " MB " + BaseActivity.currentActivity.getString(R.string.free) + ")",
                    INTERNAL_MEMORY_STORAGE));
        }
        // Label for the storage at path index 2, and also for the storage at path index 0 when it
        // is the only extra storage.
        String internalSDCardString;
        if (Build.MODEL.equals(OLD_KINDLE_MODEL)) {
            internalSDCardString = BaseActivity.currentActivity.getString(R.string.internal_memory);
        } else {
            internalSDCardString = BaseActivity.currentActivity.getString(R.string.application_storage);
        }
        // A free amount of exactly 0 is treated as an absent storage. Only when both extra
        // storages are present does the index-0 storage get the SD card label.
        if (availableSDCard != 0 && availableThirdStorage != 0) {
            // adds the storage item in the list of available storages
            if (availableSDCard < 1024 && availableSDCard > 700) {
                storageList.add(new StorageItem(BaseActivity.currentActivity.getString(R.string.sd_card) + " (" + (int) availableSDCard + " MB "
                        + BaseActivity.currentActivity.getString(R.string.free) + ")", EXTERNAL_SD_CARD_STORAGE));
            } else if (availableSDCard > 700) {
                storageList.add(new StorageItem(BaseActivity.currentActivity.getString(R.string.sd_card) + " (" + df.format(availableSDCard / 1024)
                        + " GB " + BaseActivity.currentActivity.getString(R.string.free) + ")", EXTERNAL_SD_CARD_STORAGE));
            } else if (fromOpenSettings && newSelectedStoragePath == null && chosenStorageType == EXTERNAL_SD_CARD_STORAGE) {
                Logging.writeLog(TAG, "Because external SD is the current selected storage, add it even it its space is lower than 700 MB", Logging.LOG_DEBUG);
                storageList.add(new StorageItem(BaseActivity.currentActivity.getString(R.string.sd_card) + " (" + (int) availableSDCard + " MB "
                        + BaseActivity.currentActivity.getString(R.string.free) + ")", EXTERNAL_SD_CARD_STORAGE));
            }

            // adds the storage item in the list of available storages
            if (availableThirdStorage < 1024 && availableThirdStorage > 700) {
                storageList.add(new StorageItem(internalSDCardString + " (" + (int) availableThirdStorage + " MB " + BaseActivity.currentActivity.getString(R.string.free)
                        + ")", INTERNAL_SD_CARD_STORAGE));
            } else if (availableThirdStorage > 700) {
                storageList.add(new StorageItem(internalSDCardString + " (" + df.format(availableThirdStorage / 1024) + " GB "
                        + BaseActivity.currentActivity.getString(R.string.free) + ")", INTERNAL_SD_CARD_STORAGE));
            } else if (fromOpenSettings && newSelectedStoragePath == null && chosenStorageType == INTERNAL_SD_CARD_STORAGE) {
                Logging.writeLog(TAG, "Because internal SD is the current selected storage, add it even it its space is lower than 700 MB", Logging.LOG_DEBUG);
                storageList.add(new StorageItem(internalSDCardString + " (" + (int) availableThirdStorage + " MB " + BaseActivity.currentActivity.getString(R.string.free)
                        + ")", INTERNAL_SD_CARD_STORAGE));
            }
        } else if (availableSDCard != 0) {
            if (availableSDCard < 1024 && availableSDCard > 700) {
                storageList.add(new StorageItem(internalSDCardString + " (" + (int) availableSDCard + " MB " + BaseActivity.currentActivity.getString(R.string.free)
                        + ")", EXTERNAL_SD_CARD_STORAGE));
            } else if (availableSDCard > 700) {
                storageList.add(new StorageItem(internalSDCardString + " (" + df.format(availableSDCard / 1024) + " GB "
                        + BaseActivity.currentActivity.getString(R.string.free) + ")", EXTERNAL_SD_CARD_STORAGE));
            } else if (fromOpenSettings && newSelectedStoragePath == null && chosenStorageType == EXTERNAL_SD_CARD_STORAGE) {
                Logging.writeLog(TAG, "Because external SD is the current selected storage, add it even it its space is lower than 700 MB", Logging.LOG_DEBUG);
                storageList.add(new StorageItem(internalSDCardString + " (" + (int) availableSDCard + " MB " + BaseActivity.currentActivity.getString(R.string.free) + ")",
                        EXTERNAL_SD_CARD_STORAGE));
            }
        } else if (availableThirdStorage != 0) {
            if (availableThirdStorage < 1024 && availableThirdStorage > 700) {
                storageList.add(new StorageItem(internalSDCardString + " (" + (int) availableThirdStorage + " MB " + BaseActivity.currentActivity.getString(R.string.free)
                        + ")", INTERNAL_SD_CARD_STORAGE));
            } else if (availableThirdStorage > 700) {
                storageList.add(new StorageItem(internalSDCardString + " (" + df.format(availableThirdStorage / 1024) + " GB "
                        + BaseActivity.currentActivity.getString(R.string.free) + ")", INTERNAL_SD_CARD_STORAGE));
            } else if (fromOpenSettings && newSelectedStoragePath == null && chosenStorageType == INTERNAL_SD_CARD_STORAGE) {
                Logging.writeLog(TAG, "Because internal SD is the current selected storage, add it even it its space is lower than 700 MB", Logging.LOG_DEBUG);
                storageList.add(new StorageItem(internalSDCardString + " (" + (int) availableThirdStorage + " MB " + BaseActivity.currentActivity.getString(R.string.free)
                        + ")", INTERNAL_SD_CARD_STORAGE));
            }
        }

        // The chosen path is appended to the caller's builder, so any earlier content in it is
        // kept ahead of the path.
        if (fromLoadMapList) {
            Logging.writeLog(TAG,"Choose best storage at startup", Logging.LOG_DEBUG);
            // chooseMapsPath always builds a builder, so currentStoragePath holds an empty builder
            // rather than null when no path is found.
            StringBuilder currentStoragePath = chooseBestStorageLocation(df, internalMemoryString, internalSDCardString, storageList, storageInfo);
            if (currentStoragePath != null) {
                mapsPath.append(currentStoragePath.toString());
            }
        } else {
            String storagePathToBeTaken;
            // The path to check is taken in this order: a pending new selection, then the current
            // map storage preference, then the general map storage preference.
            if (newSelectedStoragePath != null) {
                storagePathToBeTaken = newSelectedStoragePath;
                Logging.writeLog(TAG, "Take the new selected storage - called when changinng the selected storage ; chosen maps path = " + storagePathToBeTaken,
                        Logging.LOG_DEBUG);
            } else {
                if (applicationPreferences.getStringPreference("currentMapStoragePath") != null) {
                    storagePathToBeTaken = applicationPreferences.getStringPreference("currentMapStoragePath");
                } else {
                    storagePathToBeTaken = applicationPreferences.getStringPreference("mapStoragePath");
                }
                Logging.writeLog(TAG, "Take the storage saved in application - called when rendering settings ; chosen maps path = " + storagePathToBeTaken,
                        Logging.LOG_DEBUG);
            }
            // if the chosen storage is in internal memory, the data is accessible
            boolean canReadAndWriteExternalStorage = true;
            // Paths under "/data" count as readable without any check, and so does a null path.
            // Only other paths are checked for being mounted.
            if (storagePathToBeTaken != null && !storagePathToBeTaken.toString().startsWith("/data")) {
                canReadAndWriteExternalStorage = ForeverMapUtils.isSDCardMounted(storagePathToBeTaken.toString());
            }
            if (!canReadAndWriteExternalStorage) {
                // The caller's one-element array, when given, reports whether the current storage
                // has gone away.
                if (isCurrentStorageUnmounted != null) {
                    isCurrentStorageUnmounted[FIRST_POSITION] = true;
                }
                Logging.writeLog(TAG, "The current storage was removed => Re-select the best available storage !!!", Logging.LOG_DEBUG);

                // The best storage is picked again from the free-space fields set above.
                StringBuilder directoryPath = chooseBestStorageLocation(df, internalMemoryString, internalSDCardString, storageList, storageInfo);
                Logging.writeLog(TAG, "The new selected storage path = " + directoryPath, Logging.LOG_DEBUG);
                if (directoryPath != null) {
                    mapsPath.append(directoryPath.toString());
                    // Storing the replacement makes later calls treat it as a pending new
                    // selection and take it ahead of the saved preferences.
                    newSelectedStoragePath = directoryPath.toString();
                }
            } else {
                if (isCurrentStorageUnmounted != null) {
                    isCurrentStorageUnmounted[FIRST_POSITION] = false;
                }
                Logging.writeLog(TAG, "The existing/selected storage is present ; path = " + storagePathToBeTaken, Logging.LOG_DEBUG);
                // A null path leaves mapsPath unchanged, so the caller gets no path appended.
                if (storagePathToBeTaken != null) {
                    mapsPath.append(storagePathToBeTaken);
                }
            }
        }

        // Entries come in a fixed order: internal memory first, then the index-0 storage, then the
        // index-2 storage. Any of them can be missing.
        return storageList;
    }

    /**
     * Selects the storage with the most available memory and returns its maps path.
     */
    public static StringBuilder chooseBestStorageLocation(NumberFormat df, String internalMemoryString, String internalSDCardString, List<StorageItem> storageList, String[] storageInfo){
        // Reads the static free-space fields, which getAvailableStorages must have set beforehand.
        String currentStoragePath;
        // Internal memory wins only when it is strictly larger than both extra storages. Ties and
        // the all-zero case fall through to the last branch.
        if (availableInternalMemory > availableSDCard && availableInternalMemory > availableThirdStorage) {
            // ADD INTERNAL STORAGE
            selectedStorageIndex = 0;
            selectedStorageType = INTERNAL_MEMORY_STORAGE;
            currentStoragePath = BaseActivity.currentActivity.getFilesDir().getPath();

            // If the list is empty, the chosen storage is added in MB so the list shows at least
            // the chosen entry.
            if (storageList.size() == 0) {
                storageList.add(new StorageItem(internalMemoryString + " (" + (int) availableInternalMemory + " MB "
                        + BaseActivity.currentActivity.getString(R.string.free) + ")", INTERNAL_MEMORY_STORAGE));
            }
        } else if (availableSDCard > availableInternalMemory && availableSDCard > availableThirdStorage) {
            // ADD EXTERNAL SD CARD
            if (availableInternalMemory > 700) {
                selectedStorageIndex = 1;
            } else {
                selectedStorageIndex = 0;
            }
            selectedStorageType = EXTERNAL_SD_CARD_STORAGE;
            // Index 0 of storageInfo is the path of the storage whose free amount is at index 1.
            currentStoragePath = storageInfo[0];
            if (storageList.size() == 0) {
                storageList.add(new StorageItem(BaseActivity.currentActivity.getString(R.string.sd_card) + " (" + (int) availableSDCard + " MB "
                        + BaseActivity.currentActivity.getString(R.string.free) + ")", EXTERNAL_SD_CARD_STORAGE));
            }
        } else {
            // ADD INTERNAL SD CARD
            if (availableInternalMemory > 700 && availableSDCard > 700) {
                selectedStorageIndex = 2;
            } else if (availableInternalMemory > 700 || availableSDCard > 700) {
                selectedStorageIndex = 1;
            } else {
                selectedStorageIndex = 0;
            }
            selectedStorageType = INTERNAL_SD_CARD_STORAGE;
            // This path can be null when the storage is absent, for example when all three amounts
            // are 0.
            currentStoragePath = storageInfo[2];
            if (storageList.size() == 0) {
                storageList.add(new StorageItem(internalSDCardString + " (" + (int) availableThirdStorage + " MB " + BaseActivity.currentActivity.getString(R.string.free)
                        + ")", INTERNAL_SD_CARD_STORAGE));
            }
        }
        // The storage root is turned into the folder where maps are actually placed.
        return chooseMapsPath(currentStoragePath);
    }

    /**
     * Builds the application files path on the given storage.
     */
    public static StringBuilder chooseMapsPath(String currentStoragePath){
        // Stays empty when currentStoragePath is null.
        StringBuilder mapsPath = new StringBuilder();
        // check if current files dir is equal to selected storage path
        if (BaseActivity.currentActivity.getFilesDir() != null && currentStoragePath != null && currentStoragePath.equals(BaseActivity.currentActivity.getFilesDir().getPath())) {
            mapsPath.append(currentStoragePath);
        } else if (BaseActivity.currentActivity.getExternalFilesDir(null) != null
                && currentStoragePath != null && BaseActivity.currentActivity.getExternalFilesDir(null).getPath().startsWith(currentStoragePath)) {
            mapsPath.append(BaseActivity.currentActivity.getExternalFilesDir(null).getPath());
        } else if (currentStoragePath != null) {
            // For any other root, the application folder is built under it, following the same
            // pattern as the texture path.
            StringBuilder pathBuilder = new StringBuilder(currentStoragePath);
            pathBuilder.append(ANDROID_DATA_FOLDER).append(BaseActivity.currentActivity.getPackageName()).append(FILES_FOLDER);
            mapsPath.append(pathBuilder.toString());
        }
        // The builder is returned as a new object and is never null; it holds one path or nothing.
        return mapsPath;
    }

}
