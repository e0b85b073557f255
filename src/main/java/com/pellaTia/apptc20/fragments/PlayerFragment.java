/*
 * Plays the video at the indirizzo argument in a VideoView with media controls, starting as soon
 * as the view is created.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/** Riproduce il video all'indirizzo dell'argomento indirizzo. */
public class PlayerFragment extends Fragment {

	private VideoView video;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		video = new VideoView(getActivity());
		MediaController controlli = new MediaController(getActivity());
		controlli.setAnchorView(video);
		video.setMediaController(controlli);
		video.setVideoURI(Uri.parse(getArguments().getString("indirizzo")));
		video.start();
		return video;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paused when the fragment leaves the foreground; playback does not restart by itself on
		// resume.
		video.pause();
	}
}
