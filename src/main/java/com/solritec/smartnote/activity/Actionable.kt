/*
 * Declares a toolbar holder with settable views for its left, center and right slots.
 */
package com.solritec.smartnote.activity

import android.support.v7.widget.Toolbar
import android.view.View

interface Actionable {

    var actionableToolbar: Toolbar?

    var leftView: View?

    var centerView: View?

    var rightView: View?
}
