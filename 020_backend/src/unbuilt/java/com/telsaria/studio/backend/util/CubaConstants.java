/*
 * Gathers the string keys, fully qualified class names, XML tag sets and regex patterns that the
 * backend compares against project sources and configuration, plus a few helpers built on them.
 * The static block fills the three public tag sets when the class loads, so every reader sees them
 * already populated. formatXsd builds a schema location for a platform version and section, and
 * getNamespacePattern recognises such locations with an optional version segment. isCubaProject
 * checks whether ENTITY_FQN resolves in the class index. isCubaPlatformProject reads the group
 * declared in the artifact block of the Gradle build file, using ProjectFiles and
 * ProjectParseHelper.
 */
package com.telsaria.studio.backend.util;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals.GrLiteralImpl;

/**
 * Holds only static members, so callers never need an instance; all shared state lives in the
 * three tag sets filled by the static block.
 */
public class CubaConstants {
    /**
     * Resource file names, matched literally; they differ from the cuba.* property keys below,
     * which use a lowercase first word and no .xml suffix.
     */
    public static final String VIEWS_CONFIG_XML = "cuba.ViewsConfig.xml";
    public static final String WINDOW_CONFIG_XML = "cuba.WindowConfig.xml";

    public static final String COMPONENTS_CONFIG = "cuba.web.componentsConfig";
    public static final String DEFAULT_COMPONENT_CONFIG_FILE_NAME = "cuba-ui-component.xml";

    /**
     * Application property keys, compared as exact, case-sensitive strings;
     * SPRING_CONFIGS_PROPERTIES collects two of them.
     */
    public static final String CUBA_VIEWS_CONFIG = "cuba.viewsConfig";
    public static final String CUBA_MENU_CONFIG = "cuba.menuConfig";
    public static final String CUBA_WINDOW_CONFIG = "cuba.windowConfig";
    public static final String CUBA_PERSISTENCE_CONFIG = "cuba.persistenceConfig";
    public static final String CUBA_REST_QUERIES_CONFIG = "cuba.rest.queriesConfig";
    public static final String CUBA_REST_SERVICES_CONFIG = "cuba.rest.servicesConfig";
    public static final String CUBA_ADDITIONAL_STORES = "cuba.additionalStores";
    public static final String CUBA_DBMS_TYPE = "cuba.dbmsType";
    public static final String CUBA_STORE_IMPL = "cuba.storeImpl";
    public static final String CUBA_DATA_SOURCE_JNDI_NAME = "cuba.dataSourceJndiName";
    public static final String CUBA_METADATA_CONFIG = "cuba.metadataConfig";
    public static final String CUBA_SPRING_CONTEXT_CONFIG = "cuba.springContextConfig";
    public static final String CUBA_DISPATCHER_SERVLET_CONFIG = "cuba.dispatcherSpringContextConfig";
    public static final String CUBA_PERMISSION_CONFIG = "cuba.permissionConfig";
    public static final String CUBA_MESSAGE_PACK_CONFIG = "cuba.mainMessagePack";
    public static final String CUBA_FTS_CONFIG = "cuba.ftsConfig";
    public static final String CUBA_REST_CLIENT_SECRET = "cuba.rest.client.secret";

    /**
     * Fully qualified names for class and annotation lookups, such as the findClass call in
     * isCubaProject with ENTITY_FQN; a misspelled name makes such lookups return null instead of
     * failing, so the check quietly answers false.
     */
    public static final String SUPPORTED_BY_CLIENT_FQN = "com.telsaria.cuba.core.global.SupportedByClient";
    public static final String ENUM_CLASS_FQN = "com.telsaria.chile.core.datatypes.impl.EnumClass";

    public static final String BACKGROUND_TASK_FQN = "com.telsaria.cuba.gui.executors.BackgroundTask";
    public static final String TASK_LIFE_CYCLE_FQN = "com.telsaria.cuba.gui.executors.TaskLifeCycle";
    public static final String EXPORT_DISPLAY_FQN = "com.telsaria.cuba.gui.export.ExportDisplay";

    public static final String TRANSACTION_FQN = "com.telsaria.cuba.core.Transaction";
    public static final String PERSISTENCE_FQN = "com.telsaria.cuba.core.Persistence";

    public static final String FILE_DESCRIPTOR_FQN = "com.telsaria.cuba.core.entity.FileDescriptor";
    public static final String FILE_UPLOAD_FILED_FQN = "com.telsaria.cuba.gui.components.FileUploadField";

