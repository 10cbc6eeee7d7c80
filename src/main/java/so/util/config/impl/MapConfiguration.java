package so.util.config.impl;

import java.util.Map;

/**
 * A configuration held in memory over a map. It is saved through whoever holds it, which listens
 * to it, so it has no save thread of its own and writes nothing itself.
 */
public class MapConfiguration extends AbstractConfiguration
{

    public MapConfiguration(Map<String, Object> map)
    {
        super(map, false);
    }

    @Override
    protected void save(Map<String, Object> data)
    {
    }

    @Override
    protected Map<String, Object> loadImpl(boolean[] needsSave)
    {
        return null;
    }
}
