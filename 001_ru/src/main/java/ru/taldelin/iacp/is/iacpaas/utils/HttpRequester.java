/*
 * Sends one HTTP request per call and returns the reply body with its content type. A GET carries
 * the parameters in the query string. A POST builds a multipart body of UTF-8 text parts and file
 * parts; each file Blob is first written to a temporary file in a directory created for that call
 * under the system temp dir. That directory is deleted after the request finishes or fails, and a
 * reply with no entity ends in a StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Executes outgoing HTTP requests (GET or multipart POST) and returns the reply body
 */
public class HttpRequester {


    public static final Logger L = LoggerFactory.getLogger(HttpRequester.class);


    /**
     * Reply holder: the whole body as a Blob and the Content-Type header value, which is null when
     * the server sends none.
     */
    public static class HTTPreply {

        public Blob data;
        public String type;

        public HTTPreply(Blob data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    /**
     * params must be non-null in both modes, while files is read only for POST and must then be
     * non-null; the first key of each map becomes the part or query name.
     */
    public static HTTPreply executeHttpRequest(String targetURL, Map<String, String> params,
            Map<String, Blob> files, boolean asGet) throws Exception {
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpRequestBase requestData;
            File postFilesDir = null;
            if (asGet) {
                URIBuilder uri = new URIBuilder(targetURL, StandardCharsets.UTF_8);
                for (Map.Entry<String, String> par : params.entrySet()) {
                    uri.addParameter(par.getKey(), par.getValue());
                }
                requestData = new HttpGet(uri.build());
            } else {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setCharset(StandardCharsets.UTF_8);
                for (Map.Entry<String, String> par : params.entrySet()) {
                    builder.addPart(par.getKey(), new StringBody(par.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8))).setCharset(StandardCharsets.UTF_8);
                }
                // The random long suffix gives each call its own directory, so concurrent POSTs
                // never share temp files; the number may be negative.
                String postFilesDirName = System.getProperty("java.io.tmpdir") + File.separator + "mas-post-files" + (new SecureRandom()).nextLong();
                postFilesDir = new File(postFilesDirName);
                postFilesDir.mkdir();
                try {
                    for (Map.Entry<String, Blob> file : files.entrySet()) {
                        builder.addPart(file.getKey(), makeFile(file.getKey(), file.getValue(), postFilesDir));
                    }
                    requestData = new HttpPost(targetURL);
                    ((HttpPost) requestData).setEntity(builder.build());
                } catch (Exception e) {
                    // The finally block below is not reached when building the body fails, so the
                    // directory is removed here before rethrowing.
                    FileUtils.deleteQuietly(postFilesDir);
                    throw e;
                }
            }
            long startReqTime = System.currentTimeMillis();
            try {
                try (CloseableHttpResponse response = httpclient.execute(requestData)) {
                    // The time logged covers only the wait for execute to return, not the reading
                    // of the body below.
                    L.trace("External server: request address - " + targetURL + "; time (ms) - " + (System.currentTimeMillis() - startReqTime));
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        InputStream is = resEntity.getContent();
                        byte[] bytes = IOUtils.toByteArray(is);
                        // The body is read fully into memory before the response closes, and every
                        // reply Blob gets the same fixed file name.
                        return new HTTPreply(new Blob("blob.dat", bytes), resEntity.getContentType() != null ? resEntity.getContentType().getValue() : null);
                    }
                }
            } finally {
                if (!asGet) {
                    // Deletion waits until the request has been sent, because each FileBody
                    // streams its content from a temp file in this directory.
                    FileUtils.deleteDirectory(postFilesDir);
                }
            }
        }
        // Reached only when the response carried no entity.
        throw new StorageException("Не удалось выполнить запрос или получен некорректный ответ");
    }

    private static FileBody makeFile(String fileName, Blob blob, File postFilesDir) throws Exception {
        byte[] bytes = blob.getBytes();
        // createTempFile rejects prefixes shorter than three characters, so a part named "ab"
        // becomes the prefix "ab___"; the random part it adds keeps same-named files apart.
        File tempFile = File.createTempFile(fileName.length() < 3 ? fileName + "___" : fileName, "", postFilesDir);
        FileOutputStream fos = new FileOutputStream(tempFile);
        fos.write(bytes);
        fos.close();
        return new FileBody(tempFile);
    }
}
