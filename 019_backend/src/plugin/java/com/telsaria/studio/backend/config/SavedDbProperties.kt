/*
 * Holds one saved database connection's settings as mutable fields with defaults, so a serializer
 * can create it empty and then fill it.
 */
package com.telsaria.studio.backend.config

import com.intellij.util.xmlb.annotations.Property

@Suppress("UseDataClass")
class SavedDbProperties {
    var dbType: String = ""
    var dbmsVersion: String? = ""
    var url: String = ""
    var user: String = ""
    var pass: String = ""
    var systemUser: String? = null
    var systemPassword: String? = null
    var host: String = ""
    var databaseName: String = ""
    var isCustomUrl: Boolean = false
    var port: String = ""
    var integratedSecurity: Boolean = false

    @Property
    var additionalProperties: Map<String, String> = mapOf()
}
