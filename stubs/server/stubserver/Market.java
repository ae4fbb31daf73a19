// Stand-in for the app's backend (stubs/): the stub server's market data. Not the real service.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in market data of the stub server (not the real quote service): every stock gets the daily
 * closes of stubs/data/prices.txt, dated back from the latest trading session, and a simulated minute
 * path for that session that advances with the clock, so quotes move. Day, week and month bars with
 * MA5/10/20 are computed from them. A suspended stock's session stays at the last close with no volume. Weekdays are trading days; the time zone is the JVM's.
 */
final class Market {
	static final class Stock {
		String code, name, sx, py;
		/** share count and earnings per share, for the market value and the P/E */
		long shares;
		double eps;
		double[] closes;
		/** a suspended stock does not trade: its price stays at the last close */
		boolean suspended;
	}

	static final class Bar {
		long time, v;
		double o, h, l, c;
	}

	/** One minute of the session: time, price and cumulative volume. */
	static final class Tick {
		long t, v;
		double p;
	}

	final Map<String, Stock> stocks = new LinkedHashMap<String, Stock>();
	private final ZoneId zone = ZoneId.systemDefault();
	private static final LocalTime OPEN = LocalTime.of(9, 30), PM = LocalTime.of(13, 0);

	void load(List<Stock> list, Path prices) throws IOException {
		for (Stock s : list) {
			stocks.put(s.code, s);
		}
		for (String line : Files.readAllLines(prices, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			Stock s = stocks.get(f[0]);
			if (line.startsWith("#") || s == null) {
				continue;
			}
			s.closes = new double[f.length - 1];
			for (int i = 1; i < f.length; i++) {
				s.closes[i - 1] = Double.parseDouble(f[i]);
			}
		}
	}

	/** 1 = A share (sh/sz), 2 = Hong Kong, as the app's StringUtil.checkStockType. */
	static int type(String code) {
		return code.endsWith(".hk") ? 2 : 1;
	}

	String fmt(String code, double p) {
		return String.format(Locale.US, type(code) == 2 ? "%.3f" : "%.2f", p);
	}

	private LocalTime amEnd(String code) {
		return type(code) == 2 ? LocalTime.NOON : LocalTime.of(11, 30);
	}

	private LocalTime pmEnd(String code) {
		return type(code) == 2 ? LocalTime.of(16, 0) : LocalTime.of(15, 0);
	}

	private long at(LocalDate d, LocalTime t) {
		return d.atTime(t).atZone(zone).toInstant().toEpochMilli();
	}

	private static boolean weekday(LocalDate d) {
		return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
	}

	private static LocalDate prevDay(LocalDate d) {
		do {
			d = d.minusDays(1);
		} while (!weekday(d));
		return d;
	}

	/** The latest trading day whose session has opened by now. */
	LocalDate sessionDay(long now) {
		ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone);
		LocalDate d = t.toLocalDate();
		return weekday(d) && !t.toLocalTime().isBefore(OPEN) ? d : prevDay(d);
	}

