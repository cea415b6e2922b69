package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mjson.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.IweCredentials;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.CompletenessInfo;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Builds the Json UI blocks for an inforesource's write-access users, its linked, original and
 * clone inforesources, and its completeness status.
 */
abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {

    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);


    private Json getInforesourceWriteUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
        Json writeAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение и запись"));
        Json writeAccessAdd = uij.jiconButton("iwe-show-gens", "user",
                $$.$$("добавить пользователя"),
                $$.$$("Введите почтовый адрес пользователя"), "other_user_email",
                uij.params("operation", "add_write"));
        List<Json> writeAccessListElements = new ArrayList<>();
        IConceptInt[] writeAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceWriteUsers(processedInforesource);
        // With no users, the "none" text comes before the add button, and the revoke-all button is
        // left out because there is nothing to revoke.
        if (writeAccessUsers.length > 0) {
            Json writeAccessClear = uij.jiconButton(
                    "iwe-delete", "user",
                    $$.$$("iwe_revoke_access_to_ir"),
                    $$.$$("iwe_revoke_access_to_ir") + "?",
                    uij.params("operation", "revoke_access", "access", "write")
            );
            for (IConceptInt irWriteAccessUser : writeAccessUsers) {
                String userNameAndEmail = UserUtils.getUserNameAndEmailAsString(irWriteAccessUser);
                String userEmail = UserUtils.getUserEmailAsString(irWriteAccessUser);
                // Each row's switch and revoke buttons identify the user by email in
                // "other_user_email", so the handler receives the address and not a concept id.
                writeAccessListElements.add(uij.jsec(
                        uij.jtext(userNameAndEmail),
                        uij.jiconButton("iwe-move-up-full", "user",
                                $$.$$("переместить пользователя в другой список"),
                                uij.params("other_user_email", userEmail, "operation", "switch_access")),
                        uij.jiconButton("iwe-delete", "user",
                                $$.$$("аннулировать доступ пользователя"),
                                $$.$$("аннулировать доступ пользователя") + " '" + userNameAndEmail + "'?",
                                uij.params("other_user_email", userEmail, "operation", "no_access"))));
            }
            Json writeAccessList = uij.jklass("iwe-specifier-info",
                    uij.junfolder($$.$$("iwe_list_unfoldable"), uij.jlist(writeAccessListElements.toArray(new Json[0]))));
            return uij.jblocks(uij.jsec(writeAccessTop, writeAccessAdd, writeAccessClear), writeAccessList);
        } else {
            Json writeAccessList = uij.jtext(" " + $$.$$("отсутствуют"));
            return uij.jsec(writeAccessTop, writeAccessList, writeAccessAdd);
        }
    }

    /**
     * isOut true collects inforesources at the ends of outgoing relations, and false collects
     * those at the begins of incoming ones. The processed inforesource itself and system
     * inforesources are skipped.
     */
    private List<String> getIrsNamesWithLinks(IInforesourceInt processedInforesource, IConcept user, boolean isOut) throws StorageException {
        List<String> irsNames = new ArrayList<>();
        // The map is keyed by inforesource id, so an inforesource reached by many relations is
        // listed only once.
        Map<Long, IInforesourceInt> irs = new HashMap<>();
        for (IConceptInt c : processedInforesource.getAllConcepts()) {
            IRelationInt[] iris = isOut ? c.getOutcomingRelations() : c.getIncomingRelations();
            for (IRelation r : iris) {
                try {
                    IInforesourceInt ir = isOut ? (IInforesourceInt) r.getEnd().getInforesource() : (IInforesourceInt) r.getBegin().getInforesource();
                    if (!ir.is(processedInforesource) && !ir.isSystem())
                        irs.put(ir.getId(), ir);
                } catch (StorageException e) {
                }
            }
        }
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        for (IInforesource inforesource : irs.values()) {
            try {
                String irPath;
                // A readable inforesource is named relative to the user. An unreadable one in a
                // personal fund shows its owner instead of a path, and any other unreadable one
                // shows its full or short name.
                if (ff.userHasReadAccessToIr(inforesource, user)) {
                    irPath = FundUtils.getInforesourceFullOrShortName(inforesource, user);
                } else {
                    if (!ff.isInforesourceInPersonalFund(inforesource))
                        irPath = FundUtils.getInforesourceFullOrShortName(inforesource);
                    else
                        irPath = $$.$$("owner") + ": " + UserUtils.getInforesourceOwnerAndEmailAsString(inforesource);
                }
                irsNames.add(inforesource.getName() + " (" + irPath + ")");
            } catch (StorageException e) {
            }
        }
        // HashMap values come out in no fixed order, so this case-insensitive sort is what makes
        // the displayed order stable.
        irsNames.sort(caseInsensitiveStringComparator);
        return irsNames;
    }

    /**
     * isDepClones true lists inforesources holding clones of this inforesource's concepts, and
     * false lists those holding their originals. Only the processed inforesource itself is
     * excluded; system inforesources are not.
     */
    private List<String> getIrsNamesWithOriginalsOrDepClones(IInforesourceInt processedInforesource, IConcept user, boolean isDepClones) throws StorageException {
        List<String> irsNames = new ArrayList<>();
        Map<Long, IInforesourceInt> irs = new HashMap<>();
        for (IConceptInt c : processedInforesource.getAllConcepts()) {
            if (isDepClones) {
                for (IConcept depClone : c.getClonedConcepts()) {
                    try {
                        IInforesourceInt concIr = (IInforesourceInt) depClone.getInforesource();
                        if (!concIr.is(processedInforesource))
                            irs.put(concIr.getId(), concIr);
                    } catch (StorageException e) {
                    }
                }
            } else {
                IConcept original;
                // A null original means the concept is not a clone, so it adds nothing.
                if ((original = c.getOriginalConcept()) != null) {
                    try {
                        IInforesourceInt concIr = (IInforesourceInt) original.getInforesource();
                        if (!concIr.is(processedInforesource))
                            irs.put(concIr.getId(), concIr);
                    } catch (StorageException e) {
                    }
                }
            }
        }
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        for (IInforesourceInt inforesource : irs.values()) {
            try {
                String irPath;
                if (ff.userHasReadAccessToIr(inforesource, user)) {
                    irPath = FundUtils.getInforesourceFullOrShortName(inforesource, user);
                } else {
                    // Unlike getIrsNamesWithLinks, an unreadable inforesource outside personal
                    // funds always shows its full name here.
                    if (!ff.isInforesourceInPersonalFund(inforesource))
                        irPath = FundUtils.getInforesourceFullName(inforesource);
                    else
                        irPath = $$.$$("owner") + ": " + UserUtils.getInforesourceOwnerAndEmailAsString(inforesource);
                }
                // Each entry carries its own trailing "; " separator.
                irsNames.add(inforesource.getName() + " (" + irPath + "); ");
            } catch (StorageException e) {
            }
        }
        irsNames.sort(caseInsensitiveStringComparator);
        return irsNames;
    }

    private Json getStateInforesourceCompletenessStatus(IInforesourceInt stateInforesource, boolean isViewOnly) throws PlatformException {
        try {
            long start = System.currentTimeMillis();
            CompletenessInfo completenessInfo = new InforesourceCompleteness().getInforesourceCompletenessInfo(stateInforesource);
            // Milliseconds divided by 1000D give fractional seconds, so 1234 ms shows as 1.234.
            double checkCompletenessTime = (System.currentTimeMillis() - start) / 1000D;
            if (completenessInfo.isIncompleteness()) {
                // The credentials are those for the incomplete concept, not the current one.
                // Read-only or view-only mode is passed in as a restriction.
                IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(completenessInfo.getConcept(), isViewOnly || isReadOnlyMode, hasAccessTable, local, runningService, null);
                // A null access counts as modifiable; only a known access other than FULL switches
                // the button to its view label.
                boolean noModifyByReadCredentials = access != null && access != IweCredentials.Access.FULL;

                // The make-current button is omitted when the incomplete concept is already the
                // current one.
                return uij.jsec(
                        uij.jtext("\u26a0\ufe0f " + $$.$$("Инфоресурс не полон") +
                                " (проверено за " + checkCompletenessTime + " с): " + completenessInfo.getDescription()),
                        (!currentConcept.is(completenessInfo.getConcept().getId())) ?
                                uij.jiconButton("iwe-make-current", "cur", !isViewOnly && !isReadOnlyMode && !noModifyByReadCredentials ? $$.$$("iwe_make_current_edit") : $$.$$("iwe_make_current_view"), false, ui.params(
                                        "cId", completenessInfo.getConcept().getId(),
                                        "rId", completenessInfo.getInRelationId(),
                                        "mcId", ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId())
                                ) : null
                );
            } else {
                return uij.jsec(uij.jtext("\u2714 " + $$.$$("Инфоресурс полон") +
                        " (проверено за " + checkCompletenessTime + " с)"));
            }
        } catch (StorageException ex) {
            // A storage failure is shown as a warning block instead of propagating, so the rest of
            // the page still renders.
            return uij.jsec(uij.jtext("\u26a0\ufe0f " + ex.getMessage()));
        }
    }

    /**
     * This lists every concept found incomplete, not just the first. It checks no per-concept
     * credentials.
     */
    private Json getStateInforesourceFullCompletenessStatus(IInforesourceInt stateInforesource, boolean isViewOnly) throws PlatformException {
        try {
            long start = System.currentTimeMillis();
            L.trace("Completeness check IR ...");
            List<CompletenessInfo> completenessInfoList = new InforesourceCompleteness().getInforesourceFullCompletenessInfo(stateInforesource);
            double checkCompletenessTime = (System.currentTimeMillis() - start) / 1000D;
            L.trace("Completeness check completed in (s) " + checkCompletenessTime);
            if (completenessInfoList.size() > 0) {
                List<Json> listElems = new ArrayList<>();
                for (CompletenessInfo completenessInfo : completenessInfoList) {
                    // The make-current button appears only in edit mode; in view-only or read-only
                    // mode rows carry no button at all, rather than a view-labelled one.
                    listElems.add(uij.jsec(
                            uij.jtext(completenessInfo.getDescription()),
                            (!currentConcept.is(completenessInfo.getConcept().getId()) && !isViewOnly && !isReadOnlyMode) ?
                                    uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"), false, ui.params(
                                            "cId", completenessInfo.getConcept().getId(),
                                            "rId", completenessInfo.getInRelationId(),
                                            "mcId", ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId())
                                    ) : null
                    ));
                }
                // The header reports the number of incomplete concepts and the check time, and the
                // per-concept rows sit in an unfoldable list.
                return uij.jsec(
                        uij.jklass("iwe-bold",
                                uij.jtext($$.$$("Инфоресурс не полон") +
                                " (понятия, для которых обнаружена неполнота - " + completenessInfoList.size() + ", проверено за " + checkCompletenessTime + " с):")
                        ),
                        uij.jklass("iwe-specifier-info",
                                uij.junfolder(
                                        $$.$$("iwe_list_unfoldable"),
                                        uij.jlist(listElems.toArray(new Json[listElems.size()])))
                        )
                );
            } else {
                return uij.jblocks(
                        uij.jklass("iwe-bold",
                                uij.jtext("\u2714 " + $$.$$("Инфоресурс полон") +
                                        " (проверено за " + checkCompletenessTime + " с)")
                        )
                );
            }
        } catch (StorageException ex) {
            return uij.jsec(uij.jtext("\u26a0\ufe0f " + ex.getMessage()));
        }
    }

    /**
     * The parameter currentConcept shadows the field of the same name. The is-current test below
     * therefore compares against the subgraph root that was passed in.
     */
    private Json getStateSubgraphCompletenessStatus(IConceptInt currentConcept, boolean isViewOnly) throws PlatformException {
        // A subgraph check runs only from a nonterminal concept; a terminal one gets a "not
        // available" notice instead.
        if (currentConcept.isNonterminal()) {
            try {
                long start = System.currentTimeMillis();
                CompletenessInfo completenessInfo = new InforesourceCompleteness().getSubgraphCompletenessInfo(currentConcept);
                double checkCompletenessTime = (System.currentTimeMillis() - start) / 1000D;
                if (completenessInfo.isIncompleteness()) {
                    IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(completenessInfo.getConcept(), isViewOnly || isReadOnlyMode, hasAccessTable, local, runningService, null);
                    boolean noModifyByReadCredentials = access != null && access != IweCredentials.Access.FULL;

                    return uij.jsec(
                            uij.jtext("\u26a0\ufe0f " + $$.$$("subgraph_is_not_full", currentConcept.getName()) +
                                    " (проверено за " + checkCompletenessTime + " с): " + completenessInfo.getDescription()),
                            (!currentConcept.is(completenessInfo.getConcept().getId())) ?
                                    uij.jiconButton("iwe-make-current", "cur", !isViewOnly && !isReadOnlyMode && !noModifyByReadCredentials ? $$.$$("iwe_make_current_edit") : $$.$$("iwe_make_current_view"), false, ui.params(
                                            "cId", completenessInfo.getConcept().getId(),
                                            "rId", completenessInfo.getInRelationId(),
                                            "mcId", ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId())
                                    ) : null
                    );
                } else {
                    return uij.jsec(uij.jtext("\u2714 " + $$.$$("subgraph_is_full", currentConcept.getName()) +
                            " (проверено за " + checkCompletenessTime + " с)"));
                }
            } catch (StorageException ex) {
                return uij.jsec(uij.jtext("\u26a0\ufe0f " + ex.getMessage()));
            }
        } else {
            return uij.jsec(uij.jtext("\u2716 " + $$.$$("check_completeness_not_available")));
        }
    }
}
