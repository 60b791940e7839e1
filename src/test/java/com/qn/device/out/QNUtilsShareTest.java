/*
 * Checks QNUtils.decodeShareData against share codes built here byte by byte. group() encodes one
 * 32-bit group as the code carries it, and CODE joins the three groups. Every call reports a
 * result code through cb into codes, and last() reads the newest. The first test decodes each
 * accepted form and checks the computed body data. The second test walks the refusals and the code
 * each one reports.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * QNUtils.decodeShareData reads a scale's share code (three 8-hex-digit groups: serial number,
 * weight and two raw resistances) in its three forms and computes the data for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class QNUtilsShareTest {

    /**
     * Every result code reported to cb, in arrival order; setUp clears it after buildUser so the
     * list starts empty for each test.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final QNResultCallback cb = (code, msg) -> codes.add(code);
    /**
     * Built in setUp by QNBleApi.buildUser; its height of 175 gives the BMI checked below.
     */
    private QNUser user;

    /** One group as the code carries it: the four bytes, rotated right by 15 bits. */
    private static String group(int b0, int b1, int b2, int b3) {
        // Packs the bytes big-endian with b0 on top; b1 << 16 stays within int because b1 is at
        // most 0xFF. In CODE the weight group holds 0x1B58 = 7000 (70.00 kg in 0.01 kg), its outer
        // bytes 0x09, 0x60 give 0x0960 = 2400, and the third group's 0x01, 0x5E give 0x015E = 350.
        long v = ((long) b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
        // Shifting left 17 and right 15 within 32 bits rotates right by 15. The mask drops bits
        // above 32, and %08X keeps leading zeros, so each group is exactly 8 hex digits and CODE
        // is 24.
        return String.format("%08X", ((v << 17) | (v >>> 15)) & 0xFFFFFFFFL);
    }

    // SN A1B2C3; 70.00 kg; raw resistances 2400 and 350 (the decoder derives 500 and 450 ohm from them).
    private static final String CODE = group(0xB2, 0, 0xC3, 0xA1) + group(0x60, 0x1B, 0x58, 0x09) + group(0x5E, 0, 0, 0x01);

    @Before
    public void setUp() {
        // Marks the SDK ready without initSdk, so buildUser and the decoder run in a bare test.
        QNBleApi.sdkReady = true;
        user = QNBleApi.getInstance(RuntimeEnvironment.getApplication())
                .buildUser("u1", 175, "male", new Date(631152000000L), cb);
        // Drops buildUser's own result so last() sees only decode results.
        codes.clear();
    }

    private int last() {
        return codes.get(codes.size() - 1);
    }

    @Test
    public void shareCodeInAllThreeFormsGivesTheUsersData() {
        // Seconds, the unit of the timestamp parameter; expiry compares against the 600 s duration
        // passed below.
        long now = System.currentTimeMillis() / 1000;
        // A bare code, a short link with the code as its path, and query links carrying the code
        // as c= or code= plus a timestamp.
        String[] forms = {
                CODE,
                "http://t.scale-share.example/" + CODE,
                "https://share.example/s?c=" + CODE + "&timestamp=" + now,
                "https://share.example/s?code=" + CODE + "&timestamp=" + now,
        };
        for (String form : forms) {
            QNShareData share = QNUtils.decodeShareData(form, 600, user, cb);
            assertNotNull(form, share);
            assertEquals(CheckStatus.OK.getCode(), last());
            assertEquals("A1B2C3", share.getSn());
            QNScaleData data = share.getQNScaleData();
            assertSame(user, data.getUser());
            assertEquals(70.0, data.getWeight(), 1e-9);
            // 70 / 1.75² = 22.857, reported to one decimal as 22.9.
            assertEquals(22.9, data.getBmi(), 1e-9);
            assertEquals(500, data.getResistance50());
            assertEquals(450, data.getResistance500());
            // Fat, water and BMR come from the body formula, so only plausible ranges are checked.
            assertTrue(String.valueOf(data.getBodyfat()), data.getBodyfat() > 8 && data.getBodyfat() < 35);
            assertTrue(data.getWater() > 40 && data.getWater() < 70);
            assertTrue(data.getBmr() > 1300 && data.getBmr() < 2000);
        }
    }

    @Test
    public void expiredShortAndMalformedCodesAreRefused() {
        long now = System.currentTimeMillis() / 1000;
        // Each row pairs an input with the code it must report. now - 601 is one second past the
        // 600 s window, and CODE.substring(1) has 23 digits. The other rows use a wrong parameter
        // name, a short code in a link, c after timestamp, extra digits on a short link, a path
        // form, and a non-hex prefix.
        Object[][] cases = {
                {"https://share.example/s?c=" + CODE + "&timestamp=" + (now - 601), CheckStatus.ERROR_CODER_INVALID},
                {CODE.substring(1), CheckStatus.ERROR_CODER_INVALID},
                {null, CheckStatus.ERROR_CODER_INVALID},
                {"https://share.example/s?x=" + CODE + "&timestamp=" + now, CheckStatus.ERROR_CODER},
                {"https://share.example/s?c=" + CODE.substring(2) + "&timestamp=" + now, CheckStatus.ERROR_CODER},
                {"https://share.example/s?timestamp=" + now + "&c=" + CODE, CheckStatus.ERROR_CODER},
                {"http://t.scale-share.example/" + CODE + "00", CheckStatus.ERROR_CODER},
                {"https://share.example/s/" + CODE, CheckStatus.ERROR_ILLEGAL_ARGUMENT},
                {"XYZ" + CODE.substring(3), CheckStatus.ERROR_ILLEGAL_ARGUMENT},
        };
        for (Object[] c : cases) {
            // Every refusal returns null and reports one code; the input is the assertion message
            // so a failing row is named.
            assertNull((String) c[0], QNUtils.decodeShareData((String) c[0], 600, user, cb));
            assertEquals((String) c[0], ((CheckStatus) c[1]).getCode(), last());
        }
        // The one-argument form never expires a code; a negative duration or no user is refused.
        assertNotNull(QNUtils.decodeShareData("https://share.example/s?c=" + CODE + "&timestamp=1000", user, cb));
        // A negative duration is refused as an illegal argument rather than treated as expired.
        assertNull(QNUtils.decodeShareData(CODE, -1, user, cb));
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), last());
        // A missing user gives ERROR_ILLEGAL_ARGUMENT even with a valid bare code.
        assertNull(QNUtils.decodeShareData(CODE, null, cb));
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), last());
    }
}
