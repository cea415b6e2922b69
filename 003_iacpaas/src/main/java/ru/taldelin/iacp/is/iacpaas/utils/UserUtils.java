/*
 * Manages platform users kept as concepts in the fund structure: finding them by name or e-mail,
 * formatting name and address, granting, revoking and handing over access to an inforesource, and
 * checking a user's quotas. The grant, revoke and transfer methods first change read, write or
 * owner records through the fund facet. When the inforesource's meta is the solver structure, they
 * repeat those changes on each log inforesource. They then call putIrToDownloadsIfNotInMF to link
 * the inforesource into the user's fund and createPersonalMessageAndEmail to record a personal
 * message. Several read paths hold Cache.lock's read lock and release it in finally.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.StorageOverQuotaException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Утилиты для работы с пользователями
 */
public class UserUtils {

    public static final Logger L = LoggerFactory.getLogger(UserUtils.class);

    /**
     * Names and metas of concepts that this class looks up or generates under a user, a folder or
     * the personal message store.
     */
    public static final String CREATION_DATE =          "дата создания";
    public static final String MODIFICATION_DATE =      "дата модификации";
    public static final String FOLDER =                 "папка";
    public static final String PERSONAL_MESSAGES =      "личные сообщения";
    public static final String NEW_MESSAGES =           "количество новых сообщений";

    /**
     * The facets are fetched once from the toolbox singleton when the class is initialised, and
     * every static method shares them.
     */
    private static final StorageFacet sf = IacpaasToolboxImpl.get().storage();
    private static final FundFacet ff = IacpaasToolboxImpl.get().fund();
    private static final MasFacetImpl mfi = (MasFacetImpl) IacpaasToolboxImpl.get().mas();

    /**
     * Users are the direct successors of the fund's users folder whose meta is "Язык ИРУО"; every
     * lookup below scans this array.
     */
    public static IConceptInt[] getAllUsers() throws StorageException {
        return ff.getUsersFolder().getDirectSuccessorsByMeta("Язык ИРУО");
    }
    /**
     * Linear scan comparing the concept name exactly; returns null when no user has that name.
     */
    public static IConceptInt getUserById(String userId) throws StorageException {
        for (IConceptInt user : getAllUsers()) {
            if (user.getName().equals(userId))
                return user;
        }
        return null;
    }
    /**
     * Compares e-mails case-insensitively, so "A@x" matches "a@x"; users with no e-mail concept or
     * a null value are skipped, and null is returned if none match.
     */
    public static IConceptInt getUserByEmail(String userEmail) throws StorageException {
        for (IConceptInt user : getAllUsers()) {
            IConcept emailC = user.getDirectSuccessorByMeta("e-mail");
            if (emailC != null && emailC.getValue() != null
                    && ((String) emailC.getValue()).equalsIgnoreCase(userEmail))
                return user;
        }
        return null;
    }

