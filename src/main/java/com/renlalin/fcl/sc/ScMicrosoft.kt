/*
 * Runs a Microsoft sign-in using the authorization code flow with PKCE: authenticate builds the
 * authorize URL, posts showWindow to the UI thread and blocks on the attempt's future, then trades
 * the returned code for tokens in exchange. The WebView's client hands every navigation to
 * finishAttempt, which recognises the redirect URI and completes the future with the code or with
 * an error. Only one attempt can be active at a time, tracked in current under lock. cancel, the
 * dialog's dismiss listener and a missing activity all fail the future with InterruptedException,
 * which authenticate reports as a cancellation.
 */
package com.renlalin.fcl.sc

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.view.Gravity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.setting.Accounts
import com.renlalin.fclcore.auth.AuthenticationException
import com.renlalin.fclcore.auth.NoSelectedCharacterException
import com.renlalin.fclcore.auth.OAuth
import com.renlalin.fclcore.auth.ServerDisconnectException
import com.renlalin.fclcore.auth.ServerResponseMalformedException
import com.renlalin.fclcore.task.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONException
import org.json.JSONObject

/**
 * Inicio de sesión de Microsoft vía el endpoint OAuth v2 (authorization-code + PKCE, sin
 * client_secret), mostrado en un WebView a pantalla completa. Usa el redirect "nativeclient".
 */
object ScMicrosoft {
    /**
     * The same value goes into both the authorize request and the token request, and isRedirect
     * matches navigations against its scheme, host and path.
     */
    private val REDIRECT_URI =
        Uri.parse("https://login.microsoftonline.com/common/oauth2/nativeclient")
    private const val AUTHORIZE =
        "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize"
    private const val TOKEN =
        "https://login.microsoftonline.com/consumers/oauth2/v2.0/token"

    /**
     * Per-login state: state and verifier are fixed at creation, code is completed once by
     * finishAttempt, showWindow or cancel, and dialog is set on the UI thread but read from the
     * calling thread, which is why it is volatile.
     */
    private class Attempt(val state: String, val verifier: String) {
        val code = CompletableFuture<String>()

        @Volatile
        var dialog: Dialog? = null
    }

    /**
     * Guards current so that only one authenticate call can hold an attempt at a time.
     */
    private val lock = Any()
    private var current: Attempt? = null

    private fun clientId(): String = Accounts.OAUTH_CALLBACK.clientId

