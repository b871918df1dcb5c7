package hob.tools.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Log written through java.util.logging: level 900 an error or warning, 300 fine detail.
*/
public class Log
{
    /** The log.
    */
    public static Log ds_log = new Log();

    /** The logger.
    */
    private Logger ds_logger = Logger.getLogger("hob");

    /** Log an information.
    */
    public void m_info(String text)
    {
        ds_logger.info(text);
    }

    /** Log a text at a level, with an id and an exception.
    */
    public void m_log(Object src, int level, String text, String id, Throwable e)
    {
        ds_logger.log(Level.parse(Integer.toString(level)), (id == null) ? text : id + ": " + text, e);
    }
}
