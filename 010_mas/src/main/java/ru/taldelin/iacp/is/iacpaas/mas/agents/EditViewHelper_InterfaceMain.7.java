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
     * Сгенерировать и вернуть в формате htmljs секцию, в которой выводится информация
     * о размере текущего информационного ресурса
     *
     * @param s экземпляр системы текущего информационного ресурса
     * @return секция в формате htmljs
     * @throws StorageException
     * @throws UiException
     */
    Json getAmounts(IInforesourceInt s, boolean isFullRights) throws StorageException, UiException {
        Json concDec = null, concInc = null, concMax = null, concMin = null, relsDec = null, relsInc = null, relsMax = null, relsMin = null, sizeDec = null, sizeInc = null, sizeMax = null, sizeMin = null;

        // Without full rights all twelve buttons stay null, and the section shows only the counts
        // and quotas.
        if (isFullRights) {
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

        // Each quota value sits between its min/dec buttons and its inc/max buttons. "%,d" groups
        // digits by the default locale, so 1234567 is shown as 1,234,567 under an English locale.
        return uij.jsec(uij.jtext($$.$$("stat") + ": "),
                uij.jtext($$.$$("inforesource_concepts_count_title2") + " - " + String.format("%,d", s.getConceptsAmount()) + " (" + $$.$$("quota") + " - "),
                concMin,
                concDec,
                uij.jtext(String.format("%,d", s.getConceptsQuota())),
                concInc,
                concMax,
                uij.jtext("); " + $$.$$("inforesource_realtions_count_title") + " - " + String.format("%,d", s.getRelationsAmount()) + " (" + $$.$$("quota") + " - "),
                relsMin,
                relsDec,
                uij.jtext(String.format("%,d", s.getRelationsQuota())),
                relsInc,
                relsMax,
                uij.jtext("); " + $$.$$("inforesource_size_title") + " - " + String.format("%,d", s.getByteSize()) + " (" + $$.$$("quota") + " - "),
                sizeMin,
                sizeDec,
                uij.jtext(String.format("%,d", s.getSizeQuota())),
                sizeInc,
                sizeMax,
                uij.jtext(")"));
    }

    /**
     * Сгенерировать и вернуть в формате htmljs секцию, в которой выводится информация
     * об объеме поддерева текущего понятия
     *
     * @param c экземпляр концепта, корневого для дерева, информацию о котором надо получить
     * @return секция в формате htmljs
     * @throws StorageException
     * @throws UiException
     */
    Json getAmounts(IConceptInt c, boolean isFullRights) throws StorageException, UiException {
        IInforesourceInt currentIr = (IInforesourceInt) c.getInforesource();
        // For the root, the whole-resource totals are shown, with quotas and their buttons,
        // instead of walking the tree.
        if (c.getType() == ConceptType.ROOT) {
            return getAmounts(currentIr, isFullRights);
        }
        int rSize = 0;
        List<Long> passedConcepts = new ArrayList<Long>();
        Queue<IConceptInt> concsToPass = new ArrayDeque<IConceptInt>();
        concsToPass.add(c);
        passedConcepts.add(c.getId());
        // Breadth-first walk over outgoing relations. A concept is queued only once, so cycles and
        // shared children neither loop nor count twice. The start concept is counted, so a leaf
        // gives 1 concept and 0 relations.
        while (concsToPass.size() > 0) {
            c = concsToPass.poll();
            for (IRelationInt relTochild : c.getOutcomingRelations()) {
                // Every outgoing relation of a visited concept is counted, including ones that
                // lead to an already visited concept or into another inforesource. A concept with
                // two links to the same child adds 2 relations but 1 concept.
                rSize++;
                IConceptInt child = (IConceptInt) relTochild.getEnd();
                long childId;
                // childId is assigned before contains() reads it. Children stored in another
                // inforesource are not entered, so the walk stays inside the current resource.
                if (!passedConcepts.contains(childId = child.getId()) && child.getInforesource().is(currentIr)) {
                    passedConcepts.add(childId);
                    concsToPass.add(child);
                }
            }
        }
        return uij.jsec(uij.jtext($$.$$("stat") + ": "),
                uij.jtext($$.$$("inforesource_concepts_count_title2") + " - " + String.format("%,d", passedConcepts.size()) + "; " + $$.$$("inforesource_realtions_count_title") + " - " + String.format("%,d", rSize)));
    }

    /**
     * Сгенерировать и вернуть в формате htmljs секцию с информацией о кодах вычислительных
     * операций информационного ресурса и элементами управления ими
     *
     * @param ir редактируемый информационный ресурс
     * @return секция с панелью кодов операций
     */
    Json getProcessedInforesourceOperationsCodes(IInforesourceInt ir) throws PlatformException {
        try {
            boolean hasSource = ir.getInforesourceOperationsSource() != null,
                    hasBytecode = ir.getInforesourceOperationsBytecode() != null,
                    hasInfo = ir.getInforesourceOperationsInfo() != null;
            Json textInfo = uij.jtext("Вычислительные операции: исходный код - " +
                    (hasSource ? "загружен; " : "отсутствует; ") +
                    "байт-код - " +
                    (hasBytecode ? "загружен; " : "отсутствует; ") +
                    "описание - " +
                    (hasInfo ? "загружено." : "отсутствует.")),
                    messageText = null;
            // Read-only mode returns before the status message is read, so the message is not
            // consumed there and no controls are built.
            if (isReadOnlyMode) return textInfo;

            IConcept operationsMessage = local.getRoot(this).getDirectSuccessorByMeta("статус операций", this);
            if (operationsMessage != null) {
                messageText = uij.jtext(operationsMessage.getValue());
                // The status message is removed once it has been read, so it is shown on one
                // render only.
                operationsMessage.delete(this);
            }
            Json upElems = uij.jsec(
                    uij.jtext("Загрузить zip-архив с кодами вычислительных операций:"),
                    uij.jspace(),
                    uij.jupload("operations_code", "Загрузить", "application/zip", ui.params("action", "uopc"))
            );
            Json downAndClearElems = null;
            // Download and remove are offered only when at least one of source, bytecode or
            // description is stored.
            if (hasSource || hasBytecode || hasInfo) {
                downAndClearElems = uij.jsec(
                        uij.jbutton("Скачать архив с кодами операций", "dopc"),
                        uij.jspace(),
                        uij.jbutton("Удалить коды операций из инфоресурса", "ropc")
                );
            }
            Json guideLink = uij.jextlink("Руководство по разработке кодов операций над инфоресурсами", null, $$.$$("development_of_operation_codes_link"));
            // messageText and downAndClearElems may be null here when there is no status message
            // or no stored code.
            return uij.jsec(uij.jblocks(
                    messageText,
                    textInfo,
                    upElems,
                    downAndClearElems,
                    guideLink
                    )
            );
        } catch (StorageException ex) {
            L.error("Ошибка при обработке вычислительных операций инфоресурса: " + ex.getMessage());
            // A storage error is logged, and the caller gets null instead of a section.
            return null;
        }
    }

    Json getProcessedInforesourceExportPanel(IInforesourceInt ir) throws PlatformException {
        return uij.jsec(
                // заголовок секции экспорта
                uij.jtext($$.$$("Экспорт")),
                // экспорт текущего информационного ресурса
                uij.jblocks(
                        uij.jsec(
                                uij.jtext($$.$$("export_to_text") + ":"),
                                uij.jspace(),
                                uij.jiconButton("iwe-save-ir", "tpir", "Сохранить инфоресурс в файл ТПИР", ui.params()),
                                uij.jspace(),
                                uij.jextlink("(" + $$.$$("format_descr") + ")", null, "https://iacpaas.taldelin.ru/docs/TePIR/TePIR.html")
                        ),
                        uij.jsec(
                                uij.jtext($$.$$("export_to_json") + ":"),
                                uij.jspace(),
                                uij.jiconButton("iwe-save-json", "json", "Сохранить инфоресурс в файл JSON (универсальный)", ui.params("json_type", "universal")),
                                uij.jspace(),
                                uij.jiconButton("iwe-save-json", "json", "Сохранить инфоресурс в файл JSON (онтологоориентированный)", ui.params("json_type", "meta")),
                                uij.jspace(),
                                uij.jiconButton("iwe-save-json", "json", "Сохранить инфоресурс в файл JSON (простой)", ui.params("json_type", "simple"))
                        ))
        );
    }

    Json getProcessedInforesourceImportPanel(IInforesourceInt ir, boolean isReadOnlyMode) throws PlatformException {
        // This parameter, not the field of the same name, decides read-only here.
        if (isReadOnlyMode)
            return uij.jtext($$.$$("import_not_available_text"));

        // The import result is read but not deleted here, so it is shown on every render. When
        // there is none, an empty text is added.
        IConcept importResultInfo = ((IInforesourceInt) local).getRoot().getDirectSuccessorByMeta("результат импорта");
        Json importResultInfoText = uij.jtext(importResultInfo != null ? importResultInfo.getValue() : "");

        return uij.jsec(
                uij.jblocks(
                        uij.jtext($$.$$("Импорт")),
                        uij.jsec(
                                uij.jtext($$.$$("import_from_json_text")),
                                uij.jupload("import_json", $$.$$("Загрузить"), "application/json", ui.params("action", "imp"))
                        ),
                        importResultInfoText
                )
        );
    }

    /**
     * Сгенерировать и вернуть секцию в формате htmljs, в которой предоставляется возможность
     * связать информационный ресурс, указанный в качестве  его основного языка представления,
     * с языковыми ресурсами, обеспечивающими машинное или автоматизированное формирование представлений
     * на других языках с использованием языка основного представления
     *
     * @param currentIr информационный ресурс, для которого генерируется секция
     * @return секция в формате htmljs
     * @throws PlatformException
     */
    private Json getProcessedInforesourceLanguagesInforesource(IInforesourceInt currentIr) throws PlatformException {
        try {
            // In read-only mode both icons are null, so the section shows only the name or the "no
            // resource" text.
            Json addIcon = isReadOnlyMode ? null : uij.jiconButton("iwe-set-lang-res", "opei", $$.$$("translation_ir_select"), ui.params("mode", "trns")),
                    delIcon = isReadOnlyMode ? null : uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ссылку на ИР с переводами"), ui.params("mode", "trns")),
                    middleText;
            IInforesource langResIr = currentIr.getLanguageResourcesIr();
            Json icon;
            // Only one icon is shown: add when no language resource is linked, delete when one is.
            if (langResIr == null) {
                middleText = uij.jtext($$.$$("has_no_lang_res"));
                icon = addIcon;
            } else {
                // The short name is shown and the full name is passed as the second text argument.
                middleText = uij.jtext(langResIr.getName(), FundUtils.getInforesourceFullName(langResIr));
                icon = delIcon;
            }
            List<Json> langResIrNameAndDelIcon = new ArrayList<Json>();
            langResIrNameAndDelIcon.add(uij.jtext($$.$$("translation_ir_is") + ": "));
            langResIrNameAndDelIcon.add(middleText);
            langResIrNameAndDelIcon.add(uij.jspace());
            langResIrNameAndDelIcon.add(icon);
            // The list is turned into an array to fit the varargs jsec call.
            return uij.jsec(langResIrNameAndDelIcon.toArray(new Json[0]));
        } catch (StorageException ex) {
            // A storage error is logged, and the caller gets null.
            L.error("Ошибка при получении информационного ресурса с языковыми ресурсами: " + ex.getMessage());
            return null;
        }
    }

}
