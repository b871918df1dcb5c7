package hob.tools;

/**
* Called by a Timer.
*/
public interface TimerHandler
{
    /** Called when the timer fires; return true to run again.
    */
    boolean onTimer(Timer t);
}
