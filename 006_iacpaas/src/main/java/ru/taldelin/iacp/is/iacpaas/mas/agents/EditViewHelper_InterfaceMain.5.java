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

// Helpers that build the write-access user list, the lists of linked information resources
// and the completeness status blocks shown in the edit view.
abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {

public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    /**
     * Builds the write-access block: a heading with add and revoke-all buttons, then a foldable
     * list of users, or "none" when there are no users.
     */
    private Json getInforesourceWriteUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
        // Information resource users with write access interface

        final Json writeAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение и запись"));

        // The entered e-mail is sent as other_user_email with the add_write operation.
        final Json writeAccessAdd = uij.jiconButton("iwe-show-gens", "user",
                $$.$$("добавить пользователя"),
                $$.$$("Введите почтовый адрес пользователя"), "other_user_email",
                uij.params("operation", "add_write"));

        final List<Json> writeAccessListElements = new ArrayList<>();

        IConceptInt[] writeAccessUsers =
                IacpaasToolboxImpl.get().fund().getInforesourceWriteUsers(processedInforesource);

        // The revoke-all button is offered only when at least one user has write access.
        if (writeAccessUsers.length > 0) {
            Json writeAccessClear = uij.jiconButton("iwe-delete", "user",
                    $$.$$("iwe_revoke_access_to_ir"),
                    $$.$$("iwe_revoke_access_to_ir") + "?",
                    uij.params("operation", "revoke_access", "access", "write"));

            for (IConceptInt irWriteAccessUser : writeAccessUsers) {

                String userNameAndEmail = UserUtils.getUserNameAndEmailAsString(irWriteAccessUser);
                String userEmail = UserUtils.getUserEmailAsString(irWriteAccessUser);

                // Each row identifies the user by email. switch_access moves the user to the other
                // access list, and no_access removes access entirely.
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

            Json writeAccessList =
                    uij.jklass("iwe-specifier-info", uij.junfolder($$.$$("iwe_list_unfoldable"), uij.jlist(writeAccessListElements.toArray(new Json[0]))));

            return uij.jblocks(
                    uij.jsec(writeAccessTop, writeAccessAdd, writeAccessClear),
                    writeAccessList);
        } else {
            // With no users, the "none" text sits between the heading and the add button on one
            // line.
            final Json writeAccessList = uij.jtext(" " + $$.$$("отсутствуют"));
            return uij.jsec(writeAccessTop, writeAccessList, writeAccessAdd);
        }
    }

    /**
     * Returns sorted "name (path)" labels for the other non-system resources that the concepts of
     * this resource link to or are linked from.
     */
    private List<String> getIrsNamesWithLinks(IInforesourceInt processedInforesource, IConcept user, boolean isOut)
            throws StorageException {

        List<String> irsNames = new ArrayList<>();

        Map<Long, IInforesourceInt> irs = new HashMap<>();

        IInforesourceInt processedIr = processedInforesource;
        IInforesource ir;
        IInforesourceInt cIr;
        for (IConceptInt c : processedIr.getAllConcepts()) {
            // isOut picks the direction: outgoing relations give the resource at their end,
            // incoming relations give the resource at their begin.
            IRelationInt[] iris = isOut ? c.getOutcomingRelations() : c.getIncomingRelations();
            for (IRelation r : iris) {
                try {
                    ir = isOut ? r.getEnd().getInforesource() : r.getBegin().getInforesource();
                    cIr = (IInforesourceInt) ir;
                    // Links back into the processed resource and links into system resources are
                    // skipped. Keying by id means a resource reached through many relations is
                    // listed once.
                    if (!cIr.is(processedIr) && !cIr.isSystem())
                        irs.put(cIr.getId(), cIr);
                } catch (StorageException ignored) {
                }
            }
        }

        FundFacet ff = IacpaasToolboxImpl.get().fund();
        String irPath;
        for (IInforesource inforesource : irs.values()) {
            try {
                // Label rule: a resource the user can read is named as that user sees it. A
                // resource outside any personal fund is named by its public name. Otherwise only
                // the owner is shown.
                if (ff.userHasReadAccessToIr(inforesource, user)) {
                    irPath = FundUtils.getInforesourceFullOrShortName(inforesource, user);
                } else if (!ff.isInforesourceInPersonalFund(inforesource)) {
                    irPath = FundUtils.getInforesourceFullOrShortName(inforesource);
                } else {
                    irPath = $$.$$("owner")+": "+UserUtils.getInforesourceOwnerAndEmailAsString(inforesource);
                }
                irsNames.add(inforesource.getName()+" ("+irPath+")");
            } catch (StorageException ignored) {}
        }

        // HashMap iteration order is arbitrary, so the sort gives the view a stable order.
        irsNames.sort(caseInsensitiveStringComparator);

        return irsNames;
    }

    /**
     * Returns sorted labels for the other resources holding originals, or dependent clones, of
     * this resource's concepts.
     */
    private List<String> getIrsNamesWithOriginalsOrDepClones(IInforesourceInt processedInforesource, IConcept user, boolean isDepClones)
            throws StorageException {

        List<String> irsNames = new ArrayList<>();

        Map<Long, IInforesourceInt> irs = new HashMap<>();

        IInforesourceInt processedIr = processedInforesource;
        IInforesourceInt concIr;
        for (IConceptInt c : processedIr.getAllConcepts()) {
            if (isDepClones) {
                // isDepClones lists resources holding clones of these concepts; otherwise it lists
                // resources holding their originals. Concepts with no original add nothing.
                for (IConcept depClone : c.getClonedConcepts()) {
                    try {
                        concIr = (IInforesourceInt) depClone.getInforesource();
                        if (!concIr.is(processedIr)) {
                            irs.put(concIr.getId(), concIr);
                        }
                    } catch (StorageException ignored) {
                    }
                }
            } else {
                IConcept original;
                if ((original = c.getOriginalConcept()) != null) {
                    try {
                        concIr = (IInforesourceInt) original.getInforesource();
                        if (!concIr.is(processedIr)) {
                            irs.put(concIr.getId(), concIr);
                        }
                    } catch (StorageException ignored) {
                    }
                }
            }
        }

        FundFacet ff = IacpaasToolboxImpl.get().fund();
        String irPath;
        for (IInforesourceInt inforesource : irs.values()) {
            try {
                if (ff.userHasReadAccessToIr(inforesource, user)) {
                    irPath = FundUtils.getInforesourceFullOrShortName(inforesource, user);
                } else if (!ff.isInforesourceInPersonalFund(inforesource)) {
                    // This uses the full name, whereas the linked-resources list uses the
                    // full-or-short name here.
                    irPath = FundUtils.getInforesourceFullName(inforesource);
                } else {
                    irPath = $$.$$("owner")+": "+UserUtils.getInforesourceOwnerAndEmailAsString(inforesource);
                }
                // Each entry ends with "; ", which the linked-resources list does not add.
                irsNames.add(inforesource.getName()+" ("+irPath+"); ");
            } catch (StorageException ignored) {}
        }

        irsNames.sort(caseInsensitiveStringComparator);

        return irsNames;
    }

    private Json getStateInforesourceCompletenessStatus(IInforesourceInt stateInforesource, boolean isViewOnly) throws PlatformException {
        try {
            long start = System.currentTimeMillis();
            CompletenessInfo completenessInfo =
                    new InforesourceCompleteness().getInforesourceCompletenessInfo(stateInforesource);
            // Elapsed milliseconds become seconds with a fraction, e.g. 1234 ms is shown as 1.234.
            double checkCompletenessTime = (System.currentTimeMillis() - start) / 1000.0;

            if (completenessInfo.isIncompleteness()) {
                IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(completenessInfo.getConcept(), isViewOnly || isReadOnlyMode, hasAccessTable, local, runningService, null);
                // A null access result counts as unrestricted. Only a known access level other
                // than FULL switches the button to its view label.
                boolean noModifyByReadCredentials = (access != null && access != IweCredentials.Access.FULL);

                return uij.jsec(
                        uij.jtext("\u26A0\uFE0F "+$$.$$("Инфоресурс не полон")+" (проверено за "+checkCompletenessTime+" с): " + completenessInfo.getDescription()),
                        (!currentConcept.is(completenessInfo.getConcept().getId())) ?
                                uij.jiconButton("iwe-make-current", "cur",
                                        (isViewOnly || isReadOnlyMode || noModifyByReadCredentials) ? $$.$$("iwe_make_current_view") : $$.$$("iwe_make_current_edit"), false,
                                        ui.params("cId", completenessInfo.getConcept().getId(), "rId", completenessInfo.getInRelationId(), "mcId",
                                                ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId()))
                                : null);
            }

            return uij.jsec(
                    uij.jtext("\u2714 "+$$.$$("Инфоресурс полон")+" (проверено за "+checkCompletenessTime+" с)"));
        } catch (StorageException ex) {
            return uij.jsec(uij.jtext("\u26A0\uFE0F " + ex.getMessage()));
        }
    }

    /**
     * Lists every concept found incomplete, each with an optional jump button, inside a foldable
     * block.
     */
    private Json getStateInforesourceFullCompletenessStatus(IInforesourceInt stateInforesource, boolean isViewOnly) throws PlatformException {
        try {
            long start = System.currentTimeMillis();
            L.trace("Completeness check IR ...");
            List<CompletenessInfo> completenessInfoList =
                    new InforesourceCompleteness().getInforesourceFullCompletenessInfo(stateInforesource);
            double checkCompletenessTime = (System.currentTimeMillis()-start)/1000.0;
            L.trace("Completeness check completed in (s) " + checkCompletenessTime);

            // An empty list means no incompleteness was found.
            if (completenessInfoList.size() > 0) {
                List<Json> listElems = new ArrayList<>();
                for (CompletenessInfo completenessInfo : completenessInfoList) {
                    listElems.add(uij.jsec(uij.jtext(completenessInfo.getDescription()),
                            !currentConcept.is(completenessInfo.getConcept().getId()) && !isViewOnly && !isReadOnlyMode ?
                                    uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"), false,
                                            ui.params("cId", completenessInfo.getConcept().getId(), "rId", completenessInfo.getInRelationId(),"mcId",
                                                    ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId())) : null
                            ));
                }
                return uij.jsec(
                        uij.jklass("iwe-bold", uij.jtext($$.$$("Инфоресурс не полон")+" (понятия, для которых обнаружена неполнота - "
                                +completenessInfoList.size()+", проверено за "+checkCompletenessTime+" с):")),
                        uij.jklass("iwe-specifier-info", uij.junfolder($$.$$("iwe_list_unfoldable"), uij.jlist(listElems.toArray(new Json[listElems.size()]))))
                );
            }

            // The complete case returns jblocks with a bold line, not the jsec used by the other
            // status blocks.
            return uij.jblocks(
                    uij.jklass("iwe-bold", uij.jtext("\u2714 "+$$.$$("Инфоресурс полон")+" (проверено за "+checkCompletenessTime+" с)")));
        } catch (StorageException ex) {
            return uij.jsec(uij.jtext("\u26A0\uFE0F " + ex.getMessage()));
        }
    }

    /**
     * The parameter currentConcept hides the field of the same name, so the checks below compare
     * against the concept passed in, not the editor's current concept. Terminal concepts have no
     * subgraph to check, so they get the "not available" message instead.
     */
    private Json getStateSubgraphCompletenessStatus(IConceptInt currentConcept, boolean isViewOnly) throws PlatformException {
        if (currentConcept.isNonterminal()) {
            try {
                long start = System.currentTimeMillis();
                CompletenessInfo completenessInfo =
                        new InforesourceCompleteness().getSubgraphCompletenessInfo(currentConcept);
                double checkCompletenessTime = (System.currentTimeMillis()-start)/1000.0;

                if (completenessInfo.isIncompleteness()) {
                    IweCredentials.Access access =
                            IweCredentials.getUserCredentialsForConcept(completenessInfo.getConcept(), (isViewOnly || isReadOnlyMode), hasAccessTable,  local, runningService,null);
                    boolean noModifyByReadCredentials = (access != null && access != IweCredentials.Access.FULL);
                    return uij.jsec(
                            uij.jtext("\u26A0\uFE0F "+$$.$$("subgraph_is_not_full", currentConcept.getName())+" (проверено за "+checkCompletenessTime+" с): "+completenessInfo.getDescription()),
                            (!currentConcept.is(completenessInfo.getConcept().getId())) ?
                                    uij.jiconButton("iwe-make-current", "cur",
                                            (isViewOnly || isReadOnlyMode || noModifyByReadCredentials) ? $$.$$("iwe_make_current_view") : $$.$$("iwe_make_current_edit"), false,
                                            ui.params("cId", completenessInfo.getConcept().getId(), "rId", completenessInfo.getInRelationId(),"mcId",
                                                    ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId()))
                                    : null);
                }

                return uij.jsec(
                        uij.jtext("\u2714 "+$$.$$("subgraph_is_full", currentConcept.getName())+" (проверено за "+checkCompletenessTime+" с)"));
            } catch (StorageException ex) {
                return uij.jsec(uij.jtext("\u26A0\uFE0F " + ex.getMessage()));
            }
        } else
            return uij.jsec(
                    uij.jtext("\u2716 " + $$.$$("check_completeness_not_available")));
    }


}
