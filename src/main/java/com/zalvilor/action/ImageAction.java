/*
 * Loads a picture from a local file path or over HTTP and saves it as a bitmap, or uploads a local
 * picture as a base64 form field. httpExcute picks the work by taskID and returns a string.
 * result2Bundle then turns that string into a Bundle: the load state, or an upload state and
 * message. Both paths read whole streams into bytes through toByteArray. taskParam must hold the
 * URL or FILESRC entry before httpExcute runs.
 */
package com.zalvilor.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.FileUtils;
import com.zalvilor.tools.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: ImageAction
 * @Description: 获取网络图片、上传图片相关的task实现
 */

public class ImageAction extends Task {
	private String TAG = "ImageAction";

	public static final String UPLOADSUCCESS = "2";

	public static final String PAGRAM_HANDLER =  "HANDLER";
	public static final String PAGRAM_NOTIFICATIONID = "NOTIFICATIONID";

	public static final String BUNDLE_KEY_NOTIFICATIONID = "NOTIFICATIONID";

	public static final String BUNDLE_KEY_UPLOADIMAGESRC = "UPLOADIMAGESRC";
	public static final String BUNDLE_KEY_MSG = "MSG";
	public static final String BUNDLE_KEY_STATE = "STATE";
	public static final String PAGRAM_FILESRC = "FILESRC";
	public static final String PAGRAM_URL = "URL";
	public static final String BUNDLE_KEY_DENSITYDPI = "DENSITYDPI";
	public static final String BUNDLE_KEY_BITMAPWIDTH = "BITMAPWIDTH";
	public static final String BUNDLE_KEY_BITMAPHEIGHT = "BITMAPHEIGHT";

	public static final String PAGRAM_DENSiTYDPI = "DENSITYDPI";
	public static final String PAGRAM_BITMAPWIDTH = "BITMAPWIDTH";
	public static final String PAGRAM_BITMAPHEIGHT = "BITMAPHEIGHT";
	
	public ImageAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	/**
	 * Returns SUCCESS only when the bytes decode into a bitmap and FileUtils saves it. An empty
	 * string, a non-200 response, an I/O failure, undecodable bytes or a failed save all leave
	 * ERROR.
	 */
	public String getBitmapByUrl(String uriString){
		String result = ERROR;
		if (TextUtils.isEmpty(uriString)) {
			//do nothing
		}else{
			URL mImageUrl;
			InputStream input = null;
			HttpURLConnection con = null;		
			try {
				// A path naming an existing file is read directly. Anything else is parsed as a
				// URL, and a malformed one throws MalformedURLException, an IOException, so it
				// ends as ERROR.
				if (new File(uriString).isFile()) {
					// a picture on the phone, as picked for an upload
					input = new FileInputStream(uriString);
				} else {
					mImageUrl = new URL(uriString);
					con = (HttpURLConnection) mImageUrl.openConnection();
					con.setConnectTimeout(10*1000);
					con.setReadTimeout(10*1000);
					con.setUseCaches(false);
					// On any other status, input stays null and the result stays ERROR, but the
					// connection is still disconnected in finally.
					if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
						input = con.getInputStream();
					}
				}
				if(input != null){
					byte[] byteArr = toByteArray(input);
					//对于解析的数据再次进行解析。主要是进行相关的图片进行处理
					if (byteArr != null) {
						// Decode options come from FileUtils, based on the raw bytes and
						// Constant.densityDpi.
						BitmapFactory.Options bt = FileUtils.getInstance().setBitmapOption(byteArr, Constant.densityDpi);
						Bitmap mr = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length, bt);
						if (mr != null) {
							uriString = uriString.replaceAll("[^\\w]", ""); 
							try {
								FileUtils.getInstance().saveBitmap(uriString, mr);
								result = SUCCESS;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (IOException e1) {
				// 网络或读取失败时返回 ERROR
			}finally{				
				// Runs whether reading succeeded or failed, so the stream and the connection are
				// released on every path.
				if (input != null) {
					try {
						input.close();
						input = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (con != null) {
					con.disconnect();
				}
			}		
		}
		return result;
	}


	/**
	 * Copies in 4096-byte chunks until read returns -1. It does not close the stream; callers
	 * close it.
	 */
	private byte[] toByteArray(InputStream input) throws IOException{
		ByteArrayOutputStream output = new ByteArrayOutputStream();  
		byte[] buffer = new byte[4096];  
		int n = 0;  
		while (-1 != (n = input.read(buffer)))  
		{  
			output.write(buffer, 0, n);  
		}  
		return output.toByteArray();
	} 
	
	@Override
	public String httpExcute(){
		String result = null;
		switch (taskID) {
			case TASK_LOADIMAGE:
				// A missing URL entry becomes the string "null", which fails as a URL and yields
				// ERROR.
				String uriString = String.valueOf(taskParam.get(PAGRAM_URL));
				result = getBitmapByUrl(uriString);
				break;
			case TASK_UPLOADBITMAP:
				// the picture goes up base64-encoded in the form
				try {
					// The inner finally closes the file even when reading or encoding throws.
					// NO_WRAP keeps the base64 text on one line.
					InputStream file = new FileInputStream(String.valueOf(taskParam.get(PAGRAM_FILESRC)));
					Map<String, String> param = new HashMap<String, String>();
					try {
						param.put("image", Base64.encodeToString(toByteArray(file), Base64.NO_WRAP));
					} finally {
						file.close();
					}
					// The host is joined with the Constant.uploadImage path. On an IOException,
					// result stays null, which result2Bundle reports as failure state "1".
					result = HttpService.getInstance().doPost("http://www.app.example" + Constant.uploadImage, param);
				} catch (IOException e) {
					// no result: the upload failed
				}
				break;
			default:
				break;
		}
		return result;
	}

	@Override
	public Bundle result2Bundle(String result) {
		Bundle pargram = null;
		switch (taskID) {
			case TASK_LOADIMAGE:
				pargram = new Bundle();
				pargram.putString(BUNDLE_KEY_STATE, result);
				break;
			case TASK_UPLOADBITMAP:
				String uploadState = "1";
				String uploadMsg = "上传头像失败";
				
				if (!TextUtils.isEmpty(result)) {
					Map<String ,String> jsonMap = new HashMap<String ,String>();
					Gson gson = new Gson();
					try {
						// The reply must be a flat JSON object of strings. A parse failure falls
						// back to the defaults, and a missing "msg" puts null into the bundle.
						jsonMap = gson.fromJson(result, new TypeToken<HashMap<String, String>>(){}.getType());
					} catch (JsonParseException e) {
						jsonMap = null;
					}
					if (jsonMap != null && jsonMap.get("state") != null) {
						uploadState = jsonMap.get("state");
						uploadMsg = jsonMap.get("msg");
					}
				}
				
				pargram = new Bundle();
				pargram.putString(BUNDLE_KEY_STATE, uploadState);
				pargram.putString(BUNDLE_KEY_MSG, uploadMsg);
				
				break;
		}
		return pargram;
	}
}
