/*
 * Read-only view of an app component for listing. It exposes identity (the non-null group and
 * artifact ids), display text, rating, update time, compatibility entries, category, tags, vendor
 * contacts and downloads. isBundled defaults to false, so implementations report bundling only by
 * overriding it.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AppComponentDescriptor {

    String getId();

    String getName();

    String getAbout();

    String getDescription();

    String getDescriptionHtml();

    int getWeight();

    @Nullable
    String getRating();

    Optional<LocalDateTime> getUpdateDateTime();

    /**
     * Sits beside getUpdateDateTime, which may be empty.
     */
    long getUpdatedTimeMills();

    @NotNull
    String getGroupId();

    @NotNull
    String getArtifactId();

    List<AppComponentCompatibilityInfo> getCompatibilityList();

    String getCategory();

    List<String> getTags();

    String getVendor();

    String getVendorEmail();

    String getVendorUrl();

    String getDownloads();

    default boolean isBundled() {
        return false;
    }
}
