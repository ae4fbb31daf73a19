/*
 * Base screen for a pull-to-refresh list of blog articles whose adapter, list-load task id and
 * storage key come from the concrete subclass. Pull-down and pull-up gestures call
 * updateArticleDate, which starts an ArticleAction task. Its result returns through
 * handlerFunction, which merges the batch into the adapter and clears the two in-flight flags so
 * the next load may start. The same handler receives messages carrying BlogAdapter bundle keys
 * (open detail, comment, repost, like, favourite, share) and the results of the publish and
 * article tasks. onActivityResult turns editor and detail-screen results into new tasks or row
 * updates, a one-minute runnable redraws the list while resumed, and onDestroy stores the
 * refreshed list.
 */
package com.zalvilor.mystock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.ArticleAction;
import com.zalvilor.action.PublishAction;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.BlogActivityImp;
import com.zalvilor.component.BlogAdapter;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.ShareView;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.TaskInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class  BlogActivity <T extends BlogAdapter> extends BaseActivity
        implements BlogActivityImp<T> {

    /**
     * Every started load must end with onPullDownRefreshComplete or onPullUpRefreshComplete. That
     * call happens in handlerFunction, or in the refresh listener when no task was started.
     */
    public PullToRefreshListView pv_content;
    public ListView lv_content;
    public ShareView view_share;
    /**
     * Adapter from getArticleAdapter. Its article list is the row model that every position in
     * message bundles and activity results indexes into.
     */
    public T adapter;
    public CustomProgressDialog progressDialog;
    /**
     * True when no load of that kind is pending. updateArticleDate starts a request only when both
     * are true and sets one to false, or both for the first load; handlerFunction sets them back
     * to true when the task reports.
     */
    protected boolean loadLastComplete, loadMoreComplete;
    /**
     * Becomes true once the first non-empty batch has replaced the list. Before that, every load
     * is forced to a newest-first load that clears the list, and onDestroy writes to the database
     * only when this is true.
     */
    public boolean dataAfterRefresh;
    /**
     * Start time of the newest batch and end time of the oldest, taken from result bundles; both
     * stay -1 until the first batch. Pull-down sends articleStartTime as "SARTTIME", and pull-up
     * sends articleEndTime as "ENDTIME".
     */
    public long articleStartTime, articleEndTime;
    /**
     * Self-reposting task that redraws the list every 60 seconds so row times stay current. It is
     * posted in onResume and removed in onPause.
     */
    public Runnable refreshArticleTime;
    /**
     * Overlay made visible while the share panel is shown; tapping it dismisses the panel.
     */
    private View view_mask;

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, and 5 and 6
     * share one branch.
     */
    public static final int REQUESTCODE_BROCAST = 5, REQUESTCODE_COMMENT = 6,
            REQUESTCODE_PUBLISH = 7,REQUESTCODE_ARTICLEDETAIL = 8;
    /**
     * Share type written into the bundle before the share panel opens (case 128) and checked again
     * when a share target is chosen (case 60).
     */
    private int SHARETYPE_BLOGARTICLE = 2;
    public String BUNDLE_KEY_SHARETYPE = "SHARETYPE";

    /**
     * Returns the article title, falling back to rTitle when the title is null or empty and rType
     * is not -1. For example, a blank title with rType 0 gives rTitle, while with rType -1 the
     * blank title itself is returned.
     */
    public String getShareTitle(ArticleBean article) {
        String title = article.getTitle();
        if ((title == null || "".equals(title))
                && article.getrType() != -1)
            title = article.getrTitle();
        return title;
    }

    /**
     * Share text is the summary followed by " 分享自" and the app name; through string concatenation
     * a null summary becomes the text "null".
     */
    public String getShareContent(ArticleBean article) {
        String context = article.getSummary() + " 分享自" + Constant.appName;
        return context;
    }

    /**
     * Same fallback rule as getShareTitle: rUimg is used when uimg is null or empty and rType is
     * not -1.
     */
    public String getShareImage(ArticleBean article) {
        String url = article.getUimg();
        if ((url == null || "".equals(url)) && article.getrType() != -1)
            url = article.getrUimg();
        return url;
    }

    /**
     * 初始化参数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags start true so a load can be accepted. Times at -1 and dataAfterRefresh false
        // mark that no batch has arrived yet.
        loadLastComplete = true;
        loadMoreComplete = true;
        dataAfterRefresh = false;
        articleStartTime = -1;
        articleEndTime = -1;
        pv_content = (PullToRefreshListView) findViewById(R.id.pv_content);
        // Both directions start enabled. Pull-up is switched off in handlerFunction once a batch
        // comes back shorter than the requested limit.
        pv_content.setPullRefreshEnabled(true);
        pv_content.setPullLoadEnabled(true);

        lv_content = pv_content.getRefreshableView();
        //生成adapter
        adapter = getArticleAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnScrollListener(adapter);
        // 0xeeeeee has a zero alpha byte, so the divider is transparent, and its height is 0
        // anyway. Cache hint 0 is transparent too.
        lv_content.setDivider(new ColorDrawable(0xeeeeee));
        lv_content.setDividerHeight(0);
        lv_content.setCacheColorHint(0);
        pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            // Pull-down asks for newer articles (type 0). If updateArticleDate refuses because a
            // load is still running, no task will report back, so the header is completed here at
            // once.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String optResult = updateArticleDate(0, false);
                if (optResult == ERROR) {
                    pv_content.onPullDownRefreshComplete();
                }
            }

            // Pull-up asks for older articles (type 1). On refusal the footer is completed here
            // for the same reason.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String optResult = updateArticleDate(1, false);
                if (optResult == ERROR) {
                    pv_content.onPullUpRefreshComplete();
                }
            }
        });
        view_share = (ShareView) findViewById(R.id.sharePanel);
        view_mask = findViewById(R.id.view_mask);
        view_mask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (view_share.isShow())
                    view_share.dismiss();
            }
        });
        // The panel posts its events to this activity's handler and uses the share_blog_main
        // layout. The status listener below toggles the mask.
        view_share.init(this, handler, R.layout.share_blog_main);
        view_share.setEnabled(true);
        view_share.setOnStatusListener(new shareViewStatusListener());

        // Shown before publish, like and favourite tasks, and by updateArticleDate when isLoading
        // is true; the matching result cases dismiss it.
        progressDialog = new CustomProgressDialog(this, true);
        progressDialog.setMessage("请稍候..");

        // The runnable posts itself again each time it runs, so one post from onResume keeps a
        // chain going until removeCallbacks stops it.
        refreshArticleTime = new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "refresh article time");
                adapter.notifyDataSetChanged();
                handler.postDelayed(refreshArticleTime, 60 * 1000);
            }
        };
    }

    /**
     * 每分钟刷新，更新文章刷新时间
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a single chain even if onResume runs twice without onPause in
        // between.
        handler.removeCallbacks(refreshArticleTime);
        handler.postDelayed(refreshArticleTime, 60 * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the redraw chain while the screen is not in front.
        handler.removeCallbacks(refreshArticleTime);
    }

    /**
     * 保存数据到数据库中
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 保存刷新过后的数据
        if (dataAfterRefresh) {
            // Replaces the stored articles under the subclass's save key with the current adapter
            // list, passing 10 to saveData2DB. Without a non-empty refresh the stored data stays
            // as it was, so a session that never received articles does not wipe it.
            application.delDataOnDB(ArticleBean.class,
                    getArticleSaveKey());
            application.saveData2DB(adapter.getArticleList(), 10);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void handlerFunction(Message msg) {
        // Every case reads its inputs from the message's data bundle. The list-load result is
        // tested first because its id comes from the subclass rather than from a fixed case label.
        Bundle bundle = msg.getData();
        if (msg.what == getArticleTaskId()) {
            progressDialog.dismiss();
            int requestState = bundle.getInt("STATE");
            String requestMsg = bundle.getString("MSG");
            // STATE 2 means success. Any other value shows MSG and still falls through to clearing
            // the in-flight flags below.
            if (requestState != 2) {
                Toast.makeText(this, requestMsg, Toast.LENGTH_SHORT).show();
            } else {
                List<ArticleBean> articleList = (ArrayList<ArticleBean>) bundle
                        .getSerializable("DATA");
                int articleLimit = bundle.getInt("BUNDLE_KEY_LIMIT");
                // A batch shorter than BUNDLE_KEY_LIMIT means no older data remains. On the first
                // load both flags are false and dataAfterRefresh is false, so pull-up is disabled
                // silently. On a later pull-up, where only loadMoreComplete is false, it is
                // disabled with a toast; for example, a limit of 10 with 3 articles returned does
                // this. A short pull-down batch after the first load changes nothing here.
                if (articleList.size() < articleLimit) {
                    if (!loadLastComplete && !dataAfterRefresh)
                        pv_content.setPullLoadEnabled(false);
                    else if (!loadMoreComplete) {
                        pv_content.setPullLoadEnabled(false);
                        Toast.makeText(this, "没有更多文章了", Toast.LENGTH_SHORT).show();
                    }
                }
                if (!articleList.isEmpty()) {
                    // The first load (loadLastComplete false, dataAfterRefresh false) clears the
                    // list, records ENDTIME as the oldest boundary and sets dataAfterRefresh. Both
                    // the first load and later pull-downs record STARTTIME and insert the batch
                    // through addArticle with 0.
                    if (!loadLastComplete) {
                        if (!dataAfterRefresh) {
                            articleEndTime = bundle.getLong("ENDTIME");
                            adapter.getArticleList().clear();
                            dataAfterRefresh = true;
                        }
                        articleStartTime = bundle.getLong("STARTTIME");
                        adapter.addArticle(0, articleList);
                        adapter.notifyDataSetChanged();
                    } else if (!loadMoreComplete) {
                        articleEndTime = bundle.getLong("ENDTIME");
                        adapter.addArticle(1, articleList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            // Both flags are reset and both widgets are completed after every result, success or
            // not. On the first load both flags were false, so header and footer are both
            // completed.
            if (!loadLastComplete) {
                loadLastComplete = true;
                pv_content.onPullDownRefreshComplete();
            }
            if (!loadMoreComplete) {
                loadMoreComplete = true;
                pv_content.onPullUpRefreshComplete();
            }
        } else
            switch (msg.what) {
                //--------------------------------------------------------------转发博文
                case 15:
                    // Repost result. On DOACTIONRESULT 2 the row at ITEMPOSITION gets its bc count
                    // raised by one, and a newer-articles load is attempted; that attempt is
                    // dropped if another load is still running. The dialog shown when the task
                    // started is dismissed either way.
                    progressDialog.dismiss();
                    int brocastState = bundle.getInt("DOACTIONRESULT");
                    String brocastMsg;
                    if (brocastState == 2) {
                        int brocastPosition = bundle
                                .getInt("ITEMPOSITION");
                        ArticleBean brocastArticle = adapter.getArticleList().get(brocastPosition);
                        brocastArticle.setBc(brocastArticle.getBc() + 1);
                        adapter.notifyDataSetChanged();
                        updateArticleDate(0, false);
                        brocastMsg = "转发博文成功";
                    } else
                        brocastMsg = "转发博文失败";
                    Toast.makeText(this, brocastMsg, Toast.LENGTH_SHORT).show();
                    break;

                //-----------------------------------------------------------------评论
                case 13:
                    // Comment result, handled like the repost result but raising cc and logging
                    // the Publish_Article analytics event on success.
                    progressDialog.dismiss();
                    int commentState = bundle.getInt("DOACTIONRESULT");
                    if (commentState == 2) {
                        MobclickAgent.onEvent(this, "Publish_Article");
                        int commentPosition = bundle
                                .getInt("ITEMPOSITION");
                        ArticleBean commentArticle = adapter.getArticleList().get(commentPosition);
                        commentArticle.setCc(commentArticle.getCc() + 1);
                        adapter.notifyDataSetChanged();
                        updateArticleDate(0, false);
                        Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
                    break;

                //-----------------------------------------------------------------推荐
                case 11:
                    // Like result: on success the rc count of the row rises by one. Unlike repost
                    // and comment, this case does not reload the list.
                    progressDialog.dismiss();
                    int recommentState = bundle
                            .getInt("DOACTIONRESULT");
                    if (recommentState == 2) {
                        int recommengPosition = bundle
                                .getInt("ITEMPOSITION");
                        adapter.getArticleList().get(recommengPosition)
                                .setRc(adapter.getArticleList().get(recommengPosition).getRc() + 1);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this, "点赞失败", Toast.LENGTH_SHORT).show();
                    break;
                //----------------------------------------------------------------收藏文章
                case 16:
                    // Favourite result: the row's favourite flag is set from FAVORITETYPE and MSG
                    // is shown whatever the outcome. There is no notifyDataSetChanged here, so the
                    // row redraws on the next list refresh, such as the one-minute tick.
                    progressDialog.dismiss();
                    String favoriteMsg = bundle.getString("MSG");
                    boolean isFavorite = bundle.getBoolean("FAVORITETYPE");
                    int favoriteItemPosition = bundle
                            .getInt("ITEMPOSITION");
                    adapter.getArticleList().get(favoriteItemPosition).setFavorite(isFavorite);
                    Toast.makeText(this, favoriteMsg, Toast.LENGTH_SHORT).show();
                    break;
                //----------------------------------------------------------------跳转到分享页面
                case 60:
                    // Share target chosen. Only a bundle carrying SHARETYPE_BLOGARTICLE, as case
                    // 128 writes it, leads to sharePublish. The share id picks the target, and the
                    // article at the given position supplies title, text and image.
                    if (view_share != null) {
                        int shareType = bundle.getInt(BUNDLE_KEY_SHARETYPE);
                        if (SHARETYPE_BLOGARTICLE == shareType) {
                            int shareID = bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
                            int sharePosition = bundle
                                    .getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                            ArticleBean shareArticle = adapter.getArticleList()
                                    .get(sharePosition);
                            // Article link built from the author uid and the article uuid as query
                            // parameters.
                            String shareUrl = "http://www.blogshare.example/article-info.html?uid="
                                    + shareArticle.getUid() + "&uuid=" + shareArticle.getUuid();
                            view_share.sharePublish(shareID, getShareTitle(shareArticle),
                                    getShareContent(shareArticle), getShareImage(shareArticle),
                                    shareUrl);
                        }
                    }
                    break;
                //--------------------------------------------------------------跳转到文章详情页面
                case 120:
                    // Opens the detail screen for the row. Its position travels along so the
                    // REQUESTCODE_ARTICLEDETAIL result can update or remove the same row.
                    long itemUid = bundle.getLong(BlogAdapter.BUNDLE_KEY_ARTICLE_UID);
                    String itemUuid = bundle.getString(BlogAdapter.BUNDLE_KEY_ARTICLE_UUID);
                    int itemPosition = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                    Intent articleDetail = new Intent(this, ArticleDetailActivity.class);
                    articleDetail.putExtra(ArticleDetailActivity.PAGRAM_AUID, itemUid);
                    articleDetail.putExtra(ArticleDetailActivity.PAGRAM_UUID, itemUuid);
                    articleDetail.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION, itemPosition);
                    articleDetail.putExtra(ArticleDetailActivity.PAGRAM_GOTOCOMMENT,
                            bundle.getBoolean(BlogAdapter.BUNDLE_KEY_GOTOCOMMENT));
                    // The tag is passed only when the subclass returns a non-empty one; the
                    // default null adds nothing.
                    if(!TextUtils.isEmpty(getPublishTag())){
                        articleDetail.putExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG,getPublishTag());
                    }
                    startActivityForResult(articleDetail, REQUESTCODE_ARTICLEDETAIL);
                    break;
                //--------------------------------------------------------------跳转到用户信息
                case 121:
                    long userUid = bundle.getLong(BlogAdapter.BUNDLE_KEY_ARTICLE_UID);
                    Intent userIntent = new Intent(this, UserInfoActivity.class);
                    // With CLEAR_TOP, if a UserInfoActivity is already in the task, the activities
                    // above it are closed instead of a new copy being stacked on top.
                    userIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    userIntent.putExtra("UID", userUid);
                    startActivity(userIntent);
                    break;
                //-------------------------------------------------------------预览图片
                case 122:
                    String imageSrc = bundle.getString(BlogAdapter.BUNDLE_KEY_IMAGE_SRC);
                    Intent imageReviewIntent = new Intent(this, ImageUploadActivity.class);
                    imageReviewIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC, imageSrc);
                    imageReviewIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_ISUPLOAD, false);
                    startActivity(imageReviewIntent);
                    break;
                //-------------------------------------------------------------评论
                case 124:
                    int commentIndex = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                    Intent commentIntent = new Intent(this, PublishActivity.class);
                    commentIntent.putExtra("TITLE", "评论");
                    // Opens the editor for a comment. The row position is handed over so the
                    // REQUESTCODE_COMMENT result in onActivityResult can find the article again.
                    commentIntent.putExtra("ITEMPOSITIOn", commentIndex);
                    startActivityForResult(commentIntent, REQUESTCODE_COMMENT);
                    break;
                //-------------------------------------------------------------转发博文
                case 127:
                    int brocasIndex = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                    Intent brocastIntent = new Intent(this, PublishActivity.class);
                    brocastIntent.putExtra("TITLE", "转发博文");
                    // ALLOWEMPTY is set to true only for reposts; the comment editor in case 124
                    // does not receive it.
                    brocastIntent.putExtra("ALLOWEMPTY", true);
                    brocastIntent.putExtra("ITEMPOSITIOn", brocasIndex);
                    try {
                        ArticleBean broadcastArticle = adapter.getArticleList().get(brocasIndex);
                        // When the row is itself a repost (rType not -1), the editor receives TAG
                        // in the form //@nick :summary. For example, nick A and summary B give
                        // "//@A :B".
                        if (broadcastArticle.getrType() != -1) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("//@").append(broadcastArticle.getNick()).append(" :")
                                    .append(broadcastArticle.getSummary());
                            brocastIntent.putExtra("TAG", buffer.toString());
                        }
                    } catch (Exception e) {
                        // Any error reading the row, such as a position outside the list, is only
                        // logged; the editor still opens, without TAG.
                        Log.e(TAG, "broadcast button:get article info error");
                    }
                    startActivityForResult(brocastIntent, REQUESTCODE_BROCAST);
                    break;
                //-------------------------------------------------------------显示分享面板
                case 128:
                    if (view_share != null) {
                        // The share type goes into the bundle the panel receives, so the later
                        // share-target message (case 60) can be matched against it.
                        bundle.putInt(BUNDLE_KEY_SHARETYPE, SHARETYPE_BLOGARTICLE);
                        view_share.show(bundle);
                    }
                    break;
                //-------------------------------------------------------------赞一个
                case 125:
                    // Like request: the dialog stays up until a result message dismisses it. The
                    // position goes along as ITEMPOSITION so the row can be found again.
                    progressDialog.show();
                    MobclickAgent.onEvent(this, "Up_Article");
                    String recommendUuid = bundle.getString(BlogAdapter.BUNDLE_KEY_ARTICLE_UUID);
                    int recommendPosition = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                    Map<String, Object> pagram = new HashMap<String, Object>();
                    pagram.put("PUUID", recommendUuid);
                    pagram.put("ITEMPOSITION", recommendPosition);
                    PublishAction recommentAction = new PublishAction(
                            TaskInterface.TASK_DOARTICLERECOMMENT,
                            handler);
                    newTask(recommentAction, pagram);
                    break;
                //--------------------------------------------------------------收藏
                case 126:
                    boolean isFavorate = bundle
                            .getBoolean(BlogAdapter.BUNDLE_KEY_ARTICLE_ISFAVORITE);
                    // An article already marked as favourite only gets a toast; no task is started
                    // and the dialog is not shown.
                    if (isFavorate)
                        Toast.makeText(this, "该文章已经收藏", Toast.LENGTH_SHORT).show();
                    else {
                        progressDialog.show();
                        int favoriteItem = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                        String favoriteUuid = bundle.getString(BlogAdapter.BUNDLE_KEY_ARTICLE_UUID);
                        Map<String, Object> favoratePagram = new HashMap<String, Object>();
                        favoratePagram.put("UUID", favoriteUuid);
                        favoratePagram.put("ItemPOSITION", favoriteItem);
                        // ISFAVORITE is always false in this branch, since the true case was
                        // handled above.
                        favoratePagram.put("ISFAVORITE", isFavorate);
                        ArticleAction articleFavorite = new ArticleAction(TaskInterface.TASK_ARTICLEFAVORITE,
                                handler);
                        newTask(articleFavorite, favoratePagram);
                    }

                    break;
                // Stock opportunity: opens CompanyMainActivity with the stock code, name and time
                // from the bundle, under the keys KLINEMARKTIME, STOCKCODE and TOCKNAME.
                case 130:
                    String chanceCode = bundle
                            .getString(BlogAdapter.BUNDLE_KEY_STOCK_CODE);
                    String chanceName = bundle
                            .getString(BlogAdapter.BUNDLE_KEY_STOCK_NAME);
                    long chanceTime = bundle
                            .getLong(BlogAdapter.BUNDLE_KEY_CHANCE_TIME);
                    //跳转到公司概况中的机会主页面
                    Intent chanceCompanyIntent = new Intent(this,CompanyMainActivity.class);
                    chanceCompanyIntent.putExtra("KLINEMARKTIME",chanceTime);
                    chanceCompanyIntent.putExtra("STOCKCODE",chanceCode);
                    chanceCompanyIntent.putExtra("TOCKNAME",chanceName);
                    startActivity(chanceCompanyIntent);
                    break;
            }
    }

    /**
     * 获取最新文章
     */
    public String updateArticleDate(int type, boolean isLoading) {
        // Starts a list load unless a load of either kind is still running. It returns SUCCESS
        // when a task was started and ERROR otherwise. Type 0 sends articleStartTime and type 1
        // sends articleEndTime, each with a limit of 10; isLoading only controls the progress
        // dialog. The result arrives in handlerFunction under getArticleTaskId.
        if (loadLastComplete && loadMoreComplete) {
            if (isLoading)
                progressDialog.show();
            Map<String, Object> pagram = new HashMap<String, Object>();
            // Before the first non-empty batch, any request becomes type 0 and also marks the
            // pull-up side busy, so handlerFunction treats it as the first load. For example, a
            // pull-up at that point sends SARTTIME -1 and ENDTIME 0 rather than articleEndTime.
            if (!dataAfterRefresh) {
                type = 0;
                loadMoreComplete = false;
            }
            // The unused boundary is sent as 0. After the first load, a type other than 0 or 1
            // leaves both flags true and sends only the limit.
            switch (type) {
                case 0:
                    loadLastComplete = false;
                    pagram.put("SARTTIME", articleStartTime);
                    pagram.put("ENDTIME", 0);
                    break;
                case 1:
                    loadMoreComplete = false;
                    pagram.put("ENDTIME", articleEndTime);
                    pagram.put("SARTTIME", 0);
                    break;
            }
            pagram.put("PAGRAM_LIMIT", 10);
            ArticleAction action = new ArticleAction(
                    getArticleTaskId(), handler);
            newTask(action,
                    pagram);
            return SUCCESS;
        } else
            return ERROR;
    }

    /**
     * 分享页面设置状态
     */
    public class shareViewStatusListener implements ShareView.onStatusListener {

        @Override
        public void onShow() {
            // The mask's visibility follows the panel, so a tap outside the panel reaches the
            // mask's click listener.
            view_mask.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDismiss() {
            view_mask.setVisibility(View.GONE);
        }
    }

    /**
     * 回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled editor or detail screen changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUESTCODE_BROCAST:
                case REQUESTCODE_COMMENT:
                    //评论，转发请求
                    progressDialog.show();
                    // Position comes back under BUNDLE_KEY_ITEMPOSITION with -1 as the default and
                    // is looked up in the current adapter list.
                    int position = data.getIntExtra("BUNDLE_KEY_ITEMPOSITION", -1);
                    String content = data.getStringExtra("BUNDLE_KEY_CONTENT");
                    int taskId = -1;
                    Map<String, Object> param = new HashMap<String, Object>();
                    ArticleBean article = adapter.getArticleList().get(position);
                    if (REQUESTCODE_BROCAST == requestCode) {
                        // Task id 15 matches the repost result case in handlerFunction. The
                        // request carries the author uid and the article uuid, plus REUUID with
                        // the reposted article's uuid when the row is itself a repost.
                        taskId = 15;
                        param.put("CONTENT", content);
                        param.put("AUID", article.getUid());
                        param.put("PUUID", article.getUuid());

                        if (article.getrType() != -1) {
                            param.put("REUUID", article.getrUuid());
                        }
                        if(!TextUtils.isEmpty(getPublishTag()))
                            param.put("TAGS",getPublishTag());
                    } else if (REQUESTCODE_COMMENT == requestCode) {
                        // Task id 13 matches the comment result case; only the article uuid and
                        // the text are sent.
                        taskId = 13;
                        param.put("PUUID", article.getUuid());
                        param.put("CONTENT", content);
                    }
                    // Adds the subclass tag for comments too; for reposts the same TAGS value is
                    // simply written again.
                    if(!TextUtils.isEmpty(getPublishTag()))
                        param.put("TAGS",getPublishTag());
                    // Cases 15 and 13 read ITEMPOSITION from their result bundle to find the row
                    // whose count they raise.
                    param.put("ITEMPOSITION", position);
                    PublishAction publishAction = new PublishAction(taskId, handler);
                    newTask(publishAction, param);
                    break;
                case REQUESTCODE_ARTICLEDETAIL:
                    // Result type 1 copies the detail screen's favourite, repost and comment
                    // values onto the row, and result type 2 removes the row. Any other type,
                    // including the default 0, leaves the list alone.
                    int articleResultType = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_RESULTTYPE,
                            0);
                    int articlePosition = data.getIntExtra(
                            ArticleDetailActivity.BUNDLE_KEY_ITEMPOSITION, -1);
                    switch (articleResultType) {
                        case 1:
                            boolean isFavorite = data.getBooleanExtra(
                                    ArticleDetailActivity.BUNDLE_KEY_ISFAVORITE, false);
                            int brocastCount = data.getIntExtra(
                                    ArticleDetailActivity.BUNDLE_KEY_BROCASTCOUNT, 0);
                            int commentCount = data.getIntExtra(
                                    ArticleDetailActivity.BUNDLE_KEY_COMMENTCOUNT, 0);
                            boolean isRecomment = data.getBooleanExtra(
                                    ArticleDetailActivity.BUNDLE_KEY_ISRECOMMENT, false);
                            ArticleBean articleBean = adapter.getArticleList().get(articlePosition);
                            articleBean.setFavorite(isFavorite);
                            articleBean.setBc(brocastCount);
                            articleBean.setCc(commentCount);
                            // The like flag only adds one to the current rc count, while bc and cc
                            // are replaced by the returned totals.
                            if (isRecomment)
                                articleBean.setRc(articleBean.getRc() + 1);
                            adapter.notifyDataSetChanged();
                            // When the detail screen sets ISREFRESH, newer articles are loaded as
                            // well, subject to the same in-flight check.
                            if (data.getBooleanExtra(ArticleDetailActivity.BUNDLE_KEY_ISREFRESH,
                                    false)) {
                                updateArticleDate(0, false);
                            }
                            break;
                        case 2:
                            // Removing the row shifts every later row up by one position.
                            adapter.getArticleList().remove(articlePosition);
                            adapter.notifyDataSetChanged();
                            break;
                    }
                    break;
            }
        }
    }
    /**
     * 设置发布brocast的时候携带的tag
     */
    public String getPublishTag(){
        // Default is no tag. A subclass returning a non-empty string adds PAGRAM_PUBLISHTAG to the
        // detail intent and TAGS to repost and comment requests.
        return null;
    }
}
