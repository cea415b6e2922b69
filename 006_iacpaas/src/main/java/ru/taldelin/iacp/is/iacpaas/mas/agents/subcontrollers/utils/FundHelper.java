/*
 * Builds JSON descriptions of storage units (information resources) held in a fund, and searches a
 * fund tree for resources whose name, meta-resource name or description contain given fragments.
 * An instance is bound to the fund structure root and the current user. getIrDetails sorts a unit
 * into a type by its meta-resource and adds path, size, dates, owner, access or lock data, plus
 * run state for services. findIrsInSomeFund walks a fund breadth-first and calls getIrDetails for
 * each match.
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
     * Both are set only by the constructor. fundStructureIrRoot is searched for structure
     * successors to sort units into types and to find section administrators; user drives paths in
     * the user fund, service readiness, running-service lookup and access and edit decisions. Only
     * the private-access check tests user for null.
     */
    private IConceptInt fundStructureIrRoot, user;

    public FundHelper(IConceptInt fundStructureIrRoot, IConceptInt user) {
        this.fundStructureIrRoot = fundStructureIrRoot;
        this.user = user;
    }

    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {

    }

    /**
     * Returns one JSON object for the unit rooted at storageUnitRoot. inFund selects the fund view
     * (accessType, has_access, lockState) or the personal view (can_run and running data for
     * services, in_fund, action).
     */
    public Json getIrDetails(IConceptInt storageUnitRoot, StorageFacet sf, FundFacet ff, String pathToItem, boolean inFund) throws StorageException {
        IInforesourceInt storageUnitIr;
        Json newElement;
        Date updatedDateD, createdDateD;
        String storageUnitName;
        IConceptInt owner;
        IConcept metaIrRoot;

        storageUnitName = storageUnitRoot.getName();
        storageUnitIr = (IInforesourceInt) storageUnitRoot.getInforesource();
        newElement = Json.object();
        // A non-null pathToItem wins over inFund: pathToItem "a/b" with unit name "X" gives path
        // "a/b/X". Otherwise the full fund name or the path in the user's fund is used.
        if (pathToItem != null) {
            newElement.set("path", pathToItem + "/" + storageUnitName);
        } else if (inFund) {
            newElement.set("path", FundUtils.getInforesourceFullName(storageUnitIr));
        } else {
            newElement.set("path", FundUtils.getInforesourcePathInUserFund(storageUnitIr, user));
        }
        newElement.set("id", storageUnitIr.getCode());
        newElement.set("title", storageUnitName);
        // Storage units are always leaves, so both child flags are fixed to false here.
        newElement.set("hasFolders", false);
        newElement.set("hasStorageUnits", false);
        newElement.set("nodeType", "storage unit");
        updatedDateD = storageUnitIr.getModificationDate();
        newElement.set("date", DataConverter.date2str(updatedDateD));
        createdDateD = storageUnitIr.getCreationDate();
        newElement.set("creation", DataConverter.date2str(createdDateD));
        newElement.set("size_vertices", storageUnitIr.getConceptsAmount());
        newElement.set("size_arcs", storageUnitIr.getRelationsAmount());
        newElement.set("size_bytes", storageUnitIr.getByteSize());
        // The meta-resource root is compared against successors of the fund structure root in a
        // fixed order, and the first match sets suType. A meta-resource matching none of them is
        // reported as "information".
        metaIrRoot = ((IInforesourceInt) storageUnitIr.getMetaInforesource()).getRoot();
        if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.AGENT_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "agent");
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "messageTemplate");
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.SOLVER_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "solver");
        } else if (metaIrRoot.is(fundStructureIrRoot.getSuccessor(Names.SERVICE_STRUCTURE_FULL_NAME))) {
            newElement.set("suType", "service");
            // Readiness and run state are computed only for the personal view; an empty error
            // string from getReadyToRunError means the service can run.
            if (!inFund) {
                String completenessError;
                completenessError = (new ServiceImpl(storageUnitIr)).getReadyToRunError(user, false);
                if ("".equals(completenessError)) {
                    IConcept solver;
                    newElement.set("can_run", true);
                    // Running services are looked up by the solver linked from this unit and by
                    // the current user; with no linked solver, or a null result, the "running" key
                    // is left out.
                    solver = storageUnitRoot.getSingleLinkedSuccessorByPath("решатель");
                    if (solver != null) {
                        IRunningService[] allRunningServices;
                        allRunningServices = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).getRunningServices(solver.getInforesource(), user);
                        if (allRunningServices != null) {
                            // The first running service whose linked "сервис" root is this unit
                            // sets running, has_interface and running_service_id, then the loop
                            // stops. If none match, these keys stay absent.
                            for (IRunningService runningService : allRunningServices) {
                                IConceptInt runningServiceRoot, serviceRoot;
                                runningServiceRoot = ((IRunningServiceInt) runningService).getInforesource().getRoot();
                                serviceRoot = runningServiceRoot.getSingleLinkedSuccessorByPath("сервис");
                                if (storageUnitRoot.is(serviceRoot)) {
                                    newElement.set("running", true);
                                    // has_interface is true when the service's solver has a
                                    // "стартовая страница" successor by meta.
                                    newElement.set("has_interface", null != serviceRoot.getSingleLinkedSuccessorByMetaPath("решатель").getDirectSuccessorByMeta("стартовая страница"));
                                    newElement.set("running_service_id", sf.switchCode(((IRunningServiceInt) runningService).getId()));
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // A unit that is not ready carries can_run false plus the error text for
                    // display.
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
        owner = ff.getInforesourceOwner(storageUnitIr);
        // With no explicit owner and a resource outside any personal fund, the owner falls back to
        // the section administrator. The first segment of the resource's full name picks the
        // section under the fund structure root; e.g. a full name whose first segment is "S" uses
        // section "S" and its "администратор раздела" user.
        if (owner == null && !ff.isInforesourceInPersonalFund(storageUnitIr)) {
            //owner is the administrator of the section where the IR is placed
            owner = fundStructureIrRoot.getDirectSuccessor(Pathes.split(InforesourcePathes.getInforesourceFullName(storageUnitIr))[0])
                    .getDirectSuccessor("администратор раздела").getDirectSuccessorByMeta("Структура пользователей и сервисов");
        }
        // A missing owner is reported as id 0, a placeholder name and an empty e-mail, so the
        // client always receives all three keys.
        if (null == owner) {
            newElement.set("ownerId", 0);
            newElement.set("ownerName", "не назначен");
            newElement.set("ownerEmail", "");
        } else {
            // ownerId is the user concept's name; name and e-mail come from the owner's "ФИО" and
            // "e-mail" successors.
            newElement.set("ownerId", owner.getName());
            newElement.set("ownerName", (Object) owner.getDirectSuccessorByMeta("ФИО").getValue());
            newElement.set("ownerEmail", (Object) owner.getDirectSuccessorByMeta("e-mail").getValue());
        }
        if (inFund) {
            boolean isPrivate = ff.getInforesourcePrivacyState(storageUnitIr);
            newElement.set("accessType", isPrivate ? "private" : "public");
            // has_access is set only for private resources. It is true when the user is a read
            // user, a write user or the owner, and false when user is null.
            if (isPrivate) {
                boolean hasAccess = false;
                if (user != null) {
                    if (ff.isInforesourceReadUser(storageUnitIr, user) || ff.isInforesourceWriteUser(storageUnitIr, user) || user.is(ff.getInforesourceOwner(storageUnitIr))) {
                        hasAccess = true;
                    }
                }
                newElement.set("has_access", hasAccess);
            }
            newElement.set("lockState", ff.getInforesourceLockState(storageUnitIr) ? "locked" : "usable");
        } else {
            // in_fund is true for any resource not held in a personal fund.
            if (ff.isInforesourceInPersonalFund(storageUnitIr)) {
                newElement.set("in_fund", false);
            } else {
                newElement.set("in_fund", true);
            }
        }
        if (!inFund) {
            // Edit is offered when the user owns the unit or is a write user; the owner here may
            // be the section-administrator fallback.
            if ((owner != null && owner.is(user)) || ff.isInforesourceWriteUser(storageUnitIr, user)) {
                //editing is offered for own or writable elements
                newElement.set("action", "editUserStorageUnit");
            } else {
                newElement.set("action", "viewUserStorageUnit");
            }
        }
        return newElement;
    }

    /**
     * Breadth-first search over one fund. The queue is seeded with the root's "Язык ИРУО", "папка"
     * and "раздел" successors; later levels add only "Язык ИРУО" and "папка". Names are
     * upper-cased with Locale.ROOT but the fragments are not, so matching ignores case only if the
     * caller passes upper-case fragments. An empty fragment means no filter.
     */
    public Json findIrsInSomeFund(IConceptInt fundRoot, StorageFacet sf, FundFacet ff, String namePart, String metaPart, String descPart, boolean inFund) throws StorageException {
        Json foundIrs;
        IConceptInt mfElem;
        Queue<IConceptInt> mfElems;
        foundIrs = Json.array();
        mfElems = new ArrayDeque<>();
        mfElems.addAll(Arrays.asList(fundRoot.getDirectSuccessorsByMeta("Язык ИРУО")));
        mfElems.addAll(Arrays.asList(fundRoot.getDirectSuccessorsByMeta("папка")));
        mfElems.addAll(Arrays.asList(fundRoot.getDirectSuccessorsByMeta("раздел")));
        // poll returns null once the queue is empty, which ends the loop.
        while (null != (mfElem = mfElems.poll())) {
            boolean found;
            String irName;
            IInforesourceInt mfElemIr;
            // Non-root concepts are containers: their children are queued and the container itself
            // is never matched.
            if (mfElem.getType() != ConceptType.ROOT) {
                mfElems.addAll(Arrays.asList(mfElem.getDirectSuccessorsByMeta("Язык ИРУО")));
                mfElems.addAll(Arrays.asList(mfElem.getDirectSuccessorsByMeta("папка")));
                continue;
            }
            found = false;
            irName = mfElem.getName().toUpperCase(Locale.ROOT);
            mfElemIr = (IInforesourceInt) mfElem.getInforesource();
            // Each non-empty fragment must be contained in its field. With namePart "ONTO" and the
            // others empty, any resource whose upper-cased name contains "ONTO" matches.
            if (!"".equals(namePart)) {
                if (irName.contains(namePart)) {
                    found = true;
                    if (!"".equals(metaPart) && !mfElemIr.getMetaInforesource().getName().toUpperCase(Locale.ROOT).contains(metaPart)) {
                        found = false; //IR name and meta info IR name does not fit to user request
                    }
                    if (found && !"".equals(descPart) && !mfElem.getComment().toUpperCase(Locale.ROOT).contains(descPart)) {
                        found = false; //IR name and description does not fit to user request
                    }
                }
            } else if (!"".equals(metaPart)) {
                if (mfElemIr.getMetaInforesource().getName().toUpperCase(Locale.ROOT).contains(metaPart)) {
                    found = true;
                    if (!"".equals(descPart) && !mfElem.getComment().toUpperCase(Locale.ROOT).contains(descPart)) {
                        found = false; //meta info IR name and description does not fit to user request
                    }
                }
            } else if (mfElem.getComment().toUpperCase(Locale.ROOT).contains(descPart)) {
                found = true;
            }
            if (found) {
                // A null path is passed, so each result's path follows the inFund branch of
                // getIrDetails.
                foundIrs.add(getIrDetails(mfElem, sf, ff, null, inFund));
            }
        }
        return foundIrs;
    }

}
