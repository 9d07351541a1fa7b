/*
 * Callback for a call action, given the from string.
 */
package com.telvalio.app.receiver;

public interface CallListnear {

	public void onCallClick(String from);

}
