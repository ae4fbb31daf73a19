/*
 * Keeps one MQTT client to the push broker and drives it from the main-thread handler. connect()
 * builds a client and passes the connection to an MQTTTask, whose result comes back to the
 * handler. On success the handler subscribes the user's private topic and asks SystemAction for
 * the topic list. The list's answer unsubscribes dropped topics, subscribes the current ones and
 * arms a timer that fetches the list again. Failed connects and lost connections post the
 * reconnect runnable, and broker callbacks are passed on to the handler, so the state fields are
 * changed on the main thread.
 */
package com.zalvilor.tools;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.action.SystemAction;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.mystock.ActivityManager;
import com.zalvilor.mystock.MainActivity;
import com.zalvilor.mystock.StockApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Keeps the MQTT connection to the push broker, also after the screens are closed when the user
 * chose to receive messages after exit. It subscribes to "user/<uid>" for the logged-in user's
 * private messages and to the topics that SystemAction's task 68 lists for the subscribed topics.
 * A payload is a UTF-8 JSON object: {"type":"msg","sUid","sNick","sUserPicSrc","content","time",
 * "isCompany"} for a private message, {"type":"chance","uuid","content"} for a new post in a
 * subscribed topic, {"type":"version"} for a new version of the app. Each one raises a notification,
 * and the first two the broadcast the screens listen for.
 */
public class PushService extends Service implements MqttCallback {

	// 推送话题列表的有效时长，过期后重新获取并订阅；由版本检查的topicTimeOut设置
	public static long TOPIC_TIME_OUT = 30 * 60 * 1000L;
	/**
	 * Delay before a new connect() after a client that could not be created, a failed connect or a
	 * lost connection.
	 */
	private static final long RECONNECT_TIME = 30 * 1000L;

	private String TAG = "PushService";

	private StockApplication application;
	private NotificationTools notificationTools;
	private MqttAsyncClient mqttClient;
	private long subscribeUid;// 当前连接订阅私信的用户
	private List<String> topicList;// 已订阅的话题

	public static void actionStart(Context ctx) {
		ctx.startService(new Intent(ctx, PushService.class));
	}

