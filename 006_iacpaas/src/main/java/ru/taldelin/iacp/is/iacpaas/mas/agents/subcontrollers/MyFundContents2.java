/*
 * Serves a user's requests about the contents of their personal fund ("Мой Фонд"), a tree of
 * folder concepts holding links to storage-unit roots. The actions cover listing and inspecting
 * items, creating, importing and exporting them as JSON, renaming, moving, copying and deleting
 * them, finding metainformations, searching, asking to publish, and opening viewer or editor
 * services. The constructor registers the action names. runProduction prepares the context, picks
 * one branch by the inherited action string, and fills a single JSON result through AdmSysHelper.
 * It then replies to the UI agent unless the view or edit branch has already sent a window.
 * makeAndFillCopies rebuilds a copied folder tree around cloned resources.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ServiceImpl;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.FundHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.RequestCreator;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnJsonMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.StorageOverQuotaException;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceClone;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterJSON;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceJSONImporter;

/**
 * Субконтроллер действий с содержимым Моего Фонда пользователя
 */
public final class MyFundContents2 extends AdmSysSubController {
    /**
     * Shared logger handed to AdmSysHelper.logError in every catch block, and used for warnings
     * and traces inside the action branches.
     */
    public static final Logger L = LoggerFactory.getLogger(MyFundContents2.class);


    /**
     * Registers the fourteen action names this subcontroller answers to in the inherited actions
     * collection. Each name has a matching string comparison in runProduction. A name added here
     * without a branch there falls through to the unknown-request error branch.
     */
    public MyFundContents2(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
        actions.add("getUserFolderContents");
        actions.add("getUserItemInfo");
        actions.add("renameUserItem");
        actions.add("moveUserItem");
        actions.add("copyUserItem");
        actions.add("deleteUserItem");
        actions.add("createUserItem");
        actions.add("importUserItem");
        actions.add("exportUserItem");
        actions.add("getUserMetainformations");
        actions.add("searchMyFund");
        actions.add("publishInFundRequest");
        actions.add("viewUserStorageUnit");
        actions.add("editUserStorageUnit");
    }


