/*
 * One page of patients, with the total count and a page count that defaults to 1.
 */
package com.mimetia.sos.data.models

data class PatientsResponse(
    val patients: List<Patient>,
    val total: Int = 0,
    val pages: Int = 1
)
