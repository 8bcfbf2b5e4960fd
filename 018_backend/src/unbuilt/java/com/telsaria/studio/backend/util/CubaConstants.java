/*
 * Holds the string constants the backend uses to recognise the platform in a project: application
 * property keys, fully qualified names of platform classes and annotations, XML tag and file
 * names, artifact groups, and system attribute and column names. It also builds a few sets, lists
 * and regular expressions from them. A static initializer fills the tag sets while the class
 * loads, so callers always see them filled. Four static helpers build on the constants. Two decide
 * whether an IDE project uses the platform, either by resolving a class or by reading the artifact
 * group from build.gradle. The other two build or match schema locations for a platform version
 * and component name.
 */
package com.telsaria.studio.backend.util;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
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

public class CubaConstants {

    /**
     * Plain resource file names, not property keys; the keys that follow use the dotted camel form
     * such as cuba.viewsConfig.
     */
    public static final String VIEWS_CONFIG_XML = "cuba.ViewsConfig.xml";
    public static final String WINDOW_CONFIG_XML = "cuba.WindowConfig.xml";

    /**
     * Application property keys. CUBA_DISPATCHER_SERVLET_CONFIG, CUBA_ADDITIONAL_STORES and
     * CUBA_METADATA_CONFIG hold the same text as DISPATCHER_SPRING_CONTEXT_CONFIG,
     * ADDITIONAL_STORES and METADATA_CONFIG further down; they are separate constants, so editing
     * one leaves its twin as it was.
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
    /**
     * Only the name of a property key; no value for it is held in this class.
     */
    public static final String CUBA_REST_CLIENT_SECRET = "cuba.rest.client.secret";

    /**
     * Fully qualified names kept as plain strings; isCubaProject shows how such a name is used,
     * passing it to JavaPsiFacade.findClass to resolve it in the open project.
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
    public static final String INSTALL_FQN = "com.telsaria.cuba.gui.screen.Install";
    public static final String INSTALL_SUBJECT_FQN = "com.telsaria.cuba.gui.screen.InstallSubject";
    public static final String EDITED_ENTITY_CONTAINER_FQN = "com.telsaria.cuba.gui.screen.EditedEntityContainer";
    public static final String LOOKUP_COMPONENT_FQN = "com.telsaria.cuba.gui.screen.LookupComponent";
    public static final String WINDOW_FQN = "com.telsaria.cuba.gui.components.Window";
    public static final String ROUTE_FQN = "com.telsaria.cuba.gui.Route";

    public static final String JAVA_CLASS_FQN = "com.telsaria.chile.core.annotations.JavaClass";
    public static final String EVENT_HUB_FQN = "com.telsaria.bali.events.EventHub";
    public static final String WEB_ABSTRACT_COMPONENT_FQN = "com.telsaria.cuba.web.gui.components.WebAbstractComponent";
    public static final String UI_CONTROLLER_UTILS_FQN = "com.telsaria.cuba.gui.screen.UiControllerUtils";
    public static final String SCREEN_FQN = "com.telsaria.cuba.gui.screen.Screen";
    public static final String SCREEN_FRAGMENT_FQN = "com.telsaria.cuba.gui.screen.ScreenFragment";

    @NonNls
    public static final String PROP_CREATE_PROTECTED_FIELDS = "InjectObjectChooser.createProtectedFields";

    public static final String APP_COMPONENTS = "appComponents";
    /**
     * Bare method names, unlike the qualified names around them.
     */
    public static final String DESKTOP_APP_GET_APP_COMPONENTS = "getDefaultAppComponents";

    /**
     * Declared empty and filled by the static block below during class initialization, so outside
     * callers see them filled. They stay ordinary mutable sets shared by every user of the class.
     */
    public static final Set<String> DATASOURCE_TAGS = new HashSet<>();
    public static final Set<String> DATA_CONTAINERS_TAGS = new HashSet<>();
    public static final Set<String> VALUE_DATASOURCE_TAGS = new HashSet<>();
    public static final String ACTION_TAG = "action";
    /**
     * A fixed schema location, unlike the version-dependent ones that formatXsd builds.
     */
    public static final String CUBA_GUI_XSD = "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd";

