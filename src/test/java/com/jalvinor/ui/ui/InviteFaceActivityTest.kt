/*
 * Runs the invite screen under Robolectric with native graphics, so the posters hold real pixels
 * that can be read, decoded and compressed. Each test opens the screen through open, which then
 * pumps the main looper until the loading dialog closes. The tests check that the QR codes decode,
 * the caption colours, the pager order and scaling, and the WeChat intent and JPEG behind each
 * share button. An empty url must leave every poster null and both buttons inert.
 */
package com.jalvinor.ui.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v4.content.FileProvider
import android.widget.Button
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalvinor.ui.helper.UserHelper
import kotlinx.android.synthetic.main.activity_invite_face.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Native mode gives real Bitmap pixels, and getPixel, compress and QR decoding depend on that.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InviteFaceActivityTest {
    private val url = "https://example.com/invite?code=10086"

    /** FileProvider keeps its paths in a static cache, while each test here gets a cache directory of its own. */
    @Before
    fun forgetFileProviderPaths() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Opens the screen as a calling screen does, then waits for the io thread to build the posters and the main thread to show them. */
    private fun open(url: String): InviteFaceActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserHelper.instances.mUserID = "10086"
        InviteFaceActivity.newInstance(caller, url, "invite")
        // The intent that newInstance started from caller is taken back and used to build the
        // screen, so its extras arrive as they would from a real caller.
        val intent = shadowOf(caller).nextStartedActivity
        val activity = Robolectric.buildActivity(InviteFaceActivity::class.java, intent).setup().get()
        val loading = ShadowDialog.getLatestDialog() as ProgressDialog
        // Each turn sleeps 10 ms for the io thread, then runs what it posted to the main looper;
        // after 30 seconds the assert below fails the test.
        val end = System.currentTimeMillis() + 30_000
        while (loading.isShowing && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(loading.isShowing)
        return activity
    }

    private fun posters(a: InviteFaceActivity) =
        listOf(a.bitmap_1, a.bitmap_3, a.bitmap_4, a.bitmap_5, a.bitmap_9, a.bitmap_10, a.bitmap_11, a.bitmap_12, a.bitmap_13)

    /** Cuts the square QR code out of a poster (mdpi: 1 dp = 1 px), scales it up unfiltered and decodes it. */
    private fun decodeQr(poster: Bitmap, left: Int, top: Int, size: Int): String {
        // Unfiltered scaling copies pixels without blending, so each module stays pure black or
        // white, only four times larger: 100 px becomes 400 px.
        val code = Bitmap.createScaledBitmap(Bitmap.createBitmap(poster, left, top, size, size), size * 4, size * 4, false)
        val pixels = IntArray(code.width * code.height)
        code.getPixels(pixels, 0, code.width, 0, 0, code.width, code.height)
        val source = RGBLuminanceSource(code.width, code.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun openShowsLoadingThenPostersWithQrCodes() {
        val activity = open(url)
        // single also proves that exactly one dialog was shown while opening.
        val loading = ShadowDialog.getShownDialogs().single() as ProgressDialog
        assertEquals("初始化", shadowOf(loading).message)
        assertEquals(url, decodeQr(activity.bitmap_3!!, 90, 222, 100))
        // Poster 10's code is smaller: 60 px at (74, 402), decoded at 240 px.
        assertEquals(url, decodeQr(activity.bitmap_10!!, 74, 402, 60))
        assertNotNull(activity.actionBar)
        assertEquals(activity.title, activity.toolbar.title)
    }

    @Test
    fun captionColourFollowsPosterType() {
        val activity = open(url)
        fun captionPixels(poster: Bitmap, top: Int, colour: Int) =
            (50 until 300).sumOf { x -> (top - 20 until top).count { y -> poster.getPixel(x, y) == colour } }
        assertTrue(captionPixels(activity.bitmap_1!!, 500, Color.RED) > 0)
        assertTrue(captionPixels(activity.bitmap_13!!, 200, Color.WHITE) > 0)
        // Poster 10 has no caption branch: only its background and QR code.
        assertEquals(0, captionPixels(activity.bitmap_10!!, 500, Color.WHITE))
    }

    @Test
    fun browseNinePagesFromPoster3() {
        val activity = open(url)
        val pager = activity.mainViewPager
        val adapter = pager.adapter!!
        assertEquals(9, adapter.count)
        // Item 1 is bitmap_3, the second entry of posters, so the pager opens on poster 3.
        assertEquals(1, pager.currentItem)
        assertEquals(3, pager.offscreenPageLimit)
        assertEquals(10, pager.pageMargin)
        // Runs the main-looper work due in the next 100 ms, so the pages are laid out and scaled
        // before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val scales = (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }
            .associate { (it.drawable as BitmapDrawable).bitmap to it.scaleX }
        assertEquals(1f, scales.getValue(activity.bitmap_3), 0.01f)
        // Poster 1 sits one page off centre, so it must be drawn smaller than full size.
        assertTrue(scales.getValue(activity.bitmap_1) < 1f)
        posters(activity).forEachIndexed { position, poster ->
            val page = adapter.instantiateItem(pager, position) as ImageView
            assertSame(poster, (page.drawable as BitmapDrawable).bitmap)
            // Clicking a page must make its poster the one to share.
            page.performClick()
            assertSame(poster, activity.mBitmap)
        }
    }

    private fun shareFromPage4(button: (Activity) -> Button, screen: String) {
        val activity = open(url)
        // Item 4 is bitmap_9, the poster that the shared file is compared with below.
        activity.mainViewPager.currentItem = 4
        button(activity).performClick()

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("com.tencent.mm", screen), sent.component)
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("invite_face.jpg", uri.lastPathSegment)
        val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val poster = activity.bitmap_9!!
        assertEquals(poster.width, saved.width)
        assertEquals(poster.height, saved.height)
        // JPEG is lossy, so red, green and blue at (10, 10) are each compared within 8 of 255
        // levels, and alpha is ignored.
        val expected = poster.getPixel(10, 10)
        val actual = saved.getPixel(10, 10)
        for (shift in intArrayOf(16, 8, 0)) {
            assertEquals(((expected shr shift) and 0xFF).toDouble(), ((actual shr shift) and 0xFF).toDouble(), 8.0)
        }
    }

    @Test
    fun share1PostsCurrentPosterToMoments() {
        shareFromPage4({ it.share1Button }, "com.tencent.mm.ui.tools.ShareToTimeLineUI")
    }

    @Test
    fun share2SendsCurrentPosterToChat() {
        shareFromPage4({ it.share2Button }, "com.tencent.mm.ui.tools.ShareImgUI")
    }

    @Test
    fun emptyUrlGivesNoPostersAndSharesDoNothing() {
        val activity = open("")
        // With an empty url the test expects no poster at all.
        assertTrue(posters(activity).all { it == null })
        val page = activity.mainViewPager.adapter!!.instantiateItem(activity.mainViewPager, 1) as ImageView
        // The page still gets a BitmapDrawable, but with no bitmap in it.
        assertNull((page.drawable as BitmapDrawable).bitmap)
        activity.share1Button.performClick()
        activity.share2Button.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
