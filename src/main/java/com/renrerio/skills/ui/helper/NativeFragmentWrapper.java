/*
 * Adapts a platform android.app.Fragment to the support-library Fragment type, forwarding activity
 * starts, activity results and getView to the wrapped fragment.
 */
package com.renrerio.skills.ui.helper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Lint expects fragments to have a public no-argument constructor; this one needs the wrapped
 * fragment, so the check is silenced.
 */
@SuppressLint("ValidFragment")
public class NativeFragmentWrapper extends Fragment {

    private final android.app.Fragment nativeFragment;

    public NativeFragmentWrapper(android.app.Fragment fragment){
        nativeFragment = fragment;
        // Takes the native fragment's activity at construction time, so the wrapped fragment
        // should already be attached when wrapped.
        onAttach(nativeFragment.getActivity());
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        nativeFragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        nativeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View getView() {
        return nativeFragment.getView();
    }

}
