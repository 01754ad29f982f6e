package com.mimetia.sos.ui.screens

import android.location.Location

/** One-shot fix for the SOS payload; null when location unavailable. */
internal suspend fun sosFix(hasLoc: Boolean, fragment: DashboardFragment): Location? =
    if (!hasLoc) null else fragment.getFix()
