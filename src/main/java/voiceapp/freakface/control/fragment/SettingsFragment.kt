/*
 * Settings screen with three text actions: share the app text, write feedback by email, and open
 * the about screen. Each time it resumes, it also asks the activity-scoped billing view model to
 * refresh purchases.
 */
package voiceapp.freakface.control.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import voiceapp.freakface.R
import voiceapp.freakface.utils.sendEmail
import voiceapp.freakface.utils.shareText
import voiceapp.freakface.viewmodel.BillingViewModel

class SettingsFragment : Fragment() {

    /**
     * Shares one BillingViewModel with other fragments of the same activity. The factory applies
     * only if none exists yet.
     */
    private val billingViewModel: BillingViewModel by activityViewModels {
        BillingViewModel.BillingViewModelFactory(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val shareTextView = view.findViewById<TextView>(R.id.text_share)
        val feedbackTextView = view.findViewById<TextView>(R.id.text_feedback)
        val aboutTextView = view.findViewById<TextView>(R.id.text_about)

        shareTextView.setOnClickListener {
            requireContext().shareText(getString(R.string.text_share))
        }

        feedbackTextView.setOnClickListener {
            // Passes the mailto address and subject, both from string resources, to the sendEmail
            // helper.
            requireContext().sendEmail(getString(R.string.email_mailto), getString(R.string.email_subject))
        }

        aboutTextView.setOnClickListener {
            findNavController().navigate(R.id.action_fragment_settings_to_fragment_about)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshes purchases on every resume, just as PreviewFragment does.
        billingViewModel.requestPurchases()
    }
}