    public static final String UI_DESCRIPTOR_FQN = "com.telsaria.cuba.gui.screen.UiDescriptor";
    public static final String UI_CONTROLLER_FQN = "com.telsaria.cuba.gui.screen.UiController";

    public static final String SUBSCRIPTION_FQN = "com.telsaria.bali.events.Subscription";
    public static final String SUBSCRIPTION_TARGET_FQN = "com.telsaria.cuba.gui.screen.Target";
    public static final String BASE_ACTION_FQN = "com.telsaria.cuba.gui.components.actions.BaseAction";
    public static final String SUBSCRIBE_FQN = "com.telsaria.cuba.gui.screen.Subscribe";
    public static final String ENTITY_CHANGED_EVENT_FQN = "com.telsaria.cuba.core.app.events.EntityChangedEvent";

    public static final String INSTALL_FQN = "com.telsaria.cuba.gui.screen.Install";
    public static final String INSTALL_SUBJECT_FQN = "com.telsaria.cuba.gui.screen.InstallSubject";

    public static final String EDITED_ENTITY_CONTAINER_FQN = "com.telsaria.cuba.gui.screen.EditedEntityContainer";
    public static final String LOOKUP_COMPONENT_FQN = "com.telsaria.cuba.gui.screen.LookupComponent";

    public static final String WINDOW_FQN = "com.telsaria.cuba.gui.components.Window";
    public static final String ROUTE_FQN = "com.telsaria.cuba.gui.Route";

    public static final String JAVA_CLASS_FQN = "com.telsaria.chile.core.annotations.JavaClass";

    public static final String CONSTRAINT_FQN = "javax.validation.Constraint";

    public static final String COMPOSITE_DESCRIPTOR_FQN = "com.telsaria.cuba.web.gui.components.CompositeDescriptor";
    public static final String COMPONENT_LOADER = "com.telsaria.cuba.gui.xml.layout.ComponentLoader";

    public static final String COMPOSITE_COMPONENT = "com.telsaria.cuba.web.gui.components.CompositeComponent";

    public static final String EVENT_HUB_FQN = "com.telsaria.bali.events.EventHub";

    public static final String WEB_ABSTRACT_COMPONENT_FQN = "com.telsaria.cuba.web.gui.components.WebAbstractComponent";
    public static final String UI_CONTROLLER_UTILS_FQN = "com.telsaria.cuba.gui.screen.UiControllerUtils";
    public static final String SCREEN_FQN = "com.telsaria.cuba.gui.screen.Screen";
    public static final String SCREEN_FRAGMENT_FQN = "com.telsaria.cuba.gui.screen.ScreenFragment";

    /**
     * Nested types are written with a dot rather than a dollar sign, which is the form PSI
     * qualified names and JavaPsiFacade.findClass expect; FLUENT_LOADER_BY_ID and
     * FLUENT_LOADER_BY_QUERY follow the same rule.
     */
    public static final String FIELD_VALIDATOR_FQN = "com.telsaria.cuba.gui.components.Field.Validator";

    @NonNls
    public static final String PROP_CREATE_PROTECTED_FIELDS = "InjectObjectChooser.createProtectedFields";
    public static final String ATTRIBUTE_SAFE_DELETE = "AttributeDeleteDialog.safeDelete";

    public static final String APP_COMPONENTS = "appComponents";
    public static final String DESKTOP_APP_GET_APP_COMPONENTS = "getDefaultAppComponents";

    /**
     * Public mutable HashSets, filled only by the static block below; any code that adds to them
     * changes the result for every later caller in the same class loader.
     */
    public static final Set<String> DATASOURCE_TAGS = new HashSet<>();
    public static final Set<String> DATA_CONTAINERS_TAGS = new HashSet<>();
    public static final Set<String> VALUE_DATASOURCE_TAGS = new HashSet<>();

    public static final String ACTION_TAG = "action";
    public static final String SUBJECT_ATTRIBUTE_NAME = "subject";
    public static final String TO_ATTRIBUTE_NAME = "to";
    public static final String CUBA_GUI_XSD = "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd";

