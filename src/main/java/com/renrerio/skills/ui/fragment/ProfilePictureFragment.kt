/*
 * Lets the user crop and rotate a picture given by URI, then uploads the crop as the new profile
 * picture. The URI arrives through newInstance's arguments, is read in onCreate, and is loaded
 * into the crop view once the host activity exists. Pressing save writes the crop to a temporary
 * file and sends it through an AsyncRequest. On a response the file is deleted, the returned
 * profile is stored and the host finishes with RESULT_OK. onResume and onPause record entering and
 * leaving the screen.
 */
package com.renrerio.skills.ui.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.edmodo.cropper.CropImageView
import com.meldevel.base.R
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.ResponseUser
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.misc.or
import com.renrerio.skills.network.API
import com.renrerio.skills.network.AsyncRequest
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.BaseActivity
import com.renrerio.skills.ui.helper.ImageUtils

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick

class ProfilePictureFragment: BaseFragment() {
	companion object {
		val KEY_IMAGE_URI = "imageURI"


		/**
		 * The URI goes into the arguments bundle so onCreate can read it back, including after the
		 * fragment is recreated.
		 */
		fun newInstance(imageFile : Uri): ProfilePictureFragment {
			val f = ProfilePictureFragment()
			f.arguments = Bundle()
			f.arguments.putParcelable(KEY_IMAGE_URI, imageFile)
			return f
		}

	}
	val TAG = this.javaClass.simpleName
	val userpic by LazyView<CropImageView>(R.id.profilePictureFragmentImageCrop)
	val save by LazyView<Button>(R.id.profilePictureFragmentSave)

	var pictureUri: Uri = Uri.EMPTY
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		pictureUri = arguments?.getParcelable<Uri>(KEY_IMAGE_URI) or  Uri.EMPTY
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Without this call onCreateOptionsMenu is not invoked, and the rotate item never appears.
		setHasOptionsMenu(true)
		return inflater.inflate(R.layout.profilepicture_fragment, null)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Runs here rather than in onCreate because bindHandlers needs the views inflated in
		// onCreateView and the attached activity.
		initUI()
		bindHandlers()
	}

	override fun onAttach(activity: Activity?) {
		// The check runs before super, so a host that is not a BaseActivity fails before the
		// fragment attaches.
		if (activity !is BaseActivity) throw IllegalArgumentException("Must be attached only to ProfileActivity")
		super.onAttach(activity)
		activity.title = "Crop profile photo"
	}

	override fun onCreateOptionsMenu(menu: Menu?,  inflater: MenuInflater?) {
		inflater?.inflate(R.menu.profilepicture, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		return when (item?.itemId) {
			R.id.menuProfilePictureRotate -> {
				// Turns the image by 90 degrees, so four taps bring it back to where it started.
				userpic.rotateImage(90);
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	private fun initUI() {
	}


	private fun showImagePicker() {
		val imagePickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
		activity?.startActivityForResult(Intent.createChooser(imagePickerIntent, "Pick a picture"), 666)
	}

	private fun bindHandlers() {
		userpic.setImageBitmap(ImageUtils.getThumbnail(activity, pictureUri, 1000))
		save.onClick {
			AnalyticsTracker.reportScreenView("ProfilePictureSave", "userId", MyProfile.data.id ?: "")
			activity?.showLoading(true)
			val file = ImageUtils.saveProfilePictureTemp(activity, userpic.croppedImage)
			AsyncRequest<ResponseUser>()
				.onExec { API.instance.userpic(file) }
				.onPreResponse {
					// Removes the temporary upload file and stores the profile returned by the
					// server.
					file.delete()
					MyProfile.save(it.profile)
				}
				.onResponse { user ->
					activity?.setResult(Activity.RESULT_OK, Intent())
					activity?.finish() }
				.onError { activity?.showLoading(false); activity?.handleError(it) }
				.onFinish { activity?.showLoading(false) }
				.query()
		}
	}

	override fun onResume() {
		super.onResume()
		// Set on resume and cleared in onPause, so Screen.name only holds this value while the
		// fragment is visible.
		Screen.name = "profile_picture"
		AnalyticsTracker.reportScreenView("Profile picture", "userId", MyProfile.data.id ?: "")
	}

	override fun onPause() {
		super.onPause()
		Screen.leftScreen()
		AnalyticsTracker.reportScreenLeft("Profile picture")
	}
}