    /** Endpoint /authorize alternativo para pruebas; solo se tiene en cuenta en builds depurables. */
    private fun debugAuthorize(): String? {
        val ctx = MainActivity.instance ?: return null
        // When the app is not built debuggable, the stored override is ignored and the real
        // endpoint is used.
        if (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return null
        return ctx.getSharedPreferences("sc", Context.MODE_PRIVATE).getString("debug_ms_authorize_url", null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Bloquea hasta completar el login y devuelve la sesión. Debe llamarse FUERA del hilo
     * principal. LANZA si falla o se cancela.
     */
    @JvmStatic
    @Throws(AuthenticationException::class)
    fun authenticate(scope: String): OAuth.Result {
        val state = random(24)
        // 48 random bytes become 64 base64url characters, and 24 bytes give a 32-character state.
        val verifier = random(48) // RFC 7636: 43-128 unreserved
        val attempt = Attempt(state, verifier)
        synchronized(lock) {
            // A second concurrent call fails straight away and leaves the running attempt
            // untouched.
            if (current != null) throw NoSelectedCharacterException()
            current = attempt
        }
        try {
            // The S256 challenge is the base64url SHA-256 of the ASCII verifier with no padding;
            // the 32-byte digest gives 43 characters.
            val challenge = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            val url = Uri.parse(debugAuthorize() ?: AUTHORIZE).buildUpon()
                .appendQueryParameter("client_id", clientId())
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", REDIRECT_URI.toString())
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("prompt", "select_account")
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build().toString()

            // The window has to be built on the UI thread, while this thread waits on the future
            // below.
            Schedulers.androidUIThread().execute { showWindow(url, attempt) }

            val code = try {
                attempt.code.get(15, TimeUnit.MINUTES)
            } catch (_: TimeoutException) {
                throw NoSelectedCharacterException()
            } catch (_: InterruptedException) {
                throw NoSelectedCharacterException()
            } catch (e: ExecutionException) {
                // Cancellation arrives as an InterruptedException wrapped in ExecutionException
                // and is reported like a timeout; any other cause, such as finishAttempt's
                // IllegalStateException, becomes an AuthenticationException carrying its message.
                if (e.cause is InterruptedException) throw NoSelectedCharacterException()
                throw AuthenticationException(e.cause?.message ?: "Microsoft no devolvió el código", e.cause)
            }
            return exchange(code, verifier, scope)
        } finally {
            // The identity check clears current only if it still points to this attempt.
            synchronized(lock) { if (current === attempt) current = null }
            // Dismissing on the UI thread also fires the dismiss listener, which destroys the
            // WebView; its completeExceptionally has no effect once the future is already
            // complete.
            attempt.dialog?.let { Schedulers.androidUIThread().execute { if (it.isShowing) it.dismiss() } }
        }
    }

    /** Cancela el inicio de sesión en curso. */
    @JvmStatic
    fun cancel() {
        // current is read under the lock, then the future is failed and the dialog dismissed
        // outside it, which wakes the blocked authenticate.
        val a = synchronized(lock) { current }
        if (a != null) {
            a.code.completeExceptionally(InterruptedException("cancelled"))
            a.dialog?.let { if (it.isShowing) it.dismiss() }
        }
    }

    @Throws(AuthenticationException::class)
    private fun exchange(code: String, verifier: String, scope: String): OAuth.Result {
        try {
            // Each value is form-encoded as UTF-8; the keys are plain ASCII and are left as they
            // are.
            val body = mapOf(
                "client_id" to clientId(),
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to REDIRECT_URI.toString(),
                "scope" to scope,
                "code_verifier" to verifier
            ).entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

            val conn = URL(TOKEN).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            try {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // For a non-2xx status the error stream is read, so Microsoft's JSON error body
                // still reaches the error check below.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                // A missing stream turns into "{}", after which getString("access_token") throws
                // JSONException and surfaces as ServerResponseMalformedException.
                val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
                val j = JSONObject(text)
                if (j.has("error")) {
                    // Only the first line of the description is kept, and the bare error code is
                    // used when there is no description.
                    throw AuthenticationException("Microsoft: " + j.optString("error_description", j.getString("error")).lineSequence().first())
                }
                // refresh_token may be absent, in which case null is passed.
                return OAuth.Result(j.getString("access_token"), j.optString("refresh_token", null))
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            throw ServerDisconnectException(e)
        } catch (e: JSONException) {
            throw ServerResponseMalformedException(e)
        }
    }

    /**
     * Encodes n secure random bytes as unpadded base64url, giving ceil(4n/3) characters.
     */
    private fun random(bytes: Int): String {
        val b = ByteArray(bytes)
        SecureRandom().nextBytes(b)
        return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Requires an exact match on scheme, host and path, no explicit port and no user info; the
     * query is not compared.
     */
    private fun isRedirect(uri: Uri): Boolean = uri.scheme == REDIRECT_URI.scheme &&
            uri.host == REDIRECT_URI.host && uri.port == -1 && uri.userInfo == null &&
            uri.path == REDIRECT_URI.path

    @SuppressLint("SetJavaScriptEnabled")
    private fun showWindow(url: String, attempt: Attempt) {
        val act = MainActivity.instance
        // If the attempt was already cancelled before this UI task ran, or no usable activity
        // exists, the future fails and no dialog is created.
        if (act == null || act.isFinishing || attempt.code.isDone) {
            attempt.code.completeExceptionally(InterruptedException("no activity"))
            return
        }
        val dialog = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Stored so that authenticate's finally block and cancel can dismiss it.
        attempt.dialog = dialog

        val webView = WebView(act).apply {
            setBackgroundColor(Color.WHITE)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Only main-frame navigations are checked, and returning true stops the
                    // redirect page from loading.
                    if (request.isForMainFrame && finishAttempt(attempt, dialog, request.url)) return true
                    return false
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // This also catches the redirect on navigations that did not pass through
                    // shouldOverrideUrlLoading.
                    if (url != null && finishAttempt(attempt, dialog, Uri.parse(url))) view.stopLoading()
                }
            }
        }

        // Botón Cancelar siempre visible (arriba a la derecha).
        val cancel = Button(act).apply {
            text = "✕  Cancelar"
            isAllCaps = false
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#B22839"))
            // Dismissing triggers the dismiss listener, which cancels the attempt.
            setOnClickListener { dialog.dismiss() }
        }

        val root = FrameLayout(act).apply {
            addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(cancel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        dialog.setContentView(root)
        dialog.setOnDismissListener {
            // Runs on every dismiss, including after success; a future that is already complete
            // ignores it, so a captured code is kept.
            attempt.code.completeExceptionally(InterruptedException("cancelled"))
            webView.destroy()
        }
        dialog.show()

        webView.loadUrl(url)
    }

    /** Si la URL ya es el redirect de Microsoft, captura el code y cierra. */
    private fun finishAttempt(attempt: Attempt, dialog: Dialog, uri: Uri): Boolean {
        if (!isRedirect(uri)) return false
        // Lists are read so that repeated code or state parameters can be rejected.
        val codes = uri.getQueryParameters("code")
        val states = uri.getQueryParameters("state")
        when {
            // Succeeds only with exactly one code and exactly one state equal to the attempt's
            // state; anything else fails the attempt.
            codes.size == 1 && states.size == 1 && states[0] == attempt.state ->
                attempt.code.complete(codes[0])
            uri.getQueryParameter("error") != null ->
                attempt.code.completeExceptionally(IllegalStateException(uri.getQueryParameter("error_description") ?: uri.getQueryParameter("error")))
            else ->
                attempt.code.completeExceptionally(IllegalStateException("La respuesta de Microsoft no corresponde a este inicio de sesión."))
        }
        // The window closes on every redirect, whatever the outcome.
        dialog.dismiss()
        return true
    }
}
