/*
 * Builds a @javax.persistence.DiscriminatorValue annotation entry for an entity by passing its
 * discriminator through AnnotationHelper.wrap and then through the writer's element factory.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper
import com.telsaria.studio.backend.model.Entity
import org.jetbrains.kotlin.psi.KtAnnotationEntry

class DiscriminatorAnnotationFactory(private val writer: KtEntityWriter) : (Entity) -> KtAnnotationEntry {
    override fun invoke(entity: Entity): KtAnnotationEntry {
        return writer.elementFactory.createAnnotationEntry(
                "@javax.persistence.DiscriminatorValue(" + AnnotationHelper.wrap(entity.discriminator) + ')')
    }


}
