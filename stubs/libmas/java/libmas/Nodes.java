/*
 * Stand-in for the node dispatcher of the native library "mas": the natives of mas/NativeCentralNodeConnector,
 * mas/NativeWorkNodeConnector and mas/Connector (JNI shim stubs/libmas/mas.c), each handed to the static method
 * of the same name here, for node processes on this machine. The central node listens on its port (loopback);
 * a work node connects to it, gets its id, and then production blocks, results, failures and the ping/pong of
 * the tests travel as object streams. A handle (the dispatcher "pointer" of the natives) names a Central or a
 * Work. The same port serves the store: the process that opens the cache folder holds a lock on it, and a
 * process that opens the folder while the central node holds it hands every call of libmas.Store, by name and
 * arguments, to the central node's store (StoreLink); the folder holds the port in "central.port".
 */
package libmas;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.mas.ProductionBlockInfo;
import ru.taldelin.iacp.is.iacpaas.mas.ReturnResultInfo;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.StopMessageProcessing;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.data.RelationData;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;

public final class Nodes {
    private static final Logger L = LoggerFactory.getLogger(Nodes.class);
    private static final String PORT_FILE = "central.port", LOCK_FILE = "lock";
    private static final Object STOP = new Object();

    private static final Map<Long, Closeable> handles = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static FileChannel folderLock;

    private Nodes() {
    }

    private static long handle(Closeable c) {
        long h = nextHandle.getAndIncrement();
        handles.put(h, c);
        return h;
    }

    private static Central central(long h) {
        return (Central) handles.get(h);
    }

    private static Work work(long h) {
        return (Work) handles.get(h);
    }

    public static void internalFree(long h) throws IOException {
        Closeable c = handles.remove(h);
        if (c != null) {
            c.close();
        }
    }

    // ---------------------------------------------------------------- central node

