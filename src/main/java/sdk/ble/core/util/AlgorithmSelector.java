package sdk.ble.core.util;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Picks the body composition algorithm for a user's shape and goal.
 * Codes: 0 = automatic (the device's default algorithm is used), -1 = no algorithm for the pair,
 * otherwise shape code * 10 + goal code (11..33), e.g. SHAPE_NORMAL + GOAL_GAIN_MUSCLE = 23.
 */
public class AlgorithmSelector {

    /**
     * Marks the athlete variant in the one-byte algorithm value sent to WSP scales.
     */
    private static final int WSP_ATHLETE_FLAG = 0x80;

    private AlgorithmSelector() {
    }

    /**
     * Both NONE means automatic; a shape without a goal, or a goal without a shape, has no
     * algorithm.
     */
    public static int selectAlgorithm(UserShape shape, UserGoal goal) {
        // Null counts as no algorithm, not as automatic.
        if (shape == null || goal == null) {
            return -1;
        }
        boolean noShape = shape == UserShape.SHAPE_NONE;
        boolean noGoal = goal == UserGoal.GOAL_NONE;
        if (noShape && noGoal) {
            return 0;
        }
        if (noShape || noGoal) {
            return -1;
        }
        // Relies on both codes lying in 1..3; a goal code above 9 would run into the next shape's
        // range.
        return shape.getCode() * 10 + goal.getCode();
    }

    /**
     * The algorithm byte for a WSP scale: the algorithm in the low seven bits, the high bit set
     * for athletes (athleteType 1).
     */
    public static int toWspAlgorithm(int athleteType, int algorithm) {
        // Keeps bits 0-6, so 23 stays 23 and -1 becomes 0x7f; an athlete's 23 becomes 0x97 (151).
        int value = algorithm & 0x7f;
        if (athleteType == 1) {
            value |= WSP_ATHLETE_FLAG;
        }
        return value;
    }
}
