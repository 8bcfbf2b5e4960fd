/*
 * Holds the configuration keys, fully qualified class names, XML tag and attribute names and
 * artifact groups that the backend matches against CUBA projects, plus a few helpers that inspect
 * a project. Most members are plain constants. The tag sets start empty and are filled by the
 * static initializer, whose additions must run in the shown order so the broader sets absorb the
 * narrower ones. The helpers build or match schema URIs and classify an IntelliJ project:
 * isCubaProject searches the class index for the entity base class, isGradleCubaProject adds a
 * build.gradle fallback, and isCubaPlatformProject reads the artifact group declared in
 * build.gradle. All state is static and shared by every caller.
 */
package com.telsaria.studio.backend.util;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.intellij.openapi.application.ReadAction;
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
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals.GrLiteralImpl;

/**
 * Every member is static, so callers read values straight from the class; the public sets and
 * lists are shared objects, so a change made through one caller is seen by all others.
 */
public class CubaConstants {

    // cuba configs
    public static final String VIEWS_CONFIG_XML = "cuba.ViewsConfig.xml";
    public static final String WINDOW_CONFIG_XML = "cuba.WindowConfig.xml";
    // component config
    public static final String COMPONENTS_CONFIG = "cuba.web.componentsConfig";
    public static final String DEFAULT_COMPONENT_CONFIG_FILE_NAME = "cuba-ui-component.xml";

    //tags
    public static final Set<String> DATASOURCE_TAGS = new HashSet<>();
    public static final Set<String> COLLECTION_DATASOURCE_TAGS = new HashSet<>();
    public static final Set<String> DATA_CONTAINERS_TAGS = new HashSet<>();
    public static final Set<String> COLLECTION_DATA_CONTAINERS_TAGS = new HashSet<>();
    public static final Set<String> VALUE_DATASOURCE_TAGS = new HashSet<>();
    public static final String ACTION_TAG = "action";

    static {
        DATASOURCE_TAGS.add("datasource");
        COLLECTION_DATASOURCE_TAGS.add("collectionDatasource");
        COLLECTION_DATASOURCE_TAGS.add("hierarchicalDatasource");
        COLLECTION_DATASOURCE_TAGS.add("groupDatasource");
        VALUE_DATASOURCE_TAGS.add("valueCollectionDatasource");
        VALUE_DATASOURCE_TAGS.add("valueGroupDatasource");
        VALUE_DATASOURCE_TAGS.add("valueHierarchicalDatasource");
        // Value tags are merged into the collection set before the collection set is merged into
        // DATASOURCE_TAGS; swapping these two lines would leave the three value tags out of
        // DATASOURCE_TAGS. After both, COLLECTION_DATASOURCE_TAGS holds 6 names and
        // DATASOURCE_TAGS holds 7.
        COLLECTION_DATASOURCE_TAGS.addAll(VALUE_DATASOURCE_TAGS);
        DATASOURCE_TAGS.addAll(COLLECTION_DATASOURCE_TAGS);

        DATA_CONTAINERS_TAGS.add("instance");
        DATA_CONTAINERS_TAGS.add("keyValueInstance");
        COLLECTION_DATA_CONTAINERS_TAGS.add("collection");
        COLLECTION_DATA_CONTAINERS_TAGS.add("keyValueCollection");
        // Leaves DATA_CONTAINERS_TAGS with 4 names (instance, keyValueInstance, collection,
        // keyValueCollection), so a membership check against it also accepts the collection
        // container tags.
        DATA_CONTAINERS_TAGS.addAll(COLLECTION_DATA_CONTAINERS_TAGS);
    }

    //attribute names
    public static final String SUBJECT_ATTRIBUTE_NAME = "subject";
    public static final String TO_ATTRIBUTE_NAME = "to";

    //other
    public static final String CUBA_GUI_XSD = "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd";

    // gui
    public static final String ICONS = "com.telsaria.cuba.gui.icons.Icons.Icon";
    public static final String FACET_PROVIDER_NAME = "FacetProvider";
    public static final String FACET_PROVIDER_FQN = "com.telsaria.cuba.gui.xml.FacetProvider";

    // orm
    public static final String OPENJPA_EMBEDDED_MAPPING = "org.apache.openjpa.persistence.jdbc.EmbeddedMapping";

