// Stand-in for the Kotlin IDE plug-in's KtElement.analyze (org.jetbrains.kotlin.idea.caches.resolve),
// which kotlin-compiler lacks: written from the callers. Analysis needs the IDE's resolve session for
// the element's module, which the host does not give: the answer is the empty binding context, so
// look-ups in it find nothing.
package org.jetbrains.kotlin.idea.caches.resolve

import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

fun KtElement.analyze(bodyResolveMode: BodyResolveMode): BindingContext = BindingContext.EMPTY
