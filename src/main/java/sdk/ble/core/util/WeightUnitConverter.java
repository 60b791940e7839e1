package sdk.ble.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats a weight given in kg in a scale unit code: 1 kg, 2 lb, 4 jin, 8 st:lb, 16 st.
 * One decimal place; unknown codes are shown in kg.
 */
public class WeightUnitConverter {

    /**
     * 1 kg is 2.20462262 lb.
     */
    private static final double LB_PER_KG = 2.20462262;
    private static final double JIN_PER_KG = 2.0;
    private static final double LB_PER_ST = 14.0;

    private WeightUnitConverter() {
    }

    public static String convert(double weightKg, int scaleUnit) {
        switch (scaleUnit) {
            case 2:
                return oneDecimal(weightKg * LB_PER_KG) + "lb";
            case 4:
                return oneDecimal(weightKg * JIN_PER_KG) + "jin";
            case 8: {
                // Whole stones, then the rest in pounds, e.g. "11st:3.2lb".
                double lb = round(weightKg * LB_PER_KG);
                int st = (int) (lb / LB_PER_ST);
                // Rounded again, because 157.6 - 154 gives 3.5999999999999943 in double.
                double restLb = round(lb - st * LB_PER_ST);
                return st + "st:" + oneDecimal(restLb) + "lb";
            }
            case 16:
                // e.g. 70 kg is 154.32 lb, and 154.32 / 14 gives "11.0st".
                return oneDecimal(weightKg * LB_PER_KG / LB_PER_ST) + "st";
            default:
                // Code 1 and every unknown code land here.
                return oneDecimal(weightKg) + "kg";
        }
    }

    private static double round(double value) {
        // valueOf goes through the decimal text of the double, so 2.25 rounds to 2.3.
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    private static String oneDecimal(double value) {
        // toPlainString never uses exponent form and always keeps one decimal, e.g. "70.0".
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }
}
