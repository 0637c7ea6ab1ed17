/*
 * Sets up SQLite persistence through MyBatis under Guice and binds the data-access services that
 * use it. configure first turns the database settings into named Guice constants. It then installs
 * a MyBatis module that takes its data source from SqliteDataSourceProvider, uses plain JDBC
 * transactions and registers mapper interfaces and type handlers. Finally it binds each
 * persistence, import, export and backup service interface to its implementation. The database
 * file is the one passed to the constructor, or db.sqlite in the settings directory when none is
 * passed.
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
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.KontekstEksportServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.KontekstImportServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.KontekstServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.PodmiotServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.ProduktServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.SchematNumeracjiServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.SlownikServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.UstawieniaServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.UsuwanieKontekstuServiceImpl;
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
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstEksportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstImportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.Migration;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UsuwanieKontekstuService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceExporterService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceIntegrityService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceXmlImportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UpoExporterService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UpoImportService;

import java.util.Properties;

import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.mybatis.guice.MyBatisModule;

public class PersistenceModule extends AbstractModule
{
  /**
   * Path of the SQLite file; null means the default location is worked out in loadProperties.
   */
  private final String dbPath;

  public PersistenceModule()
  {
    // The public no-argument constructor always falls back to the default database path.
    this(null);
  }

  /**
   * Package-private, so only code in this package can point the module at another database file;
   * any non-null string is used as given, without checks.
   */
  PersistenceModule(String dbPath)
  {
    this.dbPath = dbPath;
  }

  @Override
  protected void configure()
  {
    // Binds every property from loadProperties as a String constant annotated with @Named and its
    // key, so classes built by this injector can read a value by key, e.g. @Named("JDBC.url").
    Names.bindProperties(binder(), loadProperties());
    install(new MyBatisModule()
    {
      @Override
      protected void initialize()
      {
        // Lets a column such as created_at fill a property named createdAt without an explicit
        // result map.
        mapUnderscoreToCamelCase(true);
        bindDataSourceProviderType(SqliteDataSourceProvider.class);
        // JdbcTransactionFactory makes MyBatis commit and roll back directly on the JDBC
        // connection rather than through an external transaction manager.
        bindTransactionFactoryType(JdbcTransactionFactory.class);
        // Type handlers and mappers are discovered by package scan. A new mapper interface is
        // picked up only if it sits in that exact package. Only interfaces are mappers; the SQL
        // providers and row records beside them would otherwise be bound as mappers too.
        addTypeHandlerClasses("eu.ixrifen.eu.ewkadesktop.persistance.typehandlers");
        addMapperClasses("eu.ixrifen.eu.ewkadesktop.persistance.mapper", Class::isInterface);
      }
    });

    // Bindings without .in(Scopes.SINGLETON), such as this one, give each injection point a fresh
    // instance, so those services must not be relied on to share in-memory state. UpoExporter,
    // Backup, the XML and UPO importers, Cashflow, Ustawienia, LicenseVerifier and
    // InvoiceIntegrity below are singletons.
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
    bind(UsuwanieKontekstuService.class).to(UsuwanieKontekstuServiceImpl.class);
    bind(KontekstEksportService.class).to(KontekstEksportServiceImpl.class);
    bind(KontekstImportService.class).to(KontekstImportServiceImpl.class);
    bind(InvoiceXmlImportService.class).to(InvoiceXmlImportServiceImpl.class).in(Scopes.SINGLETON);
    bind(UpoImportService.class).to(UpoImportServiceImpl.class).in(Scopes.SINGLETON);
    bind(CashflowService.class).to(CashflowServiceImpl.class).in(Scopes.SINGLETON);
    bind(UstawieniaService.class).to(UstawieniaServiceImpl.class).in(Scopes.SINGLETON);
    bind(LicenseVerifier.class).to(LicenseVerifierService.class).in(Scopes.SINGLETON);
    bind(InvoiceIntegrityService.class).to(InvoiceIntegrityServiceImpl.class).in(Scopes.SINGLETON);
  }

  private Properties loadProperties()
  {
    // The default is the settings path plus "/db.sqlite". For example, a settings path of
    // data/ewka gives data/ewka/db.sqlite, with a forward slash as separator whatever the
    // platform.
    return buildProperties(dbPath != null ? dbPath : SettingsService.getSettingsPath() + "/db.sqlite");
  }

  /**
   * Static and independent of any module instance, so the property set can be built for a path
   * without creating a module.
   */
  static Properties buildProperties(String dbPath)
  {
    var properties = new Properties();
    properties.setProperty("JDBC.driver", "org.sqlite.JDBC");
    // The path is inserted unchanged, so data/db.sqlite becomes jdbc:sqlite:data/db.sqlite;
    // relative paths therefore resolve against the process working directory.
    var sqliteUrl = String.format("jdbc:sqlite:%s", dbPath);
    properties.setProperty("JDBC.url", sqliteUrl);
    // SQLite settings passed under JDBC keys: enforce foreign keys, use write-ahead logging, sync
    // at NORMAL level, and wait up to 5000 ms for a lock before reporting the database busy.
    properties.setProperty("JDBC.foreign_keys", "true");
    properties.setProperty("JDBC.journal_mode", "WAL");
    properties.setProperty("JDBC.synchronous", "NORMAL");
    properties.setProperty("JDBC.busy_timeout", "5000");

    // Names the MyBatis environment. The underscore-to-camel-case setting follows under two key
    // spellings and matches what initialize already enables.
    properties.setProperty("mybatis.environment.id", "production");

    properties.setProperty("mybatis.configuration.map-underscore-to-camel-case", "true");
    properties.setProperty("mybatis.configuration.settings.map-underscore-to-camel-case", "true");

    return properties;
  }
}
