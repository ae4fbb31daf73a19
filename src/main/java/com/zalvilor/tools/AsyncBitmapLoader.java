/*
 * Supplies bitmaps for image views from a local file cache, starting a download through
 * ImageAction when the file is absent, and reports each result to an ImageCallBack through a
 * Handler. downloadImage takes one of three paths: a cached file is reported as an immediate
 * success, a non-WiFi network with the WiFi-only preference set is reported as an error, and
 * otherwise a download task is started and kept in taskList so cancelTask can stop every pending
 * one. On success the handler decodes the cached file, bounded by the view's measured size.
 */
package com.zalvilor.tools;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.zalvilor.action.ImageAction;
import com.zalvilor.mystock.StockApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncBitmapLoader {
	private FileUtils fileUtils;
	private List<Task> taskList = new ArrayList<Task>();
	public AsyncBitmapLoader() {
		fileUtils = FileUtils.getInstance();
	}

	/**
	 * 下载网络图片
	 */
	public void downloadImage(final String url, final ImageView imageView,
			final ImageCallBack listener) {
		// new Handler() binds to the calling thread's Looper, so downloadImage must be called on a
		// thread that has one; any state other than Task.SUCCESS yields a null bitmap for the
		// listener.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				String msgstring = bundle.getString("STATE");
				Bitmap bitmap = null;
				if (Task.SUCCESS.equals(msgstring)) {
					int maxWidth = Constant.screentWidth;
					int maxHeight = Constant.screentHeight;
					if (imageView != null) {
						// Before layout these measured sizes are 0, and they are passed on
						// unchanged.
						maxWidth = imageView.getMeasuredWidth();
						maxHeight = imageView.getMeasuredHeight();
					}
					bitmap = getBitMapFromLocalCache(url, maxWidth, maxHeight);
				}

				if (listener != null) {
					listener.imageLoad(url, imageView, bitmap);

				}

			}
		};
		String subUrl = url.replaceAll("[^\\w]", "");
		if(FileUtils.getInstance().getFileSize(subUrl) > 0){
			Bundle bundle = new Bundle();
			bundle.putString("STATE", Task.SUCCESS);
			// A cache hit goes through the same handler as a finished download rather than calling
			// the listener directly.
			MessageTools.getInstance().sendMessage(handler, bundle, TaskInterface.TASK_LOADIMAGE);
		}else if(imageView != null && Constant.networkState != Constant.NETWORK_TYPE.WIFI
				&& ((StockApplication) imageView.getContext().getApplicationContext())
						.getDataFromPref(Constant.PREF_LOADIMAGEONWIFI, false)){
			// 设置了仅在WiFi下加载图片：不下载，回调得到空图片
			Bundle bundle = new Bundle();
			bundle.putString("STATE", Task.ERROR);
			MessageTools.getInstance().sendMessage(handler, bundle, TaskInterface.TASK_LOADIMAGE);
		}else{
			Map<String, Object> pagram = new HashMap<String, Object>();
			pagram.put("URL", url);
			ImageAction downLoadTask = new ImageAction(TaskInterface.TASK_LOADIMAGE, handler);
			// taskList grows with each download and is emptied only by cancelTask.
			taskList.add(downLoadTask);
			downLoadTask.execute(pagram);
		}

	}
	

	/**
	 * 从本地缓存文件中取出图片
	 */
	public Bitmap getBitMapFromLocalCache(String url, int maxWidth,
			int maxHeight) {
		Bitmap bitmap = null;
		String subUrl = url.replaceAll("[^\\w]", "");
		// Returns null when the file is missing or has zero size.
		if (fileUtils.isFileExists(subUrl) && fileUtils.getFileSize(subUrl) != 0) {
			bitmap = fileUtils.readBitmapAutoSize(subUrl, maxWidth,
					maxHeight, Constant.densityDpi);
		}
		return bitmap;
	}

	public interface ImageCallBack {
		public void imageLoad(String url, ImageView imageView, Bitmap bitmap);

	}

	public void cancelTask() {
		for (Task task : taskList) {
			if (!task.isCancelled()) {
				task.cancel(true);
			}
		}
		// Clearing after the cancel loop makes a second call do nothing.
		taskList.clear();
	}

	/**
	 * A cancelled download never calls back, so its LOADING entry goes back to START for the next
	 * showImage to request it again.
	 */
	public static void restartCancelled(Map<String, Constant.LoadState> loadStates) {
		for (Map.Entry<String, Constant.LoadState> entry : loadStates.entrySet()) {
			if (entry.getValue() == Constant.LoadState.LOADING) {
				entry.setValue(Constant.LoadState.START);
			}
		}
	}
}
