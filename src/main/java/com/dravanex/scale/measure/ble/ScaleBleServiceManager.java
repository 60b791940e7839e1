/*
 * Connects to a body scale over BLE and routes its traffic between a decoder, a measure presenter
 * and local broadcasts. startConnect stores the user and scale, creates or retargets the
 * MeasurePresenter and hands the address to the base class to connect. onDeviceConnected then
 * picks a decoder by scale category, and onReceiveData passes it each characteristic value. The
 * decoder calls back here to write bytes through the ScaleBleManager, to push results to the
 * presenter, and to report battery, model, scale info and OTA progress as broadcasts. onDestroy
 * drops the decoder, presenter and OTA parser and clears the singleton, so the next getInstance
 * builds a fresh object.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.ota.OTAPacketParser;

import java.util.List;
import java.util.UUID;

/**
 * BLE连接服务
 * 责任：
 * 1.和蓝牙管理者交互
 * 2.和蓝牙通信解码模块交互
 * 3.和测量服务交互
 *
 */

public class ScaleBleServiceManager extends BleProfileServiceManager
    implements ScaleBleManager.ScaleBleManagerCallback, QNDecoderCallback, ScaleServiceManagerCallBack {
  /**
   * Singleton slot; onDestroy resets it to null, so a later getInstance starts with empty fields
   * again, including the OTA flags and progress counter.
   */
  private static ScaleBleServiceManager instance;
  private final static String TAG = "ScaleBleServiceManager";

  /**
   * Created lazily by initializeManager; every write, battery read and OTA transfer in this class
   * goes through it.
   */
  private ScaleBleManager mBleManager;
  private MeasurePresenter mPresenter;
  private boolean isHoltek;//是否是holtek秤
  private BleUser mUser;
  private BleScale mScale;
  /**
   * Chosen in onDeviceConnected and nulled in onDestroy; while it is null, incoming data is
   * dropped.
   */
  private QNDecoder mDecoder;

  /**
   * Set only by isSupportOTA; getScaleInfo streams firmware only when this is true and
   * firmwareData is non-empty.
   */
  private boolean canOTAUpdate;//是否可以进行OTA升级
  private byte[] firmwareData;//OTA升级包数据
  private OTAPacketParser otaPacketParser;//OTA升级包解析

  /**
   * 获取实例化对象
   */
  protected static ScaleBleServiceManager getInstance(Context mContext) {
    // Built on the first call only; the Context passed to later calls is ignored while an instance
    // exists.
    if (null == instance) {
      instance = new ScaleBleServiceManager(mContext);
    }
    return instance;
  }

  private ScaleBleServiceManager(Context mContext) {
    super(mContext);
  }

  @Override protected BleManager initializeManager() {
    // One ScaleBleManager is kept for the life of the instance, so the base class and this class
    // use the same object.
    if (mBleManager == null) {
      mBleManager = new ScaleBleManager(mContext);
    }
    return mBleManager;
  }


  /**
   * 开始连接
   *
   * @param context  上下文
   * @param bleScale 蓝牙称BEAN
   * @param bleUser  测量用户
   */
  @Override public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
    // A null user or scale aborts the connect: with no BLE manager yet the whole service is torn
    // down, otherwise only the current link is dropped, and nothing is stored.
    if (bleUser == null || bleScale == null) {
      if (mBleManager == null) {
        QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
        onDestroy();
      } else {
        mBleManager.disconnect();
      }
      QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
      return;
    }
    QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
    mUser = bleUser;
    mScale = bleScale;
    // mDeviceAddress is a base-class field; the presenter and the broadcasts below read it.
    mDeviceAddress = bleScale.getMac();

    // A presenter that survived from an earlier connect is reused and pointed at the new address.
    if(mPresenter == null){
      mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
    }else {
      mPresenter.setDeviceAddress(mDeviceAddress);
    }
    //连接剩下的步骤BleProfileService中实现了
    super.onStart(mDeviceAddress);
  }

  /**
   * 手动断开连接
   */
  @Override public void stopConnect() {
    onDestroy();
  }

  /**
   * 连接成功回调
   */
  @Override
  public void onDeviceConnected() {
    super.onDeviceConnected();
    //初始化对应秤的解码模块
    if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
      // mScale must already be set by startConnect. The double decoder is also registered with
      // DecoderAdapterManager, and onDestroy clears that registration for the same category.
      mDecoder = new DoubleDecoderImpl(mScale,mUser,this);
      DoubleDecoderImpl doubleDecoder = (DoubleDecoderImpl) mDecoder;
      DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(doubleDecoder);
    } else if (mScale.getScaleCategory() == ScaleType.YOLANDA_BLE_OLD) {
      mDecoder = new YolandaDecoderImpl(mScale, mUser, this);
    } else {
      mDecoder = new QNDecoderImpl(mScale, mUser, this);
    }
  }


  /***连接数据接收**/
  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void onReceiveData(BluetoothGattCharacteristic characteristic) {
    //蓝牙通信消息解码
    if (mDecoder==null){
      return;
    }
    QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
    // The characteristic UUID is passed along with the bytes, so the decoder can tell which
    // characteristic sent them.
    mDecoder.decode(characteristic.getUuid(), characteristic.getValue());

  }

  /**
   * 是否是Holtek的蓝牙模块
   */
  @Override
  public boolean isHoltek() {
    return isHoltek;
  }

  @Override public void setHoltek() {
    // Nothing in this class sets the flag back to false; it resets only when onDestroy drops the
    // instance.
    isHoltek = true;
  }

  @Override public void isSupportOTA() {
    canOTAUpdate = true;
    // Called by the decoder; the firmware bytes come from the BleScale given to startConnect, and
    // a new parser is prepared for getScaleInfo.
    firmwareData = mScale.getFirmwareData();
    otaPacketParser = new OTAPacketParser();
  }

  /**
   * 允许自己这边中断连接释放资源
   */
  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void onDestroy() {
    //对应参数释放
    mDecoder = null;
    // The global double-decoder registration is cleared only for the category that created it in
    // onDeviceConnected.
    if (null != mScale && mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
      DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
    }
    if (null != mBleManager) {
      // Disconnect is requested only when the base class reports a link; mConnected is forced
      // false afterwards so later state callbacks are ignored.
      if (mConnected){
        mBleManager.disconnect();
      }
    }
    mConnected = false;

    if (mPresenter != null) {//这个必须调用、否则下次测量中需要也会初始化到错误的界面
      mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
    }
    if (null != otaPacketParser) {
      otaPacketParser.clear();
      otaPacketParser = null;
    }
    // The address and presenter are cleared only after the presenter has been told about the
    // disconnect, since that call needs the presenter.
    mDeviceAddress = null;
    mPresenter = null;
    QNLogUtils.logAndWrite("秤连接服务onDestroy");
    super.onDestroy();
    instance = null;
  }


  /**
   * The three write callbacks differ only in which ScaleBleManager write method they call; each
   * logs the bytes as hex, and the uuid is not passed on.
   */
  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void onWriteScaleData(UUID uuid, byte[] data) {
    QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
    mBleManager.writeScaleData(data);
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void onWriteBleData(UUID uuid, byte[] ble) {
    QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(ble));
    mBleManager.writeBleData(ble);
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void onWriteModelData(UUID uuid, byte[] data) {
    QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
    mBleManager.writeModelData(data);
  }

  //解析回调

  @Override
  public void onMeasureStateChange(int newState) {
    QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
    // Only state changes are gated on mConnected; the weight and data callbacks below check only
    // that a presenter exists.
    if (!mConnected) {//断开连接状态下直接return掉
      return;
    }
    if (null != mPresenter) {
      mPresenter.onMeasureStateChange(newState);
    }
  }

  @Override
  public void onGetRealTimeWeight(double allWeight,double leftWeight) {
    if (null != mPresenter) {
      mPresenter.onGetRealTimeWeight(allWeight,leftWeight);
    }
  }

  @Override
  public void onGetData(ScaleMeasuredBean scaleData) {//返回有效数据
    if (null != mPresenter) {
      mPresenter.onGetData(scaleData);
    }
  }

  @Override
  public void onGetStoreData(List<ScaleMeasuredBean> storeDatas) {
    if (null != mPresenter) {
      mPresenter.onGetStoreData(storeDatas);
    }
  }

  @Override
  public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean measureData) {
    //设置脂肪/BMI等级
    measureData = measureData.generate();
    // The bean is replaced by the result of generate(), and the null check below applies to that
    // result. Levels come from the adapter registered in LevelAdapterManager, or
    // DefaultFatAndBmiLevelAdapter when none is set, and are sent to the scale through the decoder
    // together with the body fat and BMI values.
    if (mDecoder != null) {
      FatAndBmiLevelAdapter mLevelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
      if (mLevelAdapter == null){
        //默认值
        mLevelAdapter = new DefaultFatAndBmiLevelAdapter();
      }
      if (measureData != null) {
        BleScaleData scaleData = measureData.getData();
        mDecoder.sendFatAndBmiLevel(uuid, scaleData.getBodyfat()
            , mLevelAdapter.getBodyfatLevel(scaleData), scaleData.getBmi()
            , mLevelAdapter.getBmiLevel(scaleData));
      }
    }
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void readBattery(UUID uuid) {//读取电量
    // The result is only logged; a failed or skipped read is not retried.
    boolean isSuc = false;
    if(null != mBleManager){
      isSuc = mBleManager.readBattery();
    }
    QNLogUtils.log(TAG, "readBattery:" + isSuc);
  }

  @Override public void onGetBatteryInfo(int batteryInfo) {
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
    intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", batteryInfo);
    // The device address lets receivers match the battery value to a scale; the heart-rate and
    // model broadcasts below carry no address.
    intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override public void isHeartRateScale(boolean suppoerHeart) {
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
    intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", suppoerHeart);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override public void getWriteScaleModel(String mac, String modelId) {
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
    intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", modelId);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override public void writeScaleModelSuccess() {
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override public void getStableWeightData(double stableWeight) {
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
    intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeight);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  /**
   * 获取秤初始信息
   * @param scaleVersion 秤的固件版本号
   * @param bleVersion   秤的蓝牙模块版本号
   */
  @Override public void getScaleInfo(int scaleVersion, int bleVersion) {
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO");
    intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION", scaleVersion);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", bleVersion);
    // This broadcast goes out before any OTA bytes are written and tells receivers whether an
    // upgrade will follow.
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA", canOTAUpdate);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    //进行OTA升级  直接发指令后发送过去数据
    if (null != firmwareData) {
      // The parser exists only if isSupportOTA ran earlier. The sequence is the two-byte command
      // 0x01 0xFF, then every packet, then an 8-byte end command after the last one.
      if (canOTAUpdate && firmwareData.length >0){
        otaPacketParser.set(firmwareData);
        byte[] info = {0x01, (byte) 0xFF};
        mBleManager.WriteOTAData(info);

        //进行OTA升级
        while (otaPacketParser.hasNextPacket()) {
          // Packets are written back to back within this call, without waiting for any reply from
          // the scale.
          byte[] data = otaPacketParser.getNextPacket();
          mBleManager.WriteOTAData(data);
          if (otaPacketParser.isLast()){
            //发送结束
            int packNum = otaPacketParser.getIndex();
            // Bytes 2–3 hold the packet index, low byte first, and bytes 4–5 hold its bitwise
            // complement; fillCrc then adds the CRC16 of the last packet. Example: packNum 300
            // (0x012C) gives 0x2C 0x01, and ~300 (…FED3) gives 0xD3 0xFE.
            byte[] cmd = new byte[8];
            cmd[0] = 0x02;
            cmd[1] = (byte) 0xFF;
            cmd[2] = (byte) (packNum & 0xFF);
            cmd[3] = (byte) ((packNum >> 8) & 0xFF);

            cmd[4] = (byte) (~packNum & 0xFF);
            cmd[5] = (byte) ((~packNum >> 8) & 0xFF);
            int crc16 = otaPacketParser.crc16(data);
            otaPacketParser.fillCrc(cmd, crc16);

            mBleManager.WriteOTAData(cmd);
          }
        }
      }
    }

  }

  //进行OTA升级进度发送

  private int progress = 0;

  @Override public void sendProgress() {

    // Each call counts one more sent unit; the log shows the count before the increment. The
    // percentage is rounded down: with 200 in total, the third call gives floor(3/200×100) = 1.
    // The counter is not reset here; only a new instance starts again from 0.
    if (null != otaPacketParser && otaPacketParser.getTotal() > 0) {//进行OTA升级
      QNLogUtils.logAndWrite(TAG,"已发送数量="+progress+"，总数量="+otaPacketParser.getTotal());
      progress ++;
      Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS");
      intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);

      //  发送百分比
      double pro = Math.floor(1.0*progress / otaPacketParser.getTotal() * 100);
      int percent = (int)pro;
      intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_PROGRESS", percent);
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
  }

}
