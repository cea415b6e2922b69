/*
 * Keeps the fund structure as one inforesource whose id is held in the cache: domains are children
 * of its axiom, sections hang under domains, and sections link to inforesource axioms. A full name
 * is a three-part path (domain, section, short name). Lookup walks findDomain, then findSection,
 * then findInforesource, and registration walks the same path, creating a missing domain or
 * section. The two-argument constructor creates and seeds the structure when it is absent; the
 * one-argument constructor relies on it already existing.
 */
package ru.taldelin.iacp.is.iacpaas.ias;

import ru.taldelin.iacp.is.iacpaas.bootstrap.IkbiToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.ias.exceptions.StorageIasInforesourceAlreadyExists;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IkbiStorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.storage.impl.IIasInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class IasBaseFacetImpl extends CacheObject implements IkbiIasFacet, IIasInforesourcesRegistrator {
  /**
   * Used to resolve the structure id and found axioms into inforesources.
   */
  private IkbiStorageFacet storage;

  public IasBaseFacetImpl(IkbiStorageFacet storage, IInforesource iasMetaStructure) throws StorageException {
    this.storage = storage;
    // A StorageException here is taken to mean the structure does not exist yet, so it is created
    // from the metastructure's id.
    try {
      getIasStructureInforesource();
    }
    catch (StorageException ex) {
      cache().createIasStructureInforesource(trid(), ((IInforesourceInt)iasMetaStructure).getId());
      cache().setConceptName(trid(), ((IConceptInt)getIasStructureInforesource().getAxiom()).getId(),
          "\u0421\u0442\u0440\u0443\u043a\u0442\u0443\u0440\u0430 \u0444\u043e\u043d\u0434\u0430");
      // Registers the structure inside itself and then its metastructure, so both can be found by
      // full name.
      registerInforesource(Names.FUND_STRUCTURE_FULL_NAME_SPLITTED, getIasStructureInforesource());
      registerInforesource(Names.FUND_META_STRUCTURE_FULL_NAME_SPLITTED, iasMetaStructure);
    }
  }

  public IasBaseFacetImpl(IkbiStorageFacet storage) {
    this.storage = storage;
  }

  public IInforesourceInt getInforesource(String fullPath) throws StorageException {
    return getInforesource(Pathes.split(fullPath));
  }

  /**
   * The number of path parts picks the level: 3 gives null, 2 lists a section's linked names, 1
   * lists a domain's child names, and any other count lists the top-level domains.
   */
  public String[] getContents(String path) throws StorageException {
    String[] pc = Pathes.split(path);
    if (pc.length == 3) {
      return null;
    }
    if (pc.length == 2) {
      IConcept d = findDomain(pc[0]);
      if (d == null) throw new StorageInforesourceNotFoundException(pc);
      IConcept s = findSection(d, pc[1]);
      if (s == null) throw new StorageInforesourceNotFoundException(pc);
      IRelation[] rels = s.getOutcomingRelations();
      // Sized from the section's outgoing relations and filled with the end name of each one, with
      // no filtering by meta name.
      String[] result = new String[rels.length];
      int j = 0;
      for (IRelation outRel: s.getOutcomingRelations()) result[j++] = outRel.getEnd().getName();
      return result;
    }
    if (pc.length == 1) {
      IConcept c = findDomain(pc[0]);
      if (c == null) throw new StorageInforesourceNotFoundException(pc);
      IConcept[] elems = c.getChildren();
      String[] result = new String[elems.length];
      int j = 0;
      for (IConcept elem : elems) result[j++] = elem.getName();
      return result;
    }
    IConcept[] elems = getIasStructure().generateFromAxiom().getChildren();
    String[] result = new String[elems.length];
    for (int i = 0; i < elems.length; i++) result[i] = elems[i].getName();
    return result;
  }

  public IAuthority createAuthorityObj(IConcept authority) { return null; }
  public IAuthority getAuthority(String authority) { assert false; return null; }

  @Override
  public void registerInforesource(String[] inforesourceFullName, IInforesource inforesource) throws StorageException {
    // With assertions off, a name that is not three parts goes under the fixed default domain and
    // section below, and its last element is still used as the short name.
    assert inforesourceFullName.length == 3;
    String domainName, sectionName;
    if (inforesourceFullName.length == 3) {
      domainName = inforesourceFullName[0];
      sectionName = inforesourceFullName[1];
    }
    else {
      domainName = "\u0422\u0435\u0441\u0442\u043e\u0432\u0430\u044f \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043d\u0430\u044f \u043e\u0431\u043b\u0430\u0441\u0442\u044c";
      sectionName = "\u0422\u0435\u0441\u0442\u043e\u0432\u044b\u0439 \u0440\u0430\u0437\u0434\u0435\u043b";
    }
    // Find-or-create: a missing domain is generated under the structure axiom with the domain meta
    // name.
    IConcept domain = findDomain(domainName);
    IConceptGenerator domainGen;
    if (domain == null)
      domainGen = getIasStructure().generateFromAxiom().generateWithName(
          "\u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043d\u0430\u044f \u043e\u0431\u043b\u0430\u0441\u0442\u044c", domainName);
    else
      domainGen = ((IConceptInt)domain).getGenerator();
    
    // The domain generator is searched as a concept, so a domain created just above is searched
    // the same way.
    IConcept section = findSection(domainGen, sectionName);
    IConceptGenerator sectionGen;
    if (section == null)
      sectionGen = domainGen.generateWithName("\u0440\u0430\u0437\u0434\u0435\u043b", sectionName);
    else
      sectionGen = ((IConceptInt)section).getGenerator();
    
    // A short name already linked in this section throws before anything is linked, though a
    // domain or section created above stays in place.
    if (findInforesource(sectionGen, inforesourceFullName[inforesourceFullName.length - 1]) != null)
      throw new StorageIasInforesourceAlreadyExists(inforesourceFullName[inforesourceFullName.length - 1]);
    // Only the inforesource's axiom is linked; getInforesource later maps it back through the
    // storage.
    sectionGen.generateLink("\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441", inforesource.getAxiom());
  }

  /**
   * Accepts relations whose prototype end has either of two meta names and returns the first end
   * with the short name, or null.
   */
  private IConcept findInforesource(IConcept section, String inforesourceShortName) throws StorageException {
    for (IRelation outRel : section.getOutcomingRelations())
      if (  outRel.getProtoEnd().hasName("\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441") 
         || outRel.getProtoEnd().hasName("\u042f\u0437\u044b\u043a \u0418\u0420\u0423\u041e")
         )  {
        IConcept thax = outRel.getEnd();
        if (thax.hasName(inforesourceShortName)) return thax;
      }
    return null;
  }

  /**
   * Returns the first section of the domain whose name matches exactly, or null.
   */
  private IConcept findSection(IConcept domain, String sectionName) throws StorageException {
    for (IConcept section : domain.nextSetByMeta("\u0440\u0430\u0437\u0434\u0435\u043b"))
      if (sectionName.equals(section.getName())) return section;
    return null;
  }

  /**
   * Scans the structure axiom's direct children on every call and returns the first exact name
   * match, or null.
   */
  private IConcept findDomain(String domainName) throws StorageException {
    for (IConcept domain : getIasStructure().generateFromAxiom().getChildren())
      if (domainName.equals(domain.getName())) return domain;
    return null;
  }

  /**
   * Needs at least two elements: index 0 is the domain, index 1 the section, and the last element
   * the short name. A missing level throws StorageInforesourceNotFoundException with the whole
   * name.
   */
  public IInforesourceInt getInforesource(String[] inforesourceFullName) throws StorageException {
    IConcept domain = findDomain(inforesourceFullName[0]);
    if (domain == null) throw new StorageInforesourceNotFoundException(inforesourceFullName);
    IConcept section = findSection(domain, inforesourceFullName[1]);
    if (section == null) throw new StorageInforesourceNotFoundException(inforesourceFullName);
    IConcept inforesourceAxiom = findInforesource(section, inforesourceFullName[inforesourceFullName.length -1]);
    if (inforesourceAxiom == null) throw new StorageInforesourceNotFoundException(inforesourceFullName);
    return storage.getInforesourceByAxiom(inforesourceAxiom);
  }

  final public IInforesource getIasStructureInforesource() throws StorageException {
    return getIasStructure();
  }

  /**
   * Re-read from the cached id on every call, so no reference to the structure is held in a field.
   */
  private IInforesourceIntGenerator getIasStructure() throws StorageException {
    return storage.getInforesource(getIasStructureId()).getGenerator();
  }

  private long getIasStructureId() {
    return cache().getIasStructureInforesourceId(trid());
  }

  public void _debug_printFundContents() throws StorageException {
    ((IInforesourceInt)getIasStructure())._debug_printStructure(false);
  }
  
  /**
   * Example: "a/b/c" registers the clone at domain a, section b, name c. "copy" takes the source's
   * full name and swaps its last part for "copy", so the clone lands beside the source.
   */
  public IInforesource clone(IInforesource sourceInforesource, String clonedInforesourceName) throws StorageException {
    ParamChecker.checkObjectOrStringEx(new Object[]{sourceInforesource, clonedInforesourceName});
    String[] sp = Pathes.split(clonedInforesourceName);
    String clonedInforesourceShortName = sp[sp.length-1];
    if (sp.length != 3) {
      sp = Pathes.split(InforesourceUtils.getInforesourceFullName(sourceInforesource));
      sp[sp.length-1] = clonedInforesourceShortName;
    }
    // The deep copy exists before registration, so a duplicate name throws after the clone has
    // already been made.
    IInforesource clonedInforesourse = ((IInforesourceInt)sourceInforesource).cloneDeep(clonedInforesourceShortName);
    ((IIasInforesourcesRegistrator)IkbiToolboxImpl.get().ias()).registerInforesource(sp, clonedInforesourse);
    return clonedInforesourse;
  }

}
