/*
 * A FrameLayout whose background and children are clipped to a rounded rectangle. Every
 * constructor calls init, which picks the corner radius and sets the layer type. It then installs
 * a GradientDrawable with that radius as the background and turns on outline clipping.
 * cornerRadius is protected, so subclasses can read the resolved value.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import com.galvivo.base.R

open class PromotionCustomViewRoundedCorner : FrameLayout {

    /**
     * This default is in dp and is converted to pixels before use.
     */
    private val CORNER_RADIUS = 15f
    protected var cornerRadius = 0f

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {

        // 1. RadiusBorder 계산
        val metrics = context.resources.displayMetrics
        // For example, at a display density of 2.0 the 15 dp default becomes 30 px. That value is
        // kept if the layout gives no round attribute.
        cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, metrics)

        // 2. Extract Custom Value
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.PromotionViewRoundedCorner, 0, 0
        )

        try {
            // Retrieve Value
            cornerRadius = a.getDimension(R.styleable.PromotionViewRoundedCorner_round, cornerRadius)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The TypedArray is recycled in finally, so it is released even when reading fails.
            a.recycle()
        }

        // 3. Software layer up to API 22, hardware layer above
        // LOLLIPOP_MR1 is API 22.
        val layerType = if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            View.LAYER_TYPE_SOFTWARE
        } else {
            View.LAYER_TYPE_HARDWARE
        }
        // API 22 and below gets a software layer; later versions get a hardware layer.
        setLayerType(layerType, null)
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = cornerRadius
        background = gradientDrawable
        // The children are clipped to the outline taken from the rounded background, so it must be
        // set first.
        this.clipToOutline = true
    }

    /**
     * The override only delegates to the parent and adds no drawing.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
