/*
 * Shows one person's profile, which is either the viewer's own or another user's. The BasicProfile
 * passed in through the arguments is drawn at once, then replaced by whatever
 * NetworkFacade.fullProfile delivers, and each replacement redraws the whole screen through
 * bindProfileToUI. A separate AsyncRequest fills the Facebook likes, the last activity and the
 * common communities, which bindProfileToUI never touches. isMe, which compares ids with
 * MyProfile, decides which blocks, titles and edit controls appear. Changing the userpic chains an
 * image pick, then ProfilePictureActivity, then a forced reload.
 */
package com.renrerio.skills.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.widget.SwipeRefreshLayout
import android.text.format.DateUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.meldevel.base.R
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.entity.CommunityEntity
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.entity.ResponseExtraUserInfo
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.network.API
import com.renrerio.skills.network.AsyncRequest
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.InterestsStorage
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.storage.StorageManager
import com.renrerio.skills.ui.activity.CommunityActivity
import com.renrerio.skills.ui.activity.ProfilePictureActivity
import com.renrerio.skills.ui.component.TagView
import com.renrerio.skills.ui.component.configure
import com.squareup.picasso.Picasso

import hzqtc.flowlayout.FlowLayout

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.setVisible

// This screen is used in 2 ways, either displaying a profile of a person around you or your own profile
class ProfileFragment : BaseFragment() {

    /**
     * Set in onCreate and later swapped for the loaded full profile or for MyProfile.data after an
     * intro edit, so isMe and every rebind read the latest value.
     */
    lateinit var person: BasicProfile
    val TAG = this::class.java.simpleName

    val userpic : ImageView by LazyView(R.id.profileFragmentUserpic)
    val interestsAll : FlowLayout by LazyView(R.id.profileFragmentInterestsAll)
    val interestsCommon : FlowLayout by LazyView(R.id.profileFragmentInterestsCommon)
    val pullToRefresh : SwipeRefreshLayout by LazyView(R.id.profileFragmentSwipeContainer)
    val editUserpicButton: View by LazyView(R.id.profileFragmentChangeUserpic)
    val introBlock: View by LazyView(R.id.profileFragmentIntroBlock)
    val introHeader: TextView by LazyView(R.id.profileFragmentIntroHeader)
    val introEdit: View by LazyView(R.id.profileFragmentEditIntro)
    val intro: TextView by LazyView(R.id.profileFragmentIntro)
    val facebookLikesTitle: TextView by LazyView(R.id.profileFragmentCommonFacebookLikesTitle)
    val facebookLikes: TextView by LazyView(R.id.profileFragmentCommonFacebookLikes)
    val facebookLikesDisclaimer: TextView by LazyView(R.id.profileFragmentCommonFacebookLikesDisclaimer)
    val lastActivityText: TextView by LazyView(R.id.profileFragmentLastActivity)
    val commonCommunitiesBlock: View by LazyView(R.id.profileFragmentCommonCommunitiesBlock)
    val commonCommunities: FlowLayout by LazyView(R.id.profileFragmentCommonCommunities)
    val commonCommunitiesHeader: TextView by LazyView(R.id.profileFragmentCommonCommunitiesHeader)
    /**
     * When true, the viewer's shared interests go to the common block; when false, all of them go
     * to the all block.
     */
    var isFilterInterests : Boolean = true

    /**
     * Recomputed on every read, so it follows whichever profile person currently holds.
     */
    val isMe: Boolean
        get() = MyProfile.data.id == person.id


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment was created without the KEY_PROFILE argument, which newInstance
        // always sets.
        person = arguments!!.getSerializable(KEY_PROFILE) as BasicProfile
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.profile_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The request starts before the first bind, so the screen shows the argument profile until
        // the callback rebinds it with the full one.
        loadFullProfile()

