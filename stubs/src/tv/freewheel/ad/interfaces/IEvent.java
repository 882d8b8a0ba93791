/*
 * Stand-in for FreeWheel's IEvent (an ad service that can't be had here): an event handed to listeners.
 */
package tv.freewheel.ad.interfaces;

public interface IEvent {
}
