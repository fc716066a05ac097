/*
 * Gives every screen the same start-up sequence. onCreate initialises the connectivity checker,
 * lets the subclass set its layout, and then installs the toolbar and the Up arrow when the hooks
 * allow it. Subclasses change this behaviour by overriding the boolean and string hooks, which by
 * default give a plain screen with a toolbar. Choosing Up finishes the screen instead of starting
 * a parent.
 */
package com.melvirix.shylat.net;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the screens: content view, toolbar, Up and the hooks they override. */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        // The layout is set before the toolbar lookup below. If the layout has no toolbar view,
        // findViewById returns null and the action bar is left unchanged.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // getParentClassNamesArray returns an empty array by default, so the Up arrow appears only
        // when a subclass overrides it to return at least one name.
        if (isParentReachable() && (getParentClassNamesArray().length > 0)) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen, which returns to whatever is beneath it on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the layout; subclasses call setContentView(R.layout.audio_main). */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Adds nothing to the screen's menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns the caller's show flag unchanged, so the caller decides whether the menu
        // appears.
        return show;
    }

    /** Never called: there is no ad source. */
    public void onDelayedAdLoad() {
    }

    /** Never called: there is no palette source (-1 = no colour). */
    protected void onToolbarSwatchReady(int controlsColor, int toolbarColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Tells whether a theme name is a material one; all app themes are. */
    public static class MaterialThemeChecker {

        public MaterialThemeChecker() {
        }

        public boolean check(Context context, String themeName) {
            // This is an exact, case-sensitive match, and a null or any other name gives false.
            return "material".equals(themeName);
        }
    }
}
