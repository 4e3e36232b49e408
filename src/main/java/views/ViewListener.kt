/*
 * Declares a test of whether a view belongs to any of a set of classes.
 */
package views

import android.view.View

interface ViewListener {
    fun isInstanceOfAny(view: View): Boolean
}
