/*
 * Serializable playlist manifest holding schema and version numbers, optional metadata and its
 * list of items.
 */
package uk.co.belvobex.signage.core

import kotlinx.serialization.Serializable

/**
 * kotlinx decoding fails if schema, playlistId or version is missing; the other fields fall back
 * to defaults.
 */
@Serializable
data class Manifest(
    val schema: Int,
    val playlistId: String,
    val playlistName: String? = null,
    val version: Int,
    val publishedAt: String? = null,
    val items: List<ManifestItem> = emptyList(),
)
