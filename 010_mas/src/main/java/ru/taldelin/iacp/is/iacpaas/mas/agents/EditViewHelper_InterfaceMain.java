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
 * Builds the top menu with its per-section panels and the editing form of a single concept. It
 * uses state fields kept by the superclass.
 */
abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    EditViewHelper_InterfaceMain(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    Json getMenu(boolean showAccess, boolean isViewOnly) throws PlatformException {
        IConceptInt user = ((IRunningServiceInt)runningService).getUser();
        // Admin status is decided only by the user name being exactly "1". It affects nothing here
        // but the amounts panel.
        boolean isAdmin = "1".equals(user.getName());
        Json infoMenuItem = uij.jlink($$.$$("инфо"), ui.params("act", "menu", "menu", "инфо"));
        Json searchMenuItem = uij.jlink($$.$$("поиск"), ui.params("act", "menu", "menu", "поиск"));
        // In view-only mode, items that would change something become plain text with the
        // menu_item_unav hint. Info, search and help stay links.
        Json relMenuItem = isViewOnly ? uij.jtext($$.$$("связи"), $$.$$("menu_item_unav")) : uij.jlink($$.$$("связи"), ui.params("act", "menu", "menu", "связи"));
        Json privMenuItem = isViewOnly ? uij.jtext($$.$$("доступ"), $$.$$("menu_item_unav")) : uij.jlink($$.$$("доступ"), ui.params("act", "menu", "menu", "доступ"));
        Json ctxInfoMenuItem = isViewOnly ? uij.jtext($$.$$("контекст"), $$.$$("menu_item_unav")) : uij.jlink($$.$$("контекст"), ui.params("act", "menu", "menu", "контекст"));
        // View-only wins over every other condition. Otherwise operations are linked only when the
        // meta-inforesource root is the iruoRootId concept.
        Json ops = isViewOnly ? uij.jtext($$.$$("операции"), $$.$$("menu_item_unav")) :
                !((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId) ?
                        uij.jtext($$.$$("операции"), "Доступно только для информесурсов, представляющих метаинформацию") :
                        uij.jlink($$.$$("операции"), ui.params("act", "menu", "menu", "операции"));
        // The files item is a link only for resources that are not software resources.
        Json filesMenuItem = isViewOnly ? uij.jtext($$.$$("файлы"), $$.$$("menu_item_unav")) :
                isSoftwareIr(processedInforesource) ? uij.jtext($$.$$("файлы"), "Доступно только для информесурсов, не являющихся программными") :
                        uij.jlink($$.$$("файлы"), ui.params("act", "menu", "menu", "файлы"));
        Json langsMenuItem = isViewOnly ? uij.jtext($$.$$("языки"), $$.$$("menu_item_unav")) : uij.jlink($$.$$("языки"), ui.params("act", "menu", "menu", "языки"));
        Json helpMenuItem = uij.jlink($$.$$("помощь"), ui.params("act", "menu", "menu", "помощь"));
        // This default menu has no item highlighted. It is returned only when the stored value
        // matches no case.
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
        // The local state must hold a "меню" concept with at least one successor. The first
        // successor's string value selects the section. Switching on a null String throws
        // NullPointerException, so the value must be set before this runs.
        String currMenuItem = (String) ((IInforesourceInt)local).getRoot().getDirectSuccessor("меню").getDirectSuccessors()[0].getValue();
        switch (currMenuItem) {
            case "инфо":
                // Each case rebuilds the menu with its own item in iwe-bold. Item order and
                // separators must stay identical to the default menu.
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
                IInforesourceInt stateIr = (IInforesourceInt)currentConcept.getInforesource();
                boolean isMetaIr = ((IInforesourceInt)stateIr.getMetaInforesource()).getRoot().is(iruoRootId);
                // A history of exactly one entry means the whole inforesource is shown. Deeper
                // states describe only the subgraph from currentConcept, and the context check and
                // resource code are omitted for them.
                boolean isFirstState = getHistory().length == 1;
                // Absent panels are passed as null, for example the context check for
                // metainformation or for a fragment.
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

                boolean isFirstState2 = getHistory().length == 1;
                Json searchResultsMeta = null;
                Json searchResultsButton = null;
                Json searchResultsConc;
                // The search form is offered only in the plain edit/view state. In link mode, or
                // while concept info is open, only a notice is shown, and searchResultsMeta and
                // searchResultsButton stay null.
                if (!isLinkMode && null == currentState.getDirectSuccessor("показать информацию о понятии")) {
                    boolean isMetaInformation = ((IInforesourceInt)processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId);
                    // state of the previous search, if any
                    IConceptInt searchC = ((IConceptInt)local.getRoot(this)).getSuccessor("search");
                    if (searchC != null) {
                        // A stored search must carry "data", "datm", "xact", "uniq" and "comm",
                        // and "xctm" when the resource is not metainformation. The Boolean casts
                        // unbox, so a missing value throws.
                        String searchStr = (String) searchC.getDirectSuccessorByMeta("data").getValue();
                        String searchStrMeta = (String) searchC.getDirectSuccessorByMeta("datm").getValue();
                        IConceptInt errorC = searchC.getDirectSuccessorByMeta("erro");
                        searchResultsConc = uij.jsec(uij.jtext("Метка"), uij.jklass("iwe-error", uij.jtext("*", $$.$$("обязательно для заполнения"))), uij.jspace(), uij.jtextfield("srch", searchStr, true), uij.jspace(),
                                uij.jcheckbox("", "xact", "on", ((Boolean) searchC.getDirectSuccessorByMeta("xact").getValue()).booleanValue(), false, "только полное совпадение фразы для поиска с меткой понятия"),
                                uij.jtext("полностью", "только полное совпадение фразы для поиска с меткой понятия"),
                                uij.jspace(), uij.jcheckbox("", "uniq", "on", ((Boolean) searchC.getDirectSuccessorByMeta("uniq").getValue()).booleanValue(), false, "поиск до первого вхождения понятия"),
                                uij.jtext("одно вхождение", "поиск до первого вхождения понятия"),
                                uij.jspace(), uij.jcheckbox("", "comm", "on", ((Boolean) searchC.getDirectSuccessorByMeta("comm").getValue()).booleanValue(), false, "искать также в комментариях к понятиям и отношениям"),
                                uij.jtext("в комментариях", "искать также в комментариях к понятиям и отношениям"));
                        // The "Мета" row is omitted for metainformation resources.
                        // searchResultsMeta stays null and jblocks receives null in its place.
                        if (!isMetaInformation) {
                            searchResultsMeta = uij.jsec(uij.jtext("Мета"), uij.jspace(), uij.jspace(), uij.jspace(), uij.jspace(), uij.jspace(),
                                    uij.jtextfield("srcm", searchStrMeta, false), uij.jspace(),
                                    uij.jcheckbox("", "xctm", "on", ((Boolean) searchC.getDirectSuccessorByMeta("xctm").getValue()).booleanValue(), false, "только полное совпадение фразы с меткой метапонятия"),
                                    uij.jtext("полностью", "только полное совпадение фразы с меткой метапонятия"));
                        }
                        // An "erro" successor means the last search produced a message instead of
                        // results. That message is shown in place of the count.
                        if (errorC != null) {
                            boolean showWarning = false;
                            boolean showWarningMeta = false;
                            // A warning is added only for a non-empty string that differs from its
                            // DataConverter.trim form. For example, " abc" warns and "abc" does
                            // not. The two flags pick one of three wordings.
                            if (!"".equals(searchStr) && !searchStr.equals(DataConverter.trim(searchStr)))
                                showWarning = true;
                            if (!"".equals(searchStrMeta) && !searchStrMeta.equals(DataConverter.trim(searchStrMeta)))
                                showWarningMeta = true;
                            String warning = "";
                            if (showWarning && showWarningMeta)
                                warning = " (\u26a0\ufe0fубедитесь, что строки в полях ввода 'Метка' и 'Мета' не содержат лишних пробельных разделителей)";
                            else if (showWarning)
                                warning = " (\u26a0\ufe0fубедитесь, что строка в поле ввода 'Метка' не содержит лишних пробельных разделителей)";
                            else if (showWarningMeta)
                                warning = " (\u26a0\ufe0fубедитесь, что строка в поле ввода 'Мета' не содержит лишних пробельных разделителей)";
                            searchResultsButton = uij.jsec(uij.jbutton("Найти", "srch"), uij.jspace(),
                                    uij.jtext("Результат: " + (String) errorC.getValue() + warning));
                        } else {
                            // Without "erro", a "curr" successor marks a finished search, and
                            // "amnt" then holds its count. It must be present, or unboxing throws.
                            // Without "curr", only the button is shown.
                            IConceptInt currC = searchC.getDirectSuccessorByMeta("curr");
                            if (currC != null) {
                                ((Long) currC.getValue()).longValue();
                                // The count is unboxed from a Long, so "amnt" must be set whenever
                                // "curr" is.
                                long amountValNum = (Long) searchC.getDirectSuccessorByMeta("amnt").getValue();
                                searchResultsButton = uij.jsec(uij.jbutton("Найти", "srch"), uij.jspace(),
                                        uij.jtext("Найдено: " + amountValNum));
                            } else {
                                searchResultsButton = uij.jbutton("Найти", "srch");
                            }
                        }
                    } else {
                        // With no previous search, the form starts with empty fields and every
                        // checkbox off.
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
                    // The plain notice replaces the whole form content here.
                    searchResultsConc = uij.jtext("Доступно только для состояния редактирования/просмотра информесурса или его фрагмента");
                }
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

                List<Json> irsWithLinksInList = new ArrayList<>();
                // The false flag fills the list shown under the
                // iwe_top_message_border_irs_link_msg label, and true fills the out label below.
                for (String irWithLinksIn : getIrsNamesWithLinks(processedInforesource, user, false))
                    irsWithLinksInList.add(uij.jtext(irWithLinksIn));
                // An empty list collapses to an inline "отсутствуют". A non-empty list goes into
                // an unfoldable block.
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
                // The false flag fills the originals list, and true fills the dependent clones
                // list below.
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

                // The detach buttons appear only in edit mode and only when the matching list is
                // non-empty. Originals use where=foreign and dependent clones use where=local.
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

                String userOperationError = "";
                IConceptInt userOperationWithErr;
                // A "пользователи" concept under the local root carries the error left by the
                // previous user operation. It is read once and deleted here, so the message
                // appears on exactly one render. setDoNotScroll keeps the page in place while it
                // is shown.
                if (null != (userOperationWithErr = ((IConceptInt)local.generateFromRoot()).getDirectSuccessor("пользователи"))) {
                    userOperationError = (String) userOperationWithErr.getDirectSuccessorByMeta("сообщение об ошибке").getValue();
                    userOperationWithErr.delete();
                    setDoNotScroll();
                }
                // Without showAccess, both user lists are replaced by an owner-only notice, and
                // the error and the buttons are dropped. The withdraw button is also omitted for
                // resources in the personal fund.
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
                // The formulas panel is added only for metainformation resources, and the slot is
                // null otherwise.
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

                Locale irLang = processedInforesource.getInforesourceLanguage();
                boolean isTranslationsIr = processedInforesource.getMetaInforesource().is(langResStructureIr);
                // The translation toggle is offered only when the resource language differs from
                // the current UI language and the resource is not itself a translations resource.
                // Its label flips on whether the local root has a "translate" successor. Codes are
                // ISO 639-2, for example Locale "ru" gives "rus".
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
        // This is reached only when the stored item matches none of the sections above.
        return menu;
    }

    /**
     * Builds the form for one concept. The optional history line appears only for the root. With
     * conceptToShowInfoOn set, that concept's info panel replaces the children and the header is
     * read-only.
     */
    Json generateFormForConcept(IConceptInt concept, IRelationInt outRelation, IConcept metaconcept, boolean isRoot, boolean isViewOnly, IweCredentials.Access access, IConceptInt conceptToShowInfoOn) throws PlatformException {
        // Lookup tables can freeze a metaconcept, which makes the body view-only even when the
        // caller allowed editing. The header and the credential lookup still use the caller's
        // isViewOnly.
        boolean isViewOnly2 = isViewOnly || hasLookupTables && isStopFurtherModifications(metaconcept);
        IweCredentials.Access conceptAccess = IweCredentials.getUserCredentialsForConcept(concept, isViewOnly, hasAccessTable, local, runningService, access);
        // Content is hidden either when a lookup table forbids showing it or when the user's
        // access is NONE. The header is still rendered in both cases.
        boolean isHideContent = hasLookupTables && isStopShowContent(metaconcept) || conceptAccess == IweCredentials.Access.NONE;
        // uij.jsec receives null for the history part on non-root concepts.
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
}
