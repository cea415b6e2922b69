/*
 * Structural operations on information-resource networks held in the storage cache: deep
 * comparison of two concept subnetworks, cloning of resources with their subnetworks, checking a
 * resource against the requirements of its meta resource, building a concept's path back to its
 * axiom, and finding a resource's domain and section in the fund structure. The comparison and the
 * completeness check share the visitedConceptPairs list, which each public entry point clears
 * before recursing, so calls on one instance must not overlap. Cloning shares matchedConcepts and
 * postponedRelsInIrs: cloneInforesources clones the subtree under each resource's axiom and only
 * then creates the relations between resources of the same batch. The path and fund helpers are
 * static and keep no state.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;

/**
 * Содержит набор утилит для работы с информационным ресурсом на уровне сети-подсети
 * 
 */
public class InforesourceUtils extends CacheObject {
	/**
	 * Concept-id pairs already under comparison or check: (left, right) for subnetwork comparison,
	 * (meta, target) for the completeness check. Lookups go through ArrayList and Pair.equals, so
	 * each contains or remove is a linear scan.
	 */
	private ArrayList<Pair> visitedConceptPairs = new ArrayList<>();
	
	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null never are, otherwise equals
	 * of the first value decides.
	 */
	public static boolean isEqValues(Object value1, Object value2) {
		return value1 == null ? value2 == null : value1.equals(value2);
	}
	
	/**
	 * Axiom names stay significant here, so two axiom ends match only when they are equal.
	 */
	public boolean isEqualSubNetworks(IConcept left, IConcept right) throws StorageException {
		return isEqualSubNetworks(left, right, false);
	}

	/**
	 * Returns false if either side is null and true at once for the same object; otherwise the
	 * pair list is reset so pairs left by an earlier call can't count as already matched.
	 */
	public boolean isEqualSubNetworks(IConcept left, IConcept right, boolean skipAxiomNames) throws StorageException {
		visitedConceptPairs.clear();
		return left != null && right != null && (left == right || __isEqualSubNetworks(left, right, skipAxiomNames));
	}
	
	/**
	 * Two subnetworks are equal when their outgoing relations pair one to one, each pair having
	 * equal relations, proto relations and proto ends and equal ends whose own subnetworks are
	 * equal; with skipAxiomNames any two axiom concepts count as equal. A pair already on the
	 * visited list is taken as equal, which ends recursion on cycles.
	 */
	private boolean __isEqualSubNetworks(IConcept left, IConcept right, boolean skipAxiomNames) throws StorageException {
		IRelation[] leftRelations = left.getOutcomingRelations();
		IRelation[] rightRelations = right.getOutcomingRelations();
		
		// Each left relation consumes at most one right relation, so with equal counts the pool
		// below empties only if every left relation found a partner.
		if(leftRelations.length != rightRelations.length) return false;
		
		// Right relations still unmatched; a matched one is removed so it can't pair with a second
		// left relation.
		Vector<IRelation> rel = new Vector<IRelation>(rightRelations.length);
		rel.addAll(Arrays.asList(rightRelations));
	
		for(IRelation lRel : leftRelations) {
			IConcept lConc = lRel.getEnd();
			IRelation lmRel = lRel.getProtoRelation();
			IConcept lmConc = lmRel.getEnd();
			
			int relIndexToRemove = -1;

			for(int relIndex = 0; relIndex < rel.size(); relIndex++) {
				IRelation rRel = rel.get(relIndex);
				IConcept rConc = rRel.getEnd();
				IRelation rmRel = rRel.getProtoRelation();
				IConcept rmConc = rmRel.getEnd();

				// Relation, proto relation and proto end must agree before the ends themselves are
				// compared.
				boolean initCheck = lRel.equals(rRel) && lmRel.equals(rmRel) && (lmConc.equals(rmConc)
						|| lmConc.getType() == ConceptType.AXIOM && rmConc.getType() == ConceptType.AXIOM && skipAxiomNames);

				// Ends with the same id are the same concept, so they match without recursion.
				if(initCheck && ((IConceptInt)lConc).getId() == ((IConceptInt)rConc).getId()) {
					relIndexToRemove = relIndex;
					break;
				}
				else if(initCheck && (lConc.equals(rConc)
						|| lConc.getType() == ConceptType.AXIOM && rConc.getType() == ConceptType.AXIOM && skipAxiomNames)) {
					// Tentative choice; reset below if the deeper comparison fails.
					relIndexToRemove = relIndex;

					// The pair is being compared higher up the recursion (a cycle) or matched
					// earlier, so it is accepted without recursing again.
					if(visitedConceptPairs.contains(new Pair(((IConceptInt)lConc).getId(), ((IConceptInt)rConc).getId())))
						break;
					else {
						// Recorded before recursing so a cycle back to this pair stops the
						// recursion.
						visitedConceptPairs.add(new Pair(((IConceptInt)lConc).getId(), ((IConceptInt)rConc).getId()));

						if(__isEqualSubNetworks(lConc, rConc, skipAxiomNames))
							break;
						else {
							// Deeper subnetworks differ: drop the candidate and its pair, then
							// keep scanning the remaining right relations.
							relIndexToRemove = -1;
							visitedConceptPairs.remove(new Pair(((IConceptInt)lConc).getId(), ((IConceptInt)rConc).getId()));
						}
					}
				}
			}

			// A left relation without a partner leaves the pool unchanged, which keeps the final
			// size above zero.
			if(relIndexToRemove > -1)
				rel.remove(relIndexToRemove);
		}
		
		return rel.size() == 0;
	}

