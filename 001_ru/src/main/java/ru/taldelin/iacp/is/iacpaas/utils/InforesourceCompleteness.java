package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;

/**
 * Checks whether an inforesource or a subgraph is filled in as its meta level requires, and looks
 * for cycles along which automatic generation could loop. Public methods hold the cache read lock
 * for the whole check.
 */
public class InforesourceCompleteness extends CacheObject {
	public static final Logger L = LoggerFactory.getLogger(InforesourceCompleteness.class);

	/**
	 * Visited pairs are cleared at the start of each check, so a later check on the same instance
	 * does not skip pairs recorded by an earlier one.
	 */
	private ArrayList<ConceptsPair> visitedConceptPairs = new ArrayList<ConceptsPair>();
	/**
	 * Replaced by a new list at the start of each full variant and filled by the core methods.
	 * Each full call returns this list, so later calls do not touch a list already returned. Full
	 * calls running at the same time on one instance share this field.
	 */
	private ArrayList<CompletenessInfo> fullCompletenessInfo;

	/**
	 * Проверить на заполнимость весь ресурс.
	 *
	 * @param checkedInforesource проверяемый ресурс
	 * @return результат проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public CompletenessInfo getInforesourceCompletenessInfo(final IInforesourceInt checkedInforesource) throws StorageException {
		// The public overloads call each other while holding this lock, so the same thread takes
		// the read lock again and the lock must allow that.
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			// This traverser never allows crossing into another inforesource.
			return getInforesourceCompletenessInfo(checkedInforesource, new ITraverser() {
				@Override
				public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation) {
					return false;
				}
			});
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Проверить на заполнимость весь ресурс с обходом инфоресурсов по кастомной
	 * стратегии.
	 *
	 * @param checkedInforesource проверяемый ресурс
	 * @param traverser кастомная стратегия
	 * @return результат проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public CompletenessInfo getInforesourceCompletenessInfo(IInforesourceInt checkedInforesource, ITraverser traverser) throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			// A resource whose meta inforesource is the initial inforesource is checked by
			// meta-level rules; any other is checked against its meta inforesource.
			if (checkedInforesource.getMetaInforesource().is(cache().getInitialInforesourceId())) {
				return getMetaSubtreeCompletenessInfo(checkedInforesource, traverser);
			} else {
				return getSubtreeCompletenessInfo(checkedInforesource, traverser);
			}
		} finally {
			rl.unlock();
		}
	}

	// ///////////////////////////////////////////////////////////////

	/**
	 * Полная версия {@link #getInforesourceCompletenessInfo(IInforesourceInt)}
	 * (в смысле - количество вывода).
	 *
	 * @param checkedInforesource проверяемый ресурс
	 * @return массив результатов проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public List<CompletenessInfo> getInforesourceFullCompletenessInfo(final IInforesourceInt checkedInforesource)
			throws StorageException {

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return getInforesourceFullCompletenessInfo(checkedInforesource, new ITraverser() {
				@Override
				public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation) {
					return false;
				}
			});
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Полная версия
	 * {@link #getInforesourceCompletenessInfo(IInforesourceInt, ITraverser)} (в
	 * смысле - количество вывода).
	 *
	 * @param checkedInforesource проверяемый ресурс
	 * @param traverser кастомная стратегия
	 * @return массив результатов проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public List<CompletenessInfo> getInforesourceFullCompletenessInfo(
			IInforesourceInt checkedInforesource, ITraverser traverser) throws StorageException {

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			if (checkedInforesource.getMetaInforesource().is(cache().getInitialInforesourceId()))
				return getMetaSubtreeFullCompletenessInfo(checkedInforesource, traverser);

			else
				return getSubtreeFullCompletenessInfo(checkedInforesource, traverser);
		} finally {
			rl.unlock();
		}
	}

	// ///////////////////////////////////////////////////////////////

	/**
	 * Проверить на заполнимость граф с заданным корнем.
	 *
	 * @param checkedSubgraphRoot корень проверяемого графа
	 * @return результат проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public CompletenessInfo getSubgraphCompletenessInfo(final IConceptInt checkedSubgraphRoot) throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return getSubgraphCompletenessInfo(checkedSubgraphRoot, new ITraverser() {
				@Override
				public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation) {
					return false;
				}
			});

		} finally {
			rl.unlock();
		}
	}

	/**
	 * То же, что
	 * {@link #getSubgraphCompletenessInfo(IConceptInt)}, но с заданием
	 * стратегии обхода.
	 *
	 * @param checkedSubgraphRoot корень проверяемого графа
	 * @param traverser кастомная стратегия
	 * @return результат проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public CompletenessInfo getSubgraphCompletenessInfo(IConceptInt checkedSubgraphRoot, ITraverser traverser)
			throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			// Concepts marked as meta-information are checked by meta-level rules, others against
			// their meta concept.
			if (checkedSubgraphRoot.isMetaInformation())
				return getMetaSubtreeCompletenessInfo(checkedSubgraphRoot, traverser);

			else
				return getSubtreeCompletenessInfo(checkedSubgraphRoot, traverser);

		} finally {
			rl.unlock();
		}
	}

	// ///////////////////////////////////////////////////////////////

	/**
	 * Полная версия
	 * {@link #getSubgraphCompletenessInfo(IConceptInt)} (в смысле - количество
	 * вывода).
	 *
	 * @param checkedSubgraphRoot корень проверяемого графа
	 * @return массив результатов проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public List<CompletenessInfo> getSubgraphFullCompletenessInfo(
			final IConceptInt checkedSubgraphRoot)
			throws StorageException {

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return getSubgraphFullCompletenessInfo(checkedSubgraphRoot, new ITraverser() {
				@Override
				public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation) {
					return false;
				}
			});

		} finally {
			rl.unlock();
		}
	}

	/**
	 * Полная версия
	 * {@link #getSubgraphCompletenessInfo(IConceptInt, ITraverser)}
	 * (в смысле - количество вывода).
	 *
	 * @param checkedSubgraphRoot корень проверяемого графа
	 * @param traverser кастомная стратегия
	 * @return массив результатов проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public List<CompletenessInfo> getSubgraphFullCompletenessInfo(
			IConceptInt checkedSubgraphRoot, ITraverser traverser)
			throws StorageException {

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			if (checkedSubgraphRoot.isMetaInformation())
				return getMetaSubtreeFullCompletenessInfo(checkedSubgraphRoot, traverser);

			else
				return getSubtreeFullCompletenessInfo(checkedSubgraphRoot, traverser);

		} finally {
			rl.unlock();
		}
	}

	// ///////////////////////////////////////////////////////////////

	/**
	 * Проверить на заполнимость мета-дерево ресурса, начиная с его корня.
	 *
	 * @param checkedInforesource - проверяемый ресурс
	 * @param traverser кастомная стратегия
	 * @return результат проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public CompletenessInfo getMetaSubtreeCompletenessInfo(IInforesourceInt checkedInforesource, ITraverser traverser)
			throws StorageException {

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			visitedConceptPairs.clear();
			IConceptInt irRoot = checkedInforesource.getRoot();

			// An inforesource whose root has no outgoing relations is reported at once; the
			// concept overload below has no such check.
			if (irRoot.getOutcomingRelationsAmount() == 0)
				return new CompletenessInfo(false, true, "содержит только начальное понятие", irRoot, null);

			return __getMetaSubtreeCompletenessInfo(irRoot, null, irRoot.getName(), true, traverser, false);

		} finally {
			rl.unlock();
		}
	}

	/**
	 * То же, что
	 * {@link #getMetaSubtreeCompletenessInfo(IInforesourceInt,ITraverser)}, но
	 * только для произвольного понятия.
	 *
	 * @param checkedSubgraphRoot корень проверяемого графа
	 * @param traverser кастомная стратегия
	 * @return результат проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public CompletenessInfo getMetaSubtreeCompletenessInfo(IConceptInt checkedSubgraphRoot, ITraverser traverser)
			throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			visitedConceptPairs.clear();
			return __getMetaSubtreeCompletenessInfo(checkedSubgraphRoot, null, checkedSubgraphRoot.getName(), true,
					traverser, false);
		} finally {
			rl.unlock();
		}
	}

	// ///////////////////////////////////////////////////////////////

	/**
	 * Полная версия
	 * {@link #getMetaSubtreeCompletenessInfo(IInforesourceInt, ITraverser)} (в
	 * смысле - количество вывода).
	 *
	 * @param checkedInforesource - проверяемый ресурс
	 * @param traverser кастомная стратегия
	 * @return массив результатов проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public List<CompletenessInfo> getMetaSubtreeFullCompletenessInfo(IInforesourceInt checkedInforesource,
			ITraverser traverser) throws StorageException {

		// Must be set before the core call, which adds to this field.
		fullCompletenessInfo = new ArrayList<CompletenessInfo>();
		visitedConceptPairs.clear();

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {

			IConceptInt irRoot = checkedInforesource.getRoot();

			if (irRoot.getOutcomingRelationsAmount() == 0) {
				fullCompletenessInfo.add(
						new CompletenessInfo(false, true, "содержит только начальное понятие", irRoot, null));
			}

			// Traversal still runs after the entry above, so a non-terminal root with no relations
			// also gets the "no children" entry.
			__getMetaSubtreeCompletenessInfo(irRoot, null, irRoot.getName(), true, traverser, true);

			return fullCompletenessInfo;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Полная версия
	 * {@link #getMetaSubtreeCompletenessInfo(IConceptInt, ITraverser)} (в
	 * смысле - количество вывода).
	 *
	 * @param checkedSubgraphRoot
	 *            корень проверяемого дерева
	 * @param traverser кастомная стратегия
	 * @return массив результатов проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public List<CompletenessInfo> getMetaSubtreeFullCompletenessInfo(IConceptInt checkedSubgraphRoot,
			ITraverser traverser) throws StorageException {

		fullCompletenessInfo = new ArrayList<CompletenessInfo>();
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			visitedConceptPairs.clear();
			__getMetaSubtreeCompletenessInfo(checkedSubgraphRoot, null, checkedSubgraphRoot.getName(), true, traverser,
					true);
			return fullCompletenessInfo;
		} finally {
			rl.unlock();
		}
	}

	// /////////////////////////////////////////////////////

	/**
	 * Ядро проверки мета-поддерева на заполнимость.
	 *
	 * @param subtreeHeadConcept корень проверяемого поддерева
	 * @param inRelation входящее в корень отношение
	 * @param subtreeHeadConceptPath путь к корню поддерева
	 * @param checkChildren проверять ли наличие потомков у нетерминального понятия
	 * @param traverser кастомная стратегия обхода
	 * @param getFullInfo собирать ли все результаты в {@code fullCompletenessInfo}
	 * @return результат проверки
	 * @throws StorageException если что-то пошло не так
	 */
	private CompletenessInfo __getMetaSubtreeCompletenessInfo(IConceptInt subtreeHeadConcept, IRelationInt inRelation,
			String subtreeHeadConceptPath, boolean checkChildren, ITraverser traverser, boolean getFullInfo)
			throws StorageException {

		// A pair with 0 in place of a meta concept id marks a visit by the meta-level check, kept
		// apart from the (meta concept, target concept) pairs of the parallel descent. It is
		// recorded before the children are read, so a cycle in the meta graph stops at the second
		// visit.
		visitedConceptPairs.add(new ConceptsPair(0, subtreeHeadConcept.getId()));

		boolean altChildren = false;

		// List-element relations take precedence. Alternative-variant relations are looked at only
		// when there are none.
		IRelationInt[] outMetaRelations = subtreeHeadConcept.getOutcomingRelationsByMeta("описать элемент списка");
		if (outMetaRelations.length == 0) {
			outMetaRelations = subtreeHeadConcept.getOutcomingRelationsByMeta("описать вариант альтернативы");
			altChildren = true;
		}
		if (outMetaRelations.length == 0) {
			if (checkChildren) {
				if (!subtreeHeadConcept.isTerminal()) {
					CompletenessInfo completenessInfo = new CompletenessInfo(false, true,
							"у нетерминального понятия '" + subtreeHeadConceptPath + "' отсутствуют потомки",
							subtreeHeadConcept, inRelation);
					if (!getFullInfo)
						return completenessInfo;
					else
						fullCompletenessInfo.add(completenessInfo);
				}
			}
		} else {
			// Applies only when the children come from alternative-variant relations; a single
			// alternative is reported.
			if (altChildren)
				if (outMetaRelations.length < 2) {
					CompletenessInfo completenessInfo = new CompletenessInfo(
							false, true,
							"набор отношений типа 'АЛЬТЕРНАТИВА' должен иметь не менее 2 элементов (понятие '"
									+ subtreeHeadConceptPath + "')",
							subtreeHeadConcept, inRelation);
					if (!getFullInfo)
						return completenessInfo;
					else
						fullCompletenessInfo.add(completenessInfo);
				}

			for (IRelationInt outMetaRel : outMetaRelations) {
				IConceptInt outMetaEndC = (IConceptInt) outMetaRel.getEnd();
				IInforesource outMetaEndCIr = outMetaEndC.getInforesource();
				// Descends only into concepts not yet visited that are either in the same
				// inforesource as the current head or allowed by the traverser. With a traverser
				// that always returns false, links into other inforesources are not followed.
				if (!visitedConceptPairs.contains(new ConceptsPair(0, outMetaEndC.getId()))
						&& (outMetaEndCIr.is(subtreeHeadConcept.getInforesource())
								|| traverser.needToTraverse(outMetaEndCIr, outMetaRel))) {
					CompletenessInfo completenessInfo = __getMetaSubtreeCompletenessInfo(outMetaEndC, outMetaRel,
							Pathes.join(subtreeHeadConceptPath, DataConverter.getConceptNameOrStringedValue(outMetaEndC)), true,
							traverser, getFullInfo);
					// In full mode the child's findings are already in fullCompletenessInfo, so
					// its return value is ignored and the walk continues.
					if (completenessInfo.isIncompleteness() && !getFullInfo)
						return completenessInfo;
				}
			}
		}

		// Arguments, as read back through isGenerated and isIncompleteness, are: generated flag,
		// incompleteness flag, description, concept, relation. In full mode every call ends here,
		// so callers read the list instead of the return value.
		return new CompletenessInfo(false, false, "", null, null);
	}

