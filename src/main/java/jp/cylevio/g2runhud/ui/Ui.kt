/*
 * Small view factories shared by the screens, which build their views in code. The colours come
 * from Palette, and sizes are given in dp and converted with dp().
 */
package jp.cylevio.g2runhud.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** 画面共通の色。 */
class Palette(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * Fixed colours. Every factory below builds its own Palette, and context is not used.
     */
    val background = Color.rgb(242, 242, 247)
    val card = Color.WHITE
    val text = Color.BLACK
    val secondary = Color.rgb(99, 99, 102)
    val divider = Color.rgb(216, 216, 220)
    val accent = Color.rgb(0, 122, 255)
    val green = Color.rgb(36, 138, 61)
    val red = Color.rgb(215, 0, 21)
    val orange = Color.rgb(201, 52, 0)
}

/** ボタンの見た目。FILLED は塗り、BORDERED は枠線のみ。 */
enum class ButtonStyle { FILLED, BORDERED }

/**
 * Scales by the display density and truncates. For example, 16 dp at density 2.625 gives 42 px,
 * and 1 dp at density 0.75 gives 0.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun matchWidth() =
    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

/** 残りの幅を占める（幅 0・重み 1）。 */
fun weighted() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

/**
 * The radius is in pixels, so callers pass it through dp().
 */
fun rounded(color: Int, radius: Int) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius.toFloat()
}

/**
 * Orientation is set before block runs, so the children that block adds are stacked vertically.
 */
fun Context.vertical(block: LinearLayout.() -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    block()
}

fun Context.horizontal(block: LinearLayout.() -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    block()
}

/** 白い角丸のカード。 */
fun Context.card(block: LinearLayout.() -> Unit) = vertical {
    background = rounded(Palette(context).card, dp(12))
    block()
}

/**
 * textSize is set in sp. The default colour comes from a new Palette on each call.
 */
fun Context.label(text: String, size: Float, color: Int = Palette(this).text, bold: Boolean = false) =
    TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

/**
 * Padded so the header lines up with the 16 dp inset inside the cards.
 */
fun Context.sectionHeader(text: String) = label(text, 13f, Palette(this).secondary, bold = true).apply {
    setPadding(dp(16), dp(20), dp(16), dp(6))
}

fun Context.sectionFooter(text: String): TextView = label(text, 12f, Palette(this).secondary).apply {
    setPadding(dp(16), dp(6), dp(16), 0)
}

/**
 * 1 px tall and full width, independent of density.
 */
fun Context.dividerLine() = View(this).apply {
    setBackgroundColor(Palette(context).divider)
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
}

fun Context.button(text: String, style: ButtonStyle = ButtonStyle.FILLED, onClick: () -> Unit) =
    Button(this).apply {
        val p = Palette(context)
        this.text = text
        // Turning off all caps keeps the label exactly as given.
        isAllCaps = false
        if (style == ButtonStyle.FILLED) {
            setTextColor(Color.WHITE)
            background = rounded(p.accent, dp(10))
        } else {
            setTextColor(p.accent)
            // BORDERED uses the card colour as fill and a 1 dp accent stroke.
            background = rounded(p.card, dp(10)).apply { setStroke(dp(1), p.accent) }
        }
        setOnClickListener { onClick() }
    }

/** 中央に題名、右に任意の操作（文字と処理の組）を置く上部バー。 */
fun Context.topBar(title: String, trailing: Pair<String, () -> Unit>? = null) = horizontal {
    val p = Palette(context)
    setBackgroundColor(p.card)
    setPadding(dp(16), dp(12), dp(16), dp(12))
    // The weighted title takes all the free width, which pushes the trailing label to the right
    // edge.
    addView(label(title, 18f, bold = true), weighted())
    // With no trailing pair, the bar holds only the title.
    trailing?.let { (text, action) ->
        addView(label(text, 17f, p.accent).apply { setOnClickListener { action() } })
    }
}

/** システムバーと重ならないよう、その高さを余白として付ける。 */
fun applySystemBarInsets(view: View) {
    // Each inset dispatch replaces the view's padding with the system bar sizes. The insets are
    // returned unconsumed, so children still receive them.
    view.setBackgroundColor(Palette(view.context).background)
    view.setOnApplyWindowInsetsListener { v, insets ->
        @Suppress("DEPRECATION")
        v.setPadding(
            insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom,
        )
        insets
    }
}
