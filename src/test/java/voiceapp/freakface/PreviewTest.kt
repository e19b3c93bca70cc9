/*
 * Robolectric tests of the preview screen, run with the app launched holding the storage
 * permission. The test keeps the ActivityController so it can drive the activity's lifecycle. Each
 * test reaches the preview through the gallery and presses Use, which must show the progress bar.
 * Results come from a local process answering /predict, which prints one line per request for the
 * test to read. The tests cover cancel, a normal result, a result arriving while the app is
 * stopped, a picture with no face, and a server that cannot be reached.
 */
package voiceapp.freakface

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class PreviewTest {

    /**
     * The controller is kept, not only its activity, for the pause, stop and restart steps.
     */
    private val app = launchApp(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val activity = app.get()

    private fun use() {
        activity.findViewById<View>(R.id.btn_use).performClick()
        // The progress bar must be visible at once, before any reply arrives.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressbar).visibility)
    }

    @Test
    fun cancelReturnsToTheMainScreen() {
        openPreview(activity, pictureUri(64, 48))
        // The toolbar is hidden on the preview and must be visible again on the main screen.
        assertEquals(View.GONE, activity.findViewById<Toolbar>(R.id.toolbar).visibility)

        activity.findViewById<View>(R.id.text_cancel).performClick()
        idleUntil { activity.navController.currentDestination?.id == R.id.fragment_main }
        assertEquals(View.VISIBLE, activity.findViewById<Toolbar>(R.id.toolbar).visibility)
    }

    @Test
    fun useMakesTheCartoonAndOpensTheResult() {
        PredictServer().use { server ->
            openPreview(activity, pictureUri(1000, 750))
            use()
            // Back is swallowed while the picture is processed.
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(R.id.fragment_preview, activity.navController.currentDestination?.id)

            idleUntil(20) { activity.navController.currentDestination?.id == R.id.fragment_result }
            // The 1000×750 picture reaches the server as 800×600, scaled by 0.8 with the aspect
            // ratio kept, together with three other form parts.
            assertEquals("POST /predict parts=picture,app_instance_id,device_lang,platform picture=800x600 -> 200 picture",
                server.nextRequest())
            // The result screen receives both the original Uri and the result Uri as arguments.
            val arguments = activity.currentFragment.requireArguments()
            assertNotNull(arguments.getParcelable<Uri>("ORIGINAL_PICTURE_URI"))
            assertNotNull(arguments.getParcelable<Uri>("RESULT_PICTURE_URI"))
        }
    }

    @Test
    fun resultArrivingWhileTheAppIsCoveredOpensOnReturn() {
        PredictServer().use { server ->
            // The upload waits here, so that the server's reply arrives while the app is covered.
            val uploads = LinkedBlockingQueue<Runnable>()
            // AsyncTasks are queued instead of run, so the upload waits until the test runs it.
            ShadowPausedAsyncTask.overrideExecutor { uploads.add(it) }
            openPreview(activity, pictureUri(1000, 750))
            use()
            // This waits until Use has queued its upload task.
            idleUntil { uploads.isNotEmpty() }
            // As when the interstitial covers the app: paused, stopped and its state saved.
            app.pause().stop().saveInstanceState(Bundle())
            // The upload runs on the test thread while the activity is stopped, and nextRequest
            // blocks until the server has logged the request.
            uploads.take().run()
            server.nextRequest()
            idleUntil { true }
            // The reply has been handled, but while the activity is stopped it does not navigate;
            // it stays on the preview.
            assertEquals(R.id.fragment_preview, activity.navController.currentDestination?.id)

            app.restart().resume()
            // After restart and resume, the result screen opens. Back then leads to the main
            // screen, not to the preview.
            idleUntil { activity.navController.currentDestination?.id == R.id.fragment_result }
            activity.onBackPressedDispatcher.onBackPressed()
            idleUntil { activity.navController.currentDestination?.id == R.id.fragment_main }
        }
    }

    private fun assertAlertThenMainScreen(message: Int) {
        // The test allows 20 seconds for the server round trip before the alert must show.
        idleUntil(20) { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        assertDialogMessage(activity, message).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { activity.navController.currentDestination?.id == R.id.fragment_main }
    }

    @Test
    fun flatPictureFindsNoFace() {
        PredictServer().use { server ->
            openPreview(activity, pictureUri(1000, 750, flat = true))
            use()
            assertAlertThenMainScreen(R.string.alert_face_not_found)
            // The one-colour grey picture makes the server answer 200 with no face.
            assertTrue(server.nextRequest().endsWith("-> 200 no face"))
        }
    }

    @Test
    fun unreachableServerIsAServerError() {
        // Port 0 binds a free loopback port, which closes again when use ends, so nothing listens
        // there and the connection fails.
        val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        pointServerAt("http://127.0.0.1:$closedPort/predict")
        openPreview(activity, pictureUri(1000, 750))
        use()
        assertAlertThenMainScreen(R.string.alert_server_error)
    }
}
