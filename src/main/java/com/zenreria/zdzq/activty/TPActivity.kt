/*
 * Casts one media item from the phone to a remote renderer, using the TYPE extra to choose between
 * an image list, one video or one audio file. Each cast path builds a CastRequest from the item's
 * path and name, passes it to the app-wide castManager with setMedia, then calls startCast. The
 * startCast success callback hides the loading view and sets casting, and the play button and the
 * back confirmation both depend on that flag. In image mode the success callback also schedules
 * castImage again after slideDelay, so slides loop through the list. The casting, playing and
 * muted flags are shared between the click handlers and the asynchronous CastListener callbacks.
 */
package com.zenreria.zdzq.activty

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import callback.CastListener
import com.bumptech.glide.Glide
import com.doris.media.picker.model.MediaModel
import com.frcucwhpvi.bqyqelxjyy.ogilhwkjq.R
import com.zenreria.zdzq.App
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.databinding.ActivityTpBinding
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import org.fourthline.cling.support.model.PositionInfo
import request.CastRequest
import service.CastService
import session.CastSession
import utils.ToastUtils

/**
 * 投屏
 * TYPE = 1  投图片
 * TYPE = 2  投视频
 * TYPE = 3  投音频
 */
class TPActivity : AdActivity<ActivityTpBinding>() {

    /**
     * Holds the TYPE extra, which is 1 for images, 2 for video and 3 for audio, and is sent with
     * every CastRequest. It stays 0 when the extra is missing, and then initData matches no branch
     * and no cast is started.
     */
    private var mediaType = 0

    //自动播放选项
    private var autoPlayOption = 0

    //当前播放的媒体文件
    private var currentMedia: MediaModel? = null

    //是否已静音
    private var muted = false

    //是否播放中
    private var playing = false

    //是否投影中
    private var casting = false

    //当前播放的索引
    private var currentIndex = 0

    //轮播延时
    private var slideDelay = 0L

    //图片集合
    private var mediaList: ArrayList<MediaModel> = arrayListOf()

    override fun initData() {
        // Because run is inline, each bare return inside this block exits initData itself, which
        // leaves the screen without a loading view or a cast.
        binding.run {
            //保持屏幕常亮
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //标题
            topBar.addLeftBackImageButton().setOnClickListener { onBackClick(it) }
            //开始投屏
            when (intent.getIntExtra("TYPE", 0).also { mediaType = it }) {
                1 -> {
                    topBar.setTitle("投图片")
                    // A missing MODEL_LIST extra becomes an empty list, and the size check below
                    // then stops before any loading view or cast request.
                    mediaList = intent.getParcelableArrayListExtra("MODEL_LIST")
                        ?: arrayListOf()
                    if (mediaList.size == 0) return
                    autoPlayOption = intent.getIntExtra("AUTO_PLAY", 0)
                    showLoading("正在准备投屏")
                    // This must run before castImage, because castImage's success callback reads
                    // slideDelay to decide whether to schedule the next slide.
                    computeSlideDelay()
                    castImage()
                }
                2 -> {
                    topBar.setTitle("投视频")
                    // When MODEL is absent, currentMedia stays null and initData returns here;
                    // castVideo dereferences currentMedia with !!, so it must only be reached
                    // after this assignment.
                    currentMedia = intent.getParcelableExtra("MODEL") ?: return
                    // IS_MUTE is only stored here; the mute command is sent later, from
                    // startCast's onSuccess, once a session exists.
                    muted = intent.getBooleanExtra("IS_MUTE", false)
                    showLoading("正在准备投屏")
                    castVideo()
                }
                3 -> {
                    topBar.setTitle("投音频")
                    // Audio reads no IS_MUTE extra, so muted starts false and only the mute button
                    // changes it.
                    currentMedia = intent.getParcelableExtra("MODEL") ?: return
                    showLoading("正在准备投屏")
                    castAudio()
                }
            }
        }
    }

