package com.obvitix.transitiadriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.obvitix.transitiadriver.network.NetworkConstant;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void pointTheLinesApiAtTheBackend() {
        NetworkConstant.API_URL = Backend.API_URL;
    }

    @Test
    public void freshStartShowsTheAccessScreenAndReportsItsScreenView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = controller.get();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof AccessFragment);
        assertEquals(activity.getString(R.string.accessFragmentTitle),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            reported |= item.type == Log.INFO && item.msg.endsWith("AccessFragment (Android)");
        }
        assertTrue(reported);
    }

    @Test
    public void indicesOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] indices = {1, 4, 5, 0, 3};
        Class<?>[] screens = {BusDetailAccessFragment.class, BusDetailAccessFragment.class,
                BusDetailSecondAccessFragment.class, AccessFragment.class, AccessFragment.class};
        for (int i = 0; i < indices.length; i++) {
            activity.showFragment(indices[i], false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        }
    }

    @Test
    public void userExistsOnlyWhenItIsOnTheBackend() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.checkUserExistance(null));
        // the automatic user signs up anonymously on its first save
        assertTrue(activity.checkUserExistance(ParseUser.getCurrentUser()));
        assertNotNull(ParseUser.getCurrentUser().getObjectId());
    }
}
