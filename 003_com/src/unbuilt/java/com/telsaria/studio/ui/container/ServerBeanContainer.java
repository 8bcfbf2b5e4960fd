/*
 * Creates and starts the root PicoContainer of application-wide beans, which has no parent, and
 * keeps the embedded Jetty Server once one is set. Beans are cached singletons reached through
 * getBean or findBean, and shutdown disposes the container at most once.
 */
package com.telsaria.studio.ui.container;

import com.telsaria.studio.backend.ed.ddl.DdlHelper;
import com.telsaria.studio.backend.license.SubscriptionManager;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.dynamic.PluginLoader;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.ui.app.SessionRegistry;
import com.telsaria.studio.ui.discovery.BroadcastManager;
import com.telsaria.studio.ui.discovery.PeerDiscovery;

import javax.annotation.Nullable;

import org.eclipse.jetty.server.Server;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.lifecycle.LifecycleState;

public class ServerBeanContainer
        implements ServiceLocator {

    public static final String SERVER_BEANS_NAME = "ServerBeans";

    private MutablePicoContainer container;

    private Server server;

    public ServerBeanContainer() {
        // No parent container, so a lookup that misses here ends the search; caching and JavaEE5
        // lifecycle match the project containers built on top of it.
        container = new PicoBuilder().withCaching().withJavaEE5Lifecycle().build();

        container.addComponent(SessionRegistry.class);
        container.addComponent(PluginRegistry.class);
        container.addComponent(PluginLoader.class);
        container.addComponent(SubscriptionManager.class);
        container.addComponent(BroadcastManager.class);
        container.addComponent(PeerDiscovery.class);
        container.addComponent(Config.class);
        container.addComponent(DdlHelper.class);

        container.start();
    }

    public MutablePicoContainer getContainer() {
        return container;
    }

    @Override
    public <T> T getBean(Class<T> type) {
        // Throws IllegalStateException naming the class whenever findBean returns null.
        T result = findBean(type);
        if (result != null) {
            return result;
        }
        throw new IllegalStateException("Cannot get bean of class " + type.getName());
    }

    @Override
    @Nullable
    public <T> T findBean(Class<T> type) {
        return (T) container.getComponent(type);
    }

    public void shutdown() {
        // A null lifecycle state also skips dispose.
        LifecycleState lifecycleState = container.getLifecycleState();
        // skip if already disposed so that dispose is not called twice
        if (lifecycleState != null && !lifecycleState.isDisposed()) {
            container.dispose();
        }
    }

    public void setServer(Server server) {
        // Stays null until setServer is called, which is why getServer is marked @Nullable.
        this.server = server;
    }

    @Nullable
    public Server getServer() {
        return server;
    }
}
