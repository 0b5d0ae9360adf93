/*
 * Declares one method that takes a list of any element type.
 */
package com.lorbelix.newdjgtx.callbackinterface;

import java.util.List;

public interface CallBack {

	void callback(List<?> info);
}
