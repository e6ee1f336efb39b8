package com.elvalio.itelmobiledialer.home;

import androidx.fragment.app.Fragment;

/**
 * The call log tab. DataHelper reads isShowing so that a missed call that arrives while the user
 * is looking at the call log raises no missed-call badge.
 */
public class CallLogFragment extends Fragment {

    /** True between onResume and onPause of the call log tab. */
    public static boolean isShowing;

    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    public void onPause() {
        isShowing = false;
        super.onPause();
    }
}
