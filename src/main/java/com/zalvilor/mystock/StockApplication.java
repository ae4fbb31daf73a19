/*
 * Holds process-wide state for the app: the logged-in user, the in-memory watchlist, and the
 * emotion tag table, plus typed SharedPreferences helpers. onCreate loads the watchlist and the
 * logged-in user from the LiteOrm database "yzxz.db", then fills the static Constant fields with
 * screen metrics, app version, SDK level and a storage directory. Every database method opens its
 * own connection and closes it before returning. The static token and uid mirror loginUser and are
 * updated whenever it is loaded, logged in, updated or logged out.
 */
package com.zalvilor.mystock;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.ChanceBean;
import com.zalvilor.bean.DataBaseBean;
import com.zalvilor.bean.Emotion;
import com.zalvilor.bean.KLineBean;
import com.zalvilor.bean.MessageBean;
import com.zalvilor.bean.StockBean;
import com.zalvilor.bean.TopicBean;
import com.zalvilor.bean.User;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.FileUtils;
import com.zalvilor.tools.TimeUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class StockApplication extends Application {
	private String TAG = "StockApplication";
	private User loginUser;
	/**
	 * Cached watchlist; setMyStock refills this same list instance, so a list handed out by
	 * getMyStock sees later replacements instead of going stale.
	 */
	private List<StockBean> myStock;
	private List<Emotion> emotionList;
	/**
	 * Static mirrors of the logged-in user's id and token; logout sets uid to -1, while
	 * checkLoginState treats 0 as missing.
	 */
	public static long uid;
	public static String token;
	
	@Override
	public void onCreate() {
		super.onCreate();
		//检查是否已经登陆了
		if (myStock == null) {
			getStockFromDB();
		}
		
		if (loginUser == null) {
			getLoginUser();
		}
		
		//获取屏幕信息
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Constant.screentWidth = dm.widthPixels;
		Constant.screentHeight = dm.heightPixels;
		Constant.densityDpi = getResources().getDisplayMetrics().densityDpi;
		// For example, a 1080-pixel-wide screen with an archetype width of 720 gives ratioWidth
		// 1.5; ratioScreen takes the smaller of the two ratios so scaled layouts fit in both
		// dimensions.
		Constant.ratioWidth = ((float) Constant.screentWidth) / Constant.archetypeWidth;
		Constant.ratioHeight = ((float) Constant.screentHeight) / Constant.archetypeHeight;
		Constant.ratioScreen = Math.min(Constant.ratioWidth, Constant.ratioHeight);
		
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			Constant.appVersion = packInfo.versionName;
			Constant.appName = String.valueOf(getResources().getString(R.string.app_name));
		} catch (Exception e) {
			Log.e("获取系统版本","失败");
		}
		
		// Build.VERSION.SDK is a string, so it is parsed into the integer API level.
		Constant.sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		
		//如果外部有SDcard存储卡，则优先使用SD卡存储数据，否则使用应用内部存储空间
		Constant.STORAGE_DIRECTORY = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 
				Environment.getExternalStorageDirectory().getPath() + "/igushuo" : getCacheDir().getPath() + "/igushuo";

		Log.e(TAG, " application oncreate");
	}
	
	/**
	 * Returns null, after logging, when LiteOrm.newInstance throws.
	 */
	private DataBase openDBConnect() {
		DataBase db = null;
		try {
			db = LiteOrm.newInstance(this, "yzxz.db");
		} catch (Exception e) {
			Log.e(TAG, "打开数据库失败");
		}
		return db;
	}
	
	/**
	 * Loads every StockBean row and copies it into myStock via setMyStock.
	 */
	private void getStockFromDB() {
		DataBase db = openDBConnect();
		List<StockBean> dbStock = db.queryAll(StockBean.class);
		setMyStock(dbStock);
		db.close();
	}
	
	
	/**
	 * Loads lazily: the user is taken only when exactly one row has _IsLogin true; with zero or
	 * several matches loginUser stays null and the static token and uid are left unchanged.
	 */
	public User getLoginUser() {
		if (loginUser == null) {
			DataBase db = openDBConnect();
			QueryBuilder userQb = new QueryBuilder(User.class)
			.where("_IsLogin=?", new Boolean[]{true});
			List<User> userList = db.query(userQb);
			if (userList.size() == 1) {
				
				loginUser = userList.get(0);
				token = loginUser.getToken();
				uid = loginUser.getUid();
			}
			db.close();
		}
		return loginUser;
	}
	
	/**
	 * Copies only the profile fields (picture, gender, region, description); uid and nick are
	 * untouched, and the token is replaced only when both the stored and the incoming token are
	 * non-empty, so an update carrying no token keeps the current one.
	 */
	public void updateUserInfo(User user) {
		if (user != null) {
			//如果用户没有登录。则尝试登录一次
			if (loginUser == null) {
				getLoginUser();
			}
			
			if (loginUser != null) {
				loginUser.setUserPicSrc(user.getUserPicSrc());
				loginUser.setGender(user.isGender());
				loginUser.setProv(user.getProv());
				loginUser.setCity(user.getCity());
				loginUser.setArea(user.getArea());
				loginUser.setDesc(user.getDesc());
				//已有登录Token时，用新的Token覆盖
				if (!TextUtils.isEmpty(loginUser.getToken()) && !TextUtils.isEmpty(user.getToken())) {
					loginUser.setToken(user.getToken());
					token = loginUser.getToken();
				}
				DataBase db = openDBConnect();
				db.save(loginUser);
				db.close();
			} 
		}
	}
	
	/**
	 * getLoginUser runs first so a user stored as logged in but not yet loaded is also marked
	 * logged out in the database; the static fields are reset even when no user is found.
	 */
	public void logout() {
		getLoginUser();
		if (loginUser != null) {
			loginUser.setLogin(false);
			loginUser.setToken(null);
			DataBase db = openDBConnect();
			db.save(loginUser);
			db.close();
			loginUser = null;
		}
		token = null;
		uid = -1;
	}
	
	/**
	 * Order matters: the previous account's tables and in-memory watchlist are cleared, and the
	 * old user is saved with login false, before the new user is saved, so getLoginUser later
	 * finds exactly one logged-in row.
	 */
	public void setLoginUser(long uid, String nick, String userPic, String token) {
		//先清除旧的数据
		if (loginUser == null) {
			getLoginUser();
		}
		clearUserData();
		if (myStock != null) {
			myStock.clear();
		}
		DataBase db = openDBConnect();
		if (loginUser != null) {
			loginUser.setLogin(false);
			db.save(loginUser);
			loginUser = null;
		}
		loginUser = new User();
		loginUser.setUid(uid);
		loginUser.setUserPicSrc(userPic);
		loginUser.setNick(nick);
		loginUser.setToken(token);
		loginUser.setLogin(true);
		loginUser.setLoginTime(TimeUtils.getInstance().getServerCurrentTime());
		db.save(loginUser);
		db.close();
		
		// The uid is also kept in preferences, and the subscribe-all-topics flag is switched on at
		// every login.
		saveData2Pref("UID", uid);
		//登录成功后立即设置为订阅状态
		saveData2Pref("PREF_SUBSCRIBE_ALL_TOPIC", true);
    	StockApplication.token = loginUser.getToken();
    	StockApplication.uid = loginUser.getUid();
	}
	
	private SharedPreferences getSharedPrePreferences() {
		SharedPreferences sp = this.getSharedPreferences(Constant.SharedPreferencesName, Context.MODE_PRIVATE);
		return sp;
	}
	
	/**
	 * commit writes synchronously, so the value is on disk when the method returns.
	 */
	public void saveData2Pref(String key, Boolean data) {
		SharedPreferences sp = getSharedPrePreferences();
		Editor editor = sp.edit();
		editor.putBoolean(key, data);
		editor.commit();
	}
	
	public void saveData2Pref(String key, long data) {
		SharedPreferences sp = getSharedPrePreferences();
		Editor editor = sp.edit();
		editor.putLong(key, data);
		editor.commit();
	}
	
	public void saveData2Pref(String key, String data) {
		SharedPreferences sp = getSharedPrePreferences();
		Editor editor = sp.edit();
		editor.putString(key, data);
		editor.commit();
	}
	
	
	public void saveData2Pref(String key, int data) {
		SharedPreferences sp = getSharedPrePreferences();
		Editor editor = sp.edit();
		editor.putInt(key, data);
		editor.commit();
	}
	
	/**
	 * Each getter returns the supplied default when the key has never been written.
	 */
	public boolean getDataFromPref(String key, boolean defaut) {
		SharedPreferences sp = getSharedPrePreferences();
		return sp.getBoolean(key, defaut);
	}
	
	public long getDataFromPref(String key, long defaut) {
		SharedPreferences sp = getSharedPrePreferences();
		return sp.getLong(key, defaut);
	}
	
	public String getDataFromPref(String key, String defaut) {
		SharedPreferences sp = getSharedPrePreferences();
		return sp.getString(key, defaut);
	}
	
	public int getDataFromPref(String key, int defaut) {
		SharedPreferences sp = getSharedPrePreferences();
		return sp.getInt(key, defaut);
	}
	


	public List<StockBean> getMyStock() {
		if (myStock == null) {
			getStockFromDB();
		}
		
		return myStock;
	}
	
	/**
	 * The argument must be non-null, because addAll is called on it.
	 */
	public void setMyStock(List<StockBean> myStock) {
		if (this.myStock != null) {
			this.myStock.clear();
		} else {
			this.myStock = new ArrayList<StockBean>();
		}
		
		this.myStock.addAll(myStock);
	}
	
	/**
	 * Replaces the whole StockBean table with the in-memory list: all rows are deleted first, then
	 * the current list is saved.
	 */
	public void saveMyStock() {
		DataBase db = openDBConnect();
		db.deleteAll(StockBean.class);
		db.save(myStock);
		db.close();
	}

	/**
	 * Only the first stock with a matching code is removed; the break is needed because continuing
	 * the for-each after a removal would throw ConcurrentModificationException.
	 */
	public void removeMyStock(String code) {
		if (TextUtils.isEmpty(code))
			return;
		if (myStock == null) {
			getStockFromDB();
		} 
		for (StockBean item : myStock) {
			if (code.equals(item.getCode())) {
				myStock.remove(item);
				break;
			}
		}
	}

	/**
	 * Saves at most the first maxCount entries; for example, 30 items with maxCount 20 saves
	 * indices 0 to 19.
	 */
	public <T extends DataBaseBean> void saveData2DB(List<T> data, int maxCount) {
		if (data != null && !data.isEmpty()) {
			List<T> saveList = new ArrayList<T>();
			for (int i=0;i<maxCount && i<data.size();i++) {
				saveList.add(data.get(i));
			}
			DataBase db = openDBConnect();
			db.save(saveList);
			db.close();
		}
	}
	
	/**
	 * An empty key deletes the whole table for clazz; otherwise only rows whose COL_KEY equals key
	 * are looked up through getDataFromDB and deleted.
	 */
	public <T extends DataBaseBean> void delDataOnDB(Class<T> clazz, String key) {
		DataBase db = openDBConnect();
		if (!TextUtils.isEmpty(key)) {
			List<T> cacheData = getDataFromDB(key, clazz);
			db.delete(cacheData);
		} else {
			db.deleteAll(clazz);
		}
		db.close();
	}
	
	/**
	 * An empty key returns an empty list without querying the database.
	 */
	public <T extends DataBaseBean> List<T> getDataFromDB(String key, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		if (TextUtils.isEmpty(key))
			return result;
		QueryBuilder qb = new QueryBuilder(clazz)
		.where("COL_KEY=?", new String[]{key});
		DataBase db = openDBConnect();
		result = (List<T>) db.query(qb);
		db.close();
		return result;
	}

	/**
	 * Returns false if any table deletion or file removal throws; the finally block closes the
	 * connection in both cases. Stock and topic tables are not touched.
	 */
	public boolean clearLocalCache() {
		DataBase db = openDBConnect();
		try {
			db.deleteAll(ArticleBean.class);
			db.deleteAll(MessageBean.class);
			db.deleteAll(KLineBean.class);
			db.deleteAll(ChanceBean.class);
			FileUtils.getInstance().deleteStorageFiles();
		} catch (Exception e) {
			return false;
		}  finally {
			db.close();
		}
		
		return true;
	}

	/**
	 * Ascending TIME order means the last element is the latest bar, which saveKLineData2DB relies
	 * on.
	 */
	public List<KLineBean> getKLineDataFromCache(String code, int type) {
		QueryBuilder qb = new QueryBuilder(KLineBean.class)
		.appendOrderAscBy("TIME")
		.where("CODE = ? AND TYPE = ?", new String[]{code, String.valueOf(type)});
		DataBase db = openDBConnect();
		List<KLineBean> data = db.query(qb);
		db.close();
		return data;
	}

	//清空指定代码和类型的本地K线缓存
	public void clearKLineCacheByType(String code, int type) {
		QueryBuilder qb = new QueryBuilder(KLineBean.class)
		.where("CODE =? AND TYPE =?", new String[]{code ,String.valueOf(type)});
		DataBase db = openDBConnect();
		List<KLineBean> cacheList = db.query(qb);
		if (!cacheList.isEmpty()) {
			db.delete(cacheList);
			cacheList.clear();
		}
		db.close();
	}
	
	/**
	 * When type is 0, the cache for code and fType is checked: a cache from a different day than
	 * the first incoming bar is deleted, and on the same day incoming bars not newer than the
	 * cached end are dropped. The caller's list is trimmed in place. Any other type saves data as
	 * given.
	 */
	public void saveKLineData2DB(String code, int type, int fType, List<KLineBean> data) {
		if (TextUtils.isEmpty(code) || data == null || data.isEmpty())
			return;
		
		if (type == 0) {
			List<KLineBean> cache = getKLineDataFromCache(code,fType);//获取本地缓存
			if (!cache.isEmpty()) {
				//缓存的最后一条数据的时间
				long endCacheTime = cache.get(cache.size()-1).getTime();
				//将要加入的数据的第一个数据的时间
				long firstDataTime = data.get(0).getTime();
				//不是同一天的数据则清除缓存
				if (!TimeUtils.getInstance().isSameDay(firstDataTime, endCacheTime)) {
					DataBase db = openDBConnect();
					db.delete(cache);
					cache.clear();
					db.close();
				} else {
					//去除要加入的数据的重复数据
					if (endCacheTime >= firstDataTime) {
						// i stays 0, so bars are removed from the front until the first bar newer
						// than endCacheTime; this assumes data is in ascending time order.
						// Example: cache ends at 10:30, incoming 10:25, 10:30, 10:31 leaves only
						// 10:31.
						for(int i=0;data.size()>0;) {
							KLineBean bean = data.get(i);
							if (bean.getTime() <= endCacheTime) {
								data.remove(i);
								continue;
							}
							break;
						}
					}
				}
			}
			if (!data.isEmpty()) {
				cache.addAll(data);
			}
		} 
		
		// Trimming may have emptied data, in which case nothing is written.
		if (!data.isEmpty()) {
			DataBase db = openDBConnect();
			db.save(data);
			db.close();
		}
	}
	
	//切换用户时需要清除的数据
	public void clearUserData() {
		// This removes only database rows; the in-memory myStock list is cleared separately by
		// setLoginUser.
		DataBase db = openDBConnect();
		db.deleteAll(StockBean.class);
		db.deleteAll(MessageBean.class);
		db.deleteAll(TopicBean.class);
		db.deleteAll(ArticleBean.class);
		// Resets the zone markers so the next account starts from an end time of 1 with no
		// new-article flag.
		saveData2Pref("ZONEENDTIME", 1L);
		saveData2Pref("NEWZONEARTICLE", false);
		db.close();
	}

	/**
	 * Loads the table on first use, then searches it linearly; returns null when no tag matches.
	 */
	public String getEmotionSrcByTag(String tag) {
		if (emotionList == null) {
			loadEmotionTagFromFile();
		}
		for (Emotion e : emotionList) {
			if (e.getTag().equals(tag))
				return e.getSrc();
		}
		return null;
	}
	
	/**
	 * Same lookup as getEmotionSrcByTag, but returns the drawable id, or -1 when no tag matches.
	 */
	public int getEmotionSrcIDByTag(String tag) {
		if (emotionList == null) {
			loadEmotionTagFromFile();
		}
		for (Emotion e : emotionList) {
			if (e.getTag().equals(tag))
				return e.getSrcID();
		}
		return -1;
	}

	/**
	 * Reads pairs from the raw XML resource: a key element starts an Emotion with its text as tag,
	 * and the following String element supplies the drawable name. getIdentifier turns that name
	 * into a resource id, and the Emotion is added to the list only when the String element
	 * arrives. On an exception the error is logged and entries already parsed are kept.
	 */
	public void loadEmotionTagFromFile() {
		XmlPullParser parser = Xml.newPullParser();
		Emotion emotion = null;
		if (emotionList == null) {
			emotionList = new ArrayList<Emotion>();
		}
        try { 
                InputStream in = this.getResources().openRawResource(R.raw.expression2image);
                parser.setInput(in, "UTF-8"); 
                int event = parser.getEventType(); 
                while(event != XmlPullParser.END_DOCUMENT) { 
                        switch(event) { 
                        //判断到文档开始时执行的代码块
                        case XmlPullParser.START_DOCUMENT:
                                 break; 
                        //key标签开始一个表情，String标签给出其图片名
                        case XmlPullParser.START_TAG:
                             String name = parser.getName(); 
                                if (name.equalsIgnoreCase("key")) { 
                                		emotion = new Emotion();
                                		emotion.setTag(parser.nextText());
                                } 
                                else if (name.equalsIgnoreCase("String")) {
                                	String src = parser.nextText();
                                	int srcID = this.getResources().getIdentifier(src, "drawable", "com.zalvilor.mystock");
                                    emotion.setSrc(src);
                                    emotion.setSrcID(srcID);
                                    emotionList.add(emotion); 
                                    emotion = null; 
                                } 
                                 break; 
                        case XmlPullParser.END_TAG:
                                 break; 
                        }
                        event = parser.next(); 
                } 
                in.close(); 
        } 
        catch (Exception e) { 
        	Log.e("loadImageTag2SrcFromDisk", "ERROR"); 
        } 
	}
	
	public List<Emotion> getEmotionList() {
		if (emotionList == null) {
			loadEmotionTagFromFile();
		}
		return emotionList;
	}

	//静态登录信息缺失时从数据库重新读取
	public void checkLoginState() {
		// getLoginUser reloads only when loginUser is null, so this restores the statics from the
		// database only after the cached user has been cleared.
		if (TextUtils.isEmpty(token) || uid == 0) {
			getLoginUser();
		}
	}
	
}