	// ///////////////////////////////////////////////////////////////

	/**
	 * Проверить на заполнимость весь ресурс с обходом инфоресурсов по
	 * кастомной стратегии, сверяя его с мета-ресурсом.
	 *
	 * @param checkedInforesource проверяемый ресурс
	 * @param traverser кастомная стратегия
	 * @return результат проверки
	 * @throws StorageException
	 *             если что-то пошло не так
	 */
	public CompletenessInfo getSubtreeCompletenessInfo(IInforesourceInt checkedInforesource, ITraverser traverser) throws StorageException {

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			visitedConceptPairs.clear();
			IConceptInt irRoot = checkedInforesource.getRoot();
			// The meta root and the target root are descended together; isParentAlts comes from
			// the meta root's outgoing relations.
			return __getSubtreeCompletenessInfo(((IInforesourceInt) checkedInforesource.getMetaInforesource()).getRoot(), irRoot, null,
					irRoot.getName(), checkedInforesource, traverser, false,
					ConceptAndAttrUtils.isSetOfAlternatives(((IInforesourceInt) checkedInforesource.getMetaInforesource()).getRoot().getOutcomingRelations()), false);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * То же, что
	 * {@link #getSubtreeCompletenessInfo(IInforesourceInt, ITraverser)} , но с
	 * переопределением корня поддерева.
	 *
	 * @param checkedSubgraphHead
	 *            корень проверяемого поддерева
	 * @param traverser кастомная стратегия
	 * @return результат проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public CompletenessInfo getSubtreeCompletenessInfo(IConceptInt checkedSubgraphHead, ITraverser traverser)
			throws StorageException {

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IInforesourceInt checkedInforesource = (IInforesourceInt) checkedSubgraphHead.getInforesource();
			IConceptInt checkedSubgraphHeadMeta = (IConceptInt) checkedSubgraphHead.getMetaConcept();
			visitedConceptPairs.clear();
			// Here the meta side starts from the head's own meta concept rather than the root of
			// the meta inforesource.
			return __getSubtreeCompletenessInfo(checkedSubgraphHeadMeta, checkedSubgraphHead, null,
					checkedSubgraphHead.getName(), checkedInforesource, traverser, false,
					ConceptAndAttrUtils.isSetOfAlternatives(checkedSubgraphHeadMeta.getOutcomingRelations()), false);
		} finally {
			rl.unlock();
		}
	}

	// ///////////////////////////////////////////////////////////////

	/**
	 * Полная версия
	 * {@link #getSubtreeCompletenessInfo(IInforesourceInt, ITraverser)} (в
	 * смысле - количество вывода).
	 *
	 * @param checkedInforesource проверяемый ресурс
	 * @param traverser кастомная стратегия
	 * @return массив результатов проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public List<CompletenessInfo> getSubtreeFullCompletenessInfo(
			IInforesourceInt checkedInforesource, ITraverser traverser)
			throws StorageException {

		fullCompletenessInfo = new ArrayList<CompletenessInfo>();

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			visitedConceptPairs.clear();
			IConceptInt irRoot = checkedInforesource.getRoot();

			__getSubtreeCompletenessInfo(((IInforesourceInt) checkedInforesource.getMetaInforesource()).getRoot(), irRoot, null,
					irRoot.getName(), checkedInforesource, traverser, false,
					ConceptAndAttrUtils.isSetOfAlternatives(((IInforesourceInt) checkedInforesource.getMetaInforesource()).getRoot().getOutcomingRelations()), true);

			return fullCompletenessInfo;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * То же, что
	 * {@link #getSubtreeFullCompletenessInfo(IInforesourceInt, ITraverser)} , но с
	 * переопределением корня поддерева.
	 *
	 * @param checkedSubgraphHead
	 *            корень проверяемого поддерева
	 * @param traverser кастомная стратегия
	 * @return массив результатов проверки
	 * @throws StorageException если что-то пошло не так
	 */
	public List<CompletenessInfo> getSubtreeFullCompletenessInfo(
			IConceptInt checkedSubgraphHead,
			ITraverser traverser)
			throws StorageException {

		fullCompletenessInfo = new ArrayList<CompletenessInfo>();

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IInforesourceInt checkedInforesource = (IInforesourceInt) checkedSubgraphHead.getInforesource();
			IConceptInt checkedSubgraphHeadMeta = (IConceptInt) checkedSubgraphHead.getMetaConcept();
			visitedConceptPairs.clear();
			__getSubtreeCompletenessInfo(checkedSubgraphHeadMeta, checkedSubgraphHead, null,
					checkedSubgraphHead.getName(), checkedInforesource, traverser, false,
					ConceptAndAttrUtils.isSetOfAlternatives(checkedSubgraphHeadMeta.getOutcomingRelations()), true);
			return fullCompletenessInfo;
		} finally {
			rl.unlock();
		}
	}

