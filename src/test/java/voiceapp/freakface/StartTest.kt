/*
 * Robolectric tests of what MainActivity shows when it starts. The first test checks the toolbar,
 * the two enabled buttons and their titles, the example image and the ad view, and that no dialog
 * shows. The second test removes the active network from the shadow ConnectivityManager, so the
 * connectivity check reports no connection. It then checks that Retry opens a new dialog while
 * offline and closes without opening another once the network is back.
 */
package voiceapp.freakface

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import voiceapp.freakface.control.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsTheMainScreen() {
        // setup runs create, start and resume; idling the main looper then runs the posted work.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals(activity.getString(R.string.app_name), toolbar.title)
        // Each button contains its own text_title view that holds its label.
        for ((id, text) in listOf(R.id.btn_photo to R.string.basic_photo, R.id.btn_gallery to R.string.basic_gallery)) {
            val button = activity.findViewById<View>(id)
            assertTrue(button.isEnabled)
            assertEquals(activity.getString(text), button.findViewById<TextView>(R.id.text_title).text.toString())
        }
        // The example image is set later, so the test polls until it has a drawable.
        idleUntil { activity.findViewById<ImageView>(R.id.img_example).drawable != null }
        assertTrue(activity.findViewById<ViewGroup>(R.id.layout_ad).getChildAt(0) is AdView)
        // The default shadow network is connected, so no offline dialog shows.
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun noConnectionShowsRetryUntilOnline() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The default network is kept so that it can be restored later.
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With no active network, activeNetworkInfo is null, so the connectivity check returns
        // false and the offline dialog shows.
        connectivity.setActiveNetworkInfo(null)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = assertDialogMessage(activity, R.string.alert_no_internet)

        // Still offline: Retry shows a new dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val second = latestDialog()
        // Retry while offline builds a new dialog instance instead of showing the old one again.
        assertTrue(second !== dialog)

        // Online again: Retry closes it and shows none.
        connectivity.setActiveNetworkInfo(network)
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog is dismissed and no new one was created, since the latest dialog is still the
        // second.
        assertTrue(!second.isShowing && ShadowDialog.getLatestDialog() === second)
    }
}
