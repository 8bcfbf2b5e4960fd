/*
 * Holds saved database connection settings as mutable properties with empty-string, null or false
 * defaults, and marks the extra properties map with the xmlb Property annotation.
 */
package com.telsaria.studio.backend.config

import com.intellij.util.xmlb.annotations.Property

class SavedDbProperties() {

    var dbType = ""
    var dbmsVersion: String? = ""
    var url = ""
    var user = ""
    var pass = ""
    var systemUser: String? = null
    var systemPassword: String? = null
    var host = ""
    var databaseName = ""

    var isCustomUrl = false
    var port = ""
    var integratedSecurity = false

    @Property
    var additionalProperties: Map<String, String> = mapOf()
}
