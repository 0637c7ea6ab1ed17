/*
 * Builds the persistence module's injector on a new SQLite file in a temporary directory, migrates
 * it, and invokes the abstract mapper methods through one session with generated arguments. Calls
 * run as inserts, then selects, updates and the rest, with the invoice and JPK mappers first
 * within each kind so child rows find parent id 1. An interceptor on result-set handling records
 * result-map columns that a query does not return. The session is rolled back at the end, and the
 * data source is closed in finally even when an assertion fails.
 */
package eu.ixrifen.eu.ewkadesktop.modules;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.TabeleKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.JpkMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.typehandlers.LocalStatusTypeHandler;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every statement of the MyBatis mappers that PersistenceModule registers runs once, through that
 * module's MyBatis configuration, against a database migrated from nothing: inserts with filled
 * model objects first, then reads, updates and deletes. An unknown table or column fails the
 * statement; a column named in a result map that the query does not return fails the check on its
 * result set.
 */
class MapperStatementsTest {

    /**
     * A new directory per test, so each run starts from an empty database file.
     */
    @TempDir
    Path katalog;

    /** Kolumny z map wyników, których zapytanie nie zwraca (statement: kolumna). */
    private final Set<String> brakujaceKolumny = new HashSet<>();

    @Test
    void everyMapperStatementRunsAgainstTheMigratedSchema() throws Exception {
        // Only the persistence module is installed, pointed at a file that does not exist yet.
        Injector injector = Guice.createInjector(
                new PersistenceModule(katalog.resolve("db.sqlite").toString()));
        try {
            // The schema comes only from the migrations, so this must run before any statement
            // does.
            injector.getInstance(MigrationService.class).migrate();
            SqlSessionFactory fabryka = injector.getInstance(SqlSessionFactory.class);
            Configuration konfiguracja = fabryka.getConfiguration();
            // Type handlers are found by package scan; without this one every mapper would write
            // LocalStatus by name into the integer local_status column.
            assertInstanceOf(LocalStatusTypeHandler.class,
                    konfiguracja.getTypeHandlerRegistry().getTypeHandler(LocalStatus.class));
            // Added before the session opens, so the result-set handlers that MyBatis creates for
            // this session's statements are wrapped by it.
            konfiguracja.addInterceptor(new SprawdzenieKolumn());
            Collection<Class<?>> mapery = konfiguracja.getMapperRegistry().getMappers();
            // A lower bound on registered mappers keeps a scan that finds almost nothing from
            // passing unnoticed.
            assertTrue(mapery.size() >= 40, "mapery: " + mapery);

            Map<String, String> bledy = new TreeMap<>();
            int wykonane = 0;
            try (SqlSession sesja = fabryka.openSession()) {
                List<Wywolanie> wywolania = new ArrayList<>();
                for (Class<?> typ : mapery) {
                    Object maper = sesja.getMapper(typ);
                    // Static and default methods have no mapped statement and are skipped; for any
                    // other method, getMappedStatement throws if no statement exists, which stops
                    // the test.
                    for (Method m : typ.getMethods()) {
                        if (Modifier.isStatic(m.getModifiers()) || m.isDefault()) {
                            continue;
                        }
                        MappedStatement ms =
                                konfiguracja.getMappedStatement(typ.getName() + "." + m.getName());
                        wywolania.add(new Wywolanie(maper, m, ms.getSqlCommandType()));
                    }
                }
                // Najpierw zapisy (żeby odczyty mapowały prawdziwe wiersze), usunięcia na końcu.
                // Wiersze podrzędne wskazują rodzica o id 1 (klucze obce), więc faktura i dokument JPK
                // wstawiane są przed nimi i w nowej bazie dostają to id.
                wywolania.sort(Comparator.<Wywolanie>comparingInt(w -> kolejnosc(w.rodzaj()))
                        .thenComparing(w -> !RODZICE.contains(w.metoda().getDeclaringClass())));
                for (Wywolanie w : wywolania) {
                    String nazwa =
                            w.metoda().getDeclaringClass().getSimpleName() + "." + w.metoda().getName();
                    // Most methods get one argument set, while the child-row delete gets one per
                    // table and column pair.
                    for (Object[] argumenty : argumenty(w.metoda())) {
                        try {
                            w.metoda().invoke(w.maper(), argumenty);
                            wykonane++;
                        } catch (InvocationTargetException e) {
                            // The deepest cause is kept, so the recorded message is the database's
                            // own error rather than a MyBatis wrapper; a method failing again
                            // overwrites its earlier entry.
                            Throwable przyczyna = e.getCause();
                            while (przyczyna.getCause() != null) {
                                przyczyna = przyczyna.getCause();
                            }
                            bledy.put(nazwa, przyczyna.toString());
                        }
                    }
                }
                // The forced rollback discards every row the inserts and updates wrote.
                sesja.rollback(true);
            }
            // Statement errors and missing result columns are reported together in one message.
            assertTrue(bledy.isEmpty() && brakujaceKolumny.isEmpty(),
                    "błędy poleceń: " + bledy
                            + ", kolumny map wyników bez kolumny w wyniku: " + brakujaceKolumny);
            // A lower bound on successful calls keeps skipped or empty mappers from passing
            // unnoticed.
            assertTrue(wykonane >= 200, "wykonane polecenia: " + wykonane);
        } finally {
            // In finally, so the SQLite connection is released even when an assertion above fails.
            injector.getInstance(SqliteDataSourceProvider.class).close();
        }
    }

    /** Mapery tabel nadrzędnych kluczy obcych. */
    private static final Set<Class<?>> RODZICE = Set.of(FakturaMapper.class, JpkMapper.class);

