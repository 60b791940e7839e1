/*
 * Connects to a food scale over BLE and turns its data into local broadcasts. Either startConnect
 * overload stores the BleScale and optional scan result, creates or retargets a MeasurePresenter
 * and asks the base class to connect. onDeviceConnected creates a QNFoodDecoderImpl, and
 * onReceiveData passes it each non-empty characteristic value. The decoder sends commands back
 * through writBleData to the FoodietBleManager and reports weight and peel state, which are
 * broadcast. The generic weight and stored-data callbacks are empty. setPeel, setUnit, turnOff and
 * setStandby call the decoder directly, so they need onDeviceConnected to have run.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.ble.QNFoodDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleFoodietManager extends BleProfileServiceManager implements
    FoodietBleManager.FoodBleCallBack,FoodMeasureBleCallback{
  /**
   * Reset to null by onDestroy, so the next getInstance creates a manager with no scale, decoder
   * or scan result.
   */
  private static ScaleFoodietManager instance;
  private final static String TAG = "ScaleFoodManager";
  private MeasurePresenter mPresenter;
  private BleScale mScale; //秤端信息
  private QNFoodDecoderImpl qnFoodDecoder;
  private FoodietBleManager foodManager;

  /**
   * Set by the startConnect overloads (null for the one without a result) and attached to every
   * food-data broadcast.
   */
  private ScanResult scanResult;

  private ScaleFoodietManager(Context context) {
    super(context);

  }

  public static ScaleFoodietManager getInstance(Context mContext) {
    if (null == instance) {
      instance = new ScaleFoodietManager(mContext);
    }
    return instance;
  }

  @Override protected BleManager initializeManager() {//BleProfileServiceManager中的回调
    if (null == foodManager) {
      foodManager = new FoodietBleManager(mContext);
    }
    return foodManager;
  }

  @Override
  public void onDeviceConnected() {//BleProfileServiceManager中的回调
    super.onDeviceConnected();
    // mScale comes from startConnect; the decoder is built without a user object.
    qnFoodDecoder = new QNFoodDecoderImpl(mScale,null,this);
  }

  @Override
  public void onMeasureStateChange(int newState) {
    QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
    // mConnected is cleared first in onDestroy, so states arriving during teardown never reach the
    // presenter.
    if (!mConnected) {//断开连接状态下直接return掉
      return;
    }
    if (null != mPresenter) {
      mPresenter.onMeasureStateChange(newState);
    }
  }

  @Override
  public void onGetRealTimeWeight(double allWeight,double leftWeight) {

  }

  @Override
  public void onGetData(ScaleMeasuredBean scaleData) {

  }

  @Override
  public void onGetStoreData(List<ScaleMeasuredBean> storeDatas) {}

  public void startConnect(BleScale bleScale) {

    // Clears any result kept from an earlier connect, so food-data broadcasts for this link carry
    // null.
    scanResult = null;
    QNLogUtils.logAndWrite(TAG, "startConnect没有传递scanResult对象");
    if (bleScale == null){
      if(foodManager == null){
        onDestroy();
      }else {
        foodManager.disconnect();
      }
      QNLogUtils.logAndWrite(TAG, "blescale 为空");
      return;
    }
    mScale = bleScale;
    mDeviceAddress = mScale.getMac();
    QNLogUtils.logAndWrite(TAG, "连接传入的秤端信息：" + bleScale.toString());

    if(mPresenter == null){
      mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
    }else {
      mPresenter.setDeviceAddress(mDeviceAddress);
    }

    super.onStart(mDeviceAddress);//连接

  }

  public void startConnect( BleScale bleScale, ScanResult result) {

    scanResult = result;
    // A null scale aborts without storing anything: with no FoodietBleManager yet the whole
    // service is torn down, otherwise only the link is dropped.
    if (bleScale == null){
      if(foodManager == null){
        onDestroy();
      }else {
        foodManager.disconnect();
      }
      QNLogUtils.logAndWrite(TAG, "blescale 为空");
      return;
    }

    mScale = bleScale;
    mDeviceAddress = mScale.getMac();
    QNLogUtils.logAndWrite(TAG, "连接传入的秤端信息：" + bleScale.toString());

    if(mPresenter == null){
      mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
    }else {
      mPresenter.setDeviceAddress(mDeviceAddress);
    }

    super.onStart(mDeviceAddress);//连接

  }

  public void stopConnect() {
    onDestroy();
  }

  @Override
  public void onDestroy() {//调用父类中的onDestroy()方法

    // The presenter is told it is disconnected before being dropped; the decoder is nulled so
    // later data is ignored.
    mConnected = false;

    if (mPresenter != null) {//这个必须调用、否则下次测量中需要也会初始化到错误的界面
      mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
    }

    mDeviceAddress = null;
    mPresenter = null;

    qnFoodDecoder = null;

    super.onDestroy();
    instance = null;
  }

  @Override public void getFoodScaleData(boolean isWeightPeel, boolean isWeightNegative,
      boolean isWeightOverload, double weightKg, int versionInfo,boolean isStableWeight,ScanResult scanResult,double weightRadio) {
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
    intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isWeightPeel);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isWeightNegative);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isWeightOverload);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weightKg);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", versionInfo);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isStableWeight);
    // The field stored at connect time is sent rather than the scanResult parameter passed in by
    // the decoder.
    intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", this.scanResult);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO",weightRadio);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override public void onScanScale(ScanResult scanResult) {

  }

  @Override
  public void onDeviceReady() {
    super.onDeviceReady();
  }

  @Override
  public void onReceiveData(BluetoothGattCharacteristic characteristic) {//  BleManager中的回调

    // Null characteristics, empty values and data arriving before onDeviceConnected are all
    // dropped before decoding.
    if (characteristic == null) {
      return;
    }
    final byte[] datas = characteristic.getValue();
    if (datas == null || datas.length == 0) {//蓝牙数据为空直接返回
      return;
    }

    if (qnFoodDecoder == null) {
      return;
    }

    QNLogUtils.logAndWrite(TAG,"收到秤数据:"+QNLogUtils.byte2hex(datas));
    qnFoodDecoder.decodeData(characteristic.getUuid(),characteristic.getValue());
  }

  /**
   * 发送秤端数据接口
   */
  @Override
  public void writBleData(byte[] bleData) {
   // Writes are skipped quietly if initializeManager has not yet created the manager.
   if (null!= foodManager){
     foodManager.writeScaleData(bleData);
   }
  }

  @Override public void setStandby(int time) {
    // The decoder is not checked for null, so this holds only between onDeviceConnected and
    // onDestroy; the three methods below have the same rule.
    qnFoodDecoder.setStandby(time);
  }

  public void setPeel(boolean isPeel) {
    qnFoodDecoder.setPeel(isPeel);
  }

  public void setUnit() {
    qnFoodDecoder.setUnit();
  }

  public void turnOff() {
    qnFoodDecoder.turnOff();
  }

  @Override public void onFetchIsStartPeel(boolean currentIsStartPeel) {
    // The peel broadcast carries no device address, unlike the food-data broadcast.
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL");
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", currentIsStartPeel);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }


}
