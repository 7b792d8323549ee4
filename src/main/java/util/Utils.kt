package util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import app.settings.DeviceUtils
import ru.cyvezo.transport.App
import java.io.ByteArrayOutputStream

/**
 * Device helpers the main activity uses, under the names it uses: logging and the device facts
 * answer from DeviceUtils; the picture readers turn a picked image into the JPEG bytes a feedback
 * message carries.
 */
object Utils {
    /** The longer side of an attached picture, in pixels. */
    private const val MAX_IMAGE_SIDE = 1600

    private const val JPEG_QUALITY = 85

    /**
     * The review prompt may be offered in this process. It is cleared once the user has answered
     * it, so it is asked at most once per run.
     */
    @JvmStatic
    var reviewAllowed = true

    /** The guid the server gave this installation (DeviceUtils.guid); error 8 drops it. */
    @JvmStatic
    var serverSalt: String?
        get() = DeviceUtils.guid
        set(value) {
            DeviceUtils.guid = value
        }

    /** The key that goes with the guid (DeviceUtils.guidKey); error 8 drops it. */
    @JvmStatic
    var serverKey: String?
        get() = DeviceUtils.guidKey
        set(value) {
            DeviceUtils.guidKey = value
        }

    @JvmStatic
    fun log(tag: String, message: String?) {
        DeviceUtils.log(tag, message)
    }

    @JvmStatic
    fun deviceManufacturer(): String = DeviceUtils.getManufacturer()

    @JvmStatic
    fun deviceModel(): String = Build.MODEL

    /** The device can emulate a card (host card emulation). */
    @JvmStatic
    fun isHceSupported(): Boolean =
        App.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

    /** The F-Droid build carries no advertising. */
    @JvmStatic
    fun isAdsAllowed(): Boolean = !App.isFdroid()

    /** A picture chosen in the gallery, as JPEG bytes no larger than MAX_IMAGE_SIDE. */
    @JvmStatic
    fun readImageBytes(context: Context, uri: Uri?): ByteArray? {
        if (uri == null) return null
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return null
        return toJpeg(scaled(bitmap))
    }

    /**
     * The photo the camera wrote to path, turned upright by its EXIF orientation, as JPEG bytes.
     * When the file cannot be decoded the picture is read through uri.
     */
    @JvmStatic
    fun readPhotoBytes(path: String, context: Context, uri: Uri?): ByteArray? {
        val bitmap = BitmapFactory.decodeFile(path) ?: return readImageBytes(context, uri)
        val degrees = try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (e: Exception) {
            0f
        }
        var result = scaled(bitmap)
        if (degrees != 0f) {
            val matrix = Matrix()
            matrix.postRotate(degrees)
            result = Bitmap.createBitmap(result, 0, 0, result.width, result.height, matrix, true)
        }
        return toJpeg(result)
    }

    private fun scaled(bitmap: Bitmap): Bitmap {
        val side = maxOf(bitmap.width, bitmap.height)
        if (side <= MAX_IMAGE_SIDE) return bitmap
        val factor = MAX_IMAGE_SIDE.toFloat() / side
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * factor).toInt(), (bitmap.height * factor).toInt(), true)
    }

    private fun toJpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return out.toByteArray()
    }
}