    // properties
    public static final String AVAILABLE_LOCALES = "cuba.availableLocales";
    public static final String LOCALE_SELECT_VISIBLE = "cuba.localeSelectVisible";
    public static final String DISPATCHER_SPRING_CONTEXT_CONFIG = "cuba.dispatcherSpringContextConfig";
    public static final String REST_SPRING_CONTEXT_CONFIG = "cuba.restSpringContextConfig";
    public static final String ADDITIONAL_STORES = "cuba.additionalStores";
    public static final String CUBA_ADDITIONAL_STORES = "cuba.additionalStores";
    public static final String CUBA_SPRING_CONTEXT_CONFIG = "cuba.springContextConfig";
    /**
     * Each _PREFIX key here is its base key followed by an underscore, as with cuba.dbmsType and
     * cuba.dbmsType_; a startsWith test on the prefix therefore does not match the bare base key.
     */
    public static final String CUBA_PERSISTENCE_CONFIG_PREFIX = "cuba.persistenceConfig_";
    public static final String CUBA_METADATA_CONFIG = "cuba.metadataConfig";
    public static final String CUBA_DATASOURCE = "cuba.dataSource";
    public static final String CUBA_DATASOURCE_PROVIDER = "cuba.dataSourceProvider";
    public static final String CUBA_DATASOURCE_PROVIDER_PREFIX = "cuba.dataSourceProvider_";
    public static final String CUBA_DBMS_TYPE = "cuba.dbmsType";
    public static final String CUBA_DBMS_TYPE_PREFIX = "cuba.dbmsType_";
    public static final String CUBA_DBMS_VERSION = "cuba.dbmsVersion";
    public static final String CUBA_DBMS_VERSION_PREFIX = "cuba.dbmsVersion_";
    public static final String CUBA_STORE_IMPL = "cuba.storeImpl";
    public static final String CUBA_STORE_IMPL_PREFIX = "cuba.storeImpl_";
    public static final String CUBA_DATA_SOURCE_JNDI_NAME = "cuba.dataSourceJndiName";
    public static final String CUBA_DATA_SOURCE_JNDI_NAME_PREFIX = "cuba.dataSourceJndiName_";
    public static final String CUBA_PERMISSION_CONFIG = "cuba.permissionConfig";
    public static final String CUBA_MESSAGE_PACK_CONFIG = "cuba.mainMessagePack";
    public static final String CUBA_FTS_CONFIG = "cuba.ftsConfig";
    public static final String CUBA_VIEWS_CONFIG = "cuba.viewsConfig";
    public static final String CUBA_PERSISTENCE_CONFIG = "cuba.persistenceConfig";
    public static final String CUBA_MENU_CONFIG = "cuba.menuConfig";
    public static final String CUBA_DISPATCHER_SERVLET_CONFIG = "cuba.dispatcherSpringContextConfig";
    public static final String CUBA_WINDOW_CONFIG = "cuba.windowConfig";
    public static final String CUBA_REST_QUERIES_CONFIG = "cuba.rest.queriesConfig";
    public static final String CUBA_REST_SERVICES_CONFIG = "cuba.rest.servicesConfig";
    public static final String CUBA_REST_CLIENT_SECRET = "cuba.rest.client.secret";
    public static final String CUBA_REST_RESPONSE_VIEW = "cuba.rest.responseView";

    // annotations
    public static final String SUPPORTED_BY_CLIENT_FQN = "com.telsaria.cuba.core.global.SupportedByClient";
    public static final String ENUM_CLASS_FQN = "com.telsaria.chile.core.datatypes.impl.EnumClass";
    // executors
    public static final String BACKGROUND_TASK_FQN = "com.telsaria.cuba.gui.executors.BackgroundTask";
    public static final String TASK_LIFE_CYCLE_FQN = "com.telsaria.cuba.gui.executors.TaskLifeCycle";
    // app
    public static final String EXPORT_DISPLAY_FQN = "com.telsaria.cuba.gui.export.ExportDisplay";
    // transactions
    public static final String TRANSACTION_FQN = "com.telsaria.cuba.core.Transaction";
    public static final String PERSISTENCE_FQN = "com.telsaria.cuba.core.Persistence";
    // files
    public static final String FILE_DESCRIPTOR_FQN = "com.telsaria.cuba.core.entity.FileDescriptor";

