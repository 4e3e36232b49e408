/*
 * Builds received-content objects behind ContentBuilder in two ways: on the platform's
 * ContentInfo, or as a plain CompatContent holder. A caller picks a builder, sets the link and
 * extras, and then builds. Clipboard.receive hands platform content to the view's receivers.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.View

interface ContentBuilder {
    fun setLinkUri(uri: Uri?)
    fun setExtras(bundle: Bundle?)
    fun build(): Any
}

class PlatformContentBuilder(clip: ClipData, source: Int) : ContentBuilder {
    /**
     * ContentInfo.Builder needs API level 31, so create this builder only on such systems.
     */
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(bundle: Bundle?) {
        builder.setExtras(bundle)
    }

    override fun build(): Any = builder.build()
}

/** The content for systems before S, which have no ContentInfo. */
class CompatContent(val clip: ClipData, val source: Int, val linkUri: Uri?, val extras: Bundle?)

class CompatContentBuilder(val clip: ClipData, val source: Int) : ContentBuilder {
    private var linkUri: Uri? = null
    /**
     * Both fields stay null unless set, and build passes whatever is set at that moment.
     */
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(bundle: Bundle?) {
        extras = bundle
    }

    override fun build(): Any = CompatContent(clip, source, linkUri, extras)
}

object Clipboard {
    /** Returns what the view did not consume; a compat holder has no receiver and comes back whole. */
    fun receive(view: View, content: Any): Any? =
        if (content is ContentInfo) view.performReceiveContent(content) else content
}