    /**
     * More qualified names; ENTITY here and ENTITY_FQN below hold the same class name, as do
     * BASE_GENERIC_ID_ENTITY and DEFAULT_BASE_GENERIC_ID_ENTITY, each pair as two independent
     * constants.
     */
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
     * Bare method names sit next to the class constant whose method they name: getView for
     * VIEW_REPOSITORY, setView for LOAD_CONTEXT, and getProperty for APP_CONTEXT further down.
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
    /**
     * Injection annotations from two sources: the javax.inject pair and Spring's Autowired.
     */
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

    /**
     * Same class name as DEFAULT_EMBEDDABLE_FQN above; the two are separate constants.
     */
    public static final String EMBEDDABLE_ENTITY = "com.telsaria.cuba.core.entity.EmbeddableEntity";

    public static final String METHOD_GET_MESSAGE = "getMessage";
    public static final String METHOD_FORMAT_MESSAGE = "formatMessage";

    /**
     * Names for web.xml parsing: CONTEXT_PARAM is an element name, and PARAM_NAME and PARAM_VALUE
     * are the names of its child elements.
     */
    public static final String WEB_XML = "web.xml";
    public static final String CONTEXT_XML = "context.xml";
    public static final String CONTEXT_PARAM = "context-param";
    public static final String APP_PROPERTIES = "appProperties";
    public static final String APP_PROPERTIES_CONFIG = "appPropertiesConfig";
    public static final String PARAM_NAME = "param-name";
    public static final String PARAM_VALUE = "param-value";
    /**
     * Ten-character prefix marking a classpath location, as in classpath:app.properties.
     */
    public static final String CLASSPATH_RESOURCE = "classpath:";
    private static final String PERSISTENCE_CONFIG_NAME = "persistenceConfigName";

    public static final String DESKTOP_APP = "com.telsaria.cuba.desktop.App";
    /**
     * The JNLP template file name and the element names read from it.
     */
    public static final String TEMPLATE_JNLP = "template.jnlp";
    public static final String JNLP_APPLICATION_DESC = "application-desc";

    public static final String JNLP_MAIN_CLASS = "main-class";
    public static final String DESKTOP_APP_GET_APP_PROPERTIES_CONFIG = "getDefaultAppPropertiesConfig";

    public static final String CUBA_INTERFACE_CONFIG = "com.telsaria.cuba.core.config.Config";

    public static final String GUI_COMPONENTS_PACKAGE_NAME = "com.telsaria.cuba.gui.components";
    public static final String KEY_VALUE_ENTITY = "com.telsaria.cuba.core.entity.KeyValueEntity";
    public static final String KEY_VALUE_ENTITY_SHORT = "KeyValueEntity";

    /**
     * Format strings read only by formatXsd: the first takes the version and then the component
     * name, the second takes the component name alone.
     */
    private static final String XSD_FORMAT_STRING = "http://schemas.telsaria.com/cuba/%s/%s.xsd";
    private static final String XSD_FORMAT_PLATFORM_5_6_PLUS_STRING = "http://schemas.telsaria.com/cuba/%s.xsd";

    public static final String AVAILABLE_LOCALES = "cuba.availableLocales";
    public static final String LOCALE_SELECT_VISIBLE = "cuba.localeSelectVisible";
    public static final String DISPATCHER_SPRING_CONTEXT_CONFIG = "cuba.dispatcherSpringContextConfig";
    public static final String ADDITIONAL_STORES = "cuba.additionalStores";

    /**
     * Despite the suffix, this holds a package name rather than a class name.
     */
    public static final String NEW_REST_API_FQN = "com.telsaria.cuba.restapi";
    /**
     * Holds an XML namespace URI, not a class name.
     */
    public static final String SPRING_CONTEXT_FQN = "http://www.springframework.org/schema/context";
    public static final String METADATA_CONFIG = "cuba.metadataConfig";
    public static final String ENTITY_FQN = "com.telsaria.cuba.core.entity.Entity";
    public static final String COMPONENT_FQN = "com.telsaria.cuba.gui.components.Component";
    public static final String DATASOURCE_FQN = "com.telsaria.cuba.gui.data.Datasource";

