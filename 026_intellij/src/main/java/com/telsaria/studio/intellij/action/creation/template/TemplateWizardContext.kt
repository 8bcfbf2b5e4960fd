/*
 * Holds wizard values in a mutable string-keyed map; a missing key and a key stored with null both
 * read back as null.
 */
package com.telsaria.studio.intellij.action.creation.template

class TemplateWizardContext {
    private val data: MutableMap<String, Any?>

    constructor() {
        this.data = mutableMapOf()
    }

    private constructor(data: Map<String, Any?>) {
        this.data = data.toMutableMap()
    }

    fun getData(dataId: String): Any? {
        return this.data[dataId]
    }

    fun putData(key: String, value: Any?) {
        this.data[key] = value
    }
}
