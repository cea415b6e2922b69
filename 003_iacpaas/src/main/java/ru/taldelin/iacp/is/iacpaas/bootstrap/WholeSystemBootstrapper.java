/*
 * Runs the full system start on top of the MAS bootstrap, then, on the central node only, adds the
 * setup the rest of the system relies on. internalBootstrap first runs
 * MasBootstrapper.internalBootstrap and only then reads isCentralNode and the options. It then
 * imports extra inforesources, either cleans or resumes running services, and may switch off
 * storage GC. After that it links earlier UI attribute inforesources into the interface element
 * meta, and makes sure the fund has its administrator meta concepts and administrator entries.
 * Each storage change is guarded by an existence check, so a restart over the same storage adds
 * nothing twice; checkIDEALanguage only reads the cache and checks it with Java assertions.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.StorageFacetImpl;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

/**
 * Bootstraps the whole system on top of the MAS bootstrap, then handles central-node-only setup:
 * extra imports, service state, GC, UI attribute links and the fund's administrators.
 */
public class WholeSystemBootstrapper extends MasBootstrapper {
    /**
     * Wraps the tool name and raw arguments in WholeSystemOptions and runs the shared bootstrap
     * path with them.
     */
    public static void bootstrap(String toolname, String[] args) throws StorageException {
        internalBootstrap(new WholeSystemOptions(toolname, args));
    }

    /**
     * Delegates straight to StorageBootstrapper.unBootstrap; nothing in this class adds its own
     * teardown step.
     */
    public static void unBootstrap() throws StorageException {
        StorageBootstrapper.unBootstrap();
    }

