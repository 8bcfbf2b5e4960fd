/*
 * Turns the slow line marker pass into a per-class pass: each PSI element is mapped to the UAST
 * class whose identifier it is. Each class found is passed once to the subclass's
 * collectMarkersForClass, which adds to the shared result.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite

import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UClass
import org.jetbrains.uast.getUParentForIdentifier

abstract class AbstractCompositeComponentLineMarkerProvider : CubaLineMarkerProvider() {

    override fun doCollectSlowLineMarkers(elements: MutableList<PsiElement>, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        // Elements that are not a class identifier map to null or to another UElement, and
        // filterIsInstance drops them. distinct stops a class whose identifier is seen twice from
        // being processed twice.
        elements
                .asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UClass>()
                .distinct()
                .forEach {
                    collectMarkersForClass(it, result)
                }
    }

    abstract fun collectMarkersForClass(uElement: UClass, result: MutableCollection<LineMarkerInfo<PsiElement>>)
}
