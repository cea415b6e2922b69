/*
 * Runs a socket front end that passes web-tier requests to the multi-agent UI agent and writes the
 * agent's answers back. main bootstraps the platform, queues the initial service and any
 * sub-services on a launcher, creates the UI agent's IO node, launches, and then blocks in listen.
 * listen accepts connections and hands each socket to a RequestCalculator on a fixed thread pool.
 * RequestCalculator reads an optional binary file preamble, then newline-separated key=value lines
 * until end of stream. It splits these into ordinary and session parameters with parseParams,
 * calls UiAgentImpl.process, and writes the result in a framing chosen by the result's type.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.UiBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.MasServiceFacet;
import ru.taldelin.iacp.is.iacpaas.mas.RunningServiceCentralNodeImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ThreadedStandaloneNodeSetLauncher;
import ru.taldelin.iacp.is.iacpaas.mas.agents.UiAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class UiStarter {

    public static final Logger L = LoggerFactory.getLogger(UiStarter.class);

    /**
     * Sent raw before an attachment's name length, name bytes and blob content, so the receiver
     * can tell a file download from other answer kinds.
     */
    private static final byte[] ATTACHMENT_SIGNATURE = {65, 84, 84, 65, 67, 72};
    /**
     * Sent raw before the UTF-8 redirect URL; nothing follows the URL but the end of the output
     * stream.
     */
    private static final byte[] REDIRECT_SIGNATURE = {0x52, 0x45, 0x44, 0x49, 0x52, 0x45, 0x43, 0x54};

    /**
     * These text prefixes are written by printString directly before the UTF-8 body, with no
     * separator or length field. A plain String result is sent with no prefix.
     */
    private static final String STRING_SIGNATURE = "STRING";
    private static final String PAGE_SIGNATURE = "PAGE";
    private static final String JSON_SIGNATURE = "JSON";
    private static final String TPIR_SIGNATURE = "TPIR";

    /**
     * The inner finally always calls WholeSystemBootstrapper.unBootstrap, even after a failure.
     * The inner catch takes every Throwable, so a StorageException reaching the outer catch can
     * come only from that unBootstrap call.
     */
    public static void main(String[] args) {
        try {
            try {
                L.info("Настраиваюсь...");
                UiBootstrapper.bootstrap("UiStarter", args);
                L.trace("Получаю сервис на запуск начального решателя ({})", UiBootstrapper.initialUserAndService);
                final MasServiceFacet msf = IacpaasToolboxImpl.get().service();
                final MasFacetImpl mas = (MasFacetImpl)IacpaasToolboxImpl.get().mas();

                final IService initialService = msf.getService(UiBootstrapper.initialUserAndService);
                final IConcept initialServiceUser = msf.getUser(UiBootstrapper.initialUserAndService);

                L.trace("Получен пользователь, запускающий начальный решатель ({})", initialServiceUser);

                L.trace("Создаю запускатель");
                final ThreadedStandaloneNodeSetLauncher launcher = (ThreadedStandaloneNodeSetLauncher)mas.prepareStandaloneNodeSetLauncher(initialService, initialServiceUser);
                // Each sub-service is granted access to its user before runService, and all are
                // queued before launch() starts the node set.
                if(UiBootstrapper.subUsersAndServices != null) {
                    L.trace("Запускаю остальные сервисы");
                    for (final String subUserAndService : UiBootstrapper.subUsersAndServices) {
                        final IService subService = msf.getService(subUserAndService);
                        final IConcept subServiceUser = msf.getUser(subUserAndService);
                        mas.grantAccessToServiceAndComponents(subServiceUser, subService);

                        launcher.runService(subService, subServiceUser);
                    }
                }
                L.trace("Запускаю io-узел");
                // Created before launch() so the initial running service already has the UI view
                // set when it starts.
                final UiAgentImpl uia = createUiAgent(launcher);

                launcher.launch();

                Thread.sleep(500L);

                L.info("Запускаю цикл ожидания и обработки запросов...");
                listen(UiBootstrapper.getUiPort(), uia);
            } catch (Throwable t) {
                L.error("Обнаружена ошибка (thr)", t);
            } finally {
                WholeSystemBootstrapper.unBootstrap();
            }
        } catch (StorageException e) {
            L.error("Обнаружена ошибка (se)", e);
        }
    }

    /**
     * Creates the IO node for the UI agent in the UI folder, bound to the launcher's initial
     * running service. It then registers that agent's pointer as the service's UI view, so output
     * from the service reaches this agent.
     */
    public static UiAgentImpl createUiAgent(ThreadedStandaloneNodeSetLauncher launcher) throws PlatformException {
        final UiAgentImpl uia = (UiAgentImpl) launcher.createIoNode(
                Pathes.join(Names.UI_FOLDER_FULL_NAME, "Интерфейсный Агент"),
                launcher.getInitialRunningService()
        );
        ((RunningServiceCentralNodeImpl)launcher.getInitialRunningService()).setUiView(uia.getAgentPtr());
        return uia;
    }

    /**
     * Binds to the configured UI address with a backlog of 10 and loops forever. Each accepted
     * socket runs on a pool whose size is MasBootstrapper.workNodeCount, so at most that many
     * requests are processed at once and the rest queue. A failed accept is logged and the loop
     * continues; the method returns only by an exception from binding.
     */
    public static void listen(int port, UiAgentImpl uia) throws IOException {
        final ExecutorService threadPool = Executors.newFixedThreadPool(MasBootstrapper.workNodeCount);

        try (ServerSocket ss = new ServerSocket(port, 10, InetAddress.getByName(UiBootstrapper.getUiIpAddress()))) {
            L.info("Ожидаю подключений...");
            for (;;) {
                try {
                    final Socket client = ss.accept();
                    threadPool.execute(new RequestCalculator(client, uia));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    L.error("Ошибка при получении данных от web-системы: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Handles one connection from start to finish and owns the socket, closing it in finally
     * whatever happens.
     */
    final static class RequestCalculator implements Runnable {

        private Socket client;
        private UiAgentImpl uia;

        public RequestCalculator(Socket client, UiAgentImpl uia) {
            this.client = client;
            this.uia = uia;
        }

        @Override
        public void run() {
            try {
                // Each read may block at most 100 ms. A slower sender triggers
                // SocketTimeoutException, which is an IOException, so the request is dropped: it
                // is logged and the socket is closed with no answer.
                client.setSoTimeout(100);
                InputStream is = new BufferedInputStream(client.getInputStream());
                // The first byte picks the format. A zero byte starts a file preamble: a
                // big-endian file count, then for each file a length, three zero-terminated
                // strings (parameter, name, type) and that many content bytes. Any other first
                // byte is pushed back by reset so the text reader sees it.
                is.mark(2);
                UiParamsMessage.File[] files = null;
                if(is.read() == 0) {
                    L.trace("Обрабатываю загрузку файлов...");
                    int count = readInt((BufferedInputStream) is);
                    if(count < 0)
                        throw new IOException("Negative file count: " + count);
                    final List<UiParamsMessage.File> fileList = new ArrayList<>();
                    for(int i = 0; i < count; i++) {
                        L.trace("данные о файле:");
                        int len = readInt((BufferedInputStream) is);
                        String param = readNullTerminatedString(is);
                        L.trace(" имя параметра: " + param);
                        // readNullTerminatedString maps each byte to one char. Re-encoding as
                        // ISO-8859-1 recovers the original bytes, which are then decoded as UTF-8:
                        // the two bytes 0xD0 0x90 become one Cyrillic character rather than two
                        // Latin-1 ones.
                        String name = new String(readNullTerminatedString(is).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                        L.trace(" имя файла: " + name);
                        String type = readNullTerminatedString(is);
                        L.trace(" тип файла: " + type);

                        Blob data = new Blob(name, read(is, len));
                        fileList.add(new UiParamsMessage.File(param, name, type, data));
                    }
                    files = fileList.toArray(new UiParamsMessage.File[0]);
                } else {
                    is.reset();
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                List<String> query = new ArrayList<>();
                L.trace("╔══════════════════════════════════════════════════════════════════════════════╗");
                String ln;
                // Reads lines until end of stream, so the sender must close its output side.
                // Otherwise readLine waits until the 100 ms timeout aborts the request.
                while((ln = br.readLine()) != null) {
                    final int length = ln.length();
                    L.trace(ln.substring(0, Math.min(length, 256)) + (length > 256 ? " ⋯" : ""));
                    query.add(ln);
                }
                L.trace("╚══════════════════════════════════════════════════════════════════════════════╝");
                client.shutdownInput();

                Object result;
                try {
                    final Map<String, String> params = new HashMap<>();
                    final Map<String, String> sessionParams = new HashMap<>();
                    UiStarter.parseParams(query.toArray(new String[query.size()]), params, sessionParams);
                    // A request with no "$"-prefixed or "solver" parameter never reaches the
                    // agent; the caller gets an error text instead.
                    if(sessionParams.size() > 0) {
                        result = uia.process(params, sessionParams, files);
                    } else {
                        result = "Ошибка! Пришёл запрос без данных сессии.";
                        L.error(result.toString());
                    }
                } catch (Exception e) {
                    Writer r = new StringWriter();
                    L.error("Ошибка при обработке запроса мультиагентной системой", e);
                    e.printStackTrace(new PrintWriter(r));
                    result = "ERROR! " + r.toString();
                }


                // Branch order matters only as a type check; each result type maps to one framing.
                // An unknown type writes nothing, and the client sees only the output shutdown.
                if(result instanceof String) {
                    final String resStr = (String)result;
                    L.trace("Формирую результат (String) - Размер: " + String.format("%,d", printString(client, null, resStr)));
                    L.trace("Ответ (начало): " + resStr.substring(0, Math.min(150, resStr.length())));
                } else if(result instanceof HtmlRenderBase.Attachment) {
                    L.trace("Формирую результат (HtmlRender.Attachment)");
                    HtmlRenderBase.Attachment att = (HtmlRenderBase.Attachment)result;
                    OutputStream os = client.getOutputStream();

                    os.write(ATTACHMENT_SIGNATURE);
                    final byte[] fn = att.filename.getBytes(StandardCharsets.UTF_8);
                    L.trace("Размер имени файла - " + fn.length);
                    // OutputStream.write(int) emits only the low eight bits of the length value.
                    os.write(fn.length);
                    os.write(fn);

                    final int copiedLength = IOUtils.copy(att.blob, os);
                    L.trace("Скопировал в клиента байт - " + String.format("%,d", copiedLength));
                } else if(result instanceof HtmlRenderBase.Redirect) {
                    L.trace("Формирую результат (HtmlRender.Redirect)");
                    final HtmlRenderBase.Redirect redir = (HtmlRenderBase.Redirect)result;
                    OutputStream os = client.getOutputStream();

                    os.write(REDIRECT_SIGNATURE);
                    String url = redir.page;
                    // Parameters are appended after "?" only when non-empty. Page "p" with params
                    // "a=1" sends "p?a=1", and empty params send just "p".
                    if(redir.params != null && redir.params.length() > 0) {
                        url += "?" + redir.params;
                        L.trace("redirP:"+redir.params);
                    }
                    os.write(url.getBytes(StandardCharsets.UTF_8));
                } else if(result instanceof UiAgentImpl.StringResult) {
                    L.trace("Формирую результат (UiAgentImpl.StringResult) - Размер: " + String.format("%,d", printString(client, STRING_SIGNATURE, ((UiAgentImpl.StringResult) result).res)));
                } else if(result instanceof UiAgentImpl.InforesourceResult) {
                    final UiAgentImpl.InforesourceResult r = (UiAgentImpl.InforesourceResult)result;
                    // isJSON selects the JSON prefix, otherwise the TPIR prefix; the body string
                    // is the same field in both cases.
                    L.trace("Формирую результат (UiAgentImpl.InforesourceResult) - Размер: " + String.format("%,d", (r.isJSON ? printString(client, JSON_SIGNATURE, r.res) : printString(client, TPIR_SIGNATURE, r.res))));
                } else if(result instanceof UiAgentImpl.JsonResult) {
                    L.trace("Формирую результат (UiAgentImpl.JsonResult) - Размер: " + String.format("%,d", printString(client, JSON_SIGNATURE, ((UiAgentImpl.JsonResult)result).res)));
                } else if(result instanceof UiAgentImpl.PageResult) {
                    L.trace("Формирую результат (UiAgentImpl.PageResult) - Размер: " + String.format("%,d", printString(client, PAGE_SIGNATURE, ((UiAgentImpl.PageResult)result).res)));
                } else {
                    L.trace("Формирую результат... ошибка! неподходящий тип результата: " + result.getClass());
                }
                // Half-closing the output marks the end of the answer for the reader, since no
                // framing carries a total length.
                client.shutdownOutput();
            } catch (IOException ex) {
                L.error("Ошибка при получении данных от web-системы (thread): " + ex.getMessage());
            } finally {
                try {
                    client.close();
                } catch (IOException ex) {
                    L.error("Ошибка при закрытии соединения: " + ex.getMessage());
                }
            }
        }
    }
    /**
     * Writes the optional prefix and the text as UTF-8, then flushes; the writer is not closed, so
     * the socket stays open. The returned count is the UTF-8 byte length of outputStr alone,
     * without the prefix, and is used only for logging.
     */
    private static int printString(final Socket clientSocket, final String signature, final String outputStr) throws IOException {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream(), StandardCharsets.UTF_8), true);
        if(signature != null) {
            out.print(signature);
        }
        out.print(outputStr);
        out.flush();

        final byte[] bytes = outputStr.getBytes(StandardCharsets.UTF_8);
        return bytes.length;
    }

    private static int readInt(final BufferedInputStream is) throws IOException {
        // big-endian 32-bit int
        final byte b[] = read(is, 4);
        // Bytes 00 00 01 02 give 1 << 8 | 2 = 258. A first byte of 0x80 or higher yields a
        // negative int, which callers reject through their negative checks.
        return (((b[3] & 0xff)) | (((b[2] & 0xff)) << 8) | ((b[1] & 0xff) << 16) | ((b[0] & 0xff) << 24));
    }

    /**
     * Stops at a zero byte, which is consumed, or at end of stream, which returns what was read so
     * far. Each byte becomes the char with the same code, 0 to 255.
     */
    private static String readNullTerminatedString(final InputStream is) throws IOException {
        final StringBuilder sb = new StringBuilder();
        int b;
        while((b = is.read()) != -1 && b != 0)
            sb.append((char)b);
        return sb.toString();
    }

    /**
     * Builds a fresh UiAgentImpl with null arguments, passes no files, and casts the answer to
     * String. Only PlatformException is turned into an HTML error page; other exceptions propagate
     * to the caller.
     */
    public static String process(final String[] q) {
        try {
            final Map<String, String> params = new HashMap<>();
            final Map<String, String> sessionParams = new HashMap<>();
            parseParams(q, params, sessionParams);

            final UiAgentImpl uia = new UiAgentImpl(null, null);
            return (String)uia.process(params, sessionParams, null);
        } catch (PlatformException e) {
            Writer err = new StringWriter();
            e.printStackTrace(new PrintWriter(err));
            return "Exception!<br><pre>" + err.toString() + "</pre>";
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked. For len 10000 it reads at
     * most 8192, then the remaining 1808. Zero returns an empty array, and end of stream before
     * len bytes throws.
     */
    private static byte[] read(final InputStream is, final int len) throws IOException {
        if(len < 0)
            throw new IOException("Negative length: " + len);
        final ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 8192));
        final byte[] chunk = new byte[8192];
        int ln = len;
        while(ln > 0) {
            final int r = is.read(chunk, 0, Math.min(chunk.length, ln));
            if(r < 0)
                throw new IOException("No data!");
            buf.write(chunk, 0, r);
            ln -= r;
        }
        return buf.toByteArray();
    }

    /**
     * Lines without '=', or starting with '=', are skipped because p must be at least 1. Keys and
     * values are URL-decoded, so "+" becomes a space. Keys starting with '$', or equal to "solver"
     * in any case, go to sessionParams and all others to params. A repeated key keeps its last
     * value. For example, "$sid=7" goes to the session map and "a=1" to params.
     */
    public static void parseParams(String[] q, Map<String, String> params, Map<String, String> sessionParams) {
        for (String s: q) {
            int p = s.indexOf('=');
            if(p > 0) {
                try {
                    String param = URLDecoder.decode(s.substring(0, p), StandardCharsets.UTF_8);
                    String value = URLDecoder.decode(s.substring(p + 1), StandardCharsets.UTF_8);

                    // charAt(0) is reached only for a decoded key, which is non-empty for usual
                    // input.
                    if(param.charAt(0) == '$' || "solver".equalsIgnoreCase(param)) {
                        sessionParams.put(param, value);
                    } else {
                        params.put(param, value);
                    }
                } catch(IllegalArgumentException e) {
                    L.warn("Получено некорректное имя или значение параметра: " + s);
                    L.warn(e.getMessage());
                }
            }
        }
    }
}
