/*
 * Fills an information resource with content. It hands out generators rooted at its axiom concept
 * and creates free-standing nonterminal, terminal-sort and terminal-value concepts. Clearing
 * deletes every outgoing relation of the axiom, then removes concepts left without relations. New
 * concepts are created in the cache first and then named or given a sort or value; sort and value
 * go through the concept's editor, so the editor's checks apply.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IConceptDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IInforesourceDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Implements three generator interfaces in one object; getDirectGenerator returns this same
 * instance.
 */
class InforesourceGeneratorImpl extends InforesourceImpl
								implements
								IInforesourceGenerator, IInforesourceIntGenerator, IInforesourceDirectGenerator {
	public InforesourceGeneratorImpl(long id) throws StorageException {
		super(id);
	}


	public InforesourceGeneratorImpl(long id, boolean checkType) throws StorageException {
		super(id, checkType);
	}


	@Override
	public IConceptGenerator generateFromAxiom() throws StorageException {
		// The generator gets the axiom id, this resource's id and the meta-axiom id.
		return new ConceptGeneratorImpl(cache().getAxiomId(trid(), id), id, cache().getMetaAxiomId(trid(), id));
	}


	@Override
	public IConceptMetaGenerator generateMetaFromAxiom() throws StorageException {
		// Builds the same kind of object as generateFromAxiom, returned through the meta-generator
		// interface.
		return new ConceptGeneratorImpl(cache().getAxiomId(trid(), id), id, cache().getMetaAxiomId(trid(), id));
	}
	
	
	/* (non-Javadoc)
	 * @see ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator#getDirectGenerator()
	 */
	@Override
	public IInforesourceDirectGenerator getDirectGenerator()
	{
		return this;
	}


    /* (non-Javadoc)
     * @see ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator#clear()
     */
	@Override
	public void clear() throws StorageException
	{
	    IRelation[] rels = getAxiom().getOutcomingRelations();
	    IRelationInt[] relsInt = new IRelationInt[rels.length];
	    for (int i = 0; i < rels.length; i++)
	        relsInt[i] = new RelationImpl(((IRelationInt) rels[i]).getId(), false);
	    
	    // Удаляем все исходящие отношения аксиомы
	    for (IRelation outRel : getAxiom().getOutcomingRelations())
	            ((IRelationInt) outRel).delete();
	    
	    // Удаляем понятия, оставшиеся без связей
	    removeOrphanConcepts();
	}


	@Override
	public IConceptDirectGenerator getAxiomDirectGenerator() throws StorageException {
		// Unlike the axiom generators above, this one gets no meta-axiom id.
		return new ConceptDirectGeneratorImpl(cache().getAxiomId(trid(), id), id);
	}
    
    
    @Override
    public IConceptDirectGenerator createNonterminal (String name) throws StorageException
    {
        ParamChecker.checkObjectsAndStrings(name);
        return createConcept(ConceptType.NONTERMINAL, name);
    }
    
    
    @Override
    public IConceptDirectGenerator createTerminalSort (String name, ValueType type) throws StorageException
    {
        // Both arguments are checked before the concept exists in the cache, so invalid input
        // creates nothing.
        ParamChecker.checkObjectsAndStrings(name, type);
        IConceptDirectGenerator c = createConcept(ConceptType.TERMINAL_SORT, name);
        // The sort is set through the editor, so its sequence-specifier rule applies.
        c.getEditor().setValueType(type);
        return c;
    }


    @Override
    public IConceptDirectGenerator createTerminalValue (Object value) throws StorageException
    {
        ParamChecker.checkObjects(value);
        // A terminal value carries a value instead of a name, so no name is passed; the value is
        // set through the editor, which rejects null and runs its root and specifier checks.
        IConceptDirectGenerator c = createConcept(ConceptType.TERMINAL_VALUE, null);
        c.getEditor().setValue(value);
        return c;
    }
    
    
    public IConceptDirectGenerator createConcept(ConceptType conceptType, String name) throws StorageException
    {
        // The cache allocates the new concept id within this resource.
        final long cid = cache().createConcept(trid(), id, conceptType.id);
        if (name != null)
        {
            // Only enforced when assertions are enabled; without them a name would be set on a
            // terminal value.
            assert conceptType != ConceptType.TERMINAL_VALUE; 
            cache().setConceptName(trid(), cid, name);
        }
        // The returned generator is bound to the new concept id and this resource's id.
        return new ConceptDirectGeneratorImpl(cid, this.id);
    }
}
