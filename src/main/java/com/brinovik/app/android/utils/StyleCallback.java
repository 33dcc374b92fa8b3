/*
 * Selection-menu callback for the message field: it adds Bold and Italic items when the mode is
 * created, and when one is tapped it calls the matching OnFontCustomize method and closes the
 * menu. A tap on any other item returns false and is left to the system.
 */
package com.brinovik.app.android.utils;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.brinovik.app.android.activities.StartChatActivity;

/**
 * Adds Bold and Italic to the text-selection menu of the message field and passes the choice on.
 */
public class StyleCallback implements ActionMode.Callback {

    /**
     * These ids are what onActionItemClicked compares against, so they must stay distinct from
     * each other and from the other items in the menu.
     */
    private static final int ID_BOLD = Menu.FIRST + 100;
    private static final int ID_ITALIC = Menu.FIRST + 101;

    /**
     * Must be non-null, because a tap on Bold or Italic calls it without a check.
     */
    private StartChatActivity.OnFontCustomize listener;

    public StyleCallback(StartChatActivity.OnFontCustomize listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(Menu.NONE, ID_BOLD, Menu.NONE, "Bold");
        menu.add(Menu.NONE, ID_ITALIC, Menu.NONE, "Italic");
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == ID_BOLD) {
            listener.onClickBold();
        } else if (item.getItemId() == ID_ITALIC) {
            listener.onClickItalic();
        } else {
            return false;
        }
        // Ends the selection mode once the style callback has run.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
