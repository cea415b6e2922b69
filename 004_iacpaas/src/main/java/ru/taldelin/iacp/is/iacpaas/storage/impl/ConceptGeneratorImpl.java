/*
 * Lets a concept of an inforesource grow new child concepts and links by following the relations
 * of its meta-concept, and checks that each step is allowed. getPotentialRelationsIds, built on
 * the recursive addProtoRelationsAfterMetaConcept, works out which meta-relations this concept can
 * still use. The domain-side generate methods resolve a meta-concept name, concept or relation
 * against that list and delegate to a PotentialRelationGeneratorImpl. The meta-information methods
 * create tuple elements and alternative variants under the language primitives of the initial
 * inforesource, writing directly through cache(). All reads and writes go through cache() with the
 * transaction id from trid().
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IPotentialRelationGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IRelationIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IConceptDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateLinkException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerationAmbiguityException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Each instance wraps one concept id together with the meta-concept it was generated from. Every
 * concept it creates is placed in inforesourceId, and children returned from getChildren are
 * wrapped the same way.
 */
public class ConceptGeneratorImpl extends ConceptImpl implements IConceptGenerator, IConceptMetaGenerator {

    /**
     * Concept whose outgoing relations are the candidate meta-relations for generation from this
     * concept; the constructor asserts it is nonzero.
     */
    private final long metaConceptId;
    /**
     * Inforesource that receives concepts created by generateSetOrAltElement and is handed on to
     * every generator, relation and direct-generator object this class builds.
     */
    private final long inforesourceId;
    /**
     * Static cache shared by all instances and filled lazily by getSetElementConceptId. Zero means
     * "not looked up yet", so a failed lookup, which also yields 0, is retried on the next call.
     */
    private static long setElementConceptId;
    /**
     * Same lazy static cache as setElementConceptId, for the "описать вариант альтернативы"
     * primitive, filled by getAltVariantConceptId.
     */
    private static long altVariantConceptId;


    /**
     * The concept id goes to ConceptImpl. The two extra ids are only stored here; they matter
     * later when potential relations are computed and concepts are created.
     */
    public ConceptGeneratorImpl(long conceptId, long inforesourceId, long metaConceptId) throws StorageException {
        super(conceptId);
        assert metaConceptId != 0;
        this.inforesourceId = inforesourceId;
        this.metaConceptId = metaConceptId;
    }


    /**
     * Computes the ids of meta-relations along which this concept may still generate. Concepts in
     * meta-information, and concepts whose meta-concept is one of the two tuple/alternative
     * primitives, use the simpler rule in getPotentialRelationsIdsInMetaInformation. Other
     * concepts start from the recursive walk over the meta-concept. Two corrections follow: a
     * generic relation to the initial axiom is swapped for the two primitive relations, and the
     * choice is narrowed once a child already exists.
     */
    private ArrayList<Long> getPotentialRelationsIds() throws StorageException {

        if (isMetaInformation()) {
            return getPotentialRelationsIdsInMetaInformation();
        }

        if (ParamChecker.equalsToSome(cache().getConceptName(trid(), metaConceptId),
                new String[]{"описать элемент кортежа", "описать вариант альтернативы"})) {
            return getPotentialRelationsIdsInMetaInformation();
        }

        // The walk starts with an empty visited list. Because addProtoRelationsAfterMetaConcept
        // appends its result to that list, the list passed in is discarded and only
        // mr.metaRelations is used.
        MethodResult mr = addProtoRelationsAfterMetaConcept(metaConceptId, id, new ArrayList<Long>());
        ArrayList<Long> metaRelations = mr.metaRelations;

        // метаотношение на аксиому исходного инфоресурса (без признака ссылки) заменяется
        // отношениями [описать элемент кортежа] и [описать вариант альтернативы]
        long[] metaRels = cache().getOutcomingRelationsIds(trid(), metaConceptId);
        // The two relations are looked up by name on the initial inforesource axiom. They stand in
        // for a meta-relation that points straight at that axiom.
        IConcept iruoAx = IacpaasToolboxImpl.get().storage().getInitialInforesource().getAxiom();
        IRelation iruoAxToSetRel = iruoAx.getOutRelation("описать элемент кортежа");
        IRelation iruoAxToAltRel = iruoAx.getOutRelation("описать вариант альтернативы");
        for (long metaRel : metaRels) {
            // A meta-relation that ends at the initial axiom and has no create-link marker is
            // treated as generic. It is removed, and the set and alternative relations of the
            // axiom are offered instead. The break means only the first such meta-relation is
            // replaced.
            if (cache().getInitialInforesourceAxiomId() == cache().getRelationEndId(trid(), metaRel)) {
                if (!cache().isMarkedCreateLinkWhenGenerate(trid(), metaRel)) {
                    // metaRel is a long, so it is boxed and remove(Object) runs. The element is
                    // removed by value, not by index.
                    metaRelations.remove(metaRel); // удаляем родовое
                    //изменяем предка
                    metaRelations.add(((IRelationInt) iruoAxToSetRel).getId());
                    metaRelations.add(((IRelationInt) iruoAxToAltRel).getId());
                    break;
                }
            }
        }
        long[] outRelations = cache().getOutcomingRelationsIds(trid(), id);
        // This step is skipped when the concept has no children or either axiom relation could not
        // be found.
        if (outRelations.length > 0 && iruoAxToSetRel != null && iruoAxToAltRel != null) {
            //если у генерируемого понятия имеется исходящее отношение с предком [описать элемент кортежа] или [описать вариант альтернативы],
            long iruoAxToSetRelId = ((IRelationInt) iruoAxToSetRel).getId();
            long iruoAxToAltRelId = ((IRelationInt) iruoAxToAltRel).getId();
            // The first child relation whose proto-relation is one of the two primitives decides
            // the mode. For example, a child made through the set relation removes the alternative
            // relation, so only tuple elements can follow.
            for (long outRel : outRelations) {
                long protoRelationId = cache().getProtoRelationId(trid(), outRel);
                if (protoRelationId == iruoAxToSetRelId) {
                    //и удаляем потенциальным альтернативу (меняем набор допустимых отношений на [описать элемент кортежа])
                    metaRelations.remove(iruoAxToAltRelId);
                    return metaRelations;
                } else if (protoRelationId == iruoAxToAltRelId) {
                    //и удаляем потенциальным множество (меняем набор допустимых отношений на [описать вариант альтернативы])
                    metaRelations.remove(iruoAxToSetRelId);
                    return metaRelations;
                }
            }
        }

        return metaRelations;
    }


    /**
     * Keeps the meta-concept's outgoing relations whose end specifier is 4 or 7 and whose end is
     * not "описать объект". Elsewhere the code pairs 4 with tuple elements and 7 with alternative
     * variants. Once this concept has any child, a relation is kept only if it ends where the
     * proto-relation of the first child relation ends. For example, after the first child is made
     * via the tuple primitive, only relations ending at that primitive remain.
     */
    private ArrayList<Long> getPotentialRelationsIdsInMetaInformation() throws StorageException {
        ArrayList<Long> metaRels = new ArrayList<Long>();

        long[] metaRelations = cache().getOutcomingRelationsIds(trid(), metaConceptId);
        long[] outRelations = cache().getOutcomingRelationsIds(trid(), id);

        for (long metaRelation : metaRelations) {
            byte endSp = cache().getRelationEndSp(trid(), metaRelation);
            long endId = cache().getRelationEndId(trid(), metaRelation);

            // Only outRelations[0] is consulted, so the first child fixes the allowed kind for all
            // later generations.
            if (
                    (outRelations.length == 0 || cache().getRelationEndId(trid(), cache().getProtoRelationId(trid(), outRelations[0])) == endId)
                            && (endSp == 4 || endSp == 7) &&
                            !"описать объект".equals(cache().getConceptName(trid(), endId))
                    ) {
                metaRels.add(metaRelation);
            }
        }

        return metaRels;
    }


