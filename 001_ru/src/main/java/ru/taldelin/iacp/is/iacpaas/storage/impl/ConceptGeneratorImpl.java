/*
 * Generates children of one concept along the meta-relations of its meta-concept, and writes them
 * into the inforesource given at construction. Each generation first computes the potential
 * meta-relations, which are the ones still usable given the children the concept already has. For
 * domain information it then delegates to a PotentialRelationGeneratorImpl; for meta-information
 * list elements and alternative variants it writes concepts and relations straight into the cache.
 * Public methods resolve the meta-relation from a name, a meta-concept or the relation itself, run
 * the specifier checks, and generate under the cache write lock; the overloads call one another
 * while already holding it. Concept-generating methods return generators, so calls can chain
 * downward.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.ArrayUtils;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IPotentialRelationGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateLinkException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerationAmbiguityException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceClone;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Генератор понятий и отношений, порождаемых от понятия inforesourceId по метаотношениям его
 * метапонятия (информация предметной области), а также генератор метаинформации - элементов
 * списков и вариантов альтернатив. Все методы порождения выполняются под блокировкой записи кэша.
 */
public class ConceptGeneratorImpl extends ConceptImpl implements IConceptGenerator, IConceptMetaGenerator {

	/**
	 * Id of the meta-concept this concept was generated under. Its outgoing relations are the
	 * candidate meta-relations for every generation. It is fixed at construction and is not
	 * re-read from the graph; getMetaConceptId returns it as stored.
	 */
	private final long metaConceptId;
	/**
	 * Inforesource that receives every concept created here. It is passed on to
	 * PotentialRelationGeneratorImpl, to RelationGeneratorImpl in makeRelationObject, to
	 * InforesourceClone in cloneSubgraph, and to the generators returned by
	 * generateListOrAltElement, so a whole chain of generators writes into one inforesource.
	 */
	private final long inforesourceId;


	/**
	 * Callers supply the meta-concept id explicitly rather than letting it be derived.
	 * generateListOrAltElement, for example, passes the primitive concept at the end of the
	 * matching meta-relation, which later sends the new generator down the meta-information path.
	 */
	public ConceptGeneratorImpl(long conceptId, long inforesourceId, long metaConceptId) throws StorageException {
		super(conceptId);
		// Checked only when the JVM runs with assertions enabled; otherwise a zero id is stored
		// without complaint.
		assert metaConceptId != 0;
		this.inforesourceId = inforesourceId;
		this.metaConceptId = metaConceptId;
	}


	// ------------------------------------------------------------------------------------
	// ************************     ПОТЕНЦИАЛЬНЫЕ МЕТАОТНОШЕНИЯ     ***********************
	// ------------------------------------------------------------------------------------

	private ArrayList<Long> getPotentialRelationsIds() throws StorageException {
		// Returns the ids of the meta-relations through which this concept can still get children,
		// in the order that generate and the lookup methods test them. Concepts in
		// meta-information, and concepts whose meta-concept is one of the two structuring
		// primitives, follow the meta-information rule. All other concepts collect their relations
		// through addMetaRelationsAfterMetaConcept, and the list is then adjusted for the
		// list-element and alternative-variant primitives.
		final Cache cache = cache();

		if (isMetaInformation()) {
			return getPotentialRelationsIdsInMetaInformation();
		}

		// A concept created by generateListOrAltElement has the primitive concept as its
		// meta-concept, so this name test sends it to the meta-information rule as well. The match
		// is an exact comparison with the two names.
		if (ParamChecker.equalsToSome(getNameOrValue(metaConceptId),
				"описать элемент списка", "описать вариант альтернативы")) {
			return getPotentialRelationsIdsInMetaInformation();
		}

		// The starting prevMetaRelations list is fresh, so nothing is excluded at the top level.
		// Only mr.metaRelations is used here. The generation flag in MethodResult matters only
		// between recursion levels.
		MethodResult mr = addMetaRelationsAfterMetaConcept(metaConceptId, id, new ArrayList<Long>());
		ArrayList<Long> metaRelations = mr.metaRelations;

		// метаотношение на корень исходного инфоресурса (без признака ссылки) заменяется
		// отношениями [описать элемент списка] и [описать вариант альтернативы]
		final long iruoRootToListRelId = cache.getListElementRelationId();
		// Both ids must be non-zero for the replacement below and for the pruning after it. If
		// either is zero, the collected list is returned without these adjustments.
		final long iruoRootToAltRelId = cache.getAltVariantRelationId();
		// A meta-relation that ends at the initial inforesource's root and carries no create-link
		// marker stands for "any element". It is replaced by the two primitive relations "описать
		// элемент списка" and "описать вариант альтернативы" of that root. Only the first such
		// relation is replaced.
		if (iruoRootToListRelId != 0 && iruoRootToAltRelId != 0) {
			for (long metaRel : cache.getOutcomingRelationsIds(trid(), metaConceptId)) {
				if (cache.getInitialInforesourceRootId() == cache.getRelationEndId(trid(), metaRel)) {
					if (!cache.isMarkedCreateLinkWhenGenerate(trid(), metaRel)) {
						// metaRel is a long, so this resolves to ArrayList.remove(Object) through
						// boxing and removes by value, not by index.
						metaRelations.remove(metaRel); // удаляем родовое
						// The two primitive relations are appended at the end of the list, so they
						// come after the remaining relations whenever lookups walk it in order.
						metaRelations.add(iruoRootToListRelId);
						metaRelations.add(iruoRootToAltRelId);
						break;
					}
				}
			}
		}
		long[] outRelations = cache.getOutcomingRelationsIds(trid(), id);
		// A concept's children are either all list elements or all alternative variants. The
		// first child generated through one of the two primitive relations removes the other
		// primitive relation from the result.
		if (outRelations.length > 0 && iruoRootToListRelId != 0 && iruoRootToAltRelId != 0) {
			// Example: this concept already has a child whose meta-relation is the list-element
			// relation. The loop hits that child, removes the alternative-variant relation and
			// returns. Later alternative generations from this concept then find no matching
			// meta-relation and fail. The first child that uses either primitive decides the
			// outcome; children through other meta-relations are passed over.
			for (long outRel : outRelations) {
				long metaRelationId = cache.getMetaRelationId(trid(), outRel);
				if (metaRelationId == iruoRootToListRelId) {
					//удаляем потенциальным альтернативу (набор допустимых отношений - [описать элемент списка])
					metaRelations.remove(iruoRootToAltRelId);
					return metaRelations;
				} else if (metaRelationId == iruoRootToAltRelId) {
					//удаляем потенциальным список (набор допустимых отношений - [описать вариант альтернативы])
					metaRelations.remove(iruoRootToListRelId);
					return metaRelations;
				}
			}
		}

		return metaRelations;
	}


	/**
	 * Used for concepts in meta-information. A meta-relation is offered when its end specifier is
	 * 4 (list) or 7 (alternatives), its end is not the "описать объект" primitive, and either the
	 * concept has no children yet or its first child's meta-relation ends at the same concept.
	 */
	private ArrayList<Long> getPotentialRelationsIdsInMetaInformation() throws StorageException {
		final Cache cache = cache();
		ArrayList<Long> metaRels = new ArrayList<Long>();

		long[] metaRelations = cache.getOutcomingRelationsIds(trid(), metaConceptId);
		// Children are read once. Only the first one, outRelations[0], decides which end concept
		// stays allowed, whatever meta-relations the later children use.
		long[] outRelations = cache.getOutcomingRelationsIds(trid(), id);

		for (long metaRelation : metaRelations) {
			byte endSp = cache.getRelationEndSp(trid(), metaRelation);
			long endId = cache.getRelationEndId(trid(), metaRelation);

			// Example: the first child was made through a meta-relation that ends at concept E. A
			// candidate ending at E passes this test and one ending elsewhere fails, so every
			// further child follows E's branch. A candidate ending at the "описать объект"
			// primitive is never offered, even for a childless concept.
			if ((outRelations.length == 0
					|| cache.getRelationEndId(trid(), cache.getMetaRelationId(trid(), outRelations[0])) == endId)
					&& (endSp == Cache.RELATION_SP_TYPE_NOT_EMPTY_LIST
					|| endSp == Cache.RELATION_SP_TYPE_NOT_EMPTY_SET_ALTERNATIVES)
					&& !"описать объект".equals(getNameOrValue(endId))) {
				metaRels.add(metaRelation);
			}
		}

		return metaRels;
	}


	/**
	 * True only for a nonterminal of the initial inforesource that carries one of the five
	 * listed primitive names. The name match is exact.
	 */
	private boolean isIDEALangPrimitive(long conceptId) throws StorageException {
		// Three conditions joined with &&: nonterminal type, membership in the initial
		// inforesource, and an exact name match. A concept with a primitive's name in any other
		// inforesource does not count.
		final Cache cache = cache();
		return Cache.CONCEPT_TYPE_NONTERMINAL == cache.getConceptType(trid(), conceptId) &&
				cache.getInforesourceId(conceptId) == cache.getInitialInforesourceId() &&
				ParamChecker.equalsToSome(getNameOrValue(conceptId),
						"описать объект", "описать элемент списка",
						"описать вариант альтернативы", "описать последовательность", "описать функцию");
	}


