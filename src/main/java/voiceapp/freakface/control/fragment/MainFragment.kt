/*
 * Shows a home screen with a randomly chosen example image and two buttons: one takes a photo with
 * a camera app, the other picks an image from the gallery. Either path then opens a preview
 * destination with the image's Uri. Each click disables both buttons, checks the runtime
 * permissions, requests any that are missing, and on grant launches a chooser for the matching
 * intent; every dead end re-enables the buttons. The camera target Uri is kept in photoUri and
 * saved in the instance state bundle, so it survives recreation while the camera app runs.
 */
package voiceapp.freakface.control.fragment

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import voiceapp.freakface.R
import voiceapp.freakface.ad.AdMixin
import voiceapp.freakface.control.view.TextImageButton
import voiceapp.freakface.utils.getOutputMediaFile
import voiceapp.freakface.utils.getUriForFile
import voiceapp.freakface.utils.showDialogWithOneBtn
import voiceapp.freakface.viewmodel.BillingViewModel

class MainFragment : Fragment() {

    private lateinit var photoBtn : TextImageButton
    private lateinit var galleryBtn : TextImageButton

    /**
     * Uri the camera app is asked to write into. It is set just before the camera launch and read
     * back when the camera result arrives, and it stays null until the first capture attempt.
     */
    private var photoUri: Uri? = null

    /**
     * Obtained through activityViewModels, so fragments of the same host activity share one
     * instance; the factory lambda runs only when that instance is first created.
     */
    private val billingViewModel: BillingViewModel by activityViewModels {
        BillingViewModel.BillingViewModelFactory(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Restores the pending capture target under the same "photo_uri" key that
        // onSaveInstanceState writes; without it a camera result arriving after recreation would
        // find photoUri null and be dropped.
        photoUri = savedInstanceState?.getParcelable("photo_uri")

        val root = inflater.inflate(R.layout.fragment_main, container, false)

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)

        val exampleImage = root.findViewById<ImageView>(R.id.img_example)
        photoBtn  = root.findViewById<TextImageButton>(R.id.btn_photo)
        galleryBtn = root.findViewById<TextImageButton>(R.id.btn_gallery)
        val adContainer = root.findViewById<ViewGroup>(R.id.layout_ad)

        val mainImgResList = listOf(R.drawable.main_image_man, R.drawable.main_image_woman)
        // Picks one of the two drawables at random each time the view is created;
        // RoundedCorners(16) is given in pixels.
        Glide.with(this).load(mainImgResList.random()).fitCenter().transform(RoundedCorners(16)).into(exampleImage)

        photoBtn.setOnClickListener {
            // The buttons stay disabled until the flow ends, which blocks a second launch from a
            // quick double tap; every later branch is responsible for enabling them again.
            setUiIsEnabled(false)
            checkPermissionsAndTakePictureFromStandardCamera()
        }

        galleryBtn.setOnClickListener {
            setUiIsEnabled(false)
            checkPermissionsAndTakePictureFromGallery()
        }

        AdMixin.initAdMobBanner(requireContext(), adContainer, "ca-app-pub-0000000000000000/0000000000")

        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_items_fragment_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Navigates to the destination whose id matches the menu item id; returns false when the graph
     * has no such destination.
     */
    override fun onOptionsItemSelected(item: MenuItem)
        = NavigationUI.onNavDestinationSelected(item, findNavController())

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {

            REQUEST_CODE_PERMISSION_CAMERA_AND_STORAGE -> {
                // Camera and storage were requested together in that order, so index 0 is CAMERA
                // and index 1 is WRITE_EXTERNAL_STORAGE; both must be granted to continue.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    takePictureFromStandardCamera()
                } else {
                    // On denial the buttons come back only when the dialog's single button is
                    // pressed.
                    requireContext().showDialogWithOneBtn(getString(R.string.alert_no_permissions), getString(R.string.basic_ok), DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        setUiIsEnabled(true)
                    })
                }
            }

            REQUEST_CODE_PERMISSION_STORAGE -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    takePictureFromGallery()
                } else {
                    requireContext().showDialogWithOneBtn(getString(R.string.alert_no_permissions), getString(R.string.basic_ok), DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        setUiIsEnabled(true)
                    })
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Re-enables the buttons for every request code and result, including a cancelled pick,
        // before deciding whether to navigate.
        setUiIsEnabled(true)

        when (requestCode) {
            REQUEST_CODE_CAMERA -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera path takes the image location from the stored photoUri, not from
                    // the result intent.
                    photoUri?.let { uri ->
                        navigateToPreviewFragment(uri)
                    }
                }
            }

            REQUEST_CODE_GALLERY -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery pick carries the chosen image's Uri in the result intent's data; a
                    // null intent or null data leaves the screen as it is.
                    data?.let { intent ->
                        intent.data?.let { uri ->
                            navigateToPreviewFragment(uri)
                        }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("photo_uri", photoUri)
    }

    override fun onResume() {
        super.onResume()

        // Refreshes purchases every time the fragment resumes, which includes returning from the
        // camera or gallery app.
        billingViewModel.requestPurchases()
    }

    private fun checkPermissionsAndTakePictureFromStandardCamera() {
        // The request is skipped only if both permissions are already granted; if either is
        // missing, both are requested together.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            takePictureFromStandardCamera()
        } else {
            requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), REQUEST_CODE_PERMISSION_CAMERA_AND_STORAGE
            )
        }
    }

    private fun checkPermissionsAndTakePictureFromGallery() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            takePictureFromGallery()
        } else {
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), REQUEST_CODE_PERMISSION_STORAGE
            )
        }
    }

    private fun takePictureFromStandardCamera() {
        // If getOutputMediaFile returns null, the apply branch below re-enables the buttons
        // without launching anything.
        requireContext().getOutputMediaFile()?.also {
            photoUri = requireContext().getUriForFile(it)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Without an app that handles the intent, nothing is started and the buttons are
            // re-enabled.
            if (intent.resolveActivity(requireContext().packageManager) != null)
                // A chooser with a null title lets the user pick the handling app each time.
                startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CAMERA)
            else
                setUiIsEnabled(true)
        } ?: apply {
            setUiIsEnabled(true)
        }
    }

    private fun takePictureFromGallery() {
        // Queries external images through MediaStore, so the returned Uri points into that
        // collection.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if (intent.resolveActivity(requireContext().packageManager) != null)
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_GALLERY)
        else
            setUiIsEnabled(true)
    }

    private fun navigateToPreviewFragment(pictureUri: Uri) {
        val bundle = bundleOf("picture_uri" to pictureUri)
        // The action belongs to fragment_main, so navigation happens only while that is still the
        // current destination. Otherwise, or when there is no current destination, the buttons are
        // re-enabled instead.
        findNavController().currentDestination?.let {
            if (it.id == R.id.fragment_main)
                findNavController().navigate(R.id.action_fragment_main_to_fragment_preview, bundle)
            else
                setUiIsEnabled(true)
        } ?: setUiIsEnabled(true)
    }

    private fun setUiIsEnabled(isEnabled: Boolean)  {
        photoBtn.isEnabled = isEnabled
        galleryBtn.isEnabled = isEnabled
    }

    companion object {
        /**
         * onRequestPermissionsResult matches codes 1 and 2, and onActivityResult matches codes 3
         * and 4. Any code that no branch matches is ignored.
         */
        const val REQUEST_CODE_PERMISSION_CAMERA_AND_STORAGE = 1
        const val REQUEST_CODE_PERMISSION_STORAGE = 2
        const val REQUEST_CODE_CAMERA = 3
        const val REQUEST_CODE_GALLERY = 4
    }
}
