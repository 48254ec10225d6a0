/*
 * Shows an about screen whose buttons each start another activity, then close this one. onCreate
 * inflates the button layout through view binding, adds the current year to one text view and
 * wires the buttons to private handlers. Every handler takes the activity and the clicked view,
 * starts a market, browser, mail, help or wizard intent, and calls finish.
 */
package nl.renvara.framedesignbase.Main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.databinding.LinearButtonsBinding
import java.util.Calendar
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.R
import tools.MarketLinks
import utils.Util

class AAbout : BaseActivity() {

    /**
     * Set by onCreate before any listener is attached, so the click handlers can rely on it being
     * initialised.
     */
    private lateinit var binding: LinearButtonsBinding

    /**
     * Opens the default market page of the market application (ie Google Play)
     */
    private fun openDefaultMarketPage(activity: AAbout, _v:View) {
        activity.startActivity(MarketLinks.marketIntent(activity.applicationContext, ""))
        // Finishing right after the launch keeps the about screen out of the back stack, so
        // returning from the market app does not reopen it.
        activity.finish()
    }

    /**
     * Opens the page of this app in the market application (ie Google Play)
     */
    private fun openOwnAppPage(activity: AAbout, _v:View) {
        activity.startActivity(MarketLinks.marketIntent(activity.applicationContext, "com.example.frameapp"))
        activity.finish()
    }

    /**
     * Opens a browser at the company website
     */
    private fun openWebsite(activity: AAbout, _v:View) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.buildsite.example")))
        // The toast is shown after startActivity, so it can appear on top of the browser while it
        // loads.
        Toast.makeText(activity, R.string.opening_website,
                Toast.LENGTH_LONG).show()
        activity.finish()
    }

    /**
     * Opens mail program of the operating system
     */
    private fun sendFeedbackEmail(activity: AAbout, _v:View) {
        val i = Intent(Intent.ACTION_SEND)
        // EXTRA_EMAIL expects an array of addresses, so the single support address is wrapped in
        // arrayOf.
        i.type = "plain/text"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(Util.supportEmail()))
        i.putExtra(Intent.EXTRA_SUBJECT, "FrameDesign Feedback")
        i.putExtra(Intent.EXTRA_TEXT, "Dear Support,")
        // The chooser lets the user pick which installed app handles the ACTION_SEND intent
        // instead of going to a default.
        activity.startActivity(Intent.createChooser(i, "Send mail..."))
        activity.finish()
    }

    /**
     * Opens the help file (manual)
     */
    private fun openHelpFile(activity: AAbout, _v:View) {
        val i = Intent(Intent.ACTION_VIEW)
        // The target is whatever URI string Util.helpFile holds, parsed and opened with a view
        // intent.
        i.data = Uri.parse(Util.helpFile)
        activity.startActivity(i)
        activity.finish()
    }

    private fun openMarketPageAlt(activity: AAbout, _v:View) {
        activity.startActivity(MarketLinks.marketIntent(activity.applicationContext, ""))
        activity.finish()
    }

    private fun openWizard(activity: AAbout, _v:View) {
        // An explicit intent names the wizard class directly, so only that activity in this app
        // can receive it.
        val i = Intent(activity, AWizard::class.java)
        activity.startActivity(i)
        activity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LinearButtonsBinding.inflate(layoutInflater)
        setContentView(binding.root )

        setupActionBar()

        // Appends the current calendar year to the text the layout already gives textView8.
        binding.textView8.text = binding.textView8.text.toString() + Calendar.getInstance().get(Calendar.YEAR)

        // The handlers take the clicked view as their second argument but never read it.
        val activity = this
        binding.button3.setOnClickListener { openDefaultMarketPage(activity, it  ) }
        binding.button4.setOnClickListener { openOwnAppPage(activity, it  ) }
        binding.button6.setOnClickListener { openWebsite(activity, it  ) }
        binding.button2.setOnClickListener { sendFeedbackEmail(activity, it  ) }
        binding.button5.setOnClickListener { openHelpFile(activity, it  ) }
        binding.button3.setOnClickListener { openMarketPageAlt(activity, it ) }
        binding.button7.setOnClickListener { openWizard(activity , it ) }
    }
}
