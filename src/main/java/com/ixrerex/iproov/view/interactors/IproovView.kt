/*
 * What the presenter needs of its screen: the credentials to scan with, and one call per scan
 * event so the screen can show progress, retry, rotation or an error.
 */
package com.ixrerex.iproov.view.interactors

import android.text.Spanned
import com.ixrerex.sdk.models.CredentialsModel

interface IproovView {
    val credentialsModel: CredentialsModel
    fun showUserConsent(userConsent: Spanned)
    fun onConnecting()
    fun onConnected()
    fun onProgress(progress: Int, message: String)
    fun onSuccess()
    fun onShowRetry(reason: String?, message: String?)
    fun onUserCancelled()
    fun displayRotated()
    fun onError(throwable: Throwable)
}