    public static final String OPENJPA_EMBEDDED_MAPPING = "org.apache.openjpa.persistence.jdbc.EmbeddedMapping";
    public static final String MESSAGES = "com.telsaria.cuba.core.global.Messages";
    public static final String MESSAGE_PROVIDER = "com.telsaria.cuba.core.global.MessageProvider";
    public static final String MESSAGE_BUNDLE = "com.telsaria.cuba.gui.screen.MessageBundle";
    public static final String DATA_CONTEXT = "com.telsaria.cuba.gui.model.DataContext";
    public static final String ENTITY = "com.telsaria.cuba.core.entity.Entity";
    public static final String USER_SESSION = "com.telsaria.cuba.security.global.UserSession";

    public static final String BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String ENTITY_LISTENERS = "com.telsaria.cuba.core.entity.annotation.Listeners";
    public static final String NAME_PATTERN = "com.telsaria.chile.core.annotations.NamePattern";

    public static final String VIEW_REPOSITORY = "com.telsaria.cuba.core.global.ViewRepository";
    /**
     * Bare method names that mean something only together with the class constant just before
     * them, since a name such as getView or setView alone can match unrelated methods.
     */
    public static final String VIEW_REPOSITORY_GET_VIEW = "getView";

    public static final String LOAD_CONTEXT = "com.telsaria.cuba.core.global.LoadContext";
    public static final String LOAD_CONTEXT_SET_VIEW = "setView";

    public static final String ENTITY_MANAGER = "com.telsaria.cuba.core.EntityManager";
    public static final String DATA_SUPPLIER = "com.telsaria.cuba.gui.data.DataSupplier";
    public static final String EVENTS_FQN = "com.telsaria.cuba.core.global.Events";
    public static final String DATA_MANAGER = "com.telsaria.cuba.core.global.DataManager";
    public static final String TYPED_QUERY = "com.telsaria.cuba.core.TypedQuery";

    public static final String FQN_APACHE_COMMONS_LOG = "org.apache.commons.logging.Log";
    public static final String FQN_SLF4J_LOGGER = "org.slf4j.Logger";

    public static final String QUERY = "com.telsaria.cuba.core.Query";
    public static final String UPDATABLE = "com.telsaria.cuba.core.entity.Updatable";
    public static final String CREATABLE = "com.telsaria.cuba.core.entity.Creatable";
    public static final String SOFT_DELETE = "com.telsaria.cuba.core.entity.SoftDelete";
    public static final String HAS_UUID = "com.telsaria.cuba.core.entity.HasUuid";
    public static final String VERSIONED = "com.telsaria.cuba.core.entity.Versioned";

    public static final String DEFAULT_EMBEDDABLE_FQN = "com.telsaria.cuba.core.entity.EmbeddableEntity";
    public static final String ENTITY_STATES = "com.telsaria.cuba.core.global.EntityStates";
    public static final String FLUENT_LOADER_BY_ID = "com.telsaria.cuba.core.global.FluentLoader.ById";
    public static final String FLUENT_LOADER = "com.telsaria.cuba.core.global.FluentLoader";
    public static final String FLUENT_LOADER_BY_QUERY = "com.telsaria.cuba.core.global.FluentLoader.ByQuery";

    public static final String INJECT = "javax.inject.Inject";
    public static final String NAMED = "javax.inject.Named";
    public static final String AUTOWIRED = "org.springframework.beans.factory.annotation.Autowired";
    public static final String WINDOW_PARAM = "com.telsaria.cuba.gui.WindowParam";

    public static final String PROPERTY_ANNOTATION = "com.telsaria.cuba.core.config.Property";
    public static final String PREFIX_ANNOTATION = "com.telsaria.cuba.core.config.Prefix";
    public static final String APP_CONTEXT = "com.telsaria.cuba.core.sys.AppContext";
    public static final String APP_CONTEXT_GET_PROPERTY = "getProperty";

    public static final String CUBA_AUTH_PROVIDER = "com.telsaria.cuba.web.auth.CubaAuthProvider";
    public static final String DOMAIN_ALIASES_RESOLVER = "com.telsaria.cuba.web.auth.DomainAliasesResolver";

    public static final String EMBEDDABLE_ENTITY = "com.telsaria.cuba.core.entity.EmbeddableEntity";

    /**
     * Method names checked on message lookups; they carry no owner class, so they have to be
     * paired with MESSAGES, MESSAGE_PROVIDER or MESSAGE_BUNDLE.
     */
    public static final String METHOD_GET_MESSAGE = "getMessage";
    public static final String METHOD_FORMAT_MESSAGE = "formatMessage";

