package com.telsaria.studio.ui.pico;

import com.telsaria.studio.common.Config;
import com.telsaria.studio.ui.app.SessionManager;

import javax.annotation.Nullable;

import org.eclipse.jetty.server.Server;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * Bean container of the whole server: the parent of every App's AppBeans. The launcher puts it into
 * the servlet context under the attribute "ServerBeans".
 */
public class ServerBeans {

    private MutablePicoContainer pico;

    private Server jettyServer;

    public ServerBeans(Server jettyServer) {
        this.jettyServer = jettyServer;

        pico = new PicoBuilder()
                .withCaching()
                .withJavaEE5Lifecycle()
                .build();

        pico.addComponent(Config.class);
        pico.addComponent(SessionManager.class);

        pico.start();
    }

    public MutablePicoContainer getPico() {
        return pico;
    }

    public <T> T getBean(Class<T> beanClass) {
        T bean = getBeanOrNull(beanClass);
        if (bean != null) {
            return bean;
        } else {
            throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
        }
    }

    @Nullable
    public <T> T getBeanOrNull(Class<T> beanClass) {
        //noinspection unchecked
        return (T) pico.getComponent(beanClass);
    }

    public Server getJettyServer() {
        return jettyServer;
    }

    public void dispose() {
        pico.dispose();
    }
}
