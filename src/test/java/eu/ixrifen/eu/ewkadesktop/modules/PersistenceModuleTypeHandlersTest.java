package eu.ixrifen.eu.ewkadesktop.modules;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.inject.Guice;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.typehandlers.LocalStatusTypeHandler;

import java.nio.file.Path;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceModuleTypeHandlersTest {

    @TempDir
    Path katalog;

    /**
     * The module finds type handlers by scanning their package; without this one every mapper would
     * write LocalStatus by name into the integer local_status column.
     */
    @Test
    void localStatusGoesThroughTheCodeHandler() {
        SqlSessionFactory fabryka = Guice.createInjector(new PersistenceModule(katalog.resolve("db.sqlite").toString()))
                .getInstance(SqlSessionFactory.class);
        assertInstanceOf(LocalStatusTypeHandler.class,
                fabryka.getConfiguration().getTypeHandlerRegistry().getTypeHandler(LocalStatus.class));
    }
}
