/*
 * Company page built on BlogActivity. Its article adapter is a CompanyAdapter that also shows
 * quotes and the K-line, and updateArticleDate fetches articles 10 at a time, either forward from
 * the start time or back from the end time. A refresh also requests company info (reply 8) and
 * refreshes the K-line. The favourite state is taken from the application's stock list at start,
 * toggled by StockAction tasks 2 and 17, and mirrored into that list. exit returns it with the
 * item position. Messages not handled here, and shares of other types, go on to
 * BlogActivity.handlerFunction.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.ArticleAction;
import com.zalvilor.action.CompanyInfoAction;
import com.zalvilor.action.StockAction;
import com.zalvilor.bean.StockBean;
import com.zalvilor.component.CompanyAdapter;
import com.zalvilor.component.ShareView;
import com.zalvilor.tools.TaskInterface;
import com.zalvilor.tools.TimeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 公司主页：行情、K线、公司相关博文，加减自选
 * 传入 STOCKCODE、TOCKNAME，可选 ITEMPOSITION(int) 和 KLINEMARKTIME(long)。
 * 退出时以 RESULT_OK 返回 ITEMPOSITION 和 FAVORITE(是否在自选中)。
 */
public class CompanyMainActivity extends BlogActivity<CompanyAdapter> implements View.OnClickListener {
	private final int REQUESTCODE_KLINE = 1;
	private final int SHARETYPE_COMPANY = 1;

