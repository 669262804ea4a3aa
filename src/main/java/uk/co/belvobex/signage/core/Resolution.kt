/*
 * Holds a width and height pair that kotlinx.serialization can encode and decode.
 */
package uk.co.belvobex.signage.core

import kotlinx.serialization.Serializable

@Serializable
data class Resolution(val width: Int, val height: Int)