    // ui (screens)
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

    // composite components
    public static final String COMPOSITE_DESCRIPTOR_FQN = "com.telsaria.cuba.web.gui.components.CompositeDescriptor";
    public static final String COMPONENT_LOADER = "com.telsaria.cuba.gui.xml.layout.ComponentLoader";
    public static final String COMPOSITE_COMPONENT = "com.telsaria.cuba.web.gui.components.CompositeComponent";
    public static final String EVENT_HUB_FQN = "com.telsaria.bali.events.EventHub";
    public static final String WEB_ABSTRACT_COMPONENT_FQN = "com.telsaria.cuba.web.gui.components.WebAbstractComponent";
    public static final String UI_CONTROLLER_UTILS_FQN = "com.telsaria.cuba.gui.screen.UiControllerUtils";
    public static final String SCREEN_FQN = "com.telsaria.cuba.gui.screen.Screen";
    public static final String SCREEN_FRAGMENT_FQN = "com.telsaria.cuba.gui.screen.ScreenFragment";
    public static final String FIELD_VALIDATOR_FQN = "com.telsaria.cuba.gui.components.Field.Validator";
    public static final String CONSUMER_FQN = "java.util.function.Consumer";

    // inject objects ui properties
    @NonNls public static final String PROP_CREATE_PROTECTED_FIELDS = "InjectObjectChooser.createProtectedFields";
    public static final String ATTRIBUTE_SAFE_DELETE = "AttributeDeleteDialog.safeDelete";

    // gui xml
    public static final String ACTION_TYPE_FQN = "com.telsaria.cuba.gui.components.ActionType";

    // desktop
    public static final String APP_COMPONENTS = "appComponents";
    public static final String DESKTOP_APP_GET_APP_COMPONENTS = "getDefaultAppComponents";

    // screens
    public static final String INJECT = "javax.inject.Inject";
    public static final String WINDOW_PARAM = "com.telsaria.cuba.gui.WindowParam";
    public static final String MAIN_SCREEN_PROPERTY = "cuba.web.mainScreenId";

    //annotations
    public static final String PROPERTY_ANNOTATION = "com.telsaria.cuba.core.config.Property";
    public static final String PREFIX_ANNOTATION = "com.telsaria.cuba.core.config.Prefix";

    // other
    public static final String AUTOWIRED = "org.springframework.beans.factory.annotation.Autowired";
    public static final String APP_CONTEXT = "com.telsaria.cuba.core.sys.AppContext";
    public static final String APP_CONTEXT_GET_PROPERTY = "getProperty";
    public static final String CUBA_AUTH_PROVIDER = "com.telsaria.cuba.web.auth.CubaAuthProvider";
    public static final String DOMAIN_ALIASES_RESOLVER = "com.telsaria.cuba.web.auth.DomainAliasesResolver";
    public static final String EMBEDDABLE_ENTITY = "com.telsaria.cuba.core.entity.EmbeddableEntity";

    //messages
    public static final String MESSAGES = "com.telsaria.cuba.core.global.Messages";
    public static final String MESSAGE_PROVIDER = "com.telsaria.cuba.core.global.MessageProvider";
    public static final String METHOD_GET_MESSAGE = "getMessage";
    public static final String METHOD_FORMAT_MESSAGE = "formatMessage";

    public static final String MESSAGE_BUNDLE = "com.telsaria.cuba.gui.screen.MessageBundle";

    // entities
    public static final String DATA_CONTEXT = "com.telsaria.cuba.gui.model.DataContext";
    public static final String ENTITY = "com.telsaria.cuba.core.entity.Entity";
    public static final String USER_SESSION = "com.telsaria.cuba.security.global.UserSession";
    public static final String BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String ENTITY_LISTENERS = "com.telsaria.cuba.core.entity.annotation.Listeners";
    public static final String NAME_PATTERN = "com.telsaria.chile.core.annotations.NamePattern";

    //views
    public static final String VIEW_REPOSITORY = "com.telsaria.cuba.core.global.ViewRepository";
    public static final String VIEW_REPOSITORY_GET_VIEW = "getView";

