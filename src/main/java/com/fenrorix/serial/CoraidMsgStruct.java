/*
 * Collects Coraid component messages, which MesgFactory.getCoraidImpl turns into elements stored
 * by component index, together with "when" timing entries for the same indexes, and turns them
 * into a Nagios code and an HTML message. Callers first feed lines through addConf and
 * addWhenEntry, then read getNagiosCode or getNagiosMesg; the first of these runs analyseConf,
 * which sorts the components into the status lists and builds the message fragments from them.
 * clear resets the map, the lists, the code and the analysed flag so the next round of messages
 * starts empty.
 */
package com.fenrorix.serial;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.fenrorix.serial.CoraidConf.NagiosCodeEnum;

public class CoraidMsgStruct {

	private Logger log = Logger.getLogger("CoraidMsgStruct");
	
	// array to hold collected coraid messages
	private Map<String,CoraidElementIntf> coraidComponents = new LinkedHashMap<String,CoraidElementIntf>();
	/**
	 * Maps a component index to a text such as "(timeleft: 0:05)", which is appended to that
	 * lblade in the degraded warning.
	 */
	private Map<String,String> whenComponents = new LinkedHashMap<String,String>();

	/**
	 * Keeps analyseConf to one run per round; without it, every getter call would add components
	 * to the lists again and repeat each message fragment.
	 */
	boolean analysed=false;
	
	// Nagios status
	private NagiosCodeEnum nagiosCode = NagiosCodeEnum.OK;
	
	// Nagios message
	private ArrayList<String> nagiosCriticalMesg = new ArrayList<String>();
	/**
	 * Fragments are joined with no separator, the critical ones before the warning ones, in
	 * getNagiosMesg.
	 */
	private ArrayList<String> nagiosWarningMesg = new ArrayList<String>();

	// Disk
	private ArrayList<DiskElement> diskFailed = new ArrayList<DiskElement>();
	// Lblade
	private ArrayList<LbladePart> lbladeFailed = new ArrayList<LbladePart>();
	/**
	 * During message building this list also receives the initing parts, so they appear under
	 * "Lblade degraded".
	 */
	private ArrayList<LbladePart> lbladeDegraded = new ArrayList<LbladePart>();
	private ArrayList<LbladePart> lbladeIniting = new ArrayList<LbladePart>();
	private ArrayList<LbladePart> lbladeNeedInitFailed = new ArrayList<LbladePart>();
	private ArrayList<LbladePart> lbladeNeedInitRecFailed = new ArrayList<LbladePart>();
	private ArrayList<LbladeElement> lbladeOffline = new ArrayList<LbladeElement>();

	public CoraidMsgStruct() {
	}

	/**
	 * Get a Coraid message and store it in an internal map
	 * @param conf
	 */
	public void addConf(String conf) {
		// A null result means the line gave no element, and it is ignored.
		CoraidElementIntf cel = MesgFactory.getCoraidImpl(conf);
		if (cel != null) {
			// A later message with the same index replaces the stored element but keeps its first
			// position in iteration order.
			coraidComponents.put(cel.getComponentIndex(), cel);
		}
	}
	
	public void clear() {
		coraidComponents.clear();
		// Clearing the flag forces the next getter call to analyse the new messages.
		analysed=false;
		diskFailed.clear();
		lbladeDegraded.clear();
		lbladeFailed.clear();
		lbladeIniting.clear();
		lbladeNeedInitFailed.clear();
		lbladeNeedInitRecFailed.clear();
		lbladeOffline.clear();
		nagiosCriticalMesg.clear();
		nagiosWarningMesg.clear();
		nagiosCode = NagiosCodeEnum.OK;
		whenComponents.clear();
	}

	/**
	 * Print each individual Coraid messages
	 */
	public void print() {
		Set keys = coraidComponents.entrySet();
		
		Map.Entry entry;
		for (Iterator it = keys.iterator();it.hasNext();) {
	        entry = (Map.Entry) it.next();
	        log.debug("Key "+entry.getKey()+" = "+entry.getValue());
	    }
	}

