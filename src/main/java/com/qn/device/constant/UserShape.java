package com.qn.device.constant;

/**
 * The user's body shape, used with UserGoal to pick an algorithm (AlgorithmSelector).
 * SHAPE_NONE leaves the choice to the device's default algorithm.
 */
public enum UserShape {
    SHAPE_NONE(0),
    SHAPE_SLIM(1),
    SHAPE_NORMAL(2),
    SHAPE_STRONG(3);

    /**
     * The code is independent of the ordinal; keep codes unique when adding shapes.
     */
    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
