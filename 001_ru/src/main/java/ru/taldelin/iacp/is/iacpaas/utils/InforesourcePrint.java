/*
 * Prints an inforesource's concept graph to standard output as an indented tree for debugging. The
 * public method takes the cache read lock and prints a header with the id in hex. It then walks
 * from the root through a recursive helper that shares one set of visited ids across the whole
 * walk. Relations into other inforesources are either followed or shown as a one-line reference,
 * depending on the caller's flag.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;

/**
 * Класс для вывода структуры информационного ресурса на экран для отладки
 * */
public class InforesourcePrint extends CacheObject {

    public static final Logger L = LoggerFactory.getLogger(InforesourcePrint.class);

    /**
     * Вывод структуры ИР на экран для отладки
     * */
    public void _debug_printStructure(IInforesourceInt ir, boolean showLinkedInforesources) throws StorageException {
        // The read lock is held for the whole walk so the output reflects one cache state, and
        // finally releases it even if a storage call throws.
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            System.out.println("Inforesource >>>>>> (0x" + Long.toHexString(ir.getId()) + ")");
            _debug_PrintConcept(ir.getRoot(), new HashSet<>(), "", true, showLinkedInforesources, cache());
            System.out.println("<<<<<<");
        } finally {
            rl.unlock();
        }
    }

    /**
     * Prints one concept, then the end of each outgoing relation, indented five more spaces per
     * level. A concept already in passedConcepts is printed only as '::: id (name)' and not
     * expanded, which stops cycles and repeated subtrees.
     */
    private void _debug_PrintConcept(IConceptInt concept, Set<Long> passedConcepts, String shift, boolean firstShift, boolean showLinkedInforesources, Cache cache) throws StorageException {
        if (passedConcepts.contains(concept.getId())) {
            System.out.println("::: " + Long.toHexString(concept.getId()) + " (" + DataConverter.getConceptNameOrStringedValue(concept) + ")");
        } else {
            passedConcepts.add(concept.getId());
            System.out.println((concept.getOriginalConcept() != null ? "<clone>" : "") + concept.toString());
            boolean fs = true;
            for (IRelationInt r : concept.getOutcomingRelations()) {
                boolean inThisInforesource = false;
                boolean isException = false;
                try {
                    // The end counts as local when its inforesource id equals the current
                    // concept's; any exception from these lookups prints '???' instead.
                    inThisInforesource = cache.getInforesourceId(cache.getRelationEndId(trid(), r.getId())) == cache.getInforesourceId(concept.getId());
                } catch (Exception ex) {
                    isException = true;
                }
                if (!isException) {
                    if (inThisInforesource || showLinkedInforesources) {
                        // The arrow has no newline, so the child concept printed by the recursive
                        // call lands on the same line.
                        System.out.print(shift + "↳    ");
                        _debug_PrintConcept((IConceptInt) r.getEnd(), passedConcepts, shift + "     ", fs, showLinkedInforesources, cache);
                        fs = false;
                    } else {
                        IInforesource t = r.getEnd().getInforesource();
                        System.out.println(shift + "↳ -> ir_" + Long.toHexString(((IInforesourceInt) t).getId()) + " (" + ((IInforesourceInt) t).getRoot().getName() + ")");
                    }
                } else {
                    System.out.println(shift + "???");
                }
            }
        }
    }

}
