package com.ixlatix.esb.logback;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;

/**
 * Upper bound on the backup window; a larger maxbackupindex is clipped to this value.
 */
public class ESBFixedWindowRollingPolicy extends FixedWindowRollingPolicy {
	@Override
	protected int getMaxWindowSize() {
		return 1000;
	}
}
