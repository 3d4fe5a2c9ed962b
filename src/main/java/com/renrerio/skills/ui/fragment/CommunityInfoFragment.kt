/*
 * Shows a community's info page in a WebView, with the community manager below it. The community
 * id arrives as a fragment argument through newInstance. Once the activity exists, one request
 * fetches the info. The answer fills the page and the manager's name and picture, and makes the
 * manager row open a chat with that manager within this community.
 */
package com.renrerio.skills.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.meldevel.base.R
import com.renrerio.skills.entity.ResponseCommunityInfo
import com.renrerio.skills.misc.HtmlAssets
import com.renrerio.skills.misc.loadHTML
import com.renrerio.skills.network.API
import com.renrerio.skills.network.AsyncRequest
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.component.loadUserpicInto
import com.squareup.picasso.Picasso
import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisible

/**
 * The community's info page and its manager, whom a tap writes to.
 */
class CommunityInfoFragment : BaseFragment() {
    companion object {
        const val ARG_COMMUNITY_ID = "communityId"

        /**
         * Puts the id into the arguments, where communityId reads it lazily on first use.
         */
        fun newInstance(communityId: String) = CommunityInfoFragment().apply {
            arguments = Bundle().apply { putString(ARG_COMMUNITY_ID, communityId) }
        }
    }

    val communityId by lazy { arguments.getString(ARG_COMMUNITY_ID) }
    val webview by LazyView<WebView>(R.id.communityInfoFragmentWebview)
    val manager by LazyView<View>(R.id.communityInfoFragmentManager)
    val managerName by LazyView<TextView>(R.id.communityInfoFragmentManagerName)
    val managerUserpic by LazyView<ImageView>(R.id.communityInfoFragmentManagerUserpic)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.community_info_fragment, null)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The page is shown with scripts turned off and is read as UTF-8.
        webview.settings.javaScriptEnabled = false
        webview.settings.defaultTextEncodingName = "utf-8"
        // Stays hidden until the answer arrives; an empty manager id then keeps it hidden.
        manager.setVisible(false)

        AsyncRequest<ResponseCommunityInfo>()
                .onExec { API.instance.communityInfo(communityId) }
                .onResponse { info ->
                    val activity = activity ?: return@onResponse
                    // The server's HTML is passed through HtmlAssets.communityInfo before it is
                    // loaded.
                    webview.loadHTML(HtmlAssets.communityInfo(activity, info.htmlData))
                    managerName.text = info.manager.displayName
                    Picasso.with(activity).loadUserpicInto(info.manager.userpic, managerUserpic)
                    manager.setVisible(info.manager.id.isNotEmpty())
                    // Passing communityId ties the opened chat to this community rather than to a
                    // plain one-to-one conversation.
                    manager.onClick { startActivityCompat(ChatActivity.factory(activity, info.manager, communityId)) }
                }
                .onError { activity?.handleError(it) }
                .query()
    }
}