    public static long initDispatcher(int port) throws IOException {
        Central c = new Central(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        File folder = Store.folder();
        if (folder != null) {
            c.portFile = new File(folder, PORT_FILE);
            Files.write(c.portFile.toPath(), String.valueOf(port).getBytes(StandardCharsets.UTF_8));
        }
        Thread t = new Thread(c::accept, "CN listener");
        t.setDaemon(true);
        t.start();
        L.info("Центральный узел ожидает рабочие узлы на порту {}", port);
        return handle(c);
    }

    public static void internalWaitWorkNodeConnecting(long h) throws InterruptedException {
        Central c = central(h);
        synchronized (c) {
            while (c.free.isEmpty()) {
                c.wait();
            }
        }
    }

    public static void internalRunProductionBlock(long h, long workNodeId, long agentId, long messageId,
            long senderId, long runningServiceId) throws IOException, MasException {
        Central c = central(h);
        Link l;
        synchronized (c) {
            l = c.nodes.get(workNodeId);
            c.free.remove(workNodeId);
            c.busySince.put(workNodeId, System.currentTimeMillis());
        }
        if (l == null) {
            throw new MasException("Нет рабочего узла #" + workNodeId);
        }
        l.send(new long[]{agentId, messageId, senderId, runningServiceId});
    }

    /**
     * When the oldest block in progress on a work node was sent (Long.MAX_VALUE if none). Its process holds its
     * own Cache.lock across the store calls that create an inforesource and then link it or mark it persistent,
     * which a collection in another process cannot see, so Store.collect keeps what was created since.
     */
    static long blocksSince() {
        long t = Long.MAX_VALUE;
        for (Closeable c : handles.values()) {
            if (c instanceof Central) {
                synchronized (c) {
                    for (long s : ((Central) c).busySince.values()) {
                        t = Math.min(t, s);
                    }
                }
            }
        }
        return t;
    }

    public static long[] internalGetWorkNodeIds(long h) {
        Central c = central(h);
        synchronized (c) {
            return c.nodes.keySet().stream().mapToLong(Long::longValue).toArray();
        }
    }

    public static long[] internalGetFreeWorkNodeIds(long h) {
        Central c = central(h);
        synchronized (c) {
            return c.free.stream().mapToLong(Long::longValue).toArray();
        }
    }

    public static ReturnResultInfo internalWaitResult(long h) throws InterruptedException {
        return central(h).results.take();
    }

    public static void test_internalPong(long h, long workNodeId) throws IOException {
        Link l;
        Central c = central(h);
        synchronized (c) {
            l = c.nodes.get(workNodeId);
        }
        l.send("PONG");
    }

    public static long test_internalWaitPing(long h) throws InterruptedException {
        return central(h).pings.take();
    }

    private static final class Central implements Closeable {
        final ServerSocket server;
        /** Connected work nodes by id, and the ids of those without a block; guarded by this. */
        final Map<Long, Link> nodes = new LinkedHashMap<>();
        final Set<Long> free = new LinkedHashSet<>();
        /** When each work node's block in progress was sent; guarded by this. */
        final Map<Long, Long> busySince = new HashMap<>();
        final BlockingQueue<ReturnResultInfo> results = new LinkedBlockingQueue<>();
        final BlockingQueue<Long> pings = new LinkedBlockingQueue<>();
        long nextNode = 1;
        File portFile;

        Central(ServerSocket server) {
            this.server = server;
        }

        void accept() {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "CN link");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        void serve(Socket s) {
            try (Link l = new Link(s)) {
                if ("STORE".equals(l.in.readObject())) {
                    serveStore(l);
                    return;
                }
                long id;
                synchronized (this) {
                    id = nextNode++;
                    nodes.put(id, l);
                }
                l.send(id);
                L.info("Подключён рабочий узел #{}", id);
                synchronized (this) {
                    free.add(id);
                    notifyAll();
                }
                try {
                    for (;;) {
                        Object[] m = (Object[]) l.in.readObject();
                        if ("PING".equals(m[0])) {
                            pings.put(id);
                            continue;
                        }
                        ReturnResultInfo r = new ReturnResultInfo();
                        r.nodeId = id;
                        r.isFailure = "FAIL".equals(m[0]);
                        r.agents = (long[]) m[1];
                        r.messages = (long[]) m[2];
                        if (r.isFailure) {
                            // the work node sends the stack trace; its first line is "class: message"
                            String text = (String) m[3];
                            String first = text.split("\n", 2)[0].trim();
                            int colon = first.indexOf(": ");
                            String cls = colon < 0 ? first : first.substring(0, colon);
                            r.failureDate = new Date();
                            r.failureException = cls.substring(cls.lastIndexOf('.') + 1);
                            r.failureMessage = colon < 0 ? null : first.substring(colon + 2);
                            r.failureStackTrace = text;
                        }
                        results.put(r);
                        synchronized (this) {
                            busySince.remove(id);
                            free.add(id);
                            notifyAll();
                        }
                    }
                } finally {
                    synchronized (this) {
                        nodes.remove(id);
                        free.remove(id);
                        busySince.remove(id);
                    }
                    L.info("Рабочий узел #{} отключился", id);
                }
            } catch (IOException | ClassNotFoundException | InterruptedException e) {
                // the link is gone
            }
        }

        @Override
        public synchronized void close() throws IOException {
            server.close();
            for (Link l : nodes.values()) {
                l.close();
            }
            if (portFile != null) {
                portFile.delete();
            }
        }
    }

    // ---------------------------------------------------------------- work node

    public static long initDispatcher(long centralNodeIp, int centralNodePort) throws MasException {
        InetAddress a = null;
        try {
            a = InetAddress.getByAddress(new byte[]{(byte) (centralNodeIp >>> 24), (byte) (centralNodeIp >>> 16),
                    (byte) (centralNodeIp >>> 8), (byte) centralNodeIp});
            Link l = new Link(new Socket(a, centralNodePort), "NODE");
            Work w = new Work(l, (Long) l.in.readObject());
            Thread t = new Thread(w::read, "WN link");
            t.setDaemon(true);
            t.start();
            L.info("Рабочий узел #{} подключён к центральному узлу {}:{}", w.id, a.getHostAddress(), centralNodePort);
            return handle(w);
        } catch (IOException | ClassNotFoundException e) {
            throw new MasException("Не удалось подключиться к центральному узлу "
                    + (a == null ? centralNodeIp : a.getHostAddress()) + ":" + centralNodePort, e);
        }
    }

    public static ProductionBlockInfo internalWaitRunProductionBlock(long h) throws InterruptedException {
        Work w = work(h);
        Object m = w.blocks.take();
        if (m == STOP) {
            w.blocks.add(STOP);
            throw new StopMessageProcessing();
        }
        long[] b = (long[]) m;
        L.info("Рабочий узел #{}: блок продукций агента {} для сообщения {} (работающий сервис {})", w.id, b[0], b[1], b[3]);
        return new ProductionBlockInfo(b[0], b[1], b[2], b[3]);
    }

    public static void internalReturnResult(long h, long[] agents, long[] messages) throws IOException {
        work(h).link.send(new Object[]{"RESULT", agents, messages});
    }

    public static void internalReturnFailResult(long h, String failureMessage, long[] agents, long[] messages)
            throws IOException {
        work(h).link.send(new Object[]{"FAIL", agents, messages, failureMessage});
    }

    public static long internalGetId(long h) {
        return work(h).id;
    }

    public static void test_internalPing(long h) throws IOException {
        work(h).link.send(new Object[]{"PING"});
    }

    public static void test_internalWaitPong(long h) throws InterruptedException {
        work(h).pongs.take();
    }

    private static final class Work implements Closeable {
        final Link link;
        final long id;
        final BlockingQueue<Object> blocks = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> pongs = new LinkedBlockingQueue<>();

        Work(Link link, long id) {
            this.link = link;
            this.id = id;
        }

        /** Blocks and pongs from the central node; its end stops the node's loop. */
        void read() {
            try {
                for (;;) {
                    Object m = link.in.readObject();
                    (m instanceof long[] ? blocks : pongs).add(m);
                }
            } catch (IOException | ClassNotFoundException e) {
                L.info("Центральный узел закрыл соединение с рабочим узлом #{}", id);
                blocks.add(STOP);
            }
        }

        @Override
        public void close() throws IOException {
            link.close();
        }
    }

    // ---------------------------------------------------------------- the store of the cache folder

    /**
     * Called by Store.init: takes the folder's lock and returns null, or, when another process holds the
     * folder, the link to the central node's store that serves it.
     */
    static StoreLink storeOf(File folder) throws CacheException {
        unlock();
        try {
            FileChannel ch = FileChannel.open(new File(folder, LOCK_FILE).toPath(), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            FileLock lock = ch.tryLock();
            if (lock != null) {
                folderLock = ch;
                new File(folder, PORT_FILE).delete();
                return null;
            }
            ch.close();
            File portFile = new File(folder, PORT_FILE);
            if (!portFile.exists()) {
                throw new CacheException("The cache folder " + folder + " is held by another process");
            }
            int port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.UTF_8).trim());
            L.info("Хранилище папки {} ведёт центральный узел (порт {})", folder, port);
            return new StoreLink(new Link(new Socket(InetAddress.getLoopbackAddress(), port), "STORE"));
        } catch (IOException e) {
            throw new CacheException("Cannot open the cache folder " + folder, e);
        }
    }

