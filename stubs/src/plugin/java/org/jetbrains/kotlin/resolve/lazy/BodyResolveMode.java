// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.resolve.lazy.BodyResolveMode (not in
// kotlin-compiler): how much of a declaration's body analyze() resolves; the callers ask only for PARTIAL.
package org.jetbrains.kotlin.resolve.lazy;

public enum BodyResolveMode {
    PARTIAL
}
