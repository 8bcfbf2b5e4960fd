/*
 * Core-block module, flagged only as a core jar, that also locates its database scripts under the
 * cached source tree and reports whether init scripts exist for a given database type.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoreModule extends BaseModule {

    private static Log log = LogFactory.getLog(CoreModule.class);

    public CoreModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, true, false, false, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "coreModule";
    }

    @Override
    public boolean isSameModule(Module module) {
        return module instanceof Module.Core;
    }

    public Path getDbPath() {
        return getSrcPath().resolve("db");
    }

    /**
     * Looks one level down: each subdirectory of db is checked for an init/ID entry, where ID is
     * the database type's id, for example db/x/init/ID. Plain files directly under db are skipped.
     */
    public boolean hasInitScripts(DbType dbType) {
        Path db = getDbPath();
        if (Files.exists(db)) {
            try (DirectoryStream<Path> moduleDirsStream = Files.newDirectoryStream(db))  {
                for (Path moduleDirPath : moduleDirsStream) {
                    if (Files.isDirectory(moduleDirPath)) {
                        if (Files.exists(moduleDirPath.resolve("init").resolve(dbType.getId()))) {
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                // An I/O failure while listing is only logged, and the method then falls through
                // to false.
                log.warn("Exception when check init scripts of base projects. Path: " + db);
            }
        } else {
            // A missing db directory is reported as having init scripts.
            return true;
        }
        return false;
    }
}