	/**
	 * Source concept id to the id of its clone; written when a concept's subtree is cloned and
	 * read when a relation leads back to a visited concept or a postponed relation is created.
	 */
	private Map<Long, Long> matchedConcepts = new HashMap<>();
	private Map<Long, Long> postponedRelsInIrs = new HashMap<>(); // id delayed relation, id target Inforesource; used when cloning IRs together

	/**
	 * Clones the subnetwork under sourceConcept beneath the existing concept targetConceptId. With
	 * an empty set of co-cloned resources nothing is postponed: ends in other resources are cloned
	 * into the target when cloneRelatedIrs is set, otherwise referenced in place. Every id in
	 * visitedSourceConcepts needs a clone in matchedConcepts, since a relation to it links to that
	 * clone.
	 */
	public void cloneSubNetworks(IConcept sourceConcept,
								 long targetInforesourceId, long targetConceptId,
								 Set<Long> visitedSourceConcepts,
								 boolean cloneRelatedIrs)
			throws StorageException
	{
		cloneSubNetworks(sourceConcept, targetInforesourceId, targetConceptId, visitedSourceConcepts, cloneRelatedIrs,
				new HashSet<>());
	}
													 
	/**
	 * Depth-first clone: each outgoing relation's end is linked to its existing clone, cloned
	 * anew, referenced in place or postponed, and unless postponed a matching relation is created
	 * from targetConceptId.
	 */
	private void cloneSubNetworks(IConcept sourceConcept,
							long targetInforesourceId, long targetConceptId,
							Set<Long> visitedSourceConcepts,
							boolean cloneRelatedIrs,
							Set<Long> sourceIrIds)
			throws StorageException
	{
		// Recorded first so relations leading back to this concept from deeper in the recursion
		// find its clone.
		matchedConcepts.put(((IConceptInt) sourceConcept).getId(), targetConceptId);

		for (IRelation outRel : sourceConcept.getOutcomingRelations()) {
			IConcept endC = outRel.getEnd();
			long endCid = ((IConceptInt) endC).getId(); // ID концепта, который клонируется или на использование которого ставится ссылка
			long toClonedConceptId = 0; // ID нового концепта, который является клоном endCid

			if (visitedSourceConcepts.contains(endCid)) { // это ссылка на концепт, который был раньше - ставится ссылка
				// A concept is marked visited just before the recursive call that records its
				// clone, so the mapping exists here.
				toClonedConceptId = matchedConcepts.get(endCid);
			} else {
				// True when the end belongs to a resource of the current batch; always false from
				// the public overload, which passes an empty set.
				boolean endCirIdInsourceIrIds = sourceIrIds.contains(((IInforesourceInt)endC.getInforesource()).getId());
				// clones the concept if it is in the current IR, or if cloneRelatedIrs==true and its IR is not among the cloned ones
				if (endC.getInforesource().is(sourceConcept.getInforesource()) || cloneRelatedIrs && !endCirIdInsourceIrIds)
				{ // клонирование понятия
					// Axiom ends are created with the literal type code 1 rather than their own
					// type id; every other type keeps its id.
					if (ConceptType.AXIOM != endC.getType())
						toClonedConceptId = cache().createConcept(trid(), targetInforesourceId, endC.getType().id);
					else
						toClonedConceptId = cache().createConcept(trid(), targetInforesourceId, (byte) 1);
					// TERMINAL_SORT has no break, so a sort gets its value type and its name; a
					// terminal value gets only its value, and any other type neither, before the
					// comment is copied.
					switch (endC.getType()) {
					case TERMINAL_SORT:
						cache().setConceptTerminalSortType(trid(), toClonedConceptId, endC.getValueType().id);
					case NONTERMINAL:
					case AXIOM:
						cache().setConceptName(trid(), toClonedConceptId, endC.getName());
						break;
					case TERMINAL_VALUE:
						cache().setConceptTerminalValueValue(trid(), toClonedConceptId, endC.getValue());
					}
					cache().setConceptComment(trid(), toClonedConceptId, endC.getComment());
				}
				else {
					// a link to the concept of a different IR, or the relation is postponed if that IR is cloned too
					if (!endCirIdInsourceIrIds)
						toClonedConceptId = endCid;
					else {
						// No relation yet: the end's clone appears only when its own resource is
						// cloned, so cloneInforesources recreates this relation later using the
						// target resource recorded here.
						postponedRelsInIrs.put(((IRelationInt)outRel).getId(), targetInforesourceId);
					}
				}
			}
			// create the relation unless it was postponed
			if (toClonedConceptId!=0) {
				// The new relation gets the target resource's meta resource and the same proto
				// relation and end specifier as the source relation.
				long relId = cache().createRelation(
						trid(), targetConceptId, toClonedConceptId,
						cache().getMetaInforesourceId(trid(), targetInforesourceId), ((IRelationInt) outRel.getProtoRelation()).getId(), outRel.getEndSp().id
				);
				// Carries the create-link marker over to the new relation.
				if (outRel.mustCreateLink())
					cache().markCreateLinkWhenGenerate(trid(), relId);
				// Only ends reached for the first time are descended into; a referenced end of
				// another resource fails both tests when cloneRelatedIrs is false and is not
				// descended into.
				if (!visitedSourceConcepts.contains(endCid)){
					if (cloneRelatedIrs || endC.getInforesource().is(sourceConcept.getInforesource())) {
						// Marked before recursing so cycles through this end link to its clone
						// instead of cloning it again.
						visitedSourceConcepts.add(endCid);
						cloneSubNetworks(endC, targetInforesourceId, toClonedConceptId, visitedSourceConcepts,
								cloneRelatedIrs, sourceIrIds);
					}
				}
			}
		}
	}

