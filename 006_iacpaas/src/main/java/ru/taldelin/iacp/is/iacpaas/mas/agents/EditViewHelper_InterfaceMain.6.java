package ru.taldelin.iacp.is.iacpaas.mas.agents;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mjson.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceIncompletenessException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.CompletenessInfo;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;

abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {

    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    /**
     * The elapsed time is shown in seconds with fractions, so 1,530 ms becomes 1.53. A
     * StorageException from the check is rendered as a warning line instead of being thrown.
     */
    private Json getStateSubgraphFullCompletenessStatus(IConceptInt currentConcept, boolean isViewOnly) throws PlatformException {
        try {
            long start, ms;
            start = System.currentTimeMillis();
            L.trace("Completeness check SG ...");
            List<CompletenessInfo> completenessInfoList = new InforesourceCompleteness().getSubgraphFullCompletenessInfo(currentConcept);
            ms = System.currentTimeMillis();
            double checkCompletenessTime = (ms-start)/1000.0;
            L.trace("Completeness check completed in (s) " + checkCompletenessTime);
            // An empty list means no concept in the subgraph was reported incomplete, so the
            // subgraph counts as full.
            if(completenessInfoList.size()>0) {
                List<Json> listElems = new ArrayList<Json>();
                for(CompletenessInfo completenessInfo : completenessInfoList) {
                    // A make-current button is added only when the reported concept is not the
                    // current one and neither view-only nor read-only mode is set. Otherwise the
                    // slot is null.
                    listElems.add(
                        uij.jsec(
                            uij.jtext(completenessInfo.getDescription()),
                            !currentConcept.is(completenessInfo.getConcept().getId()) && !isViewOnly && !isReadOnlyMode ? uij.jiconButton(
                                "iwe-make-current",
                                "cur",
                                $$.$$("iwe_make_current_edit"),
                                false,
                                ui.params(
                                        "cId",
                                        completenessInfo.getConcept().getId(),
                                        "rId",
                                        completenessInfo.getInRelationId(),
                                        "mcId",
                                        ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId()
                                )
                            ) : null
                        )
                    );
                }
                return uij.jsec(
                        uij.jklass("iwe-bold", uij.jtext($$.$$("subgraph_is_not_full", currentConcept.getName())+" (понятия, для которых обнаружена неполнота - "+completenessInfoList.size()+", проверено за "+checkCompletenessTime+" с):")),
                        uij.jklass("iwe-specifier-info", uij.junfolder($$.$$("iwe_list_unfoldable"), uij.jlist(listElems.toArray(new Json[listElems.size()]))))
                );
            } else {
                return uij.jblocks(
                        uij.jklass("iwe-bold", uij.jtext("\u2714 " + $$.$$("subgraph_is_full", currentConcept.getName())+" (проверено за "+checkCompletenessTime+" с)"))
                );
            }
        } catch (StorageException e) {
            return uij.jsec(uij.jtext("\u26a0\ufe0f "+e.getMessage()));
        }
    }

    /**
     * Both dates are formatted without milliseconds.
     */
    private Json getStateInforesourceDates(IInforesourceInt processedInforesource) throws PlatformException {
        return uij.jsec(
                uij.jtext(
                        $$.$$("inforesource_creation_title")
                                + ": "
                                + DataConverter.date2strNoMillisec(processedInforesource.getCreationDate())
                                + "; "
                                + $$.$$("inforesource_modification_title")
                                + ": "
                                + DataConverter.date2strNoMillisec(processedInforesource.getModificationDate())
                )
        );
    }

    private Json getStateConceptDates(IConceptInt concept) throws PlatformException {
        return uij.jsec(
                uij.jtext(
                        "Дата создания вершины: "
                                + DataConverter.date2strNoMillisec(concept.getCreationDate())
                                + "; дата модификации вершины: "
                                + DataConverter.date2strNoMillisec(concept.getModificationDate())
                )
        );
    }

    private Json getProcessedInforesourceContextInforesources(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            // In read-only mode addIcon is null and is passed into the section as a null element.
            Json addIcon = isReadOnlyMode ? null : uij.jiconButton(
                    "iwe-add-context",
                    "opei",
                    $$.$$("добавить инфоресурс в качестве контекста"),
                    ui.params("mode",  "cntx")
            );
            // With an empty array, only the no-context message and the add button are shown.
            IInforesource[] contextIrs = processedInforesource.getInforesourceContextIrs();
            if(contextIrs.length==0) {
                return uij.jsec(uij.jtext($$.$$("ir_has_no_context")), uij.jspace(), addIcon);
            } else {
                List<Json> contextIrsNamesAndIcons = new ArrayList<Json>();
                for (IInforesource contextIr : contextIrs) {
                    contextIrsNamesAndIcons.add(uij.jsec(
                            uij.jtext(contextIr.getName(), getCachedInforesourceFullPath((IInforesourceInt) contextIr, true)),
                            uij.jspace(),
                            isReadOnlyMode ? null : uij.jiconButton(
                                "iwe-delete",
                                "reir",
                                $$.$$("удалить ИР из контекста"),
                                ui.params("mode", "cntx", "irid", ((IInforesourceInt) contextIr).getId())
                            )
                    ));
                }
                return uij.jsec(
                        uij.jsec(uij.jtext("Контекст инфоресурса:"), uij.jspace(), addIcon),
                        uij.jlist(contextIrsNamesAndIcons.toArray(new Json[0]))
                );
            }
        } catch(StorageException ex) {
            // On a storage error this returns null instead of a section, so callers must accept a
            // null element.
            L.error("Ошибка при получении контекста информационного ресурса: " + ex.getMessage());
            return null;
        }
    }

    private Json getProcessedInforesourceFormulasInforesource(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            Json addIcon = isReadOnlyMode ? null : uij.jiconButton(
                    "iwe-set-formulas",
                    "opei",
                    $$.$$("выбрать инфоресурс с формулами"),
                    ui.params("mode",  "frml")
            );
            IInforesource formulasIr = processedInforesource.getInforesourceFormulasIr();
            if(formulasIr==null) {
                // A null formulas resource means none has been assigned.
                return uij.jsec(uij.jtext($$.$$("ir_has_no_context_formulas")), uij.jspace(), addIcon);
            } else {
                List<Json> contextIrsNamesAndIcons = new ArrayList<Json>();
                contextIrsNamesAndIcons.add(uij.jtext("Инфоресурс с контекстными условиями:"));
                contextIrsNamesAndIcons.add(uij.jspace());
                contextIrsNamesAndIcons.add(uij.jtext(formulasIr.getName(), FundUtils.getInforesourceFullName(formulasIr)));
                contextIrsNamesAndIcons.add(uij.jspace());
                contextIrsNamesAndIcons.add(uij.jiconButton(
                        "iwe-delete",
                        "reir",
                        $$.$$("удалить ссылку на ИР с контекстными условиями"),
                        ui.params("mode",  "frml")
                ));
                // The label, name, spacers and delete button are flattened into a single section.
                return uij.jsec(contextIrsNamesAndIcons.toArray(new Json[0]));
            }
        } catch(StorageException ex) {
            // A storage error yields null here as well, after logging only the message.
            L.error("Ошибка при получении информационного ресурса с контекстными условиями: " + ex.getMessage());
            return null;
        }
    }

    private Json getStateInforesourceContextCheckStatus(IInforesourceInt processedInforesource) throws StorageException, UiException {
        // Formulas are looked up on the meta-inforesource of the processed resource, not on the
        // resource itself as in getProcessedInforesourceFormulasInforesource.
        IInforesource formulasIr = processedInforesource.getMetaInforesource().getInforesourceFormulasIr();
        if(formulasIr==null) {
            // The stored check status is cleared whenever no check can run. This also happens when
            // the formulas resource is incomplete.
            setCheckContextStatus(null);
            return uij.jsec(uij.jtext("✖ " + $$.$$("no_context_conditions_info")));
        } else {
            // Only an incompleteness exception is turned into a message here. Any other
            // StorageException propagates to the caller.
            try {
                ((IInforesourceInt)formulasIr).checkCompleteness(); //todo extra ... тут проверка полноты всего ИР с формулами, а не только конкретно текущего метада
            } catch (StorageInforesourceIncompletenessException e) {
                setCheckContextStatus(null);
                return uij.jsec(uij.jtext("✖ инфоресурс с контекстными условиями не полон"));
            }
            // The check status is read from the root of local, not from processedInforesource. Its
            // "context conditions check" successor holds the last run; if it is absent, no check
            // has ever been started.
            IConceptInt contextCheck = ((IInforesourceInt)local).getRoot().getDirectSuccessor("context conditions check");
            if(contextCheck!=null) {
                // An "in progress" successor marks a run that was started and has not yet stored a
                // result. Elapsed time is now minus the "timestamp" successor, in whole seconds
                // with grouping, so 3,725,400 ms shows as "3,725".
                if(contextCheck.hasDirectSuccessorWithNameOrValue("in progress")) {
                    return uij.jsec(
                        uij.jtext("Проверка контекстных условий начата " + String.format("%,d", (new Date().getTime() - ((Date)contextCheck.getDirectSuccessorByMeta("timestamp").getValue()).getTime())/1000) + " сек назад и, возможно, всё ещё выполняется..."),
                        uij.jspace(),
                        uij.jiconButton(
                            "iwe-cc-status",
                            "nav",
                            "проверить наличие результата"
                            , ui.params()
                        )
                    );
                } else {
                    // The result is a string. The three fixed outcomes are compared exactly first.
                    // CC_FAIL and CC_ERROR are then matched as prefixes, and the text after the
                    // prefix is shown as the detail. Any other string falls to the generic
                    // unknown-result message.
                    String ccCheckRes = (String)contextCheck.getDirectSuccessorByMeta("result").getValue();
                    if(ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.NO_CC_IR.toString())) {
                        ccCheckRes = "✖ " + $$.$$("no_context_conditions_info");
                    } else if(ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_IR_INCOMPLETE.toString())) {
                        ccCheckRes = "✖ инфоресурс с контекстными условиями не полон"; //todo translation
                    } else if(ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_OK.toString())) {
                        ccCheckRes = "✔ " + $$.$$("context_conditions_fulfilled_info");
                    } else {
                        String prefix;
                        // The prefix is assigned inside the condition so that substring strips
                        // exactly the marker that matched.
                        if(ccCheckRes.startsWith(prefix = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_FAIL.toString())) {
                            ccCheckRes = "\u26a0\ufe0f " + $$.$$("context_condition_violation_info") + ": " + ccCheckRes.substring(prefix.length());
                        } else if(ccCheckRes.startsWith(prefix = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_ERROR.toString())) {
                            ccCheckRes = "\u26a0\ufe0f " + $$.$$("context_conditions_error_info") + ": " + ccCheckRes.substring(prefix.length());
                        } else {
                            ccCheckRes = "\u26a0\ufe0f неизвестный тип результата проверки контекстных условий"; //todo translation
                        }
                    }
                    // The timestamp is read again here, so the elapsed time is measured at render
                    // time, just as for an unfinished run.
                    return uij.jsec(
                        uij.jtext("Проверка контекстных условий выполнена " + String.format("%,d", (new Date().getTime() - ((Date)contextCheck.getDirectSuccessorByMeta("timestamp").getValue()).getTime())/1000) + " сек назад со следующим результатом: " + ccCheckRes),
                        uij.jspace(),
                        uij.jiconButton(
                            "iwe-cc-check",
                            "long",
                            "перезапустить проверку",
                            ui.params("chck", "cc")
                        )
                    );
                }
            } else {
                return uij.jsec(
                    uij.jtext("Проверка контекстных условий не выполнялась"),
                    uij.jspace(),
                    uij.jiconButton(
                        "iwe-cc-check",
                        "long",
                        "запустить проверку",
                        ui.params("chck", "cc")
                    )
                );
            }
        }
    }

}
