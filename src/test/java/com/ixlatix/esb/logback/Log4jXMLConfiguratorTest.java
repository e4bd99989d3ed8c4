/*
 * Tests that the configurator turns a log4j.xml on the test classpath into a logback setup on a
 * fresh LoggerContext. Each test writes the XML with write, and configure builds a configurator
 * and applies it to the context. The assertions then inspect the root and named loggers, their
 * appenders, rolling policies and filter decisions. tearDown stops the context, deletes the file
 * and clears the reload property, so no file or setting leaks into the next test. The reload tests
 * depend on timing: they sleep or poll while the scheduled check rereads the edited file.
 */
package com.ixlatix.esb.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.LogbackException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.FilterReply;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class Log4jXMLConfiguratorTest {
	/** Where the configurator finds log4j.xml: the test classpath. */
	private static final File XML = new File("target/test-classes/log4j.xml");
	/**
	 * Its pattern "%p %m%n" is the one the console test expects to find on the encoder.
	 */
	private static final String LAYOUT = "<layout><param name='ConversionPattern' value='%p %m%n'/></layout>";
	/**
	 * Appender C carries Threshold WARN, so an INFO event is denied and a WARN event passes as
	 * NEUTRAL.
	 */
	private static final String CONSOLE = "<appender name='C' class='org.apache.log4j.ConsoleAppender'>"
			+ "<param name='Threshold' value='WARN'/>" + LAYOUT + "</appender>";
	/**
	 * JUnit creates a new test instance for each test, so every test starts from an unconfigured
	 * context.
	 */
	private final LoggerContext context = new LoggerContext();

	@After
	public void tearDown() {
		context.stop();
		XML.delete();
		System.clearProperty(Log4jXMLConfigurator.LOG4J_RELOAD_TIME_PROP_KEY);
	}

	/** Every file starts with a DOCTYPE naming a DTD that cannot be loaded: configure must drop it. */
	private static void write(String body) throws Exception {
		Files.write(XML.toPath(), ("<?xml version='1.0'?>\n<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'>\n"
				+ "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>" + body
				+ "</log4j:configuration>").getBytes());
	}

	/**
	 * The file must be written before configuring, because the configurator reads it from disk.
	 */
	private void configure(String body) throws Exception {
		write(body);
		configure();
	}

	private void configure() {
		Log4jXMLConfigurator configurator = new Log4jXMLConfigurator();
		configurator.setContext(context);
		configurator.configure(context);
	}

	private Logger root() {
		return context.getLogger(Logger.ROOT_LOGGER_NAME);
	}

	/**
	 * Writes to target/t/<name>.log; for example, name R gives target/t/R.log and a rolling
	 * pattern of target/t/R.log.%i.
	 */
	private static String fileAppender(String name, String clazz, String params) {
		return "<appender name='" + name + "' class='org.apache.log4j." + clazz + "'><param name='File' value='target/t/"
				+ name + ".log'/>" + params + LAYOUT + "</appender>";
	}

	/**
	 * The refs are joined into appender-ref elements, so root("D1","D2","D3") yields three of
	 * them. Callers swap DEBUG for another level with replace.
	 */
	private static String root(String... refs) {
		return "<root><level value='DEBUG'/><appender-ref ref='" + String.join("'/><appender-ref ref='", refs) + "'/></root>";
	}

	/**
	 * Builds an event at the given level on the root logger and returns the appender's filter
	 * chain verdict, which shows whether Threshold became a filter.
	 */
	private FilterReply decide(Appender<?> appender, Level level) {
		LoggingEvent event = new LoggingEvent("", root(), level, "m", null, null);
		// The cast lets a LoggingEvent be passed to an appender typed with a wildcard.
		return ((Appender<Object>) appender).getFilterChainDecision(event);
	}

	@Test
	public void startsThroughLogbackAutoConfig() throws Exception {
		// DEBUG is replaced by INFO so the level check proves the value came from the file.
		write(CONSOLE + root("C").replace("DEBUG", "INFO"));
		// Goes through logback's own discovery instead of calling the configurator directly.
		new ContextInitializer(context).autoConfig();
		assertEquals(Level.INFO, root().getLevel());
		assertTrue(root().getAppender("C") instanceof ConsoleAppender);
	}

	@Test(expected = LogbackException.class)
	public void configureFailsWithoutLog4jXml() {
		// With no log4j.xml present, configuring must throw LogbackException.
		XML.delete();
		configure();
	}

	@Test
	public void consoleAppenderTakesPatternAndThreshold() throws Exception {
		configure(CONSOLE + root("C"));
		ConsoleAppender<?> console = (ConsoleAppender<?>) root().getAppender("C");
		assertTrue(console.isStarted());
		assertEquals("%p %m%n", ((PatternLayoutEncoder) console.getEncoder()).getPattern());
		assertEquals(FilterReply.DENY, decide(console, Level.INFO));
		assertEquals(FilterReply.NEUTRAL, decide(console, Level.WARN));
	}

	@Test
	public void rollingFileAppenderRollsBySizeIntoNumberedBackups() throws Exception {
		// Removes a backup left by an earlier run, so its existence afterwards proves this run
		// rolled.
		new File("target/t/R.log.1").delete();
		configure(fileAppender("R", "RollingFileAppender", "<param name='MaxFileSize' value='1KB'/>"
				+ "<param name='MaxBackupIndex' value='25'/>") + root("R"));
		RollingFileAppender<?> appender = (RollingFileAppender<?>) root().getAppender("R");
		ESBFixedWindowRollingPolicy policy = (ESBFixedWindowRollingPolicy) appender.getRollingPolicy();
		assertEquals("target/t/R.log.%i", policy.getFileNamePattern());
		assertEquals(25, policy.getMaxIndex());
		// logback checks the size on the 16th event at the latest.
		for (int i = 0; i < 16; i++) {
			// Each line is about 106 bytes ("INFO " plus 100 padded characters plus a newline), so
			// 16 lines come to roughly 1696 bytes, past the 1KB limit.
			root().info(String.format("%100d", i));
		}
		assertTrue(new File("target/t/R.log.1").exists());
	}

	@Test
	public void maxBackupIndexAbove1000IsClipped() throws Exception {
		configure(fileAppender("R", "RollingFileAppender", "<param name='MaxFileSize' value='1KB'/>"
				+ "<param name='MaxBackupIndex' value='1500'/>") + root("R"));
		RollingFileAppender<?> appender = (RollingFileAppender<?>) root().getAppender("R");
		// A MaxBackupIndex of 1500 comes out as 1000.
		assertEquals(1000, ((ESBFixedWindowRollingPolicy) appender.getRollingPolicy()).getMaxIndex());
	}

	@Test
	public void dailyRollingFileAppenderMapsDatePatternAndHistory() throws Exception {
		// For D1, '.'yyyy-MM-dd becomes .%d{yyyy-MM-dd} and MaxBackupIndex 7 becomes the history.
		// D2 (only '.') and D3 (no DatePattern) fall back to yyyyMMdd with a history of 30.
		configure(fileAppender("D1", "DailyRollingFileAppender", "<param name='DatePattern' value=\"'.'yyyy-MM-dd\"/>"
				+ "<param name='MaxBackupIndex' value='7'/>")
				+ fileAppender("D2", "DailyRollingFileAppender", "<param name='DatePattern' value=\"'.'\"/>")
				+ fileAppender("D3", "DailyRollingFileAppender", "") + root("D1", "D2", "D3"));
		assertDaily("D1", "target/t/D1.log.%d{yyyy-MM-dd}", 7);
		assertDaily("D2", "target/t/D2.log.%d{yyyyMMdd}", 30);
		assertDaily("D3", "target/t/D3.log.%d{yyyyMMdd}", 30);
	}

	private void assertDaily(String name, String fileNamePattern, int maxHistory) {
		RollingFileAppender<?> appender = (RollingFileAppender<?>) root().getAppender(name);
		TimeBasedRollingPolicy<?> policy = (TimeBasedRollingPolicy<?>) appender.getRollingPolicy();
		assertEquals(fileNamePattern, policy.getFileNamePattern());
		assertEquals(maxHistory, policy.getMaxHistory());
	}

	@Test
	public void loggerGetsLevelAdditivityAndKnownAppendersOnly() throws Exception {
		// S is a SocketAppender and "unknown" names no appender. Once C is detached, a.b has
		// nothing left, so neither was attached. a.c has no level element and ends up at DEBUG.
		configure(CONSOLE + "<appender name='S' class='org.apache.log4j.net.SocketAppender'/>"
				+ "<logger name='a.b' additivity='false'><level value='ERROR'/><appender-ref ref='C'/>"
				+ "<appender-ref ref='S'/><appender-ref ref='unknown'/></logger>"
				+ "<logger name='a.c'><appender-ref ref='C'/></logger>");
		assertEquals(Level.DEBUG, context.getLogger("a.c").getLevel());
		Logger logger = context.getLogger("a.b");
		assertEquals(Level.ERROR, logger.getLevel());
		assertFalse(logger.isAdditive());
		assertTrue(logger.getAppender("C") instanceof ConsoleAppender);
		logger.detachAppender("C");
		assertFalse(logger.iteratorForAppenders().hasNext());
	}

	@Test
	public void rootIsSetOnlyWhenPresent() throws Exception {
		// WARN is set first to show that a file without a root element leaves the root's level and
		// appenders untouched.
		root().setLevel(Level.WARN);
		configure(CONSOLE);
		assertEquals(Level.WARN, root().getLevel());
		assertFalse(root().iteratorForAppenders().hasNext());
		configure(CONSOLE + root("C").replace("DEBUG", "ERROR"));
		assertEquals(Level.ERROR, root().getLevel());
		assertTrue(root().getAppender("C") instanceof ConsoleAppender);
		// A priority element is not taken as the root's level: the root ends at DEBUG, not at
		// ERROR.
		configure(CONSOLE + "<root><priority value='ERROR'/><appender-ref ref='C'/></root>");
		assertEquals(Level.DEBUG, root().getLevel());
	}

	@Test
	public void reloadAppliesAnEditedFile() throws Exception {
		// Reloads are checked every second.
		System.setProperty(Log4jXMLConfigurator.LOG4J_RELOAD_TIME_PROP_KEY, "1");
		configure("<logger name='a'><level value='INFO'/></logger>");
		// A half-written file keeps the running configuration, and a later good one still applies.
		Files.write(XML.toPath(), "<?xml version='1.0'?><log4j:configuration".getBytes());
		// The 1.5 second wait lets at least one reload check hit the broken file.
		Thread.sleep(1500);
		assertEquals(Level.INFO, context.getLogger("a").getLevel());
		write("<logger name='a'><level value='ERROR'/></logger>");
		// Polls for up to 50 × 100 ms = 5 seconds until the reload applies.
		for (int i = 0; i < 50 && context.getLogger("a").getLevel() != Level.ERROR; i++) {
			Thread.sleep(100);
		}
		assertEquals(Level.ERROR, context.getLogger("a").getLevel());
	}

	@Test
	public void nonNumericReloadSecKeeps30Seconds() throws Exception {
		// "soon" cannot be parsed as a number.
		System.setProperty(Log4jXMLConfigurator.LOG4J_RELOAD_TIME_PROP_KEY, "soon");
		configure("");
		// A remaining delay above 25 seconds shows the reload fell back to 30 seconds.
		assertTrue(context.getScheduledFutures().get(0).getDelay(TimeUnit.SECONDS) > 25);
	}
}
