/*
 * Bootstraps the whole system once per class in testing mode with the MAS jobs bundle, then checks
 * the fund facet: path lookup, rename, clone, owner and read/write user lists, privacy and lock
 * flags, the UserUtils sharing helpers and their refusals. Each test builds its inforesources
 * through newIr under its own folder path, so the shared storage gives no name clashes between
 * tests.
 */
package ru.taldelin.iacp.is.iacpaas.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.exceptions.FundInforesourceAlreadyExists;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * The fund over the platform inforesources and the MAS test bundle (users 1 and 3): paths,
 * registration in new folders, rename, clone, flags, read and write users, access checks.
 */
public class FundFacetTest {

    private static FundFacet fund;
    private static StorageFacet storage;
    private static IConceptInt admin, user;

    @BeforeClass
    public static void bootstrap() throws StorageException {
        WholeSystemBootstrapper.bootstrap("FundFacetTest", new String[]{"-t",
                "-z", "src/test/resources/ru/taldelin/iacp/is/iacpaas/mas_jobs_tests.irs"});
        fund = IacpaasToolboxImpl.get().fund();
        storage = IacpaasToolboxImpl.get().storage();
        admin = UserUtils.getUserById("1");
        // admin is user 1, found by id; user is found by an upper-case e-mail, while
        // grantsThroughUserUtils names that user's folders in lower case.
        user = UserUtils.getUserByEmail("USER3@localhost");
    }

    @AfterClass
    public static void unBootstrap() throws StorageException {
        WholeSystemBootstrapper.unBootstrap();
    }

    /**
     * Creates an inforesource at a fund path over the root of the language-resources structure;
     * folders that do not exist yet are accepted, and a taken name throws
     * FundInforesourceAlreadyExists.
     */
    private static IInforesourceInt newIr(String path) throws StorageException {
        return (IInforesourceInt) storage.generateInforesourceFromMetaConcept(path,
                storage.getInforesource(Names.LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME).getRoot());
    }

    @Test
    public void fundOperations() throws StorageException {
        // The padded path shows that lookup ignores spaces around the whole path and around each
        // slash.
        assertTrue(fund.getInforesource(" Платформа IACPaaS / Ядро платформы / Структура агента ")
                .is(((MasFacetImpl) IacpaasToolboxImpl.get().mas()).getAgentStructure()));

        IInforesourceInt ir = newIr("Раздел Т/Папка А/Папка Б/Ключи");
        assertTrue(fund.getInforesource("Раздел Т / Папка А / Папка Б / Ключи").is(ir));

        // Renaming keeps the folder; after it, only the new name resolves.
        fund.renameInforesource(ir, "Ключи 2");
        assertTrue(fund.getInforesource("Раздел Т/Папка А/Папка Б/Ключи 2").is(ir));
        try {
            fund.getInforesource("Раздел Т/Папка А/Папка Б/Ключи");
            fail("the old name still leads to the inforesource");
        } catch (StorageInforesourceNotFoundException expected) {
        }

        // The clone is placed in the original's folder under the given name and shares its
        // meta-inforesource.
        IInforesource copy = fund.clone(ir, "Копия");
        assertTrue(fund.getInforesource("Раздел Т/Папка А/Папка Б/Копия").is(copy));
        assertTrue(copy.getMetaInforesource().is(ir.getMetaInforesource()));

        // Setting user as owner grants it write access, while user 1 gets no read access from
        // this.
        fund.setInforesourceOwner(ir, user);
        assertTrue(user.is(fund.getInforesourceOwner(ir)));
        assertTrue(fund.userHasWriteAccessToIr(ir, user));
        assertFalse(fund.userHasReadAccessToIr(ir, admin));

        assertTrue(fund.addInforesourceReadUser(ir, admin));
        assertTrue(fund.userHasReadAccessToIr(ir, admin));
        assertFalse(fund.userHasWriteAccessToIr(ir, admin));
        // Adding user 1 as a writer takes it out of the read list, and write access implies read.
        assertTrue(fund.addInforesourceWriteUser(ir, admin));
        assertFalse(fund.isInforesourceReadUser(ir, admin));
        // Access checks also take a user id; 1L is user 1.
        assertTrue(fund.userHasWriteAccessToIr(ir, 1L));
        // The write list holds only user 1, so the owner is not counted in it.
        assertEquals(1, fund.getInforesourceWriteUsers(ir).length);
        assertTrue(admin.is(fund.getInforesourceWriteUsers(ir)[0]));
        assertTrue(fund.removeInforesourceWriteUser(ir, admin));
        // Removing a writer leaves no read access behind.
        assertFalse(fund.userHasReadAccessToIr(ir, 1L));

        // Privacy and lock are separate flags: clearing the lock is checked on its own.
        fund.setInforesourcePrivacyState(ir, true);
        fund.setInforesourceLockState(ir, true);
        assertTrue(fund.getInforesourcePrivacyState(ir) && fund.getInforesourceLockState(ir));
        fund.setInforesourceLockState(ir, false);
        assertFalse(fund.getInforesourceLockState(ir));
    }

