package com.qn.device.constant;

/**
 * The user's training goal, used with UserShape to pick an algorithm (AlgorithmSelector).
 * GOAL_NONE leaves the choice to the device's default algorithm.
 */
public enum UserGoal {
    GOAL_NONE(0),
    GOAL_LOSE_FAT(1),
    GOAL_STAY_HEALTHY(2),
    GOAL_GAIN_MUSCLE(3);

    /**
     * The code is stored explicitly, so reordering the constants leaves it unchanged.
     */
    private final int code;

    UserGoal(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
