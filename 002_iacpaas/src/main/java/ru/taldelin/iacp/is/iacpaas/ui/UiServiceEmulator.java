/*
 * Standalone runner that serves the UI agent through a minimal HTTP server on port 8080. main
 * boots the system with UI options and creates the UI agent node for the initial user and service.
 * It then launches the node set and accepts connections forever, handing each socket to its own
 * SocketProcessor thread. Each processor handles one request. A POST body, or a GET of "/", is
 * parsed into parameters and passed to the agent, and the agent's result is wrapped in an HTML
 * page with optional CSS. Any other GET path serves a file from etc/my/web-ui/ by its base name.
 * The socket is closed after one response.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.bootstrap.UiBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.IService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ThreadedStandaloneNodeSetLauncher;
import ru.taldelin.iacp.is.iacpaas.mas.agents.UiAgentImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class UiServiceEmulator {


    /**
     * Empty parameter list returned for a GET of "/", so the agent runs with no input values.
     */
    private static final String[] INIT_DATA = new String[]{};

    private static final String FILES_PLACE = "etc/my/web-ui/";

    private static final String SERVER_NAME = "Server: " + UiServiceEmulator.class.getSimpleName() + "\r\n";

    /**
     * Set once in main before any connection is accepted, then shared by every processor thread.
     */
    private static UiAgentImpl uia;

    public static void main(String[] args) throws Throwable {
        UiBootstrapper.bootstrap("SimpleUiAgentTest", args);

        IService serv = IacpaasToolboxImpl.get().service().getService(UiBootstrapper.initialUserAndService);
        IConcept user = IacpaasToolboxImpl.get().service().getUser(UiBootstrapper.initialUserAndService);

        ThreadedStandaloneNodeSetLauncher launcher =
                (ThreadedStandaloneNodeSetLauncher) ((MasFacetImpl) (IacpaasToolboxImpl.get().mas()))
                        .prepareStandaloneNodeSetLauncher(serv, user);

        uia = (UiAgentImpl) launcher.createIoNode(Pathes.join(new String[]{Names.UI_FOLDER_FULL_NAME, "Интерфейсный Агент"}),
                launcher.getInitialRunningService());

        launcher.launch();
        Thread.sleep(500);

        ServerSocket ss = new ServerSocket(8080);

        // Writes an empty marker file only when /tmp exists. A failure to create it ends main with
        // the exception.
        if (new File("/tmp").isDirectory()) {

            Writer w = new OutputStreamWriter(new FileOutputStream("/tmp/reload-tab-in-firefox"), StandardCharsets.UTF_8);
            w.write("");
            w.close();
        }

        // The loop never exits, so the server socket is never closed here.
        while (true) {
            Socket s = ss.accept();
            new Thread(new SocketProcessor(s)).start();
        }
    }

    private static class SocketProcessor implements Runnable {

        private Socket s;
        private InputStream is;
        private OutputStream os;
        private String requiredFile;

        /**
         * Runs on the accepting thread, so an IOException while taking the streams propagates out
         * of main and stops the server.
         */
        public SocketProcessor(Socket s) throws IOException {
            this.s = s;
            this.is = s.getInputStream();
            this.os = s.getOutputStream();
        }

        @Override
        public void run() {
            try {

                // readInput sets requiredFile. Null sends the request to the agent: POST, GET of
                // "/", and also other methods or an empty request, for which data is null.
                String[] data = readInput();

                if (requiredFile == null) {
                    String css = "";
                    // The stylesheet is read on every request, so edits to css.css show on the
                    // next page load.
                    File fcss = new File(FILES_PLACE + "css.css");
                    if (fcss.exists()) {
                        byte[] cssContents = new byte[(int) fcss.length()];
                        try (FileInputStream fis = new FileInputStream(fcss)) {
                            fis.read(cssContents);
                        }
                        css = "<style type=\"text/css\">" + new String(cssContents, StandardCharsets.UTF_8) + "</style>";
                    }

                    Map<String, String> input = new HashMap<String, String>();
                    Map<String, String> session = new HashMap<String, String>();

                    UiStarter.parseParams(data, input, session);

                    Object result = uia.process(input, session, null);

                    writeResponse("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" + css + "</head><body>\n" + result + "\n</body></html>");

                } else {
                    // requiredFile is only a lowercased base name, so "/img/Logo.PNG" looks up
                    // etc/my/web-ui/logo.png.
                    File f = new File(FILES_PLACE + requiredFile);
                    if (f.exists()) {
                        // Static files get a Content-Length header but no Content-Type.
                        String response = "HTTP/1.1 200 OK\r\n" +
                                SERVER_NAME +
                                "Content-Length: " + f.length() + "\r\n" +
                                "Connection: close\r\n\r\n";
                        os.write(response.getBytes(StandardCharsets.UTF_8));
                        byte[] res = new byte[(int) f.length()];

                        try (FileInputStream fis = new FileInputStream(f)) {
                            fis.read(res);
                        }

                        os.write(res);
                    } else {
                        // The 404 response has no body; the connection still ends in finally.
                        String response = "HTTP/1.1 404 Not Found\r\n\r\n";
                        os.write(response.getBytes(StandardCharsets.UTF_8));
                    }

                    os.flush();
                }
            } catch (Throwable t) {

                // Any failure, including an error from the agent or a bad Content-Length, becomes
                // a 200 page showing the stack trace.
                Writer result = new StringWriter();
                t.printStackTrace(new PrintWriter(result));

                try {
                    writeResponse("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body><h1>ОШИБКА</h1><pre>\n" + result.toString() + "\n</pre></body></html>");
                } catch (IOException e) {
                    System.out.println("Сегодня неудачный день :(");
                    e.printStackTrace();
                }

            } finally {
                // Closing after each response matches the Connection: close header sent with it.
                try {
                    s.close();
                } catch (Throwable t) {
                    System.out.println("Сегодня неудачный день :(");
                    t.printStackTrace();
                }
            }
        }

        /**
         * The headers are ASCII, so encoding the whole response at once leaves the body bytes
         * exactly as counted. For example, "ОШИБКА" is 6 characters but 12 bytes.
         */
        private void writeResponse(String s) throws IOException {
            // длина тела в байтах UTF-8, а не в символах
            byte[] body = s.getBytes(StandardCharsets.UTF_8);
            String response = "HTTP/1.1 200 OK\r\n" +
                    SERVER_NAME +
                    "Content-Type: text/html\r\n" +
                    "Content-Length: " + body.length + "\r\n" +
                    "Connection: close\r\n\r\n";
            String result = response + s;
            os.write(result.getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        /**
         * Reads only the request line and, for POST, the headers up to the blank line and then the
         * body. requiredFile is reset first because it carries the routing decision back to run.
         */
        private String[] readInput() throws IOException {
            requiredFile = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String s;
            String queryType = br.readLine();

            if (null != queryType) {
                if (queryType.startsWith("POST")) {
                    int len = 0;
                    // The header name match is exact and case-sensitive, and all other headers are
                    // skipped. Without the header len stays 0, the body is "", and the split
                    // yields one empty parameter.
                    while (null != (s = br.readLine()) && 0 != s.length()) {

                        String CL = "Content-Length: ";

                        if (s.startsWith("Content-Length: ")) {
                            // A non-numeric value throws NumberFormatException, which run turns
                            // into the error page.
                            len = Integer.parseInt(s.substring(CL.length()));
                        }
                    }

                    if (len < 0) {
                        throw new IOException("Некорректно задан заголовок Content-Length");
                    }
                    StringBuilder postB = new StringBuilder();
                    char[] buf = new char[8192];
                    while (postB.length() < len) {
                        // Asks for at most the count still missing, so no more is read than len. A
                        // stream that ends early raises an IOException.
                        int n = br.read(buf, 0, Math.min(buf.length, len - postB.length()));
                        if (n < 0) {
                            throw new IOException("Не удалось прочитать ожидаемое количество байт");
                        }
                        postB.append(buf, 0, n);
                    }
                    String post = postB.toString();

                    // The body is split on & and UiStarter.parseParams decodes each name and value,
                    // so an encoded %26 stays inside its value, e.g. a=1&b=x%26y gives a=1 and b=x&y.
                    return post.split("&");

                } else if (queryType.startsWith("GET")) {
                    // "GET /x.css HTTP/1.1" splits into method, path and version, so params[1] is
                    // the path.
                    String[] params = queryType.split(" ");
                    if ("/".equals(params[1])) {
                        return INIT_DATA;
                    } else {
                        // Only the last path segment is kept and lowercased: "/a/B.JS" becomes
                        // "b.js".
                        requiredFile = new File(params[1]).getName().toLowerCase();
                    }
                }
            }
            return null;
        }

    }

}
