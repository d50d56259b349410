/*
 * An exception carrying an optional numeric code, such as a scan error's.
 */
package com.ixrerex.sdk.exception

class IxrerexError(message: String?, val errorCode: Int?) : Exception(message)
