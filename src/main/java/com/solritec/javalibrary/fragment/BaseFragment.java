package com.solritec.javalibrary.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the share list fragments, shown through the support fragment managers.
 */
public abstract class BaseFragment extends Fragment {
}
