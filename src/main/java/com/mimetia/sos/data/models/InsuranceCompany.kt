/*
 * Holds an insurance company's id and name, defaulting to 0 and empty.
 */
package com.mimetia.sos.data.models

data class InsuranceCompany(val id: Int = 0, val name: String = "")
