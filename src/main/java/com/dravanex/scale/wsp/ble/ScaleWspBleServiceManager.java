/*
 * Manages one BLE session with a dual-mode scale that speaks the wsp protocol, held as a
 * process-wide singleton. startConnect stores the user, scale and WiFi info and starts the scan in
 * the base class. onDeviceConnected then builds the decoder and sender for that link.
 * onDeviceReady runs the setup: either a WiFi scan, or a time sync, optional serial and location,
 * and then the user flow in readyData or, after a delay, the WiFi credentials. Bytes from the
 * scale go to WspDoubleDecoderImpl, which calls back into this class, and decoded results are
 * handed on to WspMeasurePresenter. Commands also arrive as local broadcasts and are dropped
 * unless the link is up; onDestroy tears everything down and clears the singleton.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.decoder.WSPDecoderCallBack;
import com.dravanex.scale.wsp.decoder.WspDoubleDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspMeasurePresenter;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;
import com.dravanex.scale.wsp.send.WspSendManager;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the BLE manager's callback, the decoder's callback and ScaleServiceManagerCallBack,
 * so replies decoded from the scale come back here and drive the next commands sent.
 */
public class ScaleWspBleServiceManager extends BleProfileServiceManager implements ScaleWspBleManager.ScaleWspBleManagerCallback, WSPDecoderCallBack, ScaleServiceManagerCallBack {

	/**
	 * Created lazily by initializeManager and kept for the instance's life; each new
	 * WspSendManager writes through this same object.
	 */
	private ScaleWspBleManager wspBleManager;

	private WspSendManager wspSendManager; // wsp发送管理类
	/**
	 * Both this and wspSendManager stay null until onDeviceConnected, and onDestroy sets the
	 * decoder back to null, so code that may run after teardown (onReceiveData, the command
	 * receiver, the delayed WiFi task) checks it for null first.
	 */
	private WspDoubleDecoderImpl wspDoubleDecoder; // 混合秤/双模秤wsp协议解码器


	/**
	 * Created on the first startConnect and reused on later ones with only the address changed;
	 * decoded results go out through it, and since onDestroy sets it to null each forwarding
	 * callback checks it first.
	 */
	private WspMeasurePresenter mPresenter;
	private static final String TAG = "ScaleWspBleServiceManager";

	/**
	 * Written by syncUserInfoComplete and reported later by readBodyData; it keeps its last value
	 * until the next sync callback.
	 */
	private boolean syncUserInfoResult; //WiFi用户是否同步成功.

	/**
	 * Set by getInstance and cleared at the end of onDestroy, so the next getInstance builds a
	 * fresh object and registers a new receiver.
	 */
	private static ScaleWspBleServiceManager instance;

	/**
	 * Changed during the session: the register command writes its key, and visitor mode writes
	 * both key and index.
	 */
	private BleUser mUser; // 用户
	private BleScale mScale; // 当前连接的秤
	/**
	 * When non-null, onDeviceReady sends these credentials instead of starting the user flow,
	 * which then waits for setWIFISuccess.
	 */
	private WSPWiFIInfo wspWiFIInfo; // 需要发送的wifi信息


	/**
	 * Builds the instance on the first call or after onDestroy; the context only matters for that
	 * creation and is ignored while an instance exists.
	 */
	public static ScaleWspBleServiceManager getInstance(Context mContext) {
		if (null == instance) {
			instance = new ScaleWspBleServiceManager(mContext);
		}
		return instance;
	}

	private ScaleWspBleServiceManager() {
	}

