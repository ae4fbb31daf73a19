/*
 * Shows a cascading province, city and district picker whose data comes from a JSON location file
 * read in the constructor. getData fills an array of province names and two maps: province name to
 * city names, and city name to district names. Three wheels show these lists. When the province or
 * city wheel reports a change, onChanged refills the wheels below it. The OK area posts CLICK_OK
 * with no data and any tap closes the dialog, so the receiver reads the choice back through
 * selectedLocation(). Both maps are keyed by name alone, so two cities with the same name share
 * the last district list stored.
 */
package com.zalvilor.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.component.WheelView.ArrayWheelAdapter;
import com.zalvilor.component.WheelView.OnWheelChangedListener;
import com.zalvilor.component.WheelView.WheelView;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class CustomLocationDialog extends Dialog implements OnWheelChangedListener,View.OnClickListener {
	
	/**
	 * Sent as an empty message; the receiver must call selectedLocation to get the chosen values.
	 */
	public static final int CLICK_OK=22;
	
	private Handler handler;
	
	private String TAG="CustomLocationDialog";
	
	private WheelView wv_prov;//省
	
	private WheelView wv_city;//市
		
	private WheelView wv_area;//县、区
	
	protected CustomLocationDialog(Context context,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// Only calls the superclass: no layout, data or wheels are set up, so the other methods
		// need the public constructor.
		super(context, cancelable, cancelListener);
	}

	private Context context;
	
	/**
	 * Holds an entry only for provinces whose JSON has a city array.
	 */
	private Map<String, String[]> mCitisDatasMap;//省和市的Map
	
	/**
	 * Holds an entry only for cities whose JSON has a district array.
	 */
	private Map<String, String[]> mAreaDatasMap;//市和地区的Map
	
	private String mProvData[];//省数据
	
	
	public CustomLocationDialog(Context context,Handler handler) {
		super(context,R.style.CustomProgressDialog);
		
		this.context=context;
		this.handler=handler;
		setContentView(R.layout.user_setting_area_menu);
		getWindow().getAttributes().gravity=Gravity.CENTER;
		setCanceledOnTouchOutside(true);
		mCitisDatasMap = new HashMap<String, String[]>();
		mAreaDatasMap = new HashMap<String, String[]>();
		// Must run before the wheels are filled. updateCities indexes mProvData, so the file has
		// to yield at least one province.
		getData();
		wv_prov = (WheelView)findViewById(R.id.wv_prov);
		wv_city = (WheelView)findViewById(R.id.wv_city);
		wv_area = (WheelView)findViewById(R.id.wv_area);
		
		//初始化数据
		wv_prov.setViewAdapter(new ArrayWheelAdapter<Object>(context,mProvData));
		
		wv_prov.addChangingListener(this);
		wv_city.addChangingListener(this);
		wv_area.addChangingListener(this); 
		
		// Fills the city wheel for the first province, and inside updateCities also the district
		// wheel.
		updateCities();//根据省刷新市数据
        updateAreas();//根据市刷新地区数据
		
		//设置控件监听
		LinearLayout ll_cancel=(LinearLayout) findViewById(R.id.ll_cancel);
		LinearLayout ll_ok=(LinearLayout) findViewById(R.id.ll_ok);
		ll_cancel.setOnClickListener(this);
		ll_ok.setOnClickListener(this);
		
	}

	/**
	 * @Description：设置默认选择的地区
	 */
	public void setDefaultArea(String defaultProv,String defaultCity,String defaultArea){
		// An unmatched or empty province name falls back to index 0.
		int provIndex = 0;
		if(!TextUtils.isEmpty(defaultProv)){
			for (int i = 0; i < mProvData.length; i++) {
				if(mProvData[i].equals(defaultProv)){
					provIndex = i;
					break;
				}
			}
		}
		
		wv_prov.setCurrentItem(provIndex);
		
		int cityIndex = 0;//市默认下标初始化
		if(!TextUtils.isEmpty(defaultCity)){
			String provName =mProvData[provIndex];
			String[] mCityData=mCitisDatasMap.get(provName);
			if(mCityData!=null){
				for (int i = 0; i < mCityData.length; i++) {
					if(defaultCity.equals(mCityData[i])){
						cityIndex = i;
						break;
					}
				}
			}else{
				// -1 marks a province with no city list. In that case the city and district wheels
				// are left as they are.
				cityIndex = -1;
			}
		}
		
		// An unmatched city name keeps cityIndex 0. For example, an unknown city under a known
		// province selects that province's first city, and the district is then searched in that
		// first city's list.
		if(cityIndex != -1){
			wv_city.setCurrentItem(cityIndex);//滚动到匹配的位置
		}
		
		if(!TextUtils.isEmpty(defaultArea) && cityIndex!=-1){
			String provName =mProvData[provIndex];
			String[] mCitydata=mCitisDatasMap.get(provName);
			if(mCitydata!=null){
				String cityName = mCitydata[cityIndex];
				String area[] = mAreaDatasMap.get(cityName);
				if(area!=null){
					for (int j = 0; j < area.length; j++) {
						if(defaultArea.equals(area[j])){
							wv_area.setCurrentItem(j);//滚动到匹配的位置
							// Stops at the first match; if no match is found, the district wheel
							// is left untouched.
							return;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * @Description：从本地文件读取省、市、地区数据
	 */
	private void getData(){
		String text=FileUtils.getInstance().readLocationDataFromFile(this.context);
		if(!TextUtils.isEmpty(text)){
			JsonParser jsonParser = new JsonParser();
			JsonObject  asJsonObject = jsonParser.parse(text).getAsJsonObject();
			JsonArray jsonArray;
			try {
				// Expected shape: citylist is an array of {p: province, c: [{n: city, a: [{s:
				// district}]}]}.
				jsonArray = asJsonObject.get("citylist").getAsJsonArray();
				mProvData = new String[jsonArray.size()];
				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject jsonP = jsonArray.get(i).getAsJsonObject();
					String province = jsonP.get("p").getAsString();
					// The province name is stored before its cities are read, so a province
					// without cities still appears on the wheel.
					mProvData[i] = province;
					JsonArray jsonCs = null;
					try {
						jsonCs = jsonP.get("c").getAsJsonArray();
					} catch (Exception e) {
						// A missing or non-array "c" throws here, and the province is skipped
						// without a map entry.
						continue;
					}
					String[] mCitiesDatas = new String[jsonCs.size()];
					for (int j = 0; j < jsonCs.size(); j++) {
						JsonObject jsonCity = jsonCs.get(j).getAsJsonObject();
						String city = jsonCity.get("n").getAsString();
						// The city name is kept even when its district list below turns out to be
						// missing.
						mCitiesDatas[j] = city;
						JsonArray jsonAreas = null;
						try {
							jsonAreas = jsonCity.get("a").getAsJsonArray();
						} catch (Exception e) {
							continue;
						}
						String[] mAreasDatas = new String[jsonAreas.size()];
						for (int k = 0; k < jsonAreas.size(); k++) {
							String area = jsonAreas.get(k).getAsJsonObject().get("s").getAsString();
							mAreasDatas[k] = area;
						}
						mAreaDatasMap.put(city, mAreasDatas);
					}
					mCitisDatasMap.put(province, mCitiesDatas);
				}
			} catch (Exception e) {
				// Any other parse failure stops the loop. Entries stored so far remain, and
				// unfilled province slots stay null.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @Description：释放控件和数据引用
	 */
	public void ondestory(){
		// Once this runs, setDefaultArea, selectedLocation and the wheel callbacks dereference
		// these nulled fields, so call it only when the dialog is no longer used.
		wv_prov = null;
		wv_city = null;
		wv_area = null;
	
		mProvData = null;
		
		mCitisDatasMap.clear();
		mCitisDatasMap = null;
		
		mAreaDatasMap.clear();
		mAreaDatasMap = null;
	}
	
	/**
	 * @Description：换省刷新市数据
	 */
	private void updateCities() {
        int pCurrent = wv_prov.getCurrentItem();
        String mCurrentProviceName = mProvData[pCurrent];
        String[] cities = mCitisDatasMap.get(mCurrentProviceName);
        if (cities == null) {
        	// A one-item blank list keeps the city wheel non-empty for provinces without cities.
        	cities = new String[]{""};
        }
        wv_city.setViewAdapter(new ArrayWheelAdapter<Object>(context,cities));
        // Resets the city to the first entry before the districts are rebuilt, so the district
        // list matches the shown city.
        wv_city.setCurrentItem(0);
        updateAreas();
    }
	
	/**
     * @Description：根据当前的市，更新地区WheelView的信息
     */
    private void updateAreas() {
        int pProvCurrent = wv_prov.getCurrentItem();
        String mCurrentProviceName = mProvData[pProvCurrent];
        String[] cities = mCitisDatasMap.get(mCurrentProviceName);
        String[] areas = null;
        if (cities != null) {
        	// Cities are looked up only when the province has a list, so the blank placeholder
        	// entry is never used as a key.
        	int pCityCurrent = wv_city.getCurrentItem();
			areas = mAreaDatasMap.get(cities[pCityCurrent]);
		}
        if (areas == null) {
            areas = new String[]{""};
        }
        wv_area.setViewAdapter(new ArrayWheelAdapter<Object>(context,areas));
        wv_area.setCurrentItem( 0 );
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.ll_ok:
			
			handler.sendEmptyMessage(CLICK_OK);
			
			break;
		}
		// Runs for every registered tap, so cancel just closes the dialog without posting
		// anything.
		this.dismiss();
	}
	
	public String[] selectedLocation(){
		// Returns {province, city, district}. city is null when the province has no city list, and
		// district is null when the city has no district list. A province without "c" gives {name,
		// null, null}.
		String[] location=new String[3];
		
		String prov=mProvData[wv_prov.getCurrentItem()];
		String city = null;
		if(mCitisDatasMap.get(prov)!=null){
			city = mCitisDatasMap.get(prov)[wv_city.getCurrentItem()];
		}
		String area  = null;
		
		// With a null city, HashMap.get(null) returns null, so the district stays null.
		if(mAreaDatasMap.get(city)!=null){
			area = mAreaDatasMap.get(city)[wv_area.getCurrentItem()];
		}
		
		
		location[0]=prov;
		location[1]=city;
		location[2]=area;
		
		return location;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// District wheel changes need no refresh; the district is read only when selectedLocation
		// is called.
		if (wheel == wv_prov) {
            updateCities();
        }else if (wheel == wv_city) {
            updateAreas();
        }
	}
	
	
}
