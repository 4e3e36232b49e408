/*
 * Wraps an InputContentInfo, exposes its URIs, description and permission request, and hands the
 * platform object back through unwrap.
 */
package inputcontent

import android.view.inputmethod.InputContentInfo

class InputContent(private val info: InputContentInfo) {
    val description get() = info.description

    fun requestPermission() = info.requestPermission()

    fun unwrap(): Any = info

    fun getContentUri() = info.contentUri

    fun getLinkUri() = info.linkUri
}
