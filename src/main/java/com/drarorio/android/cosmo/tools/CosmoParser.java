package com.drarorio.android.cosmo.tools;

import android.util.Log;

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
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts to a server and turns its JSON reply into a map from each top-level key to a list of flat
 * string maps.
 */
public class CosmoParser {
	/* json key */
	public static final String KEY_DB = "db";
	public static final String KEY_USER = "user";
	public static final String KEY_HEADER = "header";
	public static final String KEY_HEADER_STATUS = "status";
	// content type of the last response
	private String type;

	/**
	 * Connect with Cosmo-Server and get results via json.
	 * 
	 * @param url	API and post attributes
	 * @throws TypeException	when the server not return the JSON format
	 * @return get the JSON format result
	 */
	public HashMap<String, ArrayList<HashMap<String, String>>> getDataFromUrl(
			String url) throws TypeException {
		String data = null;
		type = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			// Every exception in this block is only printed. Before a reply arrives, that leaves type
			// null, and the result is null.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			// If the reply has no Content-type header, getFirstHeader returns null. The resulting
			// exception is printed and type is not updated.
			type = httpResponse.getFirstHeader("Content-type").getValue();
			Header header = httpResponse
					.getFirstHeader("Content-Encoding");
			if (header != null) {
				if (header.getValue()
						.equals("gzip")) {
					GZIPInputStream gZIPInputStream = new GZIPInputStream(
							httpEntity.getContent());
					data = convertStreamToString(gZIPInputStream);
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
		HashMap<String, ArrayList<HashMap<String, String>>> result = null;
		// The result is null when this reply brought no content type, or none came.
		if(type!=null){
			// A substring match, so a type with parameters such as "application/json;
			// charset=utf-8" is also accepted.
			if(type.contains("application/json")){
				result = jsonDataParse(data);
			}else{
				throw new TypeException();
			}
		}
		return result;
	}

	/**
	 * 
	 * @param data
	 *            JSON format data of results
	 * @return HashMap of results
	 */
	public HashMap<String, ArrayList<HashMap<String, String>>> jsonDataParse(
			String data) {
		HashMap<String, ArrayList<HashMap<String, String>>> result = new HashMap<String, ArrayList<HashMap<String, String>>>();
		try {
			JSONObject jSon_data = new JSONObject(data);
			Iterator<?> iterator = jSon_data.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				Log.i("CosmoParser", "-" + key);
				JSONObject structure;
				JSONArray structure_w_array;
				ArrayList<HashMap<String, String>> subMapList = new ArrayList<HashMap<String, String>>();
				// The value is read as an object first and as an array on failure. If it is
				// neither, the exception ends the whole parse, and keys already read are kept.
				try {
					// only one in key
					structure = jSon_data.getJSONObject(key);
					Iterator<?> iterator_structure = structure.keys();
					HashMap<String, String> subMap = new HashMap<String, String>();
					while (iterator_structure.hasNext()) {
						String skey = (String) iterator_structure.next();
						Log.i("CosmoParser", "    " + skey + ":"
								+ structure.get(skey));
						// Values are stored as text, so nested objects or arrays become their JSON
						// string.
						subMap.put(skey, String.valueOf(structure.get(skey)));
					}
					// A single object still becomes a list of one map.
					subMapList.add(subMap);
				} catch (JSONException e) {
					// multiple in key
					structure_w_array = jSon_data.getJSONArray(key);
					for (int l = 0; l < structure_w_array.length(); l++) {
						Iterator<?> iterator_structure = structure_w_array
								.getJSONObject(l).keys();
						HashMap<String, String> subMap = new HashMap<String, String>();
						while (iterator_structure.hasNext()) {
							String skey = (String) iterator_structure.next();
							Log.i("CosmoParser",
									l
											+ "    "
											+ skey
											+ ":"
											+ structure_w_array
													.getJSONObject(l).get(skey));
							subMap.put(skey, String.valueOf(structure_w_array
									.getJSONObject(l).get(skey)));
						}
						subMapList.add(subMap);
					}
				}
				result.put(key, subMapList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Convert inputStream to String
	 * 
	 * @param is
	 * @return content of the stream, or an empty string for a null stream
	 * @throws IOException
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		String result;
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				// Uses the platform default charset, not the UTF-8 used for uncompressed replies.
				Reader reader = new BufferedReader(new InputStreamReader(is));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			result = writer.toString();
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * An inner class, so an instance needs an enclosing CosmoParser.
	 */
	public class TypeException extends Exception {

		private static final long serialVersionUID = 1L;

		public TypeException() {
			super();
		}

		public TypeException(String message) {
			super(message);
		}

	}

}
