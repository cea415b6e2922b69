/*
 * Stand-in for the native storage library "mas" used by storage/cache/Cache (JNI shim
 * stubs/libmas/mas.c). Every native method of Cache lands here, in the static method of the same
 * name, parameters and return type. The store is kept in memory; the state is saved to the cache
 * folder at each commit (when something changed) and at close (also at JVM exit), and read again
 * by the next init on the same folder. The 014_cache test cases are its specification.
 *
 * Ids: an inforesource id is its index shifted left by 32 (low 32 bits zero); a concept id is the
 * inforesource id OR a local index; a relation id sets bit 55 as well and belongs to the
 * inforesource of its begin concept. Freed inforesource ids are reused, the smallest first.
 * Transactions: trid 1 is always valid and has no undo; other trids come from startTransaction and
 * keep, for rollback, a copy of every record they touch.
 * One process holds a cache folder (a lock in it): a node process that opens the folder while the
 * central node holds it hands every call, by name and arguments, to the central node's store (Nodes).
 */
package libmas;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import libmas.Data.BlobBytes;
import libmas.Data.Concept;
import libmas.Data.Ir;
import libmas.Data.Meta;
import libmas.Data.Rec;
import libmas.Data.Relation;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.DifferentObjectTypesException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.InforesourceHasRootCacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.InforesourceIdsExhaustedException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.StorageOverQuotaException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.TransactionException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.WrongConceptTypeException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.WrongObjectTypeException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.WrongOriginalConceptIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.WrongValueTypeException;
import ru.taldelin.iacp.is.iacpaas.storage.data.RelationData;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;

public final class Store {
    private static final long REL = 1L << 55, LOW = 0xFFFFFFFFL, IR_MASK = ~(REL | LOW);
    private static final long CONCEPTS_UNIT = 100_000, RELATIONS_UNIT = 100_000, SIZE_UNIT = 25_000_000;
    private static final int CONCEPT_SIZE = 32, RELATION_SIZE = 48, IR_SIZE = 64;
    private static final byte MARK_LINK = 1, MARK_CONCEPT = 2, MARK_CLONED = 4;
    private static final String FILE = "store.bin";
    private static final Object ABSENT = new Object();

    /** All records by id; key 0 holds the Meta record. */
    private static HashMap<Long, Rec> objs = new HashMap<>();
    private static File dir;
    private static boolean dirty, hooked;
    /** Open transactions: trid -> copies of the records as they were before the trid touched them. */
    private static final TreeMap<Long, HashMap<Long, Object>> txs = new TreeMap<>();
    /** The undo map of the current call's transaction; null for trid 1 and internal work. */
    private static HashMap<Long, Object> undo;
    private static long nextTrid = 2;
    private static final Set<Long> inconsistent = new LinkedHashSet<>();
    /** The store of the process that holds the cache folder, when that is another process (Nodes). */
    private static Nodes.StoreLink remote;

    private Store() {
    }

    // ---------------------------------------------------------------- lifecycle and transactions

