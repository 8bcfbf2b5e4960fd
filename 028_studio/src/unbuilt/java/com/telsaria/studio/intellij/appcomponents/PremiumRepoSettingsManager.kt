/*
 * Stores and checks premium repository credentials in the user's Gradle properties file, in
 * environment variables and in the subscription value. The file path comes from GRADLE_USER_HOME
 * if set, otherwise from the ".gradle" folder in the user's home directory. The properties file is
 * read again on every query rather than cached. Credentials written by
 * putCredentialsToGradleProperties are the ones hasCredentialsInGradleProperties later compares
 * against.
 */
package com.telsaria.studio.intellij.appcomponents

import com.telsaria.studio.backend.sm.StudioManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.util.io.inputStream
import com.intellij.util.io.outputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

class PremiumRepoSettingsManager {

    companion object {

        /**
         * Looked up from the platform service manager on each access rather than held in a field.
         */
        @JvmStatic
        val instance: PremiumRepoSettingsManager
            get() = ServiceManager.getService(PremiumRepoSettingsManager::class.java)

        const val GRADLE_PROPERTIES = "gradle.properties"

        const val BINTRAY_PREMIUM_REPO_USER = "bintrayPremiumRepoUser"

        const val PREMIUM_REPO_USER = "premiumRepoUser"

        const val PREMIUM_REPO_PASS = "premiumRepoPass"

        const val PREMIUM_USER_ENV = "CUBA_PREMIUM_USER"

        const val PREMIUM_PASSWORD_ENV = "CUBA_PREMIUM_PASSWORD"

        private fun Path.toProperties(): Properties {
            val properties = Properties()
            this.inputStream().use { properties.load(it) }
            return properties
        }

        /**
         * For example, "user1" becomes "user1@cuba-platform".
         */
        private fun String.appendCubaPlatformNamespace() = "$this@cuba-platform"

        private fun Properties.checkProperty(key: String, expectedValue: String): Boolean {
            return getProperty(key) == expectedValue
        }

    }

    /**
     * Returns true only if all three keys exist with exactly these values; a missing key yields
     * null and fails the comparison.
     */
    fun hasCredentialsInGradleProperties(credentials: RepoCredentials): Boolean {
        val properties = getGradleProperties() ?: return false
        return properties.checkProperty(BINTRAY_PREMIUM_REPO_USER, credentials.bintrayUser) &&
                properties.checkProperty(PREMIUM_REPO_USER, credentials.user) &&
                properties.checkProperty(PREMIUM_REPO_PASS, credentials.password)
    }

    /**
     * Checks only that the keys are present, so empty values still count.
     */
    fun hasCredentialsInGradleProperties(): Boolean {
        val properties = getGradleProperties() ?: return false
        return properties.containsKey(BINTRAY_PREMIUM_REPO_USER) &&
                properties.containsKey(PREMIUM_REPO_USER) &&
                properties.containsKey(PREMIUM_REPO_PASS)
    }

    fun hasCredentialsInEnvVariable(): Boolean {
        return System.getenv(PREMIUM_USER_ENV) != null &&
                System.getenv(PREMIUM_PASSWORD_ENV) != null
    }

    /**
     * Environment variables are checked first, so the file is not read when both are set.
     */
    fun hasCredentialsAnywhere(): Boolean {
        return hasCredentialsInEnvVariable() || hasCredentialsInGradleProperties()
    }

    private fun getGradlePropertiesFile(): Path {
        val gradleUserHome = System.getenv("GRADLE_USER_HOME")
        return if (gradleUserHome != null) {
            Paths.get(gradleUserHome, GRADLE_PROPERTIES)
        } else {
            Paths.get(System.getProperty("user.home"), ".gradle", GRADLE_PROPERTIES)
        }
    }

    fun getGradleProperties(): Properties? {
        val propertiesFile = getGradlePropertiesFile()
        if (!Files.exists(propertiesFile)) {
            return null
        }
        return propertiesFile.toProperties()
    }

    /**
     * Creates the file if missing, which fails if its parent directory does not exist. Other keys
     * are kept, but store rewrites the whole file, dropping its comments and original order.
     */
    fun putCredentialsToGradleProperties(credentials: RepoCredentials) {
        val propertiesFile = getGradlePropertiesFile()
        if (Files.exists(propertiesFile).not()) {
            Files.createFile(propertiesFile)
        }
        val properties = propertiesFile.toProperties()
        properties.setProperty(BINTRAY_PREMIUM_REPO_USER, credentials.bintrayUser)
        properties.setProperty(PREMIUM_REPO_USER, credentials.user)
        properties.setProperty(PREMIUM_REPO_PASS, credentials.password)
        propertiesFile.outputStream().use { properties.store(it, null) }
    }

    /**
     * For example, "abc-xyz" gives user "abc" and password "xyz"; zero or several dashes give
     * null, as does a missing account or value.
     */
    fun getSubscriptionCredentials(): RepoCredentials? {
        val account = StudioManager.a().d()
        // the subscription value holds user and password separated by "-"
        return account?.a()
                ?.split("-")
                ?.let {
                    if (it.size != 2)
                        null
                    else
                        RepoCredentials(it[0], it[1])
                }
    }

    /**
     * JvmOverloads lets Java callers omit bintrayUser, which then defaults to the user plus the
     * platform suffix.
     */
    data class RepoCredentials @JvmOverloads constructor(
            val user: String,
            val password: String,
            val bintrayUser: String = user.appendCubaPlatformNamespace()
    )

}
