/*
 * Checks that initSdk rejects every bad input in its path, URI and string forms, each answer
 * arriving as a single result code, and that calls needing init refuse until a licence is
 * accepted. Codes go into a blocking queue because the file and URI forms answer from a worker
 * thread. expect waits for one code, runs the main looper, then compares. The test ends with the
 * queue empty, which proves each call gave exactly one code.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravanex.scale.testing.TestHost;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * initSdk in its three forms refuses everything that is not a valid licence (no valid one is made
 * anywhere), and the calls that need init answer ERROR_NOT_INIT_SDK until then.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiInitTest {

    private Context context;
    private QNBleApi api;
    /**
     * Capacity 16 bounds the pending codes, and add throws if the queue fills; expect drains each
     * call's code before the next call.
     */
    private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(16);
    private final QNResultCallback cb = (code, msg) -> codes.add(code);

    @Before
    public void setUp() {
        context = TestHost.bluetoothPhone();
        api = QNBleApi.getInstance(context);
    }

    /** The file and URI forms answer from the init task's worker thread; then the main looper finishes the task. */
    private void expect(CheckStatus status) throws InterruptedException {
        // Waits up to ten seconds; a missing code becomes -1, so the assertion fails on the value
        // instead of unboxing null.
        Integer code = codes.poll(10, TimeUnit.SECONDS);
        TestHost.idle();
        assertEquals(status.getCode(), code == null ? -1 : (int) code);
    }

    private File file(String name, String content) throws Exception {
        File f = new File(context.getFilesDir(), name);
        // try-with-resources closes the writer, so the content is flushed before initSdk reads the
        // file.
        try (FileWriter w = new FileWriter(f)) {
            w.write(content);
        }
        return f;
    }

    @Test
    public void initRefusesAllButAValidLicenceAndTheSdkStaysNotReady() throws Exception {
        // Before any init, every call that needs it answers ERROR_NOT_INIT_SDK.
        assertNull(api.buildUser("u", 170, "male", new Date(0), cb));
        expect(CheckStatus.ERROR_NOT_INIT_SDK);
        api.setNotificationInfo("t", "c", cb);
        expect(CheckStatus.ERROR_NOT_INIT_SDK);
        assertNull(QNUtils.decodeShareData("0123456789abcdef01234567", null, cb));
        expect(CheckStatus.ERROR_NOT_INIT_SDK);
        assertNull(api.buildProtocolHandler(null, null, null, cb));
        expect(CheckStatus.ERROR_NOT_INIT_SDK);
        api.startBleDeviceDiscovery(cb);
        expect(CheckStatus.ERROR_NOT_INIT_SDK);

        // File path form.
        api.initSdk(null, "x", cb);
        expect(CheckStatus.ERROR_INVALIDATE_APP_ID);
        api.initSdk("app", new File(context.getFilesDir(), "missing").getAbsolutePath(), cb);
        expect(CheckStatus.ERROR_FIRST_DATA_FILE_URI);
        // Whitespace-only content gets the same code as a missing file; only non-blank content
        // gets as far as ERROR_INIT_FILE.
        api.initSdk("app", file("blank", " \n \n").getAbsolutePath(), cb);
        expect(CheckStatus.ERROR_FIRST_DATA_FILE_URI);
        String notALicence = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8gISIjJCUmJygpKissLS4v";
        api.initSdk("app", file("garbage", notALicence + "\n").getAbsolutePath(), cb);
        expect(CheckStatus.ERROR_INIT_FILE);

        // URI form.
        api.initSdk(null, new URI("file:///x"), cb);
        expect(CheckStatus.ERROR_INVALIDATE_APP_ID);
        // A non-file scheme is refused as an illegal argument rather than as a missing file.
        api.initSdk("app", new URI("http://example.invalid/licence"), cb);
        expect(CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        api.initSdk("app", new File(context.getFilesDir(), "missing").toURI(), cb);
        expect(CheckStatus.ERROR_FIRST_DATA_FILE_URI);
        api.initSdk("app", file("garbage2", notALicence).toURI(), cb);
        expect(CheckStatus.ERROR_INIT_FILE);

        // String form.
        api.initSdk(null, notALicence, false, cb);
        expect(CheckStatus.ERROR_INVALIDATE_APP_ID);
        // An empty string is an illegal argument; non-empty content of either kind ends at
        // ERROR_INIT_FILE, whatever the boolean flag.
        api.initSdk("app", "", false, cb);
        expect(CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        api.initSdk("app", notALicence, true, cb);
        expect(CheckStatus.ERROR_INIT_FILE);
        api.initSdk("app", "not base64 at all!", false, cb);
        expect(CheckStatus.ERROR_INIT_FILE);

        // Still not ready: init-only calls keep refusing, setNotificationInfo gives the stored status.
        assertFalse(QNBleApi.sdkReady);
        // setNotificationInfo answers with the status kept from the last init attempt, here
        // ERROR_INIT_FILE, not with ERROR_NOT_INIT_SDK as it did before any init.
        api.setNotificationInfo("t", "c", cb);
        expect(CheckStatus.ERROR_INIT_FILE);
        assertNull(api.buildUser("u", 170, "male", new Date(0), cb));
        expect(CheckStatus.ERROR_NOT_INIT_SDK);
        // Nothing extra is queued: every call above gave exactly one code.
        assertTrue(codes.isEmpty());
    }
}
