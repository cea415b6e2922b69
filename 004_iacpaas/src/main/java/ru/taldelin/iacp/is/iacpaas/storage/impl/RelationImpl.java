/*
 * Gives a read view of a relation kept in the cache: every getter looks its value up by
 * transaction id and relation id, so the object holds nothing but its id. Begin and end concepts
 * pass through the overridable translateConcept and translateConceptForDeletion hooks, which a
 * generator subclass replaces. The specifier checks sort the end specifier into kinds, each with
 * an _MM form that isFacultativeSp also reports. Editing is allowed only under the
 * meta-information rules, and deletion removes the end concept together with its last incoming
 * relation.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.data.RelationData;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;

class RelationImpl extends FundObject implements IRelation, IRelationInt {
    /**
     * Loads a relation by its id, checking the object type.
     *
     * @param id id of a loading object
     * @throws StorageException
     */
    public RelationImpl(long id) throws StorageException {
        // The fixed type code is always passed here, so loading checks the object type.
        super(id, (byte) 5);
    }

    /**
     * Loads a relation by its id.
     * @param id object id of the relation
     * @param checkType whether the object type is checked
     * @throws StorageException
     */
    public RelationImpl(long id, boolean checkType) throws StorageException {
        // When checkType is false, 0 is passed in place of the same code the one-argument
        // constructor uses.
        super(id, checkType ? (byte) 5 : (byte) 0);
    }

    @Override
    public IConcept getBegin() throws StorageException {
        // Both end ids are fetched so that an overriding translateConcept can compare the two
        // ends' inforesources.
        return translateConcept(cache().getRelationBeginId(trid(), id), cache().getRelationEndId(trid(), id), true);
    }

    @Override
    public IConcept getEnd() throws StorageException {
        return translateConcept(cache().getRelationEndId(trid(), id), cache().getRelationBeginId(trid(), id), false);
    }

    @Override
    public IRelation getProtoRelation() throws StorageException {
        return new RelationImpl(cache().getProtoRelationId(trid(), id), false);
    }

    @Override
    public RelationSpecifierType getEndSp() throws StorageException {
        return RelationSpecifierType.translate(cache().getRelationEndSp(trid(), id));
    }

    @Override
    public boolean isCopySp() throws StorageException {
        // Each specifier check accepts the plain form and its _MM form; EXACTLY_ONE_MM, for
        // example, counts as one and also as facultative. getEndSp is read twice, and each read is
        // a cache lookup.
        return getEndSp() == RelationSpecifierType.COPY || getEndSp() == RelationSpecifierType.COPY_MM;
    }

    @Override
    public boolean isOneSp() throws StorageException {
        return getEndSp() == RelationSpecifierType.EXACTLY_ONE || getEndSp() == RelationSpecifierType.EXACTLY_ONE_MM;
    }

    @Override
    public boolean isSetSp() throws StorageException {
        return getEndSp() == RelationSpecifierType.NOT_EMPTY_SET || getEndSp() == RelationSpecifierType.NOT_EMPTY_SET_MM;
    }

    @Override
    public boolean isSeqSp() throws StorageException {
        return getEndSp() == RelationSpecifierType.NOT_EMPTY_SEQ || getEndSp() == RelationSpecifierType.NOT_EMPTY_SEQ_MM;
    }

    @Override
    public boolean isTupleSp() throws StorageException {
        return getEndSp() == RelationSpecifierType.NOT_EMPTY_TUPLE || getEndSp() == RelationSpecifierType.NOT_EMPTY_TUPLE_MM;
    }

    @Override
    public boolean isFacultativeSp() throws StorageException {
        RelationSpecifierType endSp = getEndSp();
        return endSp == RelationSpecifierType.COPY_MM ||
                endSp == RelationSpecifierType.EXACTLY_ONE_MM ||
                endSp == RelationSpecifierType.NOT_EMPTY_SET_MM ||
                endSp == RelationSpecifierType.NOT_EMPTY_SEQ_MM ||
                endSp == RelationSpecifierType.NOT_EMPTY_TUPLE_MM;
    }

    @Override
    public IInforesource getMetaInforesource() throws StorageException {
        return new InforesourceImpl(getData().metaInforesourceId);
    }

    @Override
    public IConcept getProtoEnd() throws StorageException {
        return getProtoRelation().getEnd();
    }

    @Override
    public boolean mustCreateLink() throws StorageException {
        return cache().isMarkedCreateLinkWhenGenerate(trid(), id);
    }

    /**
     * The base hook ignores otherCId and isGetBegin and returns a plain concept without a type
     * check.
     */
    protected IConceptInt translateConcept(long targetCId, long otherCId, boolean isGetBegin)
                                           throws StorageException {
        return new ConceptImpl(targetCId, false);
    }

    protected IConceptInt translateConceptForDeletion(long id, boolean isGetBegin) throws StorageException {
        return new ConceptImpl(id, false);
    }

    private RelationData getData() throws StorageException {
        return cache().getRelationData(trid(), id);
    }

    @Override
    public IRelationEditor getEditor() throws StorageException {
        // Only relations whose meta inforesource is the initial one can be edited, which means
        // relations inside meta information.
        if (getData().metaInforesourceId == cache().getInitialInforesourceId()) {
            // Editing is refused if any inforesource generated from the begin concept's
            // inforesource holds more than one concept.
            for (IInforesource generatedIr: IacpaasToolboxImpl.get().storage()
                                                .getInforesourcesByMetaInfouresource(getBegin().getInforesource())) {
                if (generatedIr.getAllConcepts().length > 1) {
                    throw new StorageException("Изменять спецификатор отношения допускается в метаинформации " +
                            "только при отсутствии порожденных по ней информационных ресурсов, содержащих более одного понятия");
                }
            }
            return new RelationEditorImpl(id);
        }
        throw new StorageException("Изменять спецификатор отношения допускается только в метаинформации");
    }

    @Override
    public IRelationEditor _debug_getEditor() throws StorageException {
        // This skips both editing checks.
        return new RelationEditorImpl(id);
    }

    @Override
    public void delete() throws StorageException {
        IConcept endC;
        try {
            // getEnd can fail with a CacheException, and the fallback resolves the end id through
            // the deletion hook, which the generator subclass overrides to tolerate a missing
            // proto end.
            endC = getEnd();
        } catch (CacheException ex) {  // the end concept may not be readable any more
            endC = translateConceptForDeletion(cache().getRelationEndId(trid(), id), false);
        }
        // An end concept with this as its only incoming relation is deleted, unless it is an
        // axiom; in that branch the relation edge is not deleted here.
        if (endC.getIncomingRelations().length == 1 && endC.getType() != ConceptType.AXIOM) {
            ((IConceptInt) endC).delete();  // if it is the last parent relation, delete concept also
        } else {
            try {
                IRelation protoRelation = getProtoRelation();
                // Pre-delete actions run only when the proto relation has a sequence specifier. A
                // proto relation that is already gone is skipped so that the edge is still
                // deleted.
                if (protoRelation.isSeqSp()) {
                    new ConceptAndAttrUtils().performPredeleteActions(id);
                }
            } catch (NoObjectWithThisIdException ignored) { } // the proto relation may already be deleted
            cache().deleteObject(trid(), id);  // else just delete relation edge
        }
    }

    @Override
    public boolean equals(Object otherRelation) {
        if (otherRelation == null) { return false; }
        if (this == otherRelation) { return true; }
        // The exact class check means only plain RelationImpl objects compare by id and end
        // specifier, so a subclass object is equal only to itself.
        if (otherRelation.getClass() != RelationImpl.class) { return false; }
        RelationImpl castedRelation = (RelationImpl) otherRelation;
        try {
            return id == castedRelation.id &&
                   getEndSp() == castedRelation.getEndSp();
        } catch (StorageException e) {
            // equals cannot throw checked exceptions, so a storage failure is rethrown as
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // The hex id is used only in the fallback text; id 31, for example, gives "?{0x1f}:".
        String sid = "{0x" + Long.toHexString(id) + "}:";
        try {
            // The end specifier is shown only when the proto relation starts in the initial
            // inforesource, that is, when this relation belongs to meta information.
            boolean isMetaInfo = getProtoRelation().getBegin().getInforesource()
                                    .is(IacpaasToolboxImpl.get().storage().getInitialInforesource());
            return "[" + getBegin() + " \u2192 " + ((isMetaInfo) ? getEndSp() : "") + " " + getEnd() + "]";
        } catch (StorageException e) {
            return '?' + sid;
        }
    }

}
