/*
 * Keeps premium repository credentials in the user's Gradle properties file and checks whether
 * credentials exist there or in environment variables. The file path comes from GRADLE_USER_HOME
 * when set, else user.home/.gradle. Checks either compare all three stored values with given
 * credentials or only test that the three keys exist. Writing loads the file, creating it if
 * absent, overwrites the three keys and stores everything back. Credentials can also be derived
 * from the subscription key held by StudioManager.
 */
package com.telsaria.studio.intellij.appcomponents

import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.backend.sm.SubscriptionInfo
import com.intellij.openapi.components.ServiceManager
import com.intellij.util.io.inputStream
import com.intellij.util.io.outputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

class PremiumRepoSettingsManager {

    companion object {
        const val GRADLE_PROPERTIES = "gradle.properties"

        const val BINTRAY_PREMIUM_REPO_USER = "bintrayPremiumRepoUser"
        const val PREMIUM_REPO_USER = "premiumRepoUser"
        const val PREMIUM_REPO_PASS = "premiumRepoPass"

        const val PREMIUM_USER_ENV = "CUBA_PREMIUM_USER"
        const val PREMIUM_PASSWORD_ENV = "CUBA_PREMIUM_PASSWORD"

        /**
         * Reads the whole file into a fresh Properties; use closes the stream even if loading
         * throws.
         */
        private fun toProperties(path: Path): Properties {
            val properties = Properties().apply {
                path.inputStream().use { load(it) }
            }

            return properties
        }

        /**
         * For example "alice" becomes "alice@cuba-platform"; this is the default bintrayUser.
         */
        private fun appendCubaPlatformNamespace(name: String) = "$name@cuba-platform"

        /**
         * A missing key reads as null, so it matches only a null expected value.
         */
        private fun checkProperty(properties: Properties, key: String, expectedValue: String?): Boolean =
                properties.getProperty(key) == expectedValue

        @JvmStatic
        fun getInstance(): PremiumRepoSettingsManager = ServiceManager.getService(PremiumRepoSettingsManager::class.java)
    }

    fun hasCredentialsInGradleProperties(credentials: RepoCredentials): Boolean {
        // A missing file counts as no credentials; otherwise all three stored values must equal
        // the given ones exactly.
        val properties = gradleProperties ?: return false

        return checkProperty(properties, BINTRAY_PREMIUM_REPO_USER, credentials.bintrayUser)
                && checkProperty(properties, PREMIUM_REPO_USER, credentials.user)
                && checkProperty(properties, PREMIUM_REPO_PASS, credentials.password)
    }

    fun hasCredentialsInGradleProperties(): Boolean {
        // Tests only that the keys are present, so empty values still count.
        val properties = gradleProperties ?: return false

        return properties.containsKey(BINTRAY_PREMIUM_REPO_USER)
                && properties.containsKey(PREMIUM_REPO_USER)
                && properties.containsKey(PREMIUM_REPO_PASS)
    }

    /**
     * Both variables must be set; an empty value counts as set.
     */
    fun hasCredentialsInEnvVariable(): Boolean = System.getenv(PREMIUM_USER_ENV) != null
            && System.getenv(PREMIUM_PASSWORD_ENV) != null

    fun hasCredentialsAnywhere(): Boolean = hasCredentialsInEnvVariable() || hasCredentialsInGradleProperties()

    fun getGradlePropertiesFile(): Path {
        val gradleHome = System.getenv("GRADLE_USER_HOME")
        // With GRADLE_USER_HOME=/opt/g the result is /opt/g/gradle.properties.
        return gradleHome?.let { Paths.get(it, GRADLE_PROPERTIES) }
                ?: Paths.get(System.getProperty("user.home"), ".gradle", GRADLE_PROPERTIES)
    }

    fun getGradleProperties(): Properties? {
        val path = gradlePropertiesFile

        if (Files.exists(path)) {
            return toProperties(path)
        }

        return null
    }

    fun putCredentialsToGradleProperties(credentials: RepoCredentials) {
        val path = gradlePropertiesFile

        if (!Files.exists(path)) {
            // Creates an empty file so the load below has input; the parent directory must already
            // exist or createFile throws.
            Files.createFile(path)
        }
        val properties = toProperties(path)

        properties.apply {
            setProperty(BINTRAY_PREMIUM_REPO_USER, credentials.bintrayUser)
            setProperty(PREMIUM_REPO_USER, credentials.user)
            setProperty(PREMIUM_REPO_PASS, credentials.password)
        }

        // Rewrites the whole file: other keys survive, but the file's own comments and key order
        // are not kept.
        path.outputStream().use { properties.store(it, null) }
    }

    fun getSubscriptionCredentials(): RepoCredentials? {
        val subscriptionInfo: SubscriptionInfo? = StudioManager.getInstance().subscriptionInfo

        subscriptionInfo?.let {
            // the subscription key has the form "<user>-<password>"
            val split = it.subscriptionKey?.split("-")
            // A key such as "abc-xyz" gives user "abc" and password "xyz"; zero or two or more
            // hyphens give null.
            if (split != null && split.size == 2) {
                return RepoCredentials(split[0], split[1])
            }
        }

        return null
    }

    data class RepoCredentials @JvmOverloads constructor(val user: String, val password: String, val bintrayUser: String = appendCubaPlatformNamespace(user))
}