    /**
     * True when the concept has type code 1, belongs to the initial inforesource, and carries one
     * of the five listed names. Name matching goes through ParamChecker.equalsToSome. The
     * generators use this to tell language-primitive ends apart from domain meta-concepts.
     */
    private boolean isIDEALangPrimitive(long conceptId) throws StorageException {

        return 1 == cache().getConceptType(trid(), conceptId) &&
                cache().getInforesourceId(trid(), conceptId) == cache().getInitialInforesourceId() &&
                ParamChecker.equalsToSome(cache().getConceptName(trid(), conceptId),
                        new String[]{"описать объект", "описать элемент кортежа",
                        "описать вариант альтернативы", "описать последовательность", "описать функцию"});
    }


    /**
     * Wraps each potential meta-relation id as a PotentialRelationGeneratorImpl bound to this
     * concept and to inforesourceId. The array keeps list order, and that order decides which
     * entry the lookups in generate and generateLinkToConcept reach first.
     */
    private IPotentialRelationGenerator[] getPotentialRelations() throws StorageException {
        ArrayList<Long> relsList = getPotentialRelationsIds();
        IPotentialRelationGenerator[] rels = new IPotentialRelationGenerator[relsList.size()];
        int counter = 0;
        for (long metaRel : relsList) {
            rels[counter++] = new PotentialRelationGeneratorImpl(metaRel, inforesourceId, id);
        }
        return rels;
    }


    /**
     * Exposes the same id list as RelationImpl objects. This array is what name and concept
     * lookups, and generateULink, search through.
     */
    @Override
    public IRelation[] getPotentialMetaRelations() throws StorageException {
        ArrayList<Long> relsList = getPotentialRelationsIds();
        IRelation[] rels = new IRelation[relsList.size()];
        int counter = 0;
        for (long metaRel : relsList) {
            rels[counter++] = new RelationImpl(metaRel, true);
        }
        return rels;
    }


    /**
     * Pairs the collected meta-relation ids with a flag telling whether currConcept already has a
     * child through any of them, so a parent level can apply the alternative cut described further
     * down.
     */
    private class MethodResult {
        public boolean hasGenerations; //whether any proto-relation of the branch is already generated
        public ArrayList<Long> metaRelations;

        private MethodResult(boolean generated, ArrayList<Long> metaRelations) {
            this.hasGenerations = generated;
            this.metaRelations = metaRelations;
        }
    }


    // собирает метаотношения, по которым ещё возможно порождение от currConcept
    private MethodResult addProtoRelationsAfterMetaConcept(long currMetaConcept, long currConcept, ArrayList<Long> prevMetaRelations) throws StorageException {

        // Recursively collects meta-relations of currMetaConcept that currConcept can still use.
        // prevMetaRelations serves both as a visited set and as an accumulator shared across
        // levels. An unused meta-relation with end specifier 6 is expanded by recursing into its
        // end concept for the same currConcept. Other unused relations are kept as they are. A
        // relation already used by a child survives only with end specifier 10, 11, 4, 5, 8 or 9.
        boolean isSubGenerated = false; // is proto relation was generated in sub-branches of proto-concepts
        List<Long> metaRels = new ArrayList<Long>();


        // ------------------------------- setAltGeneration -------------------------------
        List<Long> outMetaRels = Arrays.asList(ArrayUtils.toObject(cache().getOutcomingRelationsIds(trid(), currMetaConcept)));
        if (outMetaRels.size() > 0) {
            try {
                for (long metaRel : outMetaRels) {
                    // A relation already on the shared list is skipped. This avoids loops between
                    // specifier-6 meta-concepts that lead back to each other.
                    if (prevMetaRelations.contains(metaRel)) {
                        continue;
                    }
                    List<Long> subMetaRels = new ArrayList<Long>();
                    boolean isGenerated = false;
                    // A meta-relation counts as generated when any child relation of currConcept
                    // names it as proto-relation. This also sets isSubGenerated, which later
                    // iterations read.
                    for (long outRel : cache().getOutcomingRelationsIds(trid(), currConcept)) {
                        if (metaRel == cache().getProtoRelationId(trid(), outRel)) {
                            isGenerated = true;
                            isSubGenerated = true;
                            break;
                        }
                    }
                    byte endSp = cache().getRelationEndSp(trid(), metaRel);
                    if (isGenerated) {
                        if (endSp == 10 || endSp == 11 || endSp == 4 ||
                                endSp == 5 || endSp == 8 || endSp == 9) {
                            subMetaRels.add(metaRel);
                        }
                    } else {
                        if (endSp == 6) {
                            // The relation is pushed before the recursive call and popped
                            // afterwards, so it blocks cycles only along the current path and not
                            // in sibling branches.
                            prevMetaRelations.add(metaRel);
                            MethodResult mr = addProtoRelationsAfterMetaConcept(cache().getRelationEndId(trid(), metaRel),
                                    currConcept, prevMetaRelations);
                            prevMetaRelations.remove(metaRel);
                            isSubGenerated = isSubGenerated || mr.hasGenerations;
                            subMetaRels.addAll(mr.metaRelations);
                        } else {
                            subMetaRels.add(metaRel);
                        }
                    }
                    // If the proto-relation of the first outgoing meta-relation ends with
                    // specifier 7 and something in this branch is already generated, the branch
                    // behaves as an alternative. Everything gathered so far is dropped and only
                    // the current subMetaRels is kept. For example, with variants A, B, C and a
                    // child made via B: A is kept first; at B the result becomes [B] or empty, and
                    // C is never reached.
                    if (cache().getRelationEndSp(trid(), cache().getProtoRelationId(trid(), outMetaRels.get(0))) == 7
                            && isSubGenerated) {
                        for (long mRel : metaRels) {
                            // These ids entered the shared list through recursive calls, so they
                            // are taken out again before being discarded here.
                            prevMetaRelations.remove(mRel);
                        }
                        metaRels = subMetaRels;
                        break;
                    }
                    metaRels.addAll(subMetaRels);
                }
            } catch (NoObjectWithThisIdException ex) {
                // отношения, собранные до этого момента, сохраняются
            }
        }

        // ------------------------------- sub-MM-proto-generation -------------------------------

        if ((((IInforesourceInt) getInforesource().getMetaInforesource().
                getMetaInforesource()).getId() != cache().getInitialInforesourceId())) {

            // The meta-meta concept is derived from the field metaConceptId rather than from
            // currMetaConcept, so every recursion level looks at the same meta-meta relations.
            // Type code 0 is named axiom by the variable.
            boolean isMetaConceptIsAxiom = cache().getConceptType(trid(), metaConceptId) == 0;
            long[] inMetaRelations = cache().getIncomingRelationsIds(trid(), metaConceptId);
            long[] metaMetaRelations = null;
            // A non-axiom meta-concept with zero or several incoming relations has no unique
            // meta-meta concept, so this step adds nothing.
            if (isMetaConceptIsAxiom || inMetaRelations.length == 1) {

                long metaMetaConceptId = isMetaConceptIsAxiom ?
                        cache().getMetaAxiomId(trid(), cache().getInforesourceId(trid(), metaConceptId)) :
                        cache().getRelationEndId(trid(), cache().getProtoRelationId(trid(), inMetaRelations[0]));
                metaMetaRelations = cache().getOutcomingRelationsIds(trid(), metaMetaConceptId);
            }
            if (metaMetaRelations != null && metaMetaRelations.length > 0) {

                for (long metaMetaRelId : metaMetaRelations) {

                    // Relations already collected, and those ending at language primitives, are
                    // not offered again. Unlike the first pass, there is no specifier-6 expansion
                    // and no alternative cut here.
                    if (!metaRels.contains(metaMetaRelId) && !isIDEALangPrimitive(cache().getRelationEndId(trid(), metaMetaRelId))) {

                        List<Long> subMetaRels = new ArrayList<Long>();
                        boolean isGenerated = false;
                        for (long outRel : cache().getOutcomingRelationsIds(trid(), currConcept)) {
                            if (metaMetaRelId == cache().getProtoRelationId(trid(), outRel)) {
                                isGenerated = true;
                                isSubGenerated = true;
                                break;
                            }
                        }
                        if (isGenerated) {
                            byte endSp = cache().getRelationEndSp(trid(), metaMetaRelId);
                            if (endSp == 10 || endSp == 11 || endSp == 4 ||
                                    endSp == 5 || endSp == 8 || endSp == 9) {
                                subMetaRels.add(metaMetaRelId);
                            }
                        } else {
                            subMetaRels.add(metaMetaRelId);
                        }
                        metaRels.addAll(subMetaRels);
                    }
                }
            }
        }

        // ---------------------------------------------------------------------------------
        prevMetaRelations.addAll(metaRels);
        return new MethodResult(isSubGenerated, (ArrayList<Long>) metaRels);
    }

