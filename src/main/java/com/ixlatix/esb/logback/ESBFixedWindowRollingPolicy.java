package com.ixlatix.esb.logback;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;

/**
 * Upper bound on the backup window; a maxbackupindex above 1000 is clipped to 1000.
 */
public class ESBFixedWindowRollingPolicy extends FixedWindowRollingPolicy {
	@Override
	protected int getMaxWindowSize() {
		// logback bounds maxIndex - minIndex by this value, and minIndex is 1.
		return 999;
	}
}
