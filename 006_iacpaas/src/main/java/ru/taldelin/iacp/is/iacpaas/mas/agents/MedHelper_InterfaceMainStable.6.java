package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mjson.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.CompletenessInfo;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Helpers that build the UI blocks for an information resource's write access,
 * its related resources, completeness status, dates and context resources.
 */
abstract class MedHelper_InterfaceMainStable extends MedHelper_InterfaceSubStable {
	public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    /**
     * Builds the write-access block. With at least one user, the header and the add button come
     * first, then a list with move and revoke buttons per user. With none, one section holds the
     * header, the word "none" and the add button.
     */
    private Json getInforesourceWriteUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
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

            // toArray(new Json[0]) sizes the array to the list, so every write user gets exactly
            // one entry.
            Json writeAccessList = uij.jlist(writeAccessListElements.toArray(new Json[0]));
            return uij.jblocks(uij.jsec(writeAccessTop, writeAccessAdd), writeAccessList);
        } else {
            //Пользователей, имеющих доступ на запись, нет.

            Json writeAccessList = uij.jtext(" "+$$.$$("отсутствуют"));
            return uij.jsec(writeAccessTop, writeAccessList, writeAccessAdd);
        }
    }

    /**
     * Lists resources whose relations point into any concept of the processed resource. Platform
     * and service resources are filtered out, and each entry reads "name (path or owner)".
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
            // Only incoming relations are walked, so links from the processed resource to others
            // are not listed here.
            for (IRelationInt r : c.getIncomingRelations()) {
                try {
                    // A StorageException on one relation skips only that relation, so one
                    // unreadable link does not empty the whole list.
                    IInforesourceInt concIr = (IInforesourceInt) r.getBegin().getInforesource();
                    IInforesource concMetaIr = concIr.getMetaInforesource();
                    // Links from the resource itself and from the fund root are excluded; the
                    // remaining checks exclude by meta-resource.
                    if (concIr.is(processedInforesource)) continue;
                    if (concIr.is(fundIr)) continue;
                    if (concMetaIr.is(usersStructureIr)) continue;
                    if (concMetaIr.is(logsStructureIr)) continue;//Исключаем журналы из вывода
                    if (concMetaIr.is(runningServicesStructureIr)) continue;//Исключаем срезы описаний непосредственного состояния исполнителей из вывода
                    if (concMetaIr.is(IweIwvUiControllerIr)) continue;//Исключаем связи от основных интерфейсов редакторов / просмотрщиков
                    if (concMetaIr.is(ExIweExIwvUiControllerIr)) continue;//Исключаем связи от расширяемых интерфейсов редакторов / просмотрщиков
                    if (concMetaIr.is(ExIweJSUiControllerIr)) continue;//Исключаем связи от JavaScript интерфейсов редакторов / просмотрщиков

            		// The shadow-service check runs only after all the fixed exclusions have let
            		// the resource through.
            		if (isShadowService(concIr, concMetaIr)) continue;
                    // Keying by id collapses many links from one resource into a single entry.
                    irs.put(concIr.getId(), concIr);
                } catch (StorageException ignored) {}
            }
        }

        FundFacet ff = IacpaasToolboxImpl.get().fund();
        //Формируем текстовые элементы для каждого найденного информационного ресурса по формату: <Имя информационного ресурса (путь к информационному ресурсу или его владелец)>
        for (IInforesource inforesource : irs.values()) {
            try {
                String irPath;
                // The path depends on access. A readable resource shows its full or short name,
                // and one outside a personal fund shows its full name. Otherwise only the owner
                // and email are shown, not the path.
                if (ff.userHasReadAccessToIr(inforesource, user)) {
                    irPath = FundUtils.getInforesourceFullOrShortName(inforesource, user);
                } else if (!ff.isInforesourceInPersonalFund(inforesource)) {
                    irPath = FundUtils.getInforesourceFullName(inforesource);
                } else {
                    irPath = $$.$$("owner")+": "+UserUtils.getInforesourceOwnerAndEmailAsString(inforesource);
                }

                // A failure while formatting one resource drops only that entry.
                irsNames.add(inforesource.getName()+" ("+irPath+")");
            } catch (StorageException ignored) {}
        }
        // The sort runs on the formatted strings, so entries order by name first and then by path
        // or owner.
        irsNames.sort(caseInsensitiveStringComparator);
        return irsNames;
    }

    /**
     * Lists resources that hold originals of the processed resource's concepts. Concepts without
     * an original, and originals inside the resource itself, are skipped.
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
                    // Keying by id gives one entry per source resource, however many originals it
                    // holds.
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

                // Unlike the links list, each entry here ends with "; ".
                irsNames.add(inforesource.getName()+" ("+irPath+"); ");
            } catch (StorageException ignored) {}
        }
        irsNames.sort(caseInsensitiveStringComparator);
        return irsNames;
    }

    /**
     * Any StorageException becomes a warning line with its message instead of propagating.
     */
    private Json getProcessedInforesourceCompletenessStatus(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            CompletenessInfo completenessInfo = (new InforesourceCompleteness()).getInforesourceCompletenessInfo(processedInforesource);

            // When the resource is incomplete, a make-current button for the offending concept is
            // added. It is left out (null) when that concept is already the current one.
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
     * Both dates are shown without milliseconds.
     */
    private Json getProcessedInforesourceDates(IInforesourceInt processedInforesource) throws PlatformException {
        //Добавляем сведения о дате создания и дате последней модификации информационного ресурса.
        return uij.jsec(
                uij.jtext($$.$$("inforesource_creation_title") + ": "+DataConverter.date2strNoMillisec(processedInforesource.getCreationDate())+"; "+$$.$$("inforesource_modification_title")+": "+DataConverter.date2strNoMillisec(processedInforesource.getModificationDate()))
        );
    }

    private Json getProcessedInforesourceContextInforesources(IInforesourceInt processedInforesource) throws PlatformException {
        try {
            // In read-only mode addIcon is null, and that null is passed straight into the
            // sections.
            Json addIcon = (isReadOnlyMode) ? null : uij.jiconButton("iwe-add-context", "opei", $$.$$("добавить инфоресурс в качестве контекста"), ui.params("mode", "cntx"));
            IInforesource[] contextIrs = processedInforesource.getInforesourceContextIrs();
            if (contextIrs.length == 0) {
                return uij.jsec(uij.jtext($$.$$("ir_has_no_context")), uij.jspace(), addIcon);
            } else {
                List<Json> contextIrsNamesAndIcons = new ArrayList<>();
                for (IInforesource contextIr : contextIrs) {
                    // Each context resource gets its cached full path and, outside read-only mode,
                    // a button that removes it from the context by id.
                    contextIrsNamesAndIcons.add(uij.jsec(uij.jtext(contextIr.getName(), getCachedInforesourceFullPath((IInforesourceInt) contextIr, true)), uij.jspace(), (isReadOnlyMode) ? null : uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ИР из контекста"), ui.params("mode", "cntx", "irid", ((IInforesourceInt) contextIr).getId()))));
                }
                return uij.jsec(uij.jsec(uij.jtext("Контекст инфоресурса:"), uij.jspace(), addIcon), uij.jlist(contextIrsNamesAndIcons.toArray(new Json[0])));
            }
        } catch (StorageException ex) {
            L.error("Ошибка при получении контекста информационного ресурса: "+ex.getMessage());
            // On a StorageException the error is logged and null is returned, so callers must
            // accept a missing block.
            return null;
        }
    }
}
