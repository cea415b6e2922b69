/*
 * Shared base for the agents that edit and view information resources. A static initializer
 * resolves storage handles, meta-concepts and lookup maps once per class load, and those values
 * are shared by all instances. Instance methods turn form strings into typed values, build UI
 * option lists and child-group paging links, inspect incoming and outgoing relations, and run
 * grammar-based text synthesis and parsing. They also write an information resource's operation
 * code into a zip stream and decide whether a user may see resource details. The per-instance
 * fields hold the current mode flags, UI helpers and the resource and concept being processed.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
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
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyMessage;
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

/**
 * Abstract, so concrete agents extend it and use its static handles and helper methods while
 * handling their own messages.
 */
abstract class EditViewHelper_Stem extends Agent {
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_Stem.class);

    /**
     * Bundles one creator per outgoing message type, each bound to this result creator, so a
     * single handler can emit window, process, subnetwork or string-return messages through one
     * object.
     */
    public static class UiParamsMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        final IweProcessMessage.Creator processResultMessage = new IweProcessMessage.Creator(this);
        final GenerateSubnetworkMessage.Creator generateSubnetworkResultMessage = new GenerateSubnetworkMessage.Creator(this);
        final ShowSubnetworkMessage.Creator showSubnetworkResultMessage = new ShowSubnetworkMessage.Creator(this);
        final ProcessSubnetworkMessage.Creator processSubnetworkResultMessage = new ProcessSubnetworkMessage.Creator(this);
        final DeleteSubnetworkMessage.Creator deleteSubnetworkResultMessage = new DeleteSubnetworkMessage.Creator(this);
        final UiReturnStringMessage.Creator uiReturnStringResultMessage = new UiReturnStringMessage.Creator(this);

        public UiParamsMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Maps a solver information resource's name to the UI page key returned by getServicePage;
     * filled in the static initializer.
     */
    protected static Map<String, String> solversPages;

    /**
     * Maps short action codes to the Russian action labels used as the action name of process
     * messages, as goToNavigation does with "nav".
     */
    static Map<String, String> actions;

    /**
     * Ids of the storage's list-element and alternative-variant concepts; getOutRelationsInMeta
     * and invertFromListToAlt compare relation meta ends against them.
     */
    protected static long listElementConceptId;
    protected static long altVariantConceptId;
    static long iruoRootId;
    /**
     * Root of the fund structure resource; checkIrsInSection looks sections up among its direct
     * successors by name.
     */
    static IConceptInt fundRoot;
    protected static IInforesourceInt formulasStructureIr;
    protected static IInforesourceInt langResStructureIr;
    /**
     * Partition and folder meta-concepts, taken from the fund meta-structure; checkIrsInSection
     * and checkIrsInFolder use them to climb from a resource root to its folder and partition.
     */
    static IConceptInt partitionMetaConcept;
    static IConceptInt folderMetaConcept;
    protected static IConceptInt userStructureRoot;
    static IConceptInt myFundMetaConcept;
    static IInforesource logsStructureIr;
    static IInforesource runningServicesStructureIr;

    /**
     * Controller and solver resources looked up by name in the edit-view folder; isIweIwvService
     * and isIwvService compare the running service's solver against the two solver resources.
     */
    static IInforesourceInt ExIweExIwvUiControllerIr;

    static IInforesourceInt ExViewJSUiControllerIr;

    static IInforesourceInt IwvSolverIr;

    static IInforesourceInt IweSolverIr;

    /**
     * Resolved below by a two-step path inside the extensible editor-viewer controller resource,
     * starting at its local data structure.
     */
    static IConceptInt bufferMetaConcept;

    static {
        // All lookups share one try, so a StorageException stops at the first failing lookup and
        // the fields after it keep their default values; the two maps are created first and are
        // still filled after the catch.
        try {
            solversPages = new HashMap<>();

            actions = new HashMap<>();

            StorageFacet sf = IacpaasToolboxImpl.get().storage();
            listElementConceptId = sf.getListElementConceptId();
            altVariantConceptId = sf.getAltVariantConceptId();
            // Id of the root concept of the storage's initial information resource.
            iruoRootId = sf.getInitialInforesource().getRoot().getId();
            fundRoot = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot();
            formulasStructureIr = sf.getInforesource(Names.CONTEXT_CONDITIONS_STRUCTURE_FULL_NAME);
            langResStructureIr = sf.getInforesource(Names.LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME);
            // The folder meta-concept is taken as a direct successor of the partition
            // meta-concept, so this line must run before the next one.
            partitionMetaConcept = sf.getInforesource(Names.FUND_META_STRUCTURE_FULL_NAME).getRoot().getDirectSuccessor("раздел");
            folderMetaConcept = partitionMetaConcept.getDirectSuccessor("папка");
            userStructureRoot = sf.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME).getRoot();
            // Looked up as a direct successor of the users-services structure root, which is
            // resolved on the previous line.
            myFundMetaConcept = userStructureRoot.getDirectSuccessor("Мой Фонд");
            logsStructureIr = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).getLogStructure();
            runningServicesStructureIr = sf.getInforesource(Names.RUNNING_SERVICE_STRUCTURE_FULL_NAME);
            // Each Pathes.join call builds a full name under the edit-view folder, with the
            // resource name as the last element.
            ExIweExIwvUiControllerIr = sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Интерфейсный контроллер расширяемых редакторов-просмотрщиков инфоресурсов"));
            ExViewJSUiControllerIr = sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Интерфейсный контроллер JavaScript просмотрщиков инфоресурсов"));
            IwvSolverIr = sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Просмотрщик инфоресурсов"));
            IweSolverIr = sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Редактор инфоресурсов"));
            bufferMetaConcept = ExIweExIwvUiControllerIr.getSuccessor(Pathes.join("локальная структура данных", "\uD83D\uDCCB"));

        } catch (StorageException e) {
            // Only prints the stack trace; class loading goes on and the map filling below still
            // runs.
            e.printStackTrace();
        }

        // Keys are solver resource names; getServicePage looks them up by the exact name of the
        // running service's solver resource.
        solversPages.put("Редактор инфоресурсов", "Iwe");
        solversPages.put("Просмотрщик инфоресурсов", "Iwv");
        solversPages.put("Конструктор запросов", "Queries");
        solversPages.put("Редактор библиотеки операций", "LibOper");


        // Each key is a short code and each value is the label sent as the action name;
        // goToNavigation reads the "nav" entry.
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
        actions.put("swag", "отключить включить автопорождение");
        actions.put("srch", "поиск");
        actions.put("quot", "кавычка");
        actions.put("long", "долгая проверка");
    }

    /**
     * Sends a navigation process message to this agent itself, with the incoming UI parameters
     * copied via setParams.
     */
    void goToNavigation(UiParamsMessage msg, UiParamsMessageResultCreator rc) throws MasException, StorageException {
        rc.processResultMessage.create(self(), actions.get("nav")).setParams(msg);
    }

    /**
     * After a generate-subnetwork reply, navigation is requested with callExternalAgents set to
     * "show"; the reply's own content is not read.
     */
    void goToNavigation(GenerateSubnetworkReplyMessage msg, UiParamsMessageResultCreator rc) throws MasException, StorageException {
        rc.processResultMessage.create(self(), actions.get("nav"))
                .addParam("callExternalAgents", "show");
    }

    /**
     * After a show-subnetwork reply the flag is "false", which differs from the generate and
     * process replies.
     */
    void goToNavigation(ShowSubnetworkReplyMessage msg, UiParamsMessageResultCreator rc) throws MasException, StorageException {
        rc.processResultMessage.create(self(), actions.get("nav"))
                .addParam("callExternalAgents", "false");
    }

    /**
     * Same as the generate-subnetwork case: navigation with callExternalAgents "show".
     */
    void goToNavigation(ProcessSubnetworkReplyMessage msg, UiParamsMessageResultCreator rc) throws MasException, StorageException {
        rc.processResultMessage.create(self(), actions.get("nav"))
                .addParam("callExternalAgents", "show");
    }

    /**
     * After a delete-subnetwork reply the flag is "true".
     */
    void goToNavigation(DeleteSubnetworkReplyMessage msg, UiParamsMessageResultCreator rc) throws MasException, StorageException {
        rc.processResultMessage.create(self(), actions.get("nav"))
                .addParam("callExternalAgents", "true");
    }

    /**
     * Linear search over the enum by its toString text, not by its constant name. A null or
     * unknown string matches nothing and ends in a StorageException.
     */
    RelationSpecifierType strToSp(String relSp) throws StorageException {
        for (RelationSpecifierType sp : RelationSpecifierType.values()) {
            if (sp.toString().equals(relSp)) {
                return sp;
            }
        }
        throw new StorageException("Указан недопустимый спецификатор отношения '" + relSp + "'");
    }

    /**
     * Maps the three permission flags to a restrictor. The first four branches cover exact
     * patterns; the later ones catch what is left. For example, (true,false,true) reaches
     * LINK_CLONE, (false,true,true) reaches NEW_CLONE, (true,true,true) reaches ALL and
     * (false,false,false) reaches NONE.
     */
    RelationRestrictorType getRestrictorType(boolean canCreateLink, boolean canCreateConcept, boolean canCreateClonedConcept) {
        if (canCreateLink && !canCreateConcept && !canCreateClonedConcept) {
            return RelationRestrictorType.LINK_ONLY;
        } else if (!canCreateLink && canCreateConcept && !canCreateClonedConcept) {
            return RelationRestrictorType.NEW_ONLY;
        } else if (!canCreateLink && !canCreateConcept && canCreateClonedConcept) {
            return RelationRestrictorType.CLONE_ONLY;
        } else if (canCreateLink && canCreateConcept && !canCreateClonedConcept) {
            return RelationRestrictorType.LINK_NEW;
        } else if (canCreateLink && !canCreateConcept) {
            return RelationRestrictorType.LINK_CLONE;
        } else if (!canCreateLink && canCreateConcept) {
            return RelationRestrictorType.NEW_CLONE;
        } else if (canCreateLink) {
            return RelationRestrictorType.ALL;
        } else {
            return RelationRestrictorType.NONE;
        }
    }

    /**
     * Parses a form string into the Java object for the given sort. Bad INTEGER, REAL or BOOLEAN
     * input gives an IllegalArgumentException with a readable message, while an unknown sort gives
     * a StorageException.
     */
    Object stringedValueToObject(String value, ValueType valueType, boolean getByteArray) throws StorageException {
        switch (valueType) {
            case STRING:
                return value;
            case INTEGER:
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException | NullPointerException ex) {
                    throw new IllegalArgumentException("Задано недопустимое значение '" + value + "' типа '" + ValueType.INTEGER.toHumanString() + "'");
                }
            case REAL:
                try {
                    // Commas, slashes and the two listed Cyrillic letters become decimal points
                    // before parsing, so "3,5" yields 3.5.
                    String val = value.replaceAll("[,/юб]", ".");
                    return Double.parseDouble(val);
                } catch (NumberFormatException | NullPointerException ex) {
                    throw new IllegalArgumentException("Задано недопустимое значение '" + value + "' типа '" + ValueType.REAL.toHumanString() + "'");
                }
            case BOOLEAN:
                // Accepts the listed true and false spellings; anything else, such as "yes", is
                // rejected with the list of allowed values.
                if (ParamChecker.equalsToSome(value, true, new String[]{"true", "истина", "+", "1"})) {
                    return true;
                } else if (ParamChecker.equalsToSome(value, true, new String[]{"false", "ложь", "-", "0"})) {
                    return false;
                } else {
                    throw new IllegalArgumentException("Задано недопустимое значение '" + value + "' типа '" + ValueType.BOOLEAN.toHumanString() + "' (допустимыми значениями являются 'true', 'false', 'истина', 'ложь', '+', '-', '1', '0')");
                }
            case DATE:
                try {
                    // Tries the ISO local date-time form first and reads it in the system default
                    // time zone. Any failure, including null, falls back to
                    // DataConverter.str2date.
                    LocalDateTime ldt = LocalDateTime.parse(value);
                    return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
                } catch (Exception ex) {
                    return DataConverter.str2date(value);
                }
            case BLOB:
                // With getByteArray the string is converted by ConceptAndAttrUtils.getByteArray.
                // Otherwise its UTF-8 bytes are stored under the fixed name "blob.dat".
                if (getByteArray) {
                    return new Blob(ConceptAndAttrUtils.getByteArray(value));
                } else {
                    return new Blob("blob.dat", value.getBytes(StandardCharsets.UTF_8));
                }
            default:
                throw new StorageException("Указан недопустимый сорт '" + valueType + "'");
        }
    }

    /**
     * Builds the specifier dropdown options for a new relation. The candidate specifiers are
     * picked by ordinal position in RelationSpecifierType.values(), depending on the concept type
     * and on whether the meta relation end is a list. The option whose text equals
     * selectedSpecifier is marked selected.
     */
    Json[] getNeededStringedRelSpecs(ConceptType conceptType, RelationSpecifierType metaRelEndSp, String selectedSpecifier, boolean linkToIruo) throws PlatformException {
        List<Json> specifierOptions = new ArrayList<>();
        // Anything other than NOT_EMPTY_SET_ALTERNATIVES counts as a list.
        boolean isList = metaRelEndSp != RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES;
        if (selectedSpecifier == null) {
            // Null becomes empty so the equals calls below need no null check; with an empty
            // selection no option matches.
            selectedSpecifier = "";
        }
        RelationSpecifierType[] relSpecs;
        switch (conceptType) {
            case TERMINAL_SORT:
                if (isList) {
                    // List case: eight ordinals in this display order. The non-list case below
                    // keeps four of them.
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
                for (RelationSpecifierType relSpec: relSpecs) {
                    specifierOptions.add(uij.jklass("iwe-option", uij.joption(relSpec.toString(), relSpec.toString(), relSpec.prompt(), selectedSpecifier.equals(relSpec.toString()))));
                }
                break;
            case TERMINAL_VALUE:
                // Only ordinals 0 and 1 are considered. A step of 1 offers both, a step of 2
                // offers only ordinal 0.
                int step = isList ? 1 : 2;
                for (int i = 0; i < 2; i += step) {
                    RelationSpecifierType relSpec = RelationSpecifierType.values()[i];
                    specifierOptions.add(uij.jklass("iwe-option", uij.joption(relSpec.toString(), relSpec.toString(), relSpec.prompt(), selectedSpecifier.equals(relSpec.toString()))));
                }
                break;
            default:
                if (isList) {
                    // Eleven candidates for the list case and six for the non-list case. Index
                    // positions in relSpecs, not ordinals, drive the skipping below.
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
                // When linking to the initial resource, the first two list positions or the first
                // non-list position are dropped. For example, a list with linkToIruo starts at
                // index 2 and also skips indexes 8 and 9, leaving 7 options.
                int start = !linkToIruo ? 0 : isList ? 2 : 1;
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
                    // Reset after every index so a skip affects only that one position.
                    addSpec = true;
                }
        }
        return specifierOptions.toArray(new Json[specifierOptions.size()]);
    }

    String getServicePage() throws StorageException {
        // Returns null when the solver's resource name is not a key of solversPages.
        return solversPages.get(((ISolverInt)runningService.getService().getSolver()).getSolverInforesource().getName());
    }

    boolean isIweIwvService() throws StorageException {
        IInforesourceInt solverIr = ((ISolverInt)runningService.getService().getSolver()).getSolverInforesource();
        // True when the running service's solver resource is either the editor solver or the
        // viewer solver resource.
        return solverIr.is(IweSolverIr) || solverIr.is(IwvSolverIr);
    }

    boolean isIwvService() throws StorageException {
        return IwvSolverIr.is(((ISolverInt)runningService.getService().getSolver()).getSolverInforesource());
    }

    boolean isSoftwareIr(IInforesource ir) throws StorageException {
        // Compares the full name of the resource's meta-resource against the structure names of
        // agents, solvers, services and message templates.
        return ParamChecker.equalsToSome(FundUtils.getInforesourceFullName(ir.getMetaInforesource()), new String[]{
                Pathes.join(Names.AGENT_STRUCTURE_FULL_NAME),
                Pathes.join(Names.SOLVER_STRUCTURE_FULL_NAME),
                Pathes.join(Names.SERVICE_STRUCTURE_FULL_NAME),
                Pathes.join(Names.SOLVER_STRUCTURE_FULL_NAME),
                Pathes.join(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME)
        } );
    }

    boolean checkIrsInSection(String sectionName, IInforesource[] irs) throws StorageException {
        // The section is found by name among the fund root's direct successors. Each resource's
        // section is reached by climbing from its root to the folder, then to the partition.
        IConcept section = fundRoot.getDirectSuccessor(sectionName);
        IInforesourceInt ir;
        for (IInforesource irr: irs) {
            ir = (IInforesourceInt) irr;
            IConcept irSection = null;
            try {
                // If the climb throws, irSection stays null and that resource is skipped as not
                // matching; the first match returns true at once.
                irSection = ir.getRoot().getDirectPredecessorByMeta(folderMetaConcept).getDirectPredecessorByMeta(partitionMetaConcept);
            } catch (StorageException ignore) {}
            if (section.is(irSection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same climb as checkIrsInSection, but stops at the folder level and compares with the given
     * folder concept.
     */
    boolean checkIrsInFolder(IConcept folder, IInforesource[] irs) throws StorageException {
        IInforesourceInt ir;
        for (IInforesource irr: irs) {
            ir = (IInforesourceInt) irr;
            IConcept irFolder = null;
            try {
                irFolder = ir.getRoot().getDirectPredecessorByMeta(folderMetaConcept);
            } catch (StorageException ignore) {}
            if (folder.is(irFolder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Membership test using the storage's is() identity check rather than equals.
     */
    boolean checkIrInIrs(IInforesource irr, IInforesource[] irs) throws StorageException {
        for (IInforesource ir: irs) {
            if (irr.is(ir)) {
               return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the outgoing relations whose meta relation end is the list-element or
     * alternative-variant concept; other outgoing relations are dropped.
     */
    List<IRelationInt> getOutRelationsInMeta(IConceptInt concept) throws StorageException {
        List<IRelationInt> outcomingRelations = new ArrayList<>();
        for (IRelationInt outcomingRelation: concept.getOutcomingRelations()) {
            IConcept metaEnd = outcomingRelation.getMetaRelationEnd();
            if (metaEnd.is(listElementConceptId) || metaEnd.is(altVariantConceptId)) {
                outcomingRelations.add(outcomingRelation);
            }
        }
        return outcomingRelations;
    }

    IRelationInt[] getIncomingRelations(IConceptInt concept, boolean onlyFromOtherIrs) throws StorageException {
        List<IRelationInt> relsFromOtherIrs = new ArrayList<>();
        // The flag picks which storage overload supplies the relations. In both cases, relations
        // starting in a system resource are filtered out below.
        IRelationInt[] incomingRelations = onlyFromOtherIrs ? concept.getIncomingRelations(false) : concept.getIncomingRelations();
        for (IRelationInt inRelation : incomingRelations) {
            IConcept c = inRelation.getBegin();
            IInforesourceInt ir = (IInforesourceInt) c.getInforesource();
            if (!ir.isSystem()) {
                relsFromOtherIrs.add(inRelation);
            }
        }
        return relsFromOtherIrs.toArray(new IRelationInt[relsFromOtherIrs.size()]);
    }

    /**
     * Returns null unless there are at least two incoming relations in all. For example, three
     * relations from two resources give "число входящих отношений - 3 (число инфоресурсов - 2)".
     */
    String getIncomingRelationsBriefInfo(IConceptInt concept) throws StorageException {
        IRelationInt[] relsFromSameIr = concept.getIncomingRelations(true);
        IRelationInt[] relsFromOtherIrs = getIncomingRelations(concept, true);
        // Joins same-resource relations with the non-system ones from other resources; each
        // resource is counted once through its id set.
        IRelationInt[] incomingRelations = ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs);
        if (incomingRelations.length > 1) {
            Set<Long> irSet = new HashSet<>();
            for (IRelation inRelation: incomingRelations) {
                irSet.add(((IInforesourceInt)inRelation.getBegin().getInforesource()).getId());
            }
            return "число входящих отношений - " + incomingRelations.length + " (число инфоресурсов - " + irSet.size() + ")";
        }
        return null;
    }

    /**
     * True for a non-null, non-empty list; null counts as having none.
     */
    boolean hasOutrelsToInvertSetRelType(List<IRelationInt> outRels) {
        if (outRels != null && outRels.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only for a list-to-alternatives switch: returns true as soon as two relation ends share a
     * name or stringed value, since alternatives would then hold duplicates.
     */
    boolean showDisabledInvertSetRelTypeIcon(List<IRelationInt> outRels, boolean invertFromListToAlt) throws StorageException {
        if (invertFromListToAlt) {
            Set<String> nameOrValuesSet = new HashSet<>();
            for (IRelation rel : outRels) {
                if (!nameOrValuesSet.add(DataConverter.getConceptNameOrStringedValue(rel.getEnd()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides the direction from the first relation alone, so the list must be non-empty, for
     * example after hasOutrelsToInvertSetRelType returns true.
     */
    boolean invertFromListToAlt(List<IRelationInt> outRels) throws StorageException {
        return outRels.get(0).getMetaRelationEnd().is(listElementConceptId);
    }

    /**
     * Builds paging links over a concept's children, grouped by 100 per group. With startNOTend it
     * builds the links before the current group, otherwise the links after it. Each link sends the
     * "chg" action with the group number, concept id and relation id.
     */
    Json[] getChildrenGroupLinksList(int currGroupNumber, IConceptInt concept, long relId, boolean startNOTend) throws PlatformException {
        final String SHOW_GROUP_HINT = "отобразить группу потомков";
        LinkedList<Json> result = new LinkedList<>();
        if (startNOTend) {
            boolean firstGroupShown = false;
            // Up to four preceding groups, added at the front so they end up in ascending order.
            for (int i = currGroupNumber - 1; i >= 1 && i >= currGroupNumber - 4; --i) {
                result.addFirst(uij.jlink(makeGroupRepresentation(i, concept), SHOW_GROUP_HINT, ui.params("act", "chg", "group", i, "cId", concept.getId(), "rId", relId)));
                if (i ==1) {
                    firstGroupShown = true;
                }
            }
            // Adds farther groups by dividing by 10. For current group 57 this gives 53–56, then
            // 47, then 4, then group 1, each separated by "...", so the final order is 1 … 4 … 47
            // … 53 54 55 56.
            for (int i = currGroupNumber - 10; i > 1 && !firstGroupShown; i /= 10) {
                result.addFirst(uij.jtext("..."));
                result.addFirst(uij.jlink(makeGroupRepresentation(i, concept), SHOW_GROUP_HINT, ui.params("act", "chg", "group", i, "cId", concept.getId(), "rId", relId)));
            }
            // Group 1 is always reachable: it is prepended with "..." unless the close-range loop
            // already showed it.
            if (!firstGroupShown) {
                result.addFirst(uij.jtext("..."));
                result.addFirst(uij.jlink(makeGroupRepresentation(1, concept), SHOW_GROUP_HINT, ui.params("act", "chg", "group", 1, "cId", concept.getId(), "rId", relId)));
            }
        } else {
            // Number of groups is the child count divided by 100, rounded up: 5750 children give
            // 58 groups.
            int maxGroupNumber = Double.valueOf(Math.ceil(((double) concept.getOutcomingRelations().length) / 100)).intValue();
            boolean lastGroupShown = false;
            for (int i = currGroupNumber + 1; i <= maxGroupNumber && i <= currGroupNumber + 4; ++i) {
                result.addLast(uij.jlink(makeGroupRepresentation(i, concept), SHOW_GROUP_HINT, ui.params("act", "chg", "group", i, "cId", concept.getId(), "rId", relId)));
                if (i ==maxGroupNumber) {
                    lastGroupShown = true;
                }
            }
            // Multiplies by 10 for farther groups. With 58 groups and current group 3 this yields
            // 4–7, then 13, then the last group 58, separated by "...".
            for (int i = currGroupNumber + 10; i < maxGroupNumber && !lastGroupShown; i *= 10) {
                result.addLast(uij.jtext("..."));
                result.addLast(uij.jlink(makeGroupRepresentation(i, concept), SHOW_GROUP_HINT, ui.params("act", "chg", "group", i, "cId", concept.getId(), "rId", relId)));
            }
            if (!lastGroupShown) {
                result.addLast(uij.jtext("..."));
                result.addLast(uij.jlink(makeGroupRepresentation(maxGroupNumber, concept), SHOW_GROUP_HINT, ui.params("act", "chg", "group", maxGroupNumber, "cId", concept.getId(), "rId", relId)));
            }
        }
        return result.toArray(new Json[0]);
    }

    /**
     * Labels group i by its child range, clipped to the real child count. With 250 children, group
     * 3 is "[201…250]"; with 201 children it collapses to "[201]".
     */
    String makeGroupRepresentation(int i, IConceptInt concept) throws StorageException {
        int firstChildInGroup = (i - 1) * 100 + 1;
        int lastChildInGroup = i * 100;
        int lastChildNumber = concept.getOutcomingRelations().length;
        if (lastChildInGroup > lastChildNumber) {
            lastChildInGroup = lastChildNumber;
        }
        String borders = "[" + firstChildInGroup + "…" + lastChildInGroup + "]";
        if (firstChildInGroup == lastChildInGroup) {
            borders = "[" + firstChildInGroup + "]";
        }
        return borders;
    }

    Json[] insertSpaces(Json[] ifElems) throws StorageException {
        // Interleaves a space element between items, so n items become 2n−1. Three items give e0,
        // space, e1, space, e2. The input must have at least one element.
        Json[] result = new Json[ifElems.length * 2 - 1];
        result[0] = ifElems[0];
        for (int i = 1; i < ifElems.length; ++i) {
            result[i * 2 - 1] = uij.jspace();
            result[i * 2] = ifElems[i];
        }
        return result;
    }

    /**
     * True if the child already lies on the path from the parent up to its root, or is the root of
     * the parent's resource. Adding it under the parent would then form a loop or a cycle.
     */
    boolean checkLoopOrCycle(IConcept parent, IConcept child) throws StorageException {
        InforesourcePathes.PathElement[] path = InforesourcePathes.getPathToRoot(parent);
        for (InforesourcePathes.PathElement pathElem : path) {
            if (pathElem.concept.is(child)) {
                return true;
            }
        }
        return child.is(((IInforesourceInt) parent.getInforesource()).getRoot());
    }

    String synthesizeText(IConceptInt lookupTableGrammarConcept, IConcept metaSubGraphRoot, IConcept subGraphRoot) throws StorageException {
        // The grammar resource is the one holding the lookup table concept's successor whose meta
        // is the grammar description language.
        IInforesourceInt grammarIr = (IInforesourceInt) lookupTableGrammarConcept.getDirectSuccessorByMeta("Язык описания грамматик").getInforesource();
        try {
            // Формируем грамматику
            long start = System.currentTimeMillis();
            // The grammar is built for the meta subgraph first; synthesis then walks the concrete
            // subgraph with that language.
            MethodResult mr = new Organizer(grammarIr).getGrammar((IConceptInt) metaSubGraphRoot);
            CFLanguage language = (CFLanguage) mr.getReturnData();
            L.info("На формирование грамматики затрачено время:  " + (System.currentTimeMillis() - start) + " мс.");

            // Синтезируем текст по подготовленной грамматике
            start = System.currentTimeMillis();
            mr = new Synthesizer(language, subGraphRoot).synthesize();
            L.info("На синтез текстового представления затрачено время:  " + (System.currentTimeMillis() - start) + " мс.");
            // Errors come back as the description text rather than an exception, so callers get a
            // string in both cases.
            if (mr.isError()) {
                return mr.getDescription();
            }
            XWPFDocument docx = (XWPFDocument)mr.getReturnData();
            // The synthesizer's result is a Word document; its plain text is extracted, and a
            // non-empty description is appended as a warning line.
            XWPFWordExtractor we = new XWPFWordExtractor(docx);
            String text = we.getText();
            String message = mr.getDescription();
            if (message != null && !"".equals(message)) {
                text += "\nВнимание: " + message;
            }
            return text;
        } catch (StorkException e) {
            // Grammar-level failures also come back as text; StorageException still propagates.
            return e.getInfo();
        }
    }

    /**
     * Builds the grammar for the meta subgraph, then applies four rule transformations in this
     * order before parsing. The parser builds the subgraph under the given parent and label.
     */
    MethodResult parseText(IConceptInt lookupTableGrammarConcept, IConcept metaSubGraphRoot, IConcept subGraphRootParent, String subGraphRootLabel, String text, IConcept subGraphRoot) throws StorageException, StorkException {
        IInforesourceInt grammarIr = (IInforesourceInt) lookupTableGrammarConcept.getDirectSuccessorByMeta("Язык описания грамматик").getInforesource();
        // Формируем грамматику
        MethodResult mr = new Organizer(grammarIr).getGrammar((IConceptInt) metaSubGraphRoot);
        CFLanguage language = (CFLanguage) mr.getReturnData();
        // Преобразуем ее
        language.transformEnumerableRules();
        // Преобразуем ее
        language.eliminateFacultativeElementsInRules();
        // Преобразуем ее
        language.transformEnumerableRulesWithEmptyDelimeter();
        // Преобразуем ее
        language.transformTerminalEnumerableRules();

        // Разбираем входную строку по подготовленной грамматике
        Parser parser = new Parser(text, language, subGraphRootParent, subGraphRootLabel, null);
        parser.setSubGraphRoot(subGraphRoot);
        try {
            return parser.parse();
        } catch (StorageException | StorkException ex) {
            // On a parse failure, the partly built subgraph root the parser reports is deleted
            // before the exception is rethrown, so no half-built structure stays attached.
            IConceptInt subGraphRootForDeletion = parser.getSubGraphRootForDeletion();
            if (subGraphRootForDeletion != null) {
                subGraphRootForDeletion.delete();
            }
            throw ex;
        }
    }

    /**
     * Pairs a concept with the relation leading into it and records whether the concept was newly
     * created.
     */
    static class ConceptRelation {
        IRelationInt inRelation;
        IConceptInt concept;
        boolean isNewConcept;

        ConceptRelation(IConceptInt targetConcept, IRelationInt relation, boolean isNewConcept) {
            concept = targetConcept;
            inRelation = relation;
            this.isNewConcept = isNewConcept;
        }
    }

    /**
     * Mutable holder for a single value, for code that must set a value from inside a lambda or
     * pass one back out of a call.
     */
    static class Container<T> {
        T value;

        public Container() {}

        public Container(T initial) {
            value = initial;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    /**
     * Per-instance mode flags and working state for the UI session; unlike the static fields
     * above, each agent instance has its own copy.
     */
    boolean isEditMode = false;

    boolean isAutoGenerationEnabled = true;
    boolean isEnforceEditMode = false;
    boolean isReadOnlyMode = false;
    boolean isLinkMode = false;
    boolean hasLookupTables = false;
    boolean hasAccessTable = false;
    UiBuildHelper ui;
    UiBuildHelperJSON uij;
    Set<Long> noAgentsToMetaconcepts;
    Set<Long> visitedConcepts;
    Map<Long, String> pathesToIrs;
    IInforesourceInt processedInforesource;
    IConceptInt currentState;
    IConceptInt currentConcept;
    /**
     * Orders strings by their lower-case form, so "b" and "B" compare equal.
     */
    protected Comparator<String> caseInsensitiveStringComparator = Comparator.comparing(String::toLowerCase);

    /**
     * Creates the empty visited-concept set, path cache and no-agent meta-concept set; the UI
     * helpers and the current resource and concept stay null.
     */
    EditViewHelper_Stem(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
        this.visitedConcepts = new HashSet<>();
        this.pathesToIrs = new HashMap<>();
        this.noAgentsToMetaconcepts = new HashSet<>();
    }

    IConceptInt getConcept(long conceptId) throws StorageException {
        // Id 0 is treated as no concept. A CacheException is also turned into null, so callers
        // must check for null.
        if (conceptId == 0) {
            return null;
        }
        try {
            return IacpaasToolboxImpl.get().storage().getConcept(conceptId);
        } catch (CacheException ex) {
            return null;
        }
    }

    /**
     * Writes three zip entries: the operations info text, the source and the bytecode. Null parts
     * are written as empty entries, so all three names are always present.
     */
    void exportCodesToZipStream(ZipOutputStream os, IInforesourceInt processedInforesource) throws StorageException {
        try {
            ZipEntry zeOpsInfo = new ZipEntry("Operations.txt");
            // putNextEntry closes the previous entry, so each call here ends the preceding one.
            // The last entry and the stream itself stay open for the caller.
            os.putNextEntry(zeOpsInfo);
            L.debug("Получаю OpInfo");
            String info = processedInforesource.getInforesourceOperationsInfo();
            if (info == null) {
                info = "";
            }
            L.debug("Получено символов - " + info.length());
            os.write(info.getBytes(StandardCharsets.UTF_8));

            ZipEntry zeOpsSource = new ZipEntry("Operations.java");
            os.putNextEntry(zeOpsSource);
            L.debug("Получаю OpSource");
            Blob sourceBlob = processedInforesource.getInforesourceOperationsSource();
            byte[] source = sourceBlob != null ? sourceBlob.getBytes() : new byte[0];
            L.debug("Получено байт - " + source.length);
            os.write(source, 0, source.length);

            ZipEntry zeOpsBytecode = new ZipEntry("Operations.class");
            os.putNextEntry(zeOpsBytecode);
            L.debug("Получаю OpCode");
            Blob bytecodeBlob = processedInforesource.getInforesourceOperationsBytecode();
            byte[] bytecode = bytecodeBlob != null ? bytecodeBlob.getBytes() : new byte[0];
            L.debug("Получено байт - " + bytecode.length);
            os.write(bytecode, 0, bytecode.length);

            os.flush();
        } catch (IOException ex) {
            // IO failures are rethrown as StorageException, keeping the method's single checked
            // exception type.
            throw new StorageException(ex);
        }
    }

    String getConceptNameOrValueWithSortBlob(IConcept concept) throws StorageException {
        // For a terminal BLOB value, shows the blob's file name instead of stringifying its bytes.
        if (ConceptType.TERMINAL_VALUE == concept.getType() && ValueType.BLOB == concept.getValueType()) {
            return ((Blob) concept.getValue()).getName();
        }
        return DataConverter.getConceptNameOrStringedValue(concept);
    }

    /**
     * Outcomes of a context-condition check; each constant's toString returns its own name.
     */
    protected enum CONTEXT_CONDITIONS_CHECK {
        NO_CC_IR{@Override public String toString(){return "NO_CC_IR";}},
        CC_IR_INCOMPLETE{@Override public String toString(){return "CC_IR_INCOMPLETE";}},
        CC_OK{@Override public String toString(){return "CC_OK";}},
        CC_ERROR{@Override public String toString(){return "CC_ERROR";}},
        CC_FAIL{@Override public String toString(){return "CC_FAIL";}}
    }

    /**
     * Visible only when the resource is not private and the user either has read access or the
     * resource is outside the personal fund. The personal-fund check runs only when read access is
     * missing.
     */
    boolean canUserViewInforesourceInfo(IInforesource inforesource, IConceptInt user) throws StorageException {
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        boolean userHasReadAccessToIr = ff.userHasReadAccessToIr(inforesource, user);
        boolean isInforesourceInPersonalFund = true;
        if (!userHasReadAccessToIr) {
            isInforesourceInPersonalFund = ff.isInforesourceInPersonalFund(inforesource);
        }
        return  (userHasReadAccessToIr || !isInforesourceInPersonalFund) && !ff.getInforesourcePrivacyState(inforesource);
    }

}
