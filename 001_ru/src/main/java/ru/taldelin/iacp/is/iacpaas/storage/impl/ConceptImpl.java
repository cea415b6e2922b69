package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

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
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptMetaEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageAmbiguityException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceIncompletenessException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;
import ru.taldelin.iacp.is.iacpaas.utils.CompletenessInfo;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceEquals;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Класс, реализующий функционал интерфейсов IConcept и IConceptInt.
 * Чтение выполняется под блокировкой чтения кэша, удаление - под блокировкой записи.
 * Методы с параметром context проверяют права вызывающего и обращаются к одноимённым
 * внутренним методам.
 */
class ConceptImpl extends FundObjectImpl implements IConcept, IConceptInt {

	/**
	 * id понятий, удаление которых сейчас выполняется. Удаление идёт под блокировкой записи,
	 * поэтому одновременно множество меняет только один поток.
	 */
	private static final Set<Long> conceptsBeingDeleted = new HashSet<>();

	/** конструктор без проверки типа узла */
	ConceptImpl(long id) {
		super(id);
	}

	/**
	 * @param checkType проверять ли, что узел существует и является понятием
	 */
	ConceptImpl(long id, boolean checkType) throws StorageException {
		super(id, checkType ? Cache.OBJECT_TYPE_CONCEPT : (byte) 0);
	}


	//
	// СВОЙСТВА
	//

