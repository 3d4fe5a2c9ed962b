/*
 * Places a ProfilePictureFragment straight into the window's content view with up navigation on.
 * The fragment gets the image URI that the intent carries under the fragment's own KEY_IMAGE_URI
 * key.
 */
package com.renrerio.skills.ui.activity

import android.os.Bundle

import com.renrerio.skills.ui.fragment.ProfilePictureFragment

class ProfilePictureActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        fragmentManager
                .beginTransaction()
                .add(android.R.id.content, ProfilePictureFragment.newInstance(intent.getParcelableExtra(ProfilePictureFragment.KEY_IMAGE_URI)))
                .commit()
    }
}
