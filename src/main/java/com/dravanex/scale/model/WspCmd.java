package com.dravanex.scale.model;

/**
 * One queued WSP command: the characteristic UUID (full lower-case string), the bytes to write
 * (null for a read or an indication switch) and the user slot it is for. A user index of -1 means
 * the command is not tied to a user, so the current user index is kept.
 */
public class WspCmd {
    private String uuid;
    private byte[] data;
    /**
     * Defaults to -1, so a command whose user index is never set keeps the current user index.
     */
    private int userIndex = -1;

    public WspCmd() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The array is kept as given, not copied, so changing it after queuing changes what gets
     * written.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
}
