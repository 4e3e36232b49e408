/*
 * Declares a callback that receives a loaded Typeface to apply.
 */
package fonts

import android.graphics.Typeface

interface FontCallback {
    fun applyFont(typeface: Typeface)
}
