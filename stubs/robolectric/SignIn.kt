/*
 * Stand-in for the device's credential service (android.credentials.CredentialManager, which
 * androidx.credentials calls on API 34+ and which answers nothing under Robolectric), as a shadow for
 * the tests and the start: a request with a Sign in with Google option gets a Google ID token
 * credential for the stand-in account, its token "standin-token-<email>" as the server stand-in
 * accepts at /api/auth/google; with no account it answers that there is no credential.
 */
package app.sound.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class SignIn {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        val (email, name) = account?.takeIf {
            request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        } ?: return@execute callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account"))
        val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken("standin-token-$email").setDisplayName(name).build()
        callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
    }

    companion object {
        /** The device's Google account, email to display name; null when it has none. */
        var account: Pair<String, String>? = "listener@standin.test" to "Stand-in Listener"
    }
}
