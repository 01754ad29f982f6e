package com.mimetia.sos.ui.screens

import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/**
 * The editor dialog's type-picker callback: stores the newly selected type code
 * in the shared `type` holder (so the save path reads it) and redraws the type
 * grid in place.
 *
 * @param type the editor dialog's selected-type holder (assigned on selection).
 * @param typeBox the dialog's type grid container, redrawn in place.
 * @param fragment the fragment that draws the grid.
 */
internal class OpenEditorRenderType(
    private val type: Ref.ObjectRef<String>,
    private val typeBox: LinearLayout,
    private val fragment: VehiclesFragment,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // This is set before the redraw because openEditorRenderType receives this same holder and
        // must see the new code.
        type.element = it
        VehiclesFragment.openEditorRenderType(typeBox, fragment, type)
    }
}
