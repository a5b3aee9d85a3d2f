package com.drarorio.android.cosmo;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.drarorio.android.cosmo.tools.CosmoParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posts mode=getShops to base_url: type 0 all shops, 1 only those with the scissor service, 2 the
 * shop with the given datensatzid. A search word and the device's location narrow and sort the
 * list. The result is the parsed reply, or null when the server did not answer with JSON.
 */
public class MyAnnotationLoader extends
		AsyncTaskLoader<HashMap<String, ArrayList<HashMap<String, String>>>> {

	private final int type;
	private final String searchWord;
	private final Location location;
	private final String datensatzid;

	public MyAnnotationLoader(Context context, int type, String searchWord,
			Location location, String datensatzid) {
		super(context);
		this.type = type;
		this.searchWord = searchWord;
		this.location = location;
		this.datensatzid = datensatzid;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public HashMap<String, ArrayList<HashMap<String, String>>> loadInBackground() {
		StringBuilder url = new StringBuilder(getContext().getString(R.string.base_url))
				.append("?mode=getShops&type=").append(type);
		if (searchWord != null)
			url.append("&searchWord=").append(Uri.encode(searchWord));
		if (location != null)
			url.append("&lat=").append(location.getLatitude())
					.append("&lon=").append(location.getLongitude());
		if (datensatzid != null)
			url.append("&datensatzid=").append(Uri.encode(datensatzid));
		CosmoParser parser = new CosmoParser();
		try {
			return parser.getDataFromUrl(url.toString());
		} catch (CosmoParser.TypeException e) {
			e.printStackTrace();
			return null;
		}
	}
}
