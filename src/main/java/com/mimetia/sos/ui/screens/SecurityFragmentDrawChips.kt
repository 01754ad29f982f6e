package com.mimetia.sos.ui.screens

import android.widget.LinearLayout

// اختيار مرشّح الأحداث: إعادة رسم الشرائح والأحداث من البداية
internal fun SecurityFragment.drawChips(k: String, chips: LinearLayout) {
    filter = k
    // A new filter resets paging so the list restarts at 25 events.
    shown = 25
    eventsDrawChips(chips)
    drawEvents()
}
