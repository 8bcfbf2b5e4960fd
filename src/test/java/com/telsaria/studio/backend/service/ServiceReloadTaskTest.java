/*
 * Opens a studio session, points the web app properties at an extra spring file that declares one
 * remote service, then imports the project and waits for one service. Rewriting the spring file
 * with two entries should raise the project's service count to two. The files are written before
 * importProject, so the first load already sees them.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web module's spring file (cuba.springContextConfig) of the open project changed outside the
 * studio is read again: a remote service added there joins the project's services.
 */
class ServiceReloadTaskTest {

    /**
     * The path is relative to the project folder, as studio.write and studio.read expect.
     */
    static final String SPRING = "modules/web/src/com/company/sales/web-spring.xml";

    @TempDir
    Path dir;

    @Test
    void springFileChangedOutsideIsRead() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            String props = "modules/web/src/com/company/sales/web-app.properties";
            // The "+" prefix adds this file to the inherited springContextConfig value rather than
            // replacing it.
            studio.write(props, studio.read(props) + "cuba.springContextConfig = +com/company/sales/web-spring.xml\n");
            studio.write(SPRING, spring("<entry key=\"sales_CustomerService\" value=\"com.company.sales.service.CustomerService\"/>"));
            studio.importProject();
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            studio.await(() -> project.getServices().size() == 1);

            studio.write(SPRING, spring("<entry key=\"sales_CustomerService\" value=\"com.company.sales.service.CustomerService\"/>\n"
                    + "<entry key=\"sales_OrderService\" value=\"com.company.sales.service.OrderService\"/>"));
            studio.await(() -> project.getServices().size() == 2);
        }
    }

    /**
     * Wraps the given map entries in the remoteServices property of a WebRemoteProxyBeanCreator
     * bean; each entry maps a service name to a class name.
     */
    private static String spring(String entries) {
        return "<beans xmlns=\"http://www.springframework.org/schema/beans\">\n"
                + "    <bean class=\"com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator\">\n"
                + "        <property name=\"remoteServices\">\n            <map>\n" + entries + "\n            </map>\n"
                + "        </property>\n    </bean>\n</beans>\n";
    }
}
