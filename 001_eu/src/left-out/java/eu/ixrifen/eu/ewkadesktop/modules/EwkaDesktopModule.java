/*
 * Guice module that maps service interfaces to their implementation classes and gathers two
 * pluggable collections: a set of McpToolProvider implementations and a map from ExportFormat to
 * ExportStrategy. Bindings marked Scopes.SINGLETON give one shared instance per injector. The
 * remaining plain bindings create a new instance at each injection point, so those implementations
 * share no state through the injector. Guice calls configure once while it creates the injector.
 * Consumers then receive the collections by injecting Set<McpToolProvider> or Map<ExportFormat,
 * ExportStrategy> rather than naming the concrete classes.
 */
package eu.ixrifen.eu.ewkadesktop.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.JpkFa4ExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.JpkV7K3ExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.JpkV7M3ExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.OptimaXmlExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.PdfZipExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.XmlZipExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.accounting.AccountingCsvZipExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.accounting.AccountingXlsxExportStrategy;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.helpers.DefaultSaveDialogProvider;
import eu.ixrifen.eu.ewkadesktop.helpers.SaveDialogProvider;
import eu.ixrifen.eu.ewkadesktop.services.impl.crypto.CryptoReaderService;
import eu.ixrifen.eu.ewkadesktop.services.impl.gustaw.GustawServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.gustaw.KursyWalutServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.CurrencyConversionServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.ExchangeRateVerificationServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.JpkXmlConverterImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.OptimaXmlConverterImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.accounting.InvoiceAccountingMapperImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefAuthServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefBatchSessionServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefCertificateServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefDeferredSendServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefOfflineInvoiceServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefRetrieveInvoiceServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefSendInvoiceServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefSessionServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.EksportMcpTools;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.FakturyMcpTools;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.KontekstyMcpTools;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.KontrahenciMcpTools;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.KsefPobieranieMcpTools;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.McpServerServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.McpToolProvider;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.ProduktyMcpTools;
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.WystawianieMcpTools;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.KsefQrServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.ui.AlertErrorNotifier;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.ExportInvoiceSelectorImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.FakturaDuplikatScanServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.FileRevealServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.LogManagerServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.OutOfContextScanServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.UserManualServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.DefaultExtendedInvoiceValidator;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.JpkFaExportValidatorImpl;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.crypto.CryptoReader;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GustawService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.KursyWalutService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.ExchangeRateVerificationService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.JpkXmlConverter;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.OptimaXmlConverter;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceAccountingMapper;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefBatchSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefCertificateService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefDeferredSendService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefOfflineInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefQrService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefRetrieveInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ui.ErrorNotifier;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.FakturaDuplikatScanService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.FileRevealService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.LogManagerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.OutOfContextScanService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UserManualService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidator;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.JpkFaExportValidator;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EwkaDesktopModule extends AbstractModule {

    /**
     * Holds no state; the constructor only writes an info log line, once for each time the module
     * object is created.
     */
    public EwkaDesktopModule() {
        log.info("Creating EwkaDesktopModule");
    }

    /**
     * Each bind call records a binding that takes effect when the injector is built. If the same
     * interface is bound twice across the installed modules, injector creation fails, so each
     * interface here may appear only once.
     */
    @Override
    protected void configure() {
        // Has no scope, so each class that injects CryptoReader gets its own CryptoReaderService
        // instance.
        bind(CryptoReader.class).to(CryptoReaderService.class);
        // Also unscoped, unlike the session and send services below it, so a fresh
        // KsefRetrieveInvoiceServiceImpl is built for every injection.
        bind(KsefRetrieveInvoiceService.class).to(KsefRetrieveInvoiceServiceImpl.class);
        // The KSeF services from here through KsefQrService are singletons. Any field one of them
        // holds is therefore seen by every class that injects it.
        bind(KsefSessionService.class).to(KsefSessionServiceImpl.class).in(Scopes.SINGLETON);
        bind(KsefSendInvoiceService.class).to(KsefSendInvoiceServiceImpl.class).in(Scopes.SINGLETON);
        bind(KsefBatchSessionService.class).to(KsefBatchSessionServiceImpl.class).in(Scopes.SINGLETON);
        bind(KsefAuthService.class).to(KsefAuthServiceImpl.class).in(Scopes.SINGLETON);
        bind(KsefCertificateService.class).to(KsefCertificateServiceImpl.class).in(Scopes.SINGLETON);
        bind(KsefOfflineInvoiceService.class).to(KsefOfflineInvoiceServiceImpl.class).in(Scopes.SINGLETON);
        bind(KsefDeferredSendService.class).to(KsefDeferredSendServiceImpl.class).in(Scopes.SINGLETON);
        bind(KsefQrService.class).to(KsefQrServiceImpl.class).in(Scopes.SINGLETON);
        // GustawService, KursyWalutService and JpkFaExportValidator are unscoped and get a new
        // implementation instance per injection point.
        bind(GustawService.class).to(GustawServiceImpl.class);
        bind(KursyWalutService.class).to(KursyWalutServiceImpl.class);
        bind(JpkFaExportValidator.class).to(JpkFaExportValidatorImpl.class);

        // Log, user-manual and file-reveal services are singletons, so one instance serves the
        // whole injector.
        bind(LogManagerService.class).to(LogManagerServiceImpl.class).in(Scopes.SINGLETON);
        bind(UserManualService.class).to(UserManualServiceImpl.class).in(Scopes.SINGLETON);
        bind(FileRevealService.class).to(FileRevealServiceImpl.class).in(Scopes.SINGLETON);

        // Validator and both currency services are singletons; any state they keep is shared by
        // every consumer.
        bind(ExtendedInvoiceValidator.class).to(DefaultExtendedInvoiceValidator.class).in(Scopes.SINGLETON);
        bind(CurrencyConversionService.class).to(CurrencyConversionServiceImpl.class).in(Scopes.SINGLETON);
        bind(ExchangeRateVerificationService.class).to(ExchangeRateVerificationServiceImpl.class).in(Scopes.SINGLETON);

        // The two XML converters are unscoped and are rebuilt for each injection, while the
        // accounting mapper below is a singleton.
        bind(OptimaXmlConverter.class).to(OptimaXmlConverterImpl.class);
        bind(JpkXmlConverter.class).to(JpkXmlConverterImpl.class);
        bind(InvoiceAccountingMapper.class).to(InvoiceAccountingMapperImpl.class).in(Scopes.SINGLETON);

        // Invoice selection and both scan services are singletons shared across all controllers
        // that inject them.
        bind(ExportInvoiceSelector.class).to(ExportInvoiceSelectorImpl.class).in(Scopes.SINGLETON);
        bind(OutOfContextScanService.class).to(OutOfContextScanServiceImpl.class).in(Scopes.SINGLETON);
        bind(FakturaDuplikatScanService.class).to(FakturaDuplikatScanServiceImpl.class).in(Scopes.SINGLETON);

        // Every class asking for ErrorNotifier gets the same AlertErrorNotifier instance, so
        // errors from any part of the program go through one object.
        bind(ErrorNotifier.class).to(AlertErrorNotifier.class).in(Scopes.SINGLETON);

        // Replacing DefaultSaveDialogProvider here changes which save-dialog implementation every
        // injectee receives, without touching the classes that use it.
        bind(SaveDialogProvider.class).to(DefaultSaveDialogProvider.class).in(Scopes.SINGLETON);

        // MCP server + dostawcy narzędzi (Multibinder — nowy dostawca = kolejny binding).
        bind(McpServerService.class).to(McpServerServiceImpl.class).in(Scopes.SINGLETON);
        // The Multibinder contributes to one Set<McpToolProvider>. Another module can add elements
        // to the same set by calling Multibinder.newSetBinder for the same type. The set iterates
        // in binding order.
        Multibinder<McpToolProvider> mcpTools = Multibinder.newSetBinder(binder(), McpToolProvider.class);
        // These element bindings carry no scope. Each time the set itself is provided, new
        // instances of all seven provider classes are created.
        mcpTools.addBinding().to(KontekstyMcpTools.class);
        mcpTools.addBinding().to(KontrahenciMcpTools.class);
        mcpTools.addBinding().to(ProduktyMcpTools.class);
        mcpTools.addBinding().to(FakturyMcpTools.class);
        mcpTools.addBinding().to(KsefPobieranieMcpTools.class);
        mcpTools.addBinding().to(WystawianieMcpTools.class);
        mcpTools.addBinding().to(EksportMcpTools.class);

        // ExportStrategy per ExportFormat — nowy format = nowy binding + klasa strategii.
        MapBinder<ExportFormat, ExportStrategy> exportStrategies =
                MapBinder.newMapBinder(binder(), ExportFormat.class, ExportStrategy.class);
        // Each addBinding adds one key to the injected Map<ExportFormat, ExportStrategy>, and the
        // strategy behind it is a singleton. An ExportFormat constant with no binding here is
        // simply absent from the map, so a lookup for it returns null. Binding the same key twice
        // makes injector creation fail with a duplicate-key error.
        exportStrategies.addBinding(ExportFormat.OPTIMA_XML).to(OptimaXmlExportStrategy.class).in(Scopes.SINGLETON);
        exportStrategies.addBinding(ExportFormat.JPK_FA4).to(JpkFa4ExportStrategy.class).in(Scopes.SINGLETON);
        exportStrategies.addBinding(ExportFormat.JPK_V7M3).to(JpkV7M3ExportStrategy.class).in(Scopes.SINGLETON);
        exportStrategies.addBinding(ExportFormat.JPK_V7K3).to(JpkV7K3ExportStrategy.class).in(Scopes.SINGLETON);
        // PDF_ZIP and XML_FA3_ZIP are bound to separate strategy classes, so each format keeps its
        // own singleton instance.
        exportStrategies.addBinding(ExportFormat.PDF_ZIP).to(PdfZipExportStrategy.class).in(Scopes.SINGLETON);
        exportStrategies.addBinding(ExportFormat.XML_FA3_ZIP).to(XmlZipExportStrategy.class).in(Scopes.SINGLETON);
        // accounting export (eksport dla ksiegowosci) — dwa formaty wyjsciowe
        exportStrategies.addBinding(ExportFormat.ACCOUNTING_XLSX).to(AccountingXlsxExportStrategy.class).in(Scopes.SINGLETON);
        exportStrategies.addBinding(ExportFormat.ACCOUNTING_CSV_ZIP).to(AccountingCsvZipExportStrategy.class).in(Scopes.SINGLETON);
    }
}
