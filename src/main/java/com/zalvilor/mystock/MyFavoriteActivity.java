/*
 * Shows the user's favourite articles, built on BlogActivity, which supplies the list, adapter,
 * handler and progress dialog. Three hooks feed the base class: an adapter seeded from data cached
 * under "KEY_FAVORITE", the TASK_GETMYFAVORITE task id, and the same key for saving.
 * Un-favouriting a row goes as message 126 from the adapter, which starts an ArticleAction task;
 * its reply (message 16) drops the row at the returned position. A result from the detail screen
 * (request 8) also drops the row if the article is no longer a favourite. Every other message goes
 * to BlogActivity, after message 120 logs a read event.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.ArticleAction;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.component.BlogAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: MyFavoriteActivity
 * @Description: 收藏列表
 */
public class MyFavoriteActivity extends BlogActivity<BlogAdapter> implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already attached when BlogActivity's
        // onCreate runs.
        setContentView(R.layout.myfavorite_main);
        super.onCreate(savedInstanceState);

        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        // 更新数据
        updateArticleDate(0, true);
        MobclickAgent.onEvent(this, "Enter_Fav_Article"); // 进入我的收藏列表
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                // Disabling the button while finishing stops a second tap from firing again.
                v.setClickable(false);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            // Every row here is a favourite, so its favourite button takes the article out.
            case 126:
                // The reply to this task (case 16) carries ITEMPOSITION, the index of the row that
                // is removed.
                progressDialog.show();
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("UUID", bundle.getString(BlogAdapter.BUNDLE_KEY_ARTICLE_UUID));
                param.put("ItemPOSITION", bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION));
                param.put("ISFAVORITE", true);
                newTask(new ArticleAction(TaskInterface.TASK_ARTICLEFAVORITE, handler), param);
                break;
            case 16:
                progressDialog.dismiss();

                String favoriteMsg = bundle.getString("MSG");

                int favoriteItemPosition = bundle.getInt("ITEMPOSITION");
                // Removes by index from the adapter's own list and then redraws; the toast shows
                // the message from the reply.
                adapter.getArticleList().remove(favoriteItemPosition);
                adapter.notifyDataSetChanged();
                Toast.makeText(this, favoriteMsg, Toast.LENGTH_SHORT).show();
                break;
            case 120:
                MobclickAgent.onEvent(MyFavoriteActivity.this, "Read_Fav_Article");
                // 统计后继续交给父类处理
            default:
                super.handlerFunction(msg);
                break;
        }
    }

    @Override
    public String updateArticleDate(int type, boolean isLoading) {
        // 请求数据
        String result = super.updateArticleDate(type, isLoading);

        // Analytics fires only when the base class reports SUCCESS: type 0 logs a refresh, any
        // other type logs a load-more.
        if (result == SUCCESS) {
            if (type == 0) {
                MobclickAgent.onEvent(this, "Refresh_Fav_Article"); // 刷新我的收藏文章
            } else {
                MobclickAgent.onEvent(this, "Load_More_Fav_Article"); // 加载更多我的收藏文章
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 8 is answered by ArticleDetailActivity, where result type 1 means the favourite
        // state changed. isFavorite defaults to true, so a missing extra keeps the row.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8:
                    int articleResultType = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_RESULTTYPE, 0);
                    int articlePosition = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_ITEMPOSITION, -1);
                    switch (articleResultType) {
                        case 1: // 收藏状态改变的回调
                            boolean isFavorite = data.getBooleanExtra(ArticleDetailActivity.BUNDLE_KEY_ISFAVORITE, true);
                            if (!isFavorite) {
                                adapter.getArticleList().remove(articlePosition);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public BlogAdapter getArticleAdapter() {
        // Reads the cache under the same key getArticleSaveKey returns, so the list shows the last
        // saved favourites before any refresh.
        List<ArticleBean> initData = application.getDataFromDB("KEY_FAVORITE", ArticleBean.class);
        return new BlogAdapter(this, handler, lv_content, initData, true);
    }

    @Override
    public int getArticleTaskId() {
        return TaskInterface.TASK_GETMYFAVORITE;
    }

    @Override
    public String getArticleSaveKey() {
        return "KEY_FAVORITE";
    }

}
