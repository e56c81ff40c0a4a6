// Stand-in for ikidou's BackHandlerHelper: offers the back press to the activity's visible
// fragments that are FragmentBackHandlers, topmost first.
package com.github.ikidou.fragmentBackHandler;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import java.util.List;

public class BackHandlerHelper {
    public static boolean handleBackPress(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && f.isVisible() && f instanceof FragmentBackHandler && ((FragmentBackHandler) f).onBackPressed())
                return true;
        }
        return false;
    }
}
