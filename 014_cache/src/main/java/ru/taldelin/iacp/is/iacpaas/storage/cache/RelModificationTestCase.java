/*
 * Checks that a relation's modification type is stored and read back by number. Both tests build
 * the same small graph inside create(): a persistent inforesource, two concepts and a relation
 * from the first concept to the second. The ids are kept in fields of the anonymous CreateAndCheck
 * so that check() can reach the same relation. The first test only confirms that a fresh relation
 * reports type 1. The second runs setRelationModificationInfo through each ModificationType
 * constant it names and asserts the number that getRelationModificationType returns after each
 * write.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class RelModificationTestCase extends CacheTestHelper {
    /**
     * A newly created relation must report modification type 1, the number the second test pairs
     * with ModificationType.CREATION, and must still report it in check().
     */
    public void testGeneratedRelModificationType() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            // These ids are fields, not locals, because check() reads rid after create() has
            // assigned it.
            long inforesource, rootid, cid;
            long rid;

            @Override
            protected void create() throws CacheException {
                inforesource = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesource);
                rootid = cache.createConcept(trid, inforesource, (byte) 0);
                cid = cache.createConcept(trid, inforesource, (byte) 1);
                rid = cache.createRelation(trid, rootid, cid, cache.getInitialInforesourceId(), 0, (byte) 10, false);
                // The type is asserted inside create() as well, so a wrong initial value can be
                // told apart from one that only appears in check().
                assertEquals(1, cache.getRelationModificationType(trid, rid));
            }

            @Override
            protected void check() throws CacheException {
                assertEquals(1, cache.getRelationModificationType(trid, rid));
            }
        });
    }
    /**
     * Uses the same setup as above, but check() overwrites the type of one relation fourteen times
     * in a row, so each assertion sees only the latest write.
     */
    public void testGeneratedRelModificationTypes() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            long inforesource, rootid, cid;
            long rid;

            @Override
            protected void create() throws CacheException {
                inforesource = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesource);
                rootid = cache.createConcept(trid, inforesource, (byte) 0);
                cid = cache.createConcept(trid, inforesource, (byte) 1);
                rid = cache.createRelation(trid, rootid, cid, cache.getInitialInforesourceId(), 0, (byte) 10, false);
                assertEquals(1, cache.getRelationModificationType(trid, rid));
            }

            @Override
            protected void check() throws CacheException {
                // Each pair writes one ModificationType id and expects its number back, which pins
                // the ids from NO_MODIFICATION = 0 up to DETACH_IR = 13; renumbering those ids
                // would make these literals fail.
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.NO_MODIFICATION.id);
                assertEquals(0, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.CREATION.id);
                assertEquals(1, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_NAME.id);
                assertEquals(2, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_CLONED_NAME.id);
                assertEquals(3, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_VALUE.id);
                assertEquals(4, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_CLONED_VALUE.id);
                assertEquals(5, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_COMMENT.id);
                assertEquals(6, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_VALUE_TYPE.id);
                assertEquals(7, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_CONCEPT_TYPE.id);
                assertEquals(8, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_SPECIFIER.id);
                assertEquals(9, cache.getRelationModificationType(trid, rid));
                // The relation's end specifier is set to NOT_EMPTY_SET_MM just before the
                // SET_RESTRICTOR write and stays set for the remaining steps.
                cache.setRelationEndSp(trid, rid, RelationSpecifierType.NOT_EMPTY_SET_MM.id);
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_RESTRICTOR.id);
                assertEquals(10, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.SET_META_REL.id);
                assertEquals(11, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.ATTACH_IR.id);
                assertEquals(12, cache.getRelationModificationType(trid, rid));
                cache.setRelationModificationInfo(trid, rid, 0, ModificationType.DETACH_IR.id);
                assertEquals(13, cache.getRelationModificationType(trid, rid));
            }
        });
    }
}
