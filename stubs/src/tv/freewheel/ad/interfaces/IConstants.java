/*
 * Stand-in for FreeWheel's IConstants (an ad service that can't be had here): the event name the app
 * listens for.
 */
package tv.freewheel.ad.interfaces;

public interface IConstants {
	String EVENT_REQUEST_COMPLETE();
}
