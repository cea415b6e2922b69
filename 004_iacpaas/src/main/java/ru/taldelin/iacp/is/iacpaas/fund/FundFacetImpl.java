/*
 * Keeps a registry of inforesources inside a fund structure inforesource, arranged as domain
 * concepts, then section concepts, then links to inforesource axioms. The id of the structure
 * comes from the transaction cache, so every lookup re-resolves it through the storage facet.
 * registerInforesource creates a missing domain or section on demand and links an axiom. The
 * private find helpers walk the same tree for lookups, listings and cloning. getInforesource and
 * getContents rely on registration having built the tree first.
 */
package ru.taldelin.iacp.is.iacpaas.fund;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.exceptions.FundInforesourceAlreadyExists;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class FundFacetImpl extends CacheObject implements FundFacet, IFundInforesourcesRegistrator
{
	/**
	 * Used both to reach the fund structure by its cached id and to turn a found axiom back into
	 * its inforesource.
	 */
	private StorageFacet storage;
	
	
    /**
     * Reading the structure doubles as an existence check. On failure the structure is created in
     * the cache and its axiom is named. The structure and its meta are then registered into the
     * structure itself, and this order is needed because registration searches the structure.
     */
    public FundFacetImpl(StorageFacet storage, IInforesource fundMetaStructure) throws StorageException
    {
    	this.storage = storage;
    	try
    	{
    		getFundStructureInforesource();
    	}
    	catch(StorageException ex)
    	{
    		cache().createFundStructureInforesource(trid(), ((IInforesourceInt)fundMetaStructure).getId());
    		cache().setConceptName(trid(), ((IConceptInt)getFundStructureInforesource().getAxiom()).getId(), "Структура фонда");
    		registerInforesource(Names.FUND_STRUCTURE_FULL_NAME_SPLITTED, getFundStructureInforesource());
    		registerInforesource(Names.FUND_META_STRUCTURE_FULL_NAME_SPLITTED, fundMetaStructure);
    	}
	}

	/**
	 * Does no existence check; a cached fund structure id must already be present.
	 */
	public FundFacetImpl(StorageFacet storage)
	{
		this.storage = storage;
	}

	@Override
	public IInforesourceInt getInforesource(String fullPath) throws StorageException 
	{
		return getInforesource(Pathes.split(fullPath));
	}	

	/**
	 * The result depends on the number of path components. Three give null. Two, such as D/S, give
	 * the names at the ends of all outgoing relations of section S. One gives the names of the
	 * children of domain D. Any other count, including zero, gives the domain names. A missing
	 * domain or section throws StorageInforesourceNotFoundException.
	 */
	@Override
	public String[] getContents(String path) throws StorageException 
	{
		String[] pc = Pathes.split(path);
		if(pc.length == 3)
    	{
			return null;
    	}
		else if(pc.length == 2)
		{
			IConcept d = findDomain(pc[0]);
			// Short-circuits so findSection is never called with a null domain.
			IConcept s = d == null ? null : findSection(d, pc[1]);
			if(s == null)
			{
				throw new StorageInforesourceNotFoundException(pc);
			}
			IRelation[] rels = s.getOutcomingRelations();
			String[] result = new String[rels.length];
			int j = 0;
			for(IRelation outRel: rels)
			{
				result[j++] = outRel.getEnd().getName();
			}
			return result;
		}
		else if(pc.length == 1)
		{
			IConcept c = findDomain(pc[0]);
			if(c == null)
			{
				throw new StorageInforesourceNotFoundException(pc);
			}
			IConcept[] elems = c.getChildren();
			String[] result = new String[elems.length];
			int j = 0;
			for(IConcept elem: elems)
			{
				result[j++] = elem.getName();
			}
			return result;
		}
		else
		{
			IConcept[] elems = getFundStructure().generateFromAxiom().getChildren();
			String[] result = new String[elems.length];
			for(int i=0;i<elems.length;i++)
			{
				result[i] = elems[i].getName();
			}
			return result;
		}
	}
	
	/**
	 * The assert only runs with assertions enabled. Without them, a name of another length falls
	 * back to the test domain and section, and its last element is still used as the short name.
	 * For {"D","S","X"}, a missing D is generated under the axiom with meta "предметная область"
	 * and a missing S under D with meta "раздел". X is then linked, unless the section already
	 * holds an X.
	 */
	@Override
	public void registerInforesource(String[] inforesourceFullName, IInforesource inforesource) throws StorageException 
	{
		assert inforesourceFullName.length==3;
		String domainName, sectionName;
		if(inforesourceFullName.length==3)
		{
			domainName = inforesourceFullName[0];
			sectionName = inforesourceFullName[1];
		}
		else
		{
			domainName = "Тестовая предметная область";
			sectionName = "Тестовый раздел";
		}
		
		IConcept domain = findDomain(domainName);
		IConceptGenerator domainGen;
		if(domain == null)
		{
			domainGen = getFundStructure().generateFromAxiom().generateWithName("предметная область", domainName);
		}
		else
		{
			// Reusing the generator of the existing domain keeps a second domain with the same
			// name from being created.
			domainGen = ((IConceptInt)domain).getGenerator();
		}
		IConcept section = findSection(domainGen, sectionName);
		IConceptGenerator sectionGen;
		if(section == null)
		{
			sectionGen = domainGen.generateWithName("раздел", sectionName);
		}
		else
		{
			sectionGen = ((IConceptInt)section).getGenerator();
		}
		if(findInforesource(sectionGen, inforesourceFullName[inforesourceFullName.length - 1]) != null)
		{
			throw new FundInforesourceAlreadyExists(inforesourceFullName[inforesourceFullName.length - 1]);
		}
		sectionGen.generateLink("инфоресурс", inforesource.getAxiom());
	}

	/**
	 * Only relations whose prototype end is named "Язык ИРУО" count as inforesource links. Returns
	 * the first end whose name matches, or null.
	 */
	private IConcept findInforesource(IConcept section, String inforesourceShortName) throws StorageException 
	{
		for(IRelation outRel: section.getOutcomingRelations())
		{
			if("Язык ИРУО".equals(outRel.getProtoEnd().getName()))
			{
				IConcept thax = outRel.getEnd();
				if(thax.hasName(inforesourceShortName))
				{
					return thax;
				}
			}
		}
		return null;
	}
	
	/**
	 * Exact name comparison over the concepts reached by meta "раздел"; returns the first match,
	 * or null.
	 */
	private IConcept findSection(IConcept domain, String sectionName) throws StorageException 
	{
		for(IConcept section: domain.nextSetByMeta("раздел"))
		{
			if(sectionName.equals(section.getName()))
			{
				return section;
			}
		}
		return null;
	}

	/**
	 * Scans the children of the same axiom concept that registerInforesource generates domains
	 * under; returns the first domain with this name, or null.
	 */
	private IConcept findDomain(String domainName) throws StorageException 
	{
		for(IConcept domain: getFundStructure().generateFromAxiom().getChildren())
		{
			if(domainName.equals(domain.getName()))
			{
				return domain;
			}
		}
		return null;
	}

	/**
	 * Each of the three lookup stages throws StorageInforesourceNotFoundException with the full
	 * name. Only the last element is used as the short name.
	 */
	@Override
	public IInforesourceInt getInforesource(String[] inforesourceFullName) throws StorageException 
	{
		IConcept domain = findDomain(inforesourceFullName[0]);
		if(domain==null)
		{
			throw new StorageInforesourceNotFoundException(inforesourceFullName);
		}
		IConcept section = findSection(domain, inforesourceFullName[1]);
		if(section==null)
		{
			throw new StorageInforesourceNotFoundException(inforesourceFullName);
		}
		IConcept inforesourceAxiom = findInforesource(section, inforesourceFullName[inforesourceFullName.length - 1]);
		if(inforesourceAxiom==null)
		{
			throw new StorageInforesourceNotFoundException(inforesourceFullName);
		}
		return storage.getInforesourceByAxiom(inforesourceAxiom);
	}
	
	public final IInforesource getFundStructureInforesource() throws StorageException
	{
		return getFundStructure();
	}

	private IInforesourceIntGenerator getFundStructure() throws StorageException 
	{
		return storage.getInforesource(getFundStructureId()).getGenerator();
	}

	/**
	 * The id is held per transaction in the cache, so nothing about the structure is stored on
	 * this object.
	 */
	private long getFundStructureId() 
	{
		return cache().getFundStructureInforesourceId(trid());
	}
	
	@Override
	public void _debug_printFundContents() throws StorageException
	{
		((IInforesourceInt)getFundStructure())._debug_printStructure(false);
	}

	/**
	 * A name that does not have three components keeps the domain and section of the source. For a
	 * source D/S/X and the name "Y", sp becomes {"D","S","Y"}. Registration goes through the fund
	 * facet of the toolbox after cloneDeep, and a duplicate short name raises
	 * FundInforesourceAlreadyExists there.
	 */
	@Override
	public IInforesource clone(IInforesource sourceInforesource, String clonedInforesourceName) 
			throws StorageException 
	{
		ParamChecker.checkObjectsAndStrings(sourceInforesource, clonedInforesourceName);
		
		String[] sp = Pathes.split(clonedInforesourceName);
		String clonedInforesourceShortName = sp[sp.length-1];
		if(sp.length!=3)
		{
			// no full path given: place the clone next to the source inforesource
			sp = Pathes.split(InforesourceUtils.getInforesourceFullName(sourceInforesource));
			sp[sp.length-1] = clonedInforesourceShortName;
		}
		IInforesource clonedInforesourse = ((IInforesourceInt)sourceInforesource).cloneDeep(clonedInforesourceShortName);
		((IFundInforesourcesRegistrator)IacpaasToolboxImpl.get().fund()).registerInforesource(sp, clonedInforesourse);
		return clonedInforesourse;
	}
}
