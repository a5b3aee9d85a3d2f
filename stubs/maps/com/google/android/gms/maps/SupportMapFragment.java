package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps (a renderer and a service, not served here): a support Fragment that
 * shows a plain view and hands out its GoogleMap once that view exists.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xcc, 0xdd, 0xcc));
		map = new GoogleMap(getActivity());
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (map != null)
			map.setMyLocationEnabled(false);
	}

	/** Null until the fragment's view has been created. */
	public final GoogleMap getMap() {
		return map;
	}
}