	// ///////////////////////////////////////////////////////////////

	/**
	 * Проверка поддерева ресурса на заполнимость одновременным спуском по
	 * проверяемому поддереву и по его мета-поддереву.
	 *
	 * @param metaSubtreeHeadConcept корень мета-поддерева
	 * @param targetSubtreeHeadConcept корень проверяемого поддерева
	 * @param inRelation входящее в корень проверяемого поддерева отношение
	 * @param targetSubtreeHeadConceptPath путь к корню проверяемого поддерева
	 * @param checkedInforesource - проверяемый ресурс
	 * @param traverser - стратегия обхода инфоресурсов
	 * @param isProxyMode
	 *            true - если проверка идёт по прокси-отношению мета-уровня
	 * @param isParentAlts true - если родительские мета-отношения образуют набор альтернатив
	 * @param getFullInfo собирать ли все результаты в {@code fullCompletenessInfo}
	 * @return результат проверки
	 * @throws StorageException
	 *             если что-то пошло не так
	 */
	private CompletenessInfo __getSubtreeCompletenessInfo(
			IConceptInt metaSubtreeHeadConcept,
			IConceptInt targetSubtreeHeadConcept,
			IRelationInt inRelation,
			String targetSubtreeHeadConceptPath,
			IInforesource checkedInforesource,
			ITraverser traverser,
			boolean isProxyMode,
			boolean isParentAlts, boolean getFullInfo) throws StorageException {
		boolean isGenerated = false;
		String completenessDescr = "";

		// Recorded before any recursion, so a later arrival at the same meta/target pair further
		// down is skipped.
		visitedConceptPairs
				.add(new ConceptsPair(metaSubtreeHeadConcept.getId(), targetSubtreeHeadConcept.getId()));

		// метапонятие - корень начального ресурса: проверка по метапонятию,
		// из которого выходит мета-отношение первого исходящего отношения
		if (metaSubtreeHeadConcept.is(cache().getInitialInforesourceRootId())) {
			// The check is redirected for the initial inforesource root: the meta concept becomes
			// the begin of the meta relation of the target's first outgoing relation. Relations
			// after the first do not affect the choice.
			IRelationInt[] targetOutRelations = targetSubtreeHeadConcept.getOutcomingRelations();
			// With no outgoing relations, or with that pair already visited, the call ends as
			// complete and not generated, skipping every check below.
			if (targetOutRelations.length <= 0 ||
					visitedConceptPairs.contains(
							new ConceptsPair(((IConceptInt) targetOutRelations[0].getMetaRelation().getBegin()).getId(), ((IConceptInt) targetOutRelations[0].getBegin()).getId()))) {
				return new CompletenessInfo(false, false, "", null, null);
			}
			CompletenessInfo completenessInfo = __getSubtreeCompletenessInfo(
					(IConceptInt) targetOutRelations[0].getMetaRelation().getBegin(),
					targetSubtreeHeadConcept,
					inRelation,
					targetSubtreeHeadConceptPath,
					checkedInforesource,
					traverser,
					isProxyMode,
					isParentAlts,
					getFullInfo);
			// If the redirected check passes, the initial root's own meta relations are still
			// checked below.
			if (completenessInfo.isIncompleteness() && !getFullInfo)
				return completenessInfo;
		}

		IRelationInt[] outMetaRelations = metaSubtreeHeadConcept.getOutcomingRelations();

		// мета-отношения к понятиям начального ресурса (без создания ссылки) проверяются отдельно по мета-уровню
		List<IRelationInt> outMetaRelationsList = new ArrayList<IRelationInt>(Arrays.asList(outMetaRelations));

		List<IRelationInt> relsInIruo = new ArrayList<IRelationInt>();

		for (IRelationInt outMetaRel : outMetaRelations) {
			// Meta relations into the initial inforesource that do not create a link are taken out
			// of the parallel descent and checked by the meta-level rules instead.
			if (outMetaRel.getEnd().getInforesource().is(cache().getInitialInforesourceId()) &&
					!outMetaRel.mustCreateLink()) {
				relsInIruo.add(outMetaRel);
			}
		}

		if (relsInIruo.size() > 0) {
			// Removal works on the ArrayList copy; the list from Arrays.asList is fixed-size and
			// would throw on remove.
			for (IRelationInt relInIruo : relsInIruo)
				outMetaRelationsList.remove(relInIruo);

			outMetaRelations = outMetaRelationsList.toArray(new IRelationInt[outMetaRelationsList.size()]);

			// The target concept is checked by meta-level rules with checkChildren false, so
			// having no children is not reported for it.
			CompletenessInfo completenessInfo = __getMetaSubtreeCompletenessInfo(targetSubtreeHeadConcept, inRelation,
					targetSubtreeHeadConceptPath, false, traverser, getFullInfo);
			if (completenessInfo.isIncompleteness() && !getFullInfo)
				return completenessInfo;
		}

		// Computed after the removal above, so only the remaining meta relations decide whether
		// this is a set of alternatives.
		boolean isSetOfAlternatives = ConceptAndAttrUtils.isSetOfAlternatives(outMetaRelations);

		if (isSetOfAlternatives) { // если отношение "набор альтернатив"

			List<Boolean> generatedList = new ArrayList<Boolean>();
			for (IRelationInt outMetaRelation : outMetaRelations) {
				isGenerated = false;
				IConceptInt endMetaConcept = (IConceptInt) outMetaRelation.getEnd();

				// A PROXY meta relation is followed with the same target concept and the proxy's
				// end as the new meta head. The pair check stops repeated passes through the same
				// proxy.
				if (RelationSpecifierType.PROXY == outMetaRelation.getEndSp() &&
						!visitedConceptPairs.contains(
								new ConceptsPair(endMetaConcept.getId(), targetSubtreeHeadConcept.getId()))
				) { // если пересекает прокси-граф
					CompletenessInfo completenessInfo = __getSubtreeCompletenessInfo(
							endMetaConcept,
							targetSubtreeHeadConcept,
							inRelation,
							targetSubtreeHeadConceptPath,
							checkedInforesource,
							traverser, true, true, getFullInfo);

					// In proxy mode the child does not report a missing alternative itself; its
					// generated flag and description come back here.
					isGenerated = completenessInfo.isGenerated();
					completenessDescr = completenessInfo.getDescription();
					if (completenessInfo.isIncompleteness() && !getFullInfo)
						return completenessInfo;

				} else { // если НЕ пересекает прокси-граф

					// An alternative counts as generated when the target has at least one outgoing
					// relation made by it.
					if (hasGeneratedByMetaRelation(outMetaRelation, targetSubtreeHeadConcept))
						isGenerated = true;

					IInforesource endMetaConceptIr = endMetaConcept.getInforesource();

					// если следующее метапонятие - из мета-ресурса проверяемого ресурса
					if (checkedInforesource.getMetaInforesource().is(endMetaConceptIr) ||
							// если пора переходить на уровень вниз
							traverser.needToTraverse(endMetaConceptIr, outMetaRelation))
						for (IRelationInt outTargetRelation : targetSubtreeHeadConcept.getOutcomingRelations()) {
							IConceptInt outEndC = (IConceptInt) outTargetRelation.getEnd();
							// проверка отношений (м. понят, не м. понят)
							if (outMetaRelation.is(outTargetRelation.getMetaRelation()) &&
									!visitedConceptPairs.contains(
											new ConceptsPair(endMetaConcept.getId(), outEndC.getId())) &&
									!endMetaConcept.isTerminal()) {
								// Descends along target relations made by this meta relation,
								// skipping terminal meta end concepts and pairs already visited.
								CompletenessInfo completenessInfo = __getSubtreeCompletenessInfo(
										endMetaConcept,
										outEndC,
										outTargetRelation,
										Pathes.join(targetSubtreeHeadConceptPath,
												DataConverter.getConceptNameOrStringedValue(outEndC)),
										checkedInforesource, traverser, false,	true, getFullInfo);
								if (completenessInfo.isIncompleteness() && !getFullInfo)
									return completenessInfo;
							}
						}
				}
				generatedList.add(isGenerated);
			}

			// One generated alternative is enough for the whole set.
			for (boolean b : generatedList)
				if (b) {
					isGenerated = true;
					break;
				}

			if (!isGenerated) {
				completenessDescr = "от понятия '" + targetSubtreeHeadConceptPath
						+ "' отсутствует порождение по одному из альтернативных метаотношений, выходящих из понятия '"
						+ DataConverter.getConceptNameOrStringedValue(isProxyMode ? targetSubtreeHeadConcept
								: metaSubtreeHeadConcept) + "'";
				// In proxy mode the failure is only returned with its description; the caller that
				// crossed the proxy reports it.
				if (!isProxyMode) {
					CompletenessInfo completenessInfo = new CompletenessInfo(
							false,
							true, completenessDescr,
							targetSubtreeHeadConcept, inRelation);
					if (!getFullInfo)
						return completenessInfo;
					else
						fullCompletenessInfo.add(completenessInfo);
				}
			}
		} else { // обычное (любое другое) отношение

			// Keyed by meta relation id. HashMap iteration order is unspecified, so in
			// single-result mode the missing relation reported first need not follow relation
			// order.
			Map<Long, Boolean> generatedList = new HashMap<Long, Boolean>();
			Map<Long, String> descrList = new HashMap<Long, String>();
			Map<Long, IRelationInt> generatedRelsList = new HashMap<Long, IRelationInt>();

			for (IRelationInt outMetaRelation : outMetaRelations) {
				isGenerated = false;
				completenessDescr = "";

				IConceptInt endMetaConcept = (IConceptInt) outMetaRelation.getEnd();

				// Same as in the alternatives branch, but the child gets isParentAlts false.
				if (RelationSpecifierType.PROXY == outMetaRelation.getEndSp() &&
						!visitedConceptPairs.contains(
								new ConceptsPair(endMetaConcept.getId(), targetSubtreeHeadConcept.getId()))
				) { // если пересекает прокси-граф
					CompletenessInfo completenessInfo = __getSubtreeCompletenessInfo(
							endMetaConcept,
							targetSubtreeHeadConcept,
							inRelation,
							targetSubtreeHeadConceptPath,
							checkedInforesource,
							traverser, true, false, getFullInfo);
					isGenerated = completenessInfo.isGenerated();
					completenessDescr = completenessInfo.getDescription();
					if (completenessInfo.isIncompleteness() && !getFullInfo)
						return completenessInfo;

				} else {

					// This is a proxy target reached from a set of alternatives. The alternative
					// counts as chosen once any of its relations occurs on the target, and then
					// every mandatory relation of it must be present.
					if (isParentAlts && isProxyMode) {
						for (IRelationInt targetOutRelation : targetSubtreeHeadConcept.getOutcomingRelations()) {
							if (targetOutRelation.getMetaRelation().is(outMetaRelation)) {
								isGenerated = true;
								// This inner check runs once, at the first matching target relation.
								for (IRelation outMetaRel : outMetaRelations) {
									if (outMetaRel.isMandatorySp() &&
											!hasGeneratedByMetaRelation(outMetaRel, targetSubtreeHeadConcept)) {
										CompletenessInfo completenessInfo = new CompletenessInfo(
												false,
												true,
												"от понятия '" + targetSubtreeHeadConceptPath
														+ "' отсутствует порождение по"
														+ " метаотношению к понятию '"
														+ DataConverter.getConceptNameOrStringedValue(outMetaRel.getEnd()) + "'",
												targetSubtreeHeadConcept,
												inRelation);
										if (!getFullInfo)
											return completenessInfo;
										else
											fullCompletenessInfo.add(completenessInfo);
									}
								}
								break;
							}
						}

						// An unmatched facultative relation does not make the alternative fail; an
						// unmatched mandatory one leaves its flag false.
						if (!isGenerated && outMetaRelation.isFacultativeSp())
							isGenerated = true;
					}

					else if (outMetaRelation.isMandatorySp() &&
							!hasGeneratedByMetaRelation(outMetaRelation, targetSubtreeHeadConcept)) {

						// Outside that case, a missing mandatory relation is reported here, and a
						// facultative or present one counts as generated.
						CompletenessInfo completenessInfo = new CompletenessInfo(false, true,
								"от понятия '" + targetSubtreeHeadConceptPath
										+ "' отсутствует порождение по метаотношению к понятию '"
										+ DataConverter.getConceptNameOrStringedValue(outMetaRelation.getEnd()) + "'",
								targetSubtreeHeadConcept, inRelation);
						if (!getFullInfo)
							return completenessInfo;
						else
							fullCompletenessInfo.add(completenessInfo);
					} else
						isGenerated = true;

					// Descent happens whether or not the relation was found missing above.
					IInforesource endMetaConceptIr = endMetaConcept.getInforesource();
					// если следующее метапонятие - из мета-ресурса проверяемого ресурса
					if (checkedInforesource.getMetaInforesource().is(endMetaConceptIr) ||
							// если пора переходить на уровень вниз 
							traverser.needToTraverse(endMetaConceptIr, outMetaRelation)) {
						for (IRelationInt outTargetRelation : targetSubtreeHeadConcept.getOutcomingRelations()) {
							IConceptInt outEndC = (IConceptInt) outTargetRelation.getEnd();
							// проверка отношений (м. понят, не м. понят)
							if (outMetaRelation.is(outTargetRelation.getMetaRelation()) &&
									!visitedConceptPairs.contains(
											new ConceptsPair(endMetaConcept.getId(), outEndC.getId())) &&
									!endMetaConcept.isTerminal()) {
								CompletenessInfo completenessInfo = __getSubtreeCompletenessInfo(
										endMetaConcept,
										outEndC,
										outTargetRelation,
										Pathes.join(targetSubtreeHeadConceptPath,
												DataConverter.getConceptNameOrStringedValue(outEndC)),
										checkedInforesource, traverser, false, false, getFullInfo);
								if (completenessInfo.isIncompleteness() && !getFullInfo)
									return completenessInfo;
							}
						}
					}
				}
				// The stored description is used only for PROXY meta relations, where it comes
				// from the proxy child.
				generatedList.put(outMetaRelation.getId(), isGenerated);
				descrList.put(outMetaRelation.getId(), completenessDescr);
				generatedRelsList.put(outMetaRelation.getId(), outMetaRelation);
			}

			// With no meta relations left, this call returns generated true.
			isGenerated = true;
			for (Map.Entry<Long, Boolean> generated : generatedList.entrySet())
				if (!generated.getValue()) {
					isGenerated = false;
					long relId = generated.getKey();
					IRelation metaRel = generatedRelsList.get(relId);
					completenessDescr = descrList.get(relId);

					if (!isProxyMode) {
						// For non-PROXY relations the message is rebuilt; for PROXY ones the
						// child's description is reused.
						CompletenessInfo completenessInfo = new CompletenessInfo(
								false,
								true,
								RelationSpecifierType.PROXY != metaRel.getEndSp() ? "от понятия '" + targetSubtreeHeadConceptPath
										+ "' отсутствует порождение по метаотношению к понятию '"
										+ DataConverter.getConceptNameOrStringedValue(metaRel.getEnd()) + "'"
										: completenessDescr,

										targetSubtreeHeadConcept,
								inRelation);
						if (!getFullInfo)
							return completenessInfo;
						else if (!fullCompletenessInfo.contains(completenessInfo))
							fullCompletenessInfo.add(completenessInfo);
					}
				}
		}

		// Carries the generated flag and the last description up, which the PROXY branches of the
		// caller read.
		return new CompletenessInfo(isGenerated, false, completenessDescr, null, null);
	}

