package com.telsaria.studio.ui.pico;

import com.telsaria.studio.backend.ed.ddl.HsqlServer;
import com.telsaria.studio.backend.license.SubscriptionManager;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.plugin.dynamic.DynamicUiComponentLoader;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.ui.app.SessionManager;
import com.telsaria.studio.ui.licenseudp.UdpBroadcastReceiver;
import com.telsaria.studio.ui.licenseudp.UdpBroadcastSender;

import javax.annotation.Nullable;

import org.eclipse.jetty.server.Server;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * Bean container of the whole server, one per Studio process. The launcher creates it, sets the
 * Jetty server, registers its SessionManager as HTTP session listener and puts it into the servlet
 * context under "ServerBeans"; every App's AppBeans uses it as parent, so the beans here are
 * shared by all sessions.
 */
public class ServerBeans implements BeanProvider {

    public static final String SERVER_BEANS_ATTRIBUTE = "ServerBeans";

    private MutablePicoContainer pico;

    private Server jettyServer;

    public ServerBeans() {
        // Same lifecycle as the App and project containers: @PostConstruct on start, @PreDestroy
        // on dispose.
        pico = new PicoBuilder()
                .withCaching()
                .withJavaEE5Lifecycle()
                .build();

        pico.addComponent(Config.class);
        pico.addComponent(SubscriptionManager.class);
        pico.addComponent(UdpBroadcastSender.class);
        pico.addComponent(UdpBroadcastReceiver.class);
        pico.addComponent(DynamicUiComponentLoader.class);
        pico.addComponent(PluginsRepository.class);
        // One per process: the HSQLDB servers started for projects, and the HTTP sessions of all
        // UIs (the launcher registers this instance as the session listener).
        pico.addComponent(HsqlServer.class);
        pico.addComponent(SessionManager.class);

        pico.start();
    }

    public MutablePicoContainer getPico() {
        return pico;
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        T bean = getBeanOrNull(beanClass);
        if (bean != null) {
            return bean;
        } else {
            throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
        }
    }

    @Nullable
    @Override
    public <T> T getBeanOrNull(Class<T> beanClass) {
        return pico.getComponent(beanClass);
    }

    public void setJettyServer(Server jettyServer) {
        this.jettyServer = jettyServer;
    }

    /**
     * Null until the launcher sets it.
     */
    @Nullable
    public Server getJettyServer() {
        return jettyServer;
    }

    public void dispose() {
        pico.dispose();
    }
}
