/*
 * Checks that ScaleMeasuredBean.generate derives body indicators for a fixed 170 cm, 70 kg user.
 * The generate helper builds the user and the scale data, runs the bean and returns its data. The
 * test then checks plausible ranges, the ordering between a 30-year-old man and a 60-year-old
 * woman, and that with zero resistance only BMI is filled in.
 */
package com.dravanex.scale.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * generate() turns weight and impedance into body indicators for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleMeasuredBeanTest {

    private static BleScaleData generate(int gender, int age, int resistance) {
        BleUser user = new BleUser();
        user.setHeight(170);
        user.setGender(gender);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -age);
        // Ten extra days put the birthday safely past its anniversary, so the completed age is
        // exactly the age given, whatever today's date is.
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        user.setBirthday(birthday.getTime());
        BleScaleData data = new BleScaleData();
        data.setWeight(70);
        data.setResistance50(resistance);
        // Zero stays zero at both frequencies, so the no-resistance case has no impedance at all;
        // otherwise the second value is 50 below the first, e.g. 500 gives 450.
        data.setResistance500(resistance == 0 ? 0 : resistance - 50);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean.generate().getData();
    }

    private static void assertIn(String name, double value, double low, double high) {
        assertTrue(name + "=" + value, value >= low && value <= high);
    }

    @Test
    public void indicatorsDependOnSexAndAgeAndNeedResistance() {
        BleScaleData man = generate(1, 30, 500);
        BleScaleData woman = generate(0, 60, 500);
        for (BleScaleData d : new BleScaleData[]{man, woman}) {
            // 70 kg over 1.70 m squared is 24.22, and the 1e-9 tolerance demands exactly 24.2, so
            // BMI comes out rounded to one decimal; it is the same for both users.
            assertEquals(24.2, d.getBmi(), 1e-9);
            assertIn("bodyfat", d.getBodyfat(), 10, 45);
            assertIn("water", d.getWater(), 40, 65);
            assertIn("muscle", d.getMuscle(), 20, 50);
            assertIn("bone", d.getBone(), 1.5, 4.5);
            assertIn("protein", d.getProtein(), 10, 20);
            assertIn("lbm", d.getLbm(), 35, 63);
            assertIn("visfat", d.getVisfat(), 1, 20);
            assertIn("bmr", d.getBmr(), 1100, 1800);
            // Lean mass plus the fat share of the 70 kg weight must add back to the weight within
            // 0.2 kg, e.g. 25% fat gives 17.5 kg fat and about 52.5 kg lean.
            assertEquals(70, d.getLbm() + 70 * d.getBodyfat() / 100, 0.2);
        }
        // At the same weight and impedance an older woman carries more fat and less lean mass.
        assertTrue(woman.getBodyfat() > man.getBodyfat());
        assertTrue(woman.getWater() < man.getWater());
        assertTrue(woman.getMuscle() < man.getMuscle());
        assertTrue(woman.getBmr() < man.getBmr());
        assertTrue(woman.getBodyAge() > man.getBodyAge());

        // Without resistance only the weight-based values are set.
        BleScaleData noResistance = generate(1, 30, 0);
        assertEquals(24.2, noResistance.getBmi(), 1e-9);
        BleScaleData n = noResistance;
        for (double unset : new double[]{n.getBodyfat(), n.getWater(), n.getMuscle(), n.getBone(), n.getProtein(),
                n.getLbm(), n.getMuscleMass(), n.getSubfat(), n.getVisfat(), n.getBodyAge()}) {
            // A delta of 0 demands exactly zero, so any indicator computed from a zero resistance
            // fails here.
            assertEquals(0, unset, 0);
        }
    }
}
