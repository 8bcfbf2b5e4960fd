/*
 * Builds a root PicoContainer for server-wide beans: a UI settings store, plugin manager and
 * loader, job scheduler, and server controller and settings, each held as one cached instance. The
 * constructor registers them and starts the container at once, so it is usable when construction
 * returns; getBean throws IllegalStateException where findBean returns null.
 */
package com.telsaria.studio.ui.container;

import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.plugin.loading.PluginLoader;
import com.telsaria.studio.common.ComponentContext;
import com.telsaria.studio.ui.app.UiSettingsStore;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

public class ServerBeanContainer implements ComponentContext {

    public static final String SERVER_BEANS_NAME = "ServerBeans";

    private MutablePicoContainer container;

    /**
     * Built without a parent, so lookups here never fall back to another container.
     */
    public ServerBeanContainer() {
        container = new PicoBuilder()
                .withCaching()
                .withJavaEE5Lifecycle()
                .build();

        container.addComponent(UiSettingsStore.class);
        container.addComponent(PluginManager.class);
        container.addComponent(PluginLoader.class);

        container.addComponent(com.telsaria.studio.backend.jobs.JobScheduler.class);
        container.addComponent(com.telsaria.studio.ui.server.ServerController.class);
        container.addComponent(com.telsaria.studio.ui.server.ServerSettings.class);

        container.start();
    }

    public MutablePicoContainer getContainer() {
        return container;
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        T bean = findBean(beanClass);
        if (bean != null) {
            return bean;
        } else {
            throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
        }
    }

    @Override
    @Nullable
    public <T> T findBean(Class<T> beanClass) {
        return container.getComponent(beanClass);
    }

    public void dispose() {
        container.dispose();
    }
}