    /**
     * Resolves the owner id through the cache, then finds the owner's concept under the users
     * folder by that id as its name, all under the read lock.
     */
    public static String getInforesourceOwnerAndEmailAsString(IInforesource inforesource) throws StorageException {
        java.util.concurrent.locks.Lock rl =  Cache.lock.readLock(); rl.lock();
        try {
            IConceptInt usersFolder =  ff.getFundStructureInforesource().getRoot().getSuccessor(Names.USERS_FOLDER_FULL_NAME);

            long ownerId = Cache.getInstance().getInforesourceOwnerId(1L, ((IInforesourceInt) inforesource).getId());
                // An owner id of 0 is taken as "no owner known", and the method returns null
                // instead of a name.
                if (ownerId == 0L) {
                    return null;
                }
                IConceptInt userHead = usersFolder.getDirectSuccessor(Long.toString(ownerId));
                return getUserNameAndEmailAsString(userHead);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Builds "FIO (email)", using "?" for either part that has no concept, e.g. "? (a@b)" when the
     * "ФИО" concept is absent.
     */
    public static String getUserNameAndEmailAsString(IConceptInt user) throws StorageException {
        java.util.concurrent.locks.Lock rl =  Cache.lock.readLock(); rl.lock();
        try {
            IConcept fioC = user.getDirectSuccessorByMeta("ФИО");
            String fioStr = fioC == null ? "?" : (String) fioC.getValue();
            return fioStr + " (" + getUserEmailAsString(user) + ')';
        } finally {
            rl.unlock();
        }
    }
    /**
     * Returns the value of the user's "e-mail" concept, or "?" when that concept is missing; a
     * present concept with a null value yields null.
     */
    public static String getUserEmailAsString(IConceptInt user) throws StorageException {
        java.util.concurrent.locks.Lock rl =  Cache.lock.readLock(); rl.lock();
        try {
            IConcept emailC = user.getDirectSuccessorByMeta("e-mail");
            return emailC == null ? "?" : (String) emailC.getValue();
        } finally {
            rl.unlock();
        }
    }

    /**
     * Finds the single incoming relation to userItem whose begin concept lies in the same
     * inforesource as the user, i.e. the link from the user's fund. Exactly one match returns it.
     * Zero or several matches throw StorageException, with the count included in the message for
     * several.
     */
    public static IRelationInt getContainerToItemRelInUserFund(IConceptInt userItem, IConcept user) throws StorageException {
        IRelationInt inrr = null;
        int inrrcounter = 0;
        IInforesource userIr = user.getInforesource();
        for (IRelationInt inR : userItem.getIncomingRelations()) {
            if (inR.getBegin().getInforesource().is(userIr)) {
                inrr = inR;
                ++inrrcounter;
            }
        }
        if (inrrcounter == 1) {
            return inrr;
        } else {
            if (inrrcounter > 1) {
                throw new StorageException("Найдено " +
                        inrrcounter + " отношений из МФ пользователя " +
                        UserUtils.getUserNameAndEmailAsString((IConceptInt) user) + " к объекту " + userItem.getName());
            } else {
                throw new StorageException("Не найдено отношение из МФ пользователя " + UserUtils.getUserNameAndEmailAsString((IConceptInt) user) + " к объекту " + userItem.getName());
            }
        }
    }

    /**
     * Grants read access and links the inforesource into the user's fund. The flags are computed
     * before any grant, because addInforesourceReadUser changes the answers they depend on. The
     * lock and privacy checks run first, so nothing needs undoing when they throw. byOwner both
     * lets a private inforesource through and turns on the notification.
     */
    public static void giveReadAccessToIrAndLinkToMFundNotify(IInforesourceInt ir, IConceptInt user, boolean byOwner) throws StorageException {
        final IConceptInt owner = ff.getInforesourceOwner(ir);
        boolean isNotOwner = !user.is(owner);
        boolean newUserForIr = (isNotOwner && (!ff.isInforesourceReadUser(ir, user) && !ff.isInforesourceWriteUser(ir, user)));
        boolean wasWriteUser = (isNotOwner && ff.isInforesourceWriteUser(ir, user));

        boolean isSolver = false;
        // A locked inforesource refuses everyone but the owner; the owner passes and falls through
        // with no grant, since isNotOwner is false.
        if (ff.getInforesourceLockState(ir) && isNotOwner)
            throw new StorageException("Единица хранения заблокирована - только владелец имеет к ней доступ в настоящий момент");
        if (ff.getInforesourcePrivacyState(ir) && !byOwner)
            throw new StorageException("Единица хранения приватная, для получения доступа обратитесь к владельцу - " + ff.getInforesourceOwner(ir).getDirectSuccessorByMeta("e-mail").getValue());
        // For the owner nothing is granted; only the link step below runs for them.
        if (isNotOwner) {
            ff.addInforesourceReadUser(ir, user);
            // For a solver inforesource the user also gets write access to every log inforesource
            // under the root's "логи" concept, so logs can be written while only reading the
            // solver.
            isSolver = ir.getMetaInforesource().is(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME));
            if (isSolver) {
                IConceptInt logsHead = ir.getRoot().getDirectSuccessorByMeta("логи");
                if (null != logsHead) {
                    for (IConceptInt logRoot : logsHead.getDirectSuccessors()) {
                        ff.addInforesourceWriteUser(logRoot.getInforesource(), user);
                    }
                }
            }
        }
        // Only failures from linking or messaging are rolled back here; grants made above stay
        // only if this block succeeds.
        try {
            boolean linkMade = putIrToDownloadsIfNotInMF(ir, user);


            // Four message texts cover new versus existing access and a new link in Загрузки
            // versus a link already in the fund.
            if (byOwner) {
                if (linkMade) {
                    if (newUserForIr)
                        UserUtils.createPersonalMessageAndEmail(
                                UserUtils.getUserNameAndEmailAsString(owner) + " предоставил(а) Вам доступ к инфоресурсу " + ir.getName() + " в режиме 'только-чтение' (ссылка на инфоресурс помещена в папку Загрузки).",
                                user);
                    else
                        UserUtils.createPersonalMessageAndEmail(
                                UserUtils.getUserNameAndEmailAsString(owner) + " изменил(а) Ваш доступ к инфоресурсу " + ir.getName() + " на режим 'только-чтение' (ссылка на инфоресурс помещена в папку Загрузки).",
                                user);
                } else {
                    if (newUserForIr)
                        UserUtils.createPersonalMessageAndEmail(
                                UserUtils.getUserNameAndEmailAsString(owner) + " предоставил(а) Вам доступ к инфоресурсу " + ir.getName() + " в режиме 'только-чтение' (ссылка на инфоресурс уже присутствует в Вашем Фонде).",
                                user);
                    else
                        UserUtils.createPersonalMessageAndEmail(
                                UserUtils.getUserNameAndEmailAsString(owner) + " изменил(а) Ваш доступ к инфоресурсу " + ir.getName() + " на режим 'только-чтение' (ссылка на инфоресурс уже присутствует в Вашем Фонде).",
                                user);
                }
            }
        } catch (StorageException ex) {
            // Undoes the grants made before the try, then rethrows a plain StorageException
            // carrying only the original message.
            if (newUserForIr)
                ff.removeInforesourceReadUser(ir, user);
            // The read grant replaced an earlier write grant, which is given back.
            if (wasWriteUser)
                ff.addInforesourceWriteUser(ir, user);
            if (isSolver) {
                IConceptInt logsHead = ir.getRoot().getDirectSuccessorByMeta("логи");
                if (null != logsHead) {
                    for (IConceptInt logRoot : logsHead.getDirectSuccessors()) {
                        ff.removeInforesourceWriteUser(logRoot.getInforesource(), user);
                    }
                }
            }
            throw new StorageException(ex.getMessage());
        }
    }
    /**
     * Same flow as the read variant but grants write access and has no lock or privacy check.
     * writeGranted records whether write was newly added, so rollback removes only what this call
     * added. Example: an existing reader has newUserForIr false and writeGranted true, so on
     * failure write is removed and read is restored.
     */
    public static void giveWriteAccessToIrAndLinkToMFundNotify(IInforesourceInt ir, IConceptInt otherUser, boolean notify) throws StorageException {
        final IConceptInt owner = ff.getInforesourceOwner(ir);
        boolean isNotOwner = !otherUser.is(owner);
        boolean newUserForIr = (isNotOwner && (!ff.isInforesourceReadUser(ir, otherUser) && !ff.isInforesourceWriteUser(ir, otherUser)));
        boolean writeGranted = (isNotOwner && !ff.isInforesourceWriteUser(ir, otherUser));

        boolean isSolver = false;
        if (isNotOwner) {
            ff.addInforesourceWriteUser(ir, otherUser);
            isSolver = ir.getMetaInforesource().is(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME));
            if (isSolver) {
                IConceptInt logsHead = ir.getRoot().getDirectSuccessorByMeta("логи");
                if (null != logsHead) {
                    for (IConceptInt logRoot : logsHead.getDirectSuccessors()) {
                        ff.addInforesourceWriteUser(logRoot.getInforesource(), otherUser);
                    }
                }
            }
        }
        try {
            boolean linkMade = putIrToDownloadsIfNotInMF(ir, otherUser);

            if (notify) {
                if (linkMade) {
                    if (newUserForIr)
                        UserUtils.createPersonalMessageAndEmail(
                                UserUtils.getUserNameAndEmailAsString(owner) + " предоставил(а) Вам доступ к инфоресурсу " + ir.getName() + " в режиме 'чтение-и-запись' (ссылка на инфоресурс помещена в папку Загрузки).",
                                otherUser);
                    else
                        UserUtils.createPersonalMessageAndEmail(
                                UserUtils.getUserNameAndEmailAsString(owner) + " изменил(а) Ваш доступ к инфоресурсу " + ir.getName() + " на режим 'чтение-и-запись' (ссылка на инфоресурс помещена в папку Загрузки).",
                                otherUser);
                } else {
                    if (newUserForIr)
                        UserUtils.createPersonalMessageAndEmail(
                                UserUtils.getUserNameAndEmailAsString(owner) + " предоставил(а) Вам доступ к инфоресурсу " + ir.getName() + " в режиме 'чтение-и-запись' (ссылка на инфоресурс уже присутствует в Вашем Фонде).",
                                otherUser);
                    else
                        UserUtils.createPersonalMessageAndEmail(
                                UserUtils.getUserNameAndEmailAsString(owner) + " изменил(а) Ваш доступ к инфоресурсу " + ir.getName() + " на режим 'чтение-и-запись' (ссылка на инфоресурс уже присутствует в Вашем Фонде).",
                                otherUser);
                }
            }
        } catch (StorageException ex) {
            if (writeGranted)
                ff.removeInforesourceWriteUser(ir, otherUser);
            // The write grant replaced an earlier read grant, which is given back.
            if (writeGranted && !newUserForIr)
                ff.addInforesourceReadUser(ir, otherUser);
            if (isSolver) {
                IConceptInt logsHead = ir.getRoot().getDirectSuccessorByMeta("логи");
                if (null != logsHead) {
                    for (IConceptInt logRoot : logsHead.getDirectSuccessors()) {
                        ff.removeInforesourceWriteUser(logRoot.getInforesource(), otherUser);
                    }
                }
            }
            throw new StorageException(ex.getMessage());
        }
    }

