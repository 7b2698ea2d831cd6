package com.fenrorix.serial;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class obtains its configuration from a configuration line and sets which COM port it will monitor.
 * For a given COM port, collect and store messages from Coraid hardware. 
 * At end, analyse it and build severity and message in Nagios convertor. 
 *
 */

public class CoraidConf {

	private String bps;
	private String data;
	private String   parity;
	private String   stopBits;
	private String coraidPwd;
	private String nagiosHostname;
	private String shelfName;	
	private String commPortName;
	private String nagiosServiceDesc;

	private ArrayList<String> mesgs = new ArrayList<String>();

	// Enum to hold Nagios severity
	public enum NagiosCodeEnum { OK,WARNING,CRITICAL,UNKNOWN }; 
	
	// Object : collect and store every incoming message from Coraid device, and make some analysis about that.
	// Also hold nagios severity code and message
	private CoraidMsgStruct coraidMsgStruct = new CoraidMsgStruct();
	/**
	 * WARNING until analyseConf replaces it.
	 */
	private NagiosCodeEnum nagiosCode = NagiosCodeEnum.WARNING;
	private String nagiosMessage;
	
	private Logger log = Logger.getLogger("CoraidConf");

	/**
	 * conf must hold eight comma-separated fields: bps, data bits, parity, stop bits, password,
	 * shelf name, Nagios hostname, service description, e.g. "9600,8,N,1,pw,,host,svc". The
	 * password ends at the first comma. The shelf name may be empty. The service description takes
	 * the rest of the line, commas included.
	 */
	public CoraidConf (String commPortName, String conf) {

		// set COM port
		this.commPortName = commPortName;

		// Parse configuration provided by config file
		Pattern pattern = Pattern.compile("^(\\d+),(\\d),(\\w),(\\d),(.+?),(.*?),(.+?),(.*)$");
		Matcher matcher = pattern.matcher(conf);

		// The whole line must match. Otherwise every field stays null, and the getters that parse
		// them throw.
		if (matcher.matches()) {
			bps=matcher.group(1);
			data=matcher.group(2);
			parity=matcher.group(3);
			stopBits=matcher.group(4);
			coraidPwd=matcher.group(5);
			shelfName=matcher.group(6);					
			nagiosHostname=matcher.group(7);
			nagiosServiceDesc=matcher.group(8);
		}

	}

	/**
	 * @return Bps from bps,data,parity,stop configuration 
	 */
	public int getBps() {
		return Integer.parseInt(bps);
	}

	/**
	 * @return Data size from bps,data,parity,stop configuration 
	 */
	public int getDataSize() {		
		// Only 5, 6 and 7 are kept as given; any other number becomes 8.
		return  (Integer.parseInt(data)==5) ? 5:
			(Integer.parseInt(data)==6) ? 6:
				(Integer.parseInt(data)==7) ? 7:
					8;		
	}

	/**
	 * @return Parity from bps,data,parity,stop configuration (1 odd, 2 even, 0 none)
	 */
	public int getParity() {
		// Only uppercase "O" and "E" are recognised; any other letter, "N" included, gives 0.
		return  (parity.equals("O")) ? 1: 
			(parity.equals("E")) ? 2:
				0;
	}

	/**
	 * @return Stop size from bps,data,parity,stop configuration 
	 */
	public int getStopBits() {		
		// Any value other than 1 gives 2.
		return  (Integer.parseInt(stopBits)==1) ? 1: 
			2;
	}

	/**
	 * @return Coraid password
	 */
	public String getCoraidPwd() {
		return coraidPwd;
	}

	/**
	 * @return Coraid shelf name
	 */
	public String getShelfName() {
		return shelfName;
	}	

	/**
	 * @return Com port name
	 */
	public String getPortName() {
		return commPortName;
	}

	/**
	 * @return Nagios service definition
	 */
	public String getNagiosServiceDesc() {
		return nagiosServiceDesc;
	}

	/**
	 * Print bps,data,parity,stop parameters and nagios service definitions.
	 */
	public String toString() {
		return "CoraidConf of "+commPortName+" = "
		+bps+"/"+data+"/"+parity+"/"+stopBits+"/********/"
		+shelfName+"/"+nagiosHostname+"/"+nagiosServiceDesc;
	}

	/**
	 * Add a coraid message to be analysed
	 * @param conf
	 */
	public void addCoraidConf(String conf) {
		coraidMsgStruct.addConf(conf);
	}

	public void addWhenEntry(String conf) {
		coraidMsgStruct.addWhenEntry(conf);
	}

	/**
	 * Print coraid messages stored inside of CoraidMsgStruct
	 */
	public void printConf() {
		coraidMsgStruct.print();
	}

	/**
	 * Start the Coraid message analysis
	 */
	public void analyseConf() {
		// The analysis itself runs on the first call to coraidMsgStruct.getNagiosCode or getNagiosMesg.
		setNagiosCode(coraidMsgStruct.getNagiosCode());
		addNagiosMessage(coraidMsgStruct.getNagiosMesg());
		
	}

	/**
	 * Add a Nagios message to nagiosMessage value
	 * @param nagiosMesg
	 */
	public void addNagiosMessage(String nagiosMesg) {
		nagiosMessage = nagiosMesg;
	}

	/**
	 * Clear the collected coraid messages and the analysis state.
	 */
	public void clearMessages(){
		// Only the collected messages are reset; nagiosCode and nagiosMessage keep the last result
		// until analyseConf runs again.
		coraidMsgStruct.clear();
	}
	
	/**
	 * @return Nagios message
	 */
	public String getNagiosMessage() {
		return nagiosMessage;
	}

	/**
	 * Set Nagios code
	 * @param code
	 */
	public void setNagiosCode(NagiosCodeEnum code) {
		nagiosCode = code;
	}

	/**
	 * @return Nagios code
	 */
	public String getNagiosCode() {
		// Values follow the Nagios plugin return codes: 0 OK, 1 WARNING, 2 CRITICAL, 3 UNKNOWN.
		switch (nagiosCode) {
		case OK:
			return "0";
		case WARNING:
			return "1";
		case CRITICAL:
			return "2";
		}
		// UNKNOWN
		return "3";
	}

	/**
	 * @return nagios hostname
	 */
	public String getNagiosHostname() {
		return nagiosHostname;
	}

	/**
	 * Set shelf name
	 * @param shelfName
	 */
	public void setShelfName(String shelfName) {
		if (this.shelfName.equals(""))
			this.shelfName=shelfName;
	}
}
