package hob.tools;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
* Common helper methods: system parameters, native libraries, resources and local files.
*/
public class CHM
{
    /** Operating system type, 1 on Mac OS.
    */
    public static int osType = 0;

    /** JVM vendor, 1 for Apple's JVM.
    */
    public static int vendor = 0;

    /** Set the system parameters.
    */
    public static void setSysParam(Object x, java.applet.Applet applet)
    {
        osType = System.getProperty("os.name", "").startsWith("Mac") ? 1 : 0;
        vendor = System.getProperty("java.vendor", "").startsWith("Apple") ? 1 : 0;
    }

    /** Load a native library; -1 when it cannot be loaded.
    */
    public static int loadNative(Class cls, String lib, int version)
    {
        try
        {
            System.loadLibrary(lib);
            return 0;
        }
        catch (UnsatisfiedLinkError e)
        {
            return -1;
        }
    }

    /** A resource's bytes, null when absent.
    */
    public static byte[] getResourceAsByte(Class cls, String path)
    {
        try (InputStream in = cls.getResourceAsStream(path))
        {
            return (in == null) ? null : in.readAllBytes();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** A local file's bytes from offset, len -1 to the end; null when unreadable.
    */
    public static byte[] getLFile(String path, int offset, int len)
    {
        try (RandomAccessFile file = new RandomAccessFile(path, "r"))
        {
            if (len < 0)
                len = (int) file.length() - offset;
            byte[] data = new byte[len];
            file.seek(offset);
            file.readFully(data);
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Get a resource bundle.
    */
    public static ResourceBundle getResourceBundle(String name)
    {
        return ResourceBundle.getBundle(name);
    }

    /** Get a resource string; the key itself when missing.
    */
    public static String getResourceString(ResourceBundle bundle, String key)
    {
        try
        {
            return bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
