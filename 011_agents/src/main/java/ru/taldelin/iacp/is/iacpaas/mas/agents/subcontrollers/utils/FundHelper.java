/*
 * Builds JSON descriptions of storage units for the administrative UI and searches the fund tree
 * for them. getIrDetails reads one unit's inforesource, fills its path, sizes and dates, and
 * classifies it by comparing its meta-inforesource root with successors of fundStructureIrRoot. It
 * then resolves an owner and adds access state or run state, depending on inFund.
 * findIrsInSomeFund walks the fund breadth-first and passes each matching root to getIrDetails.
 * Both methods rely on the fundStructureIrRoot and user fixed at construction.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ServiceImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public final class FundHelper {

    public static final Logger L = LoggerFactory.getLogger(FundHelper.class);

    /**
     * Root of the fund structure. getIrDetails looks up meta structures and section nodes among
     * its successors, so it must not be null when that method runs.
     */
    private IConceptInt fundStructureIrRoot;
    /**
     * User whose view is described: it shapes the path outside the fund, the readiness and
     * running-service checks, ownership and write access. With inFund set, a null user simply gets
     * no access to private units.
     */
    private IConceptInt user;

    public FundHelper(IConceptInt fundStructureIrRoot, IConceptInt user) {
        this.fundStructureIrRoot = fundStructureIrRoot;
        this.user = user;
    }

    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
    }

    /**
     * Создает JSON-структуру со сведениями о элементе навигации по фонду.
     * Результат зависит от значения параметра inFund!
     */
    public Json getIrDetails(IConceptInt storageUnitRoot, StorageFacet sf, FundFacet ff, String pathToItem, boolean inFund) throws StorageException {
        String storageUnitName = storageUnitRoot.getName();
        IInforesourceInt storageUnitIr = (IInforesourceInt) storageUnitRoot.getInforesource();
        Json newElement = Json.object();
        // An explicit pathToItem wins over both computed paths: with pathToItem "A/B" and a unit
        // named "X" the path is "A/B/X". Otherwise the full fund name is used when inFund, and the
        // path in the user's fund when not.
        if (pathToItem != null) {
            newElement.set("path", pathToItem + "/" + storageUnitName);
        } else if (inFund) {
            newElement.set("path", FundUtils.getInforesourceFullName(storageUnitIr));
        } else {
            newElement.set("path", FundUtils.getInforesourcePathInUserFund(storageUnitIr, user));
        }
        newElement.set("id", storageUnitIr.getCode());
        newElement.set("title", storageUnitName);
        // A storage unit is always a leaf of the navigation tree, so both child flags are fixed to
        // false.
        newElement.set("hasFolders", false);
        newElement.set("hasStorageUnits", false);
        newElement.set("nodeType", "storage unit");
        Date updatedDateD = storageUnitIr.getModificationDate();
        newElement.set("date", DataConverter.date2str(updatedDateD));
        Date createdDateD = storageUnitIr.getCreationDate();
        newElement.set("creation", DataConverter.date2str(createdDateD));
        newElement.set("size_vertices", storageUnitIr.getConceptsAmount());
        newElement.set("size_arcs", storageUnitIr.getRelationsAmount());
        newElement.set("size_bytes", storageUnitIr.getByteSize());
        // The meta root is matched against the structures in a fixed order, and the first match
        // sets suType; a unit matching none is reported as plain "information".
        IConcept metaIrRoot = ((IInforesourceInt) storageUnitIr.getMetaInforesource()).getRoot();
        if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.AGENT_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "agent");
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "messageTemplate");
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.SOLVER_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "solver");
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.SERVICE_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "service");
            // Run state is computed only in the user's view; in the fund view a service carries no
            // can_run field.
            if (!inFund) {
                String completenessError = new ServiceImpl(storageUnitIr).getReadyToRunError(user, false);
                // An empty error string from getReadyToRunError means the service is complete
                // enough to run.
                if ("".equals(completenessError)) {
                    newElement.set("can_run", true);
                    // Running instances are found through the service's solver. Each running
                    // service of that solver for this user is checked for a "сервис" link back to
                    // this unit. The first such service marks the unit running, records whether
                    // its solver has a start page, and supplies its id after sf.switchCode. If
                    // none links back, "running" stays unset.
                    IConcept solver = storageUnitRoot.getSingleLinkedSuccessorByPath("решатель");
                    if (solver != null) {
                        IRunningServiceInt[] runningServices = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).getRunningServices(solver.getInforesource(), user);
                        if (runningServices != null) {
                            for (IRunningService runningService : runningServices) {
                                IConceptInt runningServiceRoot = ((IRunningServiceInt) runningService).getInforesource().getRoot();
                                IConceptInt serviceRoot = runningServiceRoot.getSingleLinkedSuccessorByPath("сервис");
                                if (storageUnitRoot.is(serviceRoot)) {
                                    newElement.set("running", true);
                                    newElement.set("has_interface",
                                            null != serviceRoot.getSingleLinkedSuccessorByMetaPath("решатель").getDirectSuccessorByMeta("стартовая страница"));
                                    newElement.set("running_service_id", sf.switchCode(((IRunningServiceInt) runningService).getId()));
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Not ready: the UI gets the reason text along with can_run false.
                    newElement.set("can_run", false);
                    newElement.set("completeness_error", completenessError);
                }
            }
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.TECHNOLOGY_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "technology");
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.WORK_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "work");
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.INITIAL_INFORESOURCE_FULL_NAME))) {
            newElement.set("suType", "metainformation");
        } else {
            newElement.set("suType", "information");
        }
        newElement.set("metaInformationName", metaIrRoot.getName());
        newElement.set("description", storageUnitRoot.getComment());
        IConceptInt owner = ff.getInforesourceOwner(storageUnitIr);
        // With no recorded owner and not in a personal fund, the owner is taken to be the admin of
        // the unit's section. The first segment of the full name, for example "S" of "S/F/X",
        // picks the section under the fund root, then its section-admin node, then that node's
        // user-structure successor.
        if (owner == null && !ff.isInforesourceInPersonalFund(storageUnitIr)) {
            // предположим, что ир создана с помощью генератора даже если владелец не задан
            // владельцем будет администратор этого раздела
            owner = fundStructureIrRoot.getDirectSuccessor(
                    Pathes.split(InforesourcePathes.getInforesourceFullName(storageUnitIr))[0])
                    .getDirectSuccessor(ASC.SECTION_ADMIN).getDirectSuccessorByMeta("Структура пользователей и сервисов");
        }
        // Without an owner, ownerId is the number 0, while an owner supplies its concept name; the
        // name placeholder reads "not assigned".
        if (null == owner) {
            newElement.set("ownerId", 0);
            newElement.set("ownerName", "не назначен");
            newElement.set("ownerEmail", "");
        } else {
            newElement.set("ownerId", owner.getName());
            newElement.set("ownerName", owner.getDirectSuccessorByMeta("ФИО").getValue());
            newElement.set("ownerEmail", owner.getDirectSuccessorByMeta("e-mail").getValue());
        }
        // Fund view: visibility and lock state. has_access is added only for private units and is
        // true when the user reads, writes or owns the unit.
        if (inFund) {
            boolean isPrivate = ff.getInforesourcePrivacyState(storageUnitIr);
            newElement.set("accessType", isPrivate ? "private" : "public");
            if (isPrivate) {
                boolean hasAccess = false;
                if (user != null) {
                    if (ff.isInforesourceReadUser(storageUnitIr, user) || ff.isInforesourceWriteUser(storageUnitIr, user) ||
                            user.is(ff.getInforesourceOwner(storageUnitIr))) {
                        hasAccess = true;
                    }
                }
                newElement.set("has_access", hasAccess);
            }
            boolean isLocked = ff.getInforesourceLockState(storageUnitIr);
            newElement.set("lockState", isLocked ? "locked" : "usable");
        } else {
            // User view: in_fund tells whether the unit lives in the common fund rather than the
            // personal one.
            if (ff.isInforesourceInPersonalFund(storageUnitIr)) {
                newElement.set("in_fund", false);
            } else {
                newElement.set("in_fund", true);
            }
        }
        if (!inFund) {
            // Edit is offered to the owner, which may be the section-admin fallback found above,
            // or to a write user; everyone else only views.
            if ((owner != null && owner.is(user)) || ff.isInforesourceWriteUser(storageUnitIr, user)) {
                newElement.set("action", "editUserStorageUnit");
            } else {
                newElement.set("action", "viewUserStorageUnit");
            }
        }
        return newElement;
    }

    /**
     * Поиск по структуре фонда.
     * Условие поиска задается в трех отдельных параметрах, заданных в строке.
     * Все параметры (строки поиска) опционально могут быть пустыми.
     * Соответственно если хоть одна строка поиска не пуста, то в результаты поиска попадут только элементы
     * удовлетворяющие условиям поиска.
     *
     * @param fundRoot   корень структуры фонда
     * @param namePart   чать названия ресурса
     * @param metaPart   часть имени объекта меты
     * @param descPart   часть имени описания элемента
     * @return найденные результаты в Json
     */
    public Json findIrsInSomeFund(IConceptInt fundRoot, StorageFacet sf, FundFacet ff, String namePart, String metaPart, String descPart, boolean inFund) throws StorageException {
        // Breadth-first search seeded with the fund root's direct children of three meta kinds;
        // the queue holds both containers and storage-unit roots.
        Json foundIrs = Json.array();
        Queue<IConceptInt> mfElems = new ArrayDeque<>();
        mfElems.addAll(Arrays.asList(fundRoot.getDirectSuccessorsByMeta("Язык ИРУО")));
        mfElems.addAll(Arrays.asList(fundRoot.getDirectSuccessorsByMeta("папка")));
        mfElems.addAll(Arrays.asList(fundRoot.getDirectSuccessorsByMeta("раздел")));

        IConceptInt mfElem;
        while ((mfElem = mfElems.poll()) != null) {
            // папка
            if (mfElem.getType() != ConceptType.ROOT) {
                mfElems.addAll(Arrays.asList(mfElem.getDirectSuccessorsByMeta("Язык ИРУО")));
                mfElems.addAll(Arrays.asList(mfElem.getDirectSuccessorsByMeta("папка")));
                continue;
            }
            boolean found = false;
            // Name, meta name and comment are upper-cased with Locale.ROOT, while the search
            // strings are used as given. Callers must pass them upper-cased for the match to
            // ignore case.
            String irName = mfElem.getName().toUpperCase(Locale.ROOT);
            IInforesourceInt mfElemIr = (IInforesourceInt) mfElem.getInforesource();
            // A non-empty name filter must match first, then each further non-empty filter must
            // match too; if the name filter is empty, the meta filter leads in the same way. For
            // example, namePart "БАЗА" with metaPart "ОНТ" keeps a unit only when its name
            // contains БАЗА and its meta name contains ОНТ.
            if (!"".equals(namePart)) {
                if (irName.contains(namePart)) {
                    found = true;
                    if (!"".equals(metaPart)) {
                        if (!mfElemIr.getMetaInforesource().getName().toUpperCase(Locale.ROOT).contains(metaPart)) {
                            found = false;
                        }
                    }
                    if (found) {
                        if (!"".equals(descPart)) {
                            if (!mfElem.getComment().toUpperCase(Locale.ROOT).contains(descPart)) {
                                found = false;
                            }
                        }
                    }
                }
            } else if (!"".equals(metaPart)) {
                if (mfElemIr.getMetaInforesource().getName().toUpperCase(Locale.ROOT).contains(metaPart)) {
                    found = true;
                    if (!"".equals(descPart)) {
                        if (!mfElem.getComment().toUpperCase(Locale.ROOT).contains(descPart)) {
                            found = false;
                        }
                    }
                }
            } else {
                // Only the description filter is left. When it is empty too, contains("") holds
                // for every comment, so each storage unit reached in the walk is returned.
                if (mfElem.getComment().toUpperCase(Locale.ROOT).contains(descPart)) {
                    found = true;
                }
            }
            if (found) {
                // A null path makes getIrDetails compute each path from inFund.
                foundIrs.add(getIrDetails(mfElem, sf, ff, null, inFund));
            }
        }
        return foundIrs;
    }

}
