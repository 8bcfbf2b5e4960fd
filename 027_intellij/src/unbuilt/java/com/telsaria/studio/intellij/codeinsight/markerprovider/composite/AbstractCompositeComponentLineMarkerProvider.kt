/*
 * Turns the elements given to the slow marker pass into distinct UAST classes. It hands each class
 * to a subclass hook that adds its markers to the shared result.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite

import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UClass
import org.jetbrains.uast.toUElement

abstract class AbstractCompositeComponentLineMarkerProvider : CubaLineMarkerProvider() {

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        elements.asSequence().map { it.toUElement() }
                .filterIsInstance<UClass>()
                .distinct()
                .forEach {
                    collectMarkersForClass(it, result)
                }


    }

    /**
     * Implementations add to result rather than returning markers; elements that are not classes
     * never reach this method.
     */
    abstract fun collectMarkersForClass(uElement: UClass, result: MutableCollection<LineMarkerInfo<PsiElement>>)
}
