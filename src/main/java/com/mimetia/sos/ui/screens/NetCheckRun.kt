/*
 * Probes the server three times, takes the median round-trip time of the probes that succeeded,
 * and colours the server and latency views and the summary text by that median.
 */
package com.mimetia.sos.ui.screens

import android.widget.TextView
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.Tr

internal suspend fun runNetCheck(vSrv: TextView, fragment: DashboardFragment, vMs: TextView, ov: TextView) {
    val samples = mutableListOf<Long>()
    var ok = false
    repeat(3) {
        val t0 = System.currentTimeMillis()
        try { ApiClient.get().getLockdownStatus(); ok = true; samples.add(System.currentTimeMillis() - t0) }
        catch (e: Exception) {}
    }
    if (ok) {
        // Median by index: sorted [40, 90, 300] gives 90; with two samples, index 1 picks the
        // slower.
        val ping = samples.sorted()[samples.size / 2]
        vSrv.text = Tr.t("يستجيب"); vSrv.setTextColor(fragment.ui.ok)
        vMs.text = "$ping ms"
        // Below 150 ms is ok, below 600 ms is warn, and anything else is bad.
        vMs.setTextColor(if (ping < 150) fragment.ui.ok else if (ping < 600) fragment.ui.warn else fragment.ui.bad)
        ov.text = Tr.t(if (ping < 150) "✅ الاتصال ممتاز" else if (ping < 600) "✅ الاتصال جيد" else "⚠️ الاتصال بطيء")
    } else {
        vSrv.text = Tr.t("لا يستجيب"); vSrv.setTextColor(fragment.ui.bad)
        vMs.text = "—"
        ov.text = Tr.t("⛔ لا يوجد اتصال بالسيرفر")
    }
}
