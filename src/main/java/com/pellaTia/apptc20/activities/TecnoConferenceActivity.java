/*
 * Base activity that records analytics events both to the debug log and to a local database table.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

public class TecnoConferenceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Shortcut that logs the event with value 0.
	 */
	public void logEvent(String event_label,String event_category,String event_action){
		logEvent(event_label, event_category, event_action,0);
	}

	public void logEvent(String event_label,String event_category,String event_action,int eventValue){
		try{
			Log.d("LOG_EVENT", "label: "+event_label+"; category: "+event_category+"; action: "+event_action+"; value: "+String.valueOf(eventValue));
			AnalyticsBean in = new AnalyticsBean(event_label, event_category, event_action, eventValue);
			// Any failure, including one in the database insert, is printed and swallowed, so
			// logging never interrupts the calling screen.
			TCDBHelper.getInstance(this).insertInTable(in);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
