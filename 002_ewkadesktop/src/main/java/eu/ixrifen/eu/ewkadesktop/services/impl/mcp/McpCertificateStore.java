/*
 * Keeps the HTTPS certificate of the MCP server as a PKCS#12 keystore plus a PEM copy of its chain
 * in one directory, with the keystore password and the certificate's source held in global
 * settings. A certificate enters either through generate, which builds a self-signed EC
 * certificate, or through importPkcs12 and importPem, which pass through importOwn for key
 * matching, chain ordering and validity checks. Both routes end in store, which writes the source
 * setting, the keystore and the PEM file, and rolls all three back on failure. load reads the
 * keystore back with the stored password, and forServer builds on it to hand out ServerMaterial,
 * generating a certificate first when a program certificate is missing. The entry points that
 * touch files and settings are synchronized on the instance, so a generate or import cannot
 * interleave with a read.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.AdresyLokalne;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpCertificateInfo;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.SettingsService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpCertificateException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.EdECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Certyfikat HTTPS serwera MCP i jego magazyn PKCS#12 w katalogu ustawień programu.
 *
 * <p>Dwa źródła: certyfikat samopodpisany wygenerowany przez program ({@link #generate}) albo własny
 * ({@link #importPkcs12}/{@link #importPem}).</p>
 */
@Singleton
@Slf4j
public class McpCertificateStore {

    /** Ustawienie: źródło certyfikatu — własny certyfikat nie jest zastępowany wygenerowanym. */
    static final String KEY_SOURCE = "mcp.tls.source";
    /** Ustawienie: hasło magazynu PKCS#12 certyfikatu. */
    static final String KEY_PASSWORD = "mcp.tls.password";
    /** Plik magazynu serwera w katalogu programu; uprawnienia pliku tylko dla właściciela. */
    static final String KEYSTORE_FILE = "mcp-tls.p12";
    /** Kopia certyfikatu (bez klucza) w PEM. */
    static final String PEM_FILE = "mcp-tls.pem";

    /**
     * Used as both subject and issuer of the generated certificate, which is what makes it
     * self-signed.
     */
    static final String SUBJECT = "CN=ELFiK MCP,O=ELFiK";

    /** Komunikat błędu odczytu/zapisu ustawień certyfikatu (szczegóły w logu). */
    static final String SETTINGS_FAILED = "Nie udało się odczytać albo zapisać ustawień certyfikatu serwera MCP; szczegóły są w dzienniku programu.";

    /**
     * The only keystore entry that store writes and that load accepts; a keystore without a key
     * entry under this alias fails to load.
     */
    private static final String ALIAS = "mcp";
    private static final String KEYSTORE_TYPE = "PKCS12";
    /**
     * Shared source of randomness for key generation, serial numbers, keystore passwords and the
     * probe data in keyMatches.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Provider instance handed only to the decryptor builders for encrypted PEM and PKCS#8 keys.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Formats validity dates in error messages as day.month.year, in the system default zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());

    /**
     * Magazyn serwera gotowy pod ustawienia połączenia HTTPS — wraz z certyfikatem, do którego pasuje.
     */
    record ServerMaterial(KeyStore keyStore, String password, McpCertificateInfo info) {

        /**
         * @return opis z samym odciskiem certyfikatu (bez hasła magazynu)
         */
        @Override
        public String toString() {
            // Overridden so that logging a ServerMaterial shows only the fingerprint, never the
            // keystore password held by the record.
            return "ServerMaterial[" + info.sha256() + "]";
        }
    }

    /**
     * Wynik odczytu magazynu serwera.
     *
     * @param keyStore    magazyn z kluczem mcp
     * @param password    hasło magazynu z kluczem mcp
     * @param chain       łańcuch certyfikatów (pierwszy — certyfikat serwera)
     */
    private record Loaded(KeyStore keyStore, String password, X509Certificate[] chain) {
    }

    /**
     * Source of the keystore password and the certificate source flag, read and written through
     * raw, setting and save.
     */
    private final UstawieniaService ustawienia;
    /**
     * Directory that holds both the keystore file and the PEM copy.
     */
    private final Path directory;
    /**
     * Called again on every use, so generated SANs and coverage warnings reflect the addresses at
     * that moment.
     */
    private final Supplier<List<String>> lanAddresses;
    /**
     * Drives validity checks and the validity window of generated certificates, so tests can fix
     * the current time.
     */
    private final Clock clock;

    @Inject
    public McpCertificateStore(UstawieniaService ustawienia) {
        // Production wiring: the program settings directory, the local IPv4 address lookup and the
        // system clock.
        this(ustawienia, Paths.get(SettingsService.getSettingsPath()), AdresyLokalne::ipv4, Clock.systemDefaultZone());
    }

