/*
 * Rewrites two files in the front module so they point at a renamed module: updateBasePath sets
 * "basePath" in polymer.json, at the top level and in each build entry, and updateRestApiUrl sets
 * the "api-url" attribute of the shell element in index.html. Both methods find the file under
 * FrontDesignHelper's front module path for the writer's project, read it whole, change it in
 * memory and write the result back over it. A missing file, JSON that fails to parse, a JSON root
 * that is not an object, or no matching shell element only logs a warning and leaves the file as
 * it was.
 */
package com.telsaria.studio.backend.pm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.util.StudioFiles;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class PolymerModuleUpdater {

    /**
     * Supplies the project, the studio project (for the namespace) and the shared ProjectWriter
     * log used for warnings.
     */
    final ProjectWriter writer;

    PolymerModuleUpdater(ProjectWriter writer) {
        this.writer = writer;
    }

    public void updateBasePath(String restartedModuleName) {
        Path polymerConfigPath = FrontDesignHelper.getFrontModulePath(writer.project)
                .resolve("polymer.json");

        if (!Files.exists(polymerConfigPath)) {
            ProjectWriter.log.warn("polymer.json not found");
            return;
        }

        String polymerConfigContent = StudioFiles.readString(polymerConfigPath);

        JsonElement jsonElement;
        try {
            jsonElement = new JsonParser().parse(polymerConfigContent);
        } catch (JsonSyntaxException e) {
            ProjectWriter.log.warn("Unable to parse polymer.json");
            return;
        }

        if (!jsonElement.isJsonObject()) {
            ProjectWriter.log.warn("Unable to parse polymer.json");
            return;
        }

        // For example, a module name of "app" gives "/app-front/".
        String restartedModulePath = "/" + restartedModuleName + "-front/";

        JsonObject jsonObject = jsonElement.getAsJsonObject();
        jsonObject.addProperty("basePath", restartedModulePath);

        // "builds" must hold an array of objects, because getAsJsonArray and getAsJsonObject throw
        // IllegalStateException for other JSON kinds.
        if (jsonObject.get("builds") != null) {
            for (JsonElement obj : jsonObject.get("builds").getAsJsonArray()) {
                obj.getAsJsonObject().addProperty("basePath", restartedModulePath);
            }
        }

        // The file is re-serialised from the parsed tree with pretty printing, so its original
        // layout is not kept.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        StudioFiles.writeString(polymerConfigPath, gson.toJson(jsonObject));
    }

    public void updateRestApiUrl(String restartedModuleName) {
        Path indexHtmlPath = FrontDesignHelper.getFrontModulePath(writer.project)
                .resolve("index.html");

        if (!Files.exists(indexHtmlPath)) {
            ProjectWriter.log.warn("Polymer index.html not found");
            return;
        }

        String indexHtmlContent = StudioFiles.readString(indexHtmlPath);

        Document document = Jsoup.parse(indexHtmlContent);
        // For example, a module name of "app" gives "/app/rest/".
        String restartModulePath = "/" + restartedModuleName + "/rest/";
        // The tag selector is the project namespace plus "-shell", so a namespace "foo" matches
        // elements named foo-shell.
        Elements shellElement = document.select(writer.studioProject.getNamespace() + "-shell");

        if (shellElement.size() < 1) {
            ProjectWriter.log.warn("Polymer -shell element not found");
            return;
        }

        // Elements.attr sets the attribute on every matched element, not just the first.
        shellElement.attr("api-url", restartModulePath);

        // The whole document is written back as jsoup serialises it, which can reformat markup
        // that was not changed.
        StudioFiles.writeString(indexHtmlPath, document.toString());
    }
}
