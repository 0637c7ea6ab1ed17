/*
 * Serves dictionary value lists by code from an in-memory Guava loading cache, querying the mapper
 * only the first time each code is requested. The cache is built with no size or expiry limit, so
 * each loaded list stays until the service instance is gone.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.persistance.mapper.WartoscSlownikowaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SlownikServiceImpl implements SlownikService
{
    private final WartoscSlownikowaMapper wartoscSlownikowaMapper;

    private final CacheLoader<String, List<WartoscSlownikowa>> loader;
    private final LoadingCache<String, List<WartoscSlownikowa>> cache;

    @Inject
    public SlownikServiceImpl(WartoscSlownikowaMapper wartoscSlownikowaMapper)
    {
        this.wartoscSlownikowaMapper = wartoscSlownikowaMapper;

        loader = new CacheLoader<>()
        {

            @Override
            public List<WartoscSlownikowa> load(String s) throws Exception
            {
                return wartoscSlownikowaMapper.getAllWartosciSlownikowa(s);
            }
        };

        cache = CacheBuilder.newBuilder().build(loader);
    }

    @Override
    public List<WartoscSlownikowa> getAllValues(String dictionaryCode)
    {
        // Exceptions thrown by the mapper while loading come out wrapped in Guava's unchecked
        // execution exception rather than as checked ones.
        return cache.getUnchecked(dictionaryCode);
    }
}