    // ------------------------------------------------------------------------------------
    // *****************************     МЕТА-ИНФОРМАЦИЯ     ****************************
    // *****************************     МЕТА-ИНФОРМАЦИЯ     ****************************
    // ------------------------------------------------------------------------------------


    @Override
    public IConceptMetaGenerator generateTupleElementNonterminal(String name, String comment, RelationSpecifierType relType) throws StorageException {
        // Tuple elements may use any specifier except NOT_EMPTY_SET_ALTERNATIVES. Unlike
        // alternative variants, a tuple element name may repeat among the children.
        ParamChecker.checkObjectsAndStrings(name, relType);
        if (RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES == relType) {
            throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" со спецификатором \"" +
                    relType.toHumanString() + "\" (спецификатор недопустим для конца отношения)");
        }
        return generateSetOrAltElement(name, comment, null, ConceptType.NONTERMINAL,
                relType, null, false);
    }


    /**
     * An alternative variant must not have the NOT_EMPTY_SET_ALTERNATIVES specifier or a
     * facultative one, and its name must be new among the children. These checks run in that order
     * before anything is created.
     */
    @Override
    public IConceptMetaGenerator generateAltElementNonterminal(String name, String comment, RelationSpecifierType relType) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name, relType);
        if (RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES == relType) {
            throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
                    "со спецификатором \"" + relType.toHumanString() + "\" " +
                    "(спецификатор недопустим для конца отношения)");
        }
        if (RelationSpecifierType.isFacultativeSp(relType)) {
            throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
                    "факультативного понятия, состоящего в структурированном наборе " +
                    "\"АЛЬТЕРНАТИВА\" (требуется нефакультативный спецификатор)");
        }
        if (hasChildWithNameOrValue(name)) {
            throw new StorageGenerateException("Невозможно выполнить порождение нетерминала с именем \"" + name +
                    "\" от понятия \"" + this + "\", " +
                    " поскольку среди его потомков уже существует понятие с таким именем или значением");
        }
        return generateSetOrAltElement(name, comment, null, ConceptType.NONTERMINAL,
                relType, null, true);

    }


    /**
     * The facultative flag only picks the _MM form of the specifier, here EXACTLY_ONE_MM versus
     * EXACTLY_ONE.
     */
    @Override
    public IConceptMetaGenerator generateTupleElementTerminalSortWithOneSp(String name, String comment, ValueType valueType,
                                                                           boolean isFacultative) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name, valueType);
        return generateSetOrAltElement(name, comment, null, ConceptType.TERMINAL_SORT,
                isFacultative ? RelationSpecifierType.EXACTLY_ONE_MM : RelationSpecifierType.EXACTLY_ONE, valueType, false);
    }


    /**
     * Same as the one-element variant, with NOT_EMPTY_SET or NOT_EMPTY_SET_MM as the specifier.
     */
    @Override
    public IConceptMetaGenerator generateTupleElementTerminalSortWithSetSp(String name, String comment, ValueType valueType,
                                                                           boolean isFacultative) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name, valueType);
        return generateSetOrAltElement(name, comment, null, ConceptType.TERMINAL_SORT,
                isFacultative ? RelationSpecifierType.NOT_EMPTY_SET_MM : RelationSpecifierType.NOT_EMPTY_SET, valueType, false);
    }


    /**
     * Same pattern with NOT_EMPTY_TUPLE or NOT_EMPTY_TUPLE_MM.
     */
    @Override
    public IConceptMetaGenerator generateTupleElementTerminalSortWithTupleSp(String name, String comment,
                                                                             ValueType valueType, boolean isFacultative) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name, valueType);
        return generateSetOrAltElement(name, comment, null, ConceptType.TERMINAL_SORT,
                isFacultative ? RelationSpecifierType.NOT_EMPTY_TUPLE_MM : RelationSpecifierType.NOT_EMPTY_TUPLE, valueType, false);
    }

    /**
     * A sequence terminal takes no value type from the caller; it is always created with
     * ValueType.INTEGER.
     */
    @Override
    public IConceptMetaGenerator generateTupleElementTerminalSortWithSeqSp(String name, String comment,
                                                                           boolean isFacultative) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name);
        return generateSetOrAltElement(name, comment, null, ConceptType.TERMINAL_SORT,
                isFacultative ? RelationSpecifierType.NOT_EMPTY_SEQ_MM : RelationSpecifierType.NOT_EMPTY_SEQ, ValueType.INTEGER, false);
    }


    /**
     * Alternative variants have no facultative flag and always get the plain specifier, here
     * EXACTLY_ONE. Any child with the same name makes the call fail before creation.
     */
    @Override
    public IConceptMetaGenerator generateAltElementTerminalSortWithOneSp(String name, String comment,
                                                                         ValueType valueType) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name, valueType);
        if (hasChildWithNameOrValue(name)) {
            throw new StorageGenerateException("Невозможно выполнить порождение терминала-сорта с именем \"" + name +
                    "\" от понятия \"" + this + "\", поскольку среди его потомков уже существует понятие с таким именем или значением");
        }
        return generateSetOrAltElement(name, comment, null, ConceptType.TERMINAL_SORT,
                RelationSpecifierType.EXACTLY_ONE, valueType, true);
    }


    /**
     * Duplicate-name check, then creation with NOT_EMPTY_SET.
     */
    @Override
    public IConceptMetaGenerator generateAltElementTerminalSortWithSetSp(String name, String comment,
                                                                         ValueType valueType) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name, valueType);
        if (hasChildWithNameOrValue(name)) {
            throw new StorageGenerateException("Невозможно выполнить порождение терминала-сорта с именем \"" + name +
                    "\" от понятия \"" + this + "\", поскольку среди его потомков уже существует понятие с таким именем или значением");
        }
        return generateSetOrAltElement(name, comment, null, ConceptType.TERMINAL_SORT,
                RelationSpecifierType.NOT_EMPTY_SET, valueType, true);
    }


    /**
     * Duplicate-name check, then creation with NOT_EMPTY_TUPLE.
     */
    @Override
    public IConceptMetaGenerator generateAltElementTerminalSortWithTupleSp(String name, String comment,
                                                                           ValueType valueType) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name, valueType);
        if (hasChildWithNameOrValue(name)) {
            throw new StorageGenerateException("Невозможно выполнить порождение терминала-сорта с именем \"" + name +
                    "\" от понятия \"" + this + "\", поскольку среди его потомков уже существует понятие с таким именем или значением");
        }
        return generateSetOrAltElement(name, comment, null, ConceptType.TERMINAL_SORT,
                RelationSpecifierType.NOT_EMPTY_TUPLE, valueType, true);
    }

    /**
     * Duplicate-name check, then a NOT_EMPTY_SEQ terminal with fixed INTEGER value type.
     */
    @Override
    public IConceptMetaGenerator generateAltElementTerminalSortWithSeqSp(String name, String comment) throws StorageException {
        ParamChecker.checkObjectsAndStrings(name);
        if (hasChildWithNameOrValue(name)) {
            throw new StorageGenerateException("Невозможно выполнить порождение терминала-сорта с именем \"" + name +
                    "\" от понятия \"" + this + "\", поскольку среди его потомков уже существует понятие с таким именем или значением");
        }
        return generateSetOrAltElement(name, comment, null, ConceptType.TERMINAL_SORT,
                RelationSpecifierType.NOT_EMPTY_SEQ, ValueType.INTEGER, true);
    }


    /**
     * A value terminal has no name; its value is stored through setConceptTerminalValueValue, and
     * the specifier is COPY or COPY_MM depending on the flag.
     */
    @Override
    public IConceptMetaGenerator generateTupleElementTerminalValue(Object value, String comment, boolean isFacultative) throws StorageException {
        ParamChecker.checkObjects(value);
        RelationSpecifierType relType = isFacultative ? RelationSpecifierType.COPY_MM : RelationSpecifierType.COPY;
        return generateSetOrAltElement(null, comment, value, ConceptType.TERMINAL_VALUE,
                relType, null, false);
    }


    /**
     * Uniqueness is checked on the string form of the value from
     * ConceptAndAttrUtils.getStringedValue, so values with equal string forms collide.
     */
    @Override
    public IConceptMetaGenerator generateAltElementTerminalValue(Object value, String comment) throws StorageException {
        ParamChecker.checkObjects(value);
        if (hasChildWithNameOrValue(ConceptAndAttrUtils.getStringedValue(value))) {
            throw new StorageGenerateException("Невозможно выполнить порождение терминала-значения со значением \"" +
                    ConceptAndAttrUtils.getStringedValue(value) + "\" от понятия \"" + this + "\", поскольку среди его потомков" +
                    " уже существует понятие с таким именем или значением");
        }
        return generateSetOrAltElement(null, comment, value, ConceptType.TERMINAL_VALUE,
                RelationSpecifierType.COPY, null, true);
    }


    /**
     * The ForAttachment variants always set the create-link marker, and the ForGeneration variants
     * never do. The plain variant takes the marker from its argument.
     */
    @Override
    public void generateTupleElementLinkForAttachment(IConcept concept, RelationSpecifierType relType) throws StorageException {
        ParamChecker.checkObjects(concept, relType);
        generateSetOrAltElementLink(concept, relType, false, true);
    }

    @Override
    public void generateTupleElementLinkForGeneration(IConcept concept, RelationSpecifierType relType) throws StorageException {
        ParamChecker.checkObjects(concept, relType);
        generateSetOrAltElementLink(concept, relType, false, false);
    }

    @Override
    public void generateTupleElementLink(IConcept concept, RelationSpecifierType relType, boolean createLinkMarker) throws StorageException {
        ParamChecker.checkObjects(concept, relType);
        generateSetOrAltElementLink(concept, relType, false, createLinkMarker);
    }


    /**
     * Alternative counterparts of the three tuple link methods; they pass isAltElement as true.
     */
    @Override
    public void generateAltElementLinkForAttachment(IConcept concept, RelationSpecifierType relType) throws StorageException {
        ParamChecker.checkObjects(concept, relType);
        generateSetOrAltElementLink(concept, relType, true, true);
    }

    @Override
    public void generateAltElementLinkForGeneration(IConcept concept, RelationSpecifierType relType) throws StorageException {
        ParamChecker.checkObjects(concept, relType);
        generateSetOrAltElementLink(concept, relType, true, false);
    }


    @Override
    public void generateAltElementLink(IConcept concept, RelationSpecifierType relType, boolean createLinkMarker) throws StorageException {
        ParamChecker.checkObjects(concept, relType);
        generateSetOrAltElementLink(concept, relType, true, createLinkMarker);
    }


    /**
     * Links this meta-information concept to an existing concept instead of creating one. Checks
     * run in order: duplicate child for alternatives, marker compatibility, tuple/alternative
     * mixing, then terminal source. After that a relation is created for each matching potential
     * meta-relation.
     */
    private void generateSetOrAltElementLink(IConcept concept, RelationSpecifierType relType, boolean isAltElement, boolean createLinkMarker) throws StorageException {
        if (isAltElement && hasChildWithNameOrValue(concept)) {
            throw new StorageGenerateException("Невозможно выполнить порождение ссылки на понятие \"" +
                    concept + "\" от понятия \"" + this + "\", поскольку среди его потомков" +
                    " уже существует понятие с таким именем или значением");
        }
        // The marker is refused with any sequence specifier, and with a copy specifier when the
        // target lies in meta-information.
        if (createLinkMarker && (RelationSpecifierType.isCopySp(relType) && isConceptInMetaInformation(concept)
                || RelationSpecifierType.isSeqSp(relType))) {
            throw new StorageGenerateException("Невозможно выполнить порождение ссылки на понятие \"" +
                    concept + "\" от понятия \"" + this + "\" со спецификатором \"" + relType.toHumanString() +
                    "\", поскольку значение признака \"ссылка\" = \"истина\" недопустимо с данным спецификатором");
        }

        checkCanGenerateInMetaInformation(isAltElement);
        // 2 - терминал-сорт, 3 - терминал-значение
        if ((2 == cache().getConceptType(trid(), id))
                || (3 == cache().getConceptType(trid(), id))) {
            throw new StorageException("Невозможно выполнить порождение от понятия \"" + this
                    + "\", так как оно является терминалом");
        }
        // Tuple links use primitive relations with end specifier 4, alternative links those with
        // 7, matching checkCanGenerateInMetaInformation.
        byte metaRelationEndSp = 4;
        if (isAltElement) {
            metaRelationEndSp = 7;
        }
        ArrayList<Long> metaRelationsIds = getPotentialRelationsIds();
        // Every potential meta-relation with the right specifier that ends at a language primitive
        // gets its own relation, and the marker is set on each one created.
        for (long metaRelationId : metaRelationsIds) {
            if (cache().getRelationEndSp(trid(), metaRelationId) == metaRelationEndSp &&
                    isIDEALangPrimitive(cache().getRelationEndId(trid(), metaRelationId))) {
                long relId = cache().createRelation(trid(), id, ((IConceptInt) concept).getId(),
                        cache().getInitialInforesourceId(), metaRelationId, relType.id);
                if (createLinkMarker)
                    cache().markCreateLinkWhenGenerate(trid(), relId);
            }
        }
    }


    /**
     * Creates the concept, sets its name, sort type, value and comment, and links it to this
     * concept through the matching primitive meta-relation. The returned generator carries the end
     * of that meta-relation as meta-concept.
     */
    private IConceptMetaGenerator generateSetOrAltElement(String name, String comment,
                                                          Object value, ConceptType conceptType,
                                                          RelationSpecifierType relType, ValueType valueType, boolean isAltElement) throws StorageException {
        checkCanGenerateInMetaInformation(isAltElement);
        // 2 - терминал-сорт, 3 - терминал-значение
        if ((2 == cache().getConceptType(trid(), id))
                || (3 == cache().getConceptType(trid(), id))) {
            throw new StorageException("Невозможно выполнить порождение от понятия \"" + this
                    + "\", так как оно является терминалом");
        }
        // Both ids stay 0 when no meta-relation matches, and that is what the returned generator
        // then holds.
        long cid = 0, mcid = 0;
        byte metaRelationEndSp = 4;
        if (isAltElement) {
            metaRelationEndSp = 7;
        }
        ArrayList<Long> metaRelationsIds = getPotentialRelationsIds();
        // If several meta-relations match, a concept is created for each, and only the last cid
        // and mcid reach the return value.
        for (long metaRelationId : metaRelationsIds) {
            if (cache().getRelationEndSp(trid(), metaRelationId) == metaRelationEndSp &&
                    isIDEALangPrimitive(cache().getRelationEndId(trid(), metaRelationId))) {
                cid = cache().createConcept(trid(), inforesourceId, conceptType.id);
                // NONTERMINAL and TERMINAL_SORT get a name, and TERMINAL_SORT also a value type
                // id. TERMINAL_VALUE gets the value instead; any other type gets neither.
                switch (conceptType) {
                    case NONTERMINAL:
                        cache().setConceptName(trid(), cid, name);
                        break;
                    case TERMINAL_SORT:
                        cache().setConceptName(trid(), cid, name);
                        cache().setConceptTerminalSortType(trid(), cid, valueType.id);
                        break;
                    case TERMINAL_VALUE:
                        cache().setConceptTerminalValueValue(trid(), cid, value);
                        break;
                    default:
                        break;
                }
                cache().setConceptComment(trid(), cid, comment);
                cache().createRelation(trid(), id, cid, cache().getInitialInforesourceId(),
                        metaRelationId, relType.id);
                mcid = cache().getRelationEndId(trid(), metaRelationId);
            }
        }
        return new ConceptGeneratorImpl(cid, inforesourceId, mcid);
    }


    // ------------------------------------------------------------------------------------
    // ***************************     ИНФОРМАЦИЯ ПРЕДМЕТНОЙ ОБЛАСТИ     ********************
    // ***************************     ИНФОРМАЦИЯ ПРЕДМЕТНОЙ ОБЛАСТИ     ********************
    // ------------------------------------------------------------------------------------

    @Override
    public IConceptGenerator generateCopy(String metaConceptNameOrStringedValue) throws StorageException {
        // The String and IConcept overloads only resolve the unique potential meta-relation, and
        // fail on none or on several, before the IRelation overload does the work.
        ParamChecker.checkObjectsAndStrings(metaConceptNameOrStringedValue);
        return generateCopy(getMetaRelationByMetaConceptName(metaConceptNameOrStringedValue));
    }

    @Override
    public IConceptGenerator generateCopy(IConcept metaConcept) throws StorageException {
        ParamChecker.checkObjects(metaConcept);
        return generateCopy(getMetaRelationByMetaConcept(metaConcept));
    }

    /**
     * Copy generation is limited to copy and tuple specifiers. The remaining checks and the
     * creation happen in generate.
     */
    @Override
    public IConceptGenerator generateCopy(IRelation metaRelation) throws StorageException {
        ParamChecker.checkObjects(metaRelation);
        checkCanGenerateCopy(metaRelation);
        return generate(metaRelation);
    }


    /**
     * Each segment is resolved against the concept created by the previous step. For segments [a,
     * b], a copy via a is made under this concept, then a copy via b under that new concept, and
     * the last one is returned.
     */
    @Override
    public IConceptGenerator generatePath(String metaPath) throws StorageException {
        ParamChecker.checkObjectsAndStrings(metaPath);
        String[] parts = Pathes.split(metaPath);
        IConceptGenerator c = this;
        for (String metaConeptName : parts) {
            c = c.generateCopy(metaConeptName);
        }
        return c;
    }


    @Override
    public IConceptGenerator generateWithName(String metaConceptName, String name) throws StorageException {
        ParamChecker.checkObjectsAndStrings(metaConceptName);
        return generateWithName(getMetaRelationByMetaConceptName(metaConceptName), name);
    }

    @Override
    public IConceptGenerator generateWithName(IConcept metaConcept, String name) throws StorageException {
        ParamChecker.checkObjects(metaConcept);
        return generateWithName(getMetaRelationByMetaConcept(metaConcept), name);
    }

    /**
     * Name checks run first. The end concept's type is tested on the generated concept, and the
     * name is written only when it is a nonterminal.
     */
    @Override
    public IConceptGenerator generateWithName(IRelation metaRelation, String name) throws StorageException {
        ParamChecker.checkObjectsAndStrings(metaRelation, name);
        checkCanGenerateWithName(metaRelation, name);
        IConceptGenerator newConcept = generate(metaRelation);
        if (ConceptType.NONTERMINAL != newConcept.getType()) {
            throw new StorageGenerateException();
        }
        cache().setConceptName(trid(), ((IConceptInt) newConcept).getId(), name);
        return newConcept;
    }


    @Override
    public IConceptGenerator generateWithValue(String metaConceptName, Object value) throws StorageException {
        ParamChecker.checkObjectsAndStrings(metaConceptName);
        return generateWithValue(getMetaRelationByMetaConceptName(metaConceptName), value);
    }

    @Override
    public IConceptGenerator generateWithValue(IConcept metaConcept, Object value) throws StorageException {
        ParamChecker.checkObjects(metaConcept);
        return generateWithValue(getMetaRelationByMetaConcept(metaConcept), value);
    }

    /**
     * Runs the value checks, generates, then writes the value only when the new concept is a
     * terminal value.
     */
    @Override
    public IConceptGenerator generateWithValue(IRelation metaRelation, Object value) throws StorageException {
        ParamChecker.checkObjects(metaRelation, value);
        checkCanGenerateWithValue(metaRelation, value);
        IConceptGenerator newConcept = generate(metaRelation);
        if (ConceptType.TERMINAL_VALUE != newConcept.getType()) {
            throw new StorageGenerateException();
        }
        cache().setConceptTerminalValueValue(trid(), ((IConceptInt) newConcept).getId(), value);
        return newConcept;
    }


    @Override
    public IConceptGenerator generateNextSeqElement(String metaConceptName) throws StorageException {
        ParamChecker.checkObjectsAndStrings(metaConceptName);
        return generateNextSeqElement(getMetaRelationByMetaConceptName(metaConceptName));
    }


    @Override
    public IConceptGenerator generateNextSeqElement(IConcept metaConcept) throws StorageException {
        ParamChecker.checkObjects(metaConcept);
        return generateNextSeqElement(getMetaRelationByMetaConcept(metaConcept));
    }


    /**
     * Only sequence specifiers pass. Each call appends one more element through generate, with no
     * single-use limit from checkCanGenerate.
     */
    @Override
    public IConceptGenerator generateNextSeqElement(IRelation metaRelation) throws StorageException {
        ParamChecker.checkObjects(metaRelation);
        checkCanGenerateNextElement(metaRelation);
        return generate(metaRelation);
    }


    @Override
    public void generateLink(String metaConceptName, IConcept concept) throws StorageException {
        ParamChecker.checkObjectsAndStrings(metaConceptName);
        generateLink(getMetaRelationByMetaConceptName(metaConceptName), concept);
    }

    @Override
    public void generateLink(IConcept metaConcept, IConcept concept) throws StorageException {
        ParamChecker.checkObjects(metaConcept);
        generateLink(getMetaRelationByMetaConcept(metaConcept), concept);
    }

    /**
     * Checks run in this order: specifier allows links, target's meta-concept fits, single-use not
     * yet spent. Only then is the link created through the matching potential relation.
     */
    @Override
    public void generateLink(IRelation metaRelation, IConcept concept) throws StorageException {
        ParamChecker.checkObjects(metaRelation, concept);
        checkCanStartGenerateLink(metaRelation);
        checkCanGenerateLinkToConcept(metaRelation, concept);
        checkCanGenerate(metaRelation);
        generateLinkToConcept(metaRelation, concept);
    }


    /**
     * An inforesource is linked through its axiom concept.
     */
    @Override
    public void generateLink(String metaConceptName, IInforesource inforesource) throws StorageException {
        ParamChecker.checkObjectsAndStrings(inforesource);
        generateLink(metaConceptName, inforesource.getAxiom());
    }


    @Override
    public void generateLink(IRelation metaRelation, IInforesource inforesource) throws StorageException {
        ParamChecker.checkObjects(inforesource);
        generateLink(metaRelation, inforesource.getAxiom());
    }


    @Override
    public void generateLinkCopy(final String conceptName) throws StorageException {
        ParamChecker.checkObjectsAndStrings(conceptName);
        generateLinkCopy(getMetaRelationByMetaConceptName(conceptName));
    }

    @Override
    public void generateLinkCopy(IConcept concept) throws StorageException {
        ParamChecker.checkObjects(concept);
        generateLinkCopy(getMetaRelationByMetaConcept(concept));
    }

    /**
     * A copy link points at the meta-relation's own end concept. It needs a copy specifier and the
     * must-create-link flag.
     */
    @Override
    public void generateLinkCopy(IRelation metaRelation) throws StorageException {
        ParamChecker.checkObjects(metaRelation);
        checkCanGenerateCopyLink(metaRelation);
        checkCanGenerate(metaRelation);
        generateLinkToConcept(metaRelation, metaRelation.getEnd());
    }


    /**
     * Uses the first potential relation whose proto-relation id equals the given meta-relation. It
     * throws when the meta-relation is no longer among the potential ones.
     */
    private void generateLinkToConcept(IRelation metaRelation, IConcept concept) throws StorageException {
        IPotentialRelationGenerator[] rels = getPotentialRelations();
        long metaRelId = ((IRelationInt) metaRelation).getId();

        for (IPotentialRelationGenerator rel : rels) {
            if (rel.getProtoRelationId() == metaRelId) {
                rel.generateLink(concept);
                return;
            }
        }
        throw new StorageGenerateException("Невозможно породить ссылку от понятия \"" + this + "\" к понятию \"" + concept +
                "\" по метаотношению " + metaRelation);
    }

    /**
     * First creates an intermediate copy by name, then links from it. The intermediate concept
     * must offer exactly one potential meta-relation; with none or several the call throws after
     * the copy already exists.
     */
    @Override
    public void generateULink(String metaConceptName, IConcept concept) throws StorageException {
        ParamChecker.checkObjectsAndStrings(metaConceptName, concept);
        IConceptGenerator c = generateCopy(metaConceptName);
        IRelation[] r = c.getPotentialMetaRelations();
        if (r.length != 1) {
            throw new StorageGenerateException("Невозможно выполнить порождение вложенной ссылки от понятия \"" + this + "\"" +
                    " без указания конкретного целевого метапонятия/метаотношения, " +
                    "так как из промежуточного метапонятия \"" + metaConceptName + "\" исходит несколько " +
                    "метаотношений, по которым возможно порождение");
        }
        c.generateLink(r[0], concept);
    }

    @Override
    public void generateULink(String metaConceptName, IInforesource inforesource) throws StorageException {
        ParamChecker.checkObjectsAndStrings(metaConceptName, inforesource);
        generateULink(metaConceptName, inforesource.getAxiom());
    }


    /**
     * Rejects meta-relations that are already used up or that only allow links, then asks the
     * first matching potential relation to create the concept.
     */
    private IConceptGenerator generate(final IRelation metaRelation) throws StorageException {
        checkCanGenerate(metaRelation);
        checkDoNotHaveToCreateLink(metaRelation);
        IPotentialRelationGenerator[] rels = getPotentialRelations();
        long metaRelId = ((IRelationInt) metaRelation).getId();

        for (IPotentialRelationGenerator rel : rels) {
            if (metaRelId == rel.getProtoRelationId()) {
                return rel.generate();
            }
        }
        throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" по метаотношению " + metaRelation);
    }


    // ----------------------------------------------------------------------------------------------
    // *************************************     ЕДИНЫЙ БЛОК     ***************************************
    // *************************************     ЕДИНЫЙ БЛОК     ***************************************
    // ----------------------------------------------------------------------------------------------

    @Override
    public IConceptDirectGenerator getDirectGenerator() {
        // The direct generator gets only the concept id and target inforesource; the meta-concept
        // is not passed on.
        return new ConceptDirectGeneratorImpl(id, inforesourceId);
    }


    @Override
    public IConcept getMetaConcept() throws StorageException {
        // Built on every call from the stored id; no object is cached.
        return new ConceptImpl(metaConceptId);
    }

    /**
     * Children in the same inforesource as this concept are wrapped as generators, whose
     * meta-concept is the end of the child relation's proto-relation. Children elsewhere are
     * returned as ConceptImpl with false as the second argument. The result keeps the order of the
     * outgoing relations.
     */
    @Override
    public IConcept[] getChildren() throws StorageException {
        long[] rels = cache().getOutcomingRelationsIds(trid(), id);
        IConcept[] result = new IConcept[rels.length];
        for (int i = 0; i < rels.length; i++) {
            long relId = rels[i];
            long endCId = cache().getRelationEndId(trid(), relId);
            long metaRelId = cache().getProtoRelationId(trid(), relId);
            if (cache().getInforesourceId(trid(), endCId) == cache().getInforesourceId(trid(), id)) {
                result[i] = new ConceptGeneratorImpl(cache().getRelationEndId(trid(), relId),
                        inforesourceId, cache().getRelationEndId(trid(), metaRelId));
            } else {
                result[i] = new ConceptImpl(endCId, false);
            }
        }
        return result;
    }


    /**
     * Both overrides narrow the inherited arrays to the generator interface.
     */
    @Override
    public IRelationIntGenerator[] getOutcomingRelations() throws StorageException {
        return relationsConvert(super.getOutcomingRelations());
    }


    @Override
    public IRelation[] getIncomingRelations() throws StorageException {
        return relationsConvert(super.getIncomingRelations());
    }


    /**
     * System.arraycopy checks each element's type at run time and throws ArrayStoreException for
     * any element not assignable to IRelationIntGenerator.
     */
    private IRelationIntGenerator[] relationsConvert(IRelation[] relations) {
        IRelationIntGenerator[] result = new IRelationIntGenerator[relations.length];
        System.arraycopy(relations, 0, result, 0, result.length);
        return result;
    }


    /**
     * The direction flag is ignored; every relation object is a RelationGeneratorImpl bound to
     * inforesourceId.
     */
    @Override
    protected RelationImpl makeRelationObj(long relationId, boolean isOut) throws StorageException {
        return new RelationGeneratorImpl(relationId, inforesourceId);
    }

    // ----------------------------------------------------------------------------------------------
    // ****************************************     ПРОВЕРКИ     ***************************************
    // ****************************************     ПРОВЕРКИ     ***************************************
    // ----------------------------------------------------------------------------------------------


    private void checkCanGenerate(IRelation metaRelation) throws StorageException {
        // With a copy or one-element specifier, a meta-relation may be used once per concept. For
        // example, after one child is created through an EXACTLY_ONE meta-relation, the next
        // attempt through it throws.
        if (metaRelation.isCopySp() || metaRelation.isOneSp()) {
            IRelationIntGenerator[] outRelations = getOutcomingRelations();
            for (int i = 0, count = outRelations.length; i < count; i++) {
                IRelation rel = outRelations[i];
                if (metaRelation.is(rel.getProtoRelation())) {
                    throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
                            "по метаотношению " + metaRelation + ", " +
                            "так как такое единственно-возможное порождение уже выполнено");
                }
            }
        }
    }


    /**
     * Meta-relations flagged mustCreateLink allow only links to existing concepts, so creating a
     * new concept through them is refused.
     */
    private void checkDoNotHaveToCreateLink(IRelation metaRelation) throws StorageException {
        if (metaRelation.mustCreateLink()) {
            throw new StorageGenerateLinkException("Невозможно выполнить порождение нового понятия от понятия \"" + this
                    + "\" по метаотношению " + metaRelation + ", так как по данному " +
                    "метаотношению допустимо только создание ссылки на уже существующее понятие");
        }
    }


    /**
     * Compatibility is decided by the value type of the meta-relation's end concept.
     */
    private void checkSameValueType(IRelation metaRelation, Object value) throws StorageException {
        if (!metaRelation.getEnd().getValueType().compatible(value)) {             // проверяем, что value подходит под тип value для endMetaConcept
            throw new StorageGenerateException("Невозможно выполнить порождение с присвоением значения от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + ", так как тип значения порождаемого понятия \"" +
                    value + "\" не соответствует заданному в метапонятии типу значения");
        }
    }


    /**
     * Copy and sequence specifiers never allow a link through generateLink.
     */
    private void checkCanStartGenerateLink(IRelation metaRelation) throws StorageException {
        if (metaRelation.isCopySp() || metaRelation.isSeqSp()) {
            throw new StorageGenerateException("Невозможно выполнить порождение ссылки от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + ", " +
                    "так как по данному метаотношению запрещено порождать ссылку");
        }
    }


    /**
     * Copy links need a copy specifier, the must-create-link flag, and an end that is neither of
     * the two tuple/alternative primitives.
     */
    private void checkCanGenerateCopyLink(IRelation metaRelation) throws StorageException {
        long metaEndId = ((IConceptInt) metaRelation.getEnd()).getId();
        if (!metaRelation.isCopySp() || !metaRelation.mustCreateLink() ||
                metaEndId == getSetElementConceptId() || metaEndId == getAltVariantConceptId()) {
            throw new StorageGenerateException("Невозможно выполнить порождение ссылки-копии от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + " на понятие " + metaRelation.getEnd() + " так как " +
                    "такую ссылку можно сделать только по отношению-прототипу," +
                    " которое имеет спецификатор \"" + RelationSpecifierType.COPY.toHumanString() +
                    "\"" + " или \"" + RelationSpecifierType.COPY_MM.toHumanString() + "\"" +
                    " и при этом связывает понятие из метаинформации с понятием в информации");
        }
    }

    // проверяет, что метапонятие ссылаемого понятия совпадает с концом метаотношения
    private void checkCanGenerateLinkToConcept(IRelation metaRelation, IConcept concept) throws StorageException {
        // With a set specifier, the linked concept's name or value must also be new among children
        // made through this meta-relation.
        if (metaRelation.isSetSp()) {
            checkCanGenerateWithThisNameOrValue(metaRelation, ConceptAndAttrUtils.getConceptNameOrValue(concept));
        }
        IConcept endMetaConcept = metaRelation.getEnd();

        // A meta-relation ending at the initial axiom accepts any target.
        if (!endMetaConcept.is(cache().getInitialInforesourceAxiomId())) { //если конец метаотношения не является аксиомой исходного инфоресурса
            // For an axiom target, the meta inforesource of its inforesource is taken, and one
            // more level up unless that level's meta is the initial inforesource. The axiom found
            // there must be the meta-relation's end.
            if (ConceptType.AXIOM == concept.getType()) {
                IInforesource metaIr = concept.getInforesource().getMetaInforesource();
                if (!metaIr.getMetaInforesource().is(cache().getInitialInforesourceId())) {
                    metaIr = metaIr.getMetaInforesource();
                }
                IConcept metaForLinkedConcept = metaIr.getAxiom();
                if (!metaForLinkedConcept.is(endMetaConcept)) {
                    throw new StorageGenerateException("Невозможно выполнить порождение ссылки от понятия \"" + this + "\" " +
                            "на понятие \"" + concept + "\" по метаотношению " + metaRelation + ", " +
                            "так как ссылаемое понятие имеет несовпадающее метапонятие (\"" + metaForLinkedConcept + "\")");
                }

            } else {
                // A non-axiom target needs at least one incoming relation. Only the first one is
                // used: the proto end, or the axiom of that end's meta inforesource, must match
                // the meta-relation's end.
                if (concept.getIncomingRelations().length < 1) {
                    throw new StorageGenerateException("Невозможно выполнить порождение ссылки от понятия \"" + this + "\" " +
                            "на понятие \"" + concept + "\", так как ссылаемое понятие является несвязанным (не имеет входящих отношений)");
                }
                IConcept metaForLinkedConcept = concept.getIncomingRelations()[0].getProtoEnd();
                IConcept metaMetaForLinkedConcept = metaForLinkedConcept.getInforesource().getMetaInforesource().getAxiom();
                if (!endMetaConcept.is(metaForLinkedConcept) && !endMetaConcept.is(metaMetaForLinkedConcept)) {
                    throw new StorageGenerateException("Невозможно выполнить порождение ссылки от понятия \"" + this + "\" " +
                            "на понятие \"" + concept + "\" по метаотношению " + metaRelation + ", " +
                            "так как ссылаемое понятие имеет несовпадающее метапонятие (\"" + metaForLinkedConcept + "\")");
                }
            }
        }
    }


    /**
     * Naming needs a nonterminal end and a specifier other than copy or sequence. With a set
     * specifier, the name must also be new among siblings made through the same meta-relation.
     */
    private void checkCanGenerateWithName(IRelation metaRelation, String name) throws StorageException {
        if (metaRelation.getEnd().isTerminal()) {
            throw new StorageGenerateException("Невозможно выполнить порождение с присвоением имени от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + ", так как конец данного метаотношения не является нетерминалом");
        }
        if (metaRelation.isCopySp() || metaRelation.isSeqSp()) {
            throw new StorageGenerateException("Невозможно выполнить порождение с присвоением имени от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + ", так как конец данного метаотношения имеет " +
                    "спецификатор \"" + metaRelation.getEndSp().toHumanString() + "\"" +
                    "(порождение с присвоением имени допускается только при наличии " +
                    "одного из спецификаторов: " +
                    "\"" + RelationSpecifierType.EXACTLY_ONE.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_TUPLE.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_TUPLE_MM.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_SET.toHumanString() + "\"," +
                    "\"" + RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString() + "\")");
        }
        if (metaRelation.isSetSp()) {
            checkCanGenerateWithThisNameOrValue(metaRelation, name);
        }
    }


    /**
     * Value assignment needs a terminal-sort end and a specifier other than copy or sequence. Set
     * uniqueness is checked on the string form of the value, and the value must fit the end's
     * value type.
     */
    private void checkCanGenerateWithValue(IRelation metaRelation, Object value) throws StorageException {
        if (ConceptType.TERMINAL_SORT != metaRelation.getEnd().getType()) {
            throw new StorageGenerateException("Невозможно выполнить порождение с присвоением значения от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + ", так как конец данного метаотношения не является терминалом-сортом");
        }
        if (metaRelation.isCopySp() || metaRelation.isSeqSp()) {
            throw new StorageGenerateException("Невозможно выполнить порождение с присвоением значения от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + ", так как конец данного метаотношения имеет спецификатор " +
                    "\"" + metaRelation.getEndSp().toHumanString() + "\")" +
                    "(порождение с присвоением значения допускается только при наличии одного из спецификаторов: " +
                    "\"" + RelationSpecifierType.EXACTLY_ONE.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_TUPLE.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_TUPLE_MM.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_SET.toHumanString() + "\"," +
                    "\"" + RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString() + "\")");
        }
        if (metaRelation.isSetSp()) {
            checkCanGenerateWithThisNameOrValue(metaRelation, ConceptAndAttrUtils.getStringedValue(value));
        }
        checkSameValueType(metaRelation, value);
    }


    /**
     * Only children whose proto-relation is this meta-relation are compared, so equal names under
     * different meta-relations are allowed. Matching is case-sensitive through String.equals.
     */
    private void checkCanGenerateWithThisNameOrValue(IRelation metaRelation, String strNameOrValue) throws StorageException {
        IRelationIntGenerator[] outRelations = getOutcomingRelations();
        for (int i = 0, count = outRelations.length; i < count; i++) {
            IRelation rel = outRelations[i];
            if (metaRelation.is(rel.getProtoRelation()) && strNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(rel.getEnd()))) {
                throw new StorageGenerateException("Невозможно выполнить порождение понятия с именем/значением \"" + strNameOrValue
                        + "\" от понятия \"" + this + "\" по метаотношению " + metaRelation + ", так как " +
                        "имена/значения порождаемых по метаотношению со спецификатором \"" + metaRelation.getEndSp().toHumanString() +
                        "\" понятий должны быть попарно различны");
            }
        }
    }


    /**
     * Accepts copy and tuple specifiers (with or without _MM) and nothing else.
     */
    private void checkCanGenerateCopy(IRelation metaRelation) throws StorageException {
        if (!metaRelation.isCopySp() && !metaRelation.isTupleSp()) {
            throw new StorageGenerateException("Невозможно выполнить порождение копированием от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + ", так как данное метаотношение имеет спецификатор конца " +
                    "\"" + metaRelation.getEndSp().toHumanString() + "\" " +
                    "(порождение копированием допускается только при наличии одного из спецификаторов: " +
                    "\"" + RelationSpecifierType.COPY.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.COPY_MM.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_TUPLE.toHumanString() + "\", " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_TUPLE_MM.toHumanString() + "\")");
        }
    }


    /**
     * Accepts NOT_EMPTY_SEQ and NOT_EMPTY_SEQ_MM only.
     */
    private void checkCanGenerateNextElement(IRelation metaRelation) throws StorageException {
        if (!metaRelation.isSeqSp()) {
            throw new StorageGenerateException("Невозможно выполнить порождение очередного элемента последовательности от понятия \"" + this + "\" " +
                    "по метаотношению " + metaRelation + ", так как данное метаотношение имеет недопустимый спецификатор конца " +
                    "\"" + metaRelation.getEndSp().toHumanString() + "\" " +
                    "(порождение очередного элемента последовательности допускается только при наличии спецификатора " +
                    "\"" + RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString() + "\" или \"" + RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "\" )");
        }
    }


    /**
     * Проверка, что порождение в метаинформации не смешивает элементы кортежа и варианты альтернативы
     *
     * @param isAltElement порождается ли вариант альтернативы
     */
    private void checkCanGenerateInMetaInformation(boolean isAltElement) throws StorageException {
        // The first child made through either primitive decides the mode. A new element of the
        // other kind throws, but only when the earlier proto-relation ends at a language
        // primitive. A concept without children passes.
        byte metaRelationEndSp = 4;
        String exceptionMessage = "Невозможно выполнить порождение по примитиву \"описать элемент кортежа\"";
        if (isAltElement) {
            metaRelationEndSp = 7;
            exceptionMessage = "Невозможно выполнить порождение по примитиву \"описать вариант альтернативы\"";
        }
        long[] relations = cache().getOutcomingRelationsIds(trid(), id);
        if (relations.length > 0) {
            int firstMetaGeneration = getFirstRelInMetaGeneration(relations);
            if (firstMetaGeneration >= 0) {
                long protoRelId = cache().getProtoRelationId(trid(), relations[firstMetaGeneration]);
                if (cache().getRelationEndSp(trid(), protoRelId) != metaRelationEndSp &&
                        isIDEALangPrimitive(cache().getRelationEndId(trid(), protoRelId))) {
                    throw new StorageGenerateException(exceptionMessage);
                }
            }
        }
    }

    /**
     * Получение метаотношения, исходящую от метапонятия, являющего собой
     * метапонятие данного генерируемого понятия
     */
    private IRelation getMetaRelationByMetaConcept(IConcept metaConcept) throws StorageException {
        // Matches the meta-concept against the end of each potential meta-relation. A second match
        // throws an ambiguity error, and no match throws a generation error.
        IRelation[] rels = getPotentialMetaRelations();

        IRelation foundRel = null;
        boolean foundRelation = false;

        for (IRelation rel : rels) {
            if (metaConcept.is(rel.getEnd())) {
                if (foundRelation) {
                    throw new StorageGenerationAmbiguityException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
                            "по метапонятию \"" + metaConcept + "\", " +
                            "как в данное метапонятие входят несколько отношений " +
                            "(необходимо указать конкретное)");
                }
                foundRel = rel;
                foundRelation = true;
            }
        }
        if (foundRel != null) {
            return foundRel;
        }
        throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
                "по метапонятию \"" + metaConcept + "\", " +
                "так как не найдено метаотношение, ведущее к этому метапонятию " +
                "(отсутствует или уже не может быть использовано для порождения)");
    }

    /**
     * Получение метаотношения, исходящую от метапонятия, являющего собой
     * метапонятие данного генерируемого понятия
     */
    private IRelation getMetaRelationByMetaConceptName(String metaConceptNameOrStringedValue) throws StorageException {
        // The name "инфоресурс" is matched case-insensitively and replaced by "Язык ИРУО" before
        // searching. All other names are compared exactly against the name or value of each end
        // concept.
        if ("инфоресурс".equalsIgnoreCase(metaConceptNameOrStringedValue)) {
            metaConceptNameOrStringedValue = "Язык ИРУО";
        }
        IRelation[] rels = getPotentialMetaRelations();

        IRelation foundRel = null;
        boolean foundRelation = false;

        for (IRelation rel : rels) {
            if (metaConceptNameOrStringedValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(rel.getEnd()))) {
                if (foundRelation) {
                    throw new StorageGenerationAmbiguityException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
                            "по имени/значению метапонятия \"" + metaConceptNameOrStringedValue + "\", " +
                            "так как в данное метапонятие входят несколько отношений " +
                            "(необходимо указать конкретное)");
                }
                foundRel = rel;
                foundRelation = true;
            }
        }
        if (foundRel != null) {
            return foundRel;
        }
        throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
                "по имени/значению метапонятия \"" + metaConceptNameOrStringedValue + "\", " +
                "так как не найдено метаотношение, ведущее к этому метапонятию " +
                "(отсутствует или уже не может быть использовано для порождения)");
    }


    /**
     * Returns the index of the first relation whose proto-relation ends at one of the two
     * primitives, or -1. An empty array throws instead; the only caller checks the length first.
     */
    private int getFirstRelInMetaGeneration(long[] relations) throws StorageException {
        int relsCount = relations.length;
        if (relsCount == 0) throw new StorageException("Не заданы отношения");

        for (int i = 0; i < relsCount; i++) {
            long endMetaCId = cache().getRelationEndId(trid(), cache().getProtoRelationId(trid(), relations[i]));
            if (endMetaCId == getSetElementConceptId() || endMetaCId == getAltVariantConceptId()) {
                return i;
            }
        }
        return -1;
    }


    /**
     * After the first lookup that finds the concept, later calls return the cached static value
     * and skip the cache queries.
     */
    private long getSetElementConceptId() throws StorageException {
        if (setElementConceptId != 0)
            return setElementConceptId;

        return setElementConceptId = getSetOrAltConceptId("описать элемент кортежа");
    }


    /**
     * Same lazy lookup as getSetElementConceptId, for the alternative-variant primitive.
     */
    private long getAltVariantConceptId() throws StorageException {
        if (altVariantConceptId != 0)
            return altVariantConceptId;

        return altVariantConceptId = getSetOrAltConceptId("описать вариант альтернативы");
    }


    /**
     * Searches the direct children of the initial inforesource axiom for a case-insensitive name
     * match and returns the first hit. The result is 0 when none matches.
     */
    private long getSetOrAltConceptId(String iruoPrimitive) throws StorageException {
        long langIRUO = cache().getAxiomId(trid(), cache().getInitialInforesourceId());
        for (long relation : cache().getOutcomingRelationsIds(trid(), langIRUO)) {
            long endConcept = cache().getRelationEndId(trid(), relation);
            if (iruoPrimitive.equalsIgnoreCase(cache().getConceptName(trid(), endConcept))) {
                return endConcept;
            }
        }
        return 0;
    }


}
