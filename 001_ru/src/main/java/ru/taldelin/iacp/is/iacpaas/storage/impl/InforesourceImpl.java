/*
 * Gives one information resource, known only by its numeric id, read and write access to data kept
 * in a shared Cache. Every call reaches that data through cache() and trid(). Most methods take
 * the read half of Cache.lock for queries and the write half for changes, and always release it in
 * finally. Overloads that take a caller run checkReadAccess or checkFullAccess first and then hand
 * off to the plain overload, which locks again on the same thread. Completeness, equality,
 * cloning, query evaluation and JSON export are passed to helper classes. Query execution builds
 * an execution subtree, evaluates the query body, and stores each answer as a new result element
 * under it.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceIncompletenessException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.CompletenessInfo;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceClone;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceContextAndQuery;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceEquals;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.LibrayOperationClassLoader;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterJSON;

/**
 * Реализация доступа к информационному ресурсу. Все операции защищены от
 * многопоточности.
 */
class InforesourceImpl extends FundObjectImpl implements IInforesource,
		IInforesourceInt {

	InforesourceImpl(long id) throws StorageException {
		// Passes check mode 3 to FundObjectImpl. The two-argument constructor chooses between 3
		// and 0, and this one always uses 3.
		super(id, (byte) 3);
	}
        
	/**
	 * @param check
	 *            проверять ли данный обьект фонда ЗНАНИЙ на соответствие своему
	 *            типу и своему существованию.
	 */
	InforesourceImpl(long id, boolean check) throws StorageException {
		// check=true gives the same mode (3) as the one-argument constructor, and false gives 0.
		// Every concept, relation and meta-resource wrapper this class builds uses false.
		super(id, check ? (byte) 3 : (byte) 0);
	}

	@Override
	public long getCode() {
		// Only maps the internal id through the storage facet. No cache lock is taken.
		return IacpaasToolboxImpl.get().storage().switchCode(id);
	}

	//
	// Сокращения
	//

	@Override
	public IConceptInt getRoot() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Builds a new ConceptImpl wrapper from the cached root id on every call, so two calls
			// give two separate wrapper objects for the same root.
			return new ConceptImpl(cache().getRootId(trid(), id), false);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConcept getRoot(Object caller) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// The access check runs while the read lock is held. getRoot() then takes the read
			// lock again on the same thread before it builds the wrapper.
			checkReadAccess(caller);
			return getRoot();
		} finally {
			l.unlock();
		}
	}

	@Override
	public IInforesource getMetaInforesource() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// The meta-resource id comes from the cache, and the wrapper is built with
			// check=false, so that id is not checked again here.
			return new InforesourceImpl(cache().getMetaInforesourceId(trid(),
					id), false);
		} finally {
			l.unlock();
		}
	}

	@Override
	public String getName() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// A resource has no name of its own. Its name is the name of its root concept.
			return getRoot().getName();
		} finally {
			l.unlock();
		}
	}

	@Override
	public Date getDate() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// The cache keeps dates as millisecond counts, so the stored long is passed straight
			// to the Date(long) constructor.
			return new Date(cache().getInforesourceDate(trid(), id));
		} finally {
			l.unlock();
		}
	}

	@Override
	public Date getModificationDate() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return new Date(cache().getInforesourceModificationDate(trid(), id));
		} finally {
			l.unlock();
		}
	}

	@Override
	public Date getCreationDate() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return new Date(cache().getInforesourceCreationDate(trid(), id));
		} finally {
			l.unlock();
		}
	}

	//
	// Остальное
	//

	@Override
	public IConceptInt debug_getConceptById(long conceptId) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Does a linear scan of every concept id in the resource. A StorageException means
			// either the resource has no concepts or the id is not one of them.
			long[] concepts = cache().getInforesourceConceptsIds(trid(), id);
			if (ParamChecker.isArrayEmpty(concepts)) {
				throw new StorageException();
			}

			// Inside this loop the loop variable id hides the field id, so each comparison is
			// against a concept id and never against the resource id.
			for (long id : concepts) {
				if (id == conceptId) {
					return new ConceptImpl(conceptId, false);
				}
			}

		} finally {
			l.unlock();
			
		}
		// Reached only after the finally block has released the lock, when no id in the array
		// matched conceptId.
		throw new StorageException();
	}	
	
	@Override
	public long getConceptsAmount() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return cache().getInforesourceConceptsAmount(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConceptInt[] getAllConcepts() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			long[] concepts = cache().getInforesourceConceptsIds(trid(), id);
			// When the cache returns no ids, callers get an empty array and never null. The loops
			// in removeOrphanConcepts and delete depend on that.
			if (ParamChecker.isArrayEmpty(concepts)) {
				return new IConceptInt[0];
			}
			// Wrappers are created in the cache's id order. That order is also the order in which
			// findConcept returns its first match and removeOrphanConcepts picks what to delete.
			IConceptInt[] result = new IConceptInt[concepts.length];
			for (int i = 0; i < result.length; ++i) {
				result[i] = new ConceptImpl(concepts[i], false);
			}
			return result;
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConcept[] getAllConcepts(Object caller) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			return getAllConcepts();
		} finally {
			l.unlock();
		}
	}

	@Override
	public long getRelationsAmount() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return cache().getInforesourceRelationsAmount(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IRelationInt[] getAllRelations() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			long[] rels = cache().getInforesourceRelationsIds(trid(), id);
			// Same as for concepts: no relation ids gives an empty array, never null.
			if (ParamChecker.isArrayEmpty(rels)) {
				return new IRelationInt[0];
			}
			IRelationInt[] result = new IRelationInt[rels.length];
			for (int i = 0; i < rels.length; ++i) {
				result[i] = new RelationImpl(rels[i], false);
			}
			return result;
		} finally {
			l.unlock();
		}
	}

	@Override
	public IMetaInforesourceGenerator getGeneratorByMeta()
			throws StorageException {
		// Returns an anonymous generator that uses this resource as the meta-resource for new
		// resources. Nothing is created until generate or generatePersistent is called.
		return new IMetaInforesourceGenerator() {

			@Override
			public IInforesourceGenerator generate(String generatedInforesourceName) throws StorageException {
				// The name is checked before the write lock is taken, so a bad name fails without
				// blocking other threads.
				ParamChecker.checkObjectsAndStrings("Имя создаваемого информационного ресурса в generate()",
					generatedInforesourceName);
				ParamChecker.checkStringsForWhiteSpaces("Имя создаваемого информационного ресурса в generate()",
					generatedInforesourceName);

				Lock l = Cache.lock.writeLock();
				l.lock();
				try {
					// Creates the new resource in the cache with this resource's id as its meta
					// and this resource's root id as the third argument. The result is wrapped
					// with check=false.
					InforesourceGeneratorImpl inforesource = new InforesourceGeneratorImpl(
									cache().createInforesource(trid(),
									InforesourceImpl.this.id,
									cache().getRootId(trid(),
									InforesourceImpl.this.id)
								),
							false);

					// Splits the full name into path segments with Pathes.split. Only the last
					// segment names the new concept. For a name that splits into three segments,
					// the third names the concept and all three are passed to the fund
					// registrator.
					String[] splittedIrName = Pathes.split(generatedInforesourceName);
					String shortInforesourceName = splittedIrName[splittedIrName.length - 1];
					// Creates a concept of type code 0 in the new resource and names it with the
					// short name in the same write-locked step.
					cache().setConceptName(trid(),
							cache().createConcept(trid(), inforesource.getId(), (byte) 0),
							shortInforesourceName);

					// A name with one segment is never registered in the fund. Registration also
					// needs a fund facet, and without one the resource is created but not
					// registered.
					if (splittedIrName.length > 1) {
						FundFacet fundFacet = IacpaasToolboxImpl.get().fund();
						if (fundFacet != null) {
							((IFundInforesourcesRegistrator) fundFacet).registerInforesource(splittedIrName, inforesource);
						}
					}
					return inforesource;
				} finally {
					l.unlock();
				}
			}

			@Override
			public IInforesourceGenerator generatePersistent(String generatedInforesourceName) throws StorageException {
				// The write lock is held across generate() and markPersistent(), and generate()
				// takes the same lock again. No other writer can see the new resource before it is
				// marked persistent.
				Lock l = Cache.lock.writeLock();
				l.lock();
				try {
					IInforesourceGenerator inforesource = generate(generatedInforesourceName);
					((IInforesourceInt) inforesource).markPersistent();
					return inforesource;
				} finally {
					l.unlock();
				}
			}
		};
	}

	@Override
	public IInforesourceIntGenerator getGenerator() throws StorageException {
		return new InforesourceGeneratorImpl(id);
	}

	@Override
	public IConcept findConcept(String pathToConcept, Object caller)
			throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			return findConcept(pathToConcept);
		} finally {
			l.unlock();
		}
	}

	/**
	 * A path starting with '/' is resolved from the root. Any other text is compared with the name
	 * or string value of every concept in the resource.
	 */
	@Override
	public IConceptInt findConcept(String pathToConcept) throws StorageException {
		ParamChecker.checkObjectsAndStrings(
				"Путь к понятию в findConcept()", pathToConcept);
		ParamChecker.checkStringsForWhiteSpaces(
				"Путь к понятию в findConcept()", pathToConcept);
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// A leading slash is dropped before the root lookup, so "/a/b" becomes
			// root.getSuccessor("a/b").
			if (pathToConcept.charAt(0) == '/') {
				pathToConcept = pathToConcept.substring(1);
				return getRoot().getSuccessor(pathToConcept);
			}

			// Returns the first concept, in cache order, whose name or string value equals the
			// whole argument. If none matches, it returns null and does not throw.
			for (IConceptInt concept : getAllConcepts()) {
				if (pathToConcept
						.equals(DataConverter.getConceptNameOrStringedValue(concept))) {
					return concept;
				}
			}
			return null;
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean isGeneratedFrom(IInforesource metaInforesource)
			throws StorageException {
		ParamChecker.checkObjects(
				"Информационный ресурс в isGeneratedFrom()", metaInforesource);
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// If the argument is the initial meta-resource, every resource counts as generated
			// from it, and the result is true at once.
			long initIrId = cache().getInitialInforesourceId();
			long resultMetaInforesourceId = ((IInforesourceInt) metaInforesource)
					.getId();
			if (initIrId == resultMetaInforesourceId) {
				return true;
			}
			long irId = this.id;
			do {
				if (irId == initIrId) {
					return false;
				}
				// this.id itself is never compared with the target, because the loop condition is
				// only checked after the first step up the chain.
				irId = cache().getMetaInforesourceId(trid(), irId);
			} while (irId != resultMetaInforesourceId);
			return true;
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConceptInt getSuccessor(String path) throws StorageException {
		ParamChecker
				.checkObjectsAndStrings(
						"Путь к понятию-потомку в getSuccessor()",
						path);
		ParamChecker
				.checkStringsForWhiteSpaces(
						"Путь к понятию-потомку в getSuccessor()",
						path);
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Resolves every path from the root, so the path has no leading slash here, unlike in
			// findConcept.
			return getRoot().getSuccessor(path);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConcept getSuccessor(String path, Object caller)
			throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			return getSuccessor(path);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConceptInt getSuccessorByMeta(String metaPath)
			throws StorageException {
		ParamChecker
				.checkObjectsAndStrings(
						"Метапуть к понятию-потомку в getSuccessorByMeta()",
						metaPath);
		ParamChecker
				.checkStringsForWhiteSpaces(
						"Метапуть к понятию-потомку в getSuccessorByMeta()",
						metaPath);
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return getRoot().getSuccessorByMeta(metaPath);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConcept getSuccessorByMeta(String metaPath, Object caller)
			throws StorageException {
		// The access check runs here without the read lock. The plain overload takes the lock only
		// for the lookup itself.
		checkReadAccess(caller);
		return getSuccessorByMeta(metaPath);
	}

	@Override
	public IConceptInt getSingleLinkedSuccessorByMetaPath(String metaPath)
			throws StorageException {
		ParamChecker
				.checkObjectsAndStrings(
						"Метапуть до ссылочного понятия в getSingleLinkedSuccessorByMetaPath()",
						metaPath);
		ParamChecker
				.checkObjectsAndStrings(
						"Метапуть до ссылочного понятия в getSingleLinkedSuccessorByMetaPath()",
						metaPath);
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Delegates to the root concept, which resolves the meta path down to a single linked
			// successor.
			return getRoot().getSingleLinkedSuccessorByMetaPath(metaPath);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConcept getSingleLinkedSuccessorByMetaPath(String metaPath,
			Object caller) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			return getSingleLinkedSuccessorByMetaPath(metaPath);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConceptInt getSingleLinkedSuccessorByPath(String path)
			throws StorageException {
		ParamChecker
				.checkObjectsAndStrings(
						"Путь до ссылочного понятия в getSingleLinkedSuccessorByPath()",
						path);
		ParamChecker
				.checkStringsForWhiteSpaces(
						"Путь до ссылочного понятия в getSingleLinkedSuccessorByPath()",
						path);
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return getRoot().getSingleLinkedSuccessorByPath(path);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IConcept getSingleLinkedSuccessorByPath(String path, Object caller)
			throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			return getSingleLinkedSuccessorByPath(path);
		} finally {
			l.unlock();
		}
	}

	@Override
	public void checkCompleteness() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Uses a traverser that accepts every meta relation, so the check covers the whole
			// resource rather than a chosen part of it.
			checkCompleteness(new ITraverser() {

				@Override
				public boolean needToTraverse(IInforesource inforesource,
						IRelation metaRelation) {
					return true;
				}
			});
		} finally {
			l.unlock();
		}
	}

	@Override
	public void checkCompleteness(Object caller) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			checkCompleteness();
		} finally {
			l.unlock();
		}
	}

	@Override
	public void checkCompleteness(ITraverser traverser) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			CompletenessInfo completenessInfo;
			// A resource whose meta is the initial resource is itself metainformation. Such a
			// resource gets the meta-subtree check, and every other resource gets the ordinary
			// subtree check.
			if (getMetaInforesource().is(cache().getInitialInforesourceId())) {
				completenessInfo = new InforesourceCompleteness()
						.getMetaSubtreeCompletenessInfo(this, traverser);
			} else {
				completenessInfo = new InforesourceCompleteness()
						.getSubtreeCompletenessInfo(this, traverser);
			}

			// An incomplete result is raised as StorageInforesourceIncompletenessException with
			// the collected description. A complete resource returns normally with no value.
			if (completenessInfo.isIncompleteness()) {
				throw new StorageInforesourceIncompletenessException(
						completenessInfo.getDescription());
			}
		} finally {
			l.unlock();
		}
	}

	@Override
	public void checkCompleteness(ITraverser traverser, Object caller)
			throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			checkCompleteness(traverser);
		} finally {
			l.unlock();
		}
	}

	@Override
	public void checkCorrectness() throws StorageException {
		// Only concepts that report isMetaInformation() are checked. Each one is passed to
		// checkCycle twice, once with false and once with true.
		InforesourceCompleteness irCompleteness = new InforesourceCompleteness();
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			for (IConceptInt concept : getAllConcepts()) {
				if (concept.isMetaInformation()) {
					irCompleteness.checkCycle(concept, false);
					irCompleteness.checkCycle(concept, true);
				}
			}
		} finally {
			l.unlock();
		}
	}

	@Override
	public void checkCorrectness(Object caller) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			checkCorrectness();
		} finally {
			l.unlock();
		}
	}

	@Override
	public String checkContextFormulas() throws StorageException {
		// Takes no cache lock itself. Formula checking is left entirely to
		// InforesourceContextAndQuery.
		return new InforesourceContextAndQuery(this).checkFormulas();
	}

	@Override
	public String checkContextFormulas(Object caller) throws StorageException {
		// The read lock is held only for the access check and is released before the formulas are
		// checked.
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
		} finally {
			l.unlock();
		}
		return checkContextFormulas();
	}

	@Override
	public void removeOrphanConcepts() throws StorageException {
		// Удаляем все бездетные и безродные понятия, а также те, которые
		// некуда отнести в иерархии.
		boolean doClean = true;
		// The whole cleanup runs under the write lock. Each of the four passes below starts again
		// from a fresh list after every single deletion, because the array it was iterating over
		// is then out of date.
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// понятия без входящих отношений
			while (doClean) {
				doClean = false;
				for (IConceptInt concept : getAllConcepts()) {
					if (concept.getType() != ConceptType.ROOT
							&& concept.getIncomingRelations(true).length == 0) {
						doClean = true;
						concept.delete();
						break;
					}
				}
			}

			// безродные и недостижимые понятия иерархии
			doClean = true;
			// Handles concepts other than the root that getPathToRoot reports as having no path
			// back to the root.
			while (doClean) {
				doClean = false;
				for (IConceptInt concept : getAllConcepts()) {
					if (concept.getType() != ConceptType.ROOT
							&& InforesourcePathes.getPathToRoot(concept).length <= 0) {
						// Only the last incoming relation is deleted in each pass. The scan then
						// starts over, so relations are removed one at a time until the concept
						// has a path to the root again or is left without incoming relations, in
						// which case the concept itself is deleted.
						IRelationInt[] inRels = concept.getIncomingRelations();
						if (inRels.length > 0) {
							inRels[inRels.length-1].delete();
						} else {
							concept.delete();
						}
						doClean = true;
						break;
					}
				}
			}

			// отношения, мета-отношения которых удалены
			doClean = true;
			// Deletes relations whose meta relation can no longer be loaded, one per scan, until
			// no relation throws NoObjectWithThisIdException.
			while (doClean) {
				doClean = false;
				for (IRelationInt relation : getAllRelations()) {
					try {
						relation.getMetaRelation();
					} catch (NoObjectWithThisIdException ex) {
						doClean = true;
						relation.delete();
						break;
					}
				}
			}

			// понятия, исходные понятия которых удалены
			doClean = true;
			// For a concept whose original concept can no longer be loaded, only its incoming
			// relations are deleted here. The concept itself stays in place.
			while (doClean) {
				doClean = false;
				for (IConceptInt concept : getAllConcepts()) {
					try {
						concept.getOriginalConcept();
					} catch (NoObjectWithThisIdException ex) {
						doClean = true;
						for (IRelationInt inRel : concept.getIncomingRelations(true)) {
							inRel.delete();
						}
						break;
					}
				}
			}

			// Runs after all four passes. If concepts other than the root remain but the root has
			// no outgoing relations, an exception is thrown, and deletions already made above stay
			// made.
			if (getConceptsAmount() > 1 && getRoot().getOutcomingRelationsAmount() == 0) {
				throw new StorageException("Не должно быть недостижимых из "
						+ "корня понятий!");
			}
		} finally {
			l.unlock();
		}
	}

	@Override
	public void removeOrphanConcepts(Object caller) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Requires full access, not just read access, because this overload deletes concepts
			// and relations.
			checkFullAccess(caller);
			removeOrphanConcepts();
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean equals(Object otherInforesource) {
		// A null argument, a different object type, or the same reference is settled here before
		// any lock is taken.
		if (otherInforesource == null) {
			return false;
		}
		if (this == otherInforesource) {
			return true;
		}
		// After this test the argument must be an InforesourceImpl, because equalsInforesource
		// casts it to that class.
		if (!(otherInforesource instanceof IInforesource)) {
			return false;
		}
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Compares root names and comments as well, since skipRootNames and ignoreComments are
			// both false.
			return equalsInforesource(otherInforesource, false, false);
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean equalsIgnoreComments(Object otherInforesource) {
		if (otherInforesource == null) {
			return false;
		}
		if (this == otherInforesource) {
			return true;
		}
		if (!(otherInforesource instanceof IInforesource)) {
			return false;
		}
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Same as equals, except comments are ignored both in the meta comparison and in the
			// network comparison.
			return equalsInforesource(otherInforesource, false, true);
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean equalsIgnoreComments(Object otherInforesource, Object caller)
			throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			return equalsIgnoreComments(otherInforesource);
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean equalsIgnoreRoots(Object otherInforesource) {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// The two-argument form compares comments. The three-argument overload lets the caller
			// choose to ignore them.
			return equalsIgnoreRoots(otherInforesource, false);
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean equalsIgnoreRoots(Object otherInforesource, Object caller)
			throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			return equalsIgnoreRoots(otherInforesource);
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean equalsIgnoreRoots(Object otherInforesource, boolean ignoreComments) {
		if (otherInforesource == null) {
			return false;
		}
		if (this == otherInforesource) {
			return true;
		}
		if (!(otherInforesource instanceof IInforesource)) {
			return false;
		}
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Root names are skipped. Because skipRootNames is true, the meta-resources are also
			// compared with equalsIgnoreRoots when they are not the same resource.
			return equalsInforesource(otherInforesource, true, ignoreComments);
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean equalsIgnoreRoots(Object otherInforesource, boolean ignoreComments, Object caller)
			throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
			return equalsIgnoreRoots(otherInforesource, ignoreComments);
		} finally {
			l.unlock();
		}
	}

	/**
	 * Для внутреннего использоваиния. В внешний мир нельзя публиковать потому
	 * что сюда может прийти параметр-объект произвольного класса.
	 */
	private boolean equalsInforesource(Object o, boolean skipRootNames, boolean ignoreComments) {
		InforesourceImpl castedInforesource = (InforesourceImpl) o;
		// Two wrappers for the same id are equal without any structural comparison.
		if (id == castedInforesource.getId()) {
			return true;
		}

		try {
			// Different meta-resources do not end the comparison at once. The metas themselves are
			// compared with the same flags, and this repeats up the meta chain until two metas are
			// the same resource or a pair differs.
			if (!getMetaInforesource().is(
					castedInforesource.getMetaInforesource())) {
				if (skipRootNames) {
					if (!((IInforesourceInt) getMetaInforesource())
							.equalsIgnoreRoots(castedInforesource
									.getMetaInforesource(), ignoreComments)) {
						return false;
					}
				} else {
					if (!ignoreComments) {
						if (!getMetaInforesource().equals(
								castedInforesource.getMetaInforesource())) {
							return false;
						}
					} else {
						if (!((IInforesourceInt) getMetaInforesource())
								.equalsIgnoreComments(castedInforesource
								.getMetaInforesource())) {
							return false;
						}
					}
				}
			}

			// The final answer comes from comparing the two networks from their roots.
			// InforesourceEquals is asked to ignore comments or not, following ignoreComments.
			return !ignoreComments
					? new InforesourceEquals().isEqualSubNetworks(getRoot(),
					castedInforesource.getRoot(), skipRootNames).isEquals()
					: new InforesourceEquals().isEqualSubNetworksIgnoreComments(getRoot(),
					castedInforesource.getRoot(), skipRootNames).isEquals();
		} catch (StorageException ex) {
			// equals cannot throw checked exceptions, so a storage failure during comparison is
			// raised unchecked.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void cloneDeep(IInforesource newInforesource) throws StorageException {
		cloneTo(newInforesource, true);
	}

	@Override
	public void cloneSimple(IInforesource newInforesource) throws StorageException {
		cloneTo(newInforesource, false);
	}
	
	@Override
	public void cloneTo(IInforesource targetIr, boolean cloneRelatedIrs) throws StorageException {
		ParamChecker.checkObjects("Целевой информационный ресурс для " +
				"клонирования в cloneTo()", targetIr);
		// The target must also implement IInforesourceInt, because this cast happens before
		// anything is checked.
		IInforesourceInt targetIrInt = (IInforesourceInt)targetIr;
		// Cloning needs both resources to have the very same meta-resource, checked by is(). A
		// structurally equal copy of the meta is not enough.
		if (!getMetaInforesource().is(targetIr.getMetaInforesource())) {
			throw new StorageException("Клонирование невозможно, так как ин"
					+ "форесурсы имеют разную метаинформацию");
		}
		if (isSystem()) {
			throw new StorageException("Попытка клонирования системного ИР");
		}

		// непустой целевой ИР очищается перед клонированием
		if (((IInforesourceInt)targetIr).getConceptsAmount() > 1) {
			targetIrInt.clear();
		}
		
		FundFacet ff = IacpaasToolboxImpl.get().fund();
		// Owner, privacy state and lock state are copied only when a fund facet exists.
		if (ff != null) {
			ff.setInforesourceOwner(targetIrInt, ff.getInforesourceOwner(this));
			ff.setInforesourcePrivacyState(targetIrInt, ff.getInforesourcePrivacyState(this));
			ff.setInforesourceLockState(targetIrInt, ff.getInforesourceLockState(this));
		}
		
		Locale locale = getInforesourceLanguage();
		if (locale != null) {
			targetIrInt.setInforesourceLanguage(locale);
		}

		// All three quota factors are always copied, including -1, which the getters treat as no
		// limit.
		targetIrInt.setConceptsQuotaFactor(getConceptsQuotaFactor());
		targetIrInt.setRelationsQuotaFactor(getRelationsQuotaFactor());
		targetIrInt.setSizeQuotaFactor(getSizeQuotaFactor());

		Blob blb;
		// The getters return null for empty operation data, so bytecode, info and source are each
		// copied only when this resource has them. Otherwise the target's values are left
		// unchanged.
		if ((blb = getInforesourceOperationsBytecode()) != null) {
			targetIrInt.setInforesourceOperationsBytecode(blb);
		}
		String str;
		if ((str = getInforesourceOperationsInfo()) != null) {
			targetIrInt.setInforesourceOperationsInfo(str);
		}
		if ((blb = getInforesourceOperationsSource()) != null) {
			targetIrInt.setInforesourceOperationsSource(blb);
		}
		
		Set<Long> visitedConcepts = new HashSet<Long>();

		IConceptInt root = getRoot();
		IConceptInt clonedRoot = ((IInforesourceInt) targetIr).getRoot();
		String conceptComment = root.getComment();
		// The root itself is not cloned, only its comment. An empty comment is not written.
		if (!"".equals(conceptComment)) {
			clonedRoot.getEditor().setComment(conceptComment);
		}
		// The root id is marked as visited before the recursive clone starts, so the cloner does
		// not copy the root again. The copied subnetwork is attached under the target's existing
		// root.
		visitedConcepts.add(root.getId());
		new InforesourceClone().cloneSubNetworks(root, targetIrInt.getId(),
				clonedRoot.getId(), visitedConcepts, cloneRelatedIrs,
				null);
	}

	@Override
	public void cloneTo(IInforesource targetIr, boolean cloneRelatedIrs, Object caller) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// The read lock is released before cloning starts, so the clone itself runs without
			// holding this method's lock.
			checkReadAccess(caller);
		} finally {
			l.unlock();
		}
		cloneTo(targetIr, cloneRelatedIrs);
	}

	@Override
	public IInforesource[] getInforesourceContextIrs() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Context resources are wrapped with the checking one-argument constructor, unlike
			// concept wrappers, so each id is checked when its wrapper is built.
			long[] irIds = cache().getInforesourceContextIrIds(trid(), id);
			int irsCount = irIds.length;
			if (irsCount > 0) {
				IInforesource[] contextIrs = new IInforesource[irIds.length];
				for (int i = 0; i < irsCount; ++i) {
					contextIrs[i] = new InforesourceImpl(irIds[i]);
				}
				return contextIrs;
			}
			return new IInforesource[0];
		} finally {
			l.unlock();
		}
	}

	private Object callOperationInt(String operationName, Object caller, Object... params)
			throws StorageException {
		// The class loader is built from this resource's meta-resource. Operations therefore come
		// from the meta level, not from this resource.
		ClassLoader cl = new InforesourceClassLoader((IInforesourceInt) getMetaInforesource());
		try {
			Class irOpsClass = cl.loadClass("ru.taldelin.iacp.is.iacpaas.storage.Operations");
			// Takes the first public method with a matching name in getMethods() order. Overloads
			// are told apart only by that order, not by the arguments passed.
			for (Method method : irOpsClass.getMethods()) {
				if (operationName.equals(method.getName())) {
					Class[] paramTypes = method.getParameterTypes();
					// A new Operations object is created for every call, with this resource and
					// the caller passed to its (IInforesource, Object) constructor.
					Object ops = irOpsClass.getConstructor(IInforesource.class, Object.class).
							newInstance(this, caller);
					Method m = irOpsClass.getMethod(operationName, paramTypes);
					return m.invoke(ops, params);
				}
			}
			// This "not found" exception is also caught by the handler below, so callers receive
			// it wrapped inside another StorageException.
			throw new StorageException("Не найдена операция '"+operationName+"'");
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public Object callOperation(String operationName, Object caller, Object... params) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя операции в callOperation()",
				operationName);
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
		} finally {
			l.unlock();
		}

		// The operation runs after the read lock has been released, so it can take locks of its
		// own.
		return callOperationInt(operationName, caller, params);
	}

	@Override
	public Object callLibraryOperation(String operationName, Object caller, Object... params) throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя операции в callLibraryOperation()",
				operationName);
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			checkReadAccess(caller);
		} finally {
			l.unlock();
		}

		// Each call builds a class loader for the named library operation. The loaded class always
		// exposes a method called "operation", whatever operationName is.
		ClassLoader cl = new LibrayOperationClassLoader(this, operationName);
		try {
			Class irOpsClass = cl.loadClass("ru.taldelin.iacp.is.iacpaas.utils.LibOperation");
			for (Method method : irOpsClass.getMethods()) {
				if ("operation".equals(method.getName())) {
					Class[] paramTypes = method.getParameterTypes();
					Object ops = irOpsClass.getConstructor(IInforesource.class, Object.class).
							newInstance(this, caller);
					Method m = irOpsClass.getMethod("operation", paramTypes);
					return m.invoke(ops, params);
				}
			}
			throw new StorageException("Не найдена операция '" + operationName + "'");
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public IConcept executeQuery(IConcept queryExecutionHead, Object caller) throws StorageException {
		ParamChecker.checkObjects("Вершина, представляющая 'выполнение' в запросе в "
				+ "executeQuery()",
				queryExecutionHead);
		// Only a concept whose meta is the "запрос/выполнения/выполнение" concept of the query
		// language resource is accepted as an execution head.
		if (!IacpaasToolboxImpl.get().storage()
				.getInforesource(Names.QUERIES_STRUCTURE_FULL_NAME)
				.getSuccessor("запрос/выполнения/выполнение").is(queryExecutionHead.getMetaConcept())) {
			throw new StorageException("Полученная вершина не является экземпляром "
					+ "вершины 'выполнение' инфоресурса 'Язык описания запросов'");
		}

		IConceptInt queryExecutionHeadInt = (IConceptInt) queryExecutionHead;
		// Full access to this resource comes first. Then read access is needed for every resource
		// an actual parameter points to.
		checkFullAccess(caller);
		// Проверка прав на запрошенные таким образом информесурсы
		for (IConceptInt linkToIrParam : queryExecutionHeadInt
				.getDirectSuccessor("фактические параметры")
				.getDirectSuccessor("инфоресурсы")
				.getDirectSuccessors()) {
			// For each inforesource parameter, the resource checked is the one owning that
			// parameter's first direct successor.
			FundObjectImpl foi = new InforesourceImpl(((IInforesourceInt) linkToIrParam
					.getDirectSuccessors()[0].getInforesource())
					.getId());
			foi.checkReadAccess(caller);
		}
		// Stored data parameters are checked separately, following links and nested sets
		// recursively.
		checkReadAccessForStoredRequestParams(queryExecutionHeadInt
				.getDirectSuccessor("фактические параметры")
				.getDirectSuccessor("данные"), caller);
		
		return executeQueryInt(queryExecutionHeadInt);
	}

	@Override
	public IConcept executeQuery(IConcept requestHead,
			Map<String, IInforesource> inforesourceParams,
			Map<String, Object> miscParams, Object caller)
			throws StorageException {
		ParamChecker.checkObjects("Вершина, представляющая 'запрос' в запросе "
				+ "в executeQuery()", requestHead);
		// The argument must be an instance of the "запрос" concept itself, not an execution of it.
		if (!IacpaasToolboxImpl.get().storage()
				.getInforesource(Names.QUERIES_STRUCTURE_FULL_NAME)
				.getSuccessor("запрос").is(requestHead.getMetaConcept())) {
			throw new StorageException("Полученная вершина не является экземпляром "
					+ "вершины 'запрос' инфоресурса 'Язык описания запросов'");
		}

		IConceptInt requestHeadInt = (IConceptInt) requestHead;
		checkFullAccess(caller);

		// В метапараметрах запроса находится определение, какие нужно подставить
		// информационые ресурсы и данные. Проверяем, что данные взяты из этого
		// метауровня и их кол-во также совпадает
		IConceptInt requestFormalParamsIrsHead = requestHeadInt
				.getDirectSuccessor("формальные параметры")
				.getDirectSuccessor("инфоресурсы");
		// All validation runs before anything is generated, so a failed check leaves no partial
		// execution. For example, two inforesource entries against three formal ones fail here. A
		// null map skips both the count check and the per-parameter checks.
		if (inforesourceParams != null) {
			if (inforesourceParams.size() != requestFormalParamsIrsHead
					.getOutcomingRelationsAmount()) {
				throw new StorageException("Заданное число параметров-инфоресурсов"
						+ " не совпадает с их числом в формальных параметрах");
			}
			for (Map.Entry<String, IInforesource> irParam : inforesourceParams.entrySet()) {
				// Проверка прав на запрошенный таким образом информесурс
				FundObjectImpl foi = new InforesourceImpl(((IInforesourceInt) irParam.getValue()).getId());
				foi.checkReadAccess(caller);

				String paramName = irParam.getKey();
				// Each map key must match the name or value of one of the formal inforesource
				// parameters. Read access to the resource is checked before the name.
				if (!requestFormalParamsIrsHead.hasDirectSuccessorWithNameOrValue(paramName)) {
					throw new StorageException("Имя параметра '" + paramName
							+ "' отсутствует среди формальных параметров запроса");
				}
			}
		}
		IConceptInt requestFormalParamsDataHead = requestHeadInt
				.getDirectSuccessor("формальные параметры")
				.getDirectSuccessor("данные");
		if (miscParams != null) {
			// The data-parameter count must equal the number of outgoing relations of the formal
			// data head. Only concept values and collections in the map are access-checked.
			if (miscParams.size() != requestFormalParamsDataHead
					.getOutcomingRelationsAmount()) {
				throw new StorageException("Заданное число параметров-инфоресурсов"
						+ " не совпадает с их числом в формальных параметрах");
			}

			checkReadAccessForPassedRequestParams(miscParams.values(), caller);
		}

		IConceptInt requestExecutionsHead = requestHeadInt
				.getDirectSuccessor("выполнения");
		// The executions container is created on the first run of a query and reused on later
		// runs.
		if (requestExecutionsHead == null) {
			requestExecutionsHead = (IConceptInt) ((IConceptInt)
					requestHeadInt).getGenerator().generateCopy("выполнения");
		}

		IConceptGenerator requestExecutionHeadG = requestExecutionsHead
				.getGenerator().generateWithName("выполнение", "autogenerated execution");
		IConceptGenerator requestExecutionFacts = requestExecutionHeadG.
				generateCopy("фактические параметры");
		IConceptGenerator requestExecutionIrsHead = requestExecutionFacts.
				generateCopy("инфоресурсы");
		if (inforesourceParams != null) {
			for (Map.Entry<String, IInforesource> irParam : inforesourceParams.entrySet()) {
				// Each actual parameter takes its name from the formal parameter with the same key
				// and is linked to the passed resource through "Язык ИРУО".
				requestExecutionIrsHead.generateWithClonedName("имя фактического параметра",
								requestFormalParamsIrsHead.getDirectSuccessor(irParam.getKey()))
						.generateLink("Язык ИРУО", irParam.getValue());
			}
		}
		IConceptGenerator requestExecutionDataHead = requestExecutionFacts
				.generateCopy("данные");
		if (miscParams != null) {
			for (Map.Entry<String, Object> dataParam : miscParams.entrySet()) {
				// Each data parameter is named after its formal parameter, and its value is
				// generated by Java type as in generateValueInExecution.
				IConceptGenerator dataHeadGen = requestExecutionDataHead.
						generateWithClonedName("параметр",
						requestFormalParamsDataHead.getDirectSuccessor(dataParam.getKey()));

				Object dataParamValue = dataParam.getValue();
				generateValueInExecution(dataHeadGen, dataParamValue);
			}
		}

		// The new generator is used as the execution concept, so evaluation starts from the
		// subtree just built.
		return executeQueryInt((IConceptInt) requestExecutionHeadG);
	}

	private void checkReadAccessForStoredRequestParams(IConceptInt requestDataHead, Object caller) throws StorageException {
		// Each stored parameter is read through its first outgoing relation, and the meta name of
		// that relation's end decides what is checked.
		for (IConceptInt linkToParam : requestDataHead.getDirectSuccessors()) {
			IRelationInt relToValue = linkToParam.getOutcomingRelations()[0];
			String metaEndName = relToValue.getMetaRelation().getEnd().getName();
			// A link value needs read access to the resource that owns the linked concept. A
			// "множество" value is a set and is checked recursively. Other value kinds need no
			// check.
			if ("Язык ИРУО".equals(metaEndName)) {
				FundObjectImpl foi = new InforesourceImpl(((IInforesourceInt) relToValue.
						getEnd().getInforesource()).getId());
				foi.checkReadAccess(caller);
			} else if ("множество".equals(metaEndName)) {
				checkReadAccessForStoredRequestParams((IConceptInt) relToValue.
					getEnd(), caller);
			}
		}
	}

	/**
	 * Picks the value sort from the Java type. Integer, null and any type not listed match no
	 * branch and generate nothing. For a List of "a" and 5L, one "множество" child is created with
	 * a "строковое" value "a" and a "целое" value 5.
	 */
	private void generateValueInExecution(IConceptGenerator dataHeadGen, Object dataValue) throws StorageException {
		if (dataValue instanceof String) { // String
			dataHeadGen.generateWithValue("строковое", dataValue);
		} else if (dataValue instanceof Long) { // Long
			dataHeadGen.generateWithValue("целое", dataValue);
		} else if (dataValue instanceof Double) { // Double
			dataHeadGen.generateWithValue("вещественное", dataValue);
		} else if (dataValue instanceof Boolean) { // Boolean
			dataHeadGen.generateWithValue("логическое", dataValue);
		} else if (dataValue instanceof Date) { // Date
			dataHeadGen.generateWithValue("дата и время", dataValue);
		} else if (dataValue instanceof Blob) { // Blob
			dataHeadGen.generateWithValue("бинарные данные", dataValue);
		} else if (dataValue instanceof IConcept) {
			// A concept becomes a link to it rather than a copied value.
			dataHeadGen.generateLink("Язык ИРУО", (IConcept) dataValue);
		} else if (dataValue instanceof Collection) {
			IConceptGenerator dataSetHeadGen = dataHeadGen.generateCopy("множество");

			// Each element is written into the same set child, and a nested collection becomes a
			// nested "множество".
			for (Object setValue : ((Collection) dataValue).toArray()) {
				generateValueInExecution(dataSetHeadGen, setValue);
			}
		}
	}

	private void checkReadAccessForPassedRequestParams(Collection<Object> miscParamValues, Object caller) throws StorageException {
		// Only concept values and collections are checked. Other values point at no resource and
		// are skipped.
		for (Object paramValue : miscParamValues) {
			if (paramValue instanceof IConcept) {
				FundObjectImpl foi = new InforesourceImpl(((IInforesourceInt) ((IConcept) paramValue).
						getInforesource()).getId());
				foi.checkReadAccess(caller);
			} else if (paramValue instanceof Collection) {
				checkReadAccessForPassedRequestParams((Collection<Object>) paramValue, caller);
			}
		}
	}

	private IConcept executeQueryInt(IConceptInt queryExecutionHead) throws StorageException {
		// Finds the query head by going up from the execution head: first to its "выполнения"
		// container, then to the predecessor whose meta is "запрос".
		IConceptInt queryHead = queryExecutionHead.
				getDirectPredecessor("выполнения").
				getDirectPredecessorByMeta("запрос");

		// Проверка полноты формальных параметров, тела запроса и
		// фактических параметров выполнения
		queryHead.getDirectSuccessor("формальные параметры").
				checkCompleteness(InforesourceContextAndQuery.getQueryTraverser());
		queryHead.getDirectSuccessor("тело запроса").
				checkCompleteness(InforesourceContextAndQuery.getQueryTraverser());
		queryExecutionHead.getDirectSuccessor("фактические параметры").
				checkCompleteness(InforesourceContextAndQuery.getQueryTraverser());

		// Evaluates the query body, with the execution head as the source of parameter values.
		Object queryResult = new InforesourceContextAndQuery(queryExecutionHead).
				evaluateQuery(queryExecutionHead.
					getDirectPredecessor("выполнения").
					getDirectPredecessorByMeta("запрос").
					getDirectSuccessor("тело запроса"));

		// Записываем результат выполнения запроса в информационный ресурс
		IConceptInt results;
		IConceptGenerator newResult;
		// Results go into one "результаты" sequence per execution. Every run appends a new
		// "результат" element, and the container is created on the first run.
		if (null != (results = queryExecutionHead.
				getDirectSuccessor("результаты"))) {
			// уже есть результаты, создаем еще один
			newResult = results.getGenerator().generateNextSeqElement("результат");
		} else {
			// не создано результатов, создаем вообще результаты
			newResult = queryExecutionHead.
				getGenerator().generateCopy("результаты").
				generateNextSeqElement("результат");
		}
		// создаем результат в зависимости от типа полученного значения
		generateValueInExecution(newResult, queryResult);

		// Returns the generator for the new result element. IConceptGenerator therefore also
		// serves as the IConcept return value.
		return newResult;
	}

	@Override
	public IInforesourceInt[] getInforesourceContextedIrs() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// The reverse of getInforesourceContextIrs: these are the resources that use this one
			// as context.
			long[] irIds = cache().getInforesourceContextedIrIds(trid(), id);
			int irsCount = irIds.length;
			if (irsCount > 0) {
				IInforesourceInt[] contextedIrs = new InforesourceImpl[irIds.length];
				for (int i = 0; i < irsCount; ++i) {
					contextedIrs[i] = new InforesourceImpl(irIds[i]);
				}
				return contextedIrs;
			}
			return new InforesourceImpl[0];
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean addInforesourceContextIr(IInforesource inforesource)
			throws StorageException {
		// A null argument or this resource itself is rejected before the write lock is taken. The
		// return value is whatever the cache reports for the addition.
		if (inforesource == null) {
			throw new StorageException("Не задан контекстный инфоресурс");
		}
		if (inforesource.is(id)) {
			throw new StorageException("Нельзя установить в качестве контекстного сам исходный инфоресурс");
		}
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			return cache().addInforesourceContextIrId(trid(), id,
					((IInforesourceInt) inforesource).getId());
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean removeInforesourceContextIr(IInforesource inforesource)
			throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			return cache().removeInforesourceContextIrId(trid(), id,
					((IInforesourceInt) inforesource).getId());
		} finally {
			l.unlock();
		}
	}

	@Override
	public String getInforesourceOperationsInfo() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			String info = cache().getInforesourceOperationsInfo(trid(), id);
			// An empty string in the cache is reported as null. That is why cloneTo tests for null
			// to decide whether there is anything to copy.
			if (!("".equals(info))) {
				return info;
			}
			return null;
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setInforesourceOperationsInfo(String info) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			cache().setInforesourceOperationsInfo(trid(), id, info);
		} finally {
			l.unlock();
		}
	}

	@Override
	public void clearInforesourceOperationsInfo() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Clearing stores null, and the getter then reports null again.
			cache().setInforesourceOperationsInfo(trid(), id, null);
		} finally {
			l.unlock();
		}
	}

	@Override
	public Blob getInforesourceOperationsSource() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			Blob bytes = (Blob) cache().getInforesourceOperationsSource(trid(), id);
			// An empty byte array is reported as null, in the same way as empty operations info.
			if (bytes.getBytes().length > 0) {
				return bytes;
			}
			return null;
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setInforesourceOperationsSource(Blob source) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Stores the raw bytes of the Blob, not the Blob object.
			cache().setInforesourceOperationsSource(trid(), id, source.getRawBytes());
		} finally {
			l.unlock();
		}							  
	}

	@Override
	public void clearInforesourceOperationsSource() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			cache().setInforesourceOperationsSource(trid(), id, null);
		} finally {
			l.unlock();
		}							  
	}

	@Override
	public Blob getInforesourceOperationsBytecode() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			Blob bytes = (Blob) cache().getInforesourceOperationsBytecode(trid(), id);
			// As with the source, empty bytecode is reported as null.
			if (bytes.getBytes().length > 0) {
				return bytes;
			}
			return null;
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setInforesourceOperationsBytecode(Blob bytecode) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			cache().setInforesourceOperationsBytecode(trid(), id,
					bytecode.getRawBytes());
		} finally {
			l.unlock();
		}							  
	}

	@Override
	public void clearInforesourceOperationsBytecode() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			cache().setInforesourceOperationsBytecode(trid(), id, null);
		} finally {
			l.unlock();
		}							  
	}

	@Override
	public void markPersistent() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			cache().markPersistent(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public void resetPersistent() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			cache().resetPersistent(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean isPersistent() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return cache().isPersistent(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean isSystem() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return cache().isSystemInforesource(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setSystem(boolean isSystem) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			cache().setSystemInforesource(trid(), id, isSystem);
		} finally {
			l.unlock();
		}
	}

	@Override
	public byte getConceptsQuotaFactor() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// Any negative factor read from the cache is reported as -1, the marker for no limit.
			byte conceptsQuotaFactor = cache().getConceptsQuotaFactor(trid(), id);
			if (conceptsQuotaFactor >= 0) {
				return conceptsQuotaFactor;
			}
			return -1;
		} finally {
			l.unlock();
		}
	}

	@Override
	public long getConceptsQuota() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			
			byte conceptsQuotaFactor = getConceptsQuotaFactor();
			if (conceptsQuotaFactor >= 0) {
				// The concept limit is the factor times 100000. For example, 5 gives 500000, and
				// the largest byte value, 127, gives 12700000.
				return conceptsQuotaFactor * 100000L;
			}
			// A negative factor means no limit, reported as Integer.MAX_VALUE (2147483647) even
			// though the method returns a long.
			return Integer.MAX_VALUE;
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setConceptsQuotaFactor(byte conceptsQuotaFactor) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Any negative value, such as -7, is stored as -1, so only one no-limit marker is ever
			// stored.
			if ((conceptsQuotaFactor < 0)) {
				conceptsQuotaFactor = -1;
			}
			cache().setConceptsQuotaFactor(trid(), id, conceptsQuotaFactor);
		} finally {
			l.unlock();
		}
	}

	@Override
	public byte getRelationsQuotaFactor() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			byte relationsQuotaFactor = cache().getRelationsQuotaFactor(trid(), id);
			if (relationsQuotaFactor >= 0) {
				return relationsQuotaFactor;
			}
			return -1;
		} finally {
			l.unlock();
		}
	}

	@Override
	public long getRelationsQuota() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			byte relationsQuotaFactor = getRelationsQuotaFactor();
			if (relationsQuotaFactor >= 0) {
				// Uses the same scale as the concept quota: factor times 100000, or
				// Integer.MAX_VALUE when there is no limit.
				return relationsQuotaFactor * 100000L;
			}
			return Integer.MAX_VALUE;
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setRelationsQuotaFactor(byte relationsQuotaFactor) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Negative values are stored as -1, in the same way as the concept quota factor.
			if ((relationsQuotaFactor < 0)) {
				relationsQuotaFactor = -1;
			}
			cache().setRelationsQuotaFactor(trid(), id, relationsQuotaFactor);
		} finally {
			l.unlock();
		}
	}

	@Override
	public byte getSizeQuotaFactor() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			byte sizeQuotaFactor = cache().getSizeQuotaFactor(trid(), id);
			if (sizeQuotaFactor >= 0) {
				return sizeQuotaFactor;
			}
			return -1;
		} finally {
			l.unlock();
		}
	}

	@Override
	public long getSizeQuota() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			byte sizeQuotaFactor = getSizeQuotaFactor();
			if (sizeQuotaFactor >= 0) {
				// The size limit is the factor times 25000000 bytes. The long literal matters
				// here: 127 * 25000000 is 3175000000, which is larger than the int maximum.
				return sizeQuotaFactor * 25000000L;
			}
			// размер не ограничен
			return Long.MAX_VALUE;
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setSizeQuotaFactor(byte sizeQuotaFactor) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Negative values are stored as -1, in the same way as the other quota factors.
			if ((sizeQuotaFactor < 0)) {
				sizeQuotaFactor = -1;
			}
			cache().setSizeQuotaFactor(trid(), id, sizeQuotaFactor);
		} finally {
			l.unlock();
		}
	}

	@Override
	public long getByteSize() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return cache().getInforesourceByteSize(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public void mergeFreeNodes() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// The cache merges this resource's free nodes under the write lock.
			// debug_getFreeNodesAmount reports how many remain.
			cache().mergeIrFreeNodes(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public int debug_getFreeNodesAmount() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			return cache()._debug_getIrFreeNodesAmount(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public IInforesource getInforesourceFormulasIr() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			long formulasIrId = cache().getInforesourceFormulasIrId(trid(), id);
			// The id 0 means no formulas resource is attached, and null is returned.
			return formulasIrId == 0 ? null : new InforesourceImpl(formulasIrId);
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setInforesourceFormulasIr(IInforesourceInt formulasInforesource) throws StorageException {
		if (formulasInforesource == null) {
			throw new StorageException("Не задан инфоресурс с формулами");
		}

		IInforesource metaIr = formulasInforesource.getMetaInforesource();
		// The formulas resource must have the context-conditions structure resource as its meta.
		if (!metaIr.is(IacpaasToolboxImpl.get().storage().getInforesource(Names.CONTEXT_CONDITIONS_STRUCTURE_FULL_NAME))) {
			throw new StorageException("Указанный инфоресурс '" + formulasInforesource.getName() + "' имеет "
					+ "метаинформацию '" + metaIr.getName() + "', отличную от требуемой - 'Язык описания "
					+ "контекстных условий'");
		}

		Cache cache = cache();
		// Only metainformation, meaning a resource whose meta is the initial resource, may have a
		// formulas resource. Both checks run before the write lock is taken.
		if (!getMetaInforesource().is(cache.getInitialInforesourceId())) {
			throw new StorageException("Инфоресурс с формулами можно "
					+ "сопоставить только инфоресурсу типа метаинформация");
		}

		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// A false result from the cache becomes an exception, so the method either succeeds or
			// throws.
			if (!cache
					.setInforesourceFormulasIrId(trid(), id, formulasInforesource.getId())) {
				throw new StorageException("Ошибка при установке инфоресурса с формулами");
			}
		} finally {
			l.unlock();
		}
	}

	@Override
	public boolean removeInforesourceFormulasIr() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			return cache().removeInforesourceFormulasIrId(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public Locale getInforesourceLanguage() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		String languageCode;
		try {
			// Only the cache read happens under the lock. The Locale is built after the lock has
			// been released.
			languageCode = cache().getInforesourceLanguageCode(trid(), id);
		} finally {
			l.unlock();
		}
		// An empty code means no language, returned as null. The stored code is the three-letter
		// one, so a resource set to Locale "ru" reads back as new Locale("rus").
		return "".equals(languageCode) ? null : new Locale(languageCode);
	}

	@Override
	public IInforesource getLanguageResourcesIr() throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			// A resource whose meta is the language-resources structure cannot have its own
			// language resources, so null is returned without reading the cache.
			if (getMetaInforesource().is(IacpaasToolboxImpl.get().storage().
					getInforesource(Names.LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME))) {
				return null;
			}
			long lanfResIrId = cache().getInforesourceLangResourcesIrId(trid(), id);
			// The id 0 means no language resources resource is attached.
			return lanfResIrId == 0 ? null : new InforesourceImpl(lanfResIrId);
		} finally {
			l.unlock();
		}
	}
	
	@Override
	public void setLanguageResourcesIr(IInforesourceInt languageResourcesInforesource) throws StorageException {
		if (languageResourcesInforesource == null) {
			throw new StorageException("Не задан инфоресурс с языковыми ресурсами");
		}
		if (languageResourcesInforesource.is(id)) {
			throw new StorageException("Нельзя задать в качестве инфоресурса с языковыми ресурсами исходный инфоресурс");
		}
		// If the requested link already exists, the method returns without writing.
		if (languageResourcesInforesource.is(getLanguageResourcesIr())) {
			// связь уже имеется, ничего не делаем
			return;
		}

		IInforesource metaLangResStruct = IacpaasToolboxImpl.get().storage().getInforesource(Names.LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME);

		// Если делаем информесурс с языковыми ресурсами для информесурса с
		// языковыми ресурсами
		if (metaLangResStruct.is(getMetaInforesource())) {
			throw new StorageException("Инфоресурсу с языковыми ресурсами нельзя"
					+ " сопоставить инфоресурс с языковыми ресурсами");
		}

		IInforesource metaIr = languageResourcesInforesource.getMetaInforesource();
		// The attached resource must itself be built from the language-resources structure.
		if (!metaLangResStruct.is(languageResourcesInforesource.getMetaInforesource())) {
			throw new StorageException("Указанный инфоресурс '" + languageResourcesInforesource.getName() + "' имеет "
					+ "метаинформацию '" + metaIr.getName() + "', отличную от требуемой - 'Language resources structure'");
		}

		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			if (!cache().setInforesourceLangResourcesIrId(trid(), id, languageResourcesInforesource.getId())) {
				throw new StorageException("Ошибка при установке инфоресурса с языковыми ресурсами");
			}
		} finally {
			l.unlock();
		}
	}

	@Override
	public void removeLanguageResourcesIr() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			cache().removeInforesourceLangResourcesIrId(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public void setInforesourceLanguage(Locale locale) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Stores the three-letter ISO code, for example "rus" for Locale "ru".
			cache().setInforesourceLanguageCode(trid(), id, locale.getISO3Language());
		} finally {
			l.unlock();
		}
	}

	@Override
	public void destroy() throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Refuses to destroy the resource while any of these links remain: resources generated
			// from it, resources using it as context, a formulas link, or a language-resources
			// link. Nothing is changed before these checks pass.
			if (cache().getGeneratedInforesourcesIds(trid(), id).length > 0) {
				throw new StorageException("Невозможно удалить инфоресурс, так"
						+ " как имеются порождённые по нему инфоресурсы");
			}
			if (cache().getInforesourceContextedIrIds(trid(), id).length > 0) {
				throw new StorageException("Невозможно удалить инфоресурс, так"
						+ " как он подключен в качестве контекста "
						+ "к некоторым инфоресурсам");
			}
			if (cache().getInforesourceFormulasIrId(trid(), id) != 0) {
				throw new StorageException("Невозможно удалить инфоресурс, "
						+ "так как он либо содержит онтологические соглашения для "
						+ "другого инфоресурса, либо имеет подключенный ИР с КЗ "
						+ "формулами - эту связь необходимо разорвать");
			}
			if (cache().getInforesourceLangResourcesIrId(trid(), id) != 0) {
				throw new StorageException("Невозможно удалить инфоресурс, "
						+ "так как он либо содержит переводы для другого инфоресурса, "
						+ "либо имеет подключенный ИР с переводами - эту связь необходимо разорвать");
			}
			for (IRelationInt r : getAllRelations()) {
				IRelationInt[] grs;
				// For each relation, the relations generated from it are removed last-first. The
				// list is read again after each deletion until it is empty.
				while ((grs = r.getGeneratedRelations()).length > 0) {
					grs[grs.length - 1].delete();
				}
			}
			long[] contextIrIds;
			// Always removes the first context id and then reads the list again, until the
			// resource has no context resources left.
			while ((contextIrIds = cache().getInforesourceContextIrIds(trid(), id)).length > 0) {
				cache().removeInforesourceContextIrId(trid(), id, contextIrIds[0]);
			}
			// Root outgoing relations are first deleted through the relation objects.
			for (IRelationInt relFromRoot : getRoot().getOutcomingRelations()) {
				relFromRoot.delete();
			}
			// Any incoming or outgoing root relations still left are then removed directly in the
			// cache.
			for (IRelationInt relation : getRoot().getIncomingRelations()) {
				cache().deleteRelation(trid(), relation.getId());
			}
			for (IRelationInt relation : getRoot().getOutcomingRelations()) {
				cache().deleteRelation(trid(), relation.getId());
			}
			// Checked only when assertions are enabled: by this point the root should be the only
			// concept left.
			assert getConceptsAmount() == 1;
			cache().deleteInforesource(trid(), id);
		} finally {
			l.unlock();
		}
	}

	@Override
	public long delete() throws StorageException {
		long deletedConceptsCount = 0;
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Unlike destroy, this method refuses instead of unlinking, and it does not touch
			// generated relations or context links itself.
			if (cache().getGeneratedInforesourcesIds(trid(), id).length > 0) {
				throw new StorageException("Невозможно удалить инфоресурс, так"
						+ " как имеются порождённые по нему инфоресурсы");
			}
			IConceptInt[] allConcepts = getAllConcepts();
			// The count is taken before anything is deleted and includes the root. For example, a
			// root with four other concepts returns 5.
			deletedConceptsCount = allConcepts.length;
			for (IConceptInt concept : allConcepts) {
				for (IRelationInt relation : concept.getIncomingRelations()) {
					IInforesource someIr = relation.getInforesource();
					// A relation into this resource that belongs to another resource blocks the
					// deletion.
					if (!someIr.is(id)) {
						throw new StorageException("Невозможно удалить инф"
								+ "оресурс, так как на его понятие '" + concept
								+ "' установлена ссылка из инфоресурса '" + someIr.getName() + "'");
					}
				}
				// A concept that other concepts were cloned from also blocks the deletion.
				int cloneAmount = concept.getClonedConcepts().length;
				if (cloneAmount != 0) {
					throw new StorageException("Невозможно удалить инф"
							+ "оресурс, так как понятие '" + concept
							+ "' используется в качестве исходного для "
							+ cloneAmount + " понятий-зависимых-клонов");
				}
			}
			// Once every check has passed, the whole resource is removed in a single cache call.
			cache().deleteInforesource(trid(), id);
		} finally {
			l.unlock();
		}
		return deletedConceptsCount;
	}

	@Override
	public void clear(Object caller) throws StorageException {
		// Needs full access. Neither clear overload takes a lock itself, and each call they make
		// locks on its own.
		checkFullAccess(caller);
		clear();
	}

	@Override
	public void clear() throws StorageException {
		// Cuts every branch from the root. removeOrphanConcepts then deletes whatever is left
		// unreachable, so only the root remains.
		getRoot().getEditor().deleteAllOutcomingRelations();
		removeOrphanConcepts();
	}

	@Override
	public Json asJson(JSONFormat jsonFormat, Object caller) throws StorageException {
		checkReadAccess(caller);
		return asJson(jsonFormat);
	}

	@Override
	public Json asJson(JSONFormat jsonFormat) throws StorageException {
		Lock l = Cache.lock.readLock();
		l.lock();
		try {
			Cache cache = cache();
			StorageFacet sf = IacpaasToolboxImpl.get().storage();
			// The owner is looked up in the users folder of the fund-structure resource.
			IConceptInt usersFolder = sf.getInforesource(cache.getFundStructureInforesourceId(trid()))
					.getRoot().getSuccessor(Names.USERS_FOLDER_FULL_NAME);
			long ownerId = cache.getInforesourceOwnerId(trid(), id);
			// An owner id of 0 means no owner is recorded, and the export is refused.
			if (ownerId == 0) {
				throw new StorageException("Не удалось выяснить владельца инфоресурса '" + this + "'");
			}
			// User concepts are named by the decimal owner id. An owner id of 42 is found under
			// the direct successor named "42".
			IConceptInt user = usersFolder
					.getDirectSuccessor(Long.toString(ownerId));
			// The exporter produces a JSON string, which is then parsed into an mjson Json value.
			return Json.read(new InforesourceExporterJSON().
					exportInforesource(this, jsonFormat, user));
		} finally {
			l.unlock();
		}
	}

	@Override
	public IInforesourceGenerator getGenerator(Object caller) throws StorageException {
		Lock l = Cache.lock.writeLock();
		l.lock();
		try {
			// Takes the write lock for the access check, because the returned generator is used to
			// change the resource.
			checkFullAccess(caller);
			return getGenerator();
		} finally {
			l.unlock();
		}
	}

	@Override
	public String toString() {
		// The hex id is used only in the fallback text. For example, id 255 gives
		// "IR{0xff}:<noname>".
		String sid = "{0x" + Long.toHexString(id) + "}:";
		try {
			return getName() + " (инфоресурс)";
		} catch (StorageException ex) {
			// toString cannot throw checked exceptions, so a failed name lookup falls back to the
			// hex id.
			return "IR" + sid + "<noname>";
		}
	}
}
