/*
 * Decides which template files are copied into a new project. Files whose base name is one of
 * three listed names exist in Kotlin and non-Kotlin forms, and only the form matching the Kotlin
 * setting is kept; every other file is accepted.
 */
package com.telsaria.studio.backend.pm

import java.nio.file.Path

object NewProjectFilesHelper {

    /**
     * This is a literal dollar sign, so the names below hold the text "${test_container_prefix}"
     * rather than a string template.
     */
    private const val DOLLAR_SIGN = "${'$'}"

    private const val webTestContainerName = "${DOLLAR_SIGN}{test_container_prefix}WebTestContainer"
    private val langDependingFileNames = listOf(
            "${DOLLAR_SIGN}{test_container_prefix}TestContainer",
            "SampleIntegrationTest",
            webTestContainerName)

    @JvmStatic
    fun isWebTestContainer(file: Path): Boolean {
        return getFileNameWithoutExtension(file) == webTestContainerName
    }

    /**
     * With Kotlin support on, "${test_container_prefix}TestContainer.java" is rejected and the
     * ".kt" copy kept; with it off the reverse holds.
     */
    @JvmStatic
    fun isAcceptable(isKotlinSupport: Boolean, file: Path) =
            !isLangDepending(file) || isKotlinSupport == isKt(file)

    private fun isLangDepending(file: Path): Boolean {
        val fileNameWithoutExtension = getFileNameWithoutExtension(file)
        return langDependingFileNames.contains(fileNameWithoutExtension)
    }

    private fun getFileNameWithoutExtension(file: Path): String {
        val filename = file.fileName.toString()
        return cutExtension(filename)
    }

    /**
     * Keeps the text before the first dot, so "SampleIntegrationTest.kt" gives
     * "SampleIntegrationTest"; a name without a dot comes back whole.
     */
    private fun cutExtension(name: String): String {
        val list = name.split('.')
        return if (list.isNotEmpty()) list[0] else name
    }

    /**
     * Tests the whole path string, case-sensitively.
     */
    private fun isKt(file: Path) = file.toString().endsWith(".kt")
}
