/*
 * Builds a concept graph in the cache, starting from one concept. Each call checks its arguments
 * and requires this concept to be of type 0 or 1, which the error message calls a nonterminal or
 * an axiom. It creates a new concept if needed and then records a relation from this concept to
 * the target. Every relation is stored under the initial inforesource id. When this generator's
 * inforesource differs, the relation also gets a meta-relation id, found by scanning the initial
 * inforesource's axiom. Creating methods return a fresh generator for the new concept with the
 * same inforesourceId, while relateTo wraps the relation it creates in a RelationGeneratorImpl.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IConceptDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IRelationDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.exceptions.StorageDirectGenerateException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

public class ConceptDirectGeneratorImpl extends ConceptImpl implements IConceptDirectGenerator {
    /**
     * Passed unchanged to each child generator, and compared with the initial inforesource id to
     * decide whether relations get a meta-relation.
     */
    protected final long inforesourceId;      // номер ИР, в которой создан объект

    public ConceptDirectGeneratorImpl(long id, long inforesourceId) {
        super(id);
        this.inforesourceId = inforesourceId;
    }

    @Override
    public IRelationDirectGenerator relateTo(IConcept concept) throws StorageException {
        return relateTo(concept, RelationSpecifierType.COPY);
    }

    @Override
    public IRelationDirectGenerator relateTo(IConcept concept, RelationSpecifierType relType) throws StorageException {
        // The target's name or value is passed on only for the error message if this concept
        // cannot have children.
        ParamChecker.checkObjects(concept, relType);
        checkCanHaveChildren(ConceptAndAttrUtils.getConceptNameOrValue(concept));

        // A non-copy specifier toward a terminal value is rejected, and a copy specifier toward a
        // terminal sort is rejected below; all other combinations pass.
        if (!RelationSpecifierType.isCopySp(relType) && concept.getType() == ConceptType.TERMINAL_VALUE) {
            throw new StorageDirectGenerateException(
                    "Невозможно создать отношение от понятия " + this +" к понятию " + concept +
                            " со спецификатором " + relType.toHumanString() +
                            ". Допустим спецификатор \"копия\" или \"возможное отсутствие\"");
        }
        if (RelationSpecifierType.isCopySp(relType) && concept.getType() == ConceptType.TERMINAL_SORT) {
            throw new StorageDirectGenerateException(
                    "Невозможно создать отношение от понятия " + this +" к понятию " + concept +
                            " со спецификатором " + relType.toHumanString());
        }

        // Zero means "no meta-relation"; it also stays zero when the lookup finds nothing.
        long metaRelId = 0;
        // мета-отношение проставляется, если ИР отличен от исходного
        if (inforesourceId != cache().getInitialInforesourceId()) {
            metaRelId = getSetDescrRelId();
        }
        // The relation is stored under the initial inforesource id, but the wrapper receives the
        // id of this concept's own inforesource.
        return new RelationGeneratorImpl(
                cache().createRelation(trid(), this.id, ((ConceptImpl) concept).id,
                        cache().getInitialInforesourceId(), metaRelId, relType.id),
                ((IInforesourceInt) getInforesource()).getId());
    }

    @Override
    public IConceptDirectGenerator relateToNewNonterminal(String conceptName) throws StorageException {
        return relateToNewNonterminal(conceptName, RelationSpecifierType.COPY);
    }

    @Override
    public IConceptDirectGenerator relateToNewNonterminal(String conceptName, RelationSpecifierType relType) throws StorageException {
        ParamChecker.checkObjectsAndStrings(conceptName, relType);
        checkCanHaveChildren(conceptName);

        // создаём нетерминальное понятие
        long cid = cache().createConcept(trid(), inforesourceId, (byte) 1);
        cache().setConceptName(trid(), cid, conceptName);

        long metaRelId = 0;
        // мета-отношение проставляется, если ИР отличен от исходного
        if (inforesourceId != cache().getInitialInforesourceId()) {
            metaRelId = getSetDescrRelId();
        }
        // создаём отношение к новому понятию
        cache().createRelation(trid(), this.id, cid,
                                cache().getInitialInforesourceId(), metaRelId, relType.id);
        return new ConceptDirectGeneratorImpl(cid, inforesourceId);
    }

    @Override
    public IConceptDirectGenerator relateToNewTerminalSort(String conceptName, ValueType valueType) throws StorageException {
        // Without an explicit specifier, a terminal sort is related with "exactly one".
        return relateToNewTerminalSort(conceptName, valueType, RelationSpecifierType.EXACTLY_ONE);
    }

    // создание нового понятия-сорта и отношения к нему
    @Override
    public IConceptDirectGenerator relateToNewTerminalSort(
            String conceptName, ValueType valueType, RelationSpecifierType relType) throws StorageException {
        ParamChecker.checkObjectsAndStrings(conceptName, valueType, relType);
        checkCanHaveChildren(conceptName);

        // проверка спецификатора отношения
        if (RelationSpecifierType.isCopySp(relType) ||
                relType == RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES ||
                relType == RelationSpecifierType.PROXY) {
            throw new StorageDirectGenerateException(
                    "Невозможно создать отношение от понятия \"" + this + "\" к понятию " +
                            "типа ТЕРМИНАЛ-СОРТ со спецификатором " + relType.toHumanString() +
                            ". " +
                            "Допустим один из следующих спецификаторов: \"в точности один\", \"ноль или один\", " +
                            "\"непустая цепь\", \"возможно пустая цепь\"," +
                            "\"непустая последовательность\", \"возможно пустая последовательность\"");
        }
        // создаём терминальное понятие-сорт
        long cid = cache().createConcept(trid(), inforesourceId, (byte) 2);
        cache().setConceptName(trid(), cid, conceptName);
        // Type code 2 marks a terminal sort, and its value type is recorded by the ValueType's
        // numeric id.
        cache().setConceptTerminalSortType(trid(), cid, valueType.id);

        long metaRelId = 0;
        // мета-отношение проставляется, если ИР отличен от исходного
        if (inforesourceId != cache().getInitialInforesourceId()) {
            metaRelId = getSetDescrRelId();
        }
        // создаём отношение к новому понятию
        cache().createRelation(trid(), this.id, cid,
                cache().getInitialInforesourceId(), metaRelId, relType.id);
        return new ConceptDirectGeneratorImpl(cid, inforesourceId);
    }

    @Override
    public IConceptDirectGenerator relateToNewTerminalValue(Object conceptValue) throws StorageException {
        ParamChecker.checkObjects(conceptValue);
        // toString() is used only to name the target in a possible error message.
        checkCanHaveChildren(conceptValue.toString());

        // создаём терминальное понятие-значение
        long cid = cache().createConcept(trid(), inforesourceId, (byte) 3);
        cache().setConceptTerminalValueValue(trid(), cid, conceptValue);

        long metaRelId = 0;
        // мета-отношение проставляется, если ИР отличен от исходного
        if (inforesourceId != cache().getInitialInforesourceId()) {
            metaRelId = getSetDescrRelId();
        }
        // создаём отношение к новому понятию
        cache().createRelation(trid(), this.id, cid,
                cache().getInitialInforesourceId(), metaRelId, (byte) 0);
        return new ConceptDirectGeneratorImpl(cid, inforesourceId);
    }

    private void checkCanHaveChildren(String conceptNameOrValue) throws StorageException {
        // Reads this concept's stored type; only 0 and 1 may have outgoing relations.
        final byte ct = cache().getConceptType(trid(), id);
        if (!(ct == 0 || ct == 1)) {
            // For type 3 (a terminal value) there is no name, so the stored value is shown
            // instead.
            final String currNameOrValue =
                    ct == 3 ?
                            cache().getConceptTerminalValueValue(trid(), id).toString() :
                            cache().getConceptName(trid(), id);
            throw new StorageDirectGenerateException("Порождение отношения возможно только от нетерминального понятия и " +
                    "аксиомы (начальное понятие: \"" + currNameOrValue + "\"; конечное понятие: \"" + conceptNameOrValue + "\")");
        }
    }

    // возвращает идентификатор мета-отношения "описать элемент кортежа"
    private long getSetDescrRelId() throws StorageException {
        // находим аксиому исходного ИР
        long langIRUO = cache().getAxiomId(trid(), cache().getInitialInforesourceId());
        // находим в ней отношение к понятию "описать элемент кортежа"
        for (long relation : cache().getOutcomingRelationsIds(trid(), langIRUO)) {
            long endConcept = cache().getRelationEndId(trid(), relation);
            if ("описать элемент кортежа".equalsIgnoreCase(cache().getConceptName(trid(), endConcept))) {
                return relation;
            }
        }
        return 0;
    }
}
