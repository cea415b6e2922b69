/*
 * Builds the JSON descriptions for the inforesource editor and viewer screens, using the `uij`
 * builders and state inherited from the superclass. `getMenu` reads the selected tab from the
 * "меню" successor of the `local` root, marks that item bold and appends the tab's panels, which
 * come from the status, access, link, context, export/import and language helpers lower in the
 * file. `generateFormForConcept` draws one concept: `generateConceptHeader` for its own row,
 * `generateChildren` for its successors and `generateGenerations` for the concepts that may still
 * be created under it. `generateChildren` calls `generateFormForConcept` again for any child that
 * has an entry in `hashedUnfolds`, so expanded subtrees nest to any depth. Several panels read
 * one-shot messages from `local`, namely the access error and the operations status, and delete
 * them once shown, so a second render no longer displays them.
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
 * Package-private abstract layer over `EditViewHelper_InterfaceSub`. It adds no fields beyond its
 * logger and works on the service, state concepts and mode flags held by the superclass chain.
 */
abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {
    /**
     * Records storage failures while drawing headers, children and generation options, and traces
     * how long full completeness checks take.
     */
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    /**
     * Passes the running service and the agent's inforesource straight to the superclass, which
     * keeps them for every render call below.
     */
    EditViewHelper_InterfaceMain(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Builds the tab strip and the panel of the selected tab. `showAccess` decides whether the
     * access tab lists users and shows its buttons or only a notice about owner-only data;
     * `isViewOnly` turns most items into inert text. If the stored tab value matches none of the
     * cases, the method returns the plain strip with no item in bold and no panel.
     */
    Json getMenu(boolean showAccess, boolean isViewOnly) throws PlatformException {
        IConceptInt user = ((IRunningServiceInt)runningService).getUser();
        // Only a user whose name is exactly the string "1" gets `isAdmin` set. The flag is passed
        // to `getAmounts` as `isFullRights`, so only that user sees the quota change buttons on
        // the info tab.
        boolean isAdmin = "1".equals(user.getName());
        // The info, search and help items stay links in every mode. Each link carries `act=menu`
        // plus the tab key, and the matching case below uses that same key.
        Json infoMenuItem = uij.jlink($$.$$("инфо"), ui.params("act", "menu", "menu", "инфо"));
        Json searchMenuItem = uij.jlink($$.$$("поиск"), ui.params("act", "menu", "menu", "поиск"));
        // In view-only mode the relations, access, context, operations, files and languages items
        // become text with an "unavailable" hint instead of links.
        Json relMenuItem = isViewOnly ? uij.jtext($$.$$("связи"), $$.$$("menu_item_unav")) : uij.jlink($$.$$("связи"), ui.params("act", "menu", "menu", "связи"));
        Json privMenuItem = isViewOnly ? uij.jtext($$.$$("доступ"), $$.$$("menu_item_unav")) : uij.jlink($$.$$("доступ"), ui.params("act", "menu", "menu", "доступ"));
        Json ctxInfoMenuItem = isViewOnly ? uij.jtext($$.$$("контекст"), $$.$$("menu_item_unav")) : uij.jlink($$.$$("контекст"), ui.params("act", "menu", "menu", "контекст"));
        // Outside view-only mode, the operations item is a link only when the root of the
        // processed inforesource's meta-inforesource is the concept with `iruoRootId`. According
        // to its hint, that means the processed inforesource itself holds meta-information;
        // otherwise the item is explanatory text.
        Json ops = isViewOnly ? uij.jtext($$.$$("операции"), $$.$$("menu_item_unav")) :
                !((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId) ?
                        uij.jtext($$.$$("операции"), "Доступно только для информесурсов, представляющих метаинформацию") :
                        uij.jlink($$.$$("операции"), ui.params("act", "menu", "menu", "операции"));
        // `isSoftwareIr` disables the files tab, and with it export and import, for software
        // inforesources even when editing is allowed.
        Json filesMenuItem = isViewOnly ? uij.jtext($$.$$("файлы"), $$.$$("menu_item_unav")) :
                isSoftwareIr(processedInforesource) ? uij.jtext($$.$$("файлы"), "Доступно только для информесурсов, не являющихся программными") :
                        uij.jlink($$.$$("файлы"), ui.params("act", "menu", "menu", "файлы"));
        Json langsMenuItem = isViewOnly ? uij.jtext($$.$$("языки"), $$.$$("menu_item_unav")) : uij.jlink($$.$$("языки"), ui.params("act", "menu", "menu", "языки"));
        Json helpMenuItem = uij.jlink($$.$$("помощь"), ui.params("act", "menu", "menu", "помощь"));
        // Default strip with no highlighted item, returned only when the stored tab value matches
        // no case. Each case below rebuilds the same sequence with its own item wrapped in
        // "iwe-bold", so the order of items and separators must be kept in step across all nine
        // copies.
        Json menu = uij.jsec("iwe-menu",null,
                infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                helpMenuItem);
        // The selected tab is the value of the first direct successor of the "меню" concept under
        // the `local` root. The code takes index 0 without a check, so `local` must contain "меню"
        // with at least one successor before this method runs.
        String currMenuItem = (String) ((IInforesourceInt)local).getRoot().getDirectSuccessor("меню").getDirectSuccessors()[0].getValue();
        switch (currMenuItem) {
            case "инфо":
                menu = uij.jsec("iwe-menu",null,
                        uij.jklass("iwe-bold", infoMenuItem), uij.jspace(), uij.jtext("|"), uij.jspace(),
                        searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem);
                // The info tab reports on the inforesource that holds `currentConcept`, which the
                // code takes separately from `processedInforesource`.
                IInforesourceInt stateIr = (IInforesourceInt)currentConcept.getInforesource();
                // `isMetaIr` is true when the state inforesource's meta-inforesource root is the
                // concept with `iruoRootId`. It hides the context-check panel and changes the
                // autogeneration line.
                boolean isMetaIr = ((IInforesourceInt)stateIr.getMetaInforesource()).getRoot().is(iruoRootId);
                // A history of exactly one state means the whole inforesource is shown. With more
                // states the user has moved into a fragment, so completeness, dates and counts are
                // computed for the subgraph under `currentConcept` instead of the inforesource.
                boolean isFirstState = getHistory().length == 1;
                // Panels are passed as a fixed list, with null in the slot of any panel that does
                // not apply. The context-check panel is present only for a non-meta inforesource
                // in the first state, and the inforesource code line only in the first state.
                return uij.jblocks(menu,
                        uij.jklass("iwe-top-message-border", isFirstState ? getStateInforesourceCompletenessStatus(stateIr, isViewOnly) : getStateSubgraphCompletenessStatus(currentConcept, isViewOnly)),
                        uij.jklass("iwe-top-message-border", isFirstState ? getStateInforesourceDates(stateIr) : getStateConceptDates(currentConcept)),
                        !isMetaIr && isFirstState ? uij.jklass("iwe-top-message-border", getStateInforesourceContextCheckStatus(stateIr)) : null,
                        uij.jklass("iwe-top-message-border", isFirstState ? getAmounts(stateIr, isAdmin) : getAmounts(currentConcept, isAdmin)),
                        isFirstState ? uij.jklass("iwe-top-message-border", uij.jsec(uij.jtext($$.$$("inforesource_code_title") + ": " + stateIr.getCode()))) : null,
                        uij.jklass("iwe-top-message-border", uij.jsec(uij.jtext($$.$$("autogeneration_state") + ": " +
                                (isMetaIr ? "✖ " + $$.$$("not_available_for_metainformation") :
                                        isReadOnlyMode ? "✖ " + $$.$$("not_available_for_view_mode") :
                                                isAutoGenerationEnabled ? $$.$$("включено") : $$.$$("отключено")))))
                );
            case "поиск":
                menu = uij.jsec("iwe-menu",null,
                        infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", searchMenuItem), uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem);

                // Chooses the heading text further down: the whole inforesource in the first
                // state, or the fragment that starts at `currentConcept` otherwise.
                boolean isFirstState2 = getHistory().length == 1;
                Json searchResultsMeta = null;
                Json searchResultsButton = null;
                Json searchResultsConc;
                // The search form appears only outside link mode and when the current state has no
                // "показать информацию о понятии" successor; in every other case only a notice is
                // shown and both the meta row and the button stay null.
                if (!isLinkMode && null == currentState.getDirectSuccessor("показать информацию о понятии")) {
                    // For meta-information inforesources the "Мета" search row is left out,
                    // because `searchResultsMeta` stays null.
                    boolean isMetaInformation = ((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId);
                    // state of the previous search, if any
                    IConceptInt searchC = ((IConceptInt)local.getRoot(this)).getSuccessor("search");
                    if (searchC != null) {
                        String searchStr = (String) searchC.getDirectSuccessorByMeta("data").getValue();
                        String searchStrMeta = (String) searchC.getDirectSuccessorByMeta("datm").getValue();
                        IConceptInt errorC = searchC.getDirectSuccessorByMeta("erro");
                        // The checkbox values are cast to `Boolean` and unboxed, so a stored
                        // "search" concept must hold all of "xact", "uniq" and "comm". A missing
                        // one would fail here instead of showing an unchecked box.
                        searchResultsConc = uij.jsec(uij.jtext("Метка"), uij.jklass("iwe-error", uij.jtext("*", $$.$$("обязательно для заполнения"))), uij.jspace(), uij.jtextfield("srch", searchStr, true), uij.jspace(),
                                uij.jcheckbox("", "xact", "on", ((Boolean) searchC.getDirectSuccessorByMeta("xact").getValue()).booleanValue(), false, "только полное совпадение фразы для поиска с меткой понятия"),
                                uij.jtext("полностью", "только полное совпадение фразы для поиска с меткой понятия"),
                                uij.jspace(), uij.jcheckbox("", "uniq", "on", ((Boolean) searchC.getDirectSuccessorByMeta("uniq").getValue()).booleanValue(), false, "поиск до первого вхождения понятия"),
                                uij.jtext("одно вхождение", "поиск до первого вхождения понятия"),
                                uij.jspace(), uij.jcheckbox("", "comm", "on", ((Boolean) searchC.getDirectSuccessorByMeta("comm").getValue()).booleanValue(), false, "искать также в комментариях к понятиям и отношениям"),
                                uij.jtext("в комментариях", "искать также в комментариях к понятиям и отношениям"));
                        if (!isMetaInformation) {
                            searchResultsMeta = uij.jsec(uij.jtext("Мета"), uij.jspace(), uij.jspace(), uij.jspace(), uij.jspace(), uij.jspace(),
                                    uij.jtextfield("srcm", searchStrMeta, false), uij.jspace(),
                                    uij.jcheckbox("", "xctm", "on", ((Boolean) searchC.getDirectSuccessorByMeta("xctm").getValue()).booleanValue(), false, "только полное совпадение фразы с меткой метапонятия"),
                                    uij.jtext("полностью", "только полное совпадение фразы с меткой метапонятия"));
                        }
                        // An "erro" successor means the last search produced a message instead of
                        // results. That message is shown next to the button, together with a
                        // whitespace hint.
                        if (errorC != null) {
                            boolean showWarning = false;
                            boolean showWarningMeta = false;
                            // The whitespace warning fires only for a non-empty string that
                            // `DataConverter.trim` would change. For example, "  кот" differs from
                            // its trimmed form "кот" and triggers the hint, while an empty field
                            // never does.
                            if (!"".equals(searchStr) && !searchStr.equals(DataConverter.trim(searchStr)))
                                showWarning = true;
                            if (!"".equals(searchStrMeta) && !searchStrMeta.equals(DataConverter.trim(searchStrMeta)))
                                showWarningMeta = true;
                            String warning = "";
                            // Picks one of three warning texts, depending on whether the label
                            // field, the meta field or both had extra whitespace; with neither,
                            // `warning` stays the empty string and nothing is appended.
                            if (showWarning && showWarningMeta)
                                warning = " (\u26a0\ufe0fубедитесь, что строки в полях ввода 'Метка' и 'Мета' не содержат лишних пробельных разделителей)";
                            else if (showWarning)
                                warning = " (\u26a0\ufe0fубедитесь, что строка в поле ввода 'Метка' не содержит лишних пробельных разделителей)";
                            else if (showWarningMeta)
                                warning = " (\u26a0\ufe0fубедитесь, что строка в поле ввода 'Мета' не содержит лишних пробельных разделителей)";
                            searchResultsButton = uij.jsec(uij.jbutton("Найти", "srch"), uij.jspace(),
                                    uij.jtext("Результат: " + (String) errorC.getValue() + warning));
                        } else {
                            // Without an error, a "curr" successor marks a finished search, and
                            // the found count is read from "amnt" as a Long. With no "curr", only
                            // the plain search button is shown.
                            IConceptInt currC = searchC.getDirectSuccessorByMeta("curr");
                            if (currC != null) {
                                ((Long) currC.getValue()).longValue();
                                long amountValNum = (Long) searchC.getDirectSuccessorByMeta("amnt").getValue();
                                searchResultsButton = uij.jsec(uij.jbutton("Найти", "srch"), uij.jspace(),
                                        uij.jtext("Найдено: " + amountValNum));
                            } else {
                                searchResultsButton = uij.jbutton("Найти", "srch");
                            }
                        }
                    } else {
                        // No stored search yet: the same form is built with empty text fields and
                        // every checkbox off, so the layout matches the branch above.
                        searchResultsConc = uij.jsec(uij.jtext("Метка"), uij.jklass("iwe-error", uij.jtext("*", $$.$$("обязательно для заполнения"))), uij.jspace(), uij.jtextfield("srch", "", true), uij.jspace(),
                                uij.jcheckbox("", "xact", "on", false, false, "только полное совпадение фразы для поиска с меткой понятия"),
                                uij.jtext("полностью", "только полное совпадение фразы для поиска с меткой понятия"),
                                uij.jspace(), uij.jcheckbox("", "uniq", "on", false, false, "поиск до первого вхождения понятия"),
                                uij.jtext("одно вхождение", "поиск до первого вхождения понятия"),
                                uij.jspace(), uij.jcheckbox("", "comm", "on", false, false, "искать также в комментариях к понятиям и отношениям"),
                                uij.jtext("в комментариях", "искать также в комментариях к понятиям и отношениям"));
                        if (!isMetaInformation) {
                            searchResultsMeta = uij.jsec(uij.jtext("Мета"), uij.jspace(), uij.jspace(), uij.jspace(), uij.jspace(), uij.jspace(),
                                    uij.jtextfield("srcm", "", false), uij.jspace(),
                                    uij.jcheckbox("", "xctm", "on", false, false, "только полное совпадение фразы с меткой метапонятия"),
                                    uij.jtext("полностью", "только полное совпадение фразы с меткой метапонятия"));
                        }
                        searchResultsButton = uij.jbutton("Найти", "srch");
                    }
                } else {
                    // Link mode and the concept-info state get only this notice; neither the meta
                    // row nor a search button is built.
                    searchResultsConc = uij.jtext("Доступно только для состояния редактирования/просмотра информесурса или его фрагмента");
                }
                // The form named "seach_form" wraps the heading, label row, optional meta row and
                // button, and the heading names `currentConcept` when searching a fragment.
                return uij.jblocks(menu,
                        uij.jklass("iwe-top-message-border", uij.jform("seach_form",
                                uij.jblocks(
                                        uij.jtext("Поиск понятий " + (isFirstState2 ? "в информационном ресурсе:" : "во фрагменте информационного ресурса, начиная с понятия '" + DataConverter.getConceptNameOrStringedValue(currentConcept) + "':")),
                                        searchResultsConc,
                                        searchResultsMeta,
                                        searchResultsButton))));
            case "связи":
                menu = uij.jsec("iwe-menu",null,
                        infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", relMenuItem), uij.jspace(), uij.jtext("|"), uij.jspace(),
                        privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem);

                // Each of the four lists below is a list of sorted display names from a helper. An
                // empty list becomes one inline line reading "отсутствуют"; a non-empty one
                // becomes a heading above an unfoldable list.
                List<Json> irsWithLinksInList = new ArrayList<>();
                // `isOut` false collects inforesources whose relations point into this one; the
                // next block passes true for inforesources this one points to.
                for (String irWithLinksIn : getIrsNamesWithLinks(processedInforesource, user, false))
                    irsWithLinksInList.add(uij.jtext(irWithLinksIn));
                Json irsWithLinksIn = irsWithLinksInList.size() == 0 ? uij.jsec(uij.jtext($$.$$("iwe_top_message_border_irs_link_msg") + ": "), uij.jtext($$.$$("отсутствуют"))) :
                        uij.jblocks(uij.jtext($$.$$("iwe_top_message_border_irs_link_msg")),
                                uij.jklass("iwe-specifier-info",
                                        uij.junfolder($$.$$("iwe_list_unfoldable"), uij.jlist(irsWithLinksInList.toArray(new Json[irsWithLinksInList.size()])))));

                List<Json> irsWithLinksOutList = new ArrayList<>();
                for (String irWithLinksOut : getIrsNamesWithLinks(processedInforesource, user, true))
                    irsWithLinksOutList.add(uij.jtext(irWithLinksOut));
                Json irsWithLinksOut = irsWithLinksOutList.size() == 0 ? uij.jsec(uij.jtext($$.$$("iwe_top_message_border_irs_link_out_msg") + ": "), uij.jtext($$.$$("отсутствуют"))) :
                        uij.jblocks(uij.jtext($$.$$("iwe_top_message_border_irs_link_out_msg")),
                                uij.jklass("iwe-specifier-info",
                                        uij.junfolder($$.$$("iwe_list_unfoldable"), uij.jlist(irsWithLinksOutList.toArray(new Json[irsWithLinksOutList.size()])))));

                List<Json> irsWithOriginalsList = new ArrayList<>();
                // `false` asks for inforesources that hold originals of this inforesource's
                // dependent clones; the next block passes `true` for inforesources that hold
                // clones of its concepts.
                for (String irWithOriginals : getIrsNamesWithOriginalsOrDepClones(processedInforesource, user, false))
                    irsWithOriginalsList.add(uij.jtext(irWithOriginals));
                Json irsWithOriginals = irsWithOriginalsList.size() == 0 ? uij.jsec(uij.jtext($$.$$("iwe_top_message_border_irs_orig_msg") + ": "), uij.jtext($$.$$("отсутствуют"))) :
                        uij.jblocks(uij.jtext($$.$$("iwe_top_message_border_irs_orig_msg") + ": "),
                                uij.jklass("iwe-specifier-info",
                                        uij.junfolder($$.$$("iwe_list_unfoldable"), uij.jlist(irsWithOriginalsList.toArray(new Json[irsWithOriginalsList.size()])))));

                List<Json> irsWithDepClonesList = new ArrayList<>();
                for (String irWithDepClones : getIrsNamesWithOriginalsOrDepClones(processedInforesource, user, true))
                    irsWithDepClonesList.add(uij.jtext(irWithDepClones));
                Json irsWithDepClones = irsWithDepClonesList.size() == 0 ? uij.jsec(uij.jtext($$.$$("iwe_top_message_border_irs_dep_clones_msg") + ": "), uij.jtext($$.$$("отсутствуют"))) :
                        uij.jblocks(uij.jtext($$.$$("iwe_top_message_border_irs_dep_clones_msg") + ": "),
                                uij.jklass("iwe-specifier-info",
                                        uij.junfolder($$.$$("iwe_list_unfoldable"), uij.jlist(irsWithDepClonesList.toArray(new Json[irsWithDepClonesList.size()])))));

                // A detach-clones button is added only in edit mode and only under a non-empty
                // list. "where=foreign" goes with the originals list and "where=local" with the
                // dependent-clones list.
                return uij.jblocks(menu,
                        uij.jsec("iwe-top-message-border", null, irsWithLinksIn), uij.jsec("iwe-top-message-border", null, irsWithLinksOut),
                        uij.jsec("iwe-top-message-border", null, irsWithOriginals), isEditMode && irsWithOriginalsList.size() > 0 ?
                                uij.jform("f_ccln_f", uij.jbutton($$.$$("detach_clones_from_outer"), "ccln", "f_ccln_f", false, true),
                                        uij.jadditionalParams(ui.params("mode", "ccln", "where", "foreign"))) : null,
                        uij.jsec("iwe-top-message-border", null, irsWithDepClones), isEditMode && irsWithDepClonesList.size() > 0 ?
                                uij.jform("f_ccln_l", uij.jbutton($$.$$("detach_clones_from_inner"), "ccln", "f_ccln_l", false, true),
                                        uij.jadditionalParams(ui.params("mode", "ccln", "where", "local"))) : null);
            case "доступ":
                menu = uij.jsec("iwe-menu",null,
                        infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", privMenuItem), uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem);

                // A failed user-access operation leaves a "пользователи" concept with an error
                // message in `local`. The code reads the message, deletes the concept so the error
                // shows only on this render, and turns off scrolling for this page.
                String userOperationError = "";
                IConceptInt userOperationWithErr;
                if (null != (userOperationWithErr = ((IConceptInt)local.generateFromRoot()).getDirectSuccessor("пользователи"))) {
                    userOperationError = (String) userOperationWithErr.getDirectSuccessorByMeta("сообщение об ошибке").getValue();
                    userOperationWithErr.delete();
                    setDoNotScroll();
                }
                // Without `showAccess`, both user lists are replaced by owner-only notices and no
                // action buttons appear. The error line shows only when `showAccess` is on and a
                // message was read above.
                return uij.jblocks(menu,
                        uij.jsec("iwe-top-message-border", null,uij.jtext(getInforesourceDetails(processedInforesource))),
                        showAccess ? uij.jsec("iwe-top-message-border", null, getInforesourceReadUsersUi(processedInforesource)) :
                                uij.jsec("iwe-top-message-border", null, uij.jtext("Доступ на чтение: данная информация доступна только владельцу")),
                        showAccess ? uij.jsec("iwe-top-message-border", null, getInforesourceWriteUsersUi(processedInforesource)) :
                                uij.jsec("iwe-top-message-border", null, uij.jtext("Доступ на чтение и запись: данная информация доступна только владельцу")),
                        showAccess && !"".equals(userOperationError) ? uij.janchor(uij.jsec("iwe-error", null, uij.jtext($$.$$("Ошибка") + userOperationError))) : null,
                        showAccess ? uij.jsec(uij.jbutton("Изменить режим приватности", "priv"), uij.jspace(),
                                uij.jbutton("Изменить режим блокировки", "lock"), uij.jspace(),
                                IacpaasToolboxImpl.get().fund().isInforesourceInPersonalFund(processedInforesource) ? null :
                                        uij.jbutton("Изъять из Фонда", "excf")) : null
                );
            case "контекст":
                menu = uij.jsec("iwe-menu",null,
                        infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", ctxInfoMenuItem), uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem);
                // The context-inforesources panel is always shown on this tab. The formulas panel
                // is added only when the processed inforesource's meta-inforesource root is the
                // `iruoRootId` concept, the same test that enables the operations tab.
                return uij.jblocks(menu,
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceContextInforesources(processedInforesource)),
                        !((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId) ?
                                null :
                                uij.jklass("iwe-top-message-border",
                                        getProcessedInforesourceFormulasInforesource(processedInforesource))
                );
            case "операции":
                menu = uij.jsec("iwe-menu",null,
                        infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", ops), uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem);
                // The operations panel itself checks read-only mode, and it also consumes any
                // pending status message.
                return uij.jblocks(menu,
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceOperationsCodes(processedInforesource))
                );
            case "файлы":
                menu = uij.jsec("iwe-menu",null,
                        infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", filesMenuItem), uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem);
                // Export works in every mode. Import gets the read-only flag and returns only a
                // notice when it is set.
                return uij.jblocks(menu,
                        uij.jklass("iwe-top-message-border", getProcessedInforesourceExportPanel(processedInforesource)),
                        uij.jklass("iwe-top-message-border", getProcessedInforesourceImportPanel(processedInforesource, isReadOnlyMode)));
            case "языки":
                menu = uij.jsec("iwe-menu",null,
                        infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", langsMenuItem), uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem);

                // `isTranslationsIr` is true when the processed inforesource is itself a
                // language-resources inforesource, that is, its meta-inforesource is
                // `langResStructureIr`; both the translation toggle and the translations panel are
                // then replaced by notices.
                Locale irLang = processedInforesource.getInforesourceLanguage();
                boolean isTranslationsIr = processedInforesource.getMetaInforesource().is(langResStructureIr);
                return uij.jblocks(menu,
                        uij.jklass("iwe-top-message-border", uij.jsec(uij.jtext($$.$$("inforesource_language_title") + ": " + irLang.getISO3Language()))),
                        uij.jklass("iwe-top-message-border", uij.jsec(uij.jtext($$.$$("translation_to") + " (" + getCurrentLanguage().getISO3Language() + "): "), !irLang.equals(getCurrentLanguage()) && !isTranslationsIr ?
                                uij.jlink(((IInforesourceInt) local).getRoot().hasDirectSuccessorWithNameOrValue("translate") ?$$.$$("turn_off") : $$.$$("turn_on"), uij.params("act", "swmd", "tsm", "translate")) :
                                uij.jtext($$.$$(isTranslationsIr ? "unavailable_for_lang_res_v2" :"cannot_translate")))),
                        uij.jklass("iwe-top-message-border",
                                isTranslationsIr ?
                                        uij.jtext($$.$$("translation_ir_is") + ": " + $$.$$("unavailable_for_lang_res_v2")) :
                                        getProcessedInforesourceLanguagesInforesource(processedInforesource))
                );
            case "помощь":
                menu = uij.jsec("iwe-menu",null,
                        infoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        searchMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        privMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ctxInfoMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        ops, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        uij.jklass("iwe-bold", helpMenuItem)
                );
                // The help tab shows a fixed list of external guides; two of the targets come from
                // `$$` keys and three are written inline.
                return uij.jblocks(menu,
                        uij.jklass("iwe-top-message-border", uij.jsec(uij.jlist(
                                uij.jextlink("Руководство по разработке онтологий и баз знаний", null, $$.$$("development_of_ontologies_and_knowledge_bases_link")),
                                uij.jextlink("Руководство по разработке кодов операций над информесурсами", null, $$.$$("development_of_operation_codes_link")),
                                uij.jextlink("Двухуровневая модель формирования информации", null, "https://portal.example/docs/Dvuh/Dvuh.html"),
                                uij.jextlink("Порождение информации по метаинформации", null, "https://portal.example/docs/MoPor/MoPor.html"),
                                uij.jextlink("Редактор информации и метаинформации", null, "https://portal.example/docs/RInf/RInf.html")
                                ))
                        )
                );
        }
        // Reached only when the stored tab value matches no case, for example after the "меню"
        // value was set to an unknown key.
        return menu;
    }

    /**
     * Draws one concept with its header, its children and, where allowed, its generation options.
     * `conceptToShowInfoOn` switches the body to the info panel and makes the header read-only.
     * `access` is the permission inherited from the parent, and `IweCredentials` narrows it for
     * this concept. When `isRoot` is set, the history breadcrumbs go in front.
     */
    Json generateFormForConcept(IConceptInt concept, IRelationInt outRelation, IConcept metaconcept, boolean isRoot, boolean isViewOnly, IweCredentials.Access access, IConceptInt conceptToShowInfoOn) throws PlatformException {
        // Lookup tables can freeze a metaconcept. `isStopFurtherModifications` then forces
        // view-only for the children and generation parts, but the header still uses the caller's
        // `isViewOnly`.
        boolean isViewOnly2 = isViewOnly || hasLookupTables && isStopFurtherModifications(metaconcept);
        IweCredentials.Access conceptAccess = IweCredentials.getUserCredentialsForConcept(concept, isViewOnly, hasAccessTable, local, runningService, access);
        // Content is hidden when a lookup table forbids showing this metaconcept's content or the
        // user has no access at all. The header stays visible so the concept can still be seen and
        // folded.
        boolean isHideContent = hasLookupTables && isStopShowContent(metaconcept) || conceptAccess == IweCredentials.Access.NONE;
        return uij.jsec(isRoot ? uij.jsec(generateHistory()) : null, uij.jsec("iwe-concept",
                null,
                generateConceptHeader(concept, outRelation, metaconcept, isRoot, isViewOnly || (conceptToShowInfoOn != null) || (conceptAccess != null && conceptAccess != IweCredentials.Access.FULL) ),
                conceptToShowInfoOn != null ?
                        uij.jsec("iwe-concept-details",null, generateConceptAndRelationInfo(conceptToShowInfoOn, isViewOnly)) :
                        (isHideContent ?
                                uij.jsec("iwe-concept-details",null, uij.jklass("iwe-concept-disabled", uij.jtext($$.$$("iwe_hidden_content")))) :
                                uij.jsec("iwe-concept-details",null,
                                        uij.jsec(generateChildren(concept, metaconcept, isViewOnly2, conceptAccess, outRelation)),
                                        !isLinkMode && !isReadOnlyMode && !isViewOnly2 && ((conceptAccess == null) || (conceptAccess == IweCredentials.Access.FULL)) ?
                                                uij.jsec("iwe-concept-generations",null,generateGenerations(concept, metaconcept, outRelation)) : null))
        ));
    }


	/**
	 * Builds the header row of a concept, which is either its edit form or its name plus markers,
	 * meta label and action icons. It then adds last-concept highlighting, path lines for the
	 * current root form and any attached interface element. Storage failures are logged and turned
	 * into an error section, so one broken concept does not stop the whole page.
	 */
	private Json generateConceptHeader(IConceptInt concept, IRelationInt relation, IConcept metaConcept, boolean isRootForm, boolean isViewOnly) throws PlatformException {
		try {
			// A relation id of 0 stands for "no incoming relation" when the form is drawn for a
			// root. The same id is used as the key in the editing, representation and
			// unfolded-state lookups and in the button parameters.
			long relId = 0;
			if (relation != null)
				relId = relation.getId();
			// The edit form replaces the normal header only while this (concept, relation) pair is
			// marked as being edited and the caller did not ask for view-only. Read-only mode is
			// checked separately on the next line.
			boolean headerContainsEdition = isInEditing(concept, relId) && !isViewOnly;
	
			Json conceptHeader;
			if (headerContainsEdition && !isReadOnlyMode) {
				conceptHeader = uij.jklass("iwe-concept-edition-form", generateConceptEditForm(concept, relation));
			} else {
				FundFacet ff = IacpaasToolboxImpl.get().fund();
				Json depCloneSymbol = null;
				// A dependent clone gets a "↕" marker. A clone inside the same inforesource names
				// the original's path there. A clone of another inforesource's concept names that
				// inforesource, and it gives the path only if the original is not in a personal
				// fund or the user can read that inforesource.
				IConcept originalConcept = concept.getOriginalConcept();
				if (originalConcept != null) {
					IInforesourceInt originalConceptInforesource = (IInforesourceInt) originalConcept.getInforesource();
					IInforesource conceptInforesource = concept.getInforesource();
					if (conceptInforesource.is(originalConceptInforesource)) {
						depCloneSymbol = uij.jtext("↕",
								$$.$$("dep_clone_of_concept_0",
										"'" + conceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'")
						);
					} else {
						String hint;
						// When the original is a root concept, the hint names only the source
						// inforesource, because the root has no path inside it.
						if (ConceptType.ROOT == originalConcept.getType()) {
							hint = "зависимый клон корневого понятия инфоресурса '" + getCachedInforesourceFullPath(originalConceptInforesource, true) + "'";
						} else {
							boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(originalConceptInforesource) &&
									!ff.userHasReadAccessToIr(originalConceptInforesource, ((IRunningServiceInt) runningService).getUser());
							String pathToConceptHint = doNotShowFullPath ?
									"(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept)  + "', путь скрыт)" :
									"(путь к понятию: '" + originalConceptInforesource.getName() +
											InforesourcePathes.getPathFromRoot(originalConcept, true) + "')";
							hint = "зависимый клон понятия из инфоресурса '" +
									getCachedInforesourceFullPath(originalConceptInforesource, true) + "' " + pathToConceptHint;
						}
						depCloneSymbol = uij.jtext("↕", hint);
					}
				}
				Json originalConceptSymbol = null;
				// An original gets a "✲" marker with the number of clones and of distinct
				// inforesources holding them. For example, three clones spread over two
				// inforesources give the hint arguments 3 and 2, since the set keeps each
				// inforesource id once.
				IConcept[] clonedConcepts = concept.getClonedConcepts();
				if (clonedConcepts.length > 0) {
					Set<Long> irSet = new HashSet<>();
					for (IConcept cc : clonedConcepts) 
						irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
					originalConceptSymbol = uij.jtext("✲", 
							$$.$$("clones_amount_hint_01", clonedConcepts.length, irSet.size()));
				}
				Json inRelationsSymbol = null;
				// Incoming relations from this inforesource and from other inforesources are
				// merged, so the "⬃" marker counts both. It appears only for more than one
				// relation and never for the buffer metaconcept. `relsFromSameIr` and
				// `relsFromOtherIrs` are reused later for the delete checks.
				IRelationInt[] relsFromSameIr = concept.getIncomingRelations(true); 
				IRelationInt[] relsFromOtherIrs = getIncomingRelations(concept, true);
				IRelationInt[] incomingRelations = (IRelationInt[]) ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs); 
				if (!metaConcept.is(bufferMetaConcept)) 
					if (incomingRelations.length > 1) {
						Set<Long> irSet = new HashSet<>();
						for (IRelation ir : incomingRelations) 
							irSet.add(((IInforesourceInt)ir.getBegin().getInforesource()).getId());
						inRelationsSymbol = uij.jtext("\u2b43", 
								$$.$$("in_rels_amount_hint_01", incomingRelations.length, irSet.size()));
					}
					
							
				Json conceptName = null;
				Json foldAllChildren = null;
	
				long cId = concept.getId();
				ConceptType conceptType = concept.getType();
	
				Json conceptSymbol;
					// In the root form the "▼" marker is plain text, because the root cannot be
					// folded into its parent. The "↺" link folds all descendants. Both exist only
					// for root and nonterminal concepts.
					if (isRootForm) {
					conceptSymbol =	ConceptType.ROOT != conceptType && ConceptType.NONTERMINAL != conceptType ? null:
							uij.jtext("▼");
					foldAllChildren =	ConceptType.ROOT != conceptType && ConceptType.NONTERMINAL != conceptType ? null:
							uij.jlink("↺", $$.$$("hide_root_contents"),
								ui.params("act", "fld", "mode", "fdsc", "cId", cId, "rId", relId));
					// In link mode the root form is titled by the operation being chosen, taken
					// from the first successor of "ссылка"/"режим" in the current state. The keys
					// are link, sbnc, depc, cntx, frml and trns; any other key leaves
					// `conceptName` null.
					if (isLinkMode) {
						IConceptInt mode = currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим");
						String modeStr = null;
						if (mode != null)
							modeStr = (String) mode.getDirectSuccessors()[0].getValue();

						switch (modeStr) {
							case ("link"):
								conceptName = uij.jtext($$.$$("concept_for_link_selection"));
								break;
							case ("sbnc"):
								conceptName = uij.jtext($$.$$("concept_for_subnetwork_cloning_selection"));
								break;
							case ("depc"):
								conceptName = uij.jtext($$.$$("concept_for_dep_cloning_selection"));
								break;
							case "cntx":
								conceptName = uij.jtext($$.$$("context_ir_selection"));
								break;
							case "frml":
								conceptName = uij.jtext($$.$$("formulas_ir_selection"));
								break;
							case ("trns"):
								conceptName = uij.jtext($$.$$("translations_ir_selection"));
								break;
						}
					}
					else
						conceptName = uij.jtext(getTranslation(concept, relation),
								ConceptType.ROOT == conceptType ? $$.$$("inforesource_root_concept") :
										$$.$$("selected_subgraph_root_concept"));
				} else {
					// Below the root, "▼" folds the whole subgraph ("ffld") and the name link only
					// hides the direct successors. Both address the concept by id and incoming
					// relation id.
					conceptSymbol =	ConceptType.ROOT != conceptType && ConceptType.NONTERMINAL != conceptType ? null:
							uij.jlink("▼", $$.$$("fold_subgraph"),
								ui.params("act", "fld", "mode", "ffld", "cId", cId, "rId", relId));
					conceptName = uij.jlink(getTranslation(concept, relation), $$.$$("hide_successors"),
							ui.params("act", "fld", "cId", cId, "rId", relId));
				}
	
				// The root form has no meta relation, so `isMetaEditing` is asked with null for
				// that case; the result drives most icon choices below.
				IRelationInt metaRelation = null;
				boolean isMetaEditing;
				if (relation != null) {
					metaRelation = relation.getMetaRelation();
					isMetaEditing =  isMetaEditing(metaRelation);
				} else isMetaEditing = isMetaEditing(null);
				boolean makeSpaceBeforeMeta = true;
	
				Json conceptMeta = null;
				List<IRelationInt> outRels = null;
				// The meta label is skipped when no metaconcept is known and for the root form in
				// link mode, whose title already names the pending operation.
				if (metaConcept != null && !(isLinkMode && isRootForm)) {
					String metaConceptRichNameOrValue = "";
					String iruoPrimitivName = "";
					outRels = getOutRelationsInMeta(concept);
					// A collection marker is shown when the concept has outgoing meta relations:
					// "{list}" if the first one ends at the list-element concept, "{alternative}"
					// otherwise. Only the first relation is checked.
					if (outRels.size() > 0 && !isLinkMode)
						iruoPrimitivName = outRels.get(0).getMetaRelationEnd().is(listElementConceptId) ? "{" + $$.$$("iwe_list") + "}" : "{" + $$.$$("iwe_alternative") + "}";
					if (isMetaEditing) {
						if (!isLinkMode)
							conceptMeta = uij.jtext(outRels.size() > 0 ?
									outRels.get(0).getMetaRelationEnd().is(listElementConceptId) ? "{" + $$.$$("iwe_list") + "}" : "{" + $$.$$("iwe_alternative") + "}"
									: "");
					} else {
						// Relations without a copy specifier, and root concepts, show the
						// metaconcept name in square brackets. The `iruoRootId` metaconcept is
						// shown as "Λ", with the hint "Язык ИРУО".
						if ((metaRelation != null && !metaRelation.isCopySp()) || ConceptType.ROOT == conceptType) {
							// While linking under the `iruoRootId` metaconcept, the bracket label
							// shows the concept's real meta. For a root that is its
							// meta-inforesource's root; otherwise it is the end of the meta
							// relation of its first incoming relation from the same inforesource.
							// It is omitted when that meta is the `iruoRootId` concept itself or
							// lies in the initial inforesource.
							if (isLinkMode && metaConcept.is(iruoRootId)) {
								IRelationInt correctedMetaRelation = null;
								IConcept endMetaConcept;
								if (ConceptType.ROOT == conceptType) {
									endMetaConcept = ((IInforesourceInt) concept.getInforesource().getMetaInforesource()).getRoot();
								} else {
									correctedMetaRelation = concept.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
									endMetaConcept = correctedMetaRelation.getEnd();
								}
								if (!endMetaConcept.is(iruoRootId) && !endMetaConcept.getInforesource().is(IacpaasToolboxImpl.get().storage().getInitialInforesource()))
									metaConceptRichNameOrValue = "[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]";
							} else
								metaConceptRichNameOrValue = "[" + (metaConcept.is(iruoRootId) ? "Λ" : getTranslation(metaConcept, metaRelation)) + "]";

						} else if (metaRelation != null && metaRelation.isCopySp()) {
							// With a copy specifier the metaconcept name is replaced by
							// `getDeepMetaText`. A null result leaves the label empty.
							String deepMetaText = getDeepMetaText(relation, metaRelation);
							if (null != deepMetaText)
								metaConceptRichNameOrValue = deepMetaText;
						}
						Json metaHint = getMetaHint(metaRelation, metaConcept);
						IInforesourceInt metaIr = (IInforesourceInt) metaConcept.getInforesource();
						Json goToMetaIrIcon = null;
						IConcept currUser = ((IRunningServiceInt) runningService).getUser();
						// The jump-to-meta icon appears only on the root form of a non-meta root
						// in the iwe/iwv service. The user must own the meta-inforesource, be
						// named "1", or be on its read or write list.
						if (ConceptType.ROOT == conceptType && !concept.isMetaInformation() && isIweIwvService() && isRootForm &&
								(currUser.is(ff.getInforesourceOwner(metaIr)) || "1".equals(currUser.getName()) ||
										ff.isInforesourceReadUser(metaIr, currUser) ||
										ff.isInforesourceWriteUser(metaIr, currUser)))
							goToMetaIrIcon = uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_meta"),
									ui.params("cId", ((IConceptInt)metaConcept).getId(), "mcId", ((IInforesourceInt) metaIr.getMetaInforesource()).getRoot().getId(), "rId", 0));

						// The label hint is the meta-inforesource's full path for roots, "Язык
						// ИРУО" for the `iruoRootId` metaconcept, and nothing otherwise.
						conceptMeta = uij.jsec("iwe-inline-form", null, new Json[] {
								uij.jtext(metaConceptRichNameOrValue + ("".equals(iruoPrimitivName) ? "" : " " + iruoPrimitivName),
										ConceptType.ROOT == conceptType ? getCachedInforesourceFullPath(metaIr, true) :
												(metaConcept.is(iruoRootId) ? "Язык ИРУО" : null)),
								metaHint == null ? null : uij.jspace(), metaHint, goToMetaIrIcon
						});
					}
					// No space goes before the meta part when there is nothing to show: an empty
					// label outside meta editing, or meta editing with no outgoing meta relations
					// outside link mode.
					if ("".equals(metaConceptRichNameOrValue) && !isMetaEditing ||
							isMetaEditing && !isLinkMode && outRels.size() <= 0)
						makeSpaceBeforeMeta = false;
				}
	
				String comment = "";
				Json conceptComment = null;
	
				// The comment of the incoming relation wins; the concept's own comment is used
				// only when the relation has none. Either one is shown as a "*" marker whose hint
				// is the translated text.
				if (relation != null)
					comment = relation.getComment();
				if ("".equals(comment))
					comment = concept.getComment();
				if (!"".equals(comment))
					conceptComment = uij.jtext("*", getTranslation(comment));

				Json showAsText = null;
				Json showAsStructure = null;

				// Text or structure view toggles exist only for non-meta editing with lookup
				// tables and a grammar for the metaconcept. A grammar with a "структурный вид"
				// successor defaults to the structure view, and the representation lists store
				// user overrides per (concept, relation).
				if (!isMetaEditing && hasLookupTables) {
					IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
					if (grammarConcept != null) {
						boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
						// "Show as text" is offered while the concept is drawn as a structure: the
						// default is structure with no text override, or the default is text with
						// a structure override. The else branch offers the reverse; `showAsText`
						// and `showAsStructure` are never both set.
						if (isDefaultViewStruct && findInTextRepresentationList(concept, relId) == null ||
								!isDefaultViewStruct && findInStructRepresentationList(concept, relId) != null)
							showAsText = uij.jiconButton("iwe-to-text", "stxt", "show-text-view",
									ui.params("cId", cId, "rId", relId));
						else if (!isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null ||
								isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null)
							showAsStructure = uij.jiconButton("iwe-to-struct", "stct", "отобразить в структурном виде",
									ui.params("cId", cId, "rId", relId));
					}
				}

				// The link mode key is read again here only when there is an incoming relation.
				// The root form keeps the empty string.
				String linkMode = "";
				if (relation != null && isLinkMode)
					linkMode = (String) currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
				// In link mode the header becomes a selection form, tried in this order: save a
				// link, save a dependent clone, add a context inforesource (the root end of any
				// inforesource), set the formulas inforesource, set the translations inforesource.
				// The last two need a root end whose meta-inforesource is `formulasStructureIr` or
				// `langResStructureIr`. Headers matching none fall through to the normal layout.
				if (relation != null && isLinkMode && canSaveLinkToConcept(relation, metaRelation, linkMode, null)) {
					conceptHeader = generateSaveLinkForm(concept, conceptType, conceptSymbol, foldAllChildren, inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptName, conceptMeta, relation, conceptComment, makeSpaceBeforeMeta, showAsText, showAsStructure);
				} else if (relation != null && isLinkMode && canSaveDepClone(relation, metaRelation, linkMode, null)) {
					conceptHeader = generateSaveDepCloneForm(concept, conceptType, conceptSymbol, foldAllChildren, inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptName, conceptMeta, relation, conceptComment, makeSpaceBeforeMeta, showAsText, showAsStructure);
				} else if (relation != null && isLinkMode && "cntx".equals(currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue()) &&
						relation.getEnd().getType() == ConceptType.ROOT) {
					conceptHeader = uij.jform("fLnk", new Json[] { uij.jsec(new Json[] {
							conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
							foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
							inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
							originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
							depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
							conceptName, uij.jspace(),
							uij.jiconButton("iwe-add-context", "seir", "добавить инфоресурс в конец списка контекстных инфоресурсов",
									ui.params("mode", "cntx", "irid", ((IInforesourceInt)concept.getInforesource()).getId())),
					}) } );
				} else if (relation != null && isLinkMode && "frml".equals(linkMode) &&
						(relation.getEnd().getType() == ConceptType.ROOT) &&
						relation.getEnd().getInforesource().getMetaInforesource().is(formulasStructureIr)) {
					conceptHeader = uij.jform("fLnk", new Json[] { uij.jsec(new Json[] {
							conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
							foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
							inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
							originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
							depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
							conceptName, uij.jspace(),
							uij.jiconButton("iwe-set-formulas", "seir", "установить инфоресурс в качестве инфоресурса с формулами",
									ui.params("mode", "frml", "irid", ((IInforesourceInt)concept.getInforesource()).getId())),
					}) } );
				} else if (relation != null && isLinkMode && "trns".equals(linkMode) &&
						(relation.getEnd().getType() == ConceptType.ROOT) &&
						relation.getEnd().getInforesource().getMetaInforesource().is(langResStructureIr)) {
					conceptHeader = uij.jform("fLnk", new Json[] { uij.jsec(new Json[] {
							conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
							foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
							inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
							originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
							depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
							conceptName, uij.jspace(),
							uij.jiconButton("iwe-set-lang-res", "seir", $$.$$("translation_ir_select_make"),
									ui.params("mode", "trns", "irid", ((IInforesourceInt)concept.getInforesource()).getId())),
					}) } );
				}
				else {
					// One switch hides every modifying icon in link mode, view-only mode and
					// read-only mode.
					boolean hideModificationIcons = isLinkMode || isViewOnly || isReadOnlyMode;
					
					Json allIncomingRelsInfo = null;
					// In enforce-edit mode a ">" diagnostic lists the begin-concept names of all
					// incoming relations, prefixed by "total/broken". A relation whose begin
					// cannot be read counts as broken. For example, five incoming relations with
					// one failing read give "5/1" followed by four names.
					if (isEnforceEditMode) {
						int brokenRelsAmount = 0;
						StringBuilder incomingConceptNames = new StringBuilder();
						IRelationInt[] inRels = concept.getIncomingRelations();
						for (IRelation inRel : inRels)
							try {
								incomingConceptNames.append(" ").append((inRel.getBegin().getName())).append(";");
							}
							catch (StorageException ex) {
								brokenRelsAmount++;
							} 
						incomingConceptNames.insert(0, (inRels.length + "/" + brokenRelsAmount));
						allIncomingRelsInfo = uij.jtext(">", incomingConceptNames.toString());
					}

					Json invertSetRelType = null;
					
					Json invertSetRelTypeErrorMsg = null;
					// An inverting entry exists for this (concept, relation) pair after an
					// inversion of the set type was started. Without one, only the invert icon is
					// offered; with one, a stored error message and, if needed, a metaconcept
					// choice are shown.
					IConceptInt invertListElement = (IConceptInt) findInInverting(concept, relId);
					boolean showInvertSetRelTypeIcon = !hideModificationIcons && hasOutrelsToInvertSetRelType(outRels);
					if(invertListElement == null) {
						if (showInvertSetRelTypeIcon) {
							// The invert icon turns a list into an alternative or back. It is
							// drawn disabled when switching to an alternative is impossible
							// because direct successors share a name or value.
							boolean invertFromListToAlt = invertFromListToAlt(outRels);
							if (showDisabledInvertSetRelTypeIcon(outRels, invertFromListToAlt))
								invertSetRelType = uij.jseq("iwe-icon-button-disabled", null, new Json[] {
										uij.jiconButtonDisabled("iwe-invert-set-type", "Невозможно изменить тип набора исходящих из понятия отношений на 'АЛЬТЕРНАТИВА', поскольку среди его прямых потомков есть понятия с одинаковыми именами/значениями")
								});
							else if (invertFromListToAlt)
								invertSetRelType = uij.jseq(new Json[] {
										uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на АЛЬТЕРНАТИВА",
												ui.params("cId", cId, "rId", relId)),
										uij.jklass("iwe-error", uij.jtext("🖢 ",
										"1. Возможно потребуется выбрать понятие, такое что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '" + DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка. Остальные отношения, исходящие из этого понятия-экземпляра, будут удалены. " +
										"\n2. Факультативные спецификаторы исходящих из понятия отношений будут заменены на их не факультативные аналоги."))
								});
							else
								invertSetRelType = uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на СПИСОК",
										ui.params("cId", cId, "rId", relId));
						}
					} else {
						IConceptInt errorMessage = invertListElement.getDirectSuccessorByMeta("сообщение об ошибке");
						if (errorMessage != null)
							invertSetRelTypeErrorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessage.getValue()));
						IConceptInt[] metaConceptLabels = invertListElement.getDirectSuccessorsByMeta("метка метапонятия");
						// With more than one stored metaconcept label, the user must pick which
						// branch survives, and id 0 stands for "any concept". Options come from a
						// `HashMap`, whose iteration order is not defined, so the list order may
						// vary.
						if (metaConceptLabels.length > 1) {
							Map<Long, String> optionValues = new HashMap<>();
							optionValues.put(0L, "[любое понятие]");
							for(IConceptInt metaConceptLabelC : metaConceptLabels)
								optionValues.put(metaConceptLabelC.getId(), (String) metaConceptLabelC.getValue());
							List<Json> metaConceptsNameOrValuesOptions = new ArrayList<>();
							for (Map.Entry<Long, String> optionValuesEntry : optionValues.entrySet()) {
								metaConceptsNameOrValuesOptions.add(
										uij.jklass("iwe-option",
												uij.joption(optionValuesEntry.getValue(), String.valueOf(optionValuesEntry.getKey()), ""))
								);
							}
							// The choice form replaces the icon only while
							// `showInvertSetRelTypeIcon` holds; otherwise `invertSetRelType` stays
							// null even though labels are pending.
							invertSetRelType = showInvertSetRelTypeIcon ? uij.jklass("iwe-inline-form", uij.jform("formInvertSetRelType", new Json[] {
									uij.jselect("invert_set_rel_type",
											"выберите понятие, такое, что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '"+ DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка (остальные отношения, исходящие из этого понятия-экземпляра, будут удалены)",
											metaConceptsNameOrValuesOptions.toArray(new Json[metaConceptsNameOrValuesOptions.size()])
									),
									uij.jbutton($$.$$("Изменить"), "inv"),
									uij.jbutton($$.$$("Отменить"), "cinv"),
									uij.jadditionalParams(ui.params("cId", cId, "rId", relId))
							})) : null;
						} else if (showInvertSetRelTypeIcon) {
							// With one label or none, the same three icon variants as the no-entry
							// branch are offered.
							boolean invertFromListToAlt = invertFromListToAlt(outRels);
							if (showDisabledInvertSetRelTypeIcon(outRels, invertFromListToAlt))
								invertSetRelType = uij.jseq("iwe-icon-button-disabled", null, new Json[] {
										uij.jiconButtonDisabled("iwe-invert-set-type", "Невозможно изменить тип набора исходящих из понятия отношений на 'АЛЬТЕРНАТИВА', поскольку среди его прямых потомков есть понятия с одинаковыми именами/значениями")
								});
							else if (invertFromListToAlt)
								invertSetRelType = uij.jseq(new Json[] {
										uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на АЛЬТЕРНАТИВА",
												ui.params("cId", cId, "rId", relId)),
										uij.jklass("iwe-error", uij.jtext("🖢 ",
												"1. Возможно потребуется выбрать понятие, такое что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '" + DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка. Остальные отношения, исходящие из этого понятия-экземпляра, будут удалены\". " +
												"\n2. Факультативные спецификаторы исходящих из понятия отношений будут заменены на их не факультативные аналоги."))
								});
							else
								invertSetRelType = uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на СПИСОК",
										ui.params("cId", cId, "rId", relId));
						}
					}

					Json spec = null;
					Json restr = null;
					// Specifier and restrictor labels, each with a prompt hint, appear only in
					// meta editing outside link mode. A PROXY specifier has no restrictor label.
					if (isMetaEditing && relation != null && !isLinkMode) {
						RelationSpecifierType relEndSp = relation.getEndSp();
						spec = uij.jtext("(" + relEndSp.toString() + ")", relEndSp.prompt());
						if (RelationSpecifierType.PROXY != relEndSp) {
							RelationRestrictorType relRestrType = relation.getRestrictorType();
							restr = uij.jtext("(" + relRestrType.toString() + ")", relRestrType.prompt());
						}
					}
					// The make-current icon is offered for non-root rows that have an incoming
					// relation and are not terminal sorts or values. The hint depends on whether
					// the target will open for editing or viewing.
					Json curr = !isRootForm && !isLinkMode && relation != null &&
							ConceptType.TERMINAL_SORT != conceptType &&
							ConceptType.TERMINAL_VALUE != conceptType ?
							uij.jiconButton("iwe-make-current", "cur", !isViewOnly && !isReadOnlyMode ? $$.$$("iwe_make_current_edit") :$$.$$("iwe_make_current_view"),
								false, ui.params("cId", cId, "rId", relId, "mcId", ((IConceptInt)metaConcept).getId())) : null;
					Json edit = null;
					if (!hideModificationIcons)
						edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"),
							ui.params("cId", cId, "rId", relId));
					// Delete and move actions are addressed to the parent, the begin concept of
					// the incoming relation, with `rDel` naming that relation. The value is 0 when
					// there is no relation.
					long relBegId = 0;
					if (relation != null)
						relBegId = ((IConceptInt) relation.getBegin()).getId();


					IRelation[] generatedRelations = null;
					IRelation[] generatedForAfterProxyRelations = null;
					boolean hasGeneratedRelations = false;
					boolean hasGeneratedAfterProxyRelations = false;
					Json delete = null;
					if (!hideModificationIcons) {
						IConceptInt processedIrRoot;
						// Deleting the current concept when it is the inforesource root means
						// clearing the whole inforesource. The warning lists four consequences,
						// including clearing inforesources generated from this one. The
						// confirmation text spells line breaks as backslash-n escapes, while the
						// hover hint uses real newlines.
						if (concept.is(currentConcept) && currentConcept.is(processedIrRoot = processedInforesource.getRoot())) {
							String hint = $$.$$("iwe_clear_ir") + "\n" +
									"1. В инфоресурсе останется только корневое понятие. " +
									"\n2. При наличии инфоресурсов, порожденных по данному, их содержимое также будет очищено. " +
									"\n3. Все зависимые клоны понятий данного инфоресурса (кроме зависимых клонов корневого понятия) будут удалены. " +
									"\n4. Все входящие из сторонних инфоресурсов отношения (кроме отношений, входящих в корневое понятие) будут удалены."
									;
							String confirmationText =  $$.$$("iwe_clear_ir") + "?\\n" +
									"1. В инфоресурсе останется только корневое понятие. " +
									"\\n2. При наличии инфоресурсов, порожденных по данному, их содержимое также будет очищено. " +
									"\\n3. Все зависимые клоны понятий данного инфоресурса (кроме зависимых клонов корневого понятия) будут удалены. " +
									"\\n4. Все входящие из сторонних инфоресурсов отношения (кроме отношений, входящих в корневое понятие) будут удалены."
							;
							delete = uij.jiconButton("iwe-delete-with-warning", "del", hint,
									confirmationText, ui.params("rDel", relId, "cId", processedIrRoot.getId()));
						}
						else {
							// A plain delete needs no warning when nothing depends on the concept.
							// Generated relations count only for non-PROXY relations, and
							// relations violated under PROXY only in meta editing. Clones and
							// foreign incoming relations count only for a non-root concept reached
							// by at most one relation from its own inforesource.
							boolean hasRelationsFromOtherIrs = false;
							boolean hasClonedConcepts = false;
							boolean hasOnlyInRelFromSameIr = relsFromSameIr.length <= 1;
							if (RelationSpecifierType.PROXY != relation.getEndSp()) {
								generatedRelations = relation.getGeneratedRelations();
								hasGeneratedRelations = generatedRelations.length > 0;
							} else if (isMetaEditing) {
								IRelationEditor relationEditor = relation.getEditorUnsafe();
								generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
								hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
							}
							if (hasOnlyInRelFromSameIr && ConceptType.ROOT != conceptType) {
								hasClonedConcepts = (clonedConcepts.length > 0);
								hasRelationsFromOtherIrs = (relsFromOtherIrs.length > 0);
							}
							if (!hasGeneratedRelations && !hasClonedConcepts &&
									!hasRelationsFromOtherIrs && !hasGeneratedAfterProxyRelations)
								delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"),
										$$.$$("iwe_delete") + " \"" +
												getConceptNameOrValueTranslationOrShortBlob(concept, relation,
														getConceptNameOrValueWithSortBlob(concept)) + "\"?", ui.params("rDel", relId, "cId", relBegId)
								);
							else {
								// The warning hint joins a description for each kind of dependency
								// found, in the order clones, generated relations, violated
								// relations, foreign relations, each followed by a space.
								String hint = (hasClonedConcepts ?
												getClonedConceptsInfo(clonedConcepts) + " " : "") +
												(hasGeneratedRelations ?
														getGeneratedRelationsInfo(generatedRelations) + " " : "") +
												(hasGeneratedAfterProxyRelations ?
														getRelationsInfo(generatedForAfterProxyRelations, true, true) + " " : "") +
												(hasRelationsFromOtherIrs ?
														getRelationsFromOtherIrsInfo(relsFromOtherIrs) + " " : "");
								delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") +
												" " + hint,
										$$.$$("iwe_delete") + " \"" +
												getConceptNameOrValueTranslationOrShortBlob(concept, relation,
														getConceptNameOrValueWithSortBlob(concept)) + "\"?\\n" + hint,
										ui.params("rDel", relId, "cId", relBegId)
								);
							}
						}
					}
					Json infoIcon = null;
					// The info icon is hidden in link mode, in the concept-info state and while
					// the concept is being edited.
					if (!isLinkMode && !currentState.hasDirectSuccessorWithNameOrValue("показать информацию о понятии") &&
							!isInEditing(concept, relId))
						infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false,
                                ui.params("rId", relId, "cId", cId));
					Json moveUp = null;
					Json moveToTop = null;
					Json moveDown = null;
					Json moveToBottom = null;
					// Move icons compare this relation with the parent's full list of outgoing
					// relations. The first relation gets no up icons and the last gets no down
					// icons. For example, the middle of three siblings gets all four icons, and a
					// concept with no incoming relation gets none.
					IRelation[] outRelations = relation != null ? ((IConceptInt) relation.getBegin()).getOutcomingRelations() : null;
					if (!hideModificationIcons && !concept.is(currentConcept)) {
						boolean additionalConditions = outRelations == null || outRelations != null && outRelations.length > 0 && relation.is(outRelations[0]);
						if (!additionalConditions) {
							moveUp = uij.jiconButton("iwe-move-up", "num", $$.$$("move_up"), ui.params("rId", relId, "cId", relBegId, "rRel", "fals"));
							moveToTop = uij.jiconButton("iwe-move-up-full", "num", $$.$$("move_top"), ui.params("rId", relId, "cId", relBegId, "rRel", "fals", "full", "true"));
						}
						additionalConditions = outRelations == null || outRelations != null && outRelations.length > 0 && relation.is(outRelations[outRelations.length - 1]);
						if (!additionalConditions) {
							moveDown = uij.jiconButton("iwe-move-down", "num", $$.$$("move_down"), ui.params("rId", relId, "cId", relBegId, "rRel", "true"));
							moveToBottom = uij.jiconButton("iwe-move-down-full", "num", $$.$$("move_bottom"), ui.params("rId", relId, "cId", relBegId, "rRel", "true", "full", "true"));
						}
					}
					Json saveBlob = null;
					// Binary values can be saved to a file only from the iwe/iwv service.
					if (conceptType == ConceptType.TERMINAL_VALUE && concept.getValueType() == ValueType.BLOB &&
						isIweIwvService()) {
						saveBlob = uij.jiconButton("iwe-save-blob", "blob", "Сохранить двоичные данные в файл",
							ui.params("cId", cId));
					}
					Json switchMode = null;
					// "переключиться в режим просмотра/редактирования"
					if (isRootForm && concept.is(currentConcept) && getHistory().length == 1 &&
							runningService.getService().getOutputs().length > 0 &&
							!isEnforceEditMode && !processedInforesource.is(IacpaasToolboxImpl.get().storage().getInitialInforesource()))
						switchMode = uij.jiconButton("iwe-switch-mode", "swmd",
								$$.$$("переключиться в режим " + (isEditMode ? "просмотра" : "редактирования")), ui.params("tsm", "edit-view", "mode", Boolean.toString(isEditMode)));
					Json switchAutoGeneration = null;
					// The autogeneration toggle shows under the same first-state conditions but
					// only when editing non-meta data. `mode` passes the current flag, and the
					// icon class differs between the on and off states.
					if (isRootForm && concept.is(currentConcept) && getHistory().length == 1 &&
							runningService.getService().getOutputs().length > 0 &&
							!isViewOnly && isEditMode && !isMetaEditing)
						switchAutoGeneration = isAutoGenerationEnabled ? uij.jiconButton("iwe-open-icons", "swag",
								$$.$$("отключить автопорождение"), ui.params("mode", Boolean.toString(isAutoGenerationEnabled))) :
								uij.jiconButton("iwe-close-icons", "swag",
											$$.$$("включить автопорождение"), ui.params("mode", Boolean.toString(isAutoGenerationEnabled)));
					Json autoGeneratedInfo = null;
					IConceptInt agen;
					// A creation date appears when `findInAutoGenerated` has a record for this
					// pair, outside link mode and meta editing. The "дата" successor must hold a
					// `Date`.
					if (!isLinkMode && isEditMode && !isMetaEditing &&
							(agen = findInAutoGenerated(concept, relId)) != null)
						autoGeneratedInfo = uij.jklass("iwe-concept-subheader", uij.jtext("(" + $$.$$("created_automatically") + " "
								+ DataConverter.date2strNoMillisec((Date)agen.getDirectSuccessorByMeta("дата").getValue()) +  ")"
						));
					conceptHeader = uij.jsec(new Json[] {
							allIncomingRelsInfo, allIncomingRelsInfo == null ? null : uij.jspace(),
						conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
						foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
						inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
						originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
						depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
						conceptName, conceptComment == null ? null : uij.jspace(),
						conceptComment, !makeSpaceBeforeMeta ? null : uij.jspace(),
						conceptMeta, 
						uij.jsec("iwe-concept-buttons", null, new Json[] {
								invertSetRelType, uij.jspace(),
								spec, spec == null ? null : uij.jspace(),
								restr, restr == null ? null : uij.jspace(),
								saveBlob,
								curr, edit, delete, moveToTop, moveUp, moveDown, moveToBottom, showAsText, showAsStructure,
								switchMode, switchAutoGeneration, infoIcon, autoGeneratedInfo
						}), invertSetRelTypeErrorMsg == null ? null : uij.jsec(new Json[] {invertSetRelTypeErrorMsg})
					});
					// In read-only mode the comment text is also added as a "☰" unfolder under the
					// header, since the "*" hint alone only shows on hover.
					if (isReadOnlyMode && !"".equals(comment))
						conceptHeader = uij.jblocks(new Json[] { conceptHeader, uij.jklass("iwe-concept-comment",
								uij.junfolder("☰", true,
										uij.jtext(comment)
								)
						)
						});
				}
			}
			
			// The last edited or linked concept is marked. With neither suppression flag it gets
			// an anchor and the highlight class; with one flag set only the other effect applies;
			// with both set the header stays unchanged.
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
			
			// Search navigation buttons are added only for the last-concept mark, not for the
			// last-linked one, and only when the search state asks for them.
			if (needMarkAsLastConcept && needAddSearchScrollsToLastConceptAndRel())
				conceptHeader = enrichWithSearchScrollButtons(conceptHeader);

			Json pathToIrDescription = null;
			Json pathToConceptDescription = null;
			// Only the root form of the current concept gets path lines. With read access both the
			// inforesource path and the concept path are shown. Without it, a general-fund
			// inforesource shows its path but hides the concept path when private, and a
			// personal-fund one shows an "ir_not_registered" hint and no concept path.
			if (isRootForm && concept.is(currentConcept)) {
				if (!isLinkMode) {
					IInforesourceInt ir = (IInforesourceInt) concept.getInforesource();
					String irFullOrShortName = getCachedInforesourceFullPath(ir, true);
					FundFacet ff = IacpaasToolboxImpl.get().fund();
					IConceptInt user = ((IRunningServiceInt) runningService).getUser();
					boolean showConceptPath = true;
					if (ff.userHasReadAccessToIr(ir, user))
						pathToIrDescription = uij.jsec("iwe-path-to-ir", null, new Json[] {
								uij.jtext(irFullOrShortName, $$.$$("path_to_ir"))
						});
					else if (!ff.isInforesourceInPersonalFund(ir)) {
						pathToIrDescription = uij.jsec("iwe-path-to-ir", null, new Json[] {
								uij.jtext(irFullOrShortName, $$.$$("path_to_ir"))
						});
						if (ff.getInforesourcePrivacyState(ir))
							showConceptPath = false;
					} else {
						pathToIrDescription = uij.jklass("iwe-path-to-ir",
								uij.jtext(irFullOrShortName,
										$$.$$("ir_not_registered")));
						showConceptPath = false;
					}
					if (showConceptPath) {
						// Each path element is translated, passed through `Pathes.checkAndQuote`
						// and wrapped in its own class, so the path reads from the root down to
						// this concept.
						InforesourcePathes.PathElement[] pathElements = InforesourcePathes.getPathToRoot(concept);
						Json[] pathElementsView = new Json[pathElements.length];
						for (int i = 0; i < pathElements.length; i++) {
							InforesourcePathes.PathElement pathElement = pathElements[i];
							pathElementsView[i] = uij.jklass("iwe-path-to-concept-element",
									uij.jtext(Pathes.checkAndQuote(getTranslation(pathElement.concept, pathElement.inRelation)))
							);
						}
						pathToConceptDescription = uij.jsec("iwe-path-to-concept", $$.$$("path_to_concept"),
								pathElementsView
						);
					}
				}
				else
					pathToIrDescription = uij.jsec(new Json[] {
							uij.jtext(((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys() ?
									$$.$$("user_fund_content") + ". " :
									$$.$$("available_fund_content") + ". "
									),
							uij.jextlink($$.$$("linking_and_cloning_guide_text"), null,
									$$.$$("linking_and_cloning_guide_link"))
					});
			}
			IConcept iFaceFromAgent = null;
			// An unfolded entry may carry an "IfEl" interface element from an agent, which is
			// drawn under the header unless the header is in edit mode.
			IConceptInt unfEl = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId));
			if (unfEl != null)
				iFaceFromAgent = unfEl.getDirectSuccessorByMeta("IfEl");

            // The hover class is dropped while editing, so the edit form is not highlighted as the
            // pointer moves over it.
            String usedCSSclass = "iwe-concept-header-with-hover";
            if (headerContainsEdition)
				usedCSSclass = "iwe-concept-header";

            return uij.jsec(usedCSSclass, null, new Json[] {
					conceptHeader,
					uij.jsec("iwe-concept-subheader", null, new Json[] { pathToIrDescription, pathToConceptDescription }),
					(iFaceFromAgent != null && !headerContainsEdition) ? uij.graphInterface(iFaceFromAgent) : null
			});
		} catch (StorageException ex) {
			L.error("При отображении concept-header возникла ошибка: ", ex);
			return uij.jsec("iwe-error", null, new Json[] {
					uij.jtext($$.$$("cannot_show_header_text"),
							$$.$$("cannot_show_header_hint") + ": " + ex.getMessage())
			});
		}
	}
	//</generateConceptHeader>

	private Json generateHistory() throws PlatformException {
		// Each earlier state becomes a link back to it, and the last entry, the current state, is
		// left out. The label is the name of the "Язык ИРУО" successor of the state's "текущее
		// понятие", after translation.
		IConceptInt[] h = getHistory();
		// With a single state there is no history bar, so null is returned and the caller leaves
		// the slot empty.
		if (h.length > 1) {
			Json[] hh = new Json[h.length - 1];
			for (int i = 0; i < h.length - 1; i++)
				hh[i] = uij.jlink(
						getTranslation(h[i].getDirectSuccessor("текущее понятие").getDirectSuccessorByMeta("Язык ИРУО").getName()),
						$$.$$("goto_state"),
						ui.params("act", "prev", "stateId", h[i].getId())
						);
			return uij.jsec("iwe-history", $$.$$("state_history"), hh);
		}
		else
			return null;
	}
	//</generateHistory>

	private Json[] generateChildren(IConceptInt concept, IConcept metaConcept, boolean isViewOnly, IweCredentials.Access prevAccess, IRelationInt relation) throws PlatformException {
		// Holds one entry per child row, plus two paging rows when successors are split into
		// groups. A null return tells the caller that the children are collapsed.
		Json[] result;		
		
		try {				
			long relId = 0;
			if(relation != null)
				relId = relation.getId();

			// Children are drawn for nonterminal concepts only. In link mode that is always the
			// case. Otherwise the concept must lie in the current inforesource, and this
			// occurrence must be the first unfolded one for the concept, so the same concept
			// reached twice expands only once.
			if(!concept.isTerminal() && (isLinkMode || (concept.getInforesource().is(currentConcept.getInforesource()) && findFirstInUnfolded(concept).is(hashedUnfolds.get(new ConceptsPair(concept.getId(), relId)))))) {
				if(!concept.isMetaInformation() && hasLookupTables) {
					IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
					if(grammarConcept != null) {
						boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;			
						// When the grammar's text view applies, by default or by override, the
						// whole child list is replaced by one synthesized text line.
						if(!isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null || isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null) {
							Json[] textResult = new Json[1];
							textResult[0] = uij.jtext(synthesizeText(grammarConcept, metaConcept, concept));
							return textResult;
						}
					}
				}
				long outRelationsLength = concept.getOutcomingRelationsAmount();
				Json prevChildrenLinks = null;
				Json nextChildrenLinks = null;
				Json otherChildrenLinksTop = null;
				Json otherChildrenLinksBottom = null;
				IRelationInt[] outRelations;
				
				// Above 100 outgoing relations the successors are paged in groups of 100. The
				// group number comes from the unfolded entry's "группа", default 1, and the page
				// count is ceil(n/100). For example, with 250 relations, group 3 starts at 200 and
				// takes 50, and no "next" links appear.
				if(outRelationsLength > 100) {
					IConceptInt groupNumberC = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId)).getDirectSuccessorByMeta("группа");
					int groupNumber = 1;	
					if(null != groupNumberC)
						groupNumber = ((Long)groupNumberC.getValue()).intValue();	
					
					if(groupNumber > 1)
						prevChildrenLinks = uij.jsec("iwe-inline-form", null, insertSpaces(getChildrenGroupLinksList(groupNumber, concept, relId, true)));
					int maxGroupNumber = Double.valueOf(Math.ceil(((double)outRelationsLength)/100)).intValue();	
					if(groupNumber < maxGroupNumber)
						nextChildrenLinks = uij.jsec("iwe-inline-form", null, insertSpaces(getChildrenGroupLinksList(groupNumber, concept, relId, false)));
					otherChildrenLinksTop = uij.jsec( new Json[]{uij.jtext($$.$$("iwe_successors") + ":"), uij.jspace(),
							prevChildrenLinks, prevChildrenLinks != null ? uij.jspace() : null, uij.jklass("iwe-bold", uij.jtext(makeGroupRepresentation(groupNumber, concept))),
							nextChildrenLinks != null ? uij.jspace() : null, nextChildrenLinks});
					// The bottom navigation row is a `dup` of the top one rather than the same
					// object, so the two rows are separate parts of the result.
					otherChildrenLinksBottom = otherChildrenLinksTop.dup();
					
					int startOutRelNumber = 100 * (groupNumber -1); 
					long outRelAmount = 100;
					if(100 * groupNumber > outRelationsLength) {
						outRelAmount = outRelationsLength - startOutRelNumber;
					}
					outRelations = concept.getOutcomingRelationsRange(startOutRelNumber, outRelAmount);
				} else {
					outRelations = concept.getOutcomingRelations();
				}				

				// In link mode the fund tree is pruned so the user only walks through partitions,
				// folders and inforesource roots, plus the buffer.
				if(isLinkMode) {	
					IInforesource[] allGeneratedIrs = new IInforesource[0];
					boolean reduceIrs = false;
					// At the fund root, enforce-edit mode shows every partition; otherwise only
					// the current partition (the first segment of the processed inforesource's
					// full path) and the two general partitions. The current partition is added
					// only if it is not one of those two, so none is listed twice.
					if(concept.is(fundRoot)) { // начальное понятие ФАС
						if(isEnforceEditMode()) { // дополнительно показываем в списке основных разделов раздел Буфер
							List<IRelationInt> outRelsToPartitions = new ArrayList<>();
							for(IRelationInt rel : outRelations) {
								if(partitionMetaConcept.is(rel.getMetaRelationEnd()) &&
										(!reduceIrs || checkIrsInSection(rel.getEnd().getName(), allGeneratedIrs)))
									outRelsToPartitions.add(rel);
							}
							// The buffer relation comes from the `local` state, not from the fund,
							// and is put first with `add(0, …)` so it heads the list.
							IRelationInt relToBuffer = ((IConceptInt)local.generateFromRoot()).getOutcomingRelation("📋");
							if(relToBuffer != null)
								outRelsToPartitions.add(0, relToBuffer);
							outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
						} else {
							List<IRelationInt> outRelsToPartitions = new ArrayList<>();
							String currentPartitionName = Pathes.split(getCachedInforesourceFullPath(processedInforesource, false))[0];
							
							List<String> partitionNames = new ArrayList<>();
							
							if(!"Проблемно-независимая предметная область".equals(currentPartitionName) && !"Платформа IACPaaS".equals(currentPartitionName) && 
									(!reduceIrs || checkIrsInSection(currentPartitionName, allGeneratedIrs)))
								partitionNames.add(currentPartitionName);
							if(!reduceIrs || checkIrsInSection("Проблемно-независимая предметная область", allGeneratedIrs))
								partitionNames.add("Проблемно-независимая предметная область");
							if(!reduceIrs || checkIrsInSection("Платформа IACPaaS", allGeneratedIrs))
								partitionNames.add("Платформа IACPaaS");
							
							for(String partitionName : partitionNames) {
								IRelationInt relToPartition = concept.getOutcomingRelation(partitionName);
								if(relToPartition != null)
									outRelsToPartitions.add(relToPartition);
							}
							IRelationInt relToBuffer = ((IConceptInt)local.generateFromRoot()).getOutcomingRelation("📋");
							if(relToBuffer != null)
								outRelsToPartitions.add(0, relToBuffer);
							outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
						}
					} else if(metaConcept.is(partitionMetaConcept)) { // раздел (кроме Моего фонда) содержит только папки
						List<IRelationInt> outRelsToFolders = new ArrayList<>();
						for(IRelationInt outRel : outRelations)
							if(folderMetaConcept.is(outRel.getMetaRelationEnd()) && (!reduceIrs || checkIrsInFolder(outRel.getEnd(), allGeneratedIrs)))
								outRelsToFolders.add(outRel);
						outRelations = outRelsToFolders.toArray(new IRelationInt[outRelsToFolders.size()]);
					} else if(metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) { // папка и Мой фонд содержит папки и пакеты ИР
						List<IRelationInt> outRels = new ArrayList<>();
						for(IRelationInt outRel : outRelations)
							if(outRel.getMetaRelationEnd().is(folderMetaConcept) || 
									(outRel.getMetaRelationEnd().is(iruoRootId) && (!reduceIrs || checkIrInIrs(outRel.getEnd().getInforesource(), allGeneratedIrs))))
								outRels.add(outRel);
						if(metaConcept.is(myFundMetaConcept)) { // только для Моего фонда добавляем показ связи на буфер
							IRelationInt relToBuffer = ((IConceptInt)local.generateFromRoot()).getOutcomingRelation("📋");
							if(relToBuffer != null)
								outRels.add(0, relToBuffer);
						}
						outRelations = outRels.toArray(new IRelationInt[outRels.size()]);
					}
				}				
			
				boolean childGroupsShown = false;
				if(otherChildrenLinksTop == null) {
					result = new Json[outRelations.length];
				} else {
					// When paging, slots 0 and `length+1` hold the navigation rows, so every child
					// index below is shifted by one through `childGroupsShown`.
					result = new Json[outRelations.length + 2]; // в первом и последнем элементах расположим связи на другие группы потомков
					result[0] = otherChildrenLinksTop;
					result[outRelations.length + 1] = otherChildrenLinksBottom;
					childGroupsShown = true;
				}
				
				long cId = concept.getId();
				long firstOutRelationId = 0;
				long lastOutRelationId = 0;
				// The first and last ids come from all outgoing relations, not just the current
				// page, so move-up and move-down are hidden only at the real ends of the list.
				IRelationInt[] allOutRelations = concept.getOutcomingRelations();
				if(allOutRelations.length > 0) {
					firstOutRelationId = allOutRelations[0].getId();
					lastOutRelationId = allOutRelations[allOutRelations.length - 1].getId();
				}
									
				FundFacet ff = IacpaasToolboxImpl.get().fund();
				
				for(int i = 0; i < outRelations.length; i++) {
					
					try {
						// Once the UI size limit is reached, an error row takes the current slot
						// and the loop stops. Later slots stay null, and the page still renders up
						// to that point.
						if(uij.jmaxUISizeReached()) {
							int index = i + (childGroupsShown ? 1 : 0);
							result[index] = uij.jsec("iwe-error", null, new Json[]{
									uij.jtext($$.$$("impossible_display_successors_text"), $$.$$("impossible_display_successors_hint"))});
							// прекращаем работу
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
						// Make-current is offered for nonterminal children outside link mode,
						// except for the `iruoRootId` concept.
						boolean showCurrIcon = isNonterminal && !isLinkMode && !isIruoRoot; 
						
						// Access is worked out per child from the parent's access. A known access
						// other than FULL blocks modifying icons for that child.
						IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(
									child, isViewOnly, hasAccessTable, local, runningService, prevAccess);
						boolean noModifyByReadCredentials = access != null && access != IweCredentials.Access.FULL; 
					
						boolean hideModificationIcons = isLinkMode || isViewOnly || isReadOnlyMode || noModifyByReadCredentials;
						
						boolean showDeleteIcon = !hideModificationIcons;
						boolean showMoveIcons = !hideModificationIcons;
						// The edit icon is hidden when the meta relation both requires a link and
						// has a copy specifier, since such a child cannot be edited in place.
						boolean showEditIcon = !hideModificationIcons && 
							(!metaRelation.mustCreateLink() || !metaRelation.isCopySp());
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
						// строка «создано автоматически» показывается только для терминальных понятий
						// вне режима ссылки, режима только чтения и метаредактирования
						boolean showAutoGeneratedText = !isLinkMode && !isReadOnlyMode && !isMetaEditing && !isNonterminal; 
						IConceptInt agen = null;
						
						Json conceptInfo;
						// A child that is already expanded is drawn by a recursive
						// `generateFormForConcept` with its own header. All row icons and the
						// hover effect are turned off because the nested header supplies them. The
						// recursion receives the parent's `prevAccess` as its starting access.
						if(hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {// если child уже развернут
							showCurrIcon = false;
							showEditIcon = false;
							showDeleteIcon = false;
							showMoveIcons = false;
							showInfoIcon = false;
							conceptInfo = generateFormForConcept(child, outRelations[i], metaEnd, false, isViewOnly, prevAccess, null);
							needsMouseOver = false;
						} else {
							// Outside meta editing the row gets a meta label, built the same way
							// as in the header: bracketed name, "Λ" for `iruoRootId`, the real
							// meta while linking, or deep meta text for copy specifiers.
							if(!isMetaEditing) {
								if(!metaRelation.isCopySp()) {
									if(isLinkMode && metaEnd.is(iruoRootId)) {
										IRelationInt correctedMetaRelation = null;
										IConcept endMetaConcept;
										if(childType == ConceptType.ROOT) {
											endMetaConcept = ((IInforesourceInt)child.getInforesource().getMetaInforesource()).getRoot();
										} else {
											correctedMetaRelation = child.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
											endMetaConcept = correctedMetaRelation.getEnd();
										}
										if(!endMetaConcept.is(iruoRootId) && !endMetaConcept.getInforesource().is(IacpaasToolboxImpl.get().storage().getInitialInforesource())) {
											Json metaHint = getMetaHint(correctedMetaRelation, endMetaConcept);
											meta = uij.jsec("iwe-inline-form", null, new Json[]{
													uij.jtext("[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]"), metaHint == null ? null : uij.jspace(), metaHint});
										}
									} else {
										Json metaHint = getMetaHint(metaRelation, metaEnd);
										meta = uij.jsec("iwe-inline-form", null, new Json[]{
												uij.jtext("[" + (metaEnd.is(iruoRootId) ? "Λ" : getTranslation(metaEnd, metaRelation)) + "]", (metaEnd.is(iruoRootId) ? "Язык ИРУО" : null)),
												metaHint == null ? null : uij.jspace(), metaHint});
									}
								} else {
									String metaConceptRichNameOrValue = "";
									String deepMetaText = getDeepMetaText(outRelations[i], metaRelation);
									if(null != deepMetaText) {
										metaConceptRichNameOrValue = deepMetaText;
									}
									Json metaHint = getMetaHint(metaRelation, metaEnd);
									// For copy specifiers the meta part is dropped entirely when
									// there is neither a hint nor deep meta text.
									if(metaHint != null || !"".equals(metaConceptRichNameOrValue))
										meta = uij.jsec("iwe-inline-form", null,
												new Json[]{uij.jtext(metaConceptRichNameOrValue), metaHint});
								}
							}
							
							 // The move icons repeat the mode checks already folded into
							 // `showMoveIcons` and compare this relation's id with the first and
							 // last ids found above.
							 moveUp = !isLinkMode && !isReadOnlyMode && !isViewOnly && 
									 relToChildId != firstOutRelationId && showMoveIcons ? uij.jiconButton("iwe-move-up", "num", $$.$$("move_up"),
										 ui.params("rId", relToChildId, "cId", cId, "rRel", "fals")) : null;
							 moveToTop = !isLinkMode && !isReadOnlyMode && !isViewOnly && 
									 relToChildId != firstOutRelationId && showMoveIcons ? uij.jiconButton("iwe-move-up-full", "num", $$.$$("move_top"),
										 ui.params("rId", relToChildId, "cId", cId, "rRel", "fals", "full", "true")) : null; 
							 moveDown = !isLinkMode && !isReadOnlyMode && !isViewOnly && 
									 relToChildId != lastOutRelationId && showMoveIcons ? uij.jiconButton("iwe-move-down", "num", $$.$$("move_down"),
										 ui.params("rId", relToChildId, "cId", cId, "rRel", "true")) : null; 
							 moveToBottom = !isLinkMode && !isReadOnlyMode && !isViewOnly && 
									 relToChildId != lastOutRelationId && showMoveIcons ? uij.jiconButton("iwe-move-down-full", "num", $$.$$("move_bottom"),
										 ui.params("rId", relToChildId, "cId", cId, "rRel", "true", "full", "true")) : null; 
	
							saveBlob = null;
							if(childType == ConceptType.TERMINAL_VALUE && !isLinkMode
									&& child.getValueType() == ValueType.BLOB && isIweIwvService())
								saveBlob = uij.jiconButton("iwe-save-blob", "blob", "Сохранить двоичные данные в файл",
									 ui.params("cId", childId));
							
							// As in the header, the relation's comment takes precedence over the
							// child's own comment.
							String comment = outRelations[i].getComment();
							if("".equals(comment))
								comment = child.getComment();
							if(!"".equals(comment))
								conceptComment = uij.jtext("*", getTranslation(comment));
							
							IInforesourceInt childIR = (IInforesourceInt) child.getInforesource();							
							spec = isMetaEditing && !isLinkMode ? uij.jtext("(" + outRelations[i].getEndSp().toString() + ")", outRelations[i].getEndSp().prompt()) : null;
							restr = isMetaEditing && !isLinkMode && RelationSpecifierType.PROXY != outRelations[i].getEndSp() ? 								
									uij.jtext("(" + outRelations[i].getRestrictorType().toString() + ")",
											outRelations[i].getRestrictorType().prompt()) : null;
							// A child in another inforesource than the current one is shown as an
							// outgoing link "→". In link mode, fund-structure relations
							// (partition, folder, my fund), relations touching the buffer, and
							// children in the parent's own inforesource are instead shown as
							// ordinary fragment rows so they can be browsed.
							if(!childIR.is(currentConcept.getInforesource()) &&
									(!isLinkMode || (!metaRelation.getBegin().is(partitionMetaConcept)
											&& !metaRelation.getBegin().is(myFundMetaConcept)
											&& !metaRelation.getBegin().is(folderMetaConcept)
											&& !concept.getInforesource().is(childIR)
											&& !metaRelation.getEnd().is(bufferMetaConcept)
											&& !metaRelation.getBegin().is(bufferMetaConcept)))) {
								IConcept currUser = ((IRunningServiceInt)runningService).getUser();
								String irPath = getCachedInforesourceFullPath(childIR, true);
				
								Json linkSymbol;
								if(ConceptType.ROOT == childType) {
									linkSymbol = uij.jtext("→", "ссылка на корневое понятие информесурса '" + irPath + "'");
								} else {
									// As for clones, the target's path inside a personal-fund
									// inforesource is hidden from a user without read access, and
									// only the concept's name is given.
									boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(childIR)
											&& !ff.userHasReadAccessToIr(childIR, currUser);
									String pathToConceptHint = doNotShowFullPath
											?  " на понятие: '" + DataConverter.getConceptNameOrStringedValue(child) + "' (путь скрыт)"
											:  " на понятие '" + childIR.getName() + InforesourcePathes.getPathFromRoot(child, true) + "'";
									linkSymbol = uij.jtext("→", "ссылка в информесурс '" + irPath + "'" + pathToConceptHint);
								}

								// Terminal values get a size hint: the blob size for binary values
								// or the length for strings, formatted with `%,d` grouping. For
								// example, 12345 becomes "12,345" in a locale that groups with
								// commas.
								Json linkConcept = isIruoRoot
										? uij.jtext("Λ", "Язык ИРУО")
										: uij.jtext(
												getTranslation(child, outRelations[i]),
												childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.BLOB 
													? $$.$$("inforesource_size_title") + ": " +	String.format("%,d", ((Blob)child.getValue()).getSize())
													: childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.STRING 
														? $$.$$("string_length_title") + ": " +	String.format("%,d", ((String)child.getValue()).length())
														: null);								

								// Make-current on a link is allowed only when the user owns the
								// target inforesource, is named "1", or is on its read or write
								// list. It always opens the target for viewing.
								if(showCurrIcon && 
										(currUser.is(ff.getInforesourceOwner(childIR)) || "1".equals(currUser.getName()) || ff.isInforesourceReadUser(childIR, currUser) || ff.isInforesourceWriteUser(childIR, currUser))) {
									curr = uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_view"), ui.params("cId", childId, "mcId", ((IConceptInt)metaEnd).getId(), "rId", relToChildId));
								}	
								
								// Link targets can be edited only in meta editing; in data editing
								// the edit icon is dropped for outgoing links.
								if(!isMetaEditing)
									showEditIcon = false;
								if(showEditIcon)
									edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"), ui.params("cId", childId, "rId", relToChildId));
								if(showDeleteIcon) {
									boolean hasGeneratedRelations = false;
									boolean hasGeneratedAfterProxyRelations = false;
									IRelation[] generatedRelations = null;
									IRelation[] generatedForAfterProxyRelations = null;
									// For a link, generated and violated relations are looked up
									// only in meta editing, so in data editing the plain delete
									// without a warning is used.
									if(isMetaEditing) {
										if(RelationSpecifierType.PROXY != outRelations[i].getEndSp()) {
											generatedRelations = outRelations[i].getGeneratedRelations();
											hasGeneratedRelations = generatedRelations.length > 0;
										} else {
											IRelationEditor relationEditor = outRelations[i].getEditorUnsafe();
											generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
											hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
										}
									}
									
									if(hasGeneratedRelations || hasGeneratedAfterProxyRelations) {
										String hint = (hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) : "") + 
												(hasGeneratedAfterProxyRelations ? getRelationsInfo(generatedForAfterProxyRelations, true, true) : "");
										delete = uij.jiconButton("iwe-delete-with-warning", "del",
												$$.$$("iwe_delete") + " " + hint,
												$$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?\\n" + hint,
												ui.params("rDel", relToChildId, "cId", cId));
									} else {
										delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"), 
												$$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?",
												ui.params("rDel", relToChildId, "cId", cId));
									}
								}
								// The info icon on a link passes "gen=true", unlike the fragment
								// rows below, which pass no such parameter.
								if(!isLinkMode) {
										infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false, ui.params("rId", relToChildId, "cId", childId, "gen", "true"));
								}
								Json showAsText = null;
								Json showAsStructure = null;
								Json textRepresentation = null;
								if(!isMetaEditing && hasLookupTables) { 
									IConceptInt grammarConcept = getLookupTableGrammar(metaEnd);
									if(grammarConcept != null) {
										boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
										if(isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) == null || 
												!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) != null) {
											showAsText = uij.jiconButton("iwe-to-text", "stxt", "show-text-view", ui.params("cId", childId, "rId", relToChildId));
										} else if(!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) == null || 
												isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) != null) {
											showAsStructure = uij.jiconButton("iwe-to-struct", "stct",
												"отобразить в структурном виде",
												ui.params("cId", childId, "rId", relToChildId));
											// The text representation is built only when the
											// structure toggle is offered, meaning the text view
											// is active, and is appended under the row.
											textRepresentation = uij.jtext(synthesizeText(grammarConcept, metaEnd, child));
										}
									}
								}
								conceptInfo = uij.jsec( new Json[]{
											linkSymbol, uij.jspace(), linkConcept,
											conceptComment == null ? null : uij.jspace(), conceptComment,
											meta != null ? uij.jspace() : null, meta,
											uij.jspace(),
											spec, spec != null ? uij.jspace() : null, 
											restr, restr != null ? uij.jspace() : null,
											uij.jsec("iwe-concept-buttons", null, new Json[]{
												curr, edit, delete,  moveToTop, moveUp, moveDown, moveToBottom, showAsText, showAsStructure, infoIcon})});
								if(textRepresentation != null)
									conceptInfo = uij.jblocks(new Json[]{conceptInfo, textRepresentation});
								outLink = true;
							} else { // фрагмент текущего информесурса 
								// A fragment child can be expanded unless its id is already
								// unfolded and `checkLoopOrCycle` reports a loop. In that case it
								// is greyed out with an "unfolding disabled" hint and loses its
								// edit (outside meta editing) and make-current icons.
								if(!unfoldedConceptsIds.contains(childId) || !checkLoopOrCycle(concept, child)) {
									// The "►" expand link is disabled once the state's
									// "развернутые понятия" holds more than 1000 entries, as its
									// hint says. Terminal children get no marker.
									conceptSymbol = isNonterminal ? 
											isIruoRoot ? uij.jtext("☯", "корневая вершина информационного ресурса 'Язык для описания Информации Различных Уровней Общности'") :
												currentState.getDirectSuccessor("развернутые понятия").getDirectSuccessors().length > 1000 ?
												uij.jklass("iwe-concept-disabled", uij.jtext("►", "полное раскрытие невозможно, так как количество уже отображенных понятий информационного ресурса превышает 1000")) :
												uij.jlink("►", $$.$$("unfold_subgraph"), false, ui.params("act", "ufld", "mode", "funf", "cId", childId, "rId", relToChildId)) : null;
									conceptInfo = !isNonterminal ?
											uij.jtext(
												getTranslation(child, outRelations[i]),
												childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.BLOB 
													? $$.$$("inforesource_size_title") + ": " +	String.format("%,d", ((Blob)child.getValue()).getSize())
													: childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.STRING 
														? $$.$$("string_length_title") + ": " +	String.format("%,d", ((String)child.getValue()).length())
														: null) :
											isIruoRoot ? uij.jtext("Λ", "Язык ИРУО") :
											uij.jlink(getTranslation(child, outRelations[i]), $$.$$("show_successors"), ui.params("act", "ufld", "cId", childId, "rId", relToChildId));
									// The auto-generation record is looked up only for terminal
									// children outside link, read-only and meta-editing modes, per
									// `showAutoGeneratedText`.
									if(showAutoGeneratedText) {
										agen = findInAutoGenerated(child, relToChildId);
									}
								} else {
									conceptSymbol = isNonterminal ? uij.jklass("iwe-concept-disabled", uij.jtext("►", $$.$$("unfolding_disabled"))) : null;
									conceptInfo = uij.jklass("iwe-concept-disabled", uij.jtext(getTranslation(child, outRelations[i]), $$.$$("unfolding_disabled")));	
									if(!isMetaEditing) 
										showEditIcon = false;
									showCurrIcon = false;
								}
	
								// Clone and original markers use the same rules as in the header:
								// same-inforesource clones give a path, foreign ones give the
								// source inforesource and a path that may be hidden.
								IConcept originalConcept = child.getOriginalConcept();							
								if(originalConcept != null) {
									IInforesourceInt originalConceptIR = (IInforesourceInt)originalConcept.getInforesource();
									if(childIR.is(originalConceptIR)) {
										depCloneSymbol = uij.jtext("↕", $$.$$("dep_clone_of_concept_0", new Object[]{ 
												"'" + childIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'" }));
									} else {
										String hint;
										if(ConceptType.ROOT == originalConcept.getType()) {
											hint = "зависимый клон корневого понятия информесурса '" + getCachedInforesourceFullPath(originalConceptIR, true) + "'";
										} else {
											boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(originalConceptIR)
													&& !ff.userHasReadAccessToIr(originalConceptIR, ((IRunningServiceInt)runningService).getUser());
											String pathToConceptHint = doNotShowFullPath
													?  "(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept) + "', путь скрыт)"
													:  "(путь к понятию: '" + originalConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "')";
											hint = "зависимый клон понятия из информесурса '" + getCachedInforesourceFullPath(originalConceptIR, true) + "' " + pathToConceptHint;
										}
										depCloneSymbol = uij.jtext("↕", hint);
									}
								}
								IConcept[] clonedConcepts = child.getClonedConcepts();
								if(clonedConcepts.length > 0) {
									Set<Long> irSet = new HashSet<>();
									for(IConcept cc : clonedConcepts) {
										irSet.add(((IInforesourceInt)cc.getInforesource()).getId());
									}
									originalConceptSymbol = uij.jtext("✲", $$.$$("clones_amount_hint_01", new Object[]{ clonedConcepts.length, irSet.size() }));
								}
								
								// Unlike the header, the "⬃" marker here is not suppressed for the
								// buffer metaconcept; it depends only on there being more than one
								// incoming relation.
								IRelationInt[] relsFromSameIr = child.getIncomingRelations(true);
								IRelationInt[] relsFromOtherIrs = getIncomingRelations(child, true);
								IRelationInt[] incomingRelations = (IRelationInt[])ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs);
								if(incomingRelations.length > 1) {
									Set<Long> irSet = new HashSet<>();
									for(IRelation ir : incomingRelations)
										irSet.add(((IInforesourceInt)ir.getBegin().getInforesource()).getId());									
									inRelationsSymbol = uij.jtext("⬃", $$.$$("in_rels_amount_hint_01", new Object[]{ incomingRelations.length, irSet.size() }));
								}
								
								String linkMode = "";
								if(isLinkMode) {
									linkMode = (String) currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
								}
								// In link mode the row may become a selection form, tried in this
								// order: save link, save dependent clone (not for the `iruoRootId`
								// concept), context, formulas, translations. `saveLink` marks such
								// rows as finished so the normal button row is not built.
								saveLink = isLinkMode && canSaveLinkToConcept(outRelations[i], metaRelation, linkMode, null);
								if(saveLink) {
									conceptInfo = generateSaveLinkForm(child, childType, conceptSymbol, null, inRelationsSymbol, 
											originalConceptSymbol, depCloneSymbol, conceptInfo, meta, outRelations[i], conceptComment, meta != null, null, null);									
								} else if(isLinkMode && !isIruoRoot && canSaveDepClone(outRelations[i], metaRelation, linkMode, null)) {
									conceptInfo = generateSaveDepCloneForm(child, childType, conceptSymbol, null, inRelationsSymbol, 
											originalConceptSymbol, depCloneSymbol, conceptInfo, meta, outRelations[i], conceptComment, meta != null, null, null);
									saveLink = true;
								} else if(isLinkMode && "cntx".equals(linkMode) && childType == ConceptType.ROOT) {
									conceptInfo = uij.jform("fLnk", new Json[]{
											uij.jsec( new Json[]{
												conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
												inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
												originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
												depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
												conceptInfo,
												conceptComment == null ? null : uij.jspace(), conceptComment,
												meta == null ? null : uij.jspace(), meta,
												uij.jspace(),
												uij.jsec("iwe-concept-buttons", null, new Json[]{
													uij.jiconButton("iwe-add-context", "seir", "добавить информесурс в конец списка контекстных информесурсов", ui.params("mode", "cntx", "irid", childIR.getId()))
													})
											})
									});		
									saveLink = true;
								} else if(isLinkMode && "frml".equals(linkMode) && childType == ConceptType.ROOT &&
										childIR.getMetaInforesource().is(formulasStructureIr)) {
									conceptInfo = uij.jform("fLnk", new Json[]{
											uij.jsec( new Json[]{
												conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
												inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
												originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
												depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
												conceptInfo,
												conceptComment == null ? null : uij.jspace(), conceptComment,
												meta == null ? null : uij.jspace(), meta,
												uij.jspace(),
												uij.jsec("iwe-concept-buttons", null, new Json[]{
													uij.jiconButton("iwe-set-formulas", "seir", "установить информесурс в качестве информесурса с формулами", ui.params("mode", "frml", "irid", childIR.getId()))
													})
											})
									});		
									saveLink = true;
								} else if(isLinkMode && "trns".equals(linkMode) && childType == ConceptType.ROOT &&
										childIR.getMetaInforesource().is(langResStructureIr)) {
									conceptInfo = uij.jform("fLnk", new Json[]{
											uij.jsec( new Json[]{
												conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
												inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
												originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
												depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
												conceptInfo,
												conceptComment == null ? null : uij.jspace(), conceptComment,
												meta == null ? null : uij.jspace(), meta,
												uij.jspace(),
												uij.jsec("iwe-concept-buttons", null, new Json[]{
													uij.jiconButton("iwe-set-lang-res", "seir", $$.$$("translation_ir_select_make"), ui.params("mode", "trns", "irid", childIR.getId()))
													})
											})
									});		
									saveLink = true;
								}
							}
						}
	
						// Finished rows (selection forms and outgoing links) are placed as they
						// are and only get the last-concept and hover decoration.
						if( saveLink  || outLink) {
							int index = i + (childGroupsShown ? 1 : 0);
							result[index] = conceptInfo;
							boolean needMarkAsLastConcept = needMarkAsLastConcept(child, relToChildId);
							// The hover class is skipped for the row marked last and for unfolded
							// children, whose nested form handles its own decoration.
							if(!needMarkAsLastConcept && !isLastLinkedConceptAndRel(child, relToChildId) || 
									hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
								if(needsMouseOver)
									result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
							}
							else {
								// The marked row is anchored for scrolling unless scrolling is
								// suppressed; unlike the header, the highlight is applied even
								// when `isDoNotHighlight` is set.
								result[index] = isDoNotScroll() ? uij.jklass("iwe-last-concept", result[index]) : uij.janchor(uij.jklass("iwe-last-concept", result[index]));
								if(needMarkAsLastConcept && needAddSearchScrollsToLastConceptAndRel()) {
									result[index] = enrichWithSearchScrollButtons(result[index]);
								}
							}
						} else {
							// Ordinary fragment rows get their buttons here. The make-current hint
							// says "edit" only when neither view-only, read-only nor limited
							// credentials apply.
							if(showCurrIcon) 
								curr = uij.jiconButton("iwe-make-current", "cur", !isViewOnly && !isReadOnlyMode && !noModifyByReadCredentials ? $$.$$("iwe_make_current_edit") : $$.$$("iwe_make_current_view"), ui.params("cId", childId, "mcId", ((IConceptInt)metaEnd).getId(), "rId", relToChildId));
							if(showEditIcon) 
								edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"), ui.params("cId", childId, "rId", relToChildId));
								
							boolean hasGeneratedRelations = false;
							boolean hasGeneratedAfterProxyRelations = false;
							boolean hasClonedConcepts = false;
							IRelation[] generatedRelations = null;
							IRelation[] generatedForAfterProxyRelations = null;
							IConcept[] clonedConcepts = null;
							
							if(showDeleteIcon) {
								IRelation[] relsFromOtherIrs = null; // доп. конкретизация - перечислить ссылки на другие ИРы
								boolean hasRelationsFromOtherIrs = false;									
								// Clone and foreign-relation checks run only for a non-root child
								// reached by at most one relation from its own inforesource.
								boolean hasOnlyInRelFromSameIr = child.getIncomingRelations(true).length <= 1;
								
								if(RelationSpecifierType.PROXY != outRelations[i].getEndSp()) {
									generatedRelations = outRelations[i].getGeneratedRelations();
									hasGeneratedRelations = generatedRelations.length > 0;
								} else {
									if(isMetaEditing) {
										IRelationEditor relationEditor = outRelations[i].getEditorUnsafe();
										generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
										hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
									}
								}
								// доп. проверку наличия клонов и ссылок из других ИР проводить только если вхд. связей из этого же ИР не больше одной
								if(hasOnlyInRelFromSameIr) {
									if(ConceptType.ROOT != childType) {
										clonedConcepts = child.getClonedConcepts();
										hasClonedConcepts = clonedConcepts.length > 0;
										relsFromOtherIrs = getIncomingRelations(child, true);
										hasRelationsFromOtherIrs = relsFromOtherIrs.length > 0;
									}
								}
								
								// A warning delete is used when any dependency exists. Its hint
								// lists clones, generated relations, violated relations and
								// foreign relations in that order.
								if(hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs || hasGeneratedAfterProxyRelations) {
									String hint = (hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) + " " : "") + 
										(hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) + " " : "") + 
										(hasGeneratedAfterProxyRelations ? getRelationsInfo(generatedForAfterProxyRelations, true, true) + " " : "") + 
										(hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(relsFromOtherIrs) + " " : "");
									delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") + " " + hint, 
											$$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?\\n" + hint,
											ui.params("rDel", relToChildId, "cId", cId));
								} else {
									delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"),
											$$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?",
											ui.params("rDel", relToChildId, "cId", cId));
								}
							}
							// `showInfoIcon` was cleared for unfolded children, so the info icon
							// appears only on collapsed rows outside link mode.
							if(showInfoIcon)
									infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false, ui.params("rId", relToChildId, "cId", childId));
							
							Json autoGeneratedInfo = null;
							if(agen != null) {
								autoGeneratedInfo = 
									uij.jklass("iwe-concept-subheader", 
										uij.jtext("(" + $$.$$("created_automatically") + " " + DataConverter.date2strNoMillisec((Date) agen.getDirectSuccessorByMeta("дата").getValue()) + ")"));
							}																
							
							int index = i + (childGroupsShown ? 1 : 0);
							// The space before the button group is added only if at least one
							// button exists. `saveBlob` counts for the space but is not one of the
							// flags that hide icons, and the auto-generation note follows the
							// buttons.
							result[index] = uij.jsec( new Json[]{
									conceptSymbol, 	conceptSymbol == null ? null : uij.jspace(), 
									inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(), 
									originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(), 
									conceptInfo, conceptComment == null ? null : uij.jspace(), conceptComment,
									meta != null ? uij.jspace() : null, meta,
									spec != null ? uij.jspace() : null, spec,
									restr != null ? uij.jspace() : null, restr,
									curr == null && edit == null && saveBlob == null && delete == null &&	moveToTop == null && moveUp == null && moveDown == null && moveToBottom == null && infoIcon == null ? null : uij.jspace(),
									uij.jsec("iwe-concept-buttons", null, new Json[]{
											curr, edit, saveBlob,  delete,  moveToTop, moveUp, moveDown, moveToBottom, infoIcon}),
									autoGeneratedInfo										
									});
							// Decoration is the same as for finished rows: hover unless marked or
							// unfolded, otherwise the last-concept class with an optional anchor
							// and search buttons.
							boolean needMarkAsLastConcept = needMarkAsLastConcept(child, relToChildId);
							if(!needMarkAsLastConcept && !isLastLinkedConceptAndRel(child, relToChildId) || 
									hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
								if(needsMouseOver)
									result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
							}
							else {
								result[index] = isDoNotScroll() ? uij.jklass("iwe-last-concept", result[index]) : uij.janchor(uij.jklass("iwe-last-concept", result[index]));
								if(needMarkAsLastConcept && needAddSearchScrollsToLastConceptAndRel()) {
									result[index] = enrichWithSearchScrollButtons(result[index]);
								}
							}
							
						}
						} catch(StorageException ex) {
							L.error("При отображении child возникла ошибка: ", ex);
							int index = i + (childGroupsShown ? 1 : 0);
							result[index] = uij.jsec("iwe-error", null,
								new Json[] {uij.jtext($$.$$("cannot_show_child_text"), $$.$$("cannot_show_child_hint") + ": " + ex.getMessage())});					
						}
				}
				// A concept with no children gets a single greyed "no successors" entry. When
				// paging is active the array always has at least two slots, so this case cannot
				// arise then.
				if(result.length == 0) {
					result = new Json[1];
					result[0] = uij.jklass("iwe-concept-disabled", uij.jtext($$.$$("iwe_no_successors")));
				}
			} else {
				// Collapsed, terminal, or not the first unfolded occurrence: null tells
				// `generateFormForConcept` to draw no children.
				return null;
			}
			
		} catch(StorageException ex) {
			// A failure outside the per-child loop, for example while paging or filtering,
			// replaces the whole child list with one error entry.
			L.error("При отображении concept-children возникла ошибка: ", ex);
			result = new Json[1];
			result[0] = uij.jsec("iwe-error", null,
					new Json[] {uij.jtext($$.$$("cannot_show_children_text"), $$.$$("cannot_show_children_hint") + ": " + ex.getMessage())});			
		}
		return result;	
		
	}

  /**
   * Lists what may still be generated under a concept, one entry per potential meta relation from
   * its generator. It returns null for a missing metaconcept, a terminal concept, another
   * inforesource, or an occurrence that is not the first unfolded one. It returns an empty array
   * when there are no potential relations.
   */
  private Json[] generateGenerations(IConceptInt concept, IConcept metaConcept, IRelationInt relation)
          throws PlatformException {
    Json[] generations = null;
    try {
      if(metaConcept == null || !concept.isNonterminal() || !concept.getInforesource().is(currentConcept.getInforesource())
        || (relation != null && !findFirstInUnfolded(concept).is(findInUnfolded(concept, relation.getId()))))
         return generations;
      IRelation[] potentialMetaRelations = concept.getGenerator().getPotentialMetaRelations();
      generations = new Json[potentialMetaRelations.length];
      if(potentialMetaRelations.length > 0) {
        for(int i = 0; i < generations.length; i++) {
          // On reaching the UI size limit the current slot gets an error and the method returns at
          // once, leaving later slots null.
          if (uij.jmaxUISizeReached()) {
            generations[i] = uij.jsec("iwe-error", null, new Json[] { uij.jtext($$.$$("impossible_display_metaconcepts_text"), $$.$$("impossible_display_metaconcepts_hint")) });
            return generations;
          }
          boolean needMouseOver = true;
          IRelationInt potentialMetaRelation = (IRelationInt)potentialMetaRelations[i];
          // A generation in progress for this meta relation shows its form in place of the option
          // and gets no hover effect.
          if(isInGeneration(concept, potentialMetaRelation.getId())) {
            generations[i] = generateConceptGenerateForm(concept, potentialMetaRelation);
            needMouseOver = false;
          }
          else {
            IConcept endMetaConcept = potentialMetaRelation.getEnd();
            long endmcid = ((IConceptInt)endMetaConcept).getId();
            String metaConceptName;
            // The option label is "Λ" for the `iruoRootId` concept. The list-element and
            // alternative-variant concepts pass their raw names through `$$`, and any other
            // metaconcept uses its translation.
            if(iruoRootId == endmcid)
               metaConceptName = "\u039B";
            else if(listElementConceptId == endmcid || altVariantConceptId == endmcid)
               metaConceptName = $$.$$(endMetaConcept.getName());
            else metaConceptName = getTranslation(endMetaConcept, potentialMetaRelation);
            long cid = concept.getId();
            long rid = relation != null ? relation.getId() : 0L;
            long mcid = ((IConceptInt)metaConcept).getId();
            long mrid = potentialMetaRelation.getId();
            // In meta editing every option offers the same six buttons: create nonterminal,
            // terminal sort or terminal value ("nont", "tsrt", "tval"), and open the linker in
            // modes "link", "sbnc" or "depc".
            if(isMetaEditing(potentialMetaRelation)) {
              generations[i] = uij.jsec(new Json[] {
                  uij.jtext(metaConceptName + ":"),
                  uij.jspace(),
                  uij.jsec("iwe-concept-buttons", null,
                      new Json[] {
                        uij.jiconButton("iwe-create-nt", "ogen", $$.$$("create_nonterminal_hint"),
                          ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "nont")),
                        uij.jiconButton("iwe-create-ts", "ogen", $$.$$("create_terminal_sort_hint"),
                          ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "tsrt")),
                        uij.jiconButton("iwe-create-tv", "ogen", $$.$$("create_terminal_value_hint"),
                          ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "tval")),
                        uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"),
                          ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "link")),
                        uij.jiconButton("iwe-open-subnetwork-cloner", "olnk", $$.$$("start_create_subnetwork_clone_hint"),
                          ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "sbnc")),
                        uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint_meta"),
                          ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "depc", "depc", "true"))
                    })
              });
            } else {
              // In data editing the option is a link that creates an instance, unless the meta
              // relation requires a link, in which case the name is plain text between guillemets.
              // The link, subnetwork and dependent-clone buttons are then added according to the
              // relation's markers.
              Json newConceptCreationHint = null, newConceptCreation, makeLinkIcon = null, makeSubnetworkButton = null, makeDepCloneIcon = null;
              String metaConceptComment = potentialMetaRelation.getComment();
              if("".equals(metaConceptComment))
                 metaConceptComment = endMetaConcept.getComment();
              if(!"".equals(metaConceptComment))
                 newConceptCreationHint = uij.jtext("*", getTranslation(metaConceptComment));
              boolean hasAgentCallForGenerating = false, isAgentCallAlreadyGot = false, mustCreateLink;
              if(mustCreateLink = potentialMetaRelation.mustCreateLink())
                 newConceptCreation = uij.jtext("\u00ab " + metaConceptName + " \u00bb", $$.$$("no_new_instance_creation_hint"));
              else {
                 newConceptCreation = uij.jlink(metaConceptName, $$.$$("new_instance_creation_hint"),
                                      ui.params("act", "ogen", "cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid));
                // `hasAgentCallForGenerating` is asked at most once per option.
                // `isAgentCallAlreadyGot` records that it was fetched, and the later markers reuse
                // the result. When an agent call handles generation, none of the extra buttons
                // appear.
                if (potentialMetaRelation.isMarkedCreateConceptWhenGenerate()) {
                  hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
                  isAgentCallAlreadyGot = true;
                  if (!hasAgentCallForGenerating)
                    makeSubnetworkButton = uij.jiconButton("iwe-open-subnetwork-cloner", "olnk",
                                              $$.$$("start_create_subnetwork_clone_hint"),
                                              ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid,
                                                        "emcI", endmcid, "mode", "sbnc"));
                }
              }
              if (potentialMetaRelation.isMarkedCreateLinkWhenGenerate()) {
                if (!isAgentCallAlreadyGot) {
                  hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
                  isAgentCallAlreadyGot = true;
                }
                if (!hasAgentCallForGenerating) {
                  // The direct save-link button ("sgen" with `lnkC` equal to the end metaconcept
                  // id) is offered when a copy-specifier relation must create a link from
                  // meta-information to a non-meta concept. Otherwise the general linker opens in
                  // "link" mode.
                  if (potentialMetaRelation.isCopySp() && mustCreateLink && potentialMetaRelation.getBegin().isMetaInformation() && !endMetaConcept.isMetaInformation()) {
                    makeLinkIcon = uij.jiconButton("iwe-save-link", "sgen", "\u0441\u043E\u0441\u043B\u0430\u0442\u044C\u0441\u044F \u043D\u0430 \u043F\u043E\u043D\u044F\u0442\u0438\u0435 '" + DataConverter.getConceptNameOrStringedValue(endMetaConcept) + "' \u0438\u0437 \u0438\u043D\u0444\u043E\u0440\u0435\u0441\u0443\u0440\u0441\u0430 '" + endMetaConcept.getInforesource().getName() + "'",
                        ui.params("cId", cid, "rId", rid,
                                  "mcId", mcid, "mrId", mrid, "emcI", endmcid, "lnkC", endmcid));
                  } else
                    makeLinkIcon = uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"),
                                      ui.params("cId", cid, "rId", rid,
                                                "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "link"));
                }
              }
              if (potentialMetaRelation.isMarkedCreateClonedConceptWhenGenerate()) {
                // Reuses the result stored by an earlier marker when one was handled; otherwise it
                // asks `hasAgentCallForGenerating` now.
                if (!isAgentCallAlreadyGot) hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
                if (!hasAgentCallForGenerating)
                  makeDepCloneIcon = uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint"),
                                          ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid,
                                                    "emcI", endmcid, "mode", "depc", "depc", "true"));
              }
              generations[i] = uij.jsec(new Json[] {
                                  newConceptCreation,
                                  newConceptCreationHint,
                                  uij.jsec("iwe-concept-buttons", null,
                                    new Json[] {
                                      (makeLinkIcon == null && makeSubnetworkButton == null && makeDepCloneIcon == null)
                                        ? null : uij.jspace(),
                                      makeLinkIcon, makeSubnetworkButton, makeDepCloneIcon })});
            }
          }
          // Every option except an open generation form gets the hover class.
          if(needMouseOver)
            generations[i] = uij.jklass("iwe-concept-mouse-over", generations[i]);
        }
        return generations;
      }
    } catch (StorageException ex) {
      // A storage failure anywhere replaces all options with one error entry; the UI-limit return
      // above is not affected.
      L.error("При отображении concept-generations возникла ошибка: ", ex);
      generations = new Json[1];
      generations[0] = uij.jsec("iwe-error", null, new Json[] { uij.jtext($$.$$("cannot_show_generations_text"),
                                                $$.$$("cannot_show_generations_hint") + ": " + ex.getMessage()) });
    }
    return generations;
  }

  /**
   * Builds the concept-info panel. `showInfoConcept` only supplies the "только порожденные
   * отношения" flag, and every section is computed for `currentConcept`. With that flag the panel
   * shows external information in place of incoming relations and clones. Nonterminal concepts
   * also get the full completeness list, for the whole inforesource at the root and for the
   * subgraph otherwise.
   */
  private Json generateConceptAndRelationInfo(IConceptInt showInfoConcept, boolean isViewOnly) throws PlatformException {
    boolean onlyGeneratedRels = showInfoConcept.hasDirectSuccessorWithNameOrValue("только порожденные отношения");
    IConceptInt user = ((IRunningServiceInt)runningService).getUser();
    IInforesourceInt stateIr = (IInforesourceInt)currentConcept.getInforesource();
    return uij.jblocks(new Json[] {getDatesAndUsersInfo(currentConcept),
                       onlyGeneratedRels ? getExternalConceptInfo(currentConcept, user) : null,
                       !onlyGeneratedRels ? getConceptsInfoIncomings(currentConcept, user) : null,
                       getConceptsInfoGenerations(currentConcept, getInRelationToCurrentConcept(), user),
                       !onlyGeneratedRels ? getConceptsInfoClones(currentConcept, user) : null,
                       currentConcept.isNonterminal() ? currentConcept.is(stateIr.getRoot()) ? getStateInforesourceFullCompletenessStatus(stateIr, isViewOnly)
                                                                                             : getStateSubgraphFullCompletenessStatus(currentConcept, isViewOnly)
                                                      : null});
  }

  /**
   * Produces one line: the owner (or "не установлен"), then personal or general fund, private or
   * public, locked or open, each added as " - " plus a word.
   */
  private String getInforesourceDetails(IInforesourceInt processedInforesource) throws StorageException  {
    FundFacet ff = IacpaasToolboxImpl.get().fund();
    IConceptInt irOwner = ff.getInforesourceOwner(processedInforesource);
    return $$.$$("owner") + ": " + (irOwner != null ? UserUtils.getUserNameAndEmailAsString(irOwner) : "не установлен")
        + (ff.isInforesourceInPersonalFund(processedInforesource) ? " - в личном Фонде" : " - в общем Фонде" )
        + (ff.getInforesourcePrivacyState(processedInforesource) ? " - приватный" : " - публичный")
        + (ff.getInforesourceLockState(processedInforesource) ? " - заблокирован" : " - открыт");
  }

  /**
   * Read-access list for the access tab. With users, it shows a heading row with add and
   * revoke-all buttons over an unfoldable list, each entry with buttons to move the user to the
   * write list or revoke access. Without users, it shows one line with the heading, "отсутствуют"
   * and the add button. Every button sends the "user" action with an `operation` parameter.
   */
  private Json getInforesourceReadUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
    Json readAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение"));
    Json readAccessAdd = uij.jiconButton("iwe-show-gens", "user",
        $$.$$("добавить пользователя"),
        $$.$$("Введите почтовый адрес пользователя"), "other_user_email", uij.params("operation", "add_read"));
    List<Json> readAccessListElements = new ArrayList<>();
    IConceptInt[] readAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceReadUsers(processedInforesource);
    Json readAccessList;
    if (readAccessUsers.length > 0) {
      Json readAccessClear = uij.jiconButton("iwe-delete", "user", $$.$$("iwe_revoke_access_to_ir"),
        $$.$$("iwe_revoke_access_to_ir") + "?", uij.params("operation", "revoke_access", "access", "read"));
      for (IConceptInt irReadAccessUser : readAccessUsers) {
        String userNameAndEmail = UserUtils.getUserNameAndEmailAsString(irReadAccessUser);
        String userEmail = UserUtils.getUserEmailAsString(irReadAccessUser);
        readAccessListElements.add(uij.jsec(new Json[] {
          uij.jtext(userNameAndEmail),
          uij.jiconButton("iwe-move-down-full", "user", $$.$$("переместить пользователя в другой список"),
            uij.params("other_user_email", userEmail, "operation", "switch_access")),
          uij.jiconButton("iwe-delete", "user", $$.$$("аннулировать доступ пользователя"),
              $$.$$("аннулировать доступ пользователя") + " '" + userNameAndEmail + "'?",
            uij.params("other_user_email", userEmail, "operation", "no_access"))
          }));
      }
      readAccessList = uij.jklass("iwe-specifier-info", uij.junfolder($$.$$("iwe_list_unfoldable"),
        uij.jlist(readAccessListElements.toArray(new Json[0]))
      ));
      return uij.jblocks(new Json[] {uij.jsec(new Json[] {readAccessTop, readAccessAdd, readAccessClear}),
              readAccessList});
    }
    readAccessList = uij.jtext(" " + $$.$$("отсутствуют"));
    return uij.jsec(new Json[] {readAccessTop, readAccessList, readAccessAdd});
  }


    /**
     * Write-access list with the same layout as the read list. Here the move button uses the
     * up-arrow icon, and the revoke-all button sends "access=write".
     */
    private Json getInforesourceWriteUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
        Json writeAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение и запись"));
        Json writeAccessAdd = uij.jiconButton("iwe-show-gens", "user",
                $$.$$("добавить пользователя"),
                $$.$$("Введите почтовый адрес пользователя"), "other_user_email",
                uij.params("operation", "add_write"));
        List<Json> writeAccessListElements = new ArrayList<>();
        IConceptInt[] writeAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceWriteUsers(processedInforesource);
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
     * Scans every concept of the inforesource: outgoing relation ends when `isOut` is true,
     * incoming relation begins otherwise. Other non-system inforesources are collected by id, so
     * each is named once. Relations whose end cannot be read are skipped without a trace. Names
     * are then sorted without regard to case.
     */
    private List<String> getIrsNamesWithLinks(IInforesourceInt processedInforesource, IConcept user, boolean isOut) throws StorageException {
        List<String> irsNames = new ArrayList<>();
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
                // The label depends on the user's rights: with read access, the name as seen by
                // that user; for a general-fund inforesource, its full or short name; for someone
                // else's personal inforesource, only its owner.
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
        irsNames.sort(caseInsensitiveStringComparator);
        return irsNames;
    }

    /**
     * Same scan as the links helper, but over clone relations: with `isDepClones` it collects
     * inforesources holding clones of these concepts, otherwise those holding originals. Entries
     * end with "; ", and unreadable concepts are skipped. Without read access, a general-fund
     * inforesource is named by its full name, not the full-or-short form.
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
                    if (!ff.isInforesourceInPersonalFund(inforesource))
                        irPath = FundUtils.getInforesourceFullName(inforesource);
                    else
                        irPath = $$.$$("owner") + ": " + UserUtils.getInforesourceOwnerAndEmailAsString(inforesource);
                }
                irsNames.add(inforesource.getName() + " (" + irPath + "); ");
            } catch (StorageException e) {
            }
        }
        irsNames.sort(caseInsensitiveStringComparator);
        return irsNames;
    }

    /**
     * Fast check that stops at the first incomplete concept. The elapsed milliseconds are divided
     * by 1000D, so 1234 ms prints as 1.234 s. If the incomplete concept is not the current one, a
     * make-current button leads there, in edit or view form according to the mode and that
     * concept's credentials.
     */
    private Json getStateInforesourceCompletenessStatus(IInforesourceInt stateInforesource, boolean isViewOnly) throws PlatformException {
        try {
            long start = System.currentTimeMillis();
            CompletenessInfo completenessInfo = new InforesourceCompleteness().getInforesourceCompletenessInfo(stateInforesource);
            double checkCompletenessTime = (System.currentTimeMillis() - start) / 1000D;
            if (completenessInfo.isIncompleteness()) {
                IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(completenessInfo.getConcept(), isViewOnly || isReadOnlyMode, hasAccessTable, local, runningService, null);
                boolean noModifyByReadCredentials = access != null && access != IweCredentials.Access.FULL;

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
            // A storage failure during the check shows its message with a warning sign, not an
            // error section.
            return uij.jsec(uij.jtext("\u26a0\ufe0f " + ex.getMessage()));
        }
    }

    /**
     * Full check listing every incomplete concept inside an unfoldable list with its count and
     * timing. Each entry gets a make-current button only when editing is possible, since this
     * variant does not look at per-concept credentials.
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
     * Subgraph counterpart of the fast check, rooted at the given concept. A terminal concept has
     * no subgraph, so it gets a "not available" line.
     */
    private Json getStateSubgraphCompletenessStatus(IConceptInt currentConcept, boolean isViewOnly) throws PlatformException {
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

	/**
	 * Full subgraph check, laid out like the full inforesource check. The elapsed time is divided
	 * by 1e3, which gives the same seconds as the other variants.
	 */
	private Json getStateSubgraphFullCompletenessStatus(final IConceptInt currentConcept, final boolean isViewOnly) throws PlatformException {
		try {
			long start = System.currentTimeMillis();
			L.trace("Completeness check SG ...");
			List<CompletenessInfo> completenessInfoList = 
					new InforesourceCompleteness().getSubgraphFullCompletenessInfo(currentConcept); 
			double checkCompletenessTime = (System.currentTimeMillis() - start) / 1e3;
			L.trace("Completeness check completed in (s) " + checkCompletenessTime);
			if (completenessInfoList.size() > 0) {
				List<Json> listElems = new ArrayList<>();
				for (CompletenessInfo completenessInfo: completenessInfoList) {
					listElems.add(uij.jsec(
							uij.jtext(completenessInfo.getDescription()), 
							(currentConcept.is(completenessInfo.getConcept().getId()) || isViewOnly || isReadOnlyMode) ? 
									null :
									uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"), false, 
											ui.params(
										"cId", completenessInfo.getConcept().getId(),
										"rId", completenessInfo.getInRelationId(),
										"mcId", ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId()
									)
							)
					));
				}
				return uij.jsec(
						uij.jklass("iwe-bold", uij.jtext(
								$$.$$("subgraph_is_not_full", currentConcept.getName()) + 
									" (понятия, для которых обнаружена неполнота - " + completenessInfoList.size() +
									", проверено за " + checkCompletenessTime + " с):")),
						uij.jklass("iwe-specifier-info", uij.junfolder(
								$$.$$("iwe_list_unfoldable"),
								uij.jlist(listElems.toArray(new Json[listElems.size()]))))
						);
			} else
				return uij.jblocks(uij.jklass("iwe-bold", uij.jtext("✔ " + 
						$$.$$("subgraph_is_full", currentConcept.getName()) + 
						" (проверено за " + checkCompletenessTime + " с)")));
		} catch (StorageException ex) {
			return uij.jsec(uij.jtext("⚠️ " + ex.getMessage()));
		}
	}

	/**
	 * Creation and modification dates of the inforesource, formatted by
	 * `DataConverter.date2strNoMillisec` and separated by "; ".
	 */
	private Json getStateInforesourceDates(IInforesourceInt processedInforesource) throws PlatformException {
		return uij.jsec(uij.jtext(
				$$.$$("inforesource_creation_title") + ": " + 
				DataConverter.date2strNoMillisec(processedInforesource.getCreationDate()) + "; " +
				$$.$$("inforesource_modification_title") + ": " + 
				DataConverter.date2strNoMillisec(processedInforesource.getModificationDate()))
		);
	}

	/**
	 * Creation and modification dates of a single concept, shown on the info tab when the user is
	 * inside a fragment.
	 */
	private Json getStateConceptDates(IConceptInt concept) throws PlatformException {
		return uij.jsec(uij.jtext(
				"Дата создания вершины: " +
				DataConverter.date2strNoMillisec(concept.getCreationDate()) + 
				"; дата модификации вершины: " +
				DataConverter.date2strNoMillisec(concept.getModificationDate()))
		);
	}

	/**
	 * Context inforesources, in the order stored. The add icon and each remove icon are left out
	 * in read-only mode. An empty list gives one line with the add icon. A storage failure is
	 * logged and yields null, so the panel disappears.
	 */
	private Json getProcessedInforesourceContextInforesources(IInforesourceInt processedInforesource) throws PlatformException {
		try {
			Json addIcon = isReadOnlyMode ? null : 
				uij.jiconButton("iwe-add-context", "opei", $$.$$("добавить инфоресурс в качестве контекста"), 
				ui.params("mode", "cntx"));
			IInforesource[] contextIrs = processedInforesource.getInforesourceContextIrs();
			if (contextIrs.length == 0)
				return uij.jsec(uij.jtext($$.$$("ir_has_no_context")), uij.jspace(), addIcon);
			else {
				List<Json> contextIrsNamesAndIcons = new ArrayList<>();
				for (IInforesource contextIr: contextIrs)
					contextIrsNamesAndIcons.add(uij.jsec(
							uij.jtext(contextIr.getName(), getCachedInforesourceFullPath((IInforesourceInt) contextIr, true)),
							uij.jspace(),
							isReadOnlyMode ? null : 
								uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ИР из контекста"), 
									ui.params("mode", "cntx", "irid", ((IInforesourceInt) contextIr).getId()))
						));

				return uij.jsec(uij.jsec(uij.jtext("Контекст инфоресурса:"), uij.jspace(), addIcon), 
						uij.jlist(contextIrsNamesAndIcons.toArray(new Json[0])));
			}
		} catch (StorageException ex) {
			L.error("Ошибка при получении контекста информационного ресурса: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Shows the formulas inforesource, or a message that there is none, with a button to choose
	 * one or remove the reference. Both buttons are null in read-only mode, and a storage failure
	 * is logged and gives null.
	 */
	private Json getProcessedInforesourceFormulasInforesource(IInforesourceInt processedInforesource) throws PlatformException {
		try {
			Json addIcon = isReadOnlyMode ? null : uij.jiconButton("iwe-set-formulas", "opei", 
					$$.$$("выбрать инфоресурс с формулами"),
								ui.params("mode", "frml"));
			IInforesource formulasIr = processedInforesource.getInforesourceFormulasIr();
			if (formulasIr == null)
				return uij.jsec(uij.jtext($$.$$("ir_has_no_context_formulas")), uij.jspace(), addIcon);
			else {
				List<Json> contextIrsNamesAndIcons = new ArrayList<>();
				contextIrsNamesAndIcons.add(uij.jtext("Инфоресурс с контекстными условиями:"));
				contextIrsNamesAndIcons.add(uij.jspace());
				contextIrsNamesAndIcons.add(
						uij.jtext(formulasIr.getName(), FundUtils.getInforesourceFullName(formulasIr))
				);
				contextIrsNamesAndIcons.add(uij.jspace());
				contextIrsNamesAndIcons.add(isReadOnlyMode ? null : uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ссылку на ИР с контекстными условиями"), 
							ui.params("mode", "frml"))
				);
	
				return uij.jsec(contextIrsNamesAndIcons.toArray(new Json[0]));
			}
		} catch (StorageException ex) {
			L.error("Ошибка при получении информационного ресурса с контекстными условиями: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Reports context-condition checking. The formulas inforesource comes from the
	 * meta-inforesource, not from the inforesource itself. If it is missing or fails
	 * `checkCompleteness`, the stored check status is reset to null and a short reason is
	 * returned. Only incompleteness is caught here; other storage errors reach the caller.
	 */
	private Json getStateInforesourceContextCheckStatus(IInforesourceInt processedInforesource) throws StorageException, UiException {
		IInforesource formulasIr = processedInforesource.getMetaInforesource().getInforesourceFormulasIr();
		if (formulasIr == null) { 
			setCheckContextStatus(null);
			return uij.jsec(uij.jtext("✖ " + $$.$$("no_context_conditions_info")));
		}
		else {
			try {
				((IInforesourceInt) formulasIr).checkCompleteness();
			} catch (StorageInforesourceIncompletenessException ex) {
				setCheckContextStatus(null);
				return uij.jsec(uij.jtext("✖ инфоресурс с контекстными условиями не полон"));
			}
		}
		
		// The last check run is recorded under "context conditions check" in the `local` root,
		// with a "timestamp" and either an "in progress" marker or a "result" string.
		IConceptInt contextCheck = ((IInforesourceInt) local).
				getRoot().getDirectSuccessor("context conditions check");
		if (contextCheck != null) {
			// While running, the elapsed time is whole seconds by integer division. For example,
			// 90 500 ms prints as "90" with `%,d` grouping, and a button checks again for a
			// result.
			if (contextCheck.hasDirectSuccessorWithNameOrValue("in progress"))
				return uij.jsec(
						uij.jtext("Проверка контекстных условий начата " +
								String.format("%,d", (new Date().getTime() - 
									((Date) contextCheck.getDirectSuccessorByMeta("timestamp").getValue()).getTime()) / 1000) + 
								" сек назад и, возможно, всё ещё выполняется..."),
						uij.jspace(),
						uij.jiconButton("iwe-cc-status", "nav", "проверить наличие результата", ui.params())
				); else {
					String ccCheckRes = (String) contextCheck.getDirectSuccessorByMeta("result").getValue();
					
					// Results are matched against the `CONTEXT_CONDITIONS_CHECK` names: exact
					// equality for NO_CC_IR, CC_IR_INCOMPLETE and CC_OK, and prefix match for
					// CC_FAIL and CC_ERROR. For those two, the text after the prefix is shown as
					// the detail, and any other string is reported as an unknown result type.
					if (ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.NO_CC_IR.toString()))
						ccCheckRes = "\u2716 " + $$.$$("no_context_conditions_info");
					else if (ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_IR_INCOMPLETE.toString()))
						ccCheckRes = "\u2716 инфоресурс с контекстными условиями не полон";
					else if (ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_OK.toString())) {
						ccCheckRes = "\u2714 " + $$.$$("context_conditions_fulfilled_info");
					} else {
						String prefix;
						if (ccCheckRes.startsWith(prefix = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_FAIL.toString()))
							ccCheckRes = "\u26A0\uFE0F " + $$.$$("context_condition_violation_info") + ": " + ccCheckRes.substring(prefix.length());
						else if (ccCheckRes.startsWith(prefix = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_ERROR.toString()))
							ccCheckRes = "\u26A0\uFE0F " + $$.$$("context_conditions_error_info") + ": " + ccCheckRes.substring(prefix.length());
						else
							ccCheckRes = "\u26A0\uFE0F неизвестный тип результата проверки контекстных условий";						
					}
					
					// A finished check shows its age, its decoded result and a button that starts
					// the check again with "chck=cc".
					return uij.jsec(
							uij.jtext("Проверка контекстных условий выполнена " +
									String.format("%,d", (new Date().getTime() - 
										((Date) contextCheck.getDirectSuccessorByMeta("timestamp").getValue()).getTime()) / 1000) + 
									" сек назад со следующим результатом: " + ccCheckRes),
							uij.jspace(),
							uij.jiconButton("iwe-cc-check", "long", "перезапустить проверку", ui.params("chck", "cc"))
					);
				}
		} else
			return uij.jsec(uij.jtext("Проверка контекстных условий не выполнялась"),
					uij.jspace(),
					uij.jiconButton("iwe-cc-check", "long", "запустить проверку", ui.params("chck", "cc"))
			);
	}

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
        // Quota buttons stay null without full rights, so ordinary users see only numbers. Each of
        // the three quotas (concepts, relations, byte size) gets min, decrease, increase and max
        // buttons around its value, told apart by "quot" and "chng".
        Json concDec = null, concInc = null, concMax = null, concMin = null, relsDec = null, relsInc = null, relsMax = null, relsMin = null, sizeDec = null, sizeInc = null, sizeMax = null, sizeMin = null;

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

        // Counts and quotas are printed with `%,d` grouping, each quota in parentheses after its
        // count, in the order concepts, relations, size.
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
        // A root concept shows the inforesource-wide numbers with quota controls. Any other
        // concept gets a breadth-first count of its subgraph without quotas.
        IInforesourceInt currentIr = (IInforesourceInt) c.getInforesource();
        if (c.getType() == ConceptType.ROOT) {
            return getAmounts(currentIr, isFullRights);
        }
        int rSize = 0;
        // `passedConcepts` holds the visited ids, starting with the start concept, so each concept
        // enters the queue once even when several relations reach it.
        List<Long> passedConcepts = new ArrayList<Long>();
        Queue<IConceptInt> concsToPass = new ArrayDeque<IConceptInt>();
        concsToPass.add(c);
        passedConcepts.add(c.getId());
        while (concsToPass.size() > 0) {
            c = concsToPass.poll();
            for (IRelationInt relTochild : c.getOutcomingRelations()) {
                // Every outgoing relation of a visited concept is counted, even if it leads to an
                // already seen concept or into another inforesource. Only unseen concepts of the
                // same inforesource are queued. For example, A→B, A→C, B→C and C→X in another
                // inforesource give 3 concepts and 4 relations.
                rSize++;
                IConceptInt child = (IConceptInt) relTochild.getEnd();
                long childId;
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
        // States whether source code, bytecode and description are present. Read-only mode returns
        // just that line. Otherwise it adds any pending status message, an upload for a zip
        // archive, and download and remove buttons when at least one part exists.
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
            if (isReadOnlyMode) return textInfo;

            // The "статус операций" message from the last upload or removal is shown once: it is
            // deleted right after being read.
            IConcept operationsMessage = local.getRoot(this).getDirectSuccessorByMeta("статус операций", this);
            if (operationsMessage != null) {
                messageText = uij.jtext(operationsMessage.getValue());
                operationsMessage.delete(this);
            }
            Json upElems = uij.jsec(
                    uij.jtext("Загрузить zip-архив с кодами вычислительных операций:"),
                    uij.jspace(),
                    uij.jupload("operations_code", "Загрузить", "application/zip", ui.params("action", "uopc"))
            );
            Json downAndClearElems = null;
            if (hasSource || hasBytecode || hasInfo) {
                downAndClearElems = uij.jsec(
                        uij.jbutton("Скачать архив с кодами операций", "dopc"),
                        uij.jspace(),
                        uij.jbutton("Удалить коды операций из инфоресурса", "ropc")
                );
            }
            Json guideLink = uij.jextlink("Руководство по разработке кодов операций над инфоресурсами", null, $$.$$("development_of_operation_codes_link"));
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
            return null;
        }
    }

    /**
     * Export needs no write rights, so this panel does not look at read-only mode. It offers the
     * text format and three JSON variants ("universal", "meta", "simple") through `json_type`.
     */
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

    /**
     * Read-only mode gives only a notice. Otherwise the panel shows a JSON upload, then the
     * "результат импорта" text from the `local` root, or an empty text when none exists; the code
     * leaves that result in place after showing it.
     */
    Json getProcessedInforesourceImportPanel(IInforesourceInt ir, boolean isReadOnlyMode) throws PlatformException {
        if (isReadOnlyMode)
            return uij.jtext($$.$$("import_not_available_text"));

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
        // Shows the current translations inforesource or a "none" message. The icon is "add" when
        // none is set and "delete" when one is, and both are null in read-only mode. A storage
        // failure is logged and gives null.
        try {
            Json addIcon = isReadOnlyMode ? null : uij.jiconButton("iwe-set-lang-res", "opei", $$.$$("translation_ir_select"), ui.params("mode", "trns")),
                    delIcon = isReadOnlyMode ? null : uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ссылку на ИР с переводами"), ui.params("mode", "trns")),
                    middleText;
            IInforesource langResIr = currentIr.getLanguageResourcesIr();
            Json icon;
            if (langResIr == null) {
                middleText = uij.jtext($$.$$("has_no_lang_res"));
                icon = addIcon;
            } else {
                middleText = uij.jtext(langResIr.getName(), FundUtils.getInforesourceFullName(langResIr));
                icon = delIcon;
            }
            List<Json> langResIrNameAndDelIcon = new ArrayList<Json>();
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
