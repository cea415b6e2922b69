/*
 * Checks which inforesources survive garbage collection and a restart of the storage over the same
 * cache folder. generate makes five inforesources in all: the initial one, the persistent P, P's
 * context Q, and N and X, which nothing refers to. After collectGarbage only the initial
 * inforesource, P and Q remain. After a reopen over a real folder, P comes back with its comment,
 * its context and its link to Q. With --recreate-cache only the initial inforesource is left.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;

/** Garbage collection, and a cache folder reopened with its persistent inforesources. */
public class StoragePersistenceTest {

    /** P persistent with a context Q, Q generated from P, N and X not referred to (X is generated from P). */
    private static void generate(StorageFacet sf) throws Exception {
        // Persistence marks P as the inforesource that collection and reopening keep, together
        // with what it reaches.
        IInforesourceInt p = (IInforesourceInt) sf.getInitialInforesource().getGeneratorByMeta().generatePersistent("P");
        // Q has P as its meta and is also P's context, so P reaches Q.
        p.addInforesourceContextIr((IInforesourceInt) p.getGeneratorByMeta().generate("Q"));
        p.getRoot().getEditor().setComment("kept");
        sf.getInitialInforesource().getGeneratorByMeta().generate("N");
        // X also has P as its meta, but P does not refer to X, so being generated from a
        // persistent inforesource does not keep X.
        p.getGeneratorByMeta().generate("X");
    }

    /**
     * The names come in the order getInforesources returns them, and the tests compare that order.
     */
    private static List<String> names(StorageFacet sf) throws Exception {
        List<String> names = new ArrayList<>();
        for (IInforesourceInt ir : sf.getInforesources()) {
            names.add(ir.getName());
        }
        return names;
    }

    @Test
    public void collectGarbageKeepsWhatPersistentInforesourcesReach() throws Exception {
        StorageBootstrapper.bootstrap("StoragePersistenceTest", StorageBootstrapper.TESTING_OPTIONS);
        try {
            StorageFacet sf = IacpaasToolboxImpl.get().storage();
            generate(sf);
            // The initial inforesource plus P, Q, N and X.
            assertEquals(5, names(sf).size());
            sf.collectGarbage(true);
            assertEquals(List.of("Язык ИРУО", "P", "Q"), names(sf).subList(0, 3));
            // Together with the prefix check above, this shows that nothing besides the initial
            // inforesource, P and Q remains.
            assertEquals(3, names(sf).size());
        } finally {
            StorageBootstrapper.unBootstrap();
        }
    }

    @Test
    public void reopenedFolderKeepsPersistentInforesources() throws Exception {
        // A real folder instead of the testing options, so that a second bootstrap reads what the
        // first one wrote.
        File dir = Files.createTempDirectory("storage").toFile();
        String[] options = {"-d", dir.getPath()};
        try {
            StorageBootstrapper.bootstrap("StoragePersistenceTest", options);
            try {
                generate(IacpaasToolboxImpl.get().storage());
            } finally {
                StorageBootstrapper.unBootstrap();
            }
            // Second start over the same folder; only what was saved there can appear.
            StorageBootstrapper.bootstrap("StoragePersistenceTest", options);
            try {
                StorageFacet sf = IacpaasToolboxImpl.get().storage();
                assertEquals(List.of("Язык ИРУО", "P", "Q"), names(sf));
                IInforesourceInt p = sf.getInforesource("P");
                assertTrue(p.isPersistent());
                assertEquals("kept", p.getRoot().getComment());
                assertTrue(p.getInforesourceContextIrs()[0].is(sf.getInforesource("Q")));
                assertTrue(sf.getInforesource("Q").getMetaInforesource().is(p));
            } finally {
                StorageBootstrapper.unBootstrap();
            }
            // --recreate-cache drops the saved content, leaving only the initial inforesource.
            StorageBootstrapper.bootstrap("StoragePersistenceTest", new String[] {"-d", dir.getPath(), "--recreate-cache"});
            try {
                assertEquals(List.of("Язык ИРУО"), names(IacpaasToolboxImpl.get().storage()));
            } finally {
                StorageBootstrapper.unBootstrap();
            }
        } finally {
            // The files go first because File.delete does not remove a directory that is not
            // empty.
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }
}
