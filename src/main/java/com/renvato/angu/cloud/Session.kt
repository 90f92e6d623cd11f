package com.renvato.angu.cloud

/** An authenticated session. [expiresAtEpochSec] is Auth's absolute access-token expiry. */
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSec: Long,
    val userId: String,
    val email: String,
)
