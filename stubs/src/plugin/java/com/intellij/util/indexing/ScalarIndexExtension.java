// Stand-in for IntelliJ's com.intellij.util.indexing.ScalarIndexExtension (IDE platform, not in
// kotlin-compiler): a file index whose keys carry no values; the members its subclasses override.
// The host declares each one as an extension of EXTENSION_POINT_NAME, where FileBasedIndex finds it.
package com.intellij.util.indexing;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.io.KeyDescriptor;

import org.jetbrains.annotations.NotNull;

public abstract class ScalarIndexExtension<K> {
    public static final ExtensionPointName<ScalarIndexExtension<?>> EXTENSION_POINT_NAME =
            ExtensionPointName.create("com.intellij.fileBasedIndex");

    @NotNull
    public abstract ID<K, Void> getName();

    @NotNull
    public abstract DataIndexer<K, Void, FileContent> getIndexer();

    @NotNull
    public abstract KeyDescriptor<K> getKeyDescriptor();

    @NotNull
    public abstract FileBasedIndex.InputFilter getInputFilter();

    public abstract boolean dependsOnFileContent();

    public abstract int getVersion();
}
