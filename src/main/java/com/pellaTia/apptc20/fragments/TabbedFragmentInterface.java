/*
 * Contract for fragments whose tab strip can be shown or hidden.
 */
package com.pellaTia.apptc20.fragments;

public interface TabbedFragmentInterface {
	void showTabs();

	void hideTabs();
}
