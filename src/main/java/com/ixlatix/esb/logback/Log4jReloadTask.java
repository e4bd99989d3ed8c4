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
		// The file is read first, so a missing or broken file leaves the running configuration and
		// this schedule in place. Reset then so the reread file replaces appenders and loggers
		// instead of adding to them. Exceptions are caught so the scheduled task keeps running.
		try {
			configurator.readDTDRemoveDoc(configurator.getResource());
			context.reset();
			configurator.configure(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
