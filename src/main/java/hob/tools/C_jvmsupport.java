package hob.tools;

import java.awt.Desktop;
import java.net.URI;

/**
* Support for what the JVM offers on the desktop.
*/
public class C_jvmsupport
{
    /** The single instance.
    */
    private static C_jvmsupport ds_tools = new C_jvmsupport();

    /** Get the tools.
    */
    public static C_jvmsupport get_tools()
    {
        return ds_tools;
    }

    /** Open the URL in the desktop's browser.
    */
    public void m_browse(String url) throws Exception
    {
        Desktop.getDesktop().browse(new URI(url));
    }
}