    /**
     * Maven-style group ids of the platform and its add-ons, collected in
     * CUBA_BASE_PROJECT_ARTIFACTS below.
     */
    public static final String CUBA_ARTIFACT_GROUP = "com.telsaria.cuba";
    public static final String BPM_ARTIFACT_GROUP = "com.telsaria.bpm";
    public static final String CC_PAYMENTS_ARTIFACT_GROUP = "com.telsaria.ccpayments";
    public static final String REPORTS_ARTIFACT_GROUP = "com.telsaria.reports";
    public static final String CHARTS_ARTIFACT_GROUP = "com.telsaria.charts";
    public static final String WORKFLOW_ARTIFACT_GROUP = "com.telsaria.workflow";
    public static final String FTS_ARTIFACT_GROUP = "com.telsaria.fts";

    public static final String CUBA_WEB_WIDGET_SET = "cuba.web.widgetSet";
    public static final String ACTION_TYPE_FQN = "com.telsaria.cuba.gui.components.ActionType";

    /**
     * Entity attribute names; the column constants below list the matching database column names
     * in the same order, e.g. createTs pairs with CREATE_TS.
     */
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
     * Fixed-size list from Arrays.asList: set works, but add and remove throw
     * UnsupportedOperationException. It holds all nine attribute names above, in the order of the
     * column constants.
     */
    public static final List<String> SYSTEM_ATTR_NAMES = Arrays.asList(ID_ATTR, UUID_ATTR, VERSION_ATTR,
            CREATE_TS_ATTR, CREATED_BY_ATTR, UPDATE_TS_ATTR, UPDATED_BY_ATTR, DELETE_TS_ATTR, DELETED_BY_ATTR);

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
     * Candidate entity superclass names, one per kind of id (string, integer, long, generic, UUID,
     * identity).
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
    /**
     * Its name pairs it with the CUBA_DATA_SOURCE_JNDI_NAME property key.
     */
    public static final String DEFAULT_DATA_SOURCE_JNDI_NAME = "jdbc/CubaDS";

    /**
     * All seven artifact groups, the workflow group among them; isCubaPlatformProject builds its
     * own six-group set that leaves the workflow group out.
     */
    public static final List<String> CUBA_BASE_PROJECT_ARTIFACTS = Arrays.asList(CUBA_ARTIFACT_GROUP, FTS_ARTIFACT_GROUP,
            BPM_ARTIFACT_GROUP, WORKFLOW_ARTIFACT_GROUP, CC_PAYMENTS_ARTIFACT_GROUP, REPORTS_ARTIFACT_GROUP, CHARTS_ARTIFACT_GROUP);

    /**
     * Group 1 is the distribution name and group 2 the version, taken lazily up to an optional
     * -all or -bin and .zip. For example, "/gradle-4.10.3-bin.zip" gives group 1 "gradle-4.10.3"
     * and group 2 "4.10.3", since the lazy part only stops where "-bin.zip" can follow.
     */
    public static final Pattern GRADLE_WRAPPER_VERSION_PATTERN = Pattern.compile("/(gradle-([\\s\\S]+?))((-all)|(-bin))?\\.zip");

    /**
     * The two Spring context property keys, as a fixed-size list.
     */
    public static final List<String> SPRING_CONFIGS_PROPERTIES =
            Arrays.asList(CUBA_SPRING_CONTEXT_CONFIG, CUBA_DISPATCHER_SERVLET_CONFIG);

