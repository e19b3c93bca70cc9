/*
 * Fires implicit intents to share text or a picture, open the app's store page, or compose an
 * email; the system picks the app that handles each one.
 */
package voiceapp.freakface.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.Fragment

fun Context.shareText(text: String) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.type = "text/plain"
    sendIntent.putExtra(Intent.EXTRA_TEXT, text)
    startActivity(Intent.createChooser(sendIntent, null))
}

fun Context.rateApp() {
    val uri = "market://details?id=" + "voiceapp.toonify"
    val uriFallback = "https://play.google.com/store/apps/details?id=" + "voiceapp.toonify"
    try {
        // If no app handles the market scheme, the web details page is opened instead.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriFallback)))
    }
}

fun Context.sendEmail(mailto: String, subject: String) {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    // The subject is inserted into the URI as given, without encoding.
    emailIntent.data = Uri.parse("mailto:$mailto?subject=$subject")
    startActivity(emailIntent)
}

fun Fragment.sharePicture(pictureUri: Uri, text: String, requestCode: Int? = null) {
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = "image/*"
    shareIntent.putExtra(Intent.EXTRA_STREAM, pictureUri)
    shareIntent.putExtra(Intent.EXTRA_TEXT, text)

    // With a request code, the fragment receives the result in onActivityResult under that code.
    // Without one, the chooser is started with no result expected.
    requestCode?.let { reqCode ->
        startActivityForResult(Intent.createChooser(shareIntent, null), reqCode)
    } ?: run {
        startActivity(Intent.createChooser(shareIntent, null))
    }
}
