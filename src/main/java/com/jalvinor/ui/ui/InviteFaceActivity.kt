/*
 * Builds nine invitation posters, shows them in a swiping ViewPager, and shares the one on screen.
 * Each poster is a bundled background image with a QR code of the passed URL drawn on it, and most
 * also get a label with the user ID. newInstance starts the screen with the URL as an extra,
 * initData reads it, and initImage composites every poster with mergeBitmap on an IO thread,
 * storing each in a bitmap_ field. When that finishes, setImage on the main thread installs
 * MainPagerAdapter, which maps pages 0 to 8 onto those fields. The two share buttons use the same
 * mapping to pick the current page's poster, save it to a file and pass it to WcShareUtils.
 */
package com.jalvinor.ui.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.PagerAdapter
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.jalvinor.base.BaseActivity
import com.jalvinor.share.wc.WcShareUtils
import com.jalvinor.ui.R
import com.jalvinor.ui.helper.UserHelper
import com.jalvinor.ui.view.GalleryTransformer
import com.jalvinor.utils.image.ImageUtils
import com.jalvinor.utils.image.QRCodeUtil
import com.jalvinor.utils.image.SizeUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_invite_face.*

class InviteFaceActivity : BaseActivity() {
    private lateinit var mUrl: String
    // Posters are named by background number, not by page: pages 0 to 8 show posters 1, 3, 4, 5,
    // 9, 10, 11, 12 and 13 in that order. initImage writes them on an IO thread. Each stays null
    // until that work finishes, and stays null if mergeBitmap returns null.
    var bitmap_1: Bitmap? = null
    var bitmap_3: Bitmap? = null
    var bitmap_4: Bitmap? = null
    var bitmap_5: Bitmap? = null
    var bitmap_9: Bitmap? = null
    var bitmap_10: Bitmap? = null
    var bitmap_11: Bitmap? = null
    var bitmap_12: Bitmap? = null
    var bitmap_13: Bitmap? = null
    // Poster chosen for sharing. Each share button sets it from the current page before reading
    // it, and tapping a page image also sets it.
    var mBitmap: Bitmap? = null
    // Handle to the poster-building chain, kept so onDestroy can dispose of it.
    private var mDisposable: Disposable? = null

