package com.fenrorix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Configuration
{
    private static Properties confFile 		= null;
    private static Properties confSerial 	= null;
    private static Logger logger = Logger.getLogger("Configuration");
    /**
     * Declared after confFile, confSerial and logger so their initializers run first: the
     * constructor then fills the two Properties and may log. Placed above them, both Properties
     * would be reset to null.
     */
    private static Configuration instance 	= new Configuration();

    private Configuration()
    {
		InputStream inconf = this.getClass().getClassLoader().getResourceAsStream("configuration.properties");
		InputStream inserial = this.getClass().getClassLoader().getResourceAsStream("serial.properties");

		confFile = new Properties();
		confSerial = new Properties();
		
		try
		{
			confFile.load(inconf);
			// An exception loading the configuration skips this load, leaving the serial
			// properties empty.
			confSerial.load(inserial);
			inconf.close(); inserial.close();
		}
		catch (IOException ex)
		{
			BasicConfigurator.configure();
			logger.fatal("Can not load configuration/serial file : "+ex.getMessage());
		}
    }
    
    public static Configuration getInstance()
    {
        return instance;
    }

    public Properties getConfigurationFile()
    {
        return confFile;
    }
    
    public Properties getSerialFile() throws IOException
    {
        return confSerial;
    }
}
