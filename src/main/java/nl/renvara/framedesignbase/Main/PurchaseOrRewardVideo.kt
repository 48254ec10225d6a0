/*
 * Shows a screen that loads a rewarded ad and, when the launching intent asks for it, plays the ad
 * by itself after a three-second countdown the user can cancel. The flag showAdFlag is shared by
 * the countdown, the load callback, the click handlers and onDestroy, and any of these can clear
 * it before the ad appears. The activity result starts as canceled and becomes OK with an
 * "earnedPro" extra only once the reward listener fires. RewardVideoContract launches the screen
 * with a "showAd" extra and turns that result back into a Boolean. Two other choices close the
 * screen and tell MyApp.onProOptionChosen false or true.
 */
package nl.renvara.framedesignbase.Main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContract

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import nl.renvara.framedesignbase.BaseActivity
import common.LayoutIds
import common.ViewIds

class PurchaseOrRewardVideo : BaseActivity() {

    private var rewardedAd: RewardedAd? = null
    /**
     * Becomes true only in onAdLoaded, and the countdown needs it before it shows the ad.
     */
    var adLoaded = false
    /**
     * Starts from the "showAd" extra. The cancel, no-thanks and reward clicks and onDestroy each
     * clear it, so a countdown that finishes afterwards does not show the ad.
     */
    var showAdFlag = false
        private set

    /**
     * Runs for 3000 ms and ticks every 1000 ms. The label counts millisUntilFinished/1000+1, so
     * 2995 ms left shows 3 and 995 ms left shows 1.
     */
    val countdownTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            findViewById<Button>(ViewIds.cancelAutoShowButton).isEnabled=true
            findViewById<Button>(ViewIds.cancelAutoShowButton).text = resources.getString(android.R.string.cancel) + " (" + (millisUntilFinished/1000+1) + ")"
        }

        override fun onFinish() {
            if (showAdFlag) {
                setTimerActive(true)
                if (adLoaded) {
                    // The ad is shown only if the flag is still set and the load succeeded.
                    rewardedAd?.show(this@PurchaseOrRewardVideo, rewardListener)
                }
            }
        }
    }

    fun setTimerActive(active: Boolean) {
    }

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityPurchaseOrRewardVideo)


        var showAdOnStart = true
        if (intent.extras != null) {
            // When the extras have no "showAd" key, getBoolean falls back to true, so auto-show is
            // the default.
            showAdOnStart = intent.extras!!.getBoolean("showAd", true)
        }
        showAdFlag = showAdOnStart

        // Stays disabled until onAdLoaded turns it on, and remains off if loading fails.
        findViewById<TextView>(ViewIds.watchAdText).isEnabled = false

        val adRequest = AdRequest.Builder().build()

        val adCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Called when ad is showed.
            }
            // Closing the ad ends the activity with whatever result is set by then.
            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                finish()
            }
        }

        // Hidden until an ad has loaded and auto-show is wanted.
        findViewById<Button>(ViewIds.cancelAutoShowButton).visibility = View.GONE

        RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    super.onAdLoaded(ad)
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility=View.GONE
                    findViewById<TextView>(ViewIds.watchAdText).isEnabled = true
                    rewardedAd = ad
                    rewardedAd?.fullScreenContentCallback = adCallback
                    adLoaded = true
                    if (showAdFlag) {
                        findViewById<Button>(ViewIds.cancelAutoShowButton).visibility = View.VISIBLE
                        countdownTimer.start()
                    }
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility=View.GONE
                    findViewById<TextView>(ViewIds.watchAdText).text = "Failed to load ad"
                }
            })

        // The default result. It lasts unless rewardListener replaces it.
        setResult(Activity.RESULT_CANCELED)

        findViewById<LinearLayout>(ViewIds.watchAdLayout).setOnClickListener(this::onWatchAdClick)
        findViewById<Button>(ViewIds.cancelAutoShowButton).setOnClickListener(this::onHideAdClick)
        findViewById<LinearLayout>(ViewIds.noThanksLayout).setOnClickListener(this::onNoThanksClick)
        findViewById<LinearLayout>(ViewIds.rewardLayout).setOnClickListener(this::onRewardClick)

    }

    override fun onDestroy() {
        super.onDestroy()
        showAdFlag = false
    }


    /**
     * Adds the extra to the activity's own launch intent and returns that intent as the result
     * data, where parseResult reads "earnedPro".
     */
    val rewardListener = OnUserEarnedRewardListener { rewardItem ->
         // Handle the reward.
         setResult(Activity.RESULT_OK, intent.putExtra("earnedPro",true))

    }

    /**
     * Does nothing while rewardedAd is still null.
     */
    private fun onWatchAdClick(@Suppress("UNUSED_PARAMETER") view: View) {
        rewardedAd?.show(this, rewardListener)
    }

    private fun onHideAdClick(@Suppress("UNUSED_PARAMETER") view: View) {
        findViewById<Button>(ViewIds.cancelAutoShowButton).visibility = View.GONE
        showAdFlag = false
    }

    private fun onNoThanksClick(@Suppress("UNUSED_PARAMETER") view: View) {
        showAdFlag = false
        finish()
        nl.renvara.framedesignbase.MyApp.onProOptionChosen(false)
    }

    private fun onRewardClick(@Suppress("UNUSED_PARAMETER") view: View) {
        showAdFlag = false
        finish()
        nl.renvara.framedesignbase.MyApp.onProOptionChosen(true)
    }

    /**
     * Maps the input Boolean to the "showAd" extra. The output is true only when the result data
     * carries "earnedPro" set to true, whatever the resultCode is.
     */
    class RewardVideoContract : ActivityResultContract<Boolean, Boolean>() {
        override fun createIntent(context: Context, input: Boolean): Intent {
            return Intent(context, PurchaseOrRewardVideo::class.java).putExtra("showAd", input)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return intent != null && intent.getBooleanExtra("earnedPro",false)
        }
    }

}
