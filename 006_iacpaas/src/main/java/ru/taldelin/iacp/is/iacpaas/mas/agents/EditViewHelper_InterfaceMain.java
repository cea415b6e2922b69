package ru.taldelin.iacp.is.iacpaas.mas.agents;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mjson.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.IweCredentials;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

/**
 * Abstract layer that builds the editor's top menu with the panel of the selected tab, and the
 * form for a single concept. It reads inherited state such as processedInforesource, local,
 * currentConcept, isLinkMode and isReadOnlyMode.
 */
abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {

    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    EditViewHelper_InterfaceMain(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }



    /**
     * Returns the menu bar plus the panel of the tab stored in the local inforesource. showAccess
     * affects only the access panel, and isViewOnly turns six items into plain text. The call is
     * not read-only for storage: under "доступ" it may delete the stored error concept.
     */
    Json getMenu(boolean showAccess, boolean isViewOnly) throws PlatformException {
        IConceptInt user = ((IRunningServiceInt)runningService).getUser();
        // isAdmin is true only when the user's name is exactly "1". In this method it only selects
        // what getAmounts reports.
        boolean isAdmin = "1".equals(user.getName());
        Json infoLink = uij.jlink(
                $$.$$("инфо"), ui.params("act", "menu", "menu", "инфо")
        );
        Json searchLink = uij.jlink(
                $$.$$("поиск"), ui.params("act", "menu", "menu", "поиск")
        );
        // In view-only mode the six editing items become plain text with the "menu_item_unav"
        // hint. Info, search and help stay links in every mode. The switch below does not consult
        // isViewOnly, so a stored tab such as "связи" still renders its panel when view-only.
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
        // View-only is tested before the meta-information test. Outside view-only, the operations
        // item is a link only when the root of the processed inforesource's meta-inforesource is
        // iruoRootId. Otherwise it is fixed text.
        Json opsLink = isViewOnly?
                uij.jtext($$.$$("операции"), $$.$$("menu_item_unav")) :
                ((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId)?
                        uij.jlink($$.$$("операции"), ui.params("act", "menu", "menu", "операции")) :
                        uij.jtext(
                                $$.$$("операции"), "Доступно только для инфоресурсов, представляющих метаинформацию"
                        );
        // View-only is tested first. After that the files item is a link only when isSoftwareIr
        // returns false for the processed inforesource.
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
        Json helpLink = uij.jlink(
                $$.$$("помощь"), ui.params("act", "menu", "menu", "помощь")
        );
        // This bar has no item in bold and is returned only from the default branch. Every case
        // below rebuilds the same sequence and wraps just its own link in "iwe-bold". Adding,
        // removing or reordering an item means changing this list and all nine copies in step,
        // keeping the space, bar, space separator between neighbours.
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
        // The selected tab is the value of the first direct successor of "меню" under the local
        // root. "меню" must exist and have at least one successor whose value is a non-null
        // String. A missing concept, an empty successor array or a null value each throws here,
        // before any case runs. A value that matches no case goes to default and returns the bar
        // alone.
        switch ((String) ((IInforesourceInt) local).getRoot().getDirectSuccessor("меню").getDirectSuccessors()[0].getValue()) {
            case "инфо":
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
                // The info panel takes its inforesource from currentConcept, not from
                // processedInforesource. So status, dates, code and autogeneration lines describe
                // the inforesource that holds the current concept.
                IInforesourceInt stateIr = (IInforesourceInt) currentConcept.getInforesource();
                boolean isMetaIr = ((IInforesourceInt)stateIr.getMetaInforesource()).getRoot().is(iruoRootId);
                // A history of exactly one entry means the start state, which shows
                // whole-inforesource figures. Any longer history shows figures for the subgraph
                // rooted at currentConcept. The code line appears only in the start state. The
                // context-check line appears only in the start state of an inforesource that is
                // not meta-information. Otherwise null is passed in those slots.
                boolean isFirstState = getHistory().length == 1;
                // Autogeneration status is decided in this order: meta-information, then read-only
                // mode, then isAutoGenerationEnabled. A meta-information inforesource therefore
                // reports "not available" whatever the mode or flag.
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
                // isFirstState is declared inside the "инфо" case, but all cases share one switch
                // block scope. The name is visible here yet not definitely assigned on this path,
                // so it must be assigned again before it is read.
                isFirstState = getHistory().length == 1;
                Json searchResultsMeta = null, searchResultsButton = null, searchResultsConc;
                // The search form is offered only outside link mode and when the current state has
                // no "показать информацию о понятии" successor. Otherwise searchResultsConc
                // becomes a notice, and searchResultsMeta and searchResultsButton stay null.
                if (!isLinkMode && currentState.getDirectSuccessor("показать информацию о понятии") == null) {
                    boolean isMetaInformation = ((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId);
                    // A "search" concept under the local root keeps the previous query. When
                    // present, its "data", "datm", "xact", "uniq" and "comm" successors must all
                    // exist, plus "xctm" for inforesources that are not meta-information. Each is
                    // dereferenced without a check, and each Boolean must be non-null to unbox.
                    // Without "search" the form starts empty with every box unchecked.
                    IConceptInt searchC = ((IConceptInt)local.getRoot(this)).getSuccessor("search");
                    if (searchC != null) {
                        String
                                searchStr       = (String)  searchC.getDirectSuccessorByMeta("data").getValue(),
                                searchStrMeta   = (String)  searchC.getDirectSuccessorByMeta("datm").getValue();
                            IConceptInt errorC = searchC   .getDirectSuccessorByMeta("erro");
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
                        // The meta row is built only when the processed inforesource is not
                        // meta-information. For meta-information no "srcm" field or "xctm" box is
                        // rendered.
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
                        // An "erro" successor means the last search reported an error. Its text is
                        // shown in place of a hit count, and "curr" and "amnt" are not read.
                        if (errorC != null) {
                            boolean showWarning = false;
                            boolean showWarningMeta = false;
                            // A warning is flagged only for a non-empty string that
                            // DataConverter.trim changes. For example, if trim turns " abc" into
                            // "abc", that field is flagged, while "" and "abc" are not. Both
                            // strings must be non-null: a null passes the emptiness test and then
                            // throws on equals.
                            if (!"".equals(searchStr) && !searchStr.equals(DataConverter.trim(searchStr))) {
                                showWarning = true;
                            }
                            if (!"".equals(searchStrMeta) && !searchStrMeta.equals(DataConverter.trim(searchStrMeta))) {
                                showWarningMeta = true;
                            }
                            String warning = "";
                            // The message naming both fields takes precedence, and the
                            // single-field messages apply only when just one field is flagged.
                            // When neither is flagged, warning stays "" and nothing is appended to
                            // the result text.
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
                            // "curr" marks a finished search, and the hit count then comes from
                            // "amnt". "amnt" must hold a non-null Long, because unboxing null
                            // throws. Without "curr" only the button is shown.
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
                        // With no stored query every field is empty and every box unchecked. The
                        // field and checkbox names here must match those in the branch above, so
                        // the submitted form carries the same parameters either way.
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
                    searchResultsConc = uij.jtext("Доступно только для состояния редактирования/просмотра инфоресурса или его фрагмента");
                }
                // The heading names currentConcept only outside the start state. The meta row and
                // the button are null whenever they were not built above.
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
                // getIrsNamesWithLinks with false fills the "In" list, and with true the "Out"
                // list. One text entry is made per returned name, in the returned order.
                List<Json> irsWithLinksInList = new ArrayList<>();
                for (String irWithLinksIn : getIrsNamesWithLinks(processedInforesource, user, false)) {
                    irsWithLinksInList.add(uij.jtext(irWithLinksIn));
                }
                Json irsWithLinksIn;
                    // An empty list renders the heading and "отсутствуют" on one line. Otherwise
                    // the heading sits above a collapsible list.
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
                // getIrsNamesWithOriginalsOrDepClones with false fills the originals list, and
                // with true the dependent-clones list.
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

                // Each detach button appears only in edit mode and only when its list is
                // non-empty. Both forms submit mode "ccln" and differ only in form id and in
                // "where": "foreign" for the originals list, "local" for the dependent-clones
                // list.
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
                String userOperationError = "";
                IConceptInt userOperationWithErr;
                // The "пользователи" concept carries the message of a failed user operation. It is
                // read first and then deleted, so the message appears on one render only. Swapping
                // the two steps would lose the text. The concept must have a "сообщение об ошибке"
                // successor with a String value. Deletion happens even when showAccess is false,
                // so in that mode the message is dropped unseen. setDoNotScroll is called only
                // when such a message was present.
                if ((userOperationWithErr = ((IConceptInt) local.generateFromRoot()).getDirectSuccessor("пользователи")) != null) {
                    userOperationError = (String)
                            userOperationWithErr.getDirectSuccessorByMeta("сообщение об ошибке").getValue();
                    userOperationWithErr.delete();

                    setDoNotScroll();
                }
                // Without showAccess, the read and write user lists become owner-only notices, no
                // error is shown and no buttons are offered. The "excf" withdrawal button is left
                // out when the inforesource is already in the personal fund.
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
                // The formulas block is added only for meta-information inforesources, by the same
                // iruoRootId test used for the operations item.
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
                // This panel renders whenever the stored tab is "операции". It does not repeat the
                // test that decides whether the menu item is a link.
                return uij.jblocks(
                        menuItems,
                        uij.jklass(
                                "iwe-top-message-border",
                                getProcessedInforesourceOperationsCodes(processedInforesource)
                        )
                );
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
                // The export panel is built in every mode. Only the import panel receives
                // isReadOnlyMode.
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
                // irLang must be non-null. Locale.getISO3Language throws MissingResourceException
                // for a locale that has no three-letter code, and the same applies to
                // getCurrentLanguage below.
                Locale irLang = processedInforesource.getInforesourceLanguage();
                // A translations inforesource is one whose meta-inforesource is
                // langResStructureIr. For it, both the translation toggle and the
                // translation-resource panel are replaced by the "unavailable_for_lang_res_v2"
                // text.
                boolean isTranslationsIr = processedInforesource.getMetaInforesource().is(langResStructureIr);
                // The toggle is offered only when the inforesource language differs from the
                // current language. It reads turn_off while the local root has a "translate"
                // successor and turn_on otherwise. Both labels send act "swmd" with tsm
                // "translate".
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
                // The first two link targets come from keys, the last three are literal strings.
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
            // Reached for any stored tab value that matches no case: the bar alone, nothing bold,
            // no panel below.
            default:
                return menuItems;
        }
    }

    Json generateFormForConcept(IConceptInt       concept
                              , IRelationInt      relation
                              , IConcept          metaConcept
                              , boolean           isRootForm
                              , boolean           isViewOnly
                              , IweCredentials.Access prevAccess
                              , IConceptInt       showInfoConcept
                               ) throws PlatformException {
        // View-only is passed down to everything below this concept. It is set either by the
        // caller or by a lookup-table stop rule for metaConcept, and that rule is consulted only
        // when hasLookupTables is true. This concept's own header is built from isViewOnly, not
        // from this value. So a stop rule locks the children and the generation panel but leaves
        // the header as the caller's mode allows.
        boolean isViewOnlyAfterHere = isViewOnly || (hasLookupTables && isStopFurtherModifications(metaConcept));
        // The result may be null. The code below treats null like FULL: the header stays editable
        // and generations are offered. Only NONE hides the content, and any other non-FULL value
        // makes the header read-only.
        IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(
                concept,
                isViewOnly,
                hasAccessTable,
                local,
                runningService,
                prevAccess
        );
        // Hiding is triggered by a stop-show rule for metaConcept, which is checked only when
        // lookup tables exist, or by NONE access. The header is still rendered in that case, so
        // the concept itself remains visible while its children are not.
        boolean isHideContentFromHereOn = (hasLookupTables && isStopShowContent(metaConcept)) || access == IweCredentials.Access.NONE;
        // The history block is built only for the root form. Under the header exactly one panel
        // follows. The info panel for showInfoConcept comes first and wins even over hidden
        // content. Next is the hidden-content notice. Otherwise come the children, plus the
        // generation panel when not in link mode, not in read-only mode, not view-only from here
        // on, and access is null or FULL.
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
}
