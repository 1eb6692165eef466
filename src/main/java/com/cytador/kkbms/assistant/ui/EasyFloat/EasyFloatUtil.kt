/*
 * Shows one draggable floating overlay under ID through EasyFloat, with the battery level drawn
 * either in a TextView circle or handed to CircleMonitorView, chosen by two keepAlive flags. init
 * builds and shows the window once. Its createResult callback calls initCircleUI to wire clicks,
 * and its show callback applies level, size and frame. Callers then push data with setSoc and
 * setCurrent, and postUIHeartbeat is meant to be called repeatedly to re-show, hide and resync the
 * text with BmsInfoMainConfig.soc. Every view is looked up by ID, so the TextView-style work
 * quietly skips itself while no window exists.
 */
package com.cytador.kkbms.assistant.ui.EasyFloat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.azhon.appupdate.util.DensityUtil
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainActivity
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.float_.FloatingWindowConfig
import com.cytador.kkbms.assistant.util.Shake
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.anim.DefaultAnimator
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.utils.DragUtils
import java.util.concurrent.atomic.AtomicLong

class EasyFloatUtil(private val context: Context) {

    companion object
    private val builder: EasyFloat.Builder = EasyFloat.Builder(context)
    /**
     * Looked up through EasyFloat on every access, so it is null whenever EasyFloat has no window
     * under ID; the TextView and container getters below inherit that.
     */
    private val view: View? get() = EasyFloat.getFloatView(ID)

    private val textSimpleSocCircle: TextView?
        get() = view?.findViewById(R.id.textSimpleSocCircle)


    private val circleContainer: FrameLayout? get() = view?.findViewById(R.id.circleContainer)

    val ID = "FloatingBallTheMainProgram"
    private var isInitOk = false
    private var isInitMainOk = false

    /**
     * Shake key shared by both click listeners: a first click sets it, and a click while Shake.has
     * still reports it opens MainActivity.
     */
    private val FILAG_KEY = "Clikc::FloatingWindow::MainActivity"

    private var loopUIHeartbeatCount: Long = 0

    /**
     * Time in milliseconds of the last full heartbeat pass; postUIHeartbeat compares it with
     * System.currentTimeMillis to space passes at least 2900 ms apart.
     */
    private var loopUIHeartbeatTime: AtomicLong = AtomicLong(0)


    /**
     * Both match flags are only passed to setMatchParent in init; nothing here changes them.
     */
    private var widthMatch = false

    private var heightMatch = false
    private val config: FloatingWindowConfig get() = BmsInfoMainConfig.floatWinStrings
    /**
     * Re-read and converted from dp on every access, so a size change in bConfig applies on the
     * next updateSize.
     */
    private val floatingSize: Int get() = dp2px((bConfig.keepAlive.floatingSize))
    /**
     * Both keepAlive flags must be true. The public methods branch on this each time they run,
     * while the layout is picked only once in init.
     */
    private val isCircleMonitorView: Boolean get() = bConfig.keepAlive.floatingBatteryIndicatorKA && bConfig.keepAlive.floatingisShowCurrentKA
    /**
     * Built on first access with whatever the view getter returns at that moment, and not rebuilt
     * if the window is created again later.
     */
    private val circleMonitorView by lazy { CircleMonitorView(view, context) }

    // Picks a color by how far the level is below or just above the urgent threshold
    private fun GetAlertColor(
        input: Int,
        parentColor: String = "#6E85B9",
        alertColorCritical: String = "#3389B7",
        alertColorGene: String = "#FA788E",
        alertAbsolute: String = "#F34E1E"
    ): String {
        val urgentElectricityPercentage = bConfig.urgentElectricityPercentage;
        val lower =
            urgentElectricityPercentage - ((urgentElectricityPercentage) * 0.5).toInt()

        // With urgentElectricityPercentage 20, lower is 10. Levels 20..25 give alertColorCritical,
        // 10..19 give alertColorGene, 0..9 give alertAbsolute, and anything above 25 or below 0
        // gives parentColor. The earlier branch wins at the shared bounds 20 and 10.
        val color = when {
            input >= (urgentElectricityPercentage) && input <= urgentElectricityPercentage + ((lower) * 0.5).toInt() -> alertColorCritical
            input >= ((lower)) && input <= (urgentElectricityPercentage) -> alertColorGene
            input >= 0 && input <= ((lower)) -> alertAbsolute
            else -> parentColor
        }
        return color;
    }