    static {
        // DATASOURCE_TAGS ends with seven entries: the four added here plus the three value tags
        // merged in below.
        DATASOURCE_TAGS.add("collectionDatasource");
        DATASOURCE_TAGS.add("datasource");
        DATASOURCE_TAGS.add("hierarchicalDatasource");
        DATASOURCE_TAGS.add("groupDatasource");

        VALUE_DATASOURCE_TAGS.add("valueCollectionDatasource");
        VALUE_DATASOURCE_TAGS.add("valueGroupDatasource");
        VALUE_DATASOURCE_TAGS.add("valueHierarchicalDatasource");

        // This merge must come after the value tags are added; placed earlier, it would copy an
        // empty set and leave DATASOURCE_TAGS without the value variants.
        DATASOURCE_TAGS.addAll(VALUE_DATASOURCE_TAGS);

        // Data container tag names, kept apart from the datasource tags; the two sets share no
        // entry.
        DATA_CONTAINERS_TAGS.add("instance");
        DATA_CONTAINERS_TAGS.add("collection");
        DATA_CONTAINERS_TAGS.add("keyValueCollection");
        DATA_CONTAINERS_TAGS.add("keyValueInstance");
    }

    /**
     * True when the platform's Entity class resolves anywhere in the project. Like other PSI
     * lookups, it is meant to run with IDE read access.
     */
    public static boolean isCubaProject(Project project) {
        // allScope covers libraries as well as project sources, so a project that only depends on
        // the platform jar still counts.
        GlobalSearchScope searchScope = GlobalSearchScope.allScope(project);
        return JavaPsiFacade.getInstance(project).findClass(ENTITY_FQN, searchScope) != null;
    }

    public static boolean isCubaPlatformProject(Project project) {
        // The group id read from build.gradle must equal one of these six strings exactly.
        Set<String> cubaArtifacts = Sets.newHashSet(BPM_ARTIFACT_GROUP, CC_PAYMENTS_ARTIFACT_GROUP, CHARTS_ARTIFACT_GROUP,
                CUBA_ARTIFACT_GROUP, FTS_ARTIFACT_GROUP, REPORTS_ARTIFACT_GROUP);

        // With no build.gradle, the project is not treated as a platform project.
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        if (buildGradle == null)
            return false;

        ProjectParseHelper projectParseHelper = ProjectParseHelper.getInstance(project);
        // Finds the call configuring "artifact" in build.gradle; null when the script has no such
        // call.
        GrMethodCallExpression artifactCallExpression = projectParseHelper.getCubaNamedConfiguration(buildGradle, "artifact");
        if (artifactCallExpression == null)
            return false;

        // Expects "artifact" to be called with a closure. If it has none, this returns false.
        GrClosableBlock[] closures = artifactCallExpression.getClosureArguments();
        if (closures.length == 0)
            return false;
        // Only the first closure is searched for the group setting; any further closures are
        // ignored.
        GrClosableBlock closure = closures[0];
        GrExpression groupValue = projectParseHelper.getMethodCallClosureParamValue(closure, "group");

        // Only a literal value is accepted; a group set from a variable or another expression
        // yields false, even if it would evaluate to a listed group.
        if (!(groupValue instanceof GrLiteralImpl))
            return false;
        // getValue returns an Object, and contains compares by equals, so only a String equal to a
        // group matches: group 'com.telsaria.cuba' gives true, group 'com.example' gives false.
        return cubaArtifacts.contains(((GrLiteralImpl) groupValue).getValue());
    }

    /**
     * Versions are compared as strings, character by character, against "5.6", and platformVersion
     * must not be null. For component "gui", "6.8" gives the version-free form built from
     * XSD_FORMAT_PLATFORM_5_6_PLUS_STRING, while "5.5" gives the form that embeds "5.5".
     */
    public static String formatXsd(String platformVersion, String componentName) {
        return platformVersion.compareTo("5.6") >= 0 ?
                String.format(XSD_FORMAT_PLATFORM_5_6_PLUS_STRING, componentName) :
                String.format(XSD_FORMAT_STRING, platformVersion, componentName);
    }

    /**
     * The version segment is optional: group 1 captures "major.minor" when present and is null
     * otherwise, so the pattern matches both forms formatXsd can produce. componentName is
     * inserted unescaped, so any regex characters in it, such as a dot, keep their regex meaning.
     */
    public static Pattern getNamespacePattern(String componentName) {
        return Pattern.compile("http://schemas\\.haulmont\\.com/cuba(?:/(\\d+\\.\\d+))?/" + componentName + "\\.xsd");
    }
}