	/**
	 * Clones each resource as a new one with the same meta resource and meta axiom, names its new
	 * axiom prefix plus the source name, and returns the clones in source order. A null or empty
	 * array gives null; a null or empty prefix becomes a default built from the current time.
	 */
	public IInforesource[] cloneInforesources(IInforesource[] sourceIrs, String prefix, boolean cloneRelatedIrs)
			throws StorageException {
		if (sourceIrs == null || sourceIrs.length < 1)
			return null;
		if (prefix == null || "".equals(prefix))
			prefix = "Клон (" + System.currentTimeMillis() + ") ";

		IInforesource[] clonedIrs = new IInforesource[sourceIrs.length];

		int irNumber = 0;
		// Must start empty so only relations of this batch are created at the end.
		postponedRelsInIrs.clear();
		// Ids of every resource in the batch, so relations between them are postponed instead of
		// referencing source concepts.
		Set<Long> irsIds = new HashSet<>();
		for (IInforesource ir : sourceIrs)
			irsIds.add(((IInforesourceInt)ir).getId());

		StorageFacet isf = IacpaasToolboxImpl.get().storage();
		for (IInforesource ir: sourceIrs) {
			long irId = ((IInforesourceInt)ir).getId();
			long clonedIrId = cache().createInforesource(trid(),
					cache().getMetaInforesourceId(trid(), irId),
					cache().getMetaAxiomId(trid(), irId)
			);
			// The new axiom is created with the literal type code 0 and then gets the prefixed
			// name.
			long clonedAxiomId = cache().createConcept(trid(), clonedIrId, (byte) 0);
			cache().setConceptName(trid(), clonedAxiomId, prefix + ir.getName());
			clonedIrs[irNumber] = isf.getInforesource(clonedIrId);

			// The source axiom is pre-marked so relations returning to it link to clonedAxiomId,
			// which cloneSubNetworks maps at its start.
			Set<Long> visitedConcepts = new HashSet<>();
			visitedConcepts.add(((IConceptInt)ir.getAxiom()).getId());
			cloneSubNetworks(ir.getAxiom(), clonedIrId, clonedAxiomId, visitedConcepts, cloneRelatedIrs, irsIds);

			irNumber++;
		}

		// Runs only after every resource is cloned, so both ends of each postponed relation have
		// clones. Example: a relation from x in the first resource to y in the second is postponed
		// while cloning the first, then recreated from x's clone to y's clone under the first
		// clone's meta resource.
		for (Long postponedRelId : postponedRelsInIrs.keySet()) {
			long relId = cache().createRelation(
					trid(),
					matchedConcepts.get(cache().getRelationBeginId(trid(), postponedRelId)),
					matchedConcepts.get(cache().getRelationEndId(trid(), postponedRelId)),
					cache().getMetaInforesourceId(trid(), postponedRelsInIrs.get(postponedRelId)),
					cache().getProtoRelationId(trid(), postponedRelId),
					cache().getRelationEndSp(trid(), postponedRelId));
			if (cache().isMarkedCreateLinkWhenGenerate(trid(), postponedRelId))
				cache().markCreateLinkWhenGenerate(trid(), relId);
		}

		return clonedIrs;
	}

