/*
 * Shows a map of shop locations with a side list, a search panel, a scissor filter toggle and a
 * my-location toggle, and opens a detail panel for one chosen shop. The outer fragment inflates
 * its own layout and puts a nested map fragment inside it; that inner fragment owns the map, the
 * loaders and all result handling, and holds a back-reference to the outer one. Each toggle button
 * keeps its on/off state in its view tag, where null or "inactive" means off and any other value
 * means on. Loader 0 fetches the shop list, and loader 1 fetches one shop's details with type 2.
 */
package com.drarorio.android.cosmo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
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


public class FragmentStandorte extends SupportMapFragment {
    private MainActivity mActivity;
    private ScrollView scroll;
    private ImageView scissorButton;
    private ImageView locationButton;
    private ImageView doSearchButton;
    /**
     * Public because the inner map fragment calls performClick on it to close the list before it
     * jumps to a marker.
     */
    public ImageView listButton;
    private ImageView showSearchButton;
    private TextView empty;
    private ListView list;
    /**
     * The nested map fragment created in setupMap; every button handler sends its loader requests
     * through it, so setupMap must run before any click can happen.
     */
    private MySupportMapFragment fragment;

    /**
     * Calls the superclass view creation but discards its result and returns the inflated
     * standorte layout, so the outer fragment's own map view never appears on screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_standorte, container, false);

        scroll = (ScrollView) v.findViewById(R.id.fragment_standorte_title_scroll);
        scissorButton = (ImageView) v.findViewById(R.id.fragment_standorte_scissorIcon);
        locationButton = (ImageView) v.findViewById(R.id.fragment_standorte_locationIcon);
        listButton = (ImageView) v.findViewById(R.id.fragment_standorte_listIcon);
        showSearchButton = (ImageView) v.findViewById(R.id.fragment_standorte_searchIcon);
        doSearchButton = (ImageView) v.findViewById(R.id.fragment_standorte_search_button);

        // Runs before the click handlers are attached because the search, scissor and location
        // handlers all dereference the fragment field that setupMap assigns.
        setupMap();

        setDoSearchClick();
        setShowSearchClick();
        setListClick();
        setScissorClick();
        setTitleNonScroll();
        setLocationClick();

        ///LIST
        list = (ListView) v.findViewById(R.id.fragment_standorte_list_parent);

        empty = (TextView) v.findViewById(R.id.fragment_standorte_list_empty);

        return v;
    }

    private void setDoSearchClick() {
        doSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search field is looked up at click time rather than cached, and the soft
                // keyboard is closed before the query is sent.
                TextView searchView = (TextView) getView().findViewById(R.id.fragment_standorte_search_edit);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // This destroys loader 0 on the outer fragment's loader manager; doLoader then
                // also destroys and recreates loader 0 on the inner fragment, which is the manager
                // that actually runs the query.
                getLoaderManager().destroyLoader(0);
                Bundle bundle = new Bundle();
                // Keeps the current scissor filter so that a search does not reset it; an empty
                // search field sends an empty searchWord string.
                bundle.putInt("type", isScissorActive());
                bundle.putString("searchWord", searchView.getEditableText().toString());
                fragment.doLoader(0, bundle);
                // Toggles the search panel, which closes it after a search made from the open
                // panel.
                showSearchButton.performClick();
            }
        });
    }

    private void setShowSearchClick() {
        showSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView image = ((ImageView) v);
                // A null tag counts as inactive, so the first click opens the panel and shows the
                // white lupe icon.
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
                ImageView image = ((ImageView) v);
                if (image.getTag() == null || image.getTag().equals("inactive")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_address_w));
                    image.setTag("active");
                    list.setVisibility(View.VISIBLE);
                    // Shows the empty text when no search has finished yet (adapter still null) or
                    // when the last result held zero shops.
                    if (list.getAdapter() == null || list.getAdapter().getCount() <= 0)
                        empty.setVisibility(View.VISIBLE);
                    else
                        empty.setVisibility(View.GONE);
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_address));
                    image.setTag("inactive");
                    list.setVisibility(View.GONE);
                    empty.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setLocationClick() {
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the map is not available yet, the click does nothing and the icon does not
                // change.
                if (fragment.getMap() != null) {
                    final GoogleMap map = fragment.getMap();
                    // The map's own my-location flag is the toggle state here, not a view tag, so
                    // it stays in step with the setting made in onActivityCreated.
                    if (map.isMyLocationEnabled()) {
                        fragment.getMap().setMyLocationEnabled(false);
                        fragment.getMap().getUiSettings().setMyLocationButtonEnabled(false);
                        ImageView image = (ImageView) v;
                        image.setImageDrawable(getResources().getDrawable(R.drawable.icon_karte_kreis));
                    } else {
                        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

                        boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        // The alert appears only when both the GPS and the network provider are
                        // off; my-location is switched on anyway, so the blue dot shows up later
                        // once the user turns a provider on.
                        if (!enabled && !enabledWiFi)
                            showLocationAlert();

                        map.setMyLocationEnabled(true);
                        map.getUiSettings().setMyLocationButtonEnabled(true);
                        ImageView image = (ImageView) v;
                        image.setImageDrawable(getResources().getDrawable(R.drawable.icon_karte_kreis_w));
                    }

                }
            }

            // The dialog cannot be dismissed by back or outside touch; OK opens the system
            // location settings screen and Cancel simply closes it.
            private void showLocationAlert() {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Standort")
                        .setMessage("Standortservice aktivieren?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                startActivity(intent);
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false)
                        .create().show();
            }
        });
    }

    /**
     * Flips the scissor tag and then reloads loader 0 with the new filter, but with no searchWord,
     * so any earlier search term is dropped.
     */
    private void setScissorClick() {
        scissorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView image = (ImageView) v;
                // The state is read before the tag changes: an off button (0) becomes "active",
                // and the isScissorActive call in the bundle below then returns 1, so the new
                // state is the one sent.
                if (isScissorActive() == 0) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_schere_w));
                    image.setTag("active");
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.icon_map_schere));
                    image.setTag("inactive");
                }
                Bundle bundle = new Bundle();
                bundle.putInt("type", isScissorActive());
                fragment.doLoader(0, bundle);
            }
        });
    }

    /**
     * Returns 1 when the scissor icon's tag is set and is not "inactive", otherwise 0; this int
     * goes straight into the loader's "type" value. It relies on getView, so it must only be
     * called while the outer view exists.
     */
    final int isScissorActive() {
        ImageView scissorButton = (ImageView) getView().findViewById(R.id.fragment_standorte_scissorIcon);
        if (scissorButton != null)
            if (scissorButton.getTag() != null)
                if (!scissorButton.getTag().equals("inactive"))
                    return 1;
        return 0;
    }

    /**
     * Same tag rule as isScissorActive but reads the cached listButton field; the inner fragment
     * uses it to decide whether the list must be closed.
     */
    final int isListActive() {
        if (listButton != null)
            if (listButton.getTag() != null)
                if (!listButton.getTag().equals("inactive"))
                    return 1;
        return 0;
    }

    /**
     * Consumes every touch on the title scroll view (onTouch returns true), so it never scrolls; a
     * press only asks the activity to expand containerViews[1].
     */
    private void setTitleNonScroll() {
        mActivity = (MainActivity) getActivity();
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    mActivity.expandView(mActivity.containerViews[1]);

                // Returning true for all actions, not just ACTION_DOWN, is what stops the
                // ScrollView from handling moves and scrolling.
                return true;
            }
        };

        scroll.setOnTouchListener(onTouchListener);
    }

    private void setupMap() {
        try {
            // Initialises the maps library so that the camera and bitmap factories used later can
            // work; if Play Services are missing the error is only printed and setup carries on.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        // The inner fragment keeps this outer instance so that, when results arrive, it can reach
        // the list, the detail panel and the toggle states.
        fragment = MySupportMapFragment.newInstance(this);

        // The inner map fragment replaces whatever is inside the map container; commit is
        // asynchronous, so the inner map only exists after the transaction runs.
        getFragmentManager().beginTransaction().
                replace(R.id.fragment_standorte_map_parent, fragment).
                commit();
    }

    /**
     * Owns the GoogleMap and acts as callbacks for both loaders: id 0 redraws markers and the
     * list, and id 1 fills the detail panel. Results map the key "shops" to a list of string maps,
     * one per shop.
     */
    public static class MySupportMapFragment extends SupportMapFragment implements LoaderManager.LoaderCallbacks<HashMap<String, ArrayList<HashMap<String, String>>>> {
        /**
         * One single-entry map per shop, linking its marker (null when there was no map) to its
         * Place; it is rebuilt on each list result and searched by the info window and showMarker
         * handlers.
         */
        ArrayList<HashMap<Marker, Place>> markerList;
        public Location actLocation;
        public GoogleMap mMap;
        private LayoutInflater mInflater;
        FragmentStandorte fragment;

        /**
         * Uses a factory instead of a constructor argument because fragments need a no-argument
         * constructor; the back-reference is a plain field and is not saved in arguments.
         */
        public static MySupportMapFragment newInstance(FragmentStandorte fragment) {
            MySupportMapFragment f = new MySupportMapFragment();
            f.fragment = fragment;

            return f;
        }

        /**
         * Always destroys loader 0, whatever id is given, then creates loader id with the new
         * bundle; without the destroy, initLoader would reuse an existing loader and ignore the
         * new arguments.
         */
        public void doLoader(int id, Bundle bundle) {
            getLoaderManager().destroyLoader(0);
            getLoaderManager().initLoader(id, bundle, this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // mMap is null when the map is not ready; every later map call in this class either
            // checks it or sits in a try block.
            mMap = getMap();
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (mMap != null) {
                // Starts at fixed coordinates with zoom 6 until a result or location fix moves the
                // camera.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(50.5, 10.5), 6));
                mMap.getUiSettings().setCompassEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setAllGesturesEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                // My-location starts off here; the outer location button turns it on, and only
                // after that do location change callbacks arrive.
                mMap.setMyLocationEnabled(false);

                mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        // Reload the shops on the first fix and after moving more than 1 km
                        if (actLocation == null) {
                            // The stored fix also feeds onCreateLoader, so list queries made
                            // before the first fix send a null location.
                            actLocation = location;
                            getLoaderManager().destroyLoader(0);
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", fragment.isScissorActive());
                            getLoaderManager().initLoader(0, bundle, MySupportMapFragment.this);
                        } else if (actLocation.distanceTo(location) > 1000) {
                            actLocation = location;
                            getLoaderManager().destroyLoader(0);
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", fragment.isScissorActive());
                            getLoaderManager().initLoader(0, bundle, MySupportMapFragment.this);
                        }
                    }
                });

            }
        }

        @Override
        public Loader<HashMap<String, ArrayList<HashMap<String, String>>>> onCreateLoader(int loaderId, Bundle bundle) {
            // Missing bundle keys give 0 for type and null for the strings, so a scissor reload
            // sends no searchWord and list loads send no datensatzid.
            return new MyAnnotationLoader(getActivity(), bundle.getInt("type"), bundle.getString("searchWord"), actLocation, bundle.getString("datensatzid"));
        }

        @SuppressLint("NewApi")
        @Override
        public void onLoadFinished(Loader<HashMap<String, ArrayList<HashMap<String, String>>>> loader, final HashMap<String, ArrayList<HashMap<String, String>>> result) {
            // A null result or an unknown id is ignored, so the existing markers and list stay as
            // they were.
            if (loader.getId() == 0 && result != null) {
                /** Remove all markers from map */
                if (mMap != null) mMap.clear();
                // A fresh adapter and marker list are built for each result, so earlier shops are
                // fully replaced and not merged.
                LocationListAdapter adList = new LocationListAdapter();
                markerList = new ArrayList<HashMap<Marker, Place>>();
                LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
                for (HashMap<String, String> item : result.get("shops")) {
                    MarkerOptions options = new MarkerOptions();
                    // Each shop's lat and lon must parse as doubles, and service must be present,
                    // or the loop throws before the list is set.
                    final LatLng latLng = new LatLng(Double.parseDouble(item.get("lat")), Double.parseDouble(item.get("lon")));

                    options.title(item.get("name"));
                    options.position(latLng);

                    options.snippet(item.get("headline"));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_marker));

                    // Only service "1" gets the scissor marker; any other value keeps the plain
                    // marker set just above.
                    if (item.get("service").equals("1"))
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_marker_schere));
                    latLngBounds.include(latLng);
                    // The bounds include every shop even when no marker is added, so the camera
                    // fit below covers the whole result.
                    Marker m = mMap != null ? mMap.addMarker(options) : null;

                    HashMap<Marker, Place> markerEntry = new HashMap<Marker, Place>();

                    Place place = new Place();
                    place.headline = item.get("headline");
                    place.zip = item.get("zip");
                    place.distance = item.get("distance");
                    place.lon = item.get("lon");
                    place.datensatzid = item.get("datensatzid");
                    place.no = item.get("no");
                    place.street = item.get("street");
                    place.name = item.get("name");
                    place.service = item.get("service");
                    place.z_location_partner_id = item.get("z_location_partner_id");
                    place.lat = item.get("lat");
                    place.city = item.get("city");
                    adList.standorte.add(place);

                    // A HashMap accepts the null marker key, so shops still get a list entry and a
                    // Place when there is no map.
                    markerEntry.put(m, place);
                    markerList.add(markerEntry);
                }

                // Fits the camera to all shops with 25 px padding; exceptions are swallowed, which
                // covers an empty result (building empty bounds throws), a null map, and a map
                // that is not laid out yet.
                try {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 25));
                    }catch(Exception e){}

                /*fill list*/
                ListView list = (ListView) fragment.getView().findViewById(R.id.fragment_standorte_list_parent);
                // The list lives in the outer fragment's view, so the outer view must still exist
                // when the load finishes.
                list.setAdapter(adList);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        // The clicked row's ViewHolder carries the shop id set in getView, so no
                        // position-to-adapter lookup is needed.
                        ViewHolder holder = (ViewHolder) view.getTag();

                        // Loader 1 is destroyed first so that a new id takes effect; type 2 plus
                        // datensatzid selects the detail query.
                        getLoaderManager().destroyLoader(1);
                        Bundle b = new Bundle();
                        b.putInt("type", 2);
                        b.putString("datensatzid", holder.datensatzid);
                        getLoaderManager().initLoader(1, b, MySupportMapFragment.this);
                    }
                });

                //info window click event
                if (mMap != null) mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Scans every entry instead of using one lookup map, and starts a detail
                        // load for each entry whose key equals the tapped marker.
                        for (HashMap<Marker, Place> entry : markerList) {
                            if (entry.containsKey(marker)) {
                                getLoaderManager().destroyLoader(1);
                                Bundle b = new Bundle();
                                b.putInt("type", 2);
                                b.putString("datensatzid", entry.get(marker).datensatzid);
                                getLoaderManager().initLoader(1, b, MySupportMapFragment.this);
                            }
                        }
                    }
                });
            } else if (loader.getId() == 1 && result != null) {
                // Reveals the detail panel on top of the outer layout; it stays visible until the
                // back or show-marker button hides it.
                final View detailContainer = fragment.getView().findViewById(R.id.fragment_standorte_detail_parent);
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

                // Only the first shop of the detail result is shown, and the click handlers below
                // read from the same result again.
                HashMap<String, String> item = result.get("shops").get(0);
                title.setText(item.get("name"));
                subline.setText(item.get("headline"));
                address.setText(item.get("street") + ", " + item.get("zip") + " " + item.get("city"));
                phone.setText(item.get("phone"));
                // Description and dates are joined into one HTML body and loaded with no base URL,
                // so relative links inside it do not resolve.
                description.loadDataWithBaseURL(null, "<html><head></head><body>" + item.get("description") + item.get("dates") + "</body></html>", "text/html", "UTF-8", null);
                description.setBackgroundColor(Color.TRANSPARENT);
                // setLayerType exists only from API 11, hence the version check; the transparent
                // background is set on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) description.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                backArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detailContainer.setVisibility(View.GONE);
                    }
                });

                showMarker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the list first by simulating a click, which also resets the list
                        // icon and tag, so the marker is not hidden behind the list.
                        if (fragment.isListActive() == 1)
                            fragment.listButton.performClick();
                        detailContainer.setVisibility(View.GONE);
                        for (int i = 0; i < markerList.size(); i++) {
                            HashMap<Marker, Place> hash = markerList.get(i);
                            for (Map.Entry<Marker, Place> entry : hash.entrySet()) {
                                // Matches on datensatzid against the markers from the last list
                                // result; null markers are skipped, and if that list does not hold
                                // this shop nothing moves.
                                if (entry.getKey() != null && result.get("shops").get(0).get("datensatzid").equals(entry.getValue().datensatzid)) {
                                    entry.getKey().showInfoWindow();
                                    // Zoom 15 is a close street-level view centred on the marker
                                    // whose info window was just opened.
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(entry.getKey().getPosition(), 15));
                                }
                            }
                        }
                    }
                });

                navigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the navigation query from street and city with all spaces as plus
                        // signs, e.g. "Main St 5" and "Old Town" become "Main+St+5+Old+Town".
                        String addressNavi = result.get("shops").get(0).get("street") + "+" + result.get("shops").get(0).get("city");
                        addressNavi = addressNavi.replace(" ", "+");

                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + addressNavi));
                        startActivity(i);
                    }
                });

                callShop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phone = result.get("shops").get(0).get("phone");

                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse( "tel:" + phone));
                        startActivity(callIntent);
                    }
                });
            }
        }

        /**
         * Nothing here holds loader data beyond the views already filled, so a reset needs no
         * cleanup.
         */
        @Override
        public void onLoaderReset(Loader<HashMap<String, ArrayList<HashMap<String, String>>>> loader) {}

        /**
         * Plain holder for one shop's string fields, copied key by key from a result item; lat,
         * lon and distance stay as strings.
         */
        class Place {
            String headline;
            String zip;
            String distance;
            String lon;
            String datensatzid;
            String no;
            String street;
            String name;
            String service;
            String z_location_partner_id;
            String lat;
            String city;
        }

        /**
         * Backs the side list with the Places gathered in onLoadFinished; getItemId returns the
         * position because the shops have no numeric id.
         */
        private class LocationListAdapter extends BaseAdapter {
            ArrayList<Place> standorte;

            public LocationListAdapter() {
                this.standorte = new ArrayList<Place>();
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
                // Reuses recycled rows and inflates only when none is given, keeping the found
                // child views in a ViewHolder tag so findViewById runs once per row view.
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
                // The distance is appended only when it is non-empty, e.g. zip "12345", city
                // "Town" and distance "2.3" show "12345 Town (2.3 km)".
                if (standorte.get(position).distance != null && !standorte.get(position).distance.equals(""))
                    holder.place.setText(standorte.get(position).zip + " "
                            + standorte.get(position).city
                            + " (" + standorte.get(position).distance + " km)");
                else
                    holder.place.setText(standorte.get(position).zip + " "
                            + standorte.get(position).city);
                holder.title.setText(standorte.get(position).name);

                // Only service "0" gets the plain list icon; every other value gets the scissor
                // icon.
                if (standorte.get(position).service.equals("0"))
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_list_c));
                else
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_list_schere));

                // The id is stored on the holder for every bind, so recycled rows always carry the
                // id of the shop now shown.
                holder.datensatzid = standorte.get(position).datensatzid;
                return convertView;
            }
        }

        /**
         * Besides caching row views, it carries the shop id that the list click handler reads back
         * from the row tag.
         */
        class ViewHolder {
            TextView street;
            TextView place;
            TextView title;
            ImageView icon;
            String datensatzid;
        }
    }
}
