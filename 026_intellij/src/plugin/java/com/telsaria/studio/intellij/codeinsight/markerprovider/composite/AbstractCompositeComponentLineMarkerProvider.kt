/*
 * Maps each element the IDE passes to the UAST class it identifies, dropping elements that are not
 * class identifiers. It then calls the subclass hook for each distinct class, and the hook appends
 * markers to the shared result.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite

import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UClass
import org.jetbrains.uast.getUParentForIdentifier

abstract class AbstractCompositeComponentLineMarkerProvider : CubaLineMarkerProvider() {

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>,
                                          result: MutableCollection<in LineMarkerInfo<PsiElement>>) {

        elements.asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UClass>()
                .distinct()
                .forEach { collectMarkersForClass(it, result) }
    }

    abstract fun collectMarkersForClass(uElement: UClass, result: MutableCollection<in LineMarkerInfo<PsiElement>>)
}