    //load
    public static final String LOAD_CONTEXT = "com.telsaria.cuba.core.global.LoadContext";
    public static final String LOAD_CONTEXT_SET_VIEW = "setView";

    // datamanager
    public static final String ENTITY_MANAGER = "com.telsaria.cuba.core.EntityManager";
    public static final String DATA_SUPPLIER = "com.telsaria.cuba.gui.data.DataSupplier";

    public static final String EVENTS_FQN = "com.telsaria.cuba.core.global.Events";
    public static final String DATA_MANAGER = "com.telsaria.cuba.core.global.DataManager";

    // jpql queries
    public static final String TYPED_QUERY = "com.telsaria.cuba.core.TypedQuery";

    // logs
    public static final String FQN_APACHE_COMMONS_LOG = "org.apache.commons.logging.Log";
    public static final String FQN_SLF4J_LOGGER = "org.slf4j.Logger";

    public static final String QUERY = "com.telsaria.cuba.core.Query";

    public static final String UPDATABLE = "com.telsaria.cuba.core.entity.Updatable";
    public static final String CREATABLE = "com.telsaria.cuba.core.entity.Creatable";
    public static final String SOFT_DELETE = "com.telsaria.cuba.core.entity.SoftDelete";
    public static final String HAS_UUID = "com.telsaria.cuba.core.entity.HasUuid";
    public static final String VERSIONED = "com.telsaria.cuba.core.entity.Versioned";
    public static final String DEFAULT_EMBEDDABLE_FQN = "com.telsaria.cuba.core.entity.EmbeddableEntity";

    // fluent loader
    public static final String ENTITY_STATES = "com.telsaria.cuba.core.global.EntityStates";
    public static final String FLUENT_LOADER_BY_ID = "com.telsaria.cuba.core.global.FluentLoader.ById";
    public static final String FLUENT_LOADER = "com.telsaria.cuba.core.global.FluentLoader";
    public static final String FLUENT_LOADER_BY_QUERY = "com.telsaria.cuba.core.global.FluentLoader.ByQuery";
    public static final String NAMED = "javax.inject.Named";

    private static final String PERSISTENCE_CONFIG_NAME = "persistenceConfigName";

    // Desktop application
    public static final String DESKTOP_APP = "com.telsaria.cuba.desktop.App";
    public static final String TEMPLATE_JNLP = "template.jnlp";
    public static final String JNLP_APPLICATION_DESC = "application-desc";
    public static final String JNLP_MAIN_CLASS = "main-class";
    public static final String DESKTOP_APP_GET_APP_PROPERTIES_CONFIG = "getDefaultAppPropertiesConfig";

    public static final String APP_PROPERTIES = "appProperties";
    public static final String APP_PROPERTIES_CONFIG = "appPropertiesConfig";

    public static final String CUBA_INTERFACE_CONFIG = "com.telsaria.cuba.core.config.Config";

    public static final String GUI_COMPONENTS_PACKAGE_NAME = "com.telsaria.cuba.gui.components";

    public static final String KEY_VALUE_ENTITY = "com.telsaria.cuba.core.entity.KeyValueEntity";
    public static final String KEY_VALUE_ENTITY_SHORT = "KeyValueEntity";

    // xml
    public static final String WEB_XML = "web.xml";
    public static final String CONTEXT_XML = "context.xml";
    public static final String CONTEXT_PARAM = "context-param";
    public static final String PARAM_NAME = "param-name";
    public static final String PARAM_VALUE = "param-value";
    /**
     * Spring resource prefix; a value such as classpath:foo.xml names a file looked up on the
     * classpath rather than on the file system.
     */
    public static final String CLASSPATH_RESOURCE = "classpath:";

    /**
     * Chooses the schema URI layout by comparing version with "5.6" through String.compareTo,
     * which compares the strings character by character. For example formatXsd("5.5", "window")
     * gives a URI ending in cuba/5.5/window.xsd, while formatXsd("6.1", "window") gives one ending
     * in cuba/window.xsd with no version segment. A null version throws NullPointerException. The
     * format strings are declared after this method, which is legal because a method body may read
     * static fields declared later.
     */
    public static String formatXsd(String version, String xsdName) {
        return version.compareTo("5.6") >= 0
                ? String.format(XSD_FORMAT_PLATFORM_5_6_PLUS_STRING, xsdName)
                : String.format(XSD_FORMAT_STRING, version, xsdName);
    }

