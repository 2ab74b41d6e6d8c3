package com.zentatec.forevermapngtrial.model;

/**
 * One storage location offered in the storage chooser: its label (name and free space) and its
 * type, one of the StorageHandler storage type codes.
 */
public class StorageItem {

    private String storageName;

    private byte storageType;

    public StorageItem(String storageName, byte storageType) {
        this.storageName = storageName;
        this.storageType = storageType;
    }

    public String getStorageName() {
        return storageName;
    }

    public byte getStorageType() {
        return storageType;
    }
}
