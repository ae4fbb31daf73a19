/*
 * Process-wide registry of BaseActivity instances, newest first. addActivity inserts at index 0,
 * so getTopActivity returns the most recently added activity. The clear methods walk from the
 * oldest entry to the newest.
 */
package com.zalvilor.mystock;

import com.zalvilor.component.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {

	private List<BaseActivity> activityList = new ArrayList<BaseActivity>();

	private static ActivityManager instance = null;

	/**
	 * Created lazily on the first call; after onDestory clears instance, the next call builds a
	 * fresh manager with an empty list.
	 */
	public static ActivityManager getInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	/**
	 * 添加到最顶层
	 * 
	 * @param activity
	 */
	public void addActivity(BaseActivity activity) {
		activityList.add(0, activity);
	}

	/**
	 * 移除Activity
	 * 
	 * @param activity
	 */
	public void removeActivity(BaseActivity activity) {
		activityList.remove(activity);
	}

	public void clearAllActivity() {
		for (int i = activityList.size() - 1; i >= 0; i--) {
			BaseActivity activity = activityList.get(i);
			activity.finish();
		}
		activityList.clear();
	}

	public BaseActivity getTopActivity() {
		return activityList.isEmpty() ? null : activityList.get(0);
	}

	/**
	 * 关闭所有非Tag标记的页面
	 * 
	 * @param tag
	 */
	public void clearActivityExTag(String tag) {
		// Unlike clearAllActivity, this loop does not remove entries, and each registered
		// activity's getTag() must be non-null for equals to run.
		for (int i = activityList.size() - 1; i >= 0; i--) {
			BaseActivity activity = activityList.get(i);
			if (!activity.getTag().equals(tag)) {
				activity.finish();
			}
		}
	}

	public List<BaseActivity> getActivityList() {
		return activityList;
	}

	public void onDestory() {
		clearAllActivity();
		// The list is dropped as well, so only a new instance from getInstance can be used after
		// this call.
		activityList = null;
		instance = null;
	}
}
