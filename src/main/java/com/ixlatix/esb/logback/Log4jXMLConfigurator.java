/*
 * Builds a logback setup from a log4j-style XML file found on the classpath and reloads it on a
 * fixed schedule. configure reads the file with readDTDRemoveDoc, then runs parseAppender,
 * parseLogger and parseRoot in that order. Appenders must come first: they are started and stored
 * by name in appenderMap, and the logger and root steps attach them only by looking those names
 * up. After a successful load, configure schedules a Log4jReloadTask that calls back into
 * readDTDRemoveDoc, getResource and configure on this same instance.
 */
package com.ixlatix.esb.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.LogbackException;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.Loader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Logback calls configure with the context set through ContextAwareBase; this.context,
 * getContext() and the cast LoggerContext are the same object throughout.
 */
public class Log4jXMLConfigurator extends ContextAwareBase implements
		Configurator {
	public static final String LOG4J_AUTOCONFIG_FILE = "log4j.xml";
	/**
	 * System property giving the reload period in seconds; a value that is not an integer is
	 * printed and the default of 30 is used.
	 */
	final static String LOG4J_RELOAD_TIME_PROP_KEY = "log4j.reloadSec";
	final static int DEFAULT_RELOAD_TIME = 30;
	/**
	 * Rolled files a DailyRollingFileAppender keeps when it has no MaxBackupIndex.
	 */
	final static int DEFAULT_MAX_HISTORY = 30;
	/**
	 * Started appenders keyed by their name attribute; when two appenders share a name, the later
	 * one replaces the earlier entry.
	 */
	private Map<String, Appender> appenderMap = new HashMap<String, Appender>();

	@SuppressWarnings("unchecked")
	private void parseAppender(Document doc, Context context)
			throws XPathExpressionException {
		// Only class attributes ending in ConsoleAppender, RollingFileAppender or
		// DailyRollingFileAppender produce an appender; others, and nodes with no class, are
		// skipped.
		NodeList appNodeList = selectNodeList(doc, "/configuration/appender");
		Node node = null;
		for (int i = 0; i < appNodeList.getLength(); i++) {
			node = appNodeList.item(i);
			String clazz = getAttributeByLowKey(node, "class");
			String name = getAttributeByLowKey(node, "name");
			Map<String, String> pMap = parseParam(node);
			String pattern = null;
			// Only the first layout param is read, and its value is used as the pattern whatever
			// its name is.
			Node layoutParam = selectNode(node, "./layout/param");
			if (layoutParam != null) {
				pattern = getAttributeByLowKey(layoutParam, "value");
			}
			if (clazz != null) {
				if (clazz.endsWith(".ConsoleAppender")) {
					ConsoleAppender appender = new ConsoleAppender();
					appender.setName(name);
					appender.setContext(context);
					PatternLayoutEncoder encoder = new PatternLayoutEncoder();
					encoder.setContext(context);
					encoder.setPattern(pattern);
					encoder.start();
					appender.setEncoder(encoder);

					ThresholdFilter filter = new ThresholdFilter();
					filter.setContext(context);
					filter.setLevel(pMap.get("threshold"));
					filter.start();
					appender.addFilter(filter);
					appender.start();
					appenderMap.put(name, appender);
				} else if (clazz.endsWith(".RollingFileAppender")) {
					RollingFileAppender appender = new RollingFileAppender();
					appender.setName(name);
					appender.setContext(context);
					appender.setFile(pMap.get("file"));
					FixedWindowRollingPolicy rollingPolicy = new ESBFixedWindowRollingPolicy();
					rollingPolicy.setContext(context);
					rollingPolicy.setParent(appender);
					// Backups take the live file name plus an index, so file app.log with
					// maxbackupindex 3 rolls to app.log.1, app.log.2 and app.log.3.
					rollingPolicy.setFileNamePattern(pMap.get("file") + ".%i");
					// A missing or non-numeric maxbackupindex throws NumberFormatException here,
					// which stops parsing; configure rethrows it as LogbackException.
					rollingPolicy.setMaxIndex(Integer.parseInt(pMap
							.get("maxbackupindex")));
					rollingPolicy.start();
					appender.setRollingPolicy(rollingPolicy);

					SizeBasedTriggeringPolicy triggerPolicy = new SizeBasedTriggeringPolicy();
					triggerPolicy.setContext(context);
					triggerPolicy
							.setMaxFileSize(FileSize.valueOf(pMap
									.get("maxfilesize")));
					triggerPolicy.start();
					appender.setTriggeringPolicy(triggerPolicy);

					PatternLayoutEncoder encoder = new PatternLayoutEncoder();
					encoder.setContext(context);
					encoder.setPattern(pattern);
					encoder.start();
					appender.setEncoder(encoder);

					ThresholdFilter filter = new ThresholdFilter();
					filter.setContext(context);
					filter.setLevel(pMap.get("threshold"));
					filter.start();
					appender.addFilter(filter);
					appender.start();
					appenderMap.put(name, appender);
				} else if (clazz.endsWith(".DailyRollingFileAppender")) {
					RollingFileAppender appender = new RollingFileAppender();
					appender.setName(name);
					appender.setContext(context);
					appender.setFile(pMap.get("file"));

					TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
					rollingPolicy.setParent(appender);
					rollingPolicy.setContext(context);
					// For the daily appender, maxbackupindex is reused as the number of dated
					// files kept.
					if (pMap.get("maxbackupindex") != null) {
						rollingPolicy.setMaxHistory(Integer.parseInt(pMap
								.get("maxbackupindex")));
					} else {
						rollingPolicy.setMaxHistory(DEFAULT_MAX_HISTORY);
					}
					String datePattern = pMap.get("datepattern");
					String delimiter = ".";
					if (datePattern == null) {
						datePattern = "yyyyMMdd";
					} else {
						// The quoted prefix of a log4j DatePattern becomes the separator:
						// "'.'yyyy-MM-dd" gives delimiter "." and pattern "yyyy-MM-dd", while
						// "'_'yyyyMMdd" gives "_" and "yyyyMMdd".
						if (datePattern.indexOf("'") != -1) {
							delimiter = datePattern.substring(
									datePattern.indexOf("'") + 1,
									datePattern.lastIndexOf("'"));
							datePattern = datePattern.substring(datePattern
									.lastIndexOf("'") + 1);
						}
						if (datePattern == null || "".equals(datePattern.trim())) {
							datePattern = "yyyyMMdd";
						}
					}
					// With file app.log and the defaults this yields app.log.%d{yyyyMMdd}; the %d
					// pattern also sets how often logback rolls the file.
					rollingPolicy.setFileNamePattern(pMap.get("file")
							+ delimiter + "%d{" + datePattern + "}");
					rollingPolicy.start();
					appender.setRollingPolicy(rollingPolicy);

					PatternLayoutEncoder encoder = new PatternLayoutEncoder();
					encoder.setContext(context);
					encoder.setPattern(pattern);
					encoder.start();
					appender.setEncoder(encoder);

					ThresholdFilter filter = new ThresholdFilter();
					filter.setContext(context);
					filter.setLevel(pMap.get("threshold"));
					filter.start();
					appender.addFilter(filter);
					appender.start();
					appenderMap.put(name, appender);
				}
			}

		}
	}

	/**
	 * Each logger gets a level, an additivity flag and the appenders it names.
	 */
	@SuppressWarnings("unchecked")
	private void parseLogger(Document doc, Context context)
			throws XPathExpressionException {
		NodeList loggerNodeList = selectNodeList(doc, "/configuration/logger");
		Node loggerNode = null;
		for (int i = 0; i < loggerNodeList.getLength(); i++) {
			loggerNode = loggerNodeList.item(i);
			String name = getAttributeByLowKey(loggerNode, "name");
			// Boolean.parseBoolean makes any value other than "true", in any case, turn additivity
			// off.
			String additivity = getAttributeByLowKey(loggerNode, "additivity",
					"true");
			Node level = selectNode(loggerNode, "./level");
			// DEBUG applies when the level element or its value attribute is missing. Level.toLevel
			// also maps unrecognised names to DEBUG.
			String levelStr = getAttributeByLowKey(level, "value", "DEBUG");

			LoggerContext loggerContext = (LoggerContext) this.context;
			Logger logger = loggerContext.getLogger(name);
			logger.setLevel(Level.toLevel(levelStr));
			logger.setAdditive(Boolean.parseBoolean(additivity));

			NodeList appenderRefList = selectNodeList(loggerNode,
					"./appender-ref");
			Node appenderRef = null;
			for (int j = 0; j < appenderRefList.getLength(); j++) {
				appenderRef = appenderRefList.item(j);
				String appenderName = getAttributeByLowKey(appenderRef, "ref");
				// A ref with no matching appender is skipped without error.
				if (appenderMap.containsKey(appenderName)) {
					logger.addAppender(appenderMap.get(appenderName));
				}
			}
		}
	}

	/**
	 * When there is no root element, the root logger keeps whatever level and appenders it already
	 * had.
	 */
	@SuppressWarnings("unchecked")
	private void parseRoot(Document doc, Context context)
			throws XPathExpressionException {
		Node rootNode = selectNode(doc, "/configuration/root");
		if (rootNode != null) {
			Node level = selectNode(rootNode, "./level");
			String rootLevel = getAttributeByLowKey(level, "value", "DEBUG");

			LoggerContext loggerContext = (LoggerContext) this.context;
			// ROOT is logback's name for the root logger.
			Logger root = loggerContext.getLogger("ROOT");
			root.setLevel(Level.toLevel(rootLevel));
			NodeList appenderRefList = selectNodeList(rootNode,
					"./appender-ref");

			Node appenderRef = null;
			for (int i = 0; i < appenderRefList.getLength(); i++) {
				appenderRef = appenderRefList.item(i);
				String appenderName = getAttributeByLowKey(appenderRef, "ref");
				if (appenderMap.containsKey(appenderName)) {
					root.addAppender(appenderMap.get(appenderName));
				}
			}
		}
	}

	/**
	 * Collects an element's param children into a map of lower-cased name to value, so MaxFileSize
	 * and maxfilesize are read under the same key; values keep their case, and a repeated name
	 * keeps the last value.
	 */
	private Map<String, String> parseParam(Node node)
			throws XPathExpressionException {
		NodeList pNodeList = selectNodeList(node, "./param");
		Node pNode = null;
		Map<String, String> pMap = new HashMap<String, String>();
		for (int i = 0; i < pNodeList.getLength(); i++) {
			pNode = pNodeList.item(i);
			pMap.put(getAttributeByLowKey(pNode, "name").toLowerCase(),
					getAttributeByLowKey(pNode, "value"));
		}
		return pMap;
	}

	private String getAttributeByLowKey(Node node, String attName) {
		return getAttributeByLowKey(node, attName, null);
	}

	private String getAttributeByLowKey(Node node, String attName,
			String defaultValue) {
		// The attribute name is matched exactly, with no case folding. A missing element, such as
		// an absent level, gives the default.
		Node att = node == null ? null : node.getAttributes().getNamedItem(attName);
		if (att == null) {
			return defaultValue;
		} else {
			return att.getTextContent();
		}
	}

	/**
	 * Package-private so Log4jReloadTask can read the file once before resetting the context.
	 */
	Document readDTDRemoveDoc(URL url) throws IOException,
			SAXException, ParserConfigurationException {
		InputStream in = null;
		try {
			URLConnection urlConnection = url.openConnection();
			// Caching is turned off so each scheduled reload reads the file as it is now.
			urlConnection.setUseCaches(false);
			in = urlConnection.getInputStream();
			StringBuilder sb = new StringBuilder();
			int len = -1;
			byte[] b = new byte[1024];
			while ((len = in.read(b)) != -1) {
				sb.append(new String(b, 0, len, StandardCharsets.ISO_8859_1));
			}
			// strip the DOCTYPE declaration so the DTD is not loaded
			int docStrOffset = sb.indexOf("<!DOCTYPE");
			if (docStrOffset != -1) {
				int docEndOffset = sb.indexOf(">", docStrOffset);
				sb.replace(docStrOffset, docEndOffset + 1, "");
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// External entities are turned off as well, so the parser does not fetch anything
			// outside the file.
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// ISO-8859-1 maps each byte to one char and back, so the parser gets the file's own bytes
			// and reads them in the encoding the file declares.
			return builder.parse(new ByteArrayInputStream(sb.toString()
					.getBytes(StandardCharsets.ISO_8859_1)));
		} finally {
			// Errors from close are ignored, so they cannot replace the parsed result or the
			// exception already being thrown.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the first match or null; callers pass a null straight to getAttributeByLowKey, which
	 * then returns the default.
	 */
	private Node selectNode(Node node, String path)
			throws XPathExpressionException {
		NodeList nodeList = selectNodeList(node, path);
		if (nodeList.getLength() > 0) {
			return nodeList.item(0);
		} else {
			return null;
		}
	}

	/**
	 * Paths starting with ./ are evaluated relative to the given node, so the same helper serves
	 * document-level and element-level queries.
	 */
	private NodeList selectNodeList(Node node, String path)
			throws XPathExpressionException {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		XPathExpression expr = xpath.compile(path);
		return (NodeList) expr.evaluate(node, XPathConstants.NODESET);
	}

	/**
	 * The loggerContext argument is not used; all work goes through the context set on this
	 * configurator.
	 */
	@Override
	public void configure(LoggerContext loggerContext) {
		URL url = getResource();
		try {
			Document doc = readDTDRemoveDoc(url);
			Context context = getContext();
			parseAppender(doc, context);
			parseLogger(doc, context);
			parseRoot(doc, context);

			// load complete, schedule periodic reload
			Log4jReloadTask task = new Log4jReloadTask((LoggerContext) context,
					this);
			ScheduledExecutorService scheduledExecutorService = context
					.getScheduledExecutorService();
			// The first reload runs one period after loading and then once per period.
			int reloadSec = DEFAULT_RELOAD_TIME;
			try {
				if (System.getProperty(LOG4J_RELOAD_TIME_PROP_KEY) != null) {
					reloadSec = Integer.parseInt(System
							.getProperty(LOG4J_RELOAD_TIME_PROP_KEY));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException;
			// the outer catch turns it into a LogbackException after the loggers have already been
			// configured.
			ScheduledFuture<?> scheduledFuture = scheduledExecutorService
					.scheduleAtFixedRate(task, reloadSec, reloadSec,
							TimeUnit.SECONDS);
			// Registering the future with the context lets the context keep track of the running
			// reload task.
			context.addScheduledFuture(scheduledFuture);
		} catch (Exception e) {
			// Any failure, whether I/O, XML parsing or a bad parameter, reaches the caller as a
			// LogbackException that keeps the original cause.
			throw new LogbackException(e.getMessage(), e);
		}
	}

	URL getResource() {
		// The file is looked up through the class loader that loaded this class, so it must be
		// visible on that loader's classpath.
		ClassLoader myClassLoader = Loader.getClassLoaderOfObject(this);
		return Loader.getResource(LOG4J_AUTOCONFIG_FILE, myClassLoader);
	}
}
