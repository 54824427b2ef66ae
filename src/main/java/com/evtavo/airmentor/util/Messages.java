/*
 * String constants naming messages passed between parts of the app, for device requests and
 * updates, device preferences, the service, server sync, proxy and service checks, and autoplay.
 * Every value is distinct, but several are prefixes of others, so receivers must compare whole
 * strings rather than test prefixes.
 */
package com.evtavo.airmentor.util;

public class Messages {

	/**
	 * Values start with com.evtavo.planair, not this package name, so match on the constants
	 * rather than a built string.
	 */
	public static final String REQ_DEVICE_HISTORY_DONE = "com.evtavo.planair.device.regaqxhistory.complete";
	
	/**
	 * This value is REQ_AQX_CO2_CALIVRATION's value plus ".done", so a prefix test on the request
	 * would match both.
	 */
	public static final String REQ_AQX_CO2_CALIVRATION_DONE = "com.evtavo.planair.device.reqco2calibration.done";
	
	public static final String REQ_AQX_CO2_CALIVRATION = "com.evtavo.planair.device.reqco2calibration";
	
	public static final String LOCATION_AQX_UPDATE = "com.evtavo.planair.location.aqxupdate";
	
	/**
	 * The value segment reads "regaqxupdate", as in REQ_DEVICE_HISTORY_DONE, and differs from
	 * DEVICE_AQX_UPDATE's "aqxupdate".
	 */
	public static final String REQ_AQX_UPDATE = "com.evtavo.planair.device.regaqxupdate";
	
	public static final String PROGRESS_FIREWARE_UPGRADE = "com.evtavo.planair.device.progressfirewareupgrade";
	public static final String REQ_FIREWARE_UPGRADE_ABORD = "com.evtavo.planair.device.reqfirewareupgrade.abord";
	public static final String REQ_FIREWARE_UPGRADE_STATUS = "com.evtavo.planair.device.reqfirewareupgrade.status";
	/**
	 * This value is a prefix of both the ABORD and STATUS values above.
	 */
	public static final String REQ_FIREWARE_UPGRADE = "com.evtavo.planair.device.reqfirewareupgrade";
	
	public static final String DEVICE_AQX_UPDATE = "com.evtavo.planair.device.aqxupdate";
	public static final String DEVICE_AQX_NOTIFICATION = "com.evtavo.planair.device.aqxnotification";
	public static final String DEVICE_CONNECTION = "com.evtavo.planair.device.connection";
	public static final String DEVICE_BINDDING_CHANGED = "com.evtavo.planair.device.binddingchanged";
	public static final String DEVICE_MODEL_CHANGED = "com.evtavo.planair.device.modelchanged";
	public static final String DEVICE_VERSION_CHANGED = "com.evtavo.planair.device.versionchanged";
	/**
	 * The value ends in "rename", not "nameupdate".
	 */
	public static final String DEVICE_NAME_UPDATE = "com.evtavo.planair.device.rename";	
	
	public static final String HOME_FOCUS_CHANGED = "com.evtavo.planair.homefocuas.changed";	
	
	// lightsensor , notificaton, power
	public static final String PREFERENCE_LIGHT = "com.evtavo.planair.device.reference.light";
	public static final String PREFERENCE_POWER = "com.evtavo.planair.device.reference.power";
	public static final String PREFERENCE_SOUND_NOTIFICATION = "com.evtavo.planair.device.reference.soundnotification";
	/**
	 * The only value with uppercase letters; string equality is case-sensitive, so "sleepmode"
	 * would not match.
	 */
	public static final String PREFERENCE_SLEEP_MODE = "com.evtavo.planair.device.reference.sleepMode";

	public static final String REQ_AQX_DETECT = "com.evtavo.planair.device.reqaqxdetect";

	/**
	 * The value ends in "terminate" even though the name is shorter.
	 */
	public static final String SERVICE_TERMINAT = "com.evtavo.planair.service.terminate";
	public static final String SERVICE_GET_HISTORY = "com.evtavo.planair.service.gethistory";
	
	public static final String SYNC_MESSAGES_FROM_SERVER = "com.evtavo.planair.server.syncmessages";
	public static final String SYNC_KNOWLEDGE_FROM_SERVER = "com.evtavo.planair.server.syncknowledge";
	public static final String SYNC_NO_NETWORK_AVAILABLE = "com.evtavo.planair.server.networkunavailable";
	
	public static final String CHT_PROXY_CONFIGURATION_CHANGE = "com.evtavo.planair.cht.proxy.change";
	/**
	 * This value is a prefix of CHECK_SERVICES_ACK's, whose last segment is "aqk".
	 */
	public static final String CHECK_SERVICES = "com.evtavo.planair.server.check";
	public static final String CHECK_SERVICES_ACK = "com.evtavo.planair.server.check.aqk";
	
	/**
	 * This value is a prefix of AUTO_PLAY_CHANGE_MODE's and of both LANDSCAPE values.
	 */
	public static final String AUTO_PLAY_NEXT = "com.evtavo.planair.autoplay";
	/**
	 * This value is a prefix of AUTO_PLAY_PIC_DEMO_RESUME's.
	 */
	public static final String AUTO_PLAY_PIC_DEMO = "com.evtavo.planair.picDemo";
	public static final String AUTO_PLAY_PIC_DEMO_RESUME = "com.evtavo.planair.picDemo.resume";
	public static final String AUTO_PLAY_CHANGE_MODE = "com.evtavo.planair.autoplay.changemode";
	
	public static final String LANDSCAPE_STOP_AUTO_PLAY = "com.evtavo.planair.autoplay.stopautoplay";
  public static final String LANDSCAPE_RESUME_AUTO_PLAY = "com.evtavo.planair.autoplay.resumeautoplay";
}
