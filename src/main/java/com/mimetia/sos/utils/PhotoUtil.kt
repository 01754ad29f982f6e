/*
 * Turns the image behind a content Uri into JPEG bytes whose longer side is at most max pixels,
 * turned upright by its EXIF orientation. The Uri is opened again for each stage (bounds,
 * subsampled decode, EXIF), so it must be readable more than once. A power-of-two subsample cuts
 * decode memory, then a Matrix does the exact scale and rotation, and the result is flattened onto
 * white in RGB_565 before encoding.
 */
package com.mimetia.sos.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream

object PhotoUtil {

    /**
     * The default max of 1000 is applied twice: the loop below picks a coarse subsample, then
     * scaleF trims the decoded bitmap to exactly max on its longer side.
     */
    fun compress(ctx: Context, uri: Uri, max: Int = 1000): ByteArray {
        val cr = ctx.contentResolver
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }

        var scale = 1
        // Doubles scale while both sides would stay at or above max. Example: 4000x3000 with max
        // 1000 gives scale 2, since 4000/4=1000 passes but 3000/4=750 stops it. That decodes
        // 2000x1500, and scaleF then becomes 0.5 for 1000x750. If the bounds read zero or
        // negative, the loop never runs and scale stays 1.
        while (opts.outWidth / (scale * 2) >= max && opts.outHeight / (scale * 2) >= max) {
            scale *= 2
        }

        val inOpts = BitmapFactory.Options().apply { inSampleSize = scale }
        // If the image cannot be decoded, the original bytes are returned unconverted, or an empty
        // array if the stream cannot be opened at all.
        val raw = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, inOpts) }
            ?: return cr.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)

        // ── EXIF orientation ─────────────────────────────────────────
        var rotation = 0f
        try {
            // The InputStream constructor of android.media.ExifInterface needs API 24. On older
            // devices, and on any EXIF error, the image is left unrotated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cr.openInputStream(uri)?.use { stream ->
                    val exif = ExifInterface(stream)
                    rotation = when (exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )) {
                        ExifInterface.ORIENTATION_ROTATE_90  -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else                                 -> 0f
                    }
                }
            }
        } catch (_: Throwable) { rotation = 0f }

        // Capped at 1, so images smaller than max are never enlarged.
        val scaleF = minOf(1f, max.toFloat() / maxOf(raw.width, raw.height))
        val matrix = Matrix().apply {
            postScale(scaleF, scaleF)
            // Rotation is applied after scaling. A 90 or 270 turn swaps the output width and
            // height, and the RGB_565 bitmap below takes its size from the rotated result.
            if (rotation != 0f) postRotate(rotation)
        }
        val processed = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)

        // RGB_565 = 2 bytes/pixel instead of ARGB_8888 = 4 bytes/pixel (half the memory)
        val bmpRgb = Bitmap.createBitmap(processed.width, processed.height, Bitmap.Config.RGB_565)
        // RGB_565 has no alpha, so the canvas is painted white first and transparent areas come
        // out white.
        val canvas = Canvas(bmpRgb)
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.drawBitmap(processed, 0f, 0f, null)

        val baos = ByteArrayOutputStream()
        // JPEG quality 88. Nothing here recycles raw, processed or bmpRgb.
        bmpRgb.compress(Bitmap.CompressFormat.JPEG, 88, baos)
        return baos.toByteArray()
    }
}
