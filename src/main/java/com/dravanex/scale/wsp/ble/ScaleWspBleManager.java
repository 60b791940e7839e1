/*
 * Runs the BLE link to a scale and lets only one GATT operation of its own be in flight at a time.
 * On connect, isRequiredServiceSupported caches characteristics from the standard time, user-data,
 * weight, body-composition and device-information services and from an optional 0xffe0 service,
 * and initGatt subscribes to a few of them. addWspCmd starts a command at once when latestCmd is
 * null and otherwise queues it. Each read, write or descriptor-write completion calls
 * continueWrite, which either starts the next queued command or clears latestCmd. Notified,
 * indicated and read values all go to onReceiveData, tagged with the user index of the last
 * command that supplied one.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScaleWspBleManager extends BleManager<ScaleWspBleManager.ScaleWspBleManagerCallback> implements AddWSPCmd {
    private String TAG = "ScaleWspBleManager";

    private BluetoothGattService timeService;

    private BluetoothGattService userService;

    private BluetoothGattService weightService;

    private BluetoothGattService bodyService;

    private BluetoothGattCharacteristic wifiRead;

    private BluetoothGattCharacteristic wifiWrite;

    private BluetoothGattCharacteristic userDefinedRead;

    private BluetoothGattCharacteristic userDefinedWrite;

    private BluetoothGattCharacteristic timeReadWrite;

    private BluetoothGattCharacteristic userReadWrite;

    private BluetoothGattCharacteristic userGender;

    private BluetoothGattCharacteristic userHeight;

    private BluetoothGattCharacteristic userBirthday;

    private BluetoothGattCharacteristic userAge;

    private BluetoothGattCharacteristic algorithm;

    private BluetoothGattCharacteristic weightNotify;

    private BluetoothGattCharacteristic weightRead;

    private BluetoothGattCharacteristic bodyNotify;

    private BluetoothGattCharacteristic bodyRead;

    private BluetoothGattService customerService;

    private BluetoothGattService snService;

    private BluetoothGattCharacteristic snRead;

    /**
     * FIFO of commands waiting while one is in flight. continueWrite takes them out in order.
     */
    private ConcurrentLinkedQueue<WspCmd> cmdQueue = new ConcurrentLinkedQueue<>();

    /**
     * Acts as the busy flag: non-null means a command has started and its completion callback is
     * still due. Only whether it is null is checked in this class.
     */
    private byte[] latestCmd;

    /**
     * User index of the last command whose index was not -1. It is 0 until such a command runs,
     * and it is attached to every value passed to onReceiveData.
     */
    private int currentUserIndex;

    public ScaleWspBleManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return wspManagerGattCallback;
    }

    /**
     * Writes the command right away if nothing is pending, otherwise queues it
     *
     * @param wspCmd :cmdModel
     */
    @Override
    public void addWspCmd(WspCmd wspCmd) {
        // writeCmd sets latestCmd before it dispatches, so a second call that arrives while this
        // command is pending goes to the queue.
        if (null == latestCmd) {
            writeCmd(wspCmd.getUuid(), wspCmd.getData(), wspCmd.getUserIndex());
        } else {
            cmdQueue.offer(wspCmd);
        }
    }

    private BleManagerGattCallback wspManagerGattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // Each service is optional. A missing service leaves its characteristic fields
            // unchanged, and the final check decides whether the device is usable.
            timeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
            if (null != timeService) {
                timeReadWrite = timeService.getCharacteristic(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"));
                wifiRead = timeService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                wifiWrite = timeService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            }
            userService = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb"));
            if (null != userService) {
                userReadWrite = userService.getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
                userGender = userService.getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
                userHeight = userService.getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
                userBirthday = userService.getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
                userAge = userService.getCharacteristic(UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb"));
                algorithm = userService.getCharacteristic(UUID.fromString("00002aff-0000-1000-8000-00805f9b34fb"));
            }
            weightService = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
            if (null != weightService) {
                weightNotify = weightService.getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
                weightRead = weightService.getCharacteristic(UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb"));
            }
            bodyService = gatt.getService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"));
            if (null != bodyService) {
                bodyNotify = bodyService.getCharacteristic(UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb"));
                bodyRead = bodyService.getCharacteristic(UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));

                // These two may be overwritten below when the 0xffe0 service exists. The order
                // matters: the custom service's characteristics take precedence over the
                // body-service ones.
                userDefinedRead = bodyService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = bodyService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
            }
            snService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (null != snService) {
                snRead = snService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
            }

            customerService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            if (null != customerService) {
                userDefinedRead = customerService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = customerService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));

                // On devices with the 0xffe0 service, the wifi pair points at the same objects as
                // the user-defined pair. A command for fff2 then writes the ffe2 characteristic.
                wifiRead = userDefinedRead;
                wifiWrite = userDefinedWrite;
            }

            // algorithm and snRead are not required. writeCmd null-checks them, and those commands
            // simply report a false sendResult.
            return null != timeReadWrite
                    && null != userReadWrite
                    && null != userGender
                    && null != userHeight
                    && null != userBirthday
                    && null != userAge
                    && null != weightNotify
                    && null != weightRead
                    && null != bodyNotify
                    && null != bodyRead
                    && null != wifiWrite
                    && null != wifiRead
                    && null != userDefinedRead
                    && null != userDefinedWrite;
        }

        @NonNull
        @Override
        protected Queue<Request> initGatt(final @NonNull BluetoothGatt gatt) {
            // Weight and body indications are not enabled here. They are switched on later by the
            // 2a9d and 2a9c commands through writeCmd.
            LinkedList<Request> requests = new LinkedList<>();
            if (null != timeReadWrite)
                requests.add(Request.newEnableNotificationsRequest(timeReadWrite));

            if (null != userReadWrite)
                requests.add(Request.newEnableIndicationsRequest(userReadWrite));

            // With the custom service, wifiRead is the same object as userDefinedRead. Only one
            // enable request is therefore added, so the same descriptor is not written twice.
            if (null != customerService) {
                if (null != userDefinedRead)
                    requests.add(Request.newEnableNotificationsRequest(userDefinedRead));
            } else {
                if (null != wifiRead)
                    requests.add(Request.newEnableNotificationsRequest(wifiRead));

                if (null != userDefinedRead)
                    requests.add(Request.newEnableNotificationsRequest(userDefinedRead));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clears most cached characteristics, so writeCmd's null checks skip those targets
            // until discovery runs again.
            timeReadWrite = null;
            userReadWrite = null;
            userGender = null;
            userHeight = null;
            userBirthday = null;
            userAge = null;
            weightNotify = null;
            weightRead = null;
            bodyNotify = null;
            bodyRead = null;
            wifiWrite = null;
            wifiRead = null;
            userDefinedRead = null;
            userDefinedWrite = null;
            snRead = null;
        }

        @Override
        protected void onCharacteristicNotified(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            // Notifications and indications do not call continueWrite, because they are not
            // completions of a command this class started.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicIndicated(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            // Reads started by writeCmd for 2a9e, 2a9b and 2a25 hold the busy slot. Their
            // completion both delivers the value and advances the queue.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
            QNLogUtils.logAndWrite(TAG,"onCharacteristicRead,"+ ConvertUtils.bytesToHexStr(characteristic.getValue()));
            continueWrite();
        }

        @Override
        public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            // Write completion frees the slot for the next queued command.
            continueWrite();
        }

        @Override
        protected void onDescriptorWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor) {
            // Descriptor writes complete the enable-indication commands from writeCmd. They also
            // complete the subscriptions from initGatt, which with an empty queue just leave
            // latestCmd null.
            continueWrite();
        }

    };

    public interface ScaleWspBleManagerCallback extends BleManagerCallbacks {
        /**
         * Called right after the algorithm write is attempted. The flag says whether the write was
         * started, not whether the scale acknowledged it.
         */
        void syncUserInfoComplete(boolean isComplete);

        /**
         * Called right after the 2a9d indication request is issued, before its descriptor write
         * completes and whatever its result.
         */
        void onReadyReadWeightAndBodyData();

        /**
         * Receives every notified, indicated or read characteristic. userIndex is currentUserIndex
         * at the moment the value arrives.
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex);
    }

    /**
     * 关闭所有订阅
     */
    public void closeAllNotifyOrIndication() {
        // These calls go straight to the base manager rather than through addWspCmd, so latestCmd
        // and the queue are not touched.
        if (null != weightNotify) {
            disableIndications(weightNotify);
        }
        if (null != bodyNotify) {
            disableIndications(bodyNotify);
        }
    }

    /**
     * When a queued command exists, writeCmd sets latestCmd again and the link stays busy. Only an
     * empty queue marks it idle.
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            WspCmd wspCmdModel = cmdQueue.poll();
            writeCmd(wspCmdModel.getUuid(), wspCmdModel.getData(), wspCmdModel.getUserIndex());
        } else {
            latestCmd = null;
        }
    }

    /**
     * Dispatches on the characteristic UUID string. Writes use the given bytes, while the 2a9d and
     * 2a9c entries enable indications and the 2a9e, 2a9b and 2a25 entries read. For those, datas
     * may be null, and latestCmd then holds an empty array, so they too mark the link busy.
     */
    private void writeCmd(String uuid, byte[] datas, int userIndex) {
        boolean sendResult = false;
        // Set before the switch, so the flag is up while the operation is issued. It is cleared
        // again below when nothing was started.
        latestCmd = null != datas ? datas : new byte[0];
        switch (uuid) {
            case "00002a2b-0000-1000-8000-00805f9b34fb":
                if (null != timeReadWrite) {
                    timeReadWrite.setValue(datas);
                    sendResult = writeCharacteristic(timeReadWrite);
                }
                break;
            case "00002a9f-0000-1000-8000-00805f9b34fb":
                if (null != userReadWrite) {
                    userReadWrite.setValue(datas);
                    sendResult = writeCharacteristic(userReadWrite);
                }
                break;
            case "00002a8c-0000-1000-8000-00805f9b34fb":
                if (null != userGender) {
                    userGender.setValue(datas);
                    sendResult = writeCharacteristic(userGender);
                }
                break;
            case "00002a8e-0000-1000-8000-00805f9b34fb":
                if (null != userHeight) {
                    userHeight.setValue(datas);
                    sendResult = writeCharacteristic(userHeight);
                }
                break;
            case "00002a85-0000-1000-8000-00805f9b34fb":
                if (null != userBirthday) {
                    userBirthday.setValue(datas);
                    sendResult = writeCharacteristic(userBirthday);
                }
                break;
            case "00002a80-0000-1000-8000-00805f9b34fb":
                if (null != userAge) {
                    userAge.setValue(datas);
                    sendResult = writeCharacteristic(userAge);
                }
                break;
            case "00002aff-0000-1000-8000-00805f9b34fb":
                if (null != algorithm) {
                    algorithm.setValue(datas);
                    sendResult = writeCharacteristic(algorithm);
                    // Fires only when the algorithm characteristic exists. The result reflects
                    // whether writeCharacteristic accepted the request.
                    mCallbacks.syncUserInfoComplete(sendResult);
                }
                break;
            case "00002a9d-0000-1000-8000-00805f9b34fb":
                // Unlike the other cases, this one has no null check, and it always fires the
                // ready callback.
                sendResult = enableIndications(weightNotify);
                mCallbacks.onReadyReadWeightAndBodyData();
                break;
            case "00002a9e-0000-1000-8000-00805f9b34fb":
                if (null != weightRead) {
                    sendResult = readCharacteristic(weightRead);
                }
                break;
            case "00002a9c-0000-1000-8000-00805f9b34fb":
                if (null != bodyNotify)
                    sendResult = enableIndications(bodyNotify);
                break;
            case "00002a9b-0000-1000-8000-00805f9b34fb":
                if (null != bodyRead)
                    sendResult = readCharacteristic(bodyRead);
                break;
            // When the custom service aliased wifiWrite, this case writes the ffe2 characteristic,
            // exactly like the case below.
            case "0000fff2-0000-1000-8000-00805f9b34fb":
                if (null != wifiWrite) {
                    wifiWrite.setValue(datas);
                    sendResult = writeCharacteristic(wifiWrite);
                }
                break;
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                if (null != userDefinedWrite) {
                    userDefinedWrite.setValue(datas);
                    sendResult = writeCharacteristic(userDefinedWrite);
                }
                break;
            case "00002a25-0000-1000-8000-00805f9b34fb":
                if (null != snRead) {
                    sendResult = readCharacteristic(snRead);
                }
                break;
            default:
                break;
        }
        QNLogUtils.logAndWrite(TAG,"sendResult="+sendResult);
        // An unknown UUID, a missing characteristic or a rejected request leaves no completion to
        // wait for. latestCmd is cleared so the next addWspCmd runs at once. For example, an
        // unknown UUID falls to default, sendResult stays false, and latestCmd becomes null.
        if (!sendResult) {
            latestCmd = null;
        }
        // -1 keeps the previous index. Example: a command with index 2 followed by one with -1
        // leaves received data tagged 2. Responses arrive after this line runs, so they carry the
        // new index.
        if (-1 != userIndex) {
            currentUserIndex = userIndex;
        }
    }
}
