/*
 * Wraps one stored information resource, known by its numeric id, and reads and changes it only
 * through the shared cache under the current transaction id from trid(). Navigation methods look
 * up the axiom concept through the cache and hand path walking to it. Listing methods turn arrays
 * of cache ids into ConceptImpl and RelationImpl wrappers. Generation, cloning, orphan removal and
 * deletion write back through the cache and InforesourceUtils, and each variant that takes a
 * sender calls checkFullAccess before the plain method. Equality compares ids first, then meta
 * resources, then the subnetworks under the two axioms.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.HashSet;
import java.util.Set;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

class InforesourceImpl extends FundObject implements IInforesource, IInforesourceInt
{
    /**
     * Passes the fixed code 3 to FundObject, while the public constructor below passes 0 when
     * checkType is false.
     */
    InforesourceImpl(long id) throws StorageException
    {
        super(id, (byte) 3);
    }

    /**
     * Wrappers built inside this class from ids already read from the cache, such as the meta
     * resource, pass false here.
     */
    public InforesourceImpl(long id, boolean checkType) throws StorageException
    {
        super(id, checkType ? (byte) 3 : (byte) 0);
    }

    @Override
    public IConcept getAxiom() throws StorageException
    {
        // The axiom id is looked up again on every call, so getName and every navigation method
        // cost one cache lookup before any walking starts.
        return new ConceptImpl(cache().getAxiomId(trid(), id), false);
    }

    @Override
    public IInforesource getMetaInforesource() throws StorageException
    {
        return new InforesourceImpl(cache().getMetaInforesourceId(trid(), id), false);
    }

    @Override
    public String getName() throws StorageException
    {
        // The resource's name is its axiom's name; no separate name is stored here.
        return getAxiom().getName();
    }

    @Override
    public IConceptInt debug_getConceptById(long conceptId) throws StorageException
    {
        // Scans all concept ids of this resource one by one. A list that ParamChecker finds empty,
        // and an id that is not among the concepts, both end in a StorageException with no message
        // rather than in null.
        long[] concepts = cache().getConceptsIds(trid(), this.id);
        if (ParamChecker.isArrayEmpty(concepts))
        {
            throw new StorageException();
        }

        for (long id : concepts)
        {
            if (id == conceptId)
            {
                return new ConceptImpl(conceptId, false);
            }
        }

        throw new StorageException();
    }

    @Override
    public IConcept[] getAllConcepts() throws StorageException
    {
        long[] concepts = cache().getConceptsIds(trid(), id);
        if (ParamChecker.isArrayEmpty(concepts))
        {
            // A list that ParamChecker finds empty gives a zero-length array, so callers can loop
            // over the result at once.
            return new IConcept[0];
        }
        IConcept[] result = new IConcept[concepts.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new ConceptImpl(concepts[i], false);
        }
        return result;
    }

    @Override
    public IRelation[] getAllRelations() throws StorageException
    {
        // Relation ids are asked for the resource as a whole, not gathered concept by concept.
        long[] rels = cache().getInforesourceRelationsIds(trid(), id);
        if (ParamChecker.isArrayEmpty(rels))
        {
            return new IRelation[0];
        }
        IRelation[] relationRes = new IRelation[rels.length];
        for (int i = 0; i < rels.length; i++)
        {
            relationRes[i] = new RelationImpl(rels[i], false);
        }
        return relationRes;
    }

    @Override
    public IMetaInforesourceGenerator getGeneratorByMeta() throws StorageException
    {
        // Each generate call creates a new resource whose meta resource is this one, then adds to
        // it an axiom concept named after the last path segment.
        return new IMetaInforesourceGenerator()
        {
            @Override
            public IInforesourceGenerator generate(String generatedInforesourceName) throws StorageException
            {
                // TODO: Возможно, здесь нужно проверить пути

                // проверка не на корень ли ссылается наш путь?
                String[] sp = Pathes.split(generatedInforesourceName);
                // Only the last segment names the axiom: a path that splits into a, b and c gives
                // the axiom name c.
                String shortInforesourceName = sp[sp.length - 1];

                // createInforesource receives this resource's id and this resource's axiom id,
                // which makes this resource the meta resource of the new one.
                InforesourceGeneratorImpl inforesource = new InforesourceGeneratorImpl(cache().createInforesource(trid(), id, cache().getAxiomId(trid(), id)), false);
                inforesource.createConcept(ConceptType.AXIOM, shortInforesourceName);

                // Only a path that splits into exactly three segments is registered in the fund
                // under the split path; a path of any other length leaves the new resource
                // unregistered.
                if (sp.length == 3)
                {
                    // генерация корневого ИР
                    ((IFundInforesourcesRegistrator)IacpaasToolboxImpl.get().fund()).registerInforesource(Pathes.split(generatedInforesourceName), inforesource);
                }

                return inforesource;
            }
        };
    }

    @Override
    public IInforesourceIntGenerator getGenerator() throws StorageException
    {
        // Returns a generator on this same resource's id, so edits change this resource in place.
        return new InforesourceGeneratorImpl(getId());
    }

    @Override
    public IConcept findConcept(String pathToConcept) throws StorageException
    {
        // A leading slash means a path from the axiom: the slash is cut off and the rest is walked
        // by goTo. Otherwise the whole string is matched against each concept's name or value, and
        // the first match in getAllConcepts order is returned, or null if none matches. An empty
        // string makes charAt(0) throw StringIndexOutOfBoundsException.
        if (pathToConcept.charAt(0) == '/')
        {
            pathToConcept = pathToConcept.substring(1);
            return getAxiom().goTo(pathToConcept);
        } else
        {
            for (IConcept concept : getAllConcepts())
            {
                if (pathToConcept.equals(ConceptAndAttrUtils.getConceptNameOrValue(concept)))
                {
                    return concept;
                }
            }
            return null;
        }
    }

    @Override
    public boolean isGeneratedFrom(IInforesource metaInforesource) throws StorageException
    {
        // The argument is compared by id, so it must implement IInforesourceInt, or the cast
        // throws ClassCastException.
        long resultMetaInforesourceId = ((IInforesourceInt)metaInforesource).getId();
        // следуем к базису пока не встретимся с метаИР или не достигнем базиса
        long initId = cache().getInitialInforesourceId();

        // Every resource counts as generated from the initial resource, so that case returns true
        // before any walking.
        if (initId == resultMetaInforesourceId)
        {
            return true;
        }

        long thid = id;
        // Walks up the meta chain one step per pass. For a chain this -> M1 -> initial, asking
        // about M1 returns true on the first step, while asking about an unrelated M2 returns
        // false once the walk reaches the initial id. The resource's own id is never compared,
        // only its ancestors.
        while (thid != initId)
        {
            if ((thid = cache().getMetaInforesourceId(trid(), thid)) == resultMetaInforesourceId)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Возвращает первое вхождение концепта по пути от аксиомы: path. Работает аналогично getAxiom().goTo(path);
     * 
     * @param path
     * @return
     * @throws StorageException
     */
    @Override
    public IConcept goTo(String path) throws StorageException
    {
        // TODO тупая реализация, но зато правильная. Нужно оптимизировать!
        return getAxiom().goTo(path);
    }

    /**
     * Начинает поиск с аксиомы: если есть метапуть, то найдёт единственный концепт Но если ещё этот концепт имеет единственного наследника, то нужно использовать gotoByMetaULink
     * 
     * @param metaPath
     * @return
     * @throws StorageException
     * @see goToULink
     */
    @Override
    public IConcept gotoByMeta(String metaPath) throws StorageException
    {
        // TODO тупая реализация, но зато правильная. Нужно оптимизировать!
        return getAxiom().gotoByMeta(metaPath);
    }

    /**
     * Начинает поиск с аксиомы: если есть метапуть, то найдёт единственный концепт Если концепт имеет единственного наследника, то возвращает его, иначе (больше 1 или 0) null
     * 
     * @param path
     * @return
     * @throws StorageException
     * @see goToULink
     */
    @Override
    public IConcept gotoByMetaULink(String path) throws StorageException
    {
        // Returns null unless the concept found by gotoByMeta has exactly one child; zero children
        // and several children both give null.
        IConcept c = gotoByMeta(path);
        IConcept[] cc = c.getChildren();
        if (cc.length != 1)
        {
            return null;
        }
        return cc[0];
    }

    /**
     * Первый попавшийся корень от аксиомы определяется однозначно
     * 
     * @param path
     * @return
     * @throws StorageException
     * @see getAxiom().goToULink
     */
    @Override
    public IConcept goToULink(String path) throws StorageException
    {
        return getAxiom().goToULink(path);
    }

    @Override
    public void checkCompleteness() throws StorageException
    {
        // This traverser answers false for every resource and meta relation it is asked about.
        checkCompleteness(new ITraverser()
        {
            @Override
            public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation)
            {
                return false;
            }
        });
    }

    @Override
    public void checkCompleteness(ITraverser traverser) throws StorageException
    {
        // A resource whose meta resource is the initial one returns at once with nothing checked;
        // any other is checked from the top through InforesourceUtils with the given traverser.
        if (((IInforesourceInt)getMetaInforesource()).getId() == cache().getInitialInforesourceId())
        {
            // TODO Написать проверку базиса
            return;
        }
        new InforesourceUtils().checkCompletenessSubtree(this, traverser);
    }

    @Override
    public void removeOrphanConcepts() throws StorageException
    {
        // remove nodes without parents
        boolean doClean = true;
        // Deleting one concept can leave another with no incoming relations, so the scan restarts
        // after each single deletion and stops only after a full pass deletes nothing.
        // getAllConcepts is read again on every pass, so deleted concepts are never visited again.
        // The axiom is never deleted here, even when nothing points to it.
        while (doClean)
        {
            doClean = false;
            for (IConcept concept : getAllConcepts())
            {
                if (concept.getType() != ConceptType.AXIOM && concept.getIncomingRelations().length == 0)
                {
                    doClean = true;
                    ((IConceptInt)concept).delete();
                    break;
                }
            }
        }

        // if the axiom has no outcoming relations, check that no concept is referenced from another IR
        if (getAllConcepts().length > 1 && getAxiom().getOutcomingRelations().length == 0)
        {
            // Reached only when concepts other than the axiom exist and the axiom has no outgoing
            // relations. Any incoming relation that starts in another resource stops the whole
            // cleanup with return, and every concept stays in place.
            for (IConcept concept : getAllConcepts())
            {
                if (concept.getType() != ConceptType.AXIOM)
                {
                    for (IRelation inRelation : concept.getIncomingRelations())
                    {
                        if (getId() != ((IInforesourceInt)inRelation.getBegin().getInforesource()).getId())
                        {
                            return;
                        }
                    }
                }
            }
            // remove all concepts except the axiom together with their relations
            for (IConcept concept : getAllConcepts())
            {
                // Incoming and outgoing relations of each non-axiom concept are deleted by id
                // through the cache before the concept itself, so that no relation is left
                // pointing at a deleted concept.
                if (concept.getType() != ConceptType.AXIOM)
                {
                    for (long inRelation : cache().getIncomingRelationsIds(trid(), ((IConceptInt)concept).getId()))
                    {
                        cache().deleteObject(trid(), inRelation);
                    }

                    for (long outRelation : cache().getOutcomingRelationsIds(trid(), ((IConceptInt)concept).getId()))
                    {
                        cache().deleteObject(trid(), outRelation);
                    }
                    cache().deleteObject(trid(), ((IConceptInt)concept).getId());
                }
            }
        }
    }

@Override
    public void removeOrphanConcepts(Object sender) throws StorageException
{
    // The access check runs first; if it throws, nothing is removed.
    checkFullAccess(sender);
    removeOrphanConcepts();
}

    @Override
    public boolean equals(Object otherInforesource)
    {
        // Strict comparison: axiom names count.
        return equalsInforesource(otherInforesource, false);
    }

    @Override
    public boolean equalsIgnoreAxioms(Object otherInforesource)
    {
        // Same comparison as equals, but axiom names are skipped at every level, including the
        // meta resources.
        return equalsInforesource(otherInforesource, true);
    }

    public boolean equalsInforesource(Object otherInforesource, boolean skipAxiomNames)
    {
        // Проверим, что этот объект - ни null
        if (otherInforesource == null)
        {
            return false;
        }

        // Проверим на идентичность
        if (this == otherInforesource)
        {
            return true;
        }

        // Проверим на приводимость к нужному классу
        if (!(otherInforesource instanceof InforesourceImpl))
        {
            return false;
        }

        // Приведённый объект
        InforesourceImpl castedInforesource = (InforesourceImpl)otherInforesource;

        // проверим идентификаторы
        if (id == castedInforesource.getId())
        {
            // The same id means the same stored resource, so the structural comparison below is
            // skipped.
            return true;
        }

        // Проверим типовые инф ресурсы и наличие одинаковых подсетей
        try
        {
            // Убедимся, что ссылаются на одинаковый типовой инфоресурс  ( return this==other; ? )
            if (!getMetaInforesource().is(castedInforesource.getMetaInforesource()))
            {
                // When the two meta resources are not the same by is(), they are compared in turn
                // with the same skipAxiomNames flag, which can go on up the meta chain.
                if (skipAxiomNames ? !getMetaInforesource().equalsIgnoreAxioms(castedInforesource.getMetaInforesource()) : !getMetaInforesource().equals(castedInforesource.getMetaInforesource()))
                {
                    return false;
                }
            }

            // дальше и будет происходить сравнение подсетей
            return new InforesourceUtils().isEqualSubNetworks(getAxiom(), castedInforesource.getAxiom(), skipAxiomNames);
        }
        catch (StorageException ex)
        {
            // equals cannot throw a checked exception, so any storage failure during the
            // comparison is printed and treated as not equal.
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public IInforesource cloneDeep(String inforesourceName)
    {
        // Passes true, so cloneTo is told to clone related resources as well.
        return cloneDeepOrSimple(inforesourceName, true);
    }

    @Override
    public IInforesource cloneSimple(String inforesourceName)
    {
        // Passes false, so cloneTo copies without cloning related resources.
        return cloneDeepOrSimple(inforesourceName, false);
    }

    private IInforesource cloneDeepOrSimple(String inforesourceName, boolean cloneRelatedIrs)
    {
        try
        {
            // Создаём новый пустой инфоресурс на основе типового
            long clonedInforesourceId = cache().createInforesource(trid(), cache().getMetaInforesourceId(trid(), id), cache().getMetaAxiomId(trid(), id));
            // Создаём аксиому
            long clonedAxiomId = cache().createConcept(trid(), clonedInforesourceId, (byte) 0);
            // The new resource shares this one's meta resource and meta axiom and gets a new axiom
            // named inforesourceName. It therefore passes the same-meta check in cloneTo.
            cache().setConceptName(trid(), clonedAxiomId, inforesourceName);
            // Создаём ИР-обёртку и запускаем стандартное клонирование на целевом инфоресурсе
            IInforesource clonedIr = new InforesourceImpl(clonedInforesourceId);
            cloneTo(clonedIr, cloneRelatedIrs);

            return clonedIr;
        }
        catch (StorageException e)
        {
            // A StorageException is printed and null is returned, so callers of cloneDeep and
            // cloneSimple must check for null.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void cloneTo(IInforesource targetIr, boolean cloneRelatedIrs) throws StorageException
    {
        IInforesourceInt targetIrInt = (IInforesourceInt)targetIr;
        // The target must have the same meta resource by is(); otherwise the exception is thrown
        // before the target is changed.
        if (!getMetaInforesource().is(targetIr.getMetaInforesource()))
        {
            throw new StorageException("Клонирование невозможно, так как инфоресурсы имеют разную метаинформацию");
        }

        // 1. Удалить все понятия в целевом ИР
        if (targetIr.getAllConcepts().length > 1)
        {
            // A target that holds only its axiom is left as it is; any other target is emptied
            // through its generator before copying.
            targetIrInt.getGenerator().clear();
        }

        // 2. Скопировать все концепты последовательно, начиная от аксиомы
        Set<Long> visitedConcepts = new HashSet<Long>();
        IConcept axiom = getAxiom();
        // aksioma type must be same and couldn't be changed... but anyway add him to visited list
        visitedConcepts.add(((IConceptInt)axiom).getId());
        new InforesourceUtils().cloneSubNetworks(axiom, targetIrInt.getId(), ((IConceptInt)targetIr.getAxiom()).getId(), visitedConcepts, cloneRelatedIrs);
    }

    @Override
    public void destroy() throws StorageException
    {
        // Refuses when any resource was generated from this one, and deletes nothing in that case.
        if (cache().getGeneratedInforesourcesIds(trid(), id).length > 0)
        {
            throw new StorageException("Невозможно удалить инфоресурс, так как имеются порождённые по нему инфоресурсы");
        }

        // Non-axiom concepts are deleted one by one by id; the axiom stays until its relations are
        // gone.
        for (IConcept concept : getAllConcepts())
        {
            if (concept.getType() != ConceptType.AXIOM)
            {
                cache().deleteObject(trid(), ((IConceptInt)concept).getId());
            }
        }

        // delete axiom incoming and outcoming links
        for (IRelation relation : getAxiom().getIncomingRelations())
        {
            // The axiom's incoming relations go first, then its outgoing ones, before the resource
            // object itself.
            cache().deleteObject(trid(), ((IRelationInt)relation).getId());
        }

        for (IRelation relation : getAxiom().getOutcomingRelations())
        {
            cache().deleteObject(trid(), ((IRelationInt)relation).getId());
        }

        // delete inforesource
        assert (getAllConcepts().length == 1);
        cache().deleteObject(trid(), id);
    }

    @Override
    public void delete() throws StorageException
    {
        // Same guard as destroy: resources generated from this one block deletion.
        if (cache().getGeneratedInforesourcesIds(trid(), id).length > 0)
        {
            throw new StorageException("Невозможно удалить инфоресурс, так как имеются порождённые по нему инфоресурсы");
        }

        // Any incoming relation that starts in another resource aborts with a message naming the
        // concept and that resource. Nothing is deleted until this scan finishes.
        for (IConcept concept : getAllConcepts())
        {
            for (IRelation relation : concept.getIncomingRelations())
            {
                if (((IInforesourceInt)relation.getBegin().getInforesource()).getId() != id)
                {
                    throw new StorageException("Невозможно удалить ИР, так как на его понятие \"" + concept + "\" установлена ссылка из ИР \"" + relation.getBegin().getInforesource().getName()
                            + "\"");
                }
            }
        }
        // Only the resource object is deleted here, while destroy first deletes the concepts and
        // the axiom relations.
        cache().deleteObject(trid(), id);
    }

    @Override
    public IMetaInforesourceGenerator getGeneratorByMeta(Object sender) throws StorageException
    {
        // The access check runs before the generator is built.
        checkFullAccess(sender);
        return getGeneratorByMeta();
    }

    @Override
    public IInforesourceGenerator getGenerator(Object sender) throws StorageException
    {
        // The access check runs before the generator is built.
        checkFullAccess(sender);
        return getGenerator();
    }

    private void _debug_PrintConcept(IConcept c, Set<Long> passedConcepts, String shift, boolean firstShift, boolean showLinkedInforesources) throws StorageException
    {
        // Prints depth first from c. A concept already printed shows only as ::: with its hex id,
        // which stops cycles from repeating.
        if (passedConcepts.contains(((IConceptInt)c).getId()))
        {
            System.out.println("::: " + Long.toHexString(((IConceptInt)c).getId()));
        } else
        {
            passedConcepts.add(((IConceptInt)c).getId());
            System.out.println(c.toString());
            boolean fs = true;
            for (IRelation r : c.getOutcomingRelations())
            {
                boolean inThisInforesource = false;
                boolean isException = false;
                try
                {
                    // Decides whether the relation's end lies in this resource. Any exception here
                    // makes the branch below print ??? for that relation.
                    inThisInforesource = cache()._debug_getInforesourceIdByObjectId(cache().getRelationEndId(trid(), ((IRelationInt)r).getId())) == id;
                }
                catch (Exception ex)
                {
                    isException = true;
                }
                if (!isException)
                {
                    // Unless showLinkedInforesources is set, a link into another resource prints
                    // the target resource's hex id and name and is not followed.
                    if (!inThisInforesource && !showLinkedInforesources)
                    {
                        IInforesource t = r.getEnd().getInforesource();
                        System.out.println(shift + "~~~> " + Long.toHexString(((IInforesourceInt)t).getId()) + " (" + t.getAxiom().getName() + ")");
                    } else
                    {
                        System.out.print(shift + "---> ");
                        _debug_PrintConcept(r.getEnd(), passedConcepts, shift + "     ", fs, showLinkedInforesources);
                        fs = false;
                    }
                } else
                {
                    System.out.println(shift + "???");
                }
            }
        }
    }

    @Override
    public void _debug_printStructure(boolean showLinkedInforesources) throws StorageException
    {
        System.out.println("Inforesource >>>>>> (0x" + Long.toHexString(id) + ")");
        _debug_PrintConcept(getAxiom(), new HashSet<Long>(), "", true, showLinkedInforesources);
        System.out.println("<<<<<<");
    }

    @Override
    public String toString()
    {
        // Gives for example IR{0xff}:Foo for id 255 with axiom name Foo, or <noname> in place of
        // the name when the axiom lookup fails.
        String sid = "{0x" + Long.toHexString(id) + "}:";
        try
        {
            return "IR" + sid + getAxiom().getName();
        }
        catch (StorageException e)
        {
            return "IR" + sid + "<noname>";
        }
    }
}
