/*
 * Shows a finished cartoon picture, with tabs to switch between the cartoon alone and a
 * before/after composite, and lets the user save it, share it or buy watermark removal. On
 * creation it reads the two picture URIs from its arguments and writes watermarked and plain
 * versions to files. The watermarked versions become the "to use" URIs. The selected tab copies
 * one of those URIs into a LiveData that Glide draws, and save and share both act on that same
 * value. When the billing view model reports watermarkOff, plain copies replace the watermarked
 * ones and go to the gallery. Saving or sharing can then lead to a rate-app prompt.
 */
package voiceapp.freakface.control.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import voiceapp.freakface.R
import voiceapp.freakface.ad.AdMixin
import voiceapp.freakface.control.view.TextImageButton
import voiceapp.freakface.utils.centerCropBySmallestSide
import voiceapp.freakface.utils.createBeforeAfterPicture
import voiceapp.freakface.utils.createWatermarkedBeforeAfterPicture
import voiceapp.freakface.utils.createWatermarkedCartoonPicture
import voiceapp.freakface.utils.resizeBySteps
import voiceapp.freakface.utils.save
import voiceapp.freakface.utils.getBitmapFromUri
import voiceapp.freakface.utils.getOutputMediaFile
import voiceapp.freakface.utils.getTempFile
import voiceapp.freakface.utils.getUriForFile
import voiceapp.freakface.utils.savePictureToGallery
import voiceapp.freakface.utils.showDialogWithOneBtn
import voiceapp.freakface.utils.showDialogWithThreeBtn
import voiceapp.freakface.utils.showDialogWithTwoBtn
import voiceapp.freakface.utils.isAppRated
import voiceapp.freakface.utils.setAppRated
import voiceapp.freakface.utils.rateApp
import voiceapp.freakface.utils.sharePicture
import voiceapp.freakface.viewmodel.BillingViewModel

class ResultFragment : Fragment() {

    /**
     * Unwatermarked source pictures passed in as arguments; either may be null, which disables the
     * related outputs.
     */
    private var originalPictureUri: Uri? = null
    private var cartoonPictureUri: Uri? = null

    /**
     * Files holding the watermarked versions, filled by createPicturesToShare; they stay null if
     * no output file could be created.
     */
    private var watermarkedBeforeAfterPictureUri: Uri? = null
    private var watermarkedCartoonPictureUri: Uri? = null

    /**
     * beforeAfterPictureUri points to a temp file with the plain composite. The two *ToUse fields
     * are what the tabs display: the watermarked URIs at first, replaced by plain copies after a
     * purchase.
     */
    private var beforeAfterPictureUri: Uri? = null
    private var beforeAfterPictureToUseUri: Uri? = null
    private var cartoonPictureToUseUri: Uri? = null

    /**
     * The picture currently on screen; save and share read it and do nothing while it is null.
     */
    private var pictureToUseUri: MutableLiveData<Uri?> = MutableLiveData(null)