	/**
	 * Checks whether the specified IR fulfilled all the meta-relations finalization requirements by means of the specified traverser.
	 * @param checkedInforesource the IR to be checked
	 * @param traverser the traverser (must define the relevance of the related IR to the checked one)
	 * @throws StorageException if the IR is not complete
	 */
	public void checkCompletenessSubtree(IInforesourceInt checkedInforesource, ITraverser traverser) throws StorageException {
		// Starts at the meta resource's axiom paired with this resource's axiom, whose name begins
		// the path shown in error messages.
		visitedConceptPairs.clear();
		IConcept irAxiom = checkedInforesource.getAxiom();
		__checkCompletenessSubtree(checkedInforesource.getMetaInforesource().getAxiom(), irAxiom, irAxiom.getName(), checkedInforesource, traverser);
	}

	/**
	 * Walks the target subtree alongside its meta subtree and throws StorageException at the first
	 * concept lacking a required generation. Each (meta, target) pair is recorded on entry, so it
	 * is visited once per check and cycles end.
	 */
	private void __checkCompletenessSubtree(IConcept metaSubtreeHeadConcept,
			IConcept targetSubtreeHeadConcept,
			String targetSubtreeHeadConceptPath,
			IInforesource checkedInforesource,
			ITraverser traverser) throws StorageException
	{
		visitedConceptPairs.add(new Pair(((IConceptInt) metaSubtreeHeadConcept).getId(), ((IConceptInt) targetSubtreeHeadConcept).getId()));

		// For the initial resource axiom, the target is also checked against the meta concept
		// where its first outgoing relation's proto relation begins. Without outgoing relations,
		// or with that pair already visited, checking of this concept stops; otherwise the initial
		// axiom's own meta relations are checked after the call.
		if(((IConceptInt)metaSubtreeHeadConcept).getId() == cache().getInitialInforesourceAxiomId()) {
			IRelation[] targetOutRelations = targetSubtreeHeadConcept.getOutcomingRelations();
			
			if(targetOutRelations.length <= 0 || visitedConceptPairs.contains(new Pair(((IConceptInt)targetOutRelations[0].getProtoRelation().getBegin()).getId(), ((IConceptInt)targetOutRelations[0].getBegin()).getId())))
				return;
			else
				__checkCompletenessSubtree(targetOutRelations[0].getProtoRelation().getBegin(), targetSubtreeHeadConcept, targetSubtreeHeadConceptPath, checkedInforesource, traverser);
		}
		
		IRelation[] outMetaRelations = metaSubtreeHeadConcept.getOutcomingRelations();
		// Several meta relations that are all optional (neither mandatory nor PROXY) still require
		// at least one generated relation: three optional meta relations and a target with none
		// fails.
		if(outMetaRelations.length > 1 && isIllegalDisjunction(outMetaRelations, targetSubtreeHeadConcept))
			throw new StorageException("Инфоресурс \"" + targetSubtreeHeadConcept.getInforesource().getName() + "\" не полон: от понятия \"" + targetSubtreeHeadConceptPath + "\" отсутствуют порождение хотя бы по одному из метаотношений, выходящих из понятия\"" + ConceptAndAttrUtils.getConceptNameOrValue(metaSubtreeHeadConcept) + "\"");
		
		// When ConceptAndAttrUtils reports a set of alternatives, any outgoing relation satisfies
		// the check and nothing below is descended into.
		boolean isSetOfAlternatives = ConceptAndAttrUtils.isSetOfAlternatives(outMetaRelations);
		
		if(isSetOfAlternatives) {
			if(targetSubtreeHeadConcept.getOutcomingRelations().length == 0)
				throw new StorageException("Инфоресурс \"" + targetSubtreeHeadConcept.getInforesource().getName() + "\" не полон: от понятия \"" + targetSubtreeHeadConceptPath + "\" отсутствуют порождение хотя бы по одному из метаотношений, выходящих из понятия\"" + ConceptAndAttrUtils.getConceptNameOrValue(metaSubtreeHeadConcept) + "\"");
			else
				return;
		}
		
		for(IRelation outMetaRelation : outMetaRelations) {
			// A mandatory meta relation needs at least one target relation generated from it.
			if(isRelationMandatory(outMetaRelation)) {
				if(!hasGeneratedByMetaRelationConcepts(((IRelationInt)outMetaRelation).getId(), targetSubtreeHeadConcept))
					throw new StorageException("Инфоресурс \"" + targetSubtreeHeadConcept.getInforesource().getName() + "\" не полон: от понятия \"" + targetSubtreeHeadConceptPath + "\" отсутствуют порождение по метаотношению \"" + ConceptAndAttrUtils.getConceptNameOrValue(outMetaRelation.getBegin()) + "\" → \"" + ConceptAndAttrUtils.getConceptNameOrValue(outMetaRelation.getEnd()) + "\"");
			}
			
			// Descends only into meta ends within the checked resource's own meta resource, or
			// into other resources the traverser accepts.
			IInforesource otherInforesource = outMetaRelation.getEnd().getInforesource();
			if(checkedInforesource.getMetaInforesource().is(otherInforesource) || traverser.needToTraverse(otherInforesource, outMetaRelation)) {
				// Each target relation generated by this meta relation is checked against the meta
				// end, with the path extended by the end's name or value; visited pairs are
				// skipped.
				for(IRelation outTargetRelation : targetSubtreeHeadConcept.getOutcomingRelations())
					if(outMetaRelation.is(outTargetRelation.getProtoRelation()) && !visitedConceptPairs.contains(new Pair(((IConceptInt)outMetaRelation.getEnd()).getId(), ((IConceptInt)outTargetRelation.getEnd()).getId())))
						__checkCompletenessSubtree(outMetaRelation.getEnd(),
								outTargetRelation.getEnd(),
								Pathes.join(targetSubtreeHeadConceptPath, ConceptAndAttrUtils.getConceptNameOrValue(outTargetRelation.getEnd())),
								checkedInforesource,
								traverser);
			}
		}
	}
	
