/*
 * Holds one analytics event as a row of the ANALYTICS table. It has no key columns: nChiavi is 0,
 * so getChiavi returns an empty array.
 */
package com.pellaTia.apptc20.beans;

/** Un evento registrato da TecnoConferenceActivity.logEvent. */
public class AnalyticsBean extends BaseBean {

	public AnalyticsBean() {
		super("ANALYTICS", 0, "EVENT_LABEL", "EVENT_CATEGORY", "EVENT_ACTION", "EVENT_VALUE", "D_EVENTO");
	}

	/**
	 * value is stored as decimal text, so 5 becomes "5". D_EVENTO gets the current local time as
	 * day/month/year hours:minutes:seconds.
	 */
	public AnalyticsBean(String label, String category, String action, int value) {
		this();
		set_EVENT_LABEL(label);
		set_EVENT_CATEGORY(category);
		set_EVENT_ACTION(action);
		set_EVENT_VALUE(Integer.toString(value));
		set_D_EVENTO(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date()));
	}

	public String get_EVENT_LABEL() { return getValore("EVENT_LABEL"); }
	public void set_EVENT_LABEL(String v) { setValore("EVENT_LABEL", v); }
	public String get_EVENT_CATEGORY() { return getValore("EVENT_CATEGORY"); }
	public void set_EVENT_CATEGORY(String v) { setValore("EVENT_CATEGORY", v); }
	public String get_EVENT_ACTION() { return getValore("EVENT_ACTION"); }
	public void set_EVENT_ACTION(String v) { setValore("EVENT_ACTION", v); }
	public String get_EVENT_VALUE() { return getValore("EVENT_VALUE"); }
	public void set_EVENT_VALUE(String v) { setValore("EVENT_VALUE", v); }
	/**
	 * D_EVENTO has a setter only, so reading it back goes through getValore.
	 */
	public void set_D_EVENTO(String v) { setValore("D_EVENTO", v); }
}
