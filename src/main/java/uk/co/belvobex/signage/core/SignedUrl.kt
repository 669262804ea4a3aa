/*
 * Holds a URL with an optional expiry kept as text.
 */
package uk.co.belvobex.signage.core

import kotlinx.serialization.Serializable

/**
 * expiresAt defaults to null, so decoded input may omit it.
 */
@Serializable
data class SignedUrl(val url: String, val expiresAt: String? = null)
