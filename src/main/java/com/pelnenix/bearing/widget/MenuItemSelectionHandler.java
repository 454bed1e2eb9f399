package com.pelnenix.bearing.widget;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelnenix.appiZ6sQucn1b.R;

import java.lang.ref.WeakReference;

/**
 * The handler class for menu item selections.
 * Clients who want to handle menu item selections should implement the MenuItemSelectionActions
 * interface.
 */

public class MenuItemSelectionHandler implements PopupMenu.OnMenuItemClickListener {

    public interface MenuItemSelectionActions {

        /**
         * Shows profile setting screen
         */
        public void showProfileSettings();

        /**
         * Shows account setting screen
         */
        public void showAccountSettings();

        /**
         * Shows "my badge" screen
         */
        public void showMyBadge();

        /**
         * Opens "edit profile photo" screen
         */
        public void editProfilePhoto();

        /**
         * Returns to the "all events" screen
         */
        public void backToAllEvents();

        /**
         * logs out the user
         */
        public void logOut();

        /**
         * logs in the user and redirects to the login page, shows network connectivity error if the network is unavailable
         */
        public void logIn();
    }

    /**
     * A weak reference, so the handler does not keep its host alive. Once the host is collected,
     * every selection returns false.
     */
    private WeakReference<MenuItemSelectionActions> actionsRef;

    public MenuItemSelectionHandler(MenuItemSelectionActions actions) {
        actionsRef = new WeakReference<>(actions);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return handleMenuItemSelection(item);
    }

    /**
     * Returns true only when the id matched and the actions object is still reachable. Otherwise
     * the caller's default handling runs; GuideActivity passes the item to its superclass.
     */
    public boolean handleMenuItemSelection(MenuItem item) {
        MenuItemSelectionActions actions = actionsRef.get();

        if (actions != null) {
            switch (item.getItemId()) {                     // Handle item selection
                case R.id.action_profile_setting:
                    actions.showProfileSettings();
                    return true;
                case R.id.action_account_setting:
                    actions.showAccountSettings();
                    return true;
                case R.id.action_my_badge:
                    actions.showMyBadge();
                    return true;
                case R.id.action_edit_profile_photo:
                    actions.editProfilePhoto();
                    return true;
                case R.id.action_back_to_all_events:
                    actions.backToAllEvents();
                    return true;
                case R.id.action_signout:
                    actions.logOut();
                    return true;
                case R.id.action_signin:
                    actions.logIn();
                    return true;
                default:
                    // Unknown ids are left to the caller.
                    return false;
            }
        }

        return false;
    }
}
