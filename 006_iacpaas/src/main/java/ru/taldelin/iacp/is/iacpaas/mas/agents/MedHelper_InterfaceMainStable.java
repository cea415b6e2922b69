/*
 * Builds the JSON page model for an inforesource editor and viewer. It produces two things: a
 * tabbed panel describing the processed inforesource, and a recursive view of a concept subgraph.
 * generateFormForConcept draws a concept in three steps. It calls generateConceptHeader for the
 * concept's own line, then generateChildren for its successors, then generateGenerations for the
 * relations through which new successors can be created. generateChildren calls
 * generateFormForConcept again for every child that has an entry in hashedUnfolds, so the tree is
 * only as deep as the user has unfolded it. Every method reads shared inherited state:
 * currentState and local concept trees, the mode flags (isLinkMode, isReadOnlyMode, isEditMode,
 * isEnforceEditMode), currentConcept and processedInforesource. Some panels show a one-time
 * message stored in local and then delete it, so rendering changes that state.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import mjson.Json;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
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
 * Adds the tab panel and concept-tree rendering on top of MedHelper_InterfaceSubStable. The
 * collaborators it uses (uij, ui, $$, currentState, local, hashedUnfolds, processedInforesource
 * and the meta-concept ids) are inherited fields, so all the output here depends on their state at
 * call time.
 */
abstract class MedHelper_InterfaceMainStable extends MedHelper_InterfaceSubStable {
	/**
	 * Public static logger shared by the builders below. The tree builders use trace level for
	 * storage failures they turn into on-page error sections. The panel builders use error level
	 * when they return null.
	 */
	public final static Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

	/**
	 * Keeps no state of its own: the running service and the agent inforesource are handed
	 * unchanged to the superclass, which owns the fields this class reads.
	 */
	MedHelper_InterfaceMainStable(final IRunningService rs, final IInforesource ir_agent) {
		super(rs, ir_agent);
	}


