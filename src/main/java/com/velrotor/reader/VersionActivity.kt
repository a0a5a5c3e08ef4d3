/*
 * Shows an about screen with the package name, version and device id, and keeps a debug panel
 * behind gestures on an overlay. Touches on the overlay go through gestureListener to a
 * GestureDetector. Its listener counts single taps and sends the log files by email after three.
 * It also records fling directions in directions and opens the debug panel when the last eight
 * match a fixed pattern. showDebugInfo builds infoHtml from features, trackers, URLs, template
 * packages and app config, shows it in a WebView, and the button's listener mails that same
 * infoHtml. Whether the panel is open is kept in debugInfoShown and saved across recreation, so
 * onCreate reopens it.
 */
package com.velrotor.reader

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannedString
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.network.URLHelper
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.AppConfig
import com.velrotor.reader.base.utils.DebugPrefsUtil
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.Replace
import com.velrotor.reader.base.utils.StringHelper
import com.velrotor.reader.base.utils.User
import com.velrotor.reader.core.di.app.AppComponentWrapper
import com.velrotor.reader.fragments.dialogs.EasterEggDialog
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.providers.AdProviderFactory
import com.velrotor.reader.receivers.CloudMessagingUtilities
import com.velrotor.reader.ui.WebActivity
import com.velrotor.reader.utilities.AbstractTracker
import com.velrotor.reader.utilities.ActivityUtility
import com.velrotor.reader.utilities.AdUtility
import com.velrotor.reader.utilities.TrackingUtilities

import java.io.File
import java.util.ArrayList

class VersionActivity : BaseActivity() {
    /**
     * True once the debug panel has been opened; written in onSaveInstanceState and read back in
     * onCreate.
     */
    private var debugInfoShown: Boolean = false
    /**
     * Built by showDebugInfo and null until the panel has been opened; the email button sends
     * whatever it holds when clicked.
     */
    private var infoHtml: String? = null

    /**
     * Fling directions in the order they were recorded; checkSecretSequence looks only at the last
     * eight entries.
     */
    private val directions = ArrayList<Direction>()

    /**
     * Labels filled by buildFeatureList during onCreate.
     */
    private val features = ArrayList<String>()
    private val featuresHtml: String
        get() {
            // Sorts the list in place on every read, so Bookmarks, Archive gives
            // Archive<br/>Bookmarks<br/>.
            features.sort()
            val sb = StringBuilder()
            for (s in features) {
                sb.append(s)
                sb.append("<br/>")
            }
            return sb.toString()
        }

    private var configuration: String? = null

    /**
     * Reading this lateinit property before it is assigned throws
     * UninitializedPropertyAccessException, and onCreate reads it right away.
     */
    lateinit var appResources: AppResources

    private val authenticateUrl: String
        get() {
            // Starts from the authenticate URL template, adds the shared parameters through
            // URLHelper, sets the CUSTOMER, CATALOG and EXTRAS keys, then renders the result,
            // which showDebugInfo passes through URLHelper.prepareUrl.
            val replace = Replace.of(appResources.getString(R.string.url_authenticate))
            URLHelper.addCommonParameters(replace)
            replace.put("CUSTOMER", "")
            replace.put("CATALOG", "")
            replace.put("EXTRAS", "")
            return replace.getResult().toString()
        }

    private val templatePackagesHtml: String
        get() {
            // Queries the database on every access; each package gives a customer/folderID line, a
            // hash line and a path line, followed by a blank line.
            val helper = DatabaseHelper.getInstance()
            val templatePackages = helper.getTemplatePackages()
            val sb = StringBuilder()
            for (tp in templatePackages) {
                sb.append(tp.customer)
                sb.append("/")
                sb.append(tp.folderID)
                sb.append("<br/>")
                sb.append(tp.hash)
                sb.append("<br/>")
                sb.append(tp.path)
                sb.append("<br/>")
                sb.append("<br/>")
            }
            return sb.toString()
        }

    private val trackersHtml: String
        get() {
            var trackers = ""
            // Each registered tracker must be an AbstractTracker, or the cast throws
            // ClassCastException while the panel is being built.
            for (tracker in TrackingUtilities.trackers) {
                trackers += (tracker as AbstractTracker).trackerClassInformation + "</br>"
            }

            return trackers

        }

    /**
     * Confirmed single taps on the overlay; reset to zero in onCreate and after every third tap.
     */
    private var clickCount: Int = 0

    private enum class Direction {
        Up, Down, Left, Right
    }

    /**
     * Created on first touch; LazyThreadSafetyMode.NONE skips locking, which holds because touch
     * events arrive on the main thread.
     */
    private val gestureDetector: GestureDetector by lazy(LazyThreadSafetyMode.NONE) {
        GestureDetector(this, MyGestureDetector())
    }

