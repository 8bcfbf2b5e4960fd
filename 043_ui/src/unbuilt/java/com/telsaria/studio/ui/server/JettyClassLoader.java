/*
 * Class loader whose getResource searches its own URLs first and asks the parent only when nothing
 * is found there, reversing the usual parent-first order for resources.
 */
package com.telsaria.studio.ui.server;

import com.intellij.util.lang.UrlClassLoader;
import com.intellij.util.lang.UrlClassLoader.Builder;

import java.net.URL;
import java.util.Objects;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

class JettyClassLoader extends UrlClassLoader {

    protected JettyClassLoader(@NotNull Builder builder) {
        super(builder, false);
    }

    @Nullable
    @Override
    public URL getResource(String resourceName) {
        Objects.requireNonNull(resourceName);
        URL resource = findResource(resourceName);
        if (resource == null) {
            ClassLoader parent = getParent();
            if (parent != null) {
                resource = parent.getResource(resourceName);
            }
        }
        return resource;
    }
}
