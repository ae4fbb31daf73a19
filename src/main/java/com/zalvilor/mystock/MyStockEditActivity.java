/*
 * Edits the user's stock list: rows can be reordered by dragging, and selected rows can be deleted
 * after a confirmation. Dropping a row at a new index moves it in the adapter and sets isSort.
 * exit() (from the back row) then sends the full code list as TASK_UPDATESTOCK and waits for reply
 * 45 before finishing; if the order never changed or the list is empty, it finishes at once.
 * Delete shows the confirm dialog only when something is selected. The confirm arrives as message
 * 70 and sends the selected codes as TASK_DELMYSTOCK, and a reply 17 with state 2 removes those
 * stocks from the application and clears the selection.
 */
package com.zalvilor.mystock;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.StockAction;
import com.zalvilor.bean.StockBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomConfigureDialog;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.MyStockEditListAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: MyStockEditActivity
 * @Description: 自选股的编辑
 */
public class MyStockEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the stock list and the current selection; the drop listener, delete flow and exit all
     * read from it.
     */
    private MyStockEditListAdapter editAdapter;

    /**
     * Becomes true after a real drag move or message 3. It decides whether exit() uploads the new
     * order.
     */
    private boolean isSort;

    private DragSortListView editList;

    /**
     * Created with the handler; its confirm button arrives as message 70.
     */
    private CustomConfigureDialog delConfigureDialog;

    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mystock_edit);
        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        LinearLayout ll_del = (LinearLayout) findViewById(R.id.ll_del);
        ll_del.setOnClickListener(this);

        DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                // A drop back onto the same index changes nothing and does not mark the list as
                // reordered.
                if (from != to) {
                    editAdapter.moveCheckState(from, to);
                    editAdapter.notifyDataSetChanged();
                    isSort = true;
                }

            }
        };
        progressDialog = new CustomProgressDialog(this, false);
        progressDialog.setMessage("请稍候..");
        editList = (DragSortListView) findViewById(R.id.dslv_editList);
        editList.setDividerHeight(0);
        editAdapter = new MyStockEditListAdapter(this, handler);
        editList.setAdapter(editAdapter);

        editList.setDropListener(onDrop);
        delConfigureDialog = new CustomConfigureDialog(this, true, handler);
        delConfigureDialog.setMessage("是否删除");
        isSort = false;
        MobclickAgent.onEvent(this, "Enter_Stock_Edit"); // 进入编辑自选股页面
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 45:
                // State 2 is silent; any other state shows the returned message. The screen closes
                // either way.
                progressDialog.dismiss();
                int updateState = bundle.getInt("OPTMYSTOCKSTATE");
                String updateMsg = bundle.getString("OPTMYSTOCKMSG");
                if (updateState != 2) {
                    Toast.makeText(this, updateMsg, Toast.LENGTH_SHORT).show();
                }
                finish();
            case 3:
                // Marks the list as reordered, so exit() will sync the new order.
                isSort = true;
                break;
            case 17:
                progressDialog.dismiss();
                int delState = bundle.getInt("OPTMYSTOCKSTATE");
                String delMsg = bundle.getString("OPTMYSTOCKMSG");
                // State 2 means the delete succeeded. The selection is read again here; it is the
                // same one that was sent, since only removeLocalStock clears it.
                if (delState == 2) {
                    List<StockBean> delList = editAdapter.getSelectedPositions();
                    // 从本地移除
                    removeLocalStock(delList);
                }
                Toast.makeText(this, delMsg, Toast.LENGTH_SHORT).show();
                break;
            case 70: // 删除确认，弹出框点击确定
                List<StockBean> delList = editAdapter.getSelectedPositions();
                // The confirm path checks again; with an empty selection nothing is sent.
                if (delList.size() == 0) {
                    Toast.makeText(this, "请选择要删除的股票", Toast.LENGTH_SHORT).show();
                    break;
                }
                progressDialog.setMessage("删除中..");
                progressDialog.show();
                // Each code is followed by ';', e.g. codes 600000 and 000001 give
                // "600000;000001;".
                StringBuffer sb = new StringBuffer();
                for (StockBean stock : delList) {
                    sb.append(stock.getCode()).append(";");
                }
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("COMPANYCODE", sb.toString());
                StockAction delStock = new StockAction(TaskInterface.TASK_DELMYSTOCK, handler);

                newTask(delStock, param);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                exit();
                break;
            case R.id.ll_del:
                if (!editAdapter.getSelectedPositions().isEmpty()) {
                    delConfigureDialog.show();
                } else {
                    String toastMsg = getResources().getString(R.string.noItemSelected);
                    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    public void exit() {
        // The full list in its current order is sent, in the same "code;" format as a delete. The
        // screen finishes only in case 45, when the reply arrives.
        if (isSort) {
            List<StockBean> list = editAdapter.getMyStockData();
            if (!list.isEmpty()) {
                progressDialog.setMessage("正在同步自选股，请耐心等待");
                progressDialog.show();

                StockAction updateStock = new StockAction(TaskInterface.TASK_UPDATESTOCK, handler);

                Map<String, Object> param = new HashMap<String, Object>();
                String codes = "";
                for (StockBean sb : editAdapter.getMyStockData()) {
                    codes += sb.getCode() + ";";
                }
                param.put("COMPANYCODE", codes);
                newTask(updateStock, param);
                return;
            }
        }
        finish();
    }

    // 移除本地自选股票
    private void removeLocalStock(List<StockBean> removeList) {
        for (StockBean item : removeList) {
            application.removeMyStock(item.getCode());
        }
        editAdapter.getSelectedPositions().clear();
        editAdapter.notifyDataSetChanged();
    }
}
