/*
 * Shrinks the button to 92% over 100 ms when it is pressed and returns it to full size on release.
 * It animates only when the pressed state actually changes, then passes the state on.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button that shrinks a little while pressed. */
open class HiveAnimationButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    override fun setPressed(pressed: Boolean) {
        if (pressed != isPressed) {
            val scale = if (pressed) 0.92f else 1f
            animate().scaleX(scale).scaleY(scale).setDuration(100).start()
        }
        super.setPressed(pressed)
    }
}
