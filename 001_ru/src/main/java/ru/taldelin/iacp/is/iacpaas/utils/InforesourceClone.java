/*
 * Copies subnetworks of concepts and whole inforesources (IRs) together with their content, and
 * moves a fragment of meta information into a separate empty meta IR. Cloning walks outgoing
 * relations depth-first from a root, copying each reachable concept and relation into the target
 * IR. Relations whose ends cannot be resolved yet, and clones whose name or value depends on a
 * clone that does not exist yet, are stored in instance maps. processPostponedRels completes the
 * relations after the walk, then processPostponedDepClones completes the names and values.
 * cloneInforesources then rebinds meta relations, meta IRs, meta roots and formula, language and
 * context references onto clones wherever the referenced resource was cloned in the same group.
 * Storage access is guarded by the read and write locks of Cache, and a quota overflow deletes
 * what the method created before the exception is rethrown.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.StorageOverQuotaException;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;

/**
 * Клонирование инфоресурсов и подсетей, а также вынос фрагмента метаинформации в отдельный инфоресурс.
 */
public class InforesourceClone extends CacheObject {
  public static final Logger L = LoggerFactory.getLogger(InforesourceClone.class);

  /**
   * Maps each entered source concept id to the id of its counterpart in the target. It is filled
   * when the walk enters a concept, and read when a later relation reaches an already visited
   * concept, when postponed relations resolve their ends, and when dependent clones are rebound.
   */
  private Map<Long, Long> matchedConcepts;
  private Map<Long, Long> matchedRelations;
  /**
   * Holds relations skipped during the walk because their end lies in an IR of the cloned group or
   * they are reference-only. processPostponedRels creates them afterwards, using the stored target
   * IR id to choose the meta IR of the new relation.
   */
  private Map<Long, Long> postponedRelsInIrs;  // исходное отношение -> id целевого инфоресурса
  /**
   * Holds clones that must take their name or value from the clone of their original concept while
   * that clone did not exist yet or was itself still pending. Each entry is removed once it is
   * rebound.
   */
  private Map<Long, Long> postponedDepClons;   // клонированное понятие -> исходное оригинальное понятие

  // ============== utility static members ===========================
  
  private static IConceptInt intNameAgent, intNameMT, agentByteCodeSys, agentByteCodeOwn, templateByteCodeOwn;
  /**
   * These ids are compared with the end of a relation's meta relation to recognise internal-name
   * and bytecode terminals of agents and message templates. If the static lookup throws, the catch
   * leaves any id not yet assigned at 0.
   */
  private static long intNameAgentConceptId = 0, intNameMTConceptId = 0, agentByteCodeSysConceptId = 0, agentByteCodeOwnConceptId = 0,
      templateByteCodeOwnConceptId = 0;
  // ======================================================

  private Cache cache = cache();

  /**
   * Both locks come from the lock of Cache. Every change made in this class happens under wl, and
   * every pure read happens under rl.
   */
  private static Lock wl = Cache.lock.writeLock();
  private static Lock rl = Cache.lock.readLock();
  private static StorageFacet sf = IacpaasToolboxImpl.get().storage();
  private static FundFacet ff = IacpaasToolboxImpl.get().fund();

  static {
    try {
      // Resolves the structure concepts once per class load by walking named successors from the
      // roots of the agent and message-template structure IRs.
      IConceptInt agentStructureIrRoot = sf.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME).getRoot();
      IConceptInt agentStructureCode = agentStructureIrRoot.getDirectSuccessor("исполняемый код");

      IConceptInt mtStructureIrRoot = sf.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME).getRoot();

      intNameAgent = agentStructureIrRoot.getDirectSuccessor("внутреннее имя");
      intNameAgentConceptId = intNameAgent.getId();

      intNameMT = mtStructureIrRoot.getDirectSuccessor("внутреннее имя");
      intNameMTConceptId = intNameMT.getId();

      // The bytecode terminals are found by slash-separated paths below the executable-code
      // concept. A terminal whose meta end is one of these concepts is cloned with an empty value.
      agentByteCodeSys = agentStructureCode.getSuccessor("системный байткод / байткод");
      agentByteCodeSysConceptId = agentByteCodeSys.getId();

      agentByteCodeOwn = agentStructureCode.getSuccessor("собственный байткод / байткод");
      agentByteCodeOwnConceptId = agentByteCodeOwn.getId();

