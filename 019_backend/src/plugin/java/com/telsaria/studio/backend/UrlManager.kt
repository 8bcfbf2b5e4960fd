/*
 * Orders three mirror URLs, first by the JVM default locale's country and then by moving the
 * user's stored preferred zone to the front. markZoneAsPreferred stores that zone's code in a
 * persisted property.
 */
package com.telsaria.studio.backend

import com.intellij.ide.util.propComponentProperty
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.Comparator
import java.util.Locale

@Service
class UrlManager {
    companion object {
        @JvmStatic
        fun getInstance(): UrlManager = service<UrlManager>()
    }

    /**
     * An empty code matches no zone, so the comparator returns 0 and the locale order stays.
     */
    var preferredResourceZoneCode by propComponentProperty(defaultValue = "")

    fun getPreferredDependingOnCountryCode(defaultUrl: String,
                                           cnUrl: String,
                                           rusUrl: String): List<ResourceUrl> {
        val defResourceUrl = ResourceUrl(ResourceZone.DEFAULT, defaultUrl)
        val cnResourceUrl = ResourceUrl(ResourceZone.CHINA, cnUrl)
        val rusResourceUrl = ResourceUrl(ResourceZone.RUSSIA, rusUrl)
        val resourcesByCountry = when (Locale.getDefault().country) {
            "CN" -> listOf(cnResourceUrl, defResourceUrl, rusResourceUrl)
            "RU" -> listOf(rusResourceUrl, defResourceUrl, cnResourceUrl)
            else -> listOf(defResourceUrl, rusResourceUrl, cnResourceUrl)
        }
        // sortedWith is stable, so only the preferred zone moves; with locale RU and preferred
        // "cn" the result is cn, ru, default.
        return resourcesByCountry.sortedWith(getResourcePriorityComparator())
    }

    private fun getResourcePriorityComparator(): Comparator<ResourceUrl> {
        return Comparator { url1, url2 ->
            val preferredResourceZone = ResourceZone.fromCode(preferredResourceZoneCode)
            when (preferredResourceZone) {
                url1.resourceZone -> -1
                url2.resourceZone -> 1
                else -> 0
            }
        }
    }

    fun markZoneAsPreferred(resourceZone: ResourceZone) {
        preferredResourceZoneCode = resourceZone.code
    }
}
