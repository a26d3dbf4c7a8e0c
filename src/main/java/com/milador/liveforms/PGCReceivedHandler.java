/*
 * Callback contract with one method for a received strokes collection and one for an error.
 */
package com.milador.liveforms;

import com.milador.liveforms.milador.MiladorStrokesCollection;

/**
 * 
 *Handler interface.
 */
public interface PGCReceivedHandler {
	void onPGCReceived(MiladorStrokesCollection penDataEvent);

	void onPGCError(Throwable error);
}
