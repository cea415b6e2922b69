/*
 * Sends text to an external translation HTTP service and returns its JSON reply as a
 * TranslateResponse. translate cuts the language code to its first two characters and builds a
 * TranslateRequest. sendPost serializes it with Gson and posts it with the API key header through
 * the instance's HttpClient. It parses a 200 reply and wraps any other status in an error
 * response.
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
    public static final Logger L = LoggerFactory.getLogger(Translator.class);

    public static class TranslateRequest {
        /**
         * Static and mutable, so assigning it changes the key for every later request. Gson skips
         * static fields, so the key travels only in the X-API-KEY header, not in the JSON body.
         */
        public static String API_KEY = "YOUR_API_KEY";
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
            return new TranslateResponse(false, "", error);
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
     * Built once per Translator, reused for every call and pinned to HTTP/1.1.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * lang must be non-null and at least two characters long, or substring throws; for example
     * "ru-RU" is sent as "ru".
     */
    public TranslateResponse translate(String text, String lang) throws IOException, InterruptedException {
        TranslateRequest request = new TranslateRequest(lang.substring(0, 2), text);
        return sendPost(request);
    }


    private TranslateResponse sendPost(TranslateRequest translateRequest) throws IOException, InterruptedException {
        Gson gson = new Gson();
        String body = gson.toJson(translateRequest);
        L.trace("T-L: " + translateRequest.lang);
        L.trace("T-T: " + translateRequest.text);

        HttpRequest request = HttpRequest.newBuilder()
                .header("User-Agent", "IACPaas Platform")
                .header("Content-Type", "application/json; utf-8")
                .header("X-API-KEY", TranslateRequest.API_KEY)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .uri(URI.create("https://translate-service.example/api/translate"))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Only status 200 is parsed, and the success, text and error keys fill the fields of the
        // same names. Any other status, for example 503, gives success false, empty text and error
        // "http error 503".
        if (200 == response.statusCode()) {
            return gson.fromJson(response.body(), TranslateResponse.class);
        } else {
            return TranslateResponse.error("http error " + response.statusCode());
        }
    }
}
