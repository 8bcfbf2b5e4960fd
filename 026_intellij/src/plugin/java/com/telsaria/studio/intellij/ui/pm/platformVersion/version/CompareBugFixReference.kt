/*
 * Wraps a VersionComparators receiver as a two-string callable that forwards to compareBugFix, and
 * records its arity, name and JVM signature as reference metadata.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.version

import com.telsaria.studio.intellij.util.ComparatorResult
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to [VersionComparators.compareBugFix].
 */
internal class CompareBugFixReference(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    VersionComparators::class.java,
    "compareBugFix",
    "compareBugFix(Ljava/lang/String;Ljava/lang/String;)Lcom/telsaria/studio/intellij/util/ComparatorResult;",
    0
), Function2<String, String, Any?> {

    /**
     * The receiver is typed Any? and cast on every call, so a null or wrong-type receiver is
     * accepted at construction and fails only here.
     */
    override fun invoke(p1: String, p2: String): ComparatorResult =
        (receiver as VersionComparators).compareBugFix(p1, p2)
}
