// Stand-in for the web system that talks to ui/UiStarter: sends one request in UiStarter's wire format and prints the reply.
package webclient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: java stubs/webclient/UiClient.java HOST PORT [name=value ...] [@param=FILE[:mime] ...]
 * Each name=value is sent URL-encoded on its own line; each @param=FILE is sent in the upload header.
 * Example: java stubs/webclient/UiClient.java 127.0.0.1 2222 '$user_id=2' action=init
 */
public class UiClient {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: UiClient HOST PORT [name=value ...] [@param=FILE[:mime] ...]");
            System.exit(2);
        }
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        DataOutputStream up = new DataOutputStream(upload);
        int files = 0;
        for (int i = 2; i < args.length; i++) {
            String a = args[i];
            int p = a.indexOf('=');
            if (p <= 0) continue;
            if (a.startsWith("@")) {
                String param = a.substring(1, p);
                String file = a.substring(p + 1);
                String mime = "application/octet-stream";
                int m = file.lastIndexOf(':');
                if (m > 0) { mime = file.substring(m + 1); file = file.substring(0, m); }
                byte[] data = Files.readAllBytes(Path.of(file));
                up.writeInt(data.length);
                up.write(param.getBytes(StandardCharsets.ISO_8859_1)); up.write(0);
                up.write(Path.of(file).getFileName().toString().getBytes(StandardCharsets.UTF_8)); up.write(0);
                up.write(mime.getBytes(StandardCharsets.ISO_8859_1)); up.write(0);
                up.write(data);
                files++;
            } else {
                lines.add(URLEncoder.encode(a.substring(0, p), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(a.substring(p + 1), StandardCharsets.UTF_8));
            }
        }
        try (Socket s = new Socket(args[0], Integer.parseInt(args[1]))) {
            OutputStream os = s.getOutputStream();
            if (files > 0) {
                DataOutputStream d = new DataOutputStream(os);
                d.write(0);
                d.writeInt(files);
                d.write(upload.toByteArray());
            }
            os.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            s.shutdownOutput();
            InputStream is = s.getInputStream();
            byte[] reply = is.readAllBytes();
            System.out.write(reply);
            System.out.println();
            System.out.flush();
        }
    }
}