	/**
	 * EXACTLY_ONE, COPY, NOT_EMPTY_SET and NOT_EMPTY_SEQ require at least one generated relation;
	 * any other end specifier, PROXY included, does not.
	 */
	private boolean isRelationMandatory(IRelation relation) throws StorageException {
		switch(relation.getEndSp()) {
			case EXACTLY_ONE:
			case COPY:
			case NOT_EMPTY_SET:
			case NOT_EMPTY_SEQ: return true;
			default: return false;
		}
	}
	
	/**
	 * PROXY is neither mandatory nor optional, so a PROXY meta relation keeps a choice from
	 * counting as all-optional.
	 */
	private boolean isOptionalRelation(IRelation relation) throws StorageException {
		return !isRelationMandatory(relation) && relation.getEndSp() != RelationSpecifierType.PROXY;
	}
	
	/**
	 * Linear scan comparing the proto relation id of each outgoing target relation with the meta
	 * relation id.
	 */
	private boolean hasGeneratedByMetaRelationConcepts(long outMetaRelationId, IConcept targetConcept) throws StorageException {
		for(IRelation targetOutRelation : targetConcept.getOutcomingRelations())
			if(outMetaRelationId == ((IRelationInt)targetOutRelation.getProtoRelation()).getId())
				return true;

		return false;
	}
	