    /**
     * @param ustawienia   serwis ustawień programu
     * @param directory    katalog magazynu
     * @param lanAddresses dostawca adresów IPv4 sieci LAN
     * @param clock        zegar walidacji i dat ważności
     */
    McpCertificateStore(UstawieniaService ustawienia, Path directory, Supplier<List<String>> lanAddresses, Clock clock) {
        this.ustawienia = ustawienia;
        this.directory = directory;
        this.lanAddresses = lanAddresses;
        this.clock = clock;
    }

    /**
     * @return opis certyfikatu serwera albo {@code null}, gdy certyfikat nie istnieje
     */
    synchronized McpCertificateInfo info() {
        // load returns null only when the keystore file is absent; a file that exists but cannot
        // be opened throws instead. The source comes from settings, not from the certificate.
        Loaded loaded = load();
        return loaded == null ? null : describe(loaded.chain()[0], source());
    }

    /**
     * @return miejsce kopii PEM certyfikatu w katalogu programu
     */
    Path pemPath() {
        return directory.resolve(PEM_FILE);
    }

    /**
     * Adresy IPv4 sieci LAN, tak jak je widzi program (dostawca wstrzyknięty w konstruktorze).
     */
    List<String> lanAddresses() {
        // Exposes the same supplier used for SANs, so callers see exactly the addresses a new
        // certificate would cover.
        return lanAddresses.get();
    }

    /**
     * Magazyn certyfikatu serwera do ustawień połączenia HTTPS. Brakujący certyfikat programu jest
     * generowany; brak własnego, wygasły albo jeszcze nieważny certyfikat kończy się wyjątkiem.
     *
     * @param host adres, na którym wystawiany jest serwer MCP
     * @return magazyn z kluczem serwera
     */
    synchronized ServerMaterial forServer(String host) {
        // Missing keystore is the one case handled here; an unreadable keystore or a missing
        // password already throws inside load.
        Loaded loaded = load();
        if (loaded == null) {
            // With the source set to OWN, a missing file is reported instead of being silently
            // replaced by a generated certificate, which would discard the user's choice.
            if (source() == McpCertificateInfo.Source.OWN) {
                throw new McpCertificateException("Brak pliku własnego certyfikatu serwera MCP (" + keystorePath() + "). Wgraj go ponownie albo wygeneruj certyfikat programu.");
            }
            // generate writes the files and sets the source to PROGRAM; reading them back through
            // load makes the returned material exactly what is on disk, with the password taken
            // from settings.
            generate(host);
            loaded = load();
        }
        // source() is read again here, so right after generation it reports PROGRAM.
        McpCertificateInfo info = describe(loaded.chain()[0], source());
        Instant now = clock.instant();
        // Expiry is checked before the not-yet-valid case; both compare against the injected
        // clock, and both apply to generated and own certificates alike.
        if (info.expired(now)) {
            throw new McpCertificateException("Certyfikat serwera MCP wygasł " + DATE.format(info.notAfter()) + ". Wygeneruj nowy certyfikat albo wgraj inny.");
        }
        if (info.notYetValid(now)) {
            throw new McpCertificateException("Certyfikat serwera MCP jest ważny dopiero od " + DATE.format(info.notBefore()) + ". Sprawdź zegar komputera albo wgraj inny certyfikat.");
        }
        // Addresses the certificate does not name are only logged; the server still starts, and
        // clients reaching it by those addresses will see a name mismatch.
        List<String> uncovered = info.uncovered(McpCertificateInfo.clientAddresses(host, lanAddresses.get()));
        if (!uncovered.isEmpty()) {
            log.warn("MCP: certyfikat HTTPS nie obejmuje adresów {}", uncovered);
        }
        // Keystore and password are passed on together because store protects the key entry with
        // the same password as the keystore.
        return new ServerMaterial(loaded.keyStore(), loaded.password(), info);
    }

