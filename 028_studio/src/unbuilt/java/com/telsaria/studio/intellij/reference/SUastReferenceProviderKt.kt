/*
 * Shorthand for throwing NoReferenceException from inside a provider.
 */
@file:JvmName("SUastReferenceProviderKt")

package com.telsaria.studio.intellij.reference

fun SUastReferenceProvider.noReference(): Nothing = throw SUastReferenceProvider.NoReferenceException
