/*
 * Drives a floating battery ball that shows a state-of-charge number, an optional current reading
 * and a ring around the number. The wrapped view's children are looked up by id on every access,
 * and settings are read from bConfig and BmsInfoMainConfig on each call. Only the last alpha is
 * kept locally. update() is the main path: it syncs the current display, redraws the ring, resizes
 * the children for the size tier from bConfig.keepAlive.floatingSize, then forces setSoc. init()
 * runs that path once per instance, after applying the configured alpha.
 */
package com.cytador.kkbms.assistant.ui.EasyFloat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.azhon.appupdate.util.DensityUtil
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.round

import java.util.concurrent.atomic.AtomicBoolean

class CircleMonitorView(viewIn: View?, private val context: Context) {


    /**
     * Can be null or replaced; every getter reads it, so a null view turns every update below into
     * a no-op.
     */
    var view: View? = viewIn;

    /**
     * Each getter calls findViewById on every call; a null view or a missing id gives null, and
     * the ?. calls then skip that child.
     */
    private fun getCurrentPartFrame(): FrameLayout? = view?.findViewById(R.id.CurrentPart)
    private fun getTextCurrentPartView(): TextView? = view?.findViewById(R.id.textCurrentPartView)
    private fun getTextCurrentTemp(): TextView? = view?.findViewById(R.id.textCurrentTemp)
    private fun getCircleProgressView(): FrameLayout? = view?.findViewById(R.id.circleProgress)
    private fun getCircleProgressViewBackground(): View? = view?.findViewById(R.id.circleProgressViewBackground)
    private fun getTextPercentHoverballSoc(): TextView? = view?.findViewById(R.id.textPercentHoverballSoc)

    private val isInitOK = AtomicBoolean(false)

    fun init() {
        // getAndSet lets only the first init() call per instance proceed, even across threads;
        // later calls return without updating.
        if(isInitOK.getAndSet(true)){ return }

        // viewAlpha starts at 1.0f, so alpha is pushed to the children only when the configured
        // value differs from that.
        if(bConfig.keepAlive.floatingAlpha != this.viewAlpha) this.setAlpha(bConfig.keepAlive.floatingAlpha)

        update();
    }

    private fun getSizeTier(): Int {
        val floatingSize = bConfig.keepAlive.floatingSize
        // Branches are tested in order, so 80 falls in tier 3; 50, a negative value or anything
        // above 100 gives tier 1.
        return when (floatingSize) {
            in 80..100 -> 3
            in 65..80 -> 2
            in 0..40 -> 0
            else -> 1
        }
    }

    /**
     * Tiers map as 0 mini, 1 normal, 2 big, 3 max; setSoc and setCurrent size their text through
     * these checks.
     */
    private fun isMini(): Boolean { return getSizeTier() == 0 }
    private fun isNormal(): Boolean { return getSizeTier() == 1 }
    private fun isBig(): Boolean { return getSizeTier() == 2 }
    private fun isMax(): Boolean { return getSizeTier() == 3 }
    private fun isShowFrame(): Boolean { return bConfig.keepAlive.floatingStyleShowFrameKA }

