/*
 * Shows an HTML description of a community in a web view, titled with the community's name, and
 * reports back whether the user accepted. The caller supplies the community, the HTML text and an
 * optional button label as intent extras under the companion keys. The result starts as cancelled,
 * so leaving by back or the up arrow reports a cancel, and only the accept button switches it to
 * OK before finishing.
 */
package com.renrerio.skills.ui.fragment

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.widget.Button
import com.meldevel.base.R
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.misc.HtmlAssets
import com.renrerio.skills.misc.loadHTML
import com.renrerio.skills.ui.activity.BaseActivity
import vc.rux.kotan.onClick
import vc.rux.kotan.onLongClick

class JoinCommunityDialogActivity : BaseActivity() {

    companion object {
        const val KEY_BUTTON_NAME = "buttonName"
        const val KEY_COMMUNITY = "community"
        const val KEY_HTML = "htmlText"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.join_community_dialog_fragment)
        // The cast requires this extra to be present, so the activity cannot be started without a
        // community.
        val community = intent.getSerializableExtra(KEY_COMMUNITY) as DbCommunity
        val html = intent.getStringExtra(KEY_HTML)
        title = community.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webview = findViewById(R.id.joinCommunityDialogFragmentWebview) as WebView
        webview.settings.javaScriptEnabled = false
        webview.settings.defaultTextEncodingName = "utf-8"
        //disable long press on webview
        webview.onLongClick { true }
        webview.isLongClickable = false
        webview.loadHTML(HtmlAssets.joinCommunity(this, html))
        // Set before any user action so that cancel is the default outcome; the incoming intent is
        // returned so the caller gets its own extras back.
        setResult(RESULT_CANCELED, intent)

        findViewById<Button>(R.id.joinCommunityDialogFragmentAccept).apply {
            // Used when the caller passes no label.
            text = intent.getStringExtra(KEY_BUTTON_NAME) ?: "Join Community"
            onClick {
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Treats the up arrow like back, which finishes with the cancelled result set earlier.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