    fun isShow(): Boolean = EasyFloat.isShow(ID)

    fun setVisibility(visibility: Boolean) {
        // Any Throwable from EasyFloat is swallowed, so a call before init or after dismiss does
        // not throw.
        try {
            if (visibility) {
                EasyFloat.show(ID)
            } else {
                EasyFloat.hide(ID)
            }
        } catch (e: Throwable) {

        }
    }

    /**
     * viewIn, when given, only serves to post the work; the views themselves are still looked up
     * by ID inside the posted block.
     */
    fun updateSize(viewIn: View? = null) {
        if (isCircleMonitorView) {
            circleMonitorView.update()
            return
        }
        (viewIn ?: view)?.post {
            if (viewIn == null && view == null) {
                return@post
            }
            textSimpleSocCircle?.let {
                // Resizes only when the width differs, so repeated calls with an unchanged
                // floatingSize skip the relayout; alpha is checked separately.
                if (it.width != floatingSize) {
                    textSimpleSocCircle!!.setWidth(floatingSize)
                    textSimpleSocCircle!!.setHeight(floatingSize)
                    circleContainer?.let {
                        it.layoutParams.width = floatingSize
                        it.layoutParams.height = floatingSize
                    }
                    textSimpleSocCircle!!.layoutParams.width = floatingSize
                    textSimpleSocCircle!!.layoutParams.height = floatingSize
                    Log.d(
                        "FloatDebug",
                        "已设置大小  ${floatingSize} ${it.width} ${it.height}"
                    )

                    textSimpleSocCircle!!.invalidate()
                }
                if (it.alpha != bConfig.keepAlive.floatingAlpha) {
                    it.alpha = bConfig.keepAlive.floatingAlpha
                }
            }
        }

    }

    /**
     * Repaints the ring as a white oval whose stroke width is config.borderWidth in dp and whose
     * stroke and text color follow GetAlertColor for the current soc.
     */
    fun updateFrame(viewIn: View? = null) {
        if (isCircleMonitorView) {
            circleMonitorView.setAlpha(bConfig.keepAlive.floatingAlpha)
            circleMonitorView.update()
            return
        }
        if (isCircleMonitorView) {
            return
        }
        textSimpleSocCircle?.let { textSimpleSocCircle ->
            val background = GradientDrawable()
            background.shape = GradientDrawable.OVAL
            background.setColor(Color.parseColor("#FFFFFF"))
            background.setStroke(
                dp2px(config.borderWidth.value),
                Color.parseColor(GetAlertColor(BmsInfoMainConfig.soc))
            )
            val backgroundContainer = GradientDrawable()
            backgroundContainer.shape = GradientDrawable.OVAL
            backgroundContainer.setColor(Color.parseColor("#FFFFFF"))
            backgroundContainer.setStroke(0, Color.parseColor("#FFFFFF"))
            textSimpleSocCircle.background = background
            circleContainer?.background = backgroundContainer

            // With the frame style on, the socIcon resource replaces the oval set just above, so
            // the stroke color no longer shows but the text color still does.
            if (bConfig.keepAlive.floatingStyleShowFrameKA) {
                textSimpleSocCircle.setBackgroundResource(BmsInfoMainConfig.socIcon)
                textSimpleSocCircle.invalidate()
                Log.d("FloatDebug", "准备设置背景")
            }

            textSimpleSocCircle.setTextColor(Color.parseColor(GetAlertColor(BmsInfoMainConfig.soc)))

            if (textSimpleSocCircle.alpha != bConfig.keepAlive.floatingAlpha) {
                textSimpleSocCircle.alpha = bConfig.keepAlive.floatingAlpha
                circleContainer?.alpha =
                    bConfig.keepAlive.floatingAlpha
                textSimpleSocCircle.invalidate()
            }
            // Forced so that text size and color are reapplied even when the number is unchanged.
            setSoc(BmsInfoMainConfig.soc, true)

            textSimpleSocCircle.invalidate()
        }
    }

