/*
* Stand-in for HOB's emulation engine, a host program that is not available
* here: the callback interface through which the stand-in's sessions notify
* the application that started them.
*/
package hob.dhom;

import hob.tools.PNode;

/**
* Receives a session's notifications.
*/
public interface IdhomApp
{
    /** A notification: mask tells which (1 PS, 2 OIA, 4 cursor, 0x10 close,
    * 0x20 intercepted key), param is the value given to setNotifyProc.
    */
    void onNotify(int mask, PNode node, byte[] raw, int param);

    /** The session ended.
    */
    void onDisconnect(int param);
}
