package hob.tools;

import java.util.Hashtable;

/**
* Features shared by the whole program.
*/
public class HobContext
{
    /** The features.
    */
    private static Hashtable features = new Hashtable();

    /** Set a feature.
    */
    public static void setFeature(String name, Object value)
    {
        features.put(name, value);
    }

    /** Get a feature, null when not set.
    */
    public static Object getFeature(String name)
    {
        return features.get(name);
    }
}