    private val gestureListener: View.OnTouchListener by lazy(LazyThreadSafetyMode.NONE) {
        object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Returns the detector's result, so onDown returning true claims the gesture and
                // the later move and up events also reach the detector.
                return gestureDetector.onTouchEvent(event)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_version)

        val button = findViewById<Button>(R.id.button)
        button.setOnClickListener(SecretEmailOnClickListener())

        val app_id_text_view = findViewById<TextView>(R.id.app_id)
        app_id_text_view.text = packageName

        val version_text_view = findViewById<TextView>(R.id.version)
        // The summary format gets the version name, the version code and a fixed build tag string.
        version_text_view.text = appResources.getFormattedString(
                R.string.preference_app_version_summary,
                Application.getVersionName(),
                Application.getVersionCode(),
                "2.19.03.10-1-gc25422c56")

        val device_id_text_view = findViewById<TextView>(R.id.device_id)
        device_id_text_view.text = User.getDeviceId()

        val velrotorLogo = findViewById<ImageView>(R.id.velrotor_logo)
        velrotorLogo.setOnClickListener {
            // Removes any dialog already shown under the same tag before showing a new one, so
            // repeated logo taps don't stack dialogs.
            val ft = fragmentManager.beginTransaction()
            val prev = fragmentManager.findFragmentByTag("dialog_velrotor")
            if (prev != null) {
                ft.remove(prev)
            }
            ft.addToBackStack(null)
            val newFragment = EasterEggDialog()
            newFragment.show(ft, "dialog_velrotor")
        }

        // Every touch on the overlay is passed to the gesture detector.
        findViewById<LinearLayout>(R.id.internal_overlay)
                .setOnTouchListener(gestureListener)

        // The second argument is the default given to ReaderPreferenceUtilities: the configuration
        // string resource.
        configuration = ReaderPreferenceUtilities.getString("configuration", Application.getAppContext().getString(R.string.configuration))

        // Must run before showDebugInfo, because featuresHtml reads this list.
        buildFeatureList()

