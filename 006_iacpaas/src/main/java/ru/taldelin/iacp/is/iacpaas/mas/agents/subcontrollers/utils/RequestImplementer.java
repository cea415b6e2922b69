/*
 * Carries out administrative requests against the fund structure: granting a user a new section
 * that they administer, and publishing a user's object into an existing section. Both request
 * methods first call prepareContext, then read the request tree and work on the inherited
 * fundStructureIrRoot and usersAndServicesFolder. giveAccessToUserInNewSection reports success as
 * a boolean. publishToFund returns an empty string on success, or a Russian message giving the
 * reason for refusal. Publishing either moves a single inforesource or copies a whole folder tree
 * through the recursive moveToFund, handing ownership to the section administrator.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.AdmSysSubController;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;

public final class RequestImplementer extends AdmSysSubController
{
    public static final Logger L = LoggerFactory.getLogger(RequestImplementer.class);

    public RequestImplementer(IRunningService runningService, IInforesource agentInforesource)
    {
        super(runningService, agentInforesource);
    }

    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException
    {

    }

    /**
     * Returns true only when a section was created; it returns false for a null request, missing
     * request contents, missing new-section data, or a section name already present under the fund
     * root.
     */
    public boolean giveAccessToUserInNewSection(UiParamsMessage msg,
                                                IConceptInt request
    ) throws StorageException
    {
        // The context is prepared before the null check, so it is set up even when the method then
        // returns false.
        prepareContext(msg, false, false);

        if ( request == null )
        {
            return false;
        }


        // The slash-separated string is a path of successor names leading from the request down to
        // the section-access request contents.
        IConceptInt requestContents = request.getSuccessor(
                "содержимое заявки / заявка на получение доступа к разделу");
        if ( requestContents != null )
        {
            IConceptInt newSectionInfo =
                    requestContents.getDirectSuccessorByMeta("новый раздел");
            if ( newSectionInfo != null )
            {
                // The name and description successors are expected under the new-section node;
                // their values are cast directly to String.
                String sectionName =
                        (String) newSectionInfo.getDirectSuccessorByMeta("название нового раздела").getValue();
                String sectionDescr =
                    (String) newSectionInfo.getDirectSuccessorByMeta("описание нового раздела").getValue();

                // The requesting user is found as the request's direct successor with the
                // users-and-services meta, and is linked as the section administrator below.
                IConcept user = request.getDirectSuccessorByMeta("Структура пользователей и сервисов");

                // For example, a request for section "X" when the fund root already has a direct
                // successor "X" returns false, and nothing is generated.
                if ( fundStructureIrRoot.getDirectSuccessor(sectionName) != null )
                {
                    return false;
                }

                // The new section takes the requested name, and its description is stored as the
                // concept comment rather than as a successor.
                IConceptGenerator newSection =
                        fundStructureIrRoot.getGenerator().generateWithName("раздел", sectionName);
                ((IConceptInt) newSection).getEditor().setComment(sectionDescr);

                // пользователь становится администратором раздела
                newSection
                        .generateCopy("администратор раздела")
                        .generateLink("Структура пользователей и сервисов", user);

                // у пользователя появляется админство над разделом
                IConceptGenerator servInSection =
                        ((IConceptGenerator) usersAndServicesFolder.getDirectSuccessor(user.getName()))
                        .generateWithName("сервисы в разделе", "сервисы в разделе " + sectionName);

                // The user's per-section services node points back to the new section, and the
                // boolean flag marks the user as its administrator.
                servInSection.generateLink("раздел", newSection);
                servInSection.generateWithValue("администратор раздела", true);

                return true;
            }
        }

        return false;
    }

    /**
     * Every refusal is returned before any write happens, so a rejected request leaves the fund
     * and the ownership records unchanged.
     */
    public String publishToFund(UiParamsMessage msg,
                                IConceptInt request
    ) throws StorageException
    {
        prepareContext(msg, false, false);

        FundFacet ff = IacpaasToolboxImpl.get().fund();

        if ( request == null )
        {
            return "не найдена заявка";
        }

        IConceptInt requestContents = request.getSuccessor(
            "содержимое заявки / заявка на модификацию фонда / заявка на перемещение объекта пользователя в Фонд");

        if (requestContents != null)
        {
            // The target section is looked up under the fund root by the name of the section
            // concept referenced in the request.
            IConceptGenerator section =
                    ((IConceptGenerator) fundStructureIrRoot.getDirectSuccessor(
                    requestContents.getDirectSuccessorByMeta("раздел").getName()));

            IConceptInt userObject = requestContents.getDirectSuccessorByMeta("Язык ИРУО");

            // This check compares names only, against the section's direct successors.
            if ( ((IConceptInt) section).getDirectSuccessor(userObject.getName()) != null )
            {
                return "В разделе уже присутствует одноименный объект";
            }

            // A ROOT concept is a single inforesource head; any other object type is treated as a
            // folder whose whole content is published.
            boolean publishFullFolder = true;

            // если объект - корень инфоресурса, публикуется только этот инфоресурс,
            // а не папка целиком
            if ( userObject.getType() == ConceptType.ROOT )
            {
                publishFullFolder = false;
            }

            if ( publishFullFolder )
            {
                // Each inforesource gathered under the folder is checked, and the first failing
                // one stops the request with its name in the message.
                IInforesourceInt irs[] = AdmSysHelper.gatherSubIrs(userObject, null);

                for ( IInforesourceInt ir : irs )
                {
                    IConcept requester = request.getDirectSuccessorByMeta(
                        "Структура пользователей и сервисов");

                    // Inforesources already in the Fund skip the owner check; those still personal
                    // must belong to the requester.
                    if ( ff.isInforesourceInPersonalFund(ir) )
                    {
                        if ( ! requester.is(ff.getInforesourceOwner(ir)) )
                        {
                            return "Невозможно опубликовать папку, так как она " +
                                "содержит инфоресурс, не находящийся в Фонде и " +
                                "принадлежаюий пользователю, отличному от " +
                                "подателя заявки: " + ir.getName();
                        }
                    }

                    // The helper receives the whole gathered array together with the requester,
                    // and a non-null result names the offending inforesource.
                    IInforesource restrictedIr =
                            AdmSysHelper.getRestrictedForPublicationIrUsedByIr(
                                    ir, irs, requester);
                    if ( null != restrictedIr )
                    {
                        return "Невозможно опубликовать папку, так как она " +
                               "содержит инфоресурс, который использует непубликуемый" +
                               " одновременно с остальными инфоресурс: " + restrictedIr.getName();
                    }
                }
            }
            else
            {
                // пользователь хочет опубликовать конкретный ИРУО:
                // попытаемся это сделать
                IInforesource ir = userObject.getInforesource();

                // A single inforesource may only be published from the personal fund.
                if ( ! ff.isInforesourceInPersonalFund(ir) )
                {
                    return "Публикуемый инфоресурс уже находится в Фонде";
                }

                IConceptInt requester = request.getDirectSuccessorByMeta(
                    "Структура пользователей и сервисов");

                if ( ! ff.getInforesourceOwner(ir).is(requester) )
                {
                    return "Публикуемый инфоресурс не принадлежит подателю заявки";
                }

                IInforesource badIr;
                // An empty array is passed because a single published inforesource has no
                // companions being published with it.
                if ( null !=
                    (badIr = AdmSysHelper.getRestrictedForPublicationIrUsedByIr(
                        ir, new IInforesourceInt[ 0 ], requester)) )
                {
                    return "Невозможно опубликовать пользовательский инфоресурс, так как" +
                           " он использует не публикуемый одновременно с ним " +
                           "(или чужой) инфоресурс " + badIr.getName();
                }
            }


            if ( ! publishFullFolder )
            {
                // файл
                IInforesource ir = userObject.getInforesource();
                // This test also matches values, not only names. A clash here therefore puts the
                // link inside a new folder named with the current Date, instead of directly in the
                // section.
                if ( ((IConceptInt) section).hasDirectSuccessorWithNameOrValue(userObject.getName()) )
                {
                    section.generateWithName("папка", "Публикация ЕХ " + (new Date()))
                           .generateLink("Язык ИРУО", userObject);
                }
                else
                {
                    section.generateLink("Язык ИРУО", userObject);
                }

                // Privacy is true when the first direct successor of the request contents has a
                // direct successor named "приватный".
                ff.setInforesourcePrivacyState(ir, null != requestContents
                    .getDirectSuccessors()[ 0 ].getDirectSuccessor("приватный"));

                // The inforesource leaves the personal fund, and ownership passes to the user
                // linked from the section's administrator node.
                ff.setInforesourceIsInPersonalFund(ir, false);
                IConcept admin = ((IConceptInt) section)
                        .getDirectSuccessor("администратор раздела")
                        .getDirectSuccessorByMeta("Структура пользователей и сервисов");
                IConcept oldOwner = ff.getInforesourceOwner(ir);
                // When the administrator already owns the resource, ownership and the read list
                // are left as they are.
                if (! admin.is(oldOwner) )
                {
                    // убрать из пользователей на чтение
                    if ( ff.isInforesourceReadUser(ir, admin) )
                    {
                        ff.removeInforesourceReadUser(ir, admin);
                    }

                    // убрать из пользователей на редактирование
                    if ( ff.isInforesourceWriteUser(ir, admin) )
                    {
                        ff.removeInforesourceWriteUser(ir, admin);
                    }

                    ff.setInforesourceOwner(ir, admin);

                    // старого владельца добавляем на чтение
                    ff.addInforesourceReadUser(ir, oldOwner);
                }

                // пользователей на обновление добавляем к пользователям на чтение
                IConcept writeUsers[];
                // The write-user array is fetched again on every pass, and its first entry is
                // added as a reader. The loop stops only when that array comes back empty.
                while((writeUsers = ff.getInforesourceWriteUsers(ir)).length > 0)
                {
                    ff.addInforesourceReadUser(ir, writeUsers[ 0 ]);
                }
            }
            else
            {
                // For a clashing folder name such as "Models", the new fund folder becomes "Models
                // (" + new Date() + ")".
                String newFundFolderName = userObject.getName();
                if ( ((IConceptInt) section).hasDirectSuccessorWithNameOrValue(newFundFolderName) )
                {
                    newFundFolderName += " (" + (new Date()) + ")";
                }

                // The section's administrator becomes the owner of every inforesource moved out of
                // the folder.
                IConcept admin = ((IConceptInt) section)
                        .getDirectSuccessor("администратор раздела")
                        .getDirectSuccessorByMeta("Структура пользователей и сервисов");

                // папка
                boolean privacy = null !=
                        requestContents.getDirectSuccessors()[ 0 ].getDirectSuccessor("приватный");

                moveToFund(userObject,
                         section.generateWithName("папка", newFundFolderName), ff, admin, privacy);
            }

            // This runs after either branch, on the section itself.
            FundUtils.updateFolderDate((IConceptInt) section, null);

            return "";
        }

        return "Отсутствует содержимое заявки";
    }

    /**
     * Recursively mirrors the user's folder tree under destFundFolder. Subfolders are recreated
     * first with their own names, then the inforesources at this level are linked. Only
     * inforesources still in the personal fund are linked and transferred; any others are neither
     * copied nor changed.
     */
    private void moveToFund(
        IConceptInt sourceUserFolder,
        IConceptGenerator destFundFolder,
        FundFacet ff,
        IConcept admin,
        boolean privacy) throws StorageException
    {
        for ( IConceptInt subFolder : sourceUserFolder.getDirectSuccessorsByMeta("папка") )
        {
            // Recursion goes as deep as the user's folder nesting; each level generates its own
            // "папка" child before descending.
            moveToFund(subFolder, destFundFolder
                       .generateWithName("папка", subFolder.getName()), ff, admin, privacy);
        }

        for ( IConceptInt subIrHead : sourceUserFolder.getDirectSuccessorsByMeta("Язык ИРУО") )
        {
            IInforesource subIr = subIrHead.getInforesource();
            if ( ff.isInforesourceInPersonalFund(subIr) )
            {
                // The inforesource is linked, not copied, so the fund folder refers to the same
                // inforesource.
                destFundFolder.generateLink("Язык ИРУО", subIr);

                ff.setInforesourceIsInPersonalFund(subIr, false);
                IConcept oldOwner = ff.getInforesourceOwner(subIr);

                // убрать из пользователей на чтение
                if ( ff.isInforesourceReadUser(subIr, admin) )
                {
                    ff.removeInforesourceReadUser(subIr, admin);
                }

                // убрать из пользователей на редактирование
                if ( ff.isInforesourceWriteUser(subIr, admin) )
                {
                    ff.removeInforesourceWriteUser(subIr, admin);
                }

                // Unlike the single-resource branch, the owner is reassigned without comparing the
                // administrator with the old owner. The old owner is then added as a reader even
                // when it is the administrator.
                ff.setInforesourceOwner(subIr, admin);

                // старого владельца добавляем на чтение
                ff.addInforesourceReadUser(subIr, oldOwner);

                // делаем приватность соответствующей
                ff.setInforesourcePrivacyState(subIr, privacy);

                // пользователей на обновление добавляем к пользователям на чтение
                IConcept writeUsers[];
                // As in publishToFund, the loop repeats until the write-user array fetched on each
                // pass is empty.
                while((writeUsers = ff.getInforesourceWriteUsers(subIr)).length > 0)
                {
                    ff.addInforesourceReadUser(subIr, writeUsers[ 0 ]);
                }
            }
        }
    }

    public String giveLinkToSU(UiParamsMessage msg,
                               IConceptInt request) throws StorageException
    {
        return "НЕ РЕАЛИЗОВАНО";
    }

    public String giveCopyOfSU(UiParamsMessage msg,
                               IConceptInt request) throws StorageException
    {
        return "НЕ РЕАЛИЗОВАНО";
    }
}
