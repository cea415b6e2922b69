/*
 * Supplies shared state and helpers for agents that drive an inforesource editor or viewer UI. A
 * static initializer resolves platform inforesources and meta concepts from storage once, when the
 * class loads, and fills the maps of solver pages and UI action codes; instance fields hold each
 * agent's navigation and mode state. The helpers turn user-entered strings into typed values and
 * relation specifiers, build JSON UI fragments, filter incoming relations so that
 * platform-internal sources are hidden, and check where inforesources sit in the Fund and whether
 * a link would close a cycle. Text is synthesized and parsed through a grammar that Organizer
 * builds from a lookup-table concept. The ui and uij builders are never assigned in this class, so
 * a subclass must set them before any JSON-building helper runs.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mjson.Json;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.ISolverInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.aist.CFLanguage;
import ru.taldelin.iacp.is.iacpaas.mas.aist.MethodResult;
import ru.taldelin.iacp.is.iacpaas.mas.aist.Organizer;
import ru.taldelin.iacp.is.iacpaas.mas.aist.Parser;
import ru.taldelin.iacp.is.iacpaas.mas.aist.StorkException;
import ru.taldelin.iacp.is.iacpaas.mas.aist.Synthesizer;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnStringMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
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
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelperJSON;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

abstract class MedHelper_StemStable extends Agent {
    /**
     * Logger used by synthesizeText to report how long grammar building and text synthesis take.
     */
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_Stem.class);
    /**
     * Maps a solver inforesource's name to the short page code returned by getServicePage, for
     * example "Редактор инфоресурсов" to "Iwe".
     */
    protected static Map<String, String> solversPages;
    /**
     * Maps short action codes, which travel as the "act" UI parameter, to the human-readable
     * action names that are sent in process messages. goToNavigation, for instance, looks up
     * "nav".
     */
    static Map<String, String> actions;
    /**
     * Ids of the two meta concepts that mark a relation end as a list element or an alternative
     * variant. getOutRelationsInMeta and invertFromListToAlt test relations against them.
     */
    protected static long listElementConceptId, altVariantConceptId;
    static long iruoRootId;
    static IConceptInt fundRoot;
    protected static IInforesourceInt formulasStructureIr, langResStructureIr;
    /**
     * Meta concepts for Fund sections and folders. checkIrsInSection and checkIrsInFolder climb
     * from an inforesource's root through predecessors typed by these concepts.
     */
    static IConceptInt partitionMetaConcept, folderMetaConcept, myFundMetaConcept;
    protected static IConceptInt userStructureRoot;
    static IInforesource logsStructureIr, runningServicesStructureIr;
    static IInforesourceInt IweIwvUiControllerIr, ExIweExIwvUiControllerIr, ExIweJSUiControllerIr;
    static IConceptInt bufferMetaConcept;
    /**
     * Per-agent collections that the constructor creates empty, so every agent instance starts
     * with its own state and none is shared through the static fields.
     */
    Set<Long> noAgentsToMetaconcepts;
    Set<Long> visitedConcepts;
    Map<Long, String> pathesToIrs;
    IInforesourceInt processedInforesource;
    IConceptInt currentState, currentConcept;
    /**
     * Mode flags all start false. showInvertSetRelTypeIcon takes its own link and read-only flags
     * as parameters, and those parameters hide the same-named fields inside it.
     */
    boolean isEditMode = false, isEnforceEditMode = false, isReadOnlyMode = false,
            isLinkMode = false, hasLookupTables = false;
    UiBuildHelper ui;
    UiBuildHelperJSON uij;

    MedHelper_StemStable(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
        visitedConcepts = new HashSet<>();
        pathesToIrs = new HashMap<>();
        noAgentsToMetaconcepts = new HashSet<>();
    }

    /**
     * Bundles one creator per outgoing message kind, each bound to this result creator, so a
     * single handler can emit UI windows, process, subnetwork or string-return messages through
     * one object.
     */
    public static class UiParamsMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        final IweProcessMessage.Creator processResultMessage = new IweProcessMessage.Creator(this);
        final GenerateSubnetworkMessage.Creator generateSubnetworkResultMessage = new GenerateSubnetworkMessage.Creator(this);
        final ShowSubnetworkMessage.Creator showSubnetworkResultMessage = new ShowSubnetworkMessage.Creator(this);
        final ProcessSubnetworkMessage.Creator processSubnetworkResultMessage = new ProcessSubnetworkMessage.Creator(this);
        final UiReturnStringMessage.Creator uiReturnStringResultMessage = new UiReturnStringMessage.Creator(this);

        public UiParamsMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException, StorageException {
            super(mas, runningService);
        }
    }

    /**
     * Orders strings by their lower-cased form, so "B" and "a" sort as "a", "B". toLowerCase here
     * uses the default locale.
     */
    protected Comparator<String> caseInsensitiveStringComparator = Comparator.comparing(String::toLowerCase);

    static {
        // The two maps are created at the top of the try block. If a later storage lookup throws,
        // the error is only printed, the maps still exist for the entries added below, and every
        // field after the failing lookup stays null.
        try {
            StorageFacet sf = IacpaasToolboxImpl.get().storage();
            solversPages = new HashMap<>();
            actions = new HashMap<>();
            listElementConceptId = sf.getListElementConceptId();
            altVariantConceptId = sf.getAltVariantConceptId();
            iruoRootId = sf.getInitialInforesource().getRoot().getId();
            fundRoot = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot();
            formulasStructureIr = sf.getInforesource(Names.CONTEXT_CONDITIONS_STRUCTURE_FULL_NAME);
            langResStructureIr = sf.getInforesource(Names.LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME);
            partitionMetaConcept = sf.getInforesource(Names.FUND_META_STRUCTURE_FULL_NAME)
                    .getRoot().getDirectSuccessor("раздел");
            folderMetaConcept = partitionMetaConcept.getDirectSuccessor("папка");
            userStructureRoot = sf.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME).getRoot();
            myFundMetaConcept = userStructureRoot.getDirectSuccessor("Мой Фонд");
            MasFacet mas = IacpaasToolboxImpl.get().mas();
            logsStructureIr = ((MasFacetImpl)mas).getLogStructure();
            runningServicesStructureIr = sf.getInforesource(Names.RUNNING_SERVICE_STRUCTURE_FULL_NAME);
            ExIweExIwvUiControllerIr = sf.getInforesource("Платформа IACPaaS / Редакторы и просмотрщики / " +
                                        "Интерфейсный контроллер расширяемых редакторов-просмотрщиков инфоресурсов");
            ExIweJSUiControllerIr = sf.getInforesource("Платформа IACPaaS / Редакторы и просмотрщики / " +
                                    "Интерфейсный контроллер JavaScript редакторов-просмотрщиков инфоресурсов");
            // The buffer meta concept is found by a two-step path under the "локальная структура
            // данных" node of the extensible controller inforesource.
            bufferMetaConcept = ExIweExIwvUiControllerIr.getSuccessor(Pathes.join("локальная структура данных", "\uD83D\uDCCB"));
        } catch (StorageException e) {
            e.printStackTrace();
        }
        solversPages.put("Редактор инфоресурсов", "Iwe");
        solversPages.put("Просмотрщик инфоресурсов", "Iwv");

        actions.put("nav", "навигация");
        actions.put("ufld", "развернуть понятие");
        actions.put("fld", "свернуть понятие");
        actions.put("chg", "показать группу детей");
        actions.put("cur", "сделать понятие текущим");
        actions.put("prev", "перейти к предыдущему состоянию");
        actions.put("del", "удалить отношение");
        actions.put("oed", "открыть редактор понятия");
        actions.put("sed", "сохранить после редактирования");
        actions.put("led", "сохранить после загрузки при редактировании");
        actions.put("ced", "отменить редактирование");
        actions.put("ogen", "открыть генератор понятия");
        actions.put("sgen", "сохранить после генерации");
        actions.put("cgen", "отменить генерацию");
        actions.put("lgen", "сохранить после загрузки при генерации");
        actions.put("scln", "сохранить после выбора исходного понятия для клонирования");
        actions.put("ccln", "отменить выбор исходного понятия для клонирования");
        actions.put("olnk", "открыть навигацию для ссылки");
        actions.put("blob", "начать сохранение блоб");
        actions.put("tpir", "начать экспорт в тпир");
        actions.put("json", "начать экспорт в json");
        actions.put("down", "скачать файл");
        actions.put("inv", "изменить тип набора отношений");
        actions.put("cinv", "отменить изменение типа набора отношений");
        actions.put("num", "изменить порядковый номер отношения");
        actions.put("swmd", "переключить режим");
        actions.put("stxt", "отобразить в текстовом представлении");
        actions.put("stct", "отобразить в структурном представлении");
        actions.put("uopc", "загрузить код операций");
        actions.put("dopc", "скачать код операций");
        actions.put("ropc", "убрать код операций");
        actions.put("menu", "выбрать пункт меню");
        actions.put("info", "показать информацию о понятии");
        actions.put("imp", "импортировать ИР из файла");
        actions.put("priv", "изменить приватность ИР");
        actions.put("lock", "изменить доступность ИР");
        actions.put("excf", "изъять из Фонда");
        actions.put("user", "обработать пользователя");
        actions.put("opei", "открыть навигацию для выбора дополняющего ИР");
        actions.put("seir", "установить дополняющий ИР");
        actions.put("reir", "убрать дополняющий ИР");
    }

    /**
     * Forwards the incoming UI parameters with the "nav" action. The reply overloads below send
     * "nav" with no parameters, because a reply message carries none to pass on.
     */
    void goToNavigation(UiParamsMessage msg, UiParamsMessageResultCreator rc) throws MasException, StorageException{
        rc.processResultMessage.create(self(), actions.get("nav")).setParams(msg);
    }

    void goToNavigation(GenerateSubnetworkReplyMessage msg, UiParamsMessageResultCreator rc) throws MasException, StorageException{
        rc.processResultMessage.create(self(), actions.get("nav"));
    }

    void goToNavigation(ProcessSubnetworkReplyMessage msg, UiParamsMessageResultCreator rc) throws MasException, StorageException{
        rc.processResultMessage.create(self(), actions.get("nav"));
    }

    /**
     * Linear search by toString over all specifier constants. Any unmatched text, null included,
     * falls through to a StorageException that quotes the input.
     */
    RelationSpecifierType strToSp(String relSp) throws StorageException {
        for (RelationSpecifierType sp : RelationSpecifierType.values()) {
            if (sp.toString().equals(relSp)) return sp;
        }
        throw new StorageException("Указан недопустимый спецификатор отношения '" + relSp + "'");
    }

    RelationRestrictorType getRestrictorType(boolean canCreateLink, boolean canCreateConcept, boolean canCreateClonedConcept) {
        if (canCreateLink && !canCreateConcept && !canCreateClonedConcept) return RelationRestrictorType.LINK_ONLY;
        if (!canCreateLink && canCreateConcept && !canCreateClonedConcept) return RelationRestrictorType.NEW_ONLY;
        if (!canCreateLink && !canCreateConcept && canCreateClonedConcept) return RelationRestrictorType.CLONE_ONLY;
        if (canCreateLink && canCreateConcept && !canCreateClonedConcept) return RelationRestrictorType.LINK_NEW;
        if (canCreateLink && !canCreateConcept) return RelationRestrictorType.LINK_CLONE;
        if (!canCreateLink && canCreateConcept) return RelationRestrictorType.NEW_CLONE;
        if (canCreateLink) return RelationRestrictorType.ALL;
        return RelationRestrictorType.NONE;
    }

    /**
     * Parses the text form of a value into the Java object stored for the given sort. Bad input
     * raises IllegalArgumentException, and only an unhandled sort raises StorageException.
     */
    Object stringedValueToObject(String value, ValueType valueType, boolean getByteArray)
                                throws StorageException {
        switch (valueType) {
            case STRING: return value;
            case INTEGER: {
                try {
                    // "42" becomes 42L. Non-numeric text, or a value too large for a long, is
                    // reported with the sort's readable name.
                    return Long.parseLong(value);
                } catch (NumberFormatException | NullPointerException ex) {
                    throw new IllegalArgumentException("Задано недопустимое значение '" + value + "' типа '" + ValueType.INTEGER.toHumanString() + "'");
                }
            }
            case REAL: {
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException | NullPointerException ex) {
                    throw new IllegalArgumentException("Задано недопустимое значение '" + value + "' типа '" + ValueType.REAL.toHumanString() + "'");
                }
            }
            case BOOLEAN:
                // "+", "1" and "true" give true, and "-", "0" and "false" give false. Anything
                // else, such as "yes", is rejected with the accepted forms listed in the message.
                if (ParamChecker.equalsToSome(value, true, "true", "+", "1")) return true;
                if (ParamChecker.equalsToSome(value, true, "false", "-", "0")) return false;
                throw new IllegalArgumentException("Задано недопустимое значение '" + value + "' типа '" + ValueType.BOOLEAN.toHumanString() + "' (допустимыми значениями являются 'true', 'false', '+', '-', '1', '0')");
            case DATE:
                try {
                    return DataConverter.str2date(value);
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Задано недопустимое значение '" + value + "' типа '" + ValueType.DATE.toHumanString() + "' (допустимыми значениями являются значения в одном из следующих форматов: 'ДД.ММ.ГГГГ-чч:мм:сс.ссс', 'ДД.ММ.ГГГГ-чч:мм:сс', 'ДД.ММ.ГГГГ-чч:мм', 'ДД.ММ.ГГГГ')");
                }
            case BLOB:
                // With getByteArray the string is decoded into bytes by ConceptAndAttrUtils.
                // Otherwise its UTF-8 bytes are wrapped in a blob named "blob.dat".
                if (getByteArray) {
                    return new Blob(ConceptAndAttrUtils.getByteArray(value));
                } else return new Blob("blob.dat", value.getBytes(StandardCharsets.UTF_8));
        }
        throw new StorageException("Указан недопустимый сорт '" + valueType + "'");
    }

    /**
     * Builds the option list for a relation-specifier dropdown, marking the option whose text
     * equals selectedSpecifier. The choice depends on the concept type and on whether the meta
     * relation allows list ends, meaning any end specifier other than NOT_EMPTY_SET_ALTERNATIVES.
     */
    Json[] getNeededStringedRelSpecs(ConceptType conceptType, IRelation metaRelation, String selectedSpecifier, boolean linkToIruo) throws PlatformException {
        List<Json> specifierOptions = new ArrayList<>();
        boolean isList = metaRelation.getEndSp() != RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES;
        if (selectedSpecifier == null) {
            // A null selection becomes empty text so that the equals checks below can run with no
            // option selected.
            selectedSpecifier = "";
        }
        switch (conceptType) {
            // Terminal sorts get a fixed subset of specifier constants picked by ordinal, 8 of
            // them for lists and 4 otherwise, and linkToIruo has no effect here.
            case TERMINAL_SORT:
                RelationSpecifierType[] relSpecs;
                if (isList) {
                    relSpecs = new RelationSpecifierType[8];
                    relSpecs[0] = RelationSpecifierType.values()[2];
                    relSpecs[1] = RelationSpecifierType.values()[3];
                    relSpecs[2] = RelationSpecifierType.values()[4];
                    relSpecs[3] = RelationSpecifierType.values()[5];
                    relSpecs[4] = RelationSpecifierType.values()[10];
                    relSpecs[5] = RelationSpecifierType.values()[11];
                    relSpecs[6] = RelationSpecifierType.values()[8];
                    relSpecs[7] = RelationSpecifierType.values()[9];
                } else {
                    relSpecs = new RelationSpecifierType[4];
                    relSpecs[0] = RelationSpecifierType.values()[2];
                    relSpecs[1] = RelationSpecifierType.values()[4];
                    relSpecs[2] = RelationSpecifierType.values()[10];
                    relSpecs[3] = RelationSpecifierType.values()[8];
                }
                for (RelationSpecifierType relSpec : relSpecs) {
                    specifierOptions.add(uij.jklass("iwe-option", uij.joption(relSpec.toString(), relSpec.toString(), relSpec.prompt(), selectedSpecifier.equals(relSpec.toString()))));
                }
                break;
            case TERMINAL_VALUE:
                // Terminal values offer ordinals 0 and 1 when the relation is a list. With a step
                // of 2 only ordinal 0 is offered.
                int step = isList ? 1 : 2;
                for (int i = 0; i < 2; i += step) {
                    RelationSpecifierType relSpec = RelationSpecifierType.values()[i];
                    specifierOptions.add(uij.jklass("iwe-option", uij.joption(relSpec.toString(), relSpec.toString(), relSpec.prompt(), selectedSpecifier.equals(relSpec.toString()))));
                }
                break;
            default:
                if (isList) {
                    relSpecs = new RelationSpecifierType[11];
                    relSpecs[0] = RelationSpecifierType.values()[0];
                    relSpecs[1] = RelationSpecifierType.values()[1];
                    relSpecs[2] = RelationSpecifierType.values()[2];
                    relSpecs[3] = RelationSpecifierType.values()[3];
                    relSpecs[4] = RelationSpecifierType.values()[4];
                    relSpecs[5] = RelationSpecifierType.values()[5];
                    relSpecs[6] = RelationSpecifierType.values()[10];
                    relSpecs[7] = RelationSpecifierType.values()[11];
                    relSpecs[8] = RelationSpecifierType.values()[8];
                    relSpecs[9] = RelationSpecifierType.values()[9];
                    relSpecs[10] = RelationSpecifierType.values()[6];
                } else {
                    relSpecs = new RelationSpecifierType[6];
                    relSpecs[0] = RelationSpecifierType.values()[0];
                    relSpecs[1] = RelationSpecifierType.values()[2];
                    relSpecs[2] = RelationSpecifierType.values()[4];
                    relSpecs[3] = RelationSpecifierType.values()[10];
                    relSpecs[4] = RelationSpecifierType.values()[8];
                    relSpecs[5] = RelationSpecifierType.values()[6];
                }
                // With linkToIruo the leading entries are skipped, 2 for lists and 1 otherwise,
                // and some later positions are dropped. For a list the kept ordinals are 2, 3, 4,
                // 5, 10, 11 and 6, with positions 8 and 9 dropped. Otherwise they are 2, 4, 10 and
                // 6, with position 4 dropped.
                int start = !linkToIruo ? 0 : (isList ? 2 : 1);
                boolean addSpec = true;
                for (int i = start; i < relSpecs.length; i++) {
                    if (linkToIruo) {
                        if (isList) {
                            if (i == 8 || i == 9) {
                                addSpec = false;
                            }
                        } else {
                            if (i == 4) {
                                addSpec = false;
                            }
                        }
                    }
                    if (addSpec) {
                        specifierOptions.add(uij.jklass("iwe-option", uij.joption(relSpecs[i].toString(), relSpecs[i].toString(), relSpecs[i].prompt(), selectedSpecifier.equals(relSpecs[i].toString()))));
                    }
                    // addSpec is reset on every pass, so each skip applies only to the position
                    // that set it.
                    addSpec = true;
                }
                break;
        }
        return specifierOptions.toArray(new Json[specifierOptions.size()]);
    }

    String getServicePage() throws StorageException {
        // Returns null when the running service's solver inforesource name is not a key of
        // solversPages.
        return solversPages.get(((ISolverInt)runningService.getService().getSolver()).getSolverInforesource().getName());
    }

    boolean isIweIwvService() throws StorageException {
        // True only when the solver inforesource's full Fund name is the editor or the viewer
        // under the edit-view folder.
        return ParamChecker.equalsToSome(FundUtils.getInforesourceFullName(((ISolverInt)runningService.getService().getSolver()).getSolverInforesource()),
                Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Редактор инфоресурсов"),
                Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Просмотрщик инфоресурсов"));
    }

    /**
     * Classifies an inforesource by the full name of its meta inforesource against the agent,
     * solver, service and message-template structures.
     */
    boolean isSoftwareIr(IInforesource ir) throws StorageException {
        return ParamChecker.equalsToSome(FundUtils.getInforesourceFullName(ir.getMetaInforesource()),
                Pathes.join(Names.AGENT_STRUCTURE_FULL_NAME), Pathes.join(Names.SOLVER_STRUCTURE_FULL_NAME),
                Pathes.join(Names.SERVICE_STRUCTURE_FULL_NAME), Pathes.join(Names.SOLVER_STRUCTURE_FULL_NAME),
                Pathes.join(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME));
    }

    /**
     * Looks for the Fund section named sectionName, then checks whether any given inforesource's
     * root sits in a folder that lies in that section. The first match returns true.
     */
    boolean checkIrsInSection(String sectionName, IInforesource[] irs) throws StorageException {
        IConcept section = fundRoot.getDirectSuccessor(sectionName);
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, len = irs.length; i < len; i++) {
            IConcept irSection = null;
            try {
                // A failed predecessor lookup is swallowed, which leaves irSection null, and that
                // null is then passed to section.is.
                irSection = ((IInforesourceInt)irs[i]).getRoot().getDirectPredecessorByMeta(folderMetaConcept).getDirectPredecessorByMeta(partitionMetaConcept);
            } catch (StorageException ignored) {}
            if (section.is(irSection)) return true;
        }
        return false;
    }

    /**
     * Same test as checkIrsInSection, but compared with one given folder, the direct folder
     * predecessor of each root.
     */
    boolean checkIrsInFolder(IConcept folder, IInforesource[] irs) throws StorageException {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, len = irs.length; i < len; i++) {
            IConcept irFolder = null;
            try {
                irFolder = ((IInforesourceInt)irs[i]).getRoot().getDirectPredecessorByMeta(folderMetaConcept);
            } catch (StorageException ignored) {}
            if (folder.is(irFolder)) return true;
        }
        return false;
    }

    boolean checkIrInIrs(IInforesource irr, IInforesource[] irs) throws StorageException {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, len = irs.length; i < len; i++) {
            if (irr.is(irs[i])) return true;
        }
        return false;
    }

    /**
     * Keeps only outgoing relations whose meta relation end is the list-element or
     * alternative-variant concept, in the original order.
     */
    List<IRelationInt> getOutRelationsInMeta(IConceptInt concept) throws StorageException {
        List<IRelationInt> outcomingRelations = new ArrayList<>();
        for (IRelationInt outcomingRelation : concept.getOutcomingRelations()) {
            IConcept metaEnd = outcomingRelation.getMetaRelationEnd();
            if (metaEnd.is(listElementConceptId) || metaEnd.is(altVariantConceptId))
                outcomingRelations.add(outcomingRelation);
        }
        return outcomingRelations;
    }

    /**
     * Collects incoming relations and then drops those that begin in the Fund structure
     * inforesource, or in an inforesource whose meta is the users, logs, running-services or one
     * of the UI-controller structures, or in a service not placed in the Fund. What is left are
     * references that a user-level inforesource makes to this concept.
     */
    IRelationInt[] getIncomingRelations(IConceptInt concept, boolean onlyFromOtherIrs) throws StorageException {
        List<IRelationInt> relsFromOtherIrs = new ArrayList<>();
        IInforesource fundIr = fundRoot.getInforesource();
        IInforesource usersStructureIr = userStructureRoot.getInforesource();
        IRelationInt[] incomingRelations = onlyFromOtherIrs ? concept.getIncomingRelations(false) : concept.getIncomingRelations();
        for (IRelationInt inRelation : incomingRelations) {
            IConcept c = inRelation.getBegin();
            IInforesource ir = c.getInforesource();
            IInforesource metaIr = ir.getMetaInforesource();
            if (!ir.is(fundIr) && !metaIr.is(usersStructureIr) &&
                    !metaIr.is(logsStructureIr) && !metaIr.is(runningServicesStructureIr) &&
                    !metaIr.is(IweIwvUiControllerIr) && !metaIr.is(ExIweExIwvUiControllerIr) &&
                    !metaIr.is(ExIweJSUiControllerIr) && !isShadowService(ir, metaIr))
                relsFromOtherIrs.add(inRelation);
        }
        return relsFromOtherIrs.toArray(new IRelationInt[relsFromOtherIrs.size()]);
    }

    /**
     * Combines the relations returned by getIncomingRelations(true) with the filtered
     * other-inforesource relations. A summary appears only when there are more than one: 3
     * relations from 2 inforesources give "число входящих отношений - 3 (число инфоресурсов - 2)".
     * Zero or one relation yields null.
     */
    String getIncomingRelationsBriefInfo(IConceptInt concept) throws StorageException {
        IRelationInt[] relsFromSameIr = concept.getIncomingRelations(true);
        IRelationInt[] relsFromOtherIrs = getIncomingRelations(concept, true);
        IRelationInt[] incomingRelations = ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs);
        if (incomingRelations.length > 1) {
            Set<Long> irSet = new HashSet<>();
            for (IRelation inRelation : incomingRelations) {
                // Inforesources are counted by id in a set, so several relations from the same
                // inforesource count once.
                irSet.add(((IInforesourceInt)inRelation.getBegin().getInforesource()).getId());
            }
            return "число входящих отношений - " + incomingRelations.length + " (число инфоресурсов - " + irSet.size() + ")";
        }
        return null;
    }

    /**
     * The icon is shown only for a non-empty relation list outside view-only, link and read-only
     * modes. When switching from a list to alternatives, the end names or values must also be
     * unique: ends "a", "b", "a" hide it, because alternatives with duplicate ends would be
     * created.
     */
    boolean showInvertSetRelTypeIcon(boolean isViewOnly, boolean isLinkMode, boolean isReadOnlyMode, List<IRelationInt> outRels) throws StorageException {
        if (outRels!=null && outRels.size()>0) {
            boolean showInvertSetRelTypeIcon = !isViewOnly && !isLinkMode && !isReadOnlyMode;
            if (!showInvertSetRelTypeIcon) return false;
            if (invertFromListToAlt(outRels)) {
                Set<String> nameOrValuesSet = new HashSet<>();
                for (IRelation rel : outRels) {
                    if (!nameOrValuesSet.add(DataConverter.getConceptNameOrStringedValue(rel.getEnd()))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Decides the direction from the first relation alone, so the list must not be empty; get(0)
     * throws on an empty list.
     */
    boolean invertFromListToAlt(List<IRelationInt> outRels) throws StorageException {
        return outRels.get(0).getMetaRelationEnd().is(listElementConceptId);
    }

    /**
     * Builds a header followed by one link per group of 100 children, for groups firstGroupNumber
     * to lastGroupNumber inclusive, which gives last minus first plus 2 slots. The links carry act
     * "chg", the "показать группу детей" action.
     */
    Json[] getChildrenGroupLinksList(String headerName, int firstGroupNumber, int lastGroupNumber, IConceptInt concept, long relId) throws PlatformException {
        Json[] result = new Json[lastGroupNumber - firstGroupNumber + 2];
        result[0] = uij.jtext(headerName);
        for (int i = firstGroupNumber; i <= lastGroupNumber; i++) {
            int firstChildInGroup = (i - 1) * 100 + 1;
            int lastChildInGroup = i * 100;
            int lastChildNumber = concept.getOutcomingRelations().length;
            // The last group is clipped to the actual child count. With 250 children, group 3
            // spans 201 to 300 and is clipped to "[201..250]". With 201 children the same group
            // becomes "[201]".
            if (lastChildInGroup > lastChildNumber) lastChildInGroup = lastChildNumber;
            String borders = "[" + firstChildInGroup + ".." + lastChildInGroup + "]";
            if (firstChildInGroup == lastChildInGroup) borders = "[" + firstChildInGroup + "]";
            result[i - firstGroupNumber + 1] = uij.jlink(borders, "отобразить группу потомков",
                    ui.params("act", "chg",
                            "group", i,
                            "cId", concept.getId(),
                            "rId", relId));
        }
        return result;
    }

    /**
     * Interleaves a space element between neighbours, so 3 elements become 5: e0, space, e1,
     * space, e2. An empty array makes the target length -1, and the allocation throws
     * NegativeArraySizeException.
     */
    Json[] insertSpaces(Json[] ifElems) throws StorageException {
        Json[] result = new Json[ifElems.length * 2 - 1];
        result[0] = ifElems[0];
        for (int i = 1; i < ifElems.length; i++) {
            result[i * 2 - 1] = uij.jspace();
            result[i * 2] = ifElems[i];
        }
        return result;
    }

    /**
     * Reports a cycle when the intended child already lies on the parent's path to its root. It
     * also refuses a child that is the root of its own inforesource.
     */
    boolean checkLoopOrCycle(IConcept parent, IConcept child) throws StorageException{
        InforesourcePathes.PathElement[] path = InforesourcePathes.getPathToRoot(parent);
        for (InforesourcePathes.PathElement pathElem : path) {
            if (pathElem.concept.is(child)) return true;
        }
        return child.is(((IInforesourceInt)child.getInforesource()).getRoot());
    }

    /**
     * Builds a context-free grammar from the grammar inforesource reached through the lookup-table
     * concept, synthesizes a Word document for the subgraph and returns its plain text. Failures
     * come back as the returned text, not as exceptions, so the caller cannot tell an error from
     * content.
     */
    String synthesizeText(IConceptInt lookupTableGrammarConcept, IConcept metaSubGraphRoot, IConcept subGraphRoot) throws StorageException {
        IInforesourceInt grammarIr = (IInforesourceInt) lookupTableGrammarConcept.getDirectSuccessorByMeta("Язык описания грамматик")
                                                                                                                   .getInforesource();
        try {
            long start = System.currentTimeMillis();
            MethodResult mr = new Organizer(grammarIr).getGrammar((IConceptInt) metaSubGraphRoot);
            CFLanguage language = (CFLanguage) mr.getReturnData();
            L.info("На формирование грамматики затрачено время:  " + (System.currentTimeMillis() - start) + " мс.");

            start = System.currentTimeMillis();
            mr = new Synthesizer(language, subGraphRoot).synthesize();
            L.info("На синтез текстового представления затрачено время:  " + (System.currentTimeMillis() - start) + " мс.");
            if (mr.isError()) return mr.getDescription();

            XWPFDocument docx = (XWPFDocument) mr.getReturnData();
            String text = new XWPFWordExtractor(docx).getText();
            String message = mr.getDescription();
            // A non-empty description on a successful synthesis is kept as a warning appended
            // after the text.
            if (message != null && !"".equals(message)) text = text + "\nВнимание: " + message;
            return text;
        } catch (StorkException e) {
            return e.getInfo();
        }
    }

    /**
     * Unlike synthesizeText, the grammar is rewritten before parsing: enumerable rules are
     * transformed, optional elements are removed, then empty-delimiter and terminal enumerations
     * are handled, in that order. The parser then builds the subgraph under subGraphRootParent
     * using subGraphRootLabel.
     */
    MethodResult parseText(IConceptInt lookupTableGrammarConcept, IConcept metaSubGraphRoot, IConcept subGraphRootParent,
                                        String subGraphRootLabel, String text, IConcept subGraphRoot) throws StorageException, StorkException {
        IInforesourceInt grammarIr = (IInforesourceInt) lookupTableGrammarConcept.getDirectSuccessorByMeta("Язык описания грамматик")
                .getInforesource();
        MethodResult mr = new Organizer(grammarIr).getGrammar((IConceptInt) metaSubGraphRoot);
        CFLanguage language = (CFLanguage) mr.getReturnData();
        language.transformEnumerableRules();
        language.eliminateFacultativeElementsInRules();
        language.transformEnumerableRulesWithEmptyDelimeter();
        language.transformTerminalEnumerableRules();
        Parser parser = new Parser(text, language, subGraphRootParent, subGraphRootLabel, null);
        parser.setSubGraphRoot(subGraphRoot);
        try {
            return parser.parse();
        } catch (StorageException | StorkException ex) {
            // remove the partially built subgraph before rethrowing
            IConceptInt subGraphRootForDeletion = parser.getSubGraphRootForDeletion();
            if (subGraphRootForDeletion != null) {
                subGraphRootForDeletion.delete();
            }
            throw ex;
        }
    }

    /**
     * Pairs a concept with the relation through which it was reached.
     */
    static class ConceptRelation {
        IConceptInt concept;
        IRelationInt inRelation;

        ConceptRelation(IConceptInt targetConcept, IRelationInt relation) {
            concept = targetConcept;
            inRelation = relation;
        }
    }

    IConceptInt getConcept(long conceptId) throws StorageException {
        // Id 0 returns null without touching storage, and a cache miss reported as CacheException
        // also gives null, so callers must handle null.
        if (conceptId == 0) return null;
        try {
            return IacpaasToolboxImpl.get().storage().getConcept(conceptId);
        } catch (CacheException ex) {
            return null;
        }
    }

    boolean isShadowService(IInforesource serviceIr, IInforesource metaIr) throws StorageException{
        // A service inforesource counts as shadow only when its meta is the service structure and
        // the Fund path lookup fails.
        boolean isServiceIr = metaIr.is(((MasFacetImpl)IacpaasToolboxImpl.get().mas()).getServiceStructure()), isShadowService = false;
        if (isServiceIr) {
            // a service not placed in the Fund has no path there
            try {
                FundUtils.getInforesourcePath(serviceIr);
            } catch (StorageException ex) {
                isShadowService = true;
            }
        }
        return isServiceIr && isShadowService;
    }

    /**
     * Writes three entries, the operations info, source and bytecode, into a caller-owned stream
     * that is flushed but not closed. Each putNextEntry closes the previous entry, and any
     * IOException is wrapped in a StorageException.
     */
    void exportCodesToZipStream(ZipOutputStream os, IInforesourceInt processedInforesource) throws StorageException {
        try {
            ZipEntry zeOpsInfo = new ZipEntry("Operations.txt");
            os.putNextEntry(zeOpsInfo);
            String info = processedInforesource.getInforesourceOperationsInfo();
            // The info text is encoded as UTF-8, while the source bytes below come from the
            // no-argument getBytes.
            os.write(info.getBytes(StandardCharsets.UTF_8));

            ZipEntry zeOpsSource = new ZipEntry("Operations.java");
            os.putNextEntry(zeOpsSource);
            byte[] source = processedInforesource.getInforesourceOperationsSource().getBytes();
            os.write(source, 0, source.length);

            ZipEntry zeOpsBytecode = new ZipEntry("Operations.class");
            os.putNextEntry(zeOpsBytecode);
            byte[] bytecode = processedInforesource.getInforesourceOperationsBytecode().getBytes();
            os.write(bytecode, 0, bytecode.length);
            os.flush();
        } catch (IOException ex) {
            throw new StorageException(ex);
        }
    }

    /**
     * For a terminal value of sort blob, the blob's file name is shown rather than its contents.
     * Every other concept falls back to its name or its value as text.
     */
    String getConceptNameOrValueWithSortBlob(IConcept concept) throws StorageException {
        if (ConceptType.TERMINAL_VALUE == concept.getType() && ValueType.BLOB == concept.getValueType())
            return ((Blob)concept.getValue()).getName();
        return DataConverter.getConceptNameOrStringedValue(concept);
    }
}
