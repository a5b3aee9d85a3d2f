/*
 * Shows a contact page with two local HTML pages in transparent web views, tappable phone and mail
 * entries that hand off to the dialer or a mail app, and a feedback form inside a sliding drawer.
 * Pressing send runs CheckClickListener, which checks the seven fields in a fixed order, stops at
 * the first bad one and paints it red. If every field passes, sendMail disables the button and
 * starts SendEmailAsyncTask, which posts the form in the background. Its onPostExecute parses the
 * JSON reply, then either clears the form and closes the drawer or re-enables the button. The
 * field array, both buttons and the drawer are filled in during onCreateView, and every listener
 * and the task rely on that having run.
 */
package com.drarorio.android.cosmo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarorio.android.cosmo.tools.CosmoParser;

import java.io.BufferedReader;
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

public class FragmentVisitenkarte extends Fragment {
	
	private static final int TEXTFIELD_COUNT = 6;
	/**
	 * Holds TEXTFIELD_COUNT+1 = 7 slots, indexed 0 to 6 by the index fields below, so every loop
	 * over it runs with i <= TEXTFIELD_COUNT.
	 */
	private EditText[] edtTextField = new EditText[TEXTFIELD_COUNT+1];
	private MultiDirectionSlidingDrawer feedbackDrawer;
	private final int FORENAME = 0;
	/**
	 * Used as a fixed array index like FORENAME, even though it is not final.
	 */
	private int LASTNAME = 1;
	private int STREET = 2;
	private int ZIP = 3;
	private int PLACE = 4;
	private int MAIL = 5;
	private int MESSAGE = 6;
	private Button sendButton;
	private Button resetButton;


