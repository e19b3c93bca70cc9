/*
 * Robolectric tests of the result screen. showResult starts the app, makes a cartoon through the
 * local predict server and lands on the result screen. The tests then compare what share and save
 * hand out against the plain cartoon named in the fragment's arguments. A picture counts as
 * watermarked when many pixels differ clearly from the cartoon, or when dark pixels appear below
 * the before/after pair. BillingClient products and purchases are added per test and cleared after
 * each test; the static rate-dialog flag is reset before each test.
 */
package voiceapp.freakface

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.material.tabs.TabLayout
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import voiceapp.freakface.control.activity.MainActivity
import voiceapp.freakface.control.fragment.ResultFragment
import voiceapp.freakface.utils.isAppRated
import voiceapp.freakface.utils.setAppRated
import voiceapp.freakface.viewmodel.BillingViewModel

@RunWith(RobolectricTestRunner::class)
class ResultTest {

    /**
     * This is set only by showResult, which every test calls first.
     */
    private lateinit var activity: MainActivity

    @Before
    fun newProcess() {
        // wasRateDialogShown is static and outlives a test within the JVM, so it is reset to model
        // a fresh process.
        ResultFragment.wasRateDialogShown = false
    }

    /**
     * This removes the products and purchases that tests added to BillingClient.
     */
    @After
    fun clearStore() = BillingClient.clearStore()

    /**
     * remoteValues is appended to the Remote Config values, for example
     * "DROID_ALERT_RATE_SHOW=true\n". The server is closed once the result opens, since later
     * steps make no requests.
     */
    private fun showResult(remoteValues: String = "") {
        activity = startApp(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PredictServer(remoteValues).use { openResult(activity, it) }
    }

    private val cartoon: Bitmap
        get() = picture(activity.currentFragment.requireArguments().getParcelable("RESULT_PICTURE_URI")!!)

    private fun picture(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }

    /**
     * getPixels with a stride of width fills the array row by row, one Int per pixel.
     */
    private fun pixels(picture: Bitmap) =
        IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }

    /** Pixels that clearly differ between two pictures of one size. */
    private fun differing(a: Bitmap, b: Bitmap) = pixels(a).zip(pixels(b)).count { (p, q) ->
        abs(Color.red(p) - Color.red(q)) + abs(Color.green(p) - Color.green(q)) + abs(Color.blue(p) - Color.blue(q)) > 96
    }

    /** Dark pixels below the before/after pictures, where only the watermark is drawn. */
    private fun darkBelowPictures(beforeAfter: Bitmap) =
        pixels(Bitmap.createBitmap(beforeAfter, 0, 700, 1000, 300)).count { Color.red(it) < 128 }

    private fun assertInGalleryFolder(uri: Uri) {
        // The path that share and save give starts with "/root", and removing it leaves the file's
        // own path.
        val file = File(uri.path!!.removePrefix("/root"))
        assertTrue(file.exists())
        assertEquals("Pictures/${activity.getString(R.string.app_name)}", file.parentFile!!.parentFile!!.name + "/" + file.parentFile!!.name)
    }

    private fun share(fromMenu: Boolean = false): IntentForResult {
        if (fromMenu) activity.clickMenuItem(R.id.item_share) else activity.findViewById<View>(R.id.btn_share).performClick()
        // Share starts a chooser for a result; the rate prompt later depends on that result.
        return shadowOf(activity).nextStartedActivityForResult
    }

    private fun sharedUri(chooser: IntentForResult): Uri {
        val send = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(activity.getString(R.string.text_share), send.getStringExtra(Intent.EXTRA_TEXT))
        // EXTRA_STREAM is the Uri of the file that was shared.
        return send.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    private fun selectTab(index: Int) {
        activity.findViewById<TabLayout>(R.id.tablayout).getTabAt(index)!!.select()
        // Idling lets the work of the tab switch run before the next share or save.
        idleUntil { true }
    }

    private fun save(fromMenu: Boolean = false): Uri {
        if (fromMenu) activity.clickMenuItem(R.id.item_save) else activity.findViewById<View>(R.id.btn_save).performClick()
        // Save announces the file through a media-scanner broadcast, and the broadcast's data is
        // the saved file's Uri.
        val broadcast = shadowOf(activity.application).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.action)
        assertDialogMessage(activity, R.string.alert_saved_to_gallery)
        // Dismissing the saved dialog is the point at which the rate prompt may show.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        return broadcast.data!!
    }

    @Test
    fun tabsShowWatermarkedPictures() {
        showResult()
        val cartoonShown = sharedUri(share())
        assertInGalleryFolder(cartoonShown)
        // The cartoon tab shares a picture 512 wide. The test needs more than 100 pixels to differ
        // from the cartoon, each by a summed channel distance over 96; a gap of (40,40,40) is 120
        // and counts, while (30,30,30) is 90 and does not.
        assertEquals(512, picture(cartoonShown).width)
        assertTrue(differing(picture(cartoonShown), cartoon) > 100)

        selectTab(1)
        val beforeAfterShown = sharedUri(share())
        assertInGalleryFolder(beforeAfterShown)
        assertNotEquals(cartoonShown, beforeAfterShown)
        // The before/after tab shares a different file, 1000 wide. Its rows 700 to 999 must hold
        // over 100 pixels with red below 128.
        assertEquals(1000, picture(beforeAfterShown).width)
        assertTrue(darkBelowPictures(picture(beforeAfterShown)) > 100)
    }

