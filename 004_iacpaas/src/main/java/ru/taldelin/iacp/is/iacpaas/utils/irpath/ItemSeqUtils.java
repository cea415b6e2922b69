/*
 * Builds and transforms item sequences. A sequence can be started from one concept or from the
 * root of its first element's inforesource. It can also be stepped down by a meta name, keeping
 * only the concepts that have such a successor. Storage exceptions are rethrown wrapped in
 * RuntimeException.
 */
package ru.taldelin.iacp.is.iacpaas.utils.irpath;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ItemSeqUtils {
    /**
     * Expects exactly one element, checked only when assertions are enabled; returns a new
     * one-element sequence holding that element's inforesource root.
     */
    public static ItemSeq fromRoot(ItemSeq seq) {
        try {
            assert seq.size() == 1;
            // With assertions disabled, any elements after the first are ignored and only the
            // first one's inforesource root is used.
            return ItemSeqUtils.newSeq(((IInforesourceInt) seq.first().getInforesource()).getRoot());
        } catch (StorageException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static ItemSeq newSeq(IConcept c) {
        ItemSeq seq = new ItemSeq();
        seq.add(c);
        return seq;
    }

    public static ItemSeq applyDownpath(ItemSeq seq, String downpath) {
        ItemSeq res = new ItemSeq(seq.size());
        try {
            IConcept c;
            // Non-concept items and concepts without a successor for that meta are dropped, so the
            // result can be shorter than the input; three concepts where one lacks the successor
            // give two.
            for(Object o : seq) {
                if (o instanceof IConceptInt) {
                    c = ((IConceptInt)o).getDirectSuccessorByMeta(downpath);
                    if (c != null) {
                        res.add(c);
                    }
                }
            }
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
        return res;
    }

    public static ItemSeq applyWildcard(ItemSeq seq) {
        return null;
    }
}