	/**
	 * Ordered pair of concept ids; equals compares both ids, so Pair(a, b) and Pair(b, a) differ.
	 */
	private class Pair {
		private long left;
		private long right;
		
		public Pair(long left, long right) {
			this.left = left;
			this.right = right;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Pair pair = (Pair) o;
			return left == pair.left &&
					right == pair.right;
		}
	}
	
	/**
	 * True when every meta relation is optional and the target has no outgoing relation. The
	 * assert states the caller's precondition of at least two meta relations.
	 */
	private boolean isIllegalDisjunction(IRelation[] metaRelations, IConcept targetConcept) throws StorageException {
		assert(metaRelations.length > 1) : "дизъюнкция имеет не менее двух аргументов";
		
		byte optionalMetaRelsCount = 0;
		
		for(IRelation outMetaRelation : metaRelations)
			if(isOptionalRelation(outMetaRelation))
				optionalMetaRelsCount++;
		
		return metaRelations.length == optionalMetaRelsCount && targetConcept.getOutcomingRelations().length == 0;
	}
	
	/**
	 * Представляет один элемента пути на существующих концептах и их метаконцептах.
	 * Принадлежность концепта информационным ресурсам не рассматривается.
	 *
	 */
	public static class PathElement {
		public IConcept concept;
		public IConcept metaConcept;
		/**
		 * Relation from the previous path element to concept; metaConcept is that relation's proto
		 * end.
		 */
		public IRelation inRelation;
		
		public PathElement(IConcept concept, IConcept metaConcept, IRelation inRelation) {
			this.concept = concept;
			this.metaConcept = metaConcept;
			this.inRelation = inRelation;
		}
	}
	
	/**
	 * Node of the backward search in getPathToRoot: relations and nexts are parallel lists,
	 * relations.get(i) leading from concept to nexts.get(i).concept, one step closer to the start
	 * concept. The start node holds a single null relation and null next.
	 */
	public static class BackPathElement {
		public IConcept concept;
		public List<IRelation> relations;
		public List<BackPathElement> nexts;
		
		public BackPathElement(IConcept concept, IRelation relation, BackPathElement next) {
			this.concept = concept;
			this.relations = new ArrayList<>();
			this.relations.add(relation);
			this.nexts = new ArrayList<>();
			this.nexts.add(next);
		}
	}

	/**
	 * The root axiom is not part of the path, so for root → a → c the result is "/a/c", or "a/c"
	 * without precedingSlash; the axiom itself or an unreachable concept gives an empty string.
	 */
	public static String getPathFromAxiom(IConcept concept, boolean precedingSlash) throws StorageException {
		PathElement[] pathElems = getPathToRoot(concept);
		String path = "";
		String pathSeparator = "/";
		for (PathElement pathElem : pathElems)
			path += pathSeparator + ConceptAndAttrUtils.getConceptNameOrValue(pathElem.concept);
		return path.length() > 0 && !precedingSlash ? path.substring(1) : path;
	}
	
