/*
 * Returns the logger for the given name after attaching a console appender and a file appender to
 * the root logger, taking the file path, level and on/off switch from Configuration's
 * configuration properties.
 */
package com.fenrorix.util;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Log 
{
	public static Logger getConfiguredLogger(String clazz) 
	{
		Logger logger = Logger.getLogger(clazz);

		FileAppender fileAppender;
		
		try
		{
			fileAppender = new FileAppender(new PatternLayout("%d %p %c - %m\n"), 
			Configuration.getInstance().getConfigurationFile().getProperty("log.file"));
			Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("[%t] %-5p %c %x - %m\n "), "System.out"));

			String logLevel = Configuration.getInstance().getConfigurationFile().getProperty("log.level");

			// Unknown or missing levels fall back to INFO
			if(logLevel == null || !logLevel.toUpperCase().matches("^(DEBUG|INFO|WARN|ERROR|FATAL)$"))
			{
				logLevel = "INFO";
			}

			// The level is upper-cased first, so "warn" becomes WARN; it limits only the file
			// appender.
			fileAppender.setThreshold(Level.toLevel(logLevel.toUpperCase()));
			
			// Only the exact lowercase "no" turns the file off; "No" leaves it at the threshold
			// set above.
			if("no".equals(Configuration.getInstance().getConfigurationFile().getProperty("log.enabled")))
			{
			    fileAppender.setThreshold(Level.OFF);
			}
			
			Logger.getRootLogger().addAppender(fileAppender);
		} 
		catch(IOException ex)
		{
		    // Reached when the log file cannot be opened, before either appender is added, so
		    // log4j's basic console setup is used instead.
		    BasicConfigurator.configure();
		}

		return logger;
	}
}
