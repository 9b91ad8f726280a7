/*
 * Request body for an OAuth authorization-code exchange with a PKCE code_verifier, serialized by
 * Gson using snake_case keys.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * The grant type and redirect URI default to fixed values and are private, but Gson still
 * serializes them through reflection.
 */
data class AuthorizeBody(

    @SerializedName("client_id")
    val clientId: String,

    @SerializedName("grant_type")
    private val grantType: String = "authorization_code",

    @SerializedName("redirect_uri")
    private val redirectUri: String = "sdkapp://authorize",

    val code: String,

    @SerializedName("code_verifier")
    val codeVerifier: String

)
