package com.telsaria.studio.intellij.project.resolve.model;

/**
 * A repository of the project's build, as the Gradle model builder reads it (URL and credentials);
 * a gap: no file of the tree defined it. copyFrom makes a copy of any repository model.
 */
public class RepositoryModelImpl implements RepositoryModel {

    private final String url;
    private final String user;
    private final String password;

    public RepositoryModelImpl(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public static RepositoryModelImpl copyFrom(RepositoryModel model) {
        return new RepositoryModelImpl(model.getUrl(), model.getUser(), model.getPassword());
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