    /**
     * Runs once per instance through isInitOk. In circle mode the whole view takes the click;
     * otherwise only the TextView does.
     */
    fun initCircleUI(view: View) {
        if (isInitOk) {
            return
        }
        if (isCircleMonitorView) {
            circleMonitorView.init()
            view.setOnClickListener {
                // Starting from this context uses FLAG_ACTIVITY_NEW_TASK, which a non-activity
                // context requires.
                if (Shake.has(FILAG_KEY)) {
                    val intent = android.content.Intent(context, MainActivity::class.java)
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return@setOnClickListener
                }

                Shake.set(FILAG_KEY, 1200)
            }
            isInitOk = true
            return
        }

        // Set before the view check, so if the TextView is missing here the setup is not retried
        // on a later call.
        isInitOk = true
        textSimpleSocCircle?.let { textSimpleSocCircle ->
            updateFrame()
            textSimpleSocCircle.alpha = bConfig.keepAlive.floatingAlpha
            textSimpleSocCircle.setTextColor(Color.parseColor("#6E85B9"))
            textSimpleSocCircle.setWidth(dp2px(config.size.value))
            textSimpleSocCircle.setHeight(dp2px(config.size.value))
            textSimpleSocCircle.maxLines = 1
            textSimpleSocCircle.setOnClickListener {
                if (Shake.has(FILAG_KEY)) {
                    val intent = android.content.Intent(context, MainActivity::class.java)
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return@setOnClickListener
                }

                Shake.set(FILAG_KEY, 1200)
            }
            setSoc(BmsInfoMainConfig.soc, true)
        }
    }

    /**
     * Builds the window at most once. A call while isNativeFloatingWindow is false returns before
     * isInitMainOk is set, so a later call can still build it.
     */
    fun init() {
        if (isInitMainOk) {
            return
        }

        if (!bConfig.isNativeFloatingWindow) {
            return
        }
        isInitMainOk = true
        val resId =
            if (isCircleMonitorView) R.layout.circle_monitor_view else R.layout.float_app
        // The layout is chosen here once. The empty inflate callback leaves setup to createResult,
        // and the start position comes from the floatingX/floatingY saved by the drag callback.
        builder.setLayout(resId) { view ->
            }
            .setShowPattern(ShowPattern.ALL_TIME)
            .setSidePattern(SidePattern.DEFAULT)
            .setDragEnable(true)
            .hasEditText(false)
            .setTag(ID)
            .setLocation(bConfig.keepAlive.floatingX, bConfig.keepAlive.floatingY)
            .setGravity(Gravity.START or Gravity.CENTER_VERTICAL, bConfig.keepAlive.floatingX, bConfig.keepAlive.floatingY)
            .setLayoutChangedGravity(Gravity.START)
            .setMatchParent(widthMatch, heightMatch)
            .setFilter(MainActivity::class.java)
            .setAnimator(DefaultAnimator())
            .registerCallback {
                // Receives the created view so initCircleUI can wire its clicks.
                createResult { isCreated, msg, view ->
                    view?.let {
                        initCircleUI(it)
                    }
                    if (isCircleMonitorView) {
                        circleMonitorView.init()
                    }

                }
                show {
                    // The debug flag clears the filter, so the window is not kept off
                    // MainActivity.
                    if (bConfig._debug._DEBUG_IS_FLOATING_FLAG) EasyFloat.clearFilters(ID)
                    // The window is hidden again at once when it is not working normally, yet
                    // bmsFloatWinWork is still set true on every show and false on every hide.
                    if (!BmsInfoMainConfig.isFloatingWindowWorkingNormally()) {
                        EasyFloat.hide(ID)
                    }
                    BmsInfoMainConfig.bmsFloatWinWork.set(true)

                    if (isCircleMonitorView) {
                        circleMonitorView.update()
                        return@show
                    }
                    // Not forced, so an unchanged number skips the size and color work;
                    // updateFrame then forces it anyway.
                    setSoc(BmsInfoMainConfig.soc)
                    updateSize()
                    updateFrame()
                }


                hide {
                    BmsInfoMainConfig.bmsFloatWinWork.set(false)
                }

                dismiss {
                }

                touchEvent { view, event ->

                }
                drag { view, motionEvent ->
                    val x = motionEvent.rawX.toInt()
                    val y = motionEvent.rawY.toInt()
                    // Store the last drag position, throttled
                    Shake.setRep(
                        "keepAliveFloating::Store::raw",
                        3500L
                    ) {
                        bConfig.keepAlive.floatingX = x
                        bConfig.keepAlive.floatingY = y
                    }
                    // Hands each drag event to EasyFloat's drag-to-close handling. Releasing
                    // inside its range calls FloatDismissTouchListener, which dismisses this
                    // window.
                    DragUtils.registerDragClose(
                        motionEvent,
                        FloatDismissTouchListener(this@EasyFloatUtil),
                        showPattern = ShowPattern.ALL_TIME
                    )
                }
                dragEnd {
                }
            }
            .show()
        XLog.d("FloatDebug  -> %s", "已初始化")
    }

