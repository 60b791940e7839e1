/*
 * Turns Bluetooth adapter state broadcasts into power-on or power-off callbacks on an optional
 * state listener.
 */
package app.ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

public class BleStateReceiver extends BroadcastReceiver {

	private QNBleStateListener stateListener;

	public void setStateListener(final QNBleStateListener stateListener) {
		this.stateListener = stateListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int state;
		// A missing extra reads as -1, which is neither OFF nor ON, so it and the
		// turning-on/turning-off states produce no callback.
		if ((state =
				intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1))
				!= BluetoothAdapter.STATE_OFF) {
			if (state == BluetoothAdapter.STATE_ON && stateListener != null) {
				stateListener.onBleSystemState(QNBLEState.PoweredOn);
			}
		} else {
			if (stateListener != null) {
				stateListener.onBleSystemState(QNBLEState.PoweredOff);
			}
		}
	}
}
