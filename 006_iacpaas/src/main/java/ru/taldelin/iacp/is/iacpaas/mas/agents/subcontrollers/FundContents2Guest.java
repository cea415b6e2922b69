/*
 * Answers guest UI requests about the Fund, which is a tree of sections, folders and
 * information-resource roots. It lists a folder's contents, describes one item, searches resources
 * by name, meta or description, and lists service resources grouped by section. runProduction
 * wraps the message, lets prepareContext fill the inherited context (action, fundStructureIrRoot,
 * wikiUser), and picks a branch by action name. Each branch fills one shared JSON result, and that
 * result is always sent back to the requester at the end. Some read branches also write a default
 * modification date into folders and sections that lack one.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.FundHelper;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Sub-controller for the four Fund actions; the action names it accepts are registered in the
 * constructor and matched by string in runProduction.
 */
public final class FundContents2Guest extends AdmSysSubController {
    /**
     * Passed to AdmSysHelper.logError in every catch block, so failures are logged under this
     * class.
     */
    public static final Logger L = LoggerFactory.getLogger(FundContents2Guest.class);

    /**
     * Each name added to the inherited actions collection must equal a string tested in
     * runProduction; otherwise the request falls through to the unknown-request error.
     */
    public FundContents2Guest(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);

        actions.add("getFundFolderContents");
        actions.add("getFundItemInfo");
        actions.add("searchFund");
        actions.add("getFundServices");
    }

    @Override
    public void runProduction(UiParamsMessage message, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
        UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), mas);
        // Only ever assigned true here, so the reply below is sent on every path, errors included.
        boolean sendMsgToUiAgent = true;

        // A non-null return means the context could not be prepared; it is checked first inside
        // the block, before any action runs.
        String errorMessage = prepareContext(msg, false, false);
        // Defaults to the empty string, which the folder listing treats as the Fund root and
        // answers with the list of sections.
        String fundItemPath = msg.getParam("path", "");

        Json jsonResult = Json.object();
        StorageFacet sf = IacpaasToolboxImpl.get().storage();
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        MasFacetImpl mfi = (MasFacetImpl) IacpaasToolboxImpl.get().mas();

        // Every action branch ends with break, so the unknown-request error at the bottom is
        // reached only when no action name matched.
        do { // не цикл, а блок для удобного выхода при обнаружении ошибки
            if (errorMessage != null) {
                AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);
                break;
            }
            if ("getFundFolderContents".equals(action)) { // выдать список коллекций информационных ресурсов в Разделе/папке Фонда
                Json listedContents = Json.array();
                String subFolderMetaName = "папка";
                try {
                    // At the root the listing uses the structure root itself, and the container
                    // admin id falls back to "1".
                    IConceptInt fundItem = fundStructureIrRoot;
                    String containerAdminId = "1";
                    if ("".equals(fundItemPath)) {
                        subFolderMetaName = "раздел";
                    } else {
                        // For a non-empty path, the admin is taken from the first element
                        // Pathes.split yields, which is the section holding the item, however deep
                        // the path. A broken chain raises an exception that the catch below turns
                        // into an error reply.
                        fundItem = fundStructureIrRoot.getSuccessor(fundItemPath);
                        containerAdminId = fundStructureIrRoot
                                .getSuccessor(Pathes.split(fundItemPath)[0])
                                .getDirectSuccessorByMeta("администратор раздела")
                                .getDirectSuccessorByMeta("Структура пользователей и сервисов")
                                .getName();
                    }
                    jsonResult.set("containerAdminId", containerAdminId);

                    // Fallback for folders without date concepts; it is parsed again on each
                    // request, and a parse failure would also end in the catch.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
                    Date defaultDate = dateFormat.parse("2010-01-01 10:00:00.0");

                    // служебные папки доступны только администратору проекта
                    if (!ParamChecker.equalsToSome(fundItemPath, false, Names.USERS_FOLDER_FULL_NAME, Pathes.join("Платформа IACPaaS", "Административная система"))
                            || !msg.isAnonimous() && prepareWikiUserInfo(msg, true) == null && projectAdmin.is(wikiUser)) {
                        // At the root the children are sections; below it they are folders.
                        for (IConceptInt subFolder: fundItem.getDirectSuccessorsByMeta(subFolderMetaName)) {
                            String subFolderName = subFolder.getName();
                            Json newElement = Json.object();
                            // Child path is parent plus "/" plus name: "A" and "B" give "A/B",
                            // while at the root "" and "Docs" give "/Docs".
                            newElement.set("path", fundItemPath + "/" + subFolderName);
                            newElement.set("title", subFolderName);
                            // These flags use the same successor queries as the size_folders and
                            // size_irs counts below.
                            newElement.set("hasFolders", subFolder.getDirectSuccessorsByMeta("папка").length > 0);
                            newElement.set("hasStorageUnits", subFolder.getDirectSuccessorsByMeta("Язык ИРУО").length > 0);
                            newElement.set("description", subFolder.getComment());
                            // Дата создания
                            IConcept creationDateC = subFolder.getDirectSuccessorByMeta("дата создания");
                            Date creationDateD;
                            if (creationDateC != null) {
                                creationDateD = (Date) creationDateC.getValue();
                            } else {
                                // A missing creation date is reported as the default but not
                                // stored.
                                creationDateD = defaultDate;
                            }
                            newElement.set("creation", DataConverter.date2str(creationDateD));
                            // Дата последнего изменения
                            IConcept modificationDateC = subFolder.getDirectSuccessorByMeta("дата модификации");
                            Date modificationDateD;
                            if (modificationDateC != null) {
                                modificationDateD = (Date) modificationDateC.getValue();
                            } else {
                                // Unlike the creation date, a missing modification date is written
                                // into the folder through its generator, so this read request
                                // changes the storage.
                                modificationDateD = defaultDate;
                                IConceptGenerator generator = subFolder.getGenerator();
                                generator.generateWithValue("дата модификации", defaultDate);
                            }
                            newElement.set("date", DataConverter.date2str(modificationDateD));
                            newElement.set("size_folders", subFolder.getDirectSuccessorsByMeta("папка").length);
                            newElement.set("size_irs", subFolder.getDirectSuccessorsByMeta("Язык ИРУО").length);

                            newElement.set("nodeType","folder");
                            // Sections get the extra node type and their administrator's id, full
                            // name and e-mail.
                            if ("раздел".equals(subFolderMetaName)) {
                                newElement.set("nodeType","section");
                                // если это раздел, добавим данные о его администраторе
                                IConceptInt sectionAdmin = subFolder
                                        .getDirectSuccessor("администратор раздела")
                                        .getDirectSuccessorByMeta("Структура пользователей и сервисов");
                                newElement.set("administratorId", sectionAdmin.getName());
                                // The cast to Object selects mjson's set overload for plain
                                // values.
                                newElement.set("administratorName", (Object) sectionAdmin.getDirectSuccessorByMeta("ФИО").getValue());
                                newElement.set("administratorEmail", (Object) sectionAdmin.getDirectSuccessorByMeta("e-mail").getValue());
                            }

                            listedContents.add(newElement);
                        }

                        // для каждой из корневых вершин выбранной Папки (ее файлов) выведем краткие данные
                        if (!msg.isAnonimous()) {
                            prepareWikiUserInfo(msg);
                        }
                        // Resources are added after the subfolders, so the list always has folders
                        // first, then resources.
                        for (IConceptInt storageUnitRoot : fundItem.getDirectSuccessorsByMeta("Язык ИРУО")) {
                            // Null is passed here as the path argument, unlike getFundItemInfo,
                            // which passes the item path.
                            listedContents.add(new FundHelper(fundStructureIrRoot, wikiUser).getIrDetails(storageUnitRoot, sf, ff, null, true));
                        }
                    }
                    AdmSysHelper.setJsonResultOK(jsonResult, null);
                    jsonResult.set("list", listedContents);

                } catch (Exception ex) {
                    String errorMessageText = "Не удалось извлечь содержимое папки Фонда";
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                    AdmSysHelper.logError(errorMessageText, fundItemPath, ex, L, this);
                }
                break;
            } // выдать описание Вида/Папки Фонда
            else if ("getFundItemInfo".equals(action)) {
                Json fundElement = Json.object();
                try {
                    // The kind of item is decided by the path and concept type: a single-element
                    // path is a section, a nonterminal is a folder, and anything else is a
                    // resource.
                    IConceptInt fundItem = fundStructureIrRoot.getSuccessor(fundItemPath);
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
                    Date defaultDate = dateFormat.parse("2010-01-01 10:00:00.0");

                    if (!Pathes.isComplex(fundItemPath)) { // это Раздел
                        fundElement.set("nodeType", "section");
                        // если это раздел, добавим данные о его администраторе
                        IConceptInt sectionAdmin = fundItem
                                .getDirectSuccessor("администратор раздела")
                                .getDirectSuccessorByMeta("Структура пользователей и сервисов");
                        fundElement.set("administratorId", sectionAdmin.getName());
                        fundElement.set("administratorName", (Object) sectionAdmin.getDirectSuccessorByMeta("ФИО").getValue());
                        fundElement.set("administratorEmail", (Object) sectionAdmin.getDirectSuccessorByMeta("e-mail").getValue());

                        // Дата последнего изменения
                        IConcept dateC = fundItem.getDirectSuccessorByMeta("дата модификации");
                        Date dateD;
                        if (dateC != null) {
                            dateD = (Date) dateC.getValue();
                        } else {
                            dateD = defaultDate;
                            // As in the listing, a missing modification date is stored with the
                            // default value, while a missing creation date below is only reported.
                            fundItem.getGenerator().generateWithValue("дата модификации", defaultDate);
                        }
                        fundElement.set("date", DataConverter.date2str(dateD));

                        // Дата создания
                        IConcept dateCreC = fundItem.getDirectSuccessorByMeta("дата создания");
                        Date dateCreD;
                        if (dateCreC != null) {
                            dateCreD = (Date) dateCreC.getValue();
                        } else {
                            dateCreD = defaultDate;
                        }
                        fundElement.set("creation", DataConverter.date2str(dateCreD));

                        // Остальные свойства раздела
                        fundElement.set("size_folders", fundItem.getDirectSuccessorsByMeta("папка").length);
                        fundElement.set("size_irs", fundItem.getDirectSuccessorsByMeta("Язык ИРУО").length);
                        fundElement.set("description", fundItem.getComment());
                    } else {
                        if (ConceptType.NONTERMINAL == fundItem.getType()) { // это Папка
                            fundElement.set("nodeType", "folder");
                            // Дата создания
                            IConcept dateC = fundItem.getDirectSuccessorByMeta("дата создания");
                            // Same default-date rule as for sections: creation is reported only,
                            // modification is stored if missing.
                            Date dateD = dateC != null ? (Date) dateC.getValue() : defaultDate;
                            fundElement.set("creation", DataConverter.date2str(dateD));
                            // Дата последнего изменения
                            IConcept dateModC = fundItem.getDirectSuccessorByMeta("дата модификации");
                            Date dateModD;
                            if (dateModC != null) {
                                dateModD = (Date) dateModC.getValue();
                            } else {
                                dateModD = defaultDate;
                                IConceptGenerator generator = fundItem.getGenerator();
                                generator.generateWithValue("дата модификации", dateModD);
                            }
                            fundElement.set("date", DataConverter.date2str(dateModD));
                            // Остальные свойства папки
                            fundElement.set("size_folders", fundItem.getDirectSuccessorsByMeta("папка").length);
                            fundElement.set("size_irs", fundItem.getDirectSuccessorsByMeta("Язык ИРУО").length);
                            fundElement.set("description", fundItem.getComment());
                        } else { // это ИР
                            // For a resource the whole element is replaced by FundHelper's
                            // details, built with the current value of wikiUser.
                            fundElement = new FundHelper(fundStructureIrRoot, wikiUser).getIrDetails(fundItem, sf, ff, fundItemPath, true);
                        }
                    }

                    AdmSysHelper.setJsonResultOK(jsonResult, null);
                    jsonResult.set("info", fundElement);

                } catch (Exception ex) {
                    String errorMessageText = "Не удалось извлечь информацию об объекте Фонда";
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                    AdmSysHelper.logError(errorMessageText, fundItemPath, ex, L, this);
                }
                break;
            } // поиск в Фонде
            else if ("searchFund".equals(action)) {
                try {
                    // Each filter is trimmed and uppercased with Locale.ROOT, so the case mapping
                    // does not depend on the server's default locale.
                    String namePart = DataConverter.trim(msg.getParam("name", "")).toUpperCase(Locale.ROOT);
                    String metaPart = DataConverter.trim(msg.getParam("meta", "")).toUpperCase(Locale.ROOT);
                    String descPart = DataConverter.trim(msg.getParam("desc", "")).toUpperCase(Locale.ROOT);

                    // At least one filter must be non-empty; the exception is caught below and
                    // becomes the error reply with this message.
                    if ("".equals(namePart) && "".equals(metaPart) && "".equals(descPart)) {
                        throw new StorageException("Не заданы данные для поиска");
                    }

                    // Prepares the user info when the request is not anonymous, so the search runs
                    // in that user's context.
                    if (!msg.isAnonimous()) {
                        prepareWikiUserInfo(msg);
                    }

                    // поиск
                    Json foundIrs = new FundHelper(fundStructureIrRoot, wikiUser).findIrsInSomeFund(fundStructureIrRoot, sf, ff, namePart, metaPart, descPart, true);

                    // результат
                    AdmSysHelper.setJsonResultOK(jsonResult, null);
                    jsonResult.set("search_results", foundIrs);

                } catch (Exception ex) {
                    String errorMessageText = "Не удалось выполнить поиск по Фонду";
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                    // The log entry gets an empty path, since search has no single Fund item.
                    AdmSysHelper.logError(errorMessageText, "", ex, L, this);
                }
                break;
            } else if ("getFundServices".equals(action)) {
                try {
                    // A null section means services from every section are returned.
                    final String sectionName = msg.getParam("section");
                    // A blank or missing find value turns into null, meaning no filter. Otherwise
                    // it is uppercased for the case-insensitive contains checks below.
                    String serviceFind = msg.getParam("find");
                    if (serviceFind != null) {
                        serviceFind = serviceFind.trim();
                        if ("".equals(serviceFind)) {
                            serviceFind = null;
                        } else {
                            serviceFind = serviceFind.toUpperCase(Locale.ROOT);
                        }
                    }
                    // Вернём услуги указанного раздела, если он был указан, или все услуги из всех разделов, если указание отсутствует
                    Json sectionsWithServices = Json.object();
                    // A resource counts as a service when its meta-resource is this service
                    // structure.
                    IInforesource serviceStruc = mfi.getServiceStructure();

                    // перебираем разделы
                    for (IConceptInt section: ff.getFundStructureInforesource().getRoot().getDirectSuccessorsByMeta("раздел")) {
                        if (sectionName != null) { // если указан конкретный раздел
                            if (!section.getName().equals(sectionName)) {
                                continue; // пропускаем все, кроме искомого
                            }
                        }
                        List<IConceptInt> services = new ArrayList<>();
                        Json servicesJ = Json.array();

                        // пробежим по дереву подпапок, извлекаем все Языки ИРУО и находим все, принадлежащие Структуре-мета-ИР услуг, а среди них определяем затребованные
                        Queue<IConceptInt> sectionPlaces = new ArrayDeque<>();
                        sectionPlaces.add(section);
                        IConceptInt sectionPlace;
                        while ((sectionPlace = sectionPlaces.poll()) != null) { // перебираем разделы/папки фонда
                            // оцениваем вложенные ИРы
                            servicesIR:
                            for (IConceptInt irRoot: sectionPlace.getDirectSuccessorsByMeta("Язык ИРУО")) {
                                if (irRoot.getInforesource().getMetaInforesource().is(serviceStruc)) { // это услуга
                                    // May be null; the filter and icon lookup both handle a
                                    // service without a solver.
                                    IConceptInt solverRoot = irRoot.getSingleLinkedSuccessorByPath("решатель");
                                    // по поисковику
                                    if (serviceFind != null && !irRoot.getName().toUpperCase(Locale.ROOT).contains(serviceFind) && !irRoot.getComment().toUpperCase(Locale.ROOT).contains(serviceFind)) {
                                        if (solverRoot == null ||
                                                !solverRoot.getName().toUpperCase(Locale.ROOT).contains(serviceFind) &&
                                                        !solverRoot.getComment().toUpperCase(Locale.ROOT).contains(serviceFind))
                                        continue servicesIR; // пропустим эту услугу, не отобранную фильтром
                                    }

                                    services.add(irRoot);
                                    // Icon lookup order: the service's own icon, then the solver's
                                    // icon, then an empty blob whose Base64 form is the empty
                                    // string.
                                    IConceptInt iconC = irRoot.getDirectSuccessorByMeta("иконка");
                                    if (iconC == null && solverRoot != null) {
                                        iconC = solverRoot.getDirectSuccessorByMeta("иконка");
                                    }
                                    Blob icon;
                                    if (iconC == null) {
                                        icon = new Blob("icon.png",new byte[0]);
                                    } else {
                                        icon = (Blob) iconC.getValue();
                                    }
                                    servicesJ.add(
                                            Json.object()
                                                    .set("id", sf.switchCode(((IInforesourceInt) irRoot.getInforesource()).getId()))
                                                    .set("name", irRoot.getName())
                                                    .set("icon.png", Base64.getEncoder().encodeToString(icon.getBytes())));
                                }
                            }
                            // продолжаем пробежку
                            sectionPlaces.addAll(Arrays.asList(sectionPlace.getDirectSuccessorsByMeta("папка")));
                        }

                        // сформируем ответ для данного раздела Фонда, если в нем есть услуги (в противном случае не тратим на него трафик)
                        if (services.size() > 0) {
                            sectionsWithServices.set(section.getName(), servicesJ);
                        }
                    }
                    AdmSysHelper.setJsonResultOK(jsonResult, null);
                    jsonResult.set("fund_sections_with_services", sectionsWithServices);
                } catch (Exception ex) {
                    String errorMessageText = "Не удалось выполнить поиск по Фонду";
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                    AdmSysHelper.logError(errorMessageText, "", ex, L, this);
                }
                break;
            }

            // в любом другом случае
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");

        } while (false);


        // The reply goes to the original sender together with the message's UI abstract model.
        if (sendMsgToUiAgent) {
            rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).setResult(jsonResult);
        }
    }
}
