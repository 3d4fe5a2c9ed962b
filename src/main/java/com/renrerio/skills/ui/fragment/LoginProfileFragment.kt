/*
 * Shows a signed-in user's profile for review during login, with options to change the userpic or
 * intro, or skip to the main screen. newInstance packs the profile into the arguments, onCreate
 * unpacks it into person, and onActivityCreated wires the click handlers and fills the views. A
 * userpic change runs as a chain: a confirm dialog, then a gallery pick under REQUEST_CODE_PICK,
 * then ProfilePictureActivity under REQUEST_USERPIC_UPDATE. After a successful edit, person is
 * reloaded from MyProfile.data and the views are bound again.
 */
package com.renrerio.skills.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.meldevel.base.R
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.BaseMainActivity
import com.renrerio.skills.ui.activity.ProfilePictureActivity
import com.squareup.picasso.Picasso
import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick

class LoginProfileFragment : BaseFragment() {

    val TAG: String = javaClass.getSimpleName()
    /**
     * Set in onCreate; bindProfileToUI, onResume and the intro editor all read it, so it must be
     * set before any of them run.
     */
    lateinit var person: BasicProfile

    val userpic: ImageView by LazyView(R.id.loginProfileFragmentUserpic)
    val editUserpicButton: View by LazyView(R.id.loginProfileFragmentChangeUserpic)
    val introEdit: View by LazyView(R.id.loginProfileFragmentEditIntro)
    val intro: TextView by LazyView(R.id.loginProfileFragmentIntro)


    companion object {

        // The two request codes let onActivityResult tell a gallery pick apart from a finished
        // userpic update; the private setter keeps them writable only inside the class.
        var REQUEST_CODE_PICK = 777
            private set

        var REQUEST_USERPIC_UPDATE = 778
            private set

        const val KEY_PROFILE = "profile"

        // The profile is stored as a Serializable argument, so it survives fragment recreation and
        // onCreate can read it back.
        fun newInstance(profile: BasicProfile): LoginProfileFragment {
            val fragment = LoginProfileFragment()
            fragment.arguments = Bundle()
            fragment.arguments.putSerializable(KEY_PROFILE, profile)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This cast throws if the fragment was built without newInstance, because the key would
        // then be missing.
        person = arguments.getSerializable(KEY_PROFILE) as BasicProfile
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        // The view is inflated with no parent, so the layout's root layout params are not applied;
        // the lint annotation above silences that warning.
        return inflater.inflate(R.layout.login_profile_fragment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity as BaseMainActivity

        view.findViewById<View>(R.id.loginFragmentSkipButton).onClick {
            activity.addFragment(activity.makeMainFragment(), true)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This runs after onViewCreated, so the LazyView lookups find their views in the inflated
        // layout.
        bindHandlers()
        bindProfileToUI()
    }

    internal fun showImagePicker() {
        val galleryIntent: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity?.startActivityForResult(galleryIntent, REQUEST_CODE_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or an empty result is ignored, and neither branch below runs.
        if (resultCode != Activity.RESULT_OK || data == null) return
        Log.i(TAG, "requestCode: Int = $requestCode, resultCode: Int = $resultCode")

        // if we are here, everything processed successfully.
        if (requestCode == REQUEST_CODE_PICK) {
            try {
                // For example, a picked gallery item's content URI is passed on under
                // KEY_IMAGE_URI, and the result comes back with code 778.
                val intent = Intent(activity, ProfilePictureActivity::class.java)
                        .putExtra(ProfilePictureFragment.KEY_IMAGE_URI, data.getData())
                activity?.startActivityForResult(intent, REQUEST_USERPIC_UPDATE, null)
            } catch (e: Exception) {
                activity?.handleError(e)
            }
        } else if (requestCode == REQUEST_USERPIC_UPDATE) {
            // A successful update is taken to mean that MyProfile.data already holds the new
            // userpic.
            person = MyProfile.data
            bindProfileToUI()
        }

    }

    private fun bindHandlers() {
        editUserpicButton.onClick {
            AlertDialog.Builder(activity)
                    .setTitle("Profile picture")
                    .setMessage("Change profile picture?")
                    .setPositiveButton(android.R.string.ok) { dialog, which -> showImagePicker() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true)
                    .show()
        }
        introEdit.onClick {
            // A null intro is shown to the editor as empty text; a non-null callback value means
            // the edit went through.
            val editor = ProfileIntroEditorDialogFragment.newInstance(person.id, person.intro ?: "", {
                if (it != null) {
                    person = MyProfile.data
                    bindProfileToUI()
                }
            })
            editor.show(fragmentManager, "intro editor")
        }
    }

    fun bindProfileToUI() {
        activity?.getActionBar()?.setTitle("Review your profile")
        // Picasso shows nouserpic while the image loads and when loading fails; fit plus
        // centerCrop scales the image to fill the view.
        Picasso.with(activity)
                .load(person.userpicLarge)
                .placeholder(R.drawable.nouserpic)
                .error(R.drawable.nouserpic)
                .fit()
                .centerCrop()
                .into(userpic)

        intro.setText(person.intro ?: "")
    }

    public override fun onResume() {
        super.onResume()
        // Paired with onPause, so each visible stretch of this screen is reported as one enter and
        // one leave.
        Screen.setProfile(person.id)
        AnalyticsTracker.reportScreenView("Profile", "userId", person.id)
    }

    public override fun onPause() {
        super.onPause()
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("Profile")
    }
}
