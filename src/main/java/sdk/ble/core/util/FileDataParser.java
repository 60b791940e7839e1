package sdk.ble.core.util;

import com.qn.device.bean.FileData;

import org.json.JSONObject;

/**
 * Reads a decrypted device info file (or server reply, which has the same fields plus "code").
 */
public class FileDataParser {

    private FileDataParser() {
    }

    /**
     * The file's data, or null for null, non-JSON text or JSON without the required fields.
     */
    public static FileData parse(String decrypted) {
        try {
            return new FileData(new JSONObject(decrypted));
        } catch (Exception e) {
            return null;
        }
    }
}
