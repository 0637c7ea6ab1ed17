/*
 * Wires the SQLite-backed persistence layer into Guice: database settings become named string
 * constants, MyBatis is installed on a pooled SQLite data source, and service interfaces are bound
 * to their implementations. configure() binds the properties first because
 * SqliteDataSourceProvider and MyBatis read them through @Named injection. The database file comes
 * from the constructor argument, or from the settings directory when that argument is null.
 * buildProperties is static, so the property set can be built without a module instance.
 */
package eu.ixrifen.eu.ewkadesktop.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;

import eu.ixrifen.eu.ewkadesktop.services.impl.license.LicenseVerifierService;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.CashflowServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.FakturaMapperServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.FakturaServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.FakturaUpoServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.KontekstServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.PodmiotServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.ProduktServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.SchematNumeracjiServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.SlownikServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.UstawieniaServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.BackupServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.InvoiceExporterServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.InvoiceIntegrityServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.InvoiceXmlImportServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.SettingsService;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.UpoExporterServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.UpoImportServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.CashflowService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.Migration;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceExporterService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceIntegrityService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceXmlImportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UpoExporterService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UpoImportService;

import java.util.Properties;

import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.mybatis.guice.MyBatisModule;

public class PersistenceModule extends AbstractModule {

    /**
     * Null selects the default file under the settings directory. It is read only by
     * loadProperties while configure runs.
     */
    private final String dbPath;

    /**
     * Delegates with null, so the database is SettingsService.getSettingsPath() + "/db.sqlite".
     */
    public PersistenceModule() {
        this(null);
    }

    /**
     * @param dbPath ścieżka do pliku sqlite; {@code null} oznacza domyślną ścieżkę w katalogu ustawień
     */
    PersistenceModule(String dbPath) {
        this.dbPath = dbPath;
    }

    @Override
    protected void configure() {
        // Binds every property as a @Named String constant. SqliteDataSourceProvider injects
        // JDBC.url, JDBC.foreign_keys, JDBC.journal_mode, JDBC.synchronous and JDBC.busy_timeout
        // from these, so dropping one of those keys makes injector creation fail.
        Names.bindProperties(binder(), loadProperties());

        // MyBatis na SQLite z pulą połączeń z SqliteDataSourceProvider
        install(new MyBatisModule() {
            @Override
            protected void initialize() {
                // Lets a column such as nr_rb fill a property nrRb without an explicit @Result.
                // FakturaDalszyRachunekMapper and FakturaDalszaStopkaMapper rely on this.
                mapUnderscoreToCamelCase(true);
                // The provider is a @Singleton that lazily builds one HikariCP pool of at most 3
                // connections. Every mapper therefore shares that pool.
                bindDataSourceProviderType(SqliteDataSourceProvider.class);
                // Transactions are committed and rolled back directly on the JDBC connections
                // taken from the pool.
                bindTransactionFactoryType(JdbcTransactionFactory.class);
                // Registers every type handler class found in this package, so a new handler
                // placed there is picked up without touching this module.
                addTypeHandlerClasses("eu.ixrifen.eu.ewkadesktop.persistance.typehandlers");
                // Registers every mapper interface in this package, including
                // CertyfikatOfflineMapper and the Faktura*Mapper interfaces.
                addMapperClasses("eu.ixrifen.eu.ewkadesktop.persistance.mapper");
            }
        });

        // Bindings with no scope give a fresh implementation instance at each injection point. The
        // SINGLETON bindings below share one instance across the injector.
        bind(Migration.class).to(MigrationService.class);
        bind(KontekstService.class).to(KontekstServiceImpl.class);
        bind(ProduktService.class).to(ProduktServiceImpl.class);
        bind(PodmiotService.class).to(PodmiotServiceImpl.class);
        bind(SlownikService.class).to(SlownikServiceImpl.class);
        bind(FakturaMapperService.class).to(FakturaMapperServiceImpl.class);
        bind(FakturaService.class).to(FakturaServiceImpl.class);
        bind(FakturaUpoService.class).to(FakturaUpoServiceImpl.class);
        bind(SchematNumeracjiService.class).to(SchematNumeracjiServiceImpl.class);
        bind(InvoiceExporterService.class).to(InvoiceExporterServiceImpl.class);
        bind(UpoExporterService.class).to(UpoExporterServiceImpl.class).in(Scopes.SINGLETON);
        bind(BackupService.class).to(BackupServiceImpl.class).in(Scopes.SINGLETON);
        bind(InvoiceXmlImportService.class).to(InvoiceXmlImportServiceImpl.class).in(Scopes.SINGLETON);
        bind(UpoImportService.class).to(UpoImportServiceImpl.class).in(Scopes.SINGLETON);
        bind(CashflowService.class).to(CashflowServiceImpl.class).in(Scopes.SINGLETON);
        bind(UstawieniaService.class).to(UstawieniaServiceImpl.class).in(Scopes.SINGLETON);
        bind(LicenseVerifier.class).to(LicenseVerifierService.class).in(Scopes.SINGLETON);
        bind(InvoiceIntegrityService.class).to(InvoiceIntegrityServiceImpl.class).in(Scopes.SINGLETON);
    }

    /**
     * Chooses the file path and delegates to buildProperties. It is called once from configure.
     */
    private Properties loadProperties() {
        // An explicit path wins. Otherwise, for a settings path "/data", the result is
        // "/data/db.sqlite".
        final String path = dbPath != null
                ? dbPath
                : SettingsService.getSettingsPath() + "/db.sqlite";
        return buildProperties(path);
    }

    /**
     * Buduje properties bazy SQLite. {@code JDBC.url}, {@code foreign_keys}, tryb dziennika,
     * {@code synchronous} oraz {@code busy_timeout} czytane są przez {@code SqliteDataSourceProvider}.
     */
    static Properties buildProperties(String dbPath) {
        // Keys prefixed JDBC. feed the data source and keys prefixed mybatis. feed MyBatis, and
        // all of them become @Named constants through configure.
        final Properties properties = new Properties();

        properties.setProperty("JDBC.driver", "org.sqlite.JDBC");
        // The path is inserted verbatim, so "/data/db.sqlite" yields
        // "jdbc:sqlite:/data/db.sqlite".
        String jdbcUrl = String.format("jdbc:sqlite:%s", dbPath);
        properties.setProperty("JDBC.url", jdbcUrl);
        // The provider parses this with Boolean.parseBoolean, so any value other than "true" (in
        // any case) turns foreign key enforcement off.
        properties.setProperty("JDBC.foreign_keys", "true");
        // WAL: czytelnicy nie blokują pisarza i odwrotnie.
        properties.setProperty("JDBC.journal_mode", "WAL");
        // Passed as-is to SQLiteDataSource.setSynchronous. JDBC.busy_timeout below goes through
        // Integer.parseInt, so a non-numeric value throws when the provider is constructed.
        properties.setProperty("JDBC.synchronous", "NORMAL");
        // Czekaj do 5 s na zamek zamiast od razu rzucać SQLITE_BUSY.
        properties.setProperty("JDBC.busy_timeout", "5000");

        // mybatis-guice reads mybatis.environment.id as the environment name. Without this key the
        // MyBatis environment cannot be injected.
        properties.setProperty("mybatis.environment.id", "production");
        // Both spellings of the camel-case option are set alongside mapUnderscoreToCamelCase(true)
        // in initialize.
        properties.setProperty("mybatis.configuration.map-underscore-to-camel-case", "true");
        properties.setProperty("mybatis.configuration.settings.map-underscore-to-camel-case", "true");
        return properties;
    }
}
