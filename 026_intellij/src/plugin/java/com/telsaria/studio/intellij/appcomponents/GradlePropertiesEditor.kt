/*
 * Reads and updates the user-level gradle.properties file, which lives in GRADLE_USER_HOME when
 * that variable is set and otherwise in the .gradle folder of the home directory. Each query
 * method reloads the file from disk, so its result shows the current contents rather than a cached
 * copy. The read paths turn load failures into an empty Properties, while writeProps lets I/O
 * errors propagate. A single shared instance comes from the application service registry.
 */
package com.telsaria.studio.intellij.appcomponents

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.inputStream
import com.intellij.util.io.outputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

class GradlePropertiesEditor {
    fun getGradlePropertiesFile(): Path {
        val gradleUserHome = System.getenv("GRADLE_USER_HOME")
        return if (gradleUserHome != null) Paths.get(gradleUserHome, GRADLE_PROPERTIES) else Paths.get(System.getProperty("user.home"), ".gradle", GRADLE_PROPERTIES)
    }

    /**
     * A missing or unreadable file is logged and treated as empty, so every check then sees no
     * keys.
     */
    fun getGradleProperties(): Properties = kotlin.runCatching {
        getGradlePropertiesFile().toProperties()
    }.onFailure {
        log.warn("Could not load properties from `gradle.properties` file", it)
    }.getOrDefault(Properties())

    fun loadGradleProperties(): Map<String, String> {
        val gradleProperties = getGradleProperties()
        val propKeys: Set<String> = gradleProperties.stringPropertyNames()
        return propKeys.associateWith { gradleProperties.getProperty(it) }
    }

    fun hasProps(props: Map<String, String>): Boolean {
        val gradleProperties = getGradleProperties()
        // An empty request counts as already present.
        if (props.isEmpty()) return true
        return props.all {
            val cfgProp = gradleProperties[it.key]
            cfgProp == it.value
        }
    }

    fun writeProps(props: Map<String, String>) {
        val gradlePropFile = getGradlePropertiesFile()
        // Create `gradle.properties` file if it doesn't exist
        if (!Files.exists(gradlePropFile)) {
            Files.createFile(gradlePropFile)
        }

        val properties = gradlePropFile.toProperties()
        props.forEach { properties.setProperty(it.key, it.value) }
        // All loaded keys are written back along with the new ones, and store discards the file's
        // earlier comments and key order.
        gradlePropFile.outputStream().use { properties.store(it, null) }
    }

    fun canBeAppliedWithoutOverwrite(props: Map<String, String>): Boolean {
        val gradleProperties = getGradleProperties()
        // True when no key would change its value. Absent keys and keys with equal values pass, so
        // an existing premiumRepoUser=a against a requested b returns false.
        return props.keys.none { gradleProperties.containsKey(it) && gradleProperties[it] != props[it] }
    }

    companion object {
        const val GRADLE_PROPERTIES = "gradle.properties"
        const val PREMIUM_REPO_USER = "premiumRepoUser"
        const val BINTRAY_PREMIUM_REPO_USER = "bintrayPremiumRepoUser"
        const val PREMIUM_REPO_PASS = "premiumRepoPass"

        private val log = Logger.getInstance(GradlePropertiesEditor::class.java)

        private fun Path.toProperties(): Properties {
            return Properties().apply {
                inputStream().use { load(it) }
            }
        }

        @JvmStatic
        val instance: GradlePropertiesEditor
            get() {
                return ApplicationManager.getApplication().getService(GradlePropertiesEditor::class.java)
            }
    }
}
