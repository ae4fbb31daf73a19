/*
 * Loads one user's profile into a settings list and lets its fields be changed in place before
 * they are sent back on exit. onCreate starts a TASK_GETUSERINFO task for the uid from the intent,
 * and message 19 puts the result into UserSettingAdapter. Row clicks arrive as message 3 and open
 * the area dialog, the gender menu built from GenderAdapter, or the description editor. Their
 * results edit the adapter's user object directly. exit compares that user with the logged-in
 * user, sends TASK_UPDATEUSERINFO when they differ, and finishes once message 21 reports success.
 */
package com.zalvilor.mystock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.UserAction;
import com.zalvilor.bean.User;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomArticleMenuDialog;
import com.zalvilor.component.CustomLocationDialog;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.UserSettingAdapter;
import com.zalvilor.tools.MessageTools;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the profile picture and the fields gender, location and description. Changes are sent
 * only when the page shows the logged-in user's own profile.
 */
public class UserSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the profile's uid. The uid becomes -1 when the extra is missing.
     */
    public static final String PAGRAM_UID = "UID";

    /**
     * Whose profile is loaded. It is compared with the logged-in uid to decide whether anything
     * may be sent.
     */
    private long uid;

    public ListView lv_setting;

    private UserSettingAdapter adapter;

    /**
     * Created on the first gender click and reused after that, like areaMenu.
     */
    private CustomArticleMenuDialog genderMenu;

    private CustomLocationDialog areaMenu;

    private CustomProgressDialog progressDialog;

    /**
     * Request codes that onActivityResult uses to tell the description editor's result from the
     * upload screen's.
     */
    private final int REQUESTCODE_DESCEDIT = 4;

    private final int REQUESTCODE_UPLOADPIC = 5;

    /**
     * Bundle key for the boolean that GenderAdapter sends with SELECTED_GENDER.
     */
    private String BUNDLE_KEY_GENDER = "GENDER";

    /**
     * A local message code. It must not clash with the other codes handled in handlerFunction (1,
     * 2, 3, 19, 21, 22, 48).
     */
    private final int SELECTED_GENDER = 10;

    /**
     * Two-row menu for choosing gender. A tap posts the row's boolean back to the activity's
     * handler instead of changing the user directly.
     */
    private class GenderAdapter extends BaseAdapter implements View.OnClickListener {

        private Handler handler;

        private LayoutInflater mInflater;

        private boolean[] gender;

        public GenderAdapter(Context context, Handler handler) {
            this.handler = handler;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Row 0 stands for false and row 1 for true. getView and onClick both index this same
            // array.
            gender = new boolean[]{false, true};
        }

        @Override
        public int getCount() {
            return gender.length;
        }

        @Override
        public Object getItem(int position) {
            return gender[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder only
            // when there is no convertView to reuse.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = mInflater.inflate(R.layout.user_setting_gender_menu_item, null);
                vh.tv_gender = (TextView) convertView.findViewById(R.id.tv_genderItemText);
                vh.tv_gap = (TextView) convertView.findViewById(R.id.tv_gap);
                vh.tv_gender.setOnClickListener(this);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // false is labelled 男 and true is labelled 女.
            if (!gender[position]) {
                vh.tv_gender.setText("男");
            } else {
                vh.tv_gender.setText("女");
            }
            // The position is stored on the text view itself, so the shared onClick can tell which
            // row was tapped.
            vh.tv_gender.setTag(R.id.itemPositionTag, position);
            // The gap view is hidden under the last row only; with two rows, it shows under row 0
            // alone.
            if (position == gender.length - 1) {
                vh.tv_gap.setVisibility(View.GONE);
            } else {
                vh.tv_gap.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Reads back the position stored in getView and sends that row's value, for example
            // row 1 sends true.
            int position = (Integer) v.getTag(R.id.itemPositionTag);
            Bundle bundle = new Bundle();
            bundle.putBoolean(BUNDLE_KEY_GENDER, gender[position]);
            MessageTools.getInstance().sendMessage(handler, bundle, SELECTED_GENDER);
        }

        private class ViewHolder {
            TextView tv_gender;
            TextView tv_gap;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_setting);

        // Without a uid the page loads user -1, and exit then never sends changes unless that
        // matches the logged-in uid.
        uid = getIntent().getLongExtra(PAGRAM_UID, -1);

        lv_setting = (ListView) findViewById(R.id.lv_setting);
        adapter = new UserSettingAdapter(this, handler);
        lv_setting.setAdapter(adapter);
        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        progressDialog = new CustomProgressDialog(this, true);
        progressDialog.setMessage("请稍候...");

        Map<String, Object> pagram = new HashMap<>();
        pagram.put(UserAction.PAGRAM_UID, uid);
        UserAction getUserInfo = new UserAction(TaskInterface.TASK_GETUSERINFO, handler);
        newTask(getUserInfo, pagram);
        // The dialog stays up until message 19 dismisses it. exit ignores presses while it shows.
        progressDialog.show();
    }

    @Override
    public void handlerFunction(Message message) {
        int state;
        Bundle bundle = message.getData();
        switch (message.what) {
            case 19:
                state = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
                String msg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
                // State 2 means success; any other state shows the task's message as a toast.
                if (state == 2) {
                    User user = (User) bundle.getSerializable(UserAction.BUNDLE_KEY_USER);
                    // For the logged-in user's own profile, the application's copy is refreshed as
                    // well.
                    if (application.getLoginUser().getUid() == uid) {//如果是登陆者个人信息修改，则修改登陆者个人信息
                        application.updateUserInfo(user);
                    }
                    adapter.setUser(user);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
                break;
            case 1:
                // Opens the current picture for viewing only; ImageUploadActivity gets the upload
                // flag false.
                String imageSrc = adapter.getUser().getUserPicSrc();
                Intent imageReviewIntent = new Intent(this, ImageUploadActivity.class);
                imageReviewIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC,imageSrc);
                imageReviewIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_ISUPLOAD,false);
                this.startActivity(imageReviewIntent);
                break;
            case 2:
                // the upload row: a picture is picked from the phone and uploaded
                startActivityForResult(new Intent(this, ImageReViewActivity.class), REQUESTCODE_UPLOADPIC);
                break;
            case 48:
                // my new picture, also kept as the logged-in user's
                String userPic = bundle.getString(UserAction.BUNDLE_KEY_DATA);
                // An empty address leaves both the adapter's user and the logged-in user
                // unchanged.
                if (!TextUtils.isEmpty(userPic)) {
                    adapter.getUser().setUserPicSrc(userPic);
                    adapter.notifyDataSetChanged();
                    User loginUser = application.getLoginUser();
                    loginUser.setUserPicSrc(userPic);
                    application.updateUserInfo(loginUser);
                }
                break;
            case 3:
                int itemPosition = bundle.getInt(UserSettingAdapter.BUNDLE_KEY_ITEMPOSITION);
                User user = adapter.getUser();
                // Row positions map to actions: 3 is location, 2 is gender and 4 is description.
                // Other positions do nothing.
                switch (itemPosition) {
                    case 3:
                        if (areaMenu == null) {
                            areaMenu = new CustomLocationDialog(this, handler);
                        }
                        User locationUser = adapter.getUser();
                        // The dialog opens at the user's current province, city and area each time
                        // it is shown.
                        areaMenu.setDefaultArea(locationUser.getProv(), locationUser.getCity(), locationUser.getArea());
                        areaMenu.show();
                        break;
                    case 2:
                        if (genderMenu == null) {
                            genderMenu = CustomArticleMenuDialog.createDialog(this);
                            genderMenu.getLv_articleMenu().setAdapter(new GenderAdapter(this, handler));
                        }
                        genderMenu.show();
                        break;
                    case 4:
                        Intent descEdit = new Intent(this,TextEditActivity.class);
                        // The editor gets the current description, and its result returns through
                        // onActivityResult with REQUESTCODE_DESCEDIT.
                        descEdit.putExtra(TextEditActivity.PAGRAM_CONTENT,user.getDesc());
                        startActivityForResult(descEdit,REQUESTCODE_DESCEDIT);
                        break;
                }
                break;
            case 22:
                String[] location = areaMenu.selectedLocation();
                // A null selection leaves the user unchanged. Otherwise the indices 0, 1 and 2 are
                // province, city and area.
                if (location == null) {
                    break;
                }
                User locationUser = adapter.getUser();
                locationUser.setProv(location[0]);
                locationUser.setCity(location[1]);
                locationUser.setArea(location[2]);
                adapter.notifyDataSetChanged();
                break;
            case SELECTED_GENDER:
                // The menu is closed before the gender is applied, so a tap both selects and
                // dismisses.
                genderMenu.dismiss();
                boolean gender = bundle.getBoolean(BUNDLE_KEY_GENDER);
                adapter.getUser().setGender(gender);
                adapter.notifyDataSetChanged();
                break;
            case 21:
                progressDialog.dismiss();
                state = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
                // On success the edited user becomes the logged-in user's data and the page
                // closes. On failure the page stays open with the server's message, so exit can be
                // tried again.
                if (state == 2) {
                    application.updateUserInfo(adapter.getUser());
                    finish();
                } else {
                    String updateMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
                    Toast.makeText(this, updateMsg, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses any open dialogs and drops their references when the activity is destroyed.
        super.onDestroy();
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(areaMenu!=null) {
            areaMenu.dismiss();
            areaMenu = null;
        }
        if(genderMenu!=null){
            genderMenu.dismiss();
            genderMenu = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After an upload the picture's new address is fetched.
        if (requestCode == REQUESTCODE_UPLOADPIC && resultCode == ImageUploadActivity.RESULTCODE_UPLOAD) {
            Map<String, Object> pagram = new HashMap<>();
            pagram.put(UserAction.PAGRAM_UID, uid);
            newTask(new UserAction(TaskInterface.TASK_GETUSERPIC, handler), pagram);
        }
        // Only the description editor's RESULT_OK is handled here; the text it returns replaces
        // the user's description.
        if(resultCode == RESULT_OK){
            String desc;
            switch (requestCode){
                case REQUESTCODE_DESCEDIT:
                    desc = data.getStringExtra(TextEditActivity.INTENT_KEY_CONTENT);
                    adapter.getUser().setDesc(desc);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                exit();
                break;
        }
    }

    @Override
    public void exit() {
        // Pressing back does nothing while a load or update is running.
        if (!progressDialog.isShowing()) {
            Map<String, Object> param;
            boolean change = false;
            User me = application.getLoginUser();
            User user = adapter.getUser();
            // For a missing user or another user's profile, change stays false and the page simply
            // finishes.
            if (user == null || uid != me.getUid()) {
                change = false;
            }else {
                // Gender, the three location parts and the description are each compared with the
                // logged-in user. TextUtils.equals treats two nulls as equal, so unset fields
                // count as unchanged.
                if(user.isGender()!=me.isGender()){
                    change = true;
                }
                if (!TextUtils.equals(user.getProv(), me.getProv()) || !TextUtils.equals(user.getCity(), me.getCity())
                            || !TextUtils.equals(user.getArea(), me.getArea())) {
                    change = true;
                }
                if (!TextUtils.equals(user.getDesc(), me.getDesc())) {
                    change = true;
                }
                // Any single difference sends all five fields together. For example, if only the
                // description changed from "a" to "b", gender and location are resent as they are.
                if(change) {
                    param = new HashMap<>();
                    param.put(UserAction.PAGRAM_GENDER, user.isGender());
                    param.put(UserAction.PAGRAM_PROV, user.getProv());
                    param.put(UserAction.PAGRAM_CITY, user.getCity());
                    param.put(UserAction.PAGRAM_AREA, user.getArea());
                    param.put(UserAction.PAGRAM_DESC, user.getDesc());

                    UserAction updateUserInfo = new UserAction(TaskInterface.TASK_UPDATEUSERINFO, handler);
                    newTask(updateUserInfo, param);
                    progressDialog.show();
                }
            }
            // With nothing sent the page finishes at once. After a send, finishing waits for
            // message 21.
            if(!change){
                finish();
            }
        }
    }
}