    /**
     * The first %s receives the version and the second the schema name; formatXsd uses it only for
     * versions that compare below "5.6".
     */
    private static final String XSD_FORMAT_STRING = "http://schemas.telsaria.com/cuba/%s/%s.xsd";
    /**
     * The single %s receives the schema name; this layout carries no version segment.
     */
    private static final String XSD_FORMAT_PLATFORM_5_6_PLUS_STRING = "http://schemas.telsaria.com/cuba/%s.xsd";

    /**
     * Builds a regex for schema namespace URIs with or without a major.minor segment; group 1
     * captures that segment, for instance 7.2, or is null when the URI has none. xsdName is
     * concatenated without Pattern.quote, so any regex metacharacter in it, such as a dot, keeps
     * its regex meaning. A new Pattern is compiled on each call.
     */
    public static Pattern getNamespacePattern(String xsdName) {
        return Pattern.compile("http://schemas\\.haulmont\\.com/cuba(?:/(\\d+\\.\\d+))?/" + xsdName + "\\.xsd");
    }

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
     * Nine entity attribute names in a fixed order; Arrays.asList returns a fixed-size list, so
     * add or remove throws UnsupportedOperationException, while set would still change this shared
     * list for every caller.
     */
    public static final List<String> SYSTEM_ATTR_NAMES =
            Arrays.asList(
                    ID_ATTR,
                    UUID_ATTR,
                    VERSION_ATTR,
                    CREATE_TS_ATTR,
                    CREATED_BY_ATTR,
                    UPDATE_TS_ATTR,
                    UPDATED_BY_ATTR,
                    DELETE_TS_ATTR,
                    DELETED_BY_ATTR
            );

    /**
     * Column names for the same nine system attributes, declared in the same order as
     * SYSTEM_ATTR_NAMES; each is the attribute name upper-cased with underscores between words, so
     * createTs corresponds to CREATE_TS.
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

    public static final String DEFAULT_SUPERCLASS_FQN = "com.telsaria.cuba.core.entity.StandardEntity";
    public static final String DEFAULT_BASE_STRING_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseStringIdEntity";
    public static final String DEFAULT_BASE_INTEGER_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseIntegerIdEntity";
    public static final String DEFAULT_BASE_LONG_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseLongIdEntity";
    public static final String DEFAULT_BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String DEFAULT_BASE_UUID_ENTITY = "com.telsaria.cuba.core.entity.BaseUuidEntity";
    public static final String DEFAULT_BASE_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIdentityIdEntity";
    public static final String DEFAULT_BASE_INT_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity";
    public static final String ABSTRACT_NOT_PERSISTENT_ENTITY_FQN =
            "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity";

    public static final String PLATFORM_GROUP = "platform";

    public static final String APP_COMPONENT_XML = "app-component.xml";
    public static final String DEFAULT_DATA_SOURCE_JNDI_NAME = "jdbc/CubaDS";

    /**
     * Separator that appears in jar URLs between the archive path and the entry inside it, as in
     * lib.jar!/path; a path containing it points into a jar archive.
     */
    public static final String JAR_PREFIX = ".jar!";

    public static final String LIST_COMPONENT = "com.telsaria.cuba.gui.components.ListComponent";
    public static final String LIST_ACTION = "com.telsaria.cuba.gui.components.actions.ListAction";

    public static final String PICKER_FIELD = "com.telsaria.cuba.gui.components.PickerField";
    public static final String PICKER_FIELD_ACTION = "com.telsaria.cuba.gui.components.PickerField.PickerFieldAction";

    public static final String STUDIO_ACTION = "com.telsaria.cuba.gui.meta.StudioAction";
    public static final String STUDIO_PROPERTIES_ITEM = "com.telsaria.cuba.gui.meta.StudioPropertiesItem";

    /**
     * Seven artifact groups including the workflow group; PLATFORM_ARTIFACT_GROUPS below holds the
     * other six and no workflow entry, so a group can appear in this list yet fail
     * isCubaPlatformProject.
     */
    public static final List<String> CUBA_BASE_PROJECT_ARTIFACTS = Arrays.asList(
            CUBA_ARTIFACT_GROUP,
            FTS_ARTIFACT_GROUP,
            BPM_ARTIFACT_GROUP, WORKFLOW_ARTIFACT_GROUP,
            CC_PAYMENTS_ARTIFACT_GROUP,
            REPORTS_ARTIFACT_GROUP,
            CHARTS_ARTIFACT_GROUP);