    fun show() {
        // Unlike setVisibility, this refuses to show the window while
        // isFloatingWindowWorkingNormally is false.
        if (!BmsInfoMainConfig.isFloatingWindowWorkingNormally()) {
            return
        }
        EasyFloat.show(ID)
    }


    fun hide() {
        EasyFloat.hide(ID)
    }


    private fun dp2px(dpValue: Int): Int {
        val px = DensityUtil.dip2px(context, dpValue.toFloat())
        return px.toInt()
    }

    /**
     * Ignored in the TextView style.
     */
    fun setCurrent(current: Float) {
        if (isCircleMonitorView) {
            circleMonitorView.setCurrent(current)
        }
    }

    fun getSoc(): Int {
        // A missing view makes the text null, whose string form does not parse, so this returns 0,
        // as it does for any non-numeric text.
        return textSimpleSocCircle?.text.toString().toIntOrNull() ?: 0
    }

    fun setSoc(soc: Int, isForce: Boolean = false) {

        val nowSoc: Int = if (isCircleMonitorView) circleMonitorView.getSoc() else getSoc()
        // A reading of 0 is skipped unless forced or the shown level is already within 0..20
        if (soc == 0 && (nowSoc < 0 || nowSoc >= 21) && !isForce) {
            return
        }

        if (isCircleMonitorView) {
            circleMonitorView.setSoc(soc)
            return
        }
        val oldSoc = textSimpleSocCircle?.text.toString().toIntOrNull() ?: 0
        // An unchanged number returns early unless forced, so size and color refresh only on a new
        // value or a forced call.
        if (oldSoc == soc && !isForce) {
            return
        }
        textSimpleSocCircle?.text = soc.toString()
        // Text size in sp scales with floatingSize. For 30 it is 30 - 30/2.7 - 1 ≈ 17.9, or 14 for
        // the three-digit 100. The frame style lowers these to 14 and about 12.3.
        var size: Double =
            ((bConfig.keepAlive.floatingSize) - (((bConfig.keepAlive.floatingSize)) / 2.7)) - 1.0
        if (soc == 100) {
            size =
                ((bConfig.keepAlive.floatingSize) - (((bConfig.keepAlive.floatingSize)) / 2.0)) - 1.0
        }

        if (bConfig.keepAlive.floatingStyleShowFrameKA) {
            size =
                ((bConfig.keepAlive.floatingSize) - (((bConfig.keepAlive.floatingSize)) / 2.0)) - 1.0
            if (soc == 100) {
                size =
                    ((bConfig.keepAlive.floatingSize) - (((bConfig.keepAlive.floatingSize)) / 1.8)) - 1.0
            }

        }
        textSimpleSocCircle?.setTextSize(size.toFloat())
        // Color follows BmsInfoMainConfig.soc rather than the soc argument, so the two can differ
        // when a caller passes another value.
        textSimpleSocCircle?.setTextColor(Color.parseColor(GetAlertColor(BmsInfoMainConfig.soc)))


        if (bConfig.keepAlive.floatingStyleShowFrameKA) {
            textSimpleSocCircle?.setBackgroundResource(BmsInfoMainConfig.socIcon)
            textSimpleSocCircle?.invalidate()

        }


        Log.d("FloatDebug", "soc = $soc" + "   size = $size")

    }

    fun postUIHeartbeat() {
        val now = System.currentTimeMillis()
        // At most one full pass runs per 2900 ms, and only for native windows. Calls in between,
        // or while native windows are off, only hide a shown window that is not working normally.
        if (loopUIHeartbeatTime.get() <= now - 2900L && bConfig.isNativeFloatingWindow) {
            if (BmsInfoMainConfig.isFloatingWindowWorkingNormally() && !EasyFloat.isShow(ID)) {
                show()
            }
            loopUIHeartbeatTime.set(now)
            loopUIHeartbeatCount++

            val socOld = BmsInfoMainConfig.soc.toString()

            // Empty text falls back to the stored value and so counts as in sync. A missing view
            // yields null, which differs and triggers setSoc.
            val socCurrent =
                textSimpleSocCircle?.text?.ifEmpty { socOld }
            if (socOld != socCurrent) {
                setSoc(BmsInfoMainConfig.soc)
            }
            return
        }
        if (!BmsInfoMainConfig.isFloatingWindowWorkingNormally() && EasyFloat.isShow(ID)) {
            hide()
        }
    }
}