      templateByteCodeOwn = mtStructureIrRoot.getSuccessor("исполняемый код / собственный байткод / байткод");
      templateByteCodeOwnConceptId = templateByteCodeOwn.getId();
    } catch (StorageException se) {
      // если ошибка при работе с этими понятиями, то, по идее, такой базы быть не может
    }
  }

  /**
   * Each instance keeps its own matching and postponement maps. One instance therefore holds the
   * state of the clone runs made through it.
   */
  public InforesourceClone() {
    this.matchedConcepts = new HashMap<>();
    this.matchedRelations = new HashMap<>();
    this.postponedRelsInIrs = new HashMap<>();
    this.postponedDepClons = new HashMap<>();
  }


  /**
   * Клонирование подсети исходного понятия в целевое понятие. Прежние исходящие отношения целевого понятия удаляются.
   * @param sourceConcept исходное понятие, подсеть из которого клонируется
   * @param targetInforesourceId id целевого инфоресурса, куда клонируется
   * @param targetConceptId id целевого понятия, к которому подвешивается клон
   * @param visitedSourceConcepts множество id уже посещённых исходных понятий
   * @param cloneRelatedIrs клонировать ли все привязанные к этой подсети инфоресурсы
   * @param relToStop отношение, по которому обход не идёт
   */
  public void cloneSubNetworks(IConceptInt sourceConcept, long targetInforesourceId, long targetConceptId,
                        Set<Long> visitedSourceConcepts, boolean cloneRelatedIrs, IRelation relToStop)
                                          throws StorageException {
    // Outgoing relations are deleted one at a time, and the list is read again after each deletion
    // until it is empty. This makes the clone replace the target's former subnet instead of being
    // added to it.
    IConceptInt targetSubRoot = sf.getConcept(targetConceptId);
    IRelationInt[] outRels;
    while ((outRels = targetSubRoot.getOutcomingRelations()).length > 0) {
      outRels[0].delete();
    }

    // The source concept's own IR is the only one treated as being in the cloned group. Ends
    // inside it are cloned, and ends elsewhere follow cloneRelatedIrs.
    Set<Long> sourceIrs = new HashSet<>();
    sourceIrs.add(((IInforesourceInt)sourceConcept.getInforesource()).getId());

    // Postponed relations are created with a null map because this path does not need the mapping
    // from source relations to cloned relations.
    try {
      cloneSubNetworks(sourceConcept, targetInforesourceId, targetConceptId, visitedSourceConcepts, cloneRelatedIrs,
          sourceIrs, relToStop, null);
      processPostponedRels(null);
    } catch (StorageOverQuotaException ex) {
      // On a quota overflow the target subroot itself is deleted before the exception is rethrown.
      targetSubRoot.delete();
      throw ex;
    }
    // Dependent names and values are rebound only after the whole subnet and its postponed
    // relations exist, so every original has had its chance to be matched.
    processPostponedDepClones();
  }

  /**
   * Клонирование множества инфоресурсов с последующей пометкой клонов как постоянных.
   * @param sourceIrs клонируемые инфоресурсы
   * @param prefix префикс к именам клонированных инфоресурсов (если null, то формируется автоматически)
   * @param cloneRelatedIrs клонировать ли ещё и все связанные ИР
   * @return массив клонированных инфоресурсов
   */
  public IInforesourceInt[] cloneInforesourcesPersistent(IInforesourceInt[] sourceIrs, String prefix,
                                                         boolean cloneRelatedIrs) throws StorageException {
    // The write lock is held across both the cloning and the marking of each clone as persistent.
    wl.lock();
    try {
      IInforesourceInt[] clonedIrs = cloneInforesources(sourceIrs, prefix, cloneRelatedIrs);
      for (IInforesourceInt clonedIr : clonedIrs) {
        clonedIr.markPersistent();
      }
      return clonedIrs;
    } finally {
      wl.unlock();
    }
  }

  /**
   * Клонирование множества инфоресурсов вместе с содержимым, с сохранением их ссылок друг на друга.
   * Мета-ИР, метаотношения, формульные, языковые и контекстные ИР клонов перенаправляются на клоны,
   * если соответствующие ИР также клонировались.
   * @param sourceIrs клонируемые инфоресурсы
   * @param prefix префикс к именам клонированных инфоресурсов (если null, то формируется автоматически)
   * @param cloneRelatedIrs клонировать ли ещё и все связанные ИР
   * @return массив клонированных инфоресурсов
   */
  public IInforesourceInt[] cloneInforesources(IInforesourceInt[] sourceIrs, String prefix, boolean cloneRelatedIrs)
                                                                                       throws StorageException {
    // A null input gives null. An empty array gives an empty array, and nothing is created.
    if (sourceIrs == null) {
      return null;
    }
    if (sourceIrs.length < 1) {
      return new IInforesourceInt[0];
    }
    // When no prefix is given, one is built from the current time in milliseconds, so repeated
    // clones of the same IR get different root names.
    if (prefix == null) prefix = "Клон (" + System.currentTimeMillis() + ") "; // генерируем префикс

    // The array is sized for every source IR. It is trimmed later if some sources were skipped.
    IInforesourceInt[] clonedIrs = new IInforesourceInt[sourceIrs.length];
    int irNumber = 0;
    // The ids of the whole group are passed down as sourceIrIds. An end lying in any member of the
    // group is then linked to that member's clone through a postponed relation instead of being
    // copied into the current clone.
    Set<Long> irsIds = new HashSet<> ();
    for (IInforesourceInt ir : sourceIrs) {
      irsIds.add(ir.getId());
    }

    // Maps source relation ids to cloned relation ids. Used after cloning to move cloned relations
    // onto cloned meta relations.
    Map<Long, Long> relsAndClonedRels = new HashMap<>();
    // Maps source IR ids to cloned IR ids. Used for rollback on overflow and for rebinding meta
    // IR, formula, language and context references.
    Map<Long, Long> irsAndClonedIrs = new HashMap<>();
    // Maps source root ids to cloned root ids, so that a clone whose meta root was also cloned can
    // point at that copy.
    Map<Long, Long> rootsAndClonedRoots = new HashMap<> ();

    try {
      // собственно, клонирование
      for (IInforesourceInt ir : sourceIrs) {
        long irId = ir.getId();
        long irRootId, clonedIrId, clonedRootId;
        Set<Long> visitedConcepts = new HashSet<> ();

        IConceptInt irRoot;
        // The IR header is built under the write lock. The subnet copy that follows this block
        // runs outside it, because the traversal takes the lock separately for each relation.
        wl.lock();
        try {
          // A source deleted in the meantime gets no slot, no map entry and no irNumber increment.
          if (!exists(irId)) {
            continue; // если клонируемый инфоресурс удалён, то и не надо
          }
          irRoot = ir.getRoot();
          irRootId = irRoot.getId();
          // The clone starts with the source's meta IR and meta root. Both are replaced later if
          // those were cloned in the same call.
          clonedIrId = cache.createInforesource(trid(), cache.getMetaInforesourceId(trid(), irId),
              cache.getMetaRootId(trid(), irId));
          // создание КОРНЯ ИР
          clonedRootId = cache.createConcept(trid(), clonedIrId, (byte) 0);

          // The root name is the prefix followed by the source IR's name.
          cache.setConceptName(trid(), clonedRootId, prefix + ir.getName());
          String conceptComment = cache.getConceptComment(trid(), irRootId);
          // Comments, language code, operations info and blobs are copied only when present: a
          // non-empty string or a non-null value.
          if (! "".equals(conceptComment)) {
            cache.setConceptComment(trid(), clonedRootId, conceptComment);
          }
          clonedIrs[irNumber] = sf.getInforesource(clonedIrId);

          // Marking the source root as visited keeps relations that lead back to it from creating
          // a second copy. They reuse the cloned root through matchedConcepts instead.
          visitedConcepts.add(irRootId);


          // Owner, privacy state and lock state are copied only when the fund facet is available.
          if (ff != null) {
            cache.setInforesourceOwnerId(trid(), clonedIrId, cache.getInforesourceOwnerId(trid(), irId));
            cache.setInforesourcePrivacyState(trid(), clonedIrId, cache.getInforesourcePrivacyState(trid(), irId));
            cache.setInforesourceLockState(trid(), clonedIrId, cache.getInforesourceLockState(trid(), irId));
          }
          String lang = cache.getInforesourceLanguageCode(trid(), irId);
          if (!"".equals(lang)) {
            cache.setInforesourceLanguageCode(trid(), clonedIrId, lang);
          }


          String str;
          if ((str = cache.getInforesourceOperationsInfo(trid(), irId)) != null) {
            cache.setInforesourceOperationsInfo(trid(), clonedIrId, str);
          }

          Blob blb;
          // The operations bytecode and the source are copied as raw byte arrays taken from the
          // stored Blobs.
          if ((blb = (Blob) cache.getInforesourceOperationsBytecode(trid(), irId)) != null) {
            cache.setInforesourceOperationsBytecode(trid(), clonedIrId, blb.getBytes());
          }
          if ((blb = (Blob) cache.getInforesourceOperationsSource(trid(), irId)) != null) {
            cache.setInforesourceOperationsSource(trid(), clonedIrId, blb.getBytes());
          }


          // Copying the three quota factors gives the clone the same limits as its source, so a
          // source that fits its quotas does not overflow because of a smaller factor.
          cache.setConceptsQuotaFactor(trid(), clonedIrId, cache.getConceptsQuotaFactor(trid(), irId));
          cache.setRelationsQuotaFactor(trid(), clonedIrId, cache.getRelationsQuotaFactor(trid(), irId));
          cache.setSizeQuotaFactor(trid(), clonedIrId, cache.getSizeQuotaFactor(trid(), irId));

        } finally {
          wl.unlock();
        }
        // начинаем клонирование деталей
        irsAndClonedIrs.put(irId, clonedIrId);
        // Copies the subnet below the source root under the new root. relsAndClonedRels collects
        // every source relation and its copy for the meta-relation rebinding below.
        cloneSubNetworks(irRoot, clonedIrId, clonedRootId, visitedConcepts, cloneRelatedIrs, irsIds,
            null, relsAndClonedRels);

        // irNumber counts only cloned IRs, so it both indexes the next free slot and gives the
        // final length.
        irNumber++;
        rootsAndClonedRoots.put(irRootId, clonedRootId);
      }

      // создание отложенных отношений (ссылочных и ведущих в клонируемые ИР)
      processPostponedRels(relsAndClonedRels);

    } catch (StorageOverQuotaException ex) {
      // удаляем уже созданные клоны
      for (long newIrId : irsAndClonedIrs.values()) {
        // Each clone created so far is destroyed, including one whose subnet was only partly
        // built. The exists check skips any clone already gone.
        wl.lock();
        try {
          if (exists(newIrId)) {
            sf.getInforesource(newIrId).destroy();
          }
        } finally {
          wl.unlock();
        }
      }
      throw ex;
    }
    // Example: with three sources of which the second was deleted, irNumber ends at 2 and the
    // array is cut to those two clones.
    if (irNumber < clonedIrs.length) {
      clonedIrs = Arrays.copyOf(clonedIrs, irNumber);
    }

    // ==== start dependent clones processing ========
    processPostponedDepClones();
    // ==== end dependent clones processing ==========

    // перепривязка отношений клонов к клонированным метаотношениям
    for (IInforesourceInt clonedIr : clonedIrs) {
      // A cloned relation keeps the source's meta relation id. When that meta relation was itself
      // cloned in this call, the clone is moved onto the cloned meta relation.
      for (long clonedRelId : cache.getInforesourceRelationsIds(trid(),clonedIr.getId())) {
        Long clonedMetaRelId;
        // Example: source relation r1 has meta relation m7, and m7 was cloned as m9. r1's clone
        // has meta m7, the map gives 9, so the clone is rebound to m9. If m7 was not cloned, the
        // lookup gives null and the link stays.
        if ((clonedMetaRelId=relsAndClonedRels.get(cache.getMetaRelationId(trid(),clonedRelId)))!= null) {
          cache.setMetaRelationId(trid(),clonedRelId, clonedMetaRelId, true);
        }
      }
    }

    // если мета-ИР и его корень тоже клонировались, привязываем клоны к их клонам
    for (IInforesourceInt clonedIr : clonedIrs) {
      long clonedIrId, oldMetaIrId;
      Long newMetaIrId;
      // The meta IR becomes the clone of the old meta IR when that IR belongs to the group, and
      // otherwise stays the old one.
      cache.setMetaInforesourceId(trid(), clonedIrId = clonedIr.getId(),
          (newMetaIrId = irsAndClonedIrs.get(oldMetaIrId = cache.getMetaInforesourceId(trid(), clonedIrId))) != null
              ? newMetaIrId   // либо id мета-ИР из группы клонируемых..
              : (newMetaIrId = oldMetaIrId)   // ..либо прежний
         );

      long oldMetaRootId;
      Long metaRootClonedId;
      // The meta root is handled the same way, through the map of source roots to cloned roots.
      cache.setMetaRootId(trid(), clonedIrId,
          (metaRootClonedId = rootsAndClonedRoots.get(oldMetaRootId = cache.getMetaRootId(trid(), clonedIrId)))
          != null ? metaRootClonedId
                  : oldMetaRootId);
    }

    // ссылки на формульные, языковые и контекстные ИР: если они тоже клонировались, ссылаемся на их клоны
    for (IInforesourceInt sourceIr : sourceIrs) {
      long sourceIrId = sourceIr.getId();
      // Sources skipped as deleted have no clone to update.
      if (!irsAndClonedIrs.containsKey(sourceIrId)) {
        continue; // ИР был пропущен при клонировании
      }
      // An id of 0 means the source has no formula or language IR. The reference is copied only
      // when that IR was cloned too; otherwise the clone keeps no such reference.
      long sourceIrFormulasIrId = cache.getInforesourceFormulasIrId(trid(), sourceIrId);
      if (sourceIrFormulasIrId != 0
          && irsAndClonedIrs.containsKey(sourceIrFormulasIrId)) {
        cache.setInforesourceFormulasIrId(trid(), irsAndClonedIrs.get(sourceIrId), irsAndClonedIrs.get(sourceIrFormulasIrId));
      }
      long sourceIrLangResIrId = cache.getInforesourceLangResourcesIrId(trid(), sourceIrId);
      if (sourceIrLangResIrId != 0
          && irsAndClonedIrs.containsKey(sourceIrLangResIrId)) {
        cache.setInforesourceLangResourcesIrId(trid(), irsAndClonedIrs.get(sourceIrId), irsAndClonedIrs.get(sourceIrLangResIrId));
      }

      // Every context IR of the source is added to the clone, taking the cloned context IR when it
      // was in the group and the original one otherwise.
      for (long contextIrIdForSourceIr : cache.getInforesourceContextIrIds(trid(), sourceIrId)) {
        cache.addInforesourceContextIrId(trid(), irsAndClonedIrs.get(sourceIrId),
            // если контекстный ИР тоже клонировался, то берём его клон, иначе - его самого
            irsAndClonedIrs.getOrDefault(contextIrIdForSourceIr, contextIrIdForSourceIr));
      }
    }
    
    return clonedIrs;
  }

  /**
   * Рекурсивная функция с глобально сохраняемым списком уже посещённых понятий.
   * @param sourceConcept исходное понятие, подсеть из которого клонируется
   * @param targetInforesourceId id целевого инфоресурса, куда клонируется
   * @param targetConceptId id целевого понятия, к которому подвешивается клон
   * @param visitedSourceConcepts множество id уже посещённых исходных понятий
   * @param cloneRelatedIrs клонировать ли все привязанные к этой подсети инфоресурсы
   * @param sourceIrIds множество id клонируемых ИР
   * @param relToStop отношение, по которому обход не идёт
   * @param relsAndClonedRels если не null, то накапливает соответствие исходных и клонированных отношений
   */
  private void cloneSubNetworks(IConceptInt sourceConcept, long targetInforesourceId, long targetConceptId,
                        Set<Long> visitedSourceConcepts, boolean cloneRelatedIrs, Set<Long> sourceIrIds,
                        IRelation relToStop, Map<Long, Long> relsAndClonedRels)
                                throws StorageException {
    // The walk never descends into the initial IR, even when cloneRelatedIrs is set.
    long iruoIrId = cache.getInitialInforesourceId(); // id начального инфоресурса
    long toClonedConceptId;
    boolean isRefOnly;
    long sourceConceptId = sourceConcept.getId();
    long endCid, endCIrId, metaEndId, originalConceptId, originalConceptIrId;
    long sourceConceptIrId = 0;

    // Existence is checked and the outgoing relations are read under the read lock. The loop then
    // works on this snapshot of the relation array.
    rl.lock();
    IRelationInt[] outRels;
    try {
      if (!cache.exists(trid(),sourceConceptId)) {
        return; // если первое поступившее понятие удалено, то и не надо дальше
      }
      sourceConceptIrId = ((IInforesourceInt)sourceConcept.getInforesource()).getId();
      outRels = sourceConcept.getOutcomingRelations();
    } finally {
      rl.unlock();
    }

    // The mapping is recorded before any relation is processed, so a cycle that leads back to this
    // concept finds its clone.
    matchedConcepts.put(sourceConceptId, targetConceptId);

    for (IRelationInt outRel : outRels) {
      // Relations equal to relToStop are not copied and not followed. A null relToStop is passed
      // by both callers in this class.
      if (outRel.is(relToStop)) continue;
      long outRelId = outRel.getId();
      
      IConceptInt endC;
      boolean newC = true;
      toClonedConceptId = 0;
      // Each relation is handled under its own write-lock section, and the lock is released before
      // the recursion.
      wl.lock();
      try {
        // A relation deleted since the snapshot was taken is skipped.
        if (!cache.exists(trid(),outRelId)) {
          continue; // если отношение удалено, то и не надо дальше
        }
        long outRelMetaRelId = outRel.getMetaRelation().getId();
        endC = (IConceptInt) outRel.getEnd();
        endCid = endC.getId();
        endCIrId = ((IInforesourceInt) endC.getInforesource()).getId();

        // An end that was already visited gets no new concept. The relation is linked to its
        // existing clone, and newC=false keeps that clone from being deleted on a later overflow.
        if (visitedSourceConcepts.contains(endCid)) {  // уже был
          newC = false;
          toClonedConceptId = matchedConcepts.get(endCid);
        } else {  // ещё не посещался
          // Reference-only means the meta relation is marked to create a link on generation, but
          // neither to create a concept nor to create a cloned concept. Example: flags link=true,
          // concept=false, cloned=false give true. Any concept flag gives false.
          isRefOnly = cache.isMarkedCreateLinkWhenGenerate(trid(), outRelMetaRelId) &&
                !cache.isMarkedCreateConceptWhenGenerate(trid(), outRelMetaRelId) &&
                !cache.isMarkedCreateClonedConceptWhenGenerate(trid(), outRelMetaRelId);
          boolean endCirIdInSourceIrIds = sourceIrIds.contains(endCIrId); // один из тех, которые мы клонируем?
          // Example: with the source in IR 5 and the end in IR 7, the end is cloned only when
          // cloneRelatedIrs is true, 7 is not in the group, and 7 is not the initial IR. Otherwise
          // the else branch postpones the relation or links to the original concept.
          if (((! isRefOnly)      // это не ссылочное отношение
                  // и (это один и тот же ИР, или можно клонировать и связанный инфоресурс конца отношения)
                  && ((sourceConceptIrId == endCIrId) || (cloneRelatedIrs && !endCirIdInSourceIrIds && endCIrId != cache.getInitialInforesourceId())))) {
            // то конец отношения клонируем
            try {
              // A root of another IR cannot be a root in the target, so it is created with type
              // code 1, which the code comment labels nonterminal.
              if (ConceptType.ROOT != endC.getType()) {
                  toClonedConceptId= cache.createConcept(trid(), targetInforesourceId, cache.getConceptType(trid(), endCid));
              } else {
                // корень другого ИР клонируется как нетерминал
                  toClonedConceptId= cache.createConcept(trid(), targetInforesourceId, (byte) 1);
              }
            } catch (StorageOverQuotaException ex) {
              IInforesource ir = sf.getInforesource(targetInforesourceId);
              throw new StorageOverQuotaException("Не удалось создать " +
                  "новое понятие в инфоресурсе " +
                  "'" + ir.getName() + "'" +
                  " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                  "превышение квоты на число понятий");
            }

            // A non-zero originalConceptId means the end takes its name or value from another
            // concept. In that case the reference is copied or redirected instead of the literal
            // name or value.
            originalConceptId = cache.getOriginalConceptId(trid(), endCid);
            switch (endC.getType()) {
              // After copying the sort type, control falls through into the name handling shared
              // with nonterminals and roots.
              case TERMINAL_SORT:
                cache.setConceptTerminalSortType(trid(), toClonedConceptId,
                    cache.getConceptTerminalSortType(trid(), endCid));
              case NONTERMINAL:
              case ROOT:
                // Failing to set the name deletes the concept just created, so the failed relation
                // leaves no nameless concept in the target.
                if (originalConceptId == 0) {
                  try {
                    cache.setConceptName(trid(), toClonedConceptId,
                      DataConverter.getStringedValue(cache.getConceptName(trid(), endCid)));
                  } catch (StorageOverQuotaException ex) {
                    cache.deleteConcept(trid(), toClonedConceptId);
                    IInforesource ir = sf.getInforesource(targetInforesourceId);
                    throw new StorageOverQuotaException("Не удалось " +
                      "создать новое понятие в инфоресурсе " +
                      "'" + ir.getName() + "'" +
                      " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                      "превышение квоты на размер");
                  }
                } else {
                  originalConceptIrId = cache.getInforesourceId(originalConceptId);
                  // When the original lies in a cloned IR, the clone should refer to the
                  // original's clone. That is possible only if the clone exists and is not itself
                  // waiting to be rebound.
                  if (sourceIrIds.contains(originalConceptIrId)) {
                    Long originalConceptMatchedId = matchedConcepts.get(originalConceptId);
                    if (originalConceptMatchedId != null
                        && !postponedDepClons.containsKey(originalConceptMatchedId)) {
                      cache.setConceptClonedName(trid(), toClonedConceptId, originalConceptMatchedId);
                    } else {
                      // клон оригинала ещё не готов - имя будет перепривязано позже
                      postponedDepClons.put(toClonedConceptId, originalConceptId);
                      // The name temporarily refers to the source original.
                      // processPostponedDepClones later replaces it with the original's clone.
                      cache.setConceptClonedName(trid(), toClonedConceptId, originalConceptId);
                    }
                  } else {
                    cache.setConceptClonedName(trid(), toClonedConceptId, originalConceptId);
                  }
                }
                break;
              case TERMINAL_VALUE:
                if (originalConceptId == 0) {
                  // The end of the meta relation tells which structure concept this terminal
                  // instantiates, and that decides how its value is copied.
                  metaEndId = cache.getRelationEndId(trid(), cache.getMetaRelationId(trid(), outRelId));
                  try {
                    if (!(intNameAgentConceptId == metaEndId || intNameMTConceptId == metaEndId)) {
                      if (agentByteCodeSysConceptId == metaEndId
                          || agentByteCodeOwnConceptId == metaEndId
                          || templateByteCodeOwnConceptId == metaEndId) {
                        // Bytecode terminals get an empty Blob instead of the source bytes.
                        cache.setConceptTerminalValueValue(trid(), toClonedConceptId, new Blob());
                                // байткод не копируем
                      } else {
                        cache.setConceptTerminalValueValue(trid(), toClonedConceptId,
                            cache.getConceptTerminalValueValue(trid(), endCid));
                      }
                    } else {
                      // короткая пауза перед формированием отметки времени
                      try {
                        // The pause keeps successive internal-name texts at least a couple of
                        // milliseconds apart, so their millisecond timestamps differ.
                        Thread.sleep(2);
                      } catch (InterruptedException e) {
                      }
                      // An internal name is not copied. It is replaced by a note with the current
                      // time, asking for the internal name and code of the cloned unit to be
                      // changed.
                      cache.setConceptTerminalValueValue(trid(), toClonedConceptId, "требуется изменить " +
                          "внутреннее имя (и код!) программной единицы" +
                          ", так как она получена путём клонирования (дата: "
                          + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + ")");

                    }
                  } catch (StorageOverQuotaException ex) {
                    cache.deleteConcept(trid(), toClonedConceptId);
                    IInforesource ir = sf.getInforesource(targetInforesourceId);
                    throw new StorageOverQuotaException("Не удалось " +
                        "создать новое понятие в инфоресурсе " +
                        "'" + ir.getName() + "'" +
                        " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                    "превышение квоты на размер");
                  }
                } else {
                  // Same dependency handling as for names, but applied to the terminal value.
                  originalConceptIrId = cache.getInforesourceId(originalConceptId);
                  if (sourceIrIds.contains(originalConceptIrId)) {
                    Long originalConceptMatchedId = matchedConcepts.get(originalConceptId);
                    if (originalConceptMatchedId != null
                        && !postponedDepClons.containsKey(originalConceptMatchedId)) {
                      cache.setConceptTerminalValueClonedValue(trid(), toClonedConceptId, originalConceptMatchedId);
                    } else {
                      // клон оригинала ещё не готов - значение будет перепривязано позже
                      postponedDepClons.put(toClonedConceptId, originalConceptId);
                      cache.setConceptTerminalValueClonedValue(trid(), toClonedConceptId, originalConceptId);
                    }
                  } else {
                    cache.setConceptTerminalValueClonedValue(trid(), toClonedConceptId, originalConceptId);
                  }
                }
                break;
              default:
                break;
            }

            // An empty comment is not copied. A quota overflow on the comment deletes the new
            // concept before rethrowing.
            String conceptComment = cache.getConceptComment(trid(), endCid);
            if (!"".equals(conceptComment)) {
              try {
                cache.setConceptComment(trid(), toClonedConceptId, conceptComment);
              } catch (StorageOverQuotaException ex) {
                cache.deleteConcept(trid(), toClonedConceptId);
                IInforesource ir = sf.getInforesource(targetInforesourceId);
                throw new StorageOverQuotaException("Не удалось " +
                    "задать комментарий к новому понятию в инфоресурсе " +
                    "'" + ir.getName() + "'" +
                    " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                      "превышение квоты на размер");
              }
            }

          } else {
            newC = false;
            // Example: an end in another IR of the group, or behind a reference-only relation, is
            // stored for later and gets no relation now. Any other end outside the cloned set is
            // linked to directly, as the original concept.
            if (endCirIdInSourceIrIds || isRefOnly) { // ссылочное отношение или конец в клонируемом ИР - создадим отношение позже
              postponedRelsInIrs.put(outRelId, targetInforesourceId);
            } else {
              // отношения в другие инфоресурсы ведут на исходное понятие напрямую
              toClonedConceptId = endCid;
            }
          }
        }

        // A value of 0 means the relation was postponed, so nothing is created for it here.
        if (toClonedConceptId != 0) {
          if (newC) {
            // Creation info is set only for newly created concepts. A reused clone or a directly
            // linked original keeps its own info.
            cache.setConceptModificationInfo(trid(), toClonedConceptId, 0L, ModificationType.CREATION.id);
          }

          long relId;
          try {
            // The relation is placed under the target IR's meta IR but keeps the source meta
            // relation and end sp. notifyMetaRelation is false when the begin concept is meta
            // information.
            relId = cache.createRelation(trid(), targetConceptId, toClonedConceptId,
                    cache.getMetaInforesourceId(trid(),targetInforesourceId),
                    outRelMetaRelId, cache.getRelationEndSp(trid(),outRelId),
                    notifyMetaRelation(targetConceptId));
          } catch (StorageOverQuotaException ex) {
            // Only a concept created in this iteration is removed on overflow. Earlier clones stay
            // for the caller's rollback.
            if (newC) cache.deleteConcept(trid(), toClonedConceptId);
            IInforesource ir = sf.getInforesource(targetInforesourceId);
            throw new StorageOverQuotaException("Не удалось " +
                "создать новое понятие и отношение в инфоресурсе " +
                "'" + ir.getName() + "'" +
                " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                "превышение квоты на число отношений");
          }
          // The three generation marks are copied from the source relation to its copy.
          if (cache.isMarkedCreateLinkWhenGenerate(trid(),outRelId)) {
            cache.markCreateLinkWhenGenerate(trid(), relId);
          }
          if (cache.isMarkedCreateConceptWhenGenerate(trid(),outRelId)) {
            cache.markCreateConceptWhenGenerate(trid(), relId);
          }
          if (cache.isMarkedCreateClonedConceptWhenGenerate(trid(),outRelId)) {
            cache.markCreateClonedConceptWhenGenerate(trid(), relId);
          }

          String relationComment = cache.getRelationComment(trid(), outRelId);
          if (!"".equals(relationComment)) {
            try {
              cache.setRelationComment(trid(), relId, relationComment);
            } catch (StorageOverQuotaException ex) {
              cache.deleteRelation(trid(), relId);
              if (newC) cache.deleteConcept(trid(), toClonedConceptId);
              IInforesource ir = sf.getInforesource(targetInforesourceId);
              throw new StorageOverQuotaException("Не удалось " +
                  "задать комментарий к новому отношению в инфоресурсе " +
                  "'" + ir.getName() + "'" +
                  " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                  "превышение квоты на размер");
            }
          }

          cache.setRelationModificationInfo(trid(), relId, 0L, ModificationType.CREATION.id);

          // The map is filled only when the caller collects the mapping; the public subnet clone
          // passes null.
          if (relsAndClonedRels != null) {
            relsAndClonedRels.put(outRelId, relId);
          }
        }
      } finally {
        wl.unlock();
      }

      // The walk descends only into a new clone. A direct link to an original never qualifies:
      // with cloneRelatedIrs false it needs the same IR, where ends are always cloned, and with it
      // true only group or initial-IR ends stay uncloned.
      if (toClonedConceptId != 0 && !visitedSourceConcepts.contains(endCid)
              && (cloneRelatedIrs
                  || endCIrId == sourceConceptIrId)
                 && endCIrId != iruoIrId
         ) {
        // The end is marked visited before the recursion, so a relation reached again during that
        // recursion reuses the clone instead of copying the end twice.
        visitedSourceConcepts.add(endCid);
        cloneSubNetworks(endC, targetInforesourceId, toClonedConceptId, visitedSourceConcepts,
            cloneRelatedIrs, sourceIrIds, relToStop, relsAndClonedRels);
      }
    }
  }

  /**
   * Создание отложенных отношений, концы которых на момент обхода могли быть ещё не клонированы.
   * to be used at the end of cloning operations.
   * @param relsAndClonedRels если не null, то накапливает соответствие исходных и клонированных отношений
   */
  private void processPostponedRels(Map<Long,Long> relsAndClonedRels) throws StorageException {
    long postponedRelId, relId;
    for (Map.Entry<Long, Long> postponedRelsInIrsEntry : postponedRelsInIrs.entrySet()) {
      postponedRelId = postponedRelsInIrsEntry.getKey();
      wl.lock();
      try {
        // The begin concept was entered during the walk, so it always has a clone in
        // matchedConcepts.
        long beginCid = matchedConcepts.get(cache.getRelationBeginId(trid(), postponedRelId));
        try {
          long originalEndCid;
          Long clonedEndCid;
          // The end is the clone when one exists and the original otherwise. Example: a relation
          // from concept A to B in another IR of the group gets B's clone. A reference-only
          // relation to a concept never cloned keeps the original.
          relId = cache.createRelation(trid(), beginCid,
              ((clonedEndCid = matchedConcepts.get(originalEndCid = cache.getRelationEndId(trid(), postponedRelId)))
                  != null ? clonedEndCid : originalEndCid),
              cache.getMetaInforesourceId(trid(), postponedRelsInIrsEntry.getValue()),
              cache.getMetaRelationId(trid(), postponedRelId),
              cache.getRelationEndSp(trid(), postponedRelId), notifyMetaRelation(beginCid));
        } catch (StorageOverQuotaException ex) {
          // On overflow no created objects are removed here. The exception names the IR holding
          // the begin clone and that IR's owner.
          IInforesource ir = sf.getInforesource(cache.getInforesourceId(beginCid));
          throw new StorageOverQuotaException("Не удалось " +
              "создать новое понятие и отношение в инфоресурсе " +
              "'" + ir.getName() + "'" +
              " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
              "превышение квоты на число отношений");
        }
        if (cache.isMarkedCreateLinkWhenGenerate(trid(),postponedRelId)) {
          cache.markCreateLinkWhenGenerate(trid(), relId);
        }
        if (cache.isMarkedCreateConceptWhenGenerate(trid(),postponedRelId)) {
          cache.markCreateConceptWhenGenerate(trid(), relId);
        }
        if (cache.isMarkedCreateClonedConceptWhenGenerate(trid(),postponedRelId)) {
          cache.markCreateClonedConceptWhenGenerate(trid(), relId);
        }

        String relationComment = cache.getRelationComment(trid(), postponedRelId);
        if (!"".equals(relationComment)) {
          try {
            cache.setRelationComment(trid(), relId, relationComment);
          } catch (StorageOverQuotaException ex) {
            IInforesource ir = sf.getInforesource(cache.getInforesourceId(beginCid));
            throw new StorageOverQuotaException("Не удалось " +
                "задать комментарий к новому отношению в инфоресурсе " +
                "'" + ir.getName() + "'" +
                " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                "превышение квоты на размер");
          }
        }
        // Every created relation is stamped as new, and the source-to-copy pair is added when a
        // map is passed.
        cache.setRelationModificationInfo(trid(), relId, 0L, ModificationType.CREATION.id);

        if (relsAndClonedRels != null) {
          relsAndClonedRels.put(postponedRelId, relId);
        }

      } finally {
        wl.unlock();
      }
    }
  }

  /**
   * "Дотягивание" имён и значений клонов, ссылающихся на другие понятия, клоны которых на момент
   * их создания ещё не были готовы.
   */
  private void processPostponedDepClones() throws StorageException {
    long postponedDepClonId;
    Long originalConceptMatchedId;
    // Each pass rebinds one entry. An entry is ready when the clone of its original is not itself
    // pending: either it was never cloned, or its clone has already been rebound.
    while (! postponedDepClons.isEmpty()) {
      for (Map.Entry<Long, Long> postponedDepClonsEntry : postponedDepClons.entrySet()) {
        // The original's clone id doubles as the readiness check, since a pending clone appears as
        // a key in postponedDepClons.
        if (! postponedDepClons.containsKey(originalConceptMatchedId = matchedConcepts.get(postponedDepClonsEntry.getValue()))) {
          postponedDepClonId = postponedDepClonsEntry.getKey();
          wl.lock();
          try {
            // Type codes follow the labels in the code: 0 to 2 carry a name and 3 carries a value.
            // The reference goes to the original's clone when it exists and to the source original
            // otherwise.
            switch (cache.getConceptType(trid(), postponedDepClonId)) {
              case 0: // корень
              case 1: // нетерминал
              case 2: // терминал-сорт
                if (originalConceptMatchedId != null) {
                  cache.setConceptClonedName(trid(), postponedDepClonId, originalConceptMatchedId);
                } else {
                  cache.setConceptClonedName(trid(), postponedDepClonId,
                      postponedDepClons.get(postponedDepClonId));
                }
                break;
              case 3: // терминал-значение
                if (originalConceptMatchedId != null) {
                  cache.setConceptTerminalValueClonedValue(trid(), postponedDepClonId, originalConceptMatchedId);
                } else {
                  cache.setConceptTerminalValueClonedValue(trid(), postponedDepClonId,
                      postponedDepClons.get(postponedDepClonId));
                }
                break;
              default:
                break;
            }
            cache.setConceptModificationInfo(trid(), postponedDepClonId, 0L, ModificationType.CREATION.id);
            // Removing the entry changes the map being iterated. The break leaves the iterator and
            // restarts the scan over the updated entries.
            postponedDepClons.remove(postponedDepClonId);
          } finally {
            wl.unlock();
          }
          break; // после каждого внесения обновляем набор значений мапы
        }
      }
    }
  }

// =====================================================
//     Utilities
// =====================================================

  public static boolean notifyMetaRelation(IConcept c) throws StorageException {
    // Returns true for concepts that are not meta information. Callers pass this as the last
    // argument when creating relations.
    rl.lock();
    try {
      return ! c.isMetaInformation();
    } finally {
      rl.unlock();
    }
  }

  /**
   * Resolves the id to a concept under the read lock and delegates to the concept overload.
   */
  public static boolean notifyMetaRelation(long cid) throws StorageException {
    rl.lock();
    try {
      return notifyMetaRelation(sf.getConcept(cid));
    } finally {
      rl.unlock();
    }
  }

  /**
   * Перенос фрагмента метаинформации, начинающегося с заданного элемента, в пустой ИР метаинформации.
   * Квоты целевого ИР должны быть не меньше квот исходного. Перенесённый фрагмент из исходного ИР удаляется.
   * @param sourceMeta исходный ИР метаинформации, из которого выносится фрагмент
   * @param destMeta целевой ИР, в который будет помещён фрагмент
   * @param selectedPath путь от исходного корня до начального элемента фрагмента, включая сам элемент.
   * @return количество перенесённых вершин (понятий)
   */
  public int modularizeMetainformation(IInforesourceInt sourceMeta, IInforesourceInt destMeta,
                                       String selectedPath) throws StorageException {
    if (null == destMeta) {
      throw new StorageException("Не задан инфоресурс назначения");
    }

    if (null == sourceMeta) {
      throw new StorageException("Не задан исходный инфоресурс");
    }

    // A meta IR holding only its root counts as empty, so any second concept rejects it.
    if (destMeta.getConceptsAmount() > 1) {
      throw new StorageException("Наполняемый ИР метаинформации должен быть пуст");
    }

    // The path is trimmed and must not be blank. A single leading slash is dropped, so "/a/b" and
    // "a/b" give the same walk.
    selectedPath = selectedPath.trim();
    if (selectedPath.length() <= 0) {
      throw new StorageException("Не задан путь к нетерманалу");
    }

    if (selectedPath.startsWith("/")) {
      selectedPath = selectedPath.substring(1);
    }

    // Each of the three quota factors of the target must be at least the source's. Otherwise the
    // copy could overflow, and the else branch throws before anything changes.
    if ((destMeta.getConceptsQuotaFactor() >= sourceMeta.getConceptsQuotaFactor())
        && (destMeta.getRelationsQuotaFactor() >= sourceMeta.getRelationsQuotaFactor())
        && (destMeta.getSizeQuotaFactor() >= sourceMeta.getSizeQuotaFactor())) {
      wl.lock();
      try {
        List<Long> srcConceptIds = new ArrayList<>(), srcRelationIds = new ArrayList<>();
        Map<Long, Long> conceptsWithCopies = new HashMap<>();  // cid старый: cid новый
        List<Long> passedConcepts = new ArrayList<>(); // чтобы не ходить туда сюда

        // The walk goes down from the source root, following the outgoing relation named by each
        // path element. srcInRel ends as the relation entering the fragment head.
        IConceptInt c = sourceMeta.getRoot();
        IRelationInt srcInRel = null;
        // The root and the path concepts are recorded as passed, so the breadth-first search below
        // never climbs back to them.
        passedConcepts.add(c.getId());
        String pathElemToNextC;
        for (String str : Pathes.split(selectedPath)) {
          pathElemToNextC = str;
          passedConcepts.add((c = (IConceptInt) (srcInRel=c.getOutcomingRelation(pathElemToNextC)).getEnd()).getId()); // проходим по пути, запоминая понятия
        }
        IConceptInt srcHead = c;
        long srcInRelId = srcInRel.getId();
        Queue<IConceptInt> concsToPass = new ArrayDeque<>();

        // Breadth-first search over direct successors collects the fragment. It follows only
        // concepts of sourceMeta and never revisits a passed one.
        concsToPass.add(c);
        srcConceptIds.add(c.getId());
        long childId;
        while (concsToPass.size() > 0) {
          c = concsToPass.poll();
          for (IConceptInt child : c.getDirectSuccessors()) {
            if (! passedConcepts.contains(childId = child.getId())  // ещё не пройденные
                // и только через свои понятия проходим:
                && child.getInforesource().is(sourceMeta)) {
              passedConcepts.add(childId);

              srcConceptIds.add(childId);
              concsToPass.add(child);
            }
          }
        }

        // The returned count is the number of fragment concepts, head included.
        int verticeCount = srcConceptIds.size();

        long destMetaIrId = destMeta.getId();

        // снятие списка отношений
        for (long cId : srcConceptIds) {
          // Both incoming and outgoing relations of each fragment concept are collected. The list
          // is de-duplicated, so a relation between two fragment concepts is copied once.
          for (long rId : cache.getIncomingRelationsIds(trid(), cId)) {
            if (!srcRelationIds.contains(rId)) { // мн-во!
              srcRelationIds.add(rId);
            }
          }

          for (long rId : cache.getOutcomingRelationsIds(trid(), cId)) {
            if (!srcRelationIds.contains(rId)) { // мн-во!
              srcRelationIds.add(rId);
            }
          }

          // копирование среза
          long newCId;
          try {
            // Concepts are copied with their type first and their names and values afterwards, so
            // that a clone-name reference can point at a copy made later in the order.
            newCId = cache.createConcept(trid(), destMetaIrId, cache.getConceptType(trid(), cId));
          } catch (StorageOverQuotaException ex) {
            // On overflow every copy made so far is deleted, leaving the target without the
            // fragment before the exception is rethrown.
            for (long createdConceptId : conceptsWithCopies.values()) {
              cache.deleteConcept(trid(), createdConceptId);
            }
            IInforesource ir = sf.getInforesource(destMetaIrId);
            throw new StorageOverQuotaException("Не удалось " +
                "создать новое понятие в инфоресурсе " +
                "'" + ir.getName() + "'" +
                " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                    "превышение квоты на число понятий (инфоресурс очищен)");
          }
          conceptsWithCopies.put(cId, newCId);
          try {
            cache.setConceptComment(trid(), newCId, cache.getConceptComment(trid(), cId));
          } catch (StorageOverQuotaException ex) {
            for (long createdConceptId : conceptsWithCopies.values()) {
              cache.deleteConcept(trid(), createdConceptId);
            }
            IInforesource ir = sf.getInforesource(destMetaIrId);
            throw new StorageOverQuotaException("Не удалось " +
                "создать комментарий у нового понятия в инфоресурсе " +
                "'" + ir.getName() + "'" +
                " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                      "превышение квоты на размер (инфоресурс очищен)");
          }
        }

        long originalId;
        // копирование имён, сортов и значений
        for (Map.Entry<Long, Long> conceptWithCopy : conceptsWithCopies.entrySet()) {
          long cId = conceptWithCopy.getKey();
          long newCId = conceptWithCopy.getValue();
          originalId = cache.getOriginalConceptId(trid(), cId);
          // Example: if concept 40 takes its name from 12 and 12 is in the fragment with copy 112,
          // the copy of 40 refers to 112. An original outside the fragment keeps its source id.
          if (originalId != 0 && conceptsWithCopies.containsKey(originalId)) {
            originalId = conceptsWithCopies.get(originalId);  // теперь клоновый id
          }
          try {
            // Only type codes 1 to 3 are handled. Code 2 also copies the sort type, and any other
            // code gets no name or value.
            switch (cache.getConceptType(trid(), cId)) {
              case 1: // нетерминал
                if (originalId != 0) {
                  cache.setConceptClonedName(trid(), newCId, originalId);
                } else {
                  cache.setConceptName(trid(), newCId,
                    DataConverter.getStringedValue(cache.getConceptName(trid(), cId)));
                }
                break;
              case 2: // терминал-сорт
                if (originalId != 0) {
                  cache.setConceptClonedName(trid(), newCId, originalId);
                } else {
                  cache.setConceptName(trid(), newCId,
                      DataConverter.getStringedValue(cache.getConceptName(trid(), cId)));
                }
                cache.setConceptTerminalSortType(trid(), newCId,
                    cache.getConceptTerminalSortType(trid(), cId));
                break;
              case 3: // терминал-значение
                if (originalId != 0) {
                  cache.setConceptTerminalValueClonedValue(trid(), newCId, originalId);
                } else {
                  cache.setConceptTerminalValueValue(trid(), newCId,
                      cache.getConceptTerminalValueValue(trid(), cId));
                }
                break;
              default:
                break;
            }
          } catch (StorageOverQuotaException ex) {
            for (long createdConceptId : conceptsWithCopies.values()) {
              try {
                sf.getConcept(createdConceptId).delete();
              } catch (NoObjectWithThisIdException ex2) {
                // понятие уже удалено
              }
            }
            IInforesource ir = sf.getInforesource(destMetaIrId);
            throw new StorageOverQuotaException("Не удалось " +
                "создать метку у нового понятия в инфоресурсе " +
                "'" + ir.getName() + "'" +
                " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                "превышение квоты на размер (инфоресурс очищен)");
          }
        }

        long[] generatedRels;
        Map<Long, Long> relsWithCopies = new HashMap<>();
        long begCId, endCId, newRId, metaIrId;
        Long tempCId;
        for (long rId : srcRelationIds) {
          // Each end inside the fragment is replaced by its copy, and an end outside it stays the
          // same. Relations between the fragment and outer concepts therefore survive the move.
          if ((tempCId = conceptsWithCopies.get(begCId = cache.getRelationBeginId(trid(), rId))) != null) {
            begCId = tempCId;
          }
          if ((tempCId = conceptsWithCopies.get(endCId = cache.getRelationEndId(trid(), rId))) != null) {
            endCId = tempCId;
          }
          // The meta IR of a copy is taken from the IR of the relation's original begin concept.
          metaIrId = cache.getMetaInforesourceId(trid(),
              cache.getInforesourceId(cache.getRelationBeginId(trid(), rId)));
          // копирование отношения
          try {
            // The copy keeps the source meta relation and end sp, together with the comment and
            // the three generation marks below.
            newRId = cache.createRelation(trid(), begCId, endCId, metaIrId,
                cache.getMetaRelationId(trid(), rId), cache.getRelationEndSp(trid(),rId),
                notifyMetaRelation(begCId));
          } catch (StorageOverQuotaException ex) {
            for (long createdConceptId : conceptsWithCopies.values()) {
              try {
                sf.getConcept(createdConceptId).delete();
              } catch (NoObjectWithThisIdException ex2) {
                // понятие уже удалено
              }
            }
            IInforesource ir = sf.getInforesource(destMetaIrId);
            throw new StorageOverQuotaException("Не удалось " +
                "создать отношение к новому понятию в инфоресурсе " +
                "'" + ir.getName() + "'" +
                " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                "превышение квоты на число отношений (инфоресурс очищен)");
          }
          try {
            cache.setRelationComment(trid(), newRId, cache.getRelationComment(trid(), rId));
          } catch (StorageOverQuotaException ex) {
            for (long createdConceptId : conceptsWithCopies.values()) {
              try {
                sf.getConcept(createdConceptId).delete();
              } catch (NoObjectWithThisIdException ex2) {
                // понятие уже удалено
              }
            }
            IInforesource ir = sf.getInforesource(destMetaIrId);
            throw new StorageOverQuotaException("Не удалось " +
                "создать комментарий у нового отношения в инфоресурсе " +
                "'" + ir.getName() + "'" +
                " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                "превышение квоты на размер (инфоресурс очищен)");
          }
          // "метки" над срезом
          if (cache.isMarkedCreateClonedConceptWhenGenerate(trid(), rId)) {
            cache.markCreateClonedConceptWhenGenerate(trid(), newRId);
          }
          if (cache.isMarkedCreateLinkWhenGenerate(trid(), rId)) {
            cache.markCreateLinkWhenGenerate(trid(), newRId);
          }
          if (cache.isMarkedCreateConceptWhenGenerate(trid(), rId)) {
            cache.markCreateConceptWhenGenerate(trid(), newRId);
          }

          // The mapping is kept so that relations generated from these ones can be moved onto the
          // copies.
          relsWithCopies.put(rId, newRId);
        }

        // связь нового корня с головным понятием фрагмента
        long oldConId = srcHead.getId();
        // The head copy is hung under the target root through the list-element meta relation of
        // the initial IR. It keeps the end sp and the marks of the relation that entered the head
        // in the source.
        long newRootId = destMeta.getRoot().getId();
        long newRelToHead;
        try {
          newRelToHead = cache.createRelation(trid(), newRootId,
              conceptsWithCopies.get(oldConId),
              cache.getInitialInforesourceId(), cache.getListElementRelationId(),
              cache.getRelationEndSp(trid(), srcInRelId),
              notifyMetaRelation(newRootId));
        } catch (StorageOverQuotaException ex) {
          for (long createdConceptId : conceptsWithCopies.values()) {
            try {
              sf.getConcept(createdConceptId).delete();
            } catch (NoObjectWithThisIdException ex2) {
              // понятие уже удалено
            }
          }
          IInforesource ir = sf.getInforesource(destMetaIrId);
          throw new StorageOverQuotaException("Не удалось " +
                  "создать новое отношение в инфоресурсе " +
                  "'" + ir.getName() + "'" +
                  " (владелец: " + getUserEmailAsString(ff.getInforesourceOwner(ir)) + ") - " +
                  "превышение квоты на число отношений (инфоресурс очищен)");
        }

        if (cache.isMarkedCreateConceptWhenGenerate(trid(), srcInRelId)) {
          cache.markCreateConceptWhenGenerate(trid(), newRelToHead);
        }
        if (cache.isMarkedCreateClonedConceptWhenGenerate(trid(), srcInRelId)) {
          cache.markCreateClonedConceptWhenGenerate(trid(), newRelToHead);
        }
        if (cache.isMarkedCreateLinkWhenGenerate(trid(), srcInRelId)) {
          cache.markCreateLinkWhenGenerate(trid(), newRelToHead);
        }

        // перепривязка порождённых отношений к новому метаотношению
        for (Map.Entry<Long, Long> relWithCopy : relsWithCopies.entrySet()) {
          // Relations generated from a fragment relation are moved one at a time onto its copy.
          // The list is read again after each move until none remain.
          while((generatedRels = cache.getGeneratedRelationsIds(trid(), relWithCopy.getKey())).length > 0) {
            cache.setMetaRelationId(trid(), generatedRels[0], relWithCopy.getValue(), true);
          }
        }

        // удаление среза
        for (long rId : srcRelationIds) {
          // Relations are deleted before concepts, and only after the copies and rebindings have
          // succeeded.
          cache.deleteRelation(trid(), rId);
        }

        for (long cId : srcConceptIds) {
          cache.deleteConcept(trid(), cId);
        }

        return verticeCount;
      } finally {
        wl.unlock();
      }
    } else {
      throw new StorageException("Одна из квот целевой метаинформации меньше соответствующей квоты " +
          "исходной метаинформации - все квоты целевой метаинформации должны быть не меньше, " +
          "чем соответствующие квоты исходной метаинформации");
    }
  }


  /**
   * Returns "?" when the owner is null or has no e-mail successor. It is used only to build the
   * text of quota errors.
   */
  private static String getUserEmailAsString(IConceptInt user) throws StorageException {
    if (user == null)
      return "?";

    rl.lock();
    try {
      IConcept emailC = user.getDirectSuccessorByMeta("e-mail");
      return (emailC == null) ? "?" : (String) emailC.getValue();
    } finally {
      rl.unlock();
    }
  }
}