    static void unlock() {
        if (folderLock != null) {
            try {
                folderLock.close();
            } catch (IOException e) {
                // released with the channel anyway
            }
            folderLock = null;
        }
    }

    private static final Map<String, Method> storeMethods = new HashMap<>();

    static {
        for (Method m : Store.class.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                storeMethods.put(m.getName(), m);
            }
        }
    }

    /** Central side: each call by name and arguments, answered with {result} or the exception. */
    private static void serveStore(Link l) throws IOException, ClassNotFoundException {
        for (;;) {
            String name = (String) l.in.readObject();
            Object[] args = (Object[]) l.in.readObject();
            Object reply;
            try {
                reply = new Object[]{storeMethods.get(name).invoke(null, args)};
            } catch (InvocationTargetException e) {
                reply = e.getCause();
            } catch (ReflectiveOperationException | RuntimeException e) {
                reply = e;
            }
            l.send(reply);
        }
    }

    static final class StoreLink implements Closeable {
        private final Link link;

        StoreLink(Link link) {
            this.link = link;
        }

        synchronized Object call(String name, Object... args) throws CacheException {
            Object r;
            try {
                synchronized (link) {
                    link.out.writeObject(name);
                    link.send(args);
                }
                r = link.in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new CacheException("The store of the central node is not reachable", e);
            }
            if (r instanceof CacheException) {
                throw (CacheException) r;
            }
            if (r instanceof RuntimeException) {
                throw (RuntimeException) r;
            }
            if (r instanceof Throwable) {
                throw new CacheException((Throwable) r);
            }
            return ((Object[]) r)[0];
        }

        @Override
        public void close() {
            link.close();
        }
    }

    // ---------------------------------------------------------------- connections

    /** One socket with its object streams; Blob and RelationData (not Serializable) travel as their fields. */
    private static final class Link implements AutoCloseable, Closeable {
        final Socket socket;
        final ObjectOutputStream out;
        final ObjectInputStream in;

        Link(Socket socket, String kind) throws IOException {
            this(socket);
            send(kind);
        }

        Link(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            out = new Out(socket.getOutputStream());
            in = new In(socket.getInputStream());
        }

        synchronized void send(Object o) throws IOException {
            out.writeObject(o);
            out.reset();
            out.flush();
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static final class Out extends ObjectOutputStream {
        Out(OutputStream o) throws IOException {
            super(new BufferedOutputStream(o));
            enableReplaceObject(true);
            flush();
        }

        @Override
        protected Object replaceObject(Object o) {
            if (o instanceof Blob) {
                return new Data.BlobBytes(((Blob) o).getRawBytes());
            }
            if (o instanceof RelationData) {
                return new Rd((RelationData) o);
            }
            return o;
        }
    }

    private static final class In extends ObjectInputStream {
        In(InputStream i) throws IOException {
            super(new BufferedInputStream(i));
            enableResolveObject(true);
        }

        @Override
        @SuppressWarnings("deprecation")
        protected Object resolveObject(Object o) {
            if (o instanceof Data.BlobBytes) {
                return new Blob(((Data.BlobBytes) o).raw);
            }
            if (o instanceof Rd) {
                return ((Rd) o).data();
            }
            return o;
        }
    }

    /** The fields of a RelationData that Store.getRelationData sets. */
    private static final class Rd implements Serializable {
        private static final long serialVersionUID = 1L;
        final long id, metaIr, begin, end, metaRelation;
        final byte endSp;

        Rd(RelationData d) {
            id = d.id;
            metaIr = d.metaInforesourceId;
            begin = d.beginId;
            end = d.endId;
            metaRelation = d.metaRelationId;
            endSp = d.endSp;
        }

        RelationData data() {
            RelationData d = new RelationData(id, 0, metaIr);
            d.beginId = begin;
            d.endId = end;
            d.metaRelationId = metaRelation;
            d.endSp = endSp;
            return d;
        }
    }
}
