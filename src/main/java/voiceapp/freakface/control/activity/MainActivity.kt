/*
 * Hosts the navigation graph, with the toolbar acting as its up button, and hides that toolbar
 * only on the preview destination. At creation it builds an interstitial ad for
 * tryToShowInterstitial and shows a retry dialog while there is no internet connection. On every
 * resume it asks the activity-scoped billing view model to request purchases again.
 */
package voiceapp.freakface.control.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import voiceapp.freakface.R
import voiceapp.freakface.ad.AdInterstitial
import voiceapp.freakface.ad.AdMixin
import voiceapp.freakface.utils.isInternetConnected
import voiceapp.freakface.utils.showDialogWithOneBtn
import voiceapp.freakface.viewmodel.BillingViewModel

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so calling tryToShowInterstitial before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interstitial: AdInterstitial

    /**
     * Scoped to this activity, so a fragment here that uses activityViewModels gets this same
     * instance.
     */
    private val billingViewModel: BillingViewModel
            by viewModels { BillingViewModel.BillingViewModelFactory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        interstitial = AdMixin.initAdMobInterstitial(this, "ca-app-pub-0000000000000000/0000000000")

        setContentView(R.layout.activity_main)

        // setup the toolbar and set the simple navigation up controller
        val navController =
                (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                        .navController
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Only the graph's start destination counts as top level, so it shows no up arrow. Passing
        // null means there is no drawer, and the fallback returning false leaves failed up
        // navigation unhandled.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        toolbar.setupWithNavController(navController, appBarConfiguration)

        // The else branch restores visibility; without it the toolbar would stay hidden after
        // leaving the preview.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.fragment_preview -> toolbar.visibility = View.GONE
                else -> toolbar.visibility = View.VISIBLE
            }
        }

        checkInternetConnection()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each return to the foreground, so purchases are queried again every time.
        billingViewModel.requestPurchases()
    }

    fun tryToShowInterstitial() {
        AdMixin.tryToShowInterstitial(interstitial)
    }

    private fun checkInternetConnection() {
        if (!isInternetConnected(this)) {
            showDialogWithOneBtn(
                    getString(R.string.alert_no_internet), getString(R.string.basic_retry))
            { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
                // Retrying runs the check again and shows a new dialog, with no retry limit, until
                // a connection is found.
                checkInternetConnection()
            }
        }
    }
}
