/*
 * Provides two encoders. JsonEncoder turns a tree of values into JSON text by recursing on each
 * value's type. Encoder decodes image bytes, scales and rotates the bitmap with one matrix, and
 * compresses it to a stream. Both report failures as EncodingException and keep the cause.
 */
package encoders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.OutputStream
import java.io.StringWriter
import java.io.Writer
import java.lang.reflect.Modifier
import org.json.JSONException
import org.json.JSONObject

class EncodingException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Writes maps, lists, strings, numbers, booleans, null, enums by name and other objects field by field as JSON. */
class JsonEncoder {
    fun encode(value: Any?): String = StringWriter().also { encode(value, it) }.toString()

    /**
     * Flushes so the text reaches whatever the writer wraps before the call returns.
     */
    fun encode(value: Any?, writer: Writer) {
        writer.write(json(value))
        writer.flush()
    }

    /**
     * The order of branches matters: Enum must come before the reflective else, or an enum would
     * be written field by field. mapOf("a" to listOf(1, null)) gives {"a":[1,null]}. Map keys pass
     * through toString, so a null key becomes "null".
     */
    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> try {
            // JSONObject rejects NaN and infinities with a JSONException, which is wrapped here.
            JSONObject.numberToString(value)
        } catch (e: JSONException) {
            throw EncodingException("Cannot encode number $value", e)
        }
        is Enum<*> -> JSONObject.quote(value.name)
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + json(it.value) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
        is Array<*> -> json(value.asList())
        else -> try {
            // declaredFields covers only the object's own class, so inherited fields are not
            // written.
            val fields = value.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            fields.joinToString(",", "{", "}") {
                it.isAccessible = true
                JSONObject.quote(it.name) + ":" + json(it.get(value))
            }
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught, so an EncodingException from a nested value passes
            // through unchanged.
            throw EncodingException("Cannot encode ${value.javaClass.name}", e)
        }
    }
}

/** Decodes an image, scales it down to no less than width x height, rotates it and compresses it. */
class Encoder(val format: Bitmap.CompressFormat) {
    fun encode(
        context: Context,
        bytes: ByteArray,
        out: OutputStream,
        width: Int,
        height: Int,
        quality: Int,
        rotate: Int,
        isRegion: Boolean,
        limitBytesDeprecated: Int
    ) {
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw EncodingException("Cannot decode the image")
        // The larger ratio keeps both sides at or above the target, and the cap stops upscaling. A
        // 400 x 300 image with a 100 x 100 target gets scale 1/3, about 133 x 100; for an 800 x
        // 800 target the scale stays 1.
        val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height).coerceAtMost(1f)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            // The rotation is applied after the scaling, and createBitmap then draws the result
            // with filtering on.
            postRotate(rotate.toFloat())
        }
        Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).compress(format, quality, out)
    }
}