    /**
     * toInt truncates, so 10dp at density 2.75 gives 27px, not 28.
     */
    private fun Context.dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Keeps the fraction, because the text sizes below are set in px as floats.
     */
    private fun Context.spToPx(sp: Int): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp.toFloat(),
            resources.displayMetrics
        )
    }

    /**
     * The two text views change only when their layout params are MarginLayoutParams; otherwise
     * their size, margins and, for the temp view, text size stay as they were. Reassigning
     * layoutParams makes each view request a new layout.
     */
    fun applyFloatingDimensions(dim: FloatingDimensions) {
        // TextView Part
        getTextCurrentPartView()?.let { textView ->
            (textView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.width = context.dpToPx(dim.partViewWidthDp)
                params.height = context.dpToPx(dim.partViewHeightDp)
                params.marginStart = context.dpToPx(dim.partViewMarginStartDp)
                params.topMargin = context.dpToPx(dim.partViewMarginTopDp)
                textView.layoutParams = params
            }
        }

        // TextView Temp
        getTextCurrentTemp()?.let { textView ->
            (textView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.marginStart = context.dpToPx(dim.currentTempMarginStartDp)
                params.topMargin = context.dpToPx(dim.currentTempMarginTopDp)
                textView.layoutParams = params
                textView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, // 明确使用像素单位
                    context.spToPx(dim.currentTempTextSizeSp) // 转换为像素
                )
            }
        }

        // Circles
        getCircleProgressView()?.let {
            it.layoutParams = it.layoutParams.apply {
                width = context.dpToPx(dim.circleWidthDp)
                height = context.dpToPx(dim.circleHeightDp)
            }
        }

        // The background gets the same box as the progress circle, plus equal padding on all four
        // sides.
        listOf(
            getCircleProgressViewBackground()
        ).forEach { view ->
            view?.let {
                it.layoutParams = it.layoutParams.apply {
                    width = context.dpToPx(dim.circleWidthDp)
                    height = context.dpToPx(dim.circleHeightDp)
                }
                it.setPadding(
                    context.dpToPx(dim.circleInnerMarginDp),
                    context.dpToPx(dim.circleInnerMarginDp),
                    context.dpToPx(dim.circleInnerMarginDp),
                    context.dpToPx(dim.circleInnerMarginDp)
                )
            }
        }

        // Percent
        getTextPercentHoverballSoc()?.let {
            it.layoutParams = it.layoutParams.apply {
                width = context.dpToPx(dim.percentWidthDp)
                height = context.dpToPx(dim.percentHeightDp)
            }
            // This px size lasts only until setSoc sets its own sp table, which update() does
            // right after this call.
            it.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, // 明确使用像素单位
                context.spToPx(dim.percentTextSizeSp) // 转换为像素
            )
        }
    }

    /**
     * Last alpha applied; setAlpha compares against it to skip repeat work.
     */
    private var viewAlpha = 1.0f

    fun setAlpha(alpha: Float){
        // Exact float comparison: only a changed value is reapplied to all six children.
        if(viewAlpha != alpha ){
            viewAlpha = alpha

            getCircleProgressView()?.let { it.alpha = alpha }

            getTextPercentHoverballSoc()?.let { it.alpha = alpha }

            getCurrentPartFrame() ?. let { it.alpha = alpha }
            getTextCurrentPartView()?.let { it.alpha = alpha }
            getTextCurrentTemp()?.let { it.alpha = alpha }

            getCircleProgressViewBackground()?.let { it.alpha = alpha }
        }
    }

    fun getSoc(): Int {
        // Reads back what setSoc displayed; a missing view or non-numeric text gives 0.
        return getTextPercentHoverballSoc()?.text.toString().toIntOrNull() ?: 0
    }

    fun hideCurrent(){
        // Only the frame is checked. If it is already GONE, the two text views are taken as hidden
        // too. If the frame view is missing, the check fails and the texts are still hidden.
        if(getCurrentPartFrame()?.visibility == View.GONE){
            return
        }
        getCurrentPartFrame()?.visibility = View.GONE
        getTextCurrentPartView()?.visibility = View.GONE
        getTextCurrentTemp()?.visibility = View.GONE
    }

    fun showCurrent(){
        // With the setting off, showing turns into hiding, so callers can call this without
        // checking the config.
        if(!isShowCurrent()) {
            hideCurrent()

            return
        }

        getCurrentPartFrame()?.visibility = View.VISIBLE
        getTextCurrentPartView()?.visibility = View.VISIBLE
        getTextCurrentTemp()?.visibility = View.VISIBLE
    }

    private fun isShowCurrent(): Boolean {
        if(!bConfig.keepAlive.floatingisShowCurrentKA) return false

        return true
    }

    private fun getCircleId(): Int {
        // Used as a drawable resource id for the ring when the frame style is on.
        return BmsInfoMainConfig.socIcon
    }

    private fun getBorderWidth(): Int {
        // Stroke width in dp for the plain oval drawn when the frame style is off.
        return BmsInfoMainConfig.floatWinStrings.borderWidth.value
    }

    fun updateFrame(){
        if(isShowFrame()) {
            // The old background is cleared before the resource is set, so no earlier drawable
            // stays attached.
            getCircleProgressViewBackground()?.background = null
            getCircleProgressViewBackground()?.setBackgroundResource(getCircleId())
            getCircleProgressViewBackground()?.invalidate()
        }else{
            getCircleProgressViewBackground()?.background = null
            val gd = GradientDrawable()
            gd.setShape(GradientDrawable.OVAL)
            gd.setColor(Color.parseColor("#FFFFFF"))
            // Stroke color comes from GetAlertColor of the global BmsInfoMainConfig.soc, not of
            // the number shown in the text view.
            gd.setStroke(DensityUtil.dip2px(context, getBorderWidth().toFloat()).toInt(), Color.parseColor(GetAlertColor(BmsInfoMainConfig.soc) ));

            getCircleProgressViewBackground()?.background = gd

            getCircleProgressViewBackground()?.invalidate()
        }

        val floatingSize = bConfig.keepAlive.floatingSize
    }

    fun setSoc(soc: Int, isForce:Boolean = false){
        // Skips when the shown number already equals soc, unless forced. Empty or missing text
        // reads as 0, so setSoc(0) on a fresh view changes nothing unless isForce is true.
        if((getTextPercentHoverballSoc()?.text.toString().toIntOrNull() ?: 0) == (soc) && !isForce){
            return
        }

        val strColor = GetAlertColor(soc)
        val color = Color.parseColor(strColor)

        getTextPercentHoverballSoc()?.text = soc.toString()
        getTextPercentHoverballSoc()?.setTextColor(color)


        // The textSize setter uses sp. One digit gets the largest size, 100..1000 the smallest,
        // everything else the middle size, including 10..99, negatives and values above 1000. For
        // example, in the normal tier 85 gives 26sp and 100 gives 22sp. At most one of the four
        // tier blocks matches.
        if(isNormal()){
            if(soc in 0..9){
                getTextPercentHoverballSoc()?.textSize = 29f;
            }else if(soc in  100..1000){
                getTextPercentHoverballSoc()?.textSize = 22f;
            }else {
                getTextPercentHoverballSoc()?.textSize = 26f;
            }
        }

        if(isMax()){
            if(soc in 0..9){
                getTextPercentHoverballSoc()?.textSize = 50f;
            }else if(soc in  100..1000){
                getTextPercentHoverballSoc()?.textSize = 26f;
            }else {
                getTextPercentHoverballSoc()?.textSize = 39f;
            }
        }

        if(isBig()){
            if(soc in 0..9){
                getTextPercentHoverballSoc()?.textSize = 38f;
            }else if(soc in  100..1000){
                getTextPercentHoverballSoc()?.textSize = 25f;
            }else {
                getTextPercentHoverballSoc()?.textSize = 33f;
            }
        }

        if(isMini()){
            if(soc in 0..9){
                getTextPercentHoverballSoc()?.textSize = 23f;
            }else if(soc in  100..1000){
                getTextPercentHoverballSoc()?.textSize = 13f;
            }else {
                getTextPercentHoverballSoc()?.textSize = 18f;
            }
        }



        // Redraws the ring, so its stroke color is refreshed after each real change.
        updateFrame()

        view?.invalidate()
    }

    fun setCurrent(current: Float){
        if(!isShowCurrent()) {
            hideCurrent()

            return
        }

        // The text is built in stages: round to two decimals, then cut to three integer digits
        // when there are three (123.45 becomes "123", -150.5 becomes "-150"). A fraction ending in
        // 0 is then dropped ("3.0" becomes "3", "2.5" stays), and zero-looking forms become "0_0".
        var tempCurrent2 = round(current.toDouble(), 2).toString()
        // 整數部分三位以上時去掉小數部分
        tempCurrent2 = tempCurrent2.replace(Regex("""^(-?\d{3})(\d+)?[.].+$"""), "$1")

        // 小數部分以0結尾時整段去掉
        tempCurrent2 = tempCurrent2.replace(Regex("""[.](\d+)?0+$"""), "")

        // 零值顯示為 0_0
        tempCurrent2 = tempCurrent2.replace(Regex("""^(-0[.]0|0[.]0|-?0+[.]0+|0[.]|[.]+)$"""), "0_0")
        tempCurrent2 += " A"

        // -0.05 ~ 0.05 視為0
        if(current >= -0.05 && current <= 0.05 ){
            // The band is inclusive, so 0.04 or -0.05 shows "0_0 A" whatever the regex chain
            // produced.
            tempCurrent2 = "0_0 A"
        }

        // Normal tier only: text of six or more characters moves to 50dp, shorter text to 55dp.
        // For example, "-12.5 A" (7 characters) gets 50dp and "3.2 A" (5) gets 55dp. In update()
        // this runs before applyFloatingDimensions, which then resets the margin until the next
        // setCurrent.
        if(isNormal()){
            (getTextCurrentTemp()?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                if (tempCurrent2.length >= 6) {
                    params.marginStart = DensityUtil.dip2px(context, 50f).toInt()
                    getTextCurrentTemp()?.layoutParams = params
                }else{
                    params.marginStart = DensityUtil.dip2px(context, 55f).toInt()
                    getTextCurrentTemp()?.layoutParams = params
                }
            }
        }

        if(isMax() || isMini()){// 兩位整數時去掉負號和單位
            // The match is not anchored. It needs exactly two integer and two decimal digits
            // before " A": "-12.34 A" becomes "12.34", while "5.25 A" and "12.5 A" stay unchanged.
            tempCurrent2 = tempCurrent2.replace(Regex("""-?(\d\d[.]\d\d) A"""), "$1")
        }

        getTextCurrentTemp()?.text = tempCurrent2
        getTextCurrentTemp()?.invalidate()

    }

    fun update(){
        when(isShowCurrent()){
            true -> showCurrent()
            false -> hideCurrent()
        }

        if(isShowCurrent()) showCurrent() else hideCurrent()

        // Runs before the dimensions are applied, so its normal-tier margin is overwritten by
        // applyFloatingDimensions in this pass.
        setCurrent(BmsInfoMainConfig.current)

        updateFrame()

        val floatingSize = bConfig.keepAlive.floatingSize
        // These ranges must stay the same as getSizeTier, because setSoc and setCurrent pick
        // sizes through the isMini/isNormal/isBig/isMax checks.
        when(floatingSize) {
            in 80..100 -> { applyFloatingDimensions(FloatingDimensions.maxData()) }
            in 65..80 -> { applyFloatingDimensions(FloatingDimensions.bigData()) }
            in 0..40 -> { applyFloatingDimensions(FloatingDimensions.miniData()) }
            else -> { applyFloatingDimensions(FloatingDimensions.normalData()) }
        }

        // Forcing refreshes text, color, size and ring even when the number is unchanged. Its sp
        // sizes also replace the percent text size that applyFloatingDimensions just set.
        setSoc(BmsInfoMainConfig.soc, true) // 強制更新 soc
    }
}
