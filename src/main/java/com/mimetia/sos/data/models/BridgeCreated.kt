/*
 * Wraps one integer id, the only property without a default.
 */
package com.mimetia.sos.data.models

data class BridgeCreated(
    val id: Int
)
