/*
 * Holds one add-on descriptor's properties behind the AppComponentDescriptor getters, with plain
 * setters for whatever code fills it in, plus a deleted flag. Most fields start as null, zero or
 * false. groupId and artifactId start as empty strings, and tags and compatibilityList start as
 * empty mutable lists, so those getters return non-null values unless a setter is given null. The
 * list getters hand back the stored lists themselves. The only derived value is the update time,
 * which turns the stored milliseconds into a local date-time.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The common base of the add-on descriptors (a gap: no file of the tree defined it): the descriptor's
 * properties as the marketplace's JSON gives them (MarketplaceAppComponentDescriptor) or as a custom
 * add-on's coordinates set them (AppComponentUtils.createCustomAppComponentDescriptor), and the
 * "deleted" mark that the add-ons dialog sets on a descriptor it removes from the project.
 */
public abstract class AbstractAppComponentDescriptor implements AppComponentDescriptor {

    private String id;
    private String name;
    private String about;
    private String description;
    private String descriptionHtml;
    private int weight;
    private String rating;
    /**
     * Milliseconds since the epoch. Zero or a negative value means the descriptor has no update
     * time.
     */
    private long updatedTimeMills;
    private String groupId = "";
    private String artifactId = "";
    /**
     * Starts as an empty mutable list, so getCompatibilityList returns non-null until a setter
     * passes null.
     */
    private List<AppComponentCompatibilityInfo> compatibilityList = new ArrayList<>();
    private String category;
    private List<String> tags = new ArrayList<>();
    private String vendor;
    private String vendorEmail;
    private String vendorUrl;
    private String downloads;
    private boolean deleted;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Nullable
    @Override
    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    /** The update time, when the descriptor has one (milliseconds since the epoch). */
    @Override
    public Optional<LocalDateTime> getUpdateDateTime() {
        // Example: 86400000 gives 1970-01-02T00:00 when the system zone is UTC, and a shifted
        // local time in other zones. Zero gives an empty Optional. The system zone is read on
        // every call, so the result follows later changes to the default zone.
        return updatedTimeMills > 0
                ? Optional.of(LocalDateTime.ofInstant(Instant.ofEpochMilli(updatedTimeMills), ZoneId.systemDefault()))
                : Optional.empty();
    }

    @Override
    public long getUpdatedTimeMills() {
        return updatedTimeMills;
    }

    public void setUpdatedTimeMills(long updatedTimeMills) {
        this.updatedTimeMills = updatedTimeMills;
    }

    @NotNull
    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(@NotNull String groupId) {
        this.groupId = groupId;
    }

    @NotNull
    @Override
    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(@NotNull String artifactId) {
        this.artifactId = artifactId;
    }

    @Override
    public List<AppComponentCompatibilityInfo> getCompatibilityList() {
        // Returns the stored list itself, so a caller that adds or removes entries changes this
        // descriptor.
        return compatibilityList;
    }

    /**
     * Stores the passed list by reference, so later changes to that list show through the getter.
     */
    public void setCompatibilityList(List<AppComponentCompatibilityInfo> compatibilityList) {
        this.compatibilityList = compatibilityList;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public List<String> getTags() {
        // As with the compatibility list, this is the live list, not a copy.
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public String getVendorEmail() {
        return vendorEmail;
    }

    public void setVendorEmail(String vendorEmail) {
        this.vendorEmail = vendorEmail;
    }

    @Override
    public String getVendorUrl() {
        return vendorUrl;
    }

    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }

    @Override
    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    /** Marked by the add-ons dialog when the add-on is removed from the project. */
    public boolean isDeleted() {
        // Starts false; setDeleted(false) clears the mark again.
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
