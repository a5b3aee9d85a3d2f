/*
 * Shows shop locations on a map and in a toggleable list, and opens a detail panel for one shop.
 * onCreateView wires the toolbar buttons and puts an inner map fragment into the layout. That
 * inner fragment sets mMap and restarts loader 0 on the first location fix and after each move of
 * more than 1000 m. Loader 0 returns the list of shops; onLoadFinished turns it into markers, list
 * rows and markerList. Clicking a row or an info window restarts loader 1 with type 2 and the
 * shop's datensatzid, and its result fills the detail panel.
 */
package com.drarorio.android.cosmo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentStandorteOld extends SupportMapFragment implements LoaderManager.LoaderCallbacks<HashMap<String, ArrayList<HashMap<String, String>>>> {

    /**
     * Set in setTitleNonScroll, so it is available before any loader starts; onCreateLoader passes
     * it to MyAnnotationLoader.
     */
    private MainActivity mActivity;
    /**
     * Written by the inner MapFragment, not by this class, so it stays null until that fragment's
     * onActivityCreated has run and getMap returned a map.
     */
    private GoogleMap mMap;
    private SupportMapFragment fragment;
    private ScrollView scroll;
    private ImageView listButton, scissorButton, showSearchButton, doSearchButton;
    /**
     * Kept for LocationListAdapter.getView, which inflates its rows with it.
     */
    private LayoutInflater mInflater;
    /**
     * Rebuilt on each loader 0 result, one single-entry map per shop that pairs its marker with
     * its Place; the key is null when no map was available.
     */
    private ArrayList<HashMap<Marker, Place>> markerList;
    /**
     * The location used for the last shop query, null until the first fix; onCreateLoader passes
     * it along, possibly null.
     */
    private Location actLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// The result of the superclass call is dropped; the fragment's view is the inflated layout,
	// and the real map lives in the inner MapFragment added by setupMap.
	super.onCreateView(inflater, container, savedInstanceState);
	View v = inflater.inflate(R.layout.fragment_standorte, container, false);

	mInflater = inflater;
	scroll = (ScrollView) v.findViewById(R.id.fragment_standorte_title_scroll);

	listButton = (ImageView) v.findViewById(R.id.fragment_standorte_listIcon);
	scissorButton = (ImageView) v.findViewById(R.id.fragment_standorte_scissorIcon);
	showSearchButton = (ImageView) v.findViewById(R.id.fragment_standorte_searchIcon);
	doSearchButton = (ImageView) v.findViewById(R.id.fragment_standorte_search_button);

	// The buttons must be found before these calls, since each listener setter dereferences its
	// button field.
	setDoSearchClick();
	setShowSearchClick();
	setListClick();
	setScissorClick();
	setTitleNonScroll();
	setupMap();

	return v;
    }

    /*** Clicklisteners ***/
    private void setDoSearchClick() {

	final FragmentStandorteOld old = this;

	doSearchButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		TextView searchView = (TextView) getView().findViewById(R.id.fragment_standorte_search_edit);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		// initLoader reuses an existing loader with the same id and ignores the new arguments, so
		// destroying id 0 first makes onCreateLoader run again with this bundle.
		getLoaderManager().destroyLoader(0);
		Bundle bundle = new Bundle();
		bundle.putInt("type", isScissorActive());
		bundle.putString("searchWord", searchView.getEditableText().toString());
		getLoaderManager().initLoader(0, bundle, old);

		// The search button is in its active state while the search field is visible, so this
		// simulated click toggles it back and hides the panel.
		showSearchButton.performClick();
	    }
	});
    }

    private void setShowSearchClick() {

	showSearchButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		ImageView image = (ImageView) v;
		// A null tag counts as inactive, so the first click always shows the search panel.
		if (image.getTag() == null || image.getTag().equals("inactive")) {
		    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_lupe_w));
		    image.setTag("active");
		    getView().findViewById(R.id.fragment_standorte_search).setVisibility(View.VISIBLE);
		} else {
		    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_lupe));
		    image.setTag("inactive");
		    getView().findViewById(R.id.fragment_standorte_search).setVisibility(View.GONE);
		}
	    }
	});
    }

    private void setListClick() {

	listButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		ImageView image = (ImageView) v;
		// Same two-state toggle as the search button, but it shows or hides the list view that
		// onLoadFinished fills.
		if (image.getTag() == null || image.getTag().equals("inactive")) {
		    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_address_w));
		    image.setTag("active");
		    getView().findViewById(R.id.fragment_standorte_list_parent).setVisibility(View.VISIBLE);
		} else {
		    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_address));
		    image.setTag("inactive");
		    getView().findViewById(R.id.fragment_standorte_list_parent).setVisibility(View.GONE);
		}
	    }
	});
    }

    private void setScissorClick() {

	final FragmentStandorteOld old = this;

	scissorButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		ImageView image = (ImageView) v;
		// The state is read before the tag changes, so an inactive button turns active, and
		// isScissorActive below then returns the new state.
		if (isScissorActive() == 0) {
		    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_schere_w));
		    image.setTag("active");
		} else {
		    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_schere));
		    image.setTag("inactive");
		}

		// Restarts loader 0 with the new type (0 or 1), which replaces the markers and list when
		// the result arrives; the search word is not passed again here.
		getLoaderManager().destroyLoader(0);
		Bundle bundle = new Bundle();
		bundle.putInt("type", isScissorActive());
		getLoaderManager().initLoader(0, bundle, old);
	    }
	});
    }

    private int isScissorActive() {
	// A missing button or a null tag counts as 0, so this is safe to call before onCreateView has
	// run.
	if (scissorButton == null || scissorButton.getTag() == null || scissorButton.getTag().equals("inactive")) {
	    return 0;
	} else {
	    return 1;
	}
    }

    private int isListActive() {
	if (listButton == null || listButton.getTag() == null || listButton.getTag().equals("inactive")) {
	    return 0;
	} else {
	    return 1;
	}
    }

    private void setTitleNonScroll() {
	mActivity = (MainActivity) getActivity();
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		// The listener returns true for every event, so the ScrollView never receives touches and
		// cannot scroll; only a press, not a move or release, triggers expandView.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    mActivity.expandView(mActivity.containerViews[1]);
		}
		return true;
	    }
	};

	scroll.setOnTouchListener(onTouchListener);
    }

    private void setupMap() {
	try {
	    // If Play Services is unavailable, the exception is only printed and setup continues with
	    // the fragment transaction.
	    MapsInitializer.initialize(this.getActivity().getApplicationContext());
	} catch (GooglePlayServicesNotAvailableException e) {
	    e.printStackTrace();
	}

	fragment = new MapFragment();
	// The target link is how MapFragment finds this fragment again and writes mMap into it.
	fragment.setTargetFragment(this, 0);

	getFragmentManager().beginTransaction().replace(R.id.fragment_standorte_map_parent, fragment).commit();
    }

    /**
     * The inner map fragment. It is a static class, so that the fragment manager can re-create it
     * after a rotation or a restart of the process; it reaches this fragment as its target.
     */
    public static class MapFragment extends SupportMapFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    final FragmentStandorteOld old = (FragmentStandorteOld) getTargetFragment();
	    GoogleMap mMap = old.mMap = getMap();

	    if (mMap != null) {

		// Starting view shown before any location fix arrives.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.5, 10.5), 6));

		// Compass, zoom controls, gestures and my-location settings
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.setMyLocationEnabled(true);

		// Reload locations on first fix and after moving more than 1000 m
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

		    @Override
		    public void onMyLocationChange(Location location) {

			if (old.actLocation == null) {
			    old.actLocation = location;

			    // Same destroy-then-init sequence as the buttons, so the loader picks up the new
			    // actLocation and current type. The LoaderManager here belongs to the inner
			    // fragment, but callbacks go to the outer fragment.
			    getLoaderManager().destroyLoader(0);
			    Bundle bundle = new Bundle();
			    bundle.putInt("type", old.isScissorActive());
			    getLoaderManager().initLoader(0, bundle, old);

			} else {
			    // The distance is measured from the last location that triggered a reload, not
			    // from the previous fix, so many small moves still add up to a reload.
			    float distance = old.actLocation.distanceTo(location);
			    if (distance > 1000) {

				old.actLocation = location;

				getLoaderManager().destroyLoader(0);
				Bundle bundle = new Bundle();
				bundle.putInt("type", old.isScissorActive());
				getLoaderManager().initLoader(0, bundle, old);
			    }
			}

		    }
		});
	    }
	}
    }

    /*** Loadermanager ***/
    @Override
    public Loader<HashMap<String, ArrayList<HashMap<String, String>>>> onCreateLoader(int id, Bundle bundle) {
	// Buttons and the map listener set only "type", so searchWord and datensatzid arrive as null
	// unless a search or a detail request put them in.
	return new MyAnnotationLoader(mActivity, bundle.getInt("type"), bundle.getString("searchWord"), actLocation, bundle.getString("datensatzid"));
    }

    @Override
    @SuppressLint("NewApi")
    public void onLoadFinished(Loader<HashMap<String, ArrayList<HashMap<String, String>>>> loader, HashMap<String, ArrayList<HashMap<String, String>>> result) {
	// Loader 0 carries the shop list and loader 1 a single shop's detail; both read the "shops"
	// key of the result.
	if (loader.getId() == 0 && result != null) {
	    if (mMap != null) mMap.clear();

	    LocationListAdapter locationAdapter = new LocationListAdapter();

	    markerList = new ArrayList<>();
	    LatLngBounds.Builder builder = new LatLngBounds.Builder();
	    // Each shop map needs "lat", "lon" and "service"; parseDouble or equals would throw if one
	    // is missing.
	    for (HashMap<String, String> shop : result.get("shops")) {
		MarkerOptions shopMarker = new MarkerOptions();

		LatLng location = new LatLng(Double.parseDouble(shop.get("lat")), Double.parseDouble(shop.get("lon")));
		shopMarker.title(shop.get("name"));
		shopMarker.position(location);
		shopMarker.snippet(shop.get("headline"));
		shopMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_marker));

		// Shops with service "1" get the scissor marker icon instead of the default icon set just
		// above.
		if (shop.get("service").equals("1")) {
		    shopMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_marker_schere));
		}

		builder.include(location);
		// The Place is still listed when there is no map, so the list works without markers.
		Marker mapMarker = mMap != null ? mMap.addMarker(shopMarker) : null;

		HashMap<Marker, Place> listEntry = new HashMap<>();

		Place place = new Place();
		place.headline = shop.get("headline");
		place.zip = shop.get("zip");
		place.distance = shop.get("distance");
		place.lon = shop.get("lon");
		place.datensatzid = shop.get("datensatzid");
		place.no = shop.get("no");
		place.street = shop.get("street");
		place.name = shop.get("name");
		place.service = shop.get("service");
		place.z_location_partner_id = shop.get("z_location_partner_id");
		place.lat = shop.get("lat");
		place.city = shop.get("city");
		locationAdapter.standorte.add(place);

		listEntry.put(mapMarker, place);
		markerList.add(listEntry);
	    }

	    // The bounds builder throws when no shop was included, so an empty result leaves the
	    // camera unmoved; 25 is the padding in pixels around the bounds.
	    try {
		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 25));
	    } catch (Exception e) {
	    }

	    ListView list = (ListView) getView().findViewById(R.id.fragment_standorte_list_parent);
	    list.setAdapter(locationAdapter);

	    final FragmentStandorteOld old = this;
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // The tag is the ViewHolder set in LocationListAdapter.getView, whose datensatzid
		    // matches the clicked row.
		    ViewHolder holder = (ViewHolder) view.getTag();

		    getLoaderManager().destroyLoader(1);
		    Bundle bundle = new Bundle();
		    bundle.putInt("type", 2);
		    bundle.putString("datensatzid", holder.datensatzid);
		    getLoaderManager().initLoader(1, bundle, old);
		}
	    });

	    if (mMap != null) mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
		    // Every entry holds one marker, so this linear scan finds the Place behind the clicked
		    // marker. A null key from a map-less load never matches.
		    for (HashMap<Marker, Place> entry : markerList) {
			if (entry.containsKey(marker)) {
			    getLoaderManager().destroyLoader(1);
			    Bundle bundle = new Bundle();
			    bundle.putInt("type", 2);
			    bundle.putString("datensatzid", entry.get(marker).datensatzid);

			    getLoaderManager().initLoader(1, bundle, old);
			}
		    }
		}
	    });
	}

	if (loader.getId() == 1 && result != null) {

	    // Only the first shop of the detail result is shown, so this expects at least one entry
	    // under "shops".
	    View detailContainer = getView().findViewById(R.id.fragment_standorte_detail_parent);
	    detailContainer.setVisibility(View.VISIBLE);

	    TextView title = (TextView) detailContainer.findViewById(R.id.fragment_standorte_detail_title);
	    TextView subline = (TextView) detailContainer.findViewById(R.id.fragment_standorte_detail_subline);
	    TextView address = (TextView) detailContainer.findViewById(R.id.fragment_standorte_detail_address);
	    TextView phone = (TextView) detailContainer.findViewById(R.id.fragment_standorte_detail_phone);
	    WebView description = (WebView) detailContainer.findViewById(R.id.fragment_standorte_detail_description);

	    ImageView backArrow = (ImageView) detailContainer.findViewById(R.id.fragment_standorte_detail_backArrow);
	    ImageView navigateTo = (ImageView) detailContainer.findViewById(R.id.fragment_standorte_detail_navigateTo);
	    ImageView showMarker = (ImageView) detailContainer.findViewById(R.id.fragment_standorte_detail_showMarker);
	    ImageView callShop = (ImageView) detailContainer.findViewById(R.id.fragment_standorte_detail_callShop);

	    HashMap<String, String> shop = result.get("shops").get(0);
	    title.setText(shop.get("name"));
	    subline.setText(shop.get("headline"));
	    address.setText(shop.get("street") + ", " + shop.get("zip") + " " + shop.get("city"));
	    phone.setText(shop.get("phone"));
	    // The description and dates strings are joined directly into one HTML body; a null value
	    // appears as the text "null".
	    description.loadDataWithBaseURL(null, "<html><head></head><body>" + shop.get("description") + shop.get("dates") + "</body></html>", "text/html", "UTF-8", null);
	    description.setBackgroundColor(Color.TRANSPARENT);
	    // Software layering is only available from Honeycomb on, so older devices skip it and keep
	    // the transparent background alone.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		description.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
	    
	    backArrow.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
		    detailContainer.setVisibility(View.GONE);
		}
	    });

	    showMarker.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Closing the list via performClick keeps its icon and tag in step with its
		    // visibility.
		    if (isListActive() == 1) {
			listButton.performClick();
		    }

		    detailContainer.setVisibility(View.GONE);
		    // Markers are matched by datensatzid, not by identity, because the detail result is a
		    // separate load from the one that made the markers; every match gets its info window
		    // and a camera zoom of 15.
		    for (int i = 0; i < markerList.size(); i++) {
			HashMap<Marker, Place> entry = markerList.get(i);
			for (Map.Entry<Marker, Place> markerEntry : entry.entrySet()) {
			    if (markerEntry.getKey() != null && result.get("shops").get(0).get("datensatzid").equals(markerEntry.getValue().datensatzid)) {
				markerEntry.getKey().showInfoWindow();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerEntry.getKey().getPosition(), 15));
			    }
			}
		    }
		}
	    });
	    
	    navigateTo.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
		    // For example, street "Main St 5" and city "Town" give "Main+St+5+Town", which is used
		    // as the navigation query.
		    String address = result.get("shops").get(0).get("street") + "+" + result.get("shops").get(0).get("city");
		    address = address.replace(" ", "+");
		    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + address));
		    startActivity(i);
		}
	    });
	    
	    callShop.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
		    String phoneNumber = result.get("shops").get(0).get("phone");
		    // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
		    // start the call.
		    Intent i = new Intent(Intent.ACTION_DIAL);
		    i.setData(Uri.parse("tel:" + phoneNumber));
		    startActivity(i);
		}
	    });
	}
    }

    @Override
    public void onLoaderReset(Loader<HashMap<String, ArrayList<HashMap<String, String>>>> arg0) {

    }

    /*** helper ***/
    private class Place {
	/**
	 * A flat copy of one shop map's strings; every field may be null when the key is missing.
	 */
	String headline, zip, distance, lon, datensatzid, no, street, name, service, z_location_partner_id, lat, city;
    }

    /**
     * Caches one row's views, plus the shop id read by the list's item click listener.
     */
    private class ViewHolder {
	ImageView icon;
	TextView title, street, place;
	String datensatzid;
    }

    private class LocationListAdapter extends BaseAdapter {
	ArrayList<Place> standorte;

	public LocationListAdapter() {
	    standorte = new ArrayList<>();
	}

	@Override
	public int getCount() {
	    return standorte.size();
	}

	@Override
	public Object getItem(int position) {
	    return standorte.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Rows are inflated only when no recycled view is given; recycled rows keep their
	    // ViewHolder in the tag, so lookups happen once per row view.
	    if (convertView == null) {
		ViewHolder holder = new ViewHolder();

		convertView = mInflater.inflate(R.layout.fragment_standorte_item, null);
		holder.icon = (ImageView) convertView.findViewById(R.id.fragment_standorte_item_icon);
		holder.title = (TextView) convertView.findViewById(R.id.fragment_standorte_item_title);
		holder.street = (TextView) convertView.findViewById(R.id.fragment_standorte_item_street);
		holder.place = (TextView) convertView.findViewById(R.id.fragment_standorte_item_place);

		convertView.setTag(holder);
	    }
	    ViewHolder holder = (ViewHolder) convertView.getTag();

	    holder.street.setText(standorte.get(position).street);

	    // With distance "2.4", zip "12345" and city "Town" the row reads "12345 Town (2.4 km)"; a
	    // null or empty distance drops the bracket.
	    if (standorte.get(position).distance != null && !standorte.get(position).distance.equals("")) {
		holder.place.setText(standorte.get(position).zip + " " + standorte.get(position).city + " (" + standorte.get(position).distance + " km)");
	    } else {
		holder.place.setText(standorte.get(position).zip + " " + standorte.get(position).city);
	    }

	    holder.title.setText(standorte.get(position).name);

	    // Only "0" gets the plain icon; any other value, including "1", gets the scissor icon, and
	    // a null service would throw here.
	    if (standorte.get(position).service.equals("0")) {
		holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_list_c));
	    } else {
		holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_list_schere));
	    }

	    // Updated on each bind, since a recycled row may have shown a different shop.
	    holder.datensatzid = standorte.get(position).datensatzid;

	    return convertView;
	}
    }
}
