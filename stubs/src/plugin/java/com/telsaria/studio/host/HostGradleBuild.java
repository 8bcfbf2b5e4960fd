// Stand-in for the Gradle build that the IDE's Gradle import runs over a project folder (Gradle evaluating the folder's
// settings.gradle and build.gradle, with the platform's Gradle plug-in's `cuba` extension; neither Gradle nor that plug-in is
// served here). No Groovy runs: a plain reader takes from the scripts the assignments and declarations that the
// plug-in's Gradle model builders ask for (the root project's name, its modules from settings.gradle, ext properties
// and def variables, the cuba block, repositories, dependencies, applied plug-ins and declared tasks with their plain
// properties, in the root script and in configure/allprojects/subprojects blocks), substituting ${...} and $name in
// double-quoted strings. What it cannot read stays unset; nothing is resolved (the buildscript's class path neither).
package com.telsaria.studio.host;

import com.intellij.openapi.diagnostic.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvedConfiguration;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.artifacts.repositories.ArtifactRepository;
import org.gradle.api.artifacts.repositories.PasswordCredentials;
import org.gradle.api.initialization.dsl.ScriptHandler;
import org.gradle.api.internal.artifacts.repositories.DefaultMavenArtifactRepository;
import org.gradle.api.internal.artifacts.repositories.DefaultMavenLocalArtifactRepository;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.PluginManager;
import org.gradle.api.tasks.TaskContainer;

public final class HostGradleBuild {
    private static final Logger LOG = Logger.getInstance(HostGradleBuild.class);
    private static final Pattern STATEMENT_NAME = Pattern.compile("^([A-Za-z_][\\w.]*)\\s*(.*)$", Pattern.DOTALL);
    private static final Pattern INTERPOLATION = Pattern.compile("\\$\\{([^}]*)}|\\$([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*)");
    private static final Pattern HAS_PROPERTY = Pattern.compile("^(?:[\\w.]+\\.)?hasProperty\\((.*)\\)$", Pattern.DOTALL);
    private static final Pattern INDEXED = Pattern.compile("^[\\w.]+\\[(.*)]$", Pattern.DOTALL);
    private static final Pattern NEW_FILE = Pattern.compile("^new\\s+File\\((.*)\\)$", Pattern.DOTALL);
    private static final Pattern PROJECT_CALL = Pattern.compile("^(?:rootProject\\.)?project\\((.*)\\)$", Pattern.DOTALL);
    private static final Pattern PROJECT_DIR = Pattern.compile("^project\\((.*)\\)\\.projectDir$", Pattern.DOTALL);
    private static final Pattern WRAPPER_VERSION = Pattern.compile("gradle-([^/]+?)-(?:bin|all)\\.zip");

    private HostGradleBuild() {
    }

    /** The root project of the folder as Gradle evaluates it, with its modules as subprojects. */
    public static Project evaluate(Path folder) throws IOException {
        Map<String, Object> vars = new LinkedHashMap<>();
        String dir = folder.toString();
        vars.put("rootDir", dir);
        vars.put("settingsDir", dir);
        // gradle.properties of the folder gives the build's properties
        loadProperties(folder.resolve("gradle.properties")).forEach((key, value) -> vars.put(key.toString(), value.toString()));
        ScriptProject root = new ScriptProject(null, folder.getFileName().toString(), new File(dir), vars);
        root.gradleVersion = wrapperVersion(folder);

        // settings.gradle: the root project's name and the included modules with their folders
        Map<String, Object> settingsVars = new LinkedHashMap<>(vars);
        Map<String, ScriptProject> modules = new LinkedHashMap<>();
        for (Statement statement : statements(read(folder.resolve("settings.gradle")))) {
            if (statement.body != null) {
                continue;
            }
            String[] assignment = assignment(statement.head);
            if (assignment != null) {
                Matcher projectDir = PROJECT_DIR.matcher(assignment[0]);
                if (assignment[0].equals("rootProject.name")) {
                    root.name = String.valueOf(value(assignment[1], settingsVars));
                } else if (projectDir.matches()) {
                    ScriptProject module = modules.get(path(value(projectDir.group(1), settingsVars)));
                    Object moduleDir = value(assignment[1], settingsVars);
                    if (module != null && moduleDir != null) {
                        module.dir = new File(moduleDir.toString());
                    }
                } else {
                    settingsVars.put(local(assignment[0]), value(assignment[1], settingsVars));
                }
            } else if (name(statement.head).equals("include")) {
                for (String argument : arguments(rest(statement.head))) {
                    String path = path(value(argument, settingsVars));
                    String name = path.substring(path.lastIndexOf(':') + 1);
                    // Only the path as written becomes a project. For include ':a:b', Gradle also
                    // creates the intermediate project :a, which is not made here, so every module
                    // sits directly under the root.
                    modules.put(path, new ScriptProject(root, name, new File(dir, path.replace(':', '/')), vars));
                }
            }
        }
        root.modules.putAll(modules);

        // build.gradle, read as the root project's script
        root.evaluate(statements(read(folder.resolve("build.gradle"))), false);
        return root;
    }