	/** Whether the stock's market is trading now. */
	boolean isOpen(String code, long now) {
		ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone);
		LocalTime lt = t.toLocalTime();
		return weekday(t.toLocalDate()) && (!lt.isBefore(OPEN) && !lt.isAfter(amEnd(code))
				|| !lt.isBefore(PM) && lt.isBefore(pmEnd(code)));
	}

	/** Whether the latest session is over (its minute series is complete). */
	boolean sessionDone(String code, long now) {
		return now >= at(sessionDay(now), pmEnd(code));
	}

	double prevClose(String code) {
		double[] c = stocks.get(code).closes;
		return c[c.length - 1];
	}

	/** The minutes of the latest session up to now (at least the opening minute). */
	List<Tick> ticks(String code, long now) {
		boolean halted = stocks.get(code).suspended;
		LocalDate day = sessionDay(now);
		double zs = prevClose(code), p = zs;
		Random rnd = new Random(code.hashCode() * 31L + day.toEpochDay());
		long vol = 0, minuteVol = (long) (2e7 / 240 / Math.max(1, Math.log10(zs) + 1));
		List<Tick> list = new ArrayList<Tick>();
		long[][] parts = { { at(day, OPEN), at(day, amEnd(code)) }, { at(day, PM), at(day, pmEnd(code)) } };
		for (long[] part : parts) {
			for (long t = part[0]; t <= part[1]; t += 60000) {
				p = halted ? zs : Math.max(zs * 0.9, Math.min(zs * 1.1, p * (1 + rnd.nextGaussian() * 0.0012)));
				vol += halted ? 0 : (long) (minuteVol * (0.5 + rnd.nextDouble())) / 100 * 100;
				if (t > now && !list.isEmpty()) {
					return list;
				}
				Tick k = new Tick();
				k.t = t;
				k.p = Double.parseDouble(fmt(code, p));
				k.v = vol;
				list.add(k);
			}
		}
		return list;
	}

	/** The current quote: the last minute of the latest session. */
	Tick quote(String code, long now) {
		List<Tick> t = ticks(code, now);
		return t.get(t.size() - 1);
	}

	/** Minute chart rows "timeMs,price,cumulativeVolume,prevClose,changeFraction" of the latest session. */
	String minuteData(String code, long now) {
		double zs = prevClose(code);
		StringBuilder sb = new StringBuilder();
		for (Tick k : ticks(code, now)) {
			sb.append(sb.length() > 0 ? "\n" : "").append(k.t).append(',').append(fmt(code, k.p)).append(',')
					.append(k.v).append(',').append(fmt(code, zs)).append(',')
					.append(String.format(Locale.US, "%.4f", (k.p - zs) / zs));
		}
		return sb.toString();
	}

	/** Daily bars: the seed history dated back from the session day, then the session itself. */
	List<Bar> days(String code, long now) {
		Stock s = stocks.get(code);
		LocalDate day = sessionDay(now);
		int n = s.closes.length;
		LocalDate[] dates = new LocalDate[n];
		LocalDate d = day;
		for (int i = n - 1; i >= 0; i--) {
			dates[i] = d = prevDay(d);
		}
		List<Bar> bars = new ArrayList<Bar>();
		double volBase = 2e7 / Math.max(1, Math.log10(s.closes[0]) + 1);
		for (int i = 0; i < n; i++) {
			Random r = new Random(code.hashCode() * 7L + i);
			Bar b = new Bar();
			b.time = at(dates[i], pmEnd(code));
			b.c = s.closes[i];
			b.o = Double.parseDouble(fmt(code, (i > 0 ? s.closes[i - 1] : b.c) * (1 + r.nextGaussian() * 0.005)));
			b.h = Double.parseDouble(fmt(code, Math.max(b.o, b.c) * (1 + Math.abs(r.nextGaussian()) * 0.006)));
			b.l = Double.parseDouble(fmt(code, Math.min(b.o, b.c) * (1 - Math.abs(r.nextGaussian()) * 0.006)));
			b.v = (long) (volBase * (0.6 + r.nextDouble() * 0.8)) / 100 * 100;
			bars.add(b);
		}
		List<Tick> ticks = ticks(code, now);
		Bar b = new Bar();
		b.time = at(day, pmEnd(code));
		b.o = b.h = b.l = ticks.get(0).p;
		for (Tick k : ticks) {
			b.h = Math.max(b.h, k.p);
			b.l = Math.min(b.l, k.p);
			b.c = k.p;
			b.v = k.v;
		}
		bars.add(b);
		return bars;
	}

	/** Bars of server type 0 = day, 1 = week, 2 = month, oldest first. */
	List<Bar> bars(String code, int type, long now) {
		List<Bar> days = days(code, now);
		if (type == 0) {
			return days;
		}
		List<Bar> out = new ArrayList<Bar>();
		LocalDate key = null;
		Bar cur = null;
		for (Bar d : days) {
			LocalDate date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(d.time), zone).toLocalDate();
			LocalDate k = type == 1 ? date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) : date.withDayOfMonth(1);
			if (!k.equals(key)) {
				key = k;
				cur = new Bar();
				cur.o = d.o;
				cur.h = d.h;
				cur.l = d.l;
				out.add(cur);
			}
			cur.time = d.time;
			cur.h = Math.max(cur.h, d.h);
			cur.l = Math.min(cur.l, d.l);
			cur.c = d.c;
			cur.v += d.v;
		}
		return out;
	}

	/**
	 * K-line rows "timeMs,open,high,low,close,volume,zdf%,ma5,ma10,ma20", oldest first: with ftype 1
	 * the bars from time on (the latest limit when time is 0), with ftype 0 the limit bars before time.
	 */
	String barData(String code, int type, int limit, int ftype, long time, long now) {
		List<Bar> bars = bars(code, type, now);
		int from = 0, to = bars.size();
		if (ftype == 0) {
			while (to > 0 && bars.get(to - 1).time >= time) {
				to--;
			}
			from = Math.max(0, to - limit);
		} else if (time > 0) {
			while (from < to && bars.get(from).time < time) {
				from++;
			}
		} else {
			from = Math.max(0, to - limit);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			Bar b = bars.get(i);
			double prev = i > 0 ? bars.get(i - 1).c : b.o;
			sb.append(sb.length() > 0 ? "\n" : "").append(b.time).append(',').append(fmt(code, b.o)).append(',')
					.append(fmt(code, b.h)).append(',').append(fmt(code, b.l)).append(',').append(fmt(code, b.c))
					.append(',').append(b.v).append(',').append(String.format(Locale.US, "%.2f", (b.c - prev) * 100 / prev));
			for (int n : new int[] { 5, 10, 20 }) {
				double sum = 0;
				int k = 0;
				for (; k < n && i - k >= 0; k++) {
					sum += bars.get(i - k).c;
				}
				sb.append(',').append(fmt(code, sum / k));
			}
		}
		return sb.toString();
	}

	/** The price at time t: the session's minute price, else the close of the last day closed by t. */
	double priceAt(String code, long t, long now) {
		List<Tick> ticks = ticks(code, now);
		if (t >= ticks.get(0).t) {
			double p = ticks.get(0).p;
			for (Tick k : ticks) {
				if (k.t <= t) {
					p = k.p;
				}
			}
			return p;
		}
		double p = stocks.get(code).closes[0];
		for (Bar b : days(code, now)) {
			if (b.time <= t) {
				p = b.c;
			}
		}
		return p;
	}

	/** Volume text of the quote, e.g. "12.35万" (shares / 10 000). */
	static String volText(long v) {
		return v >= 100000000L ? String.format(Locale.US, "%.2f亿", v / 1e8) : String.format(Locale.US, "%.2f万", v / 1e4);
	}
}