    /**
     * Handles one UI request. It wraps the message, prepares the context and branches on the
     * inherited action. Inside each branch, any Exception is caught and turned into an error JSON
     * plus a log entry, so a failing action still produces a reply. Only the setup steps before
     * the branches and the final reply step can throw out of the method. The view and edit
     * branches are the only ones that send a window instead of JSON.
     */
    @SuppressWarnings({"unused", "ConstantConditions", "Convert2Diamond"})
    @Override
    public void runProduction(UiParamsMessage message, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
        // The internal message wrapper gives access to parameters, uploaded files, the UI model
        // and the request language; the UiBuildHelper built from its model is used only by the
        // view and edit branches.
        UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), mas);
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // prepareContext returns an error text or null; when it returns text, no action runs and
        // that text becomes the error result, so the inherited user fields are used only after a
        // null return.
        String errorMessage = prepareContext(msg, false, true);
        // One timestamp shared by every folder-date update in this request, so a parent folder and
        // a destination folder get the same moment; create, move and copy replace it with a
        // resource's own date when they handle a storage unit.
        Date newDate = new Date();
        // Path relative to the user's "Мой Фонд" concept, with "" meaning the fund root itself;
        // rename, move, copy, delete, publish, view and edit refuse "", while create and listing
        // treat it as the root.
        String pathToItem = msg.getParam("path", "");
        Json.read(msg.getParam("sources", "[]"));
        Json jsonResult = Json.object();
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        StorageFacet sf = IacpaasToolboxImpl.get().storage();
        IacpaasToolboxImpl.get().service();
        // The cast to MasFacetImpl gives access to the agent, message-template, solver and service
        // structures used to generate new resources and shadow services.
        MasFacetImpl mfi = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        // Cleared only by the view and edit branches, which answer with a window message; every
        // other path ends with a JSON reply.
        boolean sendMsgToUiAgent = true;
        // Set only by a successful export, whose JSON text can be large; it lifts the size quota
        // of the reply message at the end.
        boolean setLargeResult = false;

        if (errorMessage != null) {
            AdmSysHelper.setJsonResultER(jsonResult,
                    "Не удалось выполнить действие", errorMessage);
        } else if ("getUserFolderContents".equals(action)) {
            // Entries for subfolders are added first, then entries for storage units, so the
            // client receives folders before resources.
            Json listedContents = Json.array();
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
                // Fallback date for folders that have no "дата создания" or "дата модификации"
                // concept; the pattern and the literal both come from this line, so the parse
                // cannot fail.
                Date defaultDate = dateFormat.parse("2016-11-01 10:00:00.0");
                // getSuccessor resolves the relative path under the user's fund; for path "" the
                // result is handled by the checks below, and an unknown path gives null and an
                // error result.
                IConceptInt headFolder = wikiUser.getDirectSuccessor("Мой Фонд").getSuccessor(pathToItem);
                if (headFolder == null) {
                    throw new StorageException("Не найдена заданная папка - " + pathToItem);
                }
                // By Java precedence the test reads A || B || (C && D): it rejects anything that
                // is not a nonterminal, anything outside the user's own resource, or a concept
                // whose meta is neither the fund structure's "раздел / папка" nor the users
                // structure's "Мой Фонд". The fund root itself passes through the last
                // alternative.
                if (headFolder.getType() != ConceptType.NONTERMINAL
                        || !headFolder.getInforesource().is(wikiUser.getInforesource())
                        || !headFolder.getGenerator().getMetaConcept().is(sf.getInforesource("Платформа IACPaaS / Ядро платформы / Метаструктура фонда").getRoot()
                                .getSuccessor("раздел / папка"))
                        && !headFolder.getGenerator().getMetaConcept().is(sf.getInforesource("Платформа IACPaaS / Ядро платформы / Структура пользователей и сервисов").getRoot()
                                .getDirectSuccessor("Мой Фонд") //то есть папка сервисов пользователя
                        )) {
                    throw new StorageException("Получена вершина, не являющаяся МФ или папкой пользователя");
                }
                // One entry per subfolder; hasFolders and hasStorageUnits are booleans for the
                // tree widget, while size_folders and size_irs give the same two counts as
                // numbers.
                for (IConceptInt subFolder : headFolder.getDirectSuccessorsByMeta("папка")) {
                    String subFolderName = subFolder.getName();
                    Json newElement = Json.object();
                    newElement.set("path", pathToItem + "/" + subFolderName);
                    newElement.set("title", subFolderName);
                    newElement.set("hasFolders", subFolder.getDirectSuccessorsByMeta("папка").length > 0);
                    newElement.set("hasStorageUnits", subFolder.getDirectSuccessorsByMeta("Язык ИРУО").length > 0);
                    // The folder's comment concept text serves as its description.
                    newElement.set("description", subFolder.getComment());
                    //вынуть даты создания и модификации
                    IConcept creationDateC = subFolder.getDirectSuccessorByMeta("дата создания");
                    // The cast assumes the value stored under "дата создания" is a Date; another
                    // value type raises ClassCastException, which ends in the catch below.
                    Date creationDateD = creationDateC != null ? (Date) creationDateC.getValue() : defaultDate;
                    newElement.set("creation", DataConverter.date2str(creationDateD)); //строковый формат
                    IConcept modificationDateC = subFolder.getDirectSuccessorByMeta("дата модификации");
                    Date modificationDateD = modificationDateC != null ? (Date) modificationDateC.getValue() : defaultDate;
                    //папка всегда должна иметь дату модификации
                    if (modificationDateC == null) {
                        subFolder.getGenerator().generateWithValue("дата модификации", defaultDate);
                    }
                    newElement.set("date", DataConverter.date2str(modificationDateD)); //строковый формат
                    newElement.set("size_folders", subFolder.getDirectSuccessorsByMeta("папка").length);
                    newElement.set("size_irs", subFolder.getDirectSuccessorsByMeta("Язык ИРУО").length);
                    newElement.set("nodeType", "folder");
                    listedContents.add(newElement);
                }
                //теперь информационные ресурсы
                FundHelper fh = new FundHelper(fundStructureIrRoot, wikiUser);
                for (IConceptInt storageUnitRoot : headFolder.getDirectSuccessorsByMeta("Язык ИРУО")) {
                    listedContents.add(fh.getIrDetails(storageUnitRoot, sf, ff, pathToItem, false));
                }
                //ложим в jsonResult
                AdmSysHelper.setJsonResultOK(jsonResult, null);
                jsonResult.set("list", listedContents);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось извлечь содержимое папки пользователя в его Фонде";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("getUserItemInfo".equals(action)) {
            // Returns one element's details: a folder gets the same date and size fields as in the
            // listing, and a storage unit gets FundHelper's entry.
            Json myFundElement = Json.object();
            try {
                // A null result for an unknown path fails at the getType call below with a
                // NullPointerException, which the catch reports as an error.
                IConceptInt myFundItem = wikiUser.getDirectSuccessor("Мой Фонд").getSuccessor(pathToItem);
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
                // This branch uses a different fallback creation date than the listing branch, so
                // one folder without dates shows different values in the two responses until a
                // date gets stored.
                Date defaultDate = dateFormat.parse("2010-01-01 10:00:00.0");
                if (ConceptType.NONTERMINAL == myFundItem.getType()) {
                    myFundElement.set("nodeType", "folder");
                    //даты
                    IConcept dateCrC = myFundItem.getDirectSuccessorByMeta("дата создания");
                    Date dateCrD = dateCrC != null ? (Date) dateCrC.getValue() : defaultDate;
                    myFundElement.set("creation", DataConverter.date2str(dateCrD));
                    IConcept dateModC = myFundItem.getDirectSuccessorByMeta("дата модификации");
                    // Unlike the listing, the missing modification date falls back to the creation
                    // date; for example, a folder with only a creation date of 2015-03-02 reports
                    // and stores 2015-03-02 as its modification date.
                    Date dateD = dateModC != null ? (Date) dateModC.getValue() : dateCrD; //по умолчанию берём дату создания
                    if (dateModC == null) { //если даты модификации папки нет - ставим дату создания
                        myFundItem.getGenerator().generateWithValue("дата модификации", dateD);
                    }
                    myFundElement.set("date", DataConverter.date2str(dateD));
                    //размеры
                    myFundElement.set("size_folders", myFundItem.getDirectSuccessorsByMeta("папка").length);
                    myFundElement.set("size_irs", myFundItem.getDirectSuccessorsByMeta("Язык ИРУО").length);
                    //комментарий
                    myFundElement.set("description", myFundItem.getComment());
                } else {
                    // Non-folder concepts are treated as storage-unit roots and passed to
                    // FundHelper for their details.
                    myFundElement = new FundHelper(fundStructureIrRoot, wikiUser).getIrDetails(myFundItem, sf, ff, pathToItem, false);
                }
                //ложим в jsonResult
                AdmSysHelper.setJsonResultOK(jsonResult, null);
                jsonResult.set("info", myFundElement);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось извлечь информацию об объекте Моего Фонда";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("createUserItem".equals(action)) {
            try {
                // With path "" the new item is created directly in the fund root; otherwise the
                // path names the parent folder.
                IConceptInt headFolder = wikiUser.getDirectSuccessor("Мой Фонд");
                if (!"".equals(pathToItem)) {
                    headFolder = headFolder.getSuccessor(pathToItem);
                }
                String newItemNameSource = msg.getParam("itemName", "");
                // DataConverter.trim normalises the name, and the source is rejected whenever
                // normalising changes it; for example " report" or a name with doubled inner
                // spaces fails with the conditions listed in the message.
                String newItemName = DataConverter.trim(newItemNameSource);
                String newItemType = msg.getParam("type", "");
                String newItemDesc = msg.getParam("description", "");
                String newItemMeta = msg.getParam("metainfo", "");
                String newItemLangStr = msg.getParam("language", "");
                // An empty language parameter falls back to the request's language; otherwise the
                // parameter is used as a Locale language code.
                Locale newItemLang = "".equals(newItemLangStr)
                        ? msg.getLanguage()
                        : new Locale(newItemLangStr);
                if (!newItemNameSource.equals(newItemName)) {
                    throw new StorageException("Имя не удовлетворяет условиям: не должно содержать пробелы в начале и конце, не должно содержать отличные от пробела разделители, не должно содержать смежные пробелы");
                }
                if (headFolder == null) {
                    throw new StorageException("Не найдена родительская папка");
                }
                // The prohibited-symbol check runs only after the parent folder is known to exist.
                askAboutProhibitedSymbol("новое имя", newItemName);
                if ("".equals(newItemType)) {
                    throw new StorageException("Не задан тип объекта");
                }
                // Only the "information" type needs a metainformation path up front; agentInstance
                // and message also read the metainfo parameter but rely on the ROOT checks in
                // their cases.
                if ("information".equals(newItemType) && "".equals(newItemMeta)) {
                    throw new StorageException("Не задана метаинформация");
                }
                // Names must be unique among the direct successors of the parent, folders and
                // resources alike.
                if (headFolder.getDirectSuccessor(newItemName) != null) {
                    throw new StorageException("В папке уже содержится объект с заданным именем");

                }
                long newIrCode = 0L;
                IInforesourceInt newIr = null;
                // Quota checks apply to every type except "folder": the resource count limit is
                // checked before the total size limit, so a user over both limits sees the count
                // message.
                if (!"folder".equals(newItemType)) { //для папки лимиты не проверяются
                    UserUtils.UserStorageSizes uss = UserUtils.getUserStorageSizes(wikiUser);//размеры хранилища пользователя, то есть его Фонда
                    if (UserUtils.isIrLimitReached(wikiUser, uss.irCount)) {
                        throw new StorageOverQuotaException("Достигнуто пороговое значение числа ИР у пользователя (" + uss.irCount + ") - обратитесь к администратору платформы для увеличения его лимита");
                    }
                    if (UserUtils.isStorageLimitReached(wikiUser, uss.storageSize)) {
                        throw new StorageOverQuotaException("Достигнуто пороговое значение суммарного размера ИР у пользователя - обратитесь к администратору платформы для его увеличения его лимита");
                    }
                }
                // Each resource type is generated persistently from its own structure.
                // agentInstance, message and information instead resolve the metainfo path inside
                // the user's fund and must reach a resource root (ROOT). An unknown type only logs
                // a warning, leaving newIr null, so the request still reports success with id 0.
                switch (newItemType) {
                    case "folder":
                        // A folder gets its creation date and description here;
                        // FundUtils.updateFolderDate then stamps it, and the parent is stamped
                        // below like for resources.
                        IConceptInt newFolder = (IConceptInt) headFolder.getGenerator().generateWithName("папка", newItemName);
                        newFolder.getGenerator().generateWithValue("дата создания", newDate);
                        newFolder.getEditor().setComment(newItemDesc);
                        FundUtils.updateFolderDate(newFolder, newDate);
                        break;
                    case "agent":
                        newIr = (IInforesourceInt) mfi.getAgentStructure().getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    case "messageTemplate":
                        newIr = (IInforesourceInt) mfi.getMessageTemplateStructure().getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    case "solver":
                        newIr = (IInforesourceInt) mfi.getSolverStructure().getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    case "service":
                        newIr = (IInforesourceInt) mfi.getServiceStructure().getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    case "agentInstance":
                        // An agent instance is generated from the agent's "локальная структура
                        // данных" concept, so an agent without that concept cannot have instances.
                        IConceptInt agentRoot = wikiUser.getDirectSuccessor("Мой Фонд").getSuccessor(newItemMeta);
                        if (ConceptType.ROOT != agentRoot.getType()) {
                            throw new StorageException("Неверно указан агент");
                        }
                        IInforesource agentIr = agentRoot.getInforesource();
                        IConcept localStructure = ((IInforesourceInt) agentIr).getRoot().getDirectSuccessor("локальная структура данных");
                        if (localStructure != null) {
                            newIr = (IInforesourceInt) sf.generateInforesourceFromMetaConcept(newItemName, localStructure);
                        } else {
                            throw new StorageException("Агент не может иметь экземпляров - отсутствует вершина 'локальная структура данных'");
                        }
                        break;
                    case "message":
                        // A message is generated from the user's chosen message template, whose
                        // root must be a resource root.
                        IConceptInt messageTemplateRoot = wikiUser.getDirectSuccessor("Мой Фонд").getSuccessor(newItemMeta);
                        if (ConceptType.ROOT != messageTemplateRoot.getType()) {
                            throw new StorageException("Неверно указан Шаблон сообщений");
                        }
                        IInforesource messageTemplateIr = messageTemplateRoot.getInforesource();
                        newIr = (IInforesourceInt) ((IInforesourceInt) messageTemplateIr).getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    case "metainformation":
                        newIr = (IInforesourceInt) sf.getInforesource(Names.INITIAL_INFORESOURCE_FULL_NAME).getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    case "formulas":
                        newIr = (IInforesourceInt) sf.getInforesource(Names.CONTEXT_CONDITIONS_STRUCTURE_FULL_NAME).getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    case "information":
                        // Information is generated from user metainformation found by path under
                        // the fund, which must be a resource root.
                        IConceptInt metaRoot = wikiUser.getDirectSuccessor("Мой Фонд").getSuccessor(newItemMeta);
                        if (ConceptType.ROOT != metaRoot.getType()) {
                            throw new StorageException("Неверно указана метаинформация");
                        }
                        IInforesource metaIr = metaRoot.getInforesource();
                        newIr = (IInforesourceInt) ((IInforesourceInt) metaIr).getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    case "queries":
                        newIr = (IInforesourceInt) sf.getInforesource(Names.QUERIES_STRUCTURE_FULL_NAME).getGeneratorByMeta().generatePersistent(newItemName);
                        break;
                    default:
                        L.warn("Получен неизвестный тип ЕХ при попытке его создания: " + newItemType);
                }
                // The new resource is linked into the parent folder before its persistent flag is
                // reset, and then gets its description, owner, personal-fund flag, language,
                // creator and creation record. newDate takes the resource's creation date, so the
                // parent folder date and the returned date match the resource.
                if (newIr != null) { //создан информационный ресурс
                    headFolder.getGenerator().generateLink("Язык ИРУО", newIr.getRoot());
                    newIr.resetPersistent();
                    IConceptEditorInt ce = newIr.getRoot().getEditor();
                    ce.setComment(newItemDesc);
                    ff.setInforesourceOwner(newIr, wikiUser);
                    ff.setInforesourceIsInPersonalFund(newIr, true);
                    newDate = newIr.getCreationDate();
                    newIrCode = newIr.getCode();
                    //устанавливаем исходный язык ресурса
                    newIr.setInforesourceLanguage(newItemLang);
                    ce.setCreator(wikiUser);
                    ce.setModificationInfo(wikiUser, ModificationType.CREATION);
                }
                //дата родительской папки
                FundUtils.updateFolderDate(headFolder, newDate);
                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
                // The returned id is the resource code, or 0 when a folder (or an unknown type)
                // was created.
                jsonResult.set("id", newIrCode);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось создать объект пользователя в его Фонде";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("importUserItem".equals(action)) {
            try {
                // The JSON representation arrives as the uploaded file parameter "json_file"; a
                // missing file ends the action before any quota checks.
                UiParamsMessage.File irFile = msg.getFile("json_file");
                if (irFile == null) {
                    throw new StorageException("Не задан файл с JSON представлением ИР");
                }
                UserUtils.UserStorageSizes uss = UserUtils.getUserStorageSizes(wikiUser);//размеры хранилища пользователя, то есть его Фонда
                if (UserUtils.isIrLimitReached(wikiUser, uss.irCount)) {
                    throw new StorageOverQuotaException("Достигнуто пороговое значение числа ИР у пользователя - обратитесь к администратору платформы для его увеличения");
                }
                // The size check uses half the uploaded file size as the expected growth; for
                // example a 10,000,000-byte file is checked as 5,000,000 bytes against the
                // remaining storage.
                if (UserUtils.canReachStorageLimit(wikiUser, uss.storageSize, irFile.data.getSize() / 2)) {
                    throw new StorageOverQuotaException("При импорте возможно будет достигнуто пороговое значение суммарного размера ИР у пользователя - обратитесь к администратору платформы для его увеличения");
                }
                // The target container path is passed as given to the importer; an empty value is
                // also passed on.
                String userFundContainer = msg.getParam("myfund_container", "");
                // Only "true" in any letter case enables clearing; any other value, including a
                // missing parameter, means false.
                boolean clearIfExists = msg.getParam("clearIfExists", "false").equalsIgnoreCase("true");
                byte[] jsonBytes = irFile.data.getBytes();
                // Builds a short prefix for the trace log: the array is at most 16 bytes with the
                // last byte left zero, so at most 15 bytes are copied; a 3-byte file gives a
                // 4-byte array with 3 copied bytes, and an empty file gives 1 byte and copies
                // none.
                byte[] jsonBytesShort = new byte[Math.min(16, jsonBytes.length + 1)];
                System.arraycopy(jsonBytes, 0, jsonBytesShort, 0, jsonBytesShort.length - 1);
                L.trace("jsonBytes = " + new Blob("import.json", jsonBytesShort).toStringUTF8());
                // The importer receives the full bytes, the container path and the clear flag, and
                // its returned resource code is sent back to the client.
                IInforesourceInt importedIr = new InforesourceJSONImporter().importInforesource(jsonBytes, userFundContainer, true, clearIfExists, wikiUser);
                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
                jsonResult.set("code", importedIr.getCode());
            } catch (Exception ex) {
                String errorMessageText = "Не удалось импортировать ИР из JSON представления";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("exportUserItem".equals(action)) {
            try {
                // Here the path is a full resource path for sf.getInforesource, not a path under
                // "Мой Фонд", and it must start with the user's e-mail value; the cast assumes
                // that concept holds a String.
                String userMail = (String) wikiUser.getDirectSuccessorByMeta("e-mail").getValue();
                if (!pathToItem.startsWith(userMail)) {
                    throw new StorageException("Путь к инфоресурсу (" + pathToItem + ") не начинается с фонда пользователя " + userMail);
                }
                IConceptInt myFundItemRoot = sf.getInforesource(pathToItem).getRoot();
                if (myFundItemRoot == null) {
                    throw new StorageException("Не найден инфоресурс по заданному пути: " + pathToItem);
                }
                if (myFundItemRoot.getType() != ConceptType.ROOT) {
                    throw new StorageException("Не найден инфоресурс по заданному пути: " + pathToItem);
                }
                // Read access is enough to export, so a user can export resources shared with them
                // when the path still starts with their e-mail.
                if (!ff.userHasReadAccessToIr(myFundItemRoot.getInforesource(), wikiUser)) {
                    throw new StorageException("Пользователь не имеет доступ на чтение инфоресурса: " + pathToItem);
                }
                //формат JSON представления ЕХ
                String jsonTypeStr = msg.getParam("json_type", "");
                JSONFormat jsonFormat;
                // The parameter maps to one of three export formats and is reused in the file
                // name; for example a resource named Data exported as "meta" is returned as
                // Data.meta.json.
                switch (jsonTypeStr) {
                    case "universal":
                        jsonFormat = JSONFormat.UNIVERSAL;
                        break;
                    case "meta":
                        jsonFormat = JSONFormat.META;
                        break;
                    case "simple":
                        jsonFormat = JSONFormat.SIMPLE;
                        break;
                    default:
                        throw new StorageException("Неверно задан (или не задан) тип JSON (должно быть universal или meta или simple): " + jsonTypeStr);
                }
                //экспортируемый ИР
                IInforesource exportedIr = myFundItemRoot.getInforesource();
                //путь к начальной вершине экспортируемой части
                String startTargetConceptPath = msg.getParam("startTargetConceptPath");
                //глубина экспорта
                final String exportDepthStr = msg.getParam("exportDepth");
                Integer exportDepth = (exportDepthStr == null) ? null : Integer.parseInt(exportDepthStr);
                //экспорт
                final String jsonIrStr = new InforesourceExporterJSON().exportInforesource(exportedIr, jsonFormat, wikiUser, startTargetConceptPath, exportDepth);
                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
                Json jsonFile = Json.object();
                jsonFile.set("filename", myFundItemRoot.getName() + "." + jsonTypeStr + ".json");
                jsonFile.set("data", jsonIrStr);
                jsonFile.set("code", exportedIr.getCode());
                jsonResult.set("result", jsonFile);
                // Only after the export text is in the result is the large-result flag raised; a
                // failed export keeps the normal reply size.
                setLargeResult = true;
            } catch (Exception ex) {
                String errorMessageText = "Не удалось экспортировать ИР в JSON представление";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("renameUserItem".equals(action)) {
            try {
                // Rename can change the name, the description, or both. For a resource it also
                // checks every folder that links it for conflicts, notifies users who have access,
                // and renames the matching viewer and editor shadow services.
                IConceptInt userItem = wikiUser.getDirectSuccessor("Мой Фонд");
                String prevIrName = null; //имя ИР до изменения - нужно если переименовывается ИР
                if ("".equals(pathToItem)) {
                    throw new StorageException("Нельзя переименовать Мой Фонд");
                }
                userItem = userItem.getSuccessor(pathToItem);
                // A resource root found by path is replaced by the resource the browser identifies
                // by id; the id parameter defaults to "0" and goes through sf.switchCode before
                // lookup.
                if ((userItem.getType() == ConceptType.ROOT)) {
                    //значит, что это информационный ресурс, найденный по имени
                    String userItemId = msg.getParam("id", "0"); //id ИР, переданный из браузера
                    userItem = sf.getInforesource(sf.switchCode(Long.parseLong(userItemId))).getRoot(); //находим по id
                    prevIrName = userItem.getName();
                }
                // Outer spaces are removed silently first, so only differences introduced by
                // DataConverter.trim on the inner text reject the name; " a b " becomes "a b" and
                // is accepted.
                String newItemNameSource = msg.getParam("newName", "").trim(); //убираем пробелы в начале и конце
                String itemNewName = DataConverter.trim(newItemNameSource);
                String newItemDesc = msg.getParam("description", "");
                // The old comment is compared with the new description below, so that comparison
                // needs getComment to return text for this item.
                String oldItemDesc = userItem.getComment();
                if (!newItemNameSource.equals(itemNewName)) {
                    throw new StorageException("Имя не удовлетворяет условиям: не должно содержать пробелы в начале и конце, не должно содержать отличные от пробела разделители, не должно содержать смежные пробелы");
                }
                //проверки
                if (userItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }
                // The reserved folders are protected only by their exact top-level paths
                // "Загрузки" and "Корзина", and only when the item is a folder.
                if ("Загрузки".equals(pathToItem) && userItem.getType() == ConceptType.NONTERMINAL) {
                    throw new StorageException("Нельзя переименовать папку Загрузки");
                }
                if ("Корзина".equals(pathToItem) && userItem.getType() == ConceptType.NONTERMINAL) {
                    throw new StorageException("Нельзя переименовать папку Корзина");
                }
                askAboutProhibitedSymbol("новое имя", itemNewName);
                // A request that changes neither name nor description is refused, so every
                // accepted rename writes something.
                if (itemNewName.equals(userItem.getName()) && oldItemDesc.equals(newItemDesc)) {
                    throw new StorageException("Заданные имя и описание совпадает с имеющимися - задайте имя и/или описание, отличные от текущих");
                }
                // For resources only the owner may rename; folders in the user's own fund need no
                // ownership check.
                if (userItem.getType() == ConceptType.ROOT && !wikiUser.is(ff.getInforesourceOwner(userItem.getInforesource()))) {
                    throw new StorageException("Нельзя переименовать чужой инфоресурс");
                }
                IConceptInt headFolder;
                // For a nested path the parent is the first predecessor reached through a "папка"
                // relation; for a top-level path it is the fund root. This parent is checked for
                // name conflicts and has its date updated.
                if (Pathes.isComplex(pathToItem)) {
                    headFolder = userItem.getDirectPredecessorsByMeta("папка")[0];
                } else {
                    headFolder = wikiUser.getDirectSuccessor("Мой Фонд");
                }
                // The conflict check is skipped when the name stays the same, so a
                // description-only change does not collide with the item itself.
                if (!itemNewName.equals(userItem.getName()) && headFolder.getDirectSuccessor(itemNewName) != null) {
                    throw new StorageException("В родительской папке уже содержится объект с именем, совпадающим с заданным");
                }
                if (!userItem.getName().equals(itemNewName)) {
                    // Renaming a folder changes only its concept name and stamps the folder
                    // itself; links to it keep pointing at the same concept.
                    if (userItem.getType() == ConceptType.NONTERMINAL) {
                        userItem.getEditor().setName(itemNewName);
                        FundUtils.updateFolderDate(userItem, newDate);
                    } else {
                        // A resource may be linked from folders or sections of other users and of
                        // the common fund. Each incoming relation whose meta begins at the fund
                        // meta's "папка" or "раздел" is inspected, and any container already
                        // holding the new name blocks the rename. The message names the other user
                        // when that container's resource belongs to the users structure.
                        final IConceptInt metaSection = sf.getInforesource(Names.FUND_META_STRUCTURE_FULL_NAME).getRoot().getDirectSuccessor("раздел");
                        final IConceptInt metaFolder = metaSection.getDirectSuccessor("папка");
                        IInforesource userStructure = sf.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME);
                        for (IRelationInt inRel : userItem.getIncomingRelations()) {
                            IConcept metaBegin = inRel.getMetaRelation().getBegin();
                            if ((metaBegin.is(metaFolder) || metaBegin.is(metaSection))) {
                                IConceptInt container = (IConceptInt) inRel.getBegin(); //папка, содержащая ИР
                                if (container.hasDirectSuccessorWithNameOrValue(itemNewName)) {
                                    IInforesource containerIr = container.getInforesource();
                                    if (containerIr.getMetaInforesource().is(userStructure)) {
                                        throw new StorageException("В родительской папке, содержащей данный инфоресурс, у пользователя " +
                                                UserUtils.getUserNameAndEmailAsString(((IInforesourceInt) containerIr).getRoot()) +
                                                " уже содержится объект с именем, совпадающим с заданным - задайте другое имя или аннулируйте доступ этому пользователю");
                                    } else {
                                        throw new StorageException("В родительской папке общего Фонда, содержащей данный инфоресурс, уже содержится объект с именем, совпадающим с заданным - задайте другое имя");
                                    }
                                }
                            }
                        }
                        IInforesourceInt userIr = (IInforesourceInt) userItem.getInforesource();
                        try {
                            // A quota failure during renaming is rethrown with a message naming
                            // the new and old resource names.
                            ff.renameInforesource(userIr, itemNewName);
                        } catch (StorageOverQuotaException ex) {
                            throw new StorageOverQuotaException("Попытка дать новое имя '" + itemNewName + "' инфоресурсу '" + userIr.getName() + "' приводит к превышению квоты на размер инфоресурса");
                        }
                        // The modification record names the user of the running service, which is
                        // not necessarily wikiUser.
                        userIr.getRoot().getEditor().setModificationInfo(((IRunningServiceInt) runningService).getUser(), ModificationType.SET_NAME);
                        // Readers and writers are notified separately with the owner's e-mail, the
                        // name from before the change (prevIrName, set when the item was looked up
                        // by id) and the new name.
                        UserUtils.sendEmails("Пользователь " + UserUtils.getUserEmailAsString(wikiUser) + ", являющийся владельцем инфоресурса '" + prevIrName
                                        + "', к которому Вы имеете доступ на чтение, задал ему новое имя '" + itemNewName + "'.",
                                ff.getInforesourceReadUsers(userIr));
                        UserUtils.sendEmails("Пользователь " + UserUtils.getUserEmailAsString(wikiUser) + ", являющийся владельцем инфоресурса '" + prevIrName
                                        + "', к которому Вы имеете полный доступ, задал ему новое имя '" + itemNewName + "'.",
                                ff.getInforesourceWriteUsers(userIr));
                        //переименование теневых сервисов просмотра/редактирования ИР
                        IInforesource serviceStructure = sf.getInforesource(Names.SERVICE_STRUCTURE_FULL_NAME);
                        IConcept shadowServicesMeta = sf.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME).getRoot().getSuccessor("сервисы");
                        for (IRelationInt inRel : userItem.getIncomingRelations()) {
                            IInforesourceInt serviceIr;
                            if ((serviceIr = inRel.getInforesource()).getMetaInforesource().is(serviceStructure)) {
                                for (IRelationInt inRel2 : serviceIr.getRoot().getIncomingRelations()) {
                                    if (inRel2.getMetaRelation().getBegin().is(shadowServicesMeta)) {
                                        String serviceOldName = serviceIr.getName();
                                        IConceptInt serviceIrRoot = serviceIr.getRoot();
                                        IConceptInt[] serviceIns = serviceIrRoot.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors();
                                        IConceptInt[] serviceOuts = serviceIrRoot.getDirectSuccessor("выходные инфоресурсы").getDirectSuccessors();
                                        if ((serviceIns.length == 1 && serviceOuts.length == 0 && serviceIns[0].getSingleDirectSuccessor().is(userItem)) ||
                                                (serviceIns.length == 0 && serviceOuts.length == 1 && serviceOuts[0].getSingleDirectSuccessor().is(userItem))) {
                                            // The suffix keeps the service kind; for example "Old
                                            // (просмотр JS)" becomes "New (просмотр JS)". The
                                            // closing parenthesis keeps " (просмотр)" from
                                            // matching the JS variant, and a service with any
                                            // other suffix is only traced.
                                            if (serviceOldName.endsWith(" (просмотр)")) {
                                                ff.renameInforesource(serviceIr, itemNewName + " (просмотр)");
                                            } else if (serviceOldName.endsWith(" (просмотр JS)")) {
                                                ff.renameInforesource(serviceIr, itemNewName + " (просмотр JS)");
                                            } else if (serviceOldName.endsWith(" (редактирование)")) {
                                                ff.renameInforesource(serviceIr, itemNewName + " (редактирование)");
                                            } else if (serviceOldName.endsWith(" (редактирование JS)")) {
                                                ff.renameInforesource(serviceIr, itemNewName + " (редактирование JS)");
                                            } else {
                                                L.trace("Что-то теневой сервис с странными именем попался - " + serviceOldName);
                                            }
                                        } else {
                                            L.trace("Что-то теневой сервис с переименованным решателем попался? или с кучей входных/выходных? не могу его переименовать - " + serviceOldName);
                                        }
                                    }
                                }
                            }
                        }

                    }
                    //родительская папка - та, где находится редактируемый объект
                    FundUtils.updateFolderDate((IConceptInt) headFolder, newDate);
                }
                // The description is applied independently of the name, so a combined change
                // stamps the parent folder twice with the same newDate.
                if (!newItemDesc.equals(oldItemDesc)) {
                    try {
                        userItem.getEditor().setComment(newItemDesc);
                    } catch (StorageOverQuotaException ex) {
                        throw new StorageOverQuotaException("Попытка дать новое описание '" + newItemDesc + "' инфоресурсу '" + userItem.getName() + "' приводит к превышению квоты на размер инфоресурса");
                    }
                    FundUtils.updateFolderDate((IConceptInt) headFolder, newDate); //родительская папка - та, где находится редактируемый объект
                }
                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось переименовать объект пользователя в его Фонде";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("moveUserItem".equals(action)) {
            try {
                // An empty destination means the fund root; any other value is resolved under "Мой
                // Фонд".
                String destFolderPath = msg.getParam("destFolder", "");
                IConceptInt destFolder = wikiUser.getDirectSuccessor("Мой Фонд");
                if (!"".equals(destFolderPath)) {
                    destFolder = destFolder.getSuccessor(destFolderPath);
                }
                if (destFolderPath == null) {
                    throw new StorageException("Не задана папка для размещения");
                }
                if (destFolder.getType() != ConceptType.NONTERMINAL) {
                    throw new StorageException("Объект для размещения не является папкой");
                }
                IConceptInt userItem = wikiUser.getDirectSuccessor("Мой Фонд");
                if ("".equals(pathToItem)) {
                    throw new StorageException("Нельзя переместить Мой Фонд");
                }
                userItem = userItem.getSuccessor(pathToItem);
                // As in rename, a resource root found by path is replaced by the resource whose id
                // the browser sent.
                if ((userItem.getType() == ConceptType.ROOT)) {
                    //значит, что это информационный ресурс, найденный по имени
                    String userItemId = msg.getParam("id", "0"); //id ИР, переданный из браузера
                    userItem = sf.getInforesource(sf.switchCode(Long.parseLong(userItemId))).getRoot(); //находим по id
                }
                if (userItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }
                // Both reserved folders are protected only at their exact top-level paths,
                // whatever the item's type.
                if ("Загрузки".equals(pathToItem)) {
                    throw new StorageException("Нельзя переместить папку Загрузки");
                }
                if ("Корзина".equals(pathToItem)) {
                    throw new StorageException("Нельзя переместить папку Корзина");
                }
                // The current container is found from the path prefix before the last "/"; for
                // example "a/b/c" gives container "a/b", and a top-level path keeps the fund root.
                IConceptInt container = wikiUser.getDirectSuccessor("Мой Фонд");
                if (Pathes.isComplex(pathToItem)) {
                    container = container.getSuccessor(pathToItem.substring(0, pathToItem.lastIndexOf("/")));
                }
                if (container.is(destFolder)) {
                    throw new StorageException("Объект уже находится в указанной папке");
                }
                // The destination must not already hold an item with the moved item's name.
                if (destFolder.getDirectSuccessor(userItem.getName()) != null) {
                    throw new StorageException("В папке для размещения уже содержится объект с именем перемещаемого ('" +
                            userItem.getName() + "') - один из них необходимо предварительно переименовать");
                }
                // Appending "/" keeps prefix matches exact: moving "a" into "a/b" is refused,
                // while moving "a" into "ab" is allowed.
                if (destFolderPath.equals(pathToItem) || destFolderPath.startsWith(pathToItem + "/")) {
                    throw new StorageException("Невозможно переместить папку ('" + userItem.getName() + "') в саму себя");
                }
                // The new link is created before the old one is removed, so the item always has at
                // least one incoming link during the move. The relation meta depends on whether a
                // folder or a resource root moves.
                String metaName = userItem.getType() == ConceptType.NONTERMINAL ? "папка" : "Язык ИРУО";
                IRelation newInRel = destFolder.getGenerator().generateLink(metaName, userItem);
                // If the link from the old container was the item's first incoming relation, the
                // new link is moved to the first position so it keeps that first place after the
                // move.
                IRelation firstInRel = userItem.getIncomingRelations()[0];
                IRelation delInRel = container.getOutcomingRelation(userItem);
                if (delInRel.is(firstInRel)) {
                    userItem.getEditor().sinkIncomingRelation(newInRel, true); //перемещаем новое в первую позицию, если старое было первым
                }
                container.getOutcomingRelation(userItem).delete();
                // For a resource, both folders are stamped with the resource's own date rather
                // than the request time.
                if (userItem.getType() == ConceptType.ROOT) {
                    newDate = userItem.getInforesource().getDate();
                }
                //обе папки сдвигаем по времени
                FundUtils.updateFolderDate(container, newDate);
                FundUtils.updateFolderDate(destFolder, newDate);
                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось переместить папку пользователя в его Фонде";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("copyUserItem".equals(action)) {
            // Copying a resource clones it once. Copying a folder clones every resource gathered
            // under it and rebuilds the folder tree around the clones, and the copies are owned by
            // the requesting user.
            try {
                IConceptInt userItem = wikiUser.getDirectSuccessor("Мой Фонд");
                if ("".equals(pathToItem)) {
                    throw new PlatformException("Нельзя скопировать Мой Фонд");
                }
                userItem = userItem.getSuccessor(pathToItem);
                if ((userItem.getType() == ConceptType.ROOT)) {
                    //значит, что это информационный ресурс, найденный по имени
                    String userItemId = msg.getParam("id", "0"); //id ИР, переданный из браузера
                    userItem = sf.getInforesource(sf.switchCode(Long.parseLong(userItemId))).getRoot(); //находим по id
                    // Copying a resource needs only read access, so a user can copy a resource
                    // shared with them into their own fund.
                    if (!ff.userHasReadAccessToIr(userItem.getInforesource(), wikiUser)) {
                        throw new StorageException("Пользователь не имеет доступ на чтение инфоресурса: " + pathToItem);
                    }
                }
                String destFolderPath = msg.getParam("destFolder", "");
                if (userItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }
                // The destination is kept as a generator so links and subfolders can be created in
                // it; it is cast back to IConceptInt for lookups.
                IConceptGenerator destFolder = (IConceptGenerator) wikiUser.getDirectSuccessor("Мой Фонд");
                if (!"".equals(destFolderPath)) {
                    destFolder = (IConceptGenerator) ((IConceptInt) destFolder).getSuccessor(destFolderPath);
                }
                if (destFolder.getType() != ConceptType.NONTERMINAL) {
                    throw new StorageException("Объект для размещения не является папкой");
                }
                // The same "/"-suffixed prefix test as in move blocks copying a folder into itself
                // or into one of its subfolders.
                if (destFolderPath.equals(pathToItem) || destFolderPath.startsWith(pathToItem + "/")) {
                    throw new StorageException("Невозможно скопировать папку в саму себя");
                }
                //подбираем имя, не занятое в папке назначения
                String newUserItemName = userItem.getName();
                // Appends " (копия)" until the name is free; if "a" and "a (копия)" both exist in
                // the destination, the copy is named "a (копия) (копия)".
                for (; (((IConceptInt) destFolder).getDirectSuccessor(newUserItemName) != null); newUserItemName = newUserItemName + " (копия)") {
                }
                UserUtils.UserStorageSizes uss = UserUtils.getUserStorageSizes(wikiUser);//размеры хранилища пользователя, то есть его Фонда
                // A single resource is checked against the count limit and against its byte size,
                // then generated from the same metainformation and filled by cloneTo. It is
                // linked, its persistent flag reset, and it gets the user as owner, creator and
                // personal-fund holder.
                if (userItem.getType() == ConceptType.ROOT) {
                    //копируем ИР
                    IInforesourceInt userIr = (IInforesourceInt) userItem.getInforesource();
                    if (UserUtils.isIrLimitReached(wikiUser, uss.irCount)) {
                        throw new StorageOverQuotaException("Достигнуто пороговое значение числа ИР у пользователя - обратитесь к администратору платформы для его увеличения");
                    }
                    if (UserUtils.canReachStorageLimit(wikiUser, uss.storageSize, userIr.getByteSize())) {
                        throw new StorageOverQuotaException("При копировании будет превышено пороговое значение суммарного размера ИР у пользователя - обратитесь к администратору платформы для его увеличения");
                    }
                    IInforesourceInt newIr = (IInforesourceInt) ((IInforesourceInt) userIr.getMetaInforesource()).getGeneratorByMeta().generatePersistent(newUserItemName);
                    userIr.cloneTo(newIr, false);
                    destFolder.generateLink("Язык ИРУО", newIr);
                    newIr.resetPersistent();
                    newDate = newIr.getCreationDate();
                    FundUtils.updateFolderDate((IConceptInt) destFolder, newDate);
                    ff.setInforesourceOwner(newIr, wikiUser);
                    ff.setInforesourceIsInPersonalFund(newIr, true);
                    IConceptEditorInt ce = newIr.getRoot().getEditor();
                    ce.setCreator(wikiUser);
                    ce.setModificationInfo(wikiUser, ModificationType.CREATION);
                } else {
                    // For a folder, all resources gathered beneath it are counted together: the
                    // count check uses their number and the size check uses their summed byte
                    // size.
                    IInforesourceInt[] irsArray = AdmSysHelper.gatherSubIrs(userItem, null);
                    if (UserUtils.canReachIrLimit(wikiUser, uss.irCount, irsArray.length)) {
                        throw new StorageOverQuotaException("При копировании будет превышено пороговое значение числа ИР у пользователя - обратитесь к администратору платформы для его увеличения");
                    }
                    long irsSize = 0L;
                    // The total sums every gathered resource; for example three resources of 100,
                    // 250 and 50 bytes are checked as 400 bytes.
                    for (IInforesourceInt irr : irsArray) {
                        irsSize += irr.getByteSize();
                    }
                    if (UserUtils.canReachStorageLimit(wikiUser, uss.storageSize, irsSize)) {
                        throw new StorageOverQuotaException("При копировании будет превышено пороговое значение суммарного размера ИР у пользователя - обратитесь к администратору платформы для его увеличения");
                    }
                    // All resources are cloned as one batch before any folder is created, and
                    // ownership is assigned to every clone before the folder tree is rebuilt.
                    IInforesourceInt[] clonesArray = new InforesourceClone().cloneInforesourcesPersistent(irsArray, "", false);
                    //ставим этому юзеру владение клонами
                    for (IInforesourceInt ir : clonesArray) {
                        ff.setInforesourceOwner(ir, wikiUser);
                        ff.setInforesourceIsInPersonalFund(ir, true);
                        IConceptEditorInt ce = ir.getRoot().getEditor();
                        ce.setCreator(wikiUser);
                        ce.setModificationInfo(wikiUser, ModificationType.CREATION);
                    }
                    //воссоздаём структуру папок с клонами
                    makeAndFillCopies(userItem, destFolder.generateWithName("папка", newUserItemName), irsArray, clonesArray);
                    for (IInforesourceInt ir : clonesArray) {
                        ir.resetPersistent();
                    }
                }
                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось скопировать объект пользователя в его Фонде";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("deleteUserItem".equals(action)) {
            try {
                IConceptInt userItem = wikiUser.getDirectSuccessor("Мой Фонд");
                // The recycle parameter defaults to "true"; any other value sends the item
                // straight to permanent deletion.
                boolean useTrash = "true".equals(msg.getParam("recycle", "true"));
                if ("".equals(pathToItem)) {
                    throw new StorageException("Нельзя удалить весь Мой Фонд");
                }
                userItem = userItem.getSuccessor(pathToItem);
                if ((userItem.getType() == ConceptType.ROOT)) {
                    //значит, что это информационный ресурс, найденный по имени
                    String userItemId = msg.getParam("id", "0"); //id ИР, переданный из браузера
                    userItem = sf.getInforesource(sf.switchCode(Long.parseLong(userItemId))).getRoot(); //находим по id
                }
                if (userItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }
                // The container path is derived by Pathes.sub from the item path and resolved
                // under the fund root for the permanent and trash cases.
                String containerPath = Pathes.sub(pathToItem);
                // Three cases follow: path "Корзина" empties the trash, a path inside the trash or
                // recycle other than "true" deletes permanently, and anything else moves the item
                // into the trash.
                if ("Корзина".equals(pathToItem)) {
                    //очистка корзины
                    IConceptInt userTrash = wikiUser.getDirectSuccessor("Мой Фонд").getDirectSuccessor("Корзина");
                    IConceptInt[] foldersInTrash;
                    // The successor list is fetched again after every deletion and the first entry
                    // removed, so the loop relies on each deleteSomeItemInMyFund call removing
                    // that item from the trash. Folders are emptied first, then resource roots.
                    while ((foldersInTrash = userTrash.getDirectSuccessorsByMeta("папка")).length > 0) {
                        AdmSysHelper.deleteSomeItemInMyFund(userTrash, foldersInTrash[0], wikiUser, false);
                    }
                    IConceptInt[] irRootsInTrash;
                    while ((irRootsInTrash = userTrash.getDirectSuccessorsByMeta("Язык ИРУО")).length > 0) {
                        AdmSysHelper.deleteSomeItemInMyFund(userTrash, irRootsInTrash[0], wikiUser, false);
                    }
                    FundUtils.updateFolderDate(userTrash, newDate);
                } else if (pathToItem.startsWith("Корзина/") || !useTrash) { //окончательное удаление
                    // Permanent deletion removes the item from its container and stamps only that
                    // container.
                    IConceptInt container = wikiUser.getDirectSuccessor("Мой Фонд").getSuccessor(containerPath);
                    AdmSysHelper.deleteSomeItemInMyFund(container, userItem, wikiUser, false);
                    FundUtils.updateFolderDate(container, newDate); //сдвиг времени
                } else { //перемещение в корзину
                    // Only the move-to-trash case protects "Загрузки", and only by its exact
                    // top-level path.
                    if ("Загрузки".equals(pathToItem)) {
                        throw new StorageException("Нельзя удалить папку Загрузки");
                    }
                    IConceptGenerator userFund = wikiUser.getDirectSuccessor("Мой Фонд").getGenerator();
                    // UserUtils.getTrashFolder supplies the trash folder generator from the user's
                    // fund generator.
                    IConceptGenerator trashFolder = UserUtils.getTrashFolder(userFund);
                    String userItemName = userItem.getName();
                    // The trash holds names flat at its top level, so an item whose name is
                    // already there is refused with advice on how to resolve it.
                    if (((IConceptInt) trashFolder).hasDirectSuccessorWithNameOrValue(userItemName)) {
                        throw new StorageException("В Корзине уже содержится объект с именем " + userItemName + " -  необходимо предварительно очистить Корзину, или переместить тот объект в другое место Корзины, или изменить имя удаляемого или удалённого ранее объекта.");
                    } else {
                        IRelation relFromTrash;
                        // Resource roots are linked with the "Язык ИРУО" relation and folders with
                        // "папка", the same rule as in move.
                        if (userItem.getType() == ConceptType.ROOT) {
                            relFromTrash = trashFolder.generateLink("Язык ИРУО", userItem); //для корневых узлов связь отличается
                        } else {
                            relFromTrash = trashFolder.generateLink("папка", userItem);
                        }
                        // The trash link is created before the container is looked up. If the
                        // container path does not resolve, that link is deleted again, the item
                        // stays where it was, and no folder dates change.
                        IConceptInt container = ((IConceptInt) userFund).getSuccessor(containerPath);
                        if (container != null) {
                            container.getOutcomingRelation(userItem).delete();
                            FundUtils.updateFolderDate((IConceptInt) trashFolder, newDate);
                            FundUtils.updateFolderDate(container, newDate);
                        } else {
                            ((IRelationInt) relFromTrash).delete();
                        }
                    }
                }
                AdmSysHelper.setJsonResultOK(jsonResult, newDate);

            } catch (Exception ex) {
                String errorMessageText = "Не удалось удалить объект пользователя в его Фонде";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("getUserMetainformations".equals(action)) {
            // The meta resource to match defaults to the initial inforesource; "agent" and
            // "message_template" switch to the agent and message-template structures, and any
            // other value keeps the default.
            String metaType = msg.getParam("type", "");
            Json listedContents = Json.array();
            try {
                IInforesource metaForMeta = sf.getInforesource(Names.INITIAL_INFORESOURCE_FULL_NAME);
                if (metaType.equals("agent")) {
                    metaForMeta = sf.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME);
                } else if (metaType.equals("message_template")) {
                    metaForMeta = sf.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME);
                }
                IConceptInt userFund = wikiUser.getDirectSuccessor("Мой Фонд");
                List<IConceptInt> foldersToCheck = new ArrayList<>();
                foldersToCheck.add(userFund);
                // Breadth-first walk over the whole fund, with the list used as a queue; remove(0)
                // takes the oldest folder and its subfolders are appended, so every folder is
                // visited once in a tree.
                while (!foldersToCheck.isEmpty()) {
                    IConceptInt currentFolder = foldersToCheck.remove(0);
                    //откладываем все подпапки
                    foldersToCheck.addAll(Arrays.asList(currentFolder.getDirectSuccessorsByMeta("папка")));
                    //проверяем все его ИРы
                    for (IConcept subIrRoot : currentFolder.getDirectSuccessorsByMeta("Язык ИРУО")) {
                        IInforesource subIr = subIrRoot.getInforesource();
                        // Only resources whose meta is exactly the chosen meta resource and whose
                        // lock state is false are listed, each with its name, its path inside the
                        // fund and its code.
                        if (subIr.getMetaInforesource().is(metaForMeta) && !ff.getInforesourceLockState(subIr)) { //не заблокированные добавляем
                            Json newElement = Json.object();
                            newElement.set("name", subIrRoot.getName());
                            newElement.set("path", AdmSysHelper.getInforesourcePathInMyFundFolder(userFund, subIrRoot));
                            newElement.set("id", ((IInforesourceInt) subIr).getCode());
                            listedContents.add(newElement);
                        }
                    }
                }
                //ложим в jsonResult
                AdmSysHelper.setJsonResultOK(jsonResult, null);
                jsonResult.set("list", listedContents);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось получить список доступных пользователю мета-русорсов";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("searchMyFund".equals(action)) {
            try {
                // All three criteria are normalised and upper-cased with Locale.ROOT for
                // comparison that does not depend on the locale; a request where all three end up
                // empty is refused.
                String namePart = DataConverter.trim(msg.getParam("name", "")).toUpperCase(Locale.ROOT);
                String metaPart = DataConverter.trim(msg.getParam("meta", "")).toUpperCase(Locale.ROOT);
                String descPart = DataConverter.trim(msg.getParam("desc", "")).toUpperCase(Locale.ROOT);
                if ("".equals(namePart) && "".equals(metaPart) && "".equals(descPart)) {
                    throw new StorageException("Не заданы данные для поиска");
                }
                // The search runs over the user's fund root and returns FundHelper's JSON list as
                // given.
                Json foundIrs = new FundHelper(fundStructureIrRoot, wikiUser).findIrsInSomeFund(wikiUser.getDirectSuccessor("Мой Фонд"),
                        sf, ff, namePart, metaPart, descPart, false);
                AdmSysHelper.setJsonResultOK(jsonResult, null);
                jsonResult.set("search_results", foundIrs);

            } catch (Exception ex) {
                String errorMessageText = "Не удалось выполнить поиск по Фонду пользователя";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, "", ex, L, this);
            }
        } else if ("publishInFundRequest".equals(action)) {
            try {
                // Before a request is created, the item's dependencies are checked: a resource
                // must be the user's own, still personal and use no resource that cannot be
                // published with it. A folder must contain no foreign personal resources and every
                // resource in it must pass the same dependency check.
                IConceptInt userItem = wikiUser.getDirectSuccessor("Мой Фонд");
                if ("".equals(pathToItem)) {
                    throw new StorageException("Нельзя опубликовать весь Мой Фонд");
                }
                userItem = userItem.getSuccessor(pathToItem);
                if ((userItem.getType() == ConceptType.ROOT)) {
                    //значит, что это информационный ресурс, найденный по имени
                    String userItemId = msg.getParam("id", "0"); //id ИР, переданный из браузера
                    userItem = sf.getInforesource(sf.switchCode(Long.parseLong(userItemId))).getRoot(); //находим по id
                }

                String sectionName = msg.getParam("section_name", "");
                if (userItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }
                if ("Загрузки".equals(pathToItem)) {
                    throw new StorageException("Нельзя опубликовать папку Загрузки");
                }
                if ("Корзина".equals(pathToItem)) {
                    throw new StorageException("Нельзя опубликовать папку Корзина");
                }
                // Besides the reserved folders themselves, anything inside the trash is refused.
                if (pathToItem.startsWith("Корзина/")) {
                    throw new StorageException("Нельзя опубликовать содержимое папки Корзина");
                }
                if (null == sectionName || "".equals(sectionName)) {
                    throw new StorageException("Не указан раздел Фонда");
                }
                // The section name must be a direct successor of the fund structure root.
                if (fundStructureIrRoot.getDirectSuccessor(sectionName) == null) {
                    throw new StorageException("Не найден указанный раздел Фонда");
                }
                if (userItem.getType() == ConceptType.ROOT) {
                    IInforesource userIr = userItem.getInforesource();
                    if (!wikiUser.is(ff.getInforesourceOwner(userIr))) {
                        throw new StorageException("Публикация инфоресурса в Фонд доступна только его владельцу");
                    }
                    // A resource already out of the personal fund cannot be published again.
                    if (!ff.isInforesourceInPersonalFund(userIr)) {
                        throw new StorageException("Невозможно опубликовать инфоресурс, так как он уже находится в Фонде");
                    }
                    IInforesource badIr;
                    // With an empty companion array, any dependency that
                    // getRestrictedForPublicationIrUsedByIr reports blocks publication, and its
                    // full name is shown.
                    if ((badIr = AdmSysHelper.getRestrictedForPublicationIrUsedByIr(userIr, new IInforesourceInt[]{}, wikiUser)) != null) {
                        throw new StorageException("Невозможно опубликовать пользовательский инфоресурс, так как он использует не публикуемый одновременно с ним (или чужой) инфоресурс " + InforesourcePathes.getInforesourceFullName(badIr));
                    }
                } else {
                    // For a folder, foreign ownership is checked only for resources still in a
                    // personal fund, and the whole gathered set is passed as companions so
                    // resources published together may use one another.
                    IInforesourceInt[] publishedIrs = AdmSysHelper.gatherSubIrs(userItem, null);
                    for (IInforesource ir : publishedIrs) {
                        if (ff.isInforesourceInPersonalFund(ir) && !wikiUser.is(ff.getInforesourceOwner(ir))) {
                            throw new StorageException("Невозможно опубликовать папку, так как она содержит чужой инфоресурс " + ir.getName());
                        }
                        IInforesource badIr;
                        if ((badIr = AdmSysHelper.getRestrictedForPublicationIrUsedByIr(ir, publishedIrs, wikiUser)) != null) {
                            throw new StorageException("Невозможно опубликовать инфоресурс " + ir.getName() + " (находящийся в папке пользователя), так как он использует не публикуемый одновременно с ним (или чужой) инфоресурс " + InforesourcePathes.getInforesourceFullName(badIr));
                        }
                    }
                }
                // The request creator returns a text; only the two accepted outcomes count as
                // success, and any other text is thrown as the error message.
                String result = new RequestCreator(runningService, agentInforesource).createRequest(msg, RequestType.PUBLISH_TO_FUND);
                if (!ParamChecker.equalsToSome(result,
                        new String[]{"Заявка реализована (объект перемещён в Фонд)",
                                "Ваша заявка на публикацию объекта в Фонде отправлена администратору раздела"})) {
                    throw new StorageException(result);
                }
                // The three-argument form also carries the creator's text back to the client,
                // telling it whether the object was moved at once or the request went to a section
                // administrator.
                AdmSysHelper.setJsonResultOK(jsonResult, null, result);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось сформировать заявку на (или выполнить) публикацию объекта пользователя в Фонде";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("viewUserStorageUnit".equals(action)) {
            try {
                // The path only serves as a guard against the fund root here; the resource itself
                // is found by the id parameter.
                if ("".equals(pathToItem)) {
                    throw new StorageException("Невозможно просмотреть весь Фонд пользователя");
                }
                // The id parameter defaults to "0" and is passed through sf.switchCode before the
                // resource lookup.
                IInforesourceInt userItem = sf.getInforesource(sf.switchCode(Long.parseLong(msg.getParam("id", "0"))));
                IConceptInt userItemRoot = userItem.getRoot();
                if (userItemRoot == null) {
                    throw new StorageException("Не найден объект фонда пользователя");
                }
                if (userItemRoot.getType() != ConceptType.ROOT) {
                    throw new StorageException("Объект не является единицей хранения");
                }
                //в режиме by_admin (только у администратора проекта или раздела) ИР кладётся в Загрузки пользователя
                boolean byAdmin = false;
                if ("true".equals(msg.getParam("by_admin", "false"))) {
                    byAdmin = wikiUser.is(projectAdmin);
                    for (IConceptInt fundSection : fundStructureIrRoot.getDirectSuccessorsByMeta("раздел")) {
                        byAdmin |= wikiUser.is(fundSection.getDirectSuccessor("администратор раздела").getDirectSuccessorByMeta("Структура пользователей и сервисов"));
                    }
                }
                // An administrator without read access gets it granted. If the resource is not
                // already in their fund, a new folder under "Загрузки", named with the request
                // date's text, receives a link to it, so the request data stays reachable from the
                // fund.
                if (byAdmin) {
                    if (!ff.userHasReadAccessToIr(userItem, wikiUser)) {
                        ff.addInforesourceReadUser(userItem, wikiUser);
                    }
                    if (null == AdmSysHelper.getInforesourcePathInMyFundFolder(userItemRoot, wikiUser)) {
                        IConceptGenerator reqFolder = wikiUser.getDirectSuccessor("Мой Фонд").getDirectSuccessor("Загрузки").getGenerator().generateWithName("папка", "Данные из поступившей заявки (дата рассмотрения - " + newDate + ")");
                        reqFolder.generateLink("Язык ИРУО", userItem);
                        reqFolder.generateWithValue("дата создания", newDate);
                    }
                }
                // Viewing needs ownership or read or write access, checked after any grant made
                // for an administrator above.
                if (!(wikiUser.is(ff.getInforesourceOwner(userItem)) || (ff.isInforesourceReadUser(userItem, wikiUser) || ff.isInforesourceWriteUser(userItem, wikiUser)))) {
                    throw new StorageException("У Вас отсутствует доступ к данному ЕХ");
                }
                boolean useJS = "true".equals(msg.getParam("js", "false"));
                //программы просматриваются только классическим способом
                Set<Long> programMetaIrsIds = new HashSet<>();
                programMetaIrsIds.add(sf.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME).getId());
                programMetaIrsIds.add(sf.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME).getId());
                programMetaIrsIds.add(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME).getId());
                programMetaIrsIds.add(sf.getInforesource(Names.SERVICE_STRUCTURE_FULL_NAME).getId());
                programMetaIrsIds.add(sf.getInforesource(Names.QUERIES_STRUCTURE_FULL_NAME).getId());
                programMetaIrsIds.add(sf.getInforesource(Names.LIB_OPER_STRUCTURE_FULL_NAME).getId());
                // The double negation reduces to useJS && contains(meta id): only a JS view of a
                // program resource is refused, while the classic view accepts every resource.
                if (!(!useJS || !programMetaIrsIds.contains(((IInforesourceInt) userItem.getMetaInforesource()).getId()))) {
                    throw new StorageException("Запуск JS-просмотрщика с таким инфоресурсом запрещён");
                }
                //нужный сервис-просмотрщик - либо есть, либо надо создать
                IConceptInt userServiceHead = null;
                sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Dummy CT")).getRoot();
                // The viewer resource depends on the JS flag, and its root serves both as the
                // solver to match and as the source of the start page.
                IConceptInt viewerRoot = AdmSysHelper.getViewerIr(useJS).getRoot();
                // The user's "сервисы" concept holds shadow services and is created on first use
                // through the inherited user generator.
                IConcept ussc = wikiUser.getDirectSuccessor("сервисы");
                IConceptGenerator userShadowServices;
                if (ussc == null) {
                    userShadowServices = wikiUserGen.generateCopy("сервисы");
                } else {
                    userShadowServices = (IConceptGenerator) ussc;
                }
                // An existing shadow service is reused when its solver is this viewer, it has no
                // outputs and its single input links to this resource root. A service missing any
                // of these concepts raises NullPointerException and is skipped.
                for (IConceptInt service : ((IConceptInt) userShadowServices).getDirectSuccessors()) {
                    try {
                        final IConceptInt inputs = service.getDirectSuccessor("входные инфоресурсы");
                        final IConceptInt outputs = service.getDirectSuccessor("выходные инфоресурсы");
                        if (service.getSingleLinkedSuccessorByPath("решатель").is(viewerRoot) && outputs.getDirectSuccessors().length == 0 && inputs.getDirectSuccessors().length == 1
                                && inputs.getDirectSuccessors()[0].getSingleDirectSuccessor().is(userItemRoot)) {
                            userServiceHead = service;
                            break;
                        }
                    } catch (NullPointerException npe) {
                        //неполный сервис - выбираем следующий
                    }
                }
                // The name suffix follows the pattern rename relies on; for example a resource
                // named Data gets "Data (просмотр JS)" for the JS viewer and "Data (просмотр)"
                // otherwise.
                if (userServiceHead == null) {
                    //создаём теневой сервис просмотра
                    String newShadowServiceName = userItem.getName() + " (просмотр";
                    if (useJS) {
                        newShadowServiceName += " JS)";
                    } else {
                        newShadowServiceName += ")";
                    }
                    // The new service is marked as system and owned by the user in the personal
                    // fund. It is linked into the user's services before its persistent flag is
                    // reset, then gets the solver link, one input named like the viewer's input 0
                    // linked to the resource root, an empty outputs concept and the default
                    // folder.
                    IInforesourceGenerator userServiceGenIr = mfi.getServiceStructure().getGeneratorByMeta().generatePersistent(newShadowServiceName);
                    ((IInforesourceInt) userServiceGenIr).setSystem(true);
                    //ставим этому юзеру владение сервисом
                    ff.setInforesourceOwner(userServiceGenIr, wikiUser);
                    ff.setInforesourceIsInPersonalFund(userServiceGenIr, true);
                    IConceptGenerator userServiceGenRoot = userServiceGenIr.generateFromRoot();
                    userShadowServices.generateLink("Структура сервиса", userServiceGenRoot);
                    ((IInforesourceInt) userServiceGenIr).resetPersistent();
                    userServiceGenRoot.generateULink("решатель", viewerRoot);
                    //входной ИР просмотрщика
                    IConcept zeroInViewer = sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Просмотрщик инфоресурсов")).
                            getRoot().getSuccessor("входные инфоресурсы / 0");
                    userServiceGenRoot.generateCopy("входные инфоресурсы").
                            generateWithClonedName("имя параметра", zeroInViewer).generateLink("Язык ИРУО", userItemRoot);
                    userServiceGenRoot.generateCopy("выходные инфоресурсы");
                    userServiceGenRoot.generateWithValue("папка по умолчанию", Names.EDIT_VIEW_FOLDER_FULL_NAME);
                    userServiceHead = (IConceptInt) userServiceGenRoot;
                }
                IInforesource userServiceIr = userServiceHead.getInforesource();
                // A running service id of 0 means none is running for this service and user, so
                // one is started; otherwise the stored running service is reused.
                long runningServiceId = AdmSysHelper.getRunningServiceId(userServiceIr, wikiUser);
                IInforesourceInt receivedRunningService;
                if (runningServiceId == 0L) {
                    receivedRunningService = ((IRunningServiceInt) SystemAgentToMasFacetImplBridge.runService((MasFacetImpl) IacpaasToolboxImpl.get().mas(), new ServiceImpl(userServiceIr), wikiUser, runningService)).getInforesource();
                    runningServiceId = receivedRunningService.getId();
                } else {
                    receivedRunningService = IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId);
                }
                receivedRunningService.getName();
                // The reply opens the solver's start page with the running service id, passed
                // through sf.switchCode, as a page parameter. It is sent at once as a window
                // message, which is why the JSON reply is suppressed.
                resultMessage = ui.goToPage(runningService, (String) viewerRoot.getDirectSuccessorByMeta("стартовая страница").getValue(),
                            ui.params("$running-service-id", sf.switchCode(runningServiceId)));
                rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).setInterface(resultMessage);
                sendMsgToUiAgent = false;
            } catch (Exception ex) {
                String errorMessageText = "Не удалось инициировать просмотр содержимого ЕХ в Фонде пользователя";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("editUserStorageUnit".equals(action)) {
            try {
                if ("".equals(pathToItem)) {
                    throw new StorageException("Невозможно отредактировать весь Фонд пользователя");
                }
                // Editing is found by id like viewing, but needs ownership or write access; read
                // access is not enough.
                IInforesourceInt userItem = sf.getInforesource(sf.switchCode(Long.parseLong(msg.getParam("id", "0"))));
                IConcept userItemRoot = userItem.getRoot();
                if (!(wikiUser.is(ff.getInforesourceOwner(userItem)) || ff.isInforesourceWriteUser(userItem, wikiUser))) {
                    throw new StorageException("У Вас отсутствует доступ на запись к данному ЕХ");
                }
                boolean useJS = "true".equals(msg.getParam("js", "false"));
                //ИР, для которых есть платформенные редакторы, редактируются только классическим способом
                Set<Long> programMetaIrsIds = new HashSet<>();
                // Resources with platform editors are identified through the clones listed under
                // "Платформенные редакторы": each clone's original concept gives the meta resource
                // whose id is collected.
                for (IConceptInt cloneOfSpecMetaRoot : sf.getInforesource(Pathes.join("Платформа IACPaaS", "Административная система", "Платформенные редакторы")).
                        getRoot().getDirectSuccessors()) {
                    programMetaIrsIds.add(((IInforesourceInt) cloneOfSpecMetaRoot.getOriginalConcept().getInforesource()).getId());
                }
                // As in viewing, this reduces to useJS && contains(meta id), so only the JS editor
                // is refused for those meta resources.
                if (!(!useJS || !programMetaIrsIds.contains(((IInforesourceInt) userItem.getMetaInforesource()).getId()))) {
                    throw new StorageException("Запуск JS-редактора с таким инфоресурсом запрещён");
                }
                //здесь подготовка нужного сервиса-редактора
                IConceptInt userServiceHead = null;
                sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Dummy CT")).getRoot();
                // The editor is chosen from the resource's meta resource and the JS flag. The two
                // general-purpose editors keep the edit/view folder as default, and any other
                // editor gets the software editors folder.
                IInforesourceInt editorIr = AdmSysHelper.getEditorIr(userItemRoot.getInforesource(), useJS);
                IConceptInt editorRoot = editorIr.getRoot();
                String defaultFolderForEditor;
                if (ParamChecker.equalsToSome(editorIr.getName(), new String[]{
                        "Редактор инфоресурсов",
                        "Расширяемый редактор инфоресурсов JavaScript"})) {
                    defaultFolderForEditor = Names.EDIT_VIEW_FOLDER_FULL_NAME;
                } else {
                    defaultFolderForEditor = Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME;
                }
                IConcept ussc = wikiUser.getDirectSuccessor("сервисы");
                IConceptGenerator userShadowServices;
                if (ussc == null) {
                    userShadowServices = wikiUserGen.generateCopy("сервисы");
                } else {
                    userShadowServices = (IConceptGenerator) ussc;
                    // Existing services are searched only when "сервисы" already exists; an editor
                    // service matches the mirrored shape: this solver, no inputs and one output
                    // linking to the resource root.
                    for (IConceptInt service : ((IConceptInt) userShadowServices).getDirectSuccessors()) {
                        try {
                            final IConceptInt inputs = service.getDirectSuccessor("входные инфоресурсы");
                            final IConceptInt outputs = service.getDirectSuccessor("выходные инфоресурсы");
                            if (service.getSingleLinkedSuccessorByPath("решатель").is(editorRoot) && inputs.getDirectSuccessors().length == 0 && outputs.getDirectSuccessors().length == 1
                                    && outputs.getDirectSuccessors()[0].getSingleDirectSuccessor().is(userItemRoot)) {
                                userServiceHead = service;
                                break;
                            }
                        } catch (NullPointerException npe) {
                            //неполный сервис - выбираем следующий
                        }
                    }
                }
                // The new editor service mirrors the viewer one except that the resource is its
                // single output, named like the editor's output 0, and its default folder depends
                // on the editor chosen above.
                if (userServiceHead == null) {
                    //создаём теневой сервис редактирования с единственным выходным ИР
                    String newShadowServiceName = userItem.getName() + " (редактирование";
                    if (useJS) {
                        newShadowServiceName += " JS)";
                    } else {
                        newShadowServiceName += ")";
                    }
                    IInforesourceGenerator userServiceGenIr = mfi.getServiceStructure().getGeneratorByMeta().generatePersistent(newShadowServiceName);
                    ((IInforesourceInt) userServiceGenIr).setSystem(true);
                    //ставим этому юзеру владение сервисом
                    ff.setInforesourceOwner(userServiceGenIr, wikiUser);
                    ff.setInforesourceIsInPersonalFund(userServiceGenIr, true);
                    IConceptGenerator userServiceGenRoot = userServiceGenIr.generateFromRoot();
                    userShadowServices.generateLink("Структура сервиса", userServiceGenRoot);
                    ((IInforesourceInt) userServiceGenIr).resetPersistent();
                    userServiceGenRoot.generateULink("решатель", editorRoot);                                    //указываем решатель (редактор)
                    userServiceGenRoot.generateCopy("входные инфоресурсы");
                    IConcept zeroInEditor = editorRoot.getSuccessor("выходные инфоресурсы / 0");
                    userServiceGenRoot.generateCopy("выходные инфоресурсы").generateWithClonedName("имя параметра", zeroInEditor).generateLink("Язык ИРУО", userItemRoot);
                    userServiceGenRoot.generateWithValue("папка по умолчанию", defaultFolderForEditor);                 //указываем папку по умолчанию
                    userServiceHead = (IConceptInt) userServiceGenRoot;
                }
                IInforesource userServiceIr = userServiceHead.getInforesource();
                long runningServiceId = AdmSysHelper.getRunningServiceId(userServiceIr, wikiUser);
                IInforesourceInt receivedRunningService;
                if (runningServiceId == 0L) {
                    // As with viewing, a new running service is started only when
                    // getRunningServiceId returns 0.
                    receivedRunningService = ((IRunningServiceInt) SystemAgentToMasFacetImplBridge.runService((MasFacetImpl) IacpaasToolboxImpl.get().mas(), new ServiceImpl(userServiceHead.getInforesource()), wikiUser, runningService)).getInforesource();
                    runningServiceId = receivedRunningService.getId();
                } else {
                    receivedRunningService = IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId);
                }
                receivedRunningService.getName();
                // The editor's start page opens with the running service id, and the window
                // message replaces the JSON reply.
                resultMessage = ui.goToPage(runningService, (String) editorRoot.getDirectSuccessorByMeta("стартовая страница").getValue(),
                        ui.params("$running-service-id", sf.switchCode(runningServiceId)));
                rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).setInterface(resultMessage);
                sendMsgToUiAgent = false;
            } catch (Exception ex) {
                String errorMessageText = "Не удалось инициировать редактирование содержимого ЕХ в Фонде пользователя";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else {

            // Reached when the action matches none of the branches, which the constructor's list
            // is meant to cover.
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
            AdmSysHelper.logError("Не удалось выполнить действие", "Получен неизвестный запрос", null, L, this);
        }
        // Every branch except a successful view or edit arrives here, including failed view or
        // edit attempts, whose error JSON still needs sending.
        if (sendMsgToUiAgent) {
            UiReturnJsonMessage returnJsonMessage = rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel());
            if (setLargeResult) { //снимаем ограничение размера для большого результата
                ((IInforesourceInt) returnJsonMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
            }
            returnJsonMessage.setResult(jsonResult);
        }

    }

    /**
     * Recursively recreates sourceFolder's tree under destFolder and links clones in place of
     * originals. It relies on clonesArray[k] being the clone of irsArray[k]. Each created folder
     * gets the current time as its creation date, subfolders keep their source names, and a
     * resource not found in irsArray is left out of the copy.
     */
    private void makeAndFillCopies(IConceptInt sourceFolder, IConceptGenerator destFolder, IInforesourceInt[] irsArray, IInforesource[] clonesArray) throws StorageException {
        destFolder.generateWithValue("дата создания", new Date());
        //подпапки копируем рекурсивно
        for (IConceptInt subFolder : sourceFolder.getDirectSuccessorsByMeta("папка")) {
            makeAndFillCopies(subFolder, destFolder.generateWithName("папка", subFolder.getName()), irsArray, clonesArray);
        }
        //связываем имеющиеся реплики
        for (IConceptInt irHead : sourceFolder.getDirectSuccessorsByMeta("Язык ИРУО")) {
            // Each resource is matched by id with a linear scan; for example, if the resource has
            // the same id as irsArray[2], clonesArray[2] is linked here, and the scan stops at the
            // first match.
            long currentIrId = ((IInforesourceInt) irHead.getInforesource()).getId();
            for (int k = 0; k < irsArray.length; k++) {
                if (irsArray[k].getId() == currentIrId) {
                    destFolder.generateLink("Язык ИРУО", clonesArray[k]);
                    break;
                }
            }

        }
    }
}
