/*
 * Hosts the face-scan help step as a screen that is started with an intent carrying a token and
 * optional consent HTML, and that hands a result back to whoever started it. The activity is also
 * the fragment's callback: getCredentials builds the credentials from the extras, and onResult
 * ends the step. A null result gives RESULT_OK; any other gives RESULT_CANCELED with the error's
 * code; either way the activity then finishes.
 */
package com.ixrerex.iproov

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixrerex.iproov.presentation.IproovPresenter
import com.ixrerex.iproov.view.fragment.IproovFragment
import com.ixrerex.sdk.exception.IxrerexError
import com.ixrerex.sdk.models.CredentialsModel
import com.ixrerex.sdk.view.fragment.IBaseFragmentCallback

class IproovActivity : AppCompatActivity(), IBaseFragmentCallback<IxrerexError?> {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first start: after recreation the fragment manager restores the HelpFragment
        // it had, and adding another would stack two.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, HelpFragment()).commit()
        }
    }

    override fun getCredentials() =
        CredentialsModel(intent.getStringExtra(EXTRA_TOKEN).orEmpty(), intent.getStringExtra(EXTRA_USER_CONSENT))

    override fun onResult(result: IxrerexError?) {
        if (result == null) setResult(RESULT_OK)
        else setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR_CODE, result.errorCode))
        finish()
    }

    internal class HelpFragment : IproovFragment<IproovPresenter, IproovActivity>() {
        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Built here because the presenter needs the callback; callback!! throws if none is
            // set once super.onAttach returns.
            presenter = IproovPresenter(this, callback!!)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            presenter?.onViewCreated()
        }

        override fun showRetryScreen(reason: String, message: String) {
            requireView().findViewById<TextView>(R.id.tv_description).text = message
        }
    }

    companion object {
        const val EXTRA_TOKEN = "token"
        const val EXTRA_USER_CONSENT = "userConsent"
        const val EXTRA_ERROR_CODE = "errorCode"
    }
}
