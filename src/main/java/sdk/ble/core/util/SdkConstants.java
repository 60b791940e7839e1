package sdk.ble.core.util;

import com.qn.device.bean.FileData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK state taken from the last applied device info file: the app id, the file's timestamp and
 * the model table. Model entries in the file look like
 * {"modelId": "0001", "model": "S1", "method": 1}.
 */
public class SdkConstants {

    /**
     * Measure method of a record rebuilt from a share code (not 7, the eight-electrode method).
     */
    public static final int MEASURE_METHOD_SHARE = 9;

    /**
     * Measure method used when a model has none in the file, or is not in the file.
     */
    private static final int MEASURE_METHOD_DEFAULT = 1;

    /**
     * Model name used for a model that is not in the file.
     */
    private static final String MODEL_NAME_DEFAULT = "Scale";

    /**
     * "" until a file has been applied.
     */
    public static volatile String appId = "";

    /**
     * 0 until a file has been applied.
     */
    public static volatile long latestTimestamp = 0;

    /**
     * Replaced whole and never changed after assignment, so getModelInfo reads it without the
     * lock.
     */
    private static volatile Map<String, ModelInfo> models = new HashMap<>();

    private SdkConstants() {
    }

    /**
     * Stores an accepted file: its app id, its timestamp and its model table, replacing the
     * earlier ones.
     */
    public static synchronized void applyFileData(FileData fileData) {
        // Built apart and published at the end, so readers never see a half-filled table.
        Map<String, ModelInfo> table = new HashMap<>();
        JSONArray array = fileData.getModels();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (entry == null) {
                    continue;
                }
                String modelId = entry.optString("modelId", "");
                // Entries without a modelId are skipped. For a repeated modelId the later entry
                // wins.
                if (modelId.isEmpty()) {
                    continue;
                }
                // A missing name or method takes the defaults, the same ones an unknown model
                // gets.
                table.put(modelId, new ModelInfo(
                        entry.optString("model", MODEL_NAME_DEFAULT),
                        entry.optInt("method", MEASURE_METHOD_DEFAULT)));
            }
        }
        // The lock only orders writers. Readers take each of these three fields on its own,
        // without it.
        models = table;
        appId = fileData.getAppId();
        latestTimestamp = fileData.getUpdateTimeStamp();
    }

    /**
     * The model's entry from the applied file, or a default entry for an unknown or null id.
     */
    public static ModelInfo getModelInfo(String modeId) {
        // A null id is never looked up. It goes straight to the default.
        ModelInfo info = modeId == null ? null : models.get(modeId);
        if (info == null) {
            // A new default object on every miss, so callers can't share or detect it by identity.
            return new ModelInfo(MODEL_NAME_DEFAULT, MEASURE_METHOD_DEFAULT);
        }
        return info;
    }

    /**
     * One model: its display name and measure method (7 = eight electrodes).
     */
    public static class ModelInfo {
        private final String model;
        private final int method;

        public ModelInfo(String model, int method) {
            this.model = model;
            this.method = method;
        }

        public String getModel() {
            return model;
        }

        public int getMethod() {
            return method;
        }
    }
}