    @Test
    fun saveFromButtonAndMenu() {
        showResult()
        val shown = sharedUri(share())
        // Save writes the same file that share used.
        assertEquals(shown, save())
        // DROID_ALERT_RATE_SHOW is false by default: no rate prompt.
        assertNoDialog()
        assertEquals(shown, save(fromMenu = true))
    }

    @Test
    fun shareFromButtonAndMenuThenRatePrompt() {
        showResult("DROID_ALERT_RATE_SHOW=true\n")
        val chooser = share()
        // Share from the button and from the menu give the same Uri, and no prompt shows until a
        // chooser returns.
        assertEquals(sharedUri(chooser), sharedUri(share(fromMenu = true)))
        assertNoDialog()
        // The prompt shows only after the chooser returns a result.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertDialogMessage(activity, R.string.alert_rate_app)
    }

    @Test
    fun ratePromptButtons() {
        showResult("DROID_ALERT_RATE_SHOW=true\n")
        save()
        assertDialogMessage(activity, R.string.alert_rate_app)
        // Neutral leaves the app unrated, but the in-process flag still stops a second prompt.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(activity.isAppRated())
        save()
        // Shown once in a process.
        assertNoDialog()

        ResultFragment.wasRateDialogShown = false
        save()
        // Negative marks the app as rated, so no prompt shows even after the flag is reset.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isAppRated())
        ResultFragment.wasRateDialogShown = false
        save()
        // Not again once rated.
        assertNoDialog()

        // With the app unrated again, positive marks it rated and opens a market Uri.
        activity.setAppRated(false)
        ResultFragment.wasRateDialogShown = false
        save()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isAppRated())
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market", store.data!!.scheme)
    }

    @Test
    fun newPhotoReturnsToTheMainScreen() {
        showResult()
        activity.findViewById<View>(R.id.btn_new_photo).performClick()
        idleUntil { activity.navController.currentDestination?.id == R.id.fragment_main }
    }

    @Test
    fun watermarkButtonHiddenWithoutProductDetails() {
        showResult()
        // With no product details for the product, the watermark-off button stays GONE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_watermark_off).visibility)
    }

    @Test
    fun watermarkOffBuyFailsAndUnverifiedPurchaseIsIgnored() {
        // The product has a price, and the purchase comes with a signature. The state or signature
        // check in BillingHelper's filter keeps the purchase from onPurchase, so watermarkOff is
        // expected to stay false.
        BillingClient.addSkuDetails(SkuDetails("{\"productId\":\"watermark_off\",\"price\":\"$1.99\"}"))
        BillingClient.addPurchase(Purchase("{\"productId\":\"watermark_off\",\"purchaseState\":0}", "c2lnbmF0dXJl"))
        showResult()
        val button = activity.findViewById<View>(R.id.btn_watermark_off)
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        val buy = latestDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        // The buy button's text is the price string formatted with the product's price.
        assertEquals(activity.getString(R.string.basic_watermark_off_price, "$1.99"), buy.text.toString())
        buy.performClick()
        // The stand-in's purchase screen never buys, so the button shows again.
        assertEquals(View.VISIBLE, button.visibility)

        // The provider is scoped to the activity, so this reads the instance kept for the
        // activity.
        val billing = ViewModelProvider(activity).get(BillingViewModel::class.java)
        assertEquals(false, billing.watermarkOff.value)
        // The shared cartoon is still watermarked.
        assertTrue(differing(picture(sharedUri(share())), cartoon) > 100)
    }

    @Test
    fun watermarkOffShowsAndSavesPlainPictures() {
        showResult()
        // The earlier broadcasts are counted, so that only the scans after the switch are
        // compared.
        val scans = shadowOf(activity.application).broadcastIntents.size
        // The LiveData is set directly, as if the purchase had gone through, and idling lets its
        // observers run.
        ViewModelProvider(activity).get(BillingViewModel::class.java).watermarkOff.value = true
        idleUntil { true }

        val plainCartoon = sharedUri(share())
        assertEquals(512, picture(plainCartoon).width)
        // No pixel passes the difference threshold, so the picture is the plain cartoon.
        assertEquals(0, differing(picture(plainCartoon), cartoon))
        selectTab(1)
        val plainBeforeAfter = sharedUri(share())
        assertEquals(0, darkBelowPictures(picture(plainBeforeAfter)))
        val saved = shadowOf(activity.application).broadcastIntents.drop(scans)
        // Exactly two scans follow the switch, the plain cartoon and then the plain before/after,
        // matching the Uris that were shared.
        assertEquals(listOf(plainCartoon, plainBeforeAfter), saved.map { it.data })
        assertNotEquals(plainCartoon, plainBeforeAfter)
    }
}
