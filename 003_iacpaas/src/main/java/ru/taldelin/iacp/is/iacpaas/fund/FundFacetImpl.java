/*
 * Maintains the fund: a structure inforesource whose sections and folders hold links to
 * inforesource roots, plus personal funds that hang under user concepts and are addressed by paths
 * whose first element contains '@'. Registration walks a path, creating any missing section or
 * folders, and then links the root. Lookup walks the same path and fails where a step is missing.
 * Owner, privacy, lock, personal-fund flag and read/write user lists are kept in the Cache, keyed
 * by inforesource id and by a user id parsed from the user concept's name. Most operations hold
 * Cache.lock's read or write lock for the whole call.
 */
package ru.taldelin.iacp.is.iacpaas.fund;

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
import ru.taldelin.iacp.is.iacpaas.fund.exceptions.FundInforesourceAlreadyExists;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePrint;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Implements both the public fund facade and the registrator interface, so callers such as clone()
 * can reach registerInforesource through the toolbox's fund facet.
 */
public class FundFacetImpl extends CacheObject implements
        FundFacet,
        IFundInforesourcesRegistrator {

    /**
     * Used only to load the fund structure inforesource by the id the cache keeps for it.
     */
    private final StorageFacet storage;

    // cache
    private IConceptInt usersFolder;

    /**
     * Used to report user ids in access lists that no longer match a concept in the users folder.
     */
    public static final Logger L = LoggerFactory.getLogger(FundFacetImpl.class);

    /**
     * Bootstraps the fund under the write lock. The order in the catch block matters: the
     * structure must exist and have a named root before registerInforesource can find or create
     * sections under it. Both the structure and its meta structure then register themselves under
     * their full names.
     */
    public FundFacetImpl(StorageFacet storage, IInforesource fundMetaStructure) throws StorageException {
        this.storage = storage;
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            // Used as an existence probe: any StorageException here is taken to mean the structure
            // has not been created yet, and the catch block builds it.
            getFundStructureInforesource();
        }
        catch (StorageException ex) {    // стр-ра фонда ещё не создана - создадим её
            // создаём структуру фонда
            cache().createFundStructureInforesource(trid(), ((IInforesourceInt)fundMetaStructure).getId());
            // назначить вновь созданное ИР как системное
            cache().setSystemInforesource(trid(), cache().getFundStructureInforesourceId(trid()), true);
            // задать ему имя
            cache().setConceptName(trid(), getFundStructureInforesource().getRoot().getId(), "Структура фонда");
            // регистрация созданных ИР в фонде
            registerInforesource(Names.FUND_STRUCTURE_FULL_NAME_SPLITTED, getFundStructureInforesource());
            registerInforesource(Names.FUND_META_STRUCTURE_FULL_NAME_SPLITTED, fundMetaStructure);
        }
        finally {
            // Released in finally, so a failure inside the creation steps cannot leave the global
            // write lock held.
            wl.unlock();
        }
    }

    /**
     * Skips the probe and creation, so every structure lookup on this instance relies on the cache
     * already knowing the structure's id.
     */
    public FundFacetImpl(StorageFacet storage) {
        this.storage = storage;
    }

    @Override
    public IInforesourceInt getInforesource(String fullPath) throws StorageException {
        // Takes no lock itself; the array overload takes the read lock.
        return getInforesource(Pathes.split(fullPath));
    }

    /**
     * Two path shapes are accepted. A personal path is [email, x, folders..., name]: element 1 is
     * never read, and folders are created under the user's "Мой Фонд". For example, ["u@h", "x",
     * "a", "b", "R"] links R inside folder b under a. A fund path is [section, folders..., name].
     * A single-element path without '@' matches neither branch and registers nothing. Either
     * branch throws FundInforesourceAlreadyExists if the target folder already links a root with
     * the same short name.
     */
    @Override
    public void registerInforesource(final String[] inforesourceFullName, IInforesource inforesource) throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            // если первый узел в полном имени ИР содержит символ '@' - считаем, что ИР - личное
            if (inforesourceFullName[0].contains("@")) {
                // полное имя должно быть составным: первый элемент - e-mail, последний - узел ИР
                if (inforesourceFullName.length <= 2)
                    throw new StorageException("ir-path too short: " + Arrays.toString(inforesourceFullName));

                // The email must resolve to a user concept; otherwise registration stops before
                // anything is created.
                IConceptInt userIr = UserUtils.getUserByEmail(inforesourceFullName[0]);
                if (userIr == null)
                    throw new StorageException("Не найден пользователь");

                // The personal fund node is created on first registration, so later calls reuse
                // it.
                IConceptInt myFund = userIr.getDirectSuccessor("Мой Фонд");
                if (myFund == null)
                    myFund = (IConceptInt)userIr.getGenerator().generateCopy("Мой Фонд");

                IConceptInt upperFolder = myFund;
                IConceptInt folder = myFund;

                // в цикле создаём недостающие папки, в которых будет храниться ИР
                for (int i = 2; i < inforesourceFullName.length - 1; ++i) {
                    // Starts at index 2 and stops before the last element, so a three-element path
                    // adds no folders and links the root directly in "Мой Фонд".
                    folder = findFolder(upperFolder, inforesourceFullName[i]);
                    if (folder == null) {
                        // A missing folder is not created when any direct successor already has
                        // that name or value. This keeps folder and inforesource names unique
                        // within one personal folder.
                        if (upperFolder.hasDirectSuccessorWithNameOrValue(inforesourceFullName[i])) {
                            throw new StorageException("Невозможно создать папку с именем '"
                                    + inforesourceFullName[i] + "' в папке '" + upperFolder.getName()
                                    + "', так как последняя уже содержит инфоресурс с именем создаваемой папке (наличие одноименных папок и/или инфоресурсов в папке не допускается)");
                        }

                        // New personal folders are recorded with the user as creator and as the
                        // author of the CREATION modification.
                        folder = (IConceptInt) upperFolder.getGenerator().generateWithName(
                                "папка",
                                inforesourceFullName[i]
                        );

                        IConceptEditorInt folderEditor = folder.getEditor();
                        folderEditor.setCreator(userIr);
                        folderEditor.setModificationInfo(userIr, ModificationType.CREATION);
                        // далее устанавливаем дату создания и дату изменения
                        Date nowDate = new Date();
                        // The same Date instance is written to both fields, so a new folder starts
                        // with creation time equal to modification time.
                        IConceptGenerator folderOrSectionGen = folder.getGenerator();
                        folderOrSectionGen.generateWithValue("дата создания", nowDate);
                        folderOrSectionGen.generateWithValue("дата модификации", nowDate);
                    }
                    upperFolder = folder;
                }
                // After the loop, folder is the deepest folder on the path, or "Мой Фонд" itself
                // when no folders were named.
                IConceptGenerator folderOrSectionGen = folder.getGenerator();

                // далее проверка существования у этой папки инфоресурса с таким же именем
                IConcept anotherInforesource = findInforesource((IConceptInt) folderOrSectionGen, inforesourceFullName[inforesourceFullName.length - 1]);
                // Refused before linking, so one folder never holds two roots with the same short
                // name.
                if (anotherInforesource != null) {
                    throw new FundInforesourceAlreadyExists(inforesourceFullName[inforesourceFullName.length - 1]);
                }

                // The folder stores a link to the root, not a copy, so the inforesource stays a
                // separate tree that is reachable from here.
                folderOrSectionGen.generateLink("инфоресурс", ((IInforesourceInt) inforesource).getRoot());    // ссылка на корень ИР
            }
            // иначе упрощённое полное имя ИР, определяющее только
            // вложенность в узлы структуры фонда базовых разделов, собственно ИР
            else if (inforesourceFullName.length > 1) {
                // Sections are the root's direct successors. A missing one is generated from the
                // structure root with meta "раздел".
                IConceptInt section = findSection(inforesourceFullName[0]);
                if (section == null) {
                    section = (IConceptInt) getFundStructureGen().generateFromRoot().generateWithName(
                            "раздел",
                            inforesourceFullName[0]);
                }

                IConceptInt upperFolder = section;
                IConceptInt folder = section;
                // Unlike the personal branch, missing folders here get no creator, dates or
                // name-collision check.
                for (int i = 1; i < inforesourceFullName.length - 1; ++i) {
                    folder = findFolder(upperFolder, inforesourceFullName[i]);
                    if (folder == null) {
                        folder = (IConceptInt) upperFolder.getGenerator().generateWithName(
                                "папка",
                                inforesourceFullName[i]);
                    }
                    upperFolder = folder;
                }
                // For a two-element path such as [S, R], folder is still the section, so R is
                // linked directly in section S.
                IConceptGenerator folderOrSectionGen = folder.getGenerator();

                // далее проверка существования у этой папки инфоресурса с таким же именем
                IConcept anotherInforesource = findInforesource((IConceptInt) folderOrSectionGen, inforesourceFullName[inforesourceFullName.length - 1]);
                if (anotherInforesource != null) {
                    throw new FundInforesourceAlreadyExists(inforesourceFullName[inforesourceFullName.length - 1]);
                }

                // Same link shape as the personal branch, so findInforesource can find either.
                folderOrSectionGen.generateLink("инфоресурс", ((IInforesourceInt) inforesource).getRoot());    // ссылка на корень ИР
            }
        } finally {
            // Held across every folder creation and the final link, so readers never see a
            // half-built path.
            wl.unlock();
        }
    }

    /**
     * Scans the folder's outgoing relations and keeps only those whose meta-relation end is named
     * "Язык ИРУО", that is, links to inforesource roots. It returns the first whose end name
     * equals the short name, or null if none matches.
     */
    private IConcept findInforesource(IConceptInt folder, String inforesourceShortName) throws StorageException {
        for (IRelationInt outcomingRelations : folder.getOutcomingRelations()) {
            if ("Язык ИРУО".equals(outcomingRelations.getMetaRelationEnd().getName())) {
                IConcept irRoot = outcomingRelations.getEnd();
                if (inforesourceShortName.equals(irRoot.getName()))
                    return irRoot;
            }
        }
        return null;
    }

    /**
     * Looks only at successors with meta "папка", so a linked inforesource with the same name is
     * not returned as a folder.
     */
    private IConceptInt findFolder(IConceptInt sectionOrFolder, String folderName) throws StorageException {
        for (IConceptInt folder : sectionOrFolder.getDirectSuccessorsByMeta("папка")) {
            if (folderName.equals(folder.getName())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Matches any direct successor of the structure root by name, whatever its meta.
     */
    private IConceptInt findSection(String sectionName) throws StorageException {
        for (IConceptInt section : getFundStructureInforesource().getRoot().getDirectSuccessors()) {
            if (sectionName.equals(section.getName())) {
                return section;
            }
        }
        return null;
    }

    /**
     * Resolves a path to an inforesource under the read lock. For a personal path, the untrimmed
     * first element must equal a user's e-mail value exactly, although the '@' test uses the
     * trimmed form. Every later element, from index 1 on, then names a direct successor of the
     * previous node. Registration always files under "Mой Фонд" whatever element 1 holds, so
     * element 1 must name that node for such a path to resolve. A fund path uses the section,
     * folder and link helpers instead.
     */
    public IInforesourceInt getInforesource(String[] inforesourceFullName) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            // если первый узел в полном имени ИР содержит символ '@' - считаем, что ИР - личное
            if (inforesourceFullName[0].trim().contains("@")) {
                for (IConceptInt currUserIrRoot : UserUtils.getAllUsers()) {
                    // если e-mail совпадает
                    if (inforesourceFullName[0].equals(currUserIrRoot.getDirectSuccessorByMeta("e-mail").getValue())) {
                        IConceptInt inforesourceRoot = currUserIrRoot;
                        for (int i = 1; i < inforesourceFullName.length; ++i) {
                            inforesourceRoot = inforesourceRoot.getDirectSuccessor(inforesourceFullName[i].trim());
                            if (null == inforesourceRoot) {
                                // The reported position is the index of the first element that had
                                // no matching successor.
                                throw new StorageInforesourceNotFoundException(
                                        "Указан неверный путь к инфоресурсу: " + Arrays.toString(inforesourceFullName)
                                                + " (позиция = " + i + ")"
                                );
                            }
                        }
                        return (IInforesourceInt) inforesourceRoot.getInforesource();
                    }
                }
                // Reached when no user's e-mail equals the first element.
                throw new StorageException("Не найден Фонд пользователя: " + inforesourceFullName[0] + " (возможно, неверно указан e-mail)");
            }

            IConceptInt section = findSection(inforesourceFullName[0]);
            if (section == null)
                throw new StorageInforesourceNotFoundException(inforesourceFullName);

            IConceptInt folder = section;
            // For a one-element path [S], the last element is S itself, so the search looks for a
            // root named S inside section S.
            if (inforesourceFullName.length > 2) {
                for (int i = 1; i < inforesourceFullName.length - 1; ++i) {
                    folder = findFolder(folder, inforesourceFullName[i]);
                    if (folder == null)
                        throw new StorageInforesourceNotFoundException(inforesourceFullName);
                }
            }

            IConcept inforesourceRoot = findInforesource(folder, inforesourceFullName[inforesourceFullName.length - 1]);
            if (inforesourceRoot == null) {
                throw new StorageInforesourceNotFoundException(inforesourceFullName);
            }

            // Checked only when assertions are enabled; without them a non-root concept would pass
            // straight to the cast below.
            assert (inforesourceRoot.getType() == ConceptType.ROOT);
            return (IInforesourceInt) (inforesourceRoot.getInforesource());
        } finally {
            rl.unlock();
        }
    }

    /**
     * Delegates to the MAS facet without taking a lock.
     */
    public IInforesourceInt getUserStructure() throws StorageException {
        return ((MasFacetImpl)IacpaasToolboxImpl.get().mas()).getUserStructure();
    }

    /**
     * The constructor relies on a StorageException from here to mean that the structure has not
     * yet been created.
     */
    @Override
    public IInforesourceInt getFundStructureInforesource() throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            return storage.getInforesource(getFundStructureId());
        } finally {
            rl.unlock();
        }
    }

    private IInforesourceIntGenerator getFundStructureGen() throws StorageException {
        return getFundStructureInforesource().getGenerator();
    }

    /**
     * The id lives in the cache, not in a field, so every instance sees the same structure.
     */
    private long getFundStructureId() {
        return cache().getFundStructureInforesourceId(trid());
    }

    /**
     * Prints the whole structure tree under the read lock.
     */
    public void _debug_printFundContents() throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            new InforesourcePrint()._debug_printStructure(getFundStructureInforesource(), false);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Makes a deep copy of an inforesource and registers it. A name that splits into exactly three
     * parts is used as the full target path. Any other name keeps only its last part and places
     * the clone beside the source: a source at [s, f, Old] cloned as "New" is registered at [s, f,
     * New]. The write lock covers creation, copy and registration, so no reader sees the clone
     * half-filled.
     */
    public IInforesource clone(IInforesourceInt sourceInforesource, String clonedInforesourceName) throws StorageException {
        ParamChecker.checkObjectsAndStrings(new Object[]{
                "Клонируемый информационный ресурс в clone()", sourceInforesource,
                "Название клонированного информационного ресурса в clone()", clonedInforesourceName});
        ParamChecker.checkStringsForWhiteSpaces(new String[]{
                "Название клонированного информационного ресурса в clone()", clonedInforesourceName});


        // Taken before the path is possibly replaced, so the short name always comes from the
        // caller's argument.
        String[] sp = Pathes.split(clonedInforesourceName);
        String clonedInforesourceShortName = sp[sp.length - 1];

        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {

        // если путь не полный, клон размещается рядом с исходным ИР
        if (sp.length != 3) {
            // Reuses the source's full path and swaps in the clone's short name as the last
            // element.
            sp = Pathes.split(InforesourcePathes.getInforesourceFullName(sourceInforesource));
            sp[sp.length - 1] = clonedInforesourceShortName;
        }


        // The new inforesource is generated from the source's meta, so both share one meta
        // structure.
        IInforesource clonedInforesourse = ((IInforesourceInt) sourceInforesource.getMetaInforesource()).getGeneratorByMeta().generatePersistent(clonedInforesourceShortName);
        // Content is copied before registration, so a FundInforesourceAlreadyExists from
        // registration leaves behind a filled but unregistered clone.
        sourceInforesource.cloneDeep(clonedInforesourse);
        ((IFundInforesourcesRegistrator)IacpaasToolboxImpl.get().fund()).registerInforesource(sp, clonedInforesourse);

        ((IInforesourceInt) clonedInforesourse).resetPersistent();
        // Returned after resetPersistent has been called on it.
        return clonedInforesourse;
        } finally {
            wl.unlock();
        }
    }

    /**
     * Changes only the root's name and takes no Cache lock. findInforesource compares link ends by
     * their root name.
     */
    public void renameInforesource(IInforesourceInt inforesource, String newName) throws StorageException {
        inforesource.getRoot().getEditor().setRootName(newName);
    }

    /**
     * A null owner or an owner name that is not a decimal long stores 0. For example, "42" stores
     * 42, while "admin" stores 0, which getInforesourceOwner reads as no owner.
     */
    @Override
    public void setInforesourceOwner(IInforesource inforesource, IConcept owner) throws StorageException {
        long userId = 0L;
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            if (owner != null) {
                try {
                    userId = Long.parseLong(owner.getName());
                } catch (NumberFormatException ex) {
                    // нечисловое имя - владелец не задаётся
                }
            }
            Cache.getInstance().setInforesourceOwnerId(trid(), ((IInforesourceInt) inforesource).getId(), userId);
        } finally {
            wl.unlock();
        }
    }

    @Override
    public IConceptInt getInforesourceOwner(IInforesource inforesource) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
        IConceptInt usersFolder = getUsersFolder();
        long ownerId = Cache.getInstance().getInforesourceOwnerId(
                trid(),
                ((IInforesourceInt) inforesource).getId());
        if (ownerId == 0L)
            return null;
        return usersFolder.getDirectSuccessor(Long.toString(ownerId));
        }
        finally {
            rl.unlock();
        }
    }

    /**
     * Stores only the flag in the cache, keyed by inforesource id; the fund structure is not
     * touched.
     */
    public void setInforesourcePrivacyState(IInforesource inforesource, boolean isPrivate) throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            Cache.getInstance().setInforesourcePrivacyState(trid(), ((IInforesourceInt) inforesource).getId(), isPrivate);
        }
        finally {
            wl.unlock();
        }
    }

    @Override
    public boolean getInforesourcePrivacyState(IInforesource inforesource) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            return Cache.getInstance().getInforesourcePrivacyState(trid(), ((IInforesourceInt) inforesource).getId());
        }
        finally {
            rl.unlock();
        }
    }

    /**
     * Sets the lock flag in the cache only.
     */
    public void setInforesourceLockState(IInforesource inforesource, boolean isLocked) throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            Cache.getInstance().setInforesourceLockState(trid(), ((IInforesourceInt) inforesource).getId(), isLocked);
        }
        finally {
            wl.unlock();
        }
    }

    /**
     * Reads the lock flag from the cache.
     */
    @Override
    public boolean getInforesourceLockState(IInforesource inforesource) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            return Cache.getInstance().getInforesourceLockState(trid(), ((IInforesourceInt) inforesource).getId());
        }
        finally {
            rl.unlock();
        }
    }

    /**
     * Marks in the cache whether the inforesource belongs to a personal fund; registration does
     * not set this itself.
     */
    @Override
    public void setInforesourceIsInPersonalFund(IInforesource inforesource, boolean inPersonalFund) throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            Cache.getInstance().setInforesourceInPersonalFund(trid(), ((IInforesourceInt) inforesource).getId(), inPersonalFund);
        }
        finally {
            wl.unlock();
        }
    }

    /**
     * Reads the personal-fund flag from the cache.
     */
    @Override
    public boolean isInforesourceInPersonalFund(IInforesource inforesource) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            return Cache.getInstance().isInforesourceInPersonalFund(trid(), ((IInforesourceInt) inforesource).getId());
        }
        finally {
            rl.unlock();
        }
    }

    /**
     * Returns false without locking if either argument is null. The user's write entry is removed
     * before the read entry is added, so these two adders never leave a user in both lists. The
     * user name must parse as a long, or Long.parseLong throws NumberFormatException.
     */
    @Override
    public boolean addInforesourceReadUser(IInforesource inforesource, IConcept user) throws StorageException {
        if (user != null && inforesource != null) {
            Lock wl = Cache.lock.writeLock();
            wl.lock();
            try {
                long userId = Long.parseLong(user.getName());
                long irId = ((IInforesourceInt) inforesource).getId();
                Cache c = Cache.getInstance();
                c.removeInforesourceWriteUserId(trid(), irId, userId);
                return c.addInforesourceReadUserId(trid(), irId, userId);
            }
            finally {
                wl.unlock();
            }
        }
        return false;
    }

    /**
     * Mirror of addInforesourceReadUser: any read entry is dropped first, then the write entry is
     * added.
     */
    @Override
    public boolean addInforesourceWriteUser(IInforesource inforesource, IConcept user) throws StorageException {
        if (user != null && inforesource != null) {
            Lock wl = Cache.lock.writeLock();
            wl.lock();
            try {
                long userId = Long.parseLong(user.getName());
                long irId = ((IInforesourceInt) inforesource).getId();
                Cache c = Cache.getInstance();
                c.removeInforesourceReadUserId(trid(), irId, userId);
                return c.addInforesourceWriteUserId(trid(), irId, userId);
            }
            finally {
                wl.unlock();
            }
        }
        return false;
    }

    /**
     * Returns whatever the cache reports for the removal; null arguments give false.
     */
    @Override
    public boolean removeInforesourceReadUser(IInforesource inforesource, IConcept user) throws StorageException {
        if (user != null && inforesource != null) {
            Lock wl = Cache.lock.writeLock();
            wl.lock();
            try {
                return Cache.getInstance().removeInforesourceReadUserId(trid(), ((IInforesourceInt) inforesource).getId(), Long.parseLong(user.getName()));
            }
            finally {
                wl.unlock();
            }
        }
        return false;
    }

    /**
     * Same contract as removeInforesourceReadUser, for the write list.
     */
    @Override
    public boolean removeInforesourceWriteUser(IInforesource inforesource, IConcept user) throws StorageException {
        if (user != null && inforesource != null) {
            Lock wl = Cache.lock.writeLock();
            wl.lock();
            try {
                return Cache.getInstance().removeInforesourceWriteUserId(trid(), ((IInforesourceInt) inforesource).getId(), Long.parseLong(user.getName()));
            }
            finally {
                wl.unlock();
            }
        }
        return false;
    }

    /**
     * Checks only the explicit read list, so owners and writers give false here.
     */
    @Override
    public boolean isInforesourceReadUser(IInforesource inforesource, IConcept user) throws StorageException {
        if (user != null && inforesource != null) {
            Lock rl = Cache.lock.readLock();
            rl.lock();
            try {
                return Cache.getInstance().isInforesourceReadUser(trid(), ((IInforesourceInt) inforesource).getId(), Long.parseLong(user.getName()));
            }
            finally {
                rl.unlock();
            }
        }
        return false;
    }

    /**
     * Grants read access to the owner, to read users and to write users. Unlike the checks it
     * calls, it does not guard against a null user or inforesource.
     */
    @Override
    public boolean userHasReadAccessToIr(IInforesource inforesource, IConcept user) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            long userId = Long.parseLong(user.getName());
            return (
                userId == Cache.getInstance().getInforesourceOwnerId(trid(), ((IInforesourceInt) inforesource).getId()) ||
                isInforesourceReadUser(inforesource, user) ||
                isInforesourceWriteUser(inforesource, user)
            );
        } finally {
            rl.unlock();
        }
    }

    /**
     * The id-based form skips parsing a name; a null inforesource gives false.
     */
    public boolean isInforesourceReadUser(IInforesource inforesource, long userId) throws StorageException {
        if (inforesource == null)
            return false;
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            return Cache.getInstance().isInforesourceReadUser(trid(), ((IInforesourceInt) inforesource).getId(), userId);
        }
        finally {
            rl.unlock();
        }
    }

    /**
     * Uses the cache's own owner test instead of fetching and comparing the owner id.
     */
    public boolean userHasReadAccessToIr(IInforesource inforesource, long userId) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            Cache cache = Cache.getInstance();
            long irId = ((IInforesourceInt) inforesource).getId();
            return (
                cache.isInforesourceOwner(trid(), irId, userId) ||
                cache.isInforesourceReadUser(trid(), irId, userId) ||
                cache.isInforesourceWriteUser(trid(), irId, userId)
            );
        } finally {
            rl.unlock();
        }
    }

    /**
     * Only the owner and write users pass; being a read user is not enough.
     */
    @Override
    public boolean userHasWriteAccessToIr(IInforesource inforesource, IConcept user) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            long userId = Long.parseLong(user.getName());
            return (
                userId == Cache.getInstance().getInforesourceOwnerId(trid(), ((IInforesourceInt) inforesource).getId()) ||
                isInforesourceWriteUser(inforesource, user)
            );
        } finally {
            rl.unlock();
        }
    }

    /**
     * Checks only the explicit write list; null arguments give false.
     */
    @Override
    public boolean isInforesourceWriteUser(IInforesource inforesource, IConcept user) throws StorageException {
        if (user != null && inforesource != null) {
            Lock rl = Cache.lock.readLock();
            rl.lock();
            try {
                return Cache.getInstance().isInforesourceWriteUser(trid(), ((IInforesourceInt) inforesource).getId(), Long.parseLong(user.getName()));
            }
            finally {
                rl.unlock();
            }
        }
        return false;
    }

    /**
     * Id-based form of the write-access rule: owner or write user.
     */
    public boolean userHasWriteAccessToIr(IInforesource inforesource, long userId) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            Cache c = Cache.getInstance();
            long irId = ((IInforesourceInt) inforesource).getId();
            return (
                c.isInforesourceOwner(trid(), irId, userId) ||
                c.isInforesourceWriteUser(trid(), irId, userId)
            );
        } finally {
            rl.unlock();
        }
    }

    /**
     * A null inforesource gives false without taking the lock.
     */
    public boolean isInforesourceWriteUser(IInforesource inforesource, long userId) throws StorageException {
        if (inforesource == null)
            return false;
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            return Cache.getInstance().isInforesourceWriteUser(trid(), ((IInforesourceInt) inforesource).getId(), userId);
        }
        finally {
            rl.unlock();
        }
    }

    /**
     * A null inforesource gives null rather than an empty array. Cached ids are mapped to
     * users-folder children named by the id in decimal. Ids with no such child are logged and
     * skipped, so the result can be shorter than the cached list.
     */
    @Override
    public IConceptInt[] getInforesourceReadUsers(IInforesource inforesource) throws StorageException {
        if (inforesource == null)
            return null;
        List<IConceptInt> users = new ArrayList<>();
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt usersFolder = getFundStructureInforesource().getRoot().getSuccessor(Names.USERS_FOLDER_FULL_NAME);
            long[] userIds = Cache.getInstance().getInforesourceReadUserIds(trid(), ((IInforesourceInt) inforesource).getId());
            for (long userId : userIds) {
                IConceptInt user = usersFolder.getDirectSuccessor(Long.toString(userId));
                if (user == null) {
                    L.error("У ИР '" + inforesource.getName() + "' присутствует несуществующий в платформе пользователь-чтец: " + userId);
                } else {
                    users.add(user);
                }
            }
        } finally {
            rl.unlock();
        }
        return users.toArray(new IConceptInt[0]);
    }

    /**
     * Same mapping and skipping as getInforesourceReadUsers, applied to the write list.
     */
    @Override
    public IConceptInt[] getInforesourceWriteUsers(IInforesource inforesource) throws StorageException {
        if (inforesource == null)
            return null;
        List<IConceptInt> users = new ArrayList<>();
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt usersFolder = getFundStructureInforesource().getRoot().getSuccessor(Names.USERS_FOLDER_FULL_NAME);
            long[] userIds = Cache.getInstance().getInforesourceWriteUserIds(trid(), ((IInforesourceInt) inforesource).getId());
            for (long userId : userIds) {
                IConceptInt user = usersFolder.getDirectSuccessor(Long.toString(userId));
                if (user == null) {
                    L.error("У ИР '" + inforesource.getName() + "' присутствует несуществующий в платформе пользователь-писатель: " + userId);
                } else {
                    users.add(user);
                }
            }
        } finally {
            rl.unlock();
        }
        return users.toArray(new IConceptInt[0]);
    }

    /**
     * Empties the cached read list for this inforesource id.
     */
    public void clearInforesourceReadUsers(IInforesource inforesource) throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            Cache.getInstance().clearInforesourceReadUserIds(trid(), ((IInforesourceInt) inforesource).getId());
        } finally {
            wl.unlock();
        }
    }

    /**
     * Empties the cached write list for this inforesource id.
     */
    public void clearInforesourceWriteUsers(IInforesource inforesource) throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            Cache.getInstance().clearInforesourceWriteUserIds(trid(), ((IInforesourceInt) inforesource).getId());
        } finally {
            wl.unlock();
        }
    }

    /**
     * Delegates to the MAS facet under the read lock.
     */
    public IInforesource getUiStructure() throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            return ((MasFacetImpl)IacpaasToolboxImpl.get().mas()).getUiStructure();
        } finally {
            rl.unlock();
        }
    }

    /**
     * Resolved on first call and then kept in the field for the instance's lifetime. This first
     * lookup takes no lock of its own.
     */
    @Override
    public IConceptInt getUsersFolder() throws StorageException {
        if (usersFolder == null)
            usersFolder = getFundStructureInforesource().getRoot().getSuccessor(Names.USERS_FOLDER_FULL_NAME);
        return usersFolder;
    }


    /**
     * Searches the user's "Мой Фонд" breadth-first. It returns the first folder, level by level,
     * that has the inforesource's root as a direct successor, or null once all nested "папка"
     * folders have been checked.
     */
    public IConceptInt getContainerFolderForUserIr(IConceptInt user, IInforesourceInt inforesource) throws StorageException {
        IConceptInt irRoot = inforesource.getRoot();
        // обход папок личного фонда в ширину
        Queue<IConceptInt> folders = new ArrayDeque<>();
        folders.add(user.getDirectSuccessor("Мой Фонд"));
        IConceptInt currFolder;
        while ((currFolder = folders.poll()) != null) {
            if (currFolder.hasDirectSuccessor(irRoot)) {
                return currFolder;
            } else {
                folders.addAll(Arrays.asList(currFolder.getDirectSuccessorsByMeta("папка")));
            }
        }
        return null;
    }
}
