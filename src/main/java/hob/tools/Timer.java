package hob.tools;

/**
* Calls its handler on its own thread after the delay, again while the handler
* returns true, until killed.
*/
public class Timer implements Runnable
{
    /** The handler.
    */
    private TimerHandler handler;

    /** Delay in ms.
    */
    private int delay;

    /** Set when killed.
    */
    private volatile boolean killed = false;

    /** Constructor: starts the timer.
    */
    public Timer(TimerHandler handler, int delay, boolean daemon)
    {
        this.handler = handler;
        this.delay = delay;
        Thread thread = new Thread(this, "hob.tools.Timer");
        thread.setDaemon(daemon);
        thread.start();
    }

    /** Stop the timer.
    */
    public void kill()
    {
        killed = true;
    }

    public void run()
    {
        do
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
        while (!killed && handler.onTimer(this));
    }
}