	private String stockCode;
	private String stockName;
	private int itemPosition;
	private long kLineMarkTime;
	private boolean isFavorite;
	private TextView tv_addStock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getArticleAdapter runs inside super.onCreate and needs these values
		Intent intent = getIntent();
		stockCode = intent.getStringExtra("STOCKCODE");
		stockName = intent.getStringExtra("TOCKNAME");
		itemPosition = intent.getIntExtra("ITEMPOSITION", -1);
		kLineMarkTime = intent.getLongExtra("KLINEMARKTIME", -1);
		setContentView(R.layout.company_main);
		super.onCreate(savedInstanceState);

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_share).setOnClickListener(this);
		findViewById(R.id.ll_addStock).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activityName)).setText(stockName);
		((TextView) findViewById(R.id.tv_companyCode)).setText("(" + stockCode + ")");
		tv_addStock = (TextView) findViewById(R.id.tv_addStock);
		// The stock counts as a favourite if any saved entry has the same code.
		for (StockBean sb : application.getMyStock()) {
			if (sb.getCode().equals(stockCode))
				isFavorite = true;
		}
		tv_addStock.setText(isFavorite ? "删自选" : "加自选");

		// The first load runs as a refresh with the progress dialog shown.
		updateArticleDate(0, true);
	}

	@Override
	public String updateArticleDate(int type, boolean isLoading) {
		// If a fetch is still running in either direction, the call returns ERROR, so refresh and
		// load-more never overlap.
		if (!loadLastComplete || !loadMoreComplete)
			return ERROR;
		if (isLoading)
			progressDialog.show();
		// 第一次取到数据之前都按刷新处理
		if (!dataAfterRefresh) {
			type = 0;
			// Together with the refresh branch this clears both flags, so any further call is
			// rejected until they are set back to true.
			loadMoreComplete = false;
		}
		Map<String, Object> pagram = new HashMap<String, Object>();
		// A refresh sends the start time with 0 as end; a load-more sends the end time with 0 as
		// start.
		if (type == 0) {
			loadLastComplete = false;
			pagram.put("SARTTIME", articleStartTime);
			pagram.put("ENDTIME", 0);
			// 刷新时同时更新行情和K线
			Map<String, Object> infoPagram = new HashMap<String, Object>();
			infoPagram.put(CompanyInfoAction.PAGRAM_COMPANYCODE, stockCode);
			newTask(new CompanyInfoAction(TaskInterface.TASK_GETCOMPANYINFO, handler), infoPagram);
			adapter.refreshKLine();
		} else {
			loadMoreComplete = false;
			pagram.put("ENDTIME", articleEndTime);
			pagram.put("SARTTIME", 0);
		}
		pagram.put(ArticleAction.PAGRAM_COMPANYCODE, stockCode);
		// Each request asks for 10 articles.
		pagram.put("PAGRAM_LIMIT", 10);
		newTask(new ArticleAction(getArticleTaskId(), handler), pagram);
		return SUCCESS;
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 8:// 行情返回
			// Reply 8 only updates the adapter; it does not dismiss the progress dialog.
			if (bundle.getInt(CompanyInfoAction.BUNDLE_KEY_STATE) == 2) {
				adapter.setCompanyInfo((StockBean) bundle.getSerializable(CompanyInfoAction.BUNDLE_KEY_COMPANYINFO));
				adapter.setStockState(bundle.getInt(CompanyInfoAction.BUNDLE_KEY_STOCKSTATE));
				adapter.setMarketState(bundle.getInt(CompanyInfoAction.BUNDLE_KEY_MARKETSATE));
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, bundle.getString(CompanyInfoAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			}
			return;
		case 2:// 加自选返回
		case 17:// 删自选返回
			progressDialog.dismiss();
			if (bundle.getInt(StockAction.BUNDLE_KEY_STATE) == 2) {
				// Reply 2 means added and 17 means removed; on success the state follows whichever
				// reply came.
				isFavorite = msg.what == 2;
				if (isFavorite) {
					StockBean addStock = new StockBean();
					addStock.setCode(stockCode);
					addStock.setName(stockName);
					addStock.setTime(TimeUtils.getInstance().getServerCurrentTime());
					// A new favourite goes to the front of the application's list, stamped with
					// the server's current time.
					application.getMyStock().add(0, addStock);
				} else {
					application.removeMyStock(stockCode);
				}
				tv_addStock.setText(isFavorite ? "删自选" : "加自选");
			}
			// The server message is shown whether or not the call succeeded.
			Toast.makeText(this, bundle.getString(StockAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			return;
		case CompanyAdapter.CLICKKLINE:
			Intent kLineIntent = new Intent(this, KLineActivity.class);
			kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYCODE, stockCode);
			kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYNAME, stockName);
			kLineIntent.putExtra(KLineActivity.PAGRAM_TYPE, bundle.getInt(CompanyAdapter.BUNDLE_KEY_KLINETYPE));
			startActivityForResult(kLineIntent, REQUESTCODE_KLINE);
			return;
		case CompanyAdapter.CLICKCOMPANYINFO:
			// 顺序与 CompanyInfoDetail 的八个名称一致
			StockBean info = adapter.getCompanyInfo();
			Intent infoIntent = new Intent(this, CompanyInfoDetail.class);
			infoIntent.putExtra(CompanyInfoDetail.PARAM_COMPANYNAME, stockName);
			infoIntent.putExtra(CompanyInfoDetail.PARAM_COMPANYCODE, stockCode);
			// Before reply 8 arrives, info is the placeholder from getArticleAdapter, which holds
			// only the code and name.
			infoIntent.putExtra(CompanyInfoDetail.PARAM_VALUE, new String[] { info.getJk(),
					String.valueOf(info.getZs()), info.getZg(), info.getZd(), info.getCjl(),
					info.getCje(), info.getSz(), info.getSyl() });
			startActivity(infoIntent);
			return;
		case CompanyAdapter.CLICKORDER:
			Intent orderIntent = new Intent(this, StockGameBuyActivity.class);
			orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, stockCode);
			orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, stockName);
			startActivity(orderIntent);
			return;
		case 60:
			// Only share requests tagged SHARETYPE_COMPANY are published here; other types break
			// out to the base handler.
			if (bundle.getInt(BUNDLE_KEY_SHARETYPE) == SHARETYPE_COMPANY) {
				view_share.sharePublish(bundle.getInt(ShareView.BUNDLE_KEY_SHAREID), stockName,
						adapter.getShareContent(), null,
						"http://www.blogshare.example/company-info.html?code=" + stockCode);
				return;
			}
			break;
		}
		super.handlerFunction(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_share:
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_SHARETYPE, SHARETYPE_COMPANY);
			view_share.show(bundle);
			break;
		case R.id.ll_addStock:
			progressDialog.show();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(StockAction.PAGRAM_COMPANYCODE, stockCode);
			// The task id picks the direction: 17 removes the favourite and 2 adds it, matching
			// the replies handled above.
			newTask(new StockAction(isFavorite ? 17 : 2, handler), param);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A K-line screen that returns OK passes back its type, defaulting to 0, for the adapter
		// to show.
		if (requestCode == REQUESTCODE_KLINE && resultCode == RESULT_OK)
			adapter.setKLineType(data.getIntExtra(KLineActivity.BUNDLE_KEY_TYPE, 0));
	}

	@Override
	public void exit() {
		Intent intent = new Intent();
		// The result is always RESULT_OK and carries the position passed in, or -1 when none was
		// given, plus the current favourite state.
		intent.putExtra("ITEMPOSITION", itemPosition);
		intent.putExtra("FAVORITE", isFavorite);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public CompanyAdapter getArticleAdapter() {
		// kLineMarkTime is -1 when the extra was absent; the adapter is built during
		// super.onCreate, after the extras were read.
		CompanyAdapter companyAdapter = new CompanyAdapter(this, handler, lv_content, null, kLineMarkTime);
		// 行情返回前K线和分享内容先用传入的代码和名称
		StockBean company = new StockBean();
		company.setCode(stockCode);
		company.setName(stockName);
		companyAdapter.setCompanyInfo(company);
		return companyAdapter;
	}

	@Override
	public int getArticleTaskId() {
		return TaskInterface.TASK_GETCOMPANYARTICLE;
	}

	@Override
	public String getArticleSaveKey() {
		// Uses the stock code as the article save key, which differs for each company.
		return stockCode;
	}
}
