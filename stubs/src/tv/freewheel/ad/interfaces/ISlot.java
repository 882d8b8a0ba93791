/*
 * Stand-in for FreeWheel's ISlot (an ad service that can't be had here): a slot with its view.
 */
package tv.freewheel.ad.interfaces;

import android.view.View;

public interface ISlot {
	View getBase();

	void play();
}
