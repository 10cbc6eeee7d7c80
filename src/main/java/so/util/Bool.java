package so.util;

public final class Bool
{

    private Bool()
    {
        // Not intended for instantiation
    }

    /**
     * "true" in any letter case, or a whole number other than 0, gives true. Anything else, null
     * included, gives false.
     */
    public static boolean parseBoolean(String s)
    {
        if (Boolean.parseBoolean(s))
        {
            return true;
        }
        try
        {
            return Long.parseLong(s) != 0;
        } catch (NumberFormatException ex)
        {
            return false;
        }
    }
}