    private static String wrapperVersion(Path folder) throws IOException {
        Properties properties = loadProperties(folder.resolve("gradle/wrapper/gradle-wrapper.properties"));
        Matcher matcher = WRAPPER_VERSION.matcher(properties.getProperty("distributionUrl", ""));
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The properties of the file, none where there is no such file. */
    private static Properties loadProperties(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (var in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static String read(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
    }

    /** A project path (":app-global") from a project(...) argument's value. */
    private static String path(Object value) {
        String path = String.valueOf(value);
        return path.startsWith(":") ? path : ":" + path;
    }

    // ---- the scripts' statements

    /** A statement: its head (the text before its block, or all of it) and its block's text, if it has one. */
    private static final class Statement {
        final String head;
        final String body;

        Statement(String head, String body) {
            this.head = head;
            this.body = body;
        }
    }

    /** The statements of a script or block: a line (outside brackets) ends one, a block at bracket depth 0 too. */
    static List<Statement> statements(String text) {
        text = withoutComments(text);
        List<Statement> statements = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                i = stringEnd(text, i) - 1;
            } else if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            } else if (c == '{' && depth == 0) {
                int end = blockEnd(text, i);
                statements.add(new Statement(text.substring(start, i).trim(), text.substring(i + 1, end - 1)));
                i = end - 1;
                start = end;
            } else if ((c == '\n' || c == ';') && depth == 0) {
                add(statements, text.substring(start, i));
                start = i + 1;
            }
        }
        add(statements, text.substring(start));
        return statements;
    }

    private static void add(List<Statement> statements, String head) {
        if (!head.isBlank()) {
            statements.add(new Statement(head.trim(), null));
        }
    }

    /** The index after the string literal that starts at start. */
    private static int stringEnd(String text, int start) {
        char quote = text.charAt(start);
        String delimiter = text.startsWith(String.valueOf(quote).repeat(3), start) ? String.valueOf(quote).repeat(3) : String.valueOf(quote);
        for (int i = start + delimiter.length(); i < text.length(); i++) {
            if (text.charAt(i) == '\\') {
                i++;
            } else if (text.startsWith(delimiter, i)) {
                return i + delimiter.length();
            }
        }
        return text.length();
    }

    /** The index after the brace that closes the one at start. */
    private static int blockEnd(String text, int start) {
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                i = stringEnd(text, i) - 1;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return text.length();
    }

