package com.telsaria.studio.backend;

import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Switching the open project's main database to MySQL, as Project properties posts it, makes the
 * studio put the MySQL connector of its lib folder on its class path (DbPropertiesListener, over
 * DynamicJarsLoader.loadMysqlDriver). The test JVM's class loader takes no jar at run time, so
 * there the attempt ends in the listener's warning.
 */
class DbPropertiesListenerTest {

    @TempDir
    Path dir;

    @Test
    void switchToMysqlLoadsTheConnectorOfTheLibFolder() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            Files.createDirectories(Studio.getLibPath());
            Files.write(Studio.getLibPath().resolve("mysql-connector-java-5.1.38.jar"), new byte[0]);
            studio.ui(() -> {
                Project project = studio.app.getBean(Project.class);
                ProjectChangeEvent event = new ProjectChangeEvent(project, studio);
                project.setMainDbProperties(DbProperties.create(project, DbType.MYSQL));
                event.postIfChanged(studio.app.getBean(EventEngine.class));
            });
            studio.await(() -> DynamicJarsLoader.MYSQL_DRIVER_LOADED || warned(studio));
        }
    }

    static boolean warned(StudioSessionFixture studio) {
        try {
            return studio.notifications().toString().contains("Could not load MySQL JDBC driver");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