    /**
     * Returns false when the user's fund already holds exactly one link to the inforesource root.
     * Otherwise it links the root into the Загрузки folder and returns true. Any StorageException
     * from the probe, including the one for several links, leads to the linking branch.
     */
    public static boolean putIrToDownloadsIfNotInMF(IInforesourceInt ir, IConceptInt user) throws StorageException {
        final IConceptInt irRoot = ir.getRoot();
        try {
            getContainerToItemRelInUserFund(irRoot, user);
            // в МФ уже есть ссылка на ИР:
             return false;
        } catch (StorageException ex) {
            // не найдено отношение из МФ пользователя к ИР
            IConceptGenerator userDownloads = getDownloadsFolder(user);
            // If Загрузки has no direct successor matching the root, the link goes directly into
            // Загрузки.
            if (!((IConceptInt) userDownloads).hasDirectSuccessorWithNameOrValue(irRoot)) {
                userDownloads.generateLink("Язык ИРУО", irRoot);
            } else {
                // Otherwise a date-stamped subfolder is created. If that name is taken, " (1)",
                // then " (2)" and so on is appended until a free name is found, and the link goes
                // inside it.
                long counter = 0;
                final String intialSubfolderName = "Полученные инфоресурсы (" + new Date() + ")";
                String subfolderName = intialSubfolderName;
                while (((IConceptInt) userDownloads).hasDirectSuccessorWithNameOrValue(subfolderName)) {
                    ++counter;
                    subfolderName = intialSubfolderName + " (" + counter + ')';
                }
                userDownloads
                        .generateWithName(FOLDER, subfolderName)
                        .generateLink("Язык ИРУО", irRoot);
            }
            // Marks Загрузки as modified after either kind of insertion.
            FundUtils.updateFolderDate((IConceptInt) userDownloads, null);
            return true;
        }
    }