	public static void actionStop(Context ctx) {
		ctx.stopService(new Intent(ctx, PushService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = (StockApplication) getApplication();
		notificationTools = new NotificationTools(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROCASTACTION_CLEARMESSAGENOTIFICATION");
		filter.addAction(MainActivity.BROCASTACTION_REFRESHCHANCE);
		registerReceiver(receiver, filter);
	}

	/**
	 * START_STICKY lets the system create the service again after killing it, and that start runs
	 * connect() because mqttClient is null.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Already connected for this user: only a login or a new topic version (both reset the
		// prefs) or an old list makes it fetch the topics again.
		if (mqttClient != null && mqttClient.isConnected() && subscribeUid == StockApplication.uid) {
			// The check runs only while a client is connected for the same uid. Any other case,
			// such as a new login or a logout, builds a new connection.
			long subscribeTime = application.getDataFromPref("PREF_SUBSCRIB_TIME", 0L);
			if (application.getDataFromPref("PREF_SUBSCRIBE_ALL_TOPIC", false)
					|| TimeUtils.getInstance().getServerCurrentTime() - subscribeTime >= TOPIC_TIME_OUT) {
				updateTopics();
			}
		} else {
			connect();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
		closeClient();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The order matters: the old client is closed and any pending retry is removed, so two
	 * connects never run side by side. topicList is reset because the clean session starts with no
	 * subscriptions, and the next list must not unsubscribe topics from the closed session.
	 */
	private void connect() {
		closeClient();
		handler.removeCallbacks(reconnect);
		subscribeUid = StockApplication.uid;
		topicList = null;
		Map<String, Object> param = new HashMap<String, Object>();
		try {
			mqttClient = new MqttAsyncClient("tcp://" + Constant.MQTT_HOST + ":" + Constant.MQTT_PORT,
					MqttAsyncClient.generateClientId(), new MemoryPersistence());
			mqttClient.setCallback(this);
		} catch (Exception e) {
			// The retry is a posted Runnable, so it runs although mqttClient stays null and the
			// handler's null check skips task results.
			Log.e(TAG, "create mqtt client error:" + e.getMessage());
			handler.postDelayed(reconnect, RECONNECT_TIME);
			return;
		}
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(true);
		param.put(MQTTTask.PARAM_MQTTCLIENT, mqttClient);
		param.put(MQTTTask.PARAM_MQTTCONNECTOPTION, options);
		new MQTTTask(MQTTTask.TASK_MQTTCONNECT, handler).execute(param);
	}

	/**
	 * mqttClient is cleared and the callback detached at once, so the old client's late messages
	 * or connectionLost no longer reach this service. Disconnecting and closing run on a separate
	 * thread so they do not block the main thread.
	 */
	private void closeClient() {
		if (mqttClient != null) {
			final MqttAsyncClient client = mqttClient;
			mqttClient = null;
			client.setCallback(null);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						client.disconnectForcibly();
					} catch (Exception e) {
						Log.e(TAG, "disconnect error:" + e.getMessage());
					}
					try {
						client.close();
					} catch (Exception e) {
						Log.e(TAG, "close error:" + e.getMessage());
					}
				}
			}).start();
		}
	}

	private void updateTopics() {
		new SystemAction(TaskInterface.TASK_GETPUSHTOPICLIST, handler).execute(new HashMap<String, Object>());
	}

	/**
	 * Uses whatever client is current when called. Results come back to the handler under taskID.
	 */
	private void runMQTTTask(int taskID, Object[] topics) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(MQTTTask.PARAM_MQTTCLIENT, mqttClient);
		param.put(MQTTTask.PARAM_MQTTTOPIC, topics);
		new MQTTTask(taskID, handler).execute(param);
	}

	private Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			connect();
		}
	};

	private Runnable topicTimeOut = new Runnable() {
		@Override
		public void run() {
			updateTopics();
		}
	};

	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// 服务停止后到达的结果不再处理
			if (mqttClient == null) {
				return;
			}
			switch (msg.what) {
			case MQTTTask.TASK_MQTTCONNECT:
				if (bundle.getSerializable(MQTTTask.BUNDLE_KEY_STATE) == MQTTTask.STATE.SUCCESS) {
					// A uid of 0 or less subscribes no private topic, but the topic list is still
					// fetched.
					if (subscribeUid > 0) {
						runMQTTTask(MQTTTask.TASK_MQTTSUBSCRIBE, new Object[] { "user/" + subscribeUid });
					}
					updateTopics();
				} else {
					postDelayed(reconnect, RECONNECT_TIME);
				}
				break;
			case TaskInterface.TASK_GETPUSHTOPICLIST:
				// Only state 2 applies the list. Any other state keeps the current subscriptions
				// but still reschedules the refresh below.
				if (bundle.getInt(SystemAction.BUNDLE_KEY_STATE) == 2) {
					List<String> newList = (List<String>) bundle.getSerializable(SystemAction.BUNDLE_KEY_DATA);
					// 不再关注的话题取消订阅
					if (topicList != null) {
						// Example: old list [a, b] and new list [b, c] unsubscribe [a], then
						// subscribe [b, c], so b is subscribed again.
						List<String> removed = new ArrayList<String>(topicList);
						removed.removeAll(newList);
						if (!removed.isEmpty()) {
							runMQTTTask(MQTTTask.TASK_MQTTUNSUBSCRIBE, removed.toArray());
						}
					}
					topicList = newList;
					if (!newList.isEmpty()) {
						runMQTTTask(MQTTTask.TASK_MQTTSUBSCRIBE, newList.toArray());
					}
					application.saveData2Pref("PREF_SUBSCRIB_TIME", TimeUtils.getInstance().getServerCurrentTime());
					application.saveData2Pref("PREF_SUBSCRIBE_ALL_TOPIC", false);
				}
				// The timer is removed before it is posted again, so only one refresh is ever
				// pending. A TOPIC_TIME_OUT of 0 or less turns the periodic refresh off.
				removeCallbacks(topicTimeOut);
				if (TOPIC_TIME_OUT > 0) {
					postDelayed(topicTimeOut, TOPIC_TIME_OUT);
				}
				break;
			default:
				break;
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MainActivity.BROCASTACTION_REFRESHCHANCE.equals(intent.getAction())) {
				// 订阅的话题变了
				if (mqttClient != null && mqttClient.isConnected()) {
					updateTopics();
				}
			} else {
				// Any other action is the clear-notification action registered in onCreate.
				notificationTools.clearMessageNotification();
			}
		}
	};

	private void onPush(String payload) {
		try {
			// A payload that is not JSON, or that lacks a field the type needs, ends in the catch
			// below. It then raises no notification and no broadcast. An unknown type is ignored.
			JsonObject push = new JsonParser().parse(payload).getAsJsonObject();
			String type = push.get("type").getAsString();
			if ("msg".equals(type)) {
				long sUid = push.get("sUid").getAsLong();
				// 正在和发送者聊天时不再提示，聊天页面收到广播后自行刷新
				BaseActivity top = ActivityManager.getInstance().getTopActivity();
				if (top == null || !String.valueOf(sUid).equals(top.getTag())) {
					notificationTools.MessageNotification(sUid, push.get("sNick").getAsString(),
							push.get("sUserPicSrc").getAsString(), push.get("content").getAsString(),
							push.get("time").getAsLong(), push.get("isCompany").getAsInt());
				}
				sendBroadcast(new Intent("NEWPERSONALMESSAGE"));
			} else if ("chance".equals(type)) {
				notificationTools.chanceNotification(push.get("content").getAsString(),
						push.get("uuid").getAsString());
				sendBroadcast(new Intent("NEWCHANCEACTION"));
			} else if ("version".equals(type)) {
				notificationTools.versionNotification();
			}
		} catch (Exception e) {
			Log.e(TAG, "push message error:" + e.getMessage());
		}
	}

	// 以下回调在MQTT线程执行
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// Decoded on the MQTT thread and handed to the handler, so onPush and the notifications
		// run on the main thread.
		final String payload = new String(message.getPayload(), "UTF-8");
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPush(payload);
			}
		});
	}

	@Override
	public void connectionLost(Throwable cause) {
		Log.e(TAG, "connection lost:" + (cause == null ? null : cause.getMessage()));
		// The reconnect goes through connect(), which throws this client away and builds a new one
		// rather than reusing it.
		handler.postDelayed(reconnect, RECONNECT_TIME);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
