/*
 * Plays back a recorded array of pointer events as ink, with play/pause, speed buttons and a
 * progress bar. After inflation, onFinishInflate finds the controls, inflates a RenderView into
 * the container, opens an IInkHelper package aimed at that view, and configures a RenderingPlayer
 * with the helper, interval and completion listener. setData passes the events to the player,
 * sizes the seek bar and starts playback. While playing, a Handler polls the player's index to
 * move the seek bar. On completion, the view and helper are rebuilt and playback restarts from
 * index 0, so it loops. The other methods rely on lateinit fields set in onFinishInflate, so they
 * must not be called before it.
 */
package com.solritec.smartnote.playback

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast

import com.myscript.iink.PointerEvent
import com.solritec.smartnote.App
import com.solritec.smartnote.R
import com.solritec.smartnote.iink.IInkHelper
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.smartnote.view.RenderView

import java.io.File

import org.jetbrains.anko.internals.AnkoInternals

/**
 * Package : com.solritec.smartnote.playback
 * Description : 视频播放器视图
 * <p>
 *     视频播放的呈现，包括渲染层，数据处理层以及播放器
 * </p>
 */
class VideoView : RelativeLayout, View.OnClickListener, SeekBar.OnSeekBarChangeListener, IPlayer.CompletedListener {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    lateinit var mPlayPuaseIv: ImageView
    lateinit var mForwordIv: ImageView
    lateinit var mRewindIv: ImageView
    lateinit var mRenderViewContainer: ViewGroup
    lateinit var mRenderView: RenderView
    lateinit var mIinkHelper: IInkHelper
    /** 播放控制 */
    lateinit var mPlayer: IPlayer
    /** 当前指针数据 */
    lateinit var mPointers: Array<PointerEvent>
    /** 进度条 */
    lateinit var mProgressBar: SeekBar
    /** 播放倍速 */
    var mSpeed = SPEED_1

    override fun onFinishInflate() {
        super.onFinishInflate()
        mPlayPuaseIv = findViewById(R.id.play)
        mForwordIv = findViewById(R.id.fast_forward)
        mRewindIv = findViewById(R.id.fast_rewind)
        mRenderViewContainer = findViewById(R.id.container)
        mProgressBar = findViewById(R.id.progress)
        // 加载渲染View到容器中
        val inflater = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(mRenderViewContainer), 0)
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with attachToRoot false returns the inflated RenderView itself rather than the
        // container, so it can be cast below; it is then added to the container explicitly.
        val renderView = inflater.inflate(R.layout.render_view_layout, mRenderViewContainer, false)
        AnkoInternals.addView(mRenderViewContainer, renderView)
        mRenderView = renderView as RenderView
        mPlayPuaseIv.setOnClickListener(this)
        mForwordIv.setOnClickListener(this)
        mRewindIv.setOnClickListener(this)
        mProgressBar.setOnSeekBarChangeListener(this)