    /**
     * Returns a generator for the user's Загрузки folder under "Мой Фонд", creating it with
     * creation and modification dates when absent. The casts elsewhere rely on these generator
     * objects also being IConceptInt.
     */
    public static IConceptGenerator getDownloadsFolder(IConceptInt user) throws StorageException {
        IConceptInt userFund = user.getDirectSuccessor("Мой Фонд");
        IConceptInt downloadsFolder = userFund.getDirectSuccessor("Загрузки");
        if (downloadsFolder == null) {
            IConceptGenerator dfGen = userFund.getGenerator().generateWithName(FOLDER, "Загрузки");
            dfGen.generateWithValue(CREATION_DATE, new Date());
            dfGen.generateWithValue(MODIFICATION_DATE, new Date());
            return dfGen;
        }
        return downloadsFolder.getGenerator();
    }

    /**
     * Same get-or-create pattern as getDownloadsFolder for the Корзина folder, but it takes the
     * fund's generator directly and casts it to IConceptInt.
     */
    public static IConceptGenerator getTrashFolder(IConceptGenerator userFund) throws StorageException {
        IConceptInt trashCanFolder = ((IConceptInt) userFund).getDirectSuccessor("Корзина");
        if (trashCanFolder == null) {
            IConceptGenerator tfGen = ((IConceptInt) userFund).getGenerator().generateWithName(FOLDER, "Корзина");
            tfGen.generateWithValue(CREATION_DATE, new Date());
            tfGen.generateWithValue(MODIFICATION_DATE, new Date());
            return tfGen;
        }
        return trashCanFolder.getGenerator();
    }

