package com.telsaria.studio.backend.model;

import com.intellij.openapi.project.Project;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A detached dependency: type and coordinates copied from another dependency (for example a
 * build-script PSI one), so it stays readable after the script changes, or parsed from a Gradle or
 * Maven text; the project properties' dependency table edits it.
 */
public class ModuleDependencyModel extends ModuleDependency {
    // A Gradle line as toString() writes it: configuration, then the quoted coordinates
    private static final Pattern GRADLE_TEXT = Pattern.compile("^\\s*(\\w+)\\s*\\(?\\s*['\"]([^'\"]*)['\"]\\s*\\)?\\s*$");
    private static final Pattern MAVEN_TEXT = Pattern.compile("^\\s*<dependency>(.*)</dependency>\\s*$", Pattern.DOTALL);

    private ModuleDependencyType type;
    private String groupId;
    private String artifactId;
    private String version;

    public ModuleDependencyModel(@NotNull ModuleDependency dependency) {
        this.type = dependency.getType();
        this.groupId = dependency.getGroupId();
        this.artifactId = dependency.getArtifactId();
        this.version = dependency.getVersion();
    }

    private ModuleDependencyModel(@NotNull ModuleDependencyType type, @NotNull String[] coordinates) {
        this.type = type;
        this.groupId = coordinates.length > 0 ? coordinates[0] : "";
        this.artifactId = coordinates.length > 1 ? coordinates[1] : "";
        this.version = coordinates.length > 2 ? coordinates[2] : "";
    }

    /**
     * Parses a Gradle dependency line such as {@code compile 'group:artifact:version'}; null when
     * the text is no such line.
     */
    @Nullable
    public static ModuleDependencyModel fromGradleText(@Nullable Project project, @NotNull String text) {
        Matcher matcher = GRADLE_TEXT.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return new ModuleDependencyModel(ModuleDependencyType.fromText(matcher.group(1)),
                matcher.group(2).trim().split(FIELDS_DELIMITER, -1));
    }

    /**
     * Parses a Maven {@code <dependency>} element (groupId, artifactId, version and scope); null when
     * the text is no such element.
     */
    @Nullable
    public static ModuleDependencyModel fromMavenText(@Nullable Project project, @NotNull String text) {
        Matcher matcher = MAVEN_TEXT.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        String body = matcher.group(1);
        String scope = mavenTag(body, "scope");
        ModuleDependencyType type = scope.isEmpty() ? ModuleDependencyType.IMPLEMENTATION
                : "test".equals(scope) ? ModuleDependencyType.TEST_IMPLEMENTATION
                : ModuleDependencyType.fromText(scope);
        return new ModuleDependencyModel(type,
                new String[]{mavenTag(body, "groupId"), mavenTag(body, "artifactId"), mavenTag(body, "version")});
    }

    @NotNull
    private static String mavenTag(@NotNull String body, @NotNull String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">\\s*([^<]*?)\\s*</" + tag + ">").matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }

    public void setType(@NotNull ModuleDependencyType type) {
        this.type = type;
    }

    /**
     * Takes over the type and coordinates of the given dependency.
     */
    public void copyFrom(@NotNull ModuleDependency dependency) {
        this.type = dependency.getType();
        this.groupId = dependency.getGroupId();
        this.artifactId = dependency.getArtifactId();
        this.version = dependency.getVersion();
    }

    @NotNull
    @Override
    public ModuleDependencyType getType() {
        return type;
    }

    @NotNull
    @Override
    public String getGroupId() {
        return groupId;
    }

    @NotNull
    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @NotNull
    @Override
    public String getVersion() {
        return version;
    }
}
