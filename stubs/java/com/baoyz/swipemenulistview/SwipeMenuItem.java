// Stand-in for com.baoyz.swipemenulistview (not served by any registry): one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    private final Context mContext;
    private Drawable background;
    private int width;
    private int iconRes;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        this.iconRes = resId;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    /**
     * Resolved on every call, unlike the library, which loads it once in setIcon; 0 gives null.
     */
    Drawable getIcon() {
        return iconRes == 0 ? null : mContext.getDrawable(iconRes);
    }
}
