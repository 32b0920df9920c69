package com.obvitix.transitiadriver.fragments;

import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obvitix.transitiadriver.ViaDriverApplication;

/**
 * Super class for fragments that send a screen level tracking
 * every time they are resumed.
 */
public abstract class TrackedFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        // Assumes the fragment is attached and that the application object is a
        // ViaDriverApplication; otherwise the cast or getActivity() fails.
        Tracker tracker = ((ViaDriverApplication) getActivity().getApplication()).getDefaultTracker();

        // Guard against tracker being null to prevent crashes...
        if (tracker != null) {
            // Send the screen view to the tracker.
            tracker.setScreenName(getClass().getSimpleName()+" (Android)");
            // The screen name is set just before sending, so this hit carries it. A subclass named
            // Foo reports "Foo (Android)".
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
