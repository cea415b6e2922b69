/*
 * Static helpers for the administrative-system subcontrollers that maintain the user,
 * access-section and fund structures stored as concepts and relations. The heaviest paths are
 * cascading deletions. deleteUserFromSection unlinks a user from one section, from its running and
 * finished services and from its requests. deleteSomeItemInMyFund recursively removes a folder or
 * inforesource from a personal fund: it revokes other users' access, deletes dependent generated,
 * translation and formula resources, and finally destroys the resource under the cache write lock.
 * Other methods look up running services and editors, walk folder trees, grant or remove read
 * access to platform tools, and write a success or error status into a Json reply. The fund and
 * storage facets are fetched once into static fields and shared by every method.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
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
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

public final class AdmSysHelper
{

    /**
     * Class logger, used by the access grant and clean methods; logError takes its own Logger
     * parameter with the same name, which shadows this field inside that method.
     */
    private static final Logger L = LoggerFactory.getLogger(AdmSysHelper.class);

    /**
     * Resolved once when the class is initialized, so the toolbox must already be set up before
     * any method of this class is first called.
     */
    private static final FundFacet ff = IacpaasToolboxImpl.get().fund();

    private static final StorageFacet sf = IacpaasToolboxImpl.get().storage();

    /**
     * Joined with a section name to name the user's per-section services node, e.g. section "X"
     * gives "сервисы в разделе X"; deleteUserFromSection and getRunningServices both build the
     * name this way, so they must stay in agreement.
     */
    private static final String SERV_IN_SECTION_PREFIX = "сервисы в разделе ";

    /**
     * Removes a user's membership in one access section in seven ordered steps: the section's user
     * link, the running services and service logs, the per-section services node, and the requests
     * held by the section administrator, the project administrator and the user. The code assumes
     * the section has "пользователи раздела" and "администратор раздела", that fundIrRoot has
     * "администратор проекта", and that the user has a successor with meta "заявки".
     */
    public static void deleteUserFromSection(
            IConceptInt deletedUser,
            IConceptInt section,
            IConceptInt fundIrRoot
    )
            throws StorageException
    {
        // Kept because the per-section services node is looked up by this name.
        String sectionName = section.getName();

        // 1. удаляем пользователя из пользователей раздела

        for (IRelationInt r :
                section.getDirectSuccessor("пользователи раздела").getOutcomingRelations())
        {
            // is() compares the relation's end with the user; the break stops after the first
            // match, so one link is removed per call.
            if (deletedUser.is(r.getEnd()))
            {
                r.delete();
                break;
            }
        }

        // 2. удаляем запущенные сервисы пользователя по разделу доступа

        IConceptInt servsInSection =
                deletedUser.getDirectSuccessor(SERV_IN_SECTION_PREFIX + sectionName);
        // A user with no services node for this section skips steps 2 to 4 entirely.
        if (servsInSection != null)
        {
            // Running services are collected before anything is deleted because getRunningServices
            // finds them through this same services node, which step 4 removes.
            IConceptInt[] runningServices =
                    getRunningServices(deletedUser, sectionName);

            for (IConceptInt runningServiceHead: runningServices)
            {
                IRelationInt[] inRels = runningServiceHead.getIncomingRelations();
                // Each running-service root is expected to hang on exactly one incoming relation;
                // deleting it detaches that running resource. The assert is only checked when
                // assertions are enabled.
                assert inRels.length == 1;
                inRels[0].delete();
            }

            // 3. удаляем пользователя из завершенных сервисов по разделу доступа

            IConceptInt[] serviceHeads = servsInSection
                    .getDirectSuccessorsByMeta("Структура сервиса");
            // For every service structure in the section node, the logs of that service's solver
            // are scanned for entries produced by this service.
            for (IConceptInt serviceHead : serviceHeads)
            {
                IConceptInt[] userLogHeads = serviceHead
                        .getSingleLinkedSuccessorByPath("решатель")
                        .getDirectSuccessor("логи")
                        .getDirectSuccessors();
                for (IConceptInt logIrRoot : userLogHeads)
                {
                    IConcept servInLog = logIrRoot
                            .getSingleLinkedSuccessorByPath("сервис");
                    // Logs of other services that share the same solver are skipped, as are logs
                    // with no "сервис" link.
                    if (servInLog == null || !servInLog.is(serviceHead)) continue;

                    // The first outgoing relation of the "сервис" node and of the "пользователь"
                    // node is deleted, unlinking the log from both; then the log root is detached
                    // through its single incoming relation.
                    logIrRoot.getDirectSuccessor("сервис")
                            .getOutcomingRelations()[0].delete();
                    logIrRoot.getDirectSuccessor("пользователь")
                            .getOutcomingRelations()[0].delete();
                    IRelationInt[] inRels = logIrRoot.getIncomingRelations();
                    assert inRels.length == 1;
                    inRels[0].delete();
                }
            }

            // 4. удаляем раздел с сервисами

            servsInSection.delete();
        }

        // 5. удаляем заявки пользователя на доступ к разделу

        for (IRelationInt r :
                section.getDirectSuccessor("администратор раздела").getOutcomingRelations())
        {
            // Only relations whose meta end is named "заявка" are treated as requests; the request
            // owner is found as the request's successor with meta "Структура пользователей и
            // сервисов" and compared with equals, not is.
            if ("заявка".equals(r.getMetaRelationEnd().getName()))
            {
                IConcept requestOwner = ((IConceptInt) r.getEnd()).getDirectSuccessorByMeta(
                        "Структура пользователей и сервисов");
                // Only the administrator's link to the request is removed here; the request
                // concept itself is left in place.
                if (deletedUser.equals(requestOwner)) r.delete();
            }
        }

        // 6. удаляем заявки пользователя на модификацию фонда по разделу

        for (IRelationInt r :
                fundIrRoot.getDirectSuccessor("администратор проекта").getOutcomingRelations())
        {
            if ("заявка".equals(r.getMetaRelationEnd().getName()))
            {
                IConceptInt request = ((IConceptInt) r.getEnd());

                // The request kind is the name of the first direct successor of "содержимое
                // заявки".
                IConceptInt requestContents = request.getDirectSuccessor("содержимое заявки")
                        .getDirectSuccessors()[0];

                if ("заявка на модификацию фонда".equals(requestContents.getName()))
                {
                    IConcept requestOwner =
                            request.getDirectSuccessorByMeta("Структура пользователей и сервисов");

                    // A fund-modification request nests its details one level deeper, and the
                    // section sits under that inner concept.
                    requestContents = requestContents.getDirectSuccessors()[0];

                    IConcept requestSection =
                            requestContents.getDirectSuccessorByMeta("раздел");

                    // Both owner and section must match, so the same user's modification requests
                    // for other sections are kept.
                    if (deletedUser.equals(requestOwner) && section.equals(requestSection)) {
                        r.delete();
                    }
                }
            }
        }

        // 7. удаляем заявки с разделом доступа

        for (IRelationInt r : deletedUser.getDirectSuccessorByMeta("заявки")
                                         .getOutcomingRelations())
        {
            // Step 7 walks the requests listed under the user's own requests node.
            IConceptInt request = (IConceptInt) r.getEnd();

            IConceptInt requestContents = request.getDirectSuccessor("содержимое заявки")
                                                 .getDirectSuccessors()[0];

            // Section-access requests are not touched in this step.
            if ("заявка на получение доступа к разделу".equals(requestContents.getName())) continue;
            if ("заявка на модификацию фонда".equals(requestContents.getName())) {
                // Same one-level unwrapping as in step 6 before the section is looked up.
                requestContents = requestContents.getDirectSuccessors()[0];
            }

            IConcept requestSection =
                    requestContents.getDirectSuccessorByMeta("раздел");

            if (section.equals(requestSection))
            {
                // Both the link from the user's request list and the request concept are deleted.
                r.delete();
                request.delete();
            }
        }
    }

    /**
     * Collects every running service of the user in the section, not just the first.
     */
    private static IConceptInt[] getRunningServices(IConceptInt user, String sectionName)
            throws StorageException
    {
        return getRunningServices(user, false, sectionName);
    }

    /**
     * Returns the roots of running-service resources the user started from services in the
     * per-section node. For each service structure, the MAS facet is asked for instances of that
     * service's solver run by the user; only instances whose root links through "сервис" to the
     * same service are kept. The set drops duplicates. With getOneOnly the array is returned as
     * soon as one match is found, holding at most one element. If there is no section node or
     * nothing is running, the array is empty.
     */
    public static IConceptInt[] getRunningServices(
            IConceptInt user,
            boolean getOneOnly,
            String sectionName
    )
            throws StorageException
    {
        Set<IConceptInt> foundRunningServs = new HashSet<>();

        IConceptInt servsInSection = user.getDirectSuccessor(SERV_IN_SECTION_PREFIX + sectionName);

        if (servsInSection != null)
        {
            IConceptInt[] serviceHeads = servsInSection.getDirectSuccessorsByMeta(
                    "Структура сервиса");

            for (IConceptInt service: serviceHeads)
            {
                // The query is keyed by solver, so instances of other services that share the
                // solver also come back; the check at the "сервис" link filters them out.
                IRunningService[] userRunningServices = ((MasFacetImpl) IacpaasToolboxImpl.get().mas())
                                    .getRunningServices(
                                            service
                                                    .getSingleLinkedSuccessorByPath("решатель")
                                                    .getInforesource(),
                                            user
                                    );

                // A null result from the MAS facet is treated the same as no running services.
                if (userRunningServices != null)
                for (IRunningService runningService : userRunningServices)
                {
                    IConceptInt runningServiceRoot = ((IRunningServiceInt) runningService)
                            .getInforesource().getRoot();

                    if (service.is(runningServiceRoot
                            .getSingleLinkedSuccessorByPath("сервис")))
                    {
                        foundRunningServs.add(runningServiceRoot);
                        if (getOneOnly)
                            return foundRunningServs.toArray(new IConceptInt[foundRunningServs.size()]);
                    }
                }
            }
        }

        return foundRunningServs.toArray(new IConceptInt[foundRunningServs.size()]);
    }

    /**
     * Takes a resource out of the shared fund: it deletes the container's link to the item and
     * marks the resource as being in the personal fund. The UserUtils call for the owner runs
     * before the link count is checked, so its effect stays even when the check throws.
     */
    public static void deleteIrInFund(IConceptInt container, IConceptInt fundItem)
            throws StorageException
    {
        IInforesource fundItemIr = fundItem.getInforesource();
        IConceptInt owner = ff.getInforesourceOwner(fundItemIr);

        UserUtils.putIrToDownloadsIfNotInMF((IInforesourceInt) fundItemIr, owner);

        // Looked up before the count so that the one link being removed is the one from this
        // container.
        IRelationInt inRelFromContainer = container.getOutcomingRelation(fundItem);

        // проверяем, что из Фонда ровно одна ссылка
        int relsFromFundAmount = 0;
        IInforesource fund = ff.getFundStructureInforesource();
        // Counts the item's incoming relations that begin inside the fund structure resource;
        // exactly one is required. An item in two fund folders gives 2 and throws; zero links also
        // throw.
        for (IRelation inRootRel : fundItem.getIncomingRelations())
            if (inRootRel.getBegin().getInforesource().is(fund)) relsFromFundAmount++;
        if (relsFromFundAmount != 1) throw new StorageException(
                "В Фонде присутствует более 1 ссылки на удаляемую единицу хранения"
        );

        // удаляем связь из Фонда
        inRelFromContainer.delete();
        // помечаем ИР как находящийся в личном фонде
        ff.setInforesourceIsInPersonalFund(fundItemIr, true);
    }

    /**
     * Removes an item from a container in a user's personal fund. A folder (NONTERMINAL) is
     * emptied recursively and then unlinked. A resource is handled by ownership and by whether it
     * lies in the personal fund: a non-owner, or any user of a shared-fund resource, loses only
     * their link, rights and running services. An owner deleting a personal-fund resource cascades
     * to other users, dependent resources and destruction. userChanged only selects which message
     * is sent once the resource is destroyed.
     */
    public static void deleteSomeItemInMyFund(
            IConceptInt container,
            IConceptInt userItem,
            IConceptInt user,
            boolean userChanged)
            throws StorageException
    {
        // Looked up first; for a folder it is deleted only after the folder has been emptied.
        IRelationInt inRelFromContainer = container.getOutcomingRelation(userItem);

        if (userItem.getType() == ConceptType.NONTERMINAL)
        {
            // удаляем все ссылки на корни ИР УО
            IConceptInt[] irRoots;
            // The successor list is read again on each pass because every recursive call deletes
            // the first child's link; the loop ends once no resource roots remain. The folder
            // itself is passed as the container.
            while ((irRoots = userItem.getDirectSuccessorsByMeta("Язык ИРУО")).length > 0) {
                // Nested deletions are passed false, so any resulting message is the user's own
                // confirmation.
                deleteSomeItemInMyFund(userItem, irRoots[0], user, false); // удаляем irRoots[0] из userItem
            }
            // удаляем все ссылки на подпапки
            IConceptInt[] subFolders;
            while ((subFolders = userItem.getDirectSuccessorsByMeta("папка")).length > 0) {
                deleteSomeItemInMyFund(userItem, subFolders[0], user, false); // удаляем subFolders[0] из userItem
            }
            // удаляем из Мой Фонд
            inRelFromContainer.delete();
            // обновить дату обновления родительской папки в МоемФонде
            FundUtils.updateFolderDate(container, new Date());
        }

        else
        {
            // The user concept's own inforesource is the user's personal fund structure, used
            // below to count links.
            IInforesourceInt userItemIr = (IInforesourceInt) userItem.getInforesource();
            IInforesource userIr = user.getInforesource();

            // проверяем, что из Мой Фонд ровно одна ссылка
            int linksToIrInUserMF = 0;
            // Counts incoming relations that begin inside the user's personal fund; exactly one is
            // required, otherwise the method throws before changing anything.
            for (IRelation inRel : userItem.getIncomingRelations())
            {
                if (inRel.getBegin().getInforesource().is(userIr)) linksToIrInUserMF++;
            }
            if (linksToIrInUserMF != 1) throw new StorageException(
                    "Более одной ссылки в Моём Фонде на удаляемый ЕХ " + userItemIr.getName()
            );

            // These two flags select one of four paths; only owner plus personal fund destroys the
            // resource.
            boolean isOwner = user.is(ff.getInforesourceOwner(userItemIr));
            boolean isInPersFund = ff.isInforesourceInPersonalFund(userItemIr);

            // For a resource in the shared fund only this user's link is removed; the resource
            // itself stays.
            if (!isInPersFund)
            {
                if (!isOwner)
                {
                    // если был выдан доступ на прочитание/запись - убираем
                    ff.removeInforesourceReadUser(userItemIr, user);
                    ff.removeInforesourceWriteUser(userItemIr, user);
                }

                // Services that use the resource are stopped before its link disappears.
                stopRunningServicesWhichUsesIr(userItemIr, user);
                // удаляем связь из Мой Фонд
                inRelFromContainer.delete();
            }
            else
            {
                // A non-owner of a personal-fund resource is handled like the shared-fund case:
                // rights revoked, services stopped, link deleted.
                if (!isOwner)
                {
                    // если был выдан доступ на прочитание/запись - убираем
                    ff.removeInforesourceReadUser(userItemIr, user);
                    ff.removeInforesourceWriteUser(userItemIr, user);
                    stopRunningServicesWhichUsesIr(userItemIr, user);
                    // удаляем связь из Мой Фонд
                    inRelFromContainer.delete();
                }
                else // удаляем всё
                {
                    // если был выдан доступ на прочитание/запись - удаление связок + отправка соответсвующим им пользователям

                    IConceptInt[] users;
                    // Every user with write access is notified and then removed through a
                    // recursive call in which they are a non-owner, which revokes their rights.
                    // Their list entry therefore disappears, so the list is re-read until it is
                    // empty. getContainerToItemRelInUserFund supplies the folder that holds the
                    // item in that user's fund.
                    while ((users = ff.getInforesourceWriteUsers(userItemIr)).length > 0)
                    {
                        IRelationInt containerRel = UserUtils.getContainerToItemRelInUserFund(userItem, users[0]);

                        // оповещение о прекращении доступа
                        UserUtils.createPersonalMessageAndEmail(
                                "В связи с удалением владельцем своего информесурса - прекращается Ваш доступ к информесурсу "
                                + userItem.getName() +
                                " (также удаляется ссылка на него из Мой Фонд и удаляются порождённые по нему информесурсы)",
                                users[0]);

                        // userChanged is false here, since the item is not destroyed in that call.
                        deleteSomeItemInMyFund((IConceptInt) containerRel.getBegin(), userItem, users[0], false);
                    }

                    // Read-only users are removed the same way, after all write users.
                    while ((users = ff.getInforesourceReadUsers(userItemIr)).length > 0)
                    {
                        IRelationInt containerRel = UserUtils.getContainerToItemRelInUserFund(userItem, users[0]);

                        // оповещение о прекращении доступа
                        UserUtils.createPersonalMessageAndEmail(
                                "В связи с удалением владельцем своего информесурса - прекращается Ваш доступ к информесурсу "
                                + userItem.getName() +
                                " (также удаляется ссылка на него из Мой Фонд и удаляются порождённые по нему информесурсы)",
                                users[0]);

                        deleteSomeItemInMyFund((IConceptInt) containerRel.getBegin(), userItem, users[0], false);
                    }

                    // удаляем порождённые ИР
                    for (IInforesourceInt genIr : sf.getGeneratedInforesources(userItemIr))
                    {
                        // The generated resource's owner can differ from the user deleting the
                        // source resource.
                        IConceptInt genIrOwner = ff.getInforesourceOwner(genIr);

                        // если ИР в Фонде - удаляем ссылку из Фонда
                        if (!ff.isInforesourceInPersonalFund(genIr))
                        {
                            deleteIrInFund(
                                    (IConceptInt) FundUtils.getContainerToItemRelInFund(genIr.getRoot()).getBegin(),
                                    genIr.getRoot());
                        }

                        // userChanged is true when the generated resource belongs to someone else,
                        // so that owner gets the "your resource is deleted" notice instead of a
                        // self message.
                        deleteSomeItemInMyFund((IConceptInt) UserUtils.getContainerToItemRelInUserFund(
                                        genIr.getRoot(),
                                        genIrOwner
                                ).getBegin(),
                                genIr.getRoot(),
                                genIrOwner,
                                !user.is(genIrOwner)
                        );
                    }

                    // удаляем связи контекстОпределяемый-контекст и контекст-контекстОпределяемый

                    IInforesourceInt[] contextedIrsByThisIr;
                    // Both loops re-read the context lists because each removal shrinks them. The
                    // first removes this resource from those that use it as context; the second
                    // removes its own context links, starting from the last element.
                    while ((contextedIrsByThisIr = userItemIr.getInforesourceContextedIrs()).length > 0)
                    {
                        contextedIrsByThisIr[0].removeInforesourceContextIr(userItemIr);
                    }

                    IInforesource[] contextIrsForThisIr;
                    while ((contextIrsForThisIr = userItemIr.getInforesourceContextIrs()).length > 0)
                    {
                        userItemIr.removeInforesourceContextIr(
                                contextIrsForThisIr[contextIrsForThisIr.length - 1]
                        );
                    }

                    // удаляем ссылки на языковые ресурсы

                    IInforesourceInt translationsIr;
                    // Skipped when this resource's meta is the language-resources structure.
                    // Otherwise its translations resource is unlinked first and then deleted
                    // through the fund and the owner's personal fund, exactly like a generated
                    // resource.
                    if (!userItemIr.getMetaInforesource().is(sf
                            .getInforesource(Names.LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME))
                         && (translationsIr = (IInforesourceInt) userItemIr.getLanguageResourcesIr())
                               != null)
                    {
                        userItemIr.removeLanguageResourcesIr();

                        IConceptInt transIrOwner = ff.getInforesourceOwner(translationsIr);
                        // если ИР в Фонде - удаляем ссылку из Фонда
                        if (!ff.isInforesourceInPersonalFund(translationsIr))
                        {
                            deleteIrInFund(
                                    (IConceptInt) FundUtils.getContainerToItemRelInFund(
                                            translationsIr.getRoot()
                                    ).getBegin(),
                                    translationsIr.getRoot()
                            );
                        }

                        deleteSomeItemInMyFund((IConceptInt) UserUtils.getContainerToItemRelInUserFund(
                                        translationsIr.getRoot(),
                                        transIrOwner
                                ).getBegin(),
                                translationsIr.getRoot(),
                                transIrOwner,
                                !user.is(transIrOwner)
                        );
                    }

                    // удаляем ссылки на каталоги формул

                    IInforesourceInt formulasIr;
                    // Formula catalogs follow the same steps as translations, skipped when this
                    // resource's meta is the context-conditions structure.
                    if (!userItemIr.getMetaInforesource().is(
                            sf.getInforesource(Names.CONTEXT_CONDITIONS_STRUCTURE_FULL_NAME))
                        && (formulasIr = (IInforesourceInt) userItemIr.getInforesourceFormulasIr()) != null)
                    {
                        userItemIr.removeInforesourceFormulasIr();

                        IConceptInt formulasIrOwner = ff.getInforesourceOwner(formulasIr);
                        // если ИР в Фонде - удаляем ссылку из Фонда
                        if (!ff.isInforesourceInPersonalFund(formulasIr))
                        {
                            deleteIrInFund(
                                    (IConceptInt) FundUtils.getContainerToItemRelInFund(
                                            formulasIr.getRoot()
                                    ).getBegin(),
                                    formulasIr.getRoot()
                            );
                        }

                        deleteSomeItemInMyFund((IConceptInt) UserUtils.getContainerToItemRelInUserFund(
                                        formulasIr.getRoot(),
                                        formulasIrOwner
                                ).getBegin(),
                                formulasIr.getRoot(),
                                formulasIrOwner,
                                !user.is(formulasIrOwner)
                        );
                    }

                    // Running services are stopped before destruction so that none keeps using the
                    // resource.
                    stopRunningServicesWhichUsesIr(userItemIr, user);

                    // The cache write lock covers unlinking, destroying and notifying, and the
                    // finally block releases it even when one of these throws.
                    Lock wl = Cache.lock.writeLock();
                    wl.lock();
                    try {
                        // удаляем все входящие связи корня

                        for (IRelationInt r: userItem.getIncomingRelations()) r.delete();

                        // The name is saved now because the resource no longer exists after
                        // destroy.
                        String userItemIrName = userItem.getName();

                        // Destruction time in milliseconds is printed to standard output rather
                        // than to the logger.
                        System.out.print("ИР " + userItemIr.getName() + "__ владелец: "
                                + UserUtils.getUserEmailAsString(ff.getInforesourceOwner(userItemIr))
                                + "__ удаление (мс): ");
                        long startDestroyTime = System.currentTimeMillis();
                        userItemIr.destroy();
                        System.out.println((System.currentTimeMillis() - startDestroyTime));

                        // true means the deletion was cascaded from another owner's resource, so
                        // the user is notified by message and email; otherwise a self message
                        // confirms it.
                        if (userChanged)
                        {
                            // оповещение об удалении ИР пользователя
                            UserUtils.createPersonalMessageAndEmail(
                                    "В связи с удалением владельцем некоторого своего "
                                    + "информесурса - удаляется Ваш информесурс '" + userItemIrName
                                    + "' (также удаляется ссылка на него из Мой Фонд)",
                                    user
                            );
                        }
                        else
                        {
                            // выдаем сообщение "информесурс удален"
                            UserUtils.createPersonalMessageSelf(
                                    "Выполнено удаление информесурса '" + userItemIrName + "'",
                                    user
                            );
                        }
                    } finally {
                        wl.unlock();
                    }

                } // owner
            }
            // обновить дату обновления родительской папки в МоемФонде
            FundUtils.updateFolderDate(container, null);
        }
    }

    /**
     * Success reply with no explanation key.
     */
    public static void setJsonResultOK(Json json, Date date)
    {
        setJsonResultOK(json, date, null);
    }

    /**
     * Always writes "success" as the string "true"; "date" and "explanation" are written only when
     * not null, so a null value leaves the key absent.
     */
    public static void setJsonResultOK(Json json, Date date, String explanation)
    {
        json.set("success", "true");

        if (date != null) json.set("date", DataConverter.date2str(date));

        if (explanation != null) json.set("explanation", explanation);
    }

    /**
     * Error reply: "success" is the string "false", and error and explanation are stored as given,
     * including null.
     */
    public static void setJsonResultER(Json json, String error, String explanation)
    {
        json.set("success", "false");
        json.set("error", error);
        json.set("explanation", explanation);
    }

    public static void setJsonResultER(Json json, String error, Exception ex)
    {
        // ex must not be null; its message may be.
        setJsonResultER(json, error, ex.getMessage());
    }

    /**
     * Returns the MAS id of the user's running instance of the given service, or 0 when none is
     * found. Instances are fetched by the service's solver, and the first one whose service
     * resource is this service wins.
     */
    public static long getRunningServiceId(IInforesource service, IConcept user)
            throws StorageException
    {
        IRunningService[] allRunningServices = ((MasFacetImpl) IacpaasToolboxImpl
                .get()
                .mas()).getRunningServices(
                ((IInforesourceInt) service)
                        .getSingleLinkedSuccessorByPath("решатель")
                        .getInforesource(),
                user
        );

        // A null result from the MAS facet is treated as no instances, giving 0.
        if (allRunningServices != null)
        for (IRunningService runningService : allRunningServices)
        {
            if (service.is(runningService.getService().getInforesource()))
            {
                return ((IRunningServiceInt) runningService).getId();
            }
        }

        return 0L;
    }

    /**
     * Logs through the logger passed in, not the class logger; a null ex gives an empty
     * information part and no stack trace.
     */
    public static void logError(String errorMessageText, String fundItemPath, Exception ex, Logger L, Agent agent)
    {
        L.error("Ошибка: " + errorMessageText + ". Объект: " + fundItemPath + ". Информация: "
                + (ex == null ? "" : ex.getMessage()), ex);
    }

    /**
     * Собирает все уникальные ИРы, метаинформация которых равна выделенной, типа принадлежащих на всех уровнях папке.
     * Уровень не лимитирован.
     * @param fundItem - единица фонда, начиная с которой начинается поиск.
     *                 Если является папкой, то поиск идет по всем уровням включая все единицы фонда, объединенные в
     *                 папки и подпапки.
     *                 Если не является папкой, то возвращается пустой массив.
     * @param meta - нужный тип. Если null, то выбираются все.
     * @return массив ИРы.
     */
    public static IInforesourceInt[] gatherSubIrs(IConceptInt fundItem, IInforesource meta)
            throws StorageException
    {
        // Keyed by resource id, so a resource reached through two folders is collected once. The
        // walk is breadth-first over subfolders, with no depth limit.
        Map<Long, IInforesourceInt> irs = new HashMap<>();

        if (fundItem.getType() == ConceptType.NONTERMINAL)
        {
            Queue<IConceptInt> q = new ArrayDeque<>();
            q.offer(fundItem);
            IConceptInt currentFolder;
            while ((currentFolder = q.poll()) != null)
            {
                for (IConceptInt subFolder :
                        currentFolder.getDirectSuccessorsByMeta("папка"))
                    q.offer(subFolder);
                for (IConcept        subIrRoot  :
                        currentFolder.getDirectSuccessorsByMeta("Язык ИРУО"))
                {
                    IInforesourceInt subIr = (IInforesourceInt) subIrRoot.getInforesource();

                    // With a null meta every resource is kept; otherwise only those whose meta
                    // resource is meta.
                    if (null != meta && !subIr.getMetaInforesource().is(meta)) continue;

                    long irId = subIr.getId();

                    // если не принадлежит уже собранным
                    if (!irs.containsKey(irId)) irs.put(irId, subIr);
                }
            }
        }

        // Order follows the HashMap, not the folder order.
        return irs.values().toArray(new IInforesourceInt[0]);
    }

    /**
     * Возвращает ИР из личного фонда, используемый в переданном ИРе, который не принадлежит пользователю
     * или не входит в otherIrs; если такого нет - null.
     *
     * Проверка зависимостей:
     * 1) Тип ИРа
     * 2) ЕРы
     * 3) ЕКи
     */
    public static IInforesource getRestrictedForPublicationIrUsedByIr(
            IInforesource ir,
            IInforesourceInt[] otherIrs,
            IConcept user
    )
            throws StorageException
    {
        // Ids of the resources being published together; contains on this list is a linear scan.
        List<Long> irsIds = new ArrayList<>();
        for (IInforesourceInt otherIr : otherIrs) irsIds.add(otherIr.getId());

        IRelationInt[] allRelations;

        // Checks run in order: meta resource, then the resources at the ends of all relations,
        // then the resources of original concepts. A personal-fund resource is returned if the
        // user does not own it, or if the user owns it but it is not in otherIrs. For example, if
        // the user owns meta M in the personal fund, M passes when it is in otherIrs and is
        // returned when it is not. Shared-fund resources are never returned.
        IInforesource metaIr = ir.getMetaInforesource();
        long metaIrId = ((IInforesourceInt) metaIr).getId();
        if (ff.isInforesourceInPersonalFund(metaIr))
        {
            if (!ff.getInforesourceOwner(metaIr).is(user)) return metaIr;
            else if (!irsIds.contains(metaIrId))                 return metaIr;
        }

        // allRelations only holds the array being iterated.
        for (IRelation outRel : allRelations = ((IInforesourceInt) ir).getAllRelations())
        {
            IInforesource endConceptIr = outRel.getEnd().getInforesource();
            long endConceptIrId = ((IInforesourceInt) endConceptIr).getId();

            // самого себя пропускаем
            if (endConceptIr.is(ir)) continue;

            // проверяем только ЕРы из MF
            if (ff.isInforesourceInPersonalFund(endConceptIr))
            {
                if (!ff.getInforesourceOwner(endConceptIr).is(user)) return endConceptIr;
                else if (!irsIds.contains(endConceptIrId))                 return endConceptIr;
            }
        }

        // Concepts copied from another resource carry an original concept, whose resource is
        // checked like a relation target.
        for (IConceptInt conceptInt : ((IInforesourceInt) ir).getAllConcepts())
        {
            IConcept originalConcept = conceptInt.getOriginalConcept();
            IInforesource origConceptIr;

            if (originalConcept == null) continue;

            origConceptIr = originalConcept.getInforesource();
            long origConceptIrId = ((IInforesourceInt) origConceptIr).getId();

            // самого себя пропускаем
            if (origConceptIr.is(ir)) continue;
            // проверяем только ЕРы из MF
            if (ff  .isInforesourceInPersonalFund(origConceptIr)) {
                if (!ff.getInforesourceOwner(origConceptIr).is(user)) return origConceptIr;
                else if (!irsIds.contains(origConceptIrId))                 return origConceptIr;
            }
        }

        return null;
    }

    /**
     * Appends, to the caller's list, the service roots in folder and all its subfolders,
     * subfolders first. Only roots whose resource has meta serviceStructure are added, and the
     * contains check skips ones already present.
     */
    public static void fillUserRealServices(
            IConceptInt folder,
            List<IConceptInt> userServices,
            IInforesource serviceStructure
    )
            throws StorageException
    {
        for (IConceptInt subFolder : folder.getDirectSuccessorsByMeta("папка"))
        {
            fillUserRealServices(subFolder, userServices, serviceStructure);
        }

        for (IConceptInt storageUnit : folder.getDirectSuccessorsByMeta("Язык ИРУО"))
        {
            if (  storageUnit.getInforesource().getMetaInforesource().is(serviceStructure)
               && !userServices.contains(storageUnit)
            )
            {
                userServices.add(storageUnit);
            }
        }
    }

    /**
     * The platform editors resource's root has one successor per supported meta, each a clone of
     * that meta's root, and its single successor clones the editor's root. The first entry whose
     * original lies in ir's meta resource gives the editor. Otherwise the JavaScript or plain
     * generic editor is returned, according to useJS.
     */
    public static IInforesourceInt getEditorIr(IInforesource ir, boolean useJS)
            throws StorageException
    {
        IInforesource metaIr = ir.getMetaInforesource();

        for (IConceptInt cloneOfCheckedMeta : sf.getInforesource(
                        Pathes.join(
                                "Платформа IACPaaS",
                                "Административная система",
                                "Платформенные редакторы"
                        )
                ).getRoot().getDirectSuccessors()
        )
        {
            if (cloneOfCheckedMeta
                    .getOriginalConcept().getInforesource().is(metaIr))
            {
                return (IInforesourceInt) cloneOfCheckedMeta.getSingleDirectSuccessor()
                                                .getOriginalConcept().getInforesource();
            }
        }

        if (useJS) return sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Расширяемый редактор инфоресурсов JavaScript"));
        else       return sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Редактор инфоресурсов"));
    }

    /**
     * Only the generic viewer is chosen, by useJS, with no per-meta lookup.
     */
    public static IInforesourceInt getViewerIr(boolean useJS)
            throws StorageException
    {
        if (useJS) return sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Расширяемый просмотрщик инфоресурсов JavaScript"));
        else       return sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Просмотрщик инфоресурсов"));
    }

    /**
     * Like fillUserRealServices but builds a new list, recursing depth-first with subfolders first
     * and no duplicate check.
     */
    private static List<IConceptInt> getAllUserServiceRootsInFolder(
            IConceptInt userFolder,
            IConceptInt user,
            IInforesourceInt serviceStructureIr)
            throws StorageException
    {
        List<IConceptInt> moreServiceRoots = new ArrayList<>();

        for (IConceptInt subFolder : userFolder.getDirectSuccessorsByMeta("папка")) {
            moreServiceRoots.addAll(getAllUserServiceRootsInFolder(subFolder, user, serviceStructureIr));
        }
        for (IConceptInt subIrRoot : userFolder.getDirectSuccessorsByMeta("Язык ИРУО")) {
            if( subIrRoot.getInforesource().getMetaInforesource().is(serviceStructureIr))
            {
                moreServiceRoots.add(subIrRoot);
            }
        }

        return moreServiceRoots;
    }

    /**
     * Grants the user read access to every editor listed in the platform editors resource, to the
     * four generic editors and viewers, and to two fixed tools. Each grant is made only when
     * userHasReadAccessToIr reports no access.
     */
    public static void grantAccessToBasicSolvers(IConcept userRoot)
            throws StorageException
    {
        L.trace("Выдаю пользователю " + userRoot.getName() + " права на базовые решатели платформы");

        IInforesource iii;

        for (IConceptInt cloneOfSpecMetaRoot : sf.getInforesource(
                Pathes.join(
                        "Платформа IACPaaS",
                        "Административная система",
                        "Платформенные редакторы"
                )
        ).getRoot().getDirectSuccessors()
        )
        {
            // iii is assigned inside the condition, so the grant uses the same resource that was
            // checked.
            if(!ff.userHasReadAccessToIr(
                    (iii = (cloneOfSpecMetaRoot.getSingleDirectSuccessor().getOriginalConcept().getInforesource())),
                    userRoot))
                ff.addInforesourceReadUser(iii, userRoot);
        }

        if(!ff.userHasReadAccessToIr(
                (iii = sf.getInforesource(Pathes.join(
                        Names.EDIT_VIEW_FOLDER_FULL_NAME,
                        "Расширяемый редактор инфоресурсов JavaScript"
                ))), userRoot))
            ff.addInforesourceReadUser(iii, userRoot);
        if(!ff.userHasReadAccessToIr(
                (iii = sf.getInforesource(Pathes.join(
                        Names.EDIT_VIEW_FOLDER_FULL_NAME,
                        "Редактор инфоресурсов"
                ))), userRoot))
            ff.addInforesourceReadUser(iii, userRoot);
        if(!ff.userHasReadAccessToIr(
                (iii = sf.getInforesource(Pathes.join(
                        Names.EDIT_VIEW_FOLDER_FULL_NAME,
                        "Просмотрщик инфоресурсов"
                ))), userRoot))
            ff.addInforesourceReadUser(iii, userRoot);
        if(!ff.userHasReadAccessToIr(
                (iii = sf.getInforesource(Pathes.join(
                        Names.EDIT_VIEW_FOLDER_FULL_NAME,
                        "Расширяемый просмотрщик инфоресурсов JavaScript"
                ))), userRoot))
            ff.addInforesourceReadUser(iii, userRoot);

        //dummy ct
        if(!ff.userHasReadAccessToIr(
                (iii = sf.getInforesource(Pathes.join(
                        Names.EDIT_VIEW_FOLDER_FULL_NAME,
                        "Dummy CT"
                ))), userRoot))
            ff.addInforesourceReadUser(iii, userRoot);

        // Agent tester
        if(!ff.userHasReadAccessToIr(
                (iii = sf.getInforesource(Pathes.join(
                        "Платформа IACPaaS",
                        "Тестирование",
                        "Тестировщик агентов"
                ))), userRoot))
            ff.addInforesourceReadUser(iii, userRoot);
    }

    /**
     * Returns the slash-separated folder path from userFundItem down to the folder directly
     * holding irRoot, "" when it sits directly in userFundItem, or null when it is not found. The
     * search is depth-first and the first match wins; for example, irRoot inside A, then B, gives
     * "A/B".
     */
    public static String getInforesourcePathInMyFundFolder(
            IConceptInt userFundItem,
            IConcept irRoot
    )
            throws StorageException
    {
        for (IConcept subIr : userFundItem.getDirectSuccessorsByMeta("Язык ИРУО"))
        {
            if (subIr.is(irRoot)) return "";
        }

        String tempString;
        for (IConceptInt subFolder : userFundItem.getDirectSuccessorsByMeta("папка"))
        {
            // A non-null result means the root was found below subFolder; an empty result adds no
            // trailing slash.
            if (null != (tempString = getInforesourcePathInMyFundFolder(subFolder, irRoot)))
                return subFolder.getName() + ("".equals(tempString) ? "" : "/" + tempString);
        }

        return null;
    }

    /**
     * Removes both read and write access for the user on a fixed list of software editors, the
     * generic editors and viewers and three tools. Unlike the grant method, it does not walk the
     * platform editors list.
     */
    public static void cleanAccessToBasicSolvers(IConcept userRoot)
            throws StorageException
    {
        L.trace("Чищу пользователей в правах на базовые решатели платформы");

        IInforesource iii;

        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
                "Расширенный редактор агентов"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
                "Редактор шаблонов сообщений"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
                "Редактор решателей задач"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
                "Редактор сервисов"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
                "Конструктор запросов"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);

        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Расширяемый редактор инфоресурсов JavaScript"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Редактор инфоресурсов"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Просмотрщик инфоресурсов"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Расширяемый просмотрщик инфоресурсов JavaScript"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);

        // Dummy CT
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Dummy CT"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);

        // Agent tester
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                "Платформа IACPaaS",
                "Тестирование",
                "Тестировщик агентов"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);

        // OperatorsLibraryEditor
        ff.removeInforesourceReadUser(iii = sf.getInforesource(Pathes.join(
                Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
                "Редактор библиотеки операций"
        )), userRoot);
        ff.removeInforesourceWriteUser(iii, userRoot);
    }

    // Метод для остановки сервисов, связанных с ИРом
    private static void stopRunningServicesWhichUsesIr(IInforesourceInt ir, IConceptInt user) throws StorageException
    {
        // The services are located by the resource's root, and the user is notified only when
        // something was actually stopped.
        boolean stopped = ((MasFacetImpl) IacpaasToolboxImpl.get().mas())
                .stopRunningServiceIfPresent(ir.getRoot(), user);
        if (stopped)
        {
            // оповещение об остановке сервиса
            UserUtils.createPersonalMessageAndEmail(
                    "В связи с удалением информесурса '" + ir.getName() +
                            "' (метаинформация - '" + ir.getMetaInforesource().getName() + "') прекращена работа данного сервиса",
                    user
            );
        }
    }
}
