package uk.co.belvobex.signage.core

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * Default display duration (ms) for images.
 */
const val DEFAULT_IMAGE_MS = 10_000L

/** The bundle manifest schema version this client supports. */
const val SUPPORTED_MANIFEST_SCHEMA = 1

/**
 * JSON configuration.
 * [JsonNamingStrategy.SnakeCase] maps camelCase Kotlin properties to snake_case
 * JSON keys. `ignoreUnknownKeys` keeps forward-compatibility with new backend fields.
 */
@OptIn(ExperimentalSerializationApi::class)
val signageJson: Json = Json {
    ignoreUnknownKeys = true
    // Null properties are left out when encoding.
    explicitNulls = false
    // A null for a non-null defaulted field, or an unknown enum value, takes the default instead
    // of failing.
    coerceInputValues = true
    encodeDefaults = true
    namingStrategy = JsonNamingStrategy.SnakeCase
}