    public static final String WEB_XML = "web.xml";
    public static final String CONTEXT_XML = "context.xml";
    public static final String CONTEXT_PARAM = "context-param";
    public static final String APP_PROPERTIES = "appProperties";
    public static final String APP_PROPERTIES_CONFIG = "appPropertiesConfig";
    public static final String PARAM_NAME = "param-name";
    public static final String PARAM_VALUE = "param-value";
    /**
     * Prefix for a resource location that is resolved on the classpath rather than as a file path,
     * following the Spring resource convention.
     */
    public static final String CLASSPATH_RESOURCE  = "classpath:";

    private static final String PERSISTENCE_CONFIG_NAME = "persistenceConfigName";

    public static final String DESKTOP_APP = "com.telsaria.cuba.desktop.App";

    public static final String TEMPLATE_JNLP = "template.jnlp";
    public static final String JNLP_APPLICATION_DESC = "application-desc";
    public static final String JNLP_MAIN_CLASS = "main-class";
    public static final String DESKTOP_APP_GET_APP_PROPERTIES_CONFIG = "getDefaultAppPropertiesConfig";

    public static final String CUBA_INTERFACE_CONFIG = "com.telsaria.cuba.core.config.Config";
    public static final String GUI_COMPONENTS_PACKAGE_NAME = "com.telsaria.cuba.gui.components";

    public static final String KEY_VALUE_ENTITY = "com.telsaria.cuba.core.entity.KeyValueEntity";
    public static final String KEY_VALUE_ENTITY_SHORT = "KeyValueEntity";

    /**
     * The first format takes the version and then the name, the second only the name; formatXsd
     * chooses between them, so the order of arguments matters.
     */
    private static final String XSD_FORMAT_STRING = "http://schemas.telsaria.com/cuba/%s/%s.xsd";
    private static final String XSD_FORMAT_PLATFORM_5_6_PLUS_STRING = "http://schemas.telsaria.com/cuba/%s.xsd";


    public static final String AVAILABLE_LOCALES = "cuba.availableLocales";
    public static final String LOCALE_SELECT_VISIBLE = "cuba.localeSelectVisible";
    public static final String DISPATCHER_SPRING_CONTEXT_CONFIG = "cuba.dispatcherSpringContextConfig";
    public static final String REST_SPRING_CONTEXT_CONFIG = "cuba.restSpringContextConfig";
    public static final String ADDITIONAL_STORES = "cuba.additionalStores";
    public static final String NEW_REST_API_FQN = "com.telsaria.cuba.restapi";
    public static final String SPRING_CONTEXT_FQN = "http://www.springframework.org/schema/context";

    public static final String METADATA_CONFIG = "cuba.metadataConfig";
    public static final String ENTITY_FQN = "com.telsaria.cuba.core.entity.Entity";
    public static final String COMPONENT_FQN = "com.telsaria.cuba.gui.components.Component";
    public static final String DATASOURCE_FQN = "com.telsaria.cuba.gui.data.Datasource";

    public static final String CUBA_ARTIFACT_GROUP = "com.telsaria.cuba";
    public static final String BPM_ARTIFACT_GROUP = "com.telsaria.bpm";
    public static final String CC_PAYMENTS_ARTIFACT_GROUP = "com.telsaria.ccpayments";
    public static final String REPORTS_ARTIFACT_GROUP = "com.telsaria.reports";
    public static final String CHARTS_ARTIFACT_GROUP = "com.telsaria.charts";
    public static final String WORKFLOW_ARTIFACT_GROUP = "com.telsaria.workflow";
    public static final String FTS_ARTIFACT_GROUP = "com.telsaria.fts";

    public static final String CUBA_WEB_WIDGET_SET = "cuba.web.widgetSet";
    public static final String ACTION_TYPE_FQN = "com.telsaria.cuba.gui.components.ActionType";

    public static final String REST_API_ARTIFACT_GROUP = "com.telsaria.addon.restapi";
    public static final String REST_API_ARTIFACT_NAME = "restapi-global";
    public static final String REST_API_DEFAULT_VERSION = "7.1.0";

