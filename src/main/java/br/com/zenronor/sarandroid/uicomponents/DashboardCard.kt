/*
 * Compound card view that inflates its own layout of label, value and caption text views and keeps
 * the card's accessibility description in step with the label and value. Label and value are
 * cached in fields so either setter can rebuild the combined description, while the caption can be
 * shown or hidden but is never read out.
 */
package br.com.zenronor.sarandroid.uicomponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import br.com.zenronor.sarandroid.R

import com.google.android.material.card.MaterialCardView

class DashboardCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    // Default card style attribute
    defStyleAttr: Int = R.attr.materialCardViewStyle
) : MaterialCardView(context, attrs, defStyleAttr) {

    private val tvLabel: TextView
    private val tvValue: TextView
    private val tvCaption: TextView

    private var currentLabel: String = ""
    private var currentValue: String = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.view_dashboard_card, this, true)
        tvLabel = findViewById(R.id.tv_label)
        tvValue = findViewById(R.id.tv_value)
        tvCaption = findViewById(R.id.tv_caption)
        // The caption is kept out of accessibility so screen readers hear only the label-and-value
        // description.
        tvCaption.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setLabel(label: String) {
        currentLabel = label
        tvLabel.text = label
        updateContentDescription()
    }

    fun setValue(value: String) {
        currentValue = value
        tvValue.text = value
        updateContentDescription()
    }

    fun setCaption(caption: String?) {
        // Null hides the caption entirely, while an empty string keeps it visible with no text.
        if (caption != null) {
            tvCaption.visibility = View.VISIBLE
            tvCaption.text = caption
        } else {
            tvCaption.visibility = View.GONE
        }
    }

    private fun updateContentDescription() {
        // Before the other setter is called its part is empty, so setting only the value yields ":
        // value".
        contentDescription = "$currentLabel: $currentValue"
    }
}
