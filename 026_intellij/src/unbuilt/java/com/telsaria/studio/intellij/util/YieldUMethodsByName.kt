/*
 * Yields the class's methods named methodName, then, when checkBases is set, the matches found
 * along its superclass.
 */
package com.telsaria.studio.intellij.util

import org.jetbrains.uast.UClass
import org.jetbrains.uast.UMethod

import kotlin.sequences.SequenceScope

internal suspend fun SequenceScope<UMethod>.yieldUMethodsByName(
    uc: UClass,
    checkBases: Boolean,
    methodName: String?
) {
    // A null methodName matches no method here.
    uc.methods.filter { it.name == methodName }.forEach { yield(it) }
    if (checkBases) {
        uc.superClass?.let { yieldAll(SUastUtils.findUMethodsByName(it, methodName, checkBases)) }
    }
}
