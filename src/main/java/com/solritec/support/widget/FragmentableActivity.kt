/*
 * Hosts fragments in one container: addFragment adds into it, while replaceFragment swaps its
 * contents, by default pushing the swap onto the back stack under the tag.
 */
package com.solritec.support.widget

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

open class FragmentableActivity : AppCompatActivity() {
  /**
   * A view with this id must exist for either helper.
   */
  protected val fragmentId = View.generateViewId()

  fun addFragment(fragment: Fragment, tag: String) {
    supportFragmentManager.beginTransaction()
        .add(fragmentId, fragment, tag)
        .commitAllowingStateLoss()
  }

  fun replaceFragment(fragment: Fragment, tag: String, addToBackStack: Boolean = true) {
    supportFragmentManager.beginTransaction()
        .replace(fragmentId, fragment, tag)
        .also { if (addToBackStack) it.addToBackStack(tag) }
        .commitAllowingStateLoss()
  }
}
