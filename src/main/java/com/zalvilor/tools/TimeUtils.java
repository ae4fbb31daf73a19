package com.zalvilor.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times are epoch milliseconds in the device time zone. The server time is the device clock moved
 * by the offset that the last setServerCurrentTime measured, so relative times and market checks
 * follow the server even when the device clock is wrong.
 */
public class TimeUtils {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static TimeUtils instance;

	private long dTime;// 服务器时间与本地时间的差值

	public static synchronized TimeUtils getInstance() {
		if (instance == null) {
			instance = new TimeUtils();
		}
		return instance;
	}

	public void setServerCurrentTime(long serverTime) {
		dTime = serverTime - System.currentTimeMillis();
	}

	public long getServerCurrentTime() {
		return System.currentTimeMillis() + dTime;
	}

	public boolean isSameDay(long time1, long time2) {
		return format("yyyyMMdd", time1).equals(format("yyyyMMdd", time2));
	}

	public boolean isThisYear(long time) {
		return format("yyyy", time).equals(format("yyyy", getServerCurrentTime()));
	}

	public String minFormat(long time) {
		return format("HH:mm", time);
	}

	public String secondFormat(long time) {
		return format("HH:mm:ss", time);
	}

	// 今年的日期不显示年份
	public String dayFormat(long time) {
		return format("MM-dd HH:mm", time);
	}

	public String yearFormat(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	public String dateFormat(long time) {
		return yearFormat(time);
	}

	public String detailTimeFormat(long time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	// 相隔的天数、周数、月数
	public int getDDay(long now, long time) {
		// 四舍五入，夏令时的23或25小时也算作一天
		return (int) Math.round((getDayStart(now) - getDayStart(time)) / (double) DAY);
	}

	public int getDWeek(long now, long time) {
		return getDDay(now, time) / 7;
	}

	public int getDMonth(long now, long time) {
		Calendar n = getCalendar(now);
		Calendar t = getCalendar(time);
		return (n.get(Calendar.YEAR) - t.get(Calendar.YEAR)) * 12
				+ n.get(Calendar.MONTH) - t.get(Calendar.MONTH);
	}

	/**
	 * Market 1 is the A share market (9:30-11:30, 13:00-15:00), 2 Hong Kong (9:30-12:00,
	 * 13:00-16:00). Returns 2 while a session is open, 1 before the open and in the lunch break, 0
	 * after the close and at weekends.
	 */
	public int checkMarketState(int market, long time) {
		Calendar cal = getCalendar(time);
		int weekDay = cal.get(Calendar.DAY_OF_WEEK);
		if (weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY) {
			return 0;
		}
		int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		int amEnd = market == 2 ? 12 * 60 : 11 * 60 + 30;
		int pmEnd = market == 2 ? 16 * 60 : 15 * 60;
		if ((minute >= 9 * 60 + 30 && minute < amEnd) || (minute >= 13 * 60 && minute < pmEnd)) {
			return 2;
		}
		return minute < 13 * 60 ? 1 : 0;
	}

	/**
	 * The latest close that has already passed on a weekday: today's when the market has closed,
	 * otherwise that of the trading day before.
	 */
	public long getLastMarketCloseTime(String companyCode) {
		long now = getServerCurrentTime();
		Calendar cal = getCalendar(now);
		cal.set(Calendar.HOUR_OF_DAY, StringUtil.getInstance().checkStockType(companyCode) == 2 ? 16 : 15);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() > now) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
				|| cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		return cal.getTimeInMillis();
	}

	private long getDayStart(long time) {
		Calendar cal = getCalendar(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private Calendar getCalendar(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal;
	}

	// SimpleDateFormat不是线程安全的，每次新建
	private String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}
}