	/**
	 * Wraps each potential relation id of this concept in a PotentialRelationGeneratorImpl bound
	 * to this concept and inforesource, keeping the order from getPotentialRelationsIds. generate
	 * and generateLinkToConcept use the first wrapper whose meta-relation id matches.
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
	 * Метаотношения, по которым от понятия ещё возможно порождение
	 */
	@Override
	public IRelation[] getPotentialMetaRelations() throws StorageException {
		// Takes only the read lock. getMetaRelationByMetaConcept, getMetaRelationByMetaConceptName
		// and generateULink call this while they already hold the write lock, so the read lock is
		// then taken inside a write-locked section.
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			ArrayList<Long> relsList = getPotentialRelationsIds();
			IRelation[] rels = new IRelation[relsList.size()];
			int counter = 0;
			for (long metaRel : relsList) {
				rels[counter++] = new RelationImpl(metaRel, true);
			}
			return rels;
		} finally {
			rl.unlock();
		}
	}


	/**
	 * Result of one step of the recursive collection: the collected ids, plus whether currConcept
	 * already has a child through one of the inspected relations or through a deeper proxy branch.
	 */
	private static class MethodResult {
		public boolean hasGenerations; //whether any meta relation of the branch is already generated
		/**
		 * The same list instance that addMetaRelationsAfterMetaConcept appends to
		 * prevMetaRelations before returning; callers merge it into their own list.
		 */
		public ArrayList<Long> metaRelations;

		private MethodResult(boolean generated, ArrayList<Long> metaRelations) {
			this.hasGenerations = generated;
			this.metaRelations = metaRelations;
		}
	}


	// собирает метаотношения, по которым ещё возможно порождение от currConcept
	private MethodResult addMetaRelationsAfterMetaConcept(long currMetaConcept, long currConcept,
			ArrayList<Long> prevMetaRelations) throws StorageException {
		// Walks the outgoing meta-relations of currMetaConcept and keeps those still usable from
		// currConcept. prevMetaRelations is shared along the whole walk. It holds the relation on
		// the current proxy path and everything collected by finished recursive calls, so a proxy
		// cycle ends and a relation reached twice is offered once. The first part handles the
		// meta-concept's own relations. The second part adds relations of the meta-meta concept
		// when a further meta level exists.
		final Cache cache = cache();

		boolean isSubGenerated = false; // is meta relation was generated in sub-branches of meta-concepts
		List<Long> metaRels = new ArrayList<Long>();


		// ------------------------------- setAltGeneration -------------------------------
		List<Long> outMetaRels = Arrays.asList(ArrayUtils.toObject(cache.getOutcomingRelationsIds(trid(), currMetaConcept)));
		if (outMetaRels.size() > 0) {
			try {
				for (long metaRel : outMetaRels) {
					// Relations already on the proxy path or collected by an earlier recursive
					// call are skipped before any child is inspected, and they do not count toward
					// isSubGenerated.
					if (prevMetaRelations.contains(metaRel)) {
						continue;
					}
					List<Long> subMetaRels = new ArrayList<Long>();
					boolean isGenerated = false;
					// A child counts as made through metaRel when the meta-relation id of its
					// relation equals metaRel; one match is enough, and the flag also marks the
					// whole level as generated.
					for (long outRel : cache.getOutcomingRelationsIds(trid(), currConcept)) {
						if (metaRel == cache.getMetaRelationId(trid(), outRel)) {
							isGenerated = true;
							isSubGenerated = true;
							break;
						}
					}
					byte endSp = cache.getRelationEndSp(trid(), metaRel);
					// Once a relation has been used it stays available only for set, list and
					// sequence specifiers. With any other specifier it drops out after its first
					// generation.
					if (isGenerated) {
						if (endSp == 10 || endSp == 11 || endSp == 4 ||
								endSp == 5 || endSp == 8 || endSp == 9) {
							subMetaRels.add(metaRel);
						}
					} else {
						// The proxy specifier (6) does not offer the relation itself. The method
						// recurses into the relation's end concept for the same currConcept. The
						// relation is put into prevMetaRelations during the recursion so that a
						// cycle back to it is skipped, then taken out so sibling branches can still
						// reach it.
						if (endSp == Cache.RELATION_SP_TYPE_PROXY) {
							prevMetaRelations.add(metaRel);
							MethodResult mr = addMetaRelationsAfterMetaConcept(cache.getRelationEndId(trid(), metaRel),
									currConcept, prevMetaRelations);
							// Removes by value through boxing, as in getPotentialRelationsIds.
							// Only metaRel itself is taken out. The ids collected inside the
							// recursion stay in prevMetaRelations, because the recursive call
							// appended them before returning.
							prevMetaRelations.remove(metaRel);
							// A generation anywhere under the proxy also marks this level as
							// generated, which can trigger the alternatives rule immediately
							// after.
							isSubGenerated = isSubGenerated || mr.hasGenerations;
							subMetaRels.addAll(mr.metaRelations);
						} else {
							subMetaRels.add(metaRel);
						}
					}
					// When the meta-relation of the first outgoing meta-relation has end specifier
					// 7 (alternatives), the first branch that already has a generation wins.
					// Everything collected so far is dropped, including its entries in
					// prevMetaRelations, and only this branch's relations are kept.
					if (cache.getRelationEndSp(trid(), cache.getMetaRelationId(trid(), outMetaRels.get(0)))
							== Cache.RELATION_SP_TYPE_NOT_EMPTY_SET_ALTERNATIVES
							&& isSubGenerated) {
						// Example: the outgoing meta-relations are A, B and C under an
						// alternatives specifier, and a child already exists through B. The pass
						// for A adds A to metaRels. The pass for B sets isSubGenerated, so
						// metaRels is replaced by B's own result: [B], or empty if B's specifier
						// drops it after one use. C is never visited. Any of A's ids that came
						// through recursion are also removed from prevMetaRelations.
						for (long mRel : metaRels) {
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

		// ------------------------------- sub-MM-meta-generation -------------------------------

		final long irId = cache.getInforesourceId(id);
		// This part uses the fields id and metaConceptId, not currConcept and currMetaConcept, so
		// every recursion level computes the same meta-meta candidates. The contains check below
		// skips ids that this level already holds, including those merged in from recursive calls.
		// It runs only when the meta-inforesource of the meta-inforesource of this concept's
		// inforesource is not the initial inforesource.
		if (cache.getMetaInforesourceId(trid(), cache.getMetaInforesourceId(trid(), irId))
				!= cache.getInitialInforesourceId()) {

			// A root meta-concept has no incoming relation to follow, so its meta-meta concept is
			// taken as the meta-root of the meta-concept's inforesource.
			boolean isMetaConceptRoot = cache.getConceptType(trid(), metaConceptId) == Cache.CONCEPT_TYPE_ROOT;
			long[] inMetaRelations = cache.getIncomingRelationsIds(trid(), metaConceptId);
			long[] metaMetaRelations = null;
			// The meta-meta concept is known only in two cases. If the meta-concept is a root, it
			// is the meta-root of the meta-concept's inforesource. Otherwise the meta-concept must
			// have exactly one incoming relation, and it is the end of that relation's
			// meta-relation.
			if (isMetaConceptRoot || inMetaRelations.length == 1) {

				long metaMetaConceptId = isMetaConceptRoot ?
						cache.getMetaRootId(trid(), cache.getInforesourceId(metaConceptId)) :
						cache.getRelationEndId(trid(), cache.getMetaRelationId(trid(), inMetaRelations[0]));
				// With zero incoming relations, or several, on a non-root meta-concept,
				// metaMetaRelations stays null and this part adds nothing.
				metaMetaRelations = cache.getOutcomingRelationsIds(trid(), metaMetaConceptId);
			}
			if (metaMetaRelations != null && metaMetaRelations.length > 0) {

				for (long metaMetaRelId : metaMetaRelations) {

					// Skips relations already collected and relations that end at a language
					// primitive. Unlike the first part, an ungenerated relation is always offered
					// here, and the proxy specifier triggers no recursion.
					if (!metaRels.contains(metaMetaRelId)
							&& !isIDEALangPrimitive(cache.getRelationEndId(trid(), metaMetaRelId))) {

						boolean isGenerated = false;
						for (long outRel : cache.getOutcomingRelationsIds(trid(), currConcept)) {
							if (metaMetaRelId == cache.getMetaRelationId(trid(), outRel)) {
								isGenerated = true;
								isSubGenerated = true;
								break;
							}
						}
						// A meta-meta relation that has already been generated stays only under
						// the same repeatable specifiers as in the first part.
						if (isGenerated) {
							byte endSp = cache.getRelationEndSp(trid(), metaMetaRelId);
							if (endSp == 10 || endSp == 11 || endSp == 4 ||
									endSp == 5 || endSp == 8 || endSp == 9) {
								metaRels.add(metaMetaRelId);
							}
						} else {
							metaRels.add(metaMetaRelId);
						}
					}
				}
			}
		}

		// ---------------------------------------------------------------------------------
		prevMetaRelations.addAll(metaRels);
		// metaRels was just appended to prevMetaRelations, so in the caller later sibling branches
		// skip these ids. The cast holds because metaRels is always an ArrayList, either the one
		// created above or a subMetaRels list.
		return new MethodResult(isSubGenerated, (ArrayList<Long>) metaRels);
	}


	// ------------------------------------------------------------------------------------
	// *****************************     МЕТА-ИНФОРМАЦИЯ     ****************************
	// ------------------------------------------------------------------------------------


	@Override
	public IConceptMetaGenerator generateListElementNonterminal(String name, String comment, String relationComment,
			RelationSpecifierType relType, RelationRestrictorType restrictor) throws StorageException {
		// The nonterminal gets the given name. List elements refuse only the alternatives
		// specifier and have no check for a duplicate name among successors.
		ParamChecker.checkObjectsAndStrings("Имя порождаемого нетерминала", name, "Спецификатор отношения", relType);
		checkNotAltSpecifier(relType);
		return generateListOrAltElement(name, null, null, comment, ConceptType.NONTERMINAL,
				relType, null, false, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementNonterminal(String name, String comment, String relationComment,
			RelationSpecifierType relType, RelationRestrictorType restrictor) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя порождаемого нетерминала", name, "Спецификатор отношения", relType);
		// An alternative variant must not use the alternatives specifier, must not be facultative,
		// and must not repeat the name or value of an existing direct successor.
		checkCanGenerateAltNonterminal(relType, name);
		return generateListOrAltElement(name, null, null, comment, ConceptType.NONTERMINAL,
				relType, null, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementNonterminalWithClonedName(IConcept original, String comment,
			String relationComment, RelationSpecifierType relType, RelationRestrictorType restrictor)
			throws StorageException {
		// original supplies the name through setConceptClonedName in generateListOrAltElement, so
		// the name argument is passed as null.
		ParamChecker.checkObjects("Исходное понятие", original, "Спецификатор отношения", relType);
		checkNotAltSpecifier(relType);
		return generateListOrAltElement(null, original, null, comment, ConceptType.NONTERMINAL,
				relType, null, false, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementNonterminalWithClonedName(IConcept original, String comment,
			String relationComment, RelationSpecifierType relType, RelationRestrictorType restrictor)
			throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original, "Спецификатор отношения", relType);
		// The duplicate check uses the original's name or stringed value, because the new concept
		// has no name of its own yet.
		checkCanGenerateAltNonterminal(relType, DataConverter.getConceptNameOrStringedValue(original));
		return generateListOrAltElement(null, original, null, comment, ConceptType.NONTERMINAL,
				relType, null, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalSortWithOneSp(String name, String comment,
			String relationComment, ValueType valueType, RelationRestrictorType restrictor, boolean isFacultative)
			throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя порождаемого терминала-сорта", name, "Тип значения", valueType);
		// isFacultative selects the _MM variant of the specifier, and the caller's valueType
		// becomes the sort's value type.
		return generateListOrAltElement(name, null, null, comment, ConceptType.TERMINAL_SORT,
				isFacultative ? RelationSpecifierType.EXACTLY_ONE_MM : RelationSpecifierType.EXACTLY_ONE,
				valueType, false, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalSortWithSetSp(String name, String comment,
			String relationComment, ValueType valueType, RelationRestrictorType restrictor, boolean isFacultative)
			throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя порождаемого терминала-сорта", name, "Тип значения", valueType);
		return generateListOrAltElement(name, null, null, comment, ConceptType.TERMINAL_SORT,
				isFacultative ? RelationSpecifierType.NOT_EMPTY_SET_MM : RelationSpecifierType.NOT_EMPTY_SET,
				valueType, false, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalSortWithListSp(String name, String comment,
			String relationComment, ValueType valueType, RelationRestrictorType restrictor, boolean isFacultative)
			throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя порождаемого терминала-сорта", name, "Тип значения", valueType);
		return generateListOrAltElement(name, null, null, comment, ConceptType.TERMINAL_SORT,
				isFacultative ? RelationSpecifierType.NOT_EMPTY_LIST_MM : RelationSpecifierType.NOT_EMPTY_LIST,
				valueType, false, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalSortWithSeqSp(String name, String comment,
			String relationComment, boolean isFacultative) throws StorageException {
		// Only the name is validated, because the value type and the restrictor are fixed below.
		ParamChecker.checkObjectsAndStrings("Имя порождаемого терминала-сорта", name);
		// Sequence terminal sorts always get ValueType.INTEGER and the restrictor of a new concept;
		// the caller cannot choose others.
		return generateListOrAltElement(name, null, null, comment, ConceptType.TERMINAL_SORT,
				isFacultative ? RelationSpecifierType.NOT_EMPTY_SEQ_MM : RelationSpecifierType.NOT_EMPTY_SEQ,
				ValueType.INTEGER, false, relationComment, RelationRestrictorType.NEW_ONLY);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalSortWithOneSp(String name, String comment,
			String relationComment, ValueType valueType, RelationRestrictorType restrictor) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя порождаемого терминала-сорта", name, "Тип значения", valueType);
		// Unlike list-element terminal sorts, alternative ones are checked for a duplicate name
		// among direct successors and have no facultative option: the specifier is always the
		// plain one.
		checkNoSuccessorWithNameOrValue(name, "терминала-сорта с именем");
		return generateListOrAltElement(name, null, null, comment, ConceptType.TERMINAL_SORT,
				RelationSpecifierType.EXACTLY_ONE, valueType, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalSortWithSetSp(String name, String comment,
			String relationComment, ValueType valueType, RelationRestrictorType restrictor) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя порождаемого терминала-сорта", name, "Тип значения", valueType);
		checkNoSuccessorWithNameOrValue(name, "терминала-сорта с именем");
		return generateListOrAltElement(name, null, null, comment, ConceptType.TERMINAL_SORT,
				RelationSpecifierType.NOT_EMPTY_SET, valueType, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalSortWithListSp(String name, String comment,
			String relationComment, ValueType valueType, RelationRestrictorType restrictor) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя порождаемого терминала-сорта", name, "Тип значения", valueType);
		checkNoSuccessorWithNameOrValue(name, "терминала-сорта с именем");
		return generateListOrAltElement(name, null, null, comment, ConceptType.TERMINAL_SORT,
				RelationSpecifierType.NOT_EMPTY_LIST, valueType, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalSortWithSeqSp(String name, String comment,
			String relationComment) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя порождаемого терминала-сорта", name);
		checkNoSuccessorWithNameOrValue(name, "терминала-сорта с именем");
		// Uses the same fixed INTEGER type and NEW_ONLY restrictor as the list-element sequence
		// sort.
		return generateListOrAltElement(name, null, null, comment, ConceptType.TERMINAL_SORT,
				RelationSpecifierType.NOT_EMPTY_SEQ, ValueType.INTEGER, true, relationComment,
				RelationRestrictorType.NEW_ONLY);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalSortWithOneSpWithClonedName(IConcept original,
			String comment, String relationComment, ValueType valueType, RelationRestrictorType restrictor,
			boolean isFacultative) throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original, "Тип значения", valueType);
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_SORT,
				isFacultative ? RelationSpecifierType.EXACTLY_ONE_MM : RelationSpecifierType.EXACTLY_ONE,
				valueType, false, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalSortWithSetSpWithClonedName(IConcept original,
			String comment, String relationComment, ValueType valueType, RelationRestrictorType restrictor,
			boolean isFacultative) throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original, "Тип значения", valueType);
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_SORT,
				isFacultative ? RelationSpecifierType.NOT_EMPTY_SET_MM : RelationSpecifierType.NOT_EMPTY_SET,
				valueType, false, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalSortWithListSpWithClonedName(IConcept original,
			String comment, String relationComment, ValueType valueType, RelationRestrictorType restrictor,
			boolean isFacultative) throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original, "Тип значения", valueType);
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_SORT,
				isFacultative ? RelationSpecifierType.NOT_EMPTY_LIST_MM : RelationSpecifierType.NOT_EMPTY_LIST,
				valueType, false, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalSortWithSeqSpWithClonedName(IConcept original,
			String comment, String relationComment, boolean isFacultative) throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original);
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_SORT,
				isFacultative ? RelationSpecifierType.NOT_EMPTY_SEQ_MM : RelationSpecifierType.NOT_EMPTY_SEQ,
				ValueType.INTEGER, false, relationComment, RelationRestrictorType.NEW_ONLY);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalSortWithOneSpWithClonedName(IConcept original,
			String comment, String relationComment, ValueType valueType, RelationRestrictorType restrictor)
			throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original, "Тип значения", valueType);
		checkNoSuccessorWithNameOrValue(DataConverter.getConceptNameOrStringedValue(original), "терминала-сорта с именем");
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_SORT,
				RelationSpecifierType.EXACTLY_ONE, valueType, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalSortWithSetSpWithClonedName(IConcept original,
			String comment, String relationComment, ValueType valueType, RelationRestrictorType restrictor)
			throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original, "Тип значения", valueType);
		checkNoSuccessorWithNameOrValue(DataConverter.getConceptNameOrStringedValue(original), "терминала-сорта с именем");
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_SORT,
				RelationSpecifierType.NOT_EMPTY_SET, valueType, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalSortWithListSpWithClonedName(IConcept original,
			String comment, String relationComment, ValueType valueType, RelationRestrictorType restrictor)
			throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original, "Тип значения", valueType);
		checkNoSuccessorWithNameOrValue(DataConverter.getConceptNameOrStringedValue(original), "терминала-сорта с именем");
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_SORT,
				RelationSpecifierType.NOT_EMPTY_LIST, valueType, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalSortWithSeqSpWithClonedName(IConcept original,
			String comment, String relationComment) throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original);
		checkNoSuccessorWithNameOrValue(DataConverter.getConceptNameOrStringedValue(original), "терминала-сорта с именем");
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_SORT,
				RelationSpecifierType.NOT_EMPTY_SEQ, ValueType.INTEGER, true, relationComment,
				RelationRestrictorType.NEW_ONLY);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalValue(Object value, String comment, String relationComment,
			RelationRestrictorType restrictor, boolean isFacultative) throws StorageException {
		ParamChecker.checkObjects("Значение порождаемого терминала-значения", value);
		// A terminal value in a list gets a copy specifier, COPY_MM when facultative. valueType is
		// null because only sorts carry a type.
		return generateListOrAltElement(null, null, value, comment, ConceptType.TERMINAL_VALUE,
				isFacultative ? RelationSpecifierType.COPY_MM : RelationSpecifierType.COPY, null, false,
				relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalValue(Object value, String comment, String relationComment,
			RelationRestrictorType restrictor) throws StorageException {
		ParamChecker.checkObjects("Значение порождаемого терминала-значения", value);
		// Uniqueness is checked on the stringed value, so two values with the same text count as
		// duplicates even when their types differ.
		checkNoSuccessorWithNameOrValue(DataConverter.getStringedValue(value), "терминала-значения со значением");
		return generateListOrAltElement(null, null, value, comment, ConceptType.TERMINAL_VALUE,
				RelationSpecifierType.COPY, null, true, relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateListElementTerminalValueWithClonedValue(IConcept original, String comment,
			String relationComment, RelationRestrictorType restrictor, boolean isFacultative) throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original);
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_VALUE,
				isFacultative ? RelationSpecifierType.COPY_MM : RelationSpecifierType.COPY, null, false,
				relationComment, restrictor);
	}


	@Override
	public IConceptMetaGenerator generateAltElementTerminalValueWithClonedValue(IConcept original, String comment,
			String relationComment, RelationRestrictorType restrictor) throws StorageException {
		ParamChecker.checkObjects("Исходное понятие", original);
		checkNoSuccessorWithNameOrValue(DataConverter.getConceptNameOrStringedValue(original),
				"терминала-значения со значением");
		return generateListOrAltElement(null, original, null, comment, ConceptType.TERMINAL_VALUE,
				RelationSpecifierType.COPY, null, true, relationComment, restrictor);
	}


	@Override
	public IRelation generateListElementLink(IConcept concept, String relationComment, RelationSpecifierType relType,
			RelationRestrictorType restrictor) throws StorageException {
		ParamChecker.checkObjects("Понятие, на которое порождается ссылка", concept, "Спецификатор отношения", relType);
		// Links keep the caller's specifier and restrictor. The checks on that combination happen
		// in generateListOrAltElementLink.
		return generateListOrAltElementLink(concept, relationComment, relType, restrictor, false);
	}


	@Override
	public IRelation generateAltElementLink(IConcept concept, String relationComment, RelationSpecifierType relType,
			RelationRestrictorType restrictor) throws StorageException {
		ParamChecker.checkObjects("Понятие, на которое порождается ссылка", concept, "Спецификатор отношения", relType);
		return generateListOrAltElementLink(concept, relationComment, relType, restrictor, true);
	}


	/**
	 * Ссылка из метаинформации на понятие целевой информации: спецификатор копирования и
	 * ограничитель "только ссылка" (по такому метаотношению порождается ссылка-копия)
	 */
	@Override
	public IRelation generateListElementLinkForCopy(IConcept concept, String relationComment, boolean isFacultative)
			throws StorageException {
		ParamChecker.checkObjects("Понятие, на которое порождается ссылка", concept);
		// LINK_ONLY together with a copy specifier is the pairing that checkCanGenerateCopyLink
		// later requires for generateLinkCopy. Because of the check in
		// generateListOrAltElementLink, the target concept must not be in meta-information.
		return generateListOrAltElementLink(concept, relationComment,
				isFacultative ? RelationSpecifierType.COPY_MM : RelationSpecifierType.COPY,
				RelationRestrictorType.LINK_ONLY, false);
	}


	@Override
	public IRelation generateAltElementLinkForCopy(IConcept concept, String relationComment) throws StorageException {
		ParamChecker.checkObjects("Понятие, на которое порождается ссылка", concept);
		return generateListOrAltElementLink(concept, relationComment, RelationSpecifierType.COPY,
				RelationRestrictorType.LINK_ONLY, true);
	}


	@Override
	public IConcept generateListElementClonedSubnetwork(IConcept original, String relationComment,
			RelationSpecifierType relType, RelationRestrictorType restrictor, boolean cloneRelatedIrs)
			throws StorageException {
		ParamChecker.checkObjects("Понятие, подсеть которого клонируется", original, "Спецификатор отношения", relType);
		return generateListOrAltElementClonedSubnetwork(original, relationComment, relType, restrictor,
				cloneRelatedIrs, false);
	}


	@Override
	public IConcept generateAltElementClonedSubnetwork(IConcept original, String relationComment,
			RelationSpecifierType relType, RelationRestrictorType restrictor, boolean cloneRelatedIrs)
			throws StorageException {
		ParamChecker.checkObjects("Понятие, подсеть которого клонируется", original, "Спецификатор отношения", relType);
		// Passes the original concept itself, not its name, to the IConcept overload of
		// hasDirectSuccessorWithNameOrValue.
		if (hasDirectSuccessorWithNameOrValue(original)) {
			throw new StorageGenerateException("Невозможно выполнить порождение копии подсети понятия \"" + original
					+ "\" от понятия \"" + this + "\", поскольку среди его потомков уже существует понятие с таким "
					+ "именем или значением");
		}
		return generateListOrAltElementClonedSubnetwork(original, relationComment, relType, restrictor,
				cloneRelatedIrs, true);
	}


	/**
	 * Used by both list and alternative nonterminal generators. The terminal generators pick their
	 * specifier themselves and do not call it.
	 */
	private void checkNotAltSpecifier(RelationSpecifierType relType) throws StorageException {
		// NOT_EMPTY_SET_ALTERNATIVES is refused as an end specifier.
		if (RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES == relType) {
			throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
					"со спецификатором \"" + relType.toHumanString() + "\" " +
					"(спецификатор недопустим для конца отношения)");
		}
	}


	/**
	 * Alternative nonterminals get three checks in this order: not the alternatives specifier, not
	 * a facultative specifier, and no duplicate name among direct successors.
	 */
	private void checkCanGenerateAltNonterminal(RelationSpecifierType relType, String name) throws StorageException {
		checkNotAltSpecifier(relType);
		if (RelationSpecifierType.isFacultativeSp(relType)) {
			throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
					"факультативного понятия, состоящего в структурированном наборе " +
					"\"АЛЬТЕРНАТИВА\" (требуется нефакультативный спецификатор)");
		}
		checkNoSuccessorWithNameOrValue(name, "нетерминала с именем");
	}


	/**
	 * whatIsGenerated only fills in the message; the comparison itself is done by
	 * hasDirectSuccessorWithNameOrValue.
	 */
	private void checkNoSuccessorWithNameOrValue(String nameOrValue, String whatIsGenerated) throws StorageException {
		if (hasDirectSuccessorWithNameOrValue(nameOrValue)) {
			throw new StorageGenerateException("Невозможно выполнить порождение " + whatIsGenerated + " \""
					+ nameOrValue + "\" от понятия \"" + this + "\", поскольку среди его потомков уже существует "
					+ "понятие с таким именем или значением");
		}
	}


	/**
	 * Порождение элемента списка (варианта альтернативы) по каждому потенциальному метаотношению,
	 * ведущему в соответствующий примитив языка ИРУО. Имя (значение) задаётся либо явно, либо
	 * клонированием от исходного понятия original.
	 */
	private IConceptMetaGenerator generateListOrAltElement(String name, IConcept original, Object value,
			String comment, ConceptType conceptType, RelationSpecifierType relType, ValueType valueType,
			boolean isAltElement, String relationComment, RelationRestrictorType restrictor)
			throws StorageException {
		// Example: two potential meta-relations of this concept end at the list-element primitive
		// with the list specifier. Two concepts and two relations are then created, and only the
		// second concept is returned, with that meta-relation's end as its meta-concept.
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final Cache cache = cache();
			// Runs before the loop, so an attempt from a terminal, or one that mixes list elements
			// with alternative variants, fails before anything is created.
			checkCanGenerateFromNonterminalInMetaInformation(isAltElement);
			// cid stays 0 when nothing matches, and the check after the loop relies on that. mcid
			// holds the end of the last matching meta-relation.
			long cid = 0, mcid = 0;
			final byte metaRelationEndSp = isAltElement
					? Cache.RELATION_SP_TYPE_NOT_EMPTY_SET_ALTERNATIVES : Cache.RELATION_SP_TYPE_NOT_EMPTY_LIST;
			// A new concept is created for each matching meta-relation. Only the last one is
			// returned. When nothing matches, generation is refused with an exception.
			for (long metaRelationId : getPotentialRelationsIds()) {
				if (cache.getRelationEndSp(trid(), metaRelationId) == metaRelationEndSp &&
						isIDEALangPrimitive(cache.getRelationEndId(trid(), metaRelationId))) {
					cid = cache.createConcept(trid(), inforesourceId, conceptType.id);
					switch (conceptType) {
						case TERMINAL_SORT:
							// valueType is used only for sorts. Callers pass null for nonterminals
							// and terminal values.
							cache.setConceptTerminalSortType(trid(), cid, valueType.id);
							// the sort gets a name the same way as a nonterminal
						case NONTERMINAL:
							if (original != null) {
								cache.setConceptClonedName(trid(), cid, ((IConceptInt) original).getId());
							} else {
								cache.setConceptName(trid(), cid, name);
							}
							break;
						case TERMINAL_VALUE:
							// A terminal value gets only a value, never a name.
							if (original != null) {
								cache.setConceptTerminalValueClonedValue(trid(), cid, ((IConceptInt) original).getId());
							} else {
								cache.setConceptTerminalValueValue(trid(), cid, value);
							}
							break;
						default:
							break;
					}
					// A null comment is stored as an empty string.
					cache.setConceptComment(trid(), cid, comment == null ? "" : comment);
					// The relation runs from this concept to the new one and carries the caller's
					// specifier, restrictor marks and relation comment.
					createMetaInformationRelation(cid, metaRelationId, relType, relationComment, restrictor);
					// mcid is a primitive concept, so the returned generator's meta-concept name
					// sends it to the meta-information rule in getPotentialRelationsIds.
					mcid = cache.getRelationEndId(trid(), metaRelationId);
				}
			}
			if (cid == 0) {
				throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this
						+ "\", так как не найдено подходящее метаотношение");
			}
			// The generator keeps this inforesource, so elements generated from it land in the
			// same meta-information.
			return new ConceptGeneratorImpl(cid, inforesourceId, mcid);
		} finally {
			wl.unlock();
		}
	}


	/**
	 * Порождение ссылки - элемента списка (варианта альтернативы) на уже существующее понятие.
	 * Ссылка порождается по каждому подходящему потенциальному метаотношению; возвращается
	 * последняя порождённая связь (null, если ни одно метаотношение не подошло).
	 */
	private IRelation generateListOrAltElementLink(IConcept concept, String relationComment,
			RelationSpecifierType relType, RelationRestrictorType restrictor, boolean isAltElement)
			throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final Cache cache = cache();
			// For alternatives the target must not duplicate the name or value of a direct
			// successor. List links have no such check.
			if (isAltElement && hasDirectSuccessorWithNameOrValue(concept)) {
				throw new StorageGenerateException("Невозможно выполнить порождение ссылки на понятие \"" +
						concept + "\" от понятия \"" + this + "\", поскольку среди его потомков" +
						" уже существует понятие с таким именем или значением");
			}
			final boolean createLinkMarker = restrictor == RelationRestrictorType.LINK_ONLY
					|| restrictor == RelationRestrictorType.LINK_NEW || restrictor == RelationRestrictorType.LINK_CLONE
					|| restrictor == RelationRestrictorType.ALL;
			// && binds tighter than ||, so a link mark is refused with a copy specifier only when
			// the target concept is in meta-information, and with a sequence specifier for any
			// target.
			if (createLinkMarker && (RelationSpecifierType.isCopySp(relType) && concept.isMetaInformation()
					|| RelationSpecifierType.isSeqSp(relType))) {
				throw new StorageGenerateException("Невозможно выполнить порождение ссылки на понятие \"" +
						concept + "\" от понятия \"" + this + "\" со спецификатором \"" + relType.toHumanString() +
						"\", поскольку значение признака \"ссылка\" = \"истина\" недопустимо с данным спецификатором");
			}
			checkCanGenerateFromNonterminalInMetaInformation(isAltElement);
			final byte metaRelationEndSp = isAltElement
					? Cache.RELATION_SP_TYPE_NOT_EMPTY_SET_ALTERNATIVES : Cache.RELATION_SP_TYPE_NOT_EMPTY_LIST;
			// result stays null when no potential meta-relation matches. Unlike
			// generateListOrAltElement, no exception is thrown in that case.
			IRelation result = null;
			for (long metaRelationId : getPotentialRelationsIds()) {
				if (cache.getRelationEndSp(trid(), metaRelationId) == metaRelationEndSp &&
						isIDEALangPrimitive(cache.getRelationEndId(trid(), metaRelationId))) {
					// The relation ends at the existing concept and no new concept is created.
					// Each match adds one more relation.
					result = new RelationImpl(createMetaInformationRelation(((IConceptInt) concept).getId(),
							metaRelationId, relType, relationComment, restrictor), false);
				}
			}
			return result;
		} finally {
			wl.unlock();
		}
	}


	/**
	 * Порождение элемента (варианта) - копии понятия original, к которому затем клонируется
	 * подсеть понятия original
	 */
	private IConcept generateListOrAltElementClonedSubnetwork(IConcept original, String relationComment,
			RelationSpecifierType relType, RelationRestrictorType restrictor, boolean cloneRelatedIrs,
			boolean isAltElement) throws StorageException {
		// Holds the write lock across both steps, so no other writer can act between creating the
		// new root and cloning its subgraph. The nested generateListOrAltElement takes the lock
		// again.
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			IConceptMetaGenerator clonedRoot;
			// A root from another inforesource is recreated as a nonterminal.
			switch (original.getType()) {
				case TERMINAL_SORT:
					// The name is copied as text here, not cloned by id as in the WithClonedName
					// generators.
					clonedRoot = generateListOrAltElement(original.getName(), null, null, original.getComment(),
							ConceptType.TERMINAL_SORT, relType, original.getValueType(), isAltElement,
							relationComment, restrictor);
					break;
				case TERMINAL_VALUE:
					clonedRoot = generateListOrAltElement(null, null, original.getValue(), original.getComment(),
							ConceptType.TERMINAL_VALUE, relType, null, isAltElement, relationComment, restrictor);
					break;
				default:
					clonedRoot = generateListOrAltElement(original.getName(), null, null, original.getComment(),
							ConceptType.NONTERMINAL, relType, null, isAltElement, relationComment, restrictor);
					break;
			}
			// When several meta-relations matched, only the concept returned last receives the
			// cloned subgraph.
			cloneSubgraph(original, ((IConceptInt) clonedRoot).getId(), cloneRelatedIrs);
			return clonedRoot;
		} finally {
			wl.unlock();
		}
	}


	/**
	 * Создание отношения метаинформации от этого понятия к понятию endId по метаотношению
	 * metaRelationId с заданными спецификатором, ограничителем и комментарием
	 *
	 * @return id созданного отношения
	 */
	private long createMetaInformationRelation(long endId, long metaRelationId, RelationSpecifierType relType,
			String relationComment, RelationRestrictorType restrictor) throws StorageException {
		final Cache cache = cache();
		long relId = cache.createRelation(trid(), id, endId, cache.getInitialInforesourceId(),
				metaRelationId, relType.id, !isMetaInformation());
		// Each restrictor sets its own generation marks (link, new concept, cloned concept).
		// NONE leaves the relation without marks.
		if (restrictor != null) {
			switch (restrictor) {
				case LINK_ONLY:
					cache.markCreateLinkWhenGenerate(trid(), relId);
					break;
				case NEW_ONLY:
					cache.markCreateConceptWhenGenerate(trid(), relId);
					break;
				case CLONE_ONLY:
					cache.markCreateClonedConceptWhenGenerate(trid(), relId);
					break;
				case LINK_NEW:
					cache.markCreateLinkWhenGenerate(trid(), relId);
					cache.markCreateConceptWhenGenerate(trid(), relId);
					break;
				case LINK_CLONE:
					cache.markCreateLinkWhenGenerate(trid(), relId);
					cache.markCreateClonedConceptWhenGenerate(trid(), relId);
					break;
				case NEW_CLONE:
					cache.markCreateConceptWhenGenerate(trid(), relId);
					cache.markCreateClonedConceptWhenGenerate(trid(), relId);
					break;
				case ALL:
					cache.setAllMarks(trid(), relId);
					break;
				default:
					break;
			}
		}
		// A null or empty relation comment is not stored at all.
		if (relationComment != null && !"".equals(relationComment)) {
			cache.setRelationComment(trid(), relId, relationComment);
		}
		return relId;
	}


	// ------------------------------------------------------------------------------------
	// ***************************     ИНФОРМАЦИЯ ПРЕДМЕТНОЙ ОБЛАСТИ     ********************
	// ------------------------------------------------------------------------------------

	@Override
	public IConceptGenerator generateCopy(String metaConceptNameOrStringedValue) throws StorageException {
		// Resolves the name among the potential meta-relations. A name reached by two of them
		// throws the ambiguity exception, and a relation that is used up counts as not found.
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateCopy()", metaConceptNameOrStringedValue);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateCopy(getMetaRelationByMetaConceptName(metaConceptNameOrStringedValue));
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateCopy(IConcept metaConcept) throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateCopy()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateCopy(getMetaRelationByMetaConcept(metaConcept));
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateCopy(IRelation metaRelation) throws StorageException {
		ParamChecker.checkObjects("Метаотношение в generateCopy()", metaRelation);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// checkCanGenerateCopy admits copy and list specifiers. generate then refuses a second
			// copy and any relation marked link-only.
			checkCanGenerateCopy(metaRelation);
			return generate(metaRelation);
		} finally {
			wl.unlock();
		}
	}


	@Override
	public IConceptGenerator generatePath(String metaPath) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Путь в generatePath()", metaPath);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// Each step calls generateCopy on the concept made by the previous step. Every name in
			// metaPath must therefore be reachable from the previous concept's meta-concept
			// through a copy or list specifier.
			IConceptGenerator c = this;
			for (String metaConceptName : Pathes.split(metaPath)) {
				c = c.generateCopy(metaConceptName);
			}
			return c;
		} finally {
			wl.unlock();
		}
	}


	@Override
	public IConceptGenerator generateWithName(String metaConceptName, String name) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateWithName()", metaConceptName);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateWithName(getMetaRelationByMetaConceptName(metaConceptName), name);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateWithName(IConcept metaConcept, String name) throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateWithName()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateWithName(getMetaRelationByMetaConcept(metaConcept), name);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateWithName(IRelation metaRelation, String name) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Метаотношение в generateWithName()", metaRelation,
				"Имя в generateWithName()", name);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The name check runs before generate, so a duplicate name under a set specifier fails
			// before any concept is created. After generate, the new concept must be a
			// nonterminal.
			checkCanGenerateWithName(metaRelation, name);
			IConceptGenerator newConcept = generate(metaRelation);
			if (ConceptType.NONTERMINAL != newConcept.getType()) {
				throw new StorageGenerateException();
			}
			cache().setConceptName(trid(), ((IConceptInt) newConcept).getId(), name);
			return newConcept;
		} finally {
			wl.unlock();
		}
	}


	@Override
	public IConceptGenerator generateWithClonedName(String metaConceptName, IConcept original) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateWithClonedName()", metaConceptName);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateWithClonedName(getMetaRelationByMetaConceptName(metaConceptName), original);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateWithClonedName(IConcept metaConcept, IConcept original) throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateWithClonedName()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateWithClonedName(getMetaRelationByMetaConcept(metaConcept), original);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Как generateWithName, но имя порождённого понятия склонировано от исходного понятия
	 */
	@Override
	public IConceptGenerator generateWithClonedName(IRelation metaRelation, IConcept original) throws StorageException {
		ParamChecker.checkObjects("Метаотношение в generateWithClonedName()", metaRelation,
				"Исходное понятие в generateWithClonedName()", original);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The original's name or stringed value stands in for the name in the checks. The
			// stored name is set through the original's id.
			checkCanGenerateWithName(metaRelation, DataConverter.getConceptNameOrStringedValue(original));
			IConceptGenerator newConcept = generate(metaRelation);
			if (ConceptType.NONTERMINAL != newConcept.getType()) {
				throw new StorageGenerateException();
			}
			cache().setConceptClonedName(trid(), ((IConceptInt) newConcept).getId(), ((IConceptInt) original).getId());
			return newConcept;
		} finally {
			wl.unlock();
		}
	}


	@Override
	public IConceptGenerator generateWithValue(String metaConceptName, Object value) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateWithValue()", metaConceptName);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateWithValue(getMetaRelationByMetaConceptName(metaConceptName), value);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateWithValue(IConcept metaConcept, Object value) throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateWithValue()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateWithValue(getMetaRelationByMetaConcept(metaConcept), value);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateWithValue(IRelation metaRelation, Object value) throws StorageException {
		ParamChecker.checkObjects("Метаотношение в generateWithValue()", metaRelation,
				"Значение в generateWithValue()", value);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// Value checks: the end must be a terminal sort, the specifier neither copy nor
			// sequence, the value's text new under a set specifier, and the value compatible with
			// the sort's value type.
			checkCanGenerateWithValue(metaRelation, value);
			IConceptGenerator newConcept = generate(metaRelation);
			if (ConceptType.TERMINAL_VALUE != newConcept.getType()) {
				throw new StorageGenerateException();
			}
			cache().setConceptTerminalValueValue(trid(), ((IConceptInt) newConcept).getId(), value);
			return newConcept;
		} finally {
			wl.unlock();
		}
	}


	@Override
	public IConceptGenerator generateWithClonedValue(String metaConceptName, IConcept original) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateWithClonedValue()", metaConceptName);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateWithClonedValue(getMetaRelationByMetaConceptName(metaConceptName), original);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateWithClonedValue(IConcept metaConcept, IConcept original) throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateWithClonedValue()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateWithClonedValue(getMetaRelationByMetaConcept(metaConcept), original);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Как generateWithValue, но значение порождённого терминала склонировано от исходного понятия
	 * (его значения или, для нетерминала, имени)
	 */
	@Override
	public IConceptGenerator generateWithClonedValue(IRelation metaRelation, IConcept original) throws StorageException {
		ParamChecker.checkObjects("Метаотношение в generateWithClonedValue()", metaRelation,
				"Исходное понятие в generateWithClonedValue()", original);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// A terminal-value original contributes its value to the checks. Any other original
			// contributes its name, so the sort's value type must accept that String.
			checkCanGenerateWithValue(metaRelation, ConceptType.TERMINAL_VALUE == original.getType()
					? original.getValue() : original.getName());
			IConceptGenerator newConcept = generate(metaRelation);
			if (ConceptType.TERMINAL_VALUE != newConcept.getType()) {
				throw new StorageGenerateException();
			}
			cache().setConceptTerminalValueClonedValue(trid(), ((IConceptInt) newConcept).getId(),
					((IConceptInt) original).getId());
			return newConcept;
		} finally {
			wl.unlock();
		}
	}


	@Override
	public IConceptGenerator generateNextSeqElement(String metaConceptName) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateNextSeqElement()", metaConceptName);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateNextSeqElement(getMetaRelationByMetaConceptName(metaConceptName));
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateNextSeqElement(IConcept metaConcept) throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateNextSeqElement()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateNextSeqElement(getMetaRelationByMetaConcept(metaConcept));
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConceptGenerator generateNextSeqElement(IRelation metaRelation) throws StorageException {
		ParamChecker.checkObjects("Метаотношение в generateNextSeqElement()", metaRelation);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// Only sequence specifiers pass, and checkCanGenerate inside generate does not block
			// them, so each call adds another element.
			checkCanGenerateNextElement(metaRelation);
			return generate(metaRelation);
		} finally {
			wl.unlock();
		}
	}


	@Deprecated
	@Override
	public void generateClonedSubNetwork(String metaConceptName, IConcept sample, boolean cloneRelatedIrs)
			throws StorageException {
		// Delegates to generateSubgraphCopy and drops the returned concept.
		generateSubgraphCopy(metaConceptName, sample, cloneRelatedIrs);
	}

	@Deprecated
	@Override
	public IConcept generateClonedSubNetwork(IConcept metaConcept, IConcept sample, boolean cloneRelatedIrs)
			throws StorageException {
		return generateSubgraphCopy(metaConcept, sample, cloneRelatedIrs);
	}

	@Deprecated
	@Override
	public IConcept generateClonedSubNetwork(IRelation metaRelation, IConcept sample, boolean cloneRelatedIrs)
			throws StorageException {
		return generateSubgraphCopy(metaRelation, sample, cloneRelatedIrs);
	}

	@Deprecated
	@Override
	public void generateClonedSubNetwork(IConcept sample, boolean includeTransitive, boolean cloneRelatedIrs)
			throws StorageException {
		// This void variant also discards the result of generateSubgraphCopy.
		generateSubgraphCopy(sample, includeTransitive, cloneRelatedIrs);
	}

	@Override
	public IConcept generateSubgraphCopy(String metaConceptName, IConcept sample, boolean cloneRelatedIrs)
			throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateSubgraphCopy()", metaConceptName);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateSubgraphCopy(getMetaRelationByMetaConceptName(metaConceptName), sample, cloneRelatedIrs);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IConcept generateSubgraphCopy(IConcept metaConcept, IConcept sample, boolean cloneRelatedIrs)
			throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateSubgraphCopy()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateSubgraphCopy(getMetaRelationByMetaConcept(metaConcept), sample, cloneRelatedIrs);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Порождение по метаотношению понятия по образцу sample (с его именем или значением, если
	 * спецификатор это допускает) и клонирование к нему подсети образца
	 *
	 * @param cloneRelatedIrs включать ли в копию ветки по ссылкам в другие инфоресурсы
	 */
	@Override
	public IConcept generateSubgraphCopy(IRelation metaRelation, IConcept sample, boolean cloneRelatedIrs)
			throws StorageException {
		ParamChecker.checkObjects("Метаотношение в generateSubgraphCopy()", metaRelation,
				"Понятие-образец в generateSubgraphCopy()", sample);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The sample's name or value is applied first. InforesourceClone then copies the
			// sample's subnetwork under the new concept in this inforesource.
			IConceptGenerator newConcept = generateBySample(metaRelation, sample);
			cloneSubgraph(sample, ((IConceptInt) newConcept).getId(), cloneRelatedIrs);
			return newConcept;
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Метаотношение определяется по метапонятию образца sample
	 *
	 * @param includeTransitive копировать ли подсеть образца (иначе порождается только само понятие)
	 * @param cloneRelatedIrs   включать ли в копию ветки по ссылкам в другие инфоресурсы
	 */
	@Override
	public IConcept generateSubgraphCopy(IConcept sample, boolean includeTransitive, boolean cloneRelatedIrs)
			throws StorageException {
		ParamChecker.checkObjects("Понятие-образец в generateSubgraphCopy()", sample);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The meta-relation is found from the sample's meta-concept among this concept's
			// potential meta-relations. If there is none, the not-found exception is thrown; if
			// there are two, the ambiguity exception.
			IRelation metaRelation = getMetaRelationByMetaConcept(sample.getMetaConcept());
			if (includeTransitive) {
				return generateSubgraphCopy(metaRelation, sample, cloneRelatedIrs);
			}
			// Without includeTransitive only the concept itself is created, carrying the sample's
			// name or value.
			return generateBySample(metaRelation, sample);
		} finally {
			wl.unlock();
		}
	}

	private IConceptGenerator generateBySample(IRelation metaRelation, IConcept sample) throws StorageException {
		// Copy and sequence specifiers fix the name or value themselves. Otherwise the sample's
		// name or value is taken, and under a set specifier it must be new among the siblings.
		final boolean takeSampleNameOrValue = !metaRelation.isCopySp() && !metaRelation.isSeqSp();
		// Example: the sample is named "x" under a set specifier, and a child made through the
		// same meta-relation already has the name "x". The check throws before generate runs.
		if (takeSampleNameOrValue && metaRelation.isSetSp()) {
			checkCanGenerateWithThisNameOrValue(metaRelation, DataConverter.getConceptNameOrStringedValue(sample));
		}
		IConceptGenerator newConcept = generate(metaRelation);
		if (takeSampleNameOrValue) {
			final long newId = ((IConceptInt) newConcept).getId();
			// The name or value is copied only between matching kinds: a nonterminal-kind sample
			// to a new nonterminal, or a terminal value to a new terminal value. Any other pairing
			// leaves the new concept as generate made it.
			if (ConceptType.NONTERMINAL == newConcept.getType() && ConceptType.isNonterminal(sample.getType())) {
				cache().setConceptName(trid(), newId, sample.getName());
			} else if (ConceptType.TERMINAL_VALUE == newConcept.getType()
					&& ConceptType.TERMINAL_VALUE == sample.getType()) {
				cache().setConceptTerminalValueValue(trid(), newId, sample.getValue());
			}
		}
		return newConcept;
	}

	private void cloneSubgraph(IConcept sample, long targetConceptId, boolean cloneRelatedIrs) throws StorageException {
		Set<Long> visitedConcepts = new HashSet<Long>();
		// The sample is marked visited first, so a cycle back to it leads to the new concept.
		visitedConcepts.add(((IConceptInt) sample).getId());
		// inforesourceId is the target inforesource for the copy, so the cloned concepts go into
		// this generator's inforesource.
		new InforesourceClone().cloneSubNetworks((IConceptInt) sample, inforesourceId, targetConceptId,
				visitedConcepts, cloneRelatedIrs, null);
	}


	@Override
	public IRelation generateLink(String metaConceptName, IConcept concept) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateLink()", metaConceptName);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateLink(getMetaRelationByMetaConceptName(metaConceptName), concept);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IRelation generateLink(IConcept metaConcept, IConcept concept) throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateLink()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateLink(getMetaRelationByMetaConcept(metaConcept), concept);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IRelation generateLink(IRelation metaRelation, IConcept concept) throws StorageException {
		ParamChecker.checkObjects("Метаотношение в generateLink()", metaRelation,
				"Понятие, на которое порождается ссылка, в generateLink()", concept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The checks run in this order: the specifier must allow links; the target's
			// meta-concept must match the relation's end, and under a set specifier its name must
			// be new; finally, a copy or exactly-one relation must not have been used yet.
			checkCanStartGenerateLink(metaRelation);
			checkCanGenerateLinkToConcept(metaRelation, concept);
			checkCanGenerate(metaRelation);
			return generateLinkToConcept(metaRelation, concept);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IRelation generateLink(String metaConceptName, IInforesource inforesource) throws StorageException {
		// Only the inforesource is checked here. The name is checked by the overload called next,
		// which links to the inforesource's root.
		ParamChecker.checkObjects("Инфоресурс в generateLink()", inforesource);
		return generateLink(metaConceptName, ((IInforesourceInt) inforesource).getRoot());
	}

	@Override
	public IRelation generateLink(IRelation metaRelation, IInforesource inforesource) throws StorageException {
		ParamChecker.checkObjects("Инфоресурс в generateLink()", inforesource);
		// Links to the inforesource's root, and the meta-relation overload then checks that root
		// against the relation's end.
		return generateLink(metaRelation, ((IInforesourceInt) inforesource).getRoot());
	}


	@Override
	public IRelation generateLinkCopy(final String metaConceptName) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateLinkCopy()", metaConceptName);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateLinkCopy(getMetaRelationByMetaConceptName(metaConceptName));
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IRelation generateLinkCopy(IConcept metaConcept) throws StorageException {
		ParamChecker.checkObjects("Метапонятие в generateLinkCopy()", metaConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			return generateLinkCopy(getMetaRelationByMetaConcept(metaConcept));
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IRelation generateLinkCopy(IRelation metaRelation) throws StorageException {
		ParamChecker.checkObjects("Метаотношение в generateLinkCopy()", metaRelation);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The relation needs a copy specifier and the create-link mark, and its end must be
			// neither structuring primitive. checkCanGenerate then allows the copy link only once.
			checkCanGenerateCopyLink(metaRelation);
			checkCanGenerate(metaRelation);
			// A copy link points at the meta-relation's own end concept, that is, the concept of
			// the target information the meta-relation leads to.
			return generateLinkToConcept(metaRelation, metaRelation.getEnd());
		} finally {
			wl.unlock();
		}
	}


	/**
	 * The link is made through the first potential relation with the id of metaRelation. A
	 * relation that is already used up is no longer in the list and ends in the exception.
	 */
	private IRelation generateLinkToConcept(IRelation metaRelation, IConcept concept) throws StorageException {
		// Matching is by meta-relation id, not by object identity, so a relation obtained from any
		// lookup works.
		final long metaRelId = ((IRelationInt) metaRelation).getId();

		for (IPotentialRelationGenerator rel : getPotentialRelations()) {
			if (rel.getMetaRelationId() == metaRelId) {
				return rel.generateLink(concept);
			}
		}
		throw new StorageGenerateException("Невозможно породить ссылку от понятия \"" + this + "\" к понятию \""
				+ concept + "\" по метаотношению " + metaRelation);
	}

	@Override
	public IRelation generateULink(String metaConceptName, IConcept concept) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateULink()", metaConceptName,
				"Понятие, на которое порождается ссылка, в generateULink()", concept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The intermediate concept comes from generateCopy, so the name must lead through a
			// copy or list specifier. The meta-relations counted below are those of this new
			// concept.
			IConceptGenerator c = generateCopy(metaConceptName);
			IRelation[] r = c.getPotentialMetaRelations();
			// Zero usable relations fails in the same way as several.
			if (r.length != 1) {
				throw new StorageGenerateException("Невозможно выполнить порождение вложенной ссылки от понятия \""
						+ this + "\" без указания конкретного целевого метапонятия/метаотношения, " +
						"так как из промежуточного метапонятия \"" + metaConceptName + "\" исходит несколько " +
						"метаотношений, по которым возможно порождение");
			}
			// The link goes through the only potential relation of the intermediate concept, with
			// the same checks as generateLink.
			return c.generateLink(r[0], concept);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IRelation generateULink(String metaConceptName, IInforesource inforesource) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя метапонятия в generateULink()", metaConceptName,
				"Инфоресурс в generateULink()", inforesource);
		return generateULink(metaConceptName, ((IInforesourceInt) inforesource).getRoot());
	}


	private IConceptGenerator generate(final IRelation metaRelation) throws StorageException {
		// Before looking for the potential relation, this refuses a second exactly-one or copy
		// generation and any relation marked link-only.
		checkCanGenerate(metaRelation);
		checkDoNotHaveToCreateLink(metaRelation);
		final long metaRelId = ((IRelationInt) metaRelation).getId();

		// The meta-relation must still be in the potential list. A relation that was used up under
		// a non-repeatable specifier, or that was pruned as the other structuring primitive, leads
		// to the exception below.
		for (IPotentialRelationGenerator rel : getPotentialRelations()) {
			if (metaRelId == rel.getMetaRelationId()) {
				return rel.generate();
			}
		}
		throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this
				+ "\" по метаотношению " + metaRelation);
	}


	// ----------------------------------------------------------------------------------------------
	// *************************************     ЕДИНЫЙ БЛОК     ***************************************
	// ----------------------------------------------------------------------------------------------

	@Override
	public IConcept getMetaConcept() {
		// A plain ConceptImpl, not a generator, built from the stored id.
		return new ConceptImpl(metaConceptId);
	}

	@Override
	protected long getMetaConceptId() {
		// Returns the stored id, so every meta-relation lookup starts from the meta-concept given
		// to the constructor.
		return metaConceptId;
	}

	@Override
	protected RelationImpl makeRelationObject(long relationId, boolean isOut) throws StorageException {
		// isOut is ignored. Every relation, incoming or outgoing, becomes a RelationGeneratorImpl,
		// so the concepts reached through it in the same inforesource are generators too.
		return new RelationGeneratorImpl(relationId, inforesourceId);
	}


	// ----------------------------------------------------------------------------------------------
	// ****************************************     ПРОВЕРКИ     ***************************************
	// ----------------------------------------------------------------------------------------------


	private void checkCanGenerate(IRelation metaRelation) throws StorageException {
		// With a copy or exactly-one specifier, any existing child made through the same
		// meta-relation blocks a second generation. Other specifiers allow repeats.
		if (metaRelation.isCopySp() || metaRelation.isOneSp()) {
			// Any existing outgoing relation through this meta-relation counts, whether it was
			// created as a new concept or as a link.
			if (hasOutcomingRelation(metaRelation)) {
				throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
						"по метаотношению " + metaRelation + ", " +
						"так как такое единственно-возможное порождение уже выполнено");
			}
		}
	}


	private void checkDoNotHaveToCreateLink(IRelation metaRelation) throws StorageException {
		// Uses a separate exception class, so callers can tell a link-only refusal apart from
		// other generation errors.
		if (metaRelation.mustCreateLink()) {
			throw new StorageGenerateLinkException("Невозможно выполнить порождение нового понятия от понятия \"" + this
					+ "\" по метаотношению " + metaRelation + ", так как по данному " +
					"метаотношению допустимо только создание ссылки на уже существующее понятие");
		}
	}


	private void checkSameValueType(IRelation metaRelation, Object value) throws StorageException {
		// проверяем, что value подходит под тип значения метапонятия-конца
		ValueType valueType = metaRelation.getEnd().getValueType();
		// A null value type on the end concept also refuses the value.
		if (valueType == null || !valueType.compatible(value)) {
			throw new StorageGenerateException("Невозможно выполнить порождение с присвоением значения от понятия \""
					+ this + "\" по метаотношению " + metaRelation + ", так как тип значения порождаемого понятия \"" +
					value + "\" не соответствует заданному в метапонятии типу значения");
		}
	}


	private void checkCanStartGenerateLink(IRelation metaRelation) throws StorageException {
		// Copy and sequence specifiers never accept an ordinary link; copy links go through
		// generateLinkCopy instead.
		if (metaRelation.isCopySp() || metaRelation.isSeqSp()) {
			throw new StorageGenerateException("Невозможно выполнить порождение ссылки от понятия \"" + this + "\" " +
					"по метаотношению " + metaRelation + ", " +
					"так как по данному метаотношению запрещено порождать ссылку");
		}
	}


	private void checkCanGenerateCopyLink(IRelation metaRelation) throws StorageException {
		// The relation needs a copy specifier and the create-link mark, and an end equal to the
		// list-element or alternative-variant concept is refused.
		long metaEndId = ((IConceptInt) metaRelation.getEnd()).getId();
		if (!metaRelation.isCopySp() || !metaRelation.mustCreateLink() ||
				metaEndId == getListElementConceptId() || metaEndId == getAltVariantConceptId()) {
			throw new StorageGenerateException("Невозможно выполнить порождение ссылки-копии от понятия \"" + this
					+ "\" по метаотношению " + metaRelation + " на понятие " + metaRelation.getEnd() + " так как " +
					"такую ссылку можно сделать только по отношению-прототипу," +
					" которое имеет спецификатор \"" + RelationSpecifierType.COPY.toHumanString() +
					"\"" + " или \"" + RelationSpecifierType.COPY_MM.toHumanString() + "\"" +
					" и при этом связывает понятие из метаинформации с понятием в информации");
		}
	}


	// проверяет, что метапонятие ссылаемого понятия совпадает с концом метаотношения
	private void checkCanGenerateLinkToConcept(IRelation metaRelation, IConcept concept) throws StorageException {
		// Under a set specifier the linked concept's name or value must be new among the children
		// made through this meta-relation, just as for generated concepts.
		if (metaRelation.isSetSp()) {
			checkCanGenerateWithThisNameOrValue(metaRelation, DataConverter.getConceptNameOrStringedValue(concept));
		}
		IConcept endMetaConcept = metaRelation.getEnd();

		// When the meta-relation ends at the initial inforesource's root, any target concept is
		// accepted.
		if (!endMetaConcept.is(cache().getInitialInforesourceRootId())) {
			if (ConceptType.ROOT == concept.getType()) {
				IInforesource metaIr = concept.getInforesource().getMetaInforesource();
				// For a root target, the root of its meta-inforesource must match the relation's
				// end. When that meta-inforesource's own meta is not the initial inforesource,
				// the check moves one level further up.
				if (!metaIr.getMetaInforesource().is(cache().getInitialInforesourceId())) {
					metaIr = metaIr.getMetaInforesource();
				}
				IConcept metaForLinkedConcept = ((IInforesourceInt) metaIr).getRoot();
				if (!metaForLinkedConcept.is(endMetaConcept)) {
					throw new StorageGenerateException("Невозможно выполнить порождение ссылки от понятия \"" + this
							+ "\" на понятие \"" + concept + "\" по метаотношению " + metaRelation + ", " +
							"так как ссылаемое понятие имеет несовпадающее метапонятие (\"" + metaForLinkedConcept + "\")");
				}
			} else {
				// For a non-root target the meta-concept comes from the target itself. Null means
				// the concept has no incoming relations.
				IConcept metaForLinkedConcept = concept.getMetaConcept();
				if (metaForLinkedConcept == null) {
					throw new StorageGenerateException("Невозможно выполнить порождение ссылки от понятия \"" + this
							+ "\" на понятие \"" + concept + "\", так как ссылаемое понятие является несвязанным " +
							"(не имеет входящих отношений)");
				}
				// The end may equal either the meta-concept of the target or the root of the
				// meta-inforesource of that meta-concept's inforesource.
				IConcept metaMetaForLinkedConcept = ((IInforesourceInt) metaForLinkedConcept.getInforesource()
						.getMetaInforesource()).getRoot();
				// Example: the end meta-concept is M. A target whose meta-concept is M passes, and
				// so does a target whose meta-concept lies in an inforesource whose
				// meta-inforesource has M as its root.
				if (!endMetaConcept.is(metaForLinkedConcept) && !endMetaConcept.is(metaMetaForLinkedConcept)) {
					throw new StorageGenerateException("Невозможно выполнить порождение ссылки от понятия \"" + this
							+ "\" на понятие \"" + concept + "\" по метаотношению " + metaRelation + ", " +
							"так как ссылаемое понятие имеет несовпадающее метапонятие (\"" + metaForLinkedConcept + "\")");
				}
			}
		}
	}


	private void checkCanGenerateWithName(IRelation metaRelation, String name) throws StorageException {
		// Name checks: the end must be a nonterminal and the specifier neither copy nor sequence.
		// Set specifiers also require a new name.
		if (metaRelation.getEnd().isTerminal()) {
			throw new StorageGenerateException("Невозможно выполнить порождение с присвоением имени от понятия \""
					+ this + "\" по метаотношению " + metaRelation + ", так как конец данного метаотношения не является "
					+ "нетерминалом");
		}
		if (metaRelation.isCopySp() || metaRelation.isSeqSp()) {
			throw new StorageGenerateException("Невозможно выполнить порождение с присвоением имени от понятия \""
					+ this + "\" по метаотношению " + metaRelation + ", так как конец данного метаотношения имеет " +
					"спецификатор \"" + metaRelation.getEndSp().toHumanString() + "\"" +
					"(порождение с присвоением имени допускается только при наличии " +
					"одного из спецификаторов: " +
					"\"" + RelationSpecifierType.EXACTLY_ONE.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.NOT_EMPTY_LIST.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.NOT_EMPTY_LIST_MM.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.NOT_EMPTY_SET.toHumanString() + "\"," +
					"\"" + RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString() + "\")");
		}
		if (metaRelation.isSetSp()) {
			checkCanGenerateWithThisNameOrValue(metaRelation, name);
		}
	}


	private void checkCanGenerateWithValue(IRelation metaRelation, Object value) throws StorageException {
		if (ConceptType.TERMINAL_SORT != metaRelation.getEnd().getType()) {
			throw new StorageGenerateException("Невозможно выполнить порождение с присвоением значения от понятия \""
					+ this + "\" по метаотношению " + metaRelation + ", так как конец данного метаотношения не является "
					+ "терминалом-сортом");
		}
		if (metaRelation.isCopySp() || metaRelation.isSeqSp()) {
			throw new StorageGenerateException("Невозможно выполнить порождение с присвоением значения от понятия \""
					+ this + "\" по метаотношению " + metaRelation + ", так как конец данного метаотношения имеет " +
					"спецификатор \"" + metaRelation.getEndSp().toHumanString() + "\")" +
					"(порождение с присвоением значения допускается только при наличии одного из спецификаторов: " +
					"\"" + RelationSpecifierType.EXACTLY_ONE.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.NOT_EMPTY_LIST.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.NOT_EMPTY_LIST_MM.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.NOT_EMPTY_SET.toHumanString() + "\"," +
					"\"" + RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString() + "\")");
		}
		if (metaRelation.isSetSp()) {
			checkCanGenerateWithThisNameOrValue(metaRelation, DataConverter.getStringedValue(value));
		}
		checkSameValueType(metaRelation, value);
	}


	private void checkCanGenerateWithThisNameOrValue(IRelation metaRelation, String strNameOrValue)
			throws StorageException {
		// Example: children "a" and "b" were made through metaRelation. A new "a" is refused and
		// "c" passes, while children made through other meta-relations are ignored. The comparison
		// is exact String equality.
		for (IRelationInt rel : getOutcomingRelations()) {
			if (metaRelation.is(rel.getMetaRelation())
					&& strNameOrValue.equals(DataConverter.getConceptNameOrStringedValue(rel.getEnd()))) {
				throw new StorageGenerateException("Невозможно выполнить порождение понятия с именем/значением \""
						+ strNameOrValue + "\" от понятия \"" + this + "\" по метаотношению " + metaRelation
						+ ", так как имена/значения порождаемых по метаотношению со спецификатором \""
						+ metaRelation.getEndSp().toHumanString() + "\" понятий должны быть попарно различны");
			}
		}
	}


	private void checkCanGenerateCopy(IRelation metaRelation) throws StorageException {
		// Copy generation is allowed only through copy or list specifiers.
		if (!metaRelation.isCopySp() && !metaRelation.isListSp()) {
			throw new StorageGenerateException("Невозможно выполнить порождение копированием от понятия \"" + this
					+ "\" по метаотношению " + metaRelation + ", так как данное метаотношение имеет спецификатор конца " +
					"\"" + metaRelation.getEndSp().toHumanString() + "\" " +
					"(порождение копированием допускается только при наличии одного из спецификаторов: " +
					"\"" + RelationSpecifierType.COPY.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.COPY_MM.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.NOT_EMPTY_LIST.toHumanString() + "\", " +
					"\"" + RelationSpecifierType.NOT_EMPTY_LIST_MM.toHumanString() + "\")");
		}
	}


	private void checkCanGenerateNextElement(IRelation metaRelation) throws StorageException {
		if (!metaRelation.isSeqSp()) {
			throw new StorageGenerateException("Невозможно выполнить порождение очередного элемента последовательности "
					+ "от понятия \"" + this + "\" по метаотношению " + metaRelation + ", так как данное метаотношение "
					+ "имеет недопустимый спецификатор конца \"" + metaRelation.getEndSp().toHumanString() + "\" " +
					"(порождение очередного элемента последовательности допускается только при наличии спецификатора " +
					"\"" + RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString() + "\" или \""
					+ RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "\" )");
		}
	}


	/**
	 * Проверка, что порождение в метаинформации идёт от нетерминала и не смешивает элементы
	 * списка и варианты альтернативы
	 *
	 * @param isAltElement порождается ли вариант альтернативы
	 */
	private void checkCanGenerateFromNonterminalInMetaInformation(boolean isAltElement) throws StorageException {
		// metaRelationEndSp and exceptionMessage describe the kind being generated. A first
		// structuring child whose specifier differs from it blocks the generation.
		final Cache cache = cache();
		byte metaRelationEndSp = Cache.RELATION_SP_TYPE_NOT_EMPTY_LIST;
		String exceptionMessage = "Невозможно выполнить порождение по примитиву \"описать элемент списка\"";
		if (isAltElement) {
			metaRelationEndSp = Cache.RELATION_SP_TYPE_NOT_EMPTY_SET_ALTERNATIVES;
			exceptionMessage = "Невозможно выполнить порождение по примитиву \"описать вариант альтернативы\"";
		}
		// Uses the first child generated through either structuring primitive. A child whose
		// meta-relation has the other end specifier and ends at a primitive blocks mixing list
		// elements with alternative variants. A concept with no children passes.
		long[] relations = cache.getOutcomingRelationsIds(trid(), id);
		if (relations.length > 0) {
			int firstMetaGeneration = getFirstRelInMetaGeneration(relations);
			// A negative index means no child uses a structuring primitive, so the mixing check is
			// skipped.
			if (firstMetaGeneration >= 0) {
				long metaRelId = cache.getMetaRelationId(trid(), relations[firstMetaGeneration]);
				if (cache.getRelationEndSp(trid(), metaRelId) != metaRelationEndSp &&
						isIDEALangPrimitive(cache.getRelationEndId(trid(), metaRelId))) {
					throw new StorageGenerateException(exceptionMessage);
				}
			}
		}
		// 2 - терминал-сорт, 3 - терминал-значение
		final byte conceptType = cache.getConceptType(trid(), id);
		// The terminal check comes after the mixing check and throws a plain StorageException
		// rather than StorageGenerateException.
		if (Cache.CONCEPT_TYPE_TERMINAL_SORT == conceptType || Cache.CONCEPT_TYPE_TERMINAL_VALUE == conceptType) {
			throw new StorageException("Невозможно выполнить порождение от понятия \"" + this
					+ "\", так как оно является терминалом");
		}
	}

	/**
	 * Получение метаотношения, исходящего от метапонятия данного понятия и ведущего в заданное
	 * метапонятие
	 */
	private IRelation getMetaRelationByMetaConcept(IConcept metaConcept) throws StorageException {
		// Searches only the potential meta-relations, so relations that are used up or pruned are
		// invisible here and end in the not-found exception, not in a specifier error.
		IRelation foundRel = null;

		for (IRelation rel : getPotentialMetaRelations()) {
			if (rel.getEnd().is(metaConcept)) {
				// A second matching relation throws StorageGenerationAmbiguityException, and the
				// caller must then use the IRelation overload.
				if (foundRel != null) {
					throw new StorageGenerationAmbiguityException("Невозможно выполнить порождение от понятия \""
							+ this + "\" по метапонятию \"" + metaConcept + "\", " +
							"как в данное метапонятие входят несколько отношений " +
							"(необходимо указать конкретное)");
				}
				foundRel = rel;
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
	 * Получение метаотношения, исходящего от метапонятия данного понятия и ведущего в метапонятие
	 * с заданным именем или значением
	 */
	private IRelation getMetaRelationByMetaConceptName(String metaConceptNameOrStringedValue) throws StorageException {
		// The requested name is first passed through alias() from the parent class. Each end's
		// name or stringed value is then compared with it exactly.
		final String metaName = alias(metaConceptNameOrStringedValue);
		IRelation foundRel = null;

		for (IRelation rel : getPotentialMetaRelations()) {
			if (metaName.equals(getNameOrValue(((IConceptInt) rel.getEnd()).getId()))) {
				if (foundRel != null) {
					throw new StorageGenerationAmbiguityException("Невозможно выполнить порождение от понятия \""
							+ this + "\" по имени/значению метапонятия \"" + metaName + "\", " +
							"так как в данное метапонятие входят несколько отношений " +
							"(необходимо указать конкретное)");
				}
				foundRel = rel;
			}
		}
		if (foundRel != null) {
			return foundRel;
		}
		throw new StorageGenerateException("Невозможно выполнить порождение от понятия \"" + this + "\" " +
				"по имени/значению метапонятия \"" + metaName + "\", " +
				"так как не найдено метаотношение, ведущее к этому метапонятию " +
				"(отсутствует или уже не может быть использовано для порождения)");
	}


	/**
	 * Returns the index in relations of the first child whose meta-relation ends at the
	 * list-element or alternative-variant concept, or -1 when there is none.
	 */
	private int getFirstRelInMetaGeneration(long[] relations) throws StorageException {
		final Cache cache = cache();
		final long listElementConceptId = getListElementConceptId();
		final long altVariantConceptId = getAltVariantConceptId();
		// -1 means no child uses either primitive.
		for (int i = 0; i < relations.length; i++) {
			long endMetaCId = cache.getRelationEndId(trid(), cache.getMetaRelationId(trid(), relations[i]));
			if (endMetaCId == listElementConceptId || endMetaCId == altVariantConceptId) {
				return i;
			}
		}
		return -1;
	}

}