	/**
	 * The setup steps only wire up views inside the freshly inflated layout; the fields they store
	 * are what the later listeners, the task and expandNotify use.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.fragment_visitenkarte,container, false);
		setupWebViews(v);		
		setupOnClickListenerForAddress(v);
		setupFeedbackDrawer(v);
		return v;
	}
	
	
	private void setupFeedbackDrawer(View v){
		// The form's EditTexts and the send button are looked up inside the drawer, so the drawer
		// must be found first.
		feedbackDrawer = (MultiDirectionSlidingDrawer)v.findViewById(R.id.fragment_visitenkarte_drawer_feedback);
		
		//assign EditText fields
		edtTextField[FORENAME] = (EditText)feedbackDrawer.findViewById(R.id.fragment_visitenkarte_feedback_edtForename);		
		edtTextField[LASTNAME] = (EditText)feedbackDrawer.findViewById(R.id.fragment_visitenkarte_feedback_edtLastName);
		edtTextField[STREET] = (EditText)feedbackDrawer.findViewById(R.id.fragment_visitenkarte_feedback_edtStreet);
		edtTextField[ZIP] = (EditText)feedbackDrawer.findViewById(R.id.fragment_visitenkarte_feedback_edtZip);
		edtTextField[PLACE] = (EditText)feedbackDrawer.findViewById(R.id.fragment_visitenkarte_feedback_edtPlace);
		edtTextField[MAIL] = (EditText)feedbackDrawer.findViewById(R.id.fragment_visitenkarte_feedback_edtMail);
		edtTextField[MESSAGE] = (EditText)feedbackDrawer.findViewById(R.id.fragment_visitenkarte_feedback_edtMessage);
		
		//set the EditTexts' color to black (if they were red)
		for(int i = 0; i <= TEXTFIELD_COUNT; i++){
			// Resets any red marking left by an earlier failed check, because onCreateView runs
			// again whenever the view is rebuilt.
			edtTextField[i].setTextColor(getResources().getColor(android.R.color.black));
			edtTextField[i].setHintTextColor(getResources().getColor(android.R.color.black));
		}
		
		
		//assign Buttons
		sendButton = (Button)feedbackDrawer.findViewById(R.id.fragment_visitenkarte_feedback_btnSend);
		sendButton.setClickable(true);
		sendButton.setFocusable(true);
		Log.i("FragmentVisitenkarte",sendButton.toString());
		// Validation runs first; sending happens only through CheckClickListener calling sendMail.
		sendButton.setOnClickListener(new CheckClickListener());
		// Found through the root view rather than the drawer, unlike the send button.
		resetButton = (Button)v.findViewById(R.id.fragment_visitenkarte_feedback_btnCancel);		
		resetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Clears all seven fields and resets their colours; onPostExecute reuses this
				// through performClick after a successful send.
				for(int i = 0; i <= TEXTFIELD_COUNT; i++){
					edtTextField[i].setTextColor(getResources().getColor(android.R.color.black));
					edtTextField[i].setHintTextColor(getResources().getColor(android.R.color.black));
					edtTextField[i].setText("");
				}
			}
		});
			
	}
	
	private void setupOnClickListenerForAddress(View v){
		v.findViewById(R.id.fragment_visitenkarte_central).setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Builds a tel: URI from the string resource and opens the dialer with it
				// prefilled, without placing the call.
				String uri = "tel:" + getResources().getString(R.string.fragment_visitenkarte_central_phone);				
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				// Starting an intent that no activity can handle would throw, so the dialer is
				// opened only when isCallable finds a match.
				if (isCallable(intent)) {
					getActivity().startActivity(intent);
				}				
			}
		});
		
		v.findViewById(R.id.fragment_visitenkarte_hotline).setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				String uri = "tel:" + getResources().getString(R.string.fragment_visitenkarte_hotline_phone);				
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				if (isCallable(intent)) {
					getActivity().startActivity(intent);
				}				
			}
		});
		
		v.findViewById(R.id.fragment_visitenkarte_fax).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {			
				
			}
		});
		
		v.findViewById(R.id.fragment__visitenkarte_mail).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI targets mail apps only; the address comes from a
				// string resource and the subject is preset.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getResources().getString(R.string.fragment_visitenkarte_mail), null));
			    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
			    if (isCallable(emailIntent)) {
			    	// The chooser lets the user pick among several mail apps, with the given
			    	// title.
			    	startActivity(Intent.createChooser(emailIntent, "E-Mail senden..."));
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void setupWebViews(View v){
		// Each web view sits inside its own drawer, so it is looked up through that drawer's view.
		WebView disclaimerWebview = (WebView)v.findViewById(R.id.fragment_visitenkarte_drawer_nutzungsbedingung).findViewById(R.id.fragment_visitenkarte_nutzungsbedingung_webview);
		disclaimerWebview.loadUrl("file:///android_asset/terms.html");
		// The background is transparent, so the layout behind shows through.
		disclaimerWebview.setBackgroundColor(Color.TRANSPARENT);
		WebView aboutWebview = (WebView)v.findViewById(R.id.fragment_visitenkarte_drawer_uebercosmo).findViewById(R.id.fragment_visitenkarte_uebercosmo_webview);
		aboutWebview.loadUrl("file:///android_asset/about.html");
		aboutWebview.setBackgroundColor(Color.TRANSPARENT);
		//use software rendering for the web views where layer types are available
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
			// Switching to software layers is guarded by the version check, because setLayerType
			// exists only from Honeycomb on.
			disclaimerWebview.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
			aboutWebview.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
		}
	}	
	
	/**
	 * Check if there is any application that can handle particular intent.
	 * @param intent
	 * @return True if there is at least one application that can handle
	 *         the intent
	 */
	private boolean isCallable(Intent intent) {
	    // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
	    // ones startActivity could launch.
	    List<ResolveInfo> list = this.getActivity().getPackageManager().queryIntentActivities(
	                                    intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	private void sendMail(){
		// Disabling the button stops a second request while one is in flight; only the failure
		// branch of onPostExecute enables it again.
		sendButton.setEnabled(false);
		for(int i = 0; i <= TEXTFIELD_COUNT; i++){
			edtTextField[i].setTextColor(getResources().getColor(android.R.color.black));
			edtTextField[i].setHintTextColor(getResources().getColor(android.R.color.black));
		}
		// The network call runs on the AsyncTask's background thread; its result comes back in
		// onPostExecute on the UI thread.
		new SendEmailAsyncTask().execute();
	}
	
	private class SendEmailAsyncTask extends AsyncTask<Void, Integer, String> {

		/**
		 * Returns the response body as a string, or null if any exception is thrown, since every
		 * catch only prints the stack trace.
		 */
		protected String doInBackground(Void... params) {
			
			Log.i("SendEmailAsyncTask", "send Mail");
			String data = null;
			String forename = edtTextField[FORENAME].getText().toString();
			String lastname = edtTextField[LASTNAME].getText().toString();
			String street = edtTextField[STREET].getText().toString();
			String zip = edtTextField[ZIP].getText().toString();
			String place = edtTextField[PLACE].getText().toString();
			String mail = edtTextField[MAIL].getText().toString();
			String message = edtTextField[MESSAGE].getText().toString();
			
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// The endpoint is the base_url resource with the query parameter mode=sendFeedback
				// appended.
				HttpPost httpPost = new HttpPost(getResources().getString(R.string.base_url) + "?mode=sendFeedback");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Each field goes out under a customer[...] key; the ArrayList grows past its
				// initial capacity of 2 as the seven pairs are added.
				nameValuePairs.add(new BasicNameValuePair("customer[firstname]", forename));
				nameValuePairs.add(new BasicNameValuePair("customer[lastname]", lastname));
				nameValuePairs.add(new BasicNameValuePair("customer[address]", street));
				nameValuePairs.add(new BasicNameValuePair("customer[postcode]", zip));
				nameValuePairs.add(new BasicNameValuePair("customer[city]", place));
				nameValuePairs.add(new BasicNameValuePair("customer[email]", mail));
				nameValuePairs.add(new BasicNameValuePair("customer[message]", message));
				
	
				// UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded
				// body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				// Only the first Content-Encoding header is looked at. Only the exact value "gzip"
				// leads to decompression; any other value, or no header at all, reads the body as
				// UTF-8.
				Header header = httpResponse.getFirstHeader("Content-Encoding");
				if (header != null) {
					String encoding = header.getValue();
					if (encoding.equals("gzip")) {
						GZIPInputStream gzipStream = new GZIPInputStream(httpEntity.getContent());
						data = convertStreamToString(gzipStream);
					} else {
						data = EntityUtils.toString(httpEntity, HTTP.UTF_8);
					}
				} else {
					data = EntityUtils.toString(httpEntity, HTTP.UTF_8);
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
			return data;
		}
		
		/**
		 * Returns "" for a null stream. Otherwise it copies the text in chunks of up to 1024 chars
		 * until read returns -1, decoding with the platform default charset.
		 */
		private String convertStreamToString(InputStream is) throws IOException {
			if (is != null) {
				Writer writer = new StringWriter();

				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(
							new InputStreamReader(is));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					// Closing in finally releases the stream even if a read throws; the exception
					// still reaches the caller.
					is.close();
				}
				return writer.toString();
			} else {
				return "";
			}
		}

		/**
		 * Runs on the UI thread. It reads "status" from the first entry of the "header" list, which
		 * a failed request has none of, and only "SUCCESS" closes the drawer.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			CosmoParser parser = new CosmoParser();
			HashMap<String, ArrayList<HashMap<String, String>>> res = parser.jsonDataParse(result);
			// The first entry of the "header" list must have status exactly "SUCCESS"; any other
			// value falls through to the failure branch.
			if(res.get("header") != null && res.get("header").get(0).get("status").equals("SUCCESS")){
				// The button stays disabled after success, so the same feedback is not sent twice.
				sendButton.setEnabled(false);
				// performClick runs the cancel listener, which empties all fields and turns them
				// black again.
				resetButton.performClick();
				feedbackDrawer.close();
				Toast.makeText(getActivity(), "Versand erfolgreich", Toast.LENGTH_LONG).show();
			}else{
				// The form keeps its input, so that it can be sent again.
				sendButton.setEnabled(true);
				Toast.makeText(getActivity(), "Versand fehlgeschlagen", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * this function shows the correct drawers which are available.
	 * @param expand whether to show the drawers or not 
	 * 
	 * */
	public void expandNotify(boolean expand){
		// getView() is null before onCreateView and after the view is destroyed, so this must only
		// be called while the view exists.
		if(expand){
			getView().findViewById(R.id.fragment_visitenkarte_drawer_feedback).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.fragment_visitenkarte_drawer_nutzungsbedingung).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.fragment_visitenkarte_drawer_uebercosmo).setVisibility(View.VISIBLE);
		}else{
			// GONE, unlike INVISIBLE, also removes the drawers from the layout, so they take up no
			// space.
			getView().findViewById(R.id.fragment_visitenkarte_drawer_feedback).setVisibility(View.GONE);
			getView().findViewById(R.id.fragment_visitenkarte_drawer_nutzungsbedingung).setVisibility(View.GONE);
			getView().findViewById(R.id.fragment_visitenkarte_drawer_uebercosmo).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Checks the fields in the order forename, last name, street, zip, place, mail, message. The
	 * first failure throws an exception of that field's own type, so only that field turns red and
	 * later fields are not checked.
	 */
	private class CheckClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			
			// Set just before every throw, so the finally block shows the error toast exactly when
			// one of the catch clauses ran.
			boolean someError = false;
			
			for(int i = 0; i <= TEXTFIELD_COUNT; i++){
				// Clears red markings from an earlier attempt before checking again.
				edtTextField[i].setTextColor(getResources().getColor(android.R.color.black));
				edtTextField[i].setHintTextColor(getResources().getColor(android.R.color.black));
			}
			try {
				// Vorname
				String forename = edtTextField[FORENAME].getText().toString();
				//Length
				if (forename.length() < 3) {
					someError = true;
					throw new ForenameException("zu kurz");
				}

				// Nachname
				String lastname = edtTextField[LASTNAME].getText().toString();
				// Length
				if (lastname.length() < 3) {
					someError = true;
					throw new LastnameException("zu kurz");
				}
				
				// Straße
				String street = edtTextField[STREET].getText().toString();
				// Filled
				if (street.isEmpty()) {
					someError = true;
					throw new StreetException("leer");
				}

				// PLZ
				String zip = edtTextField[ZIP].getText().toString();
				// Length
				if (zip.length() == 5) {
					// A five-char zip must be all digits: "12345" passes, while "1234a" throws
					// "nicht nur Zahlen".
					char[] zipBuffer = new char[zip.length()];
					zip.getChars(0, zip.length(), zipBuffer, 0);
					for (char c : zipBuffer)
						if (!Character.isDigit(c)) {
							someError = true;
							throw new ZipException("nicht nur Zahlen");
						}
				}
				else if(!zip.isEmpty()){
					someError = true;
					throw new ZipException("falsche Anzahl");
				}

				// Ort
				String place = edtTextField[PLACE].getText().toString();
				// length
				if (place.length() >= 3) {
					char[] placeBuffer = new char[place.length()];
					place.getChars(0, place.length(), placeBuffer, 0);
					for (char c : placeBuffer)
						if (Character.isDigit(c)) {
							someError = true;
							throw new PlaceException("Zahlen im Ort");
						}
				}
				else if(!place.isEmpty()){
					someError = true;
					throw new PlaceException("Ort zu kurz");
				}

				// EMail
				String mail = edtTextField[MAIL].getText().toString();
				// sombody@something.tld
				if (mail.isEmpty()) {
					someError = true;
					throw new MailException("leer");
				}
				String regex = "^[\\w\\.=-]+@[\\w\\.-]+\\.[\\w]{2,4}$";
				if (!mail.matches(regex)){
					someError = true;
					throw new MailException("falsch formatiert");
				}
				
				// Nachricht
				String message = edtTextField[MESSAGE].getText().toString();
				// length
				if (message.isEmpty()){
					someError = true;
					throw new MessageException("leer");
				}

				// Reached only when no check threw, so the form is sent only with every field
				// valid.
				sendMail();
				
				if(!someError)
					return;

			} catch (ForenameException e) {
				Log.e("FragmentVisitenkarte", "Vorname: " + e.getMessage());
				edtTextField[FORENAME].setTextColor(getResources().getColor(R.color.cosmo_red));
				edtTextField[FORENAME].setHintTextColor(getResources().getColor(R.color.cosmo_red));
			} catch (LastnameException e) {
				Log.e("FragmentVisitenkarte", "Nachname: " + e.getMessage());
				edtTextField[LASTNAME].setTextColor(getResources().getColor(R.color.cosmo_red));
				edtTextField[LASTNAME].setHintTextColor(getResources().getColor(R.color.cosmo_red));
			} catch (StreetException e) {
				Log.e("FragmentVisitenkarte", "Stra\u00dfe: " + e.getMessage());
				edtTextField[STREET].setTextColor(getResources().getColor(R.color.cosmo_red));
				edtTextField[STREET].setHintTextColor(getResources().getColor(R.color.cosmo_red));
			} catch (ZipException e) {
				Log.e("FragmentVisitenkarte", "PLZ: " + e.getMessage());
				edtTextField[ZIP].setTextColor(getResources().getColor(R.color.cosmo_red));
				edtTextField[ZIP].setHintTextColor(getResources().getColor(R.color.cosmo_red));
			} catch (PlaceException e) {
				Log.e("FragmentVisitenkarte", "Ort: " + e.getMessage());
				edtTextField[PLACE].setTextColor(getResources().getColor(R.color.cosmo_red));
				edtTextField[PLACE].setHintTextColor(getResources().getColor(R.color.cosmo_red));
			} catch (MessageException e) {
				Log.e("FragmentVisitenkarte", "Nachricht: " + e.getMessage());
				edtTextField[MESSAGE].setTextColor(getResources().getColor(R.color.cosmo_red));
				edtTextField[MESSAGE].setHintTextColor(getResources().getColor(R.color.cosmo_red));
			} catch (MailException e) {
				Log.e("FragmentVisitenkarte", "EMail: " + e.getMessage());
				edtTextField[MAIL].setTextColor(getResources().getColor(R.color.cosmo_red));
				edtTextField[MAIL].setHintTextColor(getResources().getColor(R.color.cosmo_red));
			} finally{
				if(someError)
					Toast.makeText(getActivity(), getResources().getString(R.string.formular_error), Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * Like the six classes after it, this carries only the reason text; its type picks which
		 * catch clause runs and so which field is logged and painted red.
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
		
		class MessageException extends Exception {
		
			private static final long serialVersionUID = 1L;
		
			public MessageException(String msg) {
				super(msg);
			}
		}
	}

}
