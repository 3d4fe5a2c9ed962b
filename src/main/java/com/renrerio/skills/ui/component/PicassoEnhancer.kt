/*
 * Adds Picasso extension functions that load user pictures, community pictures and static map
 * images with fixed placeholder and error drawables. Each one builds a request chain that ends in
 * into, targeting either an ImageView or, in the callback variant, a Target that passes drawables
 * to the caller. The two map loaders build a Google Static Maps URL from coordinates and a pixel
 * size. They differ only in whether the image is fitted and center-cropped.
 */
package com.renrerio.skills.ui.component

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

fun Picasso.loadUserpicInto(url: String?, imageview: ImageView) =
        load(url)
            .error(R.drawable.nouserpic)
            .placeholder(R.drawable.nouserpic)
            .into(imageview)

fun Picasso.loadCommunityPictureInto(url: String?, imageview: ImageView) =
        load(url)
            .error(R.drawable.nocommunitypic)
            .placeholder(R.drawable.nocommunitypic)
            .fit().centerCrop()
            .into(imageview)

fun Picasso.loadUserpic(url: String?) =
    load(url ?: "")
        .error(R.drawable.nouserpic)
        .placeholder(R.drawable.nouserpic)

/**
 * The callback first receives the placeholder and then the loaded bitmap wrapped in a drawable; it
 * is not called when loading fails.
 */
fun Picasso.loadUserpic(url: String?, cb: (Drawable?) -> Unit) =
    loadUserpic(url).into(object : Target {
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) = cb(placeHolderDrawable)
        override fun onBitmapFailed(errorDrawable: Drawable) { }
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) =
            cb(BitmapDrawable(AppBase.instance.resources, bitmap))
    })

fun Picasso.loadMapInto(lat: Double, lon: Double, size: Pair<Int, Int>, img: ImageView) {
    val loc = "${lat.toString()},${lon.toString()}"
    // For example, size (600, 300) gives 600x300, and lat 1.5 with lon 2.0 gives 1.5,2.0, which
    // sets both the center and the marker.
    val strSize = "${size.first}x${size.second}"

    val url = "https://maps.googleapis.com/maps/api/staticmap?" +
                "center=$loc&zoom=15&size=$strSize&markers=color:green%7Clabel:A%7C$loc"

    load(url)
        .error(R.drawable.login_background)
        .placeholder(R.drawable.login_background)
        .noFade()
        .into(img)
}

fun Picasso.loadMapIntoFit(lat: Double, lon: Double, size: Pair<Int, Int>, img: ImageView) {
    val loc = "${lat.toString()},${lon.toString()}"
    val strSize = "${size.first}x${size.second}"

    val url = "https://maps.googleapis.com/maps/api/staticmap?" +
            "center=$loc&zoom=15&size=$strSize&markers=color:green%7Clabel:A%7C$loc"

    load(url)
        .error(R.drawable.login_background)
        .placeholder(R.drawable.login_background)
        .centerCrop().fit()
        .noFade()
        .into(img)
}
