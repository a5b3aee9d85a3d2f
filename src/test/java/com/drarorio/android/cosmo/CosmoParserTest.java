/*
 * Checks CosmoParser in two ways. First, JSON conversion: a top-level object becomes a one-element
 * list, an array becomes a list of maps, and every value, even a number like 50.5, comes back as a
 * string. Second, fetching from the local test server on port 8765: a reply that is not JSON
 * throws TypeException. A call that reaches no server returns null, even from a parser that
 * answered before.
 */
package com.drarorio.android.cosmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.drarorio.android.cosmo.tools.CosmoParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CosmoParserTest {

	@Test
	public void anObjectBecomesAListOfOneAndAnArrayAListOfMaps() {
		HashMap<String, ArrayList<HashMap<String, String>>> result = new CosmoParser().jsonDataParse(
				"{\"header\":{\"status\":\"SUCCESS\"},\"shops\":[{\"name\":\"A\",\"lat\":50.5},{\"name\":\"B\"}]}");
		assertEquals(1, result.get("header").size());
		assertEquals("SUCCESS", result.get("header").get(0).get("status"));
		assertEquals(2, result.get("shops").size());
		assertEquals("50.5", result.get("shops").get(0).get("lat"));
		assertEquals("B", result.get("shops").get(1).get("name"));
	}

	@Test
	public void aReplyThatIsNotJsonThrows() throws Exception {
		AppTestSupport.startServer();
		try {
			// The barcode path answers with an image, which the parser must reject.
			new CosmoParser().getDataFromUrl("http://localhost:8765/barcode?nr=1");
			fail("an image is no JSON reply");
		} catch (CosmoParser.TypeException expected) {
		}
	}

	@Test
	public void aCallThatGetsNoReplyGivesNullAfterAnEarlierReply() throws Exception {
		AppTestSupport.startServer();
		CosmoParser parser = new CosmoParser();
		assertEquals("ERROR", parser.getDataFromUrl("http://localhost:8765/").get("header").get(0).get("status"));
		// Nothing is expected to listen on port 1, so the call fails and returns null instead of
		// the earlier reply.
		assertNull(parser.getDataFromUrl("http://localhost:1/"));
	}
}
