/*
 * Checks the hook order and action-bar setup that AndromoActivity gives a screen, under
 * Robolectric. It uses a small subclass that appends an entry to a list for each hook it receives.
 * start writes the two static fields, then builds the activity, because the subclass reads them
 * from its overrides while it is being created. The tests then read the recorded order, the action
 * bar's title and Up flag, and the parent intent that AppCompat builds from the parent class
 * names.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /**
     * Static because Robolectric creates the activity by reflection, so there is no constructor to
     * pass them through; start sets both before every build.
     */
    static String[] parents;
    static boolean toolbar;

    /** A screen as the four are written: finds its views right after super.onCreate. */
    public static class Screen extends AndromoActivity {
        /**
         * Each entry is a hook name, and for the later hooks whether R.id.recycler could already
         * be found, so one list checks both the order and when the views exist.
         */
        final List<String> calls = new ArrayList<String>();

        /**
         * The entry is written before the layout is set; it comes first in the list, ahead of
         * onCreate's own entry, which shows the base calls this hook from inside super.onCreate.
         */
        protected void setContentView() {
            calls.add("setContentView");
            setContentView(R.layout.audio_main);
        }

        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate must run first: the expected "onCreate views=true" shows the layout
            // is already inflated when it returns.
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio165464_activity_title);
            calls.add("onCreate views=" + (findViewById(R.id.recycler) != null));
        }

        protected void onToolbarSwatchReady(int background, int foreground) {
            // The colour is reduced to whether it differs from -1; the test expects true, with
            // views present, and exactly one such entry for the whole setup.
            calls.add("swatch " + (background != -1) + " views=" + (findViewById(R.id.recycler) != null));
        }

        public boolean onCreateOptionsMenu(Menu menu) {
            calls.add("onCreateOptionsMenu");
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }

        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        public String[] getParentClassNamesArray() {
            return parents;
        }

        protected boolean isDetailActivity() {
            return false;
        }

        protected boolean isParentReachable() {
            // The test with an unknown class name expects no Up flag, while a real screen class
            // gives one.
            return new AndromoActivity.ParentChecker().isReachable(this, "material");
        }

        protected boolean isToolbarEnabled() {
            return toolbar;
        }
    }

    /**
     * setup drives create, start, post-create and resume, so every creation hook has run when the
     * activity is returned.
     */
    private Screen start(boolean toolbarEnabled, String... parentNames) {
        toolbar = toolbarEnabled;
        parents = parentNames;
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void hooksRunInTheOrderTheScreensRelyOn() {
        Screen screen = start(true, "com.bravemex.ghostsoundringtones.Audio165469");
        // Only the first three entries are fixed, because a menu entry can be recorded after them
        // during setup; the menu count is therefore read before the direct call below.
        assertEquals(Arrays.asList("setContentView", "onCreate views=true", "swatch true views=true"),
                screen.calls.subList(0, 3));
        assertEquals(1, Collections.frequency(screen.calls, "swatch true views=true"));
        // The base's menu call returns the platform result and does not call back into the screen.
        int menuCalls = Collections.frequency(screen.calls, "onCreateOptionsMenu");
        assertTrue(screen.onCreateOptionsMenu(new RoboMenu()));
        assertEquals(menuCalls + 1, Collections.frequency(screen.calls, "onCreateOptionsMenu"));
        ActionBar actionBar = screen.getSupportActionBar();
        // The title comes from the string resource that onCreate passes to setToolbarTitle.
        assertEquals("Ghost Sounds I", actionBar.getTitle().toString());
        // The Up flag is set because the named parent class was found reachable.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // AppCompat's Up goes to that parent.
        assertEquals("com.bravemex.ghostsoundringtones.Audio165469",
                screen.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void noUpButtonWithoutAReachableParentAndNoBarWhenDisabled() {
        // With a parent name that matches no class, the bar stays but its Up flag is clear.
        Screen screen = start(true, "com.bravemex.ghostsoundringtones.NoSuchScreen");
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // With no names and the toolbar disabled, a support action bar is still returned, not
        // null, but it is not showing.
        assertFalse(start(false).getSupportActionBar().isShowing());
    }
}