    /**
     * Generuje (zastępując poprzedni) samopodpisany certyfikat serwera z subjectAltName: {@code localhost},
     * adresy loopback i — zależnie od hosta wystawienia — adresy LAN albo ten host.
     *
     * @param host adres wystawiania serwera MCP
     * @return opis nowego certyfikatu serwera
     */
    synchronized McpCertificateInfo generate(String host) {
        try {
            // An EC key on the P-256 curve, matching the SHA256withECDSA signature used below.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            KeyPair keys = generator.generateKeyPair();

            // Backdated by one hour so a client whose clock runs slightly behind still sees the
            // certificate as valid; truncated to whole seconds because X.509 dates carry no
            // fractions.
            Instant start = clock.instant().minus(Duration.ofHours(1)).truncatedTo(ChronoUnit.SECONDS);
            // Calendar arithmetic through ZonedDateTime, so two years means the same day and time
            // two calendar years later rather than a fixed count of days.
            Instant expiry = ZonedDateTime.now(clock).plusYears(2).truncatedTo(ChronoUnit.SECONDS).toInstant();
            X500Name subject = new X500Name(SUBJECT);

            // new BigInteger(127, RANDOM) lies in 0 to 2^127−1 and setBit(126) raises it into
            // 2^126 to 2^127−1, so the serial is always positive, always 127 bits long and fits in
            // the 20 octets X.509 allows.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    subject, new BigInteger(127, RANDOM).setBit(126), Date.from(start), Date.from(expiry),
                    subject, keys.getPublic());
            JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
            // Critical basicConstraints marks it as an end-entity certificate, the extended key
            // usage limits it to server authentication, and both key identifiers come from the
            // same public key because issuer and subject are one.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                    .addExtension(Extension.extendedKeyUsage, false,
                            new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sanFor(host)))
                    .addExtension(Extension.subjectKeyIdentifier, false,
                            extensions.createSubjectKeyIdentifier(keys.getPublic()))
                    .addExtension(Extension.authorityKeyIdentifier, false,
                            extensions.createAuthorityKeyIdentifier(keys.getPublic()));

            // Signing and conversion to a JCA certificate object use the fresh private key; the
            // certificate is not yet written anywhere.
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
            // Goes through the same store path as imports, so a failed write restores the previous
            // certificate and source.
            McpCertificateInfo info = store(keys.getPrivate(), new X509Certificate[]{certificate}, McpCertificateInfo.Source.PROGRAM);
            log.info("MCP: wygenerowano certyfikat HTTPS {} dla {}", info.sha256(), info.names());
            return info;
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            // Any key, signing or file failure during generation surfaces as one
            // McpCertificateException carrying the cause's message.
            throw new McpCertificateException("Nie udało się wygenerować certyfikatu serwera MCP: " + reason(e), e);
        }
    }

    /**
     * Wczytuje certyfikat z pliku PKCS#12 i zapisuje go jako certyfikat serwera MCP.
     *
     * @param file     plik .p12/.pfx
     * @param password hasło pliku i klucza prywatnego
     * @return opis zapisanego certyfikatu
     */
    synchronized McpCertificateInfo importPkcs12(Path file, char[] password) {
        KeyStore source;
        // The file password unlocks the container; key entries are unlocked with the same password
        // further down.
        try (InputStream in = Files.newInputStream(file)) {
            source = KeyStore.getInstance(KEYSTORE_TYPE);
            source.load(in, password);
        } catch (NoSuchFileException e) {
            throw new McpCertificateException("Nie znaleziono pliku " + file + ".", e);
        } catch (IOException e) {
            // A wrong PKCS#12 password arrives as an IOException whose cause is
            // UnrecoverableKeyException, so it gets its own message; other IOExceptions mean a
            // damaged or non-PKCS#12 file.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new McpCertificateException("Nieprawidłowe hasło do pliku PKCS#12.", e);
            }
            throw new McpCertificateException("Plik nie jest poprawnym plikiem PKCS#12 albo hasło jest nieprawidłowe.", e);
        } catch (GeneralSecurityException e) {
            throw new McpCertificateException("Nie udało się odczytać pliku PKCS#12: " + reason(e), e);
        }
        try {
            // The first key entry found wins; trusted-certificate entries are skipped, and any
            // further key entries are ignored.
            for (String alias : Collections.list(source.aliases())) {
                if (!source.isKeyEntry(alias)) {
                    continue;
                }
                Key key;
                try {
                    // A key protected by a password different from the file's fails here with a
                    // message distinct from a wrong file password.
                    key = source.getKey(alias, password);
                } catch (UnrecoverableKeyException e) {
                    throw new McpCertificateException("Klucz prywatny w pliku PKCS#12 ma inne hasło niż plik.", e);
                }
                Certificate[] chain = source.getCertificateChain(alias);
                // A missing chain becomes an empty list, so importOwn rejects it with the
                // no-certificate message instead of failing on null.
                return importOwn((PrivateKey) key, x509(chain == null ? List.of() : List.of(chain)));
            }
        } catch (GeneralSecurityException e) {
            throw new McpCertificateException("Nie udało się odczytać pliku PKCS#12: " + reason(e), e);
        }
        // Reached only when the keystore holds no key entry at all.
        throw new McpCertificateException("W pliku PKCS#12 nie ma klucza prywatnego.");
    }

    /**
     * Wczytuje certyfikat i klucz prywatny z plików PEM i zapisuje je jako certyfikat serwera MCP.
     *
     * @param certificateFile plik z certyfikatem (PEM albo DER)
     * @param privateKeyFile  plik z kluczem prywatnym (PEM) albo {@code null}, gdy klucz jest w pliku certyfikatu
     * @param password        hasło zaszyfrowanego klucza prywatnego
     * @return opis zapisanego certyfikatu
     */
    synchronized McpCertificateInfo importPem(Path certificateFile, Path privateKeyFile, char[] password) {
        List<X509Certificate> certificates = new ArrayList<>();
        List<PrivateKey> keys = new ArrayList<>();
        // The certificate file may also carry the key, and only this file gets the DER fallback.
        readPem(certificateFile, certificates, keys, password, true);
        // Reading the same file twice would duplicate every certificate and key, so an equal key
        // path is skipped.
        if (privateKeyFile != null && !privateKeyFile.equals(certificateFile)) {
            readPem(privateKeyFile, certificates, keys, password, false);
        }
        if (keys.isEmpty()) {
            throw new McpCertificateException("Nie znaleziono klucza prywatnego — wskaż plik klucza w formacie PEM.");
        }
        // The first key read is used, certificate file before key file; importOwn then picks the
        // certificate that matches it.
        return importOwn(keys.get(0), certificates);
    }

    /**
     * Eksportuje łańcuch certyfikatu serwera MCP jako PEM.
     *
     * @param target plik docelowy (nadpisywany)
     */
    synchronized void exportPem(Path target) {
        // Reads the current keystore, so the export reflects what the server uses, not only the
        // PEM copy on disk.
        Loaded loaded = load();
        if (loaded == null) {
            throw new McpCertificateException("Serwer MCP nie ma jeszcze certyfikatu. Włącz HTTPS i zapisz ustawienia albo wygeneruj certyfikat.");
        }
        try {
            // No owner-only permissions here because the output holds certificates only, no
            // private key.
            writeAtomically(target, pem(loaded.chain()).getBytes(StandardCharsets.US_ASCII), false);
        } catch (IOException e) {
            throw new McpCertificateException("Nie udało się zapisać certyfikatu do " + target + ": " + reason(e), e);
        }
    }

    /**
     * Instaluje własny certyfikat: porządkuje łańcuch (certyfikat pasujący do klucza na początku, reszta za
     * nim) i sprawdza ważność.
     */
    private McpCertificateInfo importOwn(PrivateKey key, List<X509Certificate> certificates) {
        // An empty list covers both a PEM with keys only and a PKCS#12 key entry without a chain.
        if (certificates.isEmpty()) {
            throw new McpCertificateException("W pliku nie ma certyfikatu (blok BEGIN CERTIFICATE).");
        }
        // The leaf is the first certificate whose public key passes the signature probe,
        // regardless of where it stood in the file.
        X509Certificate leaf = certificates.stream()
                .filter(certificate -> keyMatches(key, certificate.getPublicKey()))
                .findFirst()
                .orElseThrow(() -> new McpCertificateException("Klucz prywatny nie pasuje do certyfikatu."));
        List<X509Certificate> chain = new ArrayList<>(List.of(leaf));
        // Remaining certificates follow in the order they were read; every copy equal to the leaf
        // is dropped so it appears once, and the chain's order is not otherwise checked.
        certificates.stream().filter(certificate -> !certificate.equals(leaf)).forEach(chain::add);

        // Validity is checked before anything is written, so a rejected certificate leaves the
        // previous keystore, PEM and source untouched.
        McpCertificateInfo checked = describe(leaf, McpCertificateInfo.Source.OWN);
        Instant now = clock.instant();
        if (checked.expired(now)) {
            throw new McpCertificateException("Certyfikat wygasł " + DATE.format(checked.notAfter()) + ".");
        }
        if (checked.notYetValid(now)) {
            throw new McpCertificateException("Certyfikat jest ważny dopiero od " + DATE.format(checked.notBefore()) + ".");
        }
        try {
            // Recorded as OWN, which later stops forServer from replacing it with a generated
            // certificate.
            McpCertificateInfo info = store(key, chain.toArray(X509Certificate[]::new), McpCertificateInfo.Source.OWN);
            log.info("MCP: wgrano własny certyfikat HTTPS {} dla {}", info.sha256(), info.names());
            return info;
        } catch (GeneralSecurityException | IOException e) {
            throw new McpCertificateException("Nie udało się zapisać certyfikatu serwera MCP: " + reason(e), e);
        }
    }

    /**
     * Czyta certyfikaty i klucze prywatne (także zaszyfrowane) z pliku PEM.
     *
     * @param derFallback gdy z pliku nie odczytano ani certyfikatu, ani klucza, próbuj go odczytać jako
     *                    certyfikat DER
     */
    private void readPem(Path file, List<X509Certificate> certificates, List<PrivateKey> keys, char[] password, boolean derFallback) {
        byte[] content;
        try {
            // The whole file is read once so the same bytes feed both the PEM parser and the DER
            // fallback.
            content = Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            throw new McpCertificateException("Nie znaleziono pliku " + file + ".", e);
        } catch (IOException e) {
            throw new McpCertificateException("Nie udało się odczytać pliku " + file + ": " + reason(e), e);
        }
        // Combined size of both lists before parsing; comparing it afterwards tells whether this
        // file contributed anything.
        int before = certificates.size() + keys.size();
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        // Decoded as ASCII text; binary DER content yields no PEM objects and is left for the
        // fallback.
        try (PEMParser parser = new PEMParser(new StringReader(new String(content, StandardCharsets.US_ASCII)))) {
            Object object;
            while ((object = parser.readObject()) != null) {
                // Certificates, unencrypted key pairs, bare PKCS#8 keys and both encrypted key
                // forms are collected; any other PEM object is skipped.
                if (object instanceof X509CertificateHolder holder) {
                    certificates.add(new JcaX509CertificateConverter().getCertificate(holder));
                } else if (object instanceof PEMKeyPair pair) {
                    keys.add(converter.getPrivateKey(pair.getPrivateKeyInfo()));
                } else if (object instanceof PrivateKeyInfo info) {
                    keys.add(converter.getPrivateKey(info));
                } else if (object instanceof PEMEncryptedKeyPair encrypted) {
                    // Checked before decrypting so a missing password gets its own message instead
                    // of a wrong-password error.
                    requirePassword(password);
                    PEMKeyPair decrypted;
                    try {
                        decrypted = encrypted.decryptKeyPair(
                                new JcePEMDecryptorProviderBuilder().setProvider(BC).build(password));
                    } catch (IOException e) {
                        // Decryption of a traditional encrypted key reports a bad password as
                        // IOException, turned into the wrong-password message.
                        throw wrongKeyPassword(e);
                    }
                    keys.add(converter.getPrivateKey(decrypted.getPrivateKeyInfo()));
                } else if (object instanceof PKCS8EncryptedPrivateKeyInfo encryptedKey) {
                    requirePassword(password);
                    try {
                        keys.add(converter.getPrivateKey(encryptedKey.decryptPrivateKeyInfo(
                                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password))));
                    } catch (PKCSException e) {
                        // Encrypted PKCS#8 decryption reports a bad password as PKCSException
                        // instead.
                        throw wrongKeyPassword(e);
                    }
                }
            }
        } catch (McpCertificateException e) {
            throw e;
        } catch (IOException | CertificateException | OperatorCreationException e) {
            // Parsing and conversion errors name the file by its short name.
            throw new McpCertificateException("Plik " + file.getFileName() + " nie jest poprawnym plikiem PEM: " + reason(e), e);
        }
        // The DER fallback runs only for the certificate file and only when PEM parsing found
        // nothing, so a binary .cer/.der certificate still imports.
        if (certificates.size() + keys.size() == before && derFallback) {
            try {
                certificates.addAll(x509(CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(content))));
            } catch (CertificateException e) {
                throw new McpCertificateException("Plik " + file.getFileName() + " nie zawiera certyfikatu X.509.", e);
            }
        }
    }

    /**
     * @return odczytany magazyn serwera albo {@code null}, gdy magazyn jeszcze nie istnieje
     */
    private Loaded load() {
        // Absence of the keystore file is the only case that yields null; callers treat it as no
        // certificate yet.
        Path file = keystorePath();
        if (!Files.exists(file)) {
            return null;
        }
        // A blank stored password counts as missing, because setting filters blank values.
        String password = setting(KEY_PASSWORD).orElse(null);
        if (password == null) {
            throw new McpCertificateException("Brak hasła certyfikatu serwera MCP w ustawieniach programu. Wygeneruj nowy certyfikat albo wgraj własny.");
        }
        try (InputStream in = Files.newInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            keyStore.load(in, password.toCharArray());
            Certificate[] chain = keyStore.getCertificateChain(ALIAS);
            // A keystore without a key entry under the alias, or with an empty chain, is raised as
            // GeneralSecurityException so it lands in the same catch and message as a damaged
            // file.
            if (!keyStore.isKeyEntry(ALIAS) || chain == null || chain.length == 0) {
                throw new GeneralSecurityException("brak klucza " + ALIAS);
            }
            // Non-X.509 certificates are filtered out; every caller indexes the first element as
            // the server certificate.
            return new Loaded(keyStore, password, x509(List.of(chain)).toArray(X509Certificate[]::new));
        } catch (IOException | GeneralSecurityException e) {
            throw new McpCertificateException("Nie udało się odczytać certyfikatu serwera MCP (" + file + "). Wygeneruj nowy certyfikat albo wgraj własny.", e);
        }
    }

    /**
     * Zapisuje magazyn z kluczem i łańcuchem, kopię PEM i źródło certyfikatu; przy błędzie przywraca
     * poprzednie pliki i źródło.
     */
    private McpCertificateInfo store(PrivateKey key, X509Certificate[] chain, McpCertificateInfo.Source source)
            throws GeneralSecurityException, IOException {
        // Reuses the stored password or creates and saves one, so the keystore password stays the
        // same across regenerations and imports.
        String password = password();
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        // Loading with null initialises an empty keystore to receive the single entry.
        keyStore.load(null, null);
        // Key and keystore share one password, so the single password in ServerMaterial unlocks
        // both.
        keyStore.setKeyEntry(ALIAS, key, password.toCharArray(), chain);
        // Keystore and PEM are serialised in memory first, so encoding failures happen before any
        // file or setting changes.
        ByteArrayOutputStream keystoreBytes = new ByteArrayOutputStream();
        keyStore.store(keystoreBytes, password.toCharArray());
        byte[] pemBytes = pem(chain).getBytes(StandardCharsets.US_ASCII);

        Files.createDirectories(directory);
        // Snapshot of the source setting and both files; null bytes mean the file did not exist
        // and should be deleted on rollback.
        Optional<String> previousSource = raw(KEY_SOURCE);
        byte[] previousKeystore = readIfExists(keystorePath());
        byte[] previousPem = readIfExists(pemPath());
        try {
            // Source first, then keystore, then PEM; a failure at any step restores all three,
            // including those not yet written.
            save(KEY_SOURCE, source.code());
            writeAtomically(keystorePath(), keystoreBytes.toByteArray(), true);
            writeAtomically(pemPath(), pemBytes, false);
        } catch (IOException | RuntimeException e) {
            rollback(previousKeystore, previousPem, previousSource, e);
            // The original failure is rethrown after rollback, with any rollback failures attached
            // as suppressed exceptions.
            throw e;
        }
        // Described from the written leaf with the new source, matching what info() would report
        // next.
        return describe(chain[0], source);
    }

    /**
     * Restores files from the snapshot and the source setting, falling back to PROGRAM when no
     * source was stored before; problems during restoring are attached to the original failure
     * rather than replacing it.
     */
    private void rollback(byte[] previousKeystore, byte[] previousPem, Optional<String> previousSource, Exception failure) {
        restoreFile(keystorePath(), previousKeystore, true, failure);
        restoreFile(pemPath(), previousPem, false, failure);
        try {
            // Written directly instead of through save, so a settings failure here is only
            // suppressed, not thrown over the original error.
            ustawienia.saveGlobalSettings(Map.of(KEY_SOURCE, previousSource.orElse(McpCertificateInfo.Source.PROGRAM.code())));
        } catch (RuntimeException e) {
            failure.addSuppressed(e);
        }
        log.warn("MCP: nowy certyfikat nie został zapisany, przywrócono poprzedni", failure);
    }

    /**
     * A null snapshot means the file did not exist before, so the partly written file is deleted
     * rather than rewritten.
     */
    private static void restoreFile(Path file, byte[] previous, boolean ownerOnly, Exception failure) {
        try {
            if (previous == null) {
                Files.deleteIfExists(file);
            } else {
                writeAtomically(file, previous, ownerOnly);
            }
        } catch (IOException | RuntimeException e) {
            failure.addSuppressed(e);
        }
    }

    /**
     * Returns null for an absent path or anything other than a regular file, which restoreFile
     * reads as delete.
     */
    private static byte[] readIfExists(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /**
     * Hasło magazynu losowane przy pierwszym zapisie certyfikatu i przechowywane w ustawieniach programu.
     */
    private String password() {
        // An existing non-blank password is reused; only its absence creates a new one.
        Optional<String> existing = setting(KEY_PASSWORD);
        if (existing.isPresent()) {
            return existing.get();
        }
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters without padding (24 × 8
        // / 6 = 32).
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String created = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // save reads the value back, so a password the settings cannot keep fails here rather than
        // locking the keystore with an unknown password.
        save(KEY_PASSWORD, created);
        return created;
    }

    /**
     * Surowa obecność ustawienia — awaria odczytu to awaria magazynu ustawień i nie może rozstrzygnąć się
     * domyślnym źródłem ani wygenerowanym hasłem.
     */
    private Optional<String> raw(String key) {
        try {
            // Exceptions from the settings service become SETTINGS_FAILED, so a storage fault is
            // never mistaken for an absent value.
            return ustawienia.readGlobalSetting(key);
        } catch (RuntimeException e) {
            throw new McpCertificateException(SETTINGS_FAILED, e);
        }
    }

    /** Ustawienie, o ile nie jest puste. */
    private Optional<String> setting(String key) {
        // Blank values count as absent for the password check and for save's read-back.
        return raw(key).filter(value -> !value.isBlank());
    }

    /**
     * Zapisuje ustawienie globalne i sprawdza, czy odczyt zwraca zapisaną wartość.
     */
    private void save(String key, String value) {
        // A failing write and a write that does not read back as the same value both end in
        // SETTINGS_FAILED.
        try {
            ustawienia.saveGlobalSettings(java.util.Map.of(key, value));
        } catch (RuntimeException e) {
            throw new McpCertificateException(SETTINGS_FAILED, e);
        }
        // Read-back through setting, so a value stored but returned blank or altered also counts
        // as a failure.
        if (!setting(key).filter(value::equals).isPresent()) {
            throw new McpCertificateException(SETTINGS_FAILED);
        }
    }

    private McpCertificateInfo.Source source() {
        // Absence of the setting means PROGRAM, while a stored value that matches no known code is
        // an error rather than a silent default.
        Optional<String> code = raw(KEY_SOURCE);
        if (code.isEmpty()) {
            return McpCertificateInfo.Source.PROGRAM;
        }
        return McpCertificateInfo.Source.fromCode(code.get().trim())
                .orElseThrow(() -> new McpCertificateException(SETTINGS_FAILED));
    }

    private Path keystorePath() {
        return directory.resolve(KEYSTORE_FILE);
    }

    /**
     * Nazwy na certyfikat serwera: DNS {@code localhost} i adresy loopback, do tego adresy LAN, gdy serwer
     * słucha na wszystkich adresach, albo konkretny host/adres wystawienia.
     */
    private GeneralName[] sanFor(String host) {
        // Insertion-ordered sets keep localhost and loopback first and drop duplicates, for
        // example a host equal to 127.0.0.1.
        Set<String> dns = new LinkedHashSet<>(List.of("localhost"));
        Set<String> ips = new LinkedHashSet<>(List.of("127.0.0.1", "::1"));
        String literal = McpSettings.hostLiteral(host);
        // A listen-on-all-addresses host gets every current LAN address, since clients may reach
        // any of them.
        if (McpSettings.isAnyAddress(literal)) {
            ips.addAll(lanAddresses.get());
        } else if (literal.contains(":") || literal.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            ips.add(literal);
        } else if (!literal.isBlank()) {
            dns.add(literal);
        }
        List<GeneralName> names = new ArrayList<>();
        // DNS names are emitted before IP addresses.
        dns.forEach(name -> names.add(new GeneralName(GeneralName.dNSName, name)));
        ips.forEach(ip -> names.add(new GeneralName(GeneralName.iPAddress, ip)));
        return names.toArray(GeneralName[]::new);
    }

    /**
     * Opis certyfikatu: podmiot, SHA-256, ważność i nazwy DNS/IP z rozszerzenia subjectAltName.
     */
    static McpCertificateInfo describe(X509Certificate certificate, McpCertificateInfo.Source source) {
        List<String> dns = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        try {
            // Each entry is a pair of type number and value; types other than DNS and IP are
            // ignored.
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    Object type = name.get(0);
                    if (Integer.valueOf(GeneralName.dNSName).equals(type)) {
                        dns.add(String.valueOf(name.get(1)));
                    } else if (Integer.valueOf(GeneralName.iPAddress).equals(type)) {
                        // IP addresses are compacted so IPv6 appears in short form, such as ::1.
                        ips.add(compactIp(String.valueOf(name.get(1))));
                    }
                }
            }
        } catch (CertificateException e) {
            // Unreadable SANs leave both lists empty instead of failing the whole description.
            log.debug("MCP: nie udało się odczytać SAN certyfikatu", e);
        }
        return new McpCertificateInfo(source, certificate.getSubjectX500Principal().getName(),
                fingerprint(certificate), certificate.getNotBefore().toInstant(),
                certificate.getNotAfter().toInstant(), dns, ips);
    }

    /**
     * @return odcisk SHA-256 certyfikatu jako szesnastkowe bajty rozdzielone dwukropkiem ({@code AA:BB:…})
     */
    static String fingerprint(X509Certificate certificate) {
        try {
            // Hash of the DER encoding: 32 bytes become 32 uppercase hex pairs joined by colons.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
        } catch (GeneralSecurityException e) {
            // SHA-256 is a required algorithm on every Java platform, so this is treated as
            // unreachable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return certyfikaty (bez kluczy) łańcucha w PEM, każdy w osobnym bloku
     */
    static String pem(X509Certificate[] chain) throws IOException {
        StringBuilder out = new StringBuilder();
        // MIME encoder with 64-character lines and bare newlines, the usual PEM body layout.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        try {
            for (X509Certificate certificate : chain) {
                out.append("-----BEGIN CERTIFICATE-----\n")
                        .append(encoder.encodeToString(certificate.getEncoded()))
                        .append("\n-----END CERTIFICATE-----\n");
            }
        } catch (CertificateException e) {
            // Wrapped as IOException so callers handle encoding failures together with write
            // failures.
            throw new IOException(e);
        }
        return out.toString();
    }

    /**
     * Skraca pełny zapis adresu IPv6 (bez zer wiodących, najdłuższy blok co najmniej dwóch grup zerowych
     * zastąpiony przez {@code ::}); inne adresy zwraca bez zmian.
     */
    static String compactIp(String ip) {
        // IPv4 and other colon-free values pass through unchanged.
        if (!ip.contains(":")) {
            return ip;
        }
        String[] groups = ip.split(":", -1);
        // Only the fully written eight-group form is compacted; already shortened or malformed
        // input is returned as given.
        if (groups.length != 8) {
            return ip;
        }
        int bestStart = -1;
        int bestLength = 0;
        // Finds the longest run of zero groups, where a group of zeros like 0000 counts as zero;
        // strict > keeps the first run on ties, and a run of one is never chosen.
        for (int i = 0; i < 8; ) {
            if (!groups[i].replaceFirst("^0+", "").isEmpty()) {
                i++;
                continue;
            }
            int j = i;
            while (j < 8 && groups[j].replaceFirst("^0+", "").isEmpty()) {
                j++;
            }
            if (j - i > bestLength && j - i > 1) {
                bestStart = i;
                bestLength = j - i;
            }
            i = j;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // The run becomes one extra colon after the previous group's colon, or :: at the
            // start. For fe80:0:0:0:0:0:0:1 the run is groups 1–6, giving fe80::1; an all-zero
            // address becomes ::.
            if (i == bestStart) {
                out.append(i == 0 ? "::" : ":");
                // Skips to the end of the run; the loop's own increment then moves past it.
                i += bestLength - 1;
                continue;
            }
            // The lookahead keeps the last character, so 0000 becomes 0 and 00AB becomes ab.
            String group = groups[i].replaceFirst("^0+(?=.)", "").toLowerCase();
            out.append(group);
            if (i < 7) {
                out.append(':');
            }
        }
        return out.toString();
    }

    /**
     * Sprawdza, czy klucz prywatny pasuje do klucza publicznego (podpis próbny i jego weryfikacja).
     */
    private static boolean keyMatches(PrivateKey key, PublicKey publicKey) {
        // Keys whose types map to different signature algorithms cannot match, which skips the
        // probe.
        String algorithm = signatureAlgorithm(key);
        if (!algorithm.equals(signatureAlgorithm(publicKey))) {
            return false;
        }
        try {
            // A random 32-byte probe signed with the private key and verified with the public key;
            // only a matching pair verifies.
            byte[] probe = new byte[32];
            RANDOM.nextBytes(probe);
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(probe);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            // Any failure, such as an unsupported algorithm name, counts as a mismatch, and
            // importOwn reports the key as not fitting.
            return false;
        }
    }

    /**
     * EC, RSA and EdDSA keys map to SHA-256 or EdDSA signatures; for other key types the key's
     * algorithm name is tried as a signature name.
     */
    private static String signatureAlgorithm(Key key) {
        if (key instanceof ECKey) {
            return "SHA256withECDSA";
        }
        if (key instanceof RSAKey) {
            return "SHA256withRSA";
        }
        if (key instanceof EdECKey) {
            return "EdDSA";
        }
        return key.getAlgorithm();
    }

    /**
     * Non-X.509 certificates are dropped silently; order is preserved.
     */
    private static List<X509Certificate> x509(Collection<? extends Certificate> certificates) {
        List<X509Certificate> result = new ArrayList<>();
        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate x509) {
                result.add(x509);
            }
        }
        return result;
    }

    /**
     * Null and empty passwords are both treated as not given.
     */
    private static void requirePassword(char[] password) {
        if (password == null || password.length == 0) {
            throw new McpCertificateException("Klucz prywatny jest zaszyfrowany — podaj hasło.");
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers can write throw wrongKeyPassword(e)
     * inside a catch.
     */
    private static McpCertificateException wrongKeyPassword(Exception e) {
        return new McpCertificateException("Nieprawidłowe hasło do klucza prywatnego.", e);
    }

    /**
     * Zapisuje przez plik tymczasowy z atomowym podmianieniem, z uprawnieniami właściciela przed pierwszym
     * jego bajtem.
     */
    private static void writeAtomically(Path target, byte[] content, boolean ownerOnly) throws IOException {
        // Made absolute first, because a bare relative file name has no parent.
        Path absolute = target.toAbsolutePath();
        Path parent = absolute.getParent();
        Files.createDirectories(parent);
        // The temporary file sits in the target directory so the move stays on one file system and
        // can be an atomic rename.
        Path temp = Files.createTempFile(parent, "mcp-tls", ".tmp");
        try {
            // Permissions are narrowed before the first byte is written, so key material never
            // sits in a file readable by others.
            if (ownerOnly) {
                restrictToOwner(temp);
            }
            Files.write(temp, content);
            move(temp, target);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where an atomic rename is unsupported, a plain replacing move is used, and readers
            // may briefly see a missing or partial file.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void restrictToOwner(Path file) throws IOException {
        // Uprawnienia ustawiane tylko w systemach plików z widokiem POSIX.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
    }

    private static String reason(Exception e) {
        // Falls back to the exception's simple class name when it carries no message, so user
        // messages never show "null".
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
