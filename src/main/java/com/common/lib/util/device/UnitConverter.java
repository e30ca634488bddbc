/*
 * Converts milliseconds to whole seconds by integer division, dropping any fraction: 1999 gives 1.
 */
package com.common.lib.util.device;

import java.util.regex.Pattern;

public final class UnitConverter {
	
	private static Pattern cachedPattern = null;	

	public static int millisToSeconds(final int milliSeconds) {
		return milliSeconds / 1000;
	}
}
