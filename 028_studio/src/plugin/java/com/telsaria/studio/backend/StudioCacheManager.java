/*
 * Caches values computed by provider callbacks on IntelliJ user-data holders, such as PSI
 * elements, through the platform's CachedValuesManager. The provider's class name picks the Key,
 * so all calls with instances of one provider class share one cache slot per holder. The provider
 * fills a dependency collection that decides when the cached value goes stale, and computation
 * runs inside a read action. The static getValue helpers look up the project's service instance
 * and delegate to getCachedValue.
 */
package com.telsaria.studio.backend;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public class StudioCacheManager {

    /**
     * Values are held weakly, so an entry can vanish once nothing else references its Key; a later
     * lookup for that name then creates a fresh Key.
     */
    private final Map<String, Key> keys = ContainerUtil.createConcurrentWeakValueMap();
    private final CachedValuesManager cachedValuesManager;

    public StudioCacheManager(CachedValuesManager cachedValuesManager) {
        this.cachedValuesManager = cachedValuesManager;
    }

    public static StudioCacheManager getInstance(Project project) {
        return ServiceManager.getService(project, StudioCacheManager.class);
    }

    public static StudioCacheManager getInstance(PsiElement psiElement) {
        return ServiceManager.getService(psiElement.getProject(), StudioCacheManager.class);
    }

    public static <T> T getValue(PsiElement element, Provider<T> provider) {
        return getInstance(element).getCachedValue(element, provider);
    }

    public static <T, P> T getValue(PsiElement element, P parameter, ParametrizedProvider<T, P> provider) {
        return getInstance(element).getCachedValue(element, parameter, provider);
    }

    public <T extends Key> T getKey(String name) {
        // Synchronizing makes get-or-create atomic, so two threads asking for a new name receive
        // the same Key.
        synchronized (this) {
            Key key = keys.computeIfAbsent(name, Key::create);
            //noinspection unchecked
            return (T) key;
        }
    }

    /**
     * Keys by the runtime class name of the provider; a lambda written in one place yields one
     * class, so every call from there shares a key.
     */
    public <T extends Key> T getKey(Class<?> method) {
        String name = method.getName();
        assert name != null : method + " doesn't have a name; can't be used for cache value provider";
        return getKey(name);
    }

    public <T, H extends UserDataHolder> T getCachedValue(H holder, Provider<T> provider) {
        Key key = getKey(provider.getClass());
        return (T) ReadAction.compute(() ->
                cachedValuesManager.getCachedValue(holder, key, () -> {
                    // Collects what the value depends on; the holder is added first when it is a
                    // PSI element, so changes to it drop the cached value.
                    Set<Object> dependencies = new HashSet<>();
                    if (holder instanceof PsiElement) {
                        dependencies.add(holder);
                    }
                    // Null entries the provider may have added are filtered out before the set
                    // becomes the dependency list; the false argument turns off value tracking.
                    return CachedValueProvider.Result.create(
                            provider.apply(dependencies),
                            ContainerUtil.filter(dependencies, Objects::nonNull));
                }, false)
        );
    }

    public <T, H extends UserDataHolder, P> T getCachedValue(H holder, P parameter, ParametrizedProvider<T, P> provider) {
        Key key = getKey(provider.getClass());
        return (T) ReadAction.compute(() ->
                cachedValuesManager.getParameterizedCachedValue(holder, key, value -> {
                    Set<Object> dependencies = new HashSet<>();
                    if (holder instanceof PsiElement) {
                        dependencies.add(holder);
                    }
                    return CachedValueProvider.Result.create(
                            provider.apply(value, dependencies),
                            ContainerUtil.filter(dependencies, Objects::nonNull));
                }, false, parameter)
        );
    }

    /**
     * Receives the mutable dependency set and adds anything whose change should invalidate the
     * returned value.
     */
    public interface Provider<T> extends Function<Collection<Object>, T> {
        @Override
        T apply(Collection<Object> dependencies);
    }

    public interface ParametrizedProvider<T, P> extends BiFunction<P, Collection<Object>, T> {
        @Override
        T apply(P p, Collection<Object> dependencies);
    }
}
