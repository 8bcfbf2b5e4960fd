// Stand-in for the Kotlin IDE plug-in's facet settings (org.jetbrains.kotlin.config KotlinFacetSettings,
// CompilerSettings, additionalArgumentsAsList; not in kotlin-compiler): written from the callers, which
// read a Kotlin facet's extra compiler arguments as a list.
package org.jetbrains.kotlin.config

class CompilerSettings {
    /** The extra command-line arguments, as written in the facet (space-separated, quotes group). */
    var additionalArguments: String = ""
}

class KotlinFacetSettings {
    var compilerSettings: CompilerSettings? = null
}

val CompilerSettings.additionalArgumentsAsList: List<String>
    get() = Regex("\"([^\"]*)\"|(\\S+)").findAll(additionalArguments)
            .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            .toList()
