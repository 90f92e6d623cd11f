package com.renvato.angu.cloud

/** Outcome of a sync. */
enum class SyncOutcome { UPLOADED, UP_TO_DATE, REMOTE_NEWER, NOT_SIGNED_IN, NOT_CONFIGURED }