    /**
     * The owner cannot revoke their own access. For others both read and write records are
     * removed, along with those on solver log inforesources. The fund link is deleted when exactly
     * one exists, and a message is always recorded.
     */
    public static void removeAccessToIrAndLinkInMFundNotify(IInforesourceInt ir, IConceptInt user) throws StorageException {
        final IConceptInt owner = ff.getInforesourceOwner(ir);
        if (owner.is(user))
            throw new StorageException("Невозможно прекратить своё владение ИР без передачи этого права иному пользователю");
        ff.removeInforesourceReadUser(ir, user);
        ff.removeInforesourceWriteUser(ir, user);
        if (ir.getMetaInforesource().is(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME))) {
            IConceptInt logsHead = ir.getRoot().getDirectSuccessorByMeta("логи");
            if (null != logsHead) {
                for (IConceptInt logRoot : logsHead.getDirectSuccessors()) {
                    ff.removeInforesourceReadUser(logRoot.getInforesource(), user);
                    ff.removeInforesourceWriteUser(logRoot.getInforesource(), user);
                }
            }
        }
        boolean linkRemoved = false;
        try {
            // A missing link or several links both throw here and are ignored, leaving linkRemoved
            // false so the message omits the removal note.
            getContainerToItemRelInUserFund(ir.getRoot(), user).delete();
            linkRemoved = true;
        } catch (StorageException ex) {
            // no link
        }
        UserUtils.createPersonalMessageAndEmail(
                UserUtils.getUserNameAndEmailAsString(owner) + " аннулировал(а) Ваш доступ к инфоресурсу " + ir.getName() + '.' +
                        (linkRemoved ? " (Ссылка на инфоресурс удалена из Вашего фонда)" : ""),
                user);
    }

    /**
     * Hands ownership to user after checking the target's quotas. The target's current count and
     * size come from getUserStorageSizes. Example: an IR limit of 100 with 100 owned inforesources
     * refuses, and so does a storage limit of 1000 with 900 used plus a 200-byte inforesource,
     * because 1100 > 1000.
     */
    public static void ownIrAndLinkInMFundNotify(IInforesourceInt ir, IConceptInt user) throws StorageException {
        final IConceptInt owner = ff.getInforesourceOwner(ir);
        if (owner.is(user))
            throw new StorageException("Невозможно передать себе же во владение свой ИР");

        UserUtils.UserStorageSizes uss = UserUtils.getUserStorageSizes(user);
        if (UserUtils.isIrLimitReached(user, uss.irCount) ||
                UserUtils.canReachStorageLimit(user, uss.storageSize, ir.getByteSize())) {

            throw new StorageOverQuotaException("Целевой пользователь не может принять данный ИР во владение, так как это приведёт к превышению его квот на хранилище");
        }

        // The link is made before ownership changes, and its result picks the message text at the
        // end.
        final boolean res = putIrToDownloadsIfNotInMF(ir, user);

        final boolean isSolver = ir.getMetaInforesource().is(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME));

        // user
        ff.removeInforesourceReadUser(ir, user);
        // The new owner's explicit read and write entries are cleared as they become owner; owner
        // was captured before setInforesourceOwner, so it still names the previous owner below.
        ff.removeInforesourceWriteUser(ir, user);
        ff.setInforesourceOwner(ir, user);
        if (isSolver) {
            IConceptInt logsHead = ir.getRoot().getDirectSuccessorByMeta("логи");
            if (null != logsHead) {
                for (IConceptInt logRoot : logsHead.getDirectSuccessors()) {
                    IInforesource logIr = logRoot.getInforesource();
                    ff.removeInforesourceReadUser(logIr, user);
                    ff.removeInforesourceWriteUser(logIr, user);
                    ff.setInforesourceOwner(logIr, user);
                }
            }
        }

        // old owner
        ff.addInforesourceWriteUser(ir, owner);
        // The previous owner keeps write access to the inforesource and its solver logs.
        if (isSolver) {
            IConceptInt logsHead = ir.getRoot().getDirectSuccessorByMeta("логи");
            if (null != logsHead) {
                for (IConceptInt logRoot : logsHead.getDirectSuccessors()) {
                    ff.addInforesourceWriteUser(logRoot.getInforesource(), owner);
                }
            }
        }
        if (res)
            UserUtils.createPersonalMessageAndEmail("Пользователь " + UserUtils.getUserNameAndEmailAsString(owner) + " передал(а) Вам в полное владение инфоресурс " + ir.getName() + " (ссылка на инфоресурс помещена в папку Загрузки).", user);
        else
            UserUtils.createPersonalMessageAndEmail("Пользователь " + UserUtils.getUserNameAndEmailAsString(owner) + " передал(а) Вам в полное владение инфоресурс " + ir.getName() + " (ссылка на инфоресурс уже присутствует в Вашем Фонде).", user);
    }

    /**
     * Records a message for userTo, counts it as new and passes it on to sendEmail.
     */
    public static void createPersonalMessageAndEmail(String msgText, IConceptInt userTo) throws StorageException {
        createPersonalMessageAndEmail(msgText, userTo, false);
    }
    /**
     * Records a message only, without touching the new-message counter or calling sendEmail.
     */
    public static void createPersonalMessageSelf(String msgText, IConceptInt userTo) throws StorageException {
        createPersonalMessageAndEmail(msgText, userTo, true);
    }
    /**
     * Locates the user's concept in the fund structure by userTo's name. It gets or creates the
     * personal messages store, then a node for today's date from date2strNoTime, so all messages
     * of one day share one node. The text is appended under that node.
     */
    private static void createPersonalMessageAndEmail(String msgText, IConceptInt userTo, boolean self) throws StorageException {
        IConceptGenerator userGen =
                ff .getFundStructureInforesource()
                .getSuccessor(Names.USERS_FOLDER_FULL_NAME)
                .getSuccessor(userTo.getName())
                .getGenerator();
        IConceptGenerator messGen;
        // The store is created via generateCopy when absent, which is what the later casts of its
        // successors to generators depend on.
        if (((IConceptInt) userGen).getDirectSuccessor(PERSONAL_MESSAGES) == null)
            messGen = userGen.generateCopy(PERSONAL_MESSAGES);
        else
            messGen = (IConceptGenerator) ((IConceptInt) userGen).getDirectSuccessor(PERSONAL_MESSAGES);
        String date = DataConverter.date2strNoTime(new Date());
        IConceptGenerator dateGen;
        if (((IConceptInt) messGen).getDirectSuccessor(date) == null)
            dateGen = messGen.generateWithName("дата личных сообщений", date);
        else
            dateGen = (IConceptGenerator) ((IConceptInt) messGen).getDirectSuccessor(date);
        dateGen.generateWithValue("текст личного сообщения", msgText);

        // Only non-self messages bump the counter, which starts at 1 when absent, and reach
        // sendEmail.
        if (!self) {
            IConceptInt unseenMessCountC = ((IConceptInt)messGen).getDirectSuccessorByMeta(NEW_MESSAGES);
            if (unseenMessCountC == null) {
                messGen.generateWithValue(NEW_MESSAGES, 1);
            } else {
                unseenMessCountC.getEditor().setValue((Long) unseenMessCountC.getValue() + 1L);
            }
            sendEmail(msgText, userTo);
        }
    }

    /**
     * Collects the address of every user that has no "не присылать уведомления" successor and a
     * non-empty e-mail value. It logs each decision at warn level and passes the whole list on
     * with asBCC set to true.
     */
    public static void sendEmailsAll(String msgText) throws StorageException {
        List<String> emailAddresses = new ArrayList<>();
        IConceptInt userTo;
        for (IConceptInt user : getAllUsers()) {
            userTo = user;
            IConcept mailConcept;
            String mailString;
            if ((userTo.getDirectSuccessor("не присылать уведомления") == null) &&
                    (mailConcept = userTo.getDirectSuccessorByMeta("e-mail")) != null &&
                    !"".equals(mailString = (String) mailConcept.getValue())) {
                L.warn("почта отправляется пользователю (в списке): " + userTo.getName());
                emailAddresses.add(mailString);
            } else {
                L.warn("почта не отправлена пользователю (в списке) ввиду отсутствия адреса или отказа от уведомлений: " + userTo.getName());
            }
        }
        sendEmailsInt(msgText, emailAddresses, true);
    }
    /**
     * Returns early, logging a warning, on empty text, a null user, a missing or empty address, or
     * a "не присылать уведомления" concept. Otherwise it passes the single address on with asBCC
     * false.
     */
    public static void sendEmail(String text, IConceptInt userTo) throws StorageException {
        if (text == null || "".equals(text)) {
            L.warn("почта не отправлена - не задан текст: <" + text + '>');
            return;
        }
        if (userTo == null) {
            L.warn("почта не отправлена - не задан адресат");
            return;
        }
        IConcept userEmail = userTo.getDirectSuccessorByMeta("e-mail");
        String to;
        if (userEmail == null || (to = (String) userEmail.getValue()) == null || "".equals(to)) {
            L.warn("почта не будет отправлена - у пользователя не задан почтовый адрес: " + userTo.getName());
            return;
        }
        if (userTo.getDirectSuccessorByMeta("не присылать уведомления") != null) {
            L.warn("почта не отправлена - нотификация отменена пользователем " + userTo.getName());
            return;
        } else {
            List<String> addresses = new ArrayList<>();
            addresses.add(to);
            sendEmailsInt(text, addresses, false);
        }
    }
    /**
     * Only users whose meta concept is the root of the users-services structure are considered;
     * others are skipped without a log line. Nothing is passed on when no address remains.
     */
    public static void sendEmails(String text, IConceptInt[] usersTo) throws StorageException {
        if (text == null || "".equals(text)) {
            L.warn("почта не отправлена - не задан текст: <" + text + '>');
            return;
        }
        if (usersTo.length == 0) {
            L.warn("почта не отправлена - не заданы адресаты");
            return;
        }
        IConcept metaUser = sf.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME).getRoot();
        IConcept userEmail;
        String to;
        List<String> addresses = new ArrayList<>();
        for (IConceptInt user : usersTo) {
            if (user.getMetaConcept().is(metaUser)) {
                if ((userEmail = user.getDirectSuccessorByMeta("e-mail")) == null ||
                        "".equals(to = (String) userEmail.getValue()) || to == null) {
                    L.warn("почта не будет отправлена - у пользователя не задан почтовый адрес: " + user.getName());
                } else {
                    if (user.getDirectSuccessorByMeta("не присылать уведомления") != null) {
                        L.warn("почта не отправлена - нотификация отменена пользователем " + user.getName());
                    } else {
                        addresses.add(to);
                    }
                }
            }
        }
        if (!addresses.isEmpty())
            sendEmailsInt(text, addresses, true);
    }
    private static void sendEmailsInt(String text, List<String> usersTo, boolean asBCC) {
    }

    // IR Limit and storage space limit
    public static short getIrLimit(IConceptInt user) throws StorageException {
        IConceptInt limit;
        if ((limit = user.getDirectSuccessorByMeta("лимит ИР")) != null) {
            long limitValue = (long) limit.getValue();
            if (limitValue > (long) Short.MAX_VALUE)
                return Short.MAX_VALUE;
            if (limitValue < 0)
                return -1;
            return (short) limitValue;
        }
        final long defaultLimit = 100;
        IConceptGenerator generator = user.getGenerator();
        generator.generateWithValue("лимит ИР", defaultLimit);
        return (short) defaultLimit;
    }
    /**
     * Reached when the count equals or exceeds the limit, e.g. 100 of 100; a limit of -1 never
     * reaches.
     */
    public static boolean isIrLimitReached(IConceptInt user, int userIrCount) throws StorageException {
        short irLimit = getIrLimit(user);
        if (irLimit == -1)
            return false;
        return userIrCount >= irLimit;
    }
    /**
     * True only when adding the extra inforesources would exceed the limit, e.g. 98 + 3 > 100,
     * while 98 + 2 = 100 is still allowed.
     */
    public static boolean canReachIrLimit(IConceptInt user, int userIrCount, int additionalIrsAmount) throws StorageException {
        short irLimit = getIrLimit(user);
        return irLimit != -1 && userIrCount + additionalIrsAmount > irLimit;
    }
    /**
     * Negative stored values become -1, meaning unlimited. When "лимит хранилища" is absent, 0 is
     * returned without creating the concept, unlike getIrLimit.
     */
    public static long getStorageLimit(IConceptInt user) throws StorageException {
        IConceptInt limit;
        if ((limit = user.getDirectSuccessorByMeta("лимит хранилища")) != null) {
            long limitValue = (long) limit.getValue();
            if (limitValue < 0)
                return -1L;
            return limitValue;
        }
        final long defaultLimit = 0L;
        return defaultLimit;
    }
    /**
     * With the default 0, any size of zero or more counts as reached; -1 never does.
     */
    public static boolean isStorageLimitReached(IConceptInt user, long userStorageSize) throws StorageException {
        long storageSizeLimit = getStorageLimit(user);
        if (storageSizeLimit == -1)
            return false;
        return userStorageSize >= storageSizeLimit;
    }
    public static boolean canReachStorageLimit(IConceptInt user, long userStorageSize, long additionalSize) throws StorageException {
        long storageSizeLimit = getStorageLimit(user);
        return storageSizeLimit != -1 && userStorageSize + additionalSize > storageSizeLimit;
    }
    /**
     * Result holder built only by getUserStorageSizes through its private constructor; its fields
     * stay publicly writable.
     */
    public static class UserStorageSizes {
        public int irCount;
        public long storageSize;
        private UserStorageSizes(int irCount, long storageSize) {
            this.irCount = irCount; this.storageSize = storageSize;
        }
    }
    /**
     * Считает количество и суммарный размер ИР, которыми владеет пользователь,
     * обходя его фонд и разделы структуры фонда.
     */
    public static UserStorageSizes getUserStorageSizes(IConceptInt user) throws StorageException {
        // Breadth-first walk over folders, under the read lock, starting from the user's "Мой
        // Фонд" and every "раздел" section of the fund structure root. irIds prevents counting one
        // inforesource twice when it is linked from several folders; for example, a link in both
        // "Мой Фонд" and a section adds its size once.
        int irCount = 0;
        long storageSize = 0;
        List<Long> irIds = new ArrayList<>();
        Queue<IConceptInt> folders = new ArrayDeque<>();

        java.util.concurrent.locks.Lock rl =  Cache.lock.readLock(); rl.lock();
        try {
            folders.add(user.getDirectSuccessor("Мой Фонд"));

            folders.addAll(Arrays.asList(
                    ff .getFundStructureInforesource()
                            .getRoot()
                            .getDirectSuccessorsByMeta("раздел")
            ));
            IConceptInt folder;
            IInforesourceInt ir;
            while ((folder = folders.poll()) != null) {
                // Only inforesources the user owns are counted; linked inforesources owned by
                // others are passed over.
                for (IConceptInt irRoot : folder.getDirectSuccessorsByMeta("Язык ИРУО")) {
                    ir = (IInforesourceInt) irRoot.getInforesource();
                    if (user.is(ff.getInforesourceOwner(ir)) && !irIds.contains(ir.getId())) {
                        storageSize += ir.getByteSize();
                        ++irCount;
                        irIds.add(ir.getId());
                    }
                }
                // Subfolders are enqueued by the FOLDER meta, so the walk descends to any depth
                // until the queue is empty.
                folders.addAll(Arrays.asList(folder.getDirectSuccessorsByMeta(FOLDER)));
            }
            return new UserStorageSizes(irCount, storageSize);
        } finally {
            rl.unlock();
        }
    }
}