	/**
	 * Возвращает путь на концепты и метаконцепты от концепта до главной аксиомы сети. Если такого пути не существует, возвращает пустой массив.<br/>
	 * Рассматриваются только концепты того же информационного ресурса, что и исходный концепт.
	 * @param concept концепт, от которого строится путь
	 * @return элементы пути
	 * @throws StorageException 
	 */
	public static PathElement[] getPathToRoot(IConcept concept) throws StorageException {
		// Element of the root, set when the search first reaches it; stays null if the root is
		// unreachable.
		BackPathElement reachedConceptBPE = null;
		IInforesource ir = concept.getInforesource();
		IConcept root = ir.getAxiom();
		if(root.is(concept))
			return new PathElement[0];
			
		// Current frontier; passedConcepts and passedConceptIds hold every element created so far,
		// one per concept.
		List<BackPathElement> pathes = new LinkedList<>();
		List<BackPathElement> passedConcepts = new ArrayList<>();
		Set<Long> passedConceptIds = new HashSet<>();
		
		BackPathElement bpe = new BackPathElement(concept, null, null);
		pathes.add(bpe);
		passedConcepts.add(bpe);
		passedConceptIds.add(((IConceptInt)bpe.concept).getId());
		
		// Breadth-first search backwards along incoming relations within this resource; it does
		// not stop at the root and explores every reachable ancestor, though the root itself is
		// not expanded.
		while(pathes.size() > 0) {
			List<BackPathElement> nextPathes = new LinkedList<>();
			
			for(BackPathElement path : pathes) {
				if(!path.concept.is(root)) {
					IRelation[] rels = path.concept.getIncomingRelations();
					
					l1: for(IRelation relation : rels) {
						IConcept c = relation.getBegin();
						if(!c.getInforesource().is(ir))
							continue;						
						BackPathElement newBpe = new BackPathElement(c, relation, path);
						long newCID = ((IConceptInt)newBpe.concept).getId();
						
						// First arrival creates the concept's element on the next frontier.
						if(!passedConceptIds.contains(newCID)) {
							nextPathes.add(newBpe);
							passedConcepts.add(newBpe);
							passedConceptIds.add(newCID);
							if(c.is(root))
								reachedConceptBPE = newBpe;
						}
						else if(!c.is(concept)) {
							// ищем среди пройденных BPE
							for(BackPathElement bpeSetElement : passedConcepts) {
								// A later arrival adds another forward edge to the existing
								// element, so every route found is kept; relations back into the
								// start concept are ignored.
								if(bpeSetElement.concept.is(newBpe.concept)) {
									bpeSetElement.relations.add(relation);
									bpeSetElement.nexts.add(path);
									continue l1;
								}
							}
						}					
					}
				}				
			}
			
			pathes = nextPathes;
		}

		// The root is pre-marked so the forward walk never re-enters it.
		Set<Long> passedPathElems = new HashSet<>();
		passedPathElems.add(((IConceptInt)root).getId());
		List<PathElement> buildPath = new ArrayList<>();
		
		// A null reachedConceptBPE makes buildPathFromPathes return false, giving the empty array.
		if(buildPathFromPathes(reachedConceptBPE, concept, passedPathElems, buildPath))
			return buildPath.toArray(new PathElement[buildPath.size()]);
		else
			return new PathElement[0];
	}
	
