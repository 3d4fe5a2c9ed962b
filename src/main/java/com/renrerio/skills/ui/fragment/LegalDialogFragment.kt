/*
 * Fetches a legal page over HTTP with Retrofit and shows it in a dialog's web view. The
 * newInstance factory stores the page type in the arguments, and onViewCreated reads it back,
 * chooses the terms or the privacy endpoint, and starts an asynchronous request. The callback
 * reads the raw response body as text and posts it to the web view. On failure it shows an error
 * message there instead. The dialog's title bar feature is requested off.
 */
package com.renrerio.skills.ui.fragment

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.meldevel.base.R
import com.renrerio.skills.Constants
import retrofit.Callback
import retrofit.RestAdapter
import retrofit.RetrofitError
import retrofit.client.Response
import retrofit.http.GET
import vc.rux.kotan.onLongClick

/**
 * A simple [Fragment] subclass.
 * Use the [LegalDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LegalDialogFragment: DialogFragment() {

    companion object {
        /**
         * Passing "tc" selects the terms and conditions; any other value selects the privacy
         * policy.
         */
        fun newInstance(legalType: String): LegalDialogFragment {
            val arguments = Bundle().apply {
                putString("type", legalType)
            }
            return LegalDialogFragment().apply {
                setArguments(arguments)
            }
        }
    }

    /**
     * Each method takes a Callback, so Retrofit runs the request asynchronously, and the raw
     * Response is kept so the body can be read as plain text.
     */
    interface LegalData {
        @GET("/privacy.html")
        fun privacyPolicy(cb: Callback<Response>)
        @GET("/tc.html")
        fun termsAndConditions(cb: Callback<Response>)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        getDialog()?.window?.requestFeature(android.view.Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(android.view.Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.legal_dialogfragment, null)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)
        val webview = layout.findViewById(R.id.legalDialogFragmentWebview) as WebView

        // A new adapter is built each time the view is created.
        val source = RestAdapter.Builder().
                setEndpoint(Constants.Legal.baseUrl).
                build().
                create(LegalData::class.java)

        // Posting queues the load on the web view's thread, whichever thread the callback runs on.
        // The base URL lets relative links in the page resolve against the legal site, and a null
        // body shows an empty page.
        val showHtml: (String?) -> Boolean = { html ->
            webview.post {
                webview.loadDataWithBaseURL(Constants.Legal.baseUrl, html ?: "", "text/html", "utf-8", null);
            }
        }

        val loadData: (String, Callback<Response>) -> Unit = { type,cb ->
            when(type) {
                "tc" -> source.termsAndConditions(cb)
                else -> source.privacyPolicy(cb)
            }
        }

        // A missing argument defaults to an empty string, which falls through to the privacy
        // policy.
        loadData(arguments.getString("type", ""), object: Callback<Response> {
            override fun success(t: Response?, response: Response?) {
                // A missing body gives null at any step of the chain, so the page is left blank.
                showHtml(response?.body?.`in`()?.reader()?.readText())
            }

            override fun failure(error: RetrofitError?) {
                // The error's string form is appended and rendered as HTML.
                showHtml("Check your internet connection $error")
            }
        })

        webview.settings.javaScriptEnabled = false
        webview.settings.defaultTextEncodingName = "utf-8"
        //disable long press on webview
        webview.onLongClick { true }
        webview.isLongClickable = false
    }


}
