/*
 * Robolectric tests of Microsoft sign-in from the main screen against a StubServer.
 * sc.entrarMicrosoft opens a dialog with a WebView. The test then fakes the redirect back by
 * calling the WebView client's onPageStarted with the native-client URL and a query. The page's
 * last evaluated script shows how it ended. A fresh "antes" script is evaluated before each round,
 * so waiting on the last script cannot be satisfied by an earlier round.
 */
package com.renlalin.fcl.setting

import android.app.Dialog
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.renlalin.fcl.Apps
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fclcore.auth.microsoft.GameServices
import com.renlalin.fclcore.auth.microsoft.MicrosoftAccount
import com.renlalin.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MicrosoftSignInTest {
    /**
     * Started for each test instance and stopped after each test.
     */
    private val server = StubServer(Files.createTempDirectory("servers").toFile()).start()

    @After
    fun stop() = server.stop()

    /** Waits for a new sign-in dialog and returns its WebView. */
    private fun signInPage(before: Dialog?): Pair<Dialog, WebView> {
        // Waits for a dialog that is new and showing, because the latest dialog stays the previous
        // one until another opens.
        Apps.idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        val dialog = ShadowDialog.getLatestDialog()
        // Depth-first search for the first WebView in the dialog's view tree.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return dialog to find(dialog.window!!.decorView)!!
    }

    /**
     * Only the WebView client's callback runs; no page is loaded, which is enough to hand the
     * client the code or the error in the query.
     */
    private fun redirect(web: WebView, query: String) =
        shadowOf(web).webViewClient.onPageStarted(web, "https://login.microsoftonline.com/common/oauth2/nativeclient?$query", null)

    /**
     * The last script run on the main page, or an empty string when none has run.
     */
    private fun lastJs(activity: MainActivity) = shadowOf(Apps.page(activity)).lastEvaluatedJavascript.orEmpty()

    @Test
    fun signInAddsSelectsAndReplacesTheSameAccount() {
        val (activity, sc) = Apps.main()
        sc.entrarNoPremium("Steve")
        var dialog: Dialog? = null
        repeat(2) {
            Apps.page(activity).evaluateJavascript("antes", null)
            sc.entrarMicrosoft()
            val (d, web) = signInPage(dialog)
            dialog = d
            val sent = Uri.parse(shadowOf(web).lastLoadedUrl)
            // The sign-in URL asks for an S256 code challenge, and its state must be echoed back
            // in the redirect.
            assertEquals("S256", sent.getQueryParameter("code_challenge_method"))
            redirect(web, "code=abc&state=${sent.getQueryParameter("state")}")
            Apps.idleUntil { lastJs(activity) == "scApp.refrescar()" }
        }
        // The expected account is the single profile that GameServices.profiles gives for "at-"
        // followed by the SHA-256 hex of the code "abc".
        val expected = GameServices.profiles("at-" + sha256("abc")).single()
        val selected = Accounts.getSelectedAccount() as MicrosoftAccount
        assertEquals(expected.id, selected.uuid)
        // Two sign-ins with the same Microsoft account leave one Microsoft account, which is
        // selected, next to the offline Steve account: two in all.
        assertEquals(2, Accounts.getAccounts().size)
        assertEquals(1, Accounts.getAccounts().count { it is MicrosoftAccount })
    }

    @Test
    fun wrongStateOrErrorShowsTheDialogMessageAndClosingIsQuiet() {
        val (activity, sc) = Apps.main()
        var dialog: Dialog? = null
        // A state that doesn't match the one sent, and then an error redirect; each must show the
        // dialog message with the matching text.
        for (query in listOf("code=abc&state=otro", "error=access_denied&error_description=Denegado")) {
            sc.entrarMicrosoft()
            val (d, web) = signInPage(dialog)
            dialog = d
            redirect(web, query)
            Apps.idleUntil { lastJs(activity).startsWith("scApp.dialogo('No se pudo entrar con Microsoft'") }
            // A wrong state is reported as "no corresponde", and an error shows its
            // error_description.
            assertTrue(lastJs(activity), lastJs(activity).contains(if ("otro" in query) "no corresponde" else "Denegado"))
            Apps.page(activity).evaluateJavascript("antes", null)
        }

        sc.entrarMicrosoft()
        val (d, _) = signInPage(dialog)
        // Closing the dialog without a redirect must leave the page untouched: after a second its
        // last script is still "antes".
        d.dismiss()
        val end = System.currentTimeMillis() + 1000
        Apps.idleUntil { System.currentTimeMillis() > end }
        assertEquals("antes", lastJs(activity))
        // No offline sign-in happened in this test, so failed and closed sign-ins leave no
        // accounts.
        assertTrue(Accounts.getAccounts().isEmpty())
    }

    /**
     * Lowercase hex, two digits per byte, giving 64 characters.
     */
    private fun sha256(s: String) = java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
