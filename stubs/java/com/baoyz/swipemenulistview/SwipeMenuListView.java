// Stand-in for com.baoyz.swipemenulistview (not served by any registry): a ListView whose rows,
// swiped in the set direction, slide aside and show the menu the creator builds for that row; a
// click on a menu button is reported as (position, menu, index).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mDirection = DIRECTION_LEFT;
    private float mDownX, mDownY;
    private int mDownPosition = INVALID_POSITION;
    private boolean mSwiping;
    private PopupWindow mMenuWindow;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                closeMenu();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && mMenuCreator != null && mDownPosition != INVALID_POSITION) {
                    float pull = (mDownX - ev.getX()) * mDirection;
                    if (pull > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                            && pull > Math.abs(ev.getY() - mDownY)) {
                        // The menu opens at once when the pull passes the touch slop, unlike the
                        // library, where the row follows the finger and opens or closes only on
                        // release.
                        mSwiping = true;
                        // The list and its rows stop tracking this gesture (no scroll, no click).
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        openMenu(mDownPosition);
                    }
                }
                if (mSwiping) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        closeMenu();
        super.onDetachedFromWindow();
    }

    /**
     * position is ignored and the menu gets no view type, unlike the library, which sets the row's
     * view type on the menu before calling the creator.
     */
    private SwipeMenu createMenu(int position) {
        SwipeMenu menu = new SwipeMenu();
        mMenuCreator.create(menu);
        return menu;
    }

    private boolean clickItem(int position, SwipeMenu menu, int index) {
        if (mOnMenuItemClickListener == null || index < 0 || index >= menu.getMenuItems().size()) {
            return false;
        }
        return mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
    }

    private void openMenu(final int position) {
        final View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        final SwipeMenu menu = createMenu(position);
        List<SwipeMenuItem> items = menu.getMenuItems();
        LinearLayout bar = new LinearLayout(getContext());
        int menuWidth = 0;
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            SwipeMenuItem item = items.get(i);
            ImageView button = new ImageView(getContext());
            button.setBackground(item.getBackground());
            button.setImageDrawable(item.getIcon());
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu closes before the listener runs and the listener's return value is
                    // dropped, unlike the library, which keeps the menu open when the listener
                    // returns true.
                    closeMenu();
                    clickItem(position, menu, index);
                }
            });
            bar.addView(button, new LinearLayout.LayoutParams(item.getWidth(), row.getHeight()));
            menuWidth += item.getWidth();
        }
        // The row slides aside and the menu shows in the space it leaves.
        row.setTranslationX(-mDirection * menuWidth);
        mMenuWindow = new PopupWindow(bar, menuWidth, row.getHeight());
        mMenuWindow.setOutsideTouchable(true);
        mMenuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                row.setTranslationX(0);
                mMenuWindow = null;
            }
        });
        int[] location = new int[2];
        row.getLocationOnScreen(location);
        int x = mDirection == DIRECTION_LEFT ? location[0] + row.getWidth() - menuWidth : location[0];
        mMenuWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, location[1]);
    }

    private void closeMenu() {
        if (mMenuWindow != null) {
            mMenuWindow.dismiss();
        }
    }
}