	/**
	 * Функция получения имени (идентификатора, сигнатуры) понятия
	 */
	@Override
	public String getName() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return DataConverter.getStringedValue(cache().getConceptName(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public String getComment() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return cache().getConceptComment(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			// The cast is unchecked, so a wrong T shows up as ClassCastException at the caller's
			// assignment, not here.
			return (T) cache().getConceptTerminalValueValue(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Тип значения есть только у терминалов-сортов и терминалов-значений,
	 * для нетерминалов (и корня) возвращается null.
	 */
	@Override
	public ValueType getValueType() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			switch (cache().getConceptType(trid(), id)) {
				case Cache.CONCEPT_TYPE_TERMINAL_SORT:
					return ValueType.translate(cache().getConceptTerminalSortType(trid(), id));
				case Cache.CONCEPT_TYPE_TERMINAL_VALUE:
					return ValueType.translate(cache().getConceptTerminalValueType(trid(), id));
				default:
					return null;
			}
		} finally {
			rl.unlock();
		}
	}

	@Override
	public ConceptType getType() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return ConceptType.translate(cache().getConceptType(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean isNonterminal() throws StorageException {
		return ConceptType.isNonterminal(getType());
	}

	@Override
	public boolean isTerminal() throws StorageException {
		return ConceptType.isTerminal(getType());
	}

	/**
	 * Понятие является метаинформацией, если метаинформационный ресурс его инфоресурса - начальный
	 * инфоресурс, либо если его метапонятие лежит в начальном инфоресурсе.
	 */
	@Override
	public boolean isMetaInformation() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final Cache cache = cache();
			final long initialIrId = cache.getInitialInforesourceId();
			if (cache.getMetaInforesourceId(trid(), cache.getInforesourceId(id)) == initialIrId) {
				return true;
			}
			final long metaConceptId = getMetaConceptId();
			return metaConceptId != 0 && cache.getInforesourceId(metaConceptId) == initialIrId;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IInforesourceInt getInforesource() throws StorageException {
		return new InforesourceImpl(cache().getInforesourceId(id), false);
	}


	//
	// ИСХОДЯЩИЕ СВЯЗИ
	//

	@Override
	public IRelationInt[] getOutcomingRelations() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return makeRelationObjects(cache().getOutcomingRelationsIds(trid(), id), true);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation[] getOutcomingRelations(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getOutcomingRelations();
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Диапазон задаётся началом (включительно) и концом (не включительно),
	 * кэшу передаются начало и количество связей.
	 */
	@Override
	public IRelationInt[] getOutcomingRelationsRange(long start, long end) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			if (end <= start) {
				return new IRelationInt[0];
			}
			return makeRelationObjects(cache().getOutcomingRelationsRangeIds(trid(), id, start, end - start), true);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation[] getOutcomingRelationsRange(long from, long to, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getOutcomingRelationsRange(from, to);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public long getOutcomingRelationsAmount() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return cache().getOutcomingRelationsAmount(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public long getOutcomingRelationsAmount(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getOutcomingRelationsAmount();
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Исходящие связи, метаотношения которых ведут в метапонятие с заданным именем или значением
	 */
	@Override
	public IRelationInt[] getOutcomingRelationsByMeta(String metaName) throws StorageException {
		final String name = alias(metaName.trim());
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			List<Long> result = new ArrayList<>();
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (name.equals(getMetaEndNameOrValue(relId))) {
					result.add(relId);
				}
			}
			return makeRelationObjects(toArray(result), true);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation[] getOutcomingRelationsByMeta(String metaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getOutcomingRelationsByMeta(metaName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Исходящие связи, метаотношения которых ведут в заданное метапонятие
	 */
	@Override
	public IRelationInt[] getOutcomingRelationsByMeta(IConceptInt metaConcept) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final long metaConceptId = metaConcept.getId();
			List<Long> result = new ArrayList<>();
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (metaConceptId == cache().getRelationEndId(trid(), cache().getMetaRelationId(trid(), relId))) {
					result.add(relId);
				}
			}
			return makeRelationObjects(toArray(result), true);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Исходящая связь к понятию с заданным именем или значением (в строковом виде) или null;
	 * если таких связей несколько, выбрасывается исключение
	 */
	@Override
	public IRelationInt getOutcomingRelation(String toObjNameOrValue) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return findSingleRelationToNameOrValue(cache().getOutcomingRelationsIds(trid(), id), toObjNameOrValue);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation getOutcomingRelation(String metaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getOutcomingRelation(metaName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Исходящая связь в заданное понятие или null;
	 * если таких связей несколько, выбрасывается исключение
	 */
	@Override
	public IRelationInt getOutcomingRelation(IConcept end) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return findSingleRelationToConcept(cache().getOutcomingRelationsIds(trid(), id), end);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation getOutcomingRelation(IConcept end, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getOutcomingRelation(end);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Проверяет наличие исходящей связи, порождённой по заданному метаотношению
	 */
	@Override
	public boolean hasOutcomingRelation(IRelation metaRelation) throws StorageException {
		if (metaRelation == null) {
			return false;
		}
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			// metaRelation must implement IRelationInt, or the cast throws ClassCastException.
			final long mrid = ((IRelationInt) metaRelation).getId();
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (cache().getMetaRelationId(trid(), relId) == mrid) {
					return true;
				}
			}
			return false;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean hasOutcomingRelation(IRelation relation, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return hasOutcomingRelation(relation);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean hasOutcomingRelation(String metaName) throws StorageException {
		return getOutcomingRelationsByMeta(metaName).length > 0;
	}

	@Override
	public boolean hasOutcomingRelation(String metaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return hasOutcomingRelation(metaName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Исходящие связи, в которых каждая связь со спецификатором "прокси" заменена
	 * (рекурсивно) исходящими связями её конца
	 */
	@Override
	public IRelationInt[] getOutcomingRelationsSkippingProxy() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			List<Long> result = new ArrayList<>();
			collectRelationsSkippingProxy(id, result, new HashSet<Long>());
			return makeRelationObjects(toArray(result), true);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation getOutcomingRelationSkippingProxy(IConcept end) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			List<Long> rels = new ArrayList<>();
			collectRelationsSkippingProxy(id, rels, new HashSet<Long>());
			return findSingleRelationToConcept(toArray(rels), end);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation getOutcomingRelationSkippingProxy(String metaName) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			List<Long> rels = new ArrayList<>();
			collectRelationsSkippingProxy(id, rels, new HashSet<Long>());
			return findSingleRelationToNameOrValue(toArray(rels), metaName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Единственная исходящая связь: null, если связей нет, исключение, если их больше одной
	 */
	@Override
	public IRelation getSingleOutcomingRelation() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			long[] rels = cache().getOutcomingRelationsIds(trid(), id);
			if (rels.length == 0) {
				return null;
			}
			if (rels.length > 1) {
				throw new StorageAmbiguityException("У понятия " + this + " невозможно получить единственное"
						+ " исходящее отношение, так как их " + rels.length);
			}
			return makeRelationObject(rels[0], true);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation getSingleOutcomingRelation(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getSingleOutcomingRelation();
		} finally {
			rl.unlock();
		}
	}


	//
	// ВХОДЯЩИЕ СВЯЗИ
	//

	@Override
	public IRelationInt[] getIncomingRelations() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return makeRelationObjects(cache().getIncomingRelationsIds(trid(), id), false);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation[] getIncomingRelations(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getIncomingRelations();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelationInt[] getIncomingRelationsFromSameInforesource() throws StorageException {
		return getIncomingRelations(true);
	}

	@Override
	public IRelation[] getIncomingRelationsFromSameInforesource(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getIncomingRelationsFromSameInforesource();
		} finally {
			rl.unlock();
		}
	}

	/**
	 * @param fromSameInforesource TRUE - входящие связи из инфоресурса понятия (а также связи, начало
	 *                             которых не входит ни в один инфоресурс), FALSE - входящие связи из
	 *                             других инфоресурсов (связи ссылочных понятий)
	 */
	@Override
	public IRelationInt[] getIncomingRelations(boolean fromSameInforesource) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final Cache cache = cache();
			final long irId = cache.getInforesourceId(id);
			List<Long> result = new ArrayList<>();
			for (long relId : cache.getIncomingRelationsIds(trid(), id)) {
				final long beginIrId = cache.getInforesourceId(cache.getRelationBeginId(trid(), relId));
				final boolean sameIr = beginIrId == irId || beginIrId == 0;
				if (sameIr == fromSameInforesource) {
					result.add(relId);
				}
			}
			return makeRelationObjects(toArray(result), false);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Потенциальные метаотношения берутся у генератора этого понятия
	 */
	@Override
	public IRelation[] getPotentialMetaRelations() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return makeGenerator().getPotentialMetaRelations();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation[] getPotentialMetaRelations(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getPotentialMetaRelations();
		} finally {
			rl.unlock();
		}
	}


	//
	// ПРЯМЫЕ ПОТОМКИ
	//

	/**
	 * Прямой потомок с заданным именем или значением (в строковом виде);
	 * если таких потомков несколько, возвращается первый из них
	 */
	@Override
	public IConceptInt getDirectSuccessor(Object successorName) throws StorageException {
		final String name = alias(DataConverter.getStringedValue(successorName).trim());
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (name.equals(getNameOrValue(cache().getRelationEndId(trid(), relId)))) {
					return makeSuccessor(relId);
				}
			}
			return null;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getDirectSuccessor(String successorName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectSuccessor((Object) successorName);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptInt getDirectSuccessor(String successorMetaName, String successorName) throws StorageException {
		final String metaName = alias(successorMetaName.trim());
		final String name = alias(successorName.trim());
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (name.equals(getNameOrValue(cache().getRelationEndId(trid(), relId)))
						&& metaName.equals(getMetaEndNameOrValue(relId))) {
					return makeSuccessor(relId);
				}
			}
			return null;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getDirectSuccessor(String successorMetaName, String successorName, Object context)
			throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectSuccessor(successorMetaName, successorName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Прямой потомок, метапонятие которого имеет заданное имя или значение;
	 * связи со спецификатором "прокси" опускаются
	 */
	@Override
	public IConceptInt getDirectSuccessorByMeta(Object successorMetaName) throws StorageException {
		final String metaName = alias(DataConverter.getStringedValue(successorMetaName).trim());
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (cache().getRelationEndSp(trid(), relId) != Cache.RELATION_SP_TYPE_PROXY
						&& metaName.equals(getMetaEndNameOrValue(relId))) {
					return makeSuccessor(relId);
				}
			}
			return null;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getDirectSuccessorByMeta(String successorMetaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectSuccessorByMeta((Object) successorMetaName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Прямой потомок, порождённый по заданному метаотношению (первый из таких)
	 */
	@Override
	public IConceptInt getDirectSuccessorByMeta(IRelation metaRel) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final long mrid = ((IRelationInt) metaRel).getId();
			// Returns the end of the first relation generated through metaRel. Later matches are
			// not checked, so there is no ambiguity error here.
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (cache().getMetaRelationId(trid(), relId) == mrid) {
					return makeSuccessor(relId);
				}
			}
			return null;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getDirectSuccessorByMeta(IRelation metaRel, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectSuccessorByMeta(metaRel);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Прямой потомок, имя или значение которого склонировано от заданного исходного понятия
	 */
	@Override
	public IConceptInt getDirectSuccessorByOriginal(IConcept original) throws StorageException {
		if (original == null) {
			return null;
		}
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final long originalId = ((IConceptInt) original).getId();
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (cache().getOriginalConceptId(trid(), cache().getRelationEndId(trid(), relId)) == originalId) {
					return makeSuccessor(relId);
				}
			}
			return null;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getDirectSuccessorByOriginal(IConcept original, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectSuccessorByOriginal(original);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptInt[] getDirectSuccessors() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			long[] rels = cache().getOutcomingRelationsIds(trid(), id);
			IConceptInt[] result = new IConceptInt[rels.length];
			for (int i = 0; i < rels.length; i++) {
				result[i] = makeSuccessor(rels[i]);
			}
			return result;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept[] getDirectSuccessors(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectSuccessors();
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Все прямые потомки, метапонятия которых имеют заданное имя или значение.
	 * Порядок - порядок исходящих связей.
	 */
	@Override
	public IConceptInt[] getDirectSuccessorsByMeta(String successorMetaName) throws StorageException {
		final String metaName = alias(successorMetaName.trim());
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			List<IConceptInt> result = new ArrayList<>();
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (metaName.equals(getMetaEndNameOrValue(relId))) {
					result.add(makeSuccessor(relId));
				}
			}
			return result.toArray(new IConceptInt[result.size()]);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptInt[] getDirectSuccessorsByMeta(Object successorMetaName) throws StorageException {
		return getDirectSuccessorsByMeta(DataConverter.getStringedValue(successorMetaName));
	}

	@Override
	public IConceptInt[] getDirectSuccessorsByMeta(IConceptInt successorMeta) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final long metaConceptId = successorMeta.getId();
			List<IConceptInt> result = new ArrayList<>();
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (metaConceptId == cache().getRelationEndId(trid(), cache().getMetaRelationId(trid(), relId))) {
					result.add(makeSuccessor(relId));
				}
			}
			return result.toArray(new IConceptInt[result.size()]);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept[] getDirectSuccessorsByMeta(String successorMetaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectSuccessorsByMeta(successorMetaName);
		} finally {
			rl.unlock();
		}
	}


	//
	// ПОТОМКИ ПО ПУТИ
	//

	/**
	 * Функция перемещения по пути через отношения вниз по иерархии
	 *
	 * @param successorPath Путь, представляющий собой цепочку имён (значений) нужных понятий
	 * @return Понятие, полученное переходом по пути, или null
	 */
	@Override
	public IConceptInt getSuccessor(String successorPath) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IConceptInt c = this;
			// The walk stops with null at the first step that finds nothing. If the split yields
			// no elements, this concept itself is returned.
			for (String pathElement : Pathes.split(successorPath)) {
				c = c.getDirectSuccessor((Object) pathElement);
				if (c == null) {
					return null;
				}
			}
			return c;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getSuccessor(String successorName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getSuccessor(successorName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Функция перемещения по пути через отношения вниз по иерархии по именам метапонятий
	 *
	 * @param successorMetaPath Путь, представляющий собой цепочку имён метапонятий
	 * @return Понятие, полученное переходом по пути, или null
	 */
	@Override
	public IConceptInt getSuccessorByMeta(String successorMetaPath) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IConceptInt c = this;
			for (String pathElement : Pathes.split(successorMetaPath)) {
				c = c.getDirectSuccessorByMeta((Object) pathElement);
				if (c == null) {
					return null;
				}
			}
			return c;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getSuccessorByMeta(String successorMetaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getSuccessorByMeta(successorMetaName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Переход по метапути к промежуточному понятию и далее по его единственной
	 * (не прокси) исходящей связи-ссылке
	 *
	 * @return null, если путь не пройден или у промежуточного понятия нет связей;
	 * исключение, если у промежуточного понятия больше одной связи
	 */
	@Override
	public IConceptInt getSingleLinkedSuccessorByMetaPath(String successorMetaPath) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IConceptInt c = getSuccessorByMeta(successorMetaPath);
			return c == null ? null : ((ConceptImpl) c).getSingleSuccessor(true);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getSingleLinkedSuccessorByMetaPath(String successorMetaPath, Object context)
			throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getSingleLinkedSuccessorByMetaPath(successorMetaPath);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Переход по пути (именам) к промежуточному понятию и далее по его единственной
	 * исходящей связи-ссылке
	 *
	 * @return null, если путь не пройден или у промежуточного понятия нет связей;
	 * исключение, если у промежуточного понятия больше одной связи
	 */
	@Override
	public IConceptInt getSingleLinkedSuccessorByPath(String successorPath) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IConceptInt c = getSuccessor(successorPath);
			return c == null ? null : ((ConceptImpl) c).getSingleSuccessor(false);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getSingleLinkedSuccessorByPath(String successorPath, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getSingleLinkedSuccessorByPath(successorPath);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptInt getSingleDirectSuccessor() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return getSingleSuccessor(false);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getSingleDirectSuccessor(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getSingleDirectSuccessor();
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Проверяет, есть ли у понятия прямой потомок, который либо является заданным понятием,
	 * либо соответствует ему 1:1 (с учетом имен, значений и иерархии потомков)
	 */
	@Override
	public boolean hasDirectSuccessor(IConcept motherSample) throws StorageException {
		if (motherSample == null) {
			return false;
		}
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final IConceptInt sample = (IConceptInt) motherSample;
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (cache().getRelationEndId(trid(), relId) == sample.getId()) {
					return true;
				}
			}
			for (IConceptInt successor : getDirectSuccessors()) {
				if (InforesourceEquals.isEquals(successor, sample, false).isEquals()
						&& new InforesourceEquals().isEqualSubNetworks(successor, sample).isEquals()) {
					return true;
				}
			}
			return false;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean hasDirectSuccessor(IConcept successor, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return hasDirectSuccessor(successor);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Сравнение идёт по имени или значению, а не по тождеству: подходит любой потомок
	 * с тем же именем или значением
	 */
	@Override
	public boolean hasDirectSuccessorWithNameOrValue(IConcept successor) throws StorageException {
		if (successor == null) {
			return false;
		}
		return hasDirectSuccessorWithNameOrValue(DataConverter.getConceptNameOrStringedValue(successor));
	}

	@Override
	public boolean hasDirectSuccessorWithNameOrValue(String successorName) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
				if (successorName.equals(getNameOrValue(cache().getRelationEndId(trid(), relId)))) {
					return true;
				}
			}
			return false;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean hasDirectSuccessorWithNameOrValue(Object successorName) throws StorageException {
		return hasDirectSuccessorWithNameOrValue(DataConverter.getStringedValue(successorName));
	}

	@Override
	public boolean hasDirectSuccessorWithNameOrValue(IConcept successor, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return hasDirectSuccessorWithNameOrValue(successor);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean hasDirectSuccessorWithNameOrValue(String successorName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return hasDirectSuccessorWithNameOrValue(successorName);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean hasDirectSuccessorWithNameOrValue(Object successorName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return hasDirectSuccessorWithNameOrValue(successorName);
		} finally {
			rl.unlock();
		}
	}


	//
	// ПРЯМЫЕ ПРЕДШЕСТВЕННИКИ
	//

	/**
	 * Прямой предшественник с заданным именем или значением (первый из таких) или null
	 */
	@Override
	public IConceptInt getDirectPredecessor(String predecessorName) throws StorageException {
		final String name = alias(predecessorName.trim());
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			for (long relId : cache().getIncomingRelationsIds(trid(), id)) {
				if (name.equals(getNameOrValue(cache().getRelationBeginId(trid(), relId)))) {
					return makePredecessor(relId);
				}
			}
			return null;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getDirectPredecessor(String predecessorName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectPredecessor(predecessorName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Прямой предшественник, метапонятие которого (начало метаотношения входящей связи)
	 * имеет заданное имя или значение (первый из таких) или null
	 */
	@Override
	public IConceptInt getDirectPredecessorByMeta(String predecessorMetaName) throws StorageException {
		final String metaName = alias(predecessorMetaName.trim());
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			for (long relId : cache().getIncomingRelationsIds(trid(), id)) {
				if (metaName.equals(getMetaBeginNameOrValue(relId))) {
					return makePredecessor(relId);
				}
			}
			return null;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getDirectPredecessorByMeta(String predecessorMetaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectPredecessorByMeta(predecessorMetaName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Прямой предшественник, метапонятием которого (началом метаотношения входящей связи)
	 * является заданное понятие (первый из таких) или null
	 */
	@Override
	public IConceptInt getDirectPredecessorByMeta(IConcept metaPredecessor) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final long metaId = ((IConceptInt) metaPredecessor).getId();
			for (long relId : cache().getIncomingRelationsIds(trid(), id)) {
				if (metaId == getMetaBeginId(relId)) {
					return makePredecessor(relId);
				}
			}
			return null;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getDirectPredecessorByMeta(IConcept metaPredecessor, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectPredecessorByMeta(metaPredecessor);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptInt[] getDirectPredecessors() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			long[] rels = cache().getIncomingRelationsIds(trid(), id);
			IConceptInt[] result = new IConceptInt[rels.length];
			for (int i = 0; i < rels.length; i++) {
				result[i] = makePredecessor(rels[i]);
			}
			return result;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept[] getDirectPredecessors(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectPredecessors();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptInt[] getDirectPredecessorsByMeta(String predecessorMetaName) throws StorageException {
		final String metaName = alias(predecessorMetaName.trim());
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			List<IConceptInt> result = new ArrayList<>();
			for (long relId : cache().getIncomingRelationsIds(trid(), id)) {
				if (metaName.equals(getMetaBeginNameOrValue(relId))) {
					result.add(makePredecessor(relId));
				}
			}
			return result.toArray(new IConceptInt[result.size()]);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept[] getDirectPredecessorsByMeta(String predecessorMetaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectPredecessorsByMeta(predecessorMetaName);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptInt[] getDirectPredecessorsByMeta(IConcept metaPredecessor) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final long metaId = ((IConceptInt) metaPredecessor).getId();
			List<IConceptInt> result = new ArrayList<>();
			for (long relId : cache().getIncomingRelationsIds(trid(), id)) {
				if (metaId == getMetaBeginId(relId)) {
					result.add(makePredecessor(relId));
				}
			}
			return result.toArray(new IConceptInt[result.size()]);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept[] getDirectPredecessorsByMeta(IConcept metaPredecessor, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getDirectPredecessorsByMeta(metaPredecessor);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Функция обратного перемещения по пути через отношения вверх по иерархии
	 *
	 * @param predecessorPath Путь, представляющий собой цепочку имён (значений) понятий-предков
	 * @return Понятие, полученное переходом по пути, или null
	 */
	@Override
	public IConceptInt getPredecessor(String predecessorPath) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IConceptInt c = this;
			for (String pathElement : Pathes.split(predecessorPath)) {
				c = c.getDirectPredecessor(pathElement);
				if (c == null) {
					return null;
				}
			}
			return c;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getPredecessor(String predecessorName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getPredecessor(predecessorName);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Функция обратного перемещения по пути вверх по иерархии по именам метапонятий предков
	 */
	@Override
	public IConceptInt getPredecessorByMeta(String predecessorMetaPath) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IConceptInt c = this;
			for (String pathElement : Pathes.split(predecessorMetaPath)) {
				c = c.getDirectPredecessorByMeta(pathElement);
				if (c == null) {
					return null;
				}
			}
			return c;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getPredecessorByMeta(String predecessorMetaName, Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getPredecessorByMeta(predecessorMetaName);
		} finally {
			rl.unlock();
		}
	}


	//
	// КЛОНЫ, ПУТЬ ОТ КОРНЯ, МЕТАПОНЯТИЕ
	//

	@Override
	public IConcept[] getPathFromRoot() throws StorageException {
		return InforesourcePathes.getPathFromRoot(this);
	}

	@Override
	public IConcept[] getPathFromRoot(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return getPathFromRoot();
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Понятия, имя или значение которых склонировано от этого понятия
	 * (пустой массив, если таких нет)
	 */
	@Override
	public IConcept[] getClonedConcepts() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			long[] clones = cache().getClonedConceptsIds(trid(), id);
			IConcept[] result = new IConcept[clones.length];
			for (int i = 0; i < clones.length; i++) {
				result[i] = new ConceptImpl(clones[i], false);
			}
			return result;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public long getClonedConceptsAmount() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return cache().getClonedConceptsAmount(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Исходное понятие, от которого склонировано имя или значение этого понятия, или null.
	 * Если исходное понятие удалено, выбрасывается NoObjectWithThisIdException.
	 */
	@Override
	public IConcept getOriginalConcept() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			long originalId = cache().getOriginalConceptId(trid(), id);
			if (originalId == 0) {
				return null;
			}
			if (!cache().existsConcept(trid(), originalId)) {
				throw new NoObjectWithThisIdException("Исходное понятие " + originalId + " понятия " + this + " удалено");
			}
			return new ConceptImpl(originalId, false);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Метапонятие: для корня - метакорень инфоресурса, иначе - конец метаотношения первой
	 * входящей связи из того же инфоресурса (либо начало метаотношения первой исходящей
	 * связи в тот же инфоресурс). null, если метапонятие определить не удалось.
	 */
	@Override
	public IConcept getMetaConcept() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			long metaConceptId = getMetaConceptId();
			return metaConceptId == 0 ? null : new ConceptImpl(metaConceptId, false);
		} finally {
			rl.unlock();
		}
	}


	//
	// ГЕНЕРАТОР, РЕДАКТОР
	//

	/**
	 * Функция получения генератора понятий и отношений, порождаемых от этого понятия
	 */
	@Override
	public IConceptGenerator getGenerator() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return makeGenerator();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptGenerator getGenerator(Object context) throws StorageException {
		// The access check runs before any generator is built. The no-argument overload does no
		// check.
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkFullAccess(context);
			return getGenerator();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptMetaGenerator getMetaGenerator() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return makeGenerator();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptEditorInt getEditor() {
		return new ConceptEditorImpl(id);
	}

	@Override
	public IConceptEditor getEditor(Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkFullAccess(context);
			return getEditor();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptMetaEditor getMetaEditor() {
		return new ConceptEditorImpl(id);
	}


	//
	// СРАВНЕНИЕ, ПОЛНОТА, ПОИСК
	//

	@Override
	public boolean equalsSubNetwork(IConcept secondConcept, boolean checkInforesource) throws StorageException {
		return equalsSubNetwork(secondConcept, checkInforesource, false);
	}

	/**
	 * Сравнение подсетей двух понятий.
	 *
	 * @param checkInforesource    TRUE - сравниваются только подсети в пределах инфоресурсов исходных
	 *                             понятий, концы связей из других инфоресурсов должны совпадать
	 * @param ignoreSubordersOrder TRUE - порядок исходящих связей не учитывается
	 */
	@Override
	public boolean equalsSubNetwork(IConcept secondConcept, boolean checkInforesource, boolean ignoreSubordersOrder)
			throws StorageException {
		if (secondConcept == null) {
			return false;
		}
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			final IConceptInt other = (IConceptInt) secondConcept;
			return isEqualSubNetworks(this, other, checkInforesource ? cache().getInforesourceId(id) : 0,
					checkInforesource ? cache().getInforesourceId(other.getId()) : 0,
					ignoreSubordersOrder, new HashSet<String>());
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean equalsSubNetwork(IConcept secondConcept, boolean checkInforesource, boolean ignoreSubNetworkOrder,
			Object context) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return equalsSubNetwork(secondConcept, checkInforesource, ignoreSubNetworkOrder);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean equalsSubNetwork(IConcept secondConcept, boolean checkInforesource, Object context)
			throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			checkReadAccess(context);
			return equalsSubNetwork(secondConcept, checkInforesource);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public void checkCompleteness() throws StorageException {
		// This traverser accepts every meta-relation, so the whole subgraph is checked.
		checkCompleteness(new ITraverser() {

			@Override
			public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation) {
				return true;
			}
		});
	}

	/**
	 * Проверка полноты подграфа с вершиной в этом понятии; при неполноте
	 * выбрасывается StorageInforesourceIncompletenessException с описанием
	 */
	@Override
	public void checkCompleteness(ITraverser subordersDiscoverer) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			CompletenessInfo completenessInfo = new InforesourceCompleteness()
					.getSubgraphCompletenessInfo(this, subordersDiscoverer);
			if (completenessInfo.isIncompleteness()) {
				throw new StorageInforesourceIncompletenessException(completenessInfo.getDescription());
			}
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Поиск в подграфе с вершиной в этом понятии (обход в глубину в порядке исходящих связей,
	 * без захода в другие инфоресурсы) понятий, подходящих под условия поиска.
	 *
	 * @param rel             входящая связь этого понятия (попадает в результат, если подходит само понятие; может быть null)
	 * @param path            искомое имя или значение ("" - не учитывается)
	 * @param last_text       искать также в комментариях понятий
	 * @param first_text      точное совпадение имени или значения (иначе - вхождение без учёта регистра)
	 * @param strict_order    каждое найденное понятие попадает в результат один раз
	 * @param disabled_mpref  искомое имя или значение метапонятия ("" - не учитывается)
	 * @param case_insen      точное совпадение имени метапонятия (иначе - вхождение без учёта регистра)
	 * @return связи, ведущие в найденные понятия, в порядке обхода
	 */
	@Override
	public IRelationInt[] findRelsToSubConcepts(IRelationInt rel, String path, boolean last_text,
			boolean first_text, boolean strict_order, String disabled_mpref, boolean case_insen)
			throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			List<IRelationInt> found = new ArrayList<>();
			final long metaId = rel != null
					? cache().getRelationEndId(trid(), cache().getMetaRelationId(trid(), rel.getId()))
					: getMetaConceptId();
			Set<Long> foundConcepts = new HashSet<>();
			if (isSearched(id, metaId, path, last_text, first_text, disabled_mpref, case_insen)) {
				found.add(rel);
				foundConcepts.add(id);
			}
			Set<Long> visited = new HashSet<>();
			visited.add(id);
			findRelsToSubConcepts(id, cache().getInforesourceId(id), path, last_text, first_text,
					strict_order, disabled_mpref, case_insen, visited, foundConcepts, found);
			return found.toArray(new IRelationInt[found.size()]);
		} finally {
			rl.unlock();
		}
	}


	//
	// СОЗДАНИЕ / ИЗМЕНЕНИЕ
	//

	/**
	 * Пользователь-создатель - прямой потомок папки пользователей с именем, равным
	 * идентификатору создателя; null, если создатель не задан
	 */
	@Override
	public IConcept getCreator() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			long creatorId = cache().getConceptCreatorId(trid(), id);
			if (creatorId == 0) {
				return null;
			}
			return getUsersFolder().getDirectSuccessor(Long.toString(creatorId));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public Date getCreationDate() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return new Date(cache().getConceptCreationDate(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getModifier() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			long modifierId = cache().getConceptModifierId(trid(), id);
			if (modifierId == 0) {
				return null;
			}
			return getUsersFolder().getDirectSuccessor(Long.toString(modifierId));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public Date getModificationDate() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return new Date(cache().getConceptModificationDate(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public ModificationType getModificationType() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return ModificationType.translate(cache().getConceptModificationType(trid(), id));
		} finally {
			rl.unlock();
		}
	}


	//
	// УДАЛЕНИЕ
	//

	/**
	 * Удаление понятия вместе с поддеревом: исходящие связи удаляются по одной (их концы, не
	 * имеющие других входящих связей из своего инфоресурса, удаляются вместе с ними), затем
	 * удаляются порождённые по входящим связям отношения, входящие связи и само понятие.
	 * Корень удалять нельзя. Повторный вызов для понятия, удаление которого уже идёт (через
	 * цикл в его поддереве), ничего не делает.
	 *
	 * @return количество удалённых понятий
	 */
	@Override
	public long delete() throws StorageException {
		long deletedConceptsCount = 0;
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final Cache cache = cache();
			if (cache.getConceptType(trid(), id) == Cache.CONCEPT_TYPE_ROOT) {
				throw new StorageException("Запрещено удалять корень инфоресурса (" + this + ")");
			}
			if (!conceptsBeingDeleted.add(id)) {
				return 0;
			}
			try {
				long[] outRels;
				// The list is read again after every deletion, because deleting a relation may
				// delete further relations and concepts below it.
				while ((outRels = cache.getOutcomingRelationsIds(trid(), id)).length > 0) {
					if (conceptsBeingDeleted.contains(cache.getRelationEndId(trid(), outRels[0]))) {
						// a relation back to this concept or to a concept above it, whose deletion
						// is already running, is removed directly, without deleting its end
						deleteRelationWithGenerated(outRels[0]);
					} else {
						deletedConceptsCount += makeRelationObject(outRels[0], true).delete();
					}
				}
			} finally {
				conceptsBeingDeleted.remove(id);
			}
			// The concept may have been deleted through a cycle while its subtree was removed.
			if (!cache.existsConcept(trid(), id)) {
				return deletedConceptsCount;
			}
			for (long inRel : cache.getIncomingRelationsIds(trid(), id)) {
				if (!cache.existsRelation(trid(), inRel)) {
					continue;
				}
				try {
					final long metaRelId = cache.getMetaRelationId(trid(), inRel);
					final byte metaRelSp = cache.getRelationEndSp(trid(), metaRelId);
					// Sequence elements after this one are renumbered before it goes.
					if (metaRelSp == Cache.RELATION_SP_TYPE_NOT_EMPTY_SEQ
							|| metaRelSp == Cache.RELATION_SP_TYPE_NOT_EMPTY_SEQ_MM) {
						new ConceptAndAttrUtils().performPredeleteActions(inRel, metaRelId);
					}
				} catch (NoObjectWithThisIdException ignored) {
				}
				deleteRelationWithGenerated(inRel);
			}
			cache.deleteConcept(trid(), id);
			deletedConceptsCount++;
		} finally {
			wl.unlock();
		}
		return deletedConceptsCount;
	}


	//
	// ОБЩИЕ МЕТОДЫ
	//

	@Override
	public boolean equals(Object otherConcept) {
		if (otherConcept == null) {
			return false;
		}
		if (this == otherConcept) {
			return true;
		}
		if (!(otherConcept instanceof IConceptInt)) {
			return false;
		}
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			// Any storage failure makes the concepts unequal.
			return InforesourceEquals.isEquals(this, (IConcept) otherConcept, false).isEquals();
		} catch (RuntimeException ex) {
			return false;
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean equalsIgnoreComments(Object otherConcept) {
		if (otherConcept == null) {
			return false;
		}
		if (this == otherConcept) {
			return true;
		}
		if (!(otherConcept instanceof IConceptInt)) {
			return false;
		}
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return InforesourceEquals.isEquals(this, (IConcept) otherConcept, true).isEquals();
		} catch (RuntimeException ex) {
			return false;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Для id 255 префикс - "{0xff}:". Нетерминал с именем X выводится как "N{0xff}:X",
	 * терминал-значение 5 - как "V{0xff}:5".
	 */
	@Override
	public String toString() {
		String sid = "{0x" + Long.toHexString(id) + "}:";
		try {
			switch (getType()) {
				case TERMINAL_SORT:
					return "S" + sid + getName() + ":" + getValueType();
				case TERMINAL_VALUE:
					return "V" + sid + DataConverter.getStringedValue(getValue());
				case ROOT:
					return "R" + sid + getName();
				case NONTERMINAL:
					return "N" + sid + getName();
				default:
					return '?' + sid;
			}
		}
		catch (StorageException | RuntimeException ignored) {
		}
		// toString() never throws. On a storage failure it prints only the type marker '?' and the
		// id.
		return '?' + sid;
	}


	//
	// ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ
	//

	/**
	 * Генератор этого понятия: для корня его метапонятие - метакорень инфоресурса, для прочих
	 * понятий определяется по связям (см. getMetaConceptId)
	 */
	protected ConceptGeneratorImpl makeGenerator() throws StorageException {
		final long irId = cache().getInforesourceId(id);
		final long metaConceptId = getMetaConceptId();
		if (metaConceptId == 0) {
			throw new StorageGenerateException("Не удалось получить генератор у понятия " + this + ", " +
					"так как оно не имеет входящих/исходящих отношений в его инфоресурсе (недостижимое понятие)");
		}
		return new ConceptGeneratorImpl(id, irId, metaConceptId);
	}

	/**
	 * Метапонятие берётся из метаотношений: для входящей связи это конец её метаотношения, для
	 * исходящей - начало. Сначала просматриваются входящие связи, затем исходящие; связи из других
	 * инфоресурсов и нечитаемые связи пропускаются.
	 *
	 * @return id метапонятия или 0, если его не удалось определить
	 */
	protected long getMetaConceptId() throws StorageException {
		final Cache cache = cache();
		final long irId = cache.getInforesourceId(id);
		if (cache.getConceptType(trid(), id) == Cache.CONCEPT_TYPE_ROOT) {
			return cache.getMetaRootId(trid(), irId);
		}
		for (long inRel : cache.getIncomingRelationsIds(trid(), id)) {
			try {
				// берём первое читаемое входящее отношение из того же инфоресурса
				if (irId == cache.getInforesourceId(cache.getRelationBeginId(trid(), inRel))) {
					return cache.getRelationEndId(trid(), cache.getMetaRelationId(trid(), inRel));
				}
			} catch (NoObjectWithThisIdException ignored) {
			}
		}
		for (long outRel : cache.getOutcomingRelationsIds(trid(), id)) {
			try {
				// иначе - первое читаемое исходящее отношение в тот же инфоресурс
				if (irId == cache.getInforesourceId(cache.getRelationEndId(trid(), outRel))) {
					return cache.getRelationBeginId(trid(), cache.getMetaRelationId(trid(), outRel));
				}
			} catch (NoObjectWithThisIdException ignored) {
			}
		}
		return 0;
	}

	/**
	 * Понятие - конец исходящей связи; создаётся через объект связи, поэтому у генератора
	 * потомки из того же инфоресурса тоже являются генераторами
	 */
	protected IConceptInt makeSuccessor(long relationId) throws StorageException {
		return (IConceptInt) makeRelationObject(relationId, true).getEnd();
	}

	/**
	 * Понятие - начало входящей связи
	 */
	protected IConceptInt makePredecessor(long relationId) throws StorageException {
		return (IConceptInt) makeRelationObject(relationId, false).getBegin();
	}

	/**
	 * id понятия "описать элемент списка" начального инфоресурса
	 */
	protected long getListElementConceptId() throws StorageException {
		return cache().getListElementConceptId();
	}

	/**
	 * id понятия "описать вариант альтернативы" начального инфоресурса
	 */
	protected long getAltVariantConceptId() throws StorageException {
		return cache().getAltVariantConceptId();
	}

	/**
	 * Имя понятия или строковое значение терминала-значения
	 */
	protected String getNameOrValue(long conceptId) throws StorageException {
		if (cache().getConceptType(trid(), conceptId) == Cache.CONCEPT_TYPE_TERMINAL_VALUE) {
			return DataConverter.getStringedValue(cache().getConceptTerminalValueValue(trid(), conceptId));
		}
		return DataConverter.getStringedValue(cache().getConceptName(trid(), conceptId));
	}

	/**
	 * Имя или значение конца метаотношения связи (метапонятия конца связи)
	 */
	private String getMetaEndNameOrValue(long relationId) throws StorageException {
		return getNameOrValue(cache().getRelationEndId(trid(), cache().getMetaRelationId(trid(), relationId)));
	}

	/**
	 * id начала метаотношения связи (метапонятия начала связи), 0 - если метаотношение недоступно
	 */
	private long getMetaBeginId(long relationId) throws StorageException {
		try {
			return cache().getRelationBeginId(trid(), cache().getMetaRelationId(trid(), relationId));
		} catch (NoObjectWithThisIdException ex) {
			return 0;
		}
	}

	private String getMetaBeginNameOrValue(long relationId) throws StorageException {
		final long metaBeginId = getMetaBeginId(relationId);
		return metaBeginId == 0 ? null : getNameOrValue(metaBeginId);
	}

	/**
	 * "инфоресурс" (в любом регистре) ищется как "Язык ИРУО"
	 */
	static String alias(String nameOrValue) {
		return Names.LINK_TO_ANY_INFORESOURCE.equalsIgnoreCase(nameOrValue) ? "Язык ИРУО" : nameOrValue;
	}

	static long[] toArray(List<Long> ids) {
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	/**
	 * Единственный прямой потомок: null, если потомков нет, исключение, если их больше одного
	 *
	 * @param skipProxy опускать связи со спецификатором "прокси"
	 */
	private IConceptInt getSingleSuccessor(boolean skipProxy) throws StorageException {
		long found = 0;
		int count = 0;
		for (long relId : cache().getOutcomingRelationsIds(trid(), id)) {
			if (skipProxy && cache().getRelationEndSp(trid(), relId) == Cache.RELATION_SP_TYPE_PROXY) {
				continue;
			}
			found = relId;
			count++;
		}
		if (count == 0) {
			return null;
		}
		if (count > 1) {
			throw new StorageAmbiguityException("У понятия " + this + " невозможно получить единственного"
					+ " прямого потомка, так как их " + count);
		}
		return makeSuccessor(found);
	}

	/**
	 * Связь из заданных, ведущая в понятие с именем или значением (в строковом виде);
	 * если таких несколько - исключение
	 */
	private IRelationInt findSingleRelationToNameOrValue(long[] relationIds, String toObjNameOrValue)
			throws StorageException {
		final String name = alias(toObjNameOrValue);
		long foundRelId = 0;
		for (long relId : relationIds) {
			if (name.equals(getNameOrValue(cache().getRelationEndId(trid(), relId)))) {
				if (foundRelId != 0) {
					throw new StorageAmbiguityException("У понятия " + this + " невозможно получить"
							+ " исходящее отношение к понятию, имеющему имя/значение \"" + name + "\", "
							+ "так как " + this + " имеет более одного потомка с таким именем/значением "
							+ "(неизвестно, отношение к какому из них выбрать)");
				}
				foundRelId = relId;
			}
		}
		return foundRelId == 0 ? null : makeRelationObject(foundRelId, true);
	}

	/**
	 * Связь из заданных, ведущая в заданное понятие; если таких несколько - исключение
	 */
	private IRelationInt findSingleRelationToConcept(long[] relationIds, IConcept end) throws StorageException {
		if (end == null) {
			return null;
		}
		final long cid = ((IConceptInt) end).getId();
		long foundRelId = 0;
		for (long relId : relationIds) {
			// Two relations to the same concept count as ambiguous and throw.
			if (cid == cache().getRelationEndId(trid(), relId)) {
				if (foundRelId != 0) {
					throw new StorageAmbiguityException("У понятия " + this + " невозможно получить"
							+ " исходящее отношение к понятию " + end
							+ ", так как " + this + " имеет более одного исходящего отношения к понятию " + end
							+ " (неизвестно, какое из них выбрать)");
				}
				foundRelId = relId;
			}
		}
		return foundRelId == 0 ? null : makeRelationObject(foundRelId, true);
	}

	/**
	 * Собирает исходящие связи понятия, заменяя связи со спецификатором "прокси"
	 * исходящими связями их концов (рекурсивно, каждое понятие - один раз)
	 */
	private void collectRelationsSkippingProxy(long conceptId, List<Long> result, Set<Long> visited)
			throws StorageException {
		if (!visited.add(conceptId)) {
			return;
		}
		for (long relId : cache().getOutcomingRelationsIds(trid(), conceptId)) {
			if (cache().getRelationEndSp(trid(), relId) == Cache.RELATION_SP_TYPE_PROXY) {
				collectRelationsSkippingProxy(cache().getRelationEndId(trid(), relId), result, visited);
			} else {
				result.add(relId);
			}
		}
	}

	/**
	 * Удаляет связь в кэше вместе со всеми порождёнными по ней отношениями
	 */
	private void deleteRelationWithGenerated(long relationId) throws StorageException {
		IRelationInt relation = new RelationImpl(relationId, false);
		IRelationInt[] grs;
		// Generated relations are read again after every deletion and removed from the end.
		while (cache().existsRelation(trid(), relationId)
				&& (grs = relation.getGeneratedRelations()).length > 0) {
			grs[grs.length - 1].delete();
		}
		if (cache().existsRelation(trid(), relationId)) {
			cache().deleteRelation(trid(), relationId);
		}
	}

	private IConceptInt getUsersFolder() throws StorageException {
		return IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot()
				.getSuccessor(Names.USERS_FOLDER_FULL_NAME);
	}

	/**
	 * Сравнение подсетей с учётом (или без учёта) порядка исходящих связей.
	 * Пары уже сравниваемых понятий запоминаются, чтобы обход циклов заканчивался.
	 *
	 * @param leftIrId  инфоресурс, в пределах которого обходится левая подсеть (0 - без ограничения)
	 * @param rightIrId инфоресурс, в пределах которого обходится правая подсеть (0 - без ограничения)
	 */
	private static boolean isEqualSubNetworks(IConceptInt left, IConceptInt right, long leftIrId, long rightIrId,
			boolean ignoreOrder, Set<String> visitedPairs) throws StorageException {
		if (left.is(right)) {
			return true;
		}
		if (!InforesourceEquals.isEquals(left, right, false).isEquals()) {
			return false;
		}
		final Cache cache = Cache.getInstance();
		// Outside their inforesources the concepts must be the very same concept.
		if ((leftIrId != 0 && cache.getInforesourceId(left.getId()) != leftIrId)
				|| (rightIrId != 0 && cache.getInforesourceId(right.getId()) != rightIrId)) {
			return false;
		}
		if (!visitedPairs.add(left.getId() + ":" + right.getId())) {
			return true;
		}
		IRelationInt[] leftRels = left.getOutcomingRelations();
		IRelationInt[] rightRels = right.getOutcomingRelations();
		if (leftRels.length != rightRels.length) {
			return false;
		}
		if (!ignoreOrder) {
			for (int i = 0; i < leftRels.length; i++) {
				if (!isEqualRelations(leftRels[i], rightRels[i], leftIrId, rightIrId, false, visitedPairs)) {
					return false;
				}
			}
			return true;
		}
		// Greedy: every left relation claims the first still free matching right relation.
		List<IRelationInt> freeRightRels = new ArrayList<>();
		for (IRelationInt r : rightRels) {
			freeRightRels.add(r);
		}
		for (IRelationInt leftRel : leftRels) {
			boolean matched = false;
			for (int i = 0; i < freeRightRels.size(); i++) {
				if (isEqualRelations(leftRel, freeRightRels.get(i), leftIrId, rightIrId, true, visitedPairs)) {
					freeRightRels.remove(i);
					matched = true;
					break;
				}
			}
			if (!matched) {
				return false;
			}
		}
		return true;
	}

	private static boolean isEqualRelations(IRelationInt left, IRelationInt right, long leftIrId, long rightIrId,
			boolean ignoreOrder, Set<String> visitedPairs) throws StorageException {
		if (!InforesourceEquals.isEquals(left, right, false).isEquals()) {
			return false;
		}
		final IRelationInt leftMeta = left.getMetaRelation();
		final IRelationInt rightMeta = right.getMetaRelation();
		if (!leftMeta.is(rightMeta)
				&& !InforesourceEquals.isEquals(leftMeta.getEnd(), rightMeta.getEnd(), false).isEquals()) {
			return false;
		}
		return isEqualSubNetworks((IConceptInt) left.getEnd(), (IConceptInt) right.getEnd(), leftIrId, rightIrId,
				ignoreOrder, visitedPairs);
	}

	/**
	 * Проверка понятия на соответствие условиям поиска findRelsToSubConcepts
	 */
	private boolean isSearched(long conceptId, long metaConceptId, String text, boolean inComments,
			boolean exactText, String metaText, boolean exactMetaText) throws StorageException {
		if (text != null && !"".equals(text)) {
			boolean textFound = isTextMatched(getNameOrValue(conceptId), text, exactText);
			if (!textFound && inComments) {
				textFound = isTextMatched(cache().getConceptComment(trid(), conceptId), text, exactText);
			}
			if (!textFound) {
				return false;
			}
		}
		if (metaText != null && !"".equals(metaText)) {
			if (metaConceptId == 0 || !isTextMatched(getNameOrValue(metaConceptId), metaText, exactMetaText)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isTextMatched(String where, String what, boolean exact) {
		if (where == null) {
			return false;
		}
		return exact ? where.equals(what) : where.toLowerCase().contains(what.toLowerCase());
	}

	private void findRelsToSubConcepts(long conceptId, long irId, String text, boolean inComments,
			boolean exactText, boolean unique, String metaText, boolean exactMetaText,
			Set<Long> visited, Set<Long> foundConcepts, List<IRelationInt> found) throws StorageException {
		final Cache cache = cache();
		for (long relId : cache.getOutcomingRelationsIds(trid(), conceptId)) {
			final long endId = cache.getRelationEndId(trid(), relId);
			final long metaEndId = cache.getRelationEndId(trid(), cache.getMetaRelationId(trid(), relId));
			if ((!unique || !foundConcepts.contains(endId))
					&& isSearched(endId, metaEndId, text, inComments, exactText, metaText, exactMetaText)) {
				found.add(makeRelationObject(relId, true));
				foundConcepts.add(endId);
			}
			// Links into other inforesources are checked but not followed.
			if (cache.getInforesourceId(endId) == irId && visited.add(endId)) {
				findRelsToSubConcepts(endId, irId, text, inComments, exactText, unique, metaText, exactMetaText,
						visited, foundConcepts, found);
			}
		}
	}
}
