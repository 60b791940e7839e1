package sdk.ble.core.config;

import com.dravanex.scale.decoder.utils.UnitTransform;

/**
 * Unit codes. QNConfig.unit holds the scale's unit code: 1 kg, 2 lb, 4 jin, 8 st:lb, 16 st.
 * Broadcast scales use their own codes (0 st, 1 kg, 2 lb, 3 jin), converted by UnitTransform.
 */
public class UnitMapper {

    private UnitMapper() {
    }

    /**
     * 0 stands for "no unit set" and becomes kg; any other code is already a scale code.
     */
    public static int mapUnit(int unit) {
        // 0 is not a scale code, so it gets the kg default; every other value, unknown ones too,
        // passes through.
        if (unit == 0) {
            return 1;
        }
        return unit;
    }

    /**
     * Maps a broadcast unit code as accepted by syncUnit (0 st, 1 kg, 2 lb, 3 jin) onto a scale
     * code. st maps to 8.
     */
    public static int convertUnit(int broadcastUnit) {
        return UnitTransform.broadcastToBle(broadcastUnit, true);
    }

    /**
     * Maps the unit type read from a broadcast packet onto a scale code.
     */
    public static int convertUnitType(int broadcastUnitType) {
        // The same mapping as convertUnit; the two differ only in where the code comes from.
        return UnitTransform.broadcastToBle(broadcastUnitType, true);
    }
}
