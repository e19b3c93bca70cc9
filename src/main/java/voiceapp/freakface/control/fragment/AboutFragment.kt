/*
 * Inflates a fixed about layout and, on every resume, requests purchases again through the billing
 * view model shared with its host activity.
 */
package voiceapp.freakface.control.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import voiceapp.freakface.R
import voiceapp.freakface.viewmodel.BillingViewModel

class AboutFragment : Fragment() {

    /**
     * activityViewModels returns the host's existing instance if one exists, and requireContext
     * runs only on first access, after the fragment is attached.
     */
    private val billingViewModel: BillingViewModel
            by activityViewModels { BillingViewModel.BillingViewModelFactory(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_about, container, false)

    override fun onResume() {
        super.onResume()
        billingViewModel.requestPurchases()
    }
}
