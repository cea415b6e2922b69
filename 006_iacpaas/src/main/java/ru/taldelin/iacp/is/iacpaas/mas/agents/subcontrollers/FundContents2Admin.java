/*
 * Carries out administrative actions on the Fund structure that arrive as UI requests: creating
 * folders, renaming, moving and deleting items, changing an inforesource's privacy and lock state,
 * withdrawing it into the administrator's personal fund, and opening an editor service on a
 * storage unit. The constructor registers the action names. runProduction picks a branch by the
 * inherited action field. Most branches resolve the item by path from fundStructureIrRoot, require
 * the current wikiUser to be the section administrator through getSectionAdminForItemPath, change
 * storage and refresh folder dates, and then write an OK or error object into jsonResult. That
 * object is sent back at the end unless the editing branch has already sent a window message
 * instead.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.util.Arrays;
import java.util.Date;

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
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

public final class FundContents2Admin extends AdmSysSubController {
    /**
     * Passed to AdmSysHelper.logError on every failure and used for the trace output in the
     * editing branch.
     */
    public static final Logger L = LoggerFactory.getLogger(FundContents2Admin.class);

    /**
     * Adds the action names this sub-controller handles to the inherited actions collection. Each
     * name matches exactly one string comparison in runProduction, so renaming one here without
     * renaming the other sends that request to the unknown-request branch.
     */
    public FundContents2Admin(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);

        actions.add("createFundFolder");
        actions.add("renameFundItem");
        actions.add("moveFundItem");
        actions.add("deleteFundItem");

        actions.add("privacyFundItem");
        actions.add("lockFundItem");
        actions.add("unpublishFromFund");

        actions.add("editFundStorageUnitAdmin");
    }

    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Cleared only by the editing branch, which replies with a window message instead of JSON;
        // every other path falls through to the JSON reply at the end.
        boolean sendMsgWithJsonResult = true;
        // Runs before any branch; a non-null result means the context could not be prepared, and
        // then no action is attempted and only the error JSON is returned.
        String errorMessage = prepareContext(msg, false, true);

        final StorageFacet sf = IacpaasToolboxImpl.get().storage();
        final MasFacetImpl mfi = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        final FundFacet ff = IacpaasToolboxImpl.get().fund();

        Json jsonResult = Json.object();
        // One timestamp for the whole request, used as the creation date, the new folder dates and
        // the date in the OK reply. The rename and move branches replace it with the
        // inforesource's own modification date when the item is an inforesource.
        Date newDate = new Date();
        // A missing path defaults to the empty string, which denotes the Fund root; every
        // path-based branch rejects it before doing anything.
        String pathToItem = msg.getParam("path", "");

        if (errorMessage != null) {
            AdmSysHelper.setJsonResultER(jsonResult,
                    "Не удалось выполнить действие",
                    errorMessage);
        } else if ("createFundFolder".equals(action)) {
            try {
                IConceptGenerator headFolder = fundStructureIrRootGen;

                if ("".equals(pathToItem)) {
                    throw new PlatformException("Нельзя создать папку в корне Фонда платформы");
                } else {
                    // The path is resolved relative to the fund structure root, so a path names
                    // the section first, then nested folders.
                    headFolder = (IConceptGenerator) ((IConceptInt) headFolder).getSuccessor(pathToItem);
                }

                String newFolderNameSource = msg.getParam("folderName", "");
                String newFolderName = DataConverter.trim(newFolderNameSource);
                String newFolderDesc = msg.getParam("description", "");

                // The name is compared with its DataConverter.trim form and rejected if they
                // differ, rather than silently stored in the normalized form.
                if (!newFolderNameSource.equals(newFolderName)) {
                    throw new StorageException("Имя не удовлетворяет условиям: не должно содержать пробелы в начале" +
                            " и конце, не должно содержать отличные от пробела разделители, не должно содержать" +
                            " смежные пробелы");
                }

                // Checked only after resolution because getSuccessor is expected to yield null for
                // an unknown path.
                if (headFolder == null) {
                    throw new StorageException("Не найдена родительская папка или раздел");
                }

                askAboutProhibitedSymbol("имя папки", newFolderName);

                // Names must be unique among the direct successors of the parent folder or
                // section.
                if (((IConceptInt) headFolder).getDirectSuccessor(newFolderName) != null) {
                    throw new StorageException("В папке (или разделе) уже содержится объект с заданным именем");
                }

                // The parent's kind is read from the end of the metarelation of its first incoming
                // relation within the same inforesource; only "папка" or "раздел" are accepted. An
                // item with no such relation makes the [0] access throw, which the catch reports
                // as a generic failure.
                if (!ParamChecker.equalsToSome(DataConverter.getConceptNameOrStringedValue(
                                ((IConceptInt) headFolder).getIncomingRelationsFromSameInforesource()[0]
                                        .getMetaRelation().getEnd()),
                        "папка", "раздел")) {
                    throw new StorageException("Родительский объект не является папкой или разделом");
                }

                // Permission is decided by the section, the first path segment, not by the folder
                // itself.
                if (!wikiUser.is(getSectionAdminForItemPath(pathToItem))) {
                    throw new StorageException("Вы не являетесь администратором раздела");
                }

                // The new folder is a named "папка" successor carrying a "дата создания" value and
                // the description as its comment; the parent's folder date is then set to the same
                // timestamp.
                IConceptGenerator newFolder = ((IConceptInt) headFolder)
                        .getGenerator().generateWithName("папка", newFolderName);
                newFolder.generateWithValue("дата создания", newDate);
                ((IConceptInt) newFolder).getEditor().setComment(newFolderDesc);

                FundUtils.updateFolderDate((IConceptInt) headFolder, newDate);

                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось создать папку в разделе Фонда";

                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("renameFundItem".equals(action)) {
            try {
                IConceptInt fundItem = fundStructureIrRoot;

                if ("".equals(pathToItem)) {
                    throw new PlatformException("Нельзя переименовать Фонд платформы");
                } else {
                    fundItem = fundItem.getSuccessor(pathToItem);
                    // When the path ends at an inforesource root, the concept is replaced by the
                    // root of the inforesource whose id is given in the "id" parameter (decoded
                    // with switchCode), and checkFundItemPlacement then requires that root to be
                    // linked directly under the path's parent folder. A missing id parses as 0; a
                    // non-numeric id throws NumberFormatException into the catch.
                    if (fundItem.getType() == ConceptType.ROOT) {
                        String fundItemId = msg.getParam("id", "0");
                        fundItem = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId))).getRoot();
                        checkFundItemPlacement(pathToItem, fundItem);
                    }
                }

                String itemNewNameSource = msg.getParam("newName", "");
                String itemNewName = DataConverter.trim(itemNewNameSource);
                String newItemDesc = msg.getParam("description", "");

                // Same normalization rule as for new folder names: any difference after trimming
                // rejects the request.
                if (!itemNewNameSource.equals(itemNewName)) {
                    throw new StorageException("Имя не удовлетворяет условиям: не должно содержать пробелы в начале" +
                            " и конце, не должно содержать отличные от пробела разделители, не должно содержать" +
                            " смежные пробелы");
                }

                if (fundItem == null) {
                    throw new StorageException("Не найдена объект " + pathToItem);
                }

                askAboutProhibitedSymbol("новое имя", itemNewName);

                if (!wikiUser.is(getSectionAdminForItemPath(pathToItem))) {
                    throw new StorageException("Вы не являетесь администратором раздела");
                }

                // The container is the path up to the last slash, for example "A/B/C" gives "A/B";
                // it receives the refreshed folder date.
                IConceptInt container = fundStructureIrRoot.getSuccessor(
                        pathToItem.substring(0, pathToItem.lastIndexOf("/")));
                // The collision check is skipped when the name is unchanged, so a description-only
                // edit is not rejected by the item's own name.
                if (!itemNewName.equals(fundItem.getName()) && container.getDirectSuccessor(itemNewName) != null) {
                    throw new StorageException("В родительской папке содержится объект с именем, совпадающим с " +
                            "заданным");
                }

                // Folders are renamed directly through the concept editor; the name and the
                // comment are handled separately so each changed part records its own modification
                // type, and both the folder and its container get the new date.
                if (fundItem.getType() == ConceptType.NONTERMINAL) {
                    if (!fundItem.getName().equals(itemNewName)) {
                        fundItem.getEditor().setName(itemNewName);
                        fundItem.getEditor().setModificationInfo(wikiUser, ModificationType.SET_NAME);
                        FundUtils.updateFolderDate(fundItem, newDate);
                        FundUtils.updateFolderDate(container, newDate);
                    }
                    if (!newItemDesc.equals(fundItem.getComment())) {
                        fundItem.getEditor().setComment(newItemDesc);
                        fundItem.getEditor().setModificationInfo(wikiUser, ModificationType.SET_COMMENT);
                        FundUtils.updateFolderDate(fundItem, newDate);
                        FundUtils.updateFolderDate(container, newDate);
                    }
                } else {
                    // Inforesources are renamed through the Fund facet rather than the concept
                    // editor. Afterwards the reply and the container date use the inforesource's
                    // modification date instead of the request timestamp.
                    if (!fundItem.getName().equals(itemNewName)) {
                        ff.renameInforesource((IInforesourceInt) fundItem.getInforesource(),
                                itemNewName);
                        fundItem.getEditor().setModificationInfo(wikiUser, ModificationType.SET_NAME);
                    }
                    if (!newItemDesc.equals(fundItem.getComment())) {
                        fundItem.getEditor().setComment(newItemDesc);
                        fundItem.getEditor().setModificationInfo(wikiUser, ModificationType.SET_COMMENT);
                    }
                    newDate = fundItem.getInforesource().getModificationDate();
                    FundUtils.updateFolderDate(container, newDate);
                }

                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось переименовать объект в разделе (папке) Фонда";

                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("moveFundItem".equals(action)) {
            try {
                IConceptInt fundItem = fundStructureIrRoot;
                if ("".equals(pathToItem)) {
                    throw new PlatformException("Нельзя переместить Фонд платформы");
                } else {
                    fundItem = fundItem.getSuccessor(pathToItem);
                    if (fundItem.getType() == ConceptType.ROOT) {
                        String fundItemId = msg.getParam("id", "0");
                        fundItem = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId))).getRoot();
                        checkFundItemPlacement(pathToItem, fundItem);
                    }
                }
                // No default is given here, so a missing parameter stays null and is reported as
                // an unspecified destination; an empty value means the Fund root, which is
                // forbidden.
                String destFolderPath = msg.getParam("destFolder");
                IConceptInt destFolder = fundStructureIrRoot;
                if (!"".equals(destFolderPath)) {
                    destFolder = destFolder.getSuccessor(destFolderPath);
                }

                if (fundItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }

                if (destFolderPath == null) {
                    throw new StorageException("Не задана папка для размещения");
                } else if ("".equals(destFolderPath)) {
                    throw new StorageException("Нельзя переместить объект в корень Фонда");
                }

                // Rejects moving an item into itself or into one of its descendants by comparing
                // path segments. For item "A/B" and destination "A/B/C", the first two destination
                // segments [A, B] equal the item's segments, so the move is refused; for
                // destination "A/BC" the segments [A, BC] differ and the move is allowed.
                String[] itemSegments = Pathes.split(pathToItem);
                String[] destSegments = Pathes.split(destFolderPath);
                if (destSegments.length >= itemSegments.length
                        && Arrays.equals(Arrays.copyOf(destSegments, itemSegments.length), itemSegments)) {
                    throw new StorageException("Нельзя переместить объект в самого себя или во вложенную в него папку");
                }

                // The item keeps its name when moved, so the destination must not already hold a
                // successor with that name.
                if (destFolder.getDirectSuccessor(fundItem.getName()) != null) {
                    throw new StorageException("В папке для размещения уже содержится объект с именем перемещаемого");
                }

                // Both the source section and the destination section must be administered by the
                // current user, so moves between sections need both rights.
                if (!wikiUser.is(getSectionAdminForItemPath(pathToItem))) {
                    throw new StorageException("Вы не являетесь администратором раздела, содержащего исходный объект");
                }
                if (!wikiUser.is(getSectionAdminForItemPath(destFolderPath))) {
                    throw new StorageException("Вы не являетесь администратором раздела, содержащего папку для размещения");
                }

                // The link's metarelation depends on the item kind: folders hang under "папка",
                // inforesources under "Язык ИРУО". These are the same names createFundFolder
                // generates and deleteFundItem checks when testing for an empty folder.
                String metaName;
                if (fundItem.getType() == ConceptType.NONTERMINAL) {
                    metaName = "папка";
                } else {
                    metaName = "Язык ИРУО";
                }
                IConceptInt container = fundStructureIrRoot.getSuccessor(
                        pathToItem.substring(0, pathToItem.lastIndexOf("/")));
                // The new link is generated before the old one is deleted, so the item stays
                // linked from some folder throughout. When the link being removed is the item's
                // first incoming relation, sinkIncomingRelation is called with the new link before
                // the deletion.
                IRelation newInRel = destFolder.getGenerator().generateLink(metaName, fundItem);
                IRelation firstInRel = fundItem.getIncomingRelations()[0];
                IRelation delInRel = container.getOutcomingRelation(fundItem);
                if (delInRel.is(firstInRel)) {
                    fundItem.getEditor().sinkIncomingRelation(newInRel, true);
                }
                container.getOutcomingRelation(fundItem).delete();

                // For an inforesource, the reply and both folder dates use its modification date;
                // for a folder they use the request timestamp.
                if (fundItem.getType() == ConceptType.ROOT) {
                    newDate = fundItem.getInforesource().getModificationDate();
                }
                FundUtils.updateFolderDate(container, newDate);
                FundUtils.updateFolderDate(destFolder, newDate);

                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось переместить объект в разделе (папке) Фонда";

                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("deleteFundItem".equals(action)) {
            try {
                IConceptInt fundItem = fundStructureIrRoot;
                if ("".equals(pathToItem)) {
                    throw new PlatformException("Нельзя удалить Фонд платформы");
                } else {
                    fundItem = fundItem.getSuccessor(pathToItem);
                    if (fundItem.getType() == ConceptType.ROOT) {
                        String fundItemId = msg.getParam("id", "0");
                        fundItem = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId))).getRoot();
                        checkFundItemPlacement(pathToItem, fundItem);
                    }
                }

                if (fundItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }

                // A one-segment path names a section, and sections cannot be deleted here.
                if (Pathes.split(pathToItem).length == 1) {
                    throw new StorageException("Нельзя удалить раздел фонда");
                }

                if (!wikiUser.is(getSectionAdminForItemPath(pathToItem))) {
                    throw new StorageException("Вы не являетесь администратором раздела");
                }

                // An inforesource that other inforesources were generated from (it is their
                // meta-inforesource) is kept until those are deleted.
                if (fundItem.getType() == ConceptType.ROOT
                        && sf.getInforesourcesByMetaInfouresource(fundItem.getInforesource()).length > 0) {
                    throw new StorageException("Нельзя удалить инфоресурс, по которому порождены другие" +
                            " инфоресурсы (вначале удалите все такие инфоресурсы)");
                }
                // A folder counts as non-empty only if it has successors of meta "папка" or "Язык
                // ИРУО".
                if (fundItem.getType() == ConceptType.NONTERMINAL
                        && (fundItem.getDirectSuccessorsByMeta("папка").length > 0
                            || fundItem.getDirectSuccessorsByMeta("Язык ИРУО").length > 0)) {
                    throw new StorageException("Нельзя удалить непустую папку");
                }

                IConceptInt container = fundStructureIrRoot.getSuccessor(
                        pathToItem.substring(0, pathToItem.lastIndexOf("/")));
                // Folders are deleted as concepts; inforesources are handed to
                // AdmSysHelper.deleteIrInFund together with their container.
                if (fundItem.getType() == ConceptType.NONTERMINAL) {
                    fundItem.delete();
                } else {
                    AdmSysHelper.deleteIrInFund(container, fundItem);
                }

                FundUtils.updateFolderDate(container, newDate);

                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось удалить объект в разделе (папке) Фонда";

                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("editFundStorageUnitAdmin".equals(action)) {
            try {
                // This branch locates the storage unit by its id alone; pathToItem is used only in
                // the log entry on failure.
                String fundItemId = msg.getParam("id", "0");
                IInforesourceInt fundIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                if (fundIr == null) {
                    throw new StorageException("Не найден объект Фонда");
                }

                IInforesourceInt fund = ff.getFundStructureInforesource();
                // The section is the first segment of the inforesource's own fund path. A segment
                // containing "@" is treated as a path outside the Fund and rejected.
                String section = Pathes.split(FundUtils.getInforesourcePath(fundIr))[0];

                if (section.contains("@")) {
                    throw new StorageException("Найденный путь к ЕХ не является путём в Фонде");
                }

                // The same administrator chain as getSectionAdminForItemPath (section, then
                // "администратор раздела", then the concept of meta "Структура пользователей и
                // сервисов"), but started from the fund structure inforesource obtained from the
                // Fund facet. On failure, the owner, the user, the section and the administrator
                // are traced before throwing.
                if (!wikiUser.is(fund.getRoot()
                        .getDirectSuccessor(section)
                        .getDirectSuccessor("администратор раздела")
                        .getDirectSuccessorByMeta("Структура пользователей и сервисов"))) {
                    L.trace("Владелец ЕХ: " + ff.getInforesourceOwner(fundIr));
                    L.trace("Вы: " + wikiUser);
                    L.trace("Раздел: " + section);
                    L.trace("Админ раздела: "
                            + fund.getRoot()
                                .getDirectSuccessor(section)
                                .getDirectSuccessor("администратор раздела")
                                .getDirectSuccessorByMeta("Структура пользователей и сервисов"));
                    throw new StorageException("Вы не являетесь администратором раздела, в котором лежит ЕХ");
                }

                IConceptInt fundIrRoot = fundIr.getRoot();
                IConceptGenerator userDownloads = UserUtils.getDownloadsFolder(wikiUser);
                // The storage unit is linked into the user's downloads folder at most once.
                if (!((IConceptInt) userDownloads).hasDirectSuccessor(fundIrRoot)) {
                    userDownloads.generateLink("Язык ИРУО", fundIrRoot);
                }

                IConceptInt userServiceHead = null;
                // JavaScript mode is on only when the "js" parameter is exactly "true".
                final boolean useJS = "true".equals(msg.getParam("js", "false"));

                // The "Dummy CT" inforesource serves as the single input of JavaScript editor
                // services and is used below both to recognize such services and to create them.
                final IConceptInt dummyCTroot = sf.getInforesource(Pathes.join(
                        Names.EDIT_VIEW_FOLDER_FULL_NAME, "Dummy CT")).getRoot();
                IInforesourceInt editorIr = AdmSysHelper.getEditorIr(fundIr, useJS);
                IConceptInt editorRoot = editorIr.getRoot();

                String defaultFolderForEditor;
                // The two general-purpose editors get the edit-view folder as their default
                // folder; any other editor gets the software-editors folder.
                if (editorIr.getName().equals("Редактор инфоресурсов")
                        || editorIr.getName().equals("Расширяемый редактор инфоресурсов JavaScript")) {
                    defaultFolderForEditor = Names.EDIT_VIEW_FOLDER_FULL_NAME;
                } else {
                    defaultFolderForEditor = Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME;
                }

                // The user's "сервисы" concept is created on first use, so the search and the link
                // below always have a place to work in.
                IConceptInt ussc = wikiUser.getDirectSuccessor("сервисы");
                IConceptGenerator userShadowServices;
                if (ussc == null) {
                    userShadowServices = wikiUserGen.generateCopy("сервисы");
                } else {
                    userShadowServices = ussc.getGenerator();
                }

                // Looks for an earlier shadow service to reuse. A match has this editor as its
                // "решатель", exactly one output linking the storage unit's root, and inputs that
                // are either empty or, in JavaScript mode, exactly one link to the dummy
                // inforesource. The first match wins. A service missing any of these parts throws
                // NullPointerException and is skipped.
                for (IConceptInt service : ((IConceptInt) userShadowServices).getDirectSuccessors()) {
                    try {
                        IConceptInt inputs = service.getDirectSuccessor("входные инфоресурсы");
                        IConceptInt outputs = service.getDirectSuccessor("выходные инфоресурсы");

                        if (service.getSingleLinkedSuccessorByPath("решатель").is(editorRoot)
                                && ((useJS
                                        && inputs.getDirectSuccessors().length == 1
                                        && inputs.getDirectSuccessors()[0].getSingleDirectSuccessor().is(dummyCTroot))
                                    || service.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors().length
                                        == 0)
                                && outputs.getDirectSuccessors().length == 1
                                && outputs.getDirectSuccessors()[0].getSingleDirectSuccessor().is(fundIrRoot)) {
                            L.trace("Сервис найден среди ранее запущенных теневых");
                            userServiceHead = service;
                            break;
                        }
                    } catch (NullPointerException ex) {
                        // services with an incomplete structure are skipped
                    }
                }

                // When no service matches, a persistent, system-flagged service inforesource named
                // "<unit name> (редактирование)" is created, owned by the user, placed in the
                // personal fund and linked under the user's services. Its output parameter copies
                // the name of the editor's first output parameter and links to the storage unit;
                // in JavaScript mode an input parameter copied from the editor's first input links
                // to the dummy inforesource.
                if (userServiceHead == null) {
                    IInforesourceGenerator userServiceGenIr = mfi.getServiceStructure()
                            .getGeneratorByMeta()
                            .generatePersistent(fundIrRoot.getName() + " (редактирование)");
                    ((IInforesourceInt) userServiceGenIr).setSystem(true);
                    ff.setInforesourceOwner(userServiceGenIr, wikiUser);
                    ff.setInforesourceIsInPersonalFund(userServiceGenIr, true);
                    IConceptGenerator userServiceGenRoot = userServiceGenIr.generateFromRoot();
                    userShadowServices.generateLink("Структура сервиса", userServiceGenRoot);
                    ((IInforesourceInt) userServiceGenIr).resetPersistent();
                    userServiceGenRoot.generateULink("решатель", editorRoot);
                    userServiceGenRoot.generateCopy("выходные инфоресурсы")
                            .generateWithClonedName("имя параметра", editorRoot.getSuccessor("выходные инфоресурсы / 0"))
                            .generateLink("Язык ИРУО", fundIrRoot);
                    if (useJS) {
                        userServiceGenRoot.generateCopy("входные инфоресурсы")
                                .generateWithClonedName("имя параметра", editorRoot.getSuccessor("входные инфоресурсы / 0"))
                                .generateLink("Язык ИРУО", dummyCTroot);
                    } else {
                        userServiceGenRoot.generateCopy("входные инфоресурсы");
                    }
                    userServiceGenRoot.generateWithValue("папка по умолчанию", defaultFolderForEditor);
                    userServiceHead = ((IConceptInt) userServiceGenRoot);
                }

                // A returned id of 0 is taken as "not running", so the service is started with
                // this controller's runningService as the caller. Otherwise the existing
                // running-service inforesource is loaded by that id.
                long runningServiceId = AdmSysHelper.getRunningServiceId(
                        userServiceHead.getInforesource(), wikiUser);
                IInforesourceInt receivedRunningService;
                if (runningServiceId == 0) {
                    receivedRunningService = ((IRunningServiceInt) SystemAgentToMasFacetImplBridge.runService((MasFacetImpl) IacpaasToolboxImpl.get().mas(),
                                    new ServiceImpl(userServiceHead.getInforesource()),
                                    wikiUser,
                                    runningService))
                            .getInforesource();
                    runningServiceId = receivedRunningService.getId();
                } else {
                    receivedRunningService = IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId);
                }

                String receivedRunningServiceName = receivedRunningService.getName();

                L.trace("Запущенный сервис: " + receivedRunningServiceName);
                L.trace("Идентификатор запущенного сервиса: " + runningServiceId);

                // Navigates to the editor's "стартовая страница" and passes the running service id
                // through switchCode, the same encoding that is decoded from incoming "id"
                // parameters.
                resultMessage = ui.goToPage(runningService,
                        (String) editorRoot
                                .getDirectSuccessorByMeta("стартовая страница")
                                .getValue(),
                        ui.params(
                                "$running-service-id", sf.switchCode(runningServiceId)
                        ));

                // The window message replaces the JSON reply, which is why the flag is cleared
                // right after.
                rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel())
                        .setInterface(resultMessage);
                sendMsgWithJsonResult = false;
            } catch (Exception ex) {
                String errorMessageText = "Не удалось инициировать редактирование содержимого единицы хранения" +
                        " Фонда администратором раздела";

                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("privacyFundItem".equals(action)) {
            try {
                IConceptInt fundItem = fundStructureIrRoot;
                if ("".equals(pathToItem)) {
                    throw new PlatformException("Нельзя изменить доступ к Фонду платформы");
                }

                fundItem = fundItem.getSuccessor(pathToItem);
                // Privacy applies only to inforesources, so a path ending at a folder is rejected
                // before the id is read.
                if (fundItem.getType() != ConceptType.ROOT) {
                    throw new PlatformException("Не указан инфоресурс");
                }
                String fundItemId = msg.getParam("id", "0");
                fundItem = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId))).getRoot();
                checkFundItemPlacement(pathToItem, fundItem);
                // Only the exact value "private" passes true; any other or missing value passes
                // false to the Fund facet.
                boolean accessType = "private".equals(msg.getParam("accessType"));

                if (fundItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }

                if (!wikiUser.is(getSectionAdminForItemPath(pathToItem))) {
                    throw new StorageException("Вы не являетесь администратором раздела");
                }

                ff.setInforesourcePrivacyState(fundItem.getInforesource(), accessType);

                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось изменить приватность инфоресурса в разделе (папке) Фонда";

                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("lockFundItem".equals(action)) {
            try {
                IConceptInt fundItem = fundStructureIrRoot;
                if ("".equals(pathToItem)) {
                    throw new PlatformException("Нельзя изменить режим блокировки всего Фонда платформы");
                }

                fundItem = fundItem.getSuccessor(pathToItem);
                if (fundItem.getType() != ConceptType.ROOT) {
                    throw new PlatformException("Не указан инфоресурс");
                }
                String fundItemId = msg.getParam("id", "0");
                IInforesourceInt fundItemIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                fundItem = fundItemIr.getRoot();
                checkFundItemPlacement(pathToItem, fundItem);
                // Only the exact value "locked" passes true; anything else unlocks.
                boolean lockState = "locked".equals(msg.getParam("lockState"));

                if (fundItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }

                if (!wikiUser.is(getSectionAdminForItemPath(pathToItem))) {
                    throw new StorageException("Вы не являетесь администратором раздела");
                }

                ff.setInforesourceLockState(fundItemIr, lockState);

                // The notification names the section by the first path segment of the item's path.
                String msgText = "Администратор раздела " + Pathes.split(pathToItem)[0]
                        + " изменил уровень доступа к ЕХ " + fundItem.getName() + " на "
                        + (lockState ? "заблокирован." : "открыт.");

                // The owner, every read user and every write user are notified, except the acting
                // administrator. Lists are not merged, so a user found in several of them receives
                // one message per list.
                IConceptInt owner = ff.getInforesourceOwner(fundItemIr);
                if (!wikiUser.is(owner)) {
                    UserUtils.createPersonalMessageAndEmail(msgText, owner);
                }

                for (IConceptInt readUser : ff.getInforesourceReadUsers(fundItemIr)) {
                    if (!wikiUser.is(readUser)) {
                        UserUtils.createPersonalMessageAndEmail(msgText, readUser);
                    }
                }
                for (IConceptInt writeUser : ff.getInforesourceWriteUsers(fundItemIr)) {
                    if (!wikiUser.is(writeUser)) {
                        UserUtils.createPersonalMessageAndEmail(msgText, writeUser);
                    }
                }

                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось изменить режим блокировки инфоресурса" +
                        " в разделе (папке) Фонда";

                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else if ("unpublishFromFund".equals(action)) {
            try {
                IConceptInt fundItem = fundStructureIrRoot;
                if ("".equals(pathToItem)) {
                    throw new PlatformException("Нельзя забрать в Мой Фонд весь Фонд платформы");
                }

                fundItem = fundItem.getSuccessor(pathToItem);
                if (fundItem.getType() != ConceptType.ROOT) {
                    throw new PlatformException("Не указан инфоресурс");
                }
                String fundItemId = msg.getParam("id", "0");
                IInforesourceInt fundItemIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                fundItem = fundItemIr.getRoot();
                checkFundItemPlacement(pathToItem, fundItem);

                if (fundItem == null) {
                    throw new StorageException("Не найден объект " + pathToItem);
                }

                if (!wikiUser.is(getSectionAdminForItemPath(pathToItem))) {
                    throw new StorageException("Вы не являетесь администратором раздела");
                }

                // Write access is granted to the administrator unless they already own the
                // inforesource or can write it, so they keep access after it leaves the shared
                // Fund.
                if (!wikiUser.is(ff.getInforesourceOwner(fundItemIr))
                        && !ff.isInforesourceWriteUser(fundItemIr, wikiUser)) {
                    ff.addInforesourceWriteUser(fundItemIr, wikiUser);
                }

                // A null path means the inforesource is not yet anywhere in the administrator's
                // "Мой Фонд". It is then linked into "Загрузки", or into a new subfolder named
                // with the request timestamp when "Загрузки" already has a successor matching it
                // by name or value.
                if (null == AdmSysHelper.getInforesourcePathInMyFundFolder(
                        wikiUser.getDirectSuccessor("Мой Фонд"),
                        fundItem)) {
                    IConceptGenerator userDownloadsG = wikiUser
                            .getDirectSuccessor("Мой Фонд")
                                .getDirectSuccessor("Загрузки")
                                    .getGenerator();
                    if (((IConceptInt) userDownloadsG).hasDirectSuccessorWithNameOrValue(fundItem)) {
                        userDownloadsG = userDownloadsG.generateWithName("папка",
                                "Извлеченная из Фонда ЕХ (" + newDate + ")");
                    }
                    userDownloadsG.generateLink("Язык ИРУО", fundItem);
                }
                // The unit is flagged as personal before its link in the Fund folder is removed,
                // and the owner and users are notified afterwards.
                ff.setInforesourceIsInPersonalFund(fundItem.getInforesource(), true);

                IConceptInt container = fundStructureIrRoot.getSuccessor(
                        pathToItem.substring(0, pathToItem.lastIndexOf("/")));

                container.getOutcomingRelation(fundItem).delete();

                String msgText = "Администратор раздела " + Pathes.split(pathToItem)[0]
                        + " переместил ЕХ " + fundItem.getName()
                        + " в свой Фонд из общего Фонда (Ваш доступ к ЕХ сохранён).";

                IConceptInt owner = ff.getInforesourceOwner(fundItemIr);
                if (!wikiUser.is(owner)) {
                    UserUtils.createPersonalMessageAndEmail(msgText, owner);
                }

                for (IConceptInt readUser : ff.getInforesourceReadUsers(fundItemIr)) {
                    if (!wikiUser.is(readUser)) {
                        UserUtils.createPersonalMessageAndEmail(msgText, readUser);
                    }
                }
                for (IConceptInt writeUser : ff.getInforesourceWriteUsers(fundItemIr)) {
                    if (!wikiUser.is(writeUser)) {
                        UserUtils.createPersonalMessageAndEmail(msgText, writeUser);
                    }
                }

                AdmSysHelper.setJsonResultOK(jsonResult, newDate);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось изменить режим блокировки инфоресурса" +
                        " в разделе (папке) Фонда";

                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
            }
        } else {
            // Reached when action matches none of the handled names; the request is answered with
            // an error and logged without an exception.
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
            AdmSysHelper.logError("Не удалось выполнить действие", "Получен неизвестный запрос", null, L, this);
        }

        // Sends the success or error JSON built by whichever branch ran; skipped only after the
        // editor window was shown.
        if (sendMsgWithJsonResult) {
            rc.uiReturnJsonResultMessage
                    .create(rc.getSender(), msg.getUIAbstractModel())
                    .setResult(jsonResult);
        }
    }

    /**
     * Requires the concept to be a direct successor of the folder named by the path prefix before
     * the last slash. For "A/B/C" the folder "A/B" must contain it directly; a path with no slash,
     * or one starting with its only slash, always fails. A null concept returns silently, leaving
     * the caller's own null check to report it.
     */
    private void checkFundItemPlacement(String pathToItem, IConceptInt fundItem) throws Exception {
        if (fundItem == null) {
            return;
        }
        int slashPosition = pathToItem.lastIndexOf("/");
        IConceptInt container = slashPosition > 0
                ? fundStructureIrRoot.getSuccessor(pathToItem.substring(0, slashPosition))
                : null;
        if (container == null || !container.hasDirectSuccessor(fundItem)) {
            throw new StorageException("Объект не находится по указанному пути " + pathToItem);
        }
    }

    /**
     * Returns the administrator of the section that holds the path: the text before the first
     * slash, or the whole path when there is none. For example, "A/B/C" and "A" both give section
     * "A". From the section concept, the chain goes through "администратор раздела" to its
     * successor of meta "Структура пользователей и сервисов", which callers compare with wikiUser.
     */
    private IConcept getSectionAdminForItemPath(String pathToItem) throws StorageException {
        int slashPosition = pathToItem.indexOf("/");
        if (slashPosition > 0) {
            return fundStructureIrRoot.getDirectSuccessor(pathToItem.substring(0, slashPosition))
                    .getDirectSuccessor("администратор раздела")
                    .getDirectSuccessorByMeta("Структура пользователей и сервисов");
        } else {
            return fundStructureIrRoot.getDirectSuccessor(pathToItem)
                    .getDirectSuccessor("администратор раздела")
                    .getDirectSuccessorByMeta("Структура пользователей и сервисов");
        }
    }
}
