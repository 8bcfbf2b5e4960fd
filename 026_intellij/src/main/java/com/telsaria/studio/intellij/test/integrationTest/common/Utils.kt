/*
 * Turns a nullable value into a non-null one, throwing UnsupportedOperationException when null.
 */
package com.telsaria.studio.intellij.test.integrationTest.common

fun <T: Any>T?.orElseUnsupported(throwMessage: String) : T {
    if (this == null)
        throw UnsupportedOperationException(throwMessage);
    return this;
}
