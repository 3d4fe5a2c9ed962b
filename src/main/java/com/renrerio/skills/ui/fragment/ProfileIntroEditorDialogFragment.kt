/*
 * Shows a dialog for editing the profile intro text, prefilled from the fragment arguments. Save
 * sends the text to the server asynchronously and stores the returned profile locally. It then
 * passes the saved intro to the callback given to newInstance and closes the dialog. On a failed
 * request it shows a connection toast instead.
 */
package com.renrerio.skills.ui.fragment

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.meldevel.base.R
import com.renrerio.skills.entity.ResponseUser
import com.renrerio.skills.network.API
import com.renrerio.skills.network.AsyncRequest
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.BaseActivity

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.toastLong
import vc.rux.kotan.toastShort

class ProfileIntroEditorDialogFragment : DialogFragment() {

    /**
     * Falls back to an empty string when the arguments or the key are missing.
     */
    val userId: String
        get() = arguments?.getString(KEY_USER_ID) ?: ""
    val sourceText: String
        get() = arguments?.getString(KEY_TEXT, "") ?: ""

    /**
     * Receives the intro saved by the server. It is separate from
     * DialogFragment.onDismiss(DialogInterface), which onError calls.
     */
    var onDismiss: (String?) -> Unit = {}

    val text: EditText by LazyView(R.id.profileIntroEditorFragmentText)

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.profile_intro_editor_fragment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.setTitle("Introduce yourself")

        text.setText(sourceText)

        view.findViewById<View>(R.id.profileIntroEditorFragmentSaveButton).onClick {
            save()
        }
    }

    fun save() {
        // Assumes the host activity is a BaseActivity. Any other host fails the cast with
        // ClassCastException.
        val activity = activity as BaseActivity
        activity.showLoading(true)

        AsyncRequest<ResponseUser>()
            .onExec { API.instance.intro(text.text.toString()) }
            .onPreResponse {
                // The profile is persisted here, before onResponse runs the UI steps.
                MyProfile.save(it.profile)
            }
            .onResponse {
                toastShort(activity, "Text has been saved")
                dismiss()
                // The qualified call targets the callback property rather than DialogFragment's
                // onDismiss.
                this@ProfileIntroEditorDialogFragment.onDismiss(it.profile.intro)
            }
            .onError {
                toastLong(activity, R.string.noPeopleNoConnection)
                // DialogFragment.onDismiss, closes the dialog without invoking the callback
                onDismiss(null as DialogInterface?)
            }
            .onFinish { activity.showLoading(false) }
            .query()
    }

    companion object {

        const val KEY_USER_ID = "userId"
        const val KEY_TEXT = "text"

        fun newInstance(userId: String, sourceText: String, cb: (String?) -> Unit = {}): ProfileIntroEditorDialogFragment {
            return ProfileIntroEditorDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_TEXT, sourceText)
                    putString(KEY_USER_ID, userId)
                }
                // The callback is held only on this instance, not in the arguments Bundle.
                onDismiss = cb
            }
        }
    }
}