    /**
     * The parent bootstrap must come first: the toolbox, storage and fund used below are only
     * fetched after it returns, and isCentralNode is read only after it.
     */
    protected static void internalBootstrap(WholeSystemOptions options) throws StorageException {
        MasBootstrapper.internalBootstrap(options);
        final IacpaasToolboxImpl tb = IacpaasToolboxImpl.getImpl();
        if (isCentralNode) {
            // A null list means no extra bundles; each listed file is imported, or its
            // inforesource is taken as it is if it already exists.
            if (options.additionalInforesources != null)
                for (String f : options.additionalInforesources)
                    InforesourceBundleImporter.importInforesourcesFromFileOrGetExists(f);

            // Only the clean path runs checkIDEALanguage, right after the running services are
            // cleared; the resume path skips that check.
            if (options.cleanServices) {
                ((MasFacetImpl) tb.mas()).cleanAllRunningServices();
                checkIDEALanguage();
            } else {
                ((MasFacetImpl) tb.mas()).resumeAllRunningServices();
            }

            // GC is switched off only when asked for; without the flag the storage keeps whatever
            // GC setting it already has.
            if (options.noGC) {
                StorageFacetImpl.disableGC();
            }

            //~~~~~~~~~~~~~~~~~~~~~~~ Сделаем элементам интерфейса, созданным ранее, соответствующие атрибуты
            StorageFacet storage = IacpaasToolboxImpl.get().storage();
            // Both inforesources are looked up under the UI folder; "IfEl" receives the links and
            // the second one is the meta that marks attribute inforesources.
            IInforesourceInt interfaceElement = storage.getInforesource(Pathes.join(Names.UI_FOLDER_FULL_NAME, "IfEl"));
            IInforesourceInt elementAttributes = storage.getInforesource(Pathes.join(Names.UI_FOLDER_FULL_NAME, "Атрибуты интерфейсного элемента"));
            // For each root directly under the UI folder whose inforesource is built on the
            // attribute meta, an alternative element link to it is added under "atrs" in the meta
            // generated from the "IfEl" root. The lookup of "atrs/" plus the root's name skips
            // roots that are already linked, so repeated starts do not add duplicates.
            for (IConcept uiFolderIrRoot : IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getSuccessor(Names.UI_FOLDER_FULL_NAME).getDirectSuccessors())
                if (uiFolderIrRoot.getInforesource().getMetaInforesource().is(elementAttributes))
                    if (interfaceElement.getSuccessor("atrs/" + uiFolderIrRoot.getName()) == null)
                        ((IConceptMetaGenerator) ((IConceptInt) interfaceElement.getGenerator().generateMetaFromRoot()).getDirectSuccessor("atrs")).generateAltElementLink(uiFolderIrRoot, "", RelationSpecifierType.COPY, RelationRestrictorType.LINK_NEW);

            // администраторы фонда: метапонятия администраторов ссылаются на пользователя и его заявки
            // (структура пользователей импортируется позже метаструктуры фонда); кого нет - пользователь "1";
            // папка новостей. Они есть до первого запроса к административной системе, в том числе у разделов
            // дополнительных инфоресурсов.
            IInforesourceInt userStructure = storage.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME);
            // The fund root holds the concrete administrator entries, and its meta concept is
            // where the administrator meta concepts are checked.
            IConceptInt fundRoot = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot();
            IConceptInt fundMetaRoot = (IConceptInt) fundRoot.getMetaConcept();
            // requestMeta is the "заявка" concept under "заявки" in the users structure root;
            // administrator meta concepts link to it as the target for requests.
            IConceptInt requestMeta = userStructure.getRoot().getDirectSuccessor("заявки").getDirectSuccessor("заявка");
            // The third meta concept sits one level deeper, under "раздел", so each section gets
            // its own administrator.
            for (IConceptInt adminMeta : new IConceptInt[] {fundMetaRoot.getDirectSuccessor("администратор проекта"),
                    fundMetaRoot.getDirectSuccessor("управляющий проектом"),
                    fundMetaRoot.getDirectSuccessor("раздел").getDirectSuccessor("администратор раздела")}) {
                // A successor named Names.USERS_SERVICES_STRUCTURE is taken as the sign that both
                // links exist, so the two links are made together or not at all. EXACTLY_ONE ties
                // each administrator to one user, and NOT_EMPTY_SET_MM allows a set of requests.
                // These metas must exist before the loops below call generateLink with the same
                // name.
                if (adminMeta.getDirectSuccessor(Names.USERS_SERVICES_STRUCTURE) == null) {
                    adminMeta.getMetaGenerator().generateListElementLink(userStructure.getRoot(), null, RelationSpecifierType.EXACTLY_ONE, RelationRestrictorType.LINK_ONLY);
                    adminMeta.getMetaGenerator().generateListElementLink(requestMeta, null, RelationSpecifierType.NOT_EMPTY_SET_MM, RelationRestrictorType.LINK_ONLY);
                }
            }
            // The root of the user inforesource named "1" under the users folder is the default
            // administrator for every role that is still empty.
            IConceptInt firstUser = storage.getInforesource(Pathes.join(Names.USERS_FOLDER_FULL_NAME, "1")).getRoot();
            // Only the two project-wide roles are handled here; a role that already has an entry
            // keeps its current user.
            for (String admin : new String[] {"администратор проекта", "управляющий проектом"}) {
                if (fundRoot.getDirectSuccessor(admin) == null) {
                    fundRoot.getGenerator().generateCopy(admin).generateLink(Names.USERS_SERVICES_STRUCTURE, firstUser);
                }
            }
            // The "новости" copy is made once; an existing one is left as it is.
            if (fundRoot.getDirectSuccessor("новости") == null) {
                fundRoot.getGenerator().generateCopy("новости");
            }
            // For a section with no administrator, this adds the entry linked to user "1" and also
            // a record on that user. For a section named "S", the record is named "сервисы в
            // разделе S", links back to the section and has "администратор раздела" set to true.
            // Sections that already have an administrator get no new record.
            for (IConceptInt section : fundRoot.getDirectSuccessorsByMeta("раздел")) {
                if (section.getDirectSuccessor("администратор раздела") == null) {
                    section.getGenerator().generateCopy("администратор раздела").generateLink(Names.USERS_SERVICES_STRUCTURE, firstUser);
                    IConceptGenerator servInSection = firstUser.getGenerator().generateWithName("сервисы в разделе", "сервисы в разделе " + section.getName());
                    servInSection.generateLink("раздел", section);
                    servInSection.generateWithValue("администратор раздела", true);
                }
            }
        }
    }

    /**
     * Checks the shape of the initial inforesource through Cache ids only. Every check is a Java
     * assert, so without -ea the method only does the lookups and never fails. The expected graph
     * has a root and two concepts; each of the three has an outgoing relation to each of the two
     * concepts, giving 3 concepts and 6 relations.
     */
    private static void checkIDEALanguage() throws StorageException {

        Cache cache = Cache.getInstance();

        // The initial inforesource and root ids come from the cache; every lookup below also
        // passes the same first argument, 1L.
        long initialInforesourceId = cache.getInitialInforesourceId();
        long initialInforesourceRootId = cache.getInitialInforesourceRootId();

        // Three concepts: the root, "описать элемент списка" and "описать вариант альтернативы".
        long[] inforesourceConceptsIds = cache.getInforesourceConceptsIds(1L, initialInforesourceId);
        assert 3 == inforesourceConceptsIds.length:
                "В инфоресурсе 'Язык ИРУО' должно быть три понятия, а обнаружено "+inforesourceConceptsIds.length;

        // Six relations: two outgoing from each of the three concepts, as the later outgoing
        // checks require.
        long[] inforesourceRelationsIds = cache.getInforesourceRelationsIds(1L, initialInforesourceId);
        assert 6 == inforesourceRelationsIds.length:
                "В инфоресурсе 'Язык ИРУО' должно быть шесть отношений, а обнаружено "+inforesourceRelationsIds.length;

        //У начального понятия должно быть имя "Язык ИРУО"
        assert "Язык ИРУО".equals(String.valueOf(cache.getConceptName(1L, initialInforesourceRootId))):
                "Имя начального понятия должно быть 'Язык ИРУО'";

        // The root must have exactly two outgoing relations, one to each non-root concept.
        long[] outcomingRelationsIds = cache.getOutcomingRelationsIds(1L, initialInforesourceRootId);
        assert 2 == outcomingRelationsIds.length:
                "Из начального понятия 'Язык ИРУО' должно выходить два отношения, а выходит "+outcomingRelationsIds.length;

        // Zero marks "not found yet"; the asserts below take a zero id as the concept or relation
        // being absent.
        long cidList = 0, cidAlt = 0;
        long relRootToList = 0, relRootToAlt = 0;
        // Each outgoing relation is matched by the name of its end concept; a relation whose end
        // has any other name is left unrecorded, and the zero checks below then fail.
        for (long rid: outcomingRelationsIds) {

            long endId = cache.getRelationEndId(1L, rid);

            if ("описать элемент списка".equals(String.valueOf(cache.getConceptName(1L, endId)))) {
                cidList = endId;
                relRootToList = rid;
            } else if ("описать вариант альтернативы".equals(String.valueOf(cache.getConceptName(1L, endId)))) {
                cidAlt = endId;
                relRootToAlt = rid;
            }
        }

        assert 0 != cidList:
                "В инфоресурсе 'Язык ИРУО' отсутствует понятие 'описать элемент списка'";

        assert 0 != cidAlt:
                "В инфоресурсе 'Язык ИРУО' отсутствует понятие 'описать вариант альтернативы'";

        // Distinct ids rule out both names landing on one concept through the if/else-if order.
        assert cidList != cidAlt:
                "В инфоресурсе 'Язык ИРУО' понятия 'описать элемент списка' и 'описать вариант альтернативы' должны быть суть разными понятиями";

        assert 0 != relRootToList:
                "В инфоресурсе 'Язык ИРУО' отсутствует отношение 'Язык ИРУО' → 'описать элемент списка'";
        assert 0 != relRootToAlt:
                "В инфоресурсе 'Язык ИРУО' отсутствует отношение 'Язык ИРУО' → 'описать вариант альтернативы'";

        assert relRootToList != relRootToAlt:
                "В инфоресурсе 'Язык ИРУО' отношения 'Язык ИРУО' → 'описать элемент списка' и 'Язык ИРУО' → 'описать вариант альтернативы' должны быть суть разными отношениями";

        // The specifier is compared as a raw code, and the message names the enum constant
        // expected for it; 4 is checked on relations ending at the list concept and 7 on those
        // ending at the alternative concept.
        assert 4 == cache.getRelationEndSp(1L, relRootToList):
                "Спецификатор отношения 'Язык ИРУО' → 'описать элемент списка' должен быть '"+RelationSpecifierType.NOT_EMPTY_LIST+"'";

        // The checks that follow require relRootToAlt to be the prototype of both root relations,
        // itself included.
        assert 7 == cache.getRelationEndSp(1L, relRootToAlt):
                "Спецификатор отношения 'Язык ИРУО' → 'описать вариант альтернативы' должен быть '"+RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES+"'";

        //'В инфоресурсе 'Язык ИРУО' отношение-прототип ← 'Язык ИРУО' описать элемент списка' должно быть отношение 'Язык ИРУО' → 'описать вариант альтернативы''
        assert relRootToAlt == cache.getMetaRelationId(1L, relRootToList):
                "Отношением-прототипом у отношения 'Язык ИРУО' → 'описать элемент списка' должно быть отношение 'Язык ИРУО' → 'описать вариант альтернативы'";

        //'В инфоресурсе 'Язык ИРУО' отношение-прототип ← 'Язык ИРУО' описать вариант альтернативы' должно быть отношение 'Язык ИРУО' → 'описать вариант альтернативы''
        assert relRootToAlt == cache.getMetaRelationId(1L, relRootToAlt):
                "Отношением-прототипом у отношения 'Язык ИРУО' → 'описать вариант альтернативы' должно быть отношение 'Язык ИРУО' → 'описать вариант альтернативы'";

        //Исследуем понятие cidList
        outcomingRelationsIds = cache.getOutcomingRelationsIds(1L, cidList);
        // From here on, relations are matched by end concept id, using cidList and cidAlt found
        // above, not by name.
        assert 2 == outcomingRelationsIds.length:
                "Из понятия 'описать элемент списка' должно выходить два отношения, а выходит "+outcomingRelationsIds.length;

        // relListToList is a self-loop, since the list concept must point back to itself.
        long relListToList = 0;
        long relListToAlt = 0;
        for (long rid: outcomingRelationsIds) {

            long endId = cache.getRelationEndId(1L, rid);
            if (cidList == endId)
                relListToList = rid;
            else if (cidAlt == endId)
                relListToAlt = rid;
        }

        assert 0 != relListToList:
                "В инфоресурсе 'Язык ИРУО' отсутствует отношение 'описать элемент списка' → 'описать элемент списка'";
        assert 0 != relListToAlt:
                "В инфоресурсе 'Язык ИРУО' отсутствует отношение 'описать элемент списка' → 'описать вариант альтернативы'";

        assert relListToList != relListToAlt:
                "В инфоресурсе 'Язык ИРУО' отношения 'описать элемент списка' → 'описать элемент списка' и 'описать элемент списка' → 'описать вариант альтернативы' должны быть суть разными отношениями";

        assert 4 == cache.getRelationEndSp(1L, relListToList):
                "Спецификатор отношения 'описать элемент списка' → 'описать элемент списка' должен быть '"+RelationSpecifierType.NOT_EMPTY_LIST+"'";

        assert 7 == cache.getRelationEndSp(1L, relListToAlt):
                "Спецификатор отношения 'описать элемент списка' → 'описать вариант альтернативы' должен быть '"+RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES+"'";

        // Every relation of the list concept must also have relRootToAlt as its prototype, the
        // same as the root's relations.
        assert relRootToAlt == cache.getMetaRelationId(1L, relListToList):
                "Отношением-прототипом у отношения 'описать элемент списка' → 'описать элемент списка' должно быть отношение 'Язык ИРУО' → 'описать вариант альтернативы'";
        assert relRootToAlt == cache.getMetaRelationId(1L, relListToAlt):
                "Отношением-прототипом у отношения 'описать элемент списка' → 'описать вариант альтернативы' должно быть отношение 'Язык ИРУО' → 'описать вариант альтернативы'";

        //Исследуем понятие cidAlt
        outcomingRelationsIds = cache.getOutcomingRelationsIds(1L, cidAlt);
        // The alternative concept must have the same two outgoing relations, to the list concept
        // and to itself.
        assert 2 == outcomingRelationsIds.length:
                "Из понятия 'описать вариант альтернативы' должно выходить два отношения, а выходит "+outcomingRelationsIds.length;

        // relAltToAlt is the self-loop of the alternative concept.
        long relAltToList = 0;
        long relAltToAlt = 0;
        for (long rid: outcomingRelationsIds) {

            long endId = cache.getRelationEndId(1L, rid);
            if (cidList == endId)
                relAltToList = rid;
            else if (cidAlt == endId)
                relAltToAlt = rid;
        }

        // Same absence and distinctness checks as for the list concept, reusing the zero marker.
        assert 0 != relAltToList:
                "В инфоресурсе 'Язык ИРУО' отсутствует отношение 'описать вариант альтернативы' → 'описать элемент списка'";
        assert 0 != relAltToAlt:
                "В инфоресурсе 'Язык ИРУО' отсутствует отношение 'описать вариант альтернативы' → 'описать вариант альтернативы'";

        assert relAltToList != relAltToAlt:
                "В инфоресурсе 'Язык ИРУО' отношения 'описать вариант альтернативы' → 'описать элемент списка' и 'описать вариант альтернативы' → 'описать вариант альтернативы' должны быть суть разными отношениями";

        assert 4 == cache.getRelationEndSp(1L, relAltToList):
                "Спецификатор отношения 'описать вариант альтернативы' → 'описать элемент списка' должен быть '"+RelationSpecifierType.NOT_EMPTY_LIST+"'";

        assert 7 == cache.getRelationEndSp(1L, relAltToAlt):
                "Спецификатор отношения 'описать вариант альтернативы' → 'описать вариант альтернативы' должен быть '"+RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES+"'";

        assert relRootToAlt == cache.getMetaRelationId(1L, relAltToList):
                "Отношением-прототипом у отношения 'описать вариант альтернативы' → 'описать элемент списка' должно быть отношение 'Язык ИРУО' → 'описать вариант альтернативы'";
        assert relRootToAlt == cache.getMetaRelationId(1L, relAltToAlt):
                "Отношением-прототипом у отношения 'описать вариант альтернативы' → 'описать вариант альтернативы' должно быть отношение 'Язык ИРУО' → 'описать вариант альтернативы'";


        // Исследование входящих отношений
        long[] incomingRelationsIds = cache.getIncomingRelationsIds(1L, cidList);
        // Three incoming relations per concept, one each from the root, from itself and from the
        // other concept. For cidList these are relRootToList, relListToList and relAltToList.
        assert 3 == incomingRelationsIds.length:
                "В понятие 'описать элемент списка' должно входить три отношения, а входит "+incomingRelationsIds.length;

        // For cidAlt the three are relRootToAlt, relListToAlt and relAltToAlt; together with
        // cidList's three they make up all six relations counted at the start.
        incomingRelationsIds = cache.getIncomingRelationsIds(1L, cidAlt);
        assert 3 == incomingRelationsIds.length:
                "В понятие 'описать вариант альтернативы' должно входить три отношения, а входит "+incomingRelationsIds.length;

    }
}
