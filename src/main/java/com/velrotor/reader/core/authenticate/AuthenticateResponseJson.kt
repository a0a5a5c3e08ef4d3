/*
 * Describes the authentication response body for Moshi, whose generated adapters map each JSON
 * key, some in snake_case, to a property. Every field is nullable, so a body that lacks any of
 * these keys still parses. AuthenticateManager reads key on success and error and message on
 * failure. user_data is kept as an untyped map alongside the typed access_type class.
 */
package com.velrotor.reader.core.authenticate

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthenticateResponseJson(
    @Json(name = "error") val error: String?,
    @Json(name = "message") val message: String?,
    @Json(name = "reason") val reason: String?,
    @Json(name = "urls") val urls: AuthenticateResponseUrlJson?,
    @Json(name = "key") val key: String?,
    @Json(name = "user_data") val userDataJson: Map<String, Any>?
) {
    @JsonClass(generateAdapter = true)
    data class AuthenticateResponseUrlJson(
        @Json(name = "teaser") val teaser: String?,
        @Json(name = "backdrop") val backdrop: String?,
        @Json(name = "vector") val vector: String?,
        @Json(name = "backdrop_1024webp") val backdropWebpSmall: String?,
        @Json(name = "backdrop_2048webp") val backdropWebpLarge: String?,
        @Json(name = "backdrop_1536jpg") val backdropJpgLarge: String?,
        @Json(name = "archive") val archive: String?
    )

    @JsonClass(generateAdapter = true)
    data class AuthenticateResponseUserDataJson(
        @Json(name = "access_type") val accessType: String?
    )
}