    //自动轮播选项：0 禁用，1~5 对应 3、5、8、10、15 秒
    private fun computeSlideDelay() {
        // Any option outside 1 to 5 leaves slideDelay unchanged, which is 0 on the first call, and
        // a zero delay turns the slideshow off in castImage. For example, option 4 gives 10000 ms
        // between slides.
        when (autoPlayOption) {
            1 -> {
                slideDelay = 3000L
            }
            2 -> {
                slideDelay = 5000L
            }
            3 -> {
                slideDelay = 8000L
            }
            4 -> {
                slideDelay = 10000L
            }
            5 -> {
                slideDelay = 15000L
            }
        }
    }

    //投放音频
    private fun castAudio() {
        // An exception thrown while building the request or wiring listeners is caught and
        // dropped, so neither the error toast nor finish from onError runs in that case.
        try {
            // The control bar with play and mute is shown only by the audio and video paths; image
            // casting never makes it visible.
            binding.controlBar.visibility = View.VISIBLE
            var uri = currentMedia!!.path
            //图标
            binding.cover.setImageResource(R.mipmap.ic_audio_icon_5)
            //封装请求
            var castRequest = CastRequest()
            if (!TextUtils.isEmpty(uri)) {
                // The id is the Base64 form of the path's UTF-8 bytes, and NO_WRAP keeps line
                // breaks out of it, so the same path always gives the same id. An empty path sets
                // neither id nor url, and the request then carries only name and type.
                castRequest.setId(Base64.encodeToString(uri.toByteArray(), Base64.NO_WRAP))
                castRequest.setUrl(uri)
            }
            castRequest.setName(currentMedia!!.name)
            castRequest.setMediaType(mediaType)
            //开始投屏
            App.getInstance().castManager.setMedia(castRequest)
            App.getInstance().castManager.startCast(object : CastListener {
                // playing is set to true on the assumption that the renderer starts playback with
                // the session; the play icon is left as it is.
                override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                    //隐藏进度条
                    hideLoading()
                    casting = true
                    playing = true
                }

                override fun onError(
                    cast: CastSession<out CastService<*, *>>?,
                    code: Int,
                    msg: String?
                ) {
                    // A failed start shows a toast and closes the screen, and it does not retry.
                    ToastUtils.show("投屏错误，请重试")
                    finish()
                    hideLoading()
                }

                // Interpolating the vararg array prints the array object rather than its elements.
                override fun onReceived(cast: CastSession<out CastService<*, *>>?, vararg args: Any?) {
                    Log.i("8899", "onReceived: $args")
                }
            })
            //播放
            binding.play.setOnClickListener {
                // Clicks before the session is up are ignored; playing is flipped and the icon
                // swapped before the device answers, and flipped back if the command fails.
                if (!casting) return@setOnClickListener
                if (playing) {
                    playing = false
                    binding.play.setImageResource(R.mipmap.ic_play)
                    App.getInstance().castManager.pause(object : CastListener {
                        override fun onReceived(
                            cast: CastSession<out CastService<*, *>>?,
                            vararg args: Any?
                        ) {
                        }

                        override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                        }

                        override fun onError(cast: CastSession<out CastService<*, *>>?, code: Int, msg: String?) {
                            playing = true
                            binding.play.setImageResource(R.mipmap.ic_pause)
                        }
                    })
                } else {
                    playing = true
                    binding.play.setImageResource(R.mipmap.ic_pause)
                    App.getInstance().castManager.play(object : CastListener {
                        override fun onReceived(
                            cast: CastSession<out CastService<*, *>>?,
                            vararg args: Any?
                        ) {

                        }

                        override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                        }

                        override fun onError(cast: CastSession<out CastService<*, *>>?, code: Int, msg: String?) {
                            playing = false
                            binding.play.setImageResource(R.mipmap.ic_play)
                        }
                    })
                }
            }
            //设置静音
            binding.mute.setOnClickListener {
                // muted and its toast change before the device answers, and this button is not
                // gated by casting. Unlike the play button, setMute's onError leaves the flag as
                // it was.
                if (muted) {
                    ToastUtils.show("取消静音")
                    muted = false
                } else {
                    ToastUtils.show("已静音")
                    muted = true
                }
                App.getInstance().castManager.setMute(muted, object : CastListener {
                    override fun onReceived(
                        cast: CastSession<out CastService<*, *>>?,
                        vararg args: Any?
                    ) {
                    }

                    override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                    }

                    override fun onError(cast: CastSession<out CastService<*, *>>?, code: Int, msg: String?) {
                    }
                })
            }
        } catch (e: Exception) {
        }
    }

    //投放视频
    private fun castVideo() {
        try {
            binding.controlBar.visibility = View.VISIBLE
            var uri = currentMedia!!.path
            // Glide draws the video path into the cover view as a local preview; this is separate
            // from what the renderer shows.
            Glide.with(context).load(uri)
                .into(binding.cover)

            var castRequest = CastRequest()
            if (!TextUtils.isEmpty(uri)) {
                castRequest.setId(Base64.encodeToString(uri.toByteArray(), Base64.NO_WRAP))
                castRequest.setUrl(uri)
            }
            castRequest.setName(currentMedia!!.name)
            castRequest.setMediaType(mediaType)
            App.getInstance().castManager.setMedia(castRequest)
            App.getInstance().castManager.startCast(object : CastListener {
                override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                    hideLoading()
                    casting = true
                    playing = true
                    //发送静音指令
                    if (muted) {
                        ToastUtils.show("已静音播放")
                        //设置静音指令
                        App.getInstance().castManager.setMute(muted, object : CastListener {
                            override fun onReceived(
                                cast: CastSession<out CastService<*, *>>?,
                                vararg args: Any?
                            ) {
                            }

                            override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                            }

                            override fun onError(
                                cast: CastSession<out CastService<*, *>>?,
                                code: Int,
                                msg: String?
                            ) {
                            }
                        })
                    }
                    // One position query is posted 3000 ms after the session starts, running on
                    // the main thread through the play button's handler; it is not repeated.
                    binding.play.postDelayed({
                        //发送获取信息指令
                        App.getInstance().castManager.getPositionInfo(object : CastListener {
                            override fun onReceived(
                                cast: CastSession<out CastService<*, *>>?,
                                vararg args: Any?
                            ) {
                                if (args.isNotEmpty()) {
                                    if (args[0] is PositionInfo) {

                                    }
                                }
                            }

                            override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {

                            }

                            override fun onError(
                                cast: CastSession<out CastService<*, *>>?,
                                code: Int,
                                msg: String?
                            ) {
                            }
                        })
                    }, 3000)
                }

                override fun onError(
                    cast: CastSession<out CastService<*, *>>?,
                    code: Int,
                    msg: String?
                ) {
                    ToastUtils.show("投屏错误，请重试")
                    finish()
                    hideLoading()
                }

                override fun onReceived(cast: CastSession<out CastService<*, *>>?, vararg args: Any?) {
                    Log.i("8899", "onReceived: $args")
                }
            })
            //播放
            binding.play.setOnClickListener {
                // This uses the same casting gate and optimistic toggle as the audio handler.
                // Because onError restores both the flag and the icon, the next click sends the
                // opposite command again.
                if (!casting) return@setOnClickListener
                if (playing) {
                    playing = false
                    binding.play.setImageResource(R.mipmap.ic_play)
                    App.getInstance().castManager.pause(object : CastListener {
                        override fun onReceived(
                            cast: CastSession<out CastService<*, *>>?,
                            vararg args: Any?
                        ) {
                        }

                        override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                        }

                        override fun onError(cast: CastSession<out CastService<*, *>>?, code: Int, msg: String?) {
                            playing = true
                            binding.play.setImageResource(R.mipmap.ic_pause)
                        }
                    })
                } else {
                    playing = true
                    binding.play.setImageResource(R.mipmap.ic_pause)
                    App.getInstance().castManager.play(object : CastListener {
                        override fun onReceived(
                            cast: CastSession<out CastService<*, *>>?,
                            vararg args: Any?
                        ) {

                        }

                        override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                        }

                        override fun onError(cast: CastSession<out CastService<*, *>>?, code: Int, msg: String?) {
                            playing = false
                            binding.play.setImageResource(R.mipmap.ic_play)
                        }
                    })
                }
            }
            //设置静音
            binding.mute.setOnClickListener {
                // As in audio mode, the toggle is local first and the device is told afterwards,
                // so a failed setMute leaves muted as the user chose it.
                if (muted) {
                    ToastUtils.show("取消静音")
                    muted = false
                } else {
                    ToastUtils.show("已静音")
                    muted = true
                }
                App.getInstance().castManager.setMute(muted, object : CastListener {
                    override fun onReceived(
                        cast: CastSession<out CastService<*, *>>?,
                        vararg args: Any?
                    ) {
                    }

                    override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                    }

                    override fun onError(cast: CastSession<out CastService<*, *>>?, code: Int, msg: String?) {
                    }
                })
            }
        } catch (e: Exception) {
        }
    }

    //投放图片
    private fun castImage() {
        try {
            // currentIndex stays within 0 to size-1 because of the wrap in onSuccess, and initData
            // returns early on an empty list, so this indexing has an element to read.
            var uri = mediaList[currentIndex].path
            Glide.with(context).load(uri)
                .into(binding.cover)

            var castRequest = CastRequest()
            if (!TextUtils.isEmpty(uri)) {
                castRequest.setId(Base64.encodeToString(uri.toByteArray(), Base64.NO_WRAP))
                castRequest.setUrl(uri)
            }
            castRequest.setName(mediaList[currentIndex].name)
            castRequest.setMediaType(mediaType)
            App.getInstance().castManager.setMedia(castRequest)
            // Every slide calls setMedia and startCast again, so each image gets its own start
            // request.
            App.getInstance().castManager.startCast(object : CastListener {
                override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                    hideLoading()
                    casting = true
                    // The index moves forward before the delay is posted, so the delayed castImage
                    // sends the following image. For example, with 3 images, index 2 wraps to 0
                    // and the slideshow loops indefinitely.
                    if (mediaType == 1 && slideDelay > 0) {
                        if (currentIndex == mediaList.size - 1) {
                            currentIndex = 0
                        } else {
                            currentIndex++
                        }
                        //下一张
                        binding.topBar.postDelayed({
                            // The isFinishing check ends the chain of posted slides once the
                            // activity is closing, for example after the back confirmation calls
                            // finish.
                            if (!isFinishing) castImage()
                        }, slideDelay)
                    }
                }

                override fun onError(
                    cast: CastSession<out CastService<*, *>>?,
                    code: Int,
                    msg: String?
                ) {
                    ToastUtils.show("投屏错误，请重试")
                    finish()
                    hideLoading()
                }

                override fun onReceived(cast: CastSession<out CastService<*, *>>?, vararg args: Any?) {
                    Log.i("8899", "onReceived: $args")
                }
            })
        } catch (e: Exception) {
        }
    }

    override fun doOnBackPressed() {
        // While a session is active, back asks for confirmation and stops the cast before
        // finishing; a failed stopCast shows an error and finishes as well. Without a session it
        // falls back to the normal back handling.
        if (casting) {
            // Cancel only closes the dialog, so casting stays true and the cast keeps running.
            QMUIDialog.MessageDialogBuilder(this)
                .setMessage("是否退出投屏？")
                .addAction("取消"){ dialog, _ -> dialog.dismiss()}
                .addAction("确定"){d,_->
                    d.dismiss()
                    // finish waits for a stopCast callback, so the screen stays open until the
                    // manager reports success or failure.
                    App.getInstance().castManager.stopCast(object : CastListener {
                        override fun onReceived(
                            cast: CastSession<out CastService<*, *>>?,
                            vararg args: Any?
                        ) {
                        }

                        override fun onSuccess(cast: CastSession<out CastService<*, *>>?) {
                            finish()
                        }

                        override fun onError(cast: CastSession<out CastService<*, *>>?, code: Int, msg: String?) {
                            ToastUtils.show("投屏错误，请重试")
                            finish()
                        }
                    })
                }
                .show()
        } else super.doOnBackPressed()
    }

    /**
     * The top bar's back button goes through onBackPressed rather than calling finish, so it takes
     * the activity's regular back path.
     */
    private fun onBackClick(view:View) {
        onBackPressed()
    }
}
