// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers (not in
// kotlin-compiler): the renderers the callers use, built on the compiler's DescriptorRenderer. They
// write types as source code: classes by their qualified names (or short names), and platform types,
// which source cannot spell, as their nullable upper bound.
package org.jetbrains.kotlin.idea.util

import org.jetbrains.kotlin.renderer.ClassifierNamePolicy
import org.jetbrains.kotlin.renderer.DescriptorRenderer
import org.jetbrains.kotlin.renderer.DescriptorRendererModifier
import org.jetbrains.kotlin.types.upperIfFlexible

object IdeDescriptorRenderers {

    /** Declarations and types as source code, annotations included. */
    @JvmField
    val SOURCE_CODE: DescriptorRenderer = DescriptorRenderer.FQ_NAMES_IN_TYPES_WITH_ANNOTATIONS.withOptions {
        classifierNamePolicy = ClassifierNamePolicy.SOURCE_CODE_QUALIFIED
        typeNormalizer = { it.upperIfFlexible() }
    }

    /** Types as source code, without annotations. */
    @JvmField
    val SOURCE_CODE_TYPES: DescriptorRenderer = SOURCE_CODE.withOptions {
        modifiers = modifiers - DescriptorRendererModifier.ANNOTATIONS
    }

    /** Types as source code with short class names. */
    @JvmField
    val SOURCE_CODE_TYPES_WITH_SHORT_NAMES: DescriptorRenderer = SOURCE_CODE_TYPES.withOptions {
        classifierNamePolicy = ClassifierNamePolicy.SHORT
    }
}
