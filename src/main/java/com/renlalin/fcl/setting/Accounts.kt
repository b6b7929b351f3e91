/*
 * The saved accounts and the selected one. Filled by the settings issue (accounts).
 */
package com.renlalin.fcl.setting

import android.content.Context
import com.renlalin.fclcore.auth.Account
import com.renlalin.fclcore.auth.CharacterSelector
import com.renlalin.fclcore.auth.microsoft.MicrosoftAccount
import com.renlalin.fclcore.auth.offline.OfflineAccountFactory

object Accounts {
    class MicrosoftAccountFactory {
        fun create(selector: CharacterSelector, username: String?, password: String?, progress: Any?, extra: Any?): MicrosoftAccount =
            throw UnsupportedOperationException("accounts: owed by the settings issue")
    }

    class OAuthCallback {
        val clientId: String get() = throw UnsupportedOperationException("accounts: owed by the settings issue")
    }

    @JvmField val FACTORY_OFFLINE = OfflineAccountFactory()
    @JvmField val FACTORY_MICROSOFT = MicrosoftAccountFactory()
    @JvmField val OAUTH_CALLBACK = OAuthCallback()

    @JvmStatic fun getAccounts(): MutableList<Account> = throw UnsupportedOperationException("accounts: owed by the settings issue")
    @JvmStatic fun addAccount(account: Account): Unit = throw UnsupportedOperationException("accounts: owed by the settings issue")
    @JvmStatic fun getSelectedAccount(): Account? = throw UnsupportedOperationException("accounts: owed by the settings issue")
    @JvmStatic fun setSelectedAccount(account: Account?): Unit = throw UnsupportedOperationException("accounts: owed by the settings issue")
    @JvmStatic fun localizeErrorMessage(context: Context, e: Exception): String = throw UnsupportedOperationException("accounts: owed by the settings issue")
}