        // Looked up in the launching intent and the saved state under the key that
        // onSaveInstanceState writes, with false as the default; this is what reopens the panel
        // after the activity is recreated.
        val showDebugInfo = ActivityUtility.getBoolean(intent, savedInstanceState, INTENT_SHOW_DEBUG_INFO_KEY, false)
        if (showDebugInfo) {
            showDebugInfo()
        }
        debugInfoShown = showDebugInfo
        clickCount = 0
    }

    private fun showDebugInfo() {
        // Turns on the app-wide debug flag as well as opening this screen's panel.
        DebugPrefsUtil.setDebugEnabled(true)
        debugInfoShown = true
        val content = findViewById<FrameLayout>(R.id.content)
        // Swaps the plain app info for the content frame that holds the WebView.
        content.visibility = View.VISIBLE
        val appInfo = findViewById<LinearLayout>(R.id.internal_app_info)
        appInfo.visibility = View.GONE

        val scheme = Application.getAppResources().getString(R.string.scheme)
        val packageId = Application.getAppContext().packageName

        // Test page link built from the app's scheme and package id.
        val deepExampleUrl = "http://test.deeplinks.example/clh/index.php?prefix=" + scheme + "&packageId=" + packageId

        // Each section is a bold label, a line break and its value; values are read from several
        // singletons at call time, so the page shows the state at the moment the panel was opened.
        infoHtml = ("<!DOCTYPE HTML><html><body>"
                + formatInfoRow(R.string.app_name)
                + "<br/>"
                + "<b>Push notification registration id:</b>"
                + "<br/>"
                + CloudMessagingUtilities.getPushToken()
                + "<br/><br/>"
                + "<b>Features:</b>"
                + "<br/>"
                + featuresHtml
                + "<br/><br/>"
                + "<b>Tracker classes:</b><br/>"
                + trackersHtml
                + "<br/>"
                + "<b>Generic version tag:</b><br/>2.19.03.10-1-gc25422c56<br/>"
                + "<br/><b>Generic branch:</b><br/>font_fix_example<br/>"
                + "<br/><b>Configuration:</b><br/>" + configuration + "<br/>"
                + "<b>Deep link examples:</b><br/>"
                + "<a href=\"" + deepExampleUrl + "\">Open deep-linking test page</a>"
                + "<br/><br/>"
                + "<b>Ads URL:</b><br/>"
                + AdUtility.getAdsUrl()
                + "<br/><br/>"
                + "<b>Available URL:</b><br/>"
                + getString(R.string.url_kiosk)
                + "<br/><br/>"
                + "<b>Authenticate URL:</b><br/>"
                + URLHelper.prepareUrl(authenticateUrl)
                + "<br/><br/>"
                + "<b>Template packages:</b><br/>"
                + templatePackagesHtml
                + "<br/><b>App config JSON:</b><br/>"
                + Html.toHtml(SpannedString(AppConfig.getInstance().toJsonString(2)))
                + "</body></html>")

        // setWebContentsDebuggingEnabled only exists from API 19, hence the check; it applies to
        // every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val webView = findViewById<WebView>(R.id.webview)
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Every link tap, including the deep-link test page, goes to WebActivity.openUrl;
        // returning true keeps this WebView on the info page.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webView: WebView, s: String): Boolean {
                WebActivity.openUrl(this@VersionActivity, s)
                return true
            }
        }
        // The MIME type comes from the text_html resource, the same one SecretEmailOnClickListener
        // uses as its intent type.
        webView.loadData(infoHtml, appResources.getString(R.string.text_html), "UTF-8")
    }

    public override fun onSaveInstanceState(outBundle: Bundle) {
        super.onSaveInstanceState(outBundle)
        // Read back through ActivityUtility.getBoolean in onCreate.
        outBundle?.putBoolean(INTENT_SHOW_DEBUG_INFO_KEY, debugInfoShown)
    }

    private fun buildFeatureList() {
        // Each boolean resource adds one label when it is set; two labels are added
        // unconditionally.
        if (appResources.getBoolean(R.bool.archive)) {
            features.add("Archive")
        }
        if (appResources.isMobileEdition()) {
            features.add("Mobile Edition")
        }
        if (appResources.getBoolean(R.bool.archive_search)) {
            features.add("Archive search")
        }
        features.add("Pictures in article view")
        if (appResources.getBoolean(R.bool.enable_article_sharing)) {
            features.add("Email and Social Sharing")
        }
        features.add("Picture galleries in the article view")
        if (appResources.getBoolean(R.bool.use_page_bar)) {
            features.add("Horizontal Page Overview")
        }
        if (appResources.getBoolean(R.bool.use_bookmarks)) {
            features.add("Bookmarks")
        }
        if (appResources.getBoolean(R.bool.show_enrichment_blinks)) {
            features.add("Clickable Ads")
        }
        if (appResources.getBoolean(R.bool.auto_delete_enable)) {
            features.add("Auto delete")
        }
        if (appResources.getBoolean(R.bool.auto_download_enable)) {
            features.add("Automatic download")
        }
        if (appResources.getBoolean(R.bool.rss_enabled)) {
            // Only one of the two RSS labels is added, chosen by whether kiosk cards open links.
            if (appResources.getBoolean(R.bool.rss_cards_in_kiosk_opens_link)) {
                features.add("Newsticker")
            } else {
                features.add("Live feed")
            }
        }
        if (appResources.getBoolean(R.bool.use_cloud_messaging)) {
            features.add("Push Notifications")
        }
        if (appResources.getBoolean(R.bool.rate_this_app_enabled)) {
            features.add("Rate this app")
        }

        // The provider lookups throw when the SDK classes are not bundled
        try {
            // Only whether the lookup succeeds matters; its return value is not used.
            AdProviderFactory.getCxenseProviderClass()
            features.add("Cxense SDK integration")
        } catch (ignored: ClassNotFoundException) {
        }

        try {
            AdProviderFactory.getAdtechProviderClass()
            features.add("Adtech SDK integration")
        } catch (ignored: ClassNotFoundException) {
        }

        // Finds the first kiosk JSON object that has a regions key; any match is enough to list
        // the Region Picker.
        val regions = AppConfig.getInstance().getJsonObjects("kiosk").find { jsonObject ->
            jsonObject.has("regions")
        }
        if (regions != null) {
            features.add("Region Picker")
        }
    }

    private fun formatInfoRow(textId: Int): String {
        // With R.string.app_name the entry name app_name becomes app name before
        // StringHelper.capitalize, and the row reads <br/><b>label:</b><br/>value<br/>.
        val label = resources.getResourceEntryName(textId)
        val labelReformated = StringHelper.capitalize(label.replace("_".toRegex(), " "))
        return "<br/>" + "<b>" + labelReformated + ":</b><br/>" + appResources.getString(textId) + "<br/>"
    }

    private fun sendLogFiles() {

        // With no external files directory, nothing is sent and no message is shown.
        val externalFilesDir = Application.getAppContext()
                .getExternalFilesDir(null)
        if (null != externalFilesDir) {
            val currentLog = File(externalFilesDir.getAbsolutePath()
                    + "/current.log")
            val previousLog = File(externalFilesDir.getAbsolutePath()
                    + "/previous.log")

            // ACTION_SEND_MULTIPLE is used because up to two attachments go into EXTRA_STREAM.
            val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            emailIntent.type = "text/plain"
            emailIntent
                    .putExtra(
                            Intent.EXTRA_EMAIL,
                            arrayOf<String?>(appResources.getString(R.string.supportEmail)))
            emailIntent
                    .putExtra(
                            Intent.EXTRA_SUBJECT,
                            appResources.getString(R.string.app_name) + " logs")

            val uris = ArrayList<Uri>()
            // A log is attached only if it exists and is readable; if neither is, the chooser
            // still opens, with no attachments.
            if (currentLog.exists() && currentLog.canRead()) {
                // The authority is the package name plus .fileprovider and must match a
                // FileProvider declared for the app, so the receiving app can read the content
                // URI.
                uris.add(FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".fileprovider", currentLog))
            }
            if (previousLog.exists() && previousLog.canRead()) {
                uris.add(FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".fileprovider", previousLog))
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            startActivity(
                    Intent
                            .createChooser(
                                    emailIntent,
                                    "Send log files..."))
        }
    }

    private inner class MyGestureDetector : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Each confirmed tap shows the running count in a toast.
            clickCount++
            Toast.makeText(this@VersionActivity, "$clickCount click(s)", Toast.LENGTH_SHORT).show()
            // On the third tap the counter resets before the logs are sent, so three more taps
            // send them again.
            if (clickCount >= 3) {
                clickCount = 0
                sendLogFiles()
            }
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            // GestureDetector goes on to report taps and flings for a gesture only if onDown
            // returns true.
            return true
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            try {
                // Threshold in pixels per second. The axis with the larger velocity decides: vx
                // -400, vy 100 records Left, while vx 120, vy 30 records nothing, since 120 is not
                // above 150.
                val MIN_VELOCITY = 150
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (e1.x - e2.x > 0 && Math.abs(velocityX) > MIN_VELOCITY) {
                        directions.add(Direction.Left)
                    } else if (e2.x - e1.x > 0 && Math.abs(velocityX) > MIN_VELOCITY) {
                        directions.add(Direction.Right)
                        // The pattern ends with Right, so checking only after a Right is recorded
                        // is enough to catch it.
                        checkSecretSequence()
                    }

                } else {
                    if (e1.y - e2.y > 0 && Math.abs(velocityY) > MIN_VELOCITY) {
                        directions.add(Direction.Up)
                    } else if (e2.y - e1.y > 0 && Math.abs(velocityY) > MIN_VELOCITY) {
                        directions.add(Direction.Down)
                    }
                }
            } catch (ex: Exception) {
                // Errors are logged and the fling is still reported as handled.
                Logging.exception(ex, javaClass)
            }

            return true
        }

        private fun checkSecretSequence() {
            val seq_length = 8
            // Needs at least eight recorded flings.
            if (directions.size > seq_length - 1) {
                val seq = listOf(Direction.Up, Direction.Up, Direction.Down, Direction.Down, Direction.Left, Direction.Right, Direction.Left, Direction.Right)
                // Compares the last eight entries with seq; with nine entries starting with Left,
                // indices 1 to 8 are compared, so earlier flings don't matter.
                if (directions[directions.size - seq_length] == seq[0] &&
                        directions[directions.size - seq_length + 1] == seq[1] &&
                        directions[directions.size - seq_length + 2] == seq[2] &&
                        directions[directions.size - seq_length + 3] == seq[3] &&
                        directions[directions.size - seq_length + 4] == seq[4] &&
                        directions[directions.size - seq_length + 5] == seq[5] &&
                        directions[directions.size - seq_length + 6] == seq[6] &&
                        directions[directions.size - seq_length + 7] == seq[7]) {
                    // After clearing, the whole eight-fling pattern must be made again to trigger
                    // the panel once more.
                    directions.clear()
                    showDebugInfo()
                }
            }
        }
    }

    private inner class SecretEmailOnClickListener : View.OnClickListener {
        override fun onClick(view: View) {

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = getString(R.string.text_html)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Debug data from " + appResources.getString(R.string.app_name))
            // The body is infoHtml converted from HTML to styled text.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(infoHtml))

            try {
                startActivity(Intent.createChooser(intent, "Send mail..."))
            } catch (exception: ActivityNotFoundException) {
                Toast.makeText(this@VersionActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }

        }
    }

    companion object {

        /**
         * One key serves both the intent extra and the saved state.
         */
        private const val INTENT_SHOW_DEBUG_INFO_KEY = "com.velrotor.reader.debug_show_info"
    }

    override fun injectDependencies() {
        super.injectDependencies()
        // Passes this activity to the app component's inject; appResources is not assigned
        // anywhere in this class, so it depends on this call.
        AppComponentWrapper.getComponent(application).inject(this)
    }
}