    /**
     * Scoped to the activity, so the watermarkOff and product LiveData are shared with other
     * fragments of that activity.
     */
    private val billingViewModel: BillingViewModel by activityViewModels {
        BillingViewModel.BillingViewModelFactory(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Must run before createPicturesToShare, which builds every derived picture from these two
        // URIs.
        arguments?.let {
            originalPictureUri = it.getParcelable("ORIGINAL_PICTURE_URI")
            cartoonPictureUri = it.getParcelable("RESULT_PICTURE_URI")
        }

        // Must run before the first updatePictureToUse so that the *ToUse fields are already set.
        createPicturesToShare()

        val view = inflater.inflate(R.layout.fragment_result, container, false)
        setHasOptionsMenu(true)

        val tablayout = view.findViewById<TabLayout>(R.id.tablayout)
        val imageView = view.findViewById<ImageView>(R.id.img_result)
        val watermarkOffBtn = view.findViewById<TextImageButton>(R.id.btn_watermark_off)
        val newPhotoBtn = view.findViewById<TextImageButton>(R.id.btn_new_photo)
        val shareBtn = view.findViewById<TextImageButton>(R.id.btn_share)
        val saveBtn = view.findViewById<TextImageButton>(R.id.btn_save)
        val adLayout = view.findViewById<ViewGroup>(R.id.layout_ad)
        // Captured by the tab listener and the watermark observer, so a purchase re-applies
        // whichever tab is currently selected.
        var selectedTab = 0

        tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Stores the position in selectedTab first, then shows that tab's picture.
                updatePictureToUse(tab.position.also { selectedTab = it })
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        pictureToUseUri.observe(viewLifecycleOwner, Observer {
            Glide.with(requireContext())
                .load(pictureToUseUri.value)
                .into(imageView)
        })

        // Initial display uses tab 0, the cartoon alone.
        updatePictureToUse(selectedTab)

        // The watermark can only be removed when both plain sources exist; otherwise the button is
        // hidden because there is nothing to swap in.
        if (cartoonPictureUri != null && beforeAfterPictureUri != null) {
            billingViewModel.watermarkOff.observe(viewLifecycleOwner, Observer { watermarkOff ->
                if (watermarkOff) {
                    val context = requireContext()
                    // If either output file is null, nothing is copied and watermarkOff stays
                    // true.
                    val cartoonPicture = context.getOutputMediaFile()
                    val beforeAfterPicture = context.getOutputMediaFile()

                    if (cartoonPicture != null && beforeAfterPicture != null) {
                        context.getBitmapFromUri(cartoonPictureUri!!).save(cartoonPicture)
                        context.getBitmapFromUri(beforeAfterPictureUri!!).save(beforeAfterPicture)

                        // These locals shadow the fields of the same name; the fields keep the
                        // temp and argument URIs.
                        val cartoonPictureUri = context.getUriForFile(cartoonPicture)
                        val beforeAfterPictureUri = context.getUriForFile(beforeAfterPicture)
                        cartoonPictureToUseUri = cartoonPictureUri
                        beforeAfterPictureToUseUri = beforeAfterPictureUri
                        updatePictureToUse(selectedTab)

                        context.savePictureToGallery(cartoonPictureUri)
                        context.savePictureToGallery(beforeAfterPictureUri)

                        // Resetting the flag means a later emission of true is needed before the
                        // copy runs again.
                        billingViewModel.watermarkOff.value = false
                    }
                }
            })
        } else {
            watermarkOffBtn.visibility = View.GONE
        }

        // Only hides the button when no product is available; nothing here shows it again.
        billingViewModel.watermarkRemovalSkuDetails.observe(viewLifecycleOwner, Observer { product ->
            if (product == null) {
                watermarkOffBtn.visibility = View.GONE
            }
        })

        // A click does nothing while the product details are still null.
        watermarkOffBtn.setOnClickListener {
            billingViewModel.watermarkRemovalSkuDetails.value?.let { product ->
                requireContext().showDialogWithTwoBtn(
                    title = getString(R.string.alert_watermark_off_title),
                    message = getString(R.string.alert_watermark_off),
                    negativeBtnText = getString(R.string.basic_cancel),
                    positiveBtnText = getString(R.string.basic_watermark_off_price, product.price),
                    onNegativeBtnClickListener = { dialog, _ -> dialog.dismiss() },
                    onPositiveBtnClickListener =  { dialog, _ ->
                        watermarkOffBtn.visibility = View.GONE
                        dialog.dismiss()
                        billingViewModel.showPurchaseScreen(requireActivity(), product) {
                            // The button is hidden while the purchase screen is open;
                            // BillingViewModel decides when this callback runs to show it again.
                            watermarkOffBtn.visibility = View.VISIBLE
                        }
                    }
                )
            }
        }

        newPhotoBtn.setOnClickListener {
            findNavController().navigateUp()
        }

        shareBtn.setOnClickListener {
            onShareBtnClick()
        }

        saveBtn.setOnClickListener {
            onSaveBtnClick()
        }

        // Loads a banner ad into layout_ad.
        AdMixin.initAdMobBanner(requireContext(), adLayout, "ca-app-pub-0000000000000000/0000000000")

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_items_fragment_result, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Returns true for every item, including ones not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_save -> onSaveBtnClick()
            R.id.item_share -> onShareBtnClick()
        }
        return true
    }

