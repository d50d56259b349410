package com.ixrerex.sdk.models

/**
 * userConsent is HTML, null where no consent is needed.
 */
data class CredentialsModel(val token: String, val userConsent: String?)