    companion object {
        /**
         * Opens this screen. The "URL" extra becomes the QR code content. initData stores it in a
         * lateinit non-null String, so callers must pass it. inviteExplain goes along under
         * "INVITEEXPLAIN".
         */
        fun newInstance(activity: Activity, url: String, inviteExplain: String?) {
            val intent = Intent(activity, InviteFaceActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("INVITEEXPLAIN", inviteExplain)
            activity.startActivity(intent)
        }
    }

    override fun initPresenter(): Nothing? {
        return null
    }

    override fun initContentView(): Int {
        return R.layout.activity_invite_face
    }

    override fun initViews() {
        initToolBar(toolbar)

        share1Button.setOnClickListener {
            try {
                // The shared poster is always the one on the current page, whatever was tapped
                // earlier. Any exception, such as a null bitmap or a failed save reaching a !!, is
                // caught and logged, and the click then has no effect.
                mBitmap = when (mainViewPager.currentItem) {
                    0 -> bitmap_1
                    1 -> bitmap_3
                    2 -> bitmap_4
                    3 -> bitmap_5
                    4 -> bitmap_9
                    5 -> bitmap_10
                    6 -> bitmap_11
                    7 -> bitmap_12
                    8 -> bitmap_13
                    else -> bitmap_1
                }
                WcShareUtils.sharePictureToTimeLine(this@InviteFaceActivity, ImageUtils.saveImageToFile(this@InviteFaceActivity, mBitmap!!, "invite_face.jpg")!!)
            }catch (ex:Exception){
                Log.w("InviteFaceActivity", "share failed", ex)
            }
        }

        share2Button.setOnClickListener {
            try {
                // This is the same page-to-poster mapping used by share1Button and by the adapter,
                // so page 5, for example, gives bitmap_10. The adapter only has pages 0 to 8, so
                // else is just a fallback.
                mBitmap = when (mainViewPager.currentItem) {
                    0 -> bitmap_1
                    1 -> bitmap_3
                    2 -> bitmap_4
                    3 -> bitmap_5
                    4 -> bitmap_9
                    5 -> bitmap_10
                    6 -> bitmap_11
                    7 -> bitmap_12
                    8 -> bitmap_13
                    else -> bitmap_1
                }
                // share1Button posts to the timeline, but this button passes the saved file to
                // WcShareUtils.shareImages instead. Both save under the file name invite_face.jpg.
                WcShareUtils.shareImages(this@InviteFaceActivity, ImageUtils.saveImageToFile(this@InviteFaceActivity, mBitmap!!, "invite_face.jpg")!!)
            }catch (ex:Exception){
                Log.w("InviteFaceActivity", "share failed", ex)
            }
        }
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    override fun initData() {
        // Must run before initImage, because its background lambda reads mUrl.
        mUrl = intent.getStringExtra("URL")

        initImage()
    }

    @SuppressLint("CheckResult")
    private fun initImage() {
        // The loading indicator stays up until setImage hides it, after every poster is built.
        showLoading("初始化")
        // just emits one value, so map runs once, on the IO thread chosen by subscribeOn. Its
        // result is ignored; only the writes to the bitmap_ fields matter.
        mDisposable = Observable.just("").map {
            // The QR codes come in two square sizes: 100 and 60 dp. Posters 10, 11 and 13 use the
            // 60 dp code at (74 dp, 402 dp). The others use the 100 dp code at 90 dp from the left.
            val qrCode = QRCodeUtil.createQRCodeBitmap(mUrl, SizeUtils.dip2px(this@InviteFaceActivity, 100f).toInt(), SizeUtils.dip2px(this@InviteFaceActivity, 100f).toInt())
            val smallQrCode = QRCodeUtil.createQRCodeBitmap(mUrl, SizeUtils.dip2px(this@InviteFaceActivity, 60f).toInt(), SizeUtils.dip2px(this@InviteFaceActivity, 60f).toInt())
            // Each background is taken from resources and passed to mergeBitmap with a QR code and
            // a position. Its own number is passed as type, which picks the label style.
            val bm1 = (resources.getDrawable(R.mipmap.p1) as BitmapDrawable).bitmap
            this@InviteFaceActivity.bitmap_1 = mergeBitmap(bm1, qrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 90f), SizeUtils.dip2px(this@InviteFaceActivity, 292f),1)

            val bm3 = (resources.getDrawable(R.mipmap.p3) as BitmapDrawable).bitmap
            this@InviteFaceActivity.bitmap_3 = mergeBitmap(bm3, qrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 90f), SizeUtils.dip2px(this@InviteFaceActivity, 222f),3)

            val bm4 = (resources.getDrawable(R.mipmap.p4) as BitmapDrawable).bitmap
            this@InviteFaceActivity.bitmap_4 = mergeBitmap(bm4, qrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 90f), SizeUtils.dip2px(this@InviteFaceActivity, 295f),4)

            val bm5 = (resources.getDrawable(R.mipmap.p5) as BitmapDrawable).bitmap
            this@InviteFaceActivity.bitmap_5 = mergeBitmap(bm5, qrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 90f), SizeUtils.dip2px(this@InviteFaceActivity, 295f),5)

