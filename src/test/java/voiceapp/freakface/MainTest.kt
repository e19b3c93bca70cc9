/*
 * Robolectric tests of the main screen. Each test drives the photo or gallery button and answers
 * the permission request as the system would. On a grant, the test reads the chooser the app
 * starts, feeds the chooser a result and checks that the preview opens with the expected Uri. On a
 * denial, the test checks the no-permissions dialog and that the buttons stay disabled until it is
 * dismissed. A last test walks the settings screen's share, feedback and about items.
 */
package voiceapp.freakface

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainTest {

    /**
     * JUnit builds a new MainTest for each test, so each test gets its own activity, started with
     * no permissions granted.
     */
    private val activity = startApp()
    /**
     * The list is in click order: index 0 is the camera button and index 1 is the gallery button.
     */
    private val buttons = listOf(R.id.btn_photo, R.id.btn_gallery).map { activity.findViewById<View>(it) }

    /** Answers the permission dialog as the user does. */
    private fun answerPermissions(vararg expected: String, grant: Boolean) {
        // This is the last request the shadow recorded; the assertion checks both the permissions
        // asked for and their order.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(expected.toList(), request.requestedPermissions.toList())
        // The grant is made before the callback, so code that re-checks the permissions inside
        // onRequestPermissionsResult sees them granted.
        if (grant) shadowOf(activity.application).grantPermissions(*expected)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result, in an array the length of expected.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(expected.size) { result })
        // The system's dialog, once answered, lets the activity ask again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // Idling runs the work the activity posted in answer to the result.
        idleUntil { true }
    }

    /**
     * Returns the chooser and the intent inside it. first throws if the started activities run out
     * before a non-permission intent appears.
     */
    private fun chosen(): Pair<Intent, Intent> {
        // The permission dialog's own intents come first.
        val chooser = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // EXTRA_INTENT holds the intent that the picked app receives.
        return chooser to chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun assertPreviewOf(picture: Uri) {
        // Navigation runs as posted work, so the test polls until the preview is the current
        // destination.
        idleUntil { activity.navController.currentDestination?.id == R.id.fragment_preview }
        assertEquals(picture, activity.currentFragment.requireArguments().getParcelable<Uri>("picture_uri"))
    }

    private fun assertDeniedDialogThenEnabled() {
        // While the dialog shows, both buttons are disabled; the positive button enables them
        // again.
        assertDialogMessage(activity, R.string.alert_no_permissions)
        assertTrue(buttons.none { it.isEnabled })
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(buttons.all { it.isEnabled })
    }

    @Test
    fun photoFromTheCamera() {
        // A resolving camera app is registered, so the capture intent has a handler on the host.
        addHandler(activity, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        buttons[0].performClick()
        // The camera path asks for CAMERA and WRITE_EXTERNAL_STORAGE together, in that order.
        answerPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, grant = true)

        val (chooser, capture) = chosen()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture is told to write to a FileProvider content Uri under Pictures/<app name>/,
        // and the preview must later get that same Uri.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        assertEquals("voiceapp.freakface.fileprovider", output.authority)
        assertTrue(output.path!!.contains("/Pictures/${activity.getString(R.string.app_name)}/"))

        // The result carries no data because the picture sits at EXTRA_OUTPUT, so the preview must
        // take the Uri from the capture request.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertPreviewOf(output)
    }

    @Test
    fun photoWithoutPermissions() {
        buttons[0].performClick()
        answerPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, grant = false)
        assertDeniedDialogThenEnabled()
    }

    @Test
    fun pictureFromTheGallery() {
        addHandler(activity, Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        buttons[1].performClick()
        // The gallery asks only for storage. It is denied first; the second click can ask again
        // only because answerPermissions clears the pending-request flag.
        answerPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, grant = false)
        assertDeniedDialogThenEnabled()

        buttons[1].performClick()
        answerPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, grant = true)
        val (chooser, pick) = chosen()
        assertEquals(Intent.ACTION_PICK, pick.action)
        // This is a 64×48 JPEG served through the app's FileProvider, handed back as the picked
        // data.
        val picture = pictureUri(64, 48)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picture))
        assertPreviewOf(picture)
        // The preview sets its image later, so the test polls until the ImageView has a drawable.
        idleUntil { activity.findViewById<ImageView>(R.id.img_preview).drawable != null }
    }

    @Test
    fun settingsShareFeedbackAndAbout() {
        // The menu item shares its id with the settings destination.
        activity.clickMenuItem(R.id.fragment_settings)
        idleUntil { activity.navController.currentDestination?.id == R.id.fragment_settings }

        activity.findViewById<View>(R.id.text_share).performClick()
        // Share is wrapped in a chooser, so the SEND intent is read from the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(activity.getString(R.string.text_share), share.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<View>(R.id.text_feedback).performClick()
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The feedback mail goes to a mailto Uri whose query sets the subject.
        assertEquals("mailto:${activity.getString(R.string.email_mailto)}?subject=${activity.getString(R.string.email_subject)}",
            email.data.toString())
        // Starting the mail app must leave the activity running.
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.text_about).performClick()
        idleUntil { activity.navController.currentDestination?.id == R.id.fragment_about }
    }
}
