package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;

/**
 * Builds the top panel of the inforesource editor: a row of eight menu items and the content block
 * for whichever item is selected.
 */
abstract class MedHelper_InterfaceMainStable extends MedHelper_InterfaceSubStable {

    /**
     * Every case puts the same row of items, separated by " | ", above its content. The selected
     * item is shown as bold plain text instead of a link. showAccess affects only the "доступ"
     * case: when false, the user lists, error line and buttons are replaced or left out.
     */
    Json getMenu(boolean showAccess) throws PlatformException {
        // All eight items are built up front, and each case then swaps its own item for a bold
        // label. "операции" is a link only when the meta-inforesource root is iruoRootId. "файлы"
        // is a link only for non-software inforesources. Otherwise each is plain text with an
        // explanatory hint.
        Json
                infoMenuItem = uij.jlink($$.$$("инфо"),
                ui.params("act", "menu", "menu", "инфо")),
                relsMenuItem = uij.jlink($$.$$("связи"),
                        ui.params("act", "menu", "menu", "связи")),
                accessMenuItem = uij.jlink($$.$$("доступ"),
                        ui.params("act", "menu", "menu", "доступ")),
                contextMenuItem = uij.jlink($$.$$("контекст"),
                        ui.params("act", "menu", "menu", "контекст")),
                operationsMenuItem = ((IInforesourceInt) processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId) ?
                        uij.jlink($$.$$("операции"),
                                ui.params("act", "menu", "menu", "операции")) :
                        uij.jtext($$.$$("операции"),
                                "Доступно только для инфоресурсов, представляющих метаинформацию"),
                filesMenuItem = !isSoftwareIr(processedInforesource) ? uij.jlink($$.$$("файлы"),
                        ui.params("act", "menu", "menu", "файлы")) :
                        uij.jtext($$.$$("файлы"),
                                "Доступно только для инфоресурсов, не являющихся программными"),
                langsMenuItem = uij.jlink($$.$$("языки"),
                        ui.params("act", "menu", "menu", "языки")),
                helpMenuItem = uij.jlink($$.$$("помощь"),
                        ui.params("act", "menu", "menu", "помощь"));

        // the selected menu item is kept as the first successor of the "меню" concept
        switch ((String) ((IInforesourceInt) local).getRoot().getDirectSuccessor("меню").getDirectSuccessors()[0].getValue()) {
            // The case labels must match the "menu" parameter values sent by the links above. A
            // stored value that matches none of them falls through to default.
            case "инфо":
                Json[] infoMenuItemPassive = new Json[]{uij.jklass("iwe-bold", uij.jtext($$.$$("инфо"))),
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        accessMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        contextMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        operationsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem};
                // The context check line is replaced by null when the meta-inforesource root is
                // iruoRootId. Counts use grouped formatting in the default locale, e.g. 1234567
                // becomes "1,234,567" in an English locale.
                return uij.jblocks(
                        uij.jsec(infoMenuItemPassive),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceCompletenessStatus(processedInforesource)),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceDates(processedInforesource)),
                        ((IInforesourceInt) processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId) ?
                                null :
                                uij.jklass("iwe-top-message-border",
                                        uij.jsec(uij.jtext(getProcessedInforesourceContextCheckStatus(processedInforesource)))),
                        uij.jklass("iwe-top-message-border",
                                uij.jsec(uij.jtext($$.$$("inforesource_concepts_count_title") + ": " +
                                                String.format("%,d", processedInforesource.getConceptsAmount()) +
                                                "; " + $$.$$("inforesource_realtions_count_title") + ": " +
                                                String.format("%,d", processedInforesource.getRelationsAmount()),
                                        "статистика"))),
                        uij.jklass("iwe-top-message-border",
                                uij.jsec(uij.jtext($$.$$("inforesource_code_title") + ": " +
                                        processedInforesource.getCode())))
                );
            case "связи":
                Json[] relsMenuItemPassive = new Json[]{infoMenuItem,
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", uij.jtext($$.$$("связи"))),
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        accessMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        contextMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        operationsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem};
                // Both name lists below are requested for the user of the running service.
                IConceptInt userLocal = ((IRunningServiceInt) runningService).getUser();
                List<Json> irsWithLinksList = new ArrayList<>();
                for (String irWithLinks : getIrsNamesWithLinks(processedInforesource, userLocal)) {
                    irsWithLinksList.add(uij.jtext(irWithLinks));
                }
                Json irsWithLinks;
                // An empty list is shown inline as "title: отсутствуют" rather than as a header
                // over an empty list.
                if (irsWithLinksList.size() == 0) {
                    irsWithLinks = uij.jsec(new Json[]{uij.jtext($$.$$("iwe_top_message_border_irs_link_msg") + ": "),
                            uij.jtext($$.$$("отсутствуют"))});
                } else {
                    irsWithLinks = uij.jblocks(uij.jtext($$.$$("iwe_top_message_border_irs_link_msg")),
                            uij.jlist(irsWithLinksList.toArray(new Json[irsWithLinksList.size()])));
                }
                List<Json> irsWithOriginalsList = new ArrayList<>();
                for (String irWithOriginals : getIrsNamesWithOriginals(processedInforesource, userLocal)) {
                    irsWithOriginalsList.add(uij.jtext(irWithOriginals));
                }
                Json irsWithOriginals;
                if (irsWithOriginalsList.size() == 0) {
                    irsWithOriginals = uij.jsec(new Json[]{uij.jtext($$.$$("iwe_top_message_border_irs_orig_msg") + ": "),
                            uij.jtext($$.$$("отсутствуют"))});
                } else {
                    irsWithOriginals = uij.jblocks(uij.jtext($$.$$("iwe_top_message_border_irs_orig_msg") + ": "),
                            uij.jlist(irsWithOriginalsList.toArray(new Json[irsWithOriginalsList.size()])));
                }
                // The two clone-detaching forms appear only in edit mode. Both post mode "ccln"
                // and differ only in "where": "foreign" or "local".
                return uij.jblocks(
                        uij.jsec(relsMenuItemPassive),
                        uij.jsec("iwe-top-message-border", null, irsWithLinks),
                        uij.jsec("iwe-top-message-border", null, irsWithOriginals),
                        isEditMode ? uij.jform("f_ccln_f",
                                uij.jbutton($$.$$("detach_clones_from_outer"),
                                        "ccln",
                                        "f_ccln_f", false, true),
                                uij.jadditionalParams(ui.params("mode", "ccln",
                                        "where", "foreign"))) : null,
                        isEditMode ? uij.jform("f_ccln_l",
                                uij.jbutton($$.$$("detach_clones_from_inner"),
                                        "ccln",
                                        "f_ccln_l", false, true),
                                uij.jadditionalParams(ui.params("mode", "ccln",
                                        "where", "local"))) : null);
            case "доступ":
                Json[] accessMenuItemPassive = new Json[]{infoMenuItem,
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", uij.jtext($$.$$("доступ"))),
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        contextMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        operationsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem};

