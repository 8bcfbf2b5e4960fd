/*
 * Test frameworks that upper-cased framework names are matched against.
 */
package com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension

enum class SupportedTestFramework {
    JUNIT4,
    JUNIT5
}
