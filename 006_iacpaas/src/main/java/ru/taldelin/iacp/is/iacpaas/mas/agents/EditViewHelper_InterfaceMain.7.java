package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import mjson.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;

abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    /**
     * Builds the statistics line for a whole inforesource: the amount and quota of concepts,
     * relations and byte size. Quota buttons are created only for admins and stay null otherwise.
     * Their params ("quot", kind, "chng", direction) tell the handler which quota to change and
     * how.
     */
    Json getAmounts(final IInforesourceInt stateIr, final boolean isAdmin) throws StorageException, UiException {
        Json concDec = null;
        Json concInc = null;
        Json concMax = null;
        Json concMin = null;
        Json relsDec = null;
        Json relsInc = null;
        Json relsMax = null;
        Json relsMin = null;
        Json sizeDec = null;
        Json sizeInc = null;
        Json sizeMax = null;
        Json sizeMin = null;

        if (isAdmin) {
            concDec = uij.jiconButton("iwe-move-down", "quot", "уменьшить квоту", ui.params("quot", "conc", "chng", "dec"));
            concInc = uij.jiconButton("iwe-move-up", "quot", "увеличить квоту", ui.params("quot", "conc", "chng", "inc"));
            concMax = uij.jiconButton("iwe-move-up-full", "quot", "снять квоту", ui.params("quot", "conc", "chng", "max"));
            concMin = uij.jiconButton("iwe-move-down-full", "quot", "запретить создание", ui.params("quot", "conc", "chng", "min"));

            relsDec = uij.jiconButton("iwe-move-down", "quot", "уменьшить квоту", ui.params("quot", "rels", "chng", "dec"));
            relsInc = uij.jiconButton("iwe-move-up", "quot", "увеличить квоту", ui.params("quot", "rels", "chng", "inc"));
            relsMax = uij.jiconButton("iwe-move-up-full", "quot", "снять квоту", ui.params("quot", "rels", "chng", "max"));
            relsMin = uij.jiconButton("iwe-move-down-full", "quot", "запретить создание", ui.params("quot", "rels", "chng", "min"));

            sizeDec = uij.jiconButton("iwe-move-down", "quot", "уменьшить квоту", ui.params("quot", "size", "chng", "dec"));
            sizeInc = uij.jiconButton("iwe-move-up", "quot", "увеличить квоту", ui.params("quot", "size", "chng", "inc"));
            sizeMax = uij.jiconButton("iwe-move-up-full", "quot", "снять квоту", ui.params("quot", "size", "chng", "max"));
            sizeMin = uij.jiconButton("iwe-move-down-full", "quot", "запретить модификацию", ui.params("quot", "size", "chng", "min"));
        }
        // Each quota value is framed as min, dec, value, inc, max, so moving a button moves it on
        // screen. "%,d" groups digits by the default locale; 1234567 becomes "1,234,567" in an
        // English locale.
        return uij.jsec(
                uij.jtext($$.$$("stat") + ": "),
                uij.jtext(
                        $$.$$("inforesource_concepts_count_title2") + " - " +
                                String.format("%,d", stateIr.getConceptsAmount()) +
                                " (" + $$.$$("quota") + " - "),
                        concMin, concDec,
                        uij.jtext(String.format("%,d", stateIr.getConceptsQuota())),
                        concInc, concMax,
                        uij.jtext("); " +
                                $$.$$("inforesource_realtions_count_title") + " - " + String.format("%,d", stateIr.getRelationsAmount()) +
                                " (" + $$.$$("quota") + " - "),
                        relsMin, relsDec,
                        uij.jtext(String.format("%,d", stateIr.getRelationsQuota())),
                        relsInc, relsMax,
                        uij.jtext("); " +
                                $$.$$("inforesource_size_title") + " - " + String.format("%,d", stateIr.getByteSize()) +
                                " (" + $$.$$("quota") + " - "),
                        sizeMin, sizeDec,
                        uij.jtext(String.format("%,d", stateIr.getSizeQuota())),
                        sizeInc, sizeMax,
                        uij.jtext(")"));
    }

    /**
     * Statistics for a single concept. Only a root concept gets the quota view; any other concept
     * gets plain counts without quota buttons.
     */
    Json getAmounts(IConceptInt concept, final boolean isAdmin) throws StorageException, UiException {
        // Kept so the traversal below can stop at concepts that belong to other inforesources.
        IInforesourceInt ir = (IInforesourceInt) concept.getInforesource();
        // if concept is root, show the amounts of the whole inforesource
        if (concept.getType() == ConceptType.ROOT) {
            return getAmounts(ir, isAdmin);
        }
        // otherwise count the concepts and relations reachable within the same inforesource
        int rSize = 0;
        // Breadth-first walk over outgoing relations. Every visited concept is recorded here
        // before it is queued, so a concept reached by several relations or through a cycle is
        // processed once and the loop ends.
        List<Long> passedConcepts = new ArrayList<>();
        Queue<IConceptInt> concsToPass = new ArrayDeque<>();

        concsToPass.add(concept);
        passedConcepts.add(concept.getId());

        // The concept count includes the starting concept. The relation count includes every
        // outgoing relation of a visited concept, even one leading to an already visited concept
        // or to another inforesource. For example, A->B, B->A and A->X with X outside gives 2
        // concepts and 3 relations.
        while (concsToPass.size() > 0) {
            concept = concsToPass.poll();
            for (IRelationInt relTochild : concept.getOutcomingRelations()) {
                rSize++;
                final IConceptInt child;
                final long childId;
                if (!passedConcepts.contains(childId = (child = (IConceptInt) relTochild.getEnd()).getId())) {
                    // Concepts of other inforesources are never entered, but the relation to them
                    // has already been counted.
                    if (child.getInforesource().is(ir)) {
                        passedConcepts.add(childId);
                        concsToPass.add(child);
                    }
                }
            }
        }
        return uij.jsec(
                uij.jtext($$.$$("stat") + ": "),
                uij.jtext(
                        $$.$$("inforesource_concepts_count_title2") + " - " +
                                String.format("%,d",
                                        passedConcepts.size()) +
                                "; " +
                                $$.$$("inforesource_realtions_count_title") + " - " +
                                String.format("%,d", rSize)));
    }

    /**
     * Describes the uploaded operation codes and, unless read-only, offers upload, download and
     * removal.
     */
    Json getProcessedInforesourceOperationsCodes(final IInforesourceInt processedInforesource) throws PlatformException {
        try {
            final boolean hasSource = processedInforesource.getInforesourceOperationsSource() != null;
            final boolean hasBytecode = processedInforesource.getInforesourceOperationsBytecode() != null;
            final boolean hasInfo = processedInforesource.getInforesourceOperationsInfo() != null;
            final Json textInfo = uij.jtext(
                    "Вычислительные операции: исходный код - " + (hasSource ? "загружен; " : "отсутствует; ") +
                            "байт-код - " + (hasBytecode ? "загружен; " : "отсутствует; ") +
                            "описание - " + (hasInfo ? "загружено." : "отсутствует."));
            // Read-only mode returns before the status message is read, so that message is neither
            // shown nor consumed.
            if (isReadOnlyMode) {
                return textInfo;
            }
            // если был изменен статус обработки операций исходного кода
            final Json messageText;
            // The status message is shown once. It is deleted as soon as it is read, so a later
            // render no longer has it.
            final IConcept operationsMessage = local.getRoot(this).getDirectSuccessorByMeta("статус операций", this);
            if (operationsMessage != null) {
                messageText = uij.jtext(operationsMessage.getValue());
                operationsMessage.delete(this);
            } else {
                messageText = null;
            }
            final Json upElems = uij.jsec(
                    uij.jtext("Загрузить zip-архив с кодами вычислительных операций:"),
                    uij.jspace(),
                    uij.jupload("operations_code", "Загрузить", "application/zip", ui.params("action", "uopc")));
            // Download and removal are offered only when at least one of source, bytecode or
            // description is present.
            final Json downAndClearElems = hasSource || hasBytecode || hasInfo ?
                    uij.jsec(
                            uij.jbutton("Скачать архив с кодами операций", "dopc"),
                            uij.jspace(),
                            uij.jbutton("Удалить коды операций из информесурса", "ropc")) : null;
            // guide editing operations
            final Json guideLink =
                    uij.jextlink("Руководство по разработке кодов операций над информесурсами", null,
                            $$.$$("development_of_operation_codes_link"));

            return uij.jsec(uij.jblocks(messageText, textInfo, upElems, downAndClearElems, guideLink));
        } catch (final StorageException ex) {
            L.error("Ошибка при обработке вычислительных операций информесурса: " + ex.getMessage());
            return null;
        }
    }

    Json getProcessedInforesourceExportPanel(final IInforesourceInt processedInforesource) throws PlatformException {
        return uij.jsec(
                uij.jtext($$.$$("Экспорт")),
                uij.jblocks(
                        uij.jsec(
                                uij.jtext($$.$$("export_to_text") + ":"),
                                uij.jspace(),
                                uij.jiconButton("iwe-save-ir", "tpir", "Сохранить информесурс в файл ТПИР", ui.params()),
                                uij.jspace(),
                                uij.jextlink("(" + $$.$$("format_descr") + ")", null,
                                        "https://platform.example/docs/TePIR/TePIR.html")),
                        uij.jsec(
                                uij.jtext($$.$$("export_to_json") + ":"),
                                uij.jspace(),
                                uij.jiconButton("iwe-save-json", "json", "Сохранить информесурс в файл JSON (универсальный)", ui.params("json_type", "universal")),
                                uij.jspace(),
                                uij.jiconButton("iwe-save-json", "json", "Сохранить информесурс в файл JSON (онтологоориентированный)", ui.params("json_type", "meta")),
                                uij.jspace(),
                                uij.jiconButton("iwe-save-json", "json", "Сохранить информесурс в файл JSON (простой)", ui.params("json_type", "simple")))));
    }

    /**
     * Read-only is decided by this parameter here, not by the field used elsewhere in the class.
     */
    Json getProcessedInforesourceImportPanel(final IInforesourceInt processedInforesource, final boolean isReadOnlyMode) throws PlatformException {
        if (isReadOnlyMode) {
            return uij.jtext($$.$$("import_not_available_text"));
        } else {
            // The import result is shown on every render while it exists, because it is not
            // deleted here. Without it, an empty text is shown.
            final IConcept importResultInfo = ((IInforesourceInt) (local))
                    .getRoot()
                    .getDirectSuccessorByMeta("результат импорта");
            return uij.jsec(
                    uij.jblocks(
                            uij.jtext($$.$$("Импорт")),
                            uij.jsec(
                                    uij.jtext($$.$$("import_from_json_text")),
                                    uij.jupload("import_json", $$.$$("Загрузить"), "application/json", ui.params("action", "imp"))),
                            uij.jtext(importResultInfo != null ? importResultInfo.getValue() : "")));
        }
    }

    /**
     * Shows the inforesource that holds translations. The add icon appears when none is set and
     * the delete icon when one is set. In read-only mode both icons are null.
     */
    private Json getProcessedInforesourceLanguagesInforesource(final IInforesourceInt processedInforesource) throws PlatformException {
        try {
            final Json addIcon = isReadOnlyMode ? null : uij.jiconButton("iwe-set-lang-res", "opei", $$.$$("translation_ir_select"), ui.params("mode", "trns"));
            final Json delIcon = isReadOnlyMode ? null : uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ссылку на ИР с переводами"), ui.params("mode", "trns"));
            // translation inforesource
            final IInforesource langResIr = processedInforesource.getLanguageResourcesIr();
            final Json middleText;
            final Json icon;
            if (langResIr == null) {
                middleText = uij.jtext($$.$$("has_no_lang_res"));
                icon = addIcon;
            } else {
                middleText = uij.jtext(langResIr.getName(), FundUtils.getInforesourceFullName(langResIr));
                icon = delIcon;
            }
            // make items
            List<Json> langResIrNameAndDelIcon = new ArrayList<>();
            langResIrNameAndDelIcon.add(uij.jtext($$.$$("translation_ir_is") + ": "));
            langResIrNameAndDelIcon.add(middleText);
            langResIrNameAndDelIcon.add(uij.jspace());
            langResIrNameAndDelIcon.add(icon);
            return uij.jsec(langResIrNameAndDelIcon.toArray(new Json[0]));
        } catch (StorageException ex) {
            L.error("Ошибка при получении информационного ресурса с языковыми ресурсами: " + ex.getMessage());
            return null;
        }
    }
}