                // An empty string means no pending error. Any other value is shown in the error
                // line below.
                String userOperationError = "";
                IConceptInt userOperationWithErr;
                // An error from an earlier access operation is left under "пользователи" in the
                // generated local tree. It is read once and then deleted, so it is displayed at
                // most once. It is consumed here even when showAccess is false and the error line
                // is not rendered. setDoNotScroll keeps the page from scrolling when the message
                // appears.
                if ((userOperationWithErr = ((IConceptInt) local.generateFromRoot()).getDirectSuccessor("пользователи")) != null) {
                    userOperationError = (String) userOperationWithErr
                            .getDirectSuccessorByMeta("сообщение об ошибке").getValue();
                    userOperationWithErr.delete();
                    setDoNotScroll();
                }

                // Without showAccess, the read and write lists are replaced by owner-only notices,
                // and the error line and the mode buttons are dropped. The "Изъять из Фонда"
                // button is left out for inforesources in the personal fund.
                return uij.jblocks(
                        uij.jsec(accessMenuItemPassive),
                        uij.jsec("iwe-top-message-border", null,
                                uij.jtext(getInforesourceDetails(processedInforesource))),
                        showAccess
                                ? uij.jsec("iwe-top-message-border", null, getInforesourceReadUsersUi(processedInforesource))
                                : uij.jsec("iwe-top-message-border", null, uij.jtext("Доступ на чтение: данная информация доступна только владельцу")),
                        showAccess
                                ? uij.jsec("iwe-top-message-border", null, getInforesourceWriteUsersUi(processedInforesource))
                                : uij.jsec("iwe-top-message-border", null, uij.jtext("Доступ на чтение и запись: данная информация доступна только владельцу")),
                        showAccess && "".equals(userOperationError) == false
                                ? uij.janchor(uij.jsec("iwe-error", null,
                                uij.jtext("Ошибка: " + userOperationError)))
                                : null,
                        showAccess
                                ? uij.jsec(new Json[]{
                                uij.jbutton("Изменить режим приватности", "priv"),
                                uij.jspace(),
                                uij.jbutton("Изменить режим блокировки", "lock"),
                                uij.jspace(),
                                IacpaasToolboxImpl.get().fund().isInforesourceInPersonalFund(processedInforesource) ? null :
                                        uij.jbutton("Изъять из Фонда", "excf")
                        })
                                : null);
            case "контекст":
                Json[] contextMenuItemPassive = new Json[]{infoMenuItem,
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        accessMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", uij.jtext($$.$$("контекст"))),
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        operationsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem};
                // The formulas inforesource block is shown only when the meta-inforesource root is
                // iruoRootId; otherwise null takes its place.
                return uij.jblocks(
                        uij.jsec(contextMenuItemPassive),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceContextInforesources(processedInforesource)),
                        ((IInforesourceInt) processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId) ?
                                uij.jklass("iwe-top-message-border",
                                        getProcessedInforesourceFormulasInforesource(processedInforesource)) :
                                null);
            case "операции":
                Json[] operationsMenuItemPassive = new Json[]{infoMenuItem,
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        accessMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        contextMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", uij.jtext($$.$$("операции"))),
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem};
                return uij.jblocks(
                        uij.jsec(operationsMenuItemPassive),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceOperationsCodes(processedInforesource))
                );
            case "файлы":
                Json[] filesMenuItemPassive = new Json[]{infoMenuItem,
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        accessMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        contextMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        operationsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", uij.jtext($$.$$("файлы"))),
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem};
                // The import panel receives isReadOnlyMode, while the export panel does not depend
                // on it.
                return uij.jblocks(
                        uij.jsec(filesMenuItemPassive),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceExportPanel(processedInforesource)),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceImportPanel(processedInforesource, isReadOnlyMode))
                );
            case "языки":
                Json[] langsMenuItemPassive = new Json[]{infoMenuItem,
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        accessMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        contextMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        operationsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", uij.jtext($$.$$("языки"))),
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem};
                // Language codes are shown as ISO 639-2 three-letter codes, e.g. a Russian locale
                // gives "rus".
                Locale irLang = processedInforesource.getInforesourceLanguage();
                // An inforesource whose meta-inforesource is langResStructureIr is itself a
                // language resource. For it, both translation controls are replaced by the
                // "unavailable_for_lang_res" text.
                boolean isTranslationsIs = processedInforesource.getMetaInforesource()
                        .is(langResStructureIr);
                // The translation toggle is offered only when the inforesource language differs
                // from the current interface language and the inforesource is not a language
                // resource. Its label reads "turn_off" while the local root has a "translate"
                // successor, and "turn_on" otherwise. Either way the link sends act=swmd with
                // tsm=translate.
                return uij.jblocks(uij.jsec(langsMenuItemPassive),
                        uij.jklass("iwe-top-message-border",
                                uij.jsec(uij.jtext($$.$$("inforesource_language_title") +
                                        ": " + irLang.getISO3Language()))),
                        uij.jklass("iwe-top-message-border",
                                uij.jsec(new Json[]{uij.jtext($$.$$("translation_to") + " (" +
                                                getCurrentLanguage().getISO3Language() + "): "),
                                        !irLang.equals(getCurrentLanguage()) && !isTranslationsIs ?
                                                uij.jlink(((IInforesourceInt) local).getRoot().hasDirectSuccessorWithNameOrValue("translate") ?
                                                                $$.$$("turn_off") :
                                                                $$.$$("turn_on"),
                                                        uij.params("act", "swmd",
                                                                "tsm", "translate")) :
                                                uij.jtext($$.$$(isTranslationsIs ?
                                                        "unavailable_for_lang_res" : "cannot_translate"))
                                })),
                        uij.jklass("iwe-top-message-border",
                                isTranslationsIs ?
                                        uij.jtext($$.$$("unavailable_for_lang_res")) :
                                        getProcessedInforesourceLanguagesInforesource(processedInforesource)));
            case "помощь":
                Json[] helpMenuItemPassive = new Json[]{infoMenuItem,
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        accessMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        contextMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        operationsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", uij.jtext($$.$$("помощь")))};
                // The first two guide links take their addresses from localized strings. The other
                // three use fixed addresses.
                return uij.jblocks(uij.jsec(helpMenuItemPassive),
                        uij.jklass("iwe-top-message-border",
                                uij.jsec(uij.jlist(
                                        uij.jextlink("Руководство по разработке онтологий и баз знаний",
                                                null,
                                                $$.$$("development_of_ontologies_and_knowledge_bases_link")),
                                        uij.jextlink("Руководство по разработке кодов операций над инфоресурсами",
                                                null,
                                                $$.$$("development_of_operation_codes_link")),
                                        uij.jextlink("Двухуровневая модель формирования информации",
                                                null,
                                                "https://platform.example/docs/Dvuh/Dvuh.html"),
                                        uij.jextlink("Порождение информации по метаинформации",
                                                null,
                                                "https://platform.example/docs/MoPor/MoPor.html"),
                                        uij.jextlink("Редактор информации и метаинформации",
                                                null,
                                                "https://platform.example/docs/RInf/RInf.html")
                                )))
                );
            // Reached when the stored selection matches no known item. A null stored value does
            // not get here: switching on a null String throws NullPointerException.
            default:
                return uij.jtext("Выбран неизвестный пункт меню");
        }
    }

}
