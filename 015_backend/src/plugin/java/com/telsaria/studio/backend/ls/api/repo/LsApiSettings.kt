/*
 * Builds the ordered list of LS API endpoint sets, taken either from a system property or from a
 * locale-based default pair. The list is computed once, on first access, and then stably sorted so
 * that the API whose hash matches the stored preferred hash comes first. markAsPreferred writes
 * that hash into the application config state. Because lsApis is cached, a later call does not
 * reorder a list that has already been built.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.telsaria.studio.backend.config.PluginApplicationConfigState
import com.telsaria.studio.backend.sm.StudioManager
import com.intellij.util.text.nullize
import kotlin.reflect.full.primaryConstructor
import java.util.Locale

object LsApiSettings {

    /*
    Sort LS API:
        1. By Preferred API
        2. By JVM default Locale
     */
    val lsApis: List<LsApi> by lazy {
        (customApi?.apply { log { info("Custom LS API is used: $customApi") } } ?: getDefaultApiList())
                .sortedWith(preferredApiComparator)
    }

    /**
     * Fetched once; the comparator reads preferredLsApiHash from it on every comparison.
     */
    internal val configState: PluginApplicationConfigState by lazy { PluginApplicationConfigState.getInstance() }

    /**
     * Null when the property is unset or empty, or when it yields no valid API; lsApis then falls
     * back to the default list.
     */
    internal val customApi: List<LsApi>? by lazy {
        LsApiPropertyParser.parseProperty(StudioManager.STUDIO_LS_API)
    }

    /**
     * Only an API matching the stored hash ranks first, and all others compare equal, so the
     * stable sort keeps their order; e.g. [EUROPE, ASIA] with ASIA's hash stored becomes [ASIA,
     * EUROPE].
     */
    private val preferredApiComparator: Comparator<LsApi> = Comparator { o1, o2 ->
        val preferredLsApiHash = configState.preferredLsApiHash
        if (preferredLsApiHash == o1.hashCode()) -1
        else if (preferredLsApiHash == o2.hashCode()) 1
        else 0
    }

    internal fun getDefaultApiList(): List<LsApi> {
        // Only the country code "CN" puts ASIA first; every other locale, including an empty
        // country, gets EUROPE first.
        return when (Locale.getDefault().country) {
            "CN" -> listOf(ASIA, EUROPE)
            else -> listOf(EUROPE, ASIA)
        }
    }

    fun markAsPreferred(api: LsApi) {
        val hashCode = api.hashCode()
        // Skips the write when the hash is already stored.
        if (hashCode != configState.preferredLsApiHash) {
            log { debug("Set new preferred LS API: $api") }
            configState.preferredLsApiHash = hashCode
        }
    }

    private val EUROPE = LsApi(
        "https://trial.license-eu.example/trial/check",
        "https://trial.license-eu.example/trial/activate",
        "https://check.license-eu.example",
        "https://check.license-eu.example/subscription/extendedInfo"
    )

    private val ASIA = LsApi(
        "https://trial.license-asia.example/trial/check",
        "https://trial.license-asia.example/trial/activate",
        "https://check.license-asia.example",
        "https://check.license-asia.example/subscription/extendedInfo"
    )

    private object LsApiPropertyParser {
        // The primary constructor's parameter names joined by ", ", used only in the format
        // warning; null if there is no primary constructor.
        val lsApiPropertyTemplate by lazy {
            LsApi::class.primaryConstructor?.parameters?.map { it.name }?.joinToString(", ")
        }

        /*
        Property format examples:
        1. LS custom api is set by four comma-separated URLs per API, APIs separated by '|':
        "<trialCheck>,<trialActivate>,<check>,<extendedInfo>|<trialCheck>,<trialActivate>,<check>,<extendedInfo>"
        2. LS custom api is set only by hostName:
        "hostName_1|hostName_2"
         */
        fun parseProperty(propertyName: String): List<LsApi>? {
            // An unset or empty property becomes null here, so no parsing or warning happens.
            return nullize { System.getProperty(propertyName) }?.let { property ->
                parsePropertyValue(property).takeIf { it.isNotEmpty() }
                    ?: run {
                        log {
                            warn(
                                """Property '$propertyName' has incorrect format.
                                    ~The following formats are correct:
                                    ~1. $lsApiPropertyTemplate | $lsApiPropertyTemplate | <...>
                                    ~2. <hostName> | <hostName>
                                    ~Actual record: $property
                                """.trimMargin("~")
                            )
                        }
                        // After the warning, null makes lsApis use the default list.
                        null
                    }
            }
        }

        // Blank segments and unparsable entries are dropped silently, so "h1 | | h2" yields two
        // APIs.
        private fun parsePropertyValue(value: String): List<LsApi> {
            return value
                .split("|")
                .map { it.trim() }
                .mapNotNull { it.nullize(true) }
                .mapNotNull { parseApiFromString(it) }
        }

        private fun parseApiFromString(value: String): LsApi? {
            val props = value.split(",").map { normalizeUrl(it) }
            return when (props.size) {
                // One part is a host prefix and four are explicit URLs; any other count is warned
                // about and skipped.
                1 -> createTestApiFromHost(props[0])
                4 -> LsApi(props[0], props[1], props[2], props[3])
                else -> {
                    log { warn("Could not parse LS api from string: $value") }
                    null
                }
            }
        }

        private fun createTestApiFromHost(prefix: String): LsApi {
            return LsApi(
                "$prefix/trial/check",
                "$prefix/trial/activate",
                "$prefix/checkSid",
                "$prefix/subscription/extendedInfo"
            )
        }

        private fun nullize(getValue: () -> String?): String? {
            return getValue().nullize()
        }

        // Trims whitespace and trailing slashes
        private fun normalizeUrl(url: String): String {
            // Only slashes at the end are removed, e.g. "x//" becomes "x".
            return url.trim().trimEnd { it == '/' }
        }
    }
}
