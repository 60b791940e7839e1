/*
 * Checks UnitTransform's code tables: BLE units 1, 2, 4 and broadcast units 1, 2, 3 map to each
 * other both ways, st:lb maps between BLE 8 and broadcast 0 only when the flag is true (else lb,
 * 2), and foodiet codes 1 to 5 come back unchanged.
 */
package com.dravanex.scale.decoder.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitTransformTest {

    @Test
    public void bleAndBroadcastCodesMapBothWays() {
        int[] ble = {1, 2, 4};
        int[] broadcast = {1, 2, 3};
        for (int i = 0; i < ble.length; i++) {
            assertEquals(broadcast[i], UnitTransform.bleToBroadcast(ble[i]));
            assertEquals(ble[i], UnitTransform.broadcastToBle(broadcast[i]));
        }
        // st:lb is only a broadcast unit where the scale supports it, otherwise lb
        assertEquals(0, UnitTransform.bleToBroadcast(8, true));
        assertEquals(2, UnitTransform.bleToBroadcast(8));
        assertEquals(8, UnitTransform.broadcastToBle(0, true));
        assertEquals(2, UnitTransform.broadcastToBle(0));
    }

    @Test
    public void foodietCodesRoundTripAndUnknownIsMinusOne() {
        for (int unit = 1; unit <= 5; unit++) {
            assertEquals(unit, UnitTransform.foodietBleToFoodietProtocol(UnitTransform.foodietToBleProtocol(unit)));
        }
        // Unknown input: foodiet 9 falls back to 1, and 3 has no foodiet value, so -1.
        assertEquals(1, UnitTransform.foodietToBleProtocol(9));
        assertEquals(-1, UnitTransform.foodietBleToFoodietProtocol(3));
    }
}
