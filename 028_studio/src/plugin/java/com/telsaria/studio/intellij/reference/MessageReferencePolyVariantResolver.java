/*
 * Adapts the resolve cache's callback to MessageReference by delegating each cache miss to that
 * reference's own resolveInner.
 */
package com.telsaria.studio.intellij.reference;

import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;

class MessageReferencePolyVariantResolver implements ResolveCache.PolyVariantResolver<MessageReference> {
    @NotNull
    @Override
    public ResolveResult[] resolve(@NotNull MessageReference reference, boolean incompleteCode) {
        return reference.resolveInner();
    }
}
