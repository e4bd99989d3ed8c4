package com.ixlatix.esb.logback;

import ch.qos.logback.classic.LoggerContext;

public class Log4jReloadTask implements Runnable {
	private LoggerContext context;
	private Log4jXMLConfigurator configurator;

	public Log4jReloadTask(LoggerContext context,
			Log4jXMLConfigurator configurator) {
		this.context = context;
		this.configurator = configurator;
	}

	@Override
	public void run() {
		// Reset first so the reread file replaces appenders and loggers instead of adding to them.
		// Exceptions are caught so the scheduled task keeps running.
		try {
			context.reset();
			configurator.configure(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
