package so.util.config;

public interface ConfigurationListener
{

    /**
     * Called after the value under key changed in src. A removed key gives a null value.
     */
    void changed(Configuration src, String key, Object value);
}
