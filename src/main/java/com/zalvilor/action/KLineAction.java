/*
 * Fetches chart data for one company code and turns the server's text reply into lists of
 * KLineBean. httpExcute posts either a time-chart request, for TYPE 0, or a candle request for any
 * other TYPE; result2Bundle then picks minuteTrade2Bundle or dataTrade2Bundle by the same TYPE and
 * adds the company code and type. Both parsers read the "data" field as newline-separated rows of
 * comma-separated fields. taskParam is read in both phases, so its entries must stay unchanged
 * between httpExcute and result2Bundle.
 */
package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.bean.KLineBean;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.Task;
import com.zalvilor.tools.TimeUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KLineAction extends Task {

	/**
	 * Field delimiter inside each data row, set to "," by the constructor.
	 */
	private String sperarator;

	public static String PAGRAM_TYPE = "TYPE";
	public static String PAGRAM_COMPANYCODE = "COMPANYCODE";
	public static String PAGRAM_TIME = "TIME";
	public static String PAGRAM_FTYPE = "FTYPE";
	public static String PAGRAM_LIMIT = "LIMIT";
	public static String PAGRAM_VERSION = "VERSION";
	public static String PAGRAM_LASTDATA = "LASTDATA";
	
	public static String BUNDLE_KEY_DATA = "DATA";
	public static String BUNDLE_KEY_STATE = "STATE"; 
	public static String BUNDLE_KEY_TYPE = "TYPE";
	public static String BUNDLE_KEY_FTYPE = "FTYPE";
	public static String BUNDLE_KEY_COMPANYCODE = "COMPANYCODE";
	public static String BUNDLE_KEY_VERSION = "VERSION"; 
	public static String BUNDLE_KEY_LIMIT = "LIMIT"; 
	
	private String TAG = "KLineAction";
	
	public KLineAction(int taskID, Handler handler) {
		super(taskID, handler);
		sperarator = ",";
	}

	@Override
	public String httpExcute() {
		String jsonString = null;
		if (taskParam == null || taskParam.isEmpty()) {
			return jsonString;
		}
		
		Log.e(TAG, "request KLine Data");
		Map<String, String> param = new HashMap<String, String>();
		// TYPE must be stored as an Integer. The unboxing cast throws on null or on other types.
		int type = (Integer)taskParam.get(PAGRAM_TYPE);
		String companyCode = String.valueOf(taskParam.get(PAGRAM_COMPANYCODE));
		if(type == 0){
			param.put("companycode", companyCode);
			if (taskParam.get(PAGRAM_TIME) != null) {
				param.put("time", String.valueOf(taskParam.get(PAGRAM_TIME)));
			}	
			jsonString = HttpService.getInstance().doPost("http://www.stockchart.example/mobile/trade/getTimeChartData",param);
		}else{
			//返回k线条数，默认且最少90条
			int limit = 90;
			if (taskParam.get(PAGRAM_LIMIT) != null) {
				int temlimit = (Integer)taskParam.get(PAGRAM_LIMIT);
				// Requests at or below 90 rows are raised to 90. For example, 60 sends 90 and 120
				// sends 120.
				if (temlimit > limit) {
					limit = temlimit;
				}
			}
			
			long version = 0;
			if (taskParam.get(PAGRAM_VERSION) != null) {
				// VERSION must be a Long. The same value is compared with the reply's version in
				// dataTrade2Bundle.
				version = (Long)taskParam.get(PAGRAM_VERSION);
			}
			param.put("companycode", companyCode);
			param.put("v", String.valueOf(version));
			param.put("ftype",String.valueOf((Integer)taskParam.get(PAGRAM_FTYPE)));
			if (taskParam.get(PAGRAM_TIME) != null) {
				param.put("time", String.valueOf(taskParam.get(PAGRAM_TIME)));
			}
			param.put("limit", String.valueOf(limit));
			// The server's type is one less than TYPE, so TYPE 1 is sent as 0.
			param.put("type", String.valueOf(type-1));
			
			jsonString = HttpService.getInstance().doPost("http://www.stockchart.example/mobile/trade/getTradeDataByTypeV3",param);
		}
		return jsonString;
	}
	
	@Override
	public Bundle result2Bundle(String result) {
		Bundle pargram = new Bundle();
		int kLineType = (Integer)taskParam.get(PAGRAM_TYPE);
		if (kLineType == 0) {
			pargram = minuteTrade2Bundle(result,kLineType);
		}else{
			pargram = dataTrade2Bundle(result,kLineType);
		}
		pargram.putString(BUNDLE_KEY_COMPANYCODE, String.valueOf(taskParam.get(PAGRAM_COMPANYCODE)));
		pargram.putInt(BUNDLE_KEY_TYPE, (Integer)taskParam.get(PAGRAM_TYPE));
		
		return pargram;
	}
	
	/**
	 * 解析返回数据，得到分时数据列表
	 */
	private Bundle minuteTrade2Bundle(String result,int kLineType) {
		// The state defaults to 1 and the list stays empty unless the reply's state is 2. Any
		// exception while parsing resets both.
		int state = 1;
		List<KLineBean> data = new ArrayList<KLineBean>();	
		
		if (!TextUtils.isEmpty(result)) {
			JsonObject jobj;
			JsonElement je;
			try {
				JsonParser jp = new JsonParser();
				je = jp.parse(result);
				jobj = je.getAsJsonObject();
				state = jobj.get("state").getAsInt();
				
				if (state == 2) {
					String  strData = jobj.get("data").getAsString();
					String[] array = strData.split("\n");
					if (array.length > 0) {
						String companycode = String.valueOf(taskParam.get(PAGRAM_COMPANYCODE));
						int stockType = StringUtil.getInstance().checkStockType(companycode);
						// The first field of each row is a timestamp in milliseconds; the first
						// row anchors the day and the morning start.
						long firstT = Long.parseLong(array[0].split(sperarator)[0]);
						
						long requestTime = 0;
						if (taskParam.get(PAGRAM_TIME) != null) {
							requestTime = (Long)taskParam.get(PAGRAM_TIME);
						}

						int stockStatus = jobj.get("stockStatus").getAsInt();
						// The minute grid is built only when stockStatus is not 1 or the request
						// time is not after the first row. Otherwise the list stays empty while
						// the state is 2.
						if (stockStatus != 1 || requestTime <= firstT) {
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(firstT);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);
							long amStartTime = cal.getTimeInMillis();
							long amEndTime = 0l;
							long pmStartTime = 0l;
							long pmEndTime = 0l;
							String cFormat = null;
							// With stockType 1, the morning ends at 11:30 on the first row's day
							// and the afternoon runs 90 to 210 minutes later, 13:00 to 15:00, with
							// prices to two decimals. Other types end at 12:00 and run 13:00 to
							// 16:00, with three decimals.
							if (stockType == 1) {
								cal.set(Calendar.HOUR_OF_DAY, 11);
								cal.set(Calendar.MINUTE, 30);
								cal.set(Calendar.SECOND, 0);
								cal.set(Calendar.MILLISECOND, 0);
								amEndTime = cal.getTimeInMillis();
								pmStartTime = amEndTime + 90*60*1000;
								pmEndTime = amEndTime + 210*60*1000;
								cFormat = "%.2f";
							}else{
								cal.set(Calendar.HOUR_OF_DAY, 12);
								cal.set(Calendar.MINUTE, 0);
								cal.set(Calendar.SECOND, 0);
								cal.set(Calendar.MILLISECOND, 0);
								amEndTime = cal.getTimeInMillis();
								pmStartTime = amEndTime + 60*60*1000;
								pmEndTime = amEndTime + 240*60*1000;
								cFormat = "%.3f";
							}
							
							long calTime = amStartTime;
							long endTime = 0;
							// With stockStatus 1, the grid ends at the last row's time. Otherwise
							// it ends at the server's current time, capped at the afternoon end.
							if (stockStatus == 1) {
								endTime = Long.parseLong(array[(array.length-1)].split(sperarator)[0]);
							}else{
								endTime = TimeUtils.getInstance().getServerCurrentTime();
								if (endTime > pmEndTime) {
									endTime = pmEndTime;
								}
							}
							int i = 0;
							SimpleDateFormat mHourFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
							long preVol = 0;
							// Steps one minute at a time. A row fills the slot when its time falls
							// in [calTime, calTime+60s). Otherwise the slot copies the previous
							// item's prices with zero volume. For example, rows at 9:30:00 and
							// 9:32:10 give 9:30, a copied 9:31, and 9:32. After the rows run out,
							// reallyTime is 0, so every remaining slot is a copy.
							while(calTime <= endTime){
								long reallyTime = 0;
								if (i < array.length) {
									reallyTime = Long.parseLong(array[i].split(sperarator)[0]);
								}
								KLineBean item = null;
								if (reallyTime - calTime >= 0 && reallyTime - calTime < 60*1000) {
									String[] attr = array[i].split(sperarator);	
									item = new KLineBean(companycode,kLineType,reallyTime);
									item.setStrTime(mHourFormat.format(reallyTime));
									double c = Double.parseDouble(attr[1]);
									item.setC(c);
									item.setStrC(String.format(Locale.CHINA, cFormat, c));
									
									long vol = (long)Double.parseDouble(attr[2]);
									// The third field is cumulative, so each row's volume is the
									// difference from the previous row, e.g. 1500 then 2300 gives
									// 800.
									vol = vol - preVol;
									item.setVol(vol);
									preVol = (long)Double.parseDouble(attr[2]);
									String strVol = "0";
									// At 100000000 or more, the volume is shown in units of 1e8
									// (util 2). At 10000 or more, it is shown in units of 1e4
									// (util 1). Otherwise the raw count is shown. For example,
									// 123456 becomes "12.35" with util 1.
									if (vol/100000000L > 0) {
										item.setVolUtil(2);
										strVol = String.format(Locale.CHINA, "%.2f",vol/1E08F);
									}else if(vol/10000L > 0){
										item.setVolUtil(1);
										strVol = String.format(Locale.CHINA, "%.2f",vol/10000.0F);
									}else{
										item.setVolUtil(0);
										strVol = String.valueOf(vol);
									}
									item.setStrVol(strVol);
									
									item.setZs(Double.parseDouble(attr[3]));
									// The fifth field is a fraction scaled to percent, e.g. 0.0123
									// gives "+1.23%". Only positive values get a plus sign.
									double zdf = Double.parseDouble(attr[4])*100;
									item.setZdf(zdf);
									String strZdf = String.format(Locale.CHINA, cFormat, zdf)+"%";
									if(item.getZdf()>0) strZdf = "+"+strZdf;
									item.setStrZdf(strZdf);
									
									i++;
								}else{
									item = new KLineBean(companycode,kLineType,calTime);
									item.setStrTime(mHourFormat.format(calTime));
									item.setVol(0);
									item.setStrVol("0");
									item.setVolUtil(0);
									KLineBean preItem = data.get(data.size()-1);
									item.setC(preItem.getC());
									item.setStrC(preItem.getStrC());
									item.setZs(preItem.getZs());
									item.setZdf(preItem.getZdf());
									item.setStrZdf(preItem.getStrZdf());
								}
								data.add(item);
								calTime = calTime + 60*1000;
								// Jumps over the midday break. The slot at amEndTime itself is
								// kept, and the next step moves to pmStartTime, e.g. 11:30 then
								// 13:00.
								if (calTime > amEndTime && calTime < pmStartTime) {
									calTime = pmStartTime;
								}
							}									
						}
					}
				} 
			}catch(Exception e){
				// A parse error anywhere discards the partly built list.
				state = 1;	
				data.clear();
			}			
		}
		Bundle localBundle = new Bundle();
		localBundle.putInt(BUNDLE_KEY_STATE, state);
		localBundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
		return localBundle;
	}
	
	/**
	 * 解析返回数据，得到K线数据列表
	 */
	private Bundle dataTrade2Bundle(String result,int kLineType) {
		int state = 1;
		long version = 0;
		//fType用于标记，前段是加载更多操作，还是刷新操作
		int fType = (Integer)taskParam.get(PAGRAM_FTYPE);
		List<KLineBean> dataList = new ArrayList<KLineBean>();	
		if (!TextUtils.isEmpty(result)) {
			try{
				JsonParser jp = new JsonParser();
				JsonElement je = jp.parse(result);
				JsonObject jobj = je.getAsJsonObject();
				version = jobj.get("version").getAsLong();	
				state = jobj.get("state").getAsInt();
				
				if (state == 2) {
					String companycode = String.valueOf(taskParam.get(PAGRAM_COMPANYCODE));
					long paramVersion = 0;
					if (taskParam.get(PAGRAM_VERSION) != null) {
						paramVersion = (Long)taskParam.get(PAGRAM_VERSION);
					}
					String data = jobj.get("data").getAsString();
					String[] arry = data.split("\n");
					int stockType = StringUtil.getInstance().checkStockType(companycode);
					
					String cFormat = null;
					// Here only stockType 2 gets three decimals, while the minute chart gives
					// three decimals to every type except 1.
					if (stockType == 2) {
						cFormat = "%.3f";
					}else{
						cFormat = "%.2f";
					}
					
					if (arry.length > 0) {
						String ma5_Tip = "MA5:";
						String ma10_Tip = "MA10:";
						String ma20_Tip = "MA20:";
						KLineBean preBean = null;
						KLineBean item = null;
						SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
						for (int i = 0; i < arry.length; i++) {
							String str = arry[i];
							// Each row needs ten fields: time, open, high, low, close, volume,
							// zdf, MA5, MA10 and MA20. A shorter row throws into the outer catch.
							String[] attr = str.split(sperarator);
							if (attr != null && attr.length>0) {
								long time=Long.parseLong(attr[0]);
								item = new KLineBean(companycode,kLineType,time);
								item.setStrTime(mDateFormat.format(time));
								
								double open = Double.parseDouble(attr[1]);
								item.setOpen(open);
								item.setStrOpen(String.format(Locale.CHINA, cFormat, open));

								double hight = Double.parseDouble(attr[2]);
								item.setHight(hight);
								item.setStrHight(String.format(Locale.CHINA, cFormat, hight));

								double low = Double.parseDouble(attr[3]);
								item.setLow(low);
								item.setStrLow(String.format(Locale.CHINA, cFormat, low));

								double close = Double.parseDouble(attr[4]);
								item.setClose(close);
								item.setStrClose(String.format(Locale.CHINA, cFormat, close));

								long vol = Long.parseLong(attr[5]);
								item.setVol(vol);	
								String strVol = "0";
								if (vol/100000000L > 0) {
									item.setVolUtil(2);
									strVol = String.format(Locale.CHINA, "%.2f",vol/1E08F);
								}else if(vol/10000L > 0){
									item.setVolUtil(1);
									strVol = String.format(Locale.CHINA, "%.2f",vol/10000.0F);
								}else{
									item.setVolUtil(0);
									strVol = String.valueOf(vol);
								}	
								item.setStrVol(strVol);

								double zdf = Double.parseDouble(attr[6]);
								item.setZdf(zdf);
								// Unlike the minute chart, zdf is used as sent, without scaling or
								// a plus sign.
								String strZdf = String.format(Locale.CHINA, cFormat, zdf)+"%";
								item.setStrZdf(strZdf);

								double ma5 = Double.parseDouble(attr[7]);
								item.setMa5(ma5);
								item.setStrMa5(ma5_Tip+String.format(Locale.CHINA, cFormat, ma5));

								double ma10 = Double.parseDouble(attr[8]);
								item.setMa10(ma10);
								item.setStrMa10(ma10_Tip+String.format(Locale.CHINA, cFormat, ma10));

								double ma20 = Double.parseDouble(attr[9]);	
								item.setMa20(ma20);
								item.setStrMa20(ma20_Tip+String.format(Locale.CHINA, cFormat, ma20));
								
								// Compares formatted open, close, high and low with the last kept
								// distinct row, preBean. A match replaces the previously added
								// entry instead of adding one more. preBean is not updated on a
								// match, so the next row is still compared with the older row.
								boolean isSamePoint = false;
								if (i == 0) {
									preBean = item;
								}else{
									if (item.getStrOpen().equals(preBean.getStrOpen())&&
											item.getStrClose().equals(preBean.getStrClose())&&
											item.getStrHight().equals(preBean.getStrHight())&&
											item.getStrLow().equals(preBean.getStrLow())) {
										isSamePoint = true;
									}else{
										preBean = item;
									}
								}

								//这个是保存相关的数据。根据载入更多或者是刷新类型
								if (fType == 0) {
									// With fType 0 each row is inserted at the front, so rows A,
									// B, C become [C, B, A], and a duplicate replaces the head.
									// Otherwise the list keeps the server order and a duplicate
									// replaces the tail.
									if (isSamePoint) {
										dataList.remove(0);
									}
									dataList.add(0, item);
								}else{
									if (isSamePoint) {
										int lastIndex = dataList.size()-1;
										dataList.remove(lastIndex);
									}
									dataList.add(item);
								}
							}
						}
					}
					
					//只有拉取最新数据才会有的数据
					if (fType == 1 && !dataList.isEmpty()) {
						try{
							KLineBean lastPoint = null;
							// The point to patch is the head when the reply's version differs from
							// the requested one, and otherwise the tail.
							if (paramVersion != version) {
								lastPoint = dataList.get(0);
							}else{
								lastPoint = dataList.get(dataList.size()-1);
							}
							
							// detalVolume plus cjl, each rounded, replaces the volume only when
							// cjl is nonzero and the sum exceeds the current volume. For example,
							// a volume of 5000 with 4800 and 300 becomes 5100.
							long preVolume = Math.round(jobj.get("detalVolume").getAsDouble());
							long dVolume = Math.round(jobj.get("cjl").getAsDouble());
							if (dVolume != 0) {
								if (preVolume+dVolume > lastPoint.getVol()) {
									preVolume = preVolume+dVolume;
									lastPoint.setVol(preVolume);
									String strVol = "0";
									if (preVolume/100000000L > 0) {
										lastPoint.setVolUtil(2);
										strVol = String.format(Locale.CHINA, "%.2f",preVolume/1E08F);
									}else if(preVolume/10000L > 0){
										lastPoint.setVolUtil(1);
										strVol = String.format(Locale.CHINA, "%.2f",preVolume/10000.0F);
									}else{
										lastPoint.setVolUtil(0);
										strVol = String.valueOf(preVolume);
									}
									lastPoint.setStrVol(strVol);	
								}
							}
							
							String zdfstring;
							zdfstring = jobj.get("zdf").getAsString();
							// The zdf field may carry a percent sign, which is stripped before
							// parsing. A parse failure only logs and leaves zdf unchanged.
							zdfstring = zdfstring.replaceAll("%", "");
							try {
								double zdf = Double.valueOf(zdfstring);
								lastPoint.setZdf(zdf);
								lastPoint.setStrZdf(String.format(Locale.CHINA, cFormat, zdf)+"%");
							} catch (Exception e) {
								Log.e(TAG, "repeat zdf on last Point  error:"+zdfstring);
							}
							
							double curPrice = jobj.get("curPrice").getAsDouble();
							// A nonzero curPrice widens the low or high if it lies outside them,
							// and becomes the close.
							if (curPrice != 0) {
								if (lastPoint.getLow() > curPrice) {
									lastPoint.setLow(curPrice);
									lastPoint.setStrLow(String.format(Locale.CHINA, cFormat, curPrice));
								}
								if (lastPoint.getHight() < curPrice) {
									lastPoint.setHight(curPrice);
									lastPoint.setStrHight(String.format(Locale.CHINA, cFormat, curPrice));
								}
								lastPoint.setClose(curPrice);
								lastPoint.setStrClose(String.format(Locale.CHINA, cFormat, curPrice));
							}
							
							// Puts the patched point back at the same end it was taken from, so
							// the list order is kept.
							if (paramVersion != version) {
								dataList.remove(0);
								dataList.add(0, lastPoint);
							}else{
								dataList.remove(dataList.size()-1);
								dataList.add(lastPoint);
							}				
						}catch(Exception e){
							Log.e(TAG, "KLine interface donot has dVolume...");
						}
					}
				}
			}catch(Exception e){
				// A failure in the outer parse reports state 1 and version 0.
				state = 1;
				version = 0;
			}
		}
		
		Bundle localBundle = new Bundle();
		localBundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) dataList);
		localBundle.putInt(BUNDLE_KEY_STATE, state);
		localBundle.putInt(BUNDLE_KEY_FTYPE, fType);
		// The reply's version is returned alongside fType, so it can be compared with VERSION on a
		// later request.
		localBundle.putLong(BUNDLE_KEY_VERSION, version);
		return localBundle;
	}	
}
