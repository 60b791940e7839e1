package com.qn.device.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content of the decrypted device-info (init) file, read from its JSON form:
 * {"appId": "...", "updateTimeStamp": 0, "packageNameArray": "a,b", "serverType": 0,
 *  "models": [...]}. appId and updateTimeStamp are required; the others default to empty / 0.
 */
public class FileData {
    private final String appId;
    private final long updateTimeStamp;
    /**
     * Comma-separated package names; empty means any package.
     */
    private final String packageNameArray;
    /**
     * 0 means the content must also be checked online.
     */
    private final int serverType;
    /**
     * Model table entries as stored in the file; read by SdkConstants.
     */
    private final JSONArray models;

    public FileData(JSONObject json) throws JSONException {
        // getString and getLong throw JSONException when the key is absent. A file without appId
        // or updateTimeStamp fails here instead of giving a half-filled object.
        appId = json.getString("appId");
        updateTimeStamp = json.getLong("updateTimeStamp");
        packageNameArray = json.optString("packageNameArray", "");
        serverType = json.optInt("serverType", 0);
        JSONArray array = json.optJSONArray("models");
        // models is never null. A missing value, or one that is not an array, becomes an empty
        // array, so callers can iterate without a check.
        models = array == null ? new JSONArray() : array;
    }

    public String getAppId() {
        return appId;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public String getPackageNameArray() {
        return packageNameArray;
    }

    public int getServerType() {
        return serverType;
    }

    public JSONArray getModels() {
        return models;
    }

    @Override
    public String toString() {
        return "FileData{" + "appId='" + appId + '\'' + ", updateTimeStamp=" + updateTimeStamp
                + ", packageNameArray='" + packageNameArray + '\'' + ", serverType=" + serverType
                + ", models=" + models.length() + '}';
    }
}