    @Test
    public void grantsThroughUserUtils() throws StorageException {
        IInforesourceInt ir = newIr("user3@localhost/Мой Фонд/Мои ключи/Ключи");
        assertTrue(fund.getInforesource("user3@localhost/Мой Фонд/Мои ключи/Ключи").is(ir));
        // The container folder is the inforesource's immediate folder, not the top user folder.
        assertTrue(fund.getContainerFolderForUserIr(user, ir).getName().equals("Мои ключи"));
        fund.setInforesourceOwner(ir, user);

        // With true, user 1 gains read access, the root is linked into its downloads folder and
        // its count of new personal messages becomes 1.
        UserUtils.giveReadAccessToIrAndLinkToMFundNotify(ir, admin, true);
        assertTrue(fund.userHasReadAccessToIr(ir, admin));
        assertTrue(admin.getSuccessor("Мой Фонд/Загрузки").hasDirectSuccessor(ir.getRoot()));
        assertEquals((Object) 1L, admin.getDirectSuccessor("личные сообщения").getDirectSuccessorByMeta("количество новых сообщений").getValue());

        // Both limits are set on user 1 before ownership moves to it.
        admin.getGenerator().generateWithValue("лимит хранилища", -1L);
        admin.getGenerator().generateWithValue("лимит ИР", -1L);
        // Ownership moves to user 1, and the former owner is kept as a write user.
        UserUtils.ownIrAndLinkInMFundNotify(ir, admin);
        assertTrue(admin.is(fund.getInforesourceOwner(ir)));
        assertTrue(fund.isInforesourceWriteUser(ir, user));
        UserUtils.removeAccessToIrAndLinkInMFundNotify(ir, user);
        assertFalse(fund.userHasReadAccessToIr(ir, user));
    }

    @Test
    public void refusals() throws StorageException {
        // A second inforesource with the same name in one folder is refused.
        IInforesourceInt ir = newIr("Раздел Т/Папка В/Ключи");
        try {
            newIr("Раздел Т/Папка В/Ключи");
            fail("two inforesources of one name in a folder");
        } catch (FundInforesourceAlreadyExists expected) {
        }
        fund.setInforesourceOwner(ir, admin);
        fund.setInforesourcePrivacyState(ir, true);
        // With privacy on, sharing with false must throw StorageException.
        try {
            UserUtils.giveReadAccessToIrAndLinkToMFundNotify(ir, user, false);
            fail("a private inforesource shared not by its owner");
        } catch (StorageException expected) {
        }
        fund.setInforesourceLockState(ir, true);
        // Once locked, sharing fails even with true.
        try {
            UserUtils.giveReadAccessToIrAndLinkToMFundNotify(ir, user, true);
            fail("a locked inforesource shared");
        } catch (StorageException expected) {
        }
        // Neither refused call left any read access behind.
        assertFalse(fund.userHasReadAccessToIr(ir, user));
        try {
            // The owner's own access cannot be removed.
            UserUtils.removeAccessToIrAndLinkInMFundNotify(ir, admin);
            fail("the owner dropped own access");
        } catch (StorageException expected) {
        }
    }
}
