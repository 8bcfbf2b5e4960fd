/*
 * Builds the ordered list of licence-server endpoint sets and remembers a preferred one. The list
 * comes from a system property when that property parses to at least one entry. Otherwise it uses
 * two built-in sets, ordered by the default locale's country. Either way, the set whose hashCode
 * matches the stored preference is moved to the front. lsApis is computed lazily once, so a
 * preference written later by markAsPreferred does not reorder a list that has already been built.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.telsaria.studio.backend.config.PluginApplicationConfigState
import com.telsaria.studio.backend.sm.StudioManager
import com.intellij.util.text.nullize
import kotlin.reflect.full.primaryConstructor
import java.util.Locale

object LsApiSettings {

    private val EUROPE = LsApi(
            "https://trialsid.license-eu.example/trial/check",
            "https://trialsid.license-eu.example/trial/activate",
            "https://checksid.license-eu.example",
            "https://checksid.license-eu.example/subscription/extendedInfo"
    )

    private val ASIA = LsApi(
            "https://trialsid.license-asia.example/trial/check",
            "https://trialsid.license-asia.example/trial/activate",
            "https://checksid.license-asia.example",
            "https://checksid.license-asia.example/subscription/extendedInfo"
    )

    /**
     * Read once. It is null when the property is unset or blank, or when no entry in it parses.
     */
    private val customApi: List<LsApi>? by lazy {
        LsApiPropertyParser.parseProperty(StudioManager.LS_API_PROPERTY)
    }

    val lsApis: List<LsApi> by lazy {
        val supportedApis = if (customApi != null) {
            log { it.info("Custom LS API is used: $customApi") }
            customApi!!
        } else defaultApiList
        // sortedWith is stable, so only the preferred entry moves and the rest keep their order.
        // For example, defaults [EUROPE, ASIA] with ASIA preferred become [ASIA, EUROPE].
        supportedApis.sortedWith(preferredApiComparator)
    }

    private val preferredApiComparator: Comparator<LsApi> = Comparator { o1, o2 ->
        val preferredLsApiHash = configState.preferredLsApiHash
        when {
            preferredLsApiHash == o1.hashCode() -> -1
            preferredLsApiHash == o2.hashCode() -> 1
            else -> 0
        }
    }

    /**
     * Evaluated on each access. A default locale whose country is CN puts ASIA first.
     */
    private val defaultApiList: List<LsApi>
        get() = if (Locale.getDefault().country == "CN") listOf(ASIA, EUROPE) else listOf(EUROPE, ASIA)

    private val configState: PluginApplicationConfigState by lazy {
        PluginApplicationConfigState.getInstance()
    }

    fun markAsPreferred(api: LsApi) {
        val hashCode = api.hashCode()
        if (hashCode != configState.preferredLsApiHash) {
            log { it.debug("Set new preferred LS API: $api") }
            configState.preferredLsApiHash = hashCode
        }
    }

    /**
     * The following formats are correct:
     * 1. <checkTrialUrl>, <activateTrialUrl>, <hostName>, <subInfoUrl> | <...>
     * 2. <hostName> | <hostName>
     */
    private object LsApiPropertyParser {

        val lsApiPropertyTemplate: String? by lazy {
            // Parameter names of LsApi's primary constructor joined with commas, used only to show
            // the expected format in the warning.
            LsApi::class.primaryConstructor?.parameters?.map { it.name }?.joinToString(", ")
        }

        fun parseProperty(propertyName: String): List<LsApi>? {
            val propertyValue = nullize { System.getProperty(propertyName) } ?: return null
            val apiList = parsePropertyValue(propertyValue)
            // An empty result, whether every entry was blank or malformed, is reported and turned
            // into null so the built-in defaults are used.
            if (apiList.isEmpty()) {
                log {
                    it.warn("""Property '$propertyName' has incorrect format.
                                    ~The following formats are correct:
                                    ~1. $lsApiPropertyTemplate | $lsApiPropertyTemplate | <...>
                                    ~2. <hostName> | <hostName>
                                    ~Actual record: $propertyValue
                                """.trimMargin("~"))
                }
                return null
            }
            return apiList
        }

        private fun parsePropertyValue(apiUrlsProperty: String): List<LsApi> {
            // For example, " h1/ | a,b,c " yields two trimmed entries. h1 becomes a host-based
            // set, while a,b,c has three parts, so it is warned about and dropped, leaving one
            // LsApi.
            return apiUrlsProperty
                    .split("|")
                    .map { it.trim() }
                    .mapNotNull { it.nullize(true) }
                    .mapNotNull { parseApiFromString(it) }
        }

        private fun parseApiFromString(apiStr: String): LsApi? {
            val parts = apiStr.split(",").map { normalizeUrl(it) }
            return when (parts.size) {
                // A single part is treated as a host and expanded with fixed paths. Four parts map
                // to the constructor in order.
                1 -> createTestApiFromHost(parts[0])
                4 -> LsApi(parts[0], parts[1], parts[2], parts[3])
                else -> {
                    log { it.warn("Could not parse LS api from string: $apiStr") }
                    null
                }
            }
        }

        private fun createTestApiFromHost(host: String): LsApi =
            LsApi(host + "/trial/check",
                    host + "/trial/activate",
                    host + "/checkSid",
                    host + "/subscription/extendedInfo")

        private fun nullize(getValue: () -> String?): String? = getValue().nullize()

        /**
         * Trailing slashes are stripped so that host plus a path never produces a double slash.
         */
        private fun normalizeUrl(url: String) = url.trim().trimEnd('/')

    }

}
