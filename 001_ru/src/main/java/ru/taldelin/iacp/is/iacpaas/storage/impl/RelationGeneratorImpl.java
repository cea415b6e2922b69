/*
 * Relation view used during generation. It resolves an end of a relation into a concept that can
 * keep generating when the relation stays inside one inforesource.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IRelationIntGenerator;

class RelationGeneratorImpl extends RelationImpl implements IRelationIntGenerator {
	
	private final long inforesourceId;

	RelationGeneratorImpl(long relationId, long inforesourceId) throws StorageException {
		super(relationId, false);
		this.inforesourceId = inforesourceId;
	}

	@Override
	protected IConceptInt translateConcept(long begin, long end, boolean getBegin)
			throws StorageException {

		// The meta-relation's begin or end, chosen by getBegin, gives the meta concept for the
		// returned generator.
		long metaRelationId = cache().getMetaRelationId(trid(), id);
		long metaConceptId = getBegin ? cache().getRelationBeginId(trid(), metaRelationId) : cache().getRelationEndId(trid(), metaRelationId);

		// Same inforesource on both ends gives a ConceptGeneratorImpl bound to this generator's
		// inforesource. A relation that crosses inforesources gives a plain ConceptImpl built with
		// false.
		if (cache().getInforesourceId(begin) == cache().getInforesourceId(end)) {
			return new ConceptGeneratorImpl(begin, inforesourceId, metaConceptId);
		} else {
			return new ConceptImpl(begin, false);
		}
		
	}
}
