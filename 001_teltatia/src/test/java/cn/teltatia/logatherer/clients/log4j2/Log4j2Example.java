package cn.teltatia.logatherer.clients.log4j2;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Example: logs each command-line word through the HttpLogGatherer configured in example-log4j2.xml.
 */
public class Log4j2Example {

    public static void main(String[] args) throws InterruptedException {
        LoggerContext context = Configurator.initialize("example", "example-log4j2.xml");
        Logger logger = context.getLogger(Log4j2Example.class);
        for (String word : args) {
            logger.info(word);
        }
        // the sender is a daemon thread: give it time to post before the JVM ends
        Thread.sleep(2000);
    }
}