        bindHandlers()
        bindProfileToUI()
        pullExtraInfo()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.profile,menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    internal fun showImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity?.startActivityForResult(intent, REQUEST_CODE_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or a result with no data ends here, for both request codes.
        if (resultCode != Activity.RESULT_OK || data == null) return

        Log.i(TAG, "requestCode: Int = $requestCode, " +
                "resultCode: Int = $resultCode")

        if (requestCode == REQUEST_CODE_PICK) {
            try {
                // Hands the picked image URI to ProfilePictureActivity under
                // ProfilePictureFragment.KEY_IMAGE_URI.
                val intent = Intent(activity, ProfilePictureActivity::class.java).putExtra(ProfilePictureFragment.KEY_IMAGE_URI, data.data)
                activity?.startActivityForResult(intent, REQUEST_USERPIC_UPDATE, null)
            } catch (e: Exception) {
                activity?.handleError(e)
            }
        } else if (requestCode == REQUEST_USERPIC_UPDATE) {
            // After the userpic update, a forced reload fetches the profile again so the new
            // picture is shown.
            onRefresh()
        }
    }

    private fun bindHandlers() {
        pullToRefresh.configure().setOnRefreshListener {
            onRefresh()
        }

        // Moves the refresh spinner down by 25dp converted to pixels, for example 50px at a
        // density of 2.
        pullToRefresh.setProgressViewOffset(false, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt())

        editUserpicButton.onClick {
            AlertDialog.Builder(activity)
                    .setTitle("Profile picture")
                    .setMessage("Change profile picture?")
                    .setPositiveButton(android.R.string.ok, { _, _ ->
                        showImagePicker()
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true)
                    .show()
        }

        introEdit.onClick {
            // The callback gets a non-null value only when something was saved; the screen then
            // takes MyProfile.data as the new person and redraws it.
            val dialog = ProfileIntroEditorDialogFragment.newInstance(person.id, person.intro ?: "") {
                if (it != null) {
                    person = MyProfile.data
                    bindProfileToUI()
                }
            }
            dialog.show(fragmentManager, "intro editor")
        }
    }

    private fun pullExtraInfo() {
        AsyncRequest<ResponseExtraUserInfo>(activity)
                .onExec { API.instance.extraUserInfo(person.id) }
                .onPreResponse {
                    // Runs before onResponse and hands the common communities to StorageManager.
                    StorageManager.afterCommunityList(it.commonCommunities)
                }
                .onResponse { r ->
                    // Facebook Likes:
                    facebookLikes.text = orIsEmpty((r.likes ?: emptyList()).joinToString(separator = " \u2022 "), "No FB interests in common.")

                    // Only the owner's view hides the likes container and the disclaimer when the
                    // likes are null or empty; other profiles keep them shown.
                    if (isMe) {
                        val isVisible = !r.likes.isNullOrEmpty()
                        view.findViewById<View>(R.id.profileFragmentCommonFacebookLikesContainer).setVisibility(isVisible)
                        facebookLikesDisclaimer.setVisibility(isVisible)
                    }

                    // Last Activity:
                    val prefix = if (isMe) "My Last Activity: " else "Last Activity: "
                    lastActivityText.text = prefix + formatLastActivity(r.lastActivity)
                    // Hidden when the server sends no lastActivity, since formatLastActivity then
                    // returns null.
                    lastActivityText.setVisibility(r.lastActivity != null)

                    // Common Communities:
                    commonCommunities.removeAllViews()
                    // The list is cleared first so that a repeated request does not add
                    // duplicates; each community becomes a TagView that opens that community.
                    r.commonCommunities.forEach {
                        val view = TagView(activity!!, it.name, it.id)
                        view.onClick { openCommunity(it) }
                        commonCommunities.addView(view)
                    }

                    // The whole block stays hidden when there are no common communities.
                    commonCommunitiesBlock.setVisible(commonCommunities.childCount > 0)
                }
                .onError {
                    activity?.handleError(it)
                }
                .query()
    }

    internal fun openCommunity(community: CommunityEntity) {
        activity?.apply {
            startActivity(CommunityActivity.intent(this, DbCommunity(community)))
        }
    }

    private fun loadFullProfile(forced: Boolean = false) {
        // The refresh spinner is stopped whatever the outcome, the error is ignored, and the
        // screen is redrawn only when a user comes back.
        NetworkFacade.fullProfile(person.id, forced) { error, user ->
            pullToRefresh.isRefreshing = false

            if (user != null) {
                person = user
                bindProfileToUI()
            }
        }
    }

    private fun onRefresh() {
        loadFullProfile(forced = true)
    }

    fun bindProfileToUI() {
        // The viewer's own name gets a " (You)" suffix in the action bar title.
        val name = buildString {
            append(person.displayName)
            if (isMe) {
                append(" (You)")
            }
        }

        editUserpicButton.setVisibility(isMe)
        activity?.supportActionBar?.title = name

        Picasso.with(activity)
                .load(person.userpicLarge)
                .placeholder(R.drawable.nouserpic)
                .error(R.drawable.nouserpic)
                .fit().centerCrop()
                .into(userpic)

        // Both containers are cleared because this method runs again after each load and each
        // intro edit.
        interestsCommon.removeAllViews()
        interestsAll.removeAllViews()
        val myInterests = MyProfile.data.interests ?: listOf()
        // Interests the viewer shares go to the common block only while isFilterInterests is true
        // and the profile is another person's; otherwise every interest lands in the all block.
        for (interest in InterestsStorage[person.interests]) {
            val parent = if (isFilterInterests && !isMe && interest.id in myInterests) {
                interestsCommon
            } else {
                interestsAll
            }
            parent.addView(TagView(activity!!, interest))
        }

        // The owner's view has no common block, and the all block is retitled.
        if (isMe) {
            val commonInterestsBlock = view.findViewById<View>(R.id.profileFragmentCommonInterestsBlock)
            commonInterestsBlock.setVisibility(false)
            (view.findViewById(R.id.profileFragmentInterestsAllTitle) as TextView).text = "My Excuses"
        }

        commonCommunitiesHeader.text = if (isMe) "Communities" else "Communities in Common"

        // Adds a "None" label when nothing is shared; on the owner's view the block holding it is
        // hidden anyway.
        if (interestsCommon.childCount == 0) {
            interestsCommon.addView(object : TextView(activity) {
                init {
                    text = "None"
                }
            })
        }

        val allInterestBlock = view.findViewById<View>(R.id.profileFragmentAllInterestsBlock)
        // Hides the all block when every interest went to the common block or the person has none.
        allInterestBlock.setVisibility(interestsAll.childCount != 0)

        facebookLikesTitle.text = if (isMe) "My Facebook Interests" else "Facebook Interests"


        intro.text = person.intro ?: ""
        val hasIntro = !person.intro.isNullOrEmpty()
        // The intro block stays visible for the owner even when empty, so the edit control can be
        // reached.
        introBlock.setVisibility(hasIntro || isMe)
        introEdit.setVisibility(isMe)
        val owner = if (isMe) "me" else person.name
        introHeader.text = getString(R.string.profileFragmentIntroHeader, owner)
    }

    override fun onResume() {
        super.onResume()

        // Records the open profile on resume; onPause clears it, so only a visible profile is
        // registered.
        Screen.setProfile(userId = person.id)
        AnalyticsTracker.reportScreenView("Profile", "userId", person.id)
    }

    override fun onPause() {
        super.onPause()
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("Profile")
    }


    fun formatLastActivity(time: Long?): String? {
        // Treats time as elapsed milliseconds. The ranges overlap at their edges, and when takes
        // the first branch that matches, so 15 minutes gives "just now" and 20 minutes (1,200,000
        // ms) gives "~15mins". A value above 30 days gives "over a month ago".
        val minutes = time?.let { (it / DateUtils.MINUTE_IN_MILLIS).toInt() }
        return when (minutes) {
            null -> null
            in 0..15 -> "just now"
            in 15..30 -> "~15mins"
            in 30..60 -> "~30mins"
            in 60..(60*24) -> "today"
            in (60*24)..(60*24*7) -> "this week"
            in (60*24*7)..(60*24*30) -> "over a week ago"
            else -> "over a month ago"
        }
    }

    companion object {
        /**
         * Stores the profile as a Serializable under KEY_PROFILE, which onCreate reads back.
         */
        fun newInstance(profile: BasicProfile): ProfileFragment {
            return ProfileFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(KEY_PROFILE, profile)
                }
            }
        }

        /**
         * Both request codes go to startActivityForResult and are matched again in
         * onActivityResult; the two must stay different.
         */
        var REQUEST_CODE_PICK = 777
        var REQUEST_USERPIC_UPDATE = 778

        const val KEY_PROFILE = "profile"
    }

}
