/*
 * Runs one MQTT operation on a background thread and reports the result to a Handler; the task ID
 * given at construction chooses connect, subscribe or unsubscribe. doInBackground takes a Paho
 * async client, connect options and topics from the single parameter map and calls the matching
 * helper. It packs a STATE, plus the topics for subscribe and unsubscribe, into a Bundle.
 * onPostExecute wraps that Bundle in a Message whose what is the task ID. A successful connect
 * that also carries topics first unsubscribes them, and sends that result as a separate
 * TASK_MQTTUNSUBSCRIBE message.
 */
package com.zalvilor.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.litesuits.android.async.AsyncTask;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MQTTTask extends
		AsyncTask<Map<String, Object>, Bundle, Bundle> {

	public static enum STATE {
		SUCCESS, ERROR, DISCONNECT
	}

	/**
	 * Task IDs pick the branch in doInBackground and are reused as Message.what, so the receiving
	 * Handler tells results apart by them.
	 */
	public static final int TASK_MQTTCONNECT = 0x04;
	public static final int TASK_MQTTSUBSCRIBE = 0x05;
	public static final int TASK_MQTTUNSUBSCRIBE = 0x06;

	/**
	 * Keys into the parameter map. The client value is cast to MqttAsyncClient and the options to
	 * MqttConnectOptions. The topic value is cast to Object[], and each element becomes a topic
	 * string through toString.
	 */
	public static String PARAM_MQTTCLIENT = "PARAM_MQTTCLIENT";
	public static String PARAM_MQTTTOPIC = "PARAM_MQTTTOPIC";
	public static String PARAM_MQTTCONNECTOPTION = "PARAM_MQTTCONNECTOPTION";
	/**
	 * Keys of the result Bundle: STATE holds a STATE enum stored as Serializable, and TOPICS holds
	 * the String[] that was acted on.
	 */
	public static String BUNDLE_KEY_STATE = "STATE";
	public static String BUNDLE_KEY_TOPICS = "TOPICS";

	private String TAG = "MQTTTask";

	private Handler handler;
	private int taskID;


	public MQTTTask(int taskID, Handler handler) {
		super();
		this.handler = handler;
		this.taskID = taskID;
	}

	/**
	 * Only params[0] is read. A null varargs array yields a bundle holding only ERROR. An unknown
	 * task ID also ends in ERROR, with no client call made.
	 */
	@Override
	protected Bundle doInBackground(Map<String, Object>... params) {

		STATE state = STATE.ERROR;

		Bundle bundle;

		if (params == null) {
			bundle = new Bundle();
			bundle.putSerializable(BUNDLE_KEY_STATE, state);
		} else {
			Map<String, Object> param = params[0];
			MqttAsyncClient mqttClient = (MqttAsyncClient) param.get(PARAM_MQTTCLIENT);
			String[] topics;
			bundle = new Bundle();
			switch (taskID) {
			case TASK_MQTTCONNECT:
				MqttConnectOptions conOpt = (MqttConnectOptions) param.get(PARAM_MQTTCONNECTOPTION);
				state = mqttConnect(mqttClient,conOpt);

				// Topics on a connect request are unsubscribed right after connecting. That result
				// is sent at once from this background thread through MessageTools, so it is
				// queued on the handler before the connect result that onPostExecute sends later.
				if(state == STATE.SUCCESS && param.get(PARAM_MQTTTOPIC) != null) {
					topics = getTopicsByParam(param);
					STATE unsubscribeState = unsubscribeTopics(mqttClient,topics);
					Log.e(TAG, "unsubscribe state:"+unsubscribeState);
					Bundle unsubscribeBundle = new Bundle();
					unsubscribeBundle.putSerializable(BUNDLE_KEY_STATE, unsubscribeState);
					unsubscribeBundle.putStringArray(BUNDLE_KEY_TOPICS, topics);

					MessageTools.getInstance().sendMessage(handler, unsubscribeBundle, TASK_MQTTUNSUBSCRIBE);
				}
				Log.e(TAG, "state:"+state);
				break;
			case TASK_MQTTSUBSCRIBE:
			case TASK_MQTTUNSUBSCRIBE:

				// Both branches need a non-null, connected client; otherwise the state is
				// DISCONNECT and the bundle carries no topics.
				if (mqttClient != null && mqttClient.isConnected()) {
					topics = null;
					int[] qos = null;
					if(params[0].get(PARAM_MQTTTOPIC) != null){
						Object[] objectArray = (Object[]) params[0].get(PARAM_MQTTTOPIC);
						topics = new String [objectArray.length];
						qos = new int[objectArray.length];
						for(int i = 0 ; i < objectArray.length ; i++){
							topics[i] = objectArray[i].toString();
							Log.e(TAG, "type:"+taskID+"  topics:"+topics[i]);
							// Every topic is requested at QoS 2, so three topics give qos {2,2,2};
							// only subscribe uses this array.
							qos[i] = 2;
						}
					}
					bundle.putStringArray(BUNDLE_KEY_TOPICS, topics);

					if (taskID == TASK_MQTTSUBSCRIBE) {
						state = subscribeTopics(mqttClient,topics,qos);
					} else if (taskID == TASK_MQTTUNSUBSCRIBE){
						state = unsubscribeTopics(mqttClient,topics);
					}
				} else {
					state = STATE.DISCONNECT;
					Log.e(TAG, "MQTTCLIENT is null:"+(mqttClient == null));
					if(mqttClient != null){
						Log.e(TAG, "MQTTCLIENT is connected:"+mqttClient.isConnected());
					}
				}
				break;
			default:
				break;
			}
			bundle.putSerializable(BUNDLE_KEY_STATE, state);
		}

		return bundle;
	}
	
	private String[] getTopicsByParam(Map<String, Object> param){
		String[] topics = null;
		if(param != null && param.get(PARAM_MQTTTOPIC) != null){
			Object[] objectArray = (Object[]) param.get(PARAM_MQTTTOPIC);
			topics = new String [objectArray.length];
			for(int i = 0 ; i < objectArray.length ; i++){
				topics[i] = objectArray[i].toString();
				Log.e(TAG, "type:"+taskID+"topics:"+topics[i]);
			}
		}
		return topics;
	}
	
	/**
	 * Returns ERROR without trying when Constant.networkState is NONE. The async connect returns
	 * before the connection finishes, so the method waits one second and then reads isConnected. A
	 * connection still pending at that moment is reported as ERROR.
	 */
	private STATE mqttConnect(MqttAsyncClient mqttClient,MqttConnectOptions conOpt){
		STATE state;
		if (Constant.networkState == Constant.NETWORK_TYPE.NONE) {
			state = STATE.ERROR;
		} else {
			try {
				mqttClient.connect(conOpt);
			} catch (MqttException e) {
				Log.e(TAG, "MQTT Connect failed!"+e.getMessage());
				return STATE.ERROR;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.e(TAG, "Thread sleep error:"+e.getMessage());
			}
			Log.d(TAG, "MQTT is connected:"+mqttClient.isConnected());
			state = mqttClient.isConnected() ? STATE.SUCCESS : STATE.ERROR;
		}
		return state;
	}

	/**
	 * Null or empty topics or qos give ERROR without calling the client. SUCCESS only means
	 * subscribe did not throw, because the returned token is not waited on.
	 */
	private STATE subscribeTopics(MqttAsyncClient mqttClient, String[] topics,
			int[] qos) {
		STATE state;
		if (topics != null && topics.length != 0 && qos !=null && qos.length != 0) {
			try {
				mqttClient.subscribe(topics, qos);
			} catch (MqttException e) {
				return STATE.ERROR;
			}
			state = STATE.SUCCESS;
		} else{
			state = STATE.ERROR;
		}
		return state;
	}
	
	/**
	 * Unlike subscribeTopics, this also returns ERROR when Constant.networkState is NONE.
	 */
	private STATE unsubscribeTopics(MqttAsyncClient mqttClient, String[] topics) {
		STATE state;
		if (topics != null && topics.length != 0 && Constant.networkState != Constant.NETWORK_TYPE.NONE) {
			try {
				mqttClient.unsubscribe(topics);
			} catch (MqttException e) {
				return STATE.ERROR;
			}
			state = STATE.SUCCESS;
		}else{
			state = STATE.ERROR;
		}
		return state;
	}

	/**
	 * Receives the bundle returned by doInBackground; with a null handler the result is only
	 * logged and dropped.
	 */
	@Override
	protected void onPostExecute(Bundle bundle) {

		if (handler == null) {
			Log.e(TAG, "handler is null,message send error");
			return;
		}
		Message msg = new Message();
		msg.setData(bundle);
		msg.what = taskID;
		handler.sendMessage(msg);
	}

}
