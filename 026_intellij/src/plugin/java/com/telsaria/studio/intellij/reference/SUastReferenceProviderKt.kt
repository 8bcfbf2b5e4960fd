/*
 * Subclasses call noReference to abort; the base class then returns no references.
 */
@file:JvmName("SUastReferenceProviderKt")

package com.telsaria.studio.intellij.reference

fun SUastReferenceProvider.noReference(): Nothing = throw SUastReferenceProvider.NoReferenceException