    private static String withoutComments(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                int end = stringEnd(text, i);
                out.append(text, i, end);
                i = end - 1;
            } else if (text.startsWith("//", i)) {
                int end = text.indexOf('\n', i);
                i = (end < 0 ? text.length() : end) - 1;
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                i = (end < 0 ? text.length() : end + 2) - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The name a statement starts with (a call's, a block's or an assignment's left side). */
    private static String name(String head) {
        Matcher matcher = STATEMENT_NAME.matcher(head);
        return matcher.matches() ? matcher.group(1) : "";
    }

    /** The arguments' text after a statement's name, without the call's parentheses. */
    private static String rest(String head) {
        String rest = head.substring(name(head).length()).trim();
        return rest.startsWith("(") && rest.endsWith(")") ? rest.substring(1, rest.length() - 1) : rest;
    }

    /** The left and right sides of a plain assignment (a = b, def a = b), else null. */
    private static String[] assignment(String head) {
        int at = topLevel(head, '=');
        if (at <= 0 || "=!<>".indexOf(head.charAt(at - 1)) >= 0 || at + 1 < head.length() && head.charAt(at + 1) == '=') {
            return null;
        }
        String left = head.substring(0, at).trim().replaceFirst("^(?:def|final|String|int|boolean)\\s+", "");
        return new String[]{left, head.substring(at + 1).trim()};
    }

    /** The name a local or ext variable is kept under: ext., project. and rootProject. prefixes dropped. */
    private static String local(String name) {
        return name.replaceFirst("^(?:(?:rootProject|project)\\.)?(?:ext\\.)?", "");
    }

    /** The index of c outside strings and brackets, else -1. */
    private static int topLevel(String text, char c) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char d = text.charAt(i);
            if (d == '\'' || d == '"') {
                i = stringEnd(text, i) - 1;
            } else if (d == '(' || d == '[' || d == '{') {
                depth++;
            } else if (d == ')' || d == ']' || d == '}') {
                depth--;
            } else if (d == c && depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The comma-separated arguments of a call. */
    private static List<String> arguments(String text) {
        List<String> arguments = new ArrayList<>();
        int at;
        while ((at = topLevel(text, ',')) >= 0) {
            arguments.add(text.substring(0, at).trim());
            text = text.substring(at + 1);
        }
        if (!text.isBlank()) {
            arguments.add(text.trim());
        }
        return arguments;
    }

    /** Named arguments (plugin: 'groovy', type: X) of a call. */
    private static Map<String, String> namedArguments(String text) {
        Map<String, String> named = new HashMap<>();
        for (String argument : arguments(text)) {
            int colon = topLevel(argument, ':');
            if (colon > 0 && argument.substring(0, colon).trim().matches("\\w+")) {
                named.put(argument.substring(0, colon).trim(), argument.substring(colon + 1).trim());
            }
        }
        return named;
    }

    // ---- values

    /** The value of an expression as far as a plain read tells it, else null. */
    static Object value(String expression, Map<String, Object> vars) {
        String text = expression.trim();
        while (text.startsWith("(") && text.endsWith(")") && blockLike(text)) {
            text = text.substring(1, text.length() - 1).trim();
        }
        int question = topLevel(text, '?');
        if (question > 0) {
            int colon = topLevel(text.substring(question + 1), ':');
            if (colon >= 0) {
                Object condition = condition(text.substring(0, question).trim(), vars);
                return value(Boolean.TRUE.equals(condition) ? text.substring(question + 1, question + 1 + colon)
                        : text.substring(question + 2 + colon), vars);
            }
        }
        if (text.startsWith("'")) {
            return literal(text, vars, false);
        }
        if (text.startsWith("\"")) {
            return literal(text, vars, true);
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            return arguments(text.substring(1, text.length() - 1)).stream().map(item -> value(item, vars)).collect(Collectors.toList());
        }
        Matcher matcher = NEW_FILE.matcher(text);
        if (matcher.matches()) {
            List<String> arguments = arguments(matcher.group(1));
            Object parent = value(arguments.get(0), vars);
            return arguments.size() < 2 ? parent : new File(String.valueOf(parent), String.valueOf(value(arguments.get(1), vars))).getPath();
        }
        matcher = PROJECT_CALL.matcher(text);
        if (matcher.matches()) {
            return new ProjectReference(path(value(matcher.group(1), vars)));
        }
        matcher = INDEXED.matcher(text);
        if (matcher.matches()) {
            return vars.get(String.valueOf(value(matcher.group(1), vars)));
        }
        return text.matches("[A-Za-z_][\\w.]*") ? vars.get(local(text)) : null;
    }

    /** Whether the text's first bracket closes at its end. */
    private static boolean blockLike(String text) {
        return topLevel(text.substring(1), ')') == text.length() - 2;
    }

    private static Object condition(String text, Map<String, Object> vars) {
        Matcher matcher = HAS_PROPERTY.matcher(text);
        if (matcher.matches()) {
            return vars.containsKey(String.valueOf(value(matcher.group(1), vars)));
        }
        Object value = value(text, vars);
        return value != null && !Boolean.FALSE.equals(value) && !"".equals(value);
    }

    private static String literal(String text, Map<String, Object> vars, boolean interpolated) {
        int quotes = text.startsWith("'''") || text.startsWith("\"\"\"") ? 3 : 1;
        String content = text.length() >= 2 * quotes ? text.substring(quotes, text.length() - quotes) : "";
        if (interpolated) {
            Matcher matcher = INTERPOLATION.matcher(content);
            StringBuilder out = new StringBuilder();
            while (matcher.find()) {
                Object value = value(matcher.group(1) != null ? matcher.group(1) : matcher.group(2), vars);
                matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : String.valueOf(value)));
            }
            matcher.appendTail(out);
            content = out.toString();
        }
        return content.replaceAll("\\\\(.)", "$1");
    }

    /** A project(':path') expression's value: the module it names. */
    private static final class ProjectReference {
        final String path;

        ProjectReference(String path) {
            this.path = path;
        }
    }

    // ---- the projects

    /** A project of the build: the root project or a module that settings.gradle includes. */
    private static final class ScriptProject implements Project {
        private final ScriptProject root;
        private final Map<String, Object> vars;
        private final Map<String, ScriptProject> modules = new LinkedHashMap<>();
        private final List<ArtifactRepository> repositories = new ArrayList<>();
        private final Map<String, Dependencies> configurations = new LinkedHashMap<>();
        private final Set<String> plugins = new LinkedHashSet<>();
        private final Tasks tasks = new Tasks();
        private String name;
        private File dir;
        private CubaExtension cuba;
        private String gradleVersion;

        ScriptProject(ScriptProject root, String name, File dir, Map<String, Object> rootVars) {
            this.root = root;
            this.name = name;
            this.dir = dir;
            this.vars = root == null ? rootVars : new LinkedHashMap<>();
        }

        /** The variables a statement of this project sees: the root's, then its own. */
        private Map<String, Object> scope() {
            Map<String, Object> scope = new LinkedHashMap<>(root == null ? Map.of() : root.vars);
            scope.putAll(vars);
            scope.put("projectDir", dir.getPath());
            return scope;
        }

        private List<ScriptProject> projects(Object value) {
            List<ScriptProject> projects = new ArrayList<>();
            if (value instanceof List) {
                ((List<?>) value).forEach(item -> projects.addAll(projects(item)));
            } else if (value instanceof ProjectReference && getRootProject() instanceof ScriptProject) {
                ScriptProject module = ((ScriptProject) getRootProject()).modules.get(((ProjectReference) value).path);
                if (module != null) {
                    projects.add(module);
                }
            }
            return projects;
        }

        /** Takes the statements of a script or a block for this project (within buildscript, only its ext properties). */
        void evaluate(List<Statement> statements, boolean buildscript) {
            for (Statement statement : statements) {
                String name = name(statement.head);
                Map<String, Object> scope = scope();
                if (statement.body == null) {
                    String[] assignment = assignment(statement.head);
                    if (assignment != null) {
                        vars.put(local(assignment[0]), value(assignment[1], scope));
                    } else if (!buildscript && name.equals("apply")) {
                        String plugin = namedArguments(rest(statement.head)).get("plugin");
                        if (plugin != null) {
                            // Only the plugin named argument is read. An apply from: script, which
                            // Gradle would evaluate, is skipped, and ids declared in a plugins
                            // block never reach this set.
                            plugins.add(String.valueOf(value(plugin, scope)));
                        }
                    } else if (!buildscript && name.equals("task")) {
                        task(rest(statement.head), null);
                    }
                } else if (name.equals("ext")) {
                    evaluate(statements(statement.body), true);
                } else if (buildscript) {
                    continue;
                } else if (name.equals("buildscript")) {
                    evaluate(statements(statement.body), true);
                } else if (name.equals("cuba")) {
                    cuba = new CubaExtension(statements(statement.body), scope);
                } else if (name.equals("repositories")) {
                    repositories(statements(statement.body), scope);
                } else if (name.equals("dependencies")) {
                    dependencies(statements(statement.body), scope);
                } else if (name.equals("task")) {
                    task(rest(statement.head), statement.body);
                } else if (name.equals("configure")) {
                    List<Statement> body = statements(statement.body);
                    for (ScriptProject project : projects(value(rest(statement.head), scope))) {
                        project.evaluate(body, false);
                    }
                } else if (name.equals("allprojects") || name.equals("subprojects")) {
                    List<Statement> body = statements(statement.body);
                    if (name.equals("allprojects")) {
                        evaluate(body, false);
                    }
                    for (ScriptProject project : modules.values()) {
                        project.evaluate(body, false);
                    }
                }
            }
        }

        private void repositories(List<Statement> statements, Map<String, Object> scope) {
            for (Statement statement : statements) {
                String name = name(statement.head);
                if (name.equals("mavenLocal")) {
                    // This is always the user's .m2/repository. Gradle's mavenLocal can instead
                    // take its location from the localRepository set in Maven's settings.xml.
                    repositories.add(new LocalMavenRepository(new File(System.getProperty("user.home"), ".m2/repository").toURI()));
                } else if (name.equals("mavenCentral")) {
                    repositories.add(new MavenRepository(URI.create("https://repo.maven.apache.org/maven2/"), null, null));
                } else if (name.equals("maven") && statement.body != null) {
                    Map<String, Object> settings = new HashMap<>();
                    for (Statement setting : statements(statement.body)) {
                        if (name(setting.head).equals("credentials") && setting.body != null) {
                            settings.putAll(settings(statements(setting.body), scope));
                        } else {
                            settings.putAll(settings(List.of(setting), scope));
                        }
                    }
                    if (settings.get("url") != null) {
                        repositories.add(new MavenRepository(URI.create(String.valueOf(settings.get("url"))),
                                (String) settings.get("username"), (String) settings.get("password")));
                    }
                }
            }
        }

        private void dependencies(List<Statement> statements, Map<String, Object> scope) {
            for (Statement statement : statements) {
                String configuration = name(statement.head);
                String rest = rest(statement.head);
                if (configuration.isEmpty() || rest.isEmpty() || assignment(statement.head) != null) {
                    continue;
                }
                Map<String, String> named = namedArguments(rest);
                if (named.containsKey("name")) {
                    add(configuration, value(named.getOrDefault("group", "null"), scope), value(named.get("name"), scope),
                            value(named.getOrDefault("version", "null"), scope));
                    continue;
                }
                for (String argument : arguments(rest)) {
                    Object notation = value(argument, scope);
                    // Only string notations become dependencies. A project(...) argument, which
                    // Gradle adds as a project dependency, evaluates to a ProjectReference here
                    // and is dropped, as is a map without a name entry.
                    if (notation instanceof String) {
                        String[] parts = ((String) notation).split(":");
                        add(configuration, parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
                    }
                }
            }
        }

        private void add(String configuration, Object group, Object name, Object version) {
            configurations.computeIfAbsent(configuration, key -> new Dependencies())
                    .add(new ScriptDependency(group == null ? null : group.toString(), String.valueOf(name),
                            version == null ? null : version.toString()));
        }

        /** task NAME(type: X, ...) { prop = value ... }: the task by its name, with its plain properties. */
        private void task(String declaration, String body) {
            String name = name(declaration);
            if (name.isEmpty()) {
                return;
            }
            // a task of the platform's Gradle plug-in's WAR or uber JAR type is of that type's stand-in
            String type = namedArguments(rest(declaration)).get("type");
            ScriptTask task = "CubaWarBuilding".equals(type) ? new CubaWarBuilding(name)
                    : "CubaUberJarBuilding".equals(type) ? new CubaUberJarBuilding(name) : new ScriptTask(name);
            if (body != null) {
                task.properties.putAll(settings(statements(body), scope()));
            }
            // Gradle refuses a second task of a name that already exists. Here ScriptTask has no
            // equals, so both are kept and findByName answers with the first one declared.
            tasks.add(task);
        }

        @Override
        public Project getRootProject() {
            return root == null ? this : root;
        }

        @Override
        public boolean hasProperty(String propertyName) {
            // Gradle also answers true for a project's built-in properties, such as name or
            // version. Here only the variables of scope() count, with projectDir and the root's
            // rootDir and settingsDir among them.
            return "cuba".equals(propertyName) ? cuba != null : scope().containsKey(propertyName);
        }

        @Override
        public Object property(String propertyName) {
            // An unknown name gives null here, whereas Gradle's property() throws
            // MissingPropertyException.
            return "cuba".equals(propertyName) ? cuba : scope().get(propertyName);
        }

        @Override
        public ConfigurationContainer getConfigurations() {
            // Only a configuration that some dependency line names exists here. A configuration
            // that Gradle's plug-ins would create empty is null.
            return name -> {
                Dependencies dependencies = configurations.get(name);
                return dependencies == null ? null : new ScriptConfiguration(dependencies);
            };
        }

        @Override
        public org.gradle.api.logging.Logger getLogger() {
            return LOG::debug;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getProjectDir() {
            return dir;
        }

        @Override
        public RepositoryHandler getRepositories() {
            return repositories::iterator;
        }

        @Override
        public ScriptHandler getBuildscript() {
            // the buildscript's class path would need Gradle's dependency resolution: none is resolved
            return () -> name -> null;
        }

        @Override
        public TaskContainer getTasks() {
            return tasks;
        }

        @Override
        public Set<Task> getTasksByName(String name, boolean recursive) {
            Set<Task> found = new LinkedHashSet<>();
            for (Project project : recursive ? getAllprojects() : Set.<Project>of(this)) {
                Task task = project.getTasks().findByName(name);
                if (task != null) {
                    found.add(task);
                }
            }
            return found;
        }

        @Override
        public Set<Project> getSubprojects() {
            return new LinkedHashSet<>(modules.values());
        }

        @Override
        public Set<Project> getAllprojects() {
            Set<Project> all = new LinkedHashSet<>();
            all.add(this);
            all.addAll(modules.values());
            return all;
        }

        @Override
        public PluginManager getPluginManager() {
            // Only ids written in apply plugin: lines answer true. A plug-in that Gradle applies
            // through another one, such as java-base through java, does not.
            return plugins::contains;
        }

        @Override
        public Gradle getGradle() {
            // This is the version in the wrapper's distributionUrl, not that of a running Gradle.
            // It is null when the folder has no wrapper properties or the URL does not match.
            return () -> ((ScriptProject) getRootProject()).gradleVersion;
        }
    }

    /** The plain settings of a block (name = value, or name value / name(value)). */
    private static Map<String, Object> settings(List<Statement> statements, Map<String, Object> scope) {
        Map<String, Object> settings = new LinkedHashMap<>();
        for (Statement statement : statements) {
            if (statement.body != null) {
                continue;
            }
            String[] assignment = assignment(statement.head);
            if (assignment != null) {
                settings.put(assignment[0], value(assignment[1], scope));
            } else if (!rest(statement.head).isEmpty()) {
                settings.put(name(statement.head), value(rest(statement.head), scope));
            }
        }
        return settings;
    }

    /**
     * Stand-ins of the platform's Gradle plug-in's WAR and uber JAR task types (not served): a task declared with the
     * type, whose settings the plug-in's model builder reads as its Groovy properties (it tells the type by its name).
     */
    public static final class CubaWarBuilding extends ScriptTask {
        CubaWarBuilding(String name) {
            super(name);
        }

        public Object getAppHome() {
            return properties.get("appHome");
        }

        public Object getWebXmlPath() {
            return properties.get("webXmlPath");
        }

        public Object getAppProperties() {
            return properties.get("appProperties");
        }

        public Object getIncludeJdbcDriver() {
            return properties.get("includeJdbcDriver");
        }

        public Object getIncludeContextXml() {
            return properties.get("includeContextXml");
        }

        public Object getCoreContextXmlPath() {
            return properties.get("coreContextXmlPath");
        }

        public Object getHsqlInProcess() {
            return properties.get("hsqlInProcess");
        }

        public Object getSingleWar() {
            return properties.get("singleWar");
        }

        public Object getLogbackConfigurationFile() {
            return properties.get("logbackConfigurationFile");
        }
    }

    public static final class CubaUberJarBuilding extends ScriptTask {
        CubaUberJarBuilding(String name) {
            super(name);
        }

        public Object getCoreJettyEnvPath() {
            return properties.get("coreJettyEnvPath");
        }

        public Object getAppProperties() {
            return properties.get("appProperties");
        }

        // the task's default ports, which the plug-in leaves out of the script (UberJarBuildWriter)
        public Object getCorePort() {
            return properties.getOrDefault("corePort", 8079);
        }

        public Object getWebPort() {
            return properties.getOrDefault("webPort", 8080);
        }

        public Object getPortalPort() {
            return properties.getOrDefault("portalPort", 8081);
        }

        public Object getLogbackConfigurationFile() {
            return properties.get("logbackConfigurationFile");
        }

        public Object getSingleJar() {
            return properties.get("singleJar");
        }
    }

    private static class ScriptTask implements Task {
        private final String name;
        final Map<String, Object> properties = new LinkedHashMap<>();

        ScriptTask(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasProperty(String propertyName) {
            return properties.containsKey(propertyName);
        }

        @Override
        public Object property(String propertyName) {
            // An unknown name gives null here, whereas Gradle's property() throws
            // MissingPropertyException. Built-in task properties such as group or description are
            // only present when the task's block sets them.
            return properties.get(propertyName);
        }
    }

    private static final class Tasks extends LinkedHashSet<Task> implements TaskContainer {
        @Override
        public Task findByName(String name) {
            return stream().filter(task -> task.getName().equals(name)).findFirst().orElse(null);
        }
    }

    private static final class Dependencies extends LinkedHashSet<Dependency> implements DependencySet {
    }

    private static final class ScriptConfiguration implements Configuration {
        private final Dependencies dependencies;

        ScriptConfiguration(Dependencies dependencies) {
            this.dependencies = dependencies;
        }

        @Override
        public ResolvedConfiguration getResolvedConfiguration() {
            // Gradle would resolve the configuration's dependencies against the repositories. Here
            // any caller of this method gets an exception instead.
            throw new UnsupportedOperationException("no Gradle dependency resolution in the host");
        }

        @Override
        public DependencySet getDependencies() {
            return dependencies;
        }
    }

    private static final class ScriptDependency implements Dependency {
        private final String group;
        private final String name;
        private final String version;

        ScriptDependency(String group, String name, String version) {
            this.group = group;
            this.name = name;
            this.version = version;
        }

        @Override
        public String getGroup() {
            return group;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    private static class MavenRepository extends DefaultMavenArtifactRepository {
        private final URI url;
        private final String username;
        private final String password;

        MavenRepository(URI url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        @Override
        public URI getUrl() {
            return url;
        }

        @Override
        public <T> T getCredentials(Class<T> credentialsType) {
            if (credentialsType != PasswordCredentials.class) {
                throw new IllegalArgumentException("credentials of type " + credentialsType.getName());
            }
            return credentialsType.cast(new PasswordCredentials() {
                @Override
                public String getUsername() {
                    return username;
                }

                @Override
                public String getPassword() {
                    return password;
                }
            });
        }
    }

    private static final class LocalMavenRepository extends DefaultMavenLocalArtifactRepository {
        private final URI url;

        LocalMavenRepository(URI url) {
            this.url = url;
        }

        @Override
        public URI getUrl() {
            return url;
        }

        @Override
        public <T> T getCredentials(Class<T> credentialsType) {
            return null;
        }
    }

    /**
     * The platform's Gradle plug-in's `cuba` extension as the script's cuba block sets it: its artifact, tomcat and ide
     * blocks' plain settings (the model builder reads them as Groovy properties; the plug-in's own defaults are not known here).
     */
    public static final class CubaExtension {
        private final Artifact artifact;
        private final Tomcat tomcat;
        private final Ide ide;

        CubaExtension(List<Statement> statements, Map<String, Object> scope) {
            Map<String, Map<String, Object>> blocks = new HashMap<>();
            for (Statement statement : statements) {
                if (statement.body != null) {
                    blocks.put(name(statement.head), settings(statements(statement.body), scope));
                }
            }
            artifact = new Artifact(blocks.getOrDefault("artifact", Map.of()));
            tomcat = new Tomcat(blocks.getOrDefault("tomcat", Map.of()));
            ide = new Ide(blocks.getOrDefault("ide", Map.of()));
        }

        public Artifact getArtifact() {
            return artifact;
        }

        public Tomcat getTomcat() {
            return tomcat;
        }

        public Ide getIde() {
            return ide;
        }
    }

    private static String text(Map<String, Object> settings, String name) {
        Object value = settings.get(name);
        return value == null ? null : value.toString();
    }

    public static final class Artifact {
        private final Map<String, Object> settings;

        Artifact(Map<String, Object> settings) {
            this.settings = settings;
        }

        public String getGroup() {
            return text(settings, "group");
        }

        public String getVersion() {
            return text(settings, "version");
        }

        public Boolean getIsSnapshot() {
            return Boolean.TRUE.equals(settings.get("isSnapshot"));
        }
    }

    public static final class Tomcat {
        private final Map<String, Object> settings;

        Tomcat(Map<String, Object> settings) {
            this.settings = settings;
        }

        public String getDir() {
            return text(settings, "dir");
        }

        public String getPort() {
            return text(settings, "port");
        }

        public String getShutdownPort() {
            return text(settings, "shutdownPort");
        }

        public String getAjpPort() {
            return text(settings, "ajpPort");
        }

        public String getDebugPort() {
            return text(settings, "debugPort");
        }
    }

    public static final class Ide {
        private final Map<String, Object> settings;

        Ide(Map<String, Object> settings) {
            this.settings = settings;
        }

        public String getCopyright() {
            return text(settings, "copyright");
        }
    }
}
