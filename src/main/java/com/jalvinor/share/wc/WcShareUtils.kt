package com.jalvinor.share.wc

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.support.v4.content.FileProvider
import java.io.File

/** Hands an image to WeChat, another app, by starting its share screens. */
object WcShareUtils {
    private const val WECHAT = "com.tencent.mm"

    /** Posts the image to WeChat Moments. */
    fun sharePictureToTimeLine(activity: Activity, file: File) {
        share(activity, file, "com.tencent.mm.ui.tools.ShareToTimeLineUI")
    }

    /** Sends the image to a WeChat chat. */
    fun shareImages(activity: Activity, file: File) {
        share(activity, file, "com.tencent.mm.ui.tools.ShareImgUI")
    }

    private fun share(activity: Activity, file: File, screen: String) {
        // A file:// Uri leaving the app throws on SDK 24 and later, so the file goes through the FileProvider.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.component = ComponentName(WECHAT, screen)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}
