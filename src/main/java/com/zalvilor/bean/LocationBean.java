/*
 * Three nested public lists: Prov entries hold City lists, which hold Area lists.
 */
package com.zalvilor.bean;

import java.util.List;

public class LocationBean {
	public List<Prov> citylist;

	public static class Prov {
		public String p;
		public List<City> c;

	}

	public static class City {
		public String n;
		public List<Area> a;

		public static class Area {
			public String s;
		}
	}
}
