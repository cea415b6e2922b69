/*
 * Builds the Json view model for an inforesource editor and viewer. getMenu draws the top menu row
 * and one panel chosen by the value stored under the 'меню' concept of the local state
 * inforesource: info, search, links, access, context, operations, files, languages or help.
 * generateFormForConcept is the entry to the concept tree. It calls generateConceptHeader for the
 * concept line, generateChildren for its outgoing relations (which calls generateFormForConcept
 * again for every child recorded in hashedUnfolds), and generateGenerations for the buttons that
 * create new successors. The remaining private helpers fill the panels from fund, completeness and
 * local-state data. All of them read editor state inherited from the superclass chain, such as the
 * current concept, the processed inforesource and the link, read-only, edit and view mode flags,
 * and some consume one-shot message concepts from the local state by deleting them after display.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import mjson.Json;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.IweCredentials;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceIncompletenessException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.CompletenessInfo;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Declares no editor state of its own. The processed inforesource, current concept, local state
 * inforesource, hashedUnfolds, the mode flags and the ids of well-known meta concepts are all used
 * here without being declared, so they come from the superclass chain and must be set up for the
 * current request before any method here is called.
 */
abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {

    /**
     * Shared logger. Most rendering methods below log a StorageException here and then return an
     * error block or null instead of rethrowing, so a single unreadable concept or resource does
     * not abort the whole page.
     */
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    /**
     * Only forwards both arguments to the superclass; no state of this layer is initialised here.
     */
    EditViewHelper_InterfaceMain(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }



    /**
     * Builds the menu row and the panel under it. showAccess decides whether the access panel
     * lists users and offers the privacy, lock and withdraw buttons. isViewOnly turns most menu
     * items into inactive text. The nine menu items are built once. Each panel case then rebuilds
     * the row with its own item wrapped in 'iwe-bold', and an unrecognised menu value returns the
     * plain row with no panel.
     */
    Json getMenu(boolean showAccess, boolean isViewOnly) throws PlatformException {
        IConceptInt user = ((IRunningServiceInt)runningService).getUser();
        // The administrator test is a user name equal to the string "1"; the same test appears
        // again below for access to meta inforesources and to linked resources. In this method it
        // only decides whether getAmounts adds the quota-changing buttons to the info panel.
        boolean isAdmin = "1".equals(user.getName());
        // Info, search and help stay active links even in view-only mode. Every menu link carries
        // act=menu with the Russian item name as the menu parameter, and that string is exactly
        // what the switch below compares against, so renaming an item means changing both places.
        Json infoLink = uij.jlink(
                $$.$$("инфо"), ui.params("act", "menu", "menu", "инфо")
        );
        Json searchLink = uij.jlink(
                $$.$$("поиск"), ui.params("act", "menu", "menu", "поиск")
        );
        // In view-only mode this item and the following ones become plain text with the
        // 'menu_item_unav' hint, so the user cannot choose them. The switch can still select their
        // panel if the stored menu value already names one.
        Json relsLink = isViewOnly?
                uij.jtext($$.$$("связи"), $$.$$("menu_item_unav")) :
                uij.jlink(
                        $$.$$("связи"), ui.params("act", "menu", "menu", "связи")
                );
        Json accessLink = isViewOnly?
                uij.jtext($$.$$("доступ"), $$.$$("menu_item_unav")) :
                uij.jlink(
                        $$.$$("доступ"), ui.params("act", "menu", "menu", "доступ")
                );
        Json contextLink = isViewOnly?
                uij.jtext($$.$$("контекст"), $$.$$("menu_item_unav")) :
                uij.jlink(
                        $$.$$("контекст"), ui.params("act", "menu", "menu", "контекст")
                );
        // Three outcomes. View-only gives inactive text. An inforesource whose meta-inforesource
        // root is iruoRootId, that is one holding metainformation, gets the link. Any other
        // resource gets text saying operations apply only to metainformation.
        Json opsLink = isViewOnly?
                uij.jtext($$.$$("операции"), $$.$$("menu_item_unav")) :
                ((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId)?
                        uij.jlink($$.$$("операции"), ui.params("act", "menu", "menu", "операции")) :
                        uij.jtext(
                                $$.$$("операции"), "Доступно только для инфоресурсов, представляющих метаинформацию"
                        );
        // Files are unavailable for resources that isSoftwareIr reports as software. Because of
        // the nested ternary, isSoftwareIr is only called outside view-only mode.
        Json filesLink = isViewOnly?
                uij.jtext($$.$$("файлы"), $$.$$("menu_item_unav")) :
                isSoftwareIr(processedInforesource)?
                        uij.jtext($$.$$("файлы"), "Доступно только для инфоресурсов, не являющихся программными") :
                        uij.jlink(
                                $$.$$("файлы"), ui.params("act", "menu", "menu", "файлы")
                        );
        Json langsLink = isViewOnly?
                uij.jtext($$.$$("языки"), $$.$$("menu_item_unav")) :
                uij.jlink(
                        $$.$$("языки"), ui.params("act", "menu", "menu", "языки")
                );
        // Help is a link in every mode, like info and search.
        Json helpLink = uij.jlink(
                $$.$$("помощь"), ui.params("act", "menu", "menu", "помощь")
        );
        // Default row with no highlighted item, with items separated by spaced '|' texts. Each
        // case below rebuilds the same sequence with its own item wrapped in 'iwe-bold', and the
        // default branch returns this row unchanged. Adding or reordering an item means changing
        // all ten copies of the sequence the same way.
        Json menuItems = uij.jsec(
                "iwe-menu",
                null,
                infoLink,
                uij.jspace(),
                uij.jtext("|"),
                uij.jspace(),
                searchLink,
                uij.jspace(),
                uij.jtext("|"),
                uij.jspace(),
                relsLink,
                uij.jspace(),
                uij.jtext("|"),
                uij.jspace(),
                accessLink,
                uij.jspace(),
                uij.jtext("|"),
                uij.jspace(),
                contextLink,
                uij.jspace(),
                uij.jtext("|"),
                uij.jspace(),
                opsLink,
                uij.jspace(),
                uij.jtext("|"),
                uij.jspace(),
                filesLink,
                uij.jspace(),
                uij.jtext("|"),
                uij.jspace(),
                langsLink,
                uij.jspace(),
                uij.jtext("|"),
                uij.jspace(),
                helpLink
        );
        // The panel is picked by the String value of the first direct successor of the 'меню'
        // concept under the local state root. That concept must exist and have at least one
        // successor with a String value. A value that matches no case falls to the default branch.
        switch ((String) ((IInforesourceInt) local).getRoot().getDirectSuccessor("меню").getDirectSuccessors()[0].getValue()) {
            case "инфо":
                // Info panel: completeness, dates, an optional context-condition check, counts and
                // quotas, the inforesource code and the auto-generation state, computed either for
                // the whole resource or for the subgraph below the current concept.
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        uij.jklass(
                                "iwe-bold",
                                infoLink
                        ),
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        searchLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        relsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        accessLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        contextLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        opsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        filesLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        langsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        helpLink
                );
                // The statistics are taken for the inforesource that holds currentConcept, not
                // from processedInforesource. isMetaIr then tells whether that resource is
                // metainformation, which disables the context check and the auto-generation line.
                IInforesourceInt stateIr = (IInforesourceInt) currentConcept.getInforesource();
                boolean isMetaIr = ((IInforesourceInt)stateIr.getMetaInforesource()).getRoot().is(iruoRootId);
                // A history of exactly one state means the user is at the starting point, so
                // whole-resource checks are used. With two or more states, for example after
                // making a deeper concept current, the same blocks are computed for the subgraph
                // rooted at currentConcept.
                boolean isFirstState = getHistory().length == 1;
                // Block order is completeness, dates, context-condition check (only for
                // non-metainformation at the first state), counts and quotas, the inforesource
                // code (first state only) and the auto-generation line. null is passed where a
                // block does not apply. The auto-generation line tests metainformation first, then
                // read-only mode, and only then shows enabled or disabled.
                return uij.jblocks(
                        menuItems,
                        uij.jklass(
                                "iwe-top-message-border",
                                isFirstState ?
                                        getStateInforesourceCompletenessStatus(stateIr, isViewOnly) :
                                        getStateSubgraphCompletenessStatus(currentConcept, isViewOnly)
                        ),
                        uij.jklass(
                                "iwe-top-message-border",
                                isFirstState ?
                                        getStateInforesourceDates(stateIr) :
                                        getStateConceptDates(currentConcept)
                        ),
                        !isMetaIr && isFirstState? uij.jklass(
                                "iwe-top-message-border",
                                getStateInforesourceContextCheckStatus(stateIr)
                        ) : null,
                        uij.jklass(
                                "iwe-top-message-border",
                                isFirstState ?
                                        getAmounts(stateIr, isAdmin) :
                                        getAmounts(currentConcept, isAdmin)
                        ),
                        isFirstState ?
                                uij.jklass(
                                        "iwe-top-message-border",
                                        uij.jsec(
                                                uij.jtext($$.$$("inforesource_code_title") + ": " + stateIr.getCode())
                                        )
                                ) :
                                null,
                        uij.jklass(
                                "iwe-top-message-border",
                                uij.jsec(
                                        uij.jtext($$.$$("autogeneration_state") + ": " + (
                                                isMetaIr ?
                                                        "✖ " + $$.$$("not_available_for_metainformation") :
                                                        isReadOnlyMode ?
                                                                "✖ " + $$.$$("not_available_for_view_mode") :
                                                                isAutoGenerationEnabled ?
                                                                        $$.$$("включено") :
                                                                        $$.$$("отключено")
                                        ))
                                )
                        )
                );
            // Search panel: a form with a required label field, three option checkboxes, an
            // optional meta-label row and a search button whose result text comes from the last
            // search stored in the local state.
            case "поиск":
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        infoLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        uij.jklass(
                                "iwe-bold",
                                searchLink
                        ),
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        relsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        accessLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        contextLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        opsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        filesLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        langsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        helpLink
                );
                // Assigned again because the variable was declared inside the info case. All
                // switch cases share one scope in Java, so the name is visible here, but its
                // assignment in the info case never ran on this path.
                isFirstState = getHistory().length == 1;
                // The meta row and the button start as null because one outcome below offers
                // neither. searchResultsConc is assigned on every path before use.
                Json searchResultsMeta = null, searchResultsButton = null, searchResultsConc;
                // The form is offered only when no link target is being chosen and the state is
                // not showing concept information. Otherwise a single explanatory text replaces
                // the form, and the meta row and button stay null.
                if (!isLinkMode && currentState.getDirectSuccessor("показать информацию о понятии") == null) {
                    // A metainformation resource gets no meta-label row, so this flag decides
                    // whether searchResultsMeta is built in both branches below.
                    boolean isMetaInformation = ((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId);
                    // getSuccessor, not getDirectSuccessor, finds the stored 'search' concept
                    // under the local root. When it exists, the last query and option values
                    // prefill the form. Otherwise the branch with empty defaults builds the same
                    // layout.
                    IConceptInt searchC = ((IConceptInt)local.getRoot(this)).getSuccessor("search");
                    if (searchC != null) {
                        // 'data' holds the label query and 'datm' the meta-label query. Both are
                        // read as Strings and used to prefill the fields and for the whitespace
                        // warning below.
                        String
                                searchStr       = (String)  searchC.getDirectSuccessorByMeta("data").getValue(),
                                searchStrMeta   = (String)  searchC.getDirectSuccessorByMeta("datm").getValue();
                            // A present 'erro' successor means the last search ended with a
                            // message, which is shown in place of a hit count.
                            IConceptInt errorC = searchC   .getDirectSuccessorByMeta("erro");
                        // Field 'srch' is marked required. The checkboxes 'xact' (whole-phrase
                        // match), 'uniq' (stop at first occurrence) and 'comm' (also search
                        // comments) take their checked state from Boolean values under the search
                        // concept, so each of those successors must exist whenever the search
                        // concept does.
                        searchResultsConc = uij.jsec(
                                uij.jtext("Метка"),
                                uij.jklass("iwe-error", uij.jtext("*", $$.$$("обязательно для заполнения"))),
                                uij.jspace(),
                                uij.jtextfield("srch", searchStr, true),
                                uij.jspace(),
                                uij.jcheckbox(
                                        "",
                                        "xact",
                                        "on",
                                        (Boolean) searchC.getDirectSuccessorByMeta("xact").getValue(),
                                        false,
                                        "только полное совпадение фразы для поиска с меткой понятия"
                                ),
                                uij.jtext(
                                        "полностью",
                                        "только полное совпадение фразы для поиска с меткой понятия"
                                ),
                                uij.jspace(),
                                uij.jcheckbox(
                                        "",
                                        "uniq",
                                        "on",
                                        (Boolean) searchC.getDirectSuccessorByMeta("uniq").getValue(),
                                        false,
                                        "поиск до первого вхождения понятия"
                                ),
                                uij.jtext(
                                        "одно вхождение",
                                        "поиск до первого вхождения понятия"
                                ),
                                uij.jspace(),
                                uij.jcheckbox(
                                        "",
                                        "comm",
                                        "on",
                                        (Boolean) searchC.getDirectSuccessorByMeta("comm").getValue(),
                                        false,
                                        "искать также в комментариях к понятиям и отношениям"
                                ),
                                uij.jtext(
                                        "в комментариях",
                                        "искать также в комментариях к понятиям и отношениям"
                                )
                        );
                        // The meta row pairs field 'srcm' with checkbox 'xctm' for whole-phrase
                        // matching against meta-concept labels. It is left out for metainformation
                        // resources.
                        if (!isMetaInformation) {
                            searchResultsMeta = uij.jsec(
                                    uij.jtext("Мета"),
                                    uij.jspace(),
                                    uij.jspace(),
                                    uij.jspace(),
                                    uij.jspace(),
                                    uij.jspace(),
                                    uij.jtextfield("srcm", searchStrMeta, false),
                                    uij.jspace(),
                                    uij.jcheckbox(
                                            "",
                                            "xctm",
                                            "on",
                                            (Boolean) searchC.getDirectSuccessorByMeta("xctm").getValue(),
                                            false,
                                            "только полное совпадение фразы с меткой метапонятия"
                                    ),
                                    uij.jtext(
                                            "полностью",
                                            "только полное совпадение фразы с меткой метапонятия"
                                    )
                            );
                        }
                        // Error case: the stored message is shown after the button, followed by an
                        // optional whitespace warning for the two query fields.
                        if (errorC != null) {
                            boolean showWarning = false;
                            boolean showWarningMeta = false;
                            // A warning is raised for a non-empty query that DataConverter.trim
                            // would change, for example one typed with a trailing space. The empty
                            // string is excluded, so an empty meta field never raises it.
                            if (!"".equals(searchStr) && !searchStr.equals(DataConverter.trim(searchStr))) {
                                showWarning = true;
                            }
                            if (!"".equals(searchStrMeta) && !searchStrMeta.equals(DataConverter.trim(searchStrMeta))) {
                                showWarningMeta = true;
                            }
                            // Picks one of three warning texts: both fields, only the label field,
                            // or only the meta field. With neither flag set the suffix stays empty
                            // and only the stored message is shown.
                            String warning = "";
                            if (showWarning && showWarningMeta) {
                                warning = " (\u26a0\ufe0fубедитесь, что строки в полях ввода 'Метка' и 'Мета' не содержат лишних пробельных разделителей)";
                            } else if (showWarning) {
                                warning = " (\u26a0\ufe0fубедитесь, что строка в поле ввода 'Метка' не содержит лишних пробельных разделителей)";
                            } else if (showWarningMeta) {
                                warning = " (\u26a0\ufe0fубедитесь, что строка в поле ввода 'Мета' не содержит лишних пробельных разделителей)";
                            }
                            searchResultsButton = uij.jsec(
                                    uij.jbutton("Найти", "srch"),
                                    uij.jspace(),
                                    uij.jtext("Результат: " + ((String) errorC.getValue()) + warning)
                            );
                        } else {
                            // Without an error, a present 'curr' successor marks a finished
                            // search, and the hit count is read from 'amnt', which must then hold
                            // a Long. If 'curr' is absent, no search has run yet and only the
                            // button is shown.
                            IConceptInt currC = searchC.getDirectSuccessorByMeta("curr");
                            if (currC != null) {
                                long currValNum = (Long)currC.getValue();
                                long amountValNum = (Long)searchC.getDirectSuccessorByMeta("amnt").getValue();
                                searchResultsButton = uij.jsec(
                                        uij.jbutton("Найти", "srch"),
                                        uij.jspace(),
                                        uij.jtext("Найдено: " + amountValNum)
                                );
                            } else {
                                searchResultsButton = uij.jbutton("Найти", "srch");
                            }
                        }
                    } else {
                        // No stored search concept: the same layout with empty fields and every
                        // checkbox unchecked, so the first render of the panel looks like a reset
                        // form.
                        searchResultsConc = uij.jsec(
                                uij.jtext("Метка"),
                                uij.jklass("iwe-error", uij.jtext("*", $$.$$("обязательно для заполнения"))),
                                uij.jspace(),
                                uij.jtextfield("srch", "", true),
                                uij.jspace(),
                                uij.jcheckbox(
                                        "",
                                        "xact",
                                        "on",
                                        false,
                                        false,
                                        "только полное совпадение фразы для поиска с меткой понятия"
                                ),
                                uij.jtext(
                                        "полностью",
                                        "только полное совпадение фразы для поиска с меткой понятия"
                                ),
                                uij.jspace(),
                                uij.jcheckbox(
                                        "",
                                        "uniq",
                                        "on",
                                        false,
                                        false,
                                        "поиск до первого вхождения понятия"
                                ),
                                uij.jtext(
                                        "одно вхождение",
                                        "поиск до первого вхождения понятия"
                                ),
                                uij.jspace(),
                                uij.jcheckbox(
                                        "",
                                        "comm",
                                        "on",
                                        false,
                                        false,
                                        "искать также в комментариях к понятиям и отношениям"
                                ),
                                uij.jtext(
                                        "в комментариях",
                                        "искать также в комментариях к понятиям и отношениям"
                                )
                        );
                        if (!isMetaInformation) {
                            searchResultsMeta = uij.jsec(
                                    uij.jtext("Мета"),
                                    uij.jspace(),
                                    uij.jspace(),
                                    uij.jspace(),
                                    uij.jspace(),
                                    uij.jspace(),
                                    uij.jtextfield("srcm", "", false),
                                    uij.jspace(),
                                    uij.jcheckbox(
                                            "",
                                            "xctm",
                                            "on",
                                            false,
                                            false,
                                            "только полное совпадение фразы с меткой метапонятия"
                                    ),
                                    uij.jtext(
                                            "полностью",
                                            "только полное совпадение фразы с меткой метапонятия"
                                    )
                            );
                        }
                        searchResultsButton = uij.jbutton("Найти", "srch");
                    }
                } else {
                    // Used while a link target is being chosen or concept info is shown. The meta
                    // row and the button stay null, so only this text appears inside the form.
                    searchResultsConc = uij.jtext("Доступно только для состояния редактирования/просмотра инфоресурса или его фрагмента");
                }
                // The heading names the whole inforesource at the first state. Otherwise it names
                // the fragment starting at currentConcept, using its name or stringified value.
                return uij.jblocks(
                        menuItems,
                        uij.jklass(
                                "iwe-top-message-border",
                                uij.jform(
                                        "seach_form",
                                        uij.jblocks(
                                                uij.jtext("Поиск понятий " +
                                                        (isFirstState ?
                                                                "в информационном ресурсе:" :
                                                                "во фрагменте информационного ресурса, начиная с понятия '" +
                                                                DataConverter.getConceptNameOrStringedValue(currentConcept) +
                                                                "':")
                                                ),
                                                searchResultsConc,
                                                searchResultsMeta,
                                                searchResultsButton
                                        )
                                )
                        )
                );
            // Links panel: four lists of other inforesources tied to the processed one, each
            // computed by scanning all its concepts, and, in edit mode, buttons that detach
            // clones.
            case "связи":
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        infoLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        searchLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        uij.jklass(
                                "iwe-bold",
                                relsLink
                        ),
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        accessLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        contextLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        opsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        filesLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        langsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        helpLink
                );
                // Incoming links: resources whose relations end in concepts of the processed
                // resource (isOut=false). The helper already sorts and labels them.
                List<Json> irsWithLinksInList = new ArrayList<>();
                for (String irWithLinksIn : getIrsNamesWithLinks(processedInforesource, user, false)) {
                    irsWithLinksInList.add(uij.jtext(irWithLinksIn));
                }
                Json irsWithLinksIn;
                    // An empty list gives a one-line 'отсутствуют' text. A non-empty list goes
                    // into a foldable list under the caption. The three lists below follow the
                    // same rule.
                    if (irsWithLinksInList.size() == 0) {
                        irsWithLinksIn = uij.jsec(
                                uij.jtext($$.$$("iwe_top_message_border_irs_link_msg") + ": "),
                                uij.jtext($$.$$("отсутствуют"))
                        );
                    } else {
                        irsWithLinksIn = uij.jblocks(
                                uij.jtext($$.$$("iwe_top_message_border_irs_link_msg")),
                                uij.jklass(
                                        "iwe-specifier-info",
                                        uij.junfolder(
                                                $$.$$("iwe_list_unfoldable"),
                                                uij.jlist(irsWithLinksInList.toArray(new Json[irsWithLinksInList.size()]))
                                        )
                                )
                        );
                    }
                // Outgoing links: resources that contain the ends of relations leaving the
                // processed resource (isOut=true).
                List<Json> irsWithLinksOutList = new ArrayList<>();
                for (String irWithLinksOut : getIrsNamesWithLinks(processedInforesource, user, true)) {
                    irsWithLinksOutList.add(uij.jtext(irWithLinksOut));
                }
                Json irsWithLinksOut;
                if (irsWithLinksOutList.size() == 0) {
                    irsWithLinksOut = uij.jsec(
                            uij.jtext($$.$$("iwe_top_message_border_irs_link_out_msg") + ": "),
                            uij.jtext($$.$$("отсутствуют"))
                    );
                } else {
                    irsWithLinksOut = uij.jblocks(
                            uij.jtext($$.$$("iwe_top_message_border_irs_link_out_msg")),
                            uij.jklass(
                                    "iwe-specifier-info",
                                    uij.junfolder(
                                            $$.$$("iwe_list_unfoldable"),
                                            uij.jlist(irsWithLinksOutList.toArray(new Json[irsWithLinksOutList.size()]))
                                    )
                            )
                    );
                }
                // Resources holding the originals of concepts that exist as dependent clones
                // inside the processed resource.
                List<Json> irsWithOriginalsList = new ArrayList<>();
                for (String irWithOriginals : getIrsNamesWithOriginalsOrDepClones(processedInforesource, user, false)) {
                    irsWithOriginalsList.add(uij.jtext(irWithOriginals));
                }
                Json irsWithOriginals;
                if (irsWithOriginalsList.size() == 0) {
                    irsWithOriginals = uij.jsec(
                            uij.jtext($$.$$("iwe_top_message_border_irs_orig_msg") + ": "),
                            uij.jtext($$.$$("отсутствуют"))
                    );
                } else {
                    irsWithOriginals = uij.jblocks(
                            uij.jtext($$.$$("iwe_top_message_border_irs_orig_msg") + ": "),
                            uij.jklass(
                                    "iwe-specifier-info",
                                    uij.junfolder(
                                            $$.$$("iwe_list_unfoldable"),
                                            uij.jlist(irsWithOriginalsList.toArray(new Json[irsWithOriginalsList.size()]))
                                    )
                            )
                    );
                }
                // Resources holding dependent clones of concepts from the processed resource.
                List<Json> irsWithDepClonesList = new ArrayList<>();
                for (String irWithDepClones : getIrsNamesWithOriginalsOrDepClones(processedInforesource, user, true)) {
                    irsWithDepClonesList.add(uij.jtext(irWithDepClones));
                }
                Json irsWithDepClones;
                if (irsWithDepClonesList.size() == 0) {
                    irsWithDepClones = uij.jsec(
                            uij.jtext($$.$$("iwe_top_message_border_irs_dep_clones_msg") + ": "),
                            uij.jtext($$.$$("отсутствуют"))
                    );
                } else {
                    irsWithDepClones = uij.jblocks(
                            uij.jtext($$.$$("iwe_top_message_border_irs_dep_clones_msg") + ": "),
                            uij.jklass(
                                    "iwe-specifier-info",
                                    uij.junfolder(
                                            $$.$$("iwe_list_unfoldable"),
                                            uij.jlist(irsWithDepClonesList.toArray(new Json[irsWithDepClonesList.size()]))
                                    )
                            )
                    );
                }

                // The detach buttons appear only in edit mode and only when their list is
                // non-empty. The 'foreign' form follows the originals list and the 'local' form
                // follows the dependent-clones list, and both submit mode=ccln through the 'ccln'
                // button.
                return uij.jblocks(
                        menuItems,
                        uij.jsec(
                                "iwe-top-message-border",
                                null,
                                irsWithLinksIn
                        ),
                        uij.jsec(
                                "iwe-top-message-border",
                                null,
                                irsWithLinksOut
                        ),
                        uij.jsec(
                                "iwe-top-message-border",
                                null,
                                irsWithOriginals
                        ),
                        isEditMode && irsWithOriginalsList.size() > 0 ?
                                uij.jform(
                                        "f_ccln_f",
                                        uij.jbutton($$.$$("detach_clones_from_outer"), "ccln" , "f_ccln_f", false, true),
                                        uij.jadditionalParams(
                                                ui.params("mode", "ccln", "where", "foreign")
                                        )
                                ) :
                                null,
                        uij.jsec(
                                "iwe-top-message-border",
                                null,
                                irsWithDepClones
                        ),
                        isEditMode && irsWithDepClonesList.size() > 0 ?
                                uij.jform(
                                        "f_ccln_l",
                                        uij.jbutton($$.$$("detach_clones_from_inner"), "ccln" , "f_ccln_l", false, true),
                                        uij.jadditionalParams(
                                                ui.params("mode", "ccln", "where", "local")
                                        )
                                ) :
                                null
                );
            // Access panel: the owner and status line, the read and write user lists, any pending
            // error from the last user operation, and the privacy, lock and withdraw buttons.
            case "доступ":
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        infoLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        searchLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        relsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        uij.jklass(
                                "iwe-bold",
                                accessLink
                        ),
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        contextLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        opsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        filesLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        langsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        helpLink
                );
                // A 'пользователи' concept under the local generated root carries the error of the
                // previous user-list operation. It is read and then deleted at once so the message
                // appears on one render only, and setDoNotScroll is called for this render.
                String userOperationError = "";
                IConceptInt userOperationWithErr;
                if ((userOperationWithErr = ((IConceptInt) local.generateFromRoot()).getDirectSuccessor("пользователи")) != null) {
                    userOperationError = (String)
                            userOperationWithErr.getDirectSuccessorByMeta("сообщение об ошибке").getValue();
                    userOperationWithErr.delete();

                    setDoNotScroll();
                }
                // When showAccess is false, both user lists are replaced by owner-only notices,
                // and neither the stored error nor the buttons are shown. The withdraw-from-Fund
                // button is omitted for resources in the personal fund.
                return uij.jblocks(
                        menuItems,
                        uij.jsec(
                                "iwe-top-message-border",
                                null,
                                uij.jtext(getInforesourceDetails(processedInforesource))
                        ),
                        showAccess?
                                uij.jsec(
                                        "iwe-top-message-border",
                                        null,
                                        getInforesourceReadUsersUi(processedInforesource)
                                ) :
                                uij.jsec(
                                        "iwe-top-message-border",
                                        null,
                                        uij.jtext("Доступ на чтение: данная информация доступна только владельцу")
                                ),
                        showAccess?
                                uij.jsec(
                                        "iwe-top-message-border",
                                        null,
                                        getInforesourceWriteUsersUi(processedInforesource)
                                ) :
                                uij.jsec(
                                        "iwe-top-message-border",
                                        null,
                                        uij.jtext("Доступ на чтение и запись: данная информация доступна только владельцу")
                                ),
                        showAccess && !"".equals(userOperationError)?
                                uij.janchor(uij.jsec(
                                        "iwe-error",
                                        null,
                                        uij.jtext($$.$$("Ошибка") + userOperationError)
                                )) :
                                null,
                        showAccess?
                                uij.jsec(
                                        uij.jbutton("Изменить режим приватности", "priv"),
                                        uij.jspace(),
                                        uij.jbutton("Изменить режим блокировки", "lock"),
                                        uij.jspace(),
                                        IacpaasToolboxImpl.get().fund().isInforesourceInPersonalFund(processedInforesource) ?
                                                null :
                                                uij.jbutton("Изъять из Фонда", "excf")
                                ) :
                                null
                );
            // Context panel: the list of context inforesources, plus the formulas inforesource
            // block, which is offered only when the processed resource is metainformation.
            case "контекст":
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        infoLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        searchLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        relsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        accessLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        uij.jklass(
                                "iwe-bold",
                                contextLink
                        ),
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        opsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        filesLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        langsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        helpLink
                );
                return uij.jblocks(
                        menuItems,
                        uij.jklass(
                                "iwe-top-message-border",
                                getProcessedInforesourceContextInforesources(processedInforesource)
                        ),
                        ((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId)?
                                uij.jklass(
                                        "iwe-top-message-border",
                                        getProcessedInforesourceFormulasInforesource(processedInforesource)
                                ) :
                                null
                );
            // Operations panel. getProcessedInforesourceOperationsCodes also consumes any pending
            // operations status message, so that message is shown once.
            case "операции":
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        infoLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        searchLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        relsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        accessLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        contextLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        uij.jklass(
                                "iwe-bold",
                                opsLink
                        ),
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        filesLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        langsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        helpLink
                );
                return uij.jblocks(
                        menuItems,
                        uij.jklass(
                                "iwe-top-message-border",
                                getProcessedInforesourceOperationsCodes(processedInforesource)
                        )
                );
            // Files panel: the export panel is always shown. The import panel's content depends on
            // isReadOnlyMode.
            case "файлы":
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        infoLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        searchLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        relsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        accessLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        contextLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        opsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        uij.jklass(
                                "iwe-bold",
                                filesLink
                        ),
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        langsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        helpLink
                );
                return uij.jblocks(
                        menuItems,
                        uij.jklass(
                                "iwe-top-message-border",
                                getProcessedInforesourceExportPanel(processedInforesource)
                        ),
                        uij.jklass(
                                "iwe-top-message-border",
                                getProcessedInforesourceImportPanel(processedInforesource, isReadOnlyMode)
                        )
                );
            // Languages panel: the resource's language code, the translation on/off toggle and the
            // linked translations inforesource.
            case "языки":
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        infoLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        searchLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        relsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        accessLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        contextLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        opsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        filesLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        uij.jklass(
                                "iwe-bold",
                                langsLink
                        ),
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        helpLink
                );
                // isTranslationsIr is true when the processed resource is built on
                // langResStructureIr. Such a resource is offered neither the toggle nor the choice
                // of a translations resource.
                Locale irLang = processedInforesource.getInforesourceLanguage();
                boolean isTranslationsIr = processedInforesource.getMetaInforesource().is(langResStructureIr);
                // The toggle link appears only when the resource language differs from the current
                // language and the resource is not a translations resource. Its label says turn
                // off when the local root already has a 'translate' successor, and turn on
                // otherwise, and both submit act=swmd with tsm=translate. Languages are shown as
                // three-letter ISO 639-2 codes from Locale.getISO3Language.
                return uij.jblocks(
                        menuItems,
                        uij.jklass(
                                "iwe-top-message-border",
                                uij.jsec(
                                        uij.jtext($$.$$("inforesource_language_title") + ": " + irLang.getISO3Language())
                                )
                        ),
                        uij.jklass(
                                "iwe-top-message-border",
                                uij.jsec(
                                        uij.jtext($$.$$("translation_to") + " (" + getCurrentLanguage().getISO3Language() + "): "),
                                        !irLang.equals(getCurrentLanguage()) && !isTranslationsIr?
                                                uij.jlink(
                                                        ((IInforesourceInt)local)
                                                                .getRoot()
                                                                .hasDirectSuccessorWithNameOrValue("translate") ?
                                                                $$.$$("turn_off") :
                                                                $$.$$("turn_on"),
                                                        uij.params(
                                                                "act", "swmd",
                                                                "tsm", "translate"
                                                        )
                                                        ) :
                                                uij.jtext($$.$$(isTranslationsIr ? "unavailable_for_lang_res_v2" : "cannot_translate"))
                                )
                        ),
                        uij.jklass(
                                "iwe-top-message-border",
                                isTranslationsIr ?
                                        uij.jtext($$.$$("translation_ir_is") + ": " + $$.$$("unavailable_for_lang_res_v2")) :
                                        getProcessedInforesourceLanguagesInforesource(processedInforesource)
                        )
                );
            // Help panel: fixed external guide links. The first two addresses come from text keys
            // and the rest are literal.
            case "помощь":
                menuItems = uij.jsec(
                        "iwe-menu",
                        null,
                        infoLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        searchLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        relsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        accessLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        contextLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        opsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        filesLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        langsLink,
                        uij.jspace(),
                        uij.jtext("|"),
                        uij.jspace(),
                        uij.jklass(
                                "iwe-bold",
                                helpLink
                        )
                );
                return uij.jblocks(
                        menuItems,
                        uij.jklass(
                                "iwe-top-message-border",
                                uij.jsec(
                                        uij.jlist(
                                                uij.jextlink("Руководство по разработке онтологий и баз знаний", null, $$.$$("development_of_ontologies_and_knowledge_bases_link")),
                                                uij.jextlink("Руководство по разработке кодов операций над инфоресурсами", null, $$.$$("development_of_operation_codes_link")),
                                                uij.jextlink("Двухуровневая модель формирования информации", null, "https://platform.example/docs/Dvuh/Dvuh.html"),
                                                uij.jextlink("Порождение информации по метаинформации", null, "https://platform.example/docs/MoPor/MoPor.html"),
                                                uij.jextlink("Редактор информации и метаинформации", null, "https://platform.example/docs/RInf/RInf.html")
                                        )
                                )
                        )
                );
            // Unrecognised menu value: only the menu row, with no panel under it.
            default:
                return menuItems;
        }
    }

    /**
     * Renders one concept and, through generateChildren, the part of its subtree that the user has
     * unfolded. isRootForm adds the state history above the concept. A non-null showInfoConcept
     * replaces the children with the concept-and-relation info panel. prevAccess is the access
     * passed down from the parent, and IweCredentials combines it with this concept's own access
     * rules.
     */
    Json generateFormForConcept(IConceptInt       concept
                              , IRelationInt      relation
                              , IConcept          metaConcept
                              , boolean           isRootForm
                              , boolean           isViewOnly
                              , IweCredentials.Access prevAccess
                              , IConceptInt       showInfoConcept
                               ) throws PlatformException {
        // View-only spreads downward. Once true, it stays true for every descendant rendered by
        // this call, and lookup tables can switch it on at any meta concept marked to stop further
        // modifications. The header of this concept still uses the incoming isViewOnly.
        boolean isViewOnlyAfterHere = isViewOnly || (hasLookupTables && isStopFurtherModifications(metaConcept));
        // Access for this concept is derived with the parent's access as input. A null result is
        // treated like FULL in every check below, while NONE hides the content.
        IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(
                concept,
                isViewOnly,
                hasAccessTable,
                local,
                runningService,
                prevAccess
        );
        // Content is hidden, not just made read-only, when lookup tables mark the meta concept to
        // stop showing content or access is NONE. The header is still drawn, and a hidden-content
        // notice takes the place of the children.
        boolean isHideContentFromHereOn = (hasLookupTables && isStopShowContent(metaConcept)) || access == IweCredentials.Access.NONE;
        // The header gets its read-only look when the caller is view-only, the info panel is
        // shown, or access is neither null nor FULL. Generation buttons also need normal mode
        // (neither link nor read-only), no inherited view-only and null or FULL access.
        return uij.jsec(
                isRootForm ? uij.jsec(generateHistory()) : null,
                uij.jsec(
                        "iwe-concept",
                        null,
                        generateConceptHeader(concept, relation, metaConcept, isRootForm, isViewOnly || showInfoConcept != null || (access != null && access != IweCredentials.Access.FULL)),
                        showInfoConcept != null ?
                                uij.jsec(
                                        "iwe-concept-details",
                                        null,
                                        generateConceptAndRelationInfo(showInfoConcept, isViewOnly)
                                ) :
                                isHideContentFromHereOn ?
                                        uij.jsec(
                                                "iwe-concept-details",
                                                null,
                                                uij.jklass(
                                                        "iwe-concept-disabled",
                                                        uij.jtext($$.$$("iwe_hidden_content"))
                                                )
                                        ) :
                                        uij.jsec(
                                                "iwe-concept-details",
                                                null,
                                                uij.jsec(generateChildren(concept, metaConcept, isViewOnlyAfterHere, access, relation)),
                                                !isLinkMode && !isReadOnlyMode && !isViewOnlyAfterHere && (access == null || access == IweCredentials.Access.FULL) ?
                                                        uij.jsec(
                                                                "iwe-concept-generations",
                                                                null,
                                                                generateGenerations(concept, metaConcept, relation)
                                                        ) :
                                                        null
                                        )
                )
        );
    }

    //<editor-fold defaultstate="collapsed" desc="Функции формирования интерфейса">
    /**
     * Формирует заголовок понятия.
     *
     * @param isRootForm Показываем ли мы здесь корень формы?
     * @param viewMode Если true, то понятие только просматривается:
     * форма редактирования и значки изменения не выводятся.
     * @return Json заголовка понятия
     * @throws PlatformException
     */
    private Json generateConceptHeader(IConceptInt concept, IRelationInt relation, IConcept metaConcept, boolean isRootForm, boolean viewMode) throws PlatformException {
        // The whole header is built inside one try, so a StorageException anywhere produces a
        // single error block in place of the header instead of a partial one.
        try {
            // relId 0 stands for a concept shown without an incoming relation, that is the form
            // root. The pair of concept id and relId is the key passed to the editing, unfolding,
            // inversion and marking lookups below.
            long relId = 0;
            if (relation != null) {
                relId = relation.getId();
            }

            // headerContainsEdition приобретает true, если понятие можно редактировать прямо в хэдере.
            boolean headerContainsEdition = isInEditing(concept, relId) && !viewMode;

            Json conceptHeader;

            // The inline edit form takes priority over everything else, but only outside read-only
            // mode. viewMode is already folded into headerContainsEdition.
            if (headerContainsEdition && !isReadOnlyMode) {
                conceptHeader = uij.jklass("iwe-concept-edition-form", generateConceptEditForm(concept, relation));
            } else {
                FundFacet ff = IacpaasToolboxImpl.get().fund();
                Json depCloneSymbol = null;
                // Dependent-clone marker. If the original lives in the same inforesource, the hint
                // gives its path there. Otherwise the hint names the other resource and, for a
                // non-root original, either the full path or only the concept name.
                IConcept originalConcept = concept.getOriginalConcept();
                if (originalConcept != null) {
                    IInforesourceInt originalConceptInforesource = (IInforesourceInt) originalConcept.getInforesource();
                    IInforesource conceptInforesource = concept.getInforesource();
                    if (conceptInforesource.is(originalConceptInforesource)) {
                        depCloneSymbol = uij.jtext("↕", $$.$$("dep_clone_of_concept_0", "'" + conceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'"));
                    } else {
                        String hint;
                        if (ConceptType.ROOT == originalConcept.getType()) {
                            hint = "зависимый клон корневого понятия инфоресурса '" + getCachedInforesourceFullPath(originalConceptInforesource, true) + "'";
                        } else {
                            // путь к понятию скрывается, если у пользователя нет доступа к личному инфоресурсу оригинала
                            boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(originalConceptInforesource) && !ff.userHasReadAccessToIr(originalConceptInforesource, ((IRunningServiceInt) runningService).getUser());
                            // Example: an original in another user's personal-fund resource that
                            // the current user cannot read gets '(понятие: 'X', путь скрыт)'. An
                            // original in a readable or common-fund resource gets the full path
                            // from the resource name.
                            String pathToConceptHint = doNotShowFullPath
                                    ? "(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept) + "', путь скрыт)"
                                    : "(путь к понятию: '" + originalConceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "')";

                            hint = "зависимый клон понятия из инфоресурса '" + getCachedInforesourceFullPath(originalConceptInforesource, true) + "' " + pathToConceptHint;
                        }
                        depCloneSymbol = uij.jtext("↕", hint);
                    }
                }

                Json originalConceptSymbol = null;

                // Clone marker: counts the clones and the distinct inforesources holding them. For
                // three clones spread over two resources, 3 and 2 are passed to the hint key.
                IConcept[] clonedConcepts = concept.getClonedConcepts();
                if (clonedConcepts.length > 0) {
                    Set<Long> irSet = new HashSet<>();
                    for (IConcept cc : clonedConcepts) {
                        irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
                    }
                    // irSet uses resource ids so that several clones in one resource count that
                    // resource once.
                    originalConceptSymbol = uij.jtext("✲", $$.$$("clones_amount_hint_01", clonedConcepts.length, irSet.size()));
                }

                Json inRelationsSymbol = null;

                // Incoming relations from this resource and from other resources are merged. The
                // marker appears only for more than one relation in total and never for a concept
                // under the buffer meta concept. Example: one relation from the same resource and
                // one from another give length 2 and a set of 2 resource ids.
                IRelationInt[] relsFromSameIr = concept.getIncomingRelations(true);
                IRelationInt[] relsFromOtherIrs = getIncomingRelations(concept, true);
                IRelationInt[] incomingRelations = ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs);
                if (!metaConcept.is(bufferMetaConcept) && incomingRelations.length > 1) {
                    Set<Long> irSet = new HashSet<>();
                    for (IRelation ir : incomingRelations) {
                        irSet.add(((IInforesourceInt) ir.getBegin().getInforesource()).getId());
                    }
                    // The hint receives the total number of incoming relations and the number of
                    // distinct resources they start in.
                    inRelationsSymbol = uij.jtext("\u2b43", $$.$$("in_rels_amount_hint_01", incomingRelations.length, irSet.size()));
                }
                Json conceptName = null;
                Json foldAllChildren = null;
                long cId = concept.getId();
                ConceptType conceptType = concept.getType();
                Json conceptSymbol;
                // At the form root, ▼ is plain text and a separate ↺ link folds all descendants
                // (mode fdsc). Deeper in the tree, ▼ is itself a fold link (mode ffld), and the
                // name is a link that hides the successors.
                if (isRootForm) {
                    conceptSymbol = (ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType) ? uij.jtext("▼") : null;
                    foldAllChildren = (ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType) ? uij.jlink("↺", $$.$$("hide_root_contents"), ui.params("act", "fld", "mode", "fdsc", "cId", cId, "rId", relId)) : null;

                    // In link mode the root title says what is being chosen, read from the first
                    // successor of 'режим' under the state's 'ссылка' concept. A mode value
                    // outside the six cases leaves conceptName null.
                    if (isLinkMode) {
                        IConceptInt mode = currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим");
                        String modeStr = null;
                        if (mode != null) {
                            modeStr = (String) mode.getDirectSuccessors()[0].getValue();
                        }
                        switch (modeStr) {
                            case "link":
                                conceptName = uij.jtext($$.$$("concept_for_link_selection"));
                                break;
                            case "sbnc":
                                conceptName = uij.jtext($$.$$("concept_for_subnetwork_cloning_selection"));
                                break;
                            case "depc":
                                conceptName = uij.jtext($$.$$("concept_for_dep_cloning_selection"));
                                break;
                            case "cntx":
                                conceptName = uij.jtext($$.$$("context_ir_selection"));
                                break;
                            case "frml":
                                conceptName = uij.jtext($$.$$("formulas_ir_selection"));
                                break;
                            case "trns":
                                conceptName = uij.jtext($$.$$("translations_ir_selection"));
                                break;
                        }
                    } else {
                        // Outside link mode the title is the translated concept label. Its hint
                        // tells an inforesource root apart from the root of a selected subgraph.
                        conceptName = uij.jtext(getTranslation(concept, relation),
                                ConceptType.ROOT == conceptType
                                ? $$.$$("inforesource_root_concept")
                                : $$.$$("selected_subgraph_root_concept"));
                    }
                } else {
                    conceptSymbol = (ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType) ? uij.jlink("▼", $$.$$("fold_subgraph"), ui.params("act", "fld", "mode", "ffld", "cId", cId, "rId", relId)) : null;
                    conceptName = uij.jlink(getTranslation(concept, relation), $$.$$("hide_successors"), ui.params("act", "fld", "cId", cId, "rId", relId));
                }

                // The meta relation is known only when there is an incoming relation.
                // isMetaEditing is still asked with null for the form root.
                IRelationInt metaRelation = null;
                boolean isMetaEditing;
                if (relation != null) {
                    metaRelation = relation.getMetaRelation();
                    isMetaEditing = isMetaEditing(metaRelation);
                } else {
                    isMetaEditing = isMetaEditing(null);
                }

                boolean makeSpaceBeforeMeta = true;
                Json conceptMeta = null;
                List<IRelationInt> outRels = null;
                // The meta part is built whenever a meta concept is known, except for the form
                // root in link mode, where the title already describes the choice.
                if (metaConcept != null && (!isLinkMode || !isRootForm)) {
                    String metaConceptRichNameOrValue = "";
                    String iruoPrimitivName = "";
                    outRels = getOutRelationsInMeta(concept);
                    // The list/alternative marker is decided by the first outgoing meta relation
                    // alone: if it ends in the list-element concept the marker is list, otherwise
                    // alternative. With no outgoing meta relations, or in link mode, there is no
                    // marker.
                    if (outRels.size() > 0 && !isLinkMode) {
                        iruoPrimitivName = outRels.get(0).getMetaRelationEnd().is(listElementConceptId)
                                ? "{" + $$.$$("iwe_list") + "}"
                                : "{" + $$.$$("iwe_alternative") + "}";
                    }

                    // When editing metainformation, only that marker is shown as plain text.
                    // metaConceptRichNameOrValue stays empty, which matters for the spacing rule
                    // further down.
                    if (isMetaEditing) {
                        if (!isLinkMode) {
                            conceptMeta = uij.jtext(outRels.size() > 0
                                    ? outRels.get(0).getMetaRelationEnd().is(listElementConceptId)
                                    ? "{" + $$.$$("iwe_list") + "}"
                                    : "{" + $$.$$("iwe_alternative") + "}"
                                    : "");
                        }
                    } else {
                        // Because && binds tighter than ||, this reads: (a meta relation is
                        // present and not copy-specified) or the concept is a root.
                        if (metaRelation != null && !metaRelation.isCopySp() || ConceptType.ROOT == conceptType) {
                            // In link mode with the primal meta concept, the label comes from the
                            // concept's own meta: the meta-inforesource root for a root concept,
                            // otherwise the end of the meta relation of its first incoming
                            // relation from the same resource. The label stays empty when that
                            // meta concept is the primal one or lies in the initial inforesource.
                            if (isLinkMode && metaConcept.is(iruoRootId)) {
                                IRelationInt correctedMetaRelation = null;
                                IConcept endMetaConcept;
                                if (ConceptType.ROOT == conceptType) {
                                    endMetaConcept = ((IInforesourceInt) concept.getInforesource().getMetaInforesource()).getRoot();
                                } else {
                                    correctedMetaRelation = concept.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
                                    endMetaConcept = correctedMetaRelation.getEnd();
                                }
                                if (!endMetaConcept.is(iruoRootId)
                                        && !endMetaConcept.getInforesource().is(IacpaasToolboxImpl.get().storage().getInitialInforesource())) {
                                    String localName = getTranslation(endMetaConcept, correctedMetaRelation);
                                    metaConceptRichNameOrValue = "[" + localName + "]";
                                }
                            } else {
                                // The primal meta concept is shown as Λ and any other as its
                                // translated name, both in square brackets.
                                metaConceptRichNameOrValue = "[" + (metaConcept.is(iruoRootId) ? "Λ"
                                        : getTranslation(metaConcept, metaRelation)) + "]";
                            }
                        } else if (metaRelation != null && metaRelation.isCopySp()) {
                            // Copy-specified meta relations show the text from getDeepMetaText
                            // when it returns one, and nothing otherwise.
                            String deepMetaText = getDeepMetaText(relation, metaRelation);
                            if (null != deepMetaText) {
                                metaConceptRichNameOrValue = deepMetaText;
                            }
                        }

                        Json metaHint = getMetaHint(metaRelation, metaConcept);

                        IInforesourceInt metaIr = (IInforesourceInt) metaConcept.getInforesource();
                        Json goToMetaIrIcon = null;

                        // кнопка перехода в метаинформационный ресурс корня для пользователя с доступом к нему
                        IConcept currUser = ((IRunningServiceInt) runningService).getUser();
                        // The jump-to-meta-inforesource button is offered only on the root form of
                        // a non-metainformation root inside the editor/viewer service. It is also
                        // limited to the meta resource's owner, user "1", or a read or write user
                        // of that resource. The jump targets the meta resource root, with mcId
                        // taken from that resource's own meta root and rId 0.
                        if ((ConceptType.ROOT == conceptType) && !concept.isMetaInformation() && isIweIwvService() && isRootForm
                                && (currUser.is(ff.getInforesourceOwner(metaIr)) || "1".equals(currUser.getName())
                                || ff.isInforesourceReadUser(metaIr, currUser) || ff.isInforesourceWriteUser(metaIr, currUser))) {
                            goToMetaIrIcon = uij.jiconButton("iwe-make-current", "cur",
                                    $$.$$("iwe_make_current_meta"),
                                    ui.params("cId", ((IConceptInt) metaConcept).getId(),
                                            "mcId", ((IInforesourceInt) metaIr.getMetaInforesource()).getRoot().getId(),
                                            "rId", 0));
                        }
                        boolean isPrimalConcept = metaConcept.is(iruoRootId);
                        // The label hint is the full meta-inforesource path for a root concept and
                        // 'Язык ИРУО' for the primal meta concept. The list/alternative marker is
                        // appended only when one was found.
                        conceptMeta = uij.jsec("iwe-inline-form", null,
                            uij.jtext(metaConceptRichNameOrValue
                                        + ("".equals(iruoPrimitivName) ? "" : " " + iruoPrimitivName),
                                    ConceptType.ROOT == conceptType
                                    ? getCachedInforesourceFullPath(metaIr, true)
                                    : (isPrimalConcept ? "Язык ИРУО" : null)), metaHint == null ? null : uij.jspace(), metaHint, goToMetaIrIcon);
                    }

                    // No space goes before the meta part when it would be empty. That happens with
                    // an empty label outside meta editing, or with meta editing outside link mode
                    // and no outgoing meta relations.
                    if ("".equals(metaConceptRichNameOrValue) && !isMetaEditing || isMetaEditing && !isLinkMode && outRels.size() <= 0) {
                        makeSpaceBeforeMeta = false;
                    }
                }

                //Комментарий
                String comment = "";
                Json conceptComment = null;
                // The relation comment takes priority. The concept's own comment is used only when
                // the relation gives the empty string, and the form root, which has no relation,
                // always uses the concept's comment.
                if (relation != null) {
                    comment = relation.getComment();
                }
                if ("".equals(comment)) {
                    comment = concept.getComment();
                }
                if (!"".equals(comment)) {
                    conceptComment = uij.jtext("*", getTranslation(comment));
                }

                //Отображаемое как текст
                Json showAsText = null;

                //Отображаемое как структура
                Json showAsStructure = null;

                // Text/structure toggle, only with lookup tables and outside meta editing. A
                // grammar with 'структурный вид' defaults to structure. Structure is on screen
                // when the default is structure and the concept is absent from the text list, or
                // the default is text and the concept is in the structure list. In that case the
                // to-text button appears, otherwise the to-structure one.
                if (!isMetaEditing && hasLookupTables) {
                    IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
                    if (grammarConcept != null) {
                        final boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
                        if ((isDefaultViewStruct && findInTextRepresentationList(concept, relId) == null
                                || !isDefaultViewStruct && findInStructRepresentationList(concept, relId) != null)) {
                            showAsText = uij.jiconButton("iwe-to-text", "stxt", "show-text-view",
                                    ui.params("cId", cId, "rId", relId));
                        } else if (!isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null
                                || isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null) {
                            showAsStructure = uij.jiconButton("iwe-to-struct", "stct", "отобразить в структурном виде",
                                    ui.params("cId", cId, "rId", relId));
                        }
                    }
                }

                // The link mode string is read only when both a relation and link mode are
                // present. It feeds the two can-save checks that follow.
                String linkMode = "";
                if (relation != null && isLinkMode) {
                    linkMode = (String) currentState.getDirectSuccessor("ссылка")
                            .getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
                }
                // Order of header kinds in link mode: saving a link comes before saving a
                // dependent clone, which comes before the root-only choice of a context, formulas
                // or translations resource. Everything else gets the normal header.
                if (relation != null && isLinkMode && canSaveLinkToConcept(relation, metaRelation, linkMode, null)) {
                    conceptHeader = generateSaveLinkForm(concept, conceptType, conceptSymbol, foldAllChildren, inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptName,
                            conceptMeta, relation, conceptComment, makeSpaceBeforeMeta, showAsText, showAsStructure);
                } else if (relation != null && isLinkMode && canSaveDepClone(relation, metaRelation, linkMode, null)) {
                    conceptHeader = generateSaveDepCloneForm(concept, conceptType, conceptSymbol, foldAllChildren, inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptName,
                            conceptMeta, relation, conceptComment, makeSpaceBeforeMeta, showAsText, showAsStructure);
                } else {
                    // Choosing a context resource: any relation ending at an inforesource root
                    // qualifies, and the button submits that resource's id with mode cntx. This
                    // branch reads the mode from the state again instead of using linkMode.
                    if (relation != null && isLinkMode && "cntx".equals(currentState.getDirectSuccessor("ссылка")
                            .getDirectSuccessor("режим").getDirectSuccessors()[0].getValue())
                            && relation.getEnd().getType() == ConceptType.ROOT) {
                        conceptHeader = uij.jform("fLnk",
                                uij.jsec(conceptSymbol, conceptSymbol == null ? null : uij.jspace(), foldAllChildren,
                                        foldAllChildren == null ? null : uij.jspace(), inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                        originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
                                        conceptName, uij.jspace(),
                                        uij.jiconButton("iwe-add-context", "seir", "добавить инфоресурс в конец списка контекстных инфоресурсов",
                                                ui.params("mode", "cntx", "irid", ((IInforesourceInt) concept.getInforesource()).getId()))));
                    } else if (relation != null && isLinkMode && "frml".equals(linkMode) && relation.getEnd().getType() == ConceptType.ROOT
                            && relation.getEnd().getInforesource().getMetaInforesource().is(formulasStructureIr)) {
                        conceptHeader = uij.jform("fLnk",
                                uij.jsec(conceptSymbol, conceptSymbol == null ? null : uij.jspace(), foldAllChildren,
                                        foldAllChildren == null ? null : uij.jspace(), inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                        originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
                                        conceptName, uij.jspace(),
                                        uij.jiconButton("iwe-set-formulas", "seir", "установить инфоресурс в качестве инфоресурса с формулами",
                                                ui.params("mode", "frml", "irid", ((IInforesourceInt) concept.getInforesource()).getId()))));
                    } else if (relation != null && isLinkMode && "trns".equals(linkMode) && relation.getEnd().getType() == ConceptType.ROOT
                            && relation.getEnd().getInforesource().getMetaInforesource().is(langResStructureIr)) {
                        conceptHeader = uij.jform("fLnk",
                                uij.jsec(conceptSymbol, conceptSymbol == null ? null : uij.jspace(), foldAllChildren,
                                        foldAllChildren == null ? null : uij.jspace(), inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                        originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
                                        conceptName, uij.jspace(),
                                        uij.jiconButton("iwe-set-lang-res", "seir", $$.$$("translation_ir_select_make"),
                                                ui.params("mode", "trns", "irid", ((IInforesourceInt) concept.getInforesource()).getId()))));
                    } else {
                        // Every modifying button below is suppressed in link mode, view mode and
                        // read-only mode.
                        boolean hideModificationIcons = isLinkMode || viewMode || isReadOnlyMode;

                        Json allIncomingRelsInfo = null;
                        // Enforce-edit diagnostics: a hint of the form 'total/broken' followed by
                        // the names of the relations' begin concepts, where broken counts incoming
                        // relations whose begin cannot be read. Example: three incoming relations,
                        // one of them unreadable, give '3/1 a; b;'.
                        if (isEnforceEditMode) {
                            int brokenRelsAmount = 0;
                            StringBuilder incomingConceptNames = new StringBuilder();
                            IRelationInt[] inRels = concept.getIncomingRelations();
                            for (IRelation inRel : inRels) {
                                try {
                                    incomingConceptNames.append(" ").append(inRel.getBegin().getName()).append(";");
                                } catch (StorageException ex) {
                                    brokenRelsAmount++;
                                }
                            }

                            incomingConceptNames.insert(0, inRels.length + "/" + brokenRelsAmount);

                            allIncomingRelsInfo = uij.jtext(">", incomingConceptNames.toString());
                        }

                        // значок смены типа набора исходящих отношений (СПИСОК / АЛЬТЕРНАТИВА)
                        Json invertSetRelType = null;
                        Json invertSetRelTypeErrorMsg = null;

                        // A non-null entry means a change of the outgoing set type is pending for
                        // this pair of concept and relId. Any error message and the metaconcept
                        // choices for the change are stored under that entry.
                        IConceptInt invertListElement = (IConceptInt) findInInverting(concept, relId);

                        // The icon needs modification icons to be allowed and outgoing meta
                        // relations for which hasOutrelsToInvertSetRelType allows the change.
                        boolean showInvertSetRelTypeIcon = !hideModificationIcons && hasOutrelsToInvertSetRelType(outRels);

                        if (invertListElement == null) {

                            if (showInvertSetRelTypeIcon) {

                                // The direction is decided from the outgoing relations: list to
                                // alternative, or alternative to list.
                                boolean invertFromListToAlt = invertFromListToAlt(outRels);

                                // вопрос состоит в том, есть ли ограничения на преобразование СПИСОК -> АЛЬТЕРНАТИВА
                                if (showDisabledInvertSetRelTypeIcon(outRels, invertFromListToAlt))  {

                                    invertSetRelType = uij.jseq("iwe-icon-button-disabled", null,
                                        uij.jiconButtonDisabled("iwe-invert-set-type", "Невозможно изменить тип набора исходящих из понятия отношений на 'АЛЬТЕРНАТИВА', поскольку среди его прямых потомков есть понятия с одинаковыми именами/значениями"));

                                }
                                else if (invertFromListToAlt) {

                                    invertSetRelType = uij.jseq(
                                        uij.jiconButton("iwe-invert-set-type", "inv",
                                                    "изменить тип набора исходящих из понятия отношений на АЛЬТЕРНАТИВА",
                                                    ui.params("cId", cId, "rId", relId)),
                                        uij.jklass("iwe-error",
                                                uij.jtext("\ud83d\udda2 ", "1. Возможно потребуется выбрать понятие, такое что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '"
                                                        + DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка. Остальные отношения, исходящие из этого понятия-экземпляра, будут удалены. \n"
                                                        + "2. Факультативные спецификаторы исходящих из понятия отношений будут заменены на их не факультативные аналоги."
                                                )
                                        )
                                );

                                }
                                else {

                                    invertSetRelType = uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на СПИСОК",
                                        ui.params("cId", cId, "rId", relId));

                                }
                            }
                        } else {
                            // Pending change: any stored error message is shown in its own section
                            // under the header.
                            IConceptInt errorMessage = invertListElement.getDirectSuccessorByMeta("сообщение об ошибке");
                            if (errorMessage != null) {
                                invertSetRelTypeErrorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessage.getValue()));
                            }
                            // With more than one metaconcept label, a select form lets the user
                            // keep the relations towards one chosen metaconcept. Option value 0
                            // means any concept, and the other values are label concept ids. The
                            // options come from a HashMap, so their order follows its iteration,
                            // not the order of the labels.
                            IConceptInt[] metaConceptLabels = invertListElement.getDirectSuccessorsByMeta("метка метапонятия");
                            if (metaConceptLabels.length > 1) {
                                Map<Long, String> optionValues = new HashMap<>();
                                optionValues.put(0L, "[любое понятие]");
                                for (IConceptInt metaConceptLabelC : metaConceptLabels) {
                                    optionValues.put(metaConceptLabelC.getId(), (String) metaConceptLabelC.getValue());
                                }
                                List<Json> metaConceptsNameOrValuesOptions = new ArrayList<>();
                                for (Map.Entry<Long, String> optionValuesEntry : optionValues.entrySet()) {
                                    metaConceptsNameOrValuesOptions.add(uij.jklass("iwe-option", uij.joption(
                                            optionValuesEntry.getValue(),
                                            String.valueOf(optionValuesEntry.getKey()), "")));
                                }

                                invertSetRelType
                                        = showInvertSetRelTypeIcon ? (uij.jklass("iwe-inline-form", uij.jform(
                                        "formInvertSetRelType",
                                        uij.jselect("invert_set_rel_type",
                                                "выберите понятие, такое, что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '"
                                                + DataConverter.getConceptNameOrStringedValue(concept)
                                                + "' и входящему в выбранное из списка (остальные отношения, исходящие из этого понятия-экземпляра, будут удалены)",
                                                metaConceptsNameOrValuesOptions.toArray(
                                                        new Json[metaConceptsNameOrValuesOptions.size()])),
                                        uij.jbutton($$.$$("Изменить"), "inv"),
                                        uij.jbutton($$.$$("Отменить"), "cinv"),
                                        uij.jadditionalParams(ui.params("cId", cId, "rId", relId))
                                ))) : null;
                            } else {
                                // With zero or one label, the icon follows the same three-way rule
                                // as when no change is pending.
                                if (showInvertSetRelTypeIcon) {

                                    boolean invertFromListToAlt = invertFromListToAlt(outRels);

                                    // вопрос состоит в том, есть ли ограничения на преобразование СПИСОК -> АЛЬТЕРНАТИВА
                                    if (showDisabledInvertSetRelTypeIcon(outRels, invertFromListToAlt))  {

                                        invertSetRelType = uij.jseq("iwe-icon-button-disabled", null,
                                            uij.jiconButtonDisabled("iwe-invert-set-type", "Невозможно изменить тип набора исходящих из понятия отношений на 'АЛЬТЕРНАТИВА', поскольку среди его прямых потомков есть понятия с одинаковыми именами/значениями"));

                                    }
                                    else if (invertFromListToAlt) {

                                        invertSetRelType = uij.jseq(
                                            uij.jiconButton("iwe-invert-set-type", "inv",
                                                        "изменить тип набора исходящих из понятия отношений на АЛЬТЕРНАТИВА",
                                                        ui.params("cId", cId, "rId", relId)),
                                            uij.jklass("iwe-error",
                                                    uij.jtext("\ud83d\udda2 ", "1. Возможно потребуется выбрать понятие, такое что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '"
                                                            + DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка. Остальные отношения, исходящие из этого понятия-экземпляра, будут удалены\". \n"
                                                            + "2. Факультативные спецификаторы исходящих из понятия отношений будут заменены на их не факультативные аналоги."
                                                    )
                                            )
                                        );

                                    }

                                    else {

                                        invertSetRelType = uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на СПИСОК", ui.params("cId", cId, "rId", relId));

                                    }
                                }
                            }
                        }

                        Json spec = null;
                        Json restr = null;
                        // In meta editing, the specifier of the incoming relation is shown, and
                        // its restrictor too unless the specifier is PROXY.
                        if (isMetaEditing && relation != null && !isLinkMode) {
                            RelationSpecifierType relEndSp = relation.getEndSp();
                            spec = uij.jtext("(" + relEndSp.toString() + ")", relEndSp.prompt());
                            if (RelationSpecifierType.PROXY != relEndSp) {
                                RelationRestrictorType relRestrType = relation.getRestrictorType();
                                restr = uij.jtext("(" + relRestrType.toString() + ")", relRestrType.prompt());
                            }
                        }

                        // Make-current button: hidden at the form root, in link mode, without a
                        // relation, and for terminal sorts and values. Its hint says edit or view
                        // according to viewMode and read-only mode.
                        Json curr = isRootForm || isLinkMode || relation == null
                                || ConceptType.TERMINAL_SORT == conceptType || ConceptType.TERMINAL_VALUE == conceptType
                                ? null : uij.jiconButton("iwe-make-current", "cur",
                                        !viewMode && !isReadOnlyMode ? $$.$$("iwe_make_current_edit") : $$.$$("iwe_make_current_view"), false,
                                        ui.params("cId", cId, "rId", relId, "mcId", ((IConceptInt) metaConcept).getId()));
                        Json edit = null;
                        if (!hideModificationIcons) {
                            edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"), ui.params("cId", cId, "rId", relId));
                        }

                        // Delete and move buttons address the relation by its id and the parent by
                        // the relation's begin id, which is 0 when there is no relation.
                        long relBegId = 0;
                        if (relation != null) {
                            relBegId = ((IConceptInt) relation.getBegin()).getId();
                        }
                        IRelation[] generatedRelations = null;
                        IRelation[] generatedForAfterProxyRelations = null;
                        boolean hasGeneratedRelations = false;
                        boolean hasGeneratedAfterProxyRelations = false;
                        Json delete = null;

                        if (hideModificationIcons == false) {

                            IConceptInt processedIrRoot = null;
                            // processedIrRoot is assigned inside the condition only when the
                            // concept is the current concept, because of short-circuit evaluation.
                            // The else branch, reached when the current concept is the processed
                            // resource root, depends on that assignment for the clear-resource
                            // button.
                            if (!concept.is(currentConcept) || !currentConcept.is(processedIrRoot = processedInforesource.getRoot())) {

                                boolean hasRelationsFromOtherIrs = false;
                                boolean hasClonedConcepts = false;
                                // Clone and outside-relation warnings are gathered only for a
                                // non-root concept with at most one incoming relation from its own
                                // resource.
                                boolean hasOnlyInRelFromSameIr = relsFromSameIr.length <= 1;

                                // A non-PROXY relation reports the relations generated from it.
                                // For PROXY, only metainformation editing asks the relation editor
                                // which relations PROXY would violate.
                                if (RelationSpecifierType.PROXY != relation.getEndSp()) {
                                    generatedRelations = relation.getGeneratedRelations();
                                    hasGeneratedRelations = generatedRelations.length > 0;
                                } else if (isMetaEditing) {
                                    IRelationEditor relationEditor = relation.getEditorUnsafe();
                                    generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                                    hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
                                }

                                if (hasOnlyInRelFromSameIr && ConceptType.ROOT != conceptType) {
                                    hasClonedConcepts = clonedConcepts.length > 0;

                                    hasRelationsFromOtherIrs = relsFromOtherIrs.length > 0;
                                }

                                // при наличии зависимостей удаление сопровождается предупреждением о них
                                if (hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs
                                        || hasGeneratedAfterProxyRelations) {
                                    // The warning lists, in this order, clones, generated
                                    // relations, relations violated after PROXY, and relations
                                    // from other resources. The same text is the tooltip and the
                                    // tail of the confirmation.
                                    String hint = (hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) + " " : "")
                                            + (hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) + " " : "")
                                            + (hasGeneratedAfterProxyRelations ? getRelationsInfo(generatedForAfterProxyRelations, true, true) + " " : "")
                                            + (hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(relsFromOtherIrs) + " " : "");

                                    // The confirmation quotes the concept name, value translation
                                    // or short blob text, then a backslash-n separator, then the
                                    // hint.
                                    delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") + " " + hint,
                                            $$.$$("iwe_delete") + " \""+ getConceptNameOrValueTranslationOrShortBlob(concept, relation, getConceptNameOrValueWithSortBlob(concept)) + "\"?" + "\\n" + hint,
                                            ui.params("rDel", relId, "cId", relBegId));

                                } else {
                                    // No dependencies: a plain delete icon with a short
                                    // confirmation.
                                    delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"),
                                            $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(concept, relation, getConceptNameOrValueWithSortBlob(concept)) + "\"?",
                                            ui.params("rDel", relId, "cId", relBegId));
                                }
                            } else {
                                // для корня обрабатываемого инфоресурса удаление означает очистку инфоресурса
                                String hint = $$.$$("iwe_clear_ir") + "\n"
                                  + "1. В инфоресурсе останется только корневое понятие. \n"
                                  + "2. При наличии инфоресурсов, порожденных по данному, их содержимое также будет очищено. \n"
                                  + "3. Все зависимые клоны понятий данного инфоресурса (кроме зависимых клонов корневого понятия) будут удалены. \n"
                                  + "4. Все входящие из сторонних инфоресурсов отношения (кроме отношений, входящих в корневое понятие) будут удалены.";

                                // The confirmation must match the hint point by point. Where the
                                // hint has real line breaks, it has the two characters backslash
                                // and n.
                                String confirmationText = $$.$$("iwe_clear_ir") + "?" + "\\n"
                                  + "1. В инфоресурсе останется только корневое понятие. \\n"
                                  + "2. При наличии инфоресурсов, порожденных по данному, их содержимое также будет очищено. \\n"
                                  + "3. Все зависимые клоны понятий данного инфоресурса (кроме зависимых клонов корневого понятия) будут удалены. \\n"
                                  + "4. Все входящие из сторонних инфоресурсов отношения (кроме отношений, входящих в корневое понятие) будут удалены.";

                                // Clearing the processed resource is sent as a delete whose cId is
                                // that resource's root id.
                                delete = uij.jiconButton("iwe-delete-with-warning", "del", hint, confirmationText,
                                        ui.params("rDel", relId, "cId", processedIrRoot.getId()));
                            }
                        }
                        // The info button is left out in link mode, while concept info is already
                        // shown, and while this concept is being edited.
                        Json infoIcon = null;
                        if (!isLinkMode && !currentState.hasDirectSuccessorWithNameOrValue("показать информацию о понятии")
                           && !isInEditing(concept, relId)) {
                            infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false,
                                ui.params("rId", relId, "cId", cId));
                        }
                        Json moveUp = null;
                        Json moveToTop = null;
                        Json moveDown = null;
                        Json moveToBottom = null;


                        // Position among the parent's outgoing relations: the first one cannot
                        // move up and the last one cannot move down. Without a relation, or for
                        // the current concept, no move buttons appear.
                        IRelation[] outRelations = relation != null ? ((IConceptInt) relation.getBegin()).getOutcomingRelations() : null;

                        if (hideModificationIcons == false && !concept.is(currentConcept)) {

                            // первое отношение нельзя поднять выше
                            boolean additionalConditions = outRelations == null || (outRelations != null && outRelations.length > 0 && relation.is(outRelations[0]));

                            if (additionalConditions == false) {
                                // rRel=fals moves up, and full=true moves all the way to the top.
                                moveUp = uij.jiconButton("iwe-move-up", "num", $$.$$("move_up"), ui.params("rId", relId, "cId", relBegId, "rRel", "fals"));
                                moveToTop = uij.jiconButton("iwe-move-up-full", "num", $$.$$("move_top"), ui.params("rId", relId, "cId", relBegId, "rRel", "fals", "full", "true"));
                            }

                            // последнее отношение нельзя опустить ниже
                            additionalConditions = outRelations == null || (outRelations != null && outRelations.length > 0 && relation.is(outRelations[outRelations.length - 1]));

                            // rRel=true moves down, and full=true moves to the bottom.
                            if (additionalConditions == false) {
                                moveDown = uij.jiconButton("iwe-move-down", "num", $$.$$("move_down"), ui.params("rId", relId, "cId", relBegId, "rRel", "true"));
                                moveToBottom = uij.jiconButton("iwe-move-down-full", "num", $$.$$("move_bottom"), ui.params("rId", relId, "cId", relBegId, "rRel", "true", "full", "true"));
                            }
                        }

                        Json saveBlob = null;
                        // Blob download button: terminal values of type BLOB in the editor/viewer
                        // service.
                        if (conceptType == ConceptType.TERMINAL_VALUE && concept.getValueType() == ValueType.BLOB && isIweIwvService()) {
                                saveBlob = uij.jiconButton("iwe-save-blob", "blob",
                                        "Сохранить двоичные данные в файл",
                                        ui.params("cId", cId));
                        }

                        Json switchMode = null;
                        // The edit/view switch appears only on the starting state's root form, for
                        // services with outputs, outside enforce-edit mode, and never for the
                        // initial inforesource. The current mode is sent as a boolean string, and
                        // the label names the other mode.
                        if (isRootForm && concept.is(currentConcept) && getHistory().length == 1 && runningService.getService().getOutputs().length > 0 && !isEnforceEditMode && !processedInforesource.is(IacpaasToolboxImpl.get().storage().getInitialInforesource())) {
                            switchMode = uij.jiconButton("iwe-switch-mode", "swmd",
                                    $$.$$("переключиться в режим " + (isEditMode ? "просмотра" : "редактирования")),
                                    ui.params("tsm", "edit-view", "mode", Boolean.toString(isEditMode)));
                        }

                        Json switchAutoGeneration = null;
                        // The auto-generation switch needs the same starting-state root form, plus
                        // edit mode without view mode or meta editing. Its icon and text flip with
                        // isAutoGenerationEnabled, and the current value is sent along.
                        if (isRootForm && concept.is(currentConcept) && getHistory().length == 1 && runningService.getService().getOutputs().length > 0 && !viewMode && isEditMode && !isMetaEditing) {
                            switchAutoGeneration = isAutoGenerationEnabled
                                    ? uij.jiconButton("iwe-open-icons", "swag", $$.$$("отключить автопорождение"), ui.params("mode", Boolean.toString(isAutoGenerationEnabled)))
                                    : uij.jiconButton("iwe-close-icons", "swag", $$.$$("включить автопорождение"), ui.params("mode", Boolean.toString(isAutoGenerationEnabled)));
                        }

                        Json autoGeneratedInfo = null;
                        IConceptInt agen;
                        if (!isLinkMode && isEditMode && !isMetaEditing && (agen = findInAutoGenerated(concept, relId)) != null) {
                            autoGeneratedInfo = uij.jklass("iwe-concept-subheader", uij.jtext("(" + $$.$$("created_automatically") + " " + DataConverter.date2strNoMillisec((Date) agen.getDirectSuccessorByMeta("дата").getValue()) + ")"));
                        }

                        // Each optional element is followed by a space only when present. The
                        // buttons sit in 'iwe-concept-buttons' in a fixed order, and any set-type
                        // error message comes last.
                        conceptHeader = uij.jsec(
                                allIncomingRelsInfo, allIncomingRelsInfo == null ? null : uij.jspace(),
                                conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
                                foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
                                inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
                                depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
                                conceptName, conceptComment == null ? null : uij.jspace(),
                                conceptComment, !makeSpaceBeforeMeta ? null : uij.jspace(),
                                conceptMeta, uij.jsec("iwe-concept-buttons", null,
                                        invertSetRelType, uij.jspace(),
                                        spec, spec == null ? null : uij.jspace(),
                                        restr, restr == null ? null : uij.jspace(),
                                        saveBlob, curr, edit,
                                        delete,
                                        moveToTop, moveUp, moveDown, moveToBottom,
                                        showAsText, showAsStructure,
                                        switchMode, switchAutoGeneration,
                                        infoIcon,
                                        autoGeneratedInfo),
                                invertSetRelTypeErrorMsg == null ? null :
                                        uij.jsec(
                                                invertSetRelTypeErrorMsg
                                        )

                        );
                        // In read-only mode the full comment is also shown under the header,
                        // folded behind ☰.
                        if (isReadOnlyMode && !"".equals(comment)) {
                            conceptHeader = uij.jblocks(conceptHeader, uij.jklass("iwe-concept-comment", uij.junfolder("☰", true, uij.jtext(comment))));
                        }
                    }
                }
            }

            // Marking the last touched concept. With neither flag set it is highlighted and
            // anchored; do-not-scroll keeps only the highlight; do-not-highlight keeps only the
            // anchor; with both flags the header is left unchanged.
            boolean needMarkAsLastConcept = needMarkAsLastConcept(concept, relId);
            if (needMarkAsLastConcept || isLastLinkedConceptAndRel(concept, relId)) {

                boolean isDoNotScroll = isDoNotScroll();
                boolean isDoNotHighlight = isDoNotHighlight();

                if (!isDoNotScroll && !isDoNotHighlight)
                    conceptHeader = uij.janchor(uij.jklass("iwe-last-concept", conceptHeader));
                else if (isDoNotScroll && !isDoNotHighlight)
                    conceptHeader = uij.jklass("iwe-last-concept", conceptHeader);
                else if (!isDoNotScroll && isDoNotHighlight)
                    conceptHeader = uij.janchor(conceptHeader);
            }

            // Search navigation buttons are added only for the last concept itself, not for the
            // last linked pair of concept and relation.
            if (needMarkAsLastConcept && needAddSearchScrollsToLastConceptAndRel()) {
                conceptHeader = enrichWithSearchScrollButtons(conceptHeader);
            }

            Json pathToIrDescription = null;
            Json pathToConceptDescription = null;
            String irFullOrShortName;
            // Path lines appear only on the form root when it is the current concept.
            if (isRootForm && concept.is(currentConcept)) {
                FundFacet ff;
                if (!isLinkMode) {
                    IInforesourceInt ir = (IInforesourceInt) concept.getInforesource();
                    irFullOrShortName = getCachedInforesourceFullPath(ir, true);
                    ff = IacpaasToolboxImpl.get().fund();
                    IConceptInt user = ((IRunningServiceInt) runningService).getUser();
                    boolean showConceptPath = true;
                    // Three cases. A readable resource shows its path. An unreadable common-fund
                    // resource shows its path, but if it is private the concept path is hidden. An
                    // unreadable personal-fund resource shows only the 'ir_not_registered' hint
                    // and no concept path.
                    if (ff.userHasReadAccessToIr(ir, user)) {
                        pathToIrDescription = uij.jsec("iwe-path-to-ir", null, uij.jtext(irFullOrShortName, $$.$$("path_to_ir")));
                    } else if (!ff.isInforesourceInPersonalFund(ir)) {
                        pathToIrDescription = uij.jsec("iwe-path-to-ir", null, uij.jtext(irFullOrShortName, $$.$$("path_to_ir")));
                        if (ff.getInforesourcePrivacyState(ir)) {
                            showConceptPath = false;
                        }
                    } else {
                        pathToIrDescription = uij.jklass("iwe-path-to-ir", uij.jtext(irFullOrShortName, $$.$$("ir_not_registered")));
                        showConceptPath = false;
                    }
                    if (showConceptPath) {
                        // Each path element from the root to the concept is translated together
                        // with its incoming relation and passed through Pathes.checkAndQuote.
                        InforesourcePathes.PathElement[] pathElements = InforesourcePathes.getPathToRoot(concept);
                        Json[] pathElementsView = new Json[pathElements.length];
                        for (int i = 0; i < pathElements.length; i++) {
                            InforesourcePathes.PathElement pathElement = pathElements[i];
                            pathElementsView[i] = uij.jklass("iwe-path-to-concept-element",
                                    uij.jtext(Pathes.checkAndQuote(getTranslation(pathElement.concept, pathElement.inRelation))));
                        }
                        pathToConceptDescription = uij.jsec("iwe-path-to-concept", $$.$$("path_to_concept"), pathElementsView);
                    }
                } else {
                    // In link mode the subheader instead names the fund content being browsed,
                    // with the text key chosen by isSecondAdmSys, and links the guide on linking
                    // and cloning.
                    pathToIrDescription = uij.jsec(
                            uij.jtext((((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys()) ? $$.$$("user_fund_content") + ". " : $$.$$("available_fund_content") + ". "),
                            uij.jextlink($$.$$("linking_and_cloning_guide_text"),
                                    null,
                                    $$.$$("linking_and_cloning_guide_link")));
                }
            }

            // интерфейс, сохранённый для развёрнутого понятия, выводится под заголовком
            IConcept iFaceFromAgent = null;
            // The unfolded entry for the pair of concept id and relId may hold an 'IfEl'
            // interface. It is shown under the header unless the header is an edit form.
            IConceptInt unfEl = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId));
            if (unfEl != null) {
                iFaceFromAgent = unfEl.getDirectSuccessorByMeta("IfEl");
            }

            // Headers that hold an edit form drop the hover class.
            String usedCSSclass = "iwe-concept-header-with-hover";
            if (headerContainsEdition) {
                usedCSSclass = "iwe-concept-header";
            }

            return uij.jsec(usedCSSclass, null, conceptHeader,
                    uij.jsec("iwe-concept-subheader", null, pathToIrDescription, pathToConceptDescription),
                    iFaceFromAgent != null && !headerContainsEdition ? uij.graphInterface(iFaceFromAgent) : null);
        }
        catch (StorageException ex) {
            // A storage failure is logged and turned into an error block that carries the
            // exception message in its hint.
            L.error("При отображении concept-header возникла ошибка: ", ex);
            return uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_header_text"),
                    $$.$$("cannot_show_header_hint") + ": " + ex.getMessage()));
        }
    }

    /**
     * Создает структуру данных, отображающую данные истории перемещений по
     * понятийной модели.
     *
     * @return Json, содержащий данные истории перемещений.
     * @throws PlatformException
     */
    private Json generateHistory() throws PlatformException {
        // The last history entry is the current state, so only the earlier ones become links:
        // three states give two links. Each link is labelled from the name under 'текущее понятие'
        // and 'Язык ИРУО' of its state and submits act=prev with that state's id. A single state
        // returns null, and no history block appears.
        IConceptInt[] h = getHistory();
        if (h.length > 1) {
            Json[] hh = new Json[h.length - 1];
            for (int i = 0; i < h.length - 1; i++) {
                hh[i] = uij.jlink(getTranslation(h[i].getDirectSuccessor("текущее понятие").getDirectSuccessorByMeta("Язык ИРУО").getName()),
                        $$.$$("goto_state"),
                        ui.params("act", "prev",
                                   "stateId", h[i].getId()));
            }
            return uij.jsec("iwe-history", $$.$$("state_history"), hh);
        } else {
            return null;
        }
    }
    //</editor-fold>


  private Json[] generateChildren(IConceptInt concept, IConcept metaConcept, boolean isViewOnly, IweCredentials.Access prevAccess, IRelationInt relation) throws PlatformException {
    // Returns one Json per shown outgoing relation, plus group bars when paging. It returns null
    // when nothing is to be unfolded, and a single text block when the concept is displayed as
    // synthesized text.
    Json[] result;
    try {
      {
        long relId = 0;
        if (relation != null) {
          relId = relation.getId();
        }
        // Nothing is rendered for terminals. Outside link mode, nothing is rendered either for a
        // concept from another inforesource than the current concept, or for a pair of concept and
        // relation that is not the first unfolded occurrence of that concept. A concept reached by
        // several paths therefore expands in only one place.
        if (concept.isTerminal()
                || !isLinkMode && (!concept.getInforesource().is(currentConcept.getInforesource())
                || !findFirstInUnfolded(concept).is(hashedUnfolds.get(new ConceptsPair(concept.getId(), relId))))
                ) {
          return null;
        }
      }
      // Text view replaces all children when the grammar says so: the default is text and the
      // concept is not in the structure list, or the default is structure and the concept is in
      // the text list. This mirrors the toggle button in the header.
      if (!concept.isMetaInformation() && hasLookupTables) {
        {
          IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);

          if (grammarConcept != null) {
            boolean isDefaultViewStruct
                    = grammarConcept.getDirectSuccessor("структурный вид") != null;

            if ((!isDefaultViewStruct && findInStructRepresentationList(concept, relation == null ? 0 : relation.getId()) == null)
                    || (isDefaultViewStruct && findInTextRepresentationList(concept, relation == null ? 0 : relation.getId()) != null)) {
              return new Json[]{
                      uij.jtext(
                              synthesizeText(
                                      grammarConcept,
                                      metaConcept,
                                      concept))};
            }
          }
        }
      }
      {

        // More than 100 outgoing relations are paged in groups of 100. Example with 250: there are
        // ceil(2.5)=3 groups, groups 1 and 2 take 100 each, and group 3 starts at index 200 and
        // takes 250-200=50.
        long outRelationsLength = concept.getOutcomingRelationsAmount();

        Json prevChildrenLinks = null;
        Json nextChildrenLinks = null;
        Json otherChildrenLinksTop = null;
        Json otherChildrenLinksBottom = null;

        IRelationInt[] outRelations;
        if (outRelationsLength > 100) {
          // The group number is stored under 'группа' of the unfolded entry for this pair and
          // defaults to 1, so an unfolded entry for the pair is required here.
          IConceptInt groupNumberC = hashedUnfolds.get(new ConceptsPair(concept.getId(), relation == null ? 0 : relation.getId())).getDirectSuccessorByMeta("группа");
          int groupNumber = 1;
          if (null != groupNumberC) {
            groupNumber = ((Long) groupNumberC.getValue()).intValue();
          }
          // Links to earlier groups appear only from group 2 on, and links to later groups only
          // before the last group.
          if (groupNumber > 1) {
            // создаём ссылку на предыдущую группу
            prevChildrenLinks = uij.jsec(
                    "iwe-inline-form",
                    null,
                    insertSpaces(
                            getChildrenGroupLinksList(
                                    groupNumber, concept, relation == null ? 0 : relation.getId(), true)));
          }

          int maxGroupNumber = Double.valueOf(Math.ceil(outRelationsLength / 100.0)).intValue();

          if (groupNumber < maxGroupNumber) {
            // создаём ссылку на следующую группу
            nextChildrenLinks = uij.jsec(
                    "iwe-inline-form",
                    null,
                    insertSpaces(
                            getChildrenGroupLinksList(
                                    groupNumber, concept, relation == null ? 0 : relation.getId(), false)));

          }
          // The group bar reads: successors, links to earlier groups, the current group in bold,
          // links to later groups. It is placed above the children, and a dup() copy goes below
          // them so the two positions do not share one Json object.
          otherChildrenLinksTop = uij.jsec(
                  uij.jtext(
                          $$.$$("iwe_successors") + ":"),
                  uij.jspace(),
                  prevChildrenLinks,
                  prevChildrenLinks != null ? uij.jspace() : null,
                  uij.jklass(
                          "iwe-bold",
                          uij.jtext(
                                  makeGroupRepresentation(groupNumber, concept))),
                  nextChildrenLinks != null ? uij.jspace() : null,
                  nextChildrenLinks);
          otherChildrenLinksBottom = otherChildrenLinksTop.dup();

          // startOutRelNumber is zero-based, and the range call receives the start index and the
          // count.
          int startOutRelNumber = 100 * (groupNumber - 1);
          long outRelAmount = 100;
          if (100 * groupNumber > outRelationsLength) {
            outRelAmount = outRelationsLength - startOutRelNumber;
          }
          outRelations = concept.getOutcomingRelationsRange(startOutRelNumber, outRelAmount);
        } else {
          outRelations = concept.getOutcomingRelations();
        }

        // In link mode the tree becomes fund navigation. At the fund root only partitions and
        // relToBuffer are listed, under a partition only folders, and under a folder or the
        // personal fund only folders and inforesource roots.
        if (isLinkMode) {
          if (concept.is(fundRoot)) {
            IInforesource[] allGeneratedIrs = new IInforesource[0];
            boolean reduceIrs = false;

            // Enforce-edit mode lists every partition relation. Otherwise only the processed
            // resource's partition and the two fixed partitions are listed. In both cases
            // relToBuffer, looked up by name on the local generated root, goes first when present.
            if (isEnforceEditMode()) {


              List<IRelationInt> outRelsToPartitions = new ArrayList<IRelationInt>();
              for (IRelationInt outRel : outRelations) {
                if (partitionMetaConcept.is(outRel.getMetaRelationEnd())) {
                  if (reduceIrs) {
                    if (!checkIrsInSection(
                            outRel.getEnd().getName(),
                            allGeneratedIrs)) {
                      continue;
                    }
                  }
                  outRelsToPartitions.add(outRel);
                }
              }
              IRelationInt relToBuffer
                      = ((IConceptInt) local.generateFromRoot())
                      .getOutcomingRelation("\uD83D\uDCCB");
              if (relToBuffer != null) {
                outRelsToPartitions.add(0, relToBuffer);
              }
              outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
            } else {
              List<IRelationInt> outRelsToPartitions = new ArrayList<IRelationInt>();
              // The partition is the first segment of the processed resource's full path. A path
              // starting with a custom partition gives three entries, custom first. A path
              // starting with one of the two fixed names gives just those two, so neither is
              // listed twice.
              String currentPartitionName = Pathes.split(getCachedInforesourceFullPath(processedInforesource, false))[0];
              List<String> partitionNames = new ArrayList<>();
              if (!"Проблемно-независимая предметная область".equals(currentPartitionName)
                      && !"Платформа IACPaaS".equals(currentPartitionName)) {
                if (!reduceIrs
                        || checkIrsInSection(
                        currentPartitionName,
                        allGeneratedIrs)) {
                  partitionNames.add(currentPartitionName);
                }
              }
              if (!reduceIrs
                      || checkIrsInSection(
                      "Проблемно-независимая предметная область",
                      allGeneratedIrs)) {
                partitionNames.add("Проблемно-независимая предметная область");
              }
              if (!reduceIrs
                      || checkIrsInSection(
                      "Платформа IACPaaS",
                      allGeneratedIrs)) {
                partitionNames.add("Платформа IACPaaS");
              }
              for (String partitionName : partitionNames) {
                IRelationInt relToPartition
                        = concept.getOutcomingRelation(partitionName);
                if (relToPartition != null) {
                  outRelsToPartitions.add(relToPartition);
                }
              }
              IRelationInt relToBuffer
                      = ((IConceptInt) local.generateFromRoot())
                      .getOutcomingRelation("\uD83D\uDCCB");
              if (relToBuffer != null) {
                outRelsToPartitions.add(0, relToBuffer);
              }
              outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
            }
          } else if (metaConcept.is(partitionMetaConcept)) {
            // Under a partition, only relations whose meta end is the folder meta concept are
            // kept.
            List<IRelationInt> outRelsToFolders = new ArrayList<IRelationInt>();
            for (IRelationInt outRel : outRelations) {
              if (folderMetaConcept.is(outRel.getMetaRelationEnd())) {
                IInforesource[] allGeneratedIrs = new IInforesource[0];
                boolean reduceIrs = false;

                if (reduceIrs) {
                  if (!checkIrsInFolder(
                          outRel.getEnd(),
                          allGeneratedIrs)) {
                    continue;
                  }
                }
                outRelsToFolders.add(outRel);
              }
            }
            outRelations = outRelsToFolders.toArray(new IRelationInt[outRelsToFolders.size()]);
          } else if (metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) {
            // Under a folder or the personal fund, only relations to folders and to inforesource
            // roots are kept.
            List<IRelationInt> outRels = new ArrayList<IRelationInt>();
            for (IRelationInt outRel : outRelations) {
              if (outRel.getMetaRelationEnd().is(folderMetaConcept) || outRel.getMetaRelationEnd().is(iruoRootId)) {
                IInforesource[] allGeneratedIrs = new IInforesource[0];
                boolean reduceIrs = false;

                if (reduceIrs) {
                  if (!checkIrInIrs(
                          outRel.getEnd().getInforesource(),
                          allGeneratedIrs)) {
                    continue;
                  }
                }
                outRels.add(outRel);
              }
            }
            // Only the personal-fund node gets relToBuffer put in front.
            if (metaConcept.is(myFundMetaConcept)) {
              IRelationInt relToBuffer
                      = ((IConceptInt) local.generateFromRoot())
                      .getOutcomingRelation("\uD83D\uDCCB");
              if (relToBuffer != null) {
                outRels.add(0, relToBuffer);
              }
            }
            outRelations = outRels.toArray(new IRelationInt[outRels.size()]);
          }
        }

        // With a group bar, the array gains two slots: index 0 holds the top bar and the last
        // index the bottom bar, so child i goes to index i+1.
        boolean childGroupsShown = false;
        if (otherChildrenLinksTop == null) {
          result = new Json[outRelations.length];
        } else {
          result = new Json[outRelations.length + 2];
          result[0] = otherChildrenLinksTop;
          result[outRelations.length + 1] = otherChildrenLinksBottom;
          childGroupsShown = true;
        }

        long cId = concept.getId();

        long firstOutRelationId = 0;
        long lastOutRelationId = 0;
        {
          // First and last ids are taken over all outgoing relations, not just the current page,
          // so the move buttons reflect absolute position. For example, the first child of group 2
          // can still move up.
          IRelationInt[] allOutRelations = concept.getOutcomingRelations();
          if (allOutRelations.length > 0) {
            firstOutRelationId = allOutRelations[0].getId();
            lastOutRelationId = allOutRelations[allOutRelations.length - 1].getId();
          }
        }

        FundFacet ff = IacpaasToolboxImpl.get().fund();

        for (int i = 0; i < outRelations.length; i++) {
          try {

            // Once the UI size limit is reached, an error block takes this child's slot and the
            // loop stops. The later slots stay null.
            if (uij.jmaxUISizeReached()) {
              int index = i + (childGroupsShown ? 1 : 0);
              result[index] = uij.jsec(
                      "iwe-error",
                      null,
                      uij.jtext(
                              $$.$$("impossible_display_successors_text"),
                              $$.$$("impossible_display_successors_hint")
                      )
              );

              break;
            }

            long relToChildId = outRelations[i].getId();
            IConceptInt child = (IConceptInt) outRelations[i].getEnd();
            long childId = child.getId();

            IRelationInt metaRelation = outRelations[i].getMetaRelation();
            IConcept metaEnd = metaRelation.getEnd();

            ConceptType childType = child.getType();
            boolean isNonterminal = child.isNonterminal();

            boolean isIruoRoot = child.is(iruoRootId);

            boolean needsMouseOver = true;

            // Make-current is offered for nonterminals outside link mode, except the primal root.
            boolean showCurrIcon =
                    isNonterminal && !isLinkMode && !isIruoRoot;
            // Per-child access is derived from prevAccess. Any access other than null or FULL
            // counts as read-only for the buttons of this row.
            IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(
                    child, isViewOnly, hasAccessTable, local, runningService, prevAccess);
            boolean noModifyByReadCredentials = access != null
                    && access != IweCredentials.Access.FULL;


            boolean hideModificationIcons = isLinkMode || isViewOnly || isReadOnlyMode || noModifyByReadCredentials;
            boolean showDeleteIcon = !hideModificationIcons;
            boolean showMoveIcons = !hideModificationIcons;
            // Editing is also withheld when the meta relation both must create a link and is
            // copy-specified.
            boolean showEditIcon = !hideModificationIcons &&
                    !(
                            metaRelation.mustCreateLink() && metaRelation.isCopySp()
                    );
            boolean showInfoIcon = !isLinkMode;

            Json conceptComment = null;
            Json conceptSymbol = null;
            Json inRelationsSymbol = null;
            Json depCloneSymbol = null;
            Json originalConceptSymbol = null;
            Json meta = null;
            Json curr = null;
            Json delete = null;
            Json edit = null;
            Json moveUp = null;
            Json moveToTop = null;
            Json moveDown = null;
            Json moveToBottom = null;
            Json saveBlob = null;
            Json spec = null;
            Json restr = null;
            Json infoIcon = null;

            boolean outLink = false;
            boolean saveLink = false;

            boolean isMetaEditing = isMetaEditing(metaRelation);
            boolean showAutoGeneratedText = !isLinkMode && !isReadOnlyMode && !isMetaEditing && !isNonterminal;

            IConceptInt agen = null;

            Json conceptInfo;

            // если в непосредственно раскрытом в данный момент понятии
            if (hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
              // не показываем инструментов его редактирования
              showCurrIcon = false;
              showEditIcon = false;
              showDeleteIcon = false;
              showMoveIcons = false;
              showInfoIcon = false;
              // отображаем его инструментами режима
              conceptInfo = generateFormForConcept(
                      child,
                      outRelations[i],
                      metaEnd,
                      false,
                      isViewOnly,
                      prevAccess,
                      null
              );
              needsMouseOver = false;
            } else {

              // Meta hint beside the child: skipped in meta editing, and otherwise built the same
              // way as the header's meta part.
              if (!isMetaEditing) {
                if (!metaRelation.isCopySp()) {
                  // показываем подсказку мета-понятия
                  if (isLinkMode && metaEnd.is(iruoRootId)) {

                    // In link mode with the primal meta concept, the meta is taken from the child
                    // itself: the meta root for a root, or else the meta relation of its first
                    // incoming relation from the same resource.
                    IRelationInt correctedMetaRelation = null;
                    IConcept endMetaConcept;
                    if (childType == ConceptType.ROOT) {
                      endMetaConcept
                              = ((IInforesourceInt) child.getInforesource().getMetaInforesource()).getRoot();
                    } else {
                      correctedMetaRelation = child.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
                      endMetaConcept = correctedMetaRelation.getEnd();
                    }

                    // не показываем для мета-ИРУО
                    if (!endMetaConcept.is(iruoRootId)
                            // и базовых ИРУО IACPaaS
                            && !endMetaConcept.getInforesource().is(IacpaasToolboxImpl.get().storage().getInitialInforesource())
                    ) {
                      Json metaHint = getMetaHint(correctedMetaRelation, endMetaConcept);
                      meta = uij.jsec(
                              "iwe-inline-form",
                              null,
                              uij.jtext(
                                      "[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]"),
                              metaHint == null ? null : uij.jspace(),
                              metaHint
                      );
                    }
                  } else {
                    // Normal case: the meta end is shown in brackets, Λ for the primal concept
                    // with the hint 'Язык ИРУО', and the meta hint follows when getMetaHint gives
                    // one.
                    Json metaHint = getMetaHint(metaRelation, metaEnd);
                    meta = uij.jsec(
                            "iwe-inline-form",
                            null,
                            uij.jtext(
                                    "[" + (
                                            metaEnd.is(iruoRootId)
                                                    ? "\u039b"
                                                    : getTranslation(metaEnd, metaRelation)) + "]",
                                    metaEnd.is(iruoRootId)
                                            ? "Язык ИРУО"
                                            : null
                            ),
                            metaHint == null ? null : uij.jspace(),
                            metaHint
                    );
                  }
                } else {
                  // For copy-specified meta relations the meta part is shown only if a deep meta
                  // text or a meta hint exists.
                  String metaConceptRichNameOrValue = "";
                  String deepMetaText = getDeepMetaText(outRelations[i], metaRelation);
                  if (null != deepMetaText) {
                    metaConceptRichNameOrValue = deepMetaText;
                  }
                  Json metaHint = getMetaHint(metaRelation, metaEnd);
                  if (metaHint != null || !"".equals(metaConceptRichNameOrValue)) {
                    meta = uij.jsec(
                            "iwe-inline-form",
                            null,
                            uij.jtext(
                                    metaConceptRichNameOrValue),
                            metaHint
                    );
                  }
                }
              }

              // Move buttons compare the relation id with the absolute first and last ids and are
              // gated by the same modes as the other modifying buttons.
              moveUp = !isLinkMode && !isReadOnlyMode && !isViewOnly && relToChildId != firstOutRelationId && showMoveIcons ? uij.jiconButton(
                      "iwe-move-up",
                      "num",
                      $$.$$("move_up"),
                      ui.params("rId", relToChildId,
                              "cId", cId,
                              "rRel", "fals"
                      )) : null;
              moveToTop = !isLinkMode && !isReadOnlyMode && !isViewOnly && relToChildId != firstOutRelationId && showMoveIcons ? uij.jiconButton(
                      "iwe-move-up-full",
                      "num",
                      $$.$$("move_top"),
                      ui.params("rId", relToChildId,
                              "cId", cId,
                              "rRel", "fals",
                              "full", "true")) : null;
              moveDown = !isLinkMode && !isReadOnlyMode && !isViewOnly && relToChildId != lastOutRelationId && showMoveIcons ? uij.jiconButton(
                      "iwe-move-down",
                      "num",
                      $$.$$("move_down"),
                      ui.params("rId", relToChildId,
                              "cId", cId,
                              "rRel", "true")) : null;
              moveToBottom = !isLinkMode && !isReadOnlyMode && !isViewOnly && relToChildId != lastOutRelationId && showMoveIcons ? uij.jiconButton(
                      "iwe-move-down-full",
                      "num",
                      $$.$$("move_bottom"),
                      ui.params("rId", relToChildId,
                              "cId", cId,
                              "rRel", "true",
                              "full", "true")) : null;

              saveBlob = null;
              // Blob download for BLOB terminal values outside link mode, in the editor/viewer
              // service.
              if (childType == ConceptType.TERMINAL_VALUE && !isLinkMode) {
                if (child.getValueType() == ValueType.BLOB && isIweIwvService()) {
                  saveBlob = uij.jiconButton(
                          "iwe-save-blob",
                          "blob",
                          "Сохранить двоичные данные в файл",
                          ui.params(
                                  "cId", childId
                          )
                  );
                }
              }

              // Comment precedence as in the header: the relation comment first, and the concept
              // comment when that is empty.
              String comment = outRelations[i].getComment();
              if ("".equals(comment)) {
                comment = child.getComment();
              }
              if (!"".equals(comment)) {
                conceptComment = uij.jtext("*", getTranslation(comment));
              }

              IInforesourceInt childIR = (IInforesourceInt) child.getInforesource();

              // Specifier and restrictor texts appear only in meta editing outside link mode. The
              // restrictor is omitted for PROXY.
              spec = isMetaEditing && !isLinkMode ? uij.jtext(
                      "(" + outRelations[i].getEndSp().toString() + ")", outRelations[i].getEndSp().prompt()) : null;
              restr = isMetaEditing && !isLinkMode && RelationSpecifierType.PROXY != outRelations[i].getEndSp() ? uij.jtext(
                      "(" + outRelations[i].getRestrictorType().toString() + ")", outRelations[i].getRestrictorType().prompt()) : null;

              // A child from another inforesource than the current concept's is drawn as an
              // outgoing link. In link mode this applies only away from fund navigation: the meta
              // relation must not start at a partition, the personal fund or a folder, the child's
              // resource must differ from the parent's, and the buffer meta concept must be at
              // neither end.
              if (!childIR.is(currentConcept.getInforesource()) && (!isLinkMode || !metaRelation.getBegin().is(partitionMetaConcept) && !metaRelation.getBegin().is(myFundMetaConcept) && !metaRelation.getBegin().is(folderMetaConcept)
                      && !concept.getInforesource().is(childIR)
                      && !metaRelation.getEnd().is(bufferMetaConcept) && !metaRelation.getBegin().is(bufferMetaConcept)
              )) {
                // понятие из другого инфоресурса отображается как ссылка
                IConcept currUser = ((IRunningServiceInt) runningService).getUser();
                String irPath = getCachedInforesourceFullPath(childIR, true);
                Json linkSymbol;
                // The → hint names the target resource, plus either the concept path or, for an
                // unreadable personal-fund resource, just the concept name.
                if (ConceptType.ROOT == childType) {
                  linkSymbol = uij.jtext("\u2192",
                          "ссылка на корневое понятие инфоресурса '" + irPath + "'");
                } else {
                  boolean doNotShowFullPath
                          = ff.isInforesourceInPersonalFund(childIR) && !ff.userHasReadAccessToIr(childIR, currUser);
                  String pathToConceptHint
                          = doNotShowFullPath
                          ? " на понятие: '" + DataConverter.getConceptNameOrStringedValue(child) + "' (путь скрыт)"
                          : " на понятие '" + childIR.getName() + InforesourcePathes.getPathFromRoot(child, true) + "'";
                  linkSymbol = uij.jtext("\u2192",
                          "ссылка в инфоресурс '" + irPath + "'" + pathToConceptHint);
                }
                // The label shows Λ for the primal root, and otherwise the translated name with a
                // size hint: blob byte size or string length, formatted with %,d and the default
                // locale's grouping, for example 12,345 in an English locale.
                Json linkConcept
                        = isIruoRoot
                        ? uij.jtext("\u039b", "Язык ИРУО")
                        : uij.jtext(
                        getTranslation(child, outRelations[i]),
                        childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.BLOB ?
                                $$.$$("inforesource_size_title") + ": " + String.format("%,d", ((Blob) child.getValue()).getSize()) :
                                childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.STRING ?
                                        $$.$$("string_length_title") + ": " + String.format("%,d", ((String) child.getValue()).length()) :
                                        null
                );
                // Make-current into another resource requires the user to be its owner, user "1",
                // or one of its read or write users.
                if (showCurrIcon && (currUser.is(ff.getInforesourceOwner(childIR))
                        || "1".equals(currUser.getName())
                        || ff.isInforesourceReadUser(childIR, currUser)
                        || ff.isInforesourceWriteUser(childIR, currUser))) {
                  curr = uij.jiconButton(
                          "iwe-make-current",
                          "cur",
                          $$.$$("iwe_make_current_view"),
                          ui.params("cId",
                                  childId,
                                  "mcId",
                                  ((IConceptInt) metaEnd).getId(),
                                  "rId",
                                  relToChildId)
                  );
                }
                // Outside meta editing, a linked concept cannot be edited from this row.
                if (!isMetaEditing) {
                  showEditIcon = false;
                }
                {
                  if (showEditIcon) {
                    edit = uij.jiconButton(
                            "iwe-open-editor",
                            "oed",
                            $$.$$("iwe_open_editor"),
                            ui.params("cId", childId, "rId", relToChildId));
                  }
                }
                // Delete removes the relation. Generated and violated relations are checked only
                // in meta editing, and their descriptions become the warning.
                if (showDeleteIcon) {
                  boolean hasGeneratedRelations = false;

                  IRelation[] generatedRelations = null;
                  boolean hasGeneratedAfterProxyRelations = false;

                  IRelation[] generatedForAfterProxyRelations = null;
                  if (isMetaEditing) {
                    if (RelationSpecifierType.PROXY != outRelations[i].getEndSp()) {
                      generatedRelations = outRelations[i].getGeneratedRelations();
                      hasGeneratedRelations = generatedRelations.length > 0;
                    } else {
                      IRelationEditor relationEditor = outRelations[i].getEditorUnsafe();
                      generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                      hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
                    }
                  }
                  // Without dependencies, a plain delete icon and a short confirmation are used.
                  if (!hasGeneratedRelations && !hasGeneratedAfterProxyRelations) {
                    delete = uij.jiconButton(
                            "iwe-delete",
                            "del",
                            $$.$$("iwe_delete"),
                            $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?",
                            ui.params("rDel", relToChildId, "cId", cId));
                  } else {
                    String hint
                            = (
                            hasGeneratedRelations
                                    ? getGeneratedRelationsInfo(generatedRelations)
                                    : ""
                    )
                            + (
                            hasGeneratedAfterProxyRelations
                                    ? getRelationsInfo(generatedForAfterProxyRelations, true, true)
                                    : ""
                    );
                    delete = uij.jiconButton(
                            "iwe-delete-with-warning",
                            "del",
                            $$.$$("iwe_delete") + " " + hint,
                            $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?\\n" + hint,
                            ui.params("rDel", relToChildId, "cId", cId));
                  }
                }
                // The info button on an outgoing link carries gen=true, unlike the one on ordinary
                // children.
                if (!isLinkMode) {
                  infoIcon = uij.jiconButton(
                          "iwe-info",
                          "info",
                          $$.$$("iwe_info"),
                          false,
                          ui.params("rId", relToChildId, "cId", childId, "gen", "true"));
                }

                Json showAsText = null;
                Json showAsStructure = null;
                Json textRepresentation = null;
                // Linked concepts that are displayed as text get the synthesized text added under
                // the link line.
                if (!isMetaEditing && hasLookupTables) {

                  IConceptInt grammarConcept = getLookupTableGrammar(metaEnd);

                  if (grammarConcept != null) {
                    boolean isDefaultViewStruct
                            = grammarConcept.getDirectSuccessor("структурный вид") != null;

                    if ((isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) == null)
                            || (!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) != null)) {
                      showAsText = uij.jiconButton(
                              "iwe-to-text",
                              "stxt",
                              "show-text-view",
                              ui
                                      .params("cId", childId, "rId", relToChildId));
                    } else if ((!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) == null)
                            || (isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) != null)) {
                      showAsStructure =
                              uij.jiconButton(
                                      "iwe-to-struct",
                                      "stct",
                                      "отобразить в структурном виде",
                                      ui.params("cId", childId, "rId", relToChildId));
                      textRepresentation = uij.jtext(
                              synthesizeText(
                                      grammarConcept,
                                      metaEnd,
                                      child));
                    }
                  }
                }

                conceptInfo
                        = uij.jsec(
                        linkSymbol,
                        uij.jspace(),
                        linkConcept,
                        conceptComment == null ? null : uij.jspace(),
                        conceptComment,
                        meta != null ? uij.jspace() : null,
                        meta,
                        uij.jspace(),
                        spec, spec != null ? uij.jspace() : null,
                        restr, restr != null ? uij.jspace() : null,
                        uij.jsec(
                                "iwe-concept-buttons",
                                null,
                                curr,
                                edit,
                                delete,
                                moveToTop,
                                moveUp,
                                moveDown,
                                moveToBottom,
                                showAsText,
                                showAsStructure,
                                infoIcon
                        )
                );
                if (textRepresentation != null) {
                  conceptInfo = uij.jblocks(conceptInfo, textRepresentation);
                }
                // outLink sends this child through the placement branch below, which adds no
                // further buttons because they are already in conceptInfo.
                outLink = true;
              } else {
                // если понятие уже раскрывалось выше по линии предков - отображаем как невозможное для раскрытия, так как ведет к циклам
                if (unfoldedConceptsIds.contains(childId) && checkLoopOrCycle(concept, child)) {
                  conceptSymbol = isNonterminal ? uij.jklass("iwe-concept-disabled", uij.jtext("\u25ba", $$.$$("unfolding_disabled"))) : null;
                  conceptInfo = uij.jklass("iwe-concept-disabled", uij.jtext(getTranslation(child, outRelations[i]), $$.$$("unfolding_disabled")));

                  if (!isMetaEditing) {
                    showEditIcon = false;
                  }
                  showCurrIcon = false;
                } else {
                  // Nonterminal symbol: a dedicated marker for the primal root; a disabled ► once
                  // the state holds more than 1000 unfolded concepts; otherwise a link that
                  // unfolds the whole subgraph (mode funf).
                  conceptSymbol
                          = isNonterminal
                          ? isIruoRoot
                          ? uij.jtext("\u262f", "корневая вершина информационного ресурса 'Язык для описания Информации Различных Уровней Общности'")
                          : currentState.getDirectSuccessor("развернутые понятия").getDirectSuccessors().length > 1000
                          ? uij.jklass("iwe-concept-disabled", uij.jtext("\u25ba", "полное раскрытие невозможно, так как количество уже отображенных понятий информационного ресурса превышает " + 1000))
                          : uij.jlink(
                          "\u25ba",
                          $$.$$("unfold_subgraph"),
                          false,
                          ui.params("act", "ufld", "mode", "funf", "cId", childId, "rId", relToChildId))
                          : null;
                  // Terminals show their text with the same size hint as links. Nonterminals
                  // become a link that shows their successors (act ufld), and the primal root
                  // shows Λ.
                  conceptInfo
                          = !isNonterminal
                          ? uij.jtext(
                          getTranslation(child, outRelations[i])
                          ,
                          childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.BLOB ?
                                  $$.$$("inforesource_size_title") + ": " + String.format("%,d", ((Blob) child.getValue()).getSize()) :
                                  childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.STRING ?
                                          $$.$$("string_length_title") + ": " + String.format("%,d", ((String) child.getValue()).length()) :
                                          null
                  )
                          : isIruoRoot
                          ? uij.jtext("\u039b", "Язык ИРУО")
                          : uij.jlink(getTranslation(child, outRelations[i]),
                          $$.$$("show_successors"),
                          ui.params("act", "ufld", "cId", childId, "rId", relToChildId)
                  );

                  if (showAutoGeneratedText) {
                    agen = findInAutoGenerated(child, relToChildId);
                  }
                }
                // The dependent-clone hint is built the same way as in generateConceptHeader, with
                // the path hidden for unreadable personal-fund originals.
                IConcept originalConcept = child.getOriginalConcept();
                if (originalConcept != null) {
                  IInforesourceInt originalConceptIR = (IInforesourceInt) originalConcept.getInforesource();
                  if (childIR.is(originalConceptIR)) {
                    depCloneSymbol = uij.jtext("\u2195",
                            $$.$$("dep_clone_of_concept_0",
                                    "'" + childIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'")
                    );
                  } else {
                    {
                      String hint;

                      if (ConceptType.ROOT == originalConcept.getType()) {
                        hint = "зависимый клон корневого понятия инфоресурса "
                                + "'"
                                + getCachedInforesourceFullPath(originalConceptIR, true)
                                + "'";
                      } else {
                        boolean doNotShowFullPath
                                = ff.isInforesourceInPersonalFund(originalConceptIR) && !ff.userHasReadAccessToIr(originalConceptIR, ((IRunningServiceInt) runningService).getUser());
                        String pathToConceptHint
                                = doNotShowFullPath
                                ? "(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept) + "', путь скрыт)"
                                : "(путь к понятию: '" + originalConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "')";
                        hint = "зависимый клон понятия из инфоресурса "
                                + "'" + getCachedInforesourceFullPath(originalConceptIR, true) + "' "
                                + pathToConceptHint;
                      }
                      depCloneSymbol = uij.jtext("\u2195", hint);
                    }
                  }
                }

                // Clone marker: the number of clones and of distinct resources holding them.
                IConcept[] clonedConcepts = child.getClonedConcepts();
                if (clonedConcepts.length > 0) {
                  Set<Long> irSet = new HashSet<>();

                  for (IConcept clonedConcept : clonedConcepts) {
                    irSet.add(((IInforesourceInt) clonedConcept.getInforesource()).getId());
                  }
                  originalConceptSymbol = uij.jtext("\u2732",
                          $$.$$("clones_amount_hint_01",
                                  clonedConcepts.length,
                                  irSet.size()
                          )
                  );
                }

                IRelationInt[] relsFromSameIr = child.getIncomingRelations(true);
                IRelationInt[] relsFromOtherIrs = getIncomingRelations(child, true);

                IRelationInt[] incomingRelations
                        = ArrayUtils.addAll(
                        relsFromSameIr,
                        relsFromOtherIrs
                );
                // Marker for more than one incoming relation. Unlike the header, there is no
                // buffer exception here.
                if (incomingRelations.length > 1) {
                  {
                    Set<Long> irSet = new HashSet<>();

                    for (IRelation ir : incomingRelations) {
                      irSet.add(
                              ((IInforesourceInt) ir.getBegin().getInforesource())
                                      .getId()
                      );
                    }
                    inRelationsSymbol = uij.jtext("\u2b43",
                            $$.$$("in_rels_amount_hint_01",
                                    incomingRelations.length,
                                    irSet.size()
                            )
                    );
                  }
                }

                // The link mode string is read from 'ссылка' and then 'режим' in the state, and
                // only in link mode.
                String linkMode = "";
                if (isLinkMode) {
                  linkMode = (String) currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
                }

                // Link-mode forms are tried in order: save link, save dependent clone (not for the
                // primal root), then the context, formulas and translations choices for
                // inforesource roots. Any match sets saveLink, so the child is placed without the
                // ordinary buttons.
                saveLink = isLinkMode
                        && canSaveLinkToConcept(outRelations[i], metaRelation, linkMode, null);
                if (saveLink) {
                  conceptInfo = generateSaveLinkForm(
                          child,
                          childType,
                          conceptSymbol,
                          null,
                          inRelationsSymbol,
                          originalConceptSymbol,
                          depCloneSymbol,
                          conceptInfo,
                          meta,
                          outRelations[i],
                          conceptComment,
                          meta != null,
                          null,
                          null);
                } else if (isLinkMode && !isIruoRoot && canSaveDepClone(outRelations[i], metaRelation, linkMode, null)) {
                              conceptInfo = generateSaveDepCloneForm(
                                      child,
                                      childType,
                                      conceptSymbol,
                                      null,
                                      inRelationsSymbol,
                                      originalConceptSymbol,
                                      depCloneSymbol,
                                      conceptInfo,
                                      meta,
                                      outRelations[i],
                                      conceptComment,
                                      meta != null,
                                      null,
                                      null);
                              saveLink = true;
                            } else if (isLinkMode && "cntx".equals(linkMode) && childType == ConceptType.ROOT) {
                              conceptInfo
                                      = uij.jform(
                                      "fLnk",
                                      uij.jsec(
                                              conceptSymbol,
                                              conceptSymbol == null ? null : uij.jspace(),
                                              inRelationsSymbol,
                                              inRelationsSymbol == null ? null : uij.jspace(),
                                              originalConceptSymbol,
                                              originalConceptSymbol == null ? null : uij.jspace(),
                                              depCloneSymbol,
                                              depCloneSymbol == null ? null : uij.jspace(),
                                              conceptInfo,
                                              conceptComment == null ? null : uij.jspace(),
                                              conceptComment,
                                              meta == null ? null : uij.jspace(),
                                              meta,
                                              uij.jspace(),
                                              uij.jsec(
                                                      "iwe-concept-buttons",
                                                      null,
                                                      uij.jiconButton(
                                                              "iwe-add-context",
                                                              "seir",
                                                              "добавить инфоресурс в конец списка контекстных инфоресурсов",
                                                              ui.params(
                                                                      "mode", "cntx",
                                                                      "irid", childIR.getId())))
                                      )
                              );
                              saveLink = true;
                            } else if (isLinkMode && "frml".equals(linkMode) && childType == ConceptType.ROOT && childIR.getMetaInforesource().is(formulasStructureIr)) {
                              conceptInfo
                                      = uij.jform(
                                      "fLnk",
                                      uij.jsec(
                                              conceptSymbol,
                                              conceptSymbol == null ? null : uij.jspace(),
                                              inRelationsSymbol,
                                              inRelationsSymbol == null ? null : uij.jspace(),
                                              originalConceptSymbol,
                                              originalConceptSymbol == null ? null : uij.jspace(),
                                              depCloneSymbol,
                                              depCloneSymbol == null ? null : uij.jspace(),
                                              conceptInfo,
                                              conceptComment == null ? null : uij.jspace(),
                                              conceptComment,
                                              meta == null ? null : uij.jspace(),
                                              meta,
                                              uij.jspace(),
                                              uij.jsec(
                                                      "iwe-concept-buttons",
                                                      null,
                                                      uij.jiconButton(
                                                              "iwe-set-formulas",
                                                              "seir",
                                                              "установить инфоресурс в качестве инфоресурса с формулами",
                                                              ui.params(
                                                                      "mode", "frml",
                                                                      "irid", childIR.getId()))))
                                      );
                              saveLink = true;
                            } else if (isLinkMode && "trns".equals(linkMode) && childType == ConceptType.ROOT && childIR.getMetaInforesource().is(langResStructureIr)) {
                              conceptInfo
                                      = uij.jform(
                                      "fLnk",
                                      uij.jsec(
                                              conceptSymbol,
                                              conceptSymbol == null ? null : uij.jspace(),
                                              inRelationsSymbol,
                                              inRelationsSymbol == null ? null : uij.jspace(),
                                              originalConceptSymbol,
                                              originalConceptSymbol == null ? null : uij.jspace(),
                                              depCloneSymbol,
                                              depCloneSymbol == null ? null : uij.jspace(),
                                              conceptInfo,
                                              conceptComment == null ? null : uij.jspace(),
                                              conceptComment,
                                              meta == null ? null : uij.jspace(),
                                              meta,
                                              uij.jspace(),
                                              uij.jsec(
                                                      "iwe-concept-buttons",
                                                      null,
                                                      uij.jiconButton(
                                                              "iwe-set-lang-res",
                                                              "seir",
                                                              $$.$$("translation_ir_select_make"),
                                                              ui.params(
                                                                      "mode", "trns",
                                                                      "irid", childIR.getId()))))
                                      );
                              saveLink = true;
                            }
              }
            }

            // Placement for link and selection rows. The last concept, or the last linked pair, is
            // highlighted, anchored unless do-not-scroll is set, and given search buttons if it is
            // the last concept. Any other row gets the mouse-over class. An unfolded child always
            // takes the first branch and, because needsMouseOver is false for it, stays unwrapped.
            if (saveLink || outLink) {
              int index = i + (childGroupsShown ? 1 : 0);
              result[index] = conceptInfo;
              boolean needMarkAsLastConcept = needMarkAsLastConcept(child, relToChildId);
              if (!needMarkAsLastConcept && !isLastLinkedConceptAndRel(child, relToChildId) || hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                if (needsMouseOver) {
                  result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                }
              } else {
                if (isDoNotScroll()) {
                  result[index] = uij.jklass("iwe-last-concept", result[index]);
                } else {
                  result[index] = uij.janchor(uij.jklass("iwe-last-concept", result[index]));
                }
                if (needMarkAsLastConcept
                        && needAddSearchScrollsToLastConceptAndRel()
                        ) {
                  result[index] = enrichWithSearchScrollButtons(result[index]);
                }
              }
            } else {
              // Ordinary child: the make-current hint says view when the child is view-only,
              // read-only or access-restricted.
              if (showCurrIcon) {
                curr = uij.jiconButton(
                        "iwe-make-current",
                        "cur",
                        (isViewOnly || isReadOnlyMode || noModifyByReadCredentials) ? $$.$$("iwe_make_current_view") : $$.$$("iwe_make_current_edit"),
                        ui.params("cId",
                                childId,
                                "mcId",
                                ((IConceptInt) metaEnd).getId(),
                                "rId",
                                relToChildId)
                );
              }
              if (showEditIcon) {
                edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"),
                        ui.params("cId", childId, "rId", relToChildId));
              }

              boolean hasGeneratedRelations = false;
              boolean hasGeneratedAfterProxyRelations = false;
              boolean hasClonedConcepts = false;

              IRelation[] generatedRelations = null;
              IRelation[] generatedForAfterProxyRelations = null;
              IConcept[] clonedConcepts = null;

              if (showDeleteIcon) {
                boolean hasRelationsFromOtherIrs = false;

                IRelation[] relsFromOtherIrs = null;
                // As in the header, clones and outside relations are reported only for a non-root
                // child with at most one incoming relation from its own resource.
                boolean hasOnlyInRelFromSameIr = child.getIncomingRelations(true).length <= 1;

                // Generated relations are checked for non-PROXY relations, and violated relations
                // for PROXY in meta editing.
                if (RelationSpecifierType.PROXY != outRelations[i].getEndSp()) {
                  generatedRelations = outRelations[i].getGeneratedRelations();
                  hasGeneratedRelations = generatedRelations.length > 0;
                } else if (isMetaEditing) {
                  IRelationEditor relationEditor = outRelations[i].getEditorUnsafe();
                  generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                  hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
                }

                if (hasOnlyInRelFromSameIr && ConceptType.ROOT != childType) {

                  clonedConcepts = child.getClonedConcepts();
                  hasClonedConcepts = clonedConcepts.length > 0;

                  relsFromOtherIrs = getIncomingRelations(child, true);
                  hasRelationsFromOtherIrs = relsFromOtherIrs.length > 0;
                }

                // With any dependency, the delete icon switches to the warning variant and its
                // confirmation lists the dependencies in the same order as in the header.
                if (hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs || hasGeneratedAfterProxyRelations) {
                  String hint
                          = (hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) + " " : "")
                          + (hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) + " " : "")
                          + (hasGeneratedAfterProxyRelations ? getRelationsInfo(generatedForAfterProxyRelations, true, true) + " " : "")
                          + (hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(relsFromOtherIrs) + " " : ""
                  );
                  delete = uij.jiconButton(
                          "iwe-delete-with-warning",
                          "del",
                          $$.$$("iwe_delete") + " " + hint,
                          $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?\\n" + hint,
                          ui.params("rDel", relToChildId, "cId", cId));
                } else {
                  delete = uij.jiconButton(
                          "iwe-delete",
                          "del",
                          $$.$$("iwe_delete"),
                          $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?",
                          ui.params("rDel", relToChildId, "cId", cId));
                }
              }
              // Info button without gen. It is absent in link mode and for unfolded children.
              if (showInfoIcon) {
                infoIcon = uij.jiconButton("iwe-info", "info",
                        $$.$$("iwe_info"),
                        false,
                        ui.params("rId", relToChildId, "cId", childId));
              }
              {
                Json autoGeneratedInfo = null;
                if (agen != null) {
                  autoGeneratedInfo = uij.jklass(
                          "iwe-concept-subheader",
                          uij.jtext(
                                  "(" + $$.$$("created_automatically") + " "
                                          + DataConverter.date2strNoMillisec(
                                          (Date) agen.getDirectSuccessorByMeta("дата").getValue())
                                          + ")"
                          )
                  );
                }
                int index = i + (childGroupsShown ? 1 : 0);
                result[index] = uij.jsec(
                        conceptSymbol,
                        conceptSymbol == null ? null : uij.jspace(),
                        inRelationsSymbol,
                        inRelationsSymbol == null ? null : uij.jspace(),
                        originalConceptSymbol,
                        originalConceptSymbol == null ? null : uij.jspace(),
                        depCloneSymbol,
                        depCloneSymbol == null ? null : uij.jspace(),
                        conceptInfo,
                        conceptComment == null ? null : uij.jspace(),
                        conceptComment,
                        meta != null ? uij.jspace() : null,
                        meta,
                        spec != null ? uij.jspace() : null,
                        spec,
                        restr != null ? uij.jspace() : null,
                        restr,
                        curr != null || edit != null || saveBlob != null || delete != null || moveToTop != null || moveUp != null || moveDown != null || moveToBottom != null || infoIcon != null
                                ? uij.jspace() : null,
                        uij.jsec(
                                "iwe-concept-buttons",
                                null,
                                curr,
                                edit,
                                saveBlob,
                                delete,
                                moveToTop,
                                moveUp,
                                moveDown,
                                moveToBottom,
                                infoIcon
                        ),
                        autoGeneratedInfo
                );
                // The same last-concept marking rule as for link rows.
                boolean needMarkAsLastConcept = needMarkAsLastConcept(child, relToChildId);
                if (!needMarkAsLastConcept && !isLastLinkedConceptAndRel(child, relToChildId) || hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                  if (needsMouseOver) {
                    result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                  }
                } else {
                  if (isDoNotScroll()) {
                    result[index] = uij.jklass("iwe-last-concept", result[index]);
                  } else {
                    result[index] = uij.janchor(uij.jklass("iwe-last-concept", result[index]));
                  }
                  if (needMarkAsLastConcept
                          && needAddSearchScrollsToLastConceptAndRel()
                          ) {
                    result[index] = enrichWithSearchScrollButtons(result[index]);
                  }
                }
              }
            }

          } catch (StorageException ex) {
            // A failure for one child fills only that child's slot with an error, and the loop
            // goes on to the next child.
            L.error("При отображении child возникла ошибка: ", ex);
            int index = i + (childGroupsShown ? 1 : 0);
            result[index] = uij.jsec(
                    "iwe-error",
                    null,
                    uij.jtext(
                            $$.$$("cannot_show_child_text"),
                            $$.$$("cannot_show_child_hint") + ": " + ex.getMessage()
                    )
            );
          }
        }
        // An empty result, meaning no outgoing relations after filtering, becomes a single
        // 'iwe_no_successors' entry. With a group bar the array is never empty.
        if (result.length == 0) {
          result = new Json[1];
          result[0] = uij.jklass("iwe-concept-disabled", uij.jtext($$.$$("iwe_no_successors")));
        }
      }
    } catch (StorageException ex) {
      // A failure outside the per-child loop replaces the whole list with one error block.
      L.error("При отображении concept-children возникла ошибка: ", ex);
      result = new Json[1];
      result[0] = uij.jsec(
              "iwe-error",
              null,
              uij.jtext(
                      $$.$$("cannot_show_children_text"),
                      $$.$$("cannot_show_children_hint") + ": " + ex.getMessage()
              )
      );
    }
    return result;
  }

	/**
	 * The info content is computed for currentConcept; showInfoConcept only supplies the 'только
	 * порожденные отношения' flag. With the flag set, external concept info replaces incoming
	 * relations and clones. Generations are always listed, and full completeness is shown for
	 * nonterminals: for the whole resource at its root, and for the subgraph otherwise.
	 */
	private Json generateConceptAndRelationInfo(IConceptInt showInfoConcept, boolean isViewOnly) throws PlatformException
	{
		boolean onlyGeneratedRels = showInfoConcept.hasDirectSuccessorWithNameOrValue("только порожденные отношения");
		IConceptInt user = ((IRunningServiceInt) runningService).getUser();
		IInforesourceInt stateIr = (IInforesourceInt)currentConcept.getInforesource();
		return uij.jblocks(
			getDatesAndUsersInfo(currentConcept),
			onlyGeneratedRels ? getExternalConceptInfo(currentConcept, user) : null,
			!onlyGeneratedRels ? getConceptsInfoIncomings(currentConcept, user) : null,
			getConceptsInfoGenerations(currentConcept, getInRelationToCurrentConcept(), user),
			!onlyGeneratedRels ? getConceptsInfoClones(currentConcept, user) : null,
			currentConcept.isNonterminal() ?
				(
					currentConcept.is(stateIr.getRoot()) ?
					getStateInforesourceFullCompletenessStatus(stateIr, isViewOnly) :
					getStateSubgraphFullCompletenessStatus(currentConcept, isViewOnly)
				) :
				null
		);
	}

	/**
	 * Returns one button row per potential meta relation of the concept's generator. It returns
	 * null when there is no meta concept, the concept is terminal or outside the current resource,
	 * or it has an incoming relation and is not the first unfolded occurrence of the concept.
	 */
	private Json[] generateGenerations(IConceptInt concept, IConcept metaConcept, IRelationInt relation) throws PlatformException
	{
		Json[] generations = null;

		try
		{
			if
			(
				metaConcept != null &&
				concept.isNonterminal() &&
				concept.getInforesource().is(currentConcept.getInforesource()) &&
				(relation == null || findFirstInUnfolded(concept).is(findInUnfolded(concept, relation.getId())))
			)
			{
				IRelation[] potentialMetaRelations = concept.getGenerator().getPotentialMetaRelations();
				// The array has one slot per potential meta relation, so an empty array comes back
				// when there are none.
				generations = new Json[potentialMetaRelations.length];

				if (potentialMetaRelations.length > 0)
					for (int i = 0; i < generations.length; i++)
					{
						// At the size limit this slot gets an error and the method returns at
						// once, leaving the later slots null.
						if (uij.jmaxUISizeReached())
						{
							generations[i] = uij.jsec("iwe-error", null, uij.jtext(
								$$.$$("impossible_display_metaconcepts_text"),
								$$.$$("impossible_display_metaconcepts_hint")
							));

							return generations;
						}

						boolean needMouseOver = true;

						IRelationInt potentialMetaRelation = (IRelationInt)potentialMetaRelations[i];

						// A meta relation that is currently in generation shows its creation form
						// instead of buttons, and that form gets no mouse-over.
						if (isInGeneration(concept, potentialMetaRelation.getId()))
						{
							generations[i] = generateConceptGenerateForm(concept, potentialMetaRelation);
							needMouseOver = false;
						}
						else
						{
							IConcept endMetaConcept = potentialMetaRelation.getEnd();
							String metaConceptName;
							long endmcid = ((IConceptInt)endMetaConcept).getId();

							// Label: Λ for the primal root, the text key of the name for the
							// list-element and alternative-variant concepts, and the translated
							// name otherwise.
							if (iruoRootId == endmcid)
								metaConceptName = "Λ";
							else if (listElementConceptId == endmcid || altVariantConceptId == endmcid)
								metaConceptName = $$.$$(endMetaConcept.getName());
							else
								metaConceptName = getTranslation(endMetaConcept, potentialMetaRelation);

							long cid = concept.getId(), rid = relation != null ? relation.getId() : 0;
							long mcid = ((IConceptInt)metaConcept).getId(), mrid = potentialMetaRelation.getId();

							// Meta editing offers six buttons. Three create a nonterminal,
							// terminal sort or terminal value (cTyp nont, tsrt or tval), and three
							// open the linker in link, subnetwork-clone or dependent-clone mode.
							if (isMetaEditing(potentialMetaRelation))
								generations[i] = uij.jsec
								(new Json[]{
									uij.jtext(metaConceptName + ":"),
									uij.jspace(),
									uij.jsec("iwe-concept-buttons", null,
										uij.jiconButton("iwe-create-nt", "ogen", $$.$$("create_nonterminal_hint"), ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "nont")),
										uij.jiconButton("iwe-create-ts", "ogen", $$.$$("create_terminal_sort_hint"), ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "tsrt")),
										uij.jiconButton("iwe-create-tv", "ogen", $$.$$("create_terminal_value_hint"), ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "tval")),
										uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"), ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "link")),
										uij.jiconButton("iwe-open-subnetwork-cloner", "olnk", $$.$$("start_create_subnetwork_clone_hint"), ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "sbnc")),
										uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint_meta"), ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "depc", "depc", "true"))
									)
								});
							else
							{
								// The hint comment comes from the meta relation, or from the end
								// meta concept when the relation's comment is empty.
								String metaConceptComment = potentialMetaRelation.getComment();

								if ("".equals(metaConceptComment))
									metaConceptComment = endMetaConcept.getComment();

								Json newConceptCreationHint = null, makeSubnetworkButton = null, makeLinkIcon = null, makeDepCloneIcon = null;

								if (!"".equals(metaConceptComment))
									newConceptCreationHint = uij.jtext("*", getTranslation(metaConceptComment));

								// hasAgentCallForGenerating is computed at most once per meta
								// relation, and isAgentCallAlreadyGot records that it has been
								// asked.
								boolean hasAgentCallForGenerating = false;
								boolean isAgentCallAlreadyGot = false;

								// если отношение помечено как чистое, то новую конкретизацию создать нельзя
								// поэтому создаем вместо гиперссылки текст (чтобы не убирать выбор рода/числа/падежа и др., если такие категории есть)
								boolean mustCreateLink = potentialMetaRelation.mustCreateLink();
								Json newConceptCreation;

								// A relation that must create a link cannot get a new instance, so
								// the name is plain text in « ». Otherwise it is a link with act
								// ogen.
								if (mustCreateLink)
									newConceptCreation = uij.jtext("« " + metaConceptName + " »", $$.$$("no_new_instance_creation_hint"));
								else
								{
									newConceptCreation = uij.jlink(metaConceptName, $$.$$("new_instance_creation_hint"), ui.params("act", "ogen",
											"cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid));

									// Relations marked create-concept also get a subnetwork-clone
									// button unless an agent call handles generation for the end
									// meta concept.
									if (potentialMetaRelation.isMarkedCreateConceptWhenGenerate())
									{
										hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
										isAgentCallAlreadyGot = true;

										if (!hasAgentCallForGenerating)
											makeSubnetworkButton = uij.jiconButton(
												"iwe-open-subnetwork-cloner", "olnk",
												$$.$$("start_create_subnetwork_clone_hint"),
												ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "sbnc")
											);
									}
								}

								// Relations marked create-link without an agent call:
								// copy-specified, must-link relations from metainformation to
								// non-metainformation get a direct save-link button aimed at the
								// end meta concept itself (lnkC set to its id). All others open
								// the linker.
								if (potentialMetaRelation.isMarkedCreateLinkWhenGenerate())
								{
									if (!isAgentCallAlreadyGot)
									{
										hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
										isAgentCallAlreadyGot = true;
									}

									if (!hasAgentCallForGenerating)
									{
										// если создание связи в режиме CopySp и ее создание запрещено
										if (
											potentialMetaRelation.isCopySp() &&
											mustCreateLink &&
											potentialMetaRelation.getBegin().isMetaInformation() &&
											!endMetaConcept.isMetaInformation()
										)
											makeLinkIcon = uij.jiconButton(
												"iwe-save-link", "sgen",
												"сослаться на понятие '" + DataConverter.getConceptNameOrStringedValue(endMetaConcept) +
												"' из инфоресурса '" + endMetaConcept.getInforesource().getName() + "'",
												ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "lnkC", endmcid)
											);
										else
											makeLinkIcon = uij.jiconButton(
												"iwe-open-linker", "olnk",
												$$.$$("start_create_link_hint"),
												ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "link")
											);
									}
								}

								// Relations marked dependent-clone without an agent call get the
								// dependent-clone button.
								if (potentialMetaRelation.isMarkedCreateClonedConceptWhenGenerate())
								{
									if (!isAgentCallAlreadyGot)
										hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);

									if (!hasAgentCallForGenerating)
										makeDepCloneIcon = uij.jiconButton(
											"iwe-open-dep-clone", "olnk",
											$$.$$("start_create_dep_clone_hint"),
											ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "depc", "depc", "true")
										);
								}

								// The button group gets a leading space only if at least one of
								// the three buttons exists.
								generations[i] = uij.jsec(new Json[]{
									newConceptCreation,
									newConceptCreationHint,
									uij.jsec("iwe-concept-buttons",
										null,
										makeLinkIcon != null || makeSubnetworkButton != null || makeDepCloneIcon != null ? uij.jspace() : null,
										makeLinkIcon,
										makeSubnetworkButton,
										makeDepCloneIcon
									)
								});
							}
						}

						// Every row except an in-generation form gets the mouse-over class.
						if (needMouseOver)
							generations[i] = uij.jklass("iwe-concept-mouse-over", generations[i]);
					}
			}
		}
		catch (StorageException ex)
		{
			// Any storage failure replaces all generation rows with one error block.
			L.error("При отображении concept-generations возникла ошибка: ", ex);
			generations = new Json[1];
			generations[0] = uij.jsec("iwe-error", null, uij.jtext(
				$$.$$("cannot_show_generations_text"),
				$$.$$("cannot_show_generations_hint") + ": " + ex.getMessage()
			));
		}

		return generations;
	}

	/**
	 * A single line: the owner (name and email, or 'не установлен'), then personal or common fund,
	 * private or public, locked or open. Example ending: ' - в общем Фонде - публичный - открыт'.
	 */
	private String getInforesourceDetails(IInforesourceInt processedInforesource) throws StorageException
	{
		FundFacet ff = IacpaasToolboxImpl.get().fund();

		IConceptInt irOwner = ff.getInforesourceOwner(processedInforesource);

		return
			$$.$$("owner") + ": " +
			(irOwner != null ? UserUtils.getUserNameAndEmailAsString(irOwner) : "не установлен") +
			(ff.isInforesourceInPersonalFund(processedInforesource) ? " - в личном Фонде" : " - в общем Фонде") +
			(ff.getInforesourcePrivacyState(processedInforesource) ? " - приватный" : " - публичный") +
			(ff.getInforesourceLockState(processedInforesource) ? " - заблокирован" : " - открыт");
	}

	/**
	 * Read-access list. With users: the caption, the add button and revoke-all (access=read) on
	 * one line, then a foldable list where each user has move-to-other-list (switch_access) and
	 * remove (no_access) buttons keyed by email. Without users: the caption, 'отсутствуют' and the
	 * add button.
	 */
	private Json getInforesourceReadUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException
	{
		Json readAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение"));
		Json readAccessAdd = uij.jiconButton("iwe-show-gens", "user",
			$$.$$("добавить пользователя"), $$.$$("Введите почтовый адрес пользователя"),
			"other_user_email", uij.params("operation", "add_read")
		);
		List<Json> readAccessListElements = new ArrayList<>();
		Json readAccessList;

		IConceptInt[] readAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceReadUsers(processedInforesource);
		if (readAccessUsers.length > 0)
		{
			// Revoke-all is offered only when at least one read user exists.
			Json readAccessClear = uij.jiconButton("iwe-delete", "user",
				$$.$$("iwe_revoke_access_to_ir"),
				$$.$$("iwe_revoke_access_to_ir") + "?",
				uij.params("operation", "revoke_access", "access", "read")
			);

			// Buttons send the user's email, not a concept id, as other_user_email.
			for (IConceptInt irReadAccessUser : readAccessUsers)
			{
				String userNameAndEmail = UserUtils.getUserNameAndEmailAsString(irReadAccessUser);
				String userEmail = UserUtils.getUserEmailAsString(irReadAccessUser);

				readAccessListElements.add(uij.jsec(new Json[]{
					uij.jtext(userNameAndEmail),
					uij.jiconButton("iwe-move-down-full", "user",
						$$.$$("переместить пользователя в другой список"),
						uij.params("other_user_email", userEmail, "operation", "switch_access")
					),
					uij.jiconButton("iwe-delete", "user",
						$$.$$("аннулировать доступ пользователя"),
						$$.$$("аннулировать доступ пользователя") + " '" + userNameAndEmail + "'?",
						uij.params("other_user_email", userEmail, "operation", "no_access")
					)
				}));
			}

			readAccessList =
				uij.jklass("iwe-specifier-info",
					uij.junfolder($$.$$("iwe_list_unfoldable"),
						uij.jlist(readAccessListElements.toArray(new Json[0]))
					)
				);

			return uij.jblocks(
				uij.jsec(new Json[]{readAccessTop, readAccessAdd, readAccessClear}),
				readAccessList
			);
		}
		else
		{
			readAccessList =
				uij.jtext(" " + $$.$$("отсутствуют"));

			return uij.jsec(new Json[]{readAccessTop, readAccessList, readAccessAdd});
		}
	}

