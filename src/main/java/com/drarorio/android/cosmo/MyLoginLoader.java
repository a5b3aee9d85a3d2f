package com.drarorio.android.cosmo;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drarorio.android.cosmo.tools.CosmoParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posts mode=login with the pass code to base_url. The result is the parsed reply, or null when
 * the server did not answer with JSON.
 */
public class MyLoginLoader extends
		AsyncTaskLoader<HashMap<String, ArrayList<HashMap<String, String>>>> {

	private final String passCode;

	public MyLoginLoader(Context context, String passCode) {
		super(context);
		this.passCode = passCode;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public HashMap<String, ArrayList<HashMap<String, String>>> loadInBackground() {
		CosmoParser parser = new CosmoParser();
		try {
			return parser.getDataFromUrl(getContext().getString(R.string.base_url)
					+ "?mode=login&passCode=" + passCode);
		} catch (CosmoParser.TypeException e) {
			e.printStackTrace();
			return null;
		}
	}
}
