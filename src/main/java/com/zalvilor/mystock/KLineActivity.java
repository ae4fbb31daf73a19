/*
 * Shows a full-screen K-line chart for one company with its latest price, volume and update time.
 * onCreate reads the company code, chart type and name from the intent and derives stockType from
 * the code. It hands the code and type to the KLineLayout and starts a CompanyInfoAction task,
 * whose reply returns to handlerFunction as message 8. On close, exit puts the layout's current
 * chart type and the company code into an intent returned with RESULT_OK. The caller therefore
 * gets back whichever type was last shown.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.action.CompanyInfoAction;
import com.zalvilor.bean.StockBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.KLineLayout;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;
import com.zalvilor.tools.TimeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * description:kLine 界面，全屏界面<br>
 * 1.需要的信息通过intent传入：PAGRAM_COMPANYCODE 企业代码、PAGRAM_TYPE K线类型、PAGRAM_COMPANYNAME 企业名称<br>
 * 2.退出时通过 BUNDLE_KEY_TYPE(int)、BUNDLE_KEY_CODE(String) 将值以 RESULT_OK 返回给母界面，母界面应在 onActivityResult 中处理。<br>
 */
public class KLineActivity extends BaseActivity implements View.OnClickListener {

	public static String PAGRAM_COMPANYCODE="COMPANYCODE";
	public static String PAGRAM_TYPE="TYPE";
	public static String PAGRAM_COMPANYNAME="COMPANYNAME";

	public static String BUNDLE_KEY_TYPE="TYPE";
	public static String BUNDLE_KEY_CODE="CODE";
	
	private KLineLayout kll_kLine;
	
	private String companyCode;
	/**
	 * Derived from the company code; a value of 2 shows the price with three decimals and any
	 * other value with two.
	 */
	private int stockType;
	private TextView tv_currentPrice;
	private TextView tv_volumn;
	private TextView tv_time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which is why
		// this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题栏
		//设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.kline_main);
		//参数加载
		Intent intent = getIntent();
		companyCode= intent.getStringExtra(PAGRAM_COMPANYCODE);
		stockType = StringUtil.getInstance().checkStockType(companyCode);
		// Defaults to 0 when the caller passes no type.
		int type = intent.getIntExtra(PAGRAM_TYPE, 0);
		String companyName = intent.getStringExtra(PAGRAM_COMPANYNAME);
		//UI设置
		TextView tv_companyName = (TextView)findViewById(R.id.tv_companyName);
		tv_companyName.setText(companyName);
		tv_currentPrice = (TextView)findViewById(R.id.tv_currentPrice);
		tv_volumn = (TextView)findViewById(R.id.tv_volumn);
		tv_time = (TextView)findViewById(R.id.tv_time);
		
		kll_kLine = (KLineLayout) findViewById(R.id.kll_kLine);
		
		kll_kLine.changeCompanyCode(companyCode, type);
		//点击事件绑定
		LinearLayout ll_close= (LinearLayout) findViewById(R.id.ll_close);
		ll_close.setOnClickListener(this);
		//获取公司详细资料，得到最新的
		Map<String, Object> param =new HashMap<String, Object>();
		// The info task reads the code under this key.
		param.put("COMPANYCODE", companyCode);
		CompanyInfoAction getCompanyInfo = new CompanyInfoAction(TaskInterface.TASK_GETCOMPANYINFO, handler);
		newTask(getCompanyInfo, param);
	}
	@Override
	public void exit(){
		sendResult2ParentActivity();
		finish();
	}

	@Override
	public void handlerFunction(Message msg) {

		Bundle bundle = msg.getData();

		switch (msg.what) {
		case 8: //公司资料返回
			// Only state 2 updates the views; any other state leaves them as they are.
			int state = bundle.getInt("STATE");
			if (state==2){
				StockBean sb = (StockBean)bundle.getSerializable("COMPANYINFO");
				// Colours by comparing getZs with getC; for example zs 10.00 and c 9.80 gives the
				// fall colour, the reverse gives the rise colour, and equal values give white.
				if (sb.getZs()>sb.getC()){
					tv_currentPrice.setTextColor(getResources().getColor(R.color.fallColor));
				}else if (sb.getZs()<sb.getC()) {
					tv_currentPrice.setTextColor(getResources().getColor(R.color.raseColor));
				}else{
					tv_currentPrice.setTextColor(getResources().getColor(R.color.white));
				}
				if(stockType==2){
					// For example 3.14159 is shown as "3.142" here and as "3.14" in the other
					// branch.
					tv_currentPrice.setText(String.format(Locale.CHINA, "%.3f", sb.getC()));//最新 数据
				}else {
					tv_currentPrice.setText(String.format(Locale.CHINA, "%.2f", sb.getC()));//最新 数据
				}
				tv_volumn.setText(sb.getCjl());
				tv_time.setText(TimeUtils.getInstance().minFormat(sb.getUpdataTime()));
			}
			break;

		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_close:
			exit();
			break;

		default:
			break;
		}
	}
	
	private void sendResult2ParentActivity() {
		Intent intent = new Intent();
		// The type is read from the layout at exit rather than from the intent, so any change of
		// chart type made here is what the caller receives.
		intent.putExtra(BUNDLE_KEY_TYPE, this.kll_kLine.getKLineType());
		intent.putExtra(BUNDLE_KEY_CODE, companyCode);
		// 设置返回数据
		this.setResult(RESULT_OK, intent);
	}
}
