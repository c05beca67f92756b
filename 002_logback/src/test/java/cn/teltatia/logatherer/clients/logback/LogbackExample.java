package cn.teltatia.logatherer.clients.logback;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import org.slf4j.LoggerFactory;

/**
 * Example: logs each command-line word through the HttpLogGatherer configured in example-logback.xml.
 */
public class LogbackExample {

	public static void main(String[] args) throws Exception {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		context.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		configurator.doConfigure(LogbackExample.class.getResource("/example-logback.xml"));
		Logger logger = context.getLogger(LogbackExample.class);
		for (String word : args) {
			logger.info(word);
		}
		// give the sender time to post, then stop the context, which stops the appender
		Thread.sleep(2000);
		context.stop();
	}
}
