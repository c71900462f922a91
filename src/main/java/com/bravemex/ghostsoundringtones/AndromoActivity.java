package com.bravemex.ghostsoundringtones;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets their layout, the action bar and its Up button, and hands them the
 * toolbar colours once their views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether one of a screen's parent activities is in this app. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** The theme names the screen's navigation style; the app has a single one. */
        public boolean isReachable(Activity a, String theme) {
            return reachableParent(a) != null;
        }
    }

    /** The first of the screen's parents that the app declares (not the screen itself), or null. */
    private static String reachableParent(Activity a) {
        if (!(a instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) a).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.equals(a.getClass().getName())) {
                continue;
            }
            try {
                a.getPackageManager().getActivityInfo(new ComponentName(a, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not part of this app.
            }
        }
        return null;
    }

    protected abstract String getActivityTypeForAnalytics();

    /** True when the window (status bar) takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes back to where it was opened from on Up. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once after onCreate with the toolbar's background and text colours; -1 = none. */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    /** Sets the screen's layout; called from onCreate, so its views exist when onCreate returns here. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int foreground = -1;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            foreground = ThemeUtils.getAttrColor(new ContextThemeWrapper(this, toolbarTheme),
                    android.R.attr.textColorPrimary);
        }
        if (background == 0) {
            background = -1;
        }
        if (foreground == 0) {
            foreground = -1;
        }
        if (getHandleCustomWindowColor() && background != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, foreground);
    }

    public void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** The platform's menu result, for screens that inflate their own menu; the flag is not read. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        String parent = reachableParent(this);
        if (parent != null) {
            return new Intent().setComponent(new ComponentName(this, parent));
        }
        return super.getSupportParentActivityIntent();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (isDetailActivity()) {
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }
}
