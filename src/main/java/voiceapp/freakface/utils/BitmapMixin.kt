/*
 * Bitmap helpers for encoding, cropping, downscaling and compositing pictures. transformToToon
 * reads a target width from remote config and downscales with resizeBySteps, keeping the aspect
 * ratio through getScaledHeightByWidth. The compose functions draw onto a new ARGB_8888 canvas and
 * add text or a second picture at fixed pixel positions, so their layout does not scale with the
 * input size.
 */
package voiceapp.freakface.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

fun Bitmap.toByteArray(): ByteArray {
    val stream = ByteArrayOutputStream()
    // JPEG at quality 100; any alpha channel is dropped by the format.
    this.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    return stream.toByteArray()
}

fun Bitmap.save(fileToSave: File) {
    try {
        val out = FileOutputStream(fileToSave)
        // use closes the stream even if compress throws. A file that cannot be opened is only
        // logged, and nothing is written.
        out.use { this.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    } catch (e: FileNotFoundException) {
        e.message?.let { Log.d("_saving_file", it) }
    }
}

fun Bitmap.centerCropBySmallestSide() : Bitmap {
    // The square side is the shorter edge, centred: a 400x300 bitmap gives side 300 at x = 200 -
    // 150 = 50, y = 150 - 150 = 0.
    val sizeToCrop = if (width <= height) width else height
    return Bitmap.createBitmap(this, width / 2 - sizeToCrop / 2, height / 2 - sizeToCrop / 2,
            sizeToCrop, sizeToCrop)
}

fun Bitmap.resizeBySteps(wantedWidth: Int, wantedHeight: Int) : Bitmap {
    var bitmap = this
    var width = bitmap.width
    var height = bitmap.height
    // Halves both sides while both halves still exceed the target, then does one exact scale. For
    // example, 2000x1500 to 300x225 goes 1000x750, then 500x375, then stops because 250 is not
    // above 300, then scales to 300x225.
    while (width / 2 > wantedWidth && height / 2 > wantedHeight) {
        width /= 2
        height /= 2
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    return Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedHeight, true)
}

fun Bitmap.getScaledHeightByWidth(newWidth: Int) : Int {
    // Float division keeps the ratio, and the result is truncated: 1500 / 2000 * 300 = 225.
    return (height.toFloat() / width * newWidth).toInt()
}

fun Bitmap.transformToToon() : Bitmap {
    val wantedWidth = FirebaseRemoteConfig.getInstance().getLong("PICTURE_WIDTH").toInt()
    return resizeBySteps(wantedWidth, getScaledHeightByWidth(wantedWidth))
}

fun createWatermarkedCartoonPicture(picture: Bitmap, hashTag: String, instagramText: String) : Bitmap {
    val outputBitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)

    val paintForBmp = Paint()
    paintForBmp.isAntiAlias = true

    val paintForText = Paint()
    paintForText.isAntiAlias = true
    paintForText.color = Color.WHITE
    paintForText.textSize = 32f

    val paintForTextStroke = Paint()
    paintForTextStroke.isAntiAlias = true
    paintForTextStroke.style = Paint.Style.STROKE
    paintForTextStroke.textSize = 32f
    paintForTextStroke.color = Color.BLACK
    paintForTextStroke.strokeWidth = 2f

    val canvas = Canvas(outputBitmap)
    canvas.drawBitmap(picture, 0f, 0f, paintForBmp)

    // Draw the hashtag
    canvas.drawText(hashTag,
            canvas.width - 182f,
            canvas.height - 68f,
            paintForTextStroke)
    // The black stroke pass is drawn first so this white fill lands on top, leaving a dark outline
    // around each glyph.
    canvas.drawText(hashTag,
            canvas.width - 182f,
            canvas.height - 68f,
            paintForText)

    // Draw a instagram text
    canvas.drawText(instagramText,
            canvas.width - 232f,
            canvas.height - 23f,
            paintForTextStroke)
    canvas.drawText(instagramText,
            canvas.width - 232f,
            canvas.height - 23f,
            paintForText)

    return outputBitmap
}

fun createBeforeAfterPicture(beforePicture: Bitmap, afterPicture: Bitmap) : Bitmap {
    // The canvas is a fixed 1000x1000 white square and the inputs are not scaled. A before picture
    // wider than 493 px is partly covered, because the after picture is drawn second at x = 508.
    val outputBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)

    val paintForBmp = Paint()
    paintForBmp.isAntiAlias = true

    val canvas = Canvas(outputBitmap)
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(beforePicture, 15f, 200f, paintForBmp)
    canvas.drawBitmap(afterPicture, 508f, 200f, paintForBmp)

    return outputBitmap
}

fun createWatermarkedBeforeAfterPicture(picture: Bitmap, hashTag: String, instagramText: String) : Bitmap {
    val outputBitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)

    val paintForBmp = Paint()
    paintForBmp.isAntiAlias = true

    val paintForText = Paint()
    paintForText.isAntiAlias = true
    paintForText.color = Color.BLACK
    paintForText.textSize = 80f

    val canvas = Canvas(outputBitmap)
    canvas.drawBitmap(picture, 0f, 0f, paintForBmp)

    // These are absolute coordinates, independent of the picture size.
    canvas.drawText(hashTag, 280f, 800f, paintForText)
    canvas.drawText(instagramText, 200f, 900f, paintForText)

    return outputBitmap
}