    public static final String ID_ATTR = "id";
    public static final String UUID_ATTR = "uuid";
    public static final String VERSION_ATTR = "version";
    public static final String CREATE_TS_ATTR = "createTs";
    public static final String CREATED_BY_ATTR = "createdBy";
    public static final String UPDATE_TS_ATTR = "updateTs";
    public static final String UPDATED_BY_ATTR = "updatedBy";
    public static final String DELETE_TS_ATTR = "deleteTs";
    public static final String DELETED_BY_ATTR = "deletedBy";

    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException. The entries follow the same order as the *_COLUMN constants
     * below.
     */
    public static final List<String> SYSTEM_ATTR_NAMES =
            Arrays.asList(ID_ATTR, UUID_ATTR, VERSION_ATTR, CREATE_TS_ATTR, CREATED_BY_ATTR, UPDATE_TS_ATTR,
                    UPDATED_BY_ATTR, DELETE_TS_ATTR, DELETED_BY_ATTR);

    /**
     * Database column names for the system attributes above, in upper case with underscores,
     * listed in the same order as SYSTEM_ATTR_NAMES.
     */
    public static final String ID_COLUMN = "ID";
    public static final String UUID_COLUMN = "UUID";
    public static final String VERSION_COLUMN = "VERSION";
    public static final String CREATE_TS_COLUMN = "CREATE_TS";
    public static final String CREATED_BY_COLUMN = "CREATED_BY";
    public static final String UPDATE_TS_COLUMN = "UPDATE_TS";
    public static final String UPDATED_BY_COLUMN = "UPDATED_BY";
    public static final String DELETE_TS_COLUMN = "DELETE_TS";
    public static final String DELETED_BY_COLUMN = "DELETED_BY";

    /**
     * StandardEntity is the superclass offered by default; the Base*Entity names that follow are
     * the choices keyed by identifier type.
     */
    public static final String DEFAULT_SUPERCLASS_FQN = "com.telsaria.cuba.core.entity.StandardEntity";
    public static final String DEFAULT_BASE_STRING_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseStringIdEntity";
    public static final String DEFAULT_BASE_INTEGER_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseIntegerIdEntity";
    public static final String DEFAULT_BASE_LONG_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseLongIdEntity";
    public static final String DEFAULT_BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String DEFAULT_BASE_UUID_ENTITY = "com.telsaria.cuba.core.entity.BaseUuidEntity";
    public static final String DEFAULT_BASE_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIdentityIdEntity";
    public static final String DEFAULT_BASE_INT_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity";
    public static final String ABSTRACT_NOT_PERSISTENT_ENTITY_FQN = "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity";

    public static final String PLATFORM_GROUP = "platform";

    public static final String APP_COMPONENT_XML = "app-component.xml";
    public static final String DEFAULT_DATA_SOURCE_JNDI_NAME = "jdbc/CubaDS";
    /**
     * Separator between an archive path and an entry inside it in jar URLs, for example
     * lib.jar!/app-component.xml; finding it in a path shows that the resource lives inside a jar.
     */
    public static final String JAR_PREFIX = ".jar!";
    /**
     * Seven Gradle groups, including WORKFLOW_ARTIFACT_GROUP; isCubaPlatformProject builds its own
     * six-group set without it, so the two lists can't stand in for each other.
     */
    public static final List<String> CUBA_BASE_PROJECT_ARTIFACTS =
            Arrays.asList(CUBA_ARTIFACT_GROUP,
                          FTS_ARTIFACT_GROUP,
                          BPM_ARTIFACT_GROUP,
                          WORKFLOW_ARTIFACT_GROUP,
                          CC_PAYMENTS_ARTIFACT_GROUP,
                          REPORTS_ARTIFACT_GROUP,
                          CHARTS_ARTIFACT_GROUP);
    /**
     * Unanchored, so find() locates it anywhere in a distribution URL. For /gradle-5.6-all.zip the
     * lazy group stops as soon as the optional suffix and .zip can match: group 1 is gradle-5.6,
     * group 2 is 5.6 and group 3 is -all; without a suffix, group 3 is null.
     */
    public static final Pattern GRADLE_WRAPPER_VERSION_PATTERN = Pattern.compile("/(gradle-([\\s\\S]+?))((-all)|(-bin))?\\.zip");
    /**
     * Fixed-size list of the two property keys whose values point to Spring context files.
     */
    public static final List<String> SPRING_CONFIGS_PROPERTIES =
            Arrays.asList(CUBA_SPRING_CONTEXT_CONFIG, CUBA_DISPATCHER_SERVLET_CONFIG);