	/**
	 * Проверяет, порождено ли от понятия отношение по указанному
	 * мета-отношению.
	 * 
	 * @param outMetaRelation рассм. мета-отношение
	 * @param targetConcept рассм. понятие
	 * @return true, если у понятия есть исходящее отношение, метаотношением
	 *         которого является outMetaRelation
	 * @throws StorageException
	 *             если что-то пошло не так
	 */
	public static boolean hasGeneratedByMetaRelation(IRelation outMetaRelation, IConceptInt targetConcept)
			throws StorageException {

		// Takes the read lock itself, since this public static method can be called outside the
		// other methods.
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {

			for (IRelationInt targetOutRelation : targetConcept.getOutcomingRelations())
				if (targetOutRelation.getMetaRelation().is(outMetaRelation))
					return true;

			return false;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Проверка дизъюнкции отношений.
	 *
	 * @param metaRelations массив отношений к проверке
	 * @param targetConcept проверяемое понятие
	 * @return true, если все отношения факультативны и у понятия нет
	 *         исходящих отношений
	 * @throws StorageException если что-то пошло не так
	 */
	private boolean isIllegalDisjunction(IRelation[] metaRelations, IConceptInt targetConcept)
			throws StorageException {
		assert (metaRelations.length > 1) :
			"дизъюнкция должна иметь не менее двух аргументов";

		byte optionalMetaRelsCount = 0;
		for (IRelation outMetaRelation : metaRelations)
			if (outMetaRelation.isFacultativeSp())
				optionalMetaRelsCount++;

		return metaRelations.length == optionalMetaRelsCount
				&& targetConcept.getOutcomingRelationsAmount() == 0;
	}

	/**
	 * Проверка на наличие циклов, допускающих зацикливание при
	 * автоматическом порождении.
	 *
	 * @param startConcept стартовое понятие
	 * @param checkProxy true - проверяются только прокси-отношения
	 * @throws StorageException если найден цикл или что-то пошло не так
	 */
	public void checkCycle(IConceptInt startConcept, boolean checkProxy) throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkCycle(startConcept, null, checkProxy, false, null);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Проверка на наличие циклов, допускающих зацикливание при
	 * автоматическом порождении.
	 *
	 * @param startConcept стартовое понятие
	 * @param stopConcept понятие, до которого проверяется цикл. Если
	 * null - до возвращения в уже пройденное понятие
	 * @param checkProxy true - проверяются только прокси-отношения
	 * @param isEditing если осуществляется сохранение отредактированной связи
	 * @param specifier спецификатор редактируемой связи
	 * @throws StorageException если найден цикл или что-то пошло не так
	 */
	public void checkCycle(IConcept startConcept, IConcept stopConcept, boolean checkProxy, boolean isEditing, RelationSpecifierType specifier) throws StorageException {
		// markedConcepts gets every concept on entry. visitedConcepts gets a concept only once all
		// of its outgoing relations are explored. predecessors maps a concept id to the id it was
		// reached from, and cycle receives the found cycle for the message.
		Set<Long> visitedConcepts = new HashSet<Long>();
		Set<Long> markedConcepts = new HashSet<Long>();
		Map<Long, Long> predecessors = new HashMap<Long, Long>();
		List<IConcept> cycle = new ArrayList<IConcept>();

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {

			// ссылка понятия на само себя образует петлю
			if (stopConcept != null && startConcept.is(stopConcept)) {
				// This case is decided without the search: startConcept equal to stopConcept
				// already closes a loop.
				StringBuilder sbCycle = new StringBuilder();
				String conceptNameOrStringedValue = DataConverter.getConceptNameOrStringedValue(startConcept);
				sbCycle.append(" (").append(conceptNameOrStringedValue).append("/").append(conceptNameOrStringedValue)
						.append(")");
				String errorMessage;
				// With isEditing false and checkProxy false, specifier must not be null, since its
				// text goes into the message. isEditing with a null specifier means the restrictor
				// is being changed to NEW_ONLY under COPY.
				if (!isEditing) {
					errorMessage = checkProxy
							? "Невозможно создать ссылку на понятие '" + startConcept
							+ "' от понятия '" + stopConcept
							+ "' со спецификатором '" + RelationSpecifierType.PROXY.toHumanString()
							+ "', поскольку в этом случае в информационном ресурсе '"
							+ startConcept.getInforesource().getName()
							+ "' образуется прокси-петля '" + sbCycle.toString()
							+ "'"
							: "Невозможно создать ссылку на понятие '" + startConcept
							+ "' от понятия '" + stopConcept
							+ "' со спецификатором '" + specifier.toHumanString()
							+ (RelationSpecifierType.COPY == specifier ? "' и ограничителем '"
									+ RelationRestrictorType.NEW_ONLY.toHumanString() : "")
									+ "', поскольку в этом случае в информационном ресурсе '"
									+ startConcept.getInforesource().getName()
									+ "' образуется петля '" + sbCycle.toString()
									+ "', допускающая зацикливание в процессе автоматического порождения по ней фрагмента целевого информационного ресурса";
				} else if (specifier != null) {
					errorMessage = checkProxy
							? "Невозможно изменить спецификатор отношения '" + startConcept
							+ "' → '" + stopConcept
							+ "' на '" + RelationSpecifierType.PROXY.toHumanString()
							+ "', поскольку в этом случае в информационном ресурсе '"
							+ startConcept.getInforesource().getName()
							+ "' образуется прокси-петля '" + sbCycle.toString()
							+ "'"
							: "Невозможно изменить спецификатор отношения '" + startConcept
							+ "' → '" + stopConcept
							+ "' на '" + specifier.toHumanString()
							+ (RelationSpecifierType.COPY == specifier ? "' при ограничителе '"
									+ RelationRestrictorType.NEW_ONLY.toHumanString() : "")
									+ "', поскольку в этом случае в информационном ресурсе '"
									+ startConcept.getInforesource().getName()
									+ "' образуется петля '" + sbCycle.toString()
									+ "', допускающая зацикливание в процессе автоматического порождения по ней фрагмента целевого информационного ресурса";
				} else {
					errorMessage = "Невозможно изменить ограничитель отношения '" + startConcept
							+ "' → '" + stopConcept
							+ "' на '" + RelationRestrictorType.NEW_ONLY.toHumanString()
							+ "' при спецификаторе '" + RelationSpecifierType.COPY.toHumanString()
							+ "', поскольку в этом случае в информационном ресурсе '"
							+ startConcept.getInforesource().getName()
							+ "' образуется петля '" + sbCycle.toString()
							+ "', допускающая зацикливание в процессе автоматического порождения по ней фрагмента целевого информационного ресурса";
				}
				throw new StorageException(errorMessage);
			}

			// With stopConcept null, this looks for any cycle reachable from startConcept.
			// Otherwise it looks for a path from startConcept to stopConcept, which together with
			// the relation from stopConcept to startConcept named in the messages would form a
			// cycle.
			if (dfsCycle(startConcept, visitedConcepts, markedConcepts, predecessors, cycle, checkProxy, stopConcept))
				if (stopConcept == null) {
					StringBuilder sbCycle = new StringBuilder();
					for (IConcept concept : cycle)
						sbCycle.append(DataConverter.getConceptNameOrStringedValue(concept)).append("/");

					// When the search returns true the cycle has at least two entries, so the
					// string is non-empty and only the trailing "/" is cut off.
					String cycleStr = " (" + sbCycle.toString()
					.substring(0, sbCycle.length() - 1) + ")";
					String errorMessage = checkProxy
							? "Инфоресурс '" + startConcept.getInforesource().getName()
							+ "' содержит прокси-цикл '" + cycleStr
							+ "'"
							: "Инфоресурс '" + startConcept.getInforesource().getName()
							+ "' содержит цикл '" + cycleStr
							+ "', допускающий зацикливание в процессе автоматического порождения по нему фрагмента целевого информационного ресурса";
					errorMessage = errorMessage + ". Необходимо исправить информационный ресурс.";
							throw new StorageException(errorMessage);

				} else if (!isEditing) {
					StringBuilder sbCycle = new StringBuilder();
					for (IConcept concept : cycle)
						sbCycle.append(DataConverter.getConceptNameOrStringedValue(concept)).append("/");

					String cycleStr = " (" + sbCycle.toString()
					.substring(0, sbCycle.length() - 1) + ")";
					// Reached only with stopConcept set and isEditing false. specifier must be
					// non-null when checkProxy is false.
					String errorMessage = checkProxy
							? "Невозможно создать ссылку на понятие '" + startConcept
							+ "' от понятия '" + stopConcept
							+ "' со спецификатором '" + RelationSpecifierType.PROXY.toHumanString()
							+ "', поскольку в этом случае в информационном ресурсе '"
							+ startConcept.getInforesource().getName()
							+ "' образуется прокси-цикл '" + cycleStr
							+ "'"
							: "Невозможно создать ссылку на понятие '" + startConcept
							+ "' от понятия '" + stopConcept
							+ "' со спецификатором '" + specifier.toHumanString()
							+ (RelationSpecifierType.COPY == specifier ? "' и ограничителем '"
									+ RelationRestrictorType.NEW_ONLY.toHumanString() : "")
									+ "', поскольку в этом случае в информационном ресурсе '"
									+ startConcept.getInforesource().getName()
									+ "' образуется цикл '" + cycleStr
									+ "', допускающий зацикливание в процессе автоматического порождения по нему фрагмента целевого информационного ресурса";
							throw new StorageException(errorMessage);
				} else if (specifier != null) { // редактирование спецификатора
					StringBuilder sbCycle = new StringBuilder();
					for (IConcept concept : cycle)
						sbCycle.append(DataConverter.getConceptNameOrStringedValue(concept)).append("/");

					String cycleStr = " (" + sbCycle.toString()
					.substring(0, sbCycle.length() - 1) + ")";
					String errorMessage = checkProxy
							? "Невозможно изменить спецификатор отношения '" + startConcept
							+ "' → '" + stopConcept
							+ "' на '" + RelationSpecifierType.PROXY.toHumanString()
							+ "', поскольку в этом случае в информационном ресурсе '"
							+ startConcept.getInforesource().getName()
							+ "' образуется прокси-цикл '" + cycleStr
							+ "'"
							: "Невозможно изменить спецификатор отношения '" + startConcept
							+ "' → '" + stopConcept
							+ "' на '" + specifier.toHumanString()
							+ (RelationSpecifierType.COPY == specifier ? "' при ограничителе '"
									+ RelationRestrictorType.NEW_ONLY.toHumanString() : "")
									+ "', поскольку в этом случае в информационном ресурсе '"
									+ startConcept.getInforesource().getName()
									+ "' образуется цикл '" + cycleStr
									+ "', допускающий зацикливание в процессе автоматического порождения по нему фрагмента целевого информационного ресурса";
							throw new StorageException(errorMessage);
				}
				else {// isEditing && specifier==null
					// Here isEditing is true and specifier is null, which is the restrictor edit
					// case, so the message names NEW_ONLY and COPY directly.
					StringBuilder sbCycle = new StringBuilder();
					for (IConcept concept : cycle)
						sbCycle.append(DataConverter.getConceptNameOrStringedValue(concept)).append("/");

					String cycleStr = " (" + sbCycle.toString()
					.substring(0, sbCycle.length() - 1) + ")";

					String errorMessage = "Невозможно изменить ограничитель отношения '" + startConcept
							+ "' → '" + stopConcept
							+ "' на '" + RelationRestrictorType.NEW_ONLY.toHumanString()
							+ "' при спецификаторе '" + RelationSpecifierType.COPY.toHumanString()
							+ "', поскольку в этом случае в информационном ресурсе '"
							+ startConcept.getInforesource().getName()
							+ "' образуется цикл '" + cycleStr
							+ "', допускающий зацикливание в процессе автоматического порожден" +
							"ия по нему фрагмента целевого информационного ресурса";
					throw new StorageException(errorMessage);
				}
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Depth-first search from concept over acceptable outgoing relations. It returns true as soon
	 * as a cycle is found, with cycle filled in traversal order. The sets and the map are shared
	 * by the whole search and are modified by it.
	 */
	private boolean dfsCycle(IConcept concept, Set<Long> visitedConcepts, Set<Long> markedConcepts,
			Map<Long, Long> predecessors, List<IConcept> cycle, boolean checkProxy, IConcept stopConcept) throws StorageException {

		long conceptId = ((IConceptInt) concept).getId();
		markedConcepts.add(conceptId);

		for (IRelationInt outcomingRelation : ((IConceptInt) concept).getOutcomingRelations()) {
			RelationSpecifierType outcomingRelationSp = outcomingRelation.getEndSp();
			// In proxy mode only PROXY relations count. Otherwise a relation counts when it is
			// COPY that must create a concept, NOT_EMPTY_SEQ or PROXY, and its meta relation's end
			// specifier is not NOT_EMPTY_SET_ALTERNATIVES. The cycle search follows only these
			// edges.
			boolean acceptableRelation = checkProxy ? RelationSpecifierType.PROXY == outcomingRelationSp
					: ((RelationSpecifierType.COPY == outcomingRelationSp && outcomingRelation.mustCreateConcept()) ||
							RelationSpecifierType.NOT_EMPTY_SEQ == outcomingRelationSp ||
							RelationSpecifierType.PROXY == outcomingRelationSp) &&
							RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES !=
							outcomingRelation.getMetaRelation().getEndSp();

			if (acceptableRelation) {
				IConceptInt endConcept = (IConceptInt) outcomingRelation.getEnd();
				long endConceptId = endConcept.getId();
				// Concepts whose search already finished without finding a cycle are not entered
				// again.
				if (!visitedConcepts.contains(endConceptId))
					if (stopConcept == null) {
						if (!markedConcepts.contains(endConceptId)) {
							predecessors.put(endConceptId, conceptId);
							if (dfsCycle(endConcept, visitedConcepts, markedConcepts, predecessors, cycle, checkProxy,
									null))
								return true;
						}

						// Появление цикла
						else if (markedConcepts.contains(endConceptId)) {
							// A marked concept that is not yet in visitedConcepts is still on the
							// current search path, so this edge closes a cycle.
							StorageFacet sf = IacpaasToolboxImpl.get().storage();
							predecessors.put(endConceptId, conceptId);

							cycle.add(sf.getConcept(endConceptId));
							// Walks back from the current concept until it reaches the concept the
							// back edge points to. Example: a path A→B→C plus an edge C→A sets
							// predecessors B:A, C:B, A:C. The list becomes A, C, B, A, and the
							// reversal below turns it into A, B, C, A, printed as "A/B/C/A".
							long pred = predecessors.get(endConceptId);
							while (pred != endConceptId) {
								cycle.add(sf.getConcept(pred));
								pred = predecessors.get(pred);
							}
							cycle.add(sf.getConcept(endConceptId));

							// Инверсия
							for (int i = 0; i < cycle.size() / 2; i++) {
								IConcept temp = cycle.get(i);
								cycle.set(i, cycle.get(cycle.size() - 1 - i));
								cycle.set(cycle.size() - 1 - i, temp);
							}

							return true;
						}

					} else { // stopConcept != null
						if (!stopConcept.is(endConceptId) && !markedConcepts.contains(endConceptId)) {
							predecessors.put(endConceptId, conceptId);
							if (dfsCycle(endConcept, visitedConcepts, markedConcepts, predecessors, cycle, checkProxy,
									stopConcept))
								return true;
							// Backtracking removes the entry, so predecessors keeps only the path
							// from startConcept to the current concept.
							predecessors.remove(endConceptId);
						} else
							if (stopConcept.is(endConceptId)) {
								StorageFacet sf = IacpaasToolboxImpl.get().storage();
								predecessors.put(endConceptId, conceptId);

								cycle.add(sf.getConcept(endConceptId));
								long pred = endConceptId;
								// Entries are removed on backtrack, so predecessors holds only the
								// current path, and its size is the number of steps back to
								// startConcept. Example: start S, path S→X→T with T as stopConcept
								// gives predecessors X:S and T:X (size 2). The list T, X, S, T
								// reverses to T, S, X, T, the cycle that a relation from T to S
								// would close.
								for (int i = 0; i < predecessors.size(); i++) {
									pred = predecessors.get(pred);
									cycle.add(sf.getConcept(pred));
								}
								cycle.add(sf.getConcept(endConceptId));

								// Инверсия
								for (int i = 0; i < cycle.size() / 2; i++) {
									IConcept temp = cycle.get(i);
									cycle.set(i, cycle.get(cycle.size() - 1 - i));
									cycle.set(cycle.size() - 1 - i, temp);
								}

								return true;
							}

					}
			}
		}

		// Marks the concept finished. In stopConcept mode, a finished concept has no acceptable
		// path to stopConcept, so it is not searched again.
		visitedConcepts.add(conceptId);

		return false;
	}

}
