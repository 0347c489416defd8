/*
 * Switches a Material chip between three display states for the selected company: a default state
 * that can be tapped and shows a close icon, a fixed single-company state, and a loading state.
 * Each setter writes the text, clickability, close icon and accessibility description together, so
 * the four stay consistent whichever state was shown before.
 */
package br.com.zenronor.sarandroid.uicomponents

import android.content.Context
import android.util.AttributeSet

import br.com.zenronor.sarandroid.R

import com.google.android.material.chip.Chip

class CompanyChipSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    // Default chip style attribute
    defStyleAttr: Int = R.attr.chipStyle
) : Chip(context, attrs, defStyleAttr) {

    fun setDefault(nome: String) {
        text = nome
        isClickable = true
        isCloseIconVisible = true
        contentDescription = context.getString(R.string.chip_empresa_content_desc_default, nome)
    }

    fun setSingleCompany(nome: String) {
        text = nome
        isClickable = false
        isCloseIconVisible = false
        contentDescription = context.getString(R.string.chip_empresa_content_desc_single, nome)
    }

    fun setLoading() {
        text = context.getString(R.string.chip_empresa_carregando)
        isClickable = false
        isCloseIconVisible = false
        contentDescription = context.getString(R.string.chip_empresa_carregando)
    }
}
