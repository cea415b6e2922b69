/*
 * Stand-in for the native storage library "mas" used by storage/cache/Cache (JNI shim
 * stubs/libmas/mas.c): the records that libmas.Store keeps. Every record is keyed by its id in one
 * map; records refer to each other by id only, so a record can be copied (for rollback) and
 * serialized (for the cache folder) on its own.
 */
package libmas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

final class Data {

    private Data() {
    }

    /** Record under key 0: the inforesource order and the ids fixed for the whole store. */
    static final class Meta extends Rec {
        private static final long serialVersionUID = 1L;
        ArrayList<Long> irs = new ArrayList<>();
        long initialIr;
        long fundIr;

        Meta copy() {
            Meta m = (Meta) dup();
            m.irs = new ArrayList<>(irs);
            return m;
        }
    }

    static final class Ir extends Rec {
        private static final long serialVersionUID = 1L;
        final long id;
        long metaIr, metaRoot, root;
        boolean persistent, system, privacy, personal, locked;
        long owner, created, modified;
        String lang = "";
        long langIr, formulasIr;
        ArrayList<Long> contexts = new ArrayList<>();
        LinkedHashSet<Long> readers = new LinkedHashSet<>(), writers = new LinkedHashSet<>();
        byte qConcepts = 1, qRelations = 1, qSize = 1;
        long bytes;
        long next = 1;
        String opsInfo = "";
        byte[] opsSource, opsBytecode;
        LinkedHashSet<Long> concepts = new LinkedHashSet<>(), relations = new LinkedHashSet<>();

        Ir(long id) {
            this.id = id;
        }

        Ir copy() {
            Ir r = (Ir) dup();
            r.contexts = new ArrayList<>(contexts);
            r.readers = new LinkedHashSet<>(readers);
            r.writers = new LinkedHashSet<>(writers);
            r.concepts = new LinkedHashSet<>(concepts);
            r.relations = new LinkedHashSet<>(relations);
            return r;
        }
    }

    static final class Concept extends Rec {
        private static final long serialVersionUID = 1L;
        final long id;
        final byte type;
        String name = "", comment = "";
        /** Long, Double, Boolean, String, Date or BlobBytes; null when unset. */
        Object value;
        byte sort;
        /** The concept whose name or value this one shows (setConceptCloned*), or 0. */
        long orig;
        ArrayList<Long> out = new ArrayList<>(), in = new ArrayList<>(), clones = new ArrayList<>();
        long creator, created, modifier, modified;
        byte modType = 1;

        Concept(long id, byte type) {
            this.id = id;
            this.type = type;
        }

        Concept copy() {
            Concept c = (Concept) dup();
            c.out = new ArrayList<>(out);
            c.in = new ArrayList<>(in);
            c.clones = new ArrayList<>(clones);
            return c;
        }
    }

    static final class Relation extends Rec {
        private static final long serialVersionUID = 1L;
        final long id;
        long begin, end, metaIr, metaRel;
        byte sp, marks;
        String comment = "";
        ArrayList<Long> generated = new ArrayList<>();
        long creator, created, modifier, modified;
        byte modType = 1;

        Relation(long id) {
            this.id = id;
        }

        Relation copy() {
            Relation r = (Relation) dup();
            r.generated = new ArrayList<>(generated);
            return r;
        }
    }

    /** A Blob value (storage.data.values.Blob is not Serializable): its raw bytes, name included. */
    static final class BlobBytes implements Serializable {
        private static final long serialVersionUID = 1L;
        final byte[] raw;

        BlobBytes(byte[] raw) {
            this.raw = raw;
        }
    }

    /** Base of the records: a shallow copy that each record completes with copies of its lists. */
    abstract static class Rec implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        Rec dup() {
            try {
                return (Rec) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        abstract Rec copy();
    }
}
