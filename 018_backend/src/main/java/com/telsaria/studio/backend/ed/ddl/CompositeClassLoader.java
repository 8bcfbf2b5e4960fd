/*
 * Looks up classes through a fixed, ordered list of loaders and returns the first match, so Groovy
 * scripts compiled by CustomDbLoader can resolve both Groovy runtime classes and this plugin's
 * classes.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.collect.ImmutableList;

import java.util.List;

class CompositeClassLoader extends ClassLoader {

    private final List<ClassLoader> classLoaders;
    final CustomDbLoader customDbLoader;

    CompositeClassLoader(CustomDbLoader customDbLoader, ClassLoader... classLoaders) {
        this.customDbLoader = customDbLoader;
        // The varargs are copied into an immutable list, so their order is the lookup priority and
        // cannot change later.
        this.classLoaders = ImmutableList.copyOf(classLoaders);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // A ClassNotFoundException only moves the lookup to the next loader; it is logged at debug
        // level.
        for (ClassLoader classLoader : classLoaders) {
            try {
                Class<?> clazz = classLoader.loadClass(name);
                if (resolve) {
                    resolveClass(clazz);
                }

                return clazz;
            } catch (ClassNotFoundException ignored) {
                customDbLoader.log.debug("Unable to load class {} with {} class loader", name, classLoader.toString());
            }
        }

        // Reached only when every loader failed, or when the list is empty.
        throw new ClassNotFoundException();
    }
}
