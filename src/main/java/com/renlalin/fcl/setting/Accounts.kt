/*
 * The saved accounts and the selected one, kept in accounts.json among the app's files: the list
 * that getAccounts hands out saves itself when it changes. load runs at start-up. The Microsoft
 * factory signs in through ScMicrosoft; the OAuth client id is the app's setting
 * microsoft_client_id (res/values/settings.xml).
 */
package com.renlalin.fcl.setting

import android.content.Context
import com.renlalin.fcl.R
import com.renlalin.fcl.sc.ScMicrosoft
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.auth.Account
import com.renlalin.fclcore.auth.AuthenticationException
import com.renlalin.fclcore.auth.ServerDisconnectException
import com.renlalin.fclcore.auth.ServerResponseMalformedException
import com.renlalin.fclcore.auth.microsoft.MicrosoftAccount
import com.renlalin.fclcore.auth.microsoft.MicrosoftAccountFactory
import com.renlalin.fclcore.auth.offline.OfflineAccount
import com.renlalin.fclcore.auth.offline.OfflineAccountFactory
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

object Accounts {
    class OAuthCallback {
        lateinit var clientId: String
            internal set
    }

    @JvmField val FACTORY_OFFLINE = OfflineAccountFactory()
    @JvmField val FACTORY_MICROSOFT = MicrosoftAccountFactory(ScMicrosoft::authenticate)
    @JvmField val OAUTH_CALLBACK = OAuthCallback()

    /** Saves on every change made through it. */
    private val accounts = object : ArrayList<Account>() {
        override fun add(element: Account) = super.add(element).also { save() }
        override fun remove(element: Account) = super.remove(element).also { save() }
        override fun removeAt(index: Int) = super.removeAt(index).also { save() }
        override fun clear() = super.clear().also { save() }
    }
    private var selected: Account? = null
    /** True while load fills the list, which must not save over the file it reads. */
    private var loading = false

    private fun file() = File(FCLPath.FILES_DIR, "accounts.json")

    @JvmStatic
    @Synchronized
    fun load(context: Context) {
        OAUTH_CALLBACK.clientId = context.getString(R.string.microsoft_client_id)
        loading = true
        try {
            read()
        } finally {
            loading = false
        }
    }

    private fun read() {
        accounts.clear()
        selected = null
        val json = runCatching { JSONObject(file().readText()) }.getOrNull() ?: return
        val list = json.optJSONArray("accounts") ?: JSONArray()
        for (i in 0 until list.length()) {
            val a = list.getJSONObject(i)
            val name = a.getString("username")
            val uuid = UUID.fromString(a.getString("uuid"))
            accounts.add(
                if (a.optString("type") == "microsoft")
                    MicrosoftAccount(name, uuid, a.getString("accessToken"), a.optString("refreshToken", null))
                else OfflineAccount(name, uuid)
            )
        }
        selected = accounts.getOrNull(json.optInt("selected", -1))
    }

    @Synchronized
    private fun save() {
        if (loading) return
        val list = JSONArray()
        for (a in accounts) {
            val o = JSONObject().put("username", a.username).put("uuid", a.uuid.toString())
            if (a is MicrosoftAccount) o.put("type", "microsoft").put("accessToken", a.accessToken).put("refreshToken", a.refreshToken)
            else o.put("type", "offline")
            list.put(o)
        }
        file().apply { parentFile?.mkdirs() }
            .writeText(JSONObject().put("accounts", list).put("selected", accounts.indexOf(selected)).toString())
    }

    @JvmStatic fun getAccounts(): MutableList<Account> = accounts

    @JvmStatic fun addAccount(account: Account) { accounts.add(account) }

    /** The selected account while it is still in the list. */
    @JvmStatic fun getSelectedAccount(): Account? = selected?.takeIf { it in accounts }

    @JvmStatic fun setSelectedAccount(account: Account?) {
        selected = account
        save()
    }

    /** A sentence in Spanish for the player, by kind of failure. */
    @JvmStatic
    fun localizeErrorMessage(context: Context, e: Exception): String = when (e) {
        is ServerDisconnectException -> "No se pudo conectar con el servidor de inicio de sesión. Revisa tu conexión."
        is ServerResponseMalformedException -> "El servidor de inicio de sesión respondió algo que no se entiende. Inténtalo más tarde."
        is AuthenticationException -> "No se pudo iniciar sesión: ${e.message ?: "sin detalles"}"
        else -> "Error inesperado al iniciar sesión: ${e.message ?: e.javaClass.simpleName}"
    }
}
