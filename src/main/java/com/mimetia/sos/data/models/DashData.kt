/*
 * Models the dashboard payload that Gson builds from JSON, with SerializedName binding snake_case
 * keys to these camelCase properties. Because every parameter has a default, Kotlin emits a
 * no-argument constructor, so keys absent from the JSON keep the defaults shown here.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class DashData(
    val greet: String = "",
    val name: String = "",
    val role: String = "",
    @SerializedName("date_label") val dateLabel: String = "",
    val time: String = "",
    val center: String = "",
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("can_write") val canWrite: Boolean = true,
    val scope: String = "mine",
    @SerializedName("app_version") val appVersion: String? = null,
    val kpi: DashKpi = DashKpi(),
    val days: List<DashDay> = emptyList(),
    @SerializedName("days_total") val daysTotal: Int = 0,
    @SerializedName("days_avg") val daysAvg: Double = 0.0,
    val mix: List<DashMix> = emptyList(),
    @SerializedName("mix_total") val mixTotal: Int = 0,
    val amb: DashAmb = DashAmb(),
    val dest: List<DashDest> = emptyList(),
    val fleet: List<DashFleet> = emptyList(),
    @SerializedName("fleet_online") val fleetOnline: Int = 0,
    @SerializedName("fleet_checked") val fleetChecked: Int = 0,
    val alerts: List<DashAlert> = emptyList(),
    val recent: List<DashCase> = emptyList(),
    @SerializedName("my_vehicle") val myVehicle: DashMyVehicle? = null,
    val security: DashSecurity? = null,
)