	public void addWhenEntry(String when) {
		Pattern p = Pattern.compile("^(.+)\\s+.+\\s+.+\\s+(\\d+):(\\d+):.+$");
		// Null or empty input is ignored; a one-character input becomes empty after trimming and
		// does not match.
		if (when == null || when.equals(""))
			return;
		// drop the trailing character before matching
		when = when.substring(0, when.length()-1);
		// Example: "1.0 x y 0:05:10" gives group 1 "1.0", group 2 "0" and group 3 "05", stored as
		// "1.0" -> "(timeleft: 0:05)"; because group 1 is greedy, extra leading fields stay in the
		// index.
		Matcher m = p.matcher(when);

		if (m.matches()) {
			// A later entry for the same index overwrites the earlier time.
			whenComponents.put(m.group(1), "(timeleft: "+m.group(2)+":"+m.group(3)+")");			
			log.debug("when : "+m.group(1)+"/"+m.group(2));
		}
	}
	
	
	/**
	 * Sort the collected components by status and build the Nagios code and messages :
	 *   <li> Disks with status failed are critical </li>
	 *   <li> Lblades failed, stop needrecover, needinit failed, needinit needrecover failed are critical </li>
	 *   <li> Lblades degraded, needrecover recovering degraded, offline are warnings </li>
	 *   <li> Lblades initing are listed with the degraded ones </li>
	 *   <li> No component at all is a warning </li>
	 */
	private void analyseConf() {
		log.debug("coraidComponent size : "+coraidComponents.size());
		for (Map.Entry e : coraidComponents.entrySet()) {
			if (e.getValue() instanceof DiskElementIntf) {
				DiskElement diskElement = (DiskElement)e.getValue();
				if (diskElement.getStatus().equals("failed")) {
					diskFailed.add(diskElement);
					log.fatal("Disk failed : "+diskElement.getDiskNumber());
				}								
			}
			if (e.getValue() instanceof LbladePart) {
				LbladePart lbladePart = (LbladePart)e.getValue();
				if (lbladePart.getStatus().equals("failed") || lbladePart.getStatus().startsWith("stop needrecover")) {
					lbladeFailed.add(lbladePart);
					log.fatal("Lblade failed : "+lbladePart.getComponentIndex());
				}
				if (lbladePart.getStatus().startsWith("needrecover recovering degraded") || lbladePart.getStatus().equals("degraded")) {
					lbladeDegraded.add(lbladePart);
					log.warn("Lblade degraded : "+lbladePart.getComponentIndex());
				}
				if (lbladePart.getStatus().startsWith("initing")) {
					lbladeIniting.add(lbladePart);
					log.info("Lblade initing : "+lbladePart.getComponentIndex());
				}
				if (lbladePart.getStatus().equals("needinit failed")) {
					lbladeNeedInitFailed.add(lbladePart);
					log.fatal("Lblade needinit failed : "+lbladePart.getComponentIndex());
				}
				if (lbladePart.getStatus().equals("needinit needrecover failed")) {
					lbladeNeedInitRecFailed.add(lbladePart);
					log.fatal("Lblade needinit needrecover failed : "+lbladePart.getComponentIndex());
				}
			}								
			if (e.getValue() instanceof LbladeElement) {
				LbladeElement lblade = (LbladeElement)e.getValue();
				if (lblade.getStatus().equals("offline"))
					lbladeOffline.add(lblade);
			}								
		}
		
		// Any failed disk or failed or needinit-failed lblade makes the result CRITICAL.
		if (diskFailed.size() != 0	|| lbladeFailed.size() != 0 
				|| lbladeNeedInitFailed.size() != 0 || lbladeNeedInitRecFailed.size() != 0) {
			setNagiosCode(NagiosCodeEnum.CRITICAL);
			log.fatal("Coraid status : CRITICAL");
		}
		
		// Offline or degraded lblades only lower the result to WARNING when it is not already
		// CRITICAL.
		if ((lbladeOffline.size() != 0 || lbladeDegraded.size() != 0) && nagiosCode != NagiosCodeEnum.CRITICAL) {
			setNagiosCode(NagiosCodeEnum.WARNING);
			log.warn("Coraid status : WARNING");
		}

		// With no critical or warning case, the code stays OK, as it was set by the field
		// initialiser or by clear.
		if (nagiosCode != NagiosCodeEnum.CRITICAL && nagiosCode != NagiosCodeEnum.WARNING) {
			setNagiosCode(NagiosCodeEnum.OK);
			log.info("Coraid status : OK");
		}
		
		// Disk failures come first in the critical message
		if (diskFailed.size()!=0) {
			addCriticalMessage("<span style='background-color:#ff7171'>Disk Failed :</span> ");
			for (DiskElement diskElement:diskFailed) {
				addCriticalMessage("<b>"+diskElement.getDiskNumber()+"</b>");
				addCriticalMessage(", ");
			}
			// Removes the last ", " separator; failed disks 1.2 and 1.5 give "Disk Failed :
			// <b>1.2</b>, <b>1.5</b></br>".
			nagiosCriticalMesg.remove(nagiosCriticalMesg.size()-1);
			addCriticalMessage("</br>");
		}

		// Construct Lblade critic message
		lbladeFailed.addAll(lbladeNeedInitFailed);
		// The needinit failures are merged into the failed list only after the code is set, so
		// they are listed on the single "Lblade Failed" line.
		lbladeFailed.addAll(lbladeNeedInitRecFailed);
		if (lbladeFailed.size()!=0) {
			addCriticalMessage("<span style='background-color:#ff7171'>Lblade Failed :</span> ");
			for (LbladePart lbladePart:lbladeFailed) {
				addCriticalMessage("<b>"+lbladePart.getComponentIndex()+"</b>");
				addCriticalMessage(", ");
			}
			nagiosCriticalMesg.remove(nagiosCriticalMesg.size()-1);
			addCriticalMessage("</br>");
		}

		// Construct Lblade other messages
		lbladeDegraded.addAll(lbladeIniting);
		// Initing parts are merged after the code is chosen, so an initing lblade alone does not
		// raise a WARNING; it is only listed.
		log.debug("degraded lblades : "+lbladeDegraded.size());
		if (lbladeDegraded.size() != 0) {
			addWarningMessage("<span style='background-color:#feffc1'>Lblade degraded :</span> ");
			for (LbladePart lbladePart:lbladeDegraded) {
				// A time left is added only when a when entry exists for this index and does not
				// end in "0:00)", so "(timeleft: 0:00)" is left out.
				addWarningMessage("<b>"+lbladePart.getComponentIndex());				
				if (whenComponents.containsKey(lbladePart.getComponentIndex()) 
						&& !whenComponents.get(lbladePart.getComponentIndex()).endsWith("0:00)"))
					addWarningMessage(" "+whenComponents.get(lbladePart.getComponentIndex()));	
				addWarningMessage(", ");
			}
			// Drops the last ", " before the closing tags are added.
			nagiosWarningMesg.remove(nagiosWarningMesg.size()-1);
			addWarningMessage("</b></br>");
		}

		if (lbladeOffline.size()!= 0) {			
			for (LbladeElement lblade : lbladeOffline)
				addWarningMessage("<span style='background-color:#feffc1'>Lblade offline :</span> <b>"+lblade.getComponentIndex()+"</b></br>");
		}

		// An empty map sets WARNING after the other steps, so an empty round never reports OK.
		if (coraidComponents.size() == 0 ) {
			setNagiosCode(NagiosCodeEnum.WARNING);
			addWarningMessage("<div>No online Lblade</div>");
		}		
		
		analysed=true;
	}

