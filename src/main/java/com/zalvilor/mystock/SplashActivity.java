/*
 * Shows a splash screen, sets up Umeng analytics and logs a start event, then routes to the main
 * or the login screen. The routing runs from a delayed handler message so the splash stays visible
 * for at least MIN_TIME_GAP milliseconds. On first launch a welcome guide is also started, tracked
 * by a preference flag.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.zalvilor.component.BaseActivity;

public class SplashActivity extends BaseActivity {
    public static String TAG = "SplashActivity";
    
    //splash界面至少显示的时间
    private int MIN_TIME_GAP = 1000;
    private final int HANDLER_KEY_FINISH = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_main);

        MobclickAgent.updateOnlineConfig(this.getApplicationContext());
        AnalyticsConfig.enableEncrypt(true);
        MobclickAgent.setDebugMode(true);
        MobclickAgent.setCatchUncaughtExceptions(true);
        MobclickAgent.onEvent(this, "App_Start");
        handler.sendEmptyMessageDelayed(HANDLER_KEY_FINISH, MIN_TIME_GAP);
    }
    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void handlerFunction(Message msg) {
        switch (msg.what) {
        case HANDLER_KEY_FINISH:
            // Reuses the launching intent so any extras it carries pass on to the next screen.
            Intent it = getIntent();
            if(application.getLoginUser() != null){
                it.setClass(this, MainActivity.class);
                startActivity(it);
            }else{
                it.setClass(this, LoginActivity.class);
                startActivity(it);
            }
            // The flag defaults to true, so the first launch sees the guide; it is set false
            // before WelcomeActivity starts, so the guide appears only once.
            if(application.getDataFromPref("PREF_FIRSTENTER_SPLASH", true)){
                application.saveData2Pref("PREF_FIRSTENTER_SPLASH", false);
                Intent guideIntent = new Intent(this,WelcomeActivity.class);
                startActivity(guideIntent);
            }
            // Finishing removes the splash so that Back does not return to it.
            finish();
            break;
        default:
            break;
        }
    }
    
    
}
