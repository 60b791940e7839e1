package sdk.ble.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Writes a longitude or latitude in the fixed-width text the WSP "bow" scale reads: sign, three
 * integer digits, a dot and four decimals, e.g. "+113.2500" or "-022.5431". The scale receives
 * latitude and longitude back to back with no separator, so both must have the same width.
 * Encoding encoded text gives the same text again.
 */
public class GeoCoordinateCodec {

    /**
     * Sign, one to three integer digits and optional decimals. Exponents, a leading dot and
     * "+113." are refused.
     */
    private static final Pattern DECIMAL = Pattern.compile("^[-+]?\\d{1,3}(\\.\\d+)?$");

    private GeoCoordinateCodec() {
    }

    /**
     * A plain decimal degree value between -180 and 180.
     */
    public static boolean isValid(String coordinate) {
        if (coordinate == null || !DECIMAL.matcher(coordinate).matches()) {
            return false;
        }
        double value = Double.parseDouble(coordinate);
        // The range check is still needed, since "999" matches the pattern.
        return value >= -180 && value <= 180;
    }

    /**
     * Fixed-width form of a coordinate that passed isValid.
     */
    public static String encode(String coordinate) {
        // HALF_UP to four places, e.g. "22.54315" becomes 22.5432. "-0.00001" rounds to zero and
        // is written with "+".
        BigDecimal value = new BigDecimal(coordinate).setScale(4, RoundingMode.HALF_UP);
        String sign = value.signum() < 0 ? "-" : "+";
        // Width 8 is three digits, dot and four decimals, zero padded: 22.5431 gives "022.5431".
        // abs() keeps the sign out of the width.
        return sign + String.format(Locale.US, "%08.4f", value.abs());
    }
}
