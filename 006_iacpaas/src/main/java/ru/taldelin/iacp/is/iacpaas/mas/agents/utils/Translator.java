/*
 * Calls an external translation HTTP service. translate trims the language code and wraps it with
 * the text in a request object, which Gson serialises into the JSON body. sendPost posts that body
 * with the key header and maps the reply into a TranslateResponse. The endpoint comes from the
 * translator.url system property, falling back to a built-in default.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.utils;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Translator {
	public static final Logger L=LoggerFactory.getLogger(Translator.class);
	/**
	 * Gson serialises this from its fields, so lang and text become the JSON keys; API_KEY is
	 * static and sent as the X-API-KEY header.
	 */
	public static class TranslateRequest {
		public static String API_KEY="YOUR_API_KEY";
		private String lang;
		private String text;

		TranslateRequest(String lang, String text) {
			this.lang = lang;
			this.text = text;
		}

		public String getLang() {
			return lang;
		}
		public String getText() {
			return text;
		}
		
	}
	
	/**
	 * Gson fills this from the reply's success, text and error keys; error() builds a failure with
	 * empty text.
	 */
	public static class TranslateResponse {
		private Boolean success;
		private String text;
		private String error;
		
		public TranslateResponse(Boolean success, String text, String error) {
			this.success = success;
			this.text = text;
			this.error = error;
		}
		
		private static TranslateResponse error(String error) {
			return new TranslateResponse(Boolean.FALSE, "", error);
		}
		
		public Boolean getSuccess() {
			return success;
		}
		
		public String getText() {
			return text;
		}
		
		public String getError() {
			return error;
		}
	}
	
	/**
	 * One client per Translator instance, reused for every request and fixed to HTTP/1.1.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.build();
	
	public TranslateResponse translate(String text, String lang) throws IOException, InterruptedException {
		// Only the first two characters of lang are sent, e.g. 'en_US' becomes 'en'; a lang
		// shorter than two characters throws StringIndexOutOfBoundsException.
		TranslateRequest request = new TranslateRequest(lang.substring(0, 2), text);
		return sendPost(request);
	}
	
	private TranslateResponse sendPost(TranslateRequest translateRequest) throws IOException, InterruptedException {
		
		Gson gson = new Gson();
		String body = gson.toJson(translateRequest);
		L.trace("T-L: "+translateRequest.lang);
		L.trace("T-T: "+translateRequest.text);
		
		HttpRequest request = HttpRequest.newBuilder()
				.header("User-Agent", "IACPaas Platform")
				.header("Content-Type", "application/json; utf-8")
				.header("X-API-KEY",TranslateRequest.API_KEY)
				.POST(HttpRequest.BodyPublishers.ofString(body))
				.uri(URI.create(System.getProperty("translator.url", "http://127.0.0.1:8931/api/translate")))
				.build();
		
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		
		// Any status other than 200 becomes a failure response such as 'http error 500' rather
		// than an exception; network failures still propagate as IOException.
		if (200 == response.statusCode()) {
			return gson.fromJson(response.body(), TranslateResponse.class);
		} else {
			return TranslateResponse.error("http error "+response.statusCode());
		}
	}
	
}
