package com.lanmetra.widgets.appMenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;

/**
 * The side menu of a BaseActivity: the start panel of its main_drawer_layout, opened by the
 * toolbar's drawer toggle.
 */
public class AppMenu {
    private final DrawerLayout drawerLayout;
    private final ActionBarDrawerToggle drawerToggle;

    public AppMenu(BaseActivity activity) {
        drawerLayout = activity.findViewById(R.id.main_drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, androidx.appcompat.R.string.abc_action_bar_home_description, R.string.close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /** Without the app menu (enabled true) the drawer stays closed. */
    public static void setDefaultMenuEnabled(Activity activity, boolean enabled) {
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        if (drawer != null) {
            drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public static void resetAll() {
        throw new UnsupportedOperationException("#8");
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /** The drawer panel: the drawer layout's child that has a layout gravity. */
    public View getMenuView() {
        for (int i = 0; i < drawerLayout.getChildCount(); i++) {
            View child = drawerLayout.getChildAt(i);
            if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                return child;
            }
        }
        return null;
    }

    public boolean isOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void open() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void close() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void dismiss() {
        close();
    }

    public void destroy() {
        drawerLayout.removeDrawerListener(drawerToggle);
    }

    public void refresh() {
        throw new UnsupportedOperationException("#8");
    }

    public void showSearch() {
        throw new UnsupportedOperationException("#8");
    }

    public void startTracking(NavigationHandler handler) {
        throw new UnsupportedOperationException("#8");
    }

    public void stopTracking(NavigationHandler handler) {
        throw new UnsupportedOperationException("#8");
    }
}
