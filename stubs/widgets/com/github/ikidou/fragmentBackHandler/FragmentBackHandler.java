// Stand-in for ikidou's FragmentBackHandler: a fragment that may consume the back press.
package com.github.ikidou.fragmentBackHandler;

public interface FragmentBackHandler {
    /** Returns true when the fragment handled the back press. */
    boolean onBackPressed();
}
