/*
 * Activity contract for sponsor visibility, read and written, and drawer visibility.
 */
package com.pellaTia.apptc20.interfaces;

public interface BannerActivity {
	void setSponsorVisibility(int visibility);

	int getSponsorVisibility();

	void setDrawerVisibility(int visibility);
}
