/*
 * Searches users by nickname on a server and shows the paged results in a list. A keyword message
 * (what 4) starts a fresh page-1 search, and a pull-up on the list asks for the next page.
 * updateSearchReesult builds the request and hands a SystemAction to newTask. Its reply (what 84)
 * carries back the fType it was sent with, so the handler either replaces the list or appends to
 * it. pageNo and loadMoreComplete are shared by the request and reply paths so that only one
 * load-more runs at a time. Message 1 carries a user id from ContactAdapter and opens
 * UserInfoActivity.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvilor.action.SystemAction;
import com.zalvilor.bean.User;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.ContactAdapter;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.SearchInputWatcher;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFromNet extends BaseActivity implements View.OnClickListener{
    private EditText et_input;
    private LinearLayout ll_clearKey;
    private SearchInputWatcher inputWatcher;
    private ContactAdapter adapter;
    private PullToRefreshListView pv_content;
    private ListView lv_content;
    /**
     * Reset to 1 for each new search and incremented before each load-more request; the handler
     * rolls it back if that request fails.
     */
    private int pageNo = 1;
    /**
     * Set false when a load-more request is sent and true when its reply arrives; while it is
     * false, further pull-ups are refused with ERROR.
     */
    private boolean loadMoreComplete = true;
    private final int PAGE_LIMIT = 10;
    private final int SEARACH_TYPE = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_from_server_main);
        
        View ll_back = findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        // 用户昵称搜索输入框
        et_input = (EditText) findViewById(R.id.et_searchInput);
        et_input.setHint("请输入用户昵称");
        inputWatcher = new SearchInputWatcher(handler);
        et_input.addTextChangedListener(inputWatcher);
        et_input.setFocusable(true);
        et_input.requestFocus();

        // 搜索到的用户列表
        ll_clearKey = (LinearLayout) findViewById(R.id.ll_clear);
        ll_clearKey.setOnClickListener(this);
        pv_content = (PullToRefreshListView) findViewById(R.id.pv_content);
        // Pull-up loading stays off until a reply reports another page (hasNext); pull-down
        // refresh is never used here.
        pv_content.setPullLoadEnabled(false);
        pv_content.setPullRefreshEnabled(false);
        lv_content = pv_content.getRefreshableView();
        lv_content.setDividerHeight(0);
        adapter = new ContactAdapter(this,handler,lv_content);
        lv_content.setAdapter(adapter);
        lv_content.setOnScrollListener(adapter);
        pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // fType 1 marks an append request. If it is refused because an earlier load-more
                // is still pending, no reply will come, so the pull-up indicator must be closed
                // here.
                String result = updateSearchReesult(1, String.valueOf(et_input.getText()));
                if(result.equals(ERROR))
                {
                    pv_content.onPullUpRefreshComplete();
                }
            }
            
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }


    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
        case 1:
            long uid = bundle.getLong(ContactAdapter.BUNDLE_KEY_UID);
            Intent userIntent = new Intent(this,UserInfoActivity.class);
            userIntent.putExtra("UID", uid);
            startActivity(userIntent);
            break;
        case 4:
            String keyWork = bundle.getString("KEYWORK");
            // An empty keyword clears the results and hides the clear button without calling the
            // server.
            if ("".equals(keyWork)) {
                ll_clearKey.setVisibility(View.GONE);
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
            } else {
                ll_clearKey.setVisibility(View.VISIBLE);
                updateSearchReesult(0 , keyWork);
            }
            break;
        case 84:
            int state = bundle.getInt(SystemAction.BUNDLE_KEY_STATE);
            int fType = bundle.getInt(SystemAction.BUNDLE_KEY_FTYPE);
            // State 2 means success; any other state shows the server's message as a toast and
            // leaves the list as it was.
            if(state != 2)
            {
                String errorMsg = bundle.getString(SystemAction.BUNDLE_KEY_MSG);
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
            else
            {
                List<User> result = (List<User>) bundle.getSerializable(SystemAction.BUNDLE_KEY_DATA);
                boolean hasNext = bundle.getBoolean(SystemAction.BUNDLE_KEY_HAS_NEXT);
                if(hasNext)
                {
                    pv_content.setPullLoadEnabled(true);
                }
                else
                {
                    pv_content.setPullLoadEnabled(false);
                }
                // fType 0 replaces the list from index 0. Otherwise the page is inserted at the
                // current size, so with 10 rows the next page starts at index 10.
                if(fType == 0)
                {
                    adapter.getData().clear();
                    adapter.setData(0,result);
                }
                else
                {
                    int lastIndex = adapter.getData().size();
                    adapter.setData(lastIndex, result);
                }
                adapter.notifyDataSetChanged();
            }
            // Only load-more replies touch the paging guard. On failure pageNo is decremented so
            // the next pull-up retries the same page: a failed request for page 3 sets it back to
            // 2, and the next pull-up asks for 3 again.
            if(fType == 1)
            {
                if(state != 2)
                {
                    pageNo--;
                }
                loadMoreComplete = true;
                pv_content.onPullUpRefreshComplete();
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
        case R.id.ll_back:
            exit();
            break;
        case R.id.ll_clear:
            et_input.setText("");
            break;
        }
    }
    
    private String updateSearchReesult(int fType,String searchKey)
    {
        // A new search resets the page but leaves loadMoreComplete alone, so a pending load-more
        // still blocks pull-ups until its reply arrives.
        if(fType == 0)
        {
            pageNo = 1;
        }
        else
        {
            if(loadMoreComplete)
            {
                pageNo++;                
                loadMoreComplete = false;
            }
            else
            {
                return ERROR;
            }
        }
        Map<String,Object> param = new HashMap<String, Object>();
        param.put(SystemAction.PAGRAM_SEARCH_KEY, searchKey);
        param.put(SystemAction.PAGRAM_SEARCH_PAGE_LIMIT, PAGE_LIMIT);
        param.put(SystemAction.PAGRAM_SEARCH_PAGE_NO, pageNo);
        param.put(SystemAction.PAGRAM_SEARCH_TYPE, SEARACH_TYPE);
        param.put(SystemAction.PAGRAM_FTYPE, fType);
        // SystemAction is given this activity's handler, where handlerFunction reads the state,
        // data, hasNext and fType of the result.
        SystemAction searchAction = new SystemAction(TaskInterface.TASK_SEARCHFROMNET,handler);
        newTask(searchAction, param);
        return SUCCESS;
    }
}
