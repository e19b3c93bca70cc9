/*
 * Shows a picked picture, and on "use" sends a cartoon version of it to the server, then moves to
 * the result screen. The picture Uri comes from the "picture_uri" argument. Glide first decodes it
 * at a remote-config width; the bitmap is then toonified and saved to a temp file, and finally
 * posted through HttpHelper. On success, a navigation lambda is stored in resumeListener and run
 * at once. onResume runs that same lambda again on every later resume, so reaching the result
 * screen does not rest on a single call.
 */
package voiceapp.freakface.control.fragment

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.Locale
import voiceapp.freakface.R
import voiceapp.freakface.ad.AdMixin
import voiceapp.freakface.control.activity.MainActivity
import voiceapp.freakface.http.HttpHelper
import voiceapp.freakface.utils.getTempFile
import voiceapp.freakface.utils.getUriForFile
import voiceapp.freakface.utils.resizeBySteps
import voiceapp.freakface.utils.save
import voiceapp.freakface.utils.showDialogWithOneBtn
import voiceapp.freakface.utils.transformToToon
import voiceapp.freakface.viewmodel.BillingViewModel

class PreviewFragment: Fragment() {

    /**
     * Scoped to the activity, so this fragment and SettingsFragment share one BillingViewModel.
     * The factory is used only when the activity has none yet.
     */
    private val billingViewModel: BillingViewModel by activityViewModels {
        BillingViewModel.BillingViewModelFactory(requireContext())
    }

    /**
     * Runs on every onResume. It starts as a no-op and holds the result navigation once the server
     * has answered with a picture.
     */
    internal var resumeListener: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // May be null. The "use" click then still switches to the busy state but starts no
        // processing.
        val pictureUri = arguments?.getParcelable<Uri>("picture_uri")
        val view = inflater.inflate(R.layout.fragment_preview, container, false)
        val cancelTextView = view.findViewById<TextView>(R.id.text_cancel)
        val previewImageView = view.findViewById<ImageView>(R.id.img_preview)
        val useButton = view.findViewById<Button>(R.id.btn_use)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressbar)
        val adLayout = view.findViewById<ViewGroup>(R.id.layout_ad)

        cancelTextView.setOnClickListener {
            findNavController().navigateUp()
        }

        useButton.setOnClickListener {
            // Locks the screen into a busy state. This path never undoes it; both failure dialogs
            // leave the screen by navigating up.
            useButton.visibility = View.GONE
            cancelTextView.isEnabled = false
            progressBar.visibility = View.VISIBLE

            // Swallow back presses while the picture is being processed
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {}

            (requireActivity() as MainActivity).tryToShowInterstitial()
            pictureUri?.let(::transformPictureToToonAndPost)
        }

        Glide.with(this)
            .load(pictureUri)
            .fitCenter()
            .into(previewImageView)

        AdMixin.initAdMobBanner(requireContext(), adLayout, "YOUR_ADMOB_BANNER_AD_UNIT_ID")

        return view
    }

    override fun onResume() {
        super.onResume()
        // Asks for purchases again each time the screen comes back to the foreground.
        billingViewModel.requestPurchases()
        resumeListener.invoke()
    }

    /**
     * The target is PICTURE_WIDTH wide and as high as the picture, so Glide scales a larger
     * picture down while decoding it off the main thread, and never scales one up.
     */
    private fun transformPictureToToonAndPost(pictureUri: Uri) {
        // The remote-config value is read as a Long and cut to Int for the Glide target width.
        val wantedWidth = FirebaseRemoteConfig.getInstance().getLong("PICTURE_WIDTH").toInt()
        Glide.with(this)
            .asBitmap()
            .load(pictureUri)
            .downsample(DownsampleStrategy.CENTER_INSIDE)
            .into(object : CustomTarget<Bitmap>(wantedWidth, Target.SIZE_ORIGINAL) {
                // Runs with the decoded, downscaled bitmap. It toonifies the bitmap and saves the
                // result, then posts it. The saved file's Uri later becomes ORIGINAL_PICTURE_URI.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val toonPicture = resource.transformToToon()
                    val tempFile = getTempFile()
                    toonPicture.save(tempFile)
                    postPictureToToon(requireContext().getUriForFile(tempFile), toonPicture)
                }

                // Left empty because the bitmap is never shown in a view, so there is nothing to
                // release.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * Sends the bitmap, the Firebase instance id and the default locale string. A null response is
     * taken to mean no face was found; onError shows a server-error dialog. Both dialogs navigate
     * up when OK is pressed.
     */
    private fun postPictureToToon(pictureUri: Uri, picture: Bitmap) {
        val context = requireContext()
        HttpHelper.postPictureAndGetToonedPicture(
            picture,
            FirebaseInstanceId.getInstance().id,
            Locale.getDefault().toString(),
            object : HttpHelper.HttpCallback<Bitmap> {
                override fun onSuccess(response: Bitmap?) {
                    if(response != null) {
                        val tempFile = getTempFile()
                        // The server picture is resized by resizeBySteps(512, 512) before it is
                        // saved. Its file Uri becomes RESULT_PICTURE_URI.
                        response.resizeBySteps(512, 512).save(tempFile)
                        val bundle = Bundle().apply {
                            putParcelable("ORIGINAL_PICTURE_URI", pictureUri)
                            putParcelable("RESULT_PICTURE_URI", context.getUriForFile(tempFile))
                        }
                        // Kept in resumeListener so onResume can repeat the navigation with the
                        // same bundle.
                        resumeListener = {
                            findNavController().navigate(R.id.action_fragment_preview_to_fragment_result, bundle)
                        }
                        resumeListener.invoke()
                    } else {
                        context.showDialogWithOneBtn(
                            message = context.getString(R.string.alert_face_not_found),
                            btnText = context.getString(R.string.basic_ok)
                        ) { _, _ -> findNavController().navigateUp() }
                    }
                }

                override fun onError() {
                    context.showDialogWithOneBtn(
                        message = context.getString(R.string.alert_server_error),
                        btnText = context.getString(R.string.basic_ok)
                    ) { _, _ -> findNavController().navigateUp() }
                }
            }
        )
    }
}
