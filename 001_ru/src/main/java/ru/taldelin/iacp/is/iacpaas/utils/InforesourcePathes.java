/*
 * Builds textual and concept paths inside the storage: a breadth-first walk backwards over
 * incoming relations finds how a concept is reached from a stop concept (by default the
 * inforesource root), and a depth-first pass then picks one route, ordered by the parents'
 * outgoing relations. Separate helpers turn an inforesource or folder into a full name by
 * searching the fund sections or a user's "Мой Фонд" tree recursively. The instance methods read
 * the inforesources attached as named parameters to a service or solver. Every public entry point
 * holds the Cache read lock for the whole read and releases it in finally.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;

public class InforesourcePathes extends CacheObject {
    public static final Logger L = LoggerFactory.getLogger(InforesourcePathes.class);

    /**
     * One step of a found path: the concept reached, the meta end of the relation that led to it,
     * and that relation itself, which runs from the previous element (or from the stop concept for
     * the first element).
     */
    public static class PathElement {
        public IConceptInt concept;
        IConcept metaConcept;
        public IRelationInt inRelation;

        public PathElement(IConceptInt concept, IConcept metaConcept, IRelationInt inRelation) {
            this.concept = concept;
            this.metaConcept = metaConcept;
            this.inRelation = inRelation;
        }
    }

    /**
     * Search node of the backward walk for one concept: relations.get(i) runs from this concept to
     * nexts.get(i).concept, so following nexts leads back towards the start concept. The two lists
     * grow in step and must stay the same length.
     */
    private static class BackPathElement {
        public IConceptInt concept;
        List<IRelationInt> relations;
        List<BackPathElement> nexts;

        /**
         * Either argument may be null; the start node is built with a null relation and a null
         * next.
         */
        BackPathElement(IConcept c, IRelationInt r, BackPathElement next) {
            concept = (IConceptInt) c;

            relations = new ArrayList<IRelationInt>();
            relations.add(r);
            nexts = new ArrayList<BackPathElement>();
            nexts.add(next);
        }
    }

    /**
     * Example: a path of concepts A then B gives "/A/B", or "A/B" when precedingSlash is false; an
     * empty path, including a concept that is the root itself or cannot be reached from it, gives
     * "" either way.
     */
    public static String getPathFromRoot(IConcept concept, boolean precedingSlash) throws StorageException {
        String pathSeparator = "/";

        StringBuilder pathBuilder = new StringBuilder();
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            PathElement[] pathElems = getPathToRoot(concept);
            for (PathElement pathElem : pathElems) {
                // Each element adds the separator first, so the result always begins with "/" when
                // non-empty; the stop concept (the root) is not part of the path and so is not
                // printed.
                pathBuilder.append(pathSeparator).append(Pathes.checkAndQuote(DataConverter.getConceptNameOrStringedValue(pathElem.concept)));
            }
        } finally {
            rl.unlock();
        }

        String path = pathBuilder.toString();
        return path.length() > 0 && !precedingSlash ? path.substring(1) : path;
    }

    /**
     * Same walk as the string variant but returns the concepts themselves, from the first concept
     * below the root down to the given concept inclusive.
     */
    public static IConcept[] getPathFromRoot(IConceptInt concept) throws StorageException {
        List<IConcept> pathBuilder = new ArrayList<IConcept>();
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            PathElement[] pathElems = getPathToRoot(concept);
            for (PathElement pathElem : pathElems) {
                pathBuilder.add(pathElem.concept);
            }
        } finally {
            rl.unlock();
        }
        return pathBuilder.toArray(new IConcept[0]);
    }

    public static PathElement[] getPathToRoot(IConcept concept) throws StorageException {
        BackPathElement reachedConceptBPE = null;
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            // The root of the concept's own inforesource is the stop concept, so the returned
            // elements start just below the root and end with the given concept.
            return getPathToConcept(concept, ((IInforesourceInt)concept.getInforesource()).getRoot());
        } finally {
            rl.unlock();
        }
    }

    /**
     * Returns elements from the first concept after stopConcept down to concept inclusive. An
     * empty array means either that both are the same concept or that stopConcept is not reachable
     * over incoming relations; callers cannot tell these apart.
     */
    public static PathElement[] getPathToConcept(IConcept concept, IConceptInt stopConcept) throws StorageException {
        BackPathElement reachedConceptBPE = null;
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            long cIrId = ((IInforesourceInt)concept.getInforesource()).getId();
            long scIrId = ((IInforesourceInt)stopConcept.getInforesource()).getId();
            // Both concepts must belong to the same inforesource; otherwise a StorageException is
            // thrown before any walk.
            if (cIrId != scIrId) throw new StorageException("Поиск пути между понятиями, принадлежащими разным инфоресурсам, не поддерживается");
            long stopConceptId = stopConcept.getId();

            if (stopConcept.is(concept)) {
                return new PathElement[0];
            }

        /*
            Обход в ширину по входящим отношениям от concept в пределах одного инфоресурса. Для каждого достигнутого
            понятия запоминаются отношения, по которым оно достигается, и элементы трассы, из которых идут эти отношения.
        */

            List<BackPathElement> pathes = new LinkedList<BackPathElement>();
            // также ведём ещё один список узлов, которые уже присутствовали в трассе, чтобы избежать повторного прохода узлов в циклах
            List<BackPathElement> passedConcepts = new ArrayList<BackPathElement>();

            // Ids give the fast membership test, while passedConcepts is kept to find the existing
            // node when another route to an already seen concept turns up.
            Set<Long> passedConceptIds = new HashSet<Long>();
            BackPathElement bpe = new BackPathElement(concept, null, null);
            pathes.add(bpe);
            passedConcepts.add(bpe);
            passedConceptIds.add(bpe.concept.getId());

            while (pathes.size() > 0) {
                List<BackPathElement> nextPathes = new LinkedList<BackPathElement>();
                for (BackPathElement path : pathes) {
                    // The stop concept is never expanded, so the walk ends at it instead of
                    // climbing further.
                    if(path.concept.getId() == stopConceptId) continue;
                    IRelationInt[] rels = path.concept.getIncomingRelations();
                    for (IRelationInt relation : rels) {
                        IConceptInt c = (IConceptInt)relation.getBegin();
                        // Relations coming from concepts of other inforesources are ignored,
                        // keeping the walk inside one inforesource.
                        if (((IInforesourceInt)c.getInforesource()).getId() != scIrId) {
                            continue;
                        }
                        BackPathElement newBpe = new BackPathElement(c, relation, path);

                    /*
                        Ещё не пройденное понятие заносим в список nextPathes, который будет рассматриваться на следующем шаге.
                        Если же понятие уже пройдено, то к найденному ранее элементу трассы добавляем ещё одно отношение
                        и элемент, из которого оно идёт.
                    */
                        long newCID = newBpe.concept.getId();
                        if (!passedConceptIds.contains(newCID)) {
                            nextPathes.add(newBpe);
                            passedConcepts.add(newBpe);
                            passedConceptIds.add(newCID);
                            // Only the first node created for the stop concept is kept; later
                            // routes to it are merged into that same node by the branch below.
                            if (c.getId() == stopConceptId) {
                                reachedConceptBPE = newBpe;
                            }
                        } else if(!(c.is(concept))){
                            for(BackPathElement bpeSetElement : passedConcepts){
                                if(bpeSetElement.concept.getId() ==  newBpe.concept.getId()){
                                    bpeSetElement.relations.add(relation);
                                    bpeSetElement.nexts.add(path);
                                    break;
                                }
                            }
                        }
                    }
                }
                pathes = nextPathes;
            }

            // Seeding the visited set with the stop concept stops the route builder from passing
            // through it again. Example: root R with R->A->X and R->B->X, start X: the walk gives
            // R the alternatives R->A and R->B; if R->B comes first among R's outgoing relations,
            // the result is B then X.
            Set<Long> passedPathElems = new HashSet<Long>();
            passedPathElems.add(stopConceptId);
            List<PathElement> buildPath = new ArrayList<PathElement>();
            // A null reachedConceptBPE (stop concept never reached) makes the builder return false
            // at once.
            if (buildPathFromPathes(reachedConceptBPE, concept, passedPathElems, buildPath)) {
                return buildPath.toArray(new PathElement[0]);
            } else {
                return new PathElement[0];
            }
        }
        finally {
            rl.unlock();
        }
    }

    /**
     * Depth-first choice of a route from bpe towards target, appending to buildPath as it goes. It
     * mutates bpe.relations and bpe.nexts, which is acceptable only because the nodes belong to
     * one call of getPathToConcept.
     */
    private static boolean buildPathFromPathes(BackPathElement bpe, IConcept target, Set<Long> passedConceptIds, List<PathElement> buildPath) throws StorageException {
        while (bpe != null) {
            // Among the remaining alternatives the one whose relation appears first in
            // bpe.concept's outgoing relations is tried, so the chosen route follows the stored
            // order of relations.
            int index = getFirstRelatedNextIndex(bpe.concept, bpe.relations);
            if (index < 0) { // из этого элемента больше нет отношений, по которым можно продолжить трассу
                return false;
            }

            BackPathElement bpeNext = bpe.nexts.get(index);
            long cid = bpeNext.concept.getId();
            // Removing the alternative and looping tries the next one; this is also how a branch
            // that failed below is dropped, since its concept stays in passedConceptIds and is
            // rejected on the next pass.
            if (passedConceptIds.contains(cid)) {
                // переход в узел, уже посещённый (зацикливание трассы) => следует отбросить рассмотренную ветвь
                bpe.relations.remove(index);
                bpe.nexts.remove(index);
                continue;
            }
            // Visited marks are never cleared on backtracking, so a concept is entered at most
            // once per build.
            passedConceptIds.add(cid);

            IRelationInt rel = bpe.relations.get(index);
            buildPath.add(new PathElement(bpeNext.concept, rel.getMetaRelationEnd(), rel));

            if (bpeNext.concept.is(target)) {
                return true;
            }

            if (buildPathFromPathes(bpeNext, target, passedConceptIds, buildPath)) {
                return true;
            }

            // The recursive attempt failed, so its element is taken back off the path; the loop
            // then comes back to the same index, finds the concept already visited and discards
            // that alternative.
            buildPath.remove(buildPath.size() - 1);
        }

        return false;
    }

    /**
     * Returns the position in rels of the first relation met while scanning c's outgoing relations
     * in order, or -1 when rels is empty or none of them is among c's outgoing relations.
     * Relations are compared by id.
     */
    private static int getFirstRelatedNextIndex(IConceptInt c, List<IRelationInt> rels) throws StorageException {
        if (rels.size() == 0) {
            return -1;
        }

        // ищем первое из rels в порядке исходящих отношений понятия c

        for(IRelationInt rel : c.getOutcomingRelations()){
            for(int index = 0; index < rels.size(); index++){
                if(rels.get(index).getId() == rel.getId()) return index;
            }
        }

        return -1;
    }

    /**
     * Falls back to the inforesource's own name when the full name in the user's fund cannot be
     * built; an exception from getName itself still propagates.
     */
    public static String getInforesourceFullOrShortName(IInforesource inforesource, IConcept user) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            String irSomeName = inforesource.getName();
            try {
                irSomeName = getInforesourceFullName(inforesource, user);
            } catch (StorageException ex) {
                // если не удалось узнать полное имя, остаётся сокращённое имя инфоресурса
            }
            return irSomeName;
        } finally {
            rl.unlock();
        }
    }

    /**
     * Here the fallback is the short name passed in, and any StorageException from the lookup is
     * swallowed, so this variant returns a name even when nothing is found.
     */
    public static String getInforesourceFullOrShortName(String inforesourceShortName, IConcept user) throws StorageException {
        String irSomeName = inforesourceShortName;
        try {
            Lock rl = Cache.lock.readLock();
            rl.lock();
            try {
                irSomeName = getInforesourceFullName(inforesourceShortName, user);
            } finally {
                rl.unlock();
            }
        } catch (StorageException ex) {
            // если не удалось узнать полное имя, остаётся сокращённое имя инфоресурса
        }
        return irSomeName;
    }

    /**
     * Same fallback as above, but the full name comes from where the inforesource actually sits
     * rather than from a given user's fund.
     */
    public static String getInforesourceFullOrShortName(IInforesource inforesource) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            String irSomeName = inforesource.getName();
            try {
                irSomeName = getInforesourceFullName(inforesource);
            } catch (StorageException ignore) {
                // если не удалось узнать полное имя, остаётся сокращённое имя инфоресурса
            }
            return irSomeName;
        } finally {
            rl.unlock();
        }
    }

    /**
     * Example: a path "s/f" and short name "ir" are joined into the full name with Pathes.join;
     * the path lookup throws when the inforesource is not found, and that exception reaches the
     * caller.
     */
    public static String getInforesourceFullName(String inforesourceShortName, IConcept user) throws StorageException {
        return Pathes.join(getInforesourcePath(inforesourceShortName, user), inforesourceShortName);
    }

    public static String getInforesourceFullName(IInforesource inforesource, IConcept user) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            // Only the user's "Мой Фонд" tree is searched here, matching the inforesource by its
            // root concept.
            return Pathes.join(getInforesourcePathInUserFund(inforesource, user), inforesource.getName());
        } finally {
            rl.unlock();
        }
    }

    // возвращает путь к инфоресурсу по его сокращённому имени, начиная с раздела (если user == null)
    // или с имени пользователя (поиск в фонде пользователя)
    static String getInforesourcePath(String inforesourceShortName, IConcept user) throws StorageException {
        String errorMsg = "";
        try {
            if (user == null) {
                errorMsg = "В фонде платформы не найден инфоресурс '" + inforesourceShortName + "'";
                Lock rl = Cache.lock.readLock();
                rl.lock();
                try {
                    IInforesourceInt fundIr = IacpaasToolboxImpl.get().fund().getFundStructureInforesource();
                    // Sections are tried in the order returned and the first section containing a
                    // matching name wins, so the same short name in two sections resolves to the
                    // earlier one.
                    for (IConceptInt section : fundIr.getRoot().getDirectSuccessorsByMeta("раздел")) {
                        String resultPath;
                        if ((resultPath = getInforesourceSubPath(section, inforesourceShortName)) != null) {
                            resultPath = Pathes.join(section.getName(), resultPath);
                            // The final character of the joined string is dropped before
                            // returning.
                            return resultPath.substring(0, resultPath.length() - 1);
                        }
                    }
                } finally {
                    rl.unlock();
                }
            }
            else {
                errorMsg = "В фонде пользователя не найден инфоресурс '" + inforesourceShortName + "'";
                Lock rl = Cache.lock.readLock();
                rl.lock();
                try {
                    String resultPath;
                    if ((resultPath = getInforesourceSubPath(((IConceptInt)user).getDirectSuccessor("Мой Фонд"), inforesourceShortName)) != null) {
                        // The user concept's "e-mail" successor value becomes the first path
                        // segment, followed by "Мой Фонд" and the folders found.
                        String userEmail = (String)((IConceptInt)user).getDirectSuccessorByMeta("e-mail").getValue();
                        resultPath = Pathes.join(userEmail, "Мой Фонд", resultPath);
                        return resultPath.substring(0, resultPath.length() - 1);
                    }
                } finally {
                    rl.unlock();
                }
            }
        } catch (StorageException ex) {
            // A storage failure during the search is reported in the same exception as a plain
            // not-found, with its message appended in parentheses.
            errorMsg += " (" + ex.getMessage() + ")";
        }
        throw new StorageException(errorMsg);
    }

    // возвращает путь к инфоресурсу с заданным сокращённым именем внутри папки folder или null, если он не найден
    private static String getInforesourceSubPath(IConceptInt folder, String inforesourceShortName) throws StorageException {
        // Items of this folder are checked before descending into subfolders, and names are
        // compared ignoring case; "" means the item sits directly in this folder, null that it is
        // not in this subtree at all.
        for (IConcept storageUnitRoot : folder.getDirectSuccessorsByMeta("Язык ИРУО")) {
            if (inforesourceShortName.equalsIgnoreCase(storageUnitRoot.getName())) {
                return "";
            }
        }
        for (IConceptInt subFolder : folder.getDirectSuccessorsByMeta("папка")) {
            String result;
            if ((result = getInforesourceSubPath(subFolder, inforesourceShortName)) != null) {
                // The recursion builds the path bottom-up, prefixing each subfolder name on the
                // way back out.
                return Pathes.join(subFolder.getName(), result);
            }
        }
        return null;
    }

    // возвращает полное имя инфоресурса, начиная с раздела или с имени пользователя
    // в зависимости от того, где находится инфоресурс - в разделах фонда платформы или в фонде пользователя
    public static String getInforesourceFullName(IInforesource inforesource) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IInforesourceInt inforesourceInt = (IInforesourceInt)inforesource;
            // The inforesource is located through its root concept, so the match is by identity
            // rather than by name.
            return Pathes.join(getInforesourceOrFolderPath(inforesourceInt.getRoot()), inforesource.getName());
        } finally {
            rl.unlock();
        }
    }

    // возвращает полное имя папки, начиная с раздела или с имени пользователя
    // в зависимости от того, где находится папка - в разделах фонда платформы или в фонде пользователя
    public static String getFolderFullName(IConcept folder) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            // The folder search returns the path of the folder's parent, so the folder's own name
            // is appended here.
            return Pathes.join(getInforesourceOrFolderPath(folder), folder.getName());
        } finally {
            rl.unlock();
        }
    }

    // возвращает путь к инфоресурсу в фонде пользователя, начиная с имени пользователя
    public static String getInforesourcePathInUserFund(IInforesource inforesource, IConcept user) throws StorageException {
        String errorMsg = "неизвестная ошибка при поиске пути к ИР в МФ";
        try {
            Lock rl = Cache.lock.readLock();
            rl.lock();
            try {
                errorMsg = "В фонде пользователя не найден инфоресурс '" + inforesource.getName() + "'";
                String resultPath;
                // Unlike the name-based search, this matches the inforesource's root concept by
                // identity inside the user's tree.
                if ((resultPath = getInforesourceOrFolderSubPath(((IConceptInt)user).getDirectSuccessor("Мой Фонд"), ((IInforesourceInt)inforesource).getRoot())) != null) {
                    String userEmail = (String)((IConceptInt)user).getDirectSuccessorByMeta("e-mail").getValue();
                    resultPath = Pathes.join(userEmail, "Мой Фонд", resultPath);
                    return resultPath.substring(0, resultPath.length() - 1);
                }
            } finally {
                rl.unlock();
            }
        } catch (StorageException ex) {
            errorMsg += " (" + ex.getMessage() + ")";
        }
        throw new StorageException(errorMsg);
    }

    // возвращает путь к инфоресурсу (по его корневому понятию) или к папке, начиная с раздела или с имени пользователя
    // в зависимости от того, где они находятся - в разделах фонда платформы или в фонде пользователя
    static String getInforesourceOrFolderPath(IConcept inforesourceRootOrFolder) throws StorageException {
        String errorMsg = "неизвестная ошибка при поиске пути к ИР или папке";
        try {
            IConceptInt user = null;
            FundFacet ff = IacpaasToolboxImpl.get().fund();
            StorageFacet sf = IacpaasToolboxImpl.get().storage();
            // The user services structure comes from the fund facet when there is one, otherwise
            // it is looked up in storage by its full name.
            IInforesource userServices =  ff != null ? ff.getUserStructure() : sf.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME);

            IInforesource inforesource = inforesourceRootOrFolder.getInforesource();


            // An owner is looked up only for a root concept of an inforesource in a personal fund,
            // or for a non-terminal concept of an inforesource whose meta-inforesource is the user
            // services structure; everything else is searched in the platform fund sections.
            if ((inforesourceRootOrFolder.getType() == ConceptType.ROOT && ff.isInforesourceInPersonalFund(inforesource))
                || ((inforesourceRootOrFolder.getType() == ConceptType.NONTERMINAL) && inforesource.getMetaInforesource().is(userServices))){
                    user = ff.getInforesourceOwner(inforesource);
                }
            if (user == null) {
                errorMsg = "В фонде платформы не найден инфоресурс или папка '" + inforesourceRootOrFolder.getName() + "'";
                IInforesourceInt fundIr = IacpaasToolboxImpl.get().fund().getFundStructureInforesource();
                // As in the name-based search, the first section that contains the item decides
                // the path.
                for (IConceptInt section : fundIr.getRoot().getDirectSuccessorsByMeta("раздел")) {
                    String resultPath;
                    if ((resultPath = getInforesourceOrFolderSubPath(section, inforesourceRootOrFolder)) != null) {
                        resultPath = Pathes.join(section.getName(), resultPath);
                        return resultPath.substring(0, resultPath.length() - 1);
                    }
                }
            }
            else {
                errorMsg = "В фонде пользователя не найден инфоресурс или папка '" + inforesourceRootOrFolder.getName() + "'";
                String resultPath;
                if ((resultPath = getInforesourceOrFolderSubPath(user.getDirectSuccessor("Мой Фонд"), inforesourceRootOrFolder)) != null) {
                    String userEmail = (String)user.getDirectSuccessorByMeta("e-mail").getValue();
                    resultPath = Pathes.join(userEmail, "Мой Фонд", resultPath);
                    // The user's e-mail value heads the path, then "Мой Фонд", then the folders
                    // down to the item's parent.
                    return resultPath.substring(0, resultPath.length() - 1);
                }
            }
        } catch (StorageException ex) {
            errorMsg += " (" + ex.getMessage() + ")";
        }
        throw new StorageException(errorMsg);
    }

    // возвращает путь к инфоресурсу (по его корневому понятию) или к папке внутри папки folder или null, если они не найдены
    private static String getInforesourceOrFolderSubPath(IConceptInt folder, IConcept inforesourceOrFolder) throws StorageException {
        // Only a root concept can match an inforesource entry; for a folder this check is skipped
        // and only subfolders are compared.
        if (inforesourceOrFolder.getType() == ConceptType.ROOT) {
            for (IConcept storageUnitRoot : folder.getDirectSuccessorsByMeta("Язык ИРУО")) {
                if (inforesourceOrFolder.is(storageUnitRoot)) {
                    return "";
                }
            }
        }
        for (IConceptInt subFolder : folder.getDirectSuccessorsByMeta("папка")) {
            // A folder matches one of the subfolders at this level, so "" is returned and the path
            // stops at its parent.
            if (inforesourceOrFolder.is(subFolder)) {
                return "";
            }
            String result;
            if ((result = getInforesourceOrFolderSubPath(subFolder, inforesourceOrFolder)) != null) {
                return Pathes.join(subFolder.getName(), result);
            }
        }
        return null;
    }



    /**
     * The concept with meta resourcesType holds one child per parameter; each child's successor
     * with meta "Язык ИРУО" gives the attached inforesource, and the array keeps the children's
     * order.
     */
    public IInforesource[] getAttachedInforesources(IInforesource serviceOrSolverIr, String resourcesType) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt[] paramNames = ((IInforesourceInt)serviceOrSolverIr).getSuccessorByMeta(resourcesType).getDirectSuccessors();
            IInforesource[] result = new IInforesource[paramNames.length];
            for (int i = 0; i < paramNames.length; i++) {
                result[i] = paramNames[i].getDirectSuccessorByMeta("Язык ИРУО").getInforesource();
            }
            return result;
        } finally {
            rl.unlock();
        }
    }

    /**
     * Keys are the parameter concepts' names; if two parameters share a name, the later one
     * overwrites the earlier in the map.
     */
    public  Map<String, IInforesource> getAttachedInforesourcesMap(IInforesource serviceOrSolverIr, String resourcesType) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt[] paramNames = ((IInforesourceInt)serviceOrSolverIr).getSuccessorByMeta(resourcesType).getDirectSuccessors();
            Map<String, IInforesource> result = new HashMap<String, IInforesource>();
            for (IConceptInt paramName : paramNames) {
                result.put(paramName.getName(), paramName.getDirectSuccessorByMeta("Язык ИРУО").getInforesource());
            }
            return result;
        } finally {
            rl.unlock();
        }
    }

    /**
     * Looks up a single parameter by name under the resourcesType concept and returns the
     * inforesource of its "Язык ИРУО" successor.
     */
    public IInforesource getAttachedInforesourceByParamName(IInforesource serviceOrSolverIr, String resourcesType, String paramName) throws StorageException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt param = ((IInforesourceInt)serviceOrSolverIr).getSuccessorByMeta(resourcesType).getDirectSuccessor(paramName);
            return param.getDirectSuccessorByMeta("Язык ИРУО").getInforesource();
        } finally {
            rl.unlock();
        }
    }
}