    /**
     * Any result for the share request, whatever its resultCode, may trigger the rate prompt.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_SHARE) {
            showRateAppDialogIfNeeded()
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks for existing purchases again each time the fragment resumes.
        billingViewModel.requestPurchases()
    }

    private fun createPicturesToShare() {
        val context = requireContext()
        // Local copy so the nullable field can be smart-cast.
        val cartoonPictureUri = cartoonPictureUri

        if (cartoonPictureUri != null) {
            val cartoonPicture = context.getBitmapFromUri(cartoonPictureUri)
            val watermarkedCartoonPicture = context.getOutputMediaFile()

            if (watermarkedCartoonPicture != null) {
                watermarkedCartoonPictureUri = context.getUriForFile(watermarkedCartoonPicture)

                createWatermarkedCartoonPicture(
                    cartoonPicture,
                    context.getString(R.string.watermark_hashtag),
                    context.getString(R.string.watermark_instagram)
                ).save(watermarkedCartoonPicture)
            }

            val originalPictureUri = originalPictureUri
            if (originalPictureUri != null) {
                // Both sides are brought to 477x477. The original is first center-cropped to a
                // square, so a 1200x800 photo becomes 800x800 and then 477x477, matching the
                // cartoon.
                val cartoonPictureResized = cartoonPicture.resizeBySteps(477, 477)
                val originalPictureResized = context.getBitmapFromUri(originalPictureUri).centerCropBySmallestSide().resizeBySteps(
                    wantedWidth = 477,
                    wantedHeight = 477
                )

                val watermarkedBeforeAfterPicture = context.getOutputMediaFile()

                if (watermarkedBeforeAfterPicture != null) {
                    // The plain composite goes to a temp file and only the watermarked one to an
                    // output media file. The plain one reaches the gallery only after a purchase.
                    val beforeAfterPicture = getTempFile()

                    beforeAfterPictureUri = context.getUriForFile(beforeAfterPicture)
                    watermarkedBeforeAfterPictureUri = context.getUriForFile(watermarkedBeforeAfterPicture)

                    createBeforeAfterPicture(originalPictureResized, cartoonPictureResized).also { beforeAfterBitmap ->
                        beforeAfterBitmap.save(beforeAfterPicture)
                        createWatermarkedBeforeAfterPicture(
                            beforeAfterBitmap,
                            context.getString(R.string.watermark_hashtag),
                            context.getString(R.string.watermark_instagram)
                        ).save(watermarkedBeforeAfterPicture)
                    }
                }
            }
        }

        // If any step above was skipped, these stay null, and that tab shows nothing.
        cartoonPictureToUseUri = watermarkedCartoonPictureUri
        beforeAfterPictureToUseUri = watermarkedBeforeAfterPictureUri
    }

    private fun updatePictureToUse(tabPosition: Int) {
        // Any position other than 0 selects the before/after composite.
        pictureToUseUri.value = if (tabPosition == 0) cartoonPictureToUseUri else beforeAfterPictureToUseUri
    }

    private fun onSaveBtnClick() {
        val context = requireContext()

        // Saves whichever version is on screen, watermarked or not, then chains into the rate
        // prompt after OK.
        pictureToUseUri.value?.let { uri ->
            context.savePictureToGallery(uri)
            context.showDialogWithOneBtn(
                message = context.getString(R.string.alert_saved_to_gallery),
                btnText = context.getString(R.string.basic_ok),
                onBtnClickListener = { dialog, _ ->
                    dialog.dismiss()
                    showRateAppDialogIfNeeded()
                }
            )
        }
    }

    /**
     * Started with REQUEST_CODE_SHARE so onActivityResult can recognise the return from the share
     * screen.
     */
    private fun onShareBtnClick() {
        pictureToUseUri.value?.let { uri ->
            sharePicture(uri, getString(R.string.text_share), REQUEST_CODE_SHARE)
        }
    }

    /**
     * Shows the prompt only if remote config key DROID_ALERT_RATE_SHOW is true, it has not been
     * shown in this process and the app is not marked rated. "Later" leaves the rated flag unset;
     * "rate" and "no thanks" set it.
     */
    internal fun showRateAppDialogIfNeeded() {
        val context = requireContext()

        if (FirebaseRemoteConfig.getInstance().getBoolean("DROID_ALERT_RATE_SHOW")
            && !wasRateDialogShown && !context.isAppRated()) {
            context.showDialogWithThreeBtn(
                message = context.getString(R.string.alert_rate_app),
                positiveBtnText = context.getString(R.string.basic_rate_toonify),
                neutralBtnText = context.getString(R.string.basic_later),
                negativeBtnText = context.getString(R.string.basic_no_thanks),
                onPositiveBtnClickListener = { dialog, _ ->
                    context.rateApp()
                    context.setAppRated(true)
                    dialog.dismiss()
                },
                onNegativeBtnClickListener = { dialog, _ ->
                    context.setAppRated(true)
                    dialog.dismiss()
                },
                onNeutralBtnClickListener = { dialog, _ ->
                    dialog.dismiss()
                }
            )
            // Set once the dialog is shown, whatever the user picks, so "later" still suppresses
            // it until the process restarts.
            wasRateDialogShown = true
        }
    }

    companion object {
        const val REQUEST_CODE_SHARE = 5
        /**
         * Kept in the companion object, so the flag is shared by all ResultFragment instances in
         * the process and is not saved across restarts.
         */
        var wasRateDialogShown = false
    }
}
