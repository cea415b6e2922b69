/*
 * UI facet that holds shared state for UI work and builds grouped option lists of a user's
 * inforesources. The constructor creates two maps and a lock object, and the getters return those
 * same instances, so every caller shares and mutates them. The maps are plain HashMaps with no
 * synchronization of their own. getStorageUnitsInFolders walks the user's "Мой Фонд" folder tree
 * through fillSubfolders and filters each folder's entries by meta, access and target flag. It
 * sorts the kept entries by name, ignoring case, and wraps each folder's options in an optgroup,
 * ordered by folder path.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;

public class UiFacetImpl implements UiFacet {
    public static final Logger L = LoggerFactory.getLogger(UiFacetImpl.class);

    private final Map<Long, Object> resultMessages;

    /**
     * Only created and handed out here; any locking on it happens in callers.
     */
    private final Object syncUiTockensLock;

    private final Map<Long, Long> resultsSyncStorage;

    public UiFacetImpl() throws StorageException {
        resultMessages = new HashMap<Long, Object>();
        syncUiTockensLock = new Object();
        resultsSyncStorage = new HashMap<Long, Long>();
    }

    @Override
    public Map<Long, Object> getResultMessages() {
        return resultMessages;
    }

    @Override
    public Object getSyncUiTockensLock() {
        return syncUiTockensLock;
    }

    @Override
    public Map<Long, Long> getResultsSyncStorage() {
        return resultsSyncStorage;
    }

    /**
     * собирает отсортированные хранилища из папок пользователя в группы опций
     */
    public IConcept[] getStorageUnitsInFolders(IRunningService runningService, UiBuildHelper ui, IInforesource metaInforesource, IInforesource savedStorageUnit, boolean fullAccess, boolean onlyTargetIrs) throws StorageException, UiException {
        // Paths are relative to the user's fund. The empty path stands for the fund itself.
        List<String> folderPathes = new ArrayList<>();
        final SortedMap<String, IConcept> folderGroupsMap = new TreeMap<>();

        IConceptInt user = ((IRunningServiceInt) runningService).getUser();

        IConceptInt userFund = user.getDirectSuccessor("Мой Фонд");

        // The root goes in first, so entries lying directly in the fund form the "/" group.
        folderPathes.add("");
        // addSlash is false at the top, so first-level folders get no leading slash: "A", then
        // "A/B".
        fillSubfolders(userFund, "", false, folderPathes);

        StorageFacet sf = IacpaasToolboxImpl.get().storage();
        IInforesource IRUO = sf.getInitialInforesource();
        FundFacet ff = IacpaasToolboxImpl.get().fund();

        for (String folderPath : folderPathes) {
            // Each folder is found again by its relative path from the fund.
            IConceptInt folder = userFund.getSuccessor(folderPath);

            List<IConcept> storageUnitOptions = new ArrayList<>();

            List<IInforesourceInt> sUnits = new ArrayList<>();

            for (IConceptInt storageUnit : folder.getDirectSuccessorsByMeta("Язык ИРУО")) {
                IInforesourceInt sUnitIr = (IInforesourceInt) storageUnit.getInforesource();
                IInforesource sUnitIrMetaIr = sUnitIr.getMetaInforesource();
                // An entry counts as a target when its meta inforesource is not the initial
                // inforesource.
                boolean sUnitIrIsTarget = !sUnitIrMetaIr.is(IRUO);
                // A null metaInforesource accepts any meta. fullAccess requires write access;
                // otherwise read access is enough. With onlyTargetIrs, non-targets are dropped.
                if ((null == metaInforesource || sUnitIrMetaIr.is(metaInforesource))
                        && ((fullAccess && ff.userHasWriteAccessToIr(sUnitIr, user)) || (!fullAccess && ff.userHasReadAccessToIr(sUnitIr, user)))
                        && (!onlyTargetIrs || sUnitIrIsTarget)
                        ) {
                    sUnits.add(sUnitIr);
                }
            }

            // Sorting is by lowercased name. A name that cannot be read makes that pair compare as
            // equal.
            sUnits.sort(caseInsensitiveIrNameComparator);

            for (IInforesourceInt storageUnit : sUnits) {
                // The option value is the id passed through switchCode. The last argument is true
                // only for the entry that is savedStorageUnit.
                storageUnitOptions.add(ui.klass("admsys-option", ui.option(
                        storageUnit.getName(),
                        Long.toString(sf.switchCode(storageUnit.getId())),
                        "",
                        storageUnit.is(savedStorageUnit))));
            }

            // Folders with no matching entries produce no group.
            if (storageUnitOptions.size() > 0) {
                // The label gets a leading slash: "" becomes "/", and "A/B" becomes "/A/B".
                folderPath = "/" + folderPath;
                // TreeMap keys order the groups by path string, so "/" comes before "/A". A
                // repeated path replaces the earlier group.
                folderGroupsMap.put(folderPath,
                        ui.optgroup("admsys-optgroup", folderPath,
                                storageUnitOptions.toArray(new IConcept[storageUnitOptions.size()])));
            }

        }

        // When no folder had matches, a zero-length array is returned, never null.
        if (!folderGroupsMap.isEmpty()) {
            final Collection<IConcept> fldrs = folderGroupsMap.values();
            return fldrs.toArray(new IConcept[fldrs.size()]);
        }

        return new IConcept[0];
    }

    /**
     * Depth-first and pre-order: each subfolder's path is added before the paths of its
     * descendants.
     */
    private void fillSubfolders(IConceptInt folder, String folderPath, boolean addSlash, List<String> pathes) throws StorageException {
        for (IConceptInt subfolder : folder.getDirectSuccessorsByMeta("папка")) {
            String subFolderPath = folderPath + (addSlash ? "/" : "") + subfolder.getName();
            pathes.add(subFolderPath);

            fillSubfolders(subfolder, subFolderPath, true, pathes);
        }
    }

    /**
     * Lowercases both names before comparing. If reading either name throws, the pair is treated
     * as equal.
     */
    private Comparator<IInforesource> caseInsensitiveIrNameComparator = (o1, o2) -> {
        try {
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        } catch (StorageException ex) {
            return 0;
        }
    };

    /**
     * The same ordering as above, applied to concepts.
     */
    private Comparator<IConcept> caseInsensitiveConceptNameComparator = (o1, o2) -> {
        try {
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        } catch (StorageException ex) {
            return 0;
        }
    };

}
