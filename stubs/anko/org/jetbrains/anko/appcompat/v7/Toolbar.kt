// Stands in for Anko (org.jetbrains.anko.appcompat.v7), written from this project's callers.
package org.jetbrains.anko.appcompat.v7

import android.support.v7.widget.Toolbar

var Toolbar.navigationIconResource: Int
    get() = throw UnsupportedOperationException("This property can only be set")
    set(value) = setNavigationIcon(value)
