package com.miroro.udriver.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages.
 */
public class BaseFragment extends Fragment {
    /**
     * The activity this page is attached to.
     */
    public Activity getAttachActivity() {
        return getActivity();
    }
}
