import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the application's part: logs through SLF4J, and logback starts the log4j.xml plug-in.
 * The argument is the number of passes, one a second.
 */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		Logger app = LoggerFactory.getLogger("example.app");
		Logger db = LoggerFactory.getLogger("example.db");
		int passes = args.length > 0 ? Integer.parseInt(args[0]) : 5;
		for (int i = 1; i <= passes; i++) {
			app.debug("pass {}: app debug", i);
			app.info("pass {}: app info", i);
			app.warn("pass {}: app warn", i);
			db.debug("pass {}: db debug", i);
			db.error("pass {}: db error", i);
			Thread.sleep(1000);
		}
	}
}
