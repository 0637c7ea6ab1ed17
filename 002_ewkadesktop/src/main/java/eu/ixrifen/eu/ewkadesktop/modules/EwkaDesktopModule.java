/*
 * Wires the application's service layer for Guice by binding each service interface to one
 * implementation class, so code that asks the injector for the interface receives that class. Most
 * bindings are singletons, shared by every consumer in the same injector, while a few are left
 * unscoped and built afresh on each injection. Eight McpToolProvider implementations are gathered
 * into one injectable set. Eight export strategies are gathered into one map keyed by
 * ExportFormat, so callers can pick a strategy by format rather than by class. The module only
 * declares bindings; nothing is built until an injector is created from it.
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
import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.StatystykiMcpTools;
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

/**
 * Extends AbstractModule, so Guice calls configure once while building the injector; the bindings
 * declared there are checked at that point, and an unresolvable or conflicting binding makes
 * injector creation fail.
 */
@Slf4j
public class EwkaDesktopModule extends AbstractModule
{

  /**
   * Only logs that the module was constructed; the bindings themselves are registered later, when
   * Guice runs configure.
   */
  public EwkaDesktopModule()
  {
    log.info("Creating EwkaDesktopModule");
  }

  @Override
  protected void configure()
  {
    // No scope is given here, so each injection of CryptoReader gets a new CryptoReaderService;
    // the same holds for every bind below that has no .in(...).
    bind(CryptoReader.class).to(CryptoReaderService.class);
    bind(KsefRetrieveInvoiceService.class).to(KsefRetrieveInvoiceServiceImpl.class);
    // The KSeF session, send, batch, auth, certificate, offline, deferred-send and QR services are
    // singletons, so any state they hold is shared by every class that injects them within one
    // injector. KsefRetrieveInvoiceService above is the only KSeF binding left unscoped.
    bind(KsefSessionService.class).to(KsefSessionServiceImpl.class).in(Scopes.SINGLETON);
    bind(KsefSendInvoiceService.class).to(KsefSendInvoiceServiceImpl.class).in(Scopes.SINGLETON);
    bind(KsefBatchSessionService.class).to(KsefBatchSessionServiceImpl.class).in(Scopes.SINGLETON);
    bind(KsefAuthService.class).to(KsefAuthServiceImpl.class).in(Scopes.SINGLETON);
    bind(KsefCertificateService.class).to(KsefCertificateServiceImpl.class).in(Scopes.SINGLETON);
    bind(KsefOfflineInvoiceService.class).to(KsefOfflineInvoiceServiceImpl.class).in(Scopes.SINGLETON);
    bind(KsefDeferredSendService.class).to(KsefDeferredSendServiceImpl.class).in(Scopes.SINGLETON);
    bind(KsefQrService.class).to(KsefQrServiceImpl.class).in(Scopes.SINGLETON);
    // GustawService and KursyWalutService are unscoped. The currency conversion and rate
    // verification services further down are singletons, so only those two share one instance
    // across their users.
    bind(GustawService.class).to(GustawServiceImpl.class);
    bind(KursyWalutService.class).to(KursyWalutServiceImpl.class);
    bind(JpkFaExportValidator.class).to(JpkFaExportValidatorImpl.class);
    bind(LogManagerService.class).to(LogManagerServiceImpl.class).in(Scopes.SINGLETON);
    bind(UserManualService.class).to(UserManualServiceImpl.class).in(Scopes.SINGLETON);
    bind(FileRevealService.class).to(FileRevealServiceImpl.class).in(Scopes.SINGLETON);
    bind(ExtendedInvoiceValidator.class).to(DefaultExtendedInvoiceValidator.class).in(Scopes.SINGLETON);
    bind(CurrencyConversionService.class).to(CurrencyConversionServiceImpl.class).in(Scopes.SINGLETON);
    bind(ExchangeRateVerificationService.class).to(ExchangeRateVerificationServiceImpl.class).in(Scopes.SINGLETON);
    // Both XML converters are unscoped, so each consumer that injects one gets its own instance.
    bind(OptimaXmlConverter.class).to(OptimaXmlConverterImpl.class);
    bind(JpkXmlConverter.class).to(JpkXmlConverterImpl.class);
    bind(InvoiceAccountingMapper.class).to(InvoiceAccountingMapperImpl.class).in(Scopes.SINGLETON);
    bind(ExportInvoiceSelector.class).to(ExportInvoiceSelectorImpl.class).in(Scopes.SINGLETON);
    bind(OutOfContextScanService.class).to(OutOfContextScanServiceImpl.class).in(Scopes.SINGLETON);
    bind(FakturaDuplikatScanService.class).to(FakturaDuplikatScanServiceImpl.class).in(Scopes.SINGLETON);
    // Interfaces bound to concrete implementations, so code that depends on ErrorNotifier or
    // SaveDialogProvider can be handed another implementation by a different module without
    // changing that code.
    bind(ErrorNotifier.class).to(AlertErrorNotifier.class).in(Scopes.SINGLETON);
    bind(SaveDialogProvider.class).to(DefaultSaveDialogProvider.class).in(Scopes.SINGLETON);
    // A singleton, so one McpServerServiceImpl exists per injector no matter how many classes
    // inject McpServerService.
    bind(McpServerService.class).to(McpServerServiceImpl.class).in(Scopes.SINGLETON);

    // Collects the MCP tool providers into a Set<McpToolProvider> that is injected whole, so
    // adding a tool class takes one more addBinding line here. The element bindings carry no
    // scope, so each injection of the set creates new provider instances.
    var mcpTools = Multibinder.newSetBinder(binder(), McpToolProvider.class);
    mcpTools.addBinding().to(KontekstyMcpTools.class);
    mcpTools.addBinding().to(KontrahenciMcpTools.class);
    mcpTools.addBinding().to(ProduktyMcpTools.class);
    mcpTools.addBinding().to(FakturyMcpTools.class);
    mcpTools.addBinding().to(StatystykiMcpTools.class);
    mcpTools.addBinding().to(KsefPobieranieMcpTools.class);
    mcpTools.addBinding().to(WystawianieMcpTools.class);
    mcpTools.addBinding().to(EksportMcpTools.class);

    // Builds an injectable Map<ExportFormat, ExportStrategy> with one strategy per format. A
    // format with no entry here is absent from the map, so looking it up returns null, and binding
    // the same format twice makes injector creation fail.
    var exportStrategies = MapBinder.newMapBinder(binder(), ExportFormat.class, ExportStrategy.class);
    // Unlike the MCP tools, each strategy is a singleton, so the map hands out the same strategy
    // instance on every injection.
    exportStrategies.addBinding(ExportFormat.OPTIMA_XML).to(OptimaXmlExportStrategy.class).in(Scopes.SINGLETON);
    exportStrategies.addBinding(ExportFormat.JPK_FA4).to(JpkFa4ExportStrategy.class).in(Scopes.SINGLETON);
    exportStrategies.addBinding(ExportFormat.JPK_V7M3).to(JpkV7M3ExportStrategy.class).in(Scopes.SINGLETON);
    exportStrategies.addBinding(ExportFormat.JPK_V7K3).to(JpkV7K3ExportStrategy.class).in(Scopes.SINGLETON);
    exportStrategies.addBinding(ExportFormat.PDF_ZIP).to(PdfZipExportStrategy.class).in(Scopes.SINGLETON);
    exportStrategies.addBinding(ExportFormat.XML_FA3_ZIP).to(XmlZipExportStrategy.class).in(Scopes.SINGLETON);
    exportStrategies.addBinding(ExportFormat.ACCOUNTING_XLSX).to(AccountingXlsxExportStrategy.class).in(Scopes.SINGLETON);
    exportStrategies.addBinding(ExportFormat.ACCOUNTING_CSV_ZIP).to(AccountingCsvZipExportStrategy.class).in(Scopes.SINGLETON);
  }
}
