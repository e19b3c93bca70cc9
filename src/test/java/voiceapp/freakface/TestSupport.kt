package voiceapp.freakface

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.awt.image.BufferedImage
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import voiceapp.freakface.config.RemoteConfig
import voiceapp.freakface.control.activity.MainActivity
import voiceapp.freakface.utils.getUriForFile

/** Runs the main looper and its clock (frames too), with short sleeps for background work, until the condition holds. */
fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The host as a user's device: storage mounted, the given permissions granted, the app started. */
fun launchApp(vararg permissions: String): ActivityController<MainActivity> {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun startApp(vararg permissions: String): MainActivity = launchApp(*permissions).get()

val MainActivity.navController: NavController
    get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

val MainActivity.currentFragment: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/** Lets an app on the device answer the intent, as a camera or gallery app does. */
fun addHandler(activity: Activity, intent: Intent) {
    shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Handler" }
    })
}

/** A JPEG whose colours vary, or one flat colour, offered through the app's FileProvider. */
fun pictureUri(width: Int, height: Int, flat: Boolean = false): Uri {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) {
        image.setRGB(x, y, if (flat) 0x808080 else ((x * 255 / width) shl 16) or ((y * 255 / height) shl 8) or 0x40)
    }
    val file = File.createTempFile("picture", ".jpg").also { ImageIO.write(image, "jpg", it) }
    return RuntimeEnvironment.getApplication().getUriForFile(file)
}

/** Picks the picture in the gallery, as a user does from the main screen, to reach the preview. */
fun openPreview(activity: MainActivity, picture: Uri) {
    addHandler(activity, Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    activity.findViewById<View>(R.id.btn_gallery).performClick()
    val started = shadowOf(activity).nextStartedActivityForResult.intent
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(picture))
    idleUntil { activity.navController.currentDestination?.id == R.id.fragment_preview }
}

/** The showing dialog, after checking that one shows. */
fun latestDialog(): AlertDialog {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertTrue(dialog.isShowing)
    return dialog
}

fun assertNoDialog() = assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)

fun clickDialogButton(button: Int) {
    latestDialog().getButton(button).performClick()
    idleUntil { true }
}

/** Picks the item in the toolbar's menu, as a user does. */
fun MainActivity.clickMenuItem(id: Int) =
    assertTrue(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0))

fun assertDialogMessage(activity: Activity, message: Int): AlertDialog = latestDialog().also {
    assertEquals(activity.getString(message), it.findViewById<TextView>(android.R.id.message)!!.text.toString())
}

/** The picture server's stand-in on a free 127.0.0.1 port, made the app's server through Remote Config's fetched values. */
class PredictServer(remoteValues: String = "") : AutoCloseable {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/predict-server/PredictServer.java", "0").redirectErrorStream(true).start()
    private val output = BufferedReader(InputStreamReader(process.inputStream))
    val url = output.readLine().substringAfter("listening on ")

    init {
        pointServerAt(url, remoteValues)
    }

    fun nextRequest(): String = output.readLine()

    override fun close() = process.destroy()
}

fun pointServerAt(url: String, remoteValues: String = "") {
    val values = File.createTempFile("remote", ".properties")
    values.writeText("SERVER_URL=$url\nSERVER2_URL=$url\n$remoteValues")
    System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, values.path)
    RemoteConfig.fetch()
    idleUntil { FirebaseRemoteConfig.getInstance().getString("SERVER_URL") == url }
}

/** Makes the cartoon through the picture server as a user does, to reach the result screen. */
fun openResult(activity: MainActivity, server: PredictServer) {
    openPreview(activity, pictureUri(1000, 750))
    activity.findViewById<View>(R.id.btn_use).performClick()
    idleUntil(20) { activity.navController.currentDestination?.id == R.id.fragment_result }
    server.nextRequest()
}