            val bm9 = (resources.getDrawable(R.mipmap.p9) as BitmapDrawable).bitmap
            this@InviteFaceActivity.bitmap_9 = mergeBitmap(bm9, qrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 90f), SizeUtils.dip2px(this@InviteFaceActivity, 295f),9)

            val bm10 = (resources.getDrawable(R.mipmap.p10) as BitmapDrawable).bitmap
            // mergeBitmap has no branch for type 10, so poster 10 gets only the small QR code and
            // no ID text.
            this@InviteFaceActivity.bitmap_10 = mergeBitmap(bm10, smallQrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 74f), SizeUtils.dip2px(this@InviteFaceActivity, 402f),10)

            val bm11 = (resources.getDrawable(R.mipmap.p11) as BitmapDrawable).bitmap
            this@InviteFaceActivity.bitmap_11 = mergeBitmap(bm11, smallQrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 74f), SizeUtils.dip2px(this@InviteFaceActivity, 402f),11)

            val bm12 = (resources.getDrawable(R.mipmap.p12) as BitmapDrawable).bitmap
            this@InviteFaceActivity.bitmap_12 = mergeBitmap(bm12, qrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 90f), SizeUtils.dip2px(this@InviteFaceActivity, 221f),12)

            val bm13 = (resources.getDrawable(R.mipmap.p13) as BitmapDrawable).bitmap
            this@InviteFaceActivity.bitmap_13 = mergeBitmap(bm13, smallQrCode,
                    SizeUtils.dip2px(this@InviteFaceActivity, 74f), SizeUtils.dip2px(this@InviteFaceActivity, 402f),13)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Runs on the main thread after the map step has finished, so every bitmap_
                    // field is already set when the adapter reads it.
                    setImage()
                }
    }

    // Leaving the screen disposes of the poster work: setImage no longer runs, and the chain lets go
    // of this activity and its bitmaps.
    override fun onDestroy() {
        mDisposable?.dispose()
        super.onDestroy()
    }
    private fun setImage() {
        this.hideLoading()
        // Keeps up to three pages on each side of the current one attached instead of recreating
        // them while swiping.
        mainViewPager.offscreenPageLimit = 3
        // Gap between neighbouring pages, in pixels.
        mainViewPager.pageMargin = 10
        mainViewPager.adapter = MainPagerAdapter()
        // true makes the ViewPager draw its pages in reverse order. GalleryTransformer sets how
        // each page looks from its scroll offset.
        mainViewPager.setPageTransformer(true, GalleryTransformer())
        // Opens on page 1, which shows poster 3, so there is a page on both sides.
        mainViewPager.currentItem = 1
    }

    /**
     * 合成图片
     * @param firstBitmap
     * @param secondBitmap
     * @param left
     * @param top
     * @return
     */
    fun mergeBitmap(firstBitmap: Bitmap?, secondBitmap: Bitmap?, left: Float, top: Float,type:Int): Bitmap? {
        // A null input gives a null result, so a background that fails to load leaves that poster
        // field null and its page blank.
        if (firstBitmap == null || secondBitmap == null) {
            return null
        }
        // The result has the background's size and its own pixels; both inputs are only read from.
        val bitmap = Bitmap.createBitmap(firstBitmap.width, firstBitmap.height,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(firstBitmap, 0f, 0f, null)
        // Types differ only in the label's colour, text size and position. Type 1 draws red text
        // and the other branches draw white text. Type 4 uses 30 dp text near the top. A type with
        // no branch, such as 10, draws no label.
        when(type){
            1->{
                val p = Paint()
                p.color = Color.RED
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                // drawText puts the text's baseline, not its top, at the y coordinate: here 500 dp
                // down and 50 dp in. The user ID is read from the UserHelper singleton when the
                // poster is built.
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 500f), p)
            }
            2->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 360f), p)

            }
            3->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 15f), SizeUtils.dip2px(this@InviteFaceActivity, 421f), p)
            }
            4->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 30f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 15f), SizeUtils.dip2px(this@InviteFaceActivity, 30f), p)
            }
            5->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 500f), p)
            }
            6->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 500f), p)
            }
            7->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 80f), p)
            }
            8->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 500f), p)
            }
            9->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 500f), p)
            }
            11->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 130f), p)
            }
            12->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 460f), p)
            }
            13->{
                val p = Paint()
                p.color = Color.WHITE
                p.style = Paint.Style.FILL
                p.strokeWidth = 12f
                p.textSize = SizeUtils.dip2px(this@InviteFaceActivity, 20f)
                canvas.drawText("邀请码ID:" + UserHelper.instances.mUserID, SizeUtils.dip2px(this@InviteFaceActivity, 50f), SizeUtils.dip2px(this@InviteFaceActivity, 200f), p)
            }
        }


        canvas.save()
        // The QR code's top left corner goes at (left, top). It is drawn after the text, so it
        // covers any text it overlaps.
        canvas.drawBitmap(secondBitmap, left, top, null)
        canvas.restore()

        // The caller owns the new bitmap. firstBitmap and secondBitmap are left unchanged.
        return bitmap
    }

    // Pages are plain ImageViews built on demand. instantiateItem returns the view itself as the
    // page key, so isViewFromObject compares by identity and destroyItem casts the key back to a
    // View.
    inner class MainPagerAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        @SuppressLint("CheckResult")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val mainImage = ImageView(this@InviteFaceActivity)
            // FIT_XY stretches the poster to fill the page and ignores its aspect ratio.
            mainImage.scaleType = ImageView.ScaleType.FIT_XY
            val bitmap = when (position) {
                0 -> bitmap_1
                1 -> bitmap_3
                2 -> bitmap_4
                3 -> bitmap_5
                4 -> bitmap_9
                5 -> bitmap_10
                6 -> bitmap_11
                7 -> bitmap_12
                8 -> bitmap_13
                else -> bitmap_1
            }
            // A null field, meaning the poster was not built, leaves this page empty.
            mainImage.setImageBitmap(bitmap)
            mainImage.setOnClickListener {
                // Uses the same index-to-poster mapping as instantiateItem above, keyed by this
                // page's fixed position.
                this@InviteFaceActivity.mBitmap = when (position) {
                    0 -> bitmap_1
                    1 -> bitmap_3
                    2 -> bitmap_4
                    3 -> bitmap_5
                    4 -> bitmap_9
                    5 -> bitmap_10
                    6 -> bitmap_11
                    7 -> bitmap_12
                    8 -> bitmap_13
                    else -> bitmap_1
                }
            }
            container.addView(mainImage)
            return mainImage
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            // Must match the nine cases in the page-to-poster mappings. A larger count would reach
            // the else branches and show poster 1 again.
            return 9
        }
    }
}
