package sdk.ble.core.util;

import android.os.ParcelUuid;

import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.other.lefu.LefuConstant;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.List;

/**
 * Decides which scan results the SDK reports: a type check (isSupportedScale/isSupportedDevice)
 * and the allow filter of the scan config held by ScanConfigManager (isAllowedByFilter, isValid).
 */
public class ScaleScanFilter {

    /**
     * ParcelUuid equality compares the UUID, so contains() matches any instance of the same
     * service.
     */
    private static final ParcelUuid LEFU_SERVICE = new ParcelUuid(LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES);

    private ScaleScanFilter() {
    }

    /**
     * A Lefu scale, recognised by its service UUID in the advertisement.
     */
    public static boolean isLefuDevice(ScanResult result) {
        if (result == null || result.getScanRecord() == null) {
            return false;
        }
        List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
        // A null UUID list counts as no match.
        return uuids != null && uuids.contains(LEFU_SERVICE);
    }

    /**
     * A scale the SDK recognises: one of the types ScaleBleUtils decodes, or a Lefu scale.
     */
    public static boolean isSupportedScale(ScanResult result) {
        if (result == null || result.getScanRecord() == null) {
            return false;
        }
        // A result passes if either test accepts it. The Lefu test is reached only when isQNScale
        // says no.
        return ScaleBleUtils.isQNScale(result) || isLefuDevice(result);
    }

    /**
     * Every device the SDK supports is a scale, so this is the same test as isSupportedScale.
     */
    public static boolean isSupportedDevice(ScanResult result) {
        return isSupportedScale(result);
    }

    /**
     * Whether the current scan config lets the result through. The config carries no device
     * restriction (only the scan mode), so a config admits every scale the SDK recognises; with no
     * config nothing is admitted.
     */
    public static boolean isAllowedByFilter(ScanResult result) {
        // Read on every call, so a config set or cleared mid-scan applies from the next result.
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        if (config == null) {
            return false;
        }
        // Only the config's presence is checked. Its scan mode plays no part here.
        return isSupportedScale(result);
    }

    /**
     * The allow filter, as used when a device is built from raw scan data.
     */
    public static boolean isValid(ScanResult result) {
        // Shares the test with isAllowedByFilter, so changing one changes both.
        return isAllowedByFilter(result);
    }
}
