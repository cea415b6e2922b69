package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.List;

import mjson.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;

abstract class MedHelper_InterfaceMainStable extends MedHelper_InterfaceSubStable {

    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    private Json getProcessedInforesourceFormulasInforesource(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            // In read-only mode the select button is null and the section holds only the text.
            Json addIcon = isReadOnlyMode ? null :
                    uij.jiconButton( "iwe-set-formulas", "opei", $$.$$("выбрать инфоресурс с формулами"), ui.params("mode", "frml") );
            IInforesource formulasIr = processedInforesource.getInforesourceFormulasIr();
            if (formulasIr == null) {
                return uij.jsec( uij.jtext($$.$$("ir_has_no_context_formulas")), uij.jspace(), addIcon );
            } else {
                List<Json> contextIrsNamesAndIcons = new ArrayList<>();
                contextIrsNamesAndIcons.add( uij.jtext("Инфоресурс с контекстными условиями:") );
                contextIrsNamesAndIcons.add( uij.jspace() );
                contextIrsNamesAndIcons.add( uij.jtext(formulasIr.getName(), FundUtils.getInforesourceFullName(formulasIr)) );
                contextIrsNamesAndIcons.add( uij.jspace() );
                // Both delete buttons send the same "reir" action. The "mode" parameter ("frml"
                // here, "trns" for translations) tells which link to remove, and the same holds
                // for "opei".
                contextIrsNamesAndIcons.add( uij.jiconButton( "iwe-delete", "reir", $$.$$("удалить ссылку на ИР с контекстными условиями"), ui.params("mode", "frml") ) );
                return uij.jsec(contextIrsNamesAndIcons.toArray(new Json[0]));
            }
        } catch (StorageException ex) {
            L.error( "Ошибка при получении информационного ресурса с контекстными условиями: " + ex.getMessage() );
            return null;
        }
    }

    private String getProcessedInforesourceContextCheckStatus(IInforesourceInt processedInforesource) throws StorageException {
        // Whether context conditions apply is decided by the meta inforesource's formulas link.
        // The panel built in getProcessedInforesourceFormulasInforesource shows the processed
        // inforesource's own link instead.
        if (processedInforesource.getMetaInforesource().getInforesourceFormulasIr() == null) {
            return "✖ " + $$.$$("no_context_conditions_info");
        }
        try {
            String res = processedInforesource.checkContextFormulas();
            // An empty result from checkContextFormulas means every condition holds. Any other
            // text is the violation report and is appended after the colon.
            if ("".equals(res)) {
                return "✔ " + $$.$$("context_conditions_fulfilled_info");
            } else {
                return "\u26a0\ufe0f " + $$.$$("context_condition_violation_info") + ": " + res;
            }
        } catch (StorageException ex) {
            return "\u26a0\ufe0f " + $$.$$("context_conditions_error_info") + ": " + ex.getMessage();
        }
    }

    Json getProcessedInforesourceOperationsCodes(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            // получаем условия доступности:
            boolean hasSource = processedInforesource.getInforesourceOperationsSource() != null;
            boolean hasBytecode = processedInforesource.getInforesourceOperationsBytecode() != null;
            boolean hasInfo = processedInforesource.getInforesourceOperationsInfo() != null;

            Json textInfo = uij.jtext("Вычислительные операции: исходный код - " +
                    (hasSource ? "загружен; " : "отсутствует; ") +
                    "байт-код - " + (hasBytecode ? "загружен; " : "отсутствует; ") +
                    "описание - " + (hasInfo ? "загружено." : "отсутствует."));
            // In read-only mode only the status line is returned. Upload, download, delete and the
            // pending message are left out, and the message is not consumed.
            if (isReadOnlyMode) {
                return textInfo;
            } else {
                // если есть сообщение - выведем его
                Json messageText = null;
                // The status message is read and then deleted, so it is shown on one render only.
                // Its value must be taken before delete is called.
                IConcept operationsMessage = local.getRoot(this)
                        .getDirectSuccessorByMeta("статус операций", this);
                if (operationsMessage != null) {
                    messageText = uij.jtext(operationsMessage.getValue());
                    operationsMessage.delete(this);
                }

                // возможность загрузки архива с кодами операций
                Json upElems = uij.jsec(
                        uij.jtext("Загрузить архив кодами вычислительных операций:"), uij.jspace(),
                        uij.jupload( "operations_code", "Загрузить", "application/zip", ui.params("action", "uopc" ) )
                );

                // скачивание и удаление кодов доступны, если загружено хоть что-то
                Json downElems = null;
                Json clearElems = null;

                // Download and delete are offered only if at least one of source, bytecode or
                // description is present. Otherwise both stay null in the block list.
                if (hasSource || hasBytecode || hasInfo) {
                    downElems = uij.jsec(
                            uij.jtext("Скачать архив с кодами операций:"), uij.jspace(),
                            uij.jbutton( "Скачать", "dopc" )
                    );
                    // удаление кодов операций
                    clearElems = uij.jsec(
                            uij.jtext("Удалить коды операций из инфоресурса:"), uij.jspace(),
                            uij.jbutton( "Удалить", "ropc" )
                    );
                }

                // ссылка на инструкцию
                Json guideLink = uij.jextlink("Руководство по разработке кодов операций над инфоресурсами",
                        null, $$.$$("development_of_operation_codes_link"));

                return uij.jsec(uij.jblocks(messageText, textInfo, upElems, downElems, clearElems, guideLink));
            }
        } catch (StorageException ex) {
            L.error("Ошибка при обработке вычислительных операций инфоресурса: " + ex.getMessage());
            return null;
        }
    }

    /**
     * The panel does not depend on processedInforesource. The two JSON buttons share the "json"
     * action and differ only by json_type.
     */
    Json getProcessedInforesourceExportPanel(IInforesourceInt processedInforesource) throws PlatformException {
        return uij.jsec(
                uij.jtext($$.$$("Экспорт")),
                uij.jblocks(
                        uij.jsec(
                                uij.jtext($$.$$("export_to_text") + ":"), uij.jspace(),
                                uij.jiconButton( "iwe-save-ir", "tpir", "Сохранить инфоресурс в файл ТПИР", ui.params() ), uij.jspace(),
                                uij.jextlink("(" + $$.$$("format_descr") + ")", null, "https://platform.example/docs/TePIR/TePIR.html")
                        ),
                        uij.jsec(
                                uij.jtext($$.$$("export_to_json") + ":"), uij.jspace(),
                                uij.jiconButton( "iwe-save-json", "json", "Сохранить инфоресурс в файл JSON (универсальный)", ui.params( "json_type", "universal" ) ), uij.jspace(),
                                uij.jiconButton( "iwe-save-json", "json", "Сохранить инфоресурс в файл JSON (онтологоориентированный)", ui.params( "json_type", "meta" ) )
                        )
                )
        );
    }

    /**
     * The parameter isReadOnlyMode hides the field of the same name, so this panel follows the
     * caller's flag and not the field used by the other panels.
     */
    Json getProcessedInforesourceImportPanel(IInforesourceInt processedInforesource, boolean isReadOnlyMode) throws PlatformException {
        if (isReadOnlyMode) {
            return uij.jtext($$.$$("import_not_available_text"));
        } else {
            // получаем результат импорта
            IConcept importResultInfo = ((IInforesourceInt) local).getRoot()
                    .getDirectSuccessorByMeta("результат импорта");
            return uij.jsec(
                    uij.jblocks(
                            uij.jtext($$.$$("Импорт")),
                            uij.jsec(
                                    uij.jtext($$.$$("import_from_json_text")),
                                    uij.jupload("import_json", $$.$$("Загрузить"), "application/json", ui.params("action", "imp"))
                            ),
                            uij.jtext(importResultInfo != null ? importResultInfo.getValue() : "")
                    )
            );
        }
    }

    private Json getProcessedInforesourceLanguagesInforesource(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            Json addIcon = isReadOnlyMode ? null :
                    uij.jiconButton( "iwe-set-lang-res", "opei", $$.$$("translation_ir_select"), ui.params("mode", "trns") );
            IInforesource langResIr = processedInforesource.getLanguageResourcesIr();
            if (langResIr == null) {
                return uij.jsec( uij.jtext($$.$$("ir_has_no_lang_res")), uij.jspace(), addIcon );
            } else {
                List<Json> langResIrNameAndDelIcon = new ArrayList<>();
                langResIrNameAndDelIcon.add( uij.jtext($$.$$("translation_ir_is") + ": ") );
                langResIrNameAndDelIcon.add( uij.jtext(langResIr.getName(), FundUtils.getInforesourceFullName(langResIr)) );
                langResIrNameAndDelIcon.add( uij.jspace() );
                langResIrNameAndDelIcon.add( uij.jiconButton( "iwe-delete", "reir", $$.$$("удалить ссылку на ИР с переводами"), ui.params("mode", "trns") ) );
                return uij.jsec(langResIrNameAndDelIcon.toArray(new Json[0]));
            }
        } catch (StorageException ex) {
            L.error( "Ошибка при получении информационного ресурса с языковыми ресурсами: " + ex.getMessage() );
            return null;
        }
    }

}