    public static synchronized long init(String cacheFilename, String initialInforesourceName) throws CacheException {
        if (dir != null || remote != null) {
            close();
        }
        if (!hooked) {
            hooked = true;
            // trid 1 has no commit: its changes reach the folder at close, also when the program
            // ends through System.exit (or a signal) without closing the cache.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    close();
                } catch (CacheException e) {
                    // the folder is gone: nothing to keep
                }
            }));
        }
        File d = new File(cacheFilename);
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new CacheException("Cannot create the cache folder " + cacheFilename);
        }
        remote = Nodes.storeOf(d);
        if (remote != null) {
            return initialIr();
        }
        txs.clear();
        undo = null;
        inconsistent.clear();
        File f = new File(d, FILE);
        if (f.exists()) {
            objs = load(f);
            dir = d;
            collect(true);
        } else {
            objs = new HashMap<>();
            objs.put(0L, new Meta());
            dir = d;
            long ir = newIr(0, 0);
            irW(ir).persistent = true;
            metaW().initialIr = ir;
            long root = newConcept(ir, Cache.CONCEPT_TYPE_ROOT);
            conceptW(root).name = initialInforesourceName == null ? "" : initialInforesourceName;
            // the initial inforesource (the language of inforesources) is its own meta
            irW(ir).metaIr = ir;
            irW(ir).metaRoot = root;
            dirty = true;
            save();
        }
        return meta().initialIr;
    }

    public static synchronized long initialIr() throws CacheException {
        if (remote != null) return (long) remote.call("initialIr");
        open();
        return meta().initialIr;
    }

    /** The open cache folder; null when closed. */
    static synchronized File folder() {
        return dir;
    }

    public static synchronized long getInitialInforesourceRoot() throws CacheException {
        if (remote != null) return (long) remote.call("getInitialInforesourceRoot");
        open();
        return ir(meta().initialIr).root;
    }

    public static synchronized void close() throws CacheException {
        if (remote != null) {
            remote.close();
            remote = null;
            return;
        }
        if (dir == null) {
            return;
        }
        // Uncommitted transactions do not reach the folder.
        for (Long trid : new ArrayList<>(txs.descendingKeySet())) {
            restore(txs.remove(trid));
        }
        undo = null;
        try {
            save();
        } finally {
            objs = new HashMap<>();
            dir = null;
            Nodes.unlock();
        }
    }

    public static synchronized long startTransaction() throws CacheException {
        if (remote != null) return (long) remote.call("startTransaction");
        open();
        long trid = nextTrid++;
        txs.put(trid, new HashMap<>());
        return trid;
    }

    public static synchronized void commitTransaction(long trid) throws CacheException {
        if (remote != null) { remote.call("commitTransaction", trid); return; }
        open();
        if (trid != 1 && txs.remove(trid) == null) {
            throw new TransactionException("No open transaction " + trid);
        }
        save();
    }

    public static synchronized void rollbackTransaction(long trid) throws CacheException {
        if (remote != null) { remote.call("rollbackTransaction", trid); return; }
        open();
        if (trid == 1) {
            return;
        }
        HashMap<Long, Object> u = txs.remove(trid);
        if (u == null) {
            throw new TransactionException("No open transaction " + trid);
        }
        restore(u);
    }

    private static void open() throws CacheException {
        if (dir == null) {
            throw new CacheException("The cache is not open");
        }
    }

    /** Checks the trid of a call and selects its undo map. */
    private static void tx(long trid) throws CacheException {
        open();
        if (trid == 1) {
            undo = null;
            return;
        }
        undo = txs.get(trid);
        if (undo == null) {
            throw new TransactionException("No open transaction " + trid);
        }
    }

    private static void restore(HashMap<Long, Object> saved) {
        for (Map.Entry<Long, Object> e : saved.entrySet()) {
            if (e.getValue() == ABSENT) {
                objs.remove(e.getKey());
            } else {
                objs.put(e.getKey(), (Rec) e.getValue());
            }
        }
        dirty = true;
    }

    private static void save() throws CacheException {
        if (!dirty || dir == null) {
            return;
        }
        File tmp = new File(dir, FILE + ".tmp");
        try (ObjectOutputStream o = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp), 1 << 16))) {
            o.writeObject(objs);
        } catch (IOException e) {
            throw new CacheException("Cannot write the cache folder " + dir, e);
        }
        try {
            Files.move(tmp.toPath(), new File(dir, FILE).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new CacheException("Cannot write the cache folder " + dir, e);
        }
        dirty = false;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<Long, Rec> load(File f) throws CacheException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f), 1 << 16))) {
            return (HashMap<Long, Rec>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new CacheException("Cannot read the cache file " + f, e);
        }
    }

    // ---------------------------------------------------------------- record access

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Before a record changes (or appears, rec == null): keep its old state for rollback. */
    private static <T extends Rec> T touch(long id, T rec) {
        dirty = true;
        if (undo != null && !undo.containsKey(id)) {
            undo.put(id, rec == null ? ABSENT : rec.copy());
        }
        return rec;
    }

    private static void put(long id, Rec r) {
        touch(id, objs.get(id));
        objs.put(id, r);
    }

    private static void drop(long id) {
        touch(id, objs.get(id));
        objs.remove(id);
    }

    private static Meta meta() {
        return (Meta) objs.get(0L);
    }

    private static Meta metaW() {
        return touch(0L, meta());
    }

    private static Ir ir(long id) throws NoObjectWithThisIdException {
        Rec r = objs.get(id);
        if (r instanceof Ir) {
            return (Ir) r;
        }
        throw new NoObjectWithThisIdException("No inforesource with id " + id);
    }

    private static Concept concept(long id) throws NoObjectWithThisIdException {
        Rec r = objs.get(id);
        if (r instanceof Concept) {
            return (Concept) r;
        }
        throw new NoObjectWithThisIdException("No concept with id " + id);
    }

    private static Relation rel(long id) throws NoObjectWithThisIdException {
        Rec r = objs.get(id);
        if (r instanceof Relation) {
            return (Relation) r;
        }
        throw new NoObjectWithThisIdException("No relation with id " + id);
    }

    private static Ir irW(long id) throws NoObjectWithThisIdException {
        Ir r = touch(id, ir(id));
        r.modified = now();
        return r;
    }

    private static Concept conceptW(long id) throws NoObjectWithThisIdException {
        return touch(id, concept(id));
    }

    private static Relation relW(long id) throws NoObjectWithThisIdException {
        return touch(id, rel(id));
    }

    private static Ir ir(long trid, long id) throws CacheException {
        tx(trid);
        return ir(id);
    }

    private static Concept concept(long trid, long id) throws CacheException {
        tx(trid);
        return concept(id);
    }

    private static Relation rel(long trid, long id) throws CacheException {
        tx(trid);
        return rel(id);
    }

    private static Ir irW(long trid, long id) throws CacheException {
        tx(trid);
        return irW(id);
    }

    private static Concept conceptW(long trid, long id) throws CacheException {
        tx(trid);
        return conceptW(id);
    }

    private static Relation relW(long trid, long id) throws CacheException {
        tx(trid);
        return relW(id);
    }

    private static boolean isIr(long id) {
        return objs.get(id) instanceof Ir;
    }

    private static boolean isConcept(long id) {
        return objs.get(id) instanceof Concept;
    }

    private static boolean isRel(long id) {
        return objs.get(id) instanceof Relation;
    }

    private static long[] ids(Collection<Long> c) {
        long[] a = new long[c.size()];
        int i = 0;
        for (Long x : c) {
            a[i++] = x;
        }
        return a;
    }

    // ---------------------------------------------------------------- sizes and quotas

    private static long size(String s) {
        return s == null ? 0 : 2L * s.length();
    }

    private static long size(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof String) {
            return size((String) v);
        }
        return v instanceof BlobBytes ? ((BlobBytes) v).raw.length : 8;
    }

    /** Adds delta bytes to an inforesource; growth beyond the size quota is refused first. */
    private static void grow(long irId, long delta) throws CacheException {
        Ir r = ir(irId);
        if (delta > 0 && r.qSize >= 0 && r.bytes + delta > r.qSize * SIZE_UNIT) {
            throw new StorageOverQuotaException("Size quota of inforesource " + irId + " exceeded");
        }
        if (delta != 0) {
            irW(irId).bytes += delta;
        }
    }

    // ---------------------------------------------------------------- values

    private static Object norm(Object v) throws WrongValueTypeException {
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean || v instanceof String) {
            return v;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Blob) {
            return new BlobBytes(((Blob) v).getRawBytes());
        }
        throw new WrongValueTypeException("Unsupported value " + (v == null ? "null" : v.getClass().getName()));
    }

    @SuppressWarnings("deprecation")
    private static Object out(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof BlobBytes ? new Blob(((BlobBytes) v).raw) : v;
    }

    private static byte valueType(Object v) {
        return v instanceof String ? 1 : v instanceof Long ? 2 : v instanceof Double ? 3 : v instanceof Boolean ? 4
                : v instanceof Date ? 5 : v instanceof BlobBytes ? 6 : (byte) 0;
    }

    /** The name (value == false) or value a concept shows, following the chain of cloned originals. */
    private static Object content(Concept c, boolean value) {
        Concept s = c;
        for (int i = 0; s.orig != 0 && isConcept(s.orig) && i < 100_000; i++) {
            s = (Concept) objs.get(s.orig);
        }
        if (s == c) {
            return value ? c.value : c.name;
        }
        return s.type == Cache.CONCEPT_TYPE_TERMINAL_VALUE ? s.value : s.name;
    }

    private static Object shown(Concept c) {
        return content(c, c.type == Cache.CONCEPT_TYPE_TERMINAL_VALUE);
    }

    private static boolean same(Object stored, Object key) {
        Object k;
        try {
            k = norm(key);
        } catch (WrongValueTypeException e) {
            k = key;
        }
        if (stored instanceof BlobBytes && k instanceof BlobBytes) {
            return Arrays.equals(((BlobBytes) stored).raw, ((BlobBytes) k).raw);
        }
        if (Objects.equals(stored, k)) {
            return true;
        }
        return stored != null && k != null && (stored instanceof String || k instanceof String)
                && String.valueOf(out(stored)).equals(String.valueOf(out(k)));
    }

    private static void unclone(Concept c) throws NoObjectWithThisIdException {
        if (c.orig != 0) {
            if (isConcept(c.orig)) {
                conceptW(c.orig).clones.remove(Long.valueOf(c.id));
            }
            c.orig = 0;
        }
    }

    // ---------------------------------------------------------------- creation

    private static long newIr(long metaIr, long metaRoot) throws CacheException {
        long k = 1;
        while (objs.containsKey(k << 32)) {
            k++;
        }
        if (k >= 1L << 23) {
            throw new InforesourceIdsExhaustedException("No free inforesource id");
        }
        long id = k << 32;
        Ir r = new Ir(id);
        r.metaIr = metaIr;
        r.metaRoot = metaRoot;
        r.created = r.modified = now();
        put(id, r);
        metaW().irs.add(id);
        return id;
    }

    private static long newConcept(long irId, byte type) throws CacheException {
        Ir r = ir(irId);
        if (type < Cache.CONCEPT_TYPE_ROOT || type > Cache.CONCEPT_TYPE_TERMINAL_VALUE) {
            throw new WrongConceptTypeException("Unknown concept type " + type);
        }
        if (type == Cache.CONCEPT_TYPE_ROOT && r.root != 0) {
            throw new InforesourceHasRootCacheException("Inforesource " + irId + " already has a root");
        }
        if (r.qConcepts >= 0 && r.concepts.size() >= r.qConcepts * CONCEPTS_UNIT) {
            throw new StorageOverQuotaException("Concepts quota of inforesource " + irId + " exceeded");
        }
        if (r.next > LOW) {
            throw new CacheException("No free concept id in inforesource " + irId);
        }
        grow(irId, CONCEPT_SIZE);
        r = irW(irId);
        long id = irId | r.next++;
        Concept c = new Concept(id, type);
        c.created = c.modified = now();
        put(id, c);
        r.concepts.add(id);
        if (type == Cache.CONCEPT_TYPE_ROOT) {
            r.root = id;
        }
        return id;
    }

    private static long newRelation(long begin, long end, long metaIr, long metaRel, byte sp, boolean notify)
            throws CacheException {
        concept(begin);
        concept(end);
        long irId = begin & IR_MASK;
        Ir r = ir(irId);
        if (r.qRelations >= 0 && r.relations.size() >= r.qRelations * RELATIONS_UNIT) {
            throw new StorageOverQuotaException("Relations quota of inforesource " + irId + " exceeded");
        }
        if (r.next > LOW) {
            throw new CacheException("No free relation id in inforesource " + irId);
        }
        grow(irId, RELATION_SIZE);
        r = irW(irId);
        long id = irId | REL | r.next++;
        Relation x = new Relation(id);
        x.begin = begin;
        x.end = end;
        x.metaIr = metaIr;
        x.metaRel = metaRel;
        x.sp = sp;
        x.created = x.modified = now();
        put(id, x);
        r.relations.add(id);
        conceptW(begin).out.add(id);
        conceptW(end).in.add(id);
        if (notify && metaRel != 0 && isRel(metaRel)) {
            relW(metaRel).generated.add(id);
        }
        return id;
    }

    // ---------------------------------------------------------------- deletion

    private static void delRelation(long id) throws CacheException {
        Relation x = rel(id);
        if (isConcept(x.begin)) {
            conceptW(x.begin).out.remove(Long.valueOf(id));
        }
        if (isConcept(x.end)) {
            conceptW(x.end).in.remove(Long.valueOf(id));
        }
        if (x.metaRel != 0 && isRel(x.metaRel)) {
            relW(x.metaRel).generated.remove(Long.valueOf(id));
        }
        long irId = id & IR_MASK;
        if (isIr(irId)) {
            grow(irId, -(RELATION_SIZE + size(x.comment)));
            irW(irId).relations.remove(id);
        }
        drop(id);
    }

    private static void delConcept(long id) throws CacheException {
        Concept c = concept(id);
        for (Long rid : new ArrayList<>(c.out)) {
            delRelation(rid);
        }
        for (Long rid : new ArrayList<>(c.in)) {
            if (isRel(rid)) {
                delRelation(rid);
            }
        }
        // Clones keep what they showed.
        for (Long k : new ArrayList<>(concept(id).clones)) {
            if (isConcept(k)) {
                Concept x = conceptW(k);
                Object v = content(x, x.type == Cache.CONCEPT_TYPE_TERMINAL_VALUE);
                long before = size(x.name) + size(x.value);
                x.orig = 0;
                if (x.type == Cache.CONCEPT_TYPE_TERMINAL_VALUE) {
                    x.value = v;
                } else {
                    x.name = v == null ? "" : String.valueOf(out(v));
                }
                if (isIr(k & IR_MASK)) {
                    irW(k & IR_MASK).bytes += size(x.name) + size(x.value) - before;
                }
            }
        }
        unclone(conceptW(id));
        long irId = id & IR_MASK;
        if (isIr(irId)) {
            grow(irId, -(CONCEPT_SIZE + size(c.name) + size(c.comment) + size(c.value)));
            Ir r = irW(irId);
            r.concepts.remove(id);
            if (r.root == id) {
                r.root = 0;
            }
        }
        drop(id);
    }

    private static void delIr(long id) throws CacheException {
        Ir r = ir(id);
        if (id == meta().initialIr) {
            throw new CacheException("The initial inforesource cannot be deleted");
        }
        for (Long cid : new ArrayList<>(r.concepts)) {
            delConcept(cid);
        }
        for (Long rid : new ArrayList<>(ir(id).relations)) {
            delRelation(rid);
        }
        unlink(id, true);
        unlink(id, false);
        for (Long other : meta().irs) {
            if (ir(other).contexts.contains(id)) {
                irW(other).contexts.remove(id);
            }
        }
        Meta m = metaW();
        m.irs.remove(Long.valueOf(id));
        if (m.fundIr == id) {
            m.fundIr = 0;
        }
        drop(id);
    }

    // ---------------------------------------------------------------- garbage collection

    /** Inforesources that inforesource x refers to (other than itself). */
    private static Set<Long> refs(long x) {
        Ir r = (Ir) objs.get(x);
        Set<Long> s = new HashSet<>();
        s.add(r.metaIr);
        s.add(r.langIr);
        s.add(r.formulasIr);
        s.addAll(r.contexts);
        for (Long rid : r.relations) {
            Relation rel = (Relation) objs.get(rid);
            s.add(rel.end & IR_MASK);
            s.add(rel.metaIr);
            s.add(rel.metaRel & IR_MASK);
        }
        s.remove(x);
        s.removeIf(id -> !isIr(id));
        return s;
    }

    private static boolean isGcRoot(long id, long blocksSince) {
        Meta m = meta();
        return id == m.initialIr || id == m.fundIr || ((Ir) objs.get(id)).persistent
                || ((Ir) objs.get(id)).created >= blocksSince;
    }

    /**
     * full == false: removes non-persistent inforesources that no other inforesource refers to,
     * until nothing changes (cycles survive). full == true: keeps only what is reachable from the
     * persistent, initial and fund structure inforesources, and those created since a block in
     * progress on a work node was sent (Nodes.blocksSince).
     */
    private static void collect(boolean full) throws CacheException {
        inconsistent.clear();
        long blocksSince = Nodes.blocksSince();
        for (boolean changed = true; changed; ) {
            Set<Long> kept = new HashSet<>();
            if (full) {
                ArrayDeque<Long> todo = new ArrayDeque<>();
                for (Long id : meta().irs) {
                    if (isGcRoot(id, blocksSince)) {
                        todo.add(id);
                        kept.add(id);
                    }
                }
                while (!todo.isEmpty()) {
                    for (Long y : refs(todo.poll())) {
                        if (kept.add(y)) {
                            todo.add(y);
                        }
                    }
                }
            } else {
                for (Long id : meta().irs) {
                    if (isGcRoot(id, blocksSince)) {
                        kept.add(id);
                    }
                    kept.addAll(refs(id));
                }
            }
            List<Long> victims = new ArrayList<>(meta().irs);
            victims.removeAll(kept);
            for (Long v : victims) {
                for (Long cid : ir(v).concepts) {
                    for (Long rid : concept(cid).in) {
                        inconsistent.add(rid & IR_MASK);
                    }
                }
            }
            for (Long v : victims) {
                delIr(v);
            }
            changed = !full && !victims.isEmpty();
        }
        inconsistent.removeIf(id -> !isIr(id));
    }

    public static synchronized void collectGarbage(long trid, boolean flag) throws CacheException {
        if (remote != null) { remote.call("collectGarbage", trid, flag); return; }
        tx(trid);
        collect(flag);
    }

    public static synchronized long[] getInconsistentIrIds(long trid) throws CacheException {
        if (remote != null) return (long[]) remote.call("getInconsistentIrIds", trid);
        tx(trid);
        inconsistent.removeIf(id -> !isIr(id));
        return ids(inconsistent);
    }

    // ---------------------------------------------------------------- generic objects

    public static synchronized void deleteObject(long trid, long id) throws CacheException {
        if (remote != null) { remote.call("deleteObject", trid, id); return; }
        tx(trid);
        if (isIr(id)) {
            delIr(id);
        } else if (isConcept(id)) {
            delConcept(id);
        } else if (isRel(id)) {
            delRelation(id);
        } else {
            throw new NoObjectWithThisIdException("No object with id " + id);
        }
    }

    public static synchronized void deleteInforesource(long trid, long inforesourceId) throws CacheException {
        if (remote != null) { remote.call("deleteInforesource", trid, inforesourceId); return; }
        tx(trid);
        ir(inforesourceId);
        delIr(inforesourceId);
    }

    public static synchronized void deleteRelation(long trid, long relationId) throws CacheException {
        if (remote != null) { remote.call("deleteRelation", trid, relationId); return; }
        tx(trid);
        delRelation(relationId);
    }

    public static synchronized void deleteConcept(long trid, long conceptId) throws CacheException {
        if (remote != null) { remote.call("deleteConcept", trid, conceptId); return; }
        tx(trid);
        delConcept(conceptId);
    }

    public static synchronized void checkType(long trid, long id, byte type) throws CacheException {
        if (remote != null) { remote.call("checkType", trid, id, type); return; }
        tx(trid);
        if (type < Cache.OBJECT_TYPE_INFORESOURCE || type > Cache.OBJECT_TYPE_RELATION) {
            throw new CacheException("Unknown object type " + type);
        }
        if (type == Cache.OBJECT_TYPE_INFORESOURCE ? !isIr(id) : type == Cache.OBJECT_TYPE_CONCEPT ? !isConcept(id) : !isRel(id)) {
            throw new WrongObjectTypeException("Object " + id + " is not of type " + type);
        }
    }

    public static synchronized void checkCompatible(long trid, long firstId, long secondId) throws CacheException {
        if (remote != null) { remote.call("checkCompatible", trid, firstId, secondId); return; }
        tx(trid);
        if (!exists(firstId)) {
            throw new NoObjectWithThisIdException("No object with id " + firstId);
        }
        if (!exists(secondId)) {
            throw new NoObjectWithThisIdException("No object with id " + secondId);
        }
        if (objs.get(firstId).getClass() != objs.get(secondId).getClass()) {
            throw new DifferentObjectTypesException("Objects " + firstId + " and " + secondId + " differ in type");
        }
    }

    private static boolean exists(long id) {
        return isIr(id) || isConcept(id) || isRel(id);
    }

    public static synchronized boolean exists(long trid, long id) throws CacheException {
        if (remote != null) return (boolean) remote.call("exists", trid, id);
        tx(trid);
        return exists(id);
    }

    public static synchronized boolean existsInforesource(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (boolean) remote.call("existsInforesource", trid, inforesourceId);
        tx(trid);
        return isIr(inforesourceId);
    }

    public static synchronized boolean existsConcept(long trid, long conceptId) throws CacheException {
        if (remote != null) return (boolean) remote.call("existsConcept", trid, conceptId);
        tx(trid);
        return isConcept(conceptId);
    }

    public static synchronized boolean existsRelation(long trid, long relationId) throws CacheException {
        if (remote != null) return (boolean) remote.call("existsRelation", trid, relationId);
        tx(trid);
        return isRel(relationId);
    }

    // ---------------------------------------------------------------- inforesources

    public static synchronized long createInforesource(long trid, long metaIrId, long metaAxiomId)
            throws CacheException {
        if (remote != null) return (long) remote.call("createInforesource", trid, metaIrId, metaAxiomId);
        tx(trid);
        return newIr(metaIrId, metaAxiomId);
    }

    public static synchronized long[] getInforesourcesIds(long trid) throws CacheException {
        if (remote != null) return (long[]) remote.call("getInforesourcesIds", trid);
        tx(trid);
        return ids(meta().irs);
    }

    public static synchronized long getMetaInforesourceId(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long) remote.call("getMetaInforesourceId", trid, inforesourceId);
        return ir(trid, inforesourceId).metaIr;
    }

    public static synchronized void setMetaInforesourceId(long trid, long inforesourceId, long metaInforesourceId)
            throws CacheException {
        if (remote != null) { remote.call("setMetaInforesourceId", trid, inforesourceId, metaInforesourceId); return; }
        irW(trid, inforesourceId).metaIr = metaInforesourceId;
    }

    public static synchronized long getRootId(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long) remote.call("getRootId", trid, inforesourceId);
        tx(trid);
        long root = ir(inforesourceId).root;
        if (root == 0) {
            throw new NoObjectWithThisIdException("Inforesource " + inforesourceId + " has no root");
        }
        return root;
    }

    public static synchronized long getMetaRootId(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long) remote.call("getMetaRootId", trid, inforesourceId);
        return ir(trid, inforesourceId).metaRoot;
    }

    public static synchronized void setMetaRootId(long trid, long inforesourceId, long metaRootId)
            throws CacheException {
        if (remote != null) { remote.call("setMetaRootId", trid, inforesourceId, metaRootId); return; }
        irW(trid, inforesourceId).metaRoot = metaRootId;
    }

    public static synchronized void markPersistent(long trid, long inforesourceId) throws CacheException {
        if (remote != null) { remote.call("markPersistent", trid, inforesourceId); return; }
        irW(trid, inforesourceId).persistent = true;
    }

    public static synchronized void resetPersistent(long trid, long inforesourceId) throws CacheException {
        if (remote != null) { remote.call("resetPersistent", trid, inforesourceId); return; }
        irW(trid, inforesourceId).persistent = false;
    }

    public static synchronized boolean isPersistent(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (boolean) remote.call("isPersistent", trid, inforesourceId);
        return ir(trid, inforesourceId).persistent;
    }

    public static synchronized void setInforesourceOwnerId(long trid, long inforesourceId, long ownerId)
            throws CacheException {
        if (remote != null) { remote.call("setInforesourceOwnerId", trid, inforesourceId, ownerId); return; }
        irW(trid, inforesourceId).owner = ownerId;
    }

    public static synchronized long getInforesourceOwnerId(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceOwnerId", trid, inforesourceId);
        return ir(trid, inforesourceId).owner;
    }

    public static synchronized boolean isInforesourceOwner(long trid, long inforesourceId, long userId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("isInforesourceOwner", trid, inforesourceId, userId);
        return ir(trid, inforesourceId).owner == userId;
    }

    public static synchronized void setInforesourcePrivacyState(long trid, long inforesourceId, boolean state)
            throws CacheException {
        if (remote != null) { remote.call("setInforesourcePrivacyState", trid, inforesourceId, state); return; }
        irW(trid, inforesourceId).privacy = state;
    }

    public static synchronized boolean getInforesourcePrivacyState(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("getInforesourcePrivacyState", trid, inforesourceId);
        return ir(trid, inforesourceId).privacy;
    }

    public static synchronized void setInforesourceInPersonalFund(long trid, long inforesourceId,
            boolean inPersonalFund) throws CacheException {
        if (remote != null) { remote.call("setInforesourceInPersonalFund", trid, inforesourceId, inPersonalFund); return; }
        irW(trid, inforesourceId).personal = inPersonalFund;
    }

    public static synchronized boolean isInforesourceInPersonalFund(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("isInforesourceInPersonalFund", trid, inforesourceId);
        return ir(trid, inforesourceId).personal;
    }

    public static synchronized void setInforesourceLockState(long trid, long inforesourceId, boolean locked)
            throws CacheException {
        if (remote != null) { remote.call("setInforesourceLockState", trid, inforesourceId, locked); return; }
        irW(trid, inforesourceId).locked = locked;
    }

    public static synchronized boolean getInforesourceLockState(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (boolean) remote.call("getInforesourceLockState", trid, inforesourceId);
        return ir(trid, inforesourceId).locked;
    }

    public static synchronized boolean addInforesourceReadUserId(long trid, long inforesourceId, long userId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("addInforesourceReadUserId", trid, inforesourceId, userId);
        return !ir(trid, inforesourceId).readers.contains(userId) && irW(inforesourceId).readers.add(userId);
    }

    public static synchronized boolean addInforesourceWriteUserId(long trid, long inforesourceId, long userId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("addInforesourceWriteUserId", trid, inforesourceId, userId);
        return !ir(trid, inforesourceId).writers.contains(userId) && irW(inforesourceId).writers.add(userId);
    }

    public static synchronized boolean removeInforesourceReadUserId(long trid, long inforesourceId, long userId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("removeInforesourceReadUserId", trid, inforesourceId, userId);
        return ir(trid, inforesourceId).readers.contains(userId) && irW(inforesourceId).readers.remove(userId);
    }

    public static synchronized boolean removeInforesourceWriteUserId(long trid, long inforesourceId, long userId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("removeInforesourceWriteUserId", trid, inforesourceId, userId);
        return ir(trid, inforesourceId).writers.contains(userId) && irW(inforesourceId).writers.remove(userId);
    }

    public static synchronized long[] getInforesourceReadUserIds(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long[]) remote.call("getInforesourceReadUserIds", trid, inforesourceId);
        return ids(ir(trid, inforesourceId).readers);
    }

    public static synchronized boolean isInforesourceReadUser(long trid, long inforesourceId, long userId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("isInforesourceReadUser", trid, inforesourceId, userId);
        return ir(trid, inforesourceId).readers.contains(userId);
    }

    public static synchronized long[] getInforesourceWriteUserIds(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (long[]) remote.call("getInforesourceWriteUserIds", trid, inforesourceId);
        return ids(ir(trid, inforesourceId).writers);
    }

    public static synchronized boolean isInforesourceWriteUser(long trid, long inforesourceId, long userId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("isInforesourceWriteUser", trid, inforesourceId, userId);
        return ir(trid, inforesourceId).writers.contains(userId);
    }

    public static synchronized void clearInforesourceReadUserIds(long trid, long inforesourceId) throws CacheException {
        if (remote != null) { remote.call("clearInforesourceReadUserIds", trid, inforesourceId); return; }
        irW(trid, inforesourceId).readers.clear();
    }

    public static synchronized void clearInforesourceWriteUserIds(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) { remote.call("clearInforesourceWriteUserIds", trid, inforesourceId); return; }
        irW(trid, inforesourceId).writers.clear();
    }

    public static synchronized long getInforesourceDate(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceDate", trid, inforesourceId);
        return ir(trid, inforesourceId).modified;
    }

    public static synchronized long getInforesourceModificationDate(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceModificationDate", trid, inforesourceId);
        return ir(trid, inforesourceId).modified;
    }

    public static synchronized long getInforesourceCreationDate(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceCreationDate", trid, inforesourceId);
        return ir(trid, inforesourceId).created;
    }

    public static synchronized String getInforesourceLanguageCode(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (String) remote.call("getInforesourceLanguageCode", trid, inforesourceId);
        return ir(trid, inforesourceId).lang;
    }

    public static synchronized void setInforesourceLanguageCode(long trid, long inforesourceId, String languageCode)
            throws CacheException {
        if (remote != null) { remote.call("setInforesourceLanguageCode", trid, inforesourceId, languageCode); return; }
        irW(trid, inforesourceId).lang = languageCode == null ? "" : languageCode;
    }

    public static synchronized boolean isSystemInforesource(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (boolean) remote.call("isSystemInforesource", trid, inforesourceId);
        return ir(trid, inforesourceId).system;
    }

    public static synchronized void setSystemInforesource(long trid, long inforesourceId, boolean system)
            throws CacheException {
        if (remote != null) { remote.call("setSystemInforesource", trid, inforesourceId, system); return; }
        irW(trid, inforesourceId).system = system;
    }

    // ---------------------------------------------------------------- links between inforesources

    private static long partner(Ir r, boolean formulas) {
        return formulas ? r.formulasIr : r.langIr;
    }

    private static void setPartner(long irId, boolean formulas, long other) throws CacheException {
        Ir r = irW(irId);
        if (formulas) {
            r.formulasIr = other;
        } else {
            r.langIr = other;
        }
    }

    /** Clears a symmetric link (formulas or language resources) at both ends; true if there was one. */
    private static boolean unlink(long irId, boolean formulas) throws CacheException {
        long p = partner(ir(irId), formulas);
        if (p == 0) {
            return false;
        }
        if (isIr(p) && partner(ir(p), formulas) == irId) {
            setPartner(p, formulas, 0);
        }
        setPartner(irId, formulas, 0);
        return true;
    }

    private static boolean link(long a, long b, boolean formulas) throws CacheException {
        ir(a);
        if (a == b || !isIr(b)) {
            return false;
        }
        unlink(a, formulas);
        unlink(b, formulas);
        setPartner(a, formulas, b);
        setPartner(b, formulas, a);
        return true;
    }

    public static synchronized long getInforesourceLangResourcesIrId(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceLangResourcesIrId", trid, inforesourceId);
        return ir(trid, inforesourceId).langIr;
    }

    public static synchronized boolean setInforesourceLangResourcesIrId(long trid, long inforesourceId,
            long langResourcesIrId) throws CacheException {
        if (remote != null) return (boolean) remote.call("setInforesourceLangResourcesIrId", trid, inforesourceId, langResourcesIrId);
        tx(trid);
        return link(inforesourceId, langResourcesIrId, false);
    }

    public static synchronized void removeInforesourceLangResourcesIrId(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) { remote.call("removeInforesourceLangResourcesIrId", trid, inforesourceId); return; }
        tx(trid);
        unlink(inforesourceId, false);
    }

    public static synchronized boolean setInforesourceFormulasIrId(long trid, long inforesourceId, long formulasIrId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("setInforesourceFormulasIrId", trid, inforesourceId, formulasIrId);
        tx(trid);
        return link(inforesourceId, formulasIrId, true);
    }

    public static synchronized boolean removeInforesourceFormulasIrId(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("removeInforesourceFormulasIrId", trid, inforesourceId);
        tx(trid);
        return unlink(inforesourceId, true);
    }

    public static synchronized long getInforesourceFormulasIrId(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceFormulasIrId", trid, inforesourceId);
        return ir(trid, inforesourceId).formulasIr;
    }

    public static synchronized boolean addInforesourceContextIrId(long trid, long inforesourceId, long contextIrId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("addInforesourceContextIrId", trid, inforesourceId, contextIrId);
        tx(trid);
        if (!isIr(contextIrId) || ir(inforesourceId).contexts.contains(contextIrId)) {
            return false;
        }
        return irW(inforesourceId).contexts.add(contextIrId);
    }

    public static synchronized boolean removeInforesourceContextIrId(long trid, long inforesourceId, long contextIrId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("removeInforesourceContextIrId", trid, inforesourceId, contextIrId);
        tx(trid);
        return ir(inforesourceId).contexts.contains(contextIrId)
                && irW(inforesourceId).contexts.remove(Long.valueOf(contextIrId));
    }

    public static synchronized long[] getInforesourceContextIrIds(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (long[]) remote.call("getInforesourceContextIrIds", trid, inforesourceId);
        return ids(ir(trid, inforesourceId).contexts);
    }

    public static synchronized long[] getInforesourceContextedIrIds(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (long[]) remote.call("getInforesourceContextedIrIds", trid, inforesourceId);
        tx(trid);
        ir(inforesourceId);
        List<Long> l = new ArrayList<>();
        for (Long id : meta().irs) {
            if (ir(id).contexts.contains(inforesourceId)) {
                l.add(id);
            }
        }
        return ids(l);
    }

    // ---------------------------------------------------------------- quotas and size

    public static synchronized byte getConceptsQuotaFactor(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (byte) remote.call("getConceptsQuotaFactor", trid, inforesourceId);
        return ir(trid, inforesourceId).qConcepts;
    }

    public static synchronized void setConceptsQuotaFactor(long trid, long inforesourceId, byte factor)
            throws CacheException {
        if (remote != null) { remote.call("setConceptsQuotaFactor", trid, inforesourceId, factor); return; }
        irW(trid, inforesourceId).qConcepts = factor;
    }

    public static synchronized byte getRelationsQuotaFactor(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (byte) remote.call("getRelationsQuotaFactor", trid, inforesourceId);
        return ir(trid, inforesourceId).qRelations;
    }

    public static synchronized void setRelationsQuotaFactor(long trid, long inforesourceId, byte factor)
            throws CacheException {
        if (remote != null) { remote.call("setRelationsQuotaFactor", trid, inforesourceId, factor); return; }
        irW(trid, inforesourceId).qRelations = factor;
    }

    public static synchronized byte getSizeQuotaFactor(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (byte) remote.call("getSizeQuotaFactor", trid, inforesourceId);
        return ir(trid, inforesourceId).qSize;
    }

    public static synchronized void setSizeQuotaFactor(long trid, long inforesourceId, byte factor)
            throws CacheException {
        if (remote != null) { remote.call("setSizeQuotaFactor", trid, inforesourceId, factor); return; }
        irW(trid, inforesourceId).qSize = factor;
    }

    public static synchronized long getInforesourceByteSize(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceByteSize", trid, inforesourceId);
        return IR_SIZE + ir(trid, inforesourceId).bytes;
    }

    // ---------------------------------------------------------------- stored operations

    public static synchronized String getInforesourceOperationsInfo(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (String) remote.call("getInforesourceOperationsInfo", trid, inforesourceId);
        return ir(trid, inforesourceId).opsInfo;
    }

    public static synchronized void setInforesourceOperationsInfo(long trid, long inforesourceId, String info)
            throws CacheException {
        if (remote != null) { remote.call("setInforesourceOperationsInfo", trid, inforesourceId, info); return; }
        irW(trid, inforesourceId).opsInfo = info == null ? "" : info;
    }

    @SuppressWarnings("deprecation")
    private static Blob blob(byte[] raw) {
        return raw == null ? new Blob() : new Blob(raw);
    }

    public static synchronized Object getInforesourceOperationsSource(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return remote.call("getInforesourceOperationsSource", trid, inforesourceId);
        return blob(ir(trid, inforesourceId).opsSource);
    }

    public static synchronized void setInforesourceOperationsSource(long trid, long inforesourceId, byte[] source)
            throws CacheException {
        if (remote != null) { remote.call("setInforesourceOperationsSource", trid, inforesourceId, source); return; }
        irW(trid, inforesourceId).opsSource = source == null ? null : source.clone();
    }

    public static synchronized Object getInforesourceOperationsBytecode(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return remote.call("getInforesourceOperationsBytecode", trid, inforesourceId);
        return blob(ir(trid, inforesourceId).opsBytecode);
    }

    public static synchronized void setInforesourceOperationsBytecode(long trid, long inforesourceId, byte[] bytecode)
            throws CacheException {
        if (remote != null) { remote.call("setInforesourceOperationsBytecode", trid, inforesourceId, bytecode); return; }
        irW(trid, inforesourceId).opsBytecode = bytecode == null ? null : bytecode.clone();
    }

    // ---------------------------------------------------------------- fund structure

    public static synchronized void createFundStructureInforesource(long trid, long id) throws CacheException {
        if (remote != null) { remote.call("createFundStructureInforesource", trid, id); return; }
        tx(trid);
        long fund = newIr(id, ir(id).root);
        newConcept(fund, Cache.CONCEPT_TYPE_ROOT);
        irW(fund).persistent = true;
        metaW().fundIr = fund;
    }

    public static synchronized long getFundStructureInforesourceId(long trid) throws CacheException {
        if (remote != null) return (long) remote.call("getFundStructureInforesourceId", trid);
        tx(trid);
        return meta().fundIr;
    }

    // ---------------------------------------------------------------- concepts

    public static synchronized long createConcept(long trid, long inforesourceId, byte conceptType)
            throws CacheException {
        if (remote != null) return (long) remote.call("createConcept", trid, inforesourceId, conceptType);
        tx(trid);
        return newConcept(inforesourceId, conceptType);
    }

    public static synchronized long getInforesourceConceptsAmount(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceConceptsAmount", trid, inforesourceId);
        return ir(trid, inforesourceId).concepts.size();
    }

    /** The root first, then the other concepts in creation order. */
    public static synchronized long[] getInforesourceConceptsIds(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (long[]) remote.call("getInforesourceConceptsIds", trid, inforesourceId);
        tx(trid);
        Ir r = ir(inforesourceId);
        List<Long> l = new ArrayList<>(r.concepts.size());
        if (r.root != 0) {
            l.add(r.root);
        }
        for (Long id : r.concepts) {
            if (id != r.root) {
                l.add(id);
            }
        }
        return ids(l);
    }

    public static synchronized byte getConceptType(long trid, long conceptId) throws CacheException {
        if (remote != null) return (byte) remote.call("getConceptType", trid, conceptId);
        return concept(trid, conceptId).type;
    }

    public static synchronized void setConceptComment(long trid, long conceptId, String comment) throws CacheException {
        if (remote != null) { remote.call("setConceptComment", trid, conceptId, comment); return; }
        tx(trid);
        String s = comment == null ? "" : comment;
        grow(conceptId & IR_MASK, size(s) - size(concept(conceptId).comment));
        conceptW(conceptId).comment = s;
    }

    public static synchronized String getConceptComment(long trid, long conceptId) throws CacheException {
        if (remote != null) return (String) remote.call("getConceptComment", trid, conceptId);
        return concept(trid, conceptId).comment;
    }

    public static synchronized void setConceptName(long trid, long conceptId, String name) throws CacheException {
        if (remote != null) { remote.call("setConceptName", trid, conceptId, name); return; }
        tx(trid);
        String s = name == null ? "" : name;
        Concept c = concept(conceptId);
        if (c.orig == 0 && s.equals(c.name)) {
            return;
        }
        grow(conceptId & IR_MASK, size(s) - size(c.name));
        c = conceptW(conceptId);
        unclone(c);
        c.name = s;
    }

    public static synchronized void _debug_resetConceptNameValue(long trid, long conceptId) throws CacheException {
        if (remote != null) { remote.call("_debug_resetConceptNameValue", trid, conceptId); return; }
        tx(trid);
        Concept c = concept(conceptId);
        grow(conceptId & IR_MASK, -size(c.name) - size(c.value));
        c = conceptW(conceptId);
        unclone(c);
        c.name = "";
        c.value = null;
    }

    private static void cloneFrom(long conceptId, long sourceId) throws CacheException {
        concept(conceptId);
        if (!isConcept(sourceId)) {
            throw new WrongOriginalConceptIdException("No concept with id " + sourceId);
        }
        for (Concept x = concept(sourceId); ; x = concept(x.orig)) {
            if (x.id == conceptId) {
                throw new WrongOriginalConceptIdException("Concept " + sourceId + " is (a clone of) " + conceptId);
            }
            if (x.orig == 0 || !isConcept(x.orig)) {
                break;
            }
        }
        Concept c = conceptW(conceptId);
        unclone(c);
        c.orig = sourceId;
        conceptW(sourceId).clones.add(conceptId);
    }

    public static synchronized void setConceptClonedName(long trid, long conceptId, long sourceConceptId)
            throws CacheException {
        if (remote != null) { remote.call("setConceptClonedName", trid, conceptId, sourceConceptId); return; }
        tx(trid);
        cloneFrom(conceptId, sourceConceptId);
    }

    public static synchronized Object getConceptName(long trid, long conceptId) throws CacheException {
        if (remote != null) return remote.call("getConceptName", trid, conceptId);
        tx(trid);
        Object n = out(content(concept(conceptId), false));
        return n == null ? "" : n;
    }

    public static synchronized void setConceptTerminalSortType(long trid, long conceptId, byte sortType)
            throws CacheException {
        if (remote != null) { remote.call("setConceptTerminalSortType", trid, conceptId, sortType); return; }
        tx(trid);
        if (concept(conceptId).type != Cache.CONCEPT_TYPE_TERMINAL_SORT) {
            throw new WrongConceptTypeException("Concept " + conceptId + " is not a terminal sort");
        }
        conceptW(conceptId).sort = sortType;
    }

    public static synchronized byte getConceptTerminalSortType(long trid, long conceptId) throws CacheException {
        if (remote != null) return (byte) remote.call("getConceptTerminalSortType", trid, conceptId);
        return concept(trid, conceptId).sort;
    }

    public static synchronized Object getConceptTerminalValueValue(long trid, long conceptId) throws CacheException {
        if (remote != null) return remote.call("getConceptTerminalValueValue", trid, conceptId);
        return out(content(concept(trid, conceptId), true));
    }

    public static synchronized void setConceptTerminalValueValue(long trid, long conceptId, Object value)
            throws CacheException {
        if (remote != null) { remote.call("setConceptTerminalValueValue", trid, conceptId, value); return; }
        tx(trid);
        Object v = norm(value);
        grow(conceptId & IR_MASK, size(v) - size(concept(conceptId).value));
        Concept c = conceptW(conceptId);
        unclone(c);
        c.value = v;
    }

    public static synchronized void setConceptTerminalValueClonedValue(long trid, long conceptId, long sourceConceptId)
            throws CacheException {
        if (remote != null) { remote.call("setConceptTerminalValueClonedValue", trid, conceptId, sourceConceptId); return; }
        tx(trid);
        cloneFrom(conceptId, sourceConceptId);
    }

    public static synchronized byte getConceptTerminalValueType(long trid, long conceptId) throws CacheException {
        if (remote != null) return (byte) remote.call("getConceptTerminalValueType", trid, conceptId);
        return valueType(content(concept(trid, conceptId), true));
    }

    public static synchronized long[] getClonedConceptsIds(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long[]) remote.call("getClonedConceptsIds", trid, conceptId);
        return ids(concept(trid, conceptId).clones);
    }

    public static synchronized long getClonedConceptsAmount(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long) remote.call("getClonedConceptsAmount", trid, conceptId);
        return concept(trid, conceptId).clones.size();
    }

    public static synchronized long getOriginalConceptId(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long) remote.call("getOriginalConceptId", trid, conceptId);
        return concept(trid, conceptId).orig;
    }

    public static synchronized void setConceptCreatorId(long trid, long conceptId, long creatorId)
            throws CacheException {
        if (remote != null) { remote.call("setConceptCreatorId", trid, conceptId, creatorId); return; }
        conceptW(trid, conceptId).creator = creatorId;
    }

    public static synchronized long getConceptCreatorId(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long) remote.call("getConceptCreatorId", trid, conceptId);
        return concept(trid, conceptId).creator;
    }

    public static synchronized long getConceptCreationDate(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long) remote.call("getConceptCreationDate", trid, conceptId);
        return concept(trid, conceptId).created;
    }

    public static synchronized void setConceptModificationInfo(long trid, long conceptId, long modifierId,
            byte modificationType) throws CacheException {
        if (remote != null) { remote.call("setConceptModificationInfo", trid, conceptId, modifierId, modificationType); return; }
        tx(trid);
        Concept c = conceptW(conceptId);
        c.modifier = modifierId;
        c.modType = modificationType;
        c.modified = now();
    }

    public static synchronized long getConceptModifierId(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long) remote.call("getConceptModifierId", trid, conceptId);
        return concept(trid, conceptId).modifier;
    }

    public static synchronized long getConceptModificationDate(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long) remote.call("getConceptModificationDate", trid, conceptId);
        return concept(trid, conceptId).modified;
    }

    public static synchronized byte getConceptModificationType(long trid, long conceptId) throws CacheException {
        if (remote != null) return (byte) remote.call("getConceptModificationType", trid, conceptId);
        return concept(trid, conceptId).modType;
    }

    // ---------------------------------------------------------------- navigation

    public static synchronized long[] getOutcomingRelationsIds(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long[]) remote.call("getOutcomingRelationsIds", trid, conceptId);
        return ids(concept(trid, conceptId).out);
    }

    public static synchronized long[] getOutcomingRelationsIdsByMeta(long trid, long conceptId, long metaId)
            throws CacheException {
        if (remote != null) return (long[]) remote.call("getOutcomingRelationsIdsByMeta", trid, conceptId, metaId);
        tx(trid);
        List<Long> l = new ArrayList<>();
        for (Long rid : concept(conceptId).out) {
            Relation x = rel(rid);
            if ((x.metaRel == 0 ? x.id : x.metaRel) == metaId) {
                l.add(rid);
            }
        }
        return ids(l);
    }

    /** rangeStart is the first position, rangeEnd the number of ids wanted. */
    public static synchronized long[] getOutcomingRelationsRangeIds(long trid, long conceptId, long rangeStart,
            long rangeEnd) throws CacheException {
        if (remote != null) return (long[]) remote.call("getOutcomingRelationsRangeIds", trid, conceptId, rangeStart, rangeEnd);
        tx(trid);
        List<Long> out = concept(conceptId).out;
        int from = (int) Math.max(0, Math.min(rangeStart, out.size()));
        int to = (int) Math.max(from, Math.min(from + Math.max(0, rangeEnd), out.size()));
        return ids(out.subList(from, to));
    }

    public static synchronized long getOutcomingRelationsAmount(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long) remote.call("getOutcomingRelationsAmount", trid, conceptId);
        return concept(trid, conceptId).out.size();
    }

    public static synchronized long[] getIncomingRelationsIds(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long[]) remote.call("getIncomingRelationsIds", trid, conceptId);
        return ids(concept(trid, conceptId).in);
    }

    public static synchronized long[] getDirectSuccessorsIds(long trid, long conceptId) throws CacheException {
        if (remote != null) return (long[]) remote.call("getDirectSuccessorsIds", trid, conceptId);
        tx(trid);
        List<Long> l = new ArrayList<>();
        for (Long rid : concept(conceptId).out) {
            l.add(rel(rid).end);
        }
        return ids(l);
    }

    /**
     * The end of the first outgoing relation whose end concept has this name or value. The type
     * byte tells a native reader the key's value type; Java needs no such hint.
     */
    public static synchronized long getDirectSuccessorId(long trid, long conceptId, Object key, byte type)
            throws CacheException {
        if (remote != null) return (long) remote.call("getDirectSuccessorId", trid, conceptId, key, type);
        tx(trid);
        for (Long rid : concept(conceptId).out) {
            Concept e = concept(rel(rid).end);
            if (same(shown(e), key)) {
                return e.id;
            }
        }
        return 0;
    }

    /** Ends of the outgoing relations whose meta relation ends at a concept with this name or value. */
    private static List<Long> successorsByMeta(long conceptId, Object meta, boolean first) throws CacheException {
        List<Long> l = new ArrayList<>();
        for (Long rid : concept(conceptId).out) {
            Relation x = rel(rid);
            if (x.metaRel != 0 && isRel(x.metaRel) && isConcept(rel(x.metaRel).end)
                    && same(shown(concept(rel(x.metaRel).end)), meta)) {
                l.add(x.end);
                if (first) {
                    break;
                }
            }
        }
        return l;
    }

    public static synchronized long getDirectSuccessorIdByMeta(long trid, long conceptId, Object meta, byte type)
            throws CacheException {
        if (remote != null) return (long) remote.call("getDirectSuccessorIdByMeta", trid, conceptId, meta, type);
        tx(trid);
        List<Long> l = successorsByMeta(conceptId, meta, true);
        return l.isEmpty() ? 0 : l.get(0);
    }

    public static synchronized long[] getDirectSuccessorsIdsByMeta(long trid, long conceptId, Object meta, byte type)
            throws CacheException {
        if (remote != null) return (long[]) remote.call("getDirectSuccessorsIdsByMeta", trid, conceptId, meta, type);
        tx(trid);
        return ids(successorsByMeta(conceptId, meta, false));
    }

    // ---------------------------------------------------------------- relations

    public static synchronized long createRelation(long trid, long beginId, long endId, long metaIrId,
            long metaRelationId, byte sp, boolean flag) throws CacheException {
        if (remote != null) return (long) remote.call("createRelation", trid, beginId, endId, metaIrId, metaRelationId, sp, flag);
        tx(trid);
        return newRelation(beginId, endId, metaIrId, metaRelationId, sp, flag);
    }

    public static synchronized long getInforesourceRelationsAmount(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (long) remote.call("getInforesourceRelationsAmount", trid, inforesourceId);
        return ir(trid, inforesourceId).relations.size();
    }

    public static synchronized long[] getInforesourceRelationsIds(long trid, long inforesourceId)
            throws CacheException {
        if (remote != null) return (long[]) remote.call("getInforesourceRelationsIds", trid, inforesourceId);
        return ids(ir(trid, inforesourceId).relations);
    }

    public static synchronized RelationData getRelationData(long trid, long relationId) throws CacheException {
        if (remote != null) return (RelationData) remote.call("getRelationData", trid, relationId);
        tx(trid);
        Relation x = rel(relationId);
        RelationData d = new RelationData(relationId, 0, x.metaIr);
        d.beginId = x.begin;
        d.endId = x.end;
        d.metaRelationId = x.metaRel == 0 ? x.id : x.metaRel;
        d.endSp = x.sp;
        return d;
    }

    public static synchronized byte getRelationEndSp(long trid, long relationId) throws CacheException {
        if (remote != null) return (byte) remote.call("getRelationEndSp", trid, relationId);
        return rel(trid, relationId).sp;
    }

    public static synchronized void setRelationEndSp(long trid, long relationId, byte sp) throws CacheException {
        if (remote != null) { remote.call("setRelationEndSp", trid, relationId, sp); return; }
        relW(trid, relationId).sp = sp;
    }

    public static synchronized long getRelationEndId(long trid, long relationId) throws CacheException {
        if (remote != null) return (long) remote.call("getRelationEndId", trid, relationId);
        return rel(trid, relationId).end;
    }

    public static synchronized long getRelationBeginId(long trid, long relationId) throws CacheException {
        if (remote != null) return (long) remote.call("getRelationBeginId", trid, relationId);
        return rel(trid, relationId).begin;
    }

    /** A relation created without a meta relation is its own meta relation. */
    public static synchronized long getMetaRelationId(long trid, long relationId) throws CacheException {
        if (remote != null) return (long) remote.call("getMetaRelationId", trid, relationId);
        tx(trid);
        Relation x = rel(relationId);
        return x.metaRel == 0 ? x.id : x.metaRel;
    }

    public static synchronized void setMetaRelationId(long trid, long relationId, long metaRelationId, boolean flag)
            throws CacheException {
        if (remote != null) { remote.call("setMetaRelationId", trid, relationId, metaRelationId, flag); return; }
        tx(trid);
        Relation x = relW(relationId);
        if (x.metaRel != 0 && isRel(x.metaRel)) {
            relW(x.metaRel).generated.remove(Long.valueOf(relationId));
        }
        x.metaRel = metaRelationId;
        if (flag && metaRelationId != 0 && isRel(metaRelationId)
                && !rel(metaRelationId).generated.contains(relationId)) {
            relW(metaRelationId).generated.add(relationId);
        }
    }

    /** Moves a relation one place in a concept's outgoing (or incoming) list: toward the end if forward. */
    public static synchronized boolean moveRelation(long trid, long conceptId, long relationId, boolean forward,
            boolean incoming) throws CacheException {
        if (remote != null) return (boolean) remote.call("moveRelation", trid, conceptId, relationId, forward, incoming);
        tx(trid);
        Concept c = concept(conceptId);
        List<Long> l = incoming ? c.in : c.out;
        int i = l.indexOf(relationId), j = forward ? i + 1 : i - 1;
        if (i < 0 || j < 0 || j >= l.size()) {
            return false;
        }
        c = conceptW(conceptId);
        l = incoming ? c.in : c.out;
        l.set(i, l.get(j));
        l.set(j, relationId);
        return true;
    }

    public static synchronized void setRelationComment(long trid, long relationId, String comment)
            throws CacheException {
        if (remote != null) { remote.call("setRelationComment", trid, relationId, comment); return; }
        tx(trid);
        String s = comment == null ? "" : comment;
        grow(relationId & IR_MASK, size(s) - size(rel(relationId).comment));
        relW(relationId).comment = s;
    }

    public static synchronized String getRelationComment(long trid, long relationId) throws CacheException {
        if (remote != null) return (String) remote.call("getRelationComment", trid, relationId);
        return rel(trid, relationId).comment;
    }

    public static synchronized long[] getGeneratedRelationsIds(long trid, long relationId) throws CacheException {
        if (remote != null) return (long[]) remote.call("getGeneratedRelationsIds", trid, relationId);
        return ids(rel(trid, relationId).generated);
    }

    public static synchronized long getGeneratedRelationsAmount(long trid, long relationId) throws CacheException {
        if (remote != null) return (long) remote.call("getGeneratedRelationsAmount", trid, relationId);
        return rel(trid, relationId).generated.size();
    }

    public static synchronized void _debug_addGeneratedRelationId(long trid, long relationId, long generatedRelationId)
            throws CacheException {
        if (remote != null) { remote.call("_debug_addGeneratedRelationId", trid, relationId, generatedRelationId); return; }
        relW(trid, relationId).generated.add(generatedRelationId);
    }

    public static synchronized void setRelationCreatorId(long trid, long relationId, long creatorId)
            throws CacheException {
        if (remote != null) { remote.call("setRelationCreatorId", trid, relationId, creatorId); return; }
        relW(trid, relationId).creator = creatorId;
    }

    public static synchronized long getRelationCreatorId(long trid, long relationId) throws CacheException {
        if (remote != null) return (long) remote.call("getRelationCreatorId", trid, relationId);
        return rel(trid, relationId).creator;
    }

    public static synchronized long getRelationCreationDate(long trid, long relationId) throws CacheException {
        if (remote != null) return (long) remote.call("getRelationCreationDate", trid, relationId);
        return rel(trid, relationId).created;
    }

    public static synchronized void setRelationModificationInfo(long trid, long relationId, long modifierId,
            byte modificationType) throws CacheException {
        if (remote != null) { remote.call("setRelationModificationInfo", trid, relationId, modifierId, modificationType); return; }
        tx(trid);
        Relation x = relW(relationId);
        x.modifier = modifierId;
        x.modType = modificationType;
        x.modified = now();
    }

    public static synchronized long getRelationModifierId(long trid, long relationId) throws CacheException {
        if (remote != null) return (long) remote.call("getRelationModifierId", trid, relationId);
        return rel(trid, relationId).modifier;
    }

    public static synchronized long getRelationModificationDate(long trid, long relationId) throws CacheException {
        if (remote != null) return (long) remote.call("getRelationModificationDate", trid, relationId);
        return rel(trid, relationId).modified;
    }

    public static synchronized byte getRelationModificationType(long trid, long relationId) throws CacheException {
        if (remote != null) return (byte) remote.call("getRelationModificationType", trid, relationId);
        return rel(trid, relationId).modType;
    }

    /** Deletes the first 10 outgoing relations and their terminal ends that nothing else leads to. */
    public static synchronized void deleteOutcomingRelationsAndEndTerminalsStartPack(long trid, long conceptId)
            throws CacheException {
        if (remote != null) { remote.call("deleteOutcomingRelationsAndEndTerminalsStartPack", trid, conceptId); return; }
        tx(trid);
        List<Long> out = concept(conceptId).out;
        for (Long rid : new ArrayList<>(out.subList(0, Math.min(10, out.size())))) {
            long end = rel(rid).end;
            delRelation(rid);
            if (end != conceptId && isConcept(end) && concept(end).type >= Cache.CONCEPT_TYPE_TERMINAL_SORT && concept(end).in.isEmpty()) {
                delConcept(end);
            }
        }
    }

    // ---------------------------------------------------------------- generation marks

    private static void mark(long trid, long relationId, int bits, boolean on) throws CacheException {
        tx(trid);
        rel(relationId);
        Relation x = relW(relationId);
        x.marks = (byte) (on ? x.marks | bits : x.marks & ~bits);
    }

    private static boolean marked(long trid, long relationId, int bit) throws CacheException {
        return (rel(trid, relationId).marks & bit) != 0;
    }

    public static synchronized void markCreateLinkWhenGenerate(long trid, long relationId) throws CacheException {
        if (remote != null) { remote.call("markCreateLinkWhenGenerate", trid, relationId); return; }
        mark(trid, relationId, MARK_LINK, true);
    }

    public static synchronized void removeMarkCreateLinkWhenGenerate(long trid, long relationId) throws CacheException {
        if (remote != null) { remote.call("removeMarkCreateLinkWhenGenerate", trid, relationId); return; }
        mark(trid, relationId, MARK_LINK, false);
    }

    public static synchronized boolean isMarkedCreateLinkWhenGenerate(long trid, long relationId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("isMarkedCreateLinkWhenGenerate", trid, relationId);
        return marked(trid, relationId, MARK_LINK);
    }

    public static synchronized void markCreateConceptWhenGenerate(long trid, long relationId) throws CacheException {
        if (remote != null) { remote.call("markCreateConceptWhenGenerate", trid, relationId); return; }
        mark(trid, relationId, MARK_CONCEPT, true);
    }

    public static synchronized void removeMarkCreateConceptWhenGenerate(long trid, long relationId)
            throws CacheException {
        if (remote != null) { remote.call("removeMarkCreateConceptWhenGenerate", trid, relationId); return; }
        mark(trid, relationId, MARK_CONCEPT, false);
    }

    public static synchronized boolean isMarkedCreateConceptWhenGenerate(long trid, long relationId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("isMarkedCreateConceptWhenGenerate", trid, relationId);
        return marked(trid, relationId, MARK_CONCEPT);
    }

    public static synchronized void markCreateClonedConceptWhenGenerate(long trid, long relationId)
            throws CacheException {
        if (remote != null) { remote.call("markCreateClonedConceptWhenGenerate", trid, relationId); return; }
        mark(trid, relationId, MARK_CLONED, true);
    }

    public static synchronized void removeMarkCreateClonedConceptWhenGenerate(long trid, long relationId)
            throws CacheException {
        if (remote != null) { remote.call("removeMarkCreateClonedConceptWhenGenerate", trid, relationId); return; }
        mark(trid, relationId, MARK_CLONED, false);
    }

    public static synchronized boolean isMarkedCreateClonedConceptWhenGenerate(long trid, long relationId)
            throws CacheException {
        if (remote != null) return (boolean) remote.call("isMarkedCreateClonedConceptWhenGenerate", trid, relationId);
        return marked(trid, relationId, MARK_CLONED);
    }

    public static synchronized void setAllMarks(long trid, long relationId) throws CacheException {
        if (remote != null) { remote.call("setAllMarks", trid, relationId); return; }
        mark(trid, relationId, MARK_LINK | MARK_CONCEPT | MARK_CLONED, true);
    }

    public static synchronized void removeAllMarks(long trid, long relationId) throws CacheException {
        if (remote != null) { remote.call("removeAllMarks", trid, relationId); return; }
        mark(trid, relationId, MARK_LINK | MARK_CONCEPT | MARK_CLONED, false);
    }

    // ---------------------------------------------------------------- debugging and storage internals

    public static synchronized void _debug_cleanAllListedIds(long trid) throws CacheException {
        if (remote != null) { remote.call("_debug_cleanAllListedIds", trid); return; }
        tx(trid);
    }

    public static synchronized void _debug_deleteOrphanedRelation(long trid, long relationId) throws CacheException {
        if (remote != null) { remote.call("_debug_deleteOrphanedRelation", trid, relationId); return; }
        tx(trid);
        if (isRel(relationId)) {
            delRelation(relationId);
        }
    }

    /** Inforesources referring to an inforesource, or relations entering a concept. */
    public static synchronized int _debug_getRefsCount(long trid, long id) throws CacheException {
        if (remote != null) return (int) remote.call("_debug_getRefsCount", trid, id);
        tx(trid);
        if (isConcept(id)) {
            return concept(id).in.size();
        }
        int n = 0;
        if (isIr(id)) {
            for (Long other : meta().irs) {
                n += refs(other).contains(id) ? 1 : 0;
            }
        }
        return n;
    }

    public static synchronized int _debug_getIrFreeNodesAmount(long trid, long inforesourceId) throws CacheException {
        if (remote != null) return (int) remote.call("_debug_getIrFreeNodesAmount", trid, inforesourceId);
        tx(trid);
        return 0;
    }

    public static synchronized void mergeIrFreeNodes(long trid, long inforesourceId) throws CacheException {
        if (remote != null) { remote.call("mergeIrFreeNodes", trid, inforesourceId); return; }
        tx(trid);
    }
}