    /**
     * Pairs the session's mapper proxy with one method and its command type, the type being the
     * sort key.
     */
    private record Wywolanie(Object maper, Method metoda, SqlCommandType rodzaj) {
    }

    /**
     * Inserts rank 0, selects 1, updates 2, and deletes or any other type 3, so removals come
     * last.
     */
    private static int kolejnosc(SqlCommandType rodzaj) {
        return switch (rodzaj) {
            case INSERT -> 0;
            case SELECT -> 1;
            case UPDATE -> 2;
            default -> 3;
        };
    }

    /**
     * Argumenty wywołania; usuwanie wierszy podrzędnych faktur idzie po każdej parze tabela/kolumna
     * z TabeleKontekstu.PODRZEDNE.
     */
    private static List<Object[]> argumenty(Method m) throws Exception {
        // This method takes a table, a column and the parent id as text; "1" is the id the first
        // invoice receives in a new database.
        if (m.getName().equals("usunPodrzedneFaktur")) {
            return TabeleKontekstu.PODRZEDNE.stream()
                    .map(p -> new Object[] {p.tabela(), p.kolumna(), "1"})
                    .toList();
        }
        // Other methods get a single call with one sample value per parameter, chosen by type.
        Parameter[] parametry = m.getParameters();
        Object[] argumenty = new Object[parametry.length];
        for (int i = 0; i < parametry.length; i++) {
            argumenty[i] = wartosc(parametry[i].getType());
        }
        return List.<Object[]>of(argumenty);
    }

    /** Przykładowa wartość typu; obiekty modelu z wypełnionymi polami prostymi. */
    private static Object wartosc(Class<?> typ) throws Exception {
        // For a primitive or simple type the sample is returned directly.
        Object prosta = prosta(typ);
        if (prosta != null || typ.isPrimitive()) {
            return prosta;
        }
        // Collection parameters get a one-element list holding 1L.
        if (Collection.class.isAssignableFrom(typ)) {
            return List.of(1L);
        }
        // Model objects need a public no-argument constructor; every one-argument setter except
        // setId gets a sample, with booleans left at their default, and ids are left for the
        // database to assign.
        Object obiekt = typ.getConstructor().newInstance();
        for (Method setter : typ.getMethods()) {
            if (setter.getName().startsWith("set") && setter.getParameterCount() == 1
                    && !setter.getName().equals("setId")) {
                Object v = prosta(setter.getParameterTypes()[0]);
                if (v != null && !(v instanceof Boolean)) {
                    try {
                        setter.invoke(obiekt, v);
                    } catch (InvocationTargetException ignored) {
                        // setter z własną walidacją — zostaje wartość domyślna
                    }
                }
            }
        }
        return obiekt;
    }

    /**
     * Returns a fixed sample for each supported type and the first constant for enums; null means
     * the caller must build an object instead.
     */
    private static Object prosta(Class<?> typ) {
        if (typ == long.class || typ == Long.class) return 1L;
        if (typ == int.class || typ == Integer.class) return 1;
        if (typ == boolean.class || typ == Boolean.class) return false;
        if (typ == String.class) return "1";
        if (typ == LocalDate.class) return LocalDate.of(2026, 1, 15);
        if (typ == LocalDateTime.class) return LocalDateTime.of(2026, 1, 15, 10, 30);
        if (typ == BigDecimal.class) return new BigDecimal("12.34");
        if (typ == BigInteger.class) return BigInteger.ONE;
        if (typ == byte[].class) return new byte[] {1, 2};
        if (typ.isEnum()) return typ.getEnumConstants()[0];
        return null;
    }

    /** Porównuje kolumny map wyników z kolumnami, które zwraca zapytanie. */
    @Intercepts(@Signature(type = ResultSetHandler.class, method = "handleResultSets",
            args = Statement.class))
    private class SprawdzenieKolumn implements Interceptor {
        @Override
        public Object intercept(Invocation invocation) throws Throwable {
            // The mapped statement is read reflectively from the handler, since the intercepted
            // call receives only the Statement.
            MappedStatement ms = (MappedStatement) SystemMetaObject.forObject(invocation.getTarget())
                    .getValue("mappedStatement");
            Statement polecenie = (Statement) invocation.getArgs()[0];
            ResultSet rs = polecenie.getResultSet();
            if (rs != null) {
                ResultSetMetaData meta = rs.getMetaData();
                Set<String> kolumny = new HashSet<>();
                // JDBC columns are numbered from 1; labels are lower-cased so they compare with
                // the lower-cased result-mapping columns, and mappings without a column are
                // skipped.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    kolumny.add(meta.getColumnLabel(i).toLowerCase());
                }
                for (ResultMap mapa : ms.getResultMaps()) {
                    for (ResultMapping r : mapa.getResultMappings()) {
                        if (r.getColumn() != null && !kolumny.contains(r.getColumn().toLowerCase())) {
                            brakujaceKolumny.add(ms.getId() + ": " + r.getColumn());
                        }
                    }
                }
            }
            // Sterownik wydaje zbiór wyników tylko raz, więc MyBatis dostaje go przez zastępczy
            // Statement.
            Statement zastepczy = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {PreparedStatement.class}, (proxy, metoda, argumenty) -> {
                        if (metoda.getName().equals("getResultSet")) {
                            return rs;
                        }
                        try {
                            return metoda.invoke(polecenie, argumenty);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            // Calls the handler directly with the proxy instead of proceeding with the original
            // Statement, whose result set has already been taken.
            return ((ResultSetHandler) invocation.getTarget()).handleResultSets(zastepczy);
        }
    }
}
