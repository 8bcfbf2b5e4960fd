// Stand-in for IntelliJ's com.intellij.ide.passwordSafe.PasswordSafe (not in kotlin-compiler): the store of credentials by their attributes' service name; the host keeps them in memory for the run only (nothing is written to disk).
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

open class PasswordSafe {
    private val store = ConcurrentHashMap<String, Credentials>()

    open fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        if (credentials == null) store.remove(attributes.serviceName) else store[attributes.serviceName] = credentials
    }

    open fun get(attributes: CredentialAttributes): Credentials? = store[attributes.serviceName]

    open fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.password

    companion object {
        @JvmStatic
        val instance: PasswordSafe = PasswordSafe()
    }
}