// Helpers that build the write-access user list, the lists of linked information resources
// and the completeness status blocks shown in the edit view.

    private Json getInforesourceWriteUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
        // Information resource users with write access interface

        final Json writeAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение и запись"));

        // Write-access list with the same layout as the read list. It uses add_write,
        // revoke_access with access=write, and a move-up-full icon for moving a user to the other
        // list.
        final Json writeAccessAdd = uij.jiconButton("iwe-show-gens", "user",
                $$.$$("добавить пользователя"),
                $$.$$("Введите почтовый адрес пользователя"), "other_user_email",
                uij.params("operation", "add_write"));

        final List<Json> writeAccessListElements = new ArrayList<>();

        IConceptInt[] writeAccessUsers =
                IacpaasToolboxImpl.get().fund().getInforesourceWriteUsers(processedInforesource);

        if (writeAccessUsers.length > 0) {
            Json writeAccessClear = uij.jiconButton("iwe-delete", "user",
                    $$.$$("iwe_revoke_access_to_ir"),
                    $$.$$("iwe_revoke_access_to_ir") + "?",
                    uij.params("operation", "revoke_access", "access", "write"));

            // Each entry pairs the name-and-email text with the move and remove buttons for that
            // email.
            for (IConceptInt irWriteAccessUser : writeAccessUsers) {

                String userNameAndEmail = UserUtils.getUserNameAndEmailAsString(irWriteAccessUser);
                String userEmail = UserUtils.getUserEmailAsString(irWriteAccessUser);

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
            final Json writeAccessList = uij.jtext(" " + $$.$$("отсутствуют"));
            return uij.jsec(writeAccessTop, writeAccessList, writeAccessAdd);
        }
    }

    /**
     * Visits every concept of the processed resource and every relation on the chosen side:
     * outgoing ends when isOut, incoming begins otherwise. Foreign, non-system resources are
     * collected by id so each appears once, and relations whose ends cannot be read are skipped.
     */
    private List<String> getIrsNamesWithLinks(IInforesourceInt processedInforesource, IConcept user, boolean isOut)
            throws StorageException {

        List<String> irsNames = new ArrayList<>();

        Map<Long, IInforesourceInt> irs = new HashMap<>();

        IInforesourceInt processedIr = processedInforesource;
        IInforesource ir;
        IInforesourceInt cIr;
        for (IConceptInt c : processedIr.getAllConcepts()) {
            IRelationInt[] iris = isOut ? c.getOutcomingRelations() : c.getIncomingRelations();
            for (IRelation r : iris) {
                try {
                    ir = isOut ? r.getEnd().getInforesource() : r.getBegin().getInforesource();
                    cIr = (IInforesourceInt) ir;
                    if (!cIr.is(processedIr) && !cIr.isSystem())
                        irs.put(cIr.getId(), cIr);
                } catch (StorageException ignored) {
                }
            }
        }

        // Each name is followed by a locator in parentheses: the full or short name as seen by a
        // reader, the public full or short name for common-fund resources, or the owner and email
        // for unreadable personal-fund resources. Resources whose details fail are dropped, and
        // the result is sorted case-insensitively.
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        String irPath;
        for (IInforesource inforesource : irs.values()) {
            try {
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

        irsNames.sort(caseInsensitiveStringComparator);

        return irsNames;
    }

    /**
     * The same scan as getIrsNamesWithLinks, but over each concept's dependent clones or its
     * original, excluding the processed resource itself. System resources are not excluded here.
     */
    private List<String> getIrsNamesWithOriginalsOrDepClones(IInforesourceInt processedInforesource, IConcept user, boolean isDepClones)
            throws StorageException {

        List<String> irsNames = new ArrayList<>();

        Map<Long, IInforesourceInt> irs = new HashMap<>();

        IInforesourceInt processedIr = processedInforesource;
        IInforesourceInt concIr;
        for (IConceptInt c : processedIr.getAllConcepts()) {
            if (isDepClones) {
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

        // Same label rule as for links, except that common-fund resources use the full name.
        // Entries end with '; '.
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        String irPath;
        for (IInforesourceInt inforesource : irs.values()) {
            try {
                if (ff.userHasReadAccessToIr(inforesource, user)) {
                    irPath = FundUtils.getInforesourceFullOrShortName(inforesource, user);
                } else if (!ff.isInforesourceInPersonalFund(inforesource)) {
                    irPath = FundUtils.getInforesourceFullName(inforesource);
                } else {
                    irPath = $$.$$("owner")+": "+UserUtils.getInforesourceOwnerAndEmailAsString(inforesource);
                }
                irsNames.add(inforesource.getName()+" ("+irPath+"); ");
            } catch (StorageException ignored) {}
        }

        irsNames.sort(caseInsensitiveStringComparator);

        return irsNames;
    }

    /**
     * One completeness check of the whole resource, timed in seconds: 1534 ms becomes 1.534. When
     * the resource is incomplete, the reported concept gets a make-current button unless it is
     * already current, with an edit or view hint that depends on its access.
     */
    private Json getStateInforesourceCompletenessStatus(IInforesourceInt stateInforesource, boolean isViewOnly) throws PlatformException {
        try {
            long start = System.currentTimeMillis();
            CompletenessInfo completenessInfo =
                    new InforesourceCompleteness().getInforesourceCompletenessInfo(stateInforesource);
            double checkCompletenessTime = (System.currentTimeMillis() - start) / 1000.0;

            if (completenessInfo.isIncompleteness()) {
                // Access is computed with prevAccess null, so it depends only on the reported
                // concept and the mode flags.
                IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(completenessInfo.getConcept(), isViewOnly || isReadOnlyMode, hasAccessTable, local, runningService, null);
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
            // A storage failure shows the exception message as the status.
            return uij.jsec(uij.jtext("\u26A0\uFE0F " + ex.getMessage()));
        }
    }

    /**
     * Full check that lists every incomplete concept together with a count. Make-current buttons
     * appear only outside view-only and read-only mode, and always with the edit hint.
     */
    private Json getStateInforesourceFullCompletenessStatus(IInforesourceInt stateInforesource, boolean isViewOnly) throws PlatformException {
        try {
            long start = System.currentTimeMillis();
            L.trace("Completeness check IR ...");
            List<CompletenessInfo> completenessInfoList =
                    new InforesourceCompleteness().getInforesourceFullCompletenessInfo(stateInforesource);
            double checkCompletenessTime = (System.currentTimeMillis()-start)/1000.0;
            L.trace("Completeness check completed in (s) " + checkCompletenessTime);

            // An empty list means the resource is complete.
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

            return uij.jblocks(
                    uij.jklass("iwe-bold", uij.jtext("\u2714 "+$$.$$("Инфоресурс полон")+" (проверено за "+checkCompletenessTime+" с)")));
        } catch (StorageException ex) {
            return uij.jsec(uij.jtext("\u26A0\uFE0F " + ex.getMessage()));
        }
    }

    /**
     * Subgraph check, only for a nonterminal current concept. For a terminal a not-available line
     * comes back instead.
     */
    private Json getStateSubgraphCompletenessStatus(IConceptInt currentConcept, boolean isViewOnly) throws PlatformException {
        if (currentConcept.isNonterminal()) {
            try {
                long start = System.currentTimeMillis();
                CompletenessInfo completenessInfo =
                        new InforesourceCompleteness().getSubgraphCompletenessInfo(currentConcept);
                double checkCompletenessTime = (System.currentTimeMillis()-start)/1000.0;

                // Like the whole-resource check, only the reported concept gets a button, and none
                // when it is the current concept.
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

    /**
     * Full subgraph check, with the same layout and button rule as the full resource check.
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
            if(completenessInfoList.size()>0) {
                List<Json> listElems = new ArrayList<Json>();
                for(CompletenessInfo completenessInfo : completenessInfoList) {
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
     * Creation and modification dates of the resource, without milliseconds.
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

    /**
     * Creation and modification dates of a single concept, used after the first state.
     */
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

    /**
     * Context list: an add button (opei, mode cntx) and one delete button per context resource
     * (reir with irid), both absent in read-only mode. A storage failure is logged and null is
     * returned.
     */
    private Json getProcessedInforesourceContextInforesources(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            Json addIcon = isReadOnlyMode ? null : uij.jiconButton(
                    "iwe-add-context",
                    "opei",
                    $$.$$("добавить инфоресурс в качестве контекста"),
                    ui.params("mode",  "cntx")
            );
            IInforesource[] contextIrs = processedInforesource.getInforesourceContextIrs();
            if(contextIrs.length==0) {
                return uij.jsec(uij.jtext($$.$$("ir_has_no_context")), uij.jspace(), addIcon);
            } else {
                List<Json> contextIrsNamesAndIcons = new ArrayList<Json>();
                for (IInforesource contextIr : contextIrs) {
                    // Each entry shows the resource name with its full path as hint.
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
            L.error("Ошибка при получении контекста информационного ресурса: " + ex.getMessage());
            return null;
        }
    }

    /**
     * At most one formulas resource. Its delete button sends mode frml without an id, and when no
     * resource is set the no-formulas text is shown with the add button.
     */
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
                return uij.jsec(uij.jtext($$.$$("ir_has_no_context_formulas")), uij.jspace(), addIcon);
            } else {
                List<Json> contextIrsNamesAndIcons = new ArrayList<Json>();
                contextIrsNamesAndIcons.add(uij.jtext("Инфоресурс с контекстными условиями:"));
                contextIrsNamesAndIcons.add(uij.jspace());
                contextIrsNamesAndIcons.add(uij.jtext(formulasIr.getName(), FundUtils.getInforesourceFullName(formulasIr)));
                contextIrsNamesAndIcons.add(uij.jspace());
                contextIrsNamesAndIcons.add(isReadOnlyMode ? null : uij.jiconButton(
                        "iwe-delete",
                        "reir",
                        $$.$$("удалить ссылку на ИР с контекстными условиями"),
                        ui.params("mode",  "frml")
                ));
                return uij.jsec(contextIrsNamesAndIcons.toArray(new Json[0]));
            }
        } catch(StorageException ex) {
            L.error("Ошибка при получении информационного ресурса с контекстными условиями: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Context-condition status for a non-metainformation resource. The formulas resource comes
     * from the meta-inforesource, and if there is none, or it is incomplete, the stored check
     * status is reset and a ✖ line is returned.
     */
    private Json getStateInforesourceContextCheckStatus(IInforesourceInt processedInforesource) throws StorageException, UiException {
        IInforesource formulasIr = processedInforesource.getMetaInforesource().getInforesourceFormulasIr();
        if(formulasIr==null) {
            setCheckContextStatus(null);
            return uij.jsec(uij.jtext("✖ " + $$.$$("no_context_conditions_info")));
        } else {
            try {
                ((IInforesourceInt)formulasIr).checkCompleteness(); //todo extra ... тут проверка полноты всего ИР с формулами, а не только конкретно текущего метада
            } catch (StorageInforesourceIncompletenessException e) {
                setCheckContextStatus(null);
                return uij.jsec(uij.jtext("✖ инфоресурс с контекстными условиями не полон"));
            }
            // The 'context conditions check' concept under the local root tracks the last run.
            // Absent means never run; 'in progress' shows the elapsed time with a refresh button;
            // otherwise the stored result is turned into text.
            IConceptInt contextCheck = ((IInforesourceInt)local).getRoot().getDirectSuccessor("context conditions check");
            if(contextCheck!=null) {
                if(contextCheck.hasDirectSuccessorWithNameOrValue("in progress")) {
                    // Elapsed seconds use integer division, so a timestamp 65,400 ms old shows 65.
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
                    // Exact matches cover no formulas, incomplete formulas and success. CC_FAIL
                    // and CC_ERROR are prefixes, and the rest of the string is added as detail.
                    // Any other value shows an unknown-result line.
                    String ccCheckRes = (String)contextCheck.getDirectSuccessorByMeta("result").getValue();
                    if(ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.NO_CC_IR.toString())) {
                        ccCheckRes = "✖ " + $$.$$("no_context_conditions_info");
                    } else if(ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_IR_INCOMPLETE.toString())) {
                        ccCheckRes = "✖ инфоресурс с контекстными условиями не полон"; //todo translation
                    } else if(ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_OK.toString())) {
                        ccCheckRes = "✔ " + $$.$$("context_conditions_fulfilled_info");
                    } else {
                        String prefix;
                        if(ccCheckRes.startsWith(prefix = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_FAIL.toString())) {
                            ccCheckRes = "\u26a0\ufe0f " + $$.$$("context_condition_violation_info") + ": " + ccCheckRes.substring(prefix.length());
                        } else if(ccCheckRes.startsWith(prefix = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_ERROR.toString())) {
                            ccCheckRes = "\u26a0\ufe0f " + $$.$$("context_conditions_error_info") + ": " + ccCheckRes.substring(prefix.length());
                        } else {
                            ccCheckRes = "\u26a0\ufe0f неизвестный тип результата проверки контекстных условий"; //todo translation
                        }
                    }
                    // After a finished run, the button starts a new check with chck=cc.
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

    /**
     * Counts and quotas of the resource: concepts, relations and byte size, each as 'amount (quota
     * - value)'. For admins each quota has buttons around it, min and dec before, inc and max
     * after, sent as quot=conc, rels or size and chng=min, dec, inc or max.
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
     * Subgraph counts, without quotas.
     */
    Json getAmounts(IConceptInt concept, final boolean isAdmin) throws StorageException, UiException {
        IInforesourceInt ir = (IInforesourceInt) concept.getInforesource();
        // if concept is root, show the amounts of the whole inforesource
        if (concept.getType() == ConceptType.ROOT) {
            // The whole-resource variant is used for roots, so admins see quota buttons there too.
            return getAmounts(ir, isAdmin);
        }
        // otherwise count the concepts and relations reachable within the same inforesource
        int rSize = 0;
        // Breadth-first walk. Every outgoing relation of a visited concept is counted, even one
        // leaving the resource, but only same-resource children are entered. Example: A→B, A→C in
        // another resource and B→A give 3 relations and 2 concepts (A and B).
        List<Long> passedConcepts = new ArrayList<>();
        Queue<IConceptInt> concsToPass = new ArrayDeque<>();

        concsToPass.add(concept);
        passedConcepts.add(concept.getId());

        while (concsToPass.size() > 0) {
            concept = concsToPass.poll();
            for (IRelationInt relTochild : concept.getOutcomingRelations()) {
                rSize++;
                final IConceptInt child;
                final long childId;
                // A child is queued at most once because its id is recorded before it is queued,
                // which also stops the walk on cycles.
                if (!passedConcepts.contains(childId = (child = (IConceptInt) relTochild.getEnd()).getId())) {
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
     * Operations panel: whether the source, bytecode and description are loaded. In read-only mode
     * the method stops after that text.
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
            if (isReadOnlyMode) {
                return textInfo;
            }
            // если был изменен статус обработки операций исходного кода
            final Json messageText;
            // A 'статус операций' concept holds the result of the last operations action. It is
            // shown once and then deleted.
            final IConcept operationsMessage = local.getRoot(this).getDirectSuccessorByMeta("статус операций", this);
            if (operationsMessage != null) {
                messageText = uij.jtext(operationsMessage.getValue());
                operationsMessage.delete(this);
            } else {
                messageText = null;
            }
            // The upload accepts application/zip and sends action uopc. The download and remove
            // buttons appear only if at least one part is loaded.
            final Json upElems = uij.jsec(
                    uij.jtext("Загрузить zip-архив с кодами вычислительных операций:"),
                    uij.jspace(),
                    uij.jupload("operations_code", "Загрузить", "application/zip", ui.params("action", "uopc")));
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
            // A storage failure is logged and null is returned, so the panel shows nothing.
            L.error("Ошибка при обработке вычислительных операций информесурса: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Export to the text format (button tpir) and to three JSON variants chosen by json_type:
     * universal, meta and simple.
     */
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
     * The isReadOnlyMode parameter hides the field of the same name and decides alone. The import
     * result text comes from 'результат импорта' under the local root, or is empty.
     */
    Json getProcessedInforesourceImportPanel(final IInforesourceInt processedInforesource, final boolean isReadOnlyMode) throws PlatformException {
        if (isReadOnlyMode) {
            return uij.jtext($$.$$("import_not_available_text"));
        } else {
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
     * Translations resource line. When none is linked it shows the no-resource text and the add
     * button (opei, mode trns). When one is linked it shows its name and the delete button (reir,
     * mode trns). Both buttons are null in read-only mode.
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
            // A storage failure is logged and null is returned.
            L.error("Ошибка при получении информационного ресурса с языковыми ресурсами: " + ex.getMessage());
            return null;
        }
    }

}
