/*
 * Shows a paged ranking list for the stock game in three rank types, which a header button cycles
 * through. Pull-down reloads page one and pull-up appends the next page. Each load goes through
 * updateRank, which starts a StockGameAction task, and the reply comes back to handlerFunction as
 * message 77. The two completion flags allow only one rank request at a time and tell the handler
 * whether to replace or append rows. Rows post messages 1, 2 and 3 through the shared handler to
 * follow, unfollow or open a user page; follow replies arrive as 78, and onActivityResult copies
 * changes back from the user page.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.StockGameAction;
import com.zalvilor.bean.StockGameRankBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.StockGameRankAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实盘排行榜
 */
public class StockGameRankActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Flags passed to updateRank: LOAD_LAST_FLAG requests page one and replaces the list,
     * LOAD_MORE_FLAG requests the next page and appends to it.
     */
    public static final int LOAD_LAST_FLAG = 1;
    public static final int LOAD_MORE_FLAG = 2;
    // 状态: 刷新第一页数据是否完成
    private boolean loadLastDataComplete;
    // 状态: 加载下一页数据是否完成
    private boolean loadMoreDataComplete;
    // 状态: 请求跳到用户信息页
    private final int REQUEST_CODE_USERINFO = 1;
    // 状态: 每页数据个数
    private final int PAGE_SIZE = 10;
    // 排行榜类型
    private int rankType;
    // 排行榜
    private PullToRefreshListView pv_rank;
    // 排行榜
    private ListView lv_rank;
    // 排行榜适配器
    private StockGameRankAdapter adapter;
    // 等待对话框
    private CustomProgressDialog progressDialog;
    // 排行榜类型字符数组
    private String[] rankTypeArray;
    // 排行榜类型字符
    private TextView tv_stockGameRankType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_game_rank_main);
        // 基本初始化
        rankType = 1;
        // Both flags true means no rank request is in flight, and updateRank sends only in that
        // state.
        loadLastDataComplete = true;
        loadMoreDataComplete = true;

        // 返回
        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        // 排行榜类型文本初始化
        rankTypeArray = new String[] { "日收益率", "周收益率", "月收益率" };
        findViewById(R.id.ll_stockGameRankType).setOnClickListener(this);
        tv_stockGameRankType = (TextView) findViewById(R.id.tv_stockGameRankType);

        // 排行榜展示初始化
        pv_rank = (PullToRefreshListView) findViewById(R.id.pv_stock_game_rank);
        // Pull-up stays off until a page-one reply reports a next page.
        pv_rank.setPullLoadEnabled(false);
        pv_rank.setPullRefreshEnabled(true);
        pv_rank.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            // 刷新排行（第一页）
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // ERROR means a request is already running and nothing was sent, so the pull
                // animation is ended at once; on SUCCESS it stays open until message 77 closes it.
                String result = updateRank(LOAD_LAST_FLAG, false);
                if (ERROR.equals(result)) {
                    pv_rank.onPullDownRefreshComplete();
                }
            }

            // 加载下一页排行
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String result = updateRank(LOAD_MORE_FLAG, false);
                if (ERROR.equals(result)) {
                    pv_rank.onPullUpRefreshComplete();
                }
            }
        });
        lv_rank = pv_rank.getRefreshableView();
        lv_rank.setDividerHeight(0);
        // The adapter gets the handler so that row actions come back to handlerFunction as
        // messages 1, 2 and 3.
        adapter = new StockGameRankAdapter(this, lv_rank, handler);
        lv_rank.setAdapter(adapter);
        lv_rank.setOnScrollListener(adapter);

        // 等待对话框
        progressDialog = new CustomProgressDialog(this, false);
        progressDialog.setMessage("请稍候..");

        // 初始化排行榜
        updateRank(LOAD_LAST_FLAG, true);
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            // 刷新排行
            case 77: {
                // Dismissed on every rank reply, including pull refreshes where it was never
                // shown.
                progressDialog.dismiss();

                // 状态不成功
                int state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
                // State 2 is treated as success; any other state only shows the server message,
                // then falls through to finish the pull animations below.
                if (state != 2) {
                    String stateMsg = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
                    Toast.makeText(this, stateMsg, Toast.LENGTH_SHORT).show();

                }
                // 状态是成功的
                else {
                    // 加载的数据是否合法
                    int type = bundle.getInt(StockGameAction.BUNDLE_KEY_TYPE);
                    // A reply for a rank type other than the one now shown is dropped without
                    // touching the list; the type now shown was not asked for while it ran.
                    if (type != rankType) {
                        // A reply for an older type ends any pending pull-up, marks the gate idle
                        // and asks again for page one of the current type without the dialog. A
                        // type change made while a request was running was refused by updateRank,
                        // so this retry is what loads the new type.
                        if (!loadMoreDataComplete) {
                            pv_rank.onPullUpRefreshComplete();
                        }
                        loadLastDataComplete = true;
                        loadMoreDataComplete = true;
                        updateRank(LOAD_LAST_FLAG, false);
                        break;
                    }
                    // 更新数据
                    @SuppressWarnings("unchecked")
                    List<StockGameRankBean> data = (List<StockGameRankBean>) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
                    boolean hasNext = bundle.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT);
                    // 适配器
                    if (!loadLastDataComplete) {// 刷新第一页
                        // hasNext on page one decides whether pull-up paging is offered at all.
                        if (!hasNext) {// 无下一页
                            pv_rank.setPullLoadEnabled(false);
                        }
                        else {// 有下一页
                            pv_rank.setPullLoadEnabled(true);
                        }
                        // A refresh clears the rows first, so an empty page one leaves an empty
                        // list.
                        adapter.getData().clear();
                        if (!data.isEmpty()) {
                            adapter.setData(1, data);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    if (!loadMoreDataComplete) {// 加载更多
                        if (!hasNext) {// 无下一页
                            pv_rank.setPullLoadEnabled(false);
                        }
                        // An empty extra page adds nothing and skips the redraw; pull-up is
                        // already off when hasNext is false.
                        if (!data.isEmpty()) {
                            adapter.setData(2, data);
                            adapter.notifyDataSetChanged();
                        }
                    }

                }

                // 上下刷新完成
                if (!loadLastDataComplete) {
                    pv_rank.onPullDownRefreshComplete();
                    loadLastDataComplete = true;
                }
                if (!loadMoreDataComplete) {
                    pv_rank.onPullUpRefreshComplete();
                    loadMoreDataComplete = true;
                }
            }
                break;

            // 关注/取消关注
            case 1:
            case 2:
                // Code 1 sends type 1 and code 2 sends type 0. The row position travels with the
                // request so that reply 78 can find the row again.
                long subscribeUid = bundle.getLong(StockGameRankAdapter.BUNDLE_KEY_UID);
                progressDialog.show();
                Map<String, Object> subscribeParam = new HashMap<String, Object>();
                subscribeParam.put(StockGameAction.PARAM_UID, subscribeUid);
                if (msg.what == 1) {
                    subscribeParam.put(StockGameAction.PARAM_TYPE, 1);
                }
                else {
                    subscribeParam.put(StockGameAction.PARAM_TYPE, 0);
                }
                subscribeParam.put(StockGameAction.PARAM_ITEMPOSITION, bundle.getInt(StockGameRankAdapter.BUNDLE_KEY_ITEMPOSITION));
                StockGameAction subscribeAction = new StockGameAction(TaskInterface.TASK_STOCKGAME_SUBSCRIBE, handler);
                newTask(subscribeAction, subscribeParam);
                break;

            // 跳转到用户详情页
            case 3:
                // uid falls back to 0 when absent. The row colour is passed as the background of
                // the user page, and the position comes back in onActivityResult.
                long uid = bundle.getLong(StockGameRankAdapter.BUNDLE_KEY_UID, 0);
                int itemColor = bundle.getInt(StockGameRankAdapter.BUNDLE_KEY_ITEMCOLOR);
                int itemPosition = bundle.getInt(StockGameRankAdapter.BUNDLE_KEY_ITEMPOSITION);
                Intent intent = new Intent(this, StockGameUserInfoActivity.class);
                intent.putExtra(StockGameUserInfoActivity.PARAM_UID, uid);
                intent.putExtra(StockGameUserInfoActivity.PARAM_ITEMPOSITION, itemPosition);
                intent.putExtra(StockGameUserInfoActivity.PARAM_BACKGROUND_RES, itemColor);
                startActivityForResult(intent, REQUEST_CODE_USERINFO);
                break;

            // 关注/取消关注回调
            case 78: {
                progressDialog.dismiss();

                int state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
                if (state == 2) {

                    // 关注人数处理
                    int subscribePosition = bundle.getInt(StockGameAction.BUNDLE_KEY_ITEMPOSITION);
                    // The follow state is flipped from the row's current flag, not from the type
                    // that was sent, and the count moves by one to match, e.g. 5 followers become
                    // 6 on follow.
                    StockGameRankBean item = (StockGameRankBean) adapter.getData().get(subscribePosition);
                    boolean subscribe = !item.isSubscribe();
                    if (subscribe) {
                        item.setSubscribeCount(item.getSubscribeCount() + 1);
                    }
                    else {
                        item.setSubscribeCount(item.getSubscribeCount() - 1);
                    }
                    item.setSubscribe(subscribe);
                    adapter.notifyDataSetChanged();
                }
                // The server message is shown whether or not the change succeeded.
                String stateMsg = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
                Toast.makeText(this, stateMsg, Toast.LENGTH_SHORT).show();
            }
                break;
        }
    }

    /**
     * 更新排行 flag=1，加载第一页；flag=2，加载下一页
     * 
     * @param flag
     * @param progressEnable
     */
    private String updateRank(int flag, boolean progressEnable) {
        String result;
        // A new request is sent only when neither load is pending, so pull-down, pull-up and type
        // changes never overlap.
        if (loadLastDataComplete && loadMoreDataComplete) {
            // 等待对话框
            if (progressEnable) {
                progressDialog.show();
            }

            // 加载数据
            Map<String, Object> param = new HashMap<String, Object>();
            switch (flag) {
                case LOAD_LAST_FLAG:
                    loadLastDataComplete = false;
                    param.put(StockGameAction.PARAM_PAGENO, 1);
                    break;
                case LOAD_MORE_FLAG:
                    loadMoreDataComplete = false;
                    // The next page number comes from the rows already held, using integer
                    // division: with 20 rows and PAGE_SIZE 10 the request is for page 20/10+1 = 3.
                    param.put(StockGameAction.PARAM_PAGENO, adapter.getData().size() / PAGE_SIZE + 1);
                    break;
                default:
                    break;
            }
            // The rank type is read when the request is sent; handlerFunction compares the reply's
            // type with rankType as it is then.
            param.put(StockGameAction.PARAM_TYPE, rankType);
            param.put(StockGameAction.PARAM_PAGESIZE, PAGE_SIZE);
            StockGameAction action = new StockGameAction(TaskInterface.TASK_STOCKGAME_UPDATERANK, handler);
            // 启动任务
            newTask(action, param);
            result = SUCCESS;
        }
        else {
            result = ERROR;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.ll_back:
                exit();
                break;

            // 排行榜类型改变
            case R.id.ll_stockGameRankType:
                // Cycles 1 → 2 → 3 → 1. rankType - 1 indexes rankTypeArray, so the label for type
                // 2 is the weekly one.
                ++rankType;
                rankType = rankType > 3 ? 1 : rankType;
                tv_stockGameRankType.setText(rankTypeArray[rankType - 1]);
                // Jumps to the top before reloading, so the new type's page one is what the user
                // sees.
                lv_rank.setSelection(0);
                updateRank(LOAD_LAST_FLAG, true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_USERINFO:
                    // -1 means the user page returned no position, and then nothing is changed.
                    int position = intent.getIntExtra(StockGameUserInfoActivity.INTENT_KEY_ITEMPOSITION, -1);
                    if (position != -1) {
                        boolean focus = intent.getBooleanExtra(StockGameUserInfoActivity.INTENT_KEY_FOCUS, false);
                        // The position indexes the adapter's current rows, and the row's follow
                        // flag and count are overwritten with the values the user page returned.
                        StockGameRankBean item = (StockGameRankBean) adapter.getData().get(position);
                        item.setSubscribe(focus);
                        long focusCount = intent.getLongExtra(StockGameUserInfoActivity.INTENT_KEY_FOCUSCOUNT, -1);
                        item.setSubscribeCount(focusCount);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so it doesn't outlive the activity's window, then the reference
        // is dropped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
