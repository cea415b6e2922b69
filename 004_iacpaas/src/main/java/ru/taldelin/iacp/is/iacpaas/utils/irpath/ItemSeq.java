/*
 * A growable list of arbitrary objects whose first element can be read back as a concept.
 */
package ru.taldelin.iacp.is.iacpaas.utils.irpath;

import java.util.Vector;

import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;

public class ItemSeq extends Vector<Object> {
    public ItemSeq(int initialCapacity) {
        super(initialCapacity);
    }

    public ItemSeq() {
        super();
    }

    public ItemSeq(Object[] objs) {
        super(objs.length);
        for(Object obj : objs) {
            add(obj);
        }
    }

    /**
     * Throws when the list is empty or when element 0 is not an IConceptInt.
     */
    public IConceptInt first() {
        return (IConceptInt) get(0);
    }
}
