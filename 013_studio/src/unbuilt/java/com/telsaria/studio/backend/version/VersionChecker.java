/*
 * Fetches the newest published Studio version from a fixed text file over HTTP and returns it only
 * when it is newer than the running version. It returns null in offline mode, when the file cannot
 * be read, when the file is empty, or when the running version is not older.
 */
package com.telsaria.studio.backend.version;

import com.telsaria.studio.backend.project.VersionComparator;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioPaths;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionChecker {

    private Logger log = LoggerFactory.getLogger(getClass());

    public static final Pattern VERSION_SEPARATOR_PATTERN = Pattern.compile("[\\.-]");

    private StudioConfig config;

    public VersionChecker(StudioConfig config) {
        this.config = config;
    }

    @Nullable
    public String getLatestVersion() {
        if (config.isOfflineMode())
            return null;

        String latestVersion = null;

        try (Scanner scanner = new Scanner(new URL("http://updates.example/studio/studio-version.txt").openStream())) {
            if (scanner.hasNext()) {
                // Only the first whitespace-delimited token of the file is used.
                latestVersion = StringUtils.trimToNull(scanner.next());
            } else {
                log.warn("Unable to read last version of Studio. File http://updates.example/studio/studio-version.txt is empty");
            }
        } catch (IOException e) {
            // latestVersion stays null here, so the method falls through to return null.
            log.warn("Unable to read last version of Studio: " + e);
        }

        if (latestVersion != null) {
            VersionComparator comparator = new VersionComparator();
            // A negative result is taken to mean the running version is older. For example, a
            // running version of 1.2 against 1.3 returns "1.3".
            if (comparator.compareVersions(StudioPaths.getStudioVersion(), latestVersion) < 0)
                return latestVersion;
        }

        return null;
    }
}