    /**
     * Returns the whole panel for the tab currently selected in local. Each tab renders the same
     * row of eight items separated by space, "|", space. The selected item is bold plain text, and
     * the other seven are links carrying act=menu and the tab name. Below the row come that tab's
     * own blocks. showAccess only affects the "доступ" tab: when false, user lists are replaced by
     * an owner-only notice and no access buttons are offered.
     */
    Json getMenu(boolean showAccess) throws PlatformException {
        // All eight items are built before the selection is known, because every tab reuses seven
        // of them. "операции" is a link only when the root of the processed inforesource's
        // meta-inforesource is the iruoRootId concept; otherwise it is text with an explanatory
        // hint. "файлы" is a link only when isSoftwareIr is false.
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
            // The info tab stacks several blocks: completeness, creation and modification dates,
            // the context-condition check, concept and relation counts, and the inforesource code.
            // The context check is skipped for inforesources whose meta root is iruoRootId, which
            // then shows operations instead. The counts use "%,d", so with a default locale that
            // groups by commas 1234567 prints as "1,234,567".
            case "инфо":
                // The selected item's row: the bold label first, then seven links, with three
                // separator elements between neighbours, 29 elements in all. Every other tab
                // builds the same shape with the bold element moved to its own position.
                Json[] infoMenuItemPassive = new Json[]{uij.jklass("iwe-bold", uij.jtext($$.$$("инфо"))),
                        uij.jspace(), uij.jtext("|"), uij.jspace(),
                        relsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        accessMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        contextMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        operationsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        filesMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        langsMenuItem, uij.jspace(), uij.jtext("|"), uij.jspace(),
                        helpMenuItem};
                // The meta-information test is repeated here; when it holds, null is passed in the
                // context-check slot rather than a block.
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
            // The links tab lists inforesources that refer into this one and inforesources that
            // hold the originals of its dependent clones. In edit mode it adds two "ccln" forms,
            // which differ only in the "where" parameter ("foreign" or "local").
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
                // The running service's user is passed to both collectors so that each listed
                // inforesource is described according to what this user may read.
                IConceptInt userLocal = ((IRunningServiceInt) runningService).getUser();
                List<Json> irsWithLinksList = new ArrayList<>();
                for (String irWithLinks : getIrsNamesWithLinks(processedInforesource, userLocal)) {
                    irsWithLinksList.add(uij.jtext(irWithLinks));
                }
                Json irsWithLinks;
                // With no results a single line is shown, the heading plus "отсутствуют".
                // Otherwise the heading sits above a list with one text element per inforesource
                // name.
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
                // The clone-detaching forms are created only in edit mode; in view mode their
                // slots are null.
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
            // The access tab shows the owner and fund, privacy and lock states, then the read and
            // write user lists with their management buttons, and any pending error from the last
            // user operation.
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

                // A failed user operation leaves a "пользователи" concept under the concept
                // returned by local.generateFromRoot(), with its text in a "сообщение об ошибке"
                // successor. The message is read, the concept is deleted so the error appears on
                // one render only, and setDoNotScroll is set. The empty string means "no error"
                // when the concept is absent.
                String userOperationError = "";
                IConceptInt userOperationWithErr;
                if ((userOperationWithErr = ((IConceptInt) local.generateFromRoot()).getDirectSuccessor("пользователи")) != null) {
                    userOperationError = (String) userOperationWithErr
                            .getDirectSuccessorByMeta("сообщение об ошибке").getValue();
                    userOperationWithErr.delete();
                    setDoNotScroll();
                }

                // The error block is anchored and appears only when showAccess is true and a
                // message was found. The three buttons (privacy, lock, removal from the Fund) also
                // need showAccess. "Изъять из Фонда" is left out for inforesources already in a
                // personal fund.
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
            // The context tab lists context inforesources. For meta-information inforesources
            // (meta root is iruoRootId) it adds the block for the inforesource holding context
            // formulas; for others it passes null there.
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
                return uij.jblocks(
                        uij.jsec(contextMenuItemPassive),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceContextInforesources(processedInforesource)),
                        ((IInforesourceInt) processedInforesource.getMetaInforesource()).getRoot().is(iruoRootId) ?
                                uij.jklass("iwe-top-message-border",
                                        getProcessedInforesourceFormulasInforesource(processedInforesource)) :
                                null);
            // The operations tab only wraps getProcessedInforesourceOperationsCodes, which also
            // consumes the pending operations status message.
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
            // The files tab pairs the static export panel with the import panel. The field
            // isReadOnlyMode is passed explicitly to the import panel, which takes it as a
            // parameter.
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
                return uij.jblocks(
                        uij.jsec(filesMenuItemPassive),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceExportPanel(processedInforesource)),
                        uij.jklass("iwe-top-message-border",
                                getProcessedInforesourceImportPanel(processedInforesource, isReadOnlyMode))
                );
            // The languages tab shows the inforesource language as an ISO 639-2 three-letter code,
            // a translation switch, and the block for the language-resources inforesource.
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
                Locale irLang = processedInforesource.getInforesourceLanguage();
                // When the meta-inforesource is langResStructureIr, the inforesource is itself a
                // translations resource. Both the translation switch and the language-resources
                // block are then replaced by the "unavailable_for_lang_res" text.
                boolean isTranslationsIs = processedInforesource.getMetaInforesource()
                        .is(langResStructureIr);
                // The switch link is offered only when the inforesource language differs from
                // getCurrentLanguage() and this is not a translations resource. Its label reads
                // the current state: "turn_off" if local's root has a "translate" successor,
                // otherwise "turn_on", and the link sends act=swmd with tsm=translate. For
                // example, "rus" shown in a "rus" session gets "cannot_translate", while "rus"
                // shown in an "eng" session gets the link.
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
            // The help tab is a static list of five external guides. The first two targets come
            // from $$ keys and the other three are fixed addresses.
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
            // Reached when the stored selection matches none of the eight tab names. A single text
            // element replaces the whole panel, menu row included.
            default:
                return uij.jtext("Выбран неизвестный пункт меню");
        }
    }

	/**
	 * Builds one concept's block: the state history (root form only), the header, then a details
	 * area. While currentState has "показать информацию о понятии", the details area shows
	 * generateConceptAndRelationInfo instead of children and generations, and the header is forced
	 * view-only. Children are rendered by generateChildren, which calls back into this method for
	 * unfolded children with isRootForm false.
	 */
	Json generateFormForConcept(IConceptInt concept, IRelationInt relation, IConcept metaConcept, boolean isRootForm, boolean isViewOnly) throws PlatformException {
		IConceptInt showInfoConcept =
			currentState.getDirectSuccessor("показать информацию о понятии");

		// Once a meta concept with lookup tables says to stop modifications, view-only holds for
		// the whole subtree below it. The header deliberately receives the plain isViewOnly, so
		// the concept that triggers the stop keeps its own buttons while its children and
		// generation links lose theirs.
		boolean isViewOnlyFromHereOn = isViewOnly || hasLookupTables && isStopFurtherModifications(metaConcept);

		return
			uij.jsec(
				isRootForm? uij.jsec(generateHistory()) : null,
				uij.jsec("iwe-concept", null,
					generateConceptHeader(concept, relation, metaConcept, isRootForm, isViewOnly || showInfoConcept != null),
					showInfoConcept != null?
						uij.jsec("iwe-concept-details", null,
							generateConceptAndRelationInfo(showInfoConcept)
						) :
						uij.jsec("iwe-concept-details", null,
							uij.jsec(generateChildren(concept, metaConcept, isViewOnlyFromHereOn, relation)),
							!isLinkMode && !isReadOnlyMode && !isViewOnlyFromHereOn?
								uij.jsec("iwe-concept-generations", null,
									generateGenerations(concept, metaConcept, relation)
								) : null
						)
				)
			);
	}

	//состоит из - свернуть иконка/шрифт свернуть, имя, мета, кнопки(создание/редктирование, удаление, скрыть след/скрыть след всё)
	private Json generateConceptHeader(IConceptInt concept, IRelationInt relation, IConcept metaConcept, boolean isRootForm, boolean isViewOnly) throws PlatformException {
		// Returns the header line for a concept. When the concept is being edited (and neither
		// view-only nor read-only applies), that line is generateConceptEditForm. Otherwise it
		// combines markers (clone, original, incoming relations), the symbol, the name, the meta
		// label and the comment with the buttons allowed by the current mode. Under it comes a
		// subheader with paths, plus an optional agent-supplied interface. Any StorageException
		// turns the whole header into an error section.
		try {
			// relId stays 0 for a root form without a relation. The pair (concept id, 0) is then
			// the key used by the editing, inverting, representation and unfold lookups.
			long relId = 0;
			if (relation != null)
				relId = relation.getId();
			// headerContainsEdition is also reused at the end: it drops the hover CSS class and
			// suppresses the agent interface while the edit form is open.
			boolean headerContainsEdition = (isInEditing(concept, relId) && !isViewOnly);

			Json conceptHeader;
			// In read-only mode a concept marked as being edited still gets the normal display
			// header, because the edit form must not appear.
			if (headerContainsEdition && !isReadOnlyMode) {
				conceptHeader = uij.jklass("iwe-concept-edition-form",
					generateConceptEditForm(concept, relation)
				);
			} else {
				// Dependent-clone marker "↕". The hint depends on where the original lives. In the
				// same inforesource, the hint gives the path from its root. In another
				// inforesource, the hint names that inforesource's full path, either as a root
				// clone or with the concept path.
				FundFacet ff = IacpaasToolboxImpl.get().fund();
				Json depCloneSymbol = null;
				IConcept originalConcept = concept.getOriginalConcept();
				if (originalConcept != null) {
					IInforesourceInt originalConceptInforesource =
						(IInforesourceInt) originalConcept.getInforesource();

					IInforesource conceptInforesource = concept.getInforesource();

					if (conceptInforesource.is(originalConceptInforesource)) {
						depCloneSymbol = uij.jtext("↕",
							$$.$$("dep_clone_of_concept_0", "'" +
								conceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'")
						);
					} else {
						String hint;

						if (ConceptType.ROOT == originalConcept.getType()) {
							hint =
								"зависимый клон корневого понятия инфоресурса '" +
									getCachedInforesourceFullPath(originalConceptInforesource, true) + "'";
						} else {
							// The concept path is hidden, and only its name or value is shown,
							// when the original's inforesource is in a personal fund and the
							// current user cannot read it.
							boolean doNotShowFullPath =
								ff.isInforesourceInPersonalFund(originalConceptInforesource) &&
									!ff.userHasReadAccessToIr(originalConceptInforesource, ((IRunningServiceInt) runningService).getUser());

							String pathToConceptHint =
								doNotShowFullPath?
									("(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept) + "', путь скрыт)") :
									("(путь к понятию: '" + originalConceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "')");
							hint = "зависимый клон понятия из инфоресурса '" +
								getCachedInforesourceFullPath(originalConceptInforesource, true) + "' "
								+ pathToConceptHint;
						}

						depCloneSymbol = uij.jtext("↕", hint);
					}
				}

				// Original marker "✲": counts the dependent clones and the distinct inforesources
				// they belong to by id. For example, 3 clones spread over 2 inforesources give "…
				// - 3 (число инфоресурсов - 2)".
				Json originalConceptSymbol = null;
				IConcept[] clonedConcepts = concept.getClonedConcepts();
				if (clonedConcepts.length > 0) {
					Set<Long> irSet = new HashSet<>();
					for (IConcept cc : clonedConcepts) {
						irSet.add(((IInforesourceInt)cc.getInforesource()).getId());
					}

					originalConceptSymbol = uij.jtext("✲",
						"число понятий зависимых клонов - " + clonedConcepts.length + " " +
							"(число инфоресурсов - " + irSet.size() + ")");
				}

				// Incoming relations are collected from this inforesource
				// (concept.getIncomingRelations(true)) and from other inforesources (the inherited
				// getIncomingRelations). The combined array feeds the multiplicity marker and,
				// later, the info-icon decision.
				Json inRelationsSymbol = null;
				IRelationInt[] relsFromSameIr =
					concept.getIncomingRelations(true);
				IRelationInt[] relsFromOtherIrs =
					getIncomingRelations(concept, true);

				IRelationInt[] incomingRelations =
					(IRelationInt[]) ArrayUtils.addAll(
						relsFromSameIr, relsFromOtherIrs
					);

				// The multiplicity marker is shown only for more than one incoming relation and
				// never for the buffer meta concept. Its hint counts the relations and the
				// distinct inforesources of their begin concepts, so 4 relations from 1
				// inforesource give "… - 4 (число инфоресурсов - 1)".
				if (!metaConcept.is(bufferMetaConcept) && incomingRelations.length > 1) {
					Set<Long> irSet = new HashSet<>();
					for (IRelation ir : incomingRelations) {
						irSet.add(((IInforesourceInt)ir.getBegin().getInforesource()).getId());
					}

					inRelationsSymbol = uij.jtext("\u2b43",
						"число входящих отношений - " + incomingRelations.length + " " +
							"(число инфоресурсов - " + irSet.size() + ")");
				}

				Json conceptName = null, conceptSymbol, foldAllChildren = null;
				long cId = concept.getId();
				ConceptType conceptType = concept.getType();

				// A root form shows a fixed symbol, "▼" for roots and nonterminals and "◊"
				// otherwise. Only roots and nonterminals get the "↺" link, which sends act=fld
				// with mode fdsc to fold every descendant of this concept.
				if (isRootForm) {
					conceptSymbol =
						uij.jtext(
							ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType?
								"▼" : "◊"
						);

					foldAllChildren = ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType?
						uij.jlink("↺", $$.$$("hide_root_contents"), ui.params("act", "fld", "mode", "fdsc", "cId", cId, "rId", relId)) : null;

					// In link mode the root form's name becomes a prompt chosen by the mode stored
					// at currentState → "ссылка" → "режим". The mode is the value of that
					// concept's first successor. The six known modes each choose a prompt, and any
					// other value leaves conceptName null.
					if (isLinkMode) {
						IConceptInt mode =
							currentState.
								getDirectSuccessor("ссылка").
								getDirectSuccessor("режим");
						String modeStr = null;
						if (mode != null)
							modeStr = (String) mode.getDirectSuccessors()[0].getValue();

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
						// Outside link mode the name is the translated concept name. The hint
						// tells an inforesource root apart from a subgraph root chosen as the
						// current concept.
						conceptName =
							uij.jtext(
								getTranslation(concept, relation),
								ConceptType.ROOT == conceptType? $$.$$("inforesource_root_concept") : $$.$$("selected_subgraph_root_concept")
							);
					}
				} else {
					// In a nested form the symbol of a root or nonterminal is a fold link (mode
					// ffld), while a terminal shows "◊". The name is a link that sends act=fld
					// with no mode, which hides this concept's successors.
					conceptSymbol =
						ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType?
							uij.jlink(
								"▼", $$.$$("fold_subgraph"),
								ui.params("act", "fld", "mode", "ffld", "cId", cId, "rId", relId)
							) : uij.jtext("◊", $$.$$("terminal_concept_text"));

					conceptName =
						uij.jlink(
							getTranslation(concept, relation), $$.$$("hide_successors"),
							ui.params("act", "fld", "cId", cId, "rId", relId)
						);
				}

				// isMetaEditing depends on the meta-relation of the incoming relation. With no
				// relation it is still evaluated, with null.
				IRelationInt metaRelation = null;
				boolean isMetaEditing;
				if (relation != null) {
					metaRelation = relation.getMetaRelation();
					isMetaEditing = isMetaEditing(metaRelation);
				}
				else
					isMetaEditing = isMetaEditing(null);

				// makeSpaceBeforeMeta starts true and is cleared below when no meta text will be
				// printed, so the header gets no stray spacing.
				boolean makeSpaceBeforeMeta = true;

				Json conceptMeta = null;

				List<IRelationInt> outRels = null;

				// No meta label is built without a meta concept, or for the root form in link
				// mode, where the name is already a selection prompt.
				if (metaConcept != null && !(isLinkMode && isRootForm)) {
					String metaConceptRichNameOrValue = "";

					if (!isMetaEditing) {
						// When not meta-editing, the label is the bracketed meta-concept name for
						// roots and for relations whose meta-relation is not a copy specifier. The
						// iruoRootId meta concept is shown as "[Λ]".
						if ((metaRelation != null &&
								!metaRelation.isCopySp()) ||
							ConceptType.ROOT == conceptType) {
							// In link mode, a concept generated straight from the ИРУО root would
							// only show "Λ", so the meta end is taken from the concept's own
							// meta-relation instead. For a root this is the root of its
							// inforesource's meta-inforesource. Nothing is shown if that end is
							// still the ИРУО root.
							if (isLinkMode && metaConcept.is(iruoRootId)) {
								//при выборе связи метапонятия выбираем не понятие из языка ИРУО, а
								//непосредственное отношение!
								IRelationInt correctedMetaRelation = null;
								IConcept endMetaConcept;
								if (ConceptType.ROOT==conceptType) {
									endMetaConcept = ((IInforesourceInt) concept.getInforesource().getMetaInforesource()).getRoot();
								}
								else {
									// This step relies on a non-root concept having at least one
									// incoming relation inside its own inforesource; the first
									// such relation supplies the meta-relation.
									correctedMetaRelation = concept.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
									endMetaConcept = correctedMetaRelation.getEnd();
								}
								if (!endMetaConcept.is(iruoRootId))
									metaConceptRichNameOrValue = "[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]";
							} else
								metaConceptRichNameOrValue =
											"[" + (metaConcept.is(iruoRootId) ? "Λ" : getTranslation(metaConcept, metaRelation)) + "]";
						} else
							if (metaRelation != null && metaRelation.isCopySp()) {
								//пошукать дальше в метаконцепте
								String deepMetaText = getDeepMetaText(relation, metaRelation);
								if (null != deepMetaText)
									metaConceptRichNameOrValue = deepMetaText;
							}
					}

					String iruoPrimitivName = "";

					// Only the first outgoing meta relation is inspected. Its end being
					// listElementConceptId gives the {list} suffix, and anything else gives
					// {alternative}. In link mode the suffix is not computed.
					outRels = getOutRelationsInMeta(concept);
					if (outRels.size() > 0 && !isLinkMode) {
						iruoPrimitivName =
							outRels.get(0).getMetaRelationEnd().is(listElementConceptId)?
								"{" + $$.$$("iwe_list") + "}": "{" + $$.$$("iwe_alternative") + "}";
					}

					// While meta-editing, the meta slot shows only the {list}/{alternative}
					// suffix, or an empty text when there are no outgoing meta relations.
					if (isMetaEditing) {
						if (!isLinkMode)
							conceptMeta = uij.jtext(
								outRels.size() > 0?
									(outRels.get(0).getMetaRelationEnd().is(listElementConceptId)?
										"{" + $$.$$("iwe_list") + "}":
										"{" + $$.$$("iwe_alternative") + "}"):
									""
							);
					} else {
						// The hint of the meta label is the meta-inforesource's full path for a
						// root concept, "Язык ИРУО" for the ИРУО root, and absent otherwise.
						conceptMeta = uij.jtext(
							getTranslation(metaConceptRichNameOrValue) +
								("".equals(iruoPrimitivName)? "" : (" " + iruoPrimitivName)),
							ConceptType.ROOT == conceptType?
								getCachedInforesourceFullPath((IInforesourceInt) metaConcept.getInforesource(), true) :
								metaConcept.is(iruoRootId)?
									"Язык ИРУО" : null
						);
					}

					// The space before the meta label is dropped in two cases: no meta text
					// outside meta-editing, and meta-editing with no set suffix to show.
					if (("".equals(metaConceptRichNameOrValue)
							&& !isMetaEditing) ||
						(isMetaEditing && !isLinkMode && outRels.size() <= 0))
						makeSpaceBeforeMeta = false;
				}

				// The relation's comment takes priority and the concept's comment is the fallback.
				// A non-empty comment becomes a "*" marker whose hint is its translation.
				String comment = "";
				Json conceptComment = null;

				if (relation != null)
					comment = relation.getComment();
				if ("".equals(comment))
					comment = concept.getComment();

				if (!"".equals(comment))
					conceptComment = uij.jtext("*", getTranslation(comment));

				Json showAsText = null, showAsStructure = null;
				// Text/structure toggle for values described by lookup tables. The default view is
				// structural when the grammar has "структурный вид". Per-concept entries in the
				// text and structure representation lists override that default. For example, with
				// a structural default and no text entry the concept is shown as structure, so the
				// offered button switches to text (stxt). With a text default and no structure
				// entry, the button switches to structure (stct).
				if (!isMetaEditing && hasLookupTables) {
					IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);

					if (grammarConcept != null) {
						boolean isDefaultViewStruct =
							grammarConcept.getDirectSuccessor("структурный вид") != null;

						if ((isDefaultViewStruct && (findInTextRepresentationList(concept, relId) == null)) ||
							(!isDefaultViewStruct && (findInStructRepresentationList(concept, relId) != null))
							) {
							showAsText = uij.jiconButton("iwe-to-text", "stxt", "show-text-view",
								ui.params("cId", cId, "rId", relId));
						} else
							if ((!isDefaultViewStruct && (findInStructRepresentationList(concept, relId) == null)) ||
								(isDefaultViewStruct && (findInTextRepresentationList(concept, relId) != null)))
								showAsStructure = uij.jiconButton("iwe-to-struct", "stct",
									"отобразить в структурном виде",
									ui.params("cId", cId, "rId", relId));
					}
				}

				// The link-mode value is read only when there is a relation, because the branches
				// below that depend on it all require one.
				String linkMode = "";
				if (relation != null && isLinkMode) {
					linkMode =
						(String) currentState.
							getDirectSuccessor("ссылка").
							getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
				}

				// In link mode with a relation, the first applicable target form wins. In order
				// these are: saving a link, saving a dependent clone, adding a context
				// inforesource (mode cntx, relation ending at a root), choosing the formulas
				// inforesource (mode frml, end inforesource built on formulasStructureIr), and
				// choosing the translations inforesource (mode trns, langResStructureIr). Anything
				// else falls through to the ordinary header.
				if (relation != null && isLinkMode && canSaveLinkToConcept(relation, metaRelation, linkMode, null)) {
					conceptHeader = generateSaveLinkForm(
						concept, conceptType, conceptSymbol, foldAllChildren,
						inRelationsSymbol, originalConceptSymbol,
						depCloneSymbol, conceptName,
						conceptMeta, relation, conceptComment,
						makeSpaceBeforeMeta, showAsText, showAsStructure
					);
				} else if (relation != null && isLinkMode && canSaveDepClone(relation, metaRelation, linkMode, null)) {
					conceptHeader = generateSaveDepCloneForm(
						concept, conceptType, conceptSymbol, foldAllChildren,
						inRelationsSymbol, originalConceptSymbol,
						depCloneSymbol, conceptName,
						conceptMeta, relation, conceptComment,
						makeSpaceBeforeMeta, showAsText, showAsStructure
					);
				} else if (relation != null && isLinkMode &&
					"cntx".equals(currentState.
						getDirectSuccessor("ссылка").
						getDirectSuccessor("режим").getDirectSuccessors()[0].getValue()) &&
					relation.getEnd().getType()==ConceptType.ROOT) {
					conceptHeader =
						uij.jform("fLnk",
							uij.jsec(
								conceptSymbol,
								conceptSymbol == null ? null : uij.jspace(),
								foldAllChildren,
								foldAllChildren == null ? null : uij.jspace(),

								inRelationsSymbol,
								inRelationsSymbol == null ? null : uij.jspace(),

								originalConceptSymbol,
								originalConceptSymbol == null ? null : uij.jspace(),

								depCloneSymbol,
								depCloneSymbol == null ? null : uij.jspace(),

								conceptName,
								uij.jspace(),
								uij.jiconButton("iwe-add-context", "seir",
									"добавить инфоресурс в конец списка контекстных инфоресурсов",
									ui.params("mode", "cntx",
										"irid", ((IInforesourceInt)concept.getInforesource()).getId()))

							)
						);
				} else if (relation != null && isLinkMode && "frml".equals(linkMode)
						&& relation.getEnd().getType()==ConceptType.ROOT &&
							relation.getEnd().getInforesource().getMetaInforesource().is(formulasStructureIr)) {
					conceptHeader =
						uij.jform("fLnk",
							uij.jsec(
								conceptSymbol,
								conceptSymbol == null ? null : uij.jspace(),
								foldAllChildren,
								foldAllChildren == null ? null : uij.jspace(),

								inRelationsSymbol,
								inRelationsSymbol == null ? null : uij.jspace(),

								originalConceptSymbol,
								originalConceptSymbol == null ? null : uij.jspace(),

								depCloneSymbol,
								depCloneSymbol == null ? null : uij.jspace(),

								conceptName,
								uij.jspace(),
								uij.jiconButton("iwe-set-formulas", "seir",
									"установить инфоресурс в качестве инфоресурса с формулами",
									ui.params("mode", "frml",
										"irid", ((IInforesourceInt)concept.getInforesource()).getId()))

							)
						);
				} else if (relation != null && isLinkMode && "trns".equals(linkMode)
						&& relation.getEnd().getType()==ConceptType.ROOT &&
							relation.getEnd().getInforesource().getMetaInforesource().is(langResStructureIr)) {
					conceptHeader =
						uij.jform("fLnk",
							uij.jsec(
								conceptSymbol,
								conceptSymbol == null ? null : uij.jspace(),
								foldAllChildren,
								foldAllChildren == null ? null : uij.jspace(),

								inRelationsSymbol,
								inRelationsSymbol == null ? null : uij.jspace(),

								originalConceptSymbol,
								originalConceptSymbol == null ? null : uij.jspace(),

								depCloneSymbol,
								depCloneSymbol == null ? null : uij.jspace(),

								conceptName,
								uij.jspace(),
								uij.jiconButton("iwe-set-lang-res", "seir",
									$$.$$("translation_ir_select_make"),
									ui.params("mode", "trns",
										"irid", ((IInforesourceInt)concept.getInforesource()).getId()))

							)
						);
				} else {
					// In enforce-edit mode a ">" marker lists the begin-concept names of every
					// incoming relation. Relations whose begin cannot be read are counted instead.
					// The text is prefixed with total/broken: three relations with one unreadable
					// give "3/1 A; B;".
					Json allIncomingRelsInfo = null;
					if (isEnforceEditMode) {
						int brokenRelsAmount = 0;
						StringBuilder incomingConceptNames = new StringBuilder();
						IRelationInt[] inRels = concept.getIncomingRelations();
						for (IRelation inRel : inRels) {
							try {
								incomingConceptNames.
									append(" ").
									append(inRel.getBegin().getName()).
									append(";");
							} catch (StorageException ex) {
								brokenRelsAmount++;
							}
						}
						incomingConceptNames.insert(0, inRels.length + "/" + brokenRelsAmount);
						allIncomingRelsInfo = uij.jtext(">", incomingConceptNames.toString());
					}

					// Set-type inversion: with no pending inversion for (concept, relId), an icon
					// starts one when showInvertSetRelTypeIcon allows it. Otherwise an inline form
					// asks which meta concept's relations should be kept.
					IConceptInt invertListElement;
					Json invertSetRelType;

					if (null == (invertListElement = (IConceptInt) findInInverting(concept, relId))) {
						invertSetRelType = showInvertSetRelTypeIcon(isViewOnly, isLinkMode, isReadOnlyMode, outRels) ?
							uij.jiconButton("iwe-invert-set-type", "inv",
								"изменить тип набора исходящих из понятия отношений (при изменении СПИСОК на АЛЬТЕРНАТИВА возможно потребуется выбрать понятие, такое, что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '" +
									DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка (остальные отношения, исходящие из этого понятия-экземпляра, будут удалены)",
								ui.params("cId", cId, "rId", relId)) :
							null;
					} else {
						// Option 0 stands for "[любое понятие]". The other keys are the ids of the
						// "метка метапонятия" successors of the pending entry, and their values
						// are the labels. Because a HashMap is used, option order follows its
						// iteration order, not insertion order.
						Map<Long, String> optionValues = new HashMap<>();

						optionValues.put(0L, "[любое понятие]");
						for (IConcept metaConceptLabelC : invertListElement.getDirectSuccessorsByMeta("метка метапонятия")) {
							optionValues.put(((IConceptInt) metaConceptLabelC).getId(),
								(String) metaConceptLabelC.getValue());
						}

						List<Json> metaConceptsNameOrValuesOptions = new ArrayList<>();
						for (Map.Entry<Long, String> optionValuesEntry : optionValues.entrySet()) {
							metaConceptsNameOrValuesOptions.add(
								uij.jklass("iwe-option",
									uij.joption(
										optionValuesEntry.getValue(), String.valueOf(optionValuesEntry.getKey()), ""
									)
								));
						}

						invertSetRelType = uij.jklass("iwe-inline-form",
							uij.jform("formInvertSetRelType",
								uij.jselect("invert_set_rel_type",
									"выберите понятие, такое, что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '" +
										DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка (остальные отношения, исходящие из этого понятия-экземпляра, будут удалены)",
									metaConceptsNameOrValuesOptions.toArray(new Json[metaConceptsNameOrValuesOptions.size()])
								),
								uij.jbutton($$.$$("Изменить"), "inv"),
								uij.jbutton($$.$$("Отменить"), "cinv"),
								uij.jadditionalParams(ui.params("cId", cId, "rId", relId))
							)
						);
					}

					// Specifier and restrictor badges appear only while meta-editing a concept
					// reached through a relation, outside link mode. A PROXY specifier gets no
					// restrictor badge.
					Json spec = null, restr = null;
					if (isMetaEditing && relation!=null && !isLinkMode) {
						RelationSpecifierType relEndSp = relation.getEndSp();
						spec =
							uij.jtext("(" + relEndSp.toString() + ")", relEndSp.prompt());

						if (RelationSpecifierType.PROXY != relEndSp) {
							RelationRestrictorType relRestrType = relation.getRestrictorType();
							restr =
								uij.jtext("(" + relRestrType.toString() + ")", relRestrType.prompt());
						}
					}

					// The make-current button is offered only inside the tree (not on the root
					// form), outside link mode, with a relation, and never for terminal sorts or
					// values. It carries the meta concept id as mcId so the new state knows its
					// meta level.
					Json curr = !isRootForm && !isLinkMode && relation!=null &&
						ConceptType.TERMINAL_SORT != conceptType && ConceptType.TERMINAL_VALUE != conceptType?
						uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"), false,
							ui.params("cId", cId, "rId", relId, "mcId", ((IConceptInt)metaConcept).getId())
						) : null;

					Json edit = !isViewOnly && !isLinkMode && !isReadOnlyMode?
						uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"), ui.params("cId", cId, "rId", relId)) :
						null;

					// Delete and move actions identify the relation by id and its parent by the
					// begin concept id, so relBegId is 0 when there is no relation.
					long relBegId = 0;
					if (relation != null)
						relBegId = ((IConceptInt) relation.getBegin()).getId();

					IRelation[] generatedRelations = null;
					boolean hasGeneratedRelations = false;
					// A plain delete is never offered for the current concept itself, nor in
					// view-only, link or read-only mode.
					Json delete =
						(isViewOnly || concept.is(currentConcept) || isLinkMode || isReadOnlyMode ?
							null:
							uij.jiconButton("iwe-delete",
								"del", $$.$$("iwe_delete"), !isViewOnly,
									ui.params("rDel", relId, "cId", relBegId)
							));

					// The delete button switches to the warning variant when something else would
					// be affected. Generated relations are checked only while meta-editing. Clones
					// and relations from other inforesources are checked only for a non-root
					// concept with at most one incoming relation from its own inforesource. The
					// warning hint lists whatever applies, each part ending with ". ".
					if (!isViewOnly && !concept.is(currentConcept) && !isLinkMode && !isReadOnlyMode) {
						boolean hasRelationsFromOtherIrs = false;
						boolean hasClonedConcepts = false;

						boolean hasOnlyInRelFromSameIr =
							(relsFromSameIr.length <= 1);

						if (isMetaEditing)
							hasGeneratedRelations =
								(generatedRelations = relation.getGeneratedRelations()).length > 0;

						if (hasOnlyInRelFromSameIr && ConceptType.ROOT != conceptType) {
							hasClonedConcepts =
								clonedConcepts.length > 0;
							hasRelationsFromOtherIrs =
								relsFromOtherIrs.length > 0;
						}

						if (hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs) {
							delete = uij.jiconButton(
								"iwe-delete-with-warning",
								"del",
								$$.$$("iwe_delete") + " " +
									(hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) + ". ":"") +
									(hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) + ". ":"") +
									(hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(relsFromOtherIrs) + ". ":""),
								true,
								ui.params("rDel", relId, "cId", relBegId)
							);
						}

					}

					// The info icon is shown outside link mode (or for a concept in the buffer),
					// never while concept info is displayed or this concept is being edited. It
					// needs generated relations, clones, a buffered concept, or more than one
					// incoming relation for non-roots (any incoming relation for roots).
					Json infoIcon = null;

					boolean isConceptInBuffer = metaRelation != null && metaRelation.getBegin().is(bufferMetaConcept);
					if ((!isLinkMode || isConceptInBuffer) &&
						!(currentState.hasDirectSuccessorWithNameOrValue("показать информацию о понятии") ||
							isInEditing(concept, relId))) {

						// Generated relations are fetched only if the delete check above did not
						// already fetch them. With no relation they count as absent.
						if (generatedRelations == null)
							hasGeneratedRelations =
								(relation != null && relation.getGeneratedRelations().length > 0);

						if (hasGeneratedRelations ||
							clonedConcepts.length > 0 ||
							incomingRelations.length > 1 && ConceptType.ROOT != conceptType ||
							incomingRelations.length > 0 && ConceptType.ROOT == conceptType ||
							isConceptInBuffer
							)
							infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false,
								ui.params("rId", relId, "cId", cId)
							);
					}
					// Move buttons depend on the parent's outgoing relations. With no relation at
					// all, every move button is suppressed; otherwise the first relation cannot
					// move up and the last cannot move down.
					IRelation[] outRelations = relation != null?
						((IConceptInt)relation.getBegin()).getOutcomingRelations() : null;

					// the first outgoing relation can't be moved up
					boolean additionalConditions = outRelations == null ||
						(outRelations != null && outRelations.length > 0 && relation.is(outRelations[0]));

					Json moveUp = !(isLinkMode || isReadOnlyMode || isViewOnly || concept.is(currentConcept) || additionalConditions)?
						uij.jiconButton("iwe-move-up",
							"num", $$.$$("move_up"),
							ui.params("rId", relId, "cId", relBegId, "rRel", "fals")
						) : null;

					Json moveToTop =
						!(isLinkMode || isReadOnlyMode || isViewOnly || concept.is(currentConcept) || additionalConditions)?
							uij.jiconButton("iwe-move-up-full",
								"num", $$.$$("move_top"),
								ui.params("rId", relId, "cId", relBegId, "rRel", "fals", "full", "true")
							) : null;

					// the last outgoing relation can't be moved down
					additionalConditions = outRelations == null ||
						(outRelations != null && outRelations.length > 0 && relation.is(outRelations[outRelations.length - 1]));

					Json moveDown = !(isLinkMode || isReadOnlyMode || isViewOnly || concept.is(currentConcept) || additionalConditions)?
						uij.jiconButton("iwe-move-down",
							"num", $$.$$("move_down"),
							ui.params("rId", relId, "cId", relBegId, "rRel", "true")
						) : null;

					Json moveToBottom =
						!(isLinkMode || isReadOnlyMode || isViewOnly || concept.is(currentConcept) || additionalConditions)?
							uij.jiconButton("iwe-move-down-full",
								"num", $$.$$("move_bottom"),
								ui.params("rId", relId, "cId", relBegId, "rRel", "true", "full", "true")
							) : null;

					// The button for saving binary data to a file appears only for a terminal
					// value of type BLOB, and only when isIweIwvService() holds.
					Json saveBlob = null;
					if (conceptType==ConceptType.TERMINAL_VALUE && concept.getValueType() == ValueType.BLOB && isIweIwvService()) {
						saveBlob = uij.jiconButton("iwe-save-blob", "blob", "Сохранить двоичные данные в файл",
							ui.params("cId", cId)
						);
					}

					// только для корневого понятия ИРЗ, и только при первом выборе ИРЗ, если нет
					// ИРЗ с данными для функциональности - не показываем
					Json switchMode = null;
					// The edit/view switch appears only in one situation. The root form must show
					// the current concept on the first history state. The service must have
					// outputs. Enforce-edit mode must be off, and the inforesource must not be the
					// storage's initial inforesource. The link sends the current isEditMode value
					// as its mode.
					if (isRootForm && concept.is(currentConcept) && getHistory().length==1
						&& runningService.getService().getOutputs().length > 0
						&& !isEnforceEditMode
						&& !processedInforesource.is(IacpaasToolboxImpl.get().storage().getInitialInforesource())) {
						switchMode = uij.jiconButton("iwe-switch-mode", "swmd",
							$$.$$("переключиться в режим " + (isEditMode ? "просмотра" : "редактирования")),
							ui.params("tsm","edit-view", "mode", Boolean.toString(isEditMode)));
					}

					Json autoGeneratedInfo = null;
					IConceptInt agen;
					if (!isLinkMode && !isReadOnlyMode && !isMetaEditing
						&& null != (agen = findInAutoGenerated(concept, relId))) {

						autoGeneratedInfo = uij.jklass("iwe-concept-subheader",
							uij.jtext("(" + $$.$$("created_automatically") + " " +
								DataConverter.date2strNoMillisec((Date)agen.getDirectSuccessorByMeta("дата").getValue()) + ")")
						);
					}

					// Each optional element is followed by a space only when it is present, so
					// missing markers leave no gaps. All buttons go in one "iwe-concept-buttons"
					// section.
					conceptHeader =
						uij.jsec(
							allIncomingRelsInfo, allIncomingRelsInfo == null? null : uij.jspace(),

							conceptSymbol, conceptSymbol==null? null : uij.jspace(),
							foldAllChildren, foldAllChildren==null? null : uij.jspace(),

							inRelationsSymbol, inRelationsSymbol==null? null : uij.jspace(),

							originalConceptSymbol, originalConceptSymbol==null? null : uij.jspace(),

							depCloneSymbol, depCloneSymbol==null? null : uij.jspace(),

							conceptName, conceptComment==null? null : uij.jspace(),
							conceptComment, !makeSpaceBeforeMeta? null : uij.jspace(),
							conceptMeta,
							uij.jsec("iwe-concept-buttons", null,
								invertSetRelType, uij.jspace(),
								spec, spec == null ? null : uij.jspace(),

								restr, restr == null ? null : uij.jspace(),
								saveBlob,
								curr,

								edit,
								delete, moveToTop,

								moveUp, moveDown, moveToBottom, showAsText, showAsStructure,
								switchMode,

								infoIcon,
								autoGeneratedInfo
							)
						);

					// Read-only mode has no editor to reveal comments, so a non-empty comment is
					// also printed in full under the header.
					if (isReadOnlyMode && !"".equals(comment))
						conceptHeader = uij.jblocks(
							conceptHeader, uij.jklass("iwe-concept-comment", uij.jtext(comment))
						);
				}

				// The last-touched or last-linked concept is highlighted. It is also wrapped in an
				// anchor unless scrolling is disabled, for example after the access tab consumed
				// an error.
				if (needMarkAsLastConcept(concept, relId) ||
					isLastLinkedConceptAndRel(concept, relId))
					conceptHeader =
						isDoNotScroll()?
							uij.jklass("iwe-last-concept", conceptHeader) :
							uij.janchor(
								uij.jklass("iwe-last-concept", conceptHeader)
							);
			}

			// Path descriptions are added only for the root form of the current concept. Outside
			// link mode these are the inforesource path and the breadcrumb from the root. In link
			// mode a notice about the visible Fund content and a guide link appear instead.
			Json pathToIrDescription = null, pathToConceptDescription = null;
			if (isRootForm && concept.is(currentConcept)) {
				if (!isLinkMode) {
					String irFullOrShortName = getCachedInforesourceFullPath((IInforesourceInt) concept.getInforesource(), true);
					// A full path splits into several elements, while a single element means the
					// inforesource is not registered in the Fund. For example "A / B / C" gives
					// three elements and the "path_to_ir" hint. A bare name gives one element and
					// the "ir_not_registered" hint.
					String[] splittedIrPath = Pathes.split(irFullOrShortName);
					pathToIrDescription =
						splittedIrPath.length > 1?
							uij.jsec("iwe-path-to-ir", null,
								uij.jtext(irFullOrShortName, $$.$$("path_to_ir"))
							) :
							uij.jklass("iwe-path-to-ir",
								uij.jtext(irFullOrShortName, $$.$$("ir_not_registered"))
							);

					// Each breadcrumb element is the translated name of a concept on the path to
					// the root, seen through its incoming relation and quoted by
					// Pathes.checkAndQuote where needed.
					InforesourcePathes.PathElement[] pathElements = InforesourcePathes.getPathToRoot(concept);

					Json[] pathElementsView = new Json[pathElements.length];

					for (int i = 0; i < pathElements.length; i++) {
						InforesourcePathes.PathElement pathElement = pathElements[i];
						pathElementsView[i] = uij.jklass("iwe-path-to-concept-element", uij.jtext(Pathes.checkAndQuote(
							getTranslation(pathElement.concept, pathElement.inRelation)
						)));
					}

					pathToConceptDescription =
						uij.jsec("iwe-path-to-concept", $$.$$("path_to_concept"), pathElementsView);
				} else {
					pathToIrDescription = uij.jsec(
						uij.jtext(
							((MasFacetImpl)IacpaasToolboxImpl.get().mas()).isSecondAdmSys()?
								$$.$$("user_fund_content") + ". " : $$.$$("available_fund_content") + ". "
						),
						uij.jextlink($$.$$("linking_and_cloning_guide_text"), null, $$.$$("linking_and_cloning_guide_link"))
					);
				}
			}

			// An agent can attach an interface to an unfolded concept. It is the "IfEl" successor
			// of the hashedUnfolds entry for (concept id, relId), and it is rendered only while
			// the header is not an edit form.
			IConcept iFaceFromAgent = null;
			IConceptInt unfEl = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId));
			if (unfEl != null) {
				iFaceFromAgent = unfEl.getDirectSuccessorByMeta("IfEl");
			}

			String usedCSSclass = "iwe-concept-header-with-hover";
			if (headerContainsEdition)
				usedCSSclass = "iwe-concept-header";

			return
				uij.jsec(usedCSSclass, null, conceptHeader,
					uij.jsec("iwe-concept-subheader", null, pathToIrDescription, pathToConceptDescription),
					iFaceFromAgent != null && !headerContainsEdition?
						uij.graphInterface(iFaceFromAgent) :
						null
				);
		} catch (StorageException ex) {
			// Failures are logged at trace level and shown in place of the header, with the
			// exception message in the hint, so one broken concept does not break the page.
			L.trace("При отображении concept-header возникла ошибка: " + ex.toString());
			return uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_header_text"), $$.$$("cannot_show_header_hint") + ": " + ex.getMessage()));
		}
	}

	/**
	 * Turns the state history into links back to earlier states. The last element is the present
	 * state and gets no link. Each link is labelled with the translated name of the "Язык ИРУО"
	 * successor of that state's "текущее понятие". It sends act=prev with the state id. With three
	 * states, two links are produced; with one or none the result is null.
	 */
	private Json generateHistory() throws PlatformException {
		IConceptInt[] h = getHistory();
		if (h.length > 1) {
			Json[] hh = new Json[h.length - 1];
			for (int i = 0; i < h.length - 1; i++) {
				hh[i] = uij.jlink(
					getTranslation(h[i].
						getDirectSuccessor("текущее понятие").
						getDirectSuccessorByMeta("Язык ИРУО").getName()),
					$$.$$("goto_state"), ui.params("act", "prev", "stateId", h[i].getId())
				);
			}
			return uij.jsec("iwe-history", $$.$$("state_history"), hh);
		} else
			return null;
	}

    /**
     * Генерирует отображение дочерних понятий.
     *
     * @param concept запрашиваемое понятие
     */
    private Json[] generateChildren(final IConceptInt concept, IConcept metaConcept, boolean isViewOnly, IRelationInt relation) throws PlatformException {
        // Returns the rendered successors, or null when the concept is not shown expanded here.
        // Lookup-table values may collapse into one synthesized text. Large successor lists are
        // paged in groups of 100. Link mode filters the Fund tree down to navigable nodes. Each
        // child becomes a nested form, an outgoing-link line, a selectable target, or a plain line
        // with buttons.
        Json[] result = null;
        IConceptInt child;
        long childId;
        ConceptType childType;
        boolean isNonterminal;
        try {
            long relId = 0;
            if (relation != null)
                relId = relation.getId();
            // Children are drawn only for non-terminals. In link mode that is enough. Otherwise
            // the concept must belong to the current concept's inforesource, and its first
            // unfolded entry must be the entry for this exact (concept, relation) pair. A concept
            // reached through several relations therefore expands at most at that one position.
            if (!concept.isTerminal() && (isLinkMode || concept.getInforesource().is(currentConcept.getInforesource()) && findFirstInUnfolded(concept).is(hashedUnfolds.get(new ConceptsPair(concept.getId(), relId))))) {
                if (!concept.isMetaInformation() && hasLookupTables) {
                    IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
                    if (grammarConcept != null) {
                        // Ищем настройки отображения для табличных значений
                        boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
                        // When the effective view is text rather than structure, the whole
                        // successor list is replaced by a single text synthesized from the
                        // grammar.
                        if (!isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null || (isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null)) {
                            return new Json[]{uij.jtext(synthesizeText(grammarConcept, metaConcept, concept))};
                        }
                    }
                }
                IRelationInt[] outRelations = concept.getOutcomingRelations();
                Json prevChildrenLinks = null;
                Json nextChildrenLinks = null;
                {
                    // Paging starts above 100 successors. The group number is the "группа" value
                    // of this pair's unfold entry, defaulting to 1. For 250 relations in group 3:
                    // the maximum group is ceil(2.5) = 3, links to groups 1 and 2 are offered, no
                    // next links appear, and relations 200 to 249 are kept.
                    if (outRelations.length > 100) {
                        IConceptInt groupNumberC = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId)).getDirectSuccessorByMeta("группа");
                        int groupNumber = 1;
                        if (null != groupNumberC)
                            groupNumber = Long.valueOf((Long) groupNumberC.getValue()).intValue();
                        if (groupNumber > 1)
                            prevChildrenLinks = uij.jsec(insertSpaces(getChildrenGroupLinksList($$.$$("iwe_prev_successors") + ": ", 1, groupNumber - 1, concept, relId)));
                        int maxGroupNumber = Double.valueOf(Math.ceil(outRelations.length / 100.0)).intValue();
                        if (groupNumber < maxGroupNumber)
                            nextChildrenLinks = uij.jsec(insertSpaces(getChildrenGroupLinksList($$.$$("iwe_next_successors") + ": ", groupNumber + 1, maxGroupNumber, concept, relId)));
                        int lastOutRelNumber = 100 * groupNumber;
                        if (lastOutRelNumber > outRelations.length)
                            lastOutRelNumber = outRelations.length;
                        outRelations = Arrays.copyOfRange(outRelations, 100 * (groupNumber - 1), lastOutRelNumber);
                    }
                }
                // In link mode the children are filtered so the Fund can be browsed. At the Fund
                // root only partitions remain. Under a partition only folders remain. Under a
                // folder or the personal fund, folders and inforesource roots remain. The buffer
                // relation is put first where it applies.
                if (isLinkMode) {
                    // фильтруем дочерние вершины
                    IInforesource[] allGeneratedIrs = new IInforesource[0];
                    boolean reduceIrs = false;
                    if (concept.is(fundRoot)) {
                        // In enforce-edit mode every partition under the Fund root is listed,
                        // whatever the inforesource being processed.
                        if (isEnforceEditMode()) {
                            List<IRelationInt> outRelsToPartitions = new ArrayList<>();
                            for (IRelationInt rel : outRelations) {
                                if (partitionMetaConcept.is(rel.getMetaRelationEnd())
                                        && (!reduceIrs || checkIrsInSection(rel.getEnd().getName(), allGeneratedIrs)))
                                    outRelsToPartitions.add(rel);
                            }
                            // The buffer is the outgoing relation, named by the escaped string,
                            // from the concept returned by local.generateFromRoot(). It is
                            // inserted at index 0 so it is listed first.
                            IRelationInt relToBuffer = ((IConceptInt) local.generateFromRoot())
                                    .getOutcomingRelation("\ud83d\udccb");
                            if (relToBuffer != null)
                                outRelsToPartitions.add(0, relToBuffer);
                            outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
                        } else {
                            // Otherwise only three partitions are kept, in this order: the
                            // partition holding the processed inforesource (the first element of
                            // its full path), then the two shared partitions named below. The
                            // first is dropped when it is one of the shared two, so no partition
                            // appears twice.
                            List<IRelationInt> outRelsToPartitions = new ArrayList<>();
                            String currentPartitionName = Pathes.split(getCachedInforesourceFullPath(processedInforesource, false))[0];
                            List<String> partitionNames = new ArrayList<>();
                            if (!"Проблемно-независимая предметная область".equals(currentPartitionName)
                                    && !"Платформа IACPaaS".equals(currentPartitionName)
                                    && (!reduceIrs || checkIrsInSection(currentPartitionName, allGeneratedIrs)))
                                partitionNames.add(currentPartitionName);
                            if (!reduceIrs || checkIrsInSection("Проблемно-независимая предметная область", allGeneratedIrs))
                                partitionNames.add("Проблемно-независимая предметная область");
                            if (!reduceIrs || checkIrsInSection("Платформа IACPaaS", allGeneratedIrs))
                                partitionNames.add("Платформа IACPaaS");
                            for (String partitionName : partitionNames) {
                                IRelationInt relToPartition = concept.getOutcomingRelation(partitionName);
                                if (relToPartition != null)
                                    outRelsToPartitions.add(relToPartition);
                            }
                            IRelationInt relToBuffer = ((IConceptInt) local.generateFromRoot())
                                    .getOutcomingRelation("\ud83d\udccb");
                            if (relToBuffer != null)
                                outRelsToPartitions.add(0, relToBuffer);
                            outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
                        }
                    } else if (metaConcept.is(partitionMetaConcept)) {
                        List<IRelationInt> outRelsToFolders = new ArrayList<>();
                        for (IRelationInt outRel : outRelations) {
                            if (folderMetaConcept.is(outRel.getMetaRelationEnd())
                                    && (!reduceIrs || checkIrsInFolder(outRel.getEnd(), allGeneratedIrs)))
                                outRelsToFolders.add(outRel);
                        }
                        outRelations = outRelsToFolders.toArray(new IRelationInt[outRelsToFolders.size()]);
                    } else if (metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) {
                        List<IRelationInt> outRels = new ArrayList<>();
                        for (IRelationInt outRel : outRelations) {
                            if (outRel.getMetaRelationEnd().is(folderMetaConcept)
                                    || (outRel.getMetaRelationEnd().is(iruoRootId)
                                    && (!reduceIrs || checkIrInIrs(outRel.getEnd().getInforesource(), allGeneratedIrs))))
                                outRels.add(outRel);
                        }
                        if (metaConcept.is(myFundMetaConcept)) {
                            IRelationInt relToBuffer = ((IConceptInt) local.generateFromRoot())
                                    .getOutcomingRelation("\ud83d\udccb");
                            if (relToBuffer != null)
                                outRels.add(0, relToBuffer);
                        }
                        outRelations = outRels.toArray(new IRelationInt[outRels.size()]);
                    }
                }
                // выделяем места для ссылок на предыдущую и/или следующую часть дочерних понятий
                if (prevChildrenLinks == null && nextChildrenLinks == null) // в обоих случаях null

                    result = new Json[outRelations.length];
                else if (prevChildrenLinks != null && nextChildrenLinks == null) { // prev = true, next = false

                    result = new Json[outRelations.length + 1]; // место для one prev link
                    result[0] = prevChildrenLinks;
                } else if (prevChildrenLinks == null && nextChildrenLinks != null) { // prev = false, next = true

                    result = new Json[outRelations.length + 1]; // место для one next link
                    result[outRelations.length] = nextChildrenLinks;
                } else { // в обоих случаях true

                    result = new Json[outRelations.length + 2]; // места как для one prev, так и для one next link
                    result[0] = prevChildrenLinks;
                    result[outRelations.length + 1] = nextChildrenLinks;
                }
                long cId = concept.getId();
                FundFacet ff = IacpaasToolboxImpl.get().fund();
                for (int i = 0; i < outRelations.length; i++) {
                    try {
                        // если достигли граница размеров IUQL-блока, то заканчиваем дальнейшеую отрисовку
                        // потомков
                        if (uij.jmaxUISizeReached()) {
                            int index = i + (prevChildrenLinks == null ? 0 : 1);
                            result[index] = uij.jsec("iwe-error", null, uij.jtext($$.$$("impossible_display_successors_text"), $$.$$("impossible_display_successors_hint")));
                            break;
                        }
                        long relToChildId = outRelations[i].getId();
                        child = (IConceptInt) outRelations[i].getEnd();
                        childId = child.getId();
                        IRelationInt metaRelation = outRelations[i].getMetaRelation();
                        IConcept metaEnd = metaRelation.getEnd();
                        childType = child.getType();
                        isNonterminal = child.isNonterminal();
                        boolean isIruoRoot = child.is(iruoRootId);
                        boolean needsMouseOver = true;
                        // Default button rules for a child: make-current for non-terminals other
                        // than the ИРУО root, and delete outside link, view-only and read-only
                        // modes. Edit is also limited to those modes, and it is not offered for a
                        // relation that must create a link and is a copy specifier.
                        boolean showCurrIcon = isNonterminal && !isLinkMode && !isIruoRoot;
                        boolean showDeleteIcon = !isLinkMode && !isViewOnly && !isReadOnlyMode;
                        boolean showEditIcon = !isViewOnly && !isLinkMode && !isReadOnlyMode && (!metaRelation.mustCreateLink() || !metaRelation.isCopySp());
                        // показываем кнопку информации вне режима ссылок и для понятий в буфере
                        boolean isConceptInBuffer = metaRelation.getBegin().is(bufferMetaConcept);
                        boolean showInfoIcon = !isLinkMode || isConceptInBuffer;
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
                        boolean outLink = false;      // если является исходящей ссылкой, то особым образом
                        // генерируем блок
                        boolean saveLink = false;      // в режиме редактирования ссылок добавляем ее в случае,
                        // если ссылка подходит под свойства метаотношения
                        boolean isMetaEditing = isMetaEditing(metaRelation);
                        boolean showAutoGeneratedText = !isLinkMode && !isReadOnlyMode && !isMetaEditing && !isNonterminal;
                        IConceptInt agen = null;
                        Json conceptInfo;
                        // если найдено, то текущий потомок является непосредственным дочерним, соответствующе
                        // обрабатываем его; осуществляется рекурсивный вызов данного метода
                        if (hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                            showCurrIcon = false;
                            showEditIcon = false;
                            showDeleteIcon = false;
                            showInfoIcon = false;
                            conceptInfo = generateFormForConcept(child, outRelations[i], metaEnd, false, isViewOnly);
                            needsMouseOver = false;
                        } else {
                            // The meta label follows the header's rules. In link mode a meta end
                            // from the storage's initial inforesource is also hidden.
                            if (!isMetaEditing) {
                                if (!metaRelation.isCopySp()) {
                                    if (isLinkMode && metaEnd.is(iruoRootId)) {

                                        IRelationInt correctedMetaRelation = null;
                                        IConcept endMetaConcept;
                                        if (childType == ConceptType.ROOT)
                                            endMetaConcept = ((IInforesourceInt) child.getInforesource().getMetaInforesource())
                                                    .getRoot();
                                        else {
                                            correctedMetaRelation = child.getIncomingRelationsFromSameInforesource()[0]
                                                    .getMetaRelation();
                                            endMetaConcept = correctedMetaRelation.getEnd();
                                        }
                                        if (!endMetaConcept.is(iruoRootId) && !endMetaConcept.getInforesource()
                                                .is(IacpaasToolboxImpl.get().storage().getInitialInforesource()))
                                            meta = uij.jtext("[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]");
                                    } else
                                        meta = uij.jtext("[" + (metaEnd.is(iruoRootId) ?
                                                "Λ" :
                                                getTranslation(metaEnd, metaRelation)) + "]", metaEnd.is(iruoRootId)
                                                ? "Язык ИРУО" : null);
                                } else {
                                    String deepMetaText = getDeepMetaText(outRelations[i], metaRelation);
                                    if (null != deepMetaText)
                                        meta = uij.jtext(deepMetaText);
                                }
                            }
                            // формирование всех знаков операций, которые должны быть видны пользователю; здесь
                            // нет проверок на понятие, так как операции одинаковы для любого понятия
                            // операция перемещения
                            moveUp = !isLinkMode && !isReadOnlyMode && !isViewOnly && i != 0 ?
                                    uij.jiconButton("iwe-move-up", "num",
                                            $$.$$("move_up"), ui.params("rId", relToChildId,
                                                    "cId", cId, "rRel", "fals")) : null;
                            // по кнопке перемещение в начало в начало
                            moveToTop = !isLinkMode && !isReadOnlyMode && !isViewOnly && i != 0 ?
                                    uij.jiconButton("iwe-move-up-full", "num", $$.$$("move_top"),
                                            ui.params("rId", relToChildId, "cId", cId,
                                                    "rRel", "fals", "full", "true")) :
                                    null;
                            moveDown = !isLinkMode && !isReadOnlyMode && !isViewOnly && i != (outRelations.length - 1) ?
                                    uij.jiconButton("iwe-move-down", "num",
                                            $$.$$("move_down"), ui.params(
                                                    "rId", relToChildId, "cId", cId, "rRel", "true")) :
                                    null;
                            // аналогично кнопка перемещения в конец
                            moveToBottom = !isLinkMode && !isReadOnlyMode && !isViewOnly && i !=
                                    (outRelations.length - 1) ? uij.jiconButton("iwe-move-down-full", "num",
                                    $$.$$("move_bottom"), ui.params("rId", relToChildId,
                                            "cId", cId, "rRel", "true", "full", "true")) :
                                    null;

                            saveBlob = null;
                            if (childType == ConceptType.TERMINAL_VALUE && !isLinkMode &&
                                    child.getValueType() == ValueType.BLOB && isIweIwvService()) {
                                saveBlob = uij.jiconButton("iwe-save-blob", "blob", "Сохранить " +
                                                "двоичные данные в файл",
                                        ui.params("cId", childId));
                            }
                            // комментарий к отношению, или (если его не определен) к понятию
                            String comment = outRelations[i].getComment();
                            if ("".equals(comment))
                                comment = child.getComment();
                            if (!"".equals(comment))
                                conceptComment = uij.jtext("*", getTranslation(comment));
                            // если текущее понятие принадлежит другому ИР, то скорее всего это ссылка в режиме
                            // редактирования ссылок
                            IInforesourceInt childIR = (IInforesourceInt) child.getInforesource();
                            // спецификатор отношения, если не в режиме редактирования ссылок
                            spec = isMetaEditing && !isLinkMode ? uij.jtext("(" + outRelations[i].getEndSp()
                                            .toString() + ")",
                                    outRelations[i].getEndSp().prompt()) : null;
                            // restrictor, если определен и не в режиме редактирования ссылок
                            restr = isMetaEditing && !isLinkMode && RelationSpecifierType.PROXY != outRelations[i].getEndSp() ?
                                    uij.jtext("(" + outRelations[i].getRestrictorType().toString() + ")",
                                            outRelations[i].getRestrictorType().prompt()) : null;
                            // A child from another inforesource than the current concept's is
                            // drawn as an outgoing link ("→"). In link mode, children under
                            // partitions, folders, the personal fund or the buffer are instead
                            // browsed as ordinary nodes. So are children in the same inforesource
                            // as the parent.
                            if (!childIR.is(currentConcept.getInforesource()) &&
                                    (!isLinkMode ||
                                            !metaRelation.getBegin().is(partitionMetaConcept)
                                                    && !metaRelation.getBegin().is(myFundMetaConcept)
                                                    && !metaRelation.getBegin().is(folderMetaConcept)
                                                    && !concept.getInforesource().is(childIR)
                                                    && !metaRelation.getEnd().is(bufferMetaConcept)
                                                    && !metaRelation.getBegin().is(bufferMetaConcept))) {

                                IConcept currUser = ((IRunningServiceInt) runningService).getUser();
                                Json linkSymbol;
                                String irPath = getCachedInforesourceFullPath(childIR, true);
                                // The link hint names the target inforesource path and, for
                                // non-root targets, the concept path. The path is hidden when the
                                // target is in a personal fund the user cannot read.
                                if (ConceptType.ROOT == childType) {
                                    linkSymbol = uij.jtext("→", "ссылка на корневое понятие " +
                                            "инфоресурса '" + irPath + "'");
                                } else {
                                    boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(childIR)
                                            && !ff.userHasReadAccessToIr(childIR, currUser);
                                    String pathToConceptHint =
                                            doNotShowFullPath ?
                                            " на понятие: '" +
                                            DataConverter.getConceptNameOrStringedValue(child) +
                                            "' (путь скрыт)" :
                                            " на понятие '" + childIR.getName() +
                                                    InforesourcePathes.getPathFromRoot(child, true) + "'";
                                    linkSymbol = uij.jtext("→", "ссылка в " +
                                            "инфоресурс '" + irPath + "'" + pathToConceptHint);
                                }
                                Json linkConcept;
                                // ссылки на вершины ИРУО требуют специальной обработки
                                linkConcept = isIruoRoot ? uij.jtext("Λ", "Язык ИРУО") :
                                        uij.jtext(getTranslation(child, outRelations[i]));
                                // Making a linked concept current is allowed only for the
                                // inforesource owner, a read or write user, or the user concept
                                // whose name is "1".
                                if (showCurrIcon && (
                                        currUser.is(ff.getInforesourceOwner(childIR)) ||
                                                "1".equals(currUser.getName()) ||
                                                ff.isInforesourceReadUser(childIR, currUser) ||
                                                ff.isInforesourceWriteUser(childIR, currUser))) {
                                    curr = uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_view"),
                                            ui.params("cId", childId, "mcId",
                                                    ((IConceptInt) metaEnd).getId(), "rId", relToChildId));
                                }
                                // An outgoing link can be opened in the editor only while
                                // meta-editing.
                                if (!isMetaEditing)
                                    showEditIcon = false;
                                if (showEditIcon)
                                    edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"),
                                            ui.params("cId", childId, "rId", relToChildId));

                                boolean hasGeneratedRelations = false;

                                // Deleting a link removes only this relation. The warning variant
                                // is used only when generated relations exist while meta-editing.
                                if (showDeleteIcon) {
                                    IRelation[] generatedRelations = null;
                                    if (isMetaEditing) {
                                        generatedRelations = outRelations[i].getGeneratedRelations();
                                        hasGeneratedRelations = generatedRelations.length > 0;
                                    }
                                    if (hasGeneratedRelations)
                                        delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") + " "
                                                        + getGeneratedRelationsInfo(generatedRelations), true,
                                                ui.params("rDel", relToChildId, "cId", cId));
                                    else
                                        delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"), true,
                                                ui.params("rDel", relToChildId, "cId", cId));
                                }

                                // The info icon for a link appears only when there are generated
                                // relations. It sends gen=true so that only generated relations
                                // are listed.
                                if (!isLinkMode && hasGeneratedRelations)
                                    infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"),
                                            false, ui.params("rId", relToChildId, "cId", childId,
                                                    "gen", Boolean.TRUE.toString()));
                                // если это текстовое значения, то создаем кнопки перехода к другому режиму ее отображения
                                Json showAsText = null;
                                Json showAsStructure = null;
                                Json textRepresentation = null;
                                // Same text/structure rule as in the header. When the child is
                                // currently shown as text, its synthesized text is added as a
                                // second block under the link line.
                                if (!isMetaEditing && hasLookupTables) {
                                    IConceptInt grammarConcept = getLookupTableGrammar(metaEnd);
                                    if (grammarConcept != null) {
                                        boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
                                        if (isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) == null ||
                                                (!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) != null)) {

                                            showAsText = uij.jiconButton("iwe-to-text",
                                                    "stxt", "show-text-view",
                                                    ui.params("cId", childId, "rId", relToChildId));
                                        } else if (!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) == null ||
                                                (isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) != null)) {
                                            showAsStructure = uij.jiconButton("iwe-to-struct",
                                                    "stct", "отобразить в структурном " +
                                                            "виде",
                                                    ui.params("cId", childId, "rId", relToChildId));
                                            textRepresentation = uij.jtext(synthesizeText(grammarConcept, metaEnd, child));
                                        }
                                    }
                                }
                                conceptInfo = uij.jsec(linkSymbol, uij.jspace(), linkConcept,
                                        conceptComment == null ? null : uij.jspace(), conceptComment,
                                        meta != null ? uij.jspace() : null, meta,
                                        uij.jspace(), spec, spec != null ? uij.jspace() : null,
                                        restr, restr != null ? uij.jspace() : null,
                                        uij.jsec("iwe-concept-buttons", null, curr, edit,
                                                delete, moveToTop, moveUp, moveDown, moveToBottom,
                                                showAsText, showAsStructure, infoIcon));
                                if (textRepresentation != null)
                                    conceptInfo = uij.jblocks(conceptInfo, textRepresentation);
                                // outLink keeps this line out of the generic assembly below, which
                                // would otherwise add ordinary buttons a second time.
                                outLink = true;
                            } else {
                                // если это сейчас не «разворачиваемое отношение», то просто сохраняем то значение-вершину,
                                // которое получили
                                if (!unfoldedConceptsIds.contains(childId) || !checkLoopOrCycle(concept, child)) {
                                    // Non-terminals get an unfold link (mode funf). The link is
                                    // disabled once "развернутые понятия" in currentState holds
                                    // more than 1000 entries. The ИРУО root gets "☯" instead and
                                    // is never unfolded.
                                    conceptSymbol = isNonterminal ? isIruoRoot ?
                                            uij.jtext("☯", "корневая вершина " +
                                                    "информационного ресурса 'Язык для описания Информации " +
                                                    "Различных Уровней Общности'") :
                                            // Если уже развернуто слишком много понятий, то разворачивать нельзя
                                            currentState.getDirectSuccessor("развернутые понятия")
                                                    .getDirectSuccessors().length > 1000 ?
                                                    uij.jklass("iwe-concept-disabled", uij.jtext("►",
                                                            "полное раскрытие невозможно, так как " +
                                                                    "количество уже отображенных понятий " +
                                                                    "информационного ресурса превышает 1000")) :
                                                    uij.jlink("►", $$.$$("unfold_subgraph"), true,
                                                            ui.params("act", "ufld", "mode", "funf",
                                                                    "cId", childId, "rId", relToChildId)) :
                                            uij.jtext("◊", $$.$$("terminal_concept_text"));
                                    // если понятие терминальное, то не ссылку делаем, а сам текст;
                                    // ссылки на вершины ИРУО требуют специальной обработки
                                    conceptInfo = !isNonterminal ?
                                            uij.jtext(getTranslation(child, outRelations[i])) :
                                            isIruoRoot ? uij.jtext("Λ", "Язык ИРУО") :
                                                    uij.jlink(getTranslation(child, outRelations[i]), $$.$$("show_successors"),
                                                            ui.params("act", "ufld", "cId", childId, "rId", relToChildId));
                                    if (showAutoGeneratedText) {
                                        agen = findInAutoGenerated(child, relToChildId);
                                    }
                                } else {
                                    // Если добавить понятие в текущую версию понятия значит добавить цикл или ссылку
                                    // на
                                    // свое родительское понятие вглубь
                                    conceptSymbol = isNonterminal
                                            ? uij.jklass("iwe-concept-disabled", uij.jtext("►",
                                            $$.$$("unfolding_disabled")))
                                            : uij.jtext("◊", $$.$$("terminal_concept_text"));
                                    conceptInfo = uij.jklass("iwe-concept-disabled", uij.jtext(getTranslation(child, outRelations[i]),
                                            $$.$$("unfolding_disabled")));
                                    if (!isMetaEditing)
                                        showEditIcon = false;
                                    showCurrIcon = false;
                                }
                                // Dependent-clone and original markers for the child are built as
                                // in the header, including hiding the path when the original's
                                // personal-fund inforesource is unreadable.
                                IConcept originalConcept = child.getOriginalConcept();
                                if (originalConcept != null) {
                                    IInforesourceInt originalConceptIR = (IInforesourceInt) originalConcept
                                            .getInforesource();
                                    if (childIR.is(originalConceptIR)) {
                                        String pathToConcept =
                                                InforesourcePathes.getPathFromRoot(originalConcept, true);
                                        String linkStr = "'" + childIR.getName() + pathToConcept + "'";
                                        depCloneSymbol = uij.jtext("↕", $$.$$("dep_clone_of_concept_0", linkStr));
                                    } else {
                                        String hint;
                                        String linkStr;
                                        if (ConceptType.ROOT == originalConcept.getType()) {
                                            linkStr = "'" + getCachedInforesourceFullPath(originalConceptIR, true) + "'";
                                            hint = "зависимый клон корневого понятия инфоресурса " + linkStr;
                                        } else {
                                            boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(originalConceptIR) &&
                                                    !ff.userHasReadAccessToIr(originalConceptIR,
                                                            ((IRunningServiceInt) runningService).getUser());
                                            String pathToConceptHint =
                                                    doNotShowFullPath ?
                                                            "(понятие: '" +
                                                                    DataConverter.getConceptNameOrStringedValue(originalConcept) +
                                                                    "', путь скрыт)" :
                                                            "(путь к понятию: '" + originalConceptIR.getName() +
                                                                    InforesourcePathes.getPathFromRoot(originalConcept, true)
                                                                    + "')";
                                            hint = "зависимый клон понятия из инфоресурса '" +
                                                    getCachedInforesourceFullPath(originalConceptIR, true) + "' " +
                                                    pathToConceptHint;
                                        }
                                        depCloneSymbol = uij.jtext("↕", hint);
                                    }
                                }
                                IConcept[] clonedConcepts = child.getClonedConcepts();
                                if (clonedConcepts.length > 0) {
                                    Set<Long> irSet = new HashSet<>();
                                    for (IConcept cc : clonedConcepts) {
                                        irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
                                    }
                                    originalConceptSymbol = uij.jtext("✲", "число понятий " +
                                            "зависимых клонов - " + clonedConcepts.length + " (число " +
                                            "инфоресурсов - " + irSet.size() + ")");
                                }
                                IRelationInt[] relsFromSameIr = child.getIncomingRelations(true);
                                IRelationInt[] relsFromOtherIrs = getIncomingRelations(child, true);
                                IRelationInt[] incomingRelations = ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs);
                                // генерация символа множественности входящих отношений
                                if (incomingRelations.length > 1) {
                                    Set<Long> irSet = new HashSet<>();
                                    for (IRelation ir : incomingRelations)
                                        irSet.add(((IInforesourceInt) ir.getBegin().getInforesource()).getId());
                                    inRelationsSymbol = uij.jtext("⭃", "число входящих " +
                                            "отношений - " + incomingRelations.length + " (число " +
                                            "инфоресурсов - " + irSet.size() + ")");
                                }
                                // In link mode the child may itself be a valid target. The same
                                // ordered alternatives as in the header apply: link, dependent
                                // clone, context, formulas, translations. Each match sets saveLink
                                // so the generic buttons are skipped.
                                String linkMode = "";
                                if (isLinkMode)
                                    linkMode = (String) currentState
                                            .getDirectSuccessor("ссылка")
                                            .getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
                                saveLink = isLinkMode && canSaveLinkToConcept(outRelations[i], metaRelation, linkMode,
                                        null);
                                if (saveLink)
                                    conceptInfo = generateSaveLinkForm(child, childType, conceptSymbol, null,
                                            inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptInfo,
                                            meta, outRelations[i], conceptComment, meta != null, null, null);
                                else if (isLinkMode && !isIruoRoot && canSaveDepClone(outRelations[i], metaRelation,
                                        linkMode, null)) {
                                    conceptInfo = generateSaveDepCloneForm(child, childType, conceptSymbol, null,
                                            inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptInfo,
                                            meta, outRelations[i], conceptComment, meta != null, null, null);
                                    saveLink = true;
                                } else if (isLinkMode && "cntx".equals(linkMode) && childType == ConceptType.ROOT) {
                                    conceptInfo = uij.jform("fLnk", uij
                                            .jsec(conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
                                                    inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                                    originalConceptSymbol,
                                                    originalConceptSymbol == null ? null : uij.jspace(),
                                                    depCloneSymbol, depCloneSymbol == null ? null :
                                                            uij.jspace(),
                                                    conceptInfo, conceptComment == null ? null :
                                                            uij.jspace(),
                                                    conceptComment, meta == null ? null : uij.jspace(), meta,
                                                    uij.jspace(),
                                                    uij.jsec("iwe-concept-buttons", null, uij
                                                            .jiconButton("iwe-add-context",
                                                                    "seir",
                                                                    "добавить инфоресурс в конец " +
                                                                            "списка контекстных инфоресурсов",
                                                                    ui.params("mode", "cntx", "irid", childIR.getId()))
                                                    )));

                                    saveLink = true;
                                } else if (isLinkMode && "frml".equals(linkMode) && childType == ConceptType.ROOT
                                        && childIR.getMetaInforesource().is(formulasStructureIr)) {

                                    conceptInfo = uij.jform("fLnk", uij.jsec(
                                            conceptSymbol, conceptSymbol == null ? null :
                                                    uij.jspace(),
                                            inRelationsSymbol, inRelationsSymbol == null ? null :
                                                    uij.jspace(),
                                            originalConceptSymbol, originalConceptSymbol == null ? null :
                                                    uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null :
                                            uij.jspace(), conceptInfo, conceptComment == null ? null :
                                            uij.jspace(), conceptComment, meta == null ? null :
                                            uij.jspace(), meta, uij.jspace(),
                                            uij.jsec("iwe-concept-buttons", null, uij
                                                    .jiconButton("iwe-set-formulas", "seir",
                                                            "установить инфоресурс в качестве инфоресурса с формулами",
                                                            ui.params("mode", "frml", "irid", childIR.getId()))
                                            )));
                                    saveLink = true;

                                } else if (isLinkMode && "trns".equals(linkMode) && childType == ConceptType.ROOT
                                        && childIR.getMetaInforesource().is(langResStructureIr)) {

                                    conceptInfo = uij.jform("fLnk", uij.jsec(
                                            conceptSymbol, conceptSymbol == null ? null :
                                                    uij.jspace(),
                                            inRelationsSymbol, inRelationsSymbol == null ? null :
                                                    uij.jspace(),
                                            originalConceptSymbol, originalConceptSymbol == null ? null :
                                                    uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null :
                                            uij.jspace(), conceptInfo, conceptComment == null ? null :
                                            uij.jspace(), conceptComment, meta == null ? null :
                                            uij.jspace(), meta, uij.jspace(),
                                            uij.jsec("iwe-concept-buttons", null, uij
                                                    .jiconButton("iwe-set-lang-res",
                                                            "seir", $$.$$("translation_ir_select_make"),
                                                            ui.params("mode", "trns", "irid", childIR.getId()))
                                            )));
                                    saveLink = true;
                                }
                            }

                        }
                        // Ordinary children get their buttons here. These are the make-current and
                        // edit buttons, and delete with the same warning rules as the header but
                        // evaluated on the child. Info, moves and the blob button are added as
                        // well.
                        if (!saveLink && !outLink) {
                            if (showCurrIcon) {
                                curr = uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"),
                                        ui.params("cId", childId, "mcId", ((IConceptInt) metaEnd).getId(),
                                                "rId", relToChildId));
                            }

                            if (showEditIcon)
                                edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"),
                                        ui.params("cId", childId, "rId", relToChildId));

                            boolean hasGeneratedRelations = false;
                            boolean hasClonedConcepts = false;
                            IRelation[] generatedRelations = null;
                            IConcept[] clonedConcepts = null;

                            if (showDeleteIcon) {
                                boolean hasOnlyInRelFromSameIr;
                                boolean hasRelationsFromOtherIrs = false;
                                IRelation[] relsFromOtherIrs = null;

                                hasOnlyInRelFromSameIr = child.getIncomingRelations(true).length <= 1;
                                if (isMetaEditing) {
                                    generatedRelations = outRelations[i].getGeneratedRelations();
                                    hasGeneratedRelations = generatedRelations.length > 0;
                                }
                                if (hasOnlyInRelFromSameIr && ConceptType.ROOT != childType) {
                                    clonedConcepts = child.getClonedConcepts();
                                    hasClonedConcepts = clonedConcepts.length > 0;
                                    relsFromOtherIrs = getIncomingRelations(child, true);
                                    hasRelationsFromOtherIrs = relsFromOtherIrs.length > 0;
                                }
                                if (hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs) {
                                    delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") +
                                                    " " + (hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) +
                                                    ". " : "") +
                                                    (hasGeneratedRelations ? getGeneratedRelationsInfo(
                                                            generatedRelations) + ". " : "") +
                                                    (hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(
                                                            relsFromOtherIrs) + ". " : ""),
                                            true, ui.params("rDel", relToChildId, "cId", cId));
                                } else
                                    delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"),
                                            true, ui.params("rDel", relToChildId, "cId", cId));
                            }

                            // Arrays already fetched for the delete warning are reused; otherwise
                            // generated relations and clones are fetched here only for the
                            // info-icon decision.
                            if (showInfoIcon) {
                                if (generatedRelations == null) {
                                    generatedRelations = outRelations[i].getGeneratedRelations();
                                    hasGeneratedRelations = generatedRelations.length > 0;
                                }
                                if (clonedConcepts == null) {
                                    clonedConcepts = child.getClonedConcepts();
                                    hasClonedConcepts = clonedConcepts.length > 0;
                                }
                                if (hasGeneratedRelations || hasClonedConcepts || getIncomingRelations(child, false).length > 1 ||
                                        isConceptInBuffer)
                                    infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"),
                                            false, ui.params("rId", relToChildId, "cId", childId));
                            }
                            // если является автосгенерированным, то показываем нужную информацию о понятии
                            Json autoGeneratedInfo = null;
                            if (agen != null) {
                                autoGeneratedInfo = uij.jklass("iwe-concept-subheader", uij.jtext(
                                        "(" + $$.$$("created_automatically") + " " +
                                                DataConverter.date2strNoMillisec(
                                                        (Date) agen.getDirectSuccessorByMeta("дата")
                                                                .getValue()) + ")"));
                            }
                            // The spacer before the button section is added only when at least one
                            // of the listed buttons exists.
                            int index = i + (prevChildrenLinks == null ? 0 : 1);
                            result[index] = uij.jsec(conceptSymbol, conceptSymbol == null ? null :
                                            uij.jspace(), inRelationsSymbol, inRelationsSymbol == null ? null :
                                            uij.jspace(), originalConceptSymbol, originalConceptSymbol == null ? null :
                                            uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null :
                                            uij.jspace(), conceptInfo, conceptComment == null ? null :
                                            uij.jspace(), conceptComment, meta != null ?
                                            uij.jspace() : null, meta, spec != null ? uij.jspace() : null, spec,
                                    restr != null ? uij.jspace() : null, restr,
                                    curr == null && edit == null && saveBlob == null &&
                                            delete == null && moveToTop == null && moveUp == null
                                            && moveDown == null && moveToBottom == null && infoIcon == null
                                            ? null : uij.jspace(),
                                    uij.jsec("iwe-concept-buttons", null, curr, edit, saveBlob,
                                            delete, moveToTop, moveUp, moveDown, moveToBottom,
                                            infoIcon), autoGeneratedInfo);
                            // For an unfolded child the nested header already carries the
                            // last-concept highlight, so only the hover class is added. Otherwise
                            // the line is highlighted, and anchored unless scrolling is disabled.
                            if (needMarkAsLastConcept(child, relToChildId) || isLastLinkedConceptAndRel(child,
                                    relToChildId)) {
                                if (hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                                    if (needsMouseOver)
                                        result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                                } else if (isDoNotScroll())
                                    result[index] = uij.jklass("iwe-last-concept", result[index]);
                                else
                                    result[index] = uij.janchor(uij.jklass("iwe-last-concept", result[index]));
                            } else if (needsMouseOver)
                                result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);

                        } else {
                            // Link lines and link-target forms are stored unchanged, then get the
                            // same highlight and hover handling.
                            int index = i + (prevChildrenLinks == null ? 0 : 1);
                            // Если связь является исходящей, то отображаем на странице
                            // информацию о связи.
                            result[index] = conceptInfo;
                            if (needMarkAsLastConcept(child, relToChildId) || isLastLinkedConceptAndRel(child,
                                    relToChildId)) {
                                if (hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                                    if (needsMouseOver)
                                        result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                                } else if (isDoNotScroll())
                                    result[index] = uij.jklass("iwe-last-concept", result[index]);
                                else
                                    result[index] = uij.janchor(uij.jklass("iwe-last-concept", result[index]));
                            } else if (needsMouseOver)
                                result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                        }


                    } catch (StorageException ex) {
                        L.trace("При отображении child возникла ошибка: " + ex.toString());
                        int index = i + (prevChildrenLinks == null ? 0 : 1);
                        result[index] = uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_child_text")
                                , $$.$$("cannot_show_child_hint") + ": " + ex.getMessage()));
                    }
                }
                // An empty result, meaning no successors and no paging links, becomes a single
                // greyed "no successors" line so the details area is never blank.
                if (result.length == 0) {
                    result = new Json[1];
                    result[0] = uij.jklass("iwe-concept-disabled",
                            uij.jtext($$.$$("iwe_no_successors")));
                }
            }
        } catch (StorageException ex) {
            // A failure outside the per-child loop, for example while reading relations or paging
            // data, replaces the whole list with one error element.
            L.trace("При отображении concept-children возникла ошибка: " + ex.toString());
            result = new Json[1];
            result[0] = uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_children_text"),
                    $$.$$("cannot_show_children_hint") + ": " + ex.getMessage()));
        }
        return result;
    }

  //region вспомогательные методы
  //region генерации генераций понятий

  private Json[] generateGenerations(IConceptInt concept, IConcept metaConcept, IRelationInt relation) throws PlatformException {
    // Lists, one entry per potential meta-relation from the concept's generator, the ways a new
    // successor can be added. Entries appear only for a non-terminal with a meta concept in the
    // current inforesource, when it is the root form or its first unfolded position. Otherwise the
    // result is null. An entry that is being filled in is replaced by its generate form.
    Json[] generations = null;
    try {
      if ( (metaConcept != null) && concept.isNonterminal() ) {
        if ( concept.getInforesource().is(currentConcept.getInforesource()) )
          if ( (relation == null) || findFirstInUnfolded(concept).is(findInUnfolded(concept, relation.getId())) ) {
            IRelation[] potentialMetaRelations = concept.getGenerator().getPotentialMetaRelations();
            generations = new Json[potentialMetaRelations.length];
            if ( potentialMetaRelations.length > 0 )
              for (int i = 0; i < generations.length; ++i) {
                // проверяем, не превышен ли лимит количества веб-элементов на странице
                if ( uij.jmaxUISizeReached() ) {
                  // After the UI size limit, the error takes the current slot and later slots stay
                  // null.
                  generations[i] = uij.jsec("iwe-error", null, uij.jtext($$.$$("impossible_display_metaconcepts_text"), $$.$$("impossible_display_metaconcepts_hint")));
                  break;
                }
                boolean needMouseOver = true;
                IRelationInt potentialMetaRelation = (IRelationInt)potentialMetaRelations[i];
                if ( isInGeneration(concept, potentialMetaRelation.getId()) ) {
                  generations[i] = generateConceptGenerateForm(concept, potentialMetaRelation);
                  needMouseOver = false;
                }
                else {
                  IConcept endMetaConcept = potentialMetaRelation.getEnd();
                  long endMetaConceptId = ((IConceptInt)endMetaConcept).getId();
                  String metaConceptName;
                  // Display names: "Λ" for the ИРУО root, the raw name passed through $$ for the
                  // list-element and alternative-variant concepts, and the translated name
                  // otherwise.
                  if ( iruoRootId == endMetaConceptId ) metaConceptName = "Λ";
                  // если понятие является понятием-списком или альтернативным вариантом, то в качестве имени используем локализованное имя понятия
                  else if ( (listElementConceptId == endMetaConceptId) || (altVariantConceptId == endMetaConceptId) ) metaConceptName = $$.$$(endMetaConcept.getName());
                  else
                    metaConceptName = getTranslation(endMetaConcept, potentialMetaRelation);
                  // добавить-вставить-связать- и т.д. ссылки/кнопки
                  long cid = concept.getId();
                  long rid = (relation != null? relation.getId() : 0);
                  long mcid = ((IConceptInt)metaConcept).getId();
                  long mrid = potentialMetaRelation.getId();
                  long endmcid = ((IConceptInt)endMetaConcept).getId();
                  // While meta-editing, each meta-relation offers six buttons: create a
                  // non-terminal, a terminal sort or a terminal value (ogen with cTyp), and open
                  // the linker, the subnetwork cloner or the dependent cloner (olnk with a mode).
                  if ( isMetaEditing(potentialMetaRelation) ) // кнопки мета-создания
                    generations[i] = uij.jsec( new Json[]{uij.jtext(metaConceptName + ":"), uij.jspace(),
                                                          uij.jsec("iwe-concept-buttons", null,
                                                                   uij.jiconButton("iwe-create-nt", "ogen", $$.$$("create_nonterminal_hint"), ui.params("cId",cid, "rId",rid, "mrId",mrid, "mcId",mcid, "cTyp","nont")),
                                                                   uij.jiconButton("iwe-create-ts", "ogen", $$.$$("create_terminal_sort_hint"), ui.params("cId",cid, "rId",rid, "mrId",mrid, "mcId",mcid, "cTyp","tsrt")),
                                                                   uij.jiconButton("iwe-create-tv", "ogen", $$.$$("create_terminal_value_hint"), ui.params("cId",cid, "rId",rid, "mrId",mrid, "mcId",mcid, "cTyp","tval")),
                                                                   uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","link")),
                                                                   uij.jiconButton("iwe-open-subnetwork-cloner", "olnk", $$.$$("start_create_subnetwork_clone_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","sbnc")),
                                                                   uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint_meta"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","depc", "depc","true")))});
                  else { // создание, связывание или клонирование понятий
                    Json newConceptCreation, makeLinkIcon = null, makeDepCloneIcon = null, makeSubnetworkButton = null;
                    boolean mustCreateLink = potentialMetaRelation.mustCreateLink();
                    // When the meta-relation must create a link, no new instance may be made. The
                    // name appears in guillemets as plain text, and only the link or clone buttons
                    // below can add a successor.
                    if ( mustCreateLink ) newConceptCreation = uij.jtext("« " + metaConceptName + " »", $$.$$("no_new_instance_creation_hint")); // тогда только текст
                    else { // в противном же случае - ссылка-создание/генерация
                      // комментарий метаотношения предпочтительнее, если он пуст - берём комментарий понятия
                      String metaConceptComment = potentialMetaRelation.getComment();
                      // The creation link's hint prefers the meta-relation comment, then the end
                      // meta concept's comment, then a generic hint.
                      if ( "".equals(metaConceptComment) ) metaConceptComment = endMetaConcept.getComment();
                      newConceptCreation = uij.jlink(metaConceptName, "".equals(metaConceptComment)? $$.$$("new_instance_creation_hint") : getTranslation(metaConceptComment), ui.params("act","ogen", "cId",cid, "rId",rid, "mrId",mrid, "mcId",mcid));
                      if ( potentialMetaRelation.isMarkedCreateConceptWhenGenerate() ) makeSubnetworkButton = uij.jiconButton("iwe-open-subnetwork-cloner", "olnk", $$.$$("start_create_subnetwork_clone_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","sbnc"));
                    }
                    if ( potentialMetaRelation.isMarkedCreateLinkWhenGenerate() ) {
                      // When linking is marked, a copy-specifier relation that must link from
                      // meta-information to a non-meta concept gets a direct button (sgen). That
                      // button saves a link to the end meta concept itself, so the linker does not
                      // open. Otherwise the linker is opened in "link" mode.
                      if ( potentialMetaRelation.isCopySp() && mustCreateLink && potentialMetaRelation.getBegin().isMetaInformation() && !endMetaConcept.isMetaInformation() ) makeLinkIcon = uij.jiconButton("iwe-save-link", "sgen","сослаться на понятие '" + DataConverter.getConceptNameOrStringedValue(endMetaConcept) + "' из инфоресурса '" + endMetaConcept.getInforesource().getName() + "'", ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "lnkC",endmcid));
                      else makeLinkIcon = uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","link"));
                    }
                    if ( potentialMetaRelation.isMarkedCreateClonedConceptWhenGenerate() ) makeDepCloneIcon = uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","depc", "depc","true"));
                    generations[i] = uij.jsec( new Json[]{newConceptCreation, uij.jsec("iwe-concept-buttons", null, ( (makeLinkIcon!=null) || (makeSubnetworkButton!=null) || (makeDepCloneIcon!=null) )? uij.jspace() : null, makeLinkIcon, makeSubnetworkButton, makeDepCloneIcon)});
                  }
                }
                if ( needMouseOver ) generations[i] = uij.jklass("iwe-concept-mouse-over", generations[i]);
              }
          }
      }
    } catch (StorageException ex) {
      L.trace("При отображении concept-generations возникла ошибка: " + ex.toString());
      generations = new Json[]{uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_generations_text"), $$.$$("cannot_show_generations_hint") + ": " + ex.getMessage()))};
    }
    return generations;
  }

  //endregion

  //region методы для редактирования понятий в рамках сети
  //region generateConceptAndRelationInfo
  /**Генерация информации об указанном понятии
   */
  private Json generateConceptAndRelationInfo(IConceptInt showInfoConcept) throws PlatformException {
    // The flag "только порожденные отношения" on the info request limits the view to generated
    // relations. Incoming relations and clones are shown otherwise. All three builders look at
    // currentConcept, not at the request concept.
    boolean onlyGeneratedRels = showInfoConcept.hasDirectSuccessorWithNameOrValue("только порожденные отношения");
    IConceptInt user = ((IRunningServiceInt)runningService).getUser();
    return uij.jblocks(
            !onlyGeneratedRels? getConceptsInfoIncomings(currentConcept, user) : null,
            getConceptsInfoGenerations(currentConcept, getInRelationToCurrentConcept(), user),
            !onlyGeneratedRels? getConceptsInfoClones(currentConcept, user) : null
    );
   }
  //endregion

  private String getInforesourceDetails(IInforesourceInt processedInforesource) throws StorageException {
    // Produces one line: the owner or "не установлен", then personal or common Fund, private or
    // public, locked or open. For example, "…: <owner> - в общем Фонде - публичный - открыт".
    FundFacet ff = IacpaasToolboxImpl.get().fund();
    IConcept irOwner = ff.getInforesourceOwner(processedInforesource);
    return ($$.$$("owner") + ": " +
            ((irOwner != null)? UserUtils.getUserNameAndEmailAsString((IConceptInt)irOwner) : "не установлен") +
            (( ff.isInforesourceInPersonalFund(processedInforesource) )? " - в личном Фонде" : " - в общем Фонде") +
            (( ff.getInforesourcePrivacyState(processedInforesource) )? " - приватный" : " - публичный") +
            (( ff.getInforesourceLockState(processedInforesource) )? " - заблокирован" : " - открыт")
    );
  }

  /**
   * The read-access list. The add button prompts for an e-mail and sends operation add_read. Each
   * user gets a switch button (move to the write list) and a revoke button, both keyed by the
   * user's e-mail. With no users, the heading, "отсутствуют" and the add button share one line.
   */
  private Json getInforesourceReadUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
    // список лиц с доступом на чтение (список может быть пустым)
    Json readAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение"));
    Json readAccessAdd = uij.jiconButton("iwe-show-gens", "user", $$.$$("добавить пользователя"), $$.$$("Введите почтовый адрес пользователя"), "other_user_email", uij.params("operation","add_read"));
    List<Json> readAccessListElements = new ArrayList<>();
    IConcept[] readAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceReadUsers(processedInforesource);
    Json readAccessList;
    if ( readAccessUsers.length > 0 ) {
      for (IConcept irReadAccessUser : readAccessUsers)
        readAccessListElements.add(uij.jsec( new Json[]{
                uij.jtext(UserUtils.getUserNameAndEmailAsString((IConceptInt)irReadAccessUser)),
                uij.jiconButton("iwe-move-down-full", "user", $$.$$("переместить пользователя в другой список"), uij.params("other_user_email",UserUtils.getUserEmailAsString((IConceptInt)irReadAccessUser), "operation","switch_access")),
                uij.jiconButton("iwe-delete", "user", $$.$$("аннулировать доступ пользователя"), true, uij.params("other_user_email",UserUtils.getUserEmailAsString((IConceptInt)irReadAccessUser), "operation","no_access"))
        }));
      readAccessList = uij.jlist(readAccessListElements.toArray(new Json[0]));
      return uij.jblocks(uij.jsec(new Json[]{readAccessTop, readAccessAdd}), readAccessList);
    } else {
      readAccessList = uij.jtext(" "+$$.$$("отсутствуют"));
      return uij.jsec(new Json[]{readAccessTop, readAccessList, readAccessAdd});
    }
  }
  //endregion

