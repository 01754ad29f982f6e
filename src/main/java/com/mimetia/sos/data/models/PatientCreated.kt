package com.mimetia.sos.data.models

/**
 * The data part of the create-patient reply: the new patient's server id.
 */
data class PatientCreated(val id: Int = 0)
