/*
 * Gives every screen the same start-up order: the subclass's layout, then the action bar, then the
 * bar colours after the subclass's own onCreate, then a one-off ad hook after the first onStart.
 * Up navigation depends on getParentClassNamesArray, which subclasses override. NavigationHelper
 * turns those names into a class, and both the up button's visibility and the home press use it.
 * Without an override the list is empty, so no up button is shown and home falls through to the
 * framework.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view through the {@link #setContentView()} hook, sets up
 * the action bar (title, visibility, up button), reports the bar's colours once and asks the
 * subclass to load its ad once after the first start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One helper per activity; it holds no state, so isParentReachable and onOptionsItemSelected
     * resolve the same parent the same way.
     */
    private final NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * Per instance, so an activity that is recreated starts at false and posts the ad load again.
     */
    private boolean delayedAdLoadPosted;

    /** Tells whether a parent screen of an activity exists and which class it is. */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        /** True when one of the activity's parent class names names a class that exists. */
        public boolean isParentReachable(AndromoActivity activity, String themeName) {
            return getParentClass(activity) != null;
        }

        /** The first parent class that loads, or null. */
        Class<?> getParentClass(AndromoActivity activity) {
            // Names are tried in array order and the first that loads wins; the default empty
            // array gives null.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Class.forName also initialises the class the first time it loads.
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so the layout is in place when the bar is looked up.
        setContentView();
        ActionBar bar = getSupportActionBar();
        // The bar is null when the theme provides none; then nothing here touches it.
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            // The up arrow shows only when a parent class actually loads.
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Reports the bar's colours once the subclass has finished its onCreate. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // White stays as the text colour when the toolbar style lookup gives 0.
        int textColor = Color.WHITE;
        int toolbarStyle = ThemeAttrs.getThemeStyle(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            textColor = ThemeAttrs.getStyleColor(ThemeAttrs.getStyle(this, toolbarStyle));
        }
        // The background passed is the theme's colorPrimary.
        onToolbarSwatchReady(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary), textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag makes only the first onStart post, even if the activity stops and starts again.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posting defers onDelayedAdLoad until the current main-loop message has finished, so
            // it never runs inside onStart itself.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /** Home/up goes to the first parent class that exists. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = navigationHelper.getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
                // lets that instance receive the intent instead of being recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing keeps this screen from staying in the stack behind the parent.
                finish();
                return true;
            }
        }
        // When no parent loads, the framework's default handling decides.
        return super.onOptionsItemSelected(item);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the action bar title; the activity keeps it, so it also holds before the bar exists. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Sets the layout; called by onCreate right after super.onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, null);
    }

    /** Class names of the parent screens, tried in order. */
    public String[] getParentClassNamesArray() {
        // Empty by default, so a subclass must override this to get an up button.
        return new String[0];
    }

    /** Called once with the bar's background and text colours; Color.WHITE means no swatch. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /** Called once, shortly after the first start. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }
}