    static {
        // The plain datasource tags come first; the value variants are merged in further down.
        DATASOURCE_TAGS.add("collectionDatasource");
        DATASOURCE_TAGS.add("datasource");
        DATASOURCE_TAGS.add("hierarchicalDatasource");
        DATASOURCE_TAGS.add("groupDatasource");

        // These must be filled before the addAll below, because addAll copies whatever the set
        // holds at that moment; moving it earlier would leave the value tags out of
        // DATASOURCE_TAGS.
        VALUE_DATASOURCE_TAGS.add("valueCollectionDatasource");
        VALUE_DATASOURCE_TAGS.add("valueGroupDatasource");
        VALUE_DATASOURCE_TAGS.add("valueHierarchicalDatasource");

        // value datasources are datasources too
        DATASOURCE_TAGS.addAll(VALUE_DATASOURCE_TAGS);

        // Data container tags form their own set and are never merged into DATASOURCE_TAGS, so a
        // container tag does not count as a datasource.
        DATA_CONTAINERS_TAGS.add("instance");
        DATA_CONTAINERS_TAGS.add("collection");
        DATA_CONTAINERS_TAGS.add("keyValueCollection");
        DATA_CONTAINERS_TAGS.add("keyValueInstance");
    }

    /**
     * Compares version as a string, character by character, against 5.6. With version 5.6 or 6.2
     * the result is zero or positive, so only xsd is formatted into the short template. With 5.5
     * the result is negative and the versioned template gets both 5.5 and xsd. A null version
     * throws NullPointerException from compareTo.
     */
    public static String formatXsd(String version, String xsd) {
        return version.compareTo("5.6") >= 0 ?
                String.format(XSD_FORMAT_PLATFORM_5_6_PLUS_STRING, xsd) : String.format(XSD_FORMAT_STRING, version, xsd);
    }

    /**
     * Builds a new regex on each call. The optional group captures a version such as 6.8 from a
     * location with a version segment, and is null for a location without one; section is inserted
     * unescaped, so dots or other regex characters in it act as pattern syntax.
     */
    public static Pattern getNamespacePattern(String section) {
        return Pattern.compile("http://schemas\\.haulmont\\.com/cuba(?:/(\\d+\\.\\d+))?/" + section + "\\.xsd");
    }

    /**
     * allScope covers project sources and libraries, so the answer is true when ENTITY_FQN
     * resolves from a dependency jar alone. The lookup uses the index, so during indexing it may
     * not find the class.
     */
    public static boolean isCubaProject(Project project){
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        PsiClass aClass = JavaPsiFacade.getInstance(project).findClass(ENTITY_FQN, scope);
        return aClass != null;
    }
    /**
     * Returns true only when the build file exists, defines the artifact configuration with a
     * closure, and sets group to a literal value in the six-group set; each missing step returns
     * false rather than throwing.
     */
    public static boolean isCubaPlatformProject(Project project) {

        // Built on each call and deliberately narrower than CUBA_BASE_PROJECT_ARTIFACTS, since
        // WORKFLOW_ARTIFACT_GROUP is not in it.
        Set<String> cubaPlatformGroups = Sets.newHashSet(
                BPM_ARTIFACT_GROUP,
                CC_PAYMENTS_ARTIFACT_GROUP,
                CHARTS_ARTIFACT_GROUP,
                CUBA_ARTIFACT_GROUP,
                FTS_ARTIFACT_GROUP,
                REPORTS_ARTIFACT_GROUP);

        // ProjectFiles provides the parsed Groovy build file; null means no such file is
        // available, and the method stops before any parsing.
        GroovyFileImpl build = ProjectFiles.getInstance(project).getBuildGradle();
        if (build == null) {
            return false;
        }

        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(project);
        // The parse helper looks up the configuration call named artifact in that file; a build
        // without it ends the check with false.
        GrMethodCallExpression artifactClosure = parseHelper.getCubaNamedConfiguration(build, "artifact");
        if (artifactClosure == null) return false;

        // Reads the first closure argument of the artifact call; a call without a closure gives
        // false.
        GrClosableBlock[] closures = artifactClosure.getClosureArguments();
        if (closures.length == 0) return false;
        // Only the first closure is read, so a group set in a second closure is ignored.
        GrExpression group = parseHelper.getMethodCallClosureParamValue(closures[0], "group");
        // Only a literal value is accepted, so a group given through a variable, property or
        // method call returns false even if it would resolve to a platform group.
        if (!(group instanceof GrLiteralImpl)) return false;

        // getValue returns an Object, and contains compares it with equals, so a non-string
        // literal such as a number never matches.
        return cubaPlatformGroups.contains(((GrLiteralImpl) group).getValue());
    }
}
