/*
 * Turns connection-related broadcasts (connection state, errors, connect timeouts, service
 * discovery) into callbacks on the registered connection listener. Each callback goes to the
 * device cached under the intent's address, so callers must call cacheDevice before these
 * broadcasts arrive. A callback fires only when a listener is set and that address is cached;
 * while the cache is empty every intent is logged and dropped. The stored WiFi config is shared by
 * the setter, the disconnect branch that clears it, and a delayed task that sends it to the scale
 * after a connection.
 */
package app.ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNScaleStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

import java.util.HashMap;
import java.util.Map;

public class BleEventReceiver extends BroadcastReceiver {

	private QNBleConnectionChangeListener connectionListener;
	/**
	 * 按MAC地址缓存的设备
	 */
	private Map<String, QNBleDevice> devices = new HashMap<>();
	/**
	 * Bound to the main looper, so the delayed WiFi task runs on the main thread whatever thread
	 * delivered the broadcast.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());

	private QNWiFiConfig wifiConfig;

	public void setConnectionListener(
			QNBleConnectionChangeListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
	 * 缓存蓝牙设备
	 */
	public void cacheDevice(QNBleDevice device) {
		if (device != null) {
			// Keyed by MAC, so caching a second device with the same MAC replaces the first; a
			// null device is ignored.
			devices.put(device.getMac(), device);
		}
	}

	/**
	 * 设置WiFi配置，连接后会发送给秤
	 */
	public void setWifiConfig(QNWiFiConfig wifiConfig) {
		this.wifiConfig = wifiConfig;
	}

	public QNWiFiConfig getWifiConfig() {
		return wifiConfig;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		// This check runs before the action is read, so even adapter on/off broadcasts are ignored
		// until at least one device is cached.
		if (devices.isEmpty()) {
			QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
			return;
		}
		String action = intent.getAction();
		switch (action) {
			case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
				String address;
				// A missing state extra reads as 0 and is then handled by whichever case matches
				// it, or by default.
				final int state = intent
						.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
				address = intent
						.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
				switch (state) {
					// Link loss is reported through the same onDisconnecting callback as a normal
					// disconnect, but without a log line.
					case QNScaleStatus.STATE_LINK_LOSS:
						if (connectionListener != null && devices.get(address) != null) {
							connectionListener.onDisconnecting(devices.get(address));
						}
						break;
					case QNScaleStatus.STATE_DISCONNECTING:
						if (connectionListener != null && devices.get(address) != null) {
							connectionListener.onDisconnecting(devices.get(address));
						}
						QNLogUtils.log("BleEventReceiver", "蓝牙秤正在断开连接");
						break;
					case QNScaleStatus.STATE_DISCONNECTED:
						if (connectionListener != null && devices.get(address) != null) {
							// The WiFi config is cleared only inside this guard, so a disconnect
							// for an unknown address or with no listener leaves it in place.
							connectionListener.onDisconnected(devices.get(address));
							// 断开就清空WiFi信息
							wifiConfig = null;
						}
						QNLogUtils.log("BleEventReceiver", "蓝牙秤已断开连接");
						break;
					case QNScaleStatus.STATE_CONNECTING:
						if (connectionListener != null && devices.get(address) != null) {
							connectionListener.onConnecting(devices.get(address));
						}
						QNLogUtils.log("BleEventReceiver", "蓝牙秤正在连接");
						break;
					case QNScaleStatus.STATE_CONNECTED: {
						if (connectionListener != null && devices.get(address) != null) {
							connectionListener.onConnected(devices.get(address));
						}// 连接后延迟发送WiFi信息
						// The post happens even when no listener is set or the address is unknown.
						// The task reads the adapter and wifiConfig when it runs, 2000 ms later,
						// so a config set during that window is still sent, and one cleared by a
						// disconnect first is not.
						handler.postDelayed(new Runnable() {
							public void run() {
								DoubleDecoderAdapter decoderAdapter =
										DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
								if (decoderAdapter != null && wifiConfig != null) {
									decoderAdapter.sendWIFIInfo(wifiConfig.getSsid(), wifiConfig.getPwd(), 3, 4);
								}
							}
						}, 2000);
						QNLogUtils.log("BleEventReceiver", "蓝牙秤已连接");
						break;
					}
					default:
						break;
				}
				break;
			case "com.dravanex.ble.BROADCAST_ERROR":
				// A missing error code reads as 0 and is passed on unchanged to onConnectError.
				int code = intent
						.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
				String msg = intent
						.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
				address = intent
						.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
				QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + code + ";msg:" + msg);
				if (connectionListener != null && devices.get(address) != null) {
					connectionListener.onConnectError(devices.get(address), code);
				}
				break;
			case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
				QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
				address = intent
						.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
				if (connectionListener != null && devices.get(address) != null) {
					// A timeout carries no error code extra, so the fixed overtime code is
					// reported through the same onConnectError path as other errors.
					connectionListener.onConnectError(devices.get(address),
							CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
				}
				break;
			case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
				address = intent
						.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
				if (connectionListener != null && devices.get(address) != null) {
					connectionListener.onServiceSearchComplete(devices.get(address));
				}
				QNLogUtils.log("BleEventReceiver", "启动扫描服务搜索完成");
				break;
			// Only logged here; no listener callback is made for adapter on/off.
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				QNLogUtils.log("BleEventReceiver", "蓝牙开关状态发生变化");
				break;
			default:
				break;
		}
	}

}
