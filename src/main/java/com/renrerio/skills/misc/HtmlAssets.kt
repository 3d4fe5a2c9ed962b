/*
 * Reads an HTML asset file as UTF-8 text and puts the caller's HTML in place of the $BODY$ marker;
 * the two public functions differ only in which asset they load.
 */
package com.renrerio.skills.misc

import android.content.Context
import java.io.InputStreamReader
import kotlin.io.readText

object HtmlAssets {
    private fun loadHtmlAsset(ctx: Context, filename: String, replaceBody: String?): String {
        val reader = InputStreamReader(ctx.assets.open(filename), Charsets.UTF_8)
        val text = reader.readText()
        reader.close()
        // Every $BODY$ occurrence is replaced, and a null body simply removes the marker.
        return text.replace("\$BODY\$", replaceBody ?: "")
    }

    fun joinCommunity(ctx: Context, html: String?): String = loadHtmlAsset(ctx, "joinCommunity.html", html)
    fun communityInfo(ctx: Context, html: String?): String = loadHtmlAsset(ctx, "communityInfo.html", html)
}
