/*
 * Lets a fragment read its credentials from its host and hand the host its result.
 */
package com.ixrerex.sdk.view.fragment

import com.ixrerex.sdk.models.CredentialsModel

interface IBaseFragmentCallback<T> {
    fun getCredentials(): CredentialsModel
    fun onResult(result: T)
}
