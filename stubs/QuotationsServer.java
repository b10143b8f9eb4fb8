// Stand-in for the portal's REST endpoint of the quotations: a small working replacement on
// localhost that holds the quotations of a JSON file, filters them on GET in pages of two, merges
// PATCH bodies into them and asks for the portal's default admin by HTTP Basic.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotationsServer {

	public QuotationsServer(Path file) throws IOException {
		_quotations = new JSONArray(Files.readString(file));
		_httpServer = HttpServer.create(
			new InetSocketAddress("localhost", 0), 0);
		_httpServer.createContext("/o/c/quotations", this::_handle);
		_httpServer.start();
	}

	public JSONArray getQuotations() {
		return _quotations;
	}

	public String getURL() {
		return "http://localhost:" + _httpServer.getAddress().getPort();
	}

	public void stop() {
		_httpServer.stop(0);
	}

	private synchronized void _handle(HttpExchange httpExchange)
		throws IOException {

		Object answer = null;
		int status = 401;

		if (("Basic " + Base64.getEncoder().encodeToString(
				"test@liferay.com:test".getBytes(StandardCharsets.UTF_8))).equals(
					httpExchange.getRequestHeaders().getFirst("Authorization"))) {

			if (httpExchange.getRequestMethod().equals("GET")) {
				// The query is read only as filter=field eq value with an optional page, and pages
				// always hold two items, whereas the portal's headless endpoints take a pageSize,
				// 20 by default.
				String[] filter = URLDecoder.decode(
					httpExchange.getRequestURI().getRawQuery() + "&page=1",
					StandardCharsets.UTF_8
				).replaceFirst(
					"^filter=", ""
				).split(" eq |&page=");

				JSONArray items = new JSONArray();
				int count = 0;

				for (Object quotation : _quotations) {
					if (filter[1].equals(
							String.valueOf(
								((JSONObject)quotation).opt(filter[0]))) &&
						(count++ / 2 + 1 == Integer.parseInt(filter[2]))) {

						items.put(quotation);
					}
				}

				answer = new JSONObject().put("items", items).put(
					"lastPage", (count + 1) / 2);
			}
			else {
				// Any method but GET merges the body like PATCH, whereas the portal's PUT replaces
				// the entry.
				JSONObject body = new JSONObject(
					new String(
						httpExchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8));

				for (Object quotation : _quotations) {
					JSONObject item = (JSONObject)quotation;

					if (httpExchange.getRequestURI().getPath().equals(
							"/o/c/quotations/" + item.get("id"))) {

						body.keySet().forEach(
							key -> item.put(key, body.get(key)));
						answer = item;
					}
				}
			}

			status = (answer == null) ? 404 : 200;
		}

		byte[] bytes = (answer == null) ? new byte[0] :
			answer.toString().getBytes(StandardCharsets.UTF_8);

		httpExchange.sendResponseHeaders(
			status, (bytes.length == 0) ? -1 : bytes.length);
		httpExchange.getResponseBody().write(bytes);
		httpExchange.close();
	}

	private final HttpServer _httpServer;
	private final JSONArray _quotations;

}