        // 文件操作库
        mIinkHelper = IInkHelper(context)
        // The package file is named from the current time in milliseconds, as a relative path.
        mIinkHelper.openPackage(File(System.currentTimeMillis().toString()))
        // 渲染View
        mIinkHelper.updateTarget(mRenderView, IInkUtils.renderTargetWidth to IInkUtils.renderTargetHeight)
        // 播放器
        mPlayer = RenderingPlayer()
        // 播放器配置
        mPlayer.apply {
            setIInkHelper(mIinkHelper)
            // The interval starts at SPEED_1 (10), the normal rate.
            setPlayInterval(mSpeed)
            setCompletedListener(this@VideoView)
        }
    }

    fun setData(pointers: Array<PointerEvent>) {
        mPointers = pointers
        mPlayer.setData(mPointers)
        // The max equals the event count, so the player's current index can be used directly as
        // progress: with 300 events, index 150 puts the thumb halfway.
        mProgressBar.max = pointers.size
        start()
    }

    fun start() {
        mPlayer.start()
        mPlayPuaseIv.setImageResource(R.drawable.ic_pause)
        // Starts the polling loop; each handled message schedules the next one.
        mCheckPorgress.sendEmptyMessage(MESSAGE_TYPE)
    }

    fun pause() {
        mPlayer.pause()
        // Removing the pending message ends the polling loop, so the seek bar stops updating while
        // paused.
        mCheckPorgress.removeMessages(MESSAGE_TYPE)
        mPlayPuaseIv.setImageResource(R.drawable.ic_play)
    }

    fun increaseSpeed() {
        // A smaller interval plays faster, and the rate is SPEED_1 / mSpeed: 10/5 = 2, 10/2 = 5,
        // 10/1 = 10, matching the toasts. At SPEED_4 the value stays the same and no toast is
        // shown.
        mSpeed = when (mSpeed) {
            SPEED_1 -> {
                Toast.makeText(App.appContext, "2倍播放", Toast.LENGTH_SHORT).show()
                SPEED_2
            }
            SPEED_2 -> {
                Toast.makeText(App.appContext, "5倍播放", Toast.LENGTH_SHORT).show()
                SPEED_3
            }
            SPEED_3 -> {
                Toast.makeText(App.appContext, "10倍播放", Toast.LENGTH_SHORT).show()
                SPEED_4
            }
            else -> mSpeed
        }
        // Applied on every call, even when the speed did not change.
        mPlayer.setPlayInterval(mSpeed)
    }

    fun reduceSpeed() {
        // Mirrors increaseSpeed. At SPEED_1 the value stays and no toast is shown.
        mSpeed = when (mSpeed) {
            SPEED_4 -> {
                Toast.makeText(App.appContext, "5倍播放", Toast.LENGTH_SHORT).show()
                SPEED_3
            }
            SPEED_3 -> {
                Toast.makeText(App.appContext, "2倍播放", Toast.LENGTH_SHORT).show()
                SPEED_2
            }
            SPEED_2 -> {
                Toast.makeText(App.appContext, "正常播放", Toast.LENGTH_SHORT).show()
                SPEED_1
            }
            else -> mSpeed
        }
        mPlayer.setPlayInterval(mSpeed)
    }

    fun close() {
        pause()
        // Pausing first stops the player and the polling loop. The helper is closed 50 ms later.
        postDelayed({
            closeIinkHelper(mIinkHelper)
        }, 50)
    }

    fun closeIinkHelper(iInkHelper: IInkHelper) {
        // closeNoSave runs on a new thread, so this returns before the helper has finished
        // closing.
        Thread {
            iInkHelper.closeNoSave()
        }.start()
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.play -> {
                // 播放
                if (mPlayer.getStatus() == RenderingPlayer.State.PLAYING) {
                    pause()
                }
                else if (mPlayer.getStatus() == RenderingPlayer.State.PASUED) {
                    start()
                }

            }
            // 快进
            R.id.fast_forward -> increaseSpeed()
            // 慢倒
            R.id.fast_rewind -> reduceSpeed()
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the view, so
     * messages are handled on that thread.
     */
    var mCheckPorgress: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg?.what == MESSAGE_TYPE) {
                // Polled every MESSAGE_DELAY_MILLIS (20 ms), which is about 50 updates per second.
                val currentPointerIndex = mPlayer.getCurrentPointerIndex()
                mProgressBar.progress = currentPointerIndex
                sendEmptyMessageDelayed(MESSAGE_TYPE, MESSAGE_DELAY_MILLIS)
            }
        }
    }

    /**
     * The seek bar callbacks are empty, so dragging the thumb does not move playback, and the next
     * poll overwrites the progress.
     */
    override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {

    }

    override fun onStartTrackingTouch(p0: SeekBar?) {

    }

    override fun onStopTrackingTouch(p0: SeekBar?) {

    }

    /**
     * Runs 500 ms after completion. It replaces the render view and the helper, rebinds the player
     * to the same events at index 0 and starts again. It reads mPointers, which setData sets.
     */
    override fun onCompleted() {
        mRenderView.postDelayed({
            mRenderViewContainer.removeAllViews()
            val inflater = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(mRenderViewContainer), 0)
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val renderView = inflater.inflate(R.layout.render_view_layout, mRenderViewContainer, false)
            AnkoInternals.addView(mRenderViewContainer, renderView)
            mRenderView = renderView as RenderView
            // The old helper is passed in before mIinkHelper is reassigned, so the background
            // close acts on the old one.
            closeIinkHelper(mIinkHelper)
            mIinkHelper = IInkHelper(context)
            mIinkHelper.openPackage(File(System.currentTimeMillis().toString()))
            mIinkHelper.updateTarget(mRenderView, IInkUtils.renderTargetWidth to IInkUtils.renderTargetHeight)
            mPlayer.setIInkHelper(mIinkHelper)
            mPlayer.setData(mPointers)
            mPlayer.setCurrentPointerIndex(0)
            start()
        }, 500)
    }
}

/** 进度刷新间隔时间 */
const val MESSAGE_DELAY_MILLIS = 20L
/**
 * The what code that tags polling messages: start sends it, pause removes it, and the handler acts
 * only on it.
 */
const val MESSAGE_TYPE = 101

/**
 * Intervals for setPlayInterval, ordered from normal speed to fastest.
 */
const val SPEED_1 = 10L
const val SPEED_2 = 5L
const val SPEED_3 = 2L
const val SPEED_4 = 1L