/**
 * Helpers that build the UI blocks for an information resource's write access,
 * its related resources, completeness status, dates and context resources.
 */

    private Json getInforesourceWriteUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
        // Mirrors the read-access block with add_write. The switch icon points up here because it
        // moves the user to the read-only list.
        Json writeAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение и запись"));
        Json writeAccessAdd = uij.jiconButton("iwe-show-gens", "user", $$.$$("добавить пользователя"), $$.$$("Введите почтовый адрес пользователя"), "other_user_email", uij.params("operation","add_write"));
        List<Json> writeAccessListElements = new ArrayList<>();

        IConcept[] writeAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceWriteUsers(processedInforesource);
        if (writeAccessUsers.length > 0) {
            //Есть пользователи, имеющие доступ на запись
            for (IConcept irWriteAccessUser : writeAccessUsers) {
                //Добавляем имя и почтовый адрес пользователя, для каждого можно сгенерировать кнопку "переместить в список только на чтение" и кнопку "аннулировать доступ на запись"
                writeAccessListElements.add(
                        uij.jsec(uij.jtext(UserUtils.getUserNameAndEmailAsString((IConceptInt) irWriteAccessUser)),
                                uij.jiconButton("iwe-move-up-full", "user", $$.$$("переместить пользователя в другой список"), uij.params("other_user_email",UserUtils.getUserEmailAsString((IConceptInt) irWriteAccessUser),"operation","switch_access")),
                                uij.jiconButton("iwe-delete", "user", $$.$$("аннулировать доступ пользователя"),true, uij.params("other_user_email",UserUtils.getUserEmailAsString((IConceptInt) irWriteAccessUser),"operation","no_access"))
                        ));
            }

            Json writeAccessList = uij.jlist(writeAccessListElements.toArray(new Json[0]));
            return uij.jblocks(uij.jsec(writeAccessTop, writeAccessAdd), writeAccessList);
        } else {
            //Пользователей, имеющих доступ на запись, нет.

            Json writeAccessList = uij.jtext(" "+$$.$$("отсутствуют"));
            return uij.jsec(writeAccessTop, writeAccessList, writeAccessAdd);
        }
    }

    /**
     * Scans the incoming relations of every concept in the inforesource and collects the
     * inforesources of their begin concepts, keyed by id so each appears once. Service
     * inforesources are excluded: the Fund, users, logs, running-service slices, the three editor
     * UI controllers and shadow services. The cost grows with the total number of incoming
     * relations.
     */
    private List<String> getIrsNamesWithLinks(IInforesourceInt processedInforesource, IConcept user) throws StorageException {
        List<String> irsNames = new ArrayList<>();

        //Найденные информационные ресурсы, из которых есть ссылки на обрабатываемый информационный ресурс.
        Map<Long, IInforesourceInt> irs = new HashMap<>();

        IInforesource fundIr = fundRoot.getInforesource();
        IInforesource usersStructureIr = userStructureRoot.getInforesource();
        StorageFacet sf = IacpaasToolboxImpl.getImpl().storage();
        IInforesource logsStructureIr = ((MasFacetImpl)mas).getLogStructure();
        IInforesource runningServicesStructureIr = sf.getInforesource(Names.RUNNING_SERVICE_STRUCTURE_FULL_NAME);

        IInforesource ExIweExIwvUiControllerIr =
                sf.getInforesource("Платформа IACPaaS / Редакторы и просмотрщики / Интерфейсный контроллер расширяемых редакторов-просмотрщиков инфоресурсов");
        IInforesource ExIweJSUiControllerIr =
                sf.getInforesource("Платформа IACPaaS / Редакторы и просмотрщики / Интерфейсный контроллер JavaScript редакторов-просмотрщиков инфоресурсов");

        //Получаем все информационные ресурсы, из которых есть ссылки на данный информационный ресурс:
        for (IConceptInt c : processedInforesource.getAllConcepts()) {
            for (IRelationInt r : c.getIncomingRelations()) {
                try {
                    IInforesourceInt concIr = (IInforesourceInt) r.getBegin().getInforesource();
                    IInforesource concMetaIr = concIr.getMetaInforesource();
                    // Relations whose begin concept or inforesource cannot be read are silently
                    // skipped by the empty catch, so one broken relation does not hide the rest.
                    if (concIr.is(processedInforesource)) continue;
                    if (concIr.is(fundIr)) continue;
                    if (concMetaIr.is(usersStructureIr)) continue;
                    if (concMetaIr.is(logsStructureIr)) continue;//Исключаем журналы из вывода
                    if (concMetaIr.is(runningServicesStructureIr)) continue;//Исключаем срезы описаний непосредственного состояния исполнителей из вывода
                    if (concMetaIr.is(IweIwvUiControllerIr)) continue;//Исключаем связи от основных интерфейсов редакторов / просмотрщиков
                    if (concMetaIr.is(ExIweExIwvUiControllerIr)) continue;//Исключаем связи от расширяемых интерфейсов редакторов / просмотрщиков
                    if (concMetaIr.is(ExIweJSUiControllerIr)) continue;//Исключаем связи от JavaScript интерфейсов редакторов / просмотрщиков

            		if (isShadowService(concIr, concMetaIr)) continue;
                    irs.put(concIr.getId(), concIr);
                } catch (StorageException ignored) {}
            }
        }

        FundFacet ff = IacpaasToolboxImpl.get().fund();
        //Формируем текстовые элементы для каждого найденного информационного ресурса по формату: <Имя информационного ресурса (путь к информационному ресурсу или его владелец)>
        for (IInforesource inforesource : irs.values()) {
            try {
                String irPath;
                if (ff.userHasReadAccessToIr(inforesource, user)) {
                    irPath = FundUtils.getInforesourceFullOrShortName(inforesource, user);
                } else if (!ff.isInforesourceInPersonalFund(inforesource)) {
                    irPath = FundUtils.getInforesourceFullName(inforesource);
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
     * Collects the inforesources that hold the originals of this inforesource's dependent clones,
     * skipping originals in the same inforesource and deduplicating by id. Labels follow the same
     * access rules as for linking inforesources, but each ends with "; ".
     */
    private List<String> getIrsNamesWithOriginals(IInforesourceInt processedInforesource, IConcept user) throws StorageException {
        List<String> irsNames = new ArrayList<>();

        //Найденные информационные ресурсы, содержащие оригиналы понятий обрабатываемого информационного ресурса.
        Map<Long, IInforesourceInt> irs = new HashMap<>();

        //Получаем все информационные ресурсы, содержащие оригиналы понятий данного информационного ресурса:
        for (IConceptInt c : processedInforesource.getAllConcepts()) {
            IConcept original;
            if ((original=c.getOriginalConcept()) != null) {
                try {
                    IInforesourceInt concIr = (IInforesourceInt) original.getInforesource();
                    if (concIr.is(processedInforesource)) continue;
                    irs.put(concIr.getId(), concIr);
                } catch (StorageException ignored) {}
            }
        }

        FundFacet ff = IacpaasToolboxImpl.get().fund();
        //Формируем текстовые элементы для каждого найденного информационного ресурса по формату: <Имя информационного ресурса (путь к информационному ресурсу или его владелец)>
        for (IInforesourceInt inforesource : irs.values()) {
            try {
                String irPath;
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
     * Reports the first incompleteness found by InforesourceCompleteness. A make-current button to
     * the incomplete concept is added unless it is already the current concept; it carries its
     * incoming relation id and its generator's meta concept id. A storage failure is shown as the
     * warning text rather than thrown.
     */
    private Json getProcessedInforesourceCompletenessStatus(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            CompletenessInfo completenessInfo = (new InforesourceCompleteness()).getInforesourceCompletenessInfo(processedInforesource);

            if (completenessInfo.isIncompleteness()) {
                return uij.jsec(uij.jtext("⚠️ "+completenessInfo.getDescription()),
                        (!currentConcept.is(completenessInfo.getConcept().getId())) ? uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"), false, ui.params("cId", completenessInfo.getConcept().getId(), "rId", completenessInfo.getInRelationId(), "mcId", ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId() )) : null);
            } else {
                return uij.jsec(uij.jtext("✔ "+$$.$$("Инфоресурс полон")));
            }
        } catch (StorageException ex) {
            return uij.jsec(uij.jtext("⚠️ "+ex.getMessage()));
        }
    }

    /**
     * Both dates are formatted without milliseconds and joined into a single line.
     */
    private Json getProcessedInforesourceDates(IInforesourceInt processedInforesource) throws PlatformException {
        //Добавляем сведения о дате создания и дате последней модификации информационного ресурса.
        return uij.jsec(
                uij.jtext($$.$$("inforesource_creation_title") + ": "+DataConverter.date2strNoMillisec(processedInforesource.getCreationDate())+"; "+$$.$$("inforesource_modification_title")+": "+DataConverter.date2strNoMillisec(processedInforesource.getModificationDate()))
        );
    }

    /**
     * With no context inforesources, a message and the add button (opei, mode cntx) are shown.
     * Otherwise a list shows each inforesource's name with its full path as the hint, plus a
     * delete button identified by irid. Read-only mode leaves out every button. A storage failure
     * is logged and yields null.
     */
    private Json getProcessedInforesourceContextInforesources(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            Json addIcon = (isReadOnlyMode) ? null : uij.jiconButton("iwe-add-context", "opei", $$.$$("добавить инфоресурс в качестве контекста"), ui.params("mode", "cntx"));
            IInforesource[] contextIrs = processedInforesource.getInforesourceContextIrs();
            if (contextIrs.length == 0) {
                return uij.jsec(uij.jtext($$.$$("ir_has_no_context")), uij.jspace(), addIcon);
            } else {
                List<Json> contextIrsNamesAndIcons = new ArrayList<>();
                for (IInforesource contextIr : contextIrs) {
                    contextIrsNamesAndIcons.add(uij.jsec(uij.jtext(contextIr.getName(), getCachedInforesourceFullPath((IInforesourceInt) contextIr, true)), uij.jspace(), (isReadOnlyMode) ? null : uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ИР из контекста"), ui.params("mode", "cntx", "irid", ((IInforesourceInt) contextIr).getId()))));
                }
                return uij.jsec(uij.jsec(uij.jtext("Контекст инфоресурса:"), uij.jspace(), addIcon), uij.jlist(contextIrsNamesAndIcons.toArray(new Json[0])));
            }
        } catch (StorageException ex) {
            L.error("Ошибка при получении контекста информационного ресурса: "+ex.getMessage());
            return null;
        }
    }

    /**
     * An inforesource has at most one formulas inforesource, so its delete button sends only mode
     * frml, without an id. A storage failure is logged and yields null.
     */
    private Json getProcessedInforesourceFormulasInforesource(IInforesourceInt processedInforesource) throws PlatformException {
        try {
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
                contextIrsNamesAndIcons.add( uij.jiconButton( "iwe-delete", "reir", $$.$$("удалить ссылку на ИР с контекстными условиями"), ui.params("mode", "frml") ) );
                return uij.jsec(contextIrsNamesAndIcons.toArray(new Json[0]));
            }
        } catch (StorageException ex) {
            L.error( "Ошибка при получении информационного ресурса с контекстными условиями: " + ex.getMessage() );
            return null;
        }
    }

    /**
     * The check is skipped ("✖") when the meta-inforesource has no formulas inforesource.
     * Otherwise an empty result from checkContextFormulas means every condition holds, and any
     * other text is reported as the violation.
     */
    private String getProcessedInforesourceContextCheckStatus(IInforesourceInt processedInforesource) throws StorageException {
        if (processedInforesource.getMetaInforesource().getInforesourceFormulasIr() == null) {
            return "✖ " + $$.$$("no_context_conditions_info");
        }
        try {
            String res = processedInforesource.checkContextFormulas();
            if ("".equals(res)) {
                return "✔ " + $$.$$("context_conditions_fulfilled_info");
            } else {
                return "\u26a0\ufe0f " + $$.$$("context_condition_violation_info") + ": " + res;
            }
        } catch (StorageException ex) {
            return "\u26a0\ufe0f " + $$.$$("context_conditions_error_info") + ": " + ex.getMessage();
        }
    }

    /**
     * Reports whether operation source, bytecode and description are present. Read-only mode stops
     * at that line. Otherwise it adds the one-time status message, a zip upload (uopc), and
     * download (dopc) and removal (ropc) buttons; the last two appear only when at least one part
     * is present.
     */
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
            if (isReadOnlyMode) {
                return textInfo;
            } else {
                // если есть сообщение - выведем его
                Json messageText = null;
                // The "статус операций" message under local's root is shown once and deleted in
                // the same call.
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
     * The export panel does not depend on the inforesource's content. It offers a text export
     * (tpir) and two JSON exports told apart by json_type, universal or meta.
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
     * The isReadOnlyMode parameter, not the inherited field, decides whether import is allowed.
     * The latest "результат импорта" value under local's root is shown under the upload control
     * and is not deleted here.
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

    /**
     * Same layout as the formulas block: a select button (mode trns) when no translations
     * inforesource is set; otherwise its name, its full name as the hint, and a delete button. A
     * storage failure is logged and yields null.
     */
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