	/**
	 * Set Nagios code defined by analysis step.
	 * @param nagiosCode
	 */
	private void setNagiosCode(NagiosCodeEnum nagiosCode) {
		this.nagiosCode=nagiosCode;
	}

	/**
	 * Add critic Nagios message
	 * @param message
	 */
	public void addCriticalMessage(String message) {
		nagiosCriticalMesg.add(message);
	}

	/**
	 * Add warning Nagios message
	 * @param message
	 */
	public void addWarningMessage(String message) {
		nagiosWarningMesg.add(message);
	}

	/**
	 * Get Nagios code defined by analysis step
	 * @return
	 */
	protected CoraidConf.NagiosCodeEnum getNagiosCode() {
		// The first call runs the analysis; later calls return the stored code until clear.
		if (!analysed)
			analyseConf();
		return nagiosCode;
	}

	/**
	 * Get Nagios message
	 */
	protected String getNagiosMesg() {
		if (!analysed)
			analyseConf();
		log.debug("size of criticalMesg :"+nagiosCriticalMesg.size());
		log.debug("size of warningMesg :"+nagiosWarningMesg.size());
		
		StringBuffer nagiosMesg = new StringBuffer();
		if (nagiosCriticalMesg.size()!=0) {			
			for (String msg : nagiosCriticalMesg)
				nagiosMesg.append(msg);
		}
		if (nagiosWarningMesg.size()!=0) {
			for (String msg : nagiosWarningMesg)
				nagiosMesg.append(msg);
		}

		// "OK" is appended only when the code is OK, and the lists are then empty because every
		// listed case sets CRITICAL or WARNING.
		if (nagiosCode == NagiosCodeEnum.OK)
			nagiosMesg.append("OK");
		
		// Removes one "</br>" at the very end, so the last line break does not appear in the
		// Nagios output.
		String returnMsg = nagiosMesg.toString().replaceAll("</br>$", "");
		log.debug("Nagios message size : "+returnMsg.length());

		return returnMsg;
	}

}
