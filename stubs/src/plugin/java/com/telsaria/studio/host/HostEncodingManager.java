// Stands in for the IDE's encoding managers: the application's EncodingManager and a project's
// EncodingProjectManager, as which the host registers one each (the core registers its own CoreEncodingRegistry
// as the first and none as the second). kotlin-compiler's EncodingManager and EncodingProjectManager lack the IDE's
// default-charset setter and the default charset of properties files: callers reach them through the static forms
// below. A file's encoding is the default charset, as the core's; a project has one default for its properties files.
package com.telsaria.studio.host;

import com.intellij.core.CoreEncodingProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingManager;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HostEncodingManager extends CoreEncodingProjectManager {
    /** The default charset: the system's until one is set, as the core's. */
    private volatile Charset defaultCharset = super.getDefaultCharset();
    /** The default charset of properties files: none until one is set. */
    private volatile Charset propertiesFilesCharset;

    @NotNull
    @Override
    public Charset getDefaultCharset() {
        return defaultCharset;
    }

    /** EncodingManager.setDefaultCharsetName: the charset of that name becomes the default. */
    public static void setDefaultCharsetName(@NotNull EncodingManager manager, @NotNull String name) {
        ((HostEncodingManager) manager).defaultCharset = Charset.forName(name);
    }

    /** EncodingProjectManager.getDefaultCharsetForPropertiesFiles: the project's, for any file. */
    @Nullable
    public static Charset getDefaultCharsetForPropertiesFiles(@NotNull EncodingProjectManager manager, @Nullable VirtualFile file) {
        return ((HostEncodingManager) manager).propertiesFilesCharset;
    }

    /** EncodingProjectManager.setDefaultCharsetForPropertiesFiles: the project's, for any file. */
    public static void setDefaultCharsetForPropertiesFiles(@NotNull EncodingProjectManager manager, @Nullable VirtualFile file,
                                                           @Nullable Charset charset) {
        ((HostEncodingManager) manager).propertiesFilesCharset = charset;
    }
}
