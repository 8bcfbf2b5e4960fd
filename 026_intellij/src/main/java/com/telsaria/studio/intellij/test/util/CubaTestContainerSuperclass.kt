/*
 * Maps each test container kind to the fully qualified name of its base class.
 */
package com.telsaria.studio.intellij.test.util

enum class CubaTestContainerSuperclass(val fqName: String) {
    MIDDLEWARE("com.telsaria.cuba.testsupport.TestContainer"),
    WEB("com.telsaria.cuba.web.testsupport.TestContainer")
}
