/*
 * Exercises CubaVersionComparator and the static helpers of BaseProjectVersions. Some calls take
 * plain version strings; others take BaseProjectsGroup objects built by group. The expected
 * results trace how numeric parts, snapshot lines and major.minor bounds are ordered.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Version comparison as the studio uses it: BaseProjectsRepo sorts the available versions, the
 * platform_X_Y_plus checks pick features, MigrationProcessor chooses the migrators to run.
 */
class BaseProjectVersionsTest {

    /**
     * Builds a group with the same string in both version arguments, no projects and no plugins,
     * and a templates path.
     */
    private static BaseProjectsGroup group(String name, String version) {
        return new BaseProjectsGroup(name, version, version, Collections.emptyList(), Collections.emptyList(),
                Paths.get("templates"));
    }

    @Test
    void sortListsNewestFirstComparingNumbersAsNumbers() {
        // Trace: parts are compared as numbers, so 6.10 ranks above 6.9 and 6.9.10 above 6.9.2,
        // where text order would put 6.9 after 6.10. 6.10-SNAPSHOT ends up above 6.10.0.
        List<String> versions = new ArrayList<>(Arrays.asList("6.8.1", "6.10.0", "6.9.2", "6.10-SNAPSHOT", "6.9.10"));
        BaseProjectVersions.sort(versions);
        assertEquals(Arrays.asList("6.10-SNAPSHOT", "6.10.0", "6.9.10", "6.9.2", "6.8.1"), versions);
    }

    @Test
    void comparatorRanksSnapshotLineAboveItsReleasesAndIsAntisymmetric() {
        CubaVersionComparator comparator = new CubaVersionComparator();
        // Each uneven pair is checked in both orders, so a comparator that broke antisymmetry
        // would fail one side.
        assertEquals(0, comparator.compare("6.8.4", "6.8.4"));
        assertTrue(comparator.compare("6.8-SNAPSHOT", "6.8.9") > 0);
        assertTrue(comparator.compare("6.8.9", "6.8-SNAPSHOT") < 0);
        // For 7.0 against 6.10.3, the major part decides before minor 10 is looked at.
        assertTrue(comparator.compare("7.0", "6.10.3") > 0);
        assertTrue(comparator.compare("6.10.3", "7.0") < 0);
        // a major.minor bound stands above the patch releases of its line
        assertTrue(comparator.compare("6.8", "6.8.1") > 0);
        assertTrue(comparator.compare("6.8.1", "6.8") < 0);
    }

    @Test
    void platformChecksSplitAtTheirVersion() {
        // 6.8-SNAPSHOT ranks above the 6.8 releases but is still below the 6.9 line, while
        // 6.9-SNAPSHOT already counts as 6.9.
        assertFalse(BaseProjectVersions.platform_6_9_plus(group("cuba", "6.8.4")));
        assertFalse(BaseProjectVersions.platform_6_9_plus(group("cuba", "6.8-SNAPSHOT")));
        assertTrue(BaseProjectVersions.platform_6_9_plus(group("cuba", "6.9.0")));
        assertTrue(BaseProjectVersions.platform_6_9_plus(group("cuba", "6.9-SNAPSHOT")));

        assertFalse(BaseProjectVersions.platform_6_8_4_plus(group("cuba", "6.8.3")));
        assertTrue(BaseProjectVersions.platform_6_8_4_plus(group("cuba", "6.8.4")));
        // 6.8.10 passes because the patch part is compared as a number: 10 is greater than 4.
        assertTrue(BaseProjectVersions.platform_6_8_4_plus(group("cuba", "6.8.10")));
    }

    @Test
    void migrationPicksTheLinesAfterCurrentUpToTarget() {
        List<String> migrators = Arrays.asList("6.10", "6.7", "6.9", "6.8", "6.6");
        // Trace: the migrator lines come in any order. The current 6.7.3 excludes 6.6 and 6.7, the
        // target 6.10.1 includes 6.10, and the result is ascending.
        assertEquals(Arrays.asList("6.8", "6.9", "6.10"), BaseProjectVersions.getBetween(migrators, "6.7.3", "6.10.1"));

        // compareMajorMinor ignores the patch part, so 6.8.1 and 6.8.4 are equal. It throws when
        // the group names differ, and getMajorMinor throws for a version with a single part.
        assertEquals(0, BaseProjectVersions.compareMajorMinor(group("cuba", "6.8.1"), group("cuba", "6.8.4")));
        assertTrue(BaseProjectVersions.compareMajorMinor(group("cuba", "6.10.0"), group("cuba", "6.9.5")) > 0);
        assertTrue(BaseProjectVersions.compareMajorMinor(group("cuba", "6.8.0"), group("cuba", "6.9.5")) < 0);
        assertThrows(IllegalArgumentException.class,
                () -> BaseProjectVersions.compareMajorMinor(group("cuba", "6.8.1"), group("other", "6.8.1")));
        assertThrows(IllegalArgumentException.class, () -> BaseProjectVersions.getMajorMinor("6"));
    }

    @Test
    void versionTextHelpers() {
        // The RC part is dropped and SNAPSHOT is kept, while a plain release passes through
        // unchanged.
        assertEquals("6.5-SNAPSHOT", BaseProjectVersions.unlessRCVersion("6.5.RC12-SNAPSHOT"));
        assertEquals("6.5.2", BaseProjectVersions.unlessRCVersion("6.5.2"));
        assertEquals("6.9", BaseProjectVersions.getMajorMinor("6.9-SNAPSHOT"));

        // getLatestRelease skips the snapshot and returns the first release in the list. With only
        // a snapshot present it returns that snapshot, and with an empty list it returns null.
        List<BaseProjectsGroup> newestFirst = Arrays.asList(group("cuba", "6.10-SNAPSHOT"), group("cuba", "6.9.2"));
        assertEquals("6.9.2", BaseProjectVersions.getLatestRelease(newestFirst).getVersion());
        assertEquals("6.10-SNAPSHOT",
                BaseProjectVersions.getLatestRelease(newestFirst.subList(0, 1)).getVersion());
        assertNull(BaseProjectVersions.getLatestRelease(Collections.emptyList()));
    }
}