	/**
	 * The command receiver registered here stays registered until onDestroy unregisters it.
	 */
	private ScaleWspBleServiceManager(Context mContext) {
		super(mContext);

		IntentFilter cmdFilter = new IntentFilter();
		cmdFilter.addAction("action_send_wsp_cmd");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mCmdReceiver, cmdFilter);
	}



	@Override
	protected BleManager initializeManager() {
		// Returns the same manager on repeated calls; this is also the object every WspSendManager
		// is built on.
		if (null == wspBleManager) {
			wspBleManager = new ScaleWspBleManager(mContext);
		}
		return wspBleManager;
	}


	/**
	 * 开始搜索秤并连接
	 * @param context
	 * @param bleScale
	 * @param bleUser
	 */
	@Override
	public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
		// A missing user or scale aborts the connect: with no manager yet the whole service is
		// torn down, which also clears the singleton; otherwise only the link is dropped.
		if (bleUser == null || bleScale == null) {
			if (wspBleManager == null) {
				onDestroy();
			} else {
				wspBleManager.disconnect();
			}
			return;
		}
		mUser = bleUser;
		mScale = bleScale;
		// mDeviceAddress belongs to the base class; the MAC set here is passed to the base scan
		// and to the presenter.
		mDeviceAddress = bleScale.getMac();
		wspWiFIInfo = bleScale.getWspWiFIInfo();
		QNLogUtils.logAndWrite(TAG, "wsp连接传入的用户信息：" + bleUser.toString());
		QNLogUtils.logAndWrite(TAG, "wsp连接传入的秤端信息：" + bleScale.toString());
		if (mPresenter == null)
			mPresenter = new WspMeasurePresenter(mDeviceAddress, mContext);
		else
			mPresenter.setDeviceAddress(mDeviceAddress);

		//开启搜索
		super.onStart(mDeviceAddress);
	}



	/**
	 * 结束连接
	 */
	@Override
	public void stopConnect() {
		// Stopping is full teardown: the receiver is unregistered and the singleton cleared, so a
		// new connect needs getInstance again.
		onDestroy();
	}

	/**
	 * Handles broadcasts with action action_send_wsp_cmd; an int extra selects the command, and
	 * each command reads its own extra.
	 */
	private BroadcastReceiver mCmdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}

			switch (action) {
				case "action_send_wsp_cmd": {
					// A missing type reads as 0, which matches no case and is ignored.
					int type = intent.getIntExtra("extra_wsp_cmd_type", 0);

					// 如果不是已经连接上状态，不接收命令
					if (!mConnected || wspSendManager == null || wspDoubleDecoder == null) {
						QNLogUtils.logAndWrite(TAG, "发送双模称交互命令，但是双模称未连接");
						return;
					}

					// Each case checks its extra for the missing value (null, empty list, -1 or 0)
					// and only logs instead of sending.
					switch (type) {
						case 800: // 同步时间数据
							SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
							if (null != syncTime) {
								wspSendManager.syncTime(syncTime.getDate());
							} else {
								QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
							}
							break;
						case 801: // 注册用户
							// -1 is the missing value; when a key is given it is also stored in
							// mUser, so later flows such as registration after a user-defined
							// delete use it.
							int userKey = intent.getIntExtra("extra_type_user_register", -1);
							if (userKey != -1) {
								wspSendManager.registerUser(userKey);
								mUser.setUserKey(userKey);
							} else {
								QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
							}
							break;
						case 802: //访问用户
							VisitUser queryUser = intent.getParcelableExtra("extra_type_user_visit");
							if (null != queryUser) {
								wspSendManager.visitUser(queryUser.getUserIndex(), queryUser.getKey());
							} else {
								QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
							}
							break;
						case 813: //删除用户
							// Case 813 uses deleteUser and a lower-case extra key, while case 816
							// uses deleteUserWithDefined and an upper-case key.
							ArrayList<VisitUser> userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
							if (null != userArrayList && !userArrayList.isEmpty()) {
								QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
								wspSendManager.deleteUser(userArrayList);
							} else {
								QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
							}
							break;
						case 814: //更新用户信息 指定用户序号
							UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
							if (null != userInfo) {
								wspSendManager.syncUserInfo(userInfo);
							} else {
								QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
							}
							break;
						case 809: //读取用户体重特征值
							wspSendManager.readWeightSupport();
							QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
							break;
						case 810: //读取人体成分特征值
							wspSendManager.readBodySupport();
							QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
							break;
						case 815:
							wspSendManager.queryWifiConnectStatus();//查询WiFi连接结果
							break;

						case 816:
							//自定义删除用户
							ArrayList<VisitUser> deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
							if (null != deleteUserArrayList && !deleteUserArrayList.isEmpty()) {
								QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
								wspSendManager.deleteUserWithDefined(deleteUserArrayList);
							} else {
								QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
							}
							break;
						case 817:
							//通知当前所在界面显示的时长
							wspSendManager.notifyScaleDelayDisconnectTime();
							break;
						case 818:
							//自定义更新用户最新测量记录
							double weight = intent.getDoubleExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 0);
							// getDoubleExtra defaults to 0, so a weight of 0 counts as missing;
							// the record goes to mUser's current index, not one from the intent.
							if (0 != weight) {
								wspSendManager.updateScaleMeasureRecord(mUser.getUserIndex(), weight);
							} else {
								QNLogUtils.logAndWrite(TAG, "自定义更新用户最新测量记录，但是传递体重为0");
							}
							break;
						case 819:
							int version = intent.getIntExtra("EXTRA_TYPE_START_OTA_VERSION", 0);
							long other = intent.getLongExtra("EXTRA_TYPE_START_OTA_OTHER", 0);
							// Both values default to 0 and both must be non-zero to start; for
							// example version 3 with other 0 is only logged.
							if (0 != version && 0 != other) {
								wspSendManager.startOTA(version, other);
							} else {
								QNLogUtils.logAndWrite(TAG, "自定义OTA升级命令参数错误，version=" + version + ",other=" + other);
							}
							break;
					}
					break;
				}
			}
		}
	};

	@Override
	public void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex) {

		if (characteristic == null) {
			return;
		}

		byte[] datas = characteristic.getValue();
		if (datas == null || datas.length == 0) {
			return;
		}

		// Data arriving before onDeviceConnected or after onDestroy finds no decoder and is
		// dropped.
		if (wspDoubleDecoder == null) {
			return;
		}

		QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(datas));
		// The decoder is given the characteristic rather than the bytes read above; those bytes
		// are only used for the hex log.
		wspDoubleDecoder.decode(characteristic, userIndex);
	}


	/**
	 * 准备开始读取
	 */
	@Override
	public void onReadyReadWeightAndBodyData() {
		if (null != mPresenter) {
			mPresenter.onReadyReadWeightAndBodyData();
		}
	}

	@Override
	public void syncUserInfoComplete(boolean succeeded) {
		syncUserInfoResult = succeeded;
	}

	@Override
	public void onDeviceConnected() {
		// Each connection gets a fresh decoder bound to the current scale and user, and a fresh
		// sender over the same BLE manager; the decoder is published to DecoderAdapterManager,
		// which onDestroy resets to null.
		super.onDeviceConnected();
		wspDoubleDecoder = new WspDoubleDecoderImpl(mScale, mUser, this);
		wspSendManager = new WspSendManager(wspBleManager);

		DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(wspDoubleDecoder);
	}

	@Override
	public void onDeviceDisconnected() {
		super.onDeviceDisconnected();

		// Records the scale stored offline are delivered once on disconnect. A copy is handed on,
		// since the broadcast is delivered later, and the list is cleared so a later disconnect
		// does not report them again.
		if (null != wspDoubleDecoder) {
			// 判断是不是有离线数据
			List<ScaleMeasuredBean> datas = wspDoubleDecoder.getStoreList();
			if (!datas.isEmpty()) {
				onGetStoreData(new ArrayList<>(datas));
				wspDoubleDecoder.getStoreList().clear();
			}
		}
	}

	@Override
	public void onDeviceReady() {
		// Setup order matters: the WiFi-scan case returns before anything else; otherwise time is
		// synced first, then the bow extras, then either the user flow or the delayed WiFi step.
		super.onDeviceReady();

		// 需要开启wifi扫描的秤
		if (mScale.isStartWifiScan()) {
			wspSendManager.startWifiScan();
			QNLogUtils.logAndWrite(TAG, "wsp秤开启了wifi扫描");
			return;
		}

		// The scale's clock is set to the phone's current time each time the device becomes ready.
		wspSendManager.syncTime(new Date());

		// bow定制版读取序列号
		if (mScale.isSupportBow() && mScale.isReadSN()) {
			wspSendManager.readSN();
		}

		// bow定制版发送经纬度，如果传入数据为空，不进行设置
		if (null != mScale && mScale.isSupportBow()) {
			// Location is sent only when both strings are non-empty and pass WspUtils.isLatOrLong;
			// setScaleLocationInfo takes longitude first.
			String latitude = mScale.getLatitude();
			String longitude = mScale.getLongitude();
			if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				if (WspUtils.isLatOrLong(latitude) && WspUtils.isLatOrLong(longitude)) {
					wspSendManager.setScaleLocationInfo(longitude, latitude);
				} else {
					QNLogUtils.logAndWrite(TAG, "wsp秤bow定制版收到的经纬度格式错误，lat=" + latitude + ",lon=" + longitude);
				}
			}
		}

		// 没有wifi信息时直接开始用户流程，否则延迟发送wifi信息
		if (null == wspWiFIInfo) {
			readyData();
		} else {
			if (null != mHandler) {
				// The WiFi step waits 2000 ms; queued user deletions from WspUserDeleteConfig go
				// out before the credentials, and the user flow is left to setWIFISuccess.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 先发送秤wifi的ssid和密码
						if (null != wspDoubleDecoder) { // 加个判断防止连接断开了
							// The queued list is copied, then cleared and the config reset to
							// null, so each queued deletion is sent once even if ready fires
							// again.
							List<VisitUser> users = WspUserDeleteConfig.getInstance().getDeleteUser();
							if (null != users && !users.isEmpty()) {
								ArrayList<VisitUser> deleteUser = new ArrayList<>();
								deleteUser.addAll(users);
								users.clear();
								WspUserDeleteConfig.getInstance().setDeleteUser(null);
								wspSendManager.deleteUserWithDefined(deleteUser);
							}
							wspDoubleDecoder.sendWIFIInfo(wspWiFIInfo);
						}
					}
				}, 2000);
			}
		}
	}

	@Override
	public void setWIFISuccess() {
		// 配网成功后开始用户流程
		if (null != wspWiFIInfo && mScale.isSupportBow()) {
			// Only scales with bow support and WiFi info start the user flow here; without WiFi
			// info readyData already ran in onDeviceReady.
			readyData();
		}
	}

	/**
	 * 单位转化
	 *
	 * @param unit
	 * @param isSupportOnlySt 为true时16转为5，否则转为2
	 * @return
	 */
	private int transUnit(int unit, boolean isSupportOnlySt) {
		// Maps the configured unit to what the scale accepts: 8 becomes 3, 16 becomes 5 when
		// isSupportOnlySt is true and 2 otherwise, and any other value passes through; for example
		// transUnit(16, false) returns 2.
		int tempUnit = unit;
		if (tempUnit == 8) {
			tempUnit = 3;
		}

		if (tempUnit == 16) {
			if (isSupportOnlySt) {
				tempUnit = 5;
			} else {
				tempUnit = 2;
			}
		}
		return tempUnit;
	}


	/**
	 * 连接同步时准备工作开始
	 */
	private void readyData() {
		// Picks one of three user paths (visitor, known index, or new user) and then sets the
		// weight unit in each of them; with no user nothing is sent at all.
		if (null == mUser) {
			QNLogUtils.logAndWrite("wsp传入用户对象为空,不进行用户访问等操作");
			return;
		} else {
			if (mUser.isVisitorMode()) {
				//访客模式，开启访客模式同步
				if (mUser.isNeedSyncUserInfo()) {// 需要同步用户信息
					// Visitor mode uses the fixed slot 0xAA (170) with key 9999, written into
					// mUser before conversion so the synced info carries them.
					mUser.setUserIndex(0xAA);
					mUser.setUserKey(9999);
					wspSendManager.syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
				} else { // 不需要同步用户信息
					wspSendManager.visitUser(0xaa, 9999);
				}
				// userInfoComplete runs right after sending, without waiting for the scale's
				// reply.
				userInfoComplete();
			} else {
				// 非访客模式
				if (mUser.getUserIndex() != -1) {
					// With an index but key -1 nothing is sent for the user, yet userInfoComplete
					// still runs.
					if (mUser.getUserKey() != -1) {
						if (mUser.isNeedSyncUserInfo()) {// 需要同步用户信息
							wspSendManager.syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
						} else { // 不需要同步用户信息
							wspSendManager.visitUser(mUser.getUserIndex(), mUser.getUserKey());
						}
					}
					userInfoComplete();
				} else {
					if (mUser.getUserKey() != -1) { // 新用户，进行注册
						// 判断是否需要删除用户，如果需要则删除，如果不需要进行注册新用户
						List<VisitUser> users = WspUserDeleteConfig.getInstance().getDeleteUser();
						// When deletions are queued, registration is not sent here; it follows
						// once the deletion result arrives.
						if (null != users && !users.isEmpty()) {
							ArrayList<VisitUser> deleteUser = new ArrayList<>();
							deleteUser.addAll(users);
							users.clear();
							WspUserDeleteConfig.getInstance().setDeleteUser(null);
							wspSendManager.deleteUserWithDefined(deleteUser);
						} else {
							wspSendManager.registerUser(mUser.getUserKey());
						}
					} else {
						// 判断是否需要删除用户，如果需要则删除
						List<VisitUser> users = WspUserDeleteConfig.getInstance().getDeleteUser();
						// Without index or key the user is neither visited nor registered; only
						// queued deletions are sent.
						if (null != users && !users.isEmpty()) {
							ArrayList<VisitUser> deleteUser = new ArrayList<>();
							deleteUser.addAll(users);
							users.clear();
							WspUserDeleteConfig.getInstance().setDeleteUser(null);
							wspSendManager.deleteUserWithDefined(deleteUser);
						}
					}
				}
			}
		}

		//秤端支持读取设备信息时先读取设备信息
		if (mScale.isSupportWSPReadDeviceInfo()) {
			// The unit either waits for the scale's reply to readWspDeviceInfo, which lands in
			// onReadWspDeviceInfo, or is set at once with isSupportOnlySt false, so a stored 16
			// becomes 2.
			QNLogUtils.logAndWrite(TAG, "秤端支持读取设备信息, 准备读取支持的具体信息");
			wspSendManager.readWspDeviceInfo();
		} else { //如果不支持读取设备信息，直接按传入的配置设置单位
			QNLogUtils.logAndWrite(TAG, "秤端不支持读取设备信息，如果设置了仅显示st单位，默认转lb");
			BleScaleConfig tempScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
			if (null != tempScaleConfig) {
				int tempUnit = transUnit(tempScaleConfig.getScaleUnit(), false);
				writeWeightUnit(tempUnit);
			}
		}
	}

	@Override
	public void onReadWspDeviceInfo(boolean isSupportSt) {
		// The scale's st support decides how unit 16 is mapped; with no stored config nothing is
		// written.
		QNLogUtils.logAndWrite(TAG, "秤端回复支持读取设备信息, 准备改变秤体单位");
		BleScaleConfig tempScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
		if (null != tempScaleConfig) {
			int tempUnit = transUnit(tempScaleConfig.getScaleUnit(), isSupportSt);
			writeWeightUnit(tempUnit);
		}
	}

	/**
	 * 用户信息模块结束
	 */
	private void userInfoComplete() {
		// 发送用户名称等
		syncBowInfo();

		// 读取人体成分特征值
		wspSendManager.readBodySupport();
	}


	/**
	 * 同步秤相关信息
	 */
	private void syncBowInfo() {
		// 需要同步信息
		if (null != mScale && mScale.isSupportBow()) {
			// 同步名称
			if (mUser.getUserIndex() > 0) {
				// The name goes only to a user index above 0 with a non-null id; the length sent
				// is the id's char count, e.g. 5 for "abcde".
				if (null != mUser.getUserId()) {
					wspSendManager.setScaleUserName(mUser.getUserIndex(), mUser.getUserId().length(), mUser.getUserId());
				}
			}

			IndicateConfig indicateConfig = mUser.getIndicateConfig();
			// 同步指示灯
			if (null != indicateConfig) {
				// The indicator config is sent with a first argument of 0 whenever the user has
				// one.
				wspSendManager.setScaleControlIndicate(0, indicateConfig);
			}
		}

	}


	@Override
	public void onDestroy() {
		// The decoder is cleared first so late data and the delayed WiFi task find it null; the
		// presenter hears STATE_DISCONNECTED before it is dropped, and the singleton is cleared
		// last.
		wspDoubleDecoder = null;
		DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);

		if (null != wspBleManager) {
			wspBleManager.closeAllNotifyOrIndication();
		}
		if (mConnected) {
			wspBleManager.disconnect();
		}
		mConnected = false;
		if (mPresenter != null)
			mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
		mDeviceAddress = null;
		mPresenter = null;

		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCmdReceiver);

		QNLogUtils.logAndWrite("秤连接服务onDestroy");
		super.onDestroy();
		instance = null;
	}

	@Override
	public void onMeasureStateChange(int newState) {
		QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
		// State changes reported while not connected are not passed on.
		if (!mConnected)
			return;
		if (mPresenter != null) {
			mPresenter.onMeasureStateChange(newState);
		}
	}


	@Override
	public void onGetRealTimeWeight(double weight, double leftWeight) {
		if (mPresenter != null) {
			mPresenter.onGetRealTimeWeight(weight, leftWeight);
		}
	}

	@Override
	public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
		if (mPresenter != null) {
			// When delayed screen-off is set, the scale is told its delay time before each
			// measurement is handed on; the presenter also gets the scale's isSupportWSPEight
			// flag.
			if (null != mScale && mScale.isDelayScreenOff()) {
				wspSendManager.notifyScaleDelayDisconnectTime();
			}
			mPresenter.onGetData(scaleMeasuredBean, mScale.isSupportWSPEight());
		}
	}

	@Override
	public void onGetStoreData(List<ScaleMeasuredBean> scaleStoreData) {
		if (mPresenter != null) {
			// Also called by onDeviceDisconnected with a copy of the records the scale stored
			// offline.
			mPresenter.onGetStoreData(scaleStoreData, mScale.isSupportWSPEight());
		}
	}

	public void playVoiceBroadcast(int functionType){
		wspSendManager.playVoiceBroadcast(functionType);
	}

	public void setUserVoiceBroadcast(VoiceBroadcastConfig voiceBroadcastConfig){
		wspSendManager.setUserVoiceBroadcast(voiceBroadcastConfig);
	}

	/**
	 * 获取用户注册结果
	 */
	@Override
	public void getUserRegisterResult(UserRegisterResult userRegisterResult) {
		if (mPresenter != null) {
			mPresenter.onGetUserRegisterResult(userRegisterResult);
		}
	}

	@Override
	public void getUserDeleteResult(UserDeleteResult userDeleteResult) {
		if (mPresenter != null) {
			mPresenter.onGetUserDeleteResult(userDeleteResult);
		}
	}

	@Override
	public void getUserVisitResult(UserVisitResult userVisitResult) {
		if (mPresenter != null) {
			mPresenter.onGetUserVisitResult(userVisitResult);
		}
	}

	/**
	 * 读取最新脂肪数据
	 */
	@Override
	public void readBodyData() {
		// Requests body data; if user info sync was requested, it then reports the result stored
		// by syncUserInfoComplete with the user's id and index.
		wspSendManager.readBody();
		if (mUser.isNeedSyncUserInfo()) { // 曾经设置过同步用户信息，则返回同步结果
			if (null != mPresenter) {
				mPresenter.syncUserInfoComplete(mUser.getUserId(), mUser.getUserIndex(), syncUserInfoResult);
			}
		}
	}

	/**
	 * 读取最新体重数据
	 */
	@Override
	public void readWeightData() {
		wspSendManager.readWeight();
	}

	/**
	 * 写wifi相关数据
	 */
	@Override
	public void onWriteWIFIData(byte[] receiveCmd) {
		wspSendManager.sendWIFIData(receiveCmd);
	}

	/**
	 * 访问用户
	 */
	@Override
	public void visitUser() {
		// Reruns the whole readyData flow, including queued deletions and unit setup.
		readyData();
	}

	@Override
	public void writeWeightUnit(int bleUnit) {
		wspSendManager.writeWeightUnit(bleUnit);
	}

	@Override
	public void getWIFIConnectStatus(boolean connectStatus) {
		if (mPresenter != null) {
			mPresenter.onGetWIFIConnectStatus(connectStatus);
		}
	}

	@Override
	public void getUserDefinedDeleteResult(UserDefinedDeleteResult delResult) {
		if (mPresenter != null) {
			mPresenter.onGetUserDefinedDeleteResult(delResult);
		}
		// Completes the new-user path started in readyData: registration follows the deletion, but
		// only on scales without bow support and only for a user with a key and no index yet.
		if (null != mScale && !mScale.isSupportBow()) {
			if (mUser.getUserIndex() == -1 && mUser.getUserKey() != -1) { // 新用户，进行注册
				wspSendManager.registerUser(mUser.getUserKey());
			}
		}
	}

	@Override
	public void getStableWeightData(double weight) {
		// Stable weight is passed on only in visitor mode; for other users it is ignored here.
		if (mUser.isVisitorMode()) { // 访客模式直接返回稳定体重
			if (mPresenter != null) {
				mPresenter.onGetStableWeight(weight);
			}
		}
	}

	@Override
	public void getWifiException(int code) {
		// WiFi error codes are reported through CheckException with this service's context.
		CheckException.sendCheckException(mContext, code);
	}

	@Override
	public void getScaleLocationResult(boolean isSuccess) {
		if (mPresenter != null) {
			mPresenter.getScaleLocationResult(isSuccess);
		}
	}

	@Override
	public void getSNString(String snString) {
		if (mPresenter != null) {
			mPresenter.getSNResult(snString);
		}
	}

	@Override
	public void onGetRealTimeWeight(double weight, boolean isPregnantWoman, double leftWeight) {
		if (mPresenter != null) {
			mPresenter.onGetRealTimeWeight(weight, isPregnantWoman, leftWeight);
		}
	}

	@Override
	public void onFetchWifiInfo(WSPWiFIInfo wspWiFIInfo) {
		if (mPresenter != null) {
			mPresenter.onFetchWifiInfo(wspWiFIInfo);
		}
	}

	@Override
	public void writeWifiReply(byte packInfo) {
		wspSendManager.writeWifiReply(packInfo);
	}

	@Override
	public void writeWifiScanOver() {
		wspSendManager.writeWifiScanOver();
	}

	/**
	 * Starts a WiFi scan on demand and logs the connection state first; onDeviceReady sends the
	 * same command for scales set to scan.
	 */
	public void searchWifi() {
		QNLogUtils.logAndWrite("发送扫描wifi命令时秤端的连接状态: " + mConnected);
		wspSendManager.startWifiScan();
	}
}
