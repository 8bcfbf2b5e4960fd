/*
 * Value type for group:artifact:version coordinates, parsed from and printed as a colon-separated
 * string. equals and hashCode use all three parts, while equalsIgnoreVersion and checkName compare
 * only group and artifact.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ArtifactCoordinates {

    @NotNull
    final String myGroupId;

    @NotNull
    final String myArtifactId;

    @NotNull
    private final String myVersion;

    public ArtifactCoordinates(@NotNull String groupId, @NotNull String artifactId, @NotNull String version) {
        myGroupId = groupId;
        myArtifactId = artifactId;
        myVersion = version;
    }

    /**
     * Requires exactly three parts: "g:a:1.0" parses, while "g:a" and "g:a:1:x" throw. Because
     * split drops trailing empty strings, "g:a:" also throws, but "::1" is accepted with an empty
     * group and artifact.
     */
    public static ArtifactCoordinates parse(@NotNull String coordinates) {
        String[] parts = coordinates.split(":");

        if(parts.length != 3) {
            throw new IllegalArgumentException(String.format("Invalid artifact coordinates record '%s'", coordinates));
        }

        return new ArtifactCoordinates(parts[0], parts[1], parts[2]);
    }

    /**
     * Returns false for null; the versions may differ, so "g:a:1" matches "g:a:2".
     */
    public boolean equalsIgnoreVersion(ArtifactCoordinates added) {
        if (this == added) return true;
        if (added == null) return false;

        return Objects.equals(myGroupId, added.myGroupId) &&
                Objects.equals(myArtifactId, added.myArtifactId);
    }

    /**
     * Compares the fields with String.equals directly, relying on their non-null contract.
     */
    boolean checkName(@NotNull String groupId, @NotNull String artifactId){
        return myGroupId.equals(groupId) && myArtifactId.equals(artifactId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArtifactCoordinates that = (ArtifactCoordinates) o;

        if (!Objects.equals(myGroupId, that.myGroupId)) return false;
        if (!Objects.equals(myArtifactId, that.myArtifactId)) return false;
        return Objects.equals(myVersion, that.myVersion);
    }

    @Override
    public int hashCode() {
        // Combines all three parts, matching equals, so equal coordinates hash alike in sets and
        // maps.
        int result = myGroupId.hashCode();
        result = 31 * result + myArtifactId.hashCode();
        result = 31 * result + myVersion.hashCode();
        return result;
    }

    /**
     * Parses first, so a malformed string throws IllegalArgumentException instead of returning
     * false.
     */
    public boolean equalsIgnoreVersion(@NotNull String coordinates) {
        return equalsIgnoreVersion(ArtifactCoordinates.parse(coordinates));
    }

    @Override
    public String toString() {
        return myGroupId + ":" + myArtifactId + ":" + myVersion;
    }
}
