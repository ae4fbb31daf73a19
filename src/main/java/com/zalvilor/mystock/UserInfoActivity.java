/*
 * Shows a user's profile header above that user's article list and handles the actions raised from
 * the header. onCreate reads the target uid, then updateArticleDate requests the first page. A
 * refresh asks for the user info as well, and case 27 of handlerFunction puts it into the adapter
 * as header data. Header clicks arrive as handler messages: edit profile, the fans and follows
 * lists, follow or unfollow through a UserAction task whose result comes back as message 24 or 23,
 * and opening a chat. Every message except the early return in case 33 is then passed on to
 * BlogActivity's handlerFunction.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.ArticleAction;
import com.zalvilor.action.UserAction;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.User;
import com.zalvilor.component.UserInfoBlogAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoActivity extends BlogActivity<UserInfoBlogAdapter> implements View.OnClickListener{
    /**
     * Intent extra key for the profile's uid. When the extra is absent, the logged-in user's uid
     * is used.
     */
    public static final String PAGRAM_UID = "UID";

    /**
     * Whose profile and articles this page shows. It is also the key under which the articles are
     * cached.
     */
    private long uid;

    private final int REQUESTCODE_USERSETTING = 1;
    private final int REQUESTCODE_RELATIONSHIP = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and uid are set before super.onCreate. Any base setup that looks up views or
        // calls getArticleSaveKey then already sees them.
        setContentView(R.layout.user_info);

        Intent intent = getIntent();
        uid = intent.getLongExtra(PAGRAM_UID, StockApplication.uid);

        super.onCreate(savedInstanceState);

        String activityName;
        // The title depends on whether the shown uid is the logged-in user's own.
        if(uid == StockApplication.uid){
            activityName = getResources().getString(R.string.myUserInfoTitle);
        }else{
            activityName = getResources().getString(R.string.friendUserInfoTitle);
        }

        TextView tv_activityName = (TextView)findViewById(R.id.tv_activityName);
        tv_activityName.setText(activityName);

        LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        // Type 0 is a refresh with the progress dialog shown. It is the request that also fetches
        // the header user.
        updateArticleDate(0,true);

        MobclickAgent.onEvent(this, "Enter_Home_Space");
    }

    @Override
    public void handlerFunction(Message msg){
        Bundle bundle  = msg.getData();
        // Item position sent along with a follow task; the header counts as item 0.
        final int itemPosition = 0;

        switch (msg.what){
            //获取文章结果，刷新时附带的用户信息用作头部数据
            case 27:
                int userinfo_state = bundle.getInt("STATE");
                // State 2 means success. The header is updated only while loadLastComplete is
                // false, that is while a refresh is running. A refresh is the only request sent
                // with FETCHUSER 1; load-more responses carry no user.
                if (userinfo_state == 2) {
                    if(!loadLastComplete){
                        User user = (User) bundle.getSerializable("USERINFO");
                        if (user == null) {
                            Toast.makeText(this, "无法获取到用户信息", Toast.LENGTH_SHORT).show();
                        }else {
                            // The page's uid is set on the returned user before the adapter shows
                            // it.
                            user.setUid(uid);
                            adapter.setUser(user);
                        }
                        // Runs even when no user arrived, so the list is redrawn in both cases.
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            //点击了去编辑用户资料操作
            case 34:
                Intent intent_editUserInfo = new Intent(this,UserSettingActivity.class);
                intent_editUserInfo.putExtra(UserSettingActivity.PAGRAM_UID,uid);
                startActivityForResult(intent_editUserInfo,REQUESTCODE_USERSETTING);
                break;

            case 32:
                Intent fansIntent = new Intent(this,RelationshipActivity.class);
                // Fans list uses relationship type 2. Case 30 opens the same screen with type 1
                // for follows.
                fansIntent.putExtra(RelationshipActivity.PAGRAM_TYPE, 2);
                fansIntent.putExtra(RelationshipActivity.PAGRAM_UID,uid);
                startActivityForResult(fansIntent,REQUESTCODE_RELATIONSHIP);
                break;

            case 30:
                Intent followIntent = new Intent(this,RelationshipActivity.class);
                followIntent.putExtra(RelationshipActivity.PAGRAM_TYPE, 1);
                followIntent.putExtra(RelationshipActivity.PAGRAM_UID,uid);
                startActivityForResult(followIntent,REQUESTCODE_RELATIONSHIP);
                break;

            //关注和取消关注
            case 33:
                int relationType = bundle.getInt(UserInfoBlogAdapter.BUNDLE_KEY_RELATIONTYPE);
                int taskId;
                UserAction relationshipAction;
                // Relation type 3 shows a failure toast and returns at once. This message
                // therefore never reaches BlogActivity's handlerFunction.
                if(relationType == 3){
                    Toast.makeText(this,"操作失败，请稍后再尝试",Toast.LENGTH_SHORT).show();
                    return ;
                }
                Map<String ,Object> relationPagram = new HashMap<>();
                // Type 2 sends an unfollow (task 23); any other value sends a follow (task 24).
                // Each result comes back as the message with that same number.
                if(relationType == 2){
                    taskId = 23;
                    relationPagram.put(UserAction.PAGRAM_UNFOLLOWUID,uid);
                }else{
                    taskId = 24;
                    relationPagram.put(UserAction.PAGRAM_FOLLOWUID,uid);
                }
                User user = application.getLoginUser();
                // The acting user is the logged-in one, while uid is the target of the follow or
                // unfollow.
                relationPagram.put(UserAction.PAGRAM_UID,user.getUid());
                relationPagram.put(UserAction.PAGRAM_ITEMPOSITION,itemPosition);
                relationshipAction = new UserAction(taskId,handler);
                newTask(relationshipAction,relationPagram);
                // The dialog stays up until case 24 or case 23 dismisses it.
                progressDialog.show();
                break;

            case 24:
                progressDialog.dismiss();
                int followResult = bundle.getInt(UserAction.BUNDLE_KEY_FOLLOWRESULT);
                // Result 2 means success, and the adapter then shows the status the task returned.
                // On failure the button is made clickable again so the action can be retried.
                if(followResult == 2){
                    int followStatus  = bundle.getInt(UserAction.BUNDLE_KEY_FOLLOWSTATUS);
                    adapter.changeUserRelationshipStatus(followStatus);
                    Toast.makeText(this,"关注成功",Toast.LENGTH_SHORT).show();
                }else{
                    adapter.setRelationShipBtnClickable();
                    Toast.makeText(this,"关注失败",Toast.LENGTH_SHORT).show();
                }
                break;

            case 23:
                progressDialog.dismiss();
                int unfollowResult  = bundle.getInt(UserAction.BUNDLE_KEY_UNFOLLOWRESULT);
                if(unfollowResult == 2){
                    // A status of -1 is passed to the adapter after a successful unfollow.
                    adapter.changeUserRelationshipStatus(-1);
                }else{
                    adapter.setRelationShipBtnClickable();
                }
                break;

            case 35:
                long messageUid = bundle.getLong(UserInfoBlogAdapter.BUNDLE_KEY_UID);
                String messageNick = bundle.getString(UserInfoBlogAdapter.BUNDLE_KEY_NICK);
                String messageUserPic = bundle.getString(UserInfoBlogAdapter.BUNDLE_KEY_USERPIC);
                Intent messageIntent = new Intent(this,ChatActivity.class);
                messageIntent.putExtra(ChatActivity.PAGRAM_OTHERUID,messageUid);
                messageIntent.putExtra(ChatActivity.PAGRAM_OTHERNICK, messageNick);
                messageIntent.putExtra(ChatActivity.PAGRAM_OTHERUSERPIC,messageUserPic);
                //设置要开启的Activity在栈界面的顶端不再开启
                messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(messageIntent);
                break;

            case 120:
                MobclickAgent.onEvent(this, "Read_Home_Article");
                break;

        }
        super.handlerFunction(msg);
    }

    @Override
    public String updateArticleDate(int type,boolean isLoading){
        // Only one request runs at a time. While a refresh or load-more is in flight, one flag is
        // false and ERROR is returned with nothing sent. For example, a second type 0 call returns
        // ERROR until loadLastComplete is true again.
        if(loadLastComplete && loadMoreComplete){
            if(isLoading){
                progressDialog.show();
            }
        }else{
            return ERROR;
        }
        Map<String,Object> pagram = new HashMap<>();
        switch (type){
            // Refresh sends articleStartTime with ENDTIME 0, and FETCHUSER 1 so the profile comes
            // back for the header.
            case 0:
                MobclickAgent.onEvent(this, "Refresh_Home_Article");
                loadLastComplete = false;
                pagram.put("SARTTIME",articleStartTime);
                pagram.put("ENDTIME",0);
                pagram.put("FETCHUSER",1);
                pagram.put("AUID",uid);
                break;
            // Load more sends articleEndTime with SARTTIME 0 and no user info. A type other than 0
            // or 1 sets no times, no uid and no flag, yet a task is still sent with only the
            // limit.
            case 1:
                MobclickAgent.onEvent(this, "Loard_More_Home_Article");
                loadMoreComplete = false;
                pagram.put("ENDTIME",articleEndTime);
                pagram.put("SARTTIME",0);
                pagram.put("FETCHUSER",0);
                pagram.put("AUID",uid);
                break;
        }
        // Every request asks for a limit of 10 articles.
        pagram.put("PAGRAM_LIMIT",10);
        ArticleAction getArticle = new ArticleAction(getArticleTaskId(),handler);
        newTask(getArticle,pagram);
        return SUCCESS;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_back:
                // Disabling the back view keeps a second tap from calling finish again.
                view.setClickable(false);
                finish();
        }
    }

    @Override
    public UserInfoBlogAdapter getArticleAdapter() {
        //获取之前缓存的数据
        List<ArticleBean> initData = application.getDataFromDB(getArticleSaveKey(),ArticleBean.class);

        return new UserInfoBlogAdapter(this,handler,lv_content,initData);
    }

    @Override
    public int getArticleTaskId() {
        return TaskInterface.TASK_GETUSERARTICLE;
    }

    @Override
    public String getArticleSaveKey() {
        // Each profile has its own cache entry; uid 42 is saved under "42".
        return String.valueOf(uid);
    }
}
