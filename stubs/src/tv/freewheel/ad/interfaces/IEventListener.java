/*
 * Stand-in for FreeWheel's IEventListener (an ad service that can't be had here).
 */
package tv.freewheel.ad.interfaces;

public interface IEventListener {
	void run(IEvent inEvent);
}
