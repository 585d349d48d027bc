/*
 * Gives every screen a shared start-up sequence. onCreate has the subclass set its layout, then
 * installs the layout's toolbar as the action bar when the subclass enables one, with Up shown
 * according to isParentReachable. After creation finishes, onPostCreate reads the toolbar's
 * background colour and passes it to onToolbarSwatchReady. Subclasses supply the layout,
 * navigation and analytics answers through the abstract methods, and ParentChecker offers one
 * shared test for Up based on the parent class list.
 */
package com.om.kaltoum2019;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar, and tells the screen the
 * toolbar's colour once it is known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen was opened from a parent screen, so Up can lead back to it.
     */
    static class ParentChecker {
        /**
         * A screen is reachable from a parent when it is listed among the parent's screens and was
         * not the first screen of its task. Every navigation style checks the same way.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            // Strips the package name and its dot from the class name, leaving the bare name that
            // the parent list is compared against.
            String name = activity.getClass().getName().substring(activity.getPackageName().length() + 1);
            // isTaskRoot being true means nothing lies below this screen in its task to go Up to,
            // so it rules out Up even when the screen is listed.
            return !activity.isTaskRoot() && Arrays.asList(activity.getParentClassNamesArray()).contains(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set before the toolbar lookup below, or findViewById finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // getSupportActionBar only returns this toolbar's bar after setSupportActionBar,
                // so the next line depends on this order.
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views are in place now, so the toolbar's colour can be handed on. -1 means
        // no colour: the screen then keeps its theme's colours.
        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable background = (toolbar != null ? toolbar.getBackground() : null);
        // Only a plain colour background yields a colour; a gradient or image background gives -1,
        // just as a missing toolbar does.
        int color = (background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1);
        // adjustColor is always -1 here, so subclasses never receive a control colour from this
        // base.
        onToolbarSwatchReady(color, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a screen's options menu. inflateDefaultMenu asks for the base's own items; this base
     * has none, so the platform's handling decides.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads that waited for the screen may load: the ad service refreshes, and a screen
     * loads its own ad areas after this.
     */
    public void onDelayedAdLoad() {
        AdManager.refresh();
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * originalColor is the toolbar's colour and adjustColor the colour for its controls; -1 for
     * either means none.
     */
    protected abstract void onToolbarSwatchReady(int originalColor, int adjustColor);
}
