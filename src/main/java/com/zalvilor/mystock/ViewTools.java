/*
 * Keeps one lazily created ViewTools and reads the status bar height as the top edge of the
 * window's visible display frame.
 */
package com.zalvilor.mystock;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Window;

public class ViewTools {

    private static ViewTools instance;

    public static ViewTools getInstance(){
        if(instance == null){
            instance = new ViewTools();
        }
        return instance;
    }

    public int getStatusBarHeigth(Activity activity){
        Rect frame = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        // That top offset is taken as the status bar height.
        return frame.top;
    }
}
