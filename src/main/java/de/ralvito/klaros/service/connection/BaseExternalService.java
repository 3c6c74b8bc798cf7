package de.ralvito.klaros.service.connection;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Pattern;

/**
 * Base class of the services that reach an external server.
 */
public abstract class BaseExternalService implements ExternalService {

	/**
	 * Fetches the page at the given URL and looks for the content pattern in it.
	 *
	 * @return null if the page answers and matches the pattern, else a message that says why not.
	 */
	protected String checkUrl(String url, String contentPattern) {
		String result;
		try {
			HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
					.connectTimeout(Duration.ofSeconds(10)).build();
			HttpResponse<String> response = client.send(
					HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build(),
					HttpResponse.BodyHandlers.ofString());
			if (Pattern.compile(contentPattern).matcher(response.body()).find()) {
				result = null;
			} else {
				result = "The page at " + url + " (HTTP " + response.statusCode()
						+ ") does not look like the expected service";
			}
		} catch (IllegalArgumentException e) {
			result = "Invalid URL " + url + ": " + e.getMessage();
		} catch (IOException e) {
			result = "Unable to reach " + url + ": " + e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			result = "Interrupted while reaching " + url;
		}
		return result;
	}
}