    /**
     * Extracts the Gradle distribution from a wrapper URL: for /gradle-5.6.4-bin.zip, group 1 is
     * gradle-5.6.4, group 2 is 5.6.4 and group 3 is -bin. The lazy [\s\S]+? stops at the first
     * point where the optional -all or -bin suffix plus .zip completes the match, which keeps the
     * suffix out of group 2; for /gradle-5.6.4.zip, group 3 is null.
     */
    public static final Pattern GRADLE_WRAPPER_VERSION_PATTERN = Pattern.compile("/(gradle-([\\s\\S]+?))((-all)|(-bin))?\\.zip");

    /**
     * Fixed-size list of the two Spring context property keys, core context first and dispatcher
     * context second.
     */
    public static final List<String> SPRING_CONFIGS_PROPERTIES = Arrays.asList(
            CUBA_SPRING_CONTEXT_CONFIG,
            CUBA_DISPATCHER_SERVLET_CONFIG);

    /**
     * Immutable set read only by isCubaPlatformProject in this class; ImmutableSet.of gives hash
     * lookup in contains and throws on any later add.
     */
    private static final Set<String> PLATFORM_ARTIFACT_GROUPS = ImmutableSet.of(
            BPM_ARTIFACT_GROUP,
            CC_PAYMENTS_ARTIFACT_GROUP,
            CHARTS_ARTIFACT_GROUP,
            CUBA_ARTIFACT_GROUP,
            FTS_ARTIFACT_GROUP,
            REPORTS_ARTIFACT_GROUP
    );

    /**
     * Returns true when a class named by ENTITY resolves anywhere the project can see, and false
     * when the lookup finds nothing.
     */
    public static boolean isCubaProject(Project project) {
        // PSI lookups require read access, so the search runs inside ReadAction.compute, which
        // holds the read lock while the lambda runs and returns its result.
        return ReadAction.compute(() -> {
            // allScope covers project sources and every library, so a project that has the
            // platform only as a dependency still qualifies; a scope limited to project sources
            // would miss a class that exists only in a library.
            GlobalSearchScope projectScope = GlobalSearchScope.allScope(project);
            return JavaPsiFacade.getInstance(project).findClass(CubaConstants.ENTITY, projectScope) != null;
        });
    }

    /**
     * Tries the class index first and falls back to the build script, so a project whose entity
     * class cannot be found still qualifies when its build.gradle yields a non-null version
     * expression from ProjectParseHelper.
     */
    public static boolean isGradleCubaProject(Project project) {
        if (isCubaProject(project)) return true;
        // A null result means no build script is available, and the && below then returns false
        // without calling the parse helper.
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        return buildGradle != null
                && ProjectParseHelper.getCubaVersionValueExpression(buildGradle) != null;
    }

    /**
     * Decides whether build.gradle declares an artifact group found in PLATFORM_ARTIFACT_GROUPS.
     * It goes from the script to the closure the helper returns for "artifact", then to the value
     * of "group" inside that closure; a missing script, a missing closure or a non-literal group
     * each ends in false. Unlike isCubaProject, it never consults the class index.
     */
    public static boolean isCubaPlatformProject(Project project) {
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        if (buildGradle == null)
            return false;

        GrClosableBlock artifact = ProjectParseHelper.getCubaNamedConfiguration(buildGradle, "artifact");
        if (artifact == null) return false;

        // A group given as an expression that is not a GrLiteralImpl, such as a variable
        // reference, fails the instanceof test and returns false; a null result from the helper
        // fails it as well, since instanceof is false for null.
        GrExpression groupValueExpression = ProjectParseHelper.getMethodCallClosureParamValue(artifact, "group");
        // getValue() on a literal returns the unquoted value, so "com.telsaria.cuba" matches while
        // a non-string literal does not.
        return groupValueExpression instanceof GrLiteralImpl
                && PLATFORM_ARTIFACT_GROUPS.contains(((GrLiteralImpl) groupValueExpression).getValue());
    }
}
