package voiceapp.freakface.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import voiceapp.freakface.R

/**
 * Returns a new empty file under public Pictures/<app name>, so that calls within one millisecond
 * still get files of their own. Returns null if storage is not mounted or the directory cannot be
 * made.
 */
fun Context.getOutputMediaFile() : File? {
    // To be safe, you should check that the SDCard is mounted
    // using Environment.getExternalStorageState() before doing this.

    if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
        Log.d("_media_file", "external storage is not mounted")
        return null
    }

    val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), getString(R.string.app_name))

    // This location works best if you want the created images to be shared
    // between applications and persist after your app has been uninstalled.

    // Create the storage directory if it does not exist
    if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
        Log.d("_media_file", "failed to create directory")
        return null
    }

    // Create a media file name
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(Date())
    return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", mediaStorageDir)
}

fun Context.getUriForFile(file: File) : Uri {
    return if (Build.VERSION.SDK_INT >= 21) {
        FileProvider.getUriForFile(this, "voiceapp.freakface.fileprovider", file)
    } else {
        Uri.fromFile(file)
    }
}

fun Context.savePictureToGallery(pictureUri: Uri) {
    // Asks the media scanner to index the file so it shows in the gallery. Nothing is copied.
    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
    intent.data = pictureUri
    sendBroadcast(intent)
}

fun Context.getBitmapFromUri(uri: Uri) : Bitmap {
    return MediaStore.Images.Media.getBitmap(contentResolver, uri)
}

fun getTempFile() : File {
    // Creates an empty file in the default temp directory. The caller must delete it.
    return File.createTempFile("IMG_TEMP_", ".jpg")
}
