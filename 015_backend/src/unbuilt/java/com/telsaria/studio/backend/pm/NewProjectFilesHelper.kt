/*
 * Decides which template files of a new project to keep, depending on whether Kotlin support is
 * chosen; only files whose base name is in langDependingFileNames depend on the language.
 */
package com.telsaria.studio.backend.pm

import java.nio.file.Path

object NewProjectFilesHelper {

    private const val DOLLAR_SIGN = "$"

    /**
     * DOLLAR_SIGN makes the string hold the literal text "${test_container_prefix}" instead of
     * being read as a Kotlin string template.
     */
    private const val webTestContainerName = "${DOLLAR_SIGN}{test_container_prefix}WebTestContainer"
    private val langDependingFileNames = listOf(
        "${DOLLAR_SIGN}{test_container_prefix}TestContainer",
        "SampleIntegrationTest",
        webTestContainerName
    )

    @JvmStatic
    fun isAcceptable(isKotlinSupport: Boolean, file: Path): Boolean {
        // Unlisted files are always kept, while a listed file is kept only if its being .kt
        // matches the Kotlin choice; for example, SampleIntegrationTest.groovy is rejected when
        // isKotlinSupport is true.
        return if (!isLangDepending(file))
            true
        else
            isKotlinSupport == isKt(file)
    }

    private fun isLangDepending(file: Path): Boolean {
        val fileNameWithoutExtension = file.getFileNameWithoutExtension()
        return langDependingFileNames.contains(fileNameWithoutExtension)
    }

    @JvmStatic
    fun isWebTestContainer(file: Path): Boolean {
        return file.getFileNameWithoutExtension() == webTestContainerName
    }

    private fun Path.getFileNameWithoutExtension(): String {
        return cutExtension(fileName.toString())
    }

    private fun isKt(file: Path): Boolean {
        return file.toString().endsWith(".kt")
    }

    private fun cutExtension(name: String): String {
        // Keeps the text before the first dot, so "a.b.kt" yields "a" and a name without dots is
        // returned whole.
        val list = name.split('.')
        return if (list.isNotEmpty()) list[0] else name
    }
}
