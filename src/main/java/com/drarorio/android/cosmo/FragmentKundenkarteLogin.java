/*
 * Shows a customer-card login screen with a stored barcode, plus a slide-out form for requesting a
 * new card. onCreateView looks up the views, restores the remember-me state, wires the listeners
 * and then shows a cached barcode. A login click hashes the entered mail and password into a
 * passCode and restarts loader 0. onLoadFinished copies the reply into shared preferences under
 * user_ keys and reports the outcome to MainActivity through the handler. The card form is checked
 * field by field in CheckClickListener and, only if every check passes, posted by
 * SendEmailAsyncTask, whose reply opens AlertActivity or shows a toast. Shared preferences link
 * the parts: a login writes user_barcodeURL, user_email and the encrypted password, and
 * showBarcode and setPasswordInText read them the next time the view is created.
 */
package com.drarorio.android.cosmo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorio.android.cosmo.MultiDirectionSlidingDrawer.OnDrawerCloseListener;
import com.drarorio.android.cosmo.tools.CosmoParser;
import com.drarorio.android.cosmo.tools.CryptClass;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Acts as its own LoaderCallbacks, so the loader's parsed reply comes back to onLoadFinished here.
 * That reply maps a section name such as header or user to a list of string maps.
 */
public class FragmentKundenkarteLogin extends Fragment implements
		LoaderCallbacks<HashMap<String, ArrayList<HashMap<String, String>>>> {

	/**
	 * Index into mActivity.containerViews of the view that is expanded when either scroll view is
	 * touched.
	 */
	protected static final int FRAGMENT_CHANGE = 0;
	private Button btnCardRequest, btnDisclaimer, btnLogin; // Anfrage für eine neue Karte
	private MultiDirectionSlidingDrawer drawerCardRequest; // DrawerView für das Kartenanforderungsformular
	private MultiDirectionSlidingDrawer drawerDisclaimer; // DrawerView für die Nutzungsbedingungen
	private ScrollView scroll, scroll2;
	/**
	 * Set by the instance initializer at the end of the class, so it exists before onCreateView
	 * runs; it turns login outcomes into mActivity.setLoggedIn calls.
	 */
	private Handler handler;
	private EditText edtMail, edtPassword;
	private CheckBox chkLogin;
	private SharedPreferences prefs;
	/**
	 * One editor is taken in onCreateView and reused by onLoadFinished; its puts become readable
	 * through prefs only after commit.
	 */
	private Editor editor;
	private CryptClass crypt;
	private ImageLoader imageLoader;
	private ImageView imgBarcode;
	private TextView txtBarcode;
	private MainActivity mActivity;
	
	// AnmeldeFormular
	private CheckBox cbAGB;
	private Button sendButton, agbButton;
	/**
	 * The array length is TEXTFIELD_COUNT+1 = 7, so every index from FORENAME 0 to BIRTHDAY 6
	 * fits.
	 */
	private static final int TEXTFIELD_COUNT = 6; // Höchster Index der Textfelder im Formular

	private EditText edtTextField[] = new EditText[TEXTFIELD_COUNT+1];
	/**
	 * Fixed slots in edtTextField; makeFormBlack loops over 0 to 6 and the validator reads each
	 * slot by name.
	 */
	private final int FORENAME = 0, LASTNAME = 1, STREET = 2, ZIP = 3, PLACE = 4, MAIL = 5, BIRTHDAY = 6;

	// Konstanten für den Handler
	private static final int WRONG_PASSWORD = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_kundenkarte_login, container, false);

		// The cast requires the host activity to be a MainActivity; mActivity is later used for
		// expandView and setLoggedIn.
		mActivity = (MainActivity) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getBaseContext());
		editor = prefs.edit();
		crypt = new CryptClass();

		imageLoader = ImageLoader.getInstance();

		// ImageLoader is a process-wide singleton, so it is given a default configuration only
		// when nothing has initialised it yet.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration
					.createDefault(getActivity().getBaseContext()));
		}

		// initialisiere die Felder und Dialoge
		edtMail = (EditText) v
				.findViewById(R.id.fragment_kundenkarte_login_edtmail);
		edtPassword = (EditText) v
				.findViewById(R.id.fragment_kundenkarte_login_edtpasswort);
		chkLogin = (CheckBox) v
				.findViewById(R.id.fragment_kundenkarte_login_chklogin);
		imgBarcode = (ImageView) v
				.findViewById(R.id.fragment_kundenkarte_login_imgbarcode);
		txtBarcode = (TextView) v
				.findViewById(R.id.fragment_kundenkarte_login_txtbarcode);
		scroll2 = (ScrollView) v
				.findViewById(R.id.fragment_kundenkarte_login_scroll2);
		scroll = (ScrollView) v
				.findViewById(R.id.fragment_kundenkarte_login_scroll);

		btnLogin = (Button) v
				.findViewById(R.id.fragment_kundenkarte_login_btnlogin);

		// Initialisierung für das Kartenanforderungsformular
		btnCardRequest = (Button) v
				.findViewById(R.id.fragment_kundenkarte_login_btncardrequest);
		drawerCardRequest = (MultiDirectionSlidingDrawer) v
				.findViewById(R.id.fragment_kundenkarte_drawer_karteanfordern);

		btnDisclaimer = (Button) v
				.findViewById(R.id.fragment_kundenkarte_login_btndisclaimer);
		drawerDisclaimer = (MultiDirectionSlidingDrawer) v
				.findViewById(R.id.fragment_kundenkarte_drawer_nutzungsbedingung);

		// Initialisierung für das Anmeldeformular
		edtTextField[FORENAME] = (EditText) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_edtForename);
		edtTextField[LASTNAME] = (EditText) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_edtLastName);
		edtTextField[STREET] = (EditText) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_edtStreet);
		edtTextField[ZIP] = (EditText) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_edtZip);
		edtTextField[PLACE] = (EditText) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_edtPlace);
		edtTextField[MAIL] = (EditText) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_edtMail);
		edtTextField[BIRTHDAY] = (EditText) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_edtBirthday);		

		cbAGB = (CheckBox) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_cbAGB);

		sendButton = (Button) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_btnSend);
		agbButton = (Button) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_btnCancel);

		// Puts the form into its neutral black state. The calls below run in a fixed order:
		// setListeners restores chkLogin from the rememberMe preference before showBarcode tests
		// it, so the barcode appears only for users who kept remember-me on.
		makeFormBlack();

		// Einstellung der WebView für die Nutzungsbedingungen
		setupWebView();

		// Setze die Listener für die Views
		setListeners();

		// Setze das Touchverhalten der ScrollViews
		setScrollViewsUnclickable();

		// Zeige den Barcode
		showBarcode();

		return v;
	}
	
	private void makeFormBlack() {
		// The loop covers all seven fields, 0 to 6 inclusive, and the checkbox text is reset as
		// well. This clears any red mark left by an earlier failed check.
		for(int i = FORENAME; i <= BIRTHDAY; i++) {
			edtTextField[i].setTextColor(getResources().getColor(android.R.color.black));
			edtTextField[i].setHintTextColor(getResources().getColor(android.R.color.black));
		}
		cbAGB.setTextColor(getResources().getColor(android.R.color.black));
	}		
	
	@SuppressLint("NewApi")
	private void setupWebView() {
		
		// The WebView sits inside the disclaimer drawer, so the drawer's own id is looked up first
		// and the WebView inside it second.
		WebView disclaimerWebview = (WebView) drawerDisclaimer
				.findViewById(R.id.fragment_kundenkarte_drawer_nutzungsbedingung)
				.findViewById(R.id.fragment_visitenkarte_nutzungsbedingung_webview);
		disclaimerWebview.loadUrl("file:///android_asset/terms.html");
		disclaimerWebview.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API 11 (HONEYCOMB), so the check keeps older devices from
		// calling it and the annotation silences lint for that call. Newer devices draw the
		// WebView in a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			disclaimerWebview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		
	}

	/**
	 * Zeigt den Barcode an
	 */
	private void showBarcode() {
		// chkLogin already holds the saved rememberMe flag here, because setListeners ran first in
		// onCreateView.
		if (chkLogin.isChecked()) {
			if (imgBarcode != null && txtBarcode != null) {
				// The disc cache is keyed by the URL saved as user_barcodeURL after a login. That
				// is the same URL onLoadFinished passes to loadImage with disc caching turned on.
				File file = imageLoader.getDiscCache().get(
						prefs.getString("user_barcodeURL", ""));
				if (file != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888. A 400x200
					// barcode therefore needs 160,000 bytes instead of 320,000.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(),
							options);
					// decodeFile returns null when the file cannot be decoded; the barcode image
					// and number then keep the visibility set by the layout.
					if (bitmap != null) {
						imgBarcode.setImageBitmap(bitmap);
						imgBarcode.setVisibility(View.VISIBLE);
						txtBarcode.setText(prefs.getString(
								"user_customerNumber", ""));
						txtBarcode.setVisibility(View.VISIBLE);
					} else {

						Log.w("FragmentKundenkarteLogin", "bitmap == null");
					}
				} else {
					Log.w("FragmentKundenkarteLogin", "file == null");
				}

			} else {
				Log.w("FragmentKundenkarteLogin",
						"imgBarcode == null || txtBarcode == null ");
			}
			// Mail and password are filled in whenever remember-me is on, even if no barcode was
			// found.
			setPasswordInText();
		} else {
			Log.w("FragmentKundenkarteLogin", "chkLogin not checked!");

		}
	}

	/**
	 * Setzt das Password in das EditText-Feld
	 */
	private void setPasswordInText() {
		try {
			edtMail.setText(prefs.getString("user_email", ""));
			// "user" holds the hex string written by onLoadFinished; the decrypted bytes are
			// turned into a String and trimmed. Any exception is printed, and the password field
			// keeps what it had.
			edtPassword.setText(new String(crypt.decrypt(prefs.getString(
					"user", ""))).trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setzt die ScrollViews auf disabled
	 */
	private void setScrollViewsUnclickable() {
		// Returning true for every action consumes all touches, so the scroll views never scroll
		// on their own. Only the down event expands the container view at FRAGMENT_CHANGE.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					mActivity.expandView(mActivity.containerViews[FRAGMENT_CHANGE]);
						return true;
			}
		};			
		scroll.setOnTouchListener(onTouchListener);
		scroll2.setOnTouchListener(onTouchListener);
	}
	
	/**
	 * Setzt die Listener für die einzelnen Views fest
	 */
	private void setListeners() {
		
		// The terms button inside the form opens the disclaimer drawer over the form.
		agbButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				drawerDisclaimer.setVisibility(View.VISIBLE);
				drawerDisclaimer.animateOpen();
			}
		});

		// Looks up the same send button already found in onCreateView; CheckClickListener
		// validates the form before anything is sent.
		sendButton = (Button) drawerCardRequest.findViewById(R.id.fragment_kundenkarte_karteanfordern_btnSend);
		sendButton.setOnClickListener(new CheckClickListener());

		// Closing hides the drawer completely; the open buttons make it visible again before
		// calling animateOpen.
		drawerCardRequest.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				drawerCardRequest.setVisibility(View.INVISIBLE);
			}
		});
		
		btnCardRequest.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				drawerCardRequest.setVisibility(View.VISIBLE);
				drawerCardRequest.animateOpen();
			}
		});

		drawerDisclaimer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

			public void onDrawerClosed() {
				drawerDisclaimer.setVisibility(View.INVISIBLE);
			}
		});
		btnDisclaimer.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				drawerDisclaimer.setVisibility(View.VISIBLE);
				drawerDisclaimer.animateOpen();
			}
		});

		// The saved state is restored before the listener is attached, so this setChecked does not
		// fire onCheckedChanged and wipe anything.
		chkLogin.setChecked(prefs.getBoolean("rememberMe", false));
		chkLogin.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking wipes both image caches and every preference, saved login data
				// included. rememberMe is then written again, so after unchecking the prefs hold
				// only rememberMe=false.
				if (!isChecked) {
					imageLoader.clearMemoryCache();
					imageLoader.clearDiscCache();
					prefs.edit().clear().commit();
				}
				Editor editor = prefs.edit();
				editor.putBoolean("rememberMe", isChecked);
				editor.commit();
			}
		});

		// Kept because inside the anonymous listener this refers to the listener, while initLoader
		// needs the callbacks object.
		final FragmentKundenkarteLogin login = this;
		btnLogin.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("passCode", CryptClass.md5(new StringBuilder(edtMail
						.getText().toString().toLowerCase(Locale.GERMAN))
						.append(CryptClass.md5(edtPassword.getText().toString().trim()))
						.toString()) + "cs");
				// initLoader would hand back an existing loader with id 0 and ignore the new args.
				// Destroying it first makes onCreateLoader build a new loader with the current
				// passCode.
				getLoaderManager().destroyLoader(0);
				getLoaderManager().initLoader(0, args, login);
			}
		});		
		
	}
	
	@Override
	public Loader<HashMap<String, ArrayList<HashMap<String, String>>>> onCreateLoader(
			int id, Bundle args) {
		// Builds the loader from the passCode that the login click put into args.
		return new MyLoginLoader(getActivity().getBaseContext(),
				args.getString("passCode"));
	}

	public void onLoadFinished(
			Loader<HashMap<String, ArrayList<HashMap<String, String>>>> loader,
			HashMap<String, ArrayList<HashMap<String, String>>> result) {
		// A login counts as successful only for a non-empty map whose first header entry has
		// status exactly "SUCCESS". Everything else, a null result included, takes the
		// wrong-password branch.
		if (result != null && !result.isEmpty()
				&& result.get("header").get(0).get("status").equals("SUCCESS")) {// successfully
																					// logged
																					// in
			editor.putBoolean("loggedIn", true);
			editor.putLong("lastLogin", System.currentTimeMillis());
			// Every field of the first user entry is stored with a user_ prefix. For example,
			// barcodeURL becomes user_barcodeURL and email becomes user_email, the keys read by
			// showBarcode and setPasswordInText.
			for (String key : result.get("user").get(0).keySet()) {
				editor.putString("user_" + key, result.get("user").get(0)
						.get(key));
			}
			
			// The password is kept only with remember-me on, stored as the hex of crypt.encrypt;
			// otherwise "user" is blanked. If encryption throws, "user" is left as it was.
			if (chkLogin.isChecked()) {
				try { 
					editor.putString("user", new String(CryptClass
							.bytesToHex(crypt.encrypt(edtPassword
									.getEditableText().toString().trim()))));
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			} else {
				editor.putString("user", "");
			}
			
			// Lade den Barcode herunter
			editor.commit();
			// Disc caching stores the barcode under its URL, where showBarcode finds it the next
			// time the view is created.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory().cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			imageLoader.loadImage(prefs.getString("user_barcodeURL", ""),
					options, new SimpleImageLoadingListener());
			
			// what 0 makes the handler call setLoggedIn(true).
			handler.sendEmptyMessage(0);
		} else {
			// A failed login clears the logged-in flag and the saved password; the commit below is
			// the only one on this path.
			editor.putBoolean("loggedIn", false);
			editor.putString("user", "");
			handler.sendEmptyMessage(WRONG_PASSWORD);
		}
		editor.commit();
	}

	/**
	 * No reference to the loader's data is kept, so there is nothing to release here.
	 */
	public void onLoaderReset(
			Loader<HashMap<String, ArrayList<HashMap<String, String>>>> arg0) {
	}
	
	/**
	 * Listener der bei Vollständigkeit des Formulars bestätigt
	 *
	 */
	private class CheckClickListener implements OnClickListener {
		
		/**
		 * The checks run in form order, and the first one that fails throws its own exception, so
		 * only that field turns red. error is set in every failing branch, so finally shows the
		 * toast once, and sendRequest runs only when all checks pass.
		 */
		public void onClick(View v) {
			boolean error = false;
			makeFormBlack();
			try {
				String forename = edtTextField[FORENAME].getText().toString();
				// The text is not trimmed, so spaces count: "Al" fails and "Ali" passes. The same
				// minimum of 3 applies to the last name.
				if (forename.length() < 3) {
					error = true;
					throw new ForenameException("zu kurz");
				}				
				String lastname = edtTextField[LASTNAME].getText().toString();
				if (lastname.length() < 3) {
					error = true;
					throw new LastnameException("zu kurz");
				}
				String street = edtTextField[STREET].getText().toString();
				if (street.isEmpty()) {
					error = true;
					throw new StreetException("leer");
				}
				String zip = edtTextField[ZIP].getText().toString();
				// Exactly five characters, each of which must be a digit: "12345" passes and
				// "1234a" fails the digit check. Character.isDigit also accepts non-Latin Unicode
				// digits.
				if (zip.length() != 5) {
					error = true;
					throw new ZipException("falsche Anzahl");
				} else {
					char[] zipBuffer = new char[zip.length()];
					zip.getChars(0, zip.length(), zipBuffer, 0);
					for (char c : zipBuffer) {
						if (!Character.isDigit(c)) {
							error = true;
							throw new ZipException("nicht nur Zahlen");
						}
					}
				}
				String place = edtTextField[PLACE].getText().toString();
				// The place needs at least three characters and no digit: "Ulm" passes and "Ulm 1"
				// fails.
				if (place.length() < 3) {
					error = true;
					throw new PlaceException("zu kurz");
				} else {
					char[] placeBuffer = new char[place.length()];
					place.getChars(0, place.length(), placeBuffer, 0);
					for (char c : placeBuffer) {
						if (Character.isDigit(c)) {
							error = true;
							throw new PlaceException("Zahlen im Ort");
						}
					}
				}
				String mail = edtTextField[MAIL].getText().toString();
				if (mail.isEmpty()) {
					error = true;
					throw new MailException("leer");
				} else if (!mail.matches("^[\\w\\.=-]+@[\\w\\.-]+\\.[\\w]{2,4}$")) {
					error = true;
					throw new MailException("falsch formatiert");
				}				
				String birthday = edtTextField[BIRTHDAY].getText().toString();
				// The birthday is only checked for being non-empty; its format is not checked.
				if (birthday.isEmpty()) {
					error = true;
					throw new BirthdayException("leer");
				}
				if (!cbAGB.isChecked()) {
					error = true;
					throw new AGBException("nicht angehakt");
				}

				sendRequest();
			} catch (ForenameException e) {
				// Each catch logs the reason and turns the failing field's text and hint red.
				Log.e("FragmentVisitenkarte", "Vorname: " + e.getMessage());
				edtTextField[FORENAME].setTextColor(getResources().getColor(
						R.color.cosmo_red));
				edtTextField[FORENAME].setHintTextColor(getResources().getColor(
						R.color.cosmo_red));
			} catch(LastnameException e) {
				Log.e("FragmentVisitenkarte", "Nachname: " + e.getMessage());
				edtTextField[LASTNAME].setTextColor(getResources().getColor(
						R.color.cosmo_red));
				edtTextField[LASTNAME].setHintTextColor(getResources()
						.getColor(R.color.cosmo_red));
			} catch (StreetException e) {
				Log.e("FragmentVisitenkarte", "Straße: " + e.getMessage());
				edtTextField[STREET].setTextColor(getResources().getColor(
						R.color.cosmo_red));
				edtTextField[STREET].setHintTextColor(getResources().getColor(
						R.color.cosmo_red));
			} catch (ZipException e) {
				Log.e("FragmentVisitenkarte", "PLZ: " + e.getMessage());
				edtTextField[ZIP].setTextColor(getResources().getColor(
						R.color.cosmo_red));
				edtTextField[ZIP].setHintTextColor(getResources().getColor(
						R.color.cosmo_red));
			} catch (PlaceException e) {
				Log.e("FragmentVisitenkarte", "Ort: " + e.getMessage());
				edtTextField[PLACE].setTextColor(getResources().getColor(
						R.color.cosmo_red));
				edtTextField[PLACE].setHintTextColor(getResources().getColor(
						R.color.cosmo_red));					
			} catch (MailException e) {
				Log.e("FragmentVisitenkarte", "EMail: " + e.getMessage());
				edtTextField[MAIL].setTextColor(getResources().getColor(
						R.color.cosmo_red));
				edtTextField[MAIL].setHintTextColor(getResources().getColor(
						R.color.cosmo_red));
			} catch (BirthdayException e) {
				Log.e("FragmentVisitenkarte", "Nachricht: " + e.getMessage());
				edtTextField[BIRTHDAY].setTextColor(getResources().getColor(
						R.color.cosmo_red));
				edtTextField[BIRTHDAY].setHintTextColor(getResources().getColor(
						R.color.cosmo_red));					
			} catch (AGBException e) {
				// The checkbox has no hint, so only its text turns red.
				Log.e("FragmentVisitenkarte", "AGB: " + e.getMessage());
				cbAGB.setTextColor(getResources().getColor(
						R.color.cosmo_red));				
			} finally {
				if (error) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.formular_error), Toast.LENGTH_LONG).show();					
				}
			}			
		}
		
		private void sendRequest() {
			// Resets the colours, then starts a new task object on each call, since an AsyncTask
			// instance can execute only once.
			makeFormBlack();
			
			new SendEmailAsyncTask().execute();
		}

		/**
		 * Each exception type ties one failed check to the catch block that marks its field; the
		 * message is only logged.
		 */
		class ForenameException extends Exception {
			private static final long serialVersionUID = 1L;

			public ForenameException(String msg) {
				super(msg);
			}			
		}
		
		class LastnameException extends Exception {
			private static final long serialVersionUID = 1L;

			public LastnameException(String msg) {
				super(msg);
			}
		}	
		
		class StreetException extends Exception {
			private static final long serialVersionUID = 1L;

			public StreetException(String msg) {
				super(msg);
			}
		}

		class ZipException extends Exception {
			private static final long serialVersionUID = 1L;

			public ZipException(String msg) {
				super(msg);
			}
		}
		
		class PlaceException extends Exception {
			private static final long serialVersionUID = 1L;

			public PlaceException(String msg) {
				super(msg);
			}
		}	
		
		class MailException extends Exception {
			private static final long serialVersionUID = 1L;

			public MailException(String msg) {
				super(msg);
			}
		}		
		
		class BirthdayException extends Exception {
			private static final long serialVersionUID = 1L;

			public BirthdayException(String msg) {
				super(msg);
			}
		}				
		
		class AGBException extends Exception {
			private static final long serialVersionUID = 1L;

			public AGBException(String msg) {
				super(msg);
			}
		}	
		
        /**
         * Posts the form and returns the raw reply body, or null if any step throws; onPostExecute
         * parses the reply on the UI thread.
         */
        private class SendEmailAsyncTask extends AsyncTask<Void, Integer, String> {

            @Override
            protected String doInBackground(Void... params) {

                Log.i("SendEmailAsyncTask", "send Mail");
                
                String data = null;
                
    			// Anrede
    			RadioButton rbMan = (RadioButton) getView().findViewById(R.id.fragment_kundenkarte_karteanfordern_rbMan);
    			RadioButton rbWoman = (RadioButton) getView().findViewById(R.id.fragment_kundenkarte_karteanfordern_rbWoman);
    			// Stays "Herr" when neither radio button is checked.
    			String gender = "Herr";
    			if (rbMan.isChecked())
    				gender = "Herr";
    			else if (rbWoman.isChecked())
    				gender = "Frau";
    			
    	        Log.i("FragmentKundenkarteLogin", "gender:" + gender);
    	        
    			String forename = edtTextField[FORENAME].getText().toString();
    			String lastname = edtTextField[LASTNAME].getText().toString();
                String street = edtTextField[STREET].getText().toString();
                String zip = edtTextField[ZIP].getText().toString();
                String place = edtTextField[PLACE].getText().toString();
                String mail = edtTextField[MAIL].getText().toString();
                String birthday = edtTextField[BIRTHDAY].getText().toString();
                
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(getResources().getString(R.string.base_url)+"?mode=registrationRequest");
                    
                    List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("customer[gender]", gender));
                    nameValuePairs.add(new BasicNameValuePair("customer[firstname]", forename));
                    nameValuePairs.add(new BasicNameValuePair("customer[lastname]", lastname));
                    nameValuePairs.add(new BasicNameValuePair("customer[address]", street));
                    nameValuePairs.add(new BasicNameValuePair("customer[postcode]", zip));
                    nameValuePairs.add(new BasicNameValuePair("customer[city]", place));
                    nameValuePairs.add(new BasicNameValuePair("customer[email]", mail));
                    nameValuePairs.add(new BasicNameValuePair("customer[birthday]", birthday));
                    // Nine pairs are sent, and confirmed is always "Ja" because the terms check
                    // has already passed.
                    nameValuePairs.add(new BasicNameValuePair("customer[confirmed]", "Ja"));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity httpEntity = httpResponse.getEntity();                                            
                    // Only a Content-Encoding of exactly "gzip" is unwrapped here; any other
                    // value, or no header, is read as UTF-8 text.
                    Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null) {
                            String acceptEncoding = contentEncoding.getValue();
                            if (acceptEncoding.equals("gzip")) {                                      
                                    GZIPInputStream in = new GZIPInputStream(httpEntity.getContent());
                                    data = convertStreamToString(in);
                            } else {
                            		data =  EntityUtils.toString(httpEntity, HTTP.UTF_8);
                            }                                    
                    } else {
                            data =  EntityUtils.toString(httpEntity, HTTP.UTF_8);
                    }
                                      
            } catch (UnsupportedEncodingException e) {                
                    e.printStackTrace();
            } catch (ClientProtocolException e) {
                    e.printStackTrace();
            } catch (IOException e) {
                    e.printStackTrace();
            } catch (Exception e) {
					e.printStackTrace();
			}
                // data is still null here if any step in the try block threw.
                return data;
            }              
            
            /**
             * Helfermethode, um einen Stream in ein String zu verwandeln
             * @param in InputStream aus dem gelesen werden soll
             * @return Text als String
             * @throws IOException Mögliche Exception, wenn es Fehler beim einlesen gibt
             */
            private String convertStreamToString(InputStream in) throws IOException {
                // A null stream yields an empty string; otherwise the reader takes 1024-character
                // chunks until read returns -1. InputStreamReader without a charset uses the
                // platform default. The stream is closed in finally even when a read throws.
                String data = "";                        
                if (in != null) {
                        Writer writer = new StringWriter();
                        char[] buffer = new char[1024];
                        try {
                                Reader reader = new BufferedReader(new InputStreamReader(in));
                                int n;
                                while ((n = reader.read(buffer)) != -1) {
                                        writer.write(buffer, 0, n);
                                }
                        } finally {
                                in.close();
                        }
                        data = writer.toString();
                }                
                return data;
            }  
            
            /**
             * Method that starts after the doInBackground method
             */
            @Override
            protected void onPostExecute(String result) {
                    super.onPostExecute(result); 
                    
                    // parse returned json data                    
    				CosmoParser parser = new CosmoParser();
    				HashMap<String, ArrayList<HashMap<String, String>>> res = parser.jsonDataParse(result);
    				
    				// Success again means the first header entry has status "SUCCESS".
    				if(res.get("header") != null && res.get("header").get(0).get("status").equals("SUCCESS")) {
    					// disable button to send (or retrieve) email
    					sendButton.setEnabled(false);
    					agbButton.performClick();
    					drawerCardRequest.close();
    					drawerDisclaimer.close();    					
    					
    					Intent i = new Intent(getActivity(), AlertActivity.class);
    					startActivity(i);
    					
    				} else {
    					// On failure the send button is enabled again, the disclaimer drawer is
    					// opened through agbButton and a toast reports the failure.
    					sendButton.setEnabled(true);
    					agbButton.performClick();
    					
    					Toast.makeText(getActivity(), "Versand fehlgeschlagen", Toast.LENGTH_LONG).show();
    				}
            }
        } // end of SendEmailAsyncTask
		
	}
	
	/**
	 * Handler für die Nachrichten des Hintergrundprozesses
	 */
	private Handler createHandler() {
		// A Handler built with no arguments binds to the Looper of the thread that constructs the
		// fragment. msg.what 0 reports logged in, and any other value reports logged out.
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					mActivity.setLoggedIn(true);
				} else {
					mActivity.setLoggedIn(false);
				}
			}
		};
	}

	{ // Initialisiere den Handler
		// The instance initializer runs during construction, so handler is set before any
		// lifecycle method or loader callback can use it.
		handler = createHandler();
	}

}
