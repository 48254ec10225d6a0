package tools

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Intents that open an app's page in the store, or the maker's apps when no app is named. */
object MarketLinks {

    /**
     * The store app's page of [packageName]; an empty name searches the maker's apps. Without a
     * store app on the device, the same page opens in the browser.
     */
    fun marketIntent(context: Context, packageName: String): Intent {
        // The maker is the first two parts of this app's package name: "com.example.app" gives
        // "search?q=pub:com.example".
        val query = if (packageName.isEmpty()) {
            "search?q=pub:" + context.packageName.split('.').take(2).joinToString(".")
        } else {
            "details?id=$packageName"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://$query"))
        if (intent.resolveActivity(context.packageManager) == null) {
            // On the web, details pages need "apps/", while searches go straight under store/.
            intent.data = Uri.parse("https://play.google.com/store/" + (if (packageName.isEmpty()) "" else "apps/") + query)
        }
        return intent
    }

    fun storeIntent(context: Context, packageName: String): Intent = marketIntent(context, packageName)
}