	/**
	 * Строит путь от элемента bpe к целевому понятию по найденным обратным путям, заполняя buildPath.
	 * @return true, если целевое понятие достигнуто
	 */
	private static boolean buildPathFromPathes(BackPathElement bpe, IConcept target, Set<Long> passedConceptIds, List<PathElement> buildPath) throws StorageException {
		// Depth-first walk from bpe to the target over the graph built by getPathToRoot, adding
		// one PathElement per step. Failed branches are removed from bpe's lists, consuming the
		// graph; concepts stay marked after backtracking, so each concept is entered at most once
		// per search.
		while(bpe != null) {
			// Picks the branch whose relation comes first among the concept's outgoing relations,
			// not the first in list order.
			int index = getFirstRelatedNextIndex(bpe.concept, bpe.relations);
			if(index < 0)
				return false; // reached the end of path and it's not leading to the target concept

			BackPathElement bpeNext = bpe.nexts.get(index);
			long cid = ((IConceptInt)bpeNext.concept).getId();
			// Concept already on the path or already explored: drop this branch and try the next.
			if(passedConceptIds.contains(cid)) {
				// remove the relation
				bpe.relations.remove(index);
				bpe.nexts.remove(index);
			}
			else {
				passedConceptIds.add(cid);
				IRelation rel = bpe.relations.get(index);
				// Records the concept entered, its relation's proto end as meta concept, and the
				// relation itself.
				buildPath.add(new PathElement(bpeNext.concept, rel.getProtoEnd(), rel));
				if(bpeNext.concept.is(target)) // reached the target concept; next elements are ignored
					return true;
				
				// go forward
				if (buildPathFromPathes(bpeNext, target, passedConceptIds, buildPath))
					return true; // reached the target concept; next elements are ignored

				// backtrack
				buildPath.remove(buildPath.size() - 1);
				bpe.relations.remove(index);
				bpe.nexts.remove(index);
			}
		}

		return false;
	}
	
	/**
	 * Returns the list index of the entry matching the earliest outgoing relation of the concept,
	 * or -1 for an empty list or no match; with outgoing order r1, r2 and list [r2, r1] it returns
	 * 1.
	 */
	private static int getFirstRelatedNextIndex(IConcept concept, List<IRelation> rels) throws StorageException {
		if(rels.size() == 0)
			return -1;

		for(IRelation rel : concept.getOutcomingRelations()) {
			for(int index = 0; index < rels.size(); index++)
				if(rels.get(index).is(rel)) {
					return index;
				}

		}
		
		return -1;
	}
	
	/**
	 * The resource's domain/section path joined with its short name.
	 */
	public static String getInforesourceFullName(String inforesourceShortName) throws StorageException {
		return Pathes.join(getInforesourcePath(inforesourceShortName), inforesourceShortName);
	}

	public static String getInforesourcePath(String inforesourceShortName) throws StorageException {
		try {
			// Walks the fund structure: domains under its axiom, sections under each domain,
			// resource axioms under each section; the first case-insensitive name match yields
			// domain/section.
			IInforesource fundIr = IacpaasToolboxImpl.get().storage().getInforesource(Names.FUND_STRUCTURE_FULL_NAME);
			for (IConcept domain : fundIr.getAxiom().nextSetByMeta("предметная область"))
				for (IConcept section: domain.nextSetByMeta("раздел"))
					for (IConcept storageUnitAxiom: section.nextSetByMeta("Язык ИРУО"))
						if (inforesourceShortName.equalsIgnoreCase(storageUnitAxiom.getName()))
							return Pathes.join(domain.getName(), section.getName());
		}
        catch (StorageException ex) {
        	// The error is only printed; control falls through to the not-found exception.
        	System.out.println(ex.getMessage());
		}
        throw new StorageException("В фонде не найден инфоресурс \"" + inforesourceShortName + "\"");
	}

	/**
	 * The resource's domain/section path joined with its own name.
	 */
	public static String getInforesourceFullName(IInforesource inforesource) throws StorageException {
		return Pathes.join(getInforesourcePath(inforesource), inforesource.getName());
	}

	public static String getInforesourcePath(IInforesource inforesource) throws StorageException {
		try {
			// Same walk as the name-based lookup, but an axiom matches by belonging to the given
			// resource.
			IInforesource fundIr = IacpaasToolboxImpl.get().storage().getInforesource(Names.FUND_STRUCTURE_FULL_NAME);
			for (IConcept domain : fundIr.getAxiom().nextSetByMeta("предметная область"))
				for (IConcept section: domain.nextSetByMeta("раздел"))
					for (IConcept storageUnitAxiom: section.nextSetByMeta("Язык ИРУО"))
						if (storageUnitAxiom.getInforesource().is(inforesource))
							return Pathes.join(domain.getName(), section.getName());
		}
        catch (StorageException ex) {
        	// The error is only printed; control falls through to the not-found exception.
        	System.out.println(ex.getMessage());
		}
        throw new StorageException("В фонде не найден инфоресурс \"" + inforesource + "\"");
	}
}
