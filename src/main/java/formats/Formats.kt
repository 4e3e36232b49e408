/*
 * Maps compression keys to encoders. Key 2 has no entry, so looking it up gives null, and the
 * values are typed Any, so callers cast them.
 */
package formats

import android.graphics.Bitmap
import encoders.Encoder

object Formats {
    /** Compression key to encoder; a key missing here has no encoder. */
    val encoders: Map<Int, Any> = mapOf(
        0 to Encoder(Bitmap.CompressFormat.JPEG),
        1 to Encoder(Bitmap.CompressFormat.PNG),
        3 to Encoder(Bitmap.CompressFormat.WEBP)
    )
}
