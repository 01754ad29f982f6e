package com.mimetia.sos.ui.screens

import kotlinx.coroutines.delay

// Debounces search input before reloading the list.
internal suspend fun ExpensesFragment.reloadAfterDelay() {
    // delay is cancellable, so cancelling during the wait skips the load.
    delay(450)
    this.load()
}
