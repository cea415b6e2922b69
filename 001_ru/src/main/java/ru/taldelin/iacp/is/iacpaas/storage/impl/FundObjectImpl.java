/*
 * Implements the behaviour shared by storage objects that are identified by a numeric database id:
 * comparing identity, hashing, checking existence and type, deleting, and checking access. Cache
 * lookups run under the read lock of Cache.lock, and deletions run under its write lock. Modifying
 * and reading operations call checkFullAccess or checkReadAccess. These find the inforesource that
 * owns the object and decide from the caller's kind (agent, message or UI build helper) whether to
 * allow the operation, otherwise throwing StorageAccessException. For agents, each granted
 * inforesource id is stored in the running service's id sets, so later checks return early.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.IService;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundObject;
import ru.taldelin.iacp.is.iacpaas.storage.IFundObjectInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageAccessException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

/**
 * Объекты, представляющие сущности БД:
 * {@link ConceptImpl концепты},
 * {@link RelationImpl отношения},
 * {@link InforesourceImpl инфоресурсы}
 */
class FundObjectImpl extends CacheObject implements IFundObject, IFundObjectInt {


	/** идентификатор сущности в БД */
	protected final long id;


	/** конструктор.
	 * @param requiredType ожидается, что узел имеет указанный тип<br>
	 *                0 - <ul>либо не требуется проверка
	 *                <li>либо тип узла не определен</ul>
	 * @throws StorageException */
	FundObjectImpl(long id, byte requiredType) throws StorageException {
		// The id must be assigned before checkType, because the cache check reads it.
		this.id = id;
		checkType(requiredType);
	}


	/** конструктор без проверки типа узла */
	FundObjectImpl(long id) {
		this.id = id;
	}


	@Override
	public boolean is(IFundObject fundObject) throws StorageException {
		return is(fundObject, false);
	}


	@Override
	public boolean is(long fundObjectId) throws StorageException {
		return is(fundObjectId, false);
	}


	@Override
	public boolean is(IFundObject fundObject, boolean checkCompatible) throws StorageException {
		// A null argument counts as "not the same object" rather than an error.
		if (fundObject == null)
			return false;
		// The argument must implement IFundObjectInt; any other IFundObject fails this cast with
		// ClassCastException.
		long fundObjectId = ((IFundObjectInt) fundObject).getId();
		if (!checkCompatible)
			return this.id == fundObjectId;
		if (this.id == fundObjectId)
			return true;
		// The compatibility check queries the cache under the shared read lock, so writers holding
		// the write lock cannot change it meanwhile; a StorageException thrown by the check
		// reaches the caller.
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			cache().checkCompatible(trid(), id, fundObjectId);
		}
		finally {
			rl.unlock();
		}
		return false;
	}


	@Override
	public boolean is(long fundObjectId, boolean checkCompatible) throws StorageException {
		// Id 0 is treated as "no object", so it yields false without touching the cache.
		if (fundObjectId == 0)
			return false;
		if (!checkCompatible)
			return this.id == fundObjectId;
		if (this.id == fundObjectId)
			return true;
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			cache().checkCompatible(trid(), id, fundObjectId);
		}
		finally {
			rl.unlock();
		}
		return false;
	}


	@Override
	public long delete(Object caller) throws StorageException {
		// The write lock is held across both the access check and the deletion, so no other writer
		// can run between them.
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			checkFullAccess(caller);
			return delete();
		}
		finally {
			wl.unlock();
		}
	}


	@Override
	public long getId() {
		return id;
	}


	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, the same as
		// Long.hashCode; for example, id 0x100000005 gives 1 ^ 5 = 4. Because this depends only on
		// the id, it stays consistent with equals.
		return (int) (this.id ^ (this.id >>> 32));
	}


	@Override
	public long delete() throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// Picks the deletion by the object's runtime interface; an object that is not a
			// concept, relation or inforesource gets a StorageException.
			if (this instanceof IConceptInt)
				return ((IConceptInt) this).delete();
			else if (this instanceof IRelationInt)
				return ((IRelationInt) this).delete();
			else if (this instanceof IInforesourceInt)
				return ((IInforesourceInt) this).delete();
			else
				throw new StorageException("Невозможно удалить объект неизвестного типа");
		}
		finally {
			wl.unlock();
		}
	}


	@Override
	public boolean exists() throws StorageException {
		return CacheObject.exists(this.id);
	}


	/**
	 * Проверить, имеет ли агент полные права на заданный объект
	 *
	 * @param caller агент, запросивший доступ
	 *
	 * @throws StorageAccessException если агент не имеет полных прав на заданный объект
	 */
	protected void checkFullAccess(Object caller) throws StorageException {
		if (null == caller)
			throw new StorageAccessException("Проверка доступа не выполнена - не задан объект, запрашивающий доступ на модификацию инфоресурса");

		// Access is always decided per inforesource: a concept or relation is judged by the
		// inforesource that contains it.
		IInforesource ir;
		if (this instanceof IConcept)
			ir = ((IConcept) this).getInforesource();
		else if (this instanceof IRelation)
			ir = ((IRelationInt) this).getInforesource();
		else if (this instanceof IInforesource)
			ir = (IInforesource) this;
		else
			throw new StorageAccessException("При проверке полного доступа не удалось определить инфоресурс, которому принадлежит объект '" + this + "'");

		FundFacet ff = IacpaasToolboxImpl.get().fund();

		// An agent's permission comes from its running service. Ids already in the write set are
		// allowed at once. Otherwise each rule below adds the id to both the write and the read
		// set, so later write and read checks skip the full search.
		if (caller instanceof Agent) {
			Agent agent = (Agent) caller;
			IRunningServiceInt runningService = (IRunningServiceInt) agent.getRunningService();
			final long irId = ((IInforesourceInt) ir).getId();
			if (runningService.getWriteIrIds().contains(irId))
				return;
			IService service = runningService.getService();
			// The user's write right to the inforesource is needed only for the service-output
			// rule; the owns, temps, log and agent-pointer rules below do not consult it.
			if (ff.userHasWriteAccessToIr(ir, runningService.getUserId()))
				for (IInforesource output : service.getOutputs())
					if (output.is(ir)) {
						runningService.getWriteIrIds().add(irId);
						runningService.getReadIrIds().add(irId);
						return;
					}
			for (IInforesource own : service.getSolver().getOwns())
				if (own.is(ir)) {
					runningService.getWriteIrIds().add(irId);
					runningService.getReadIrIds().add(irId);
					return;
				}
			for (IInforesource temp : runningService.getTemps())
				if (temp.is(ir)) {
					runningService.getWriteIrIds().add(irId);
					runningService.getReadIrIds().add(irId);
					return;
				}
			// The log records head generator can be null, in which case its inforesource grants
			// nothing.
			IConceptGenerator logHeadGen = runningService.getLogRecordsHeadGenerator();
			if (null != logHeadGen && ir.is(logHeadGen.getInforesource())) {
				runningService.getWriteIrIds().add(irId);
				runningService.getReadIrIds().add(irId);
				return;
			}
			// Only an agent instance may write to the inforesource its agent pointer refers to.
			if (agent.isInstance() && ir.is(agent.getAgentPtr().getAgentInforesource())) {
				runningService.getWriteIrIds().add(irId);
				runningService.getReadIrIds().add(irId);
				return;
			}
			throw new StorageAccessException("Попытка выполнить операцию модификации над объектом '" + this + "' завершилась неудачно: отсутствует полный доступ к инфоресурсу '" + InforesourcePathes.getInforesourceFullOrShortName(ir) + "' с кодом " + ir.getCode() + " (запрос от агента класса '" + caller.getClass() + "')");
		}
		else if (caller instanceof Message) {
			Message message = (Message) caller;
			// A message template may modify only the inforesource it belongs to.
			if (message.getInforesource().is(ir))
				return;
			throw new StorageAccessException("Попытка выполнить операцию модификации над объектом '" + this + "' завершилась неудачно: отсутствует полный доступ к инфоресурсу '" + InforesourcePathes.getInforesourceFullOrShortName(ir) + "' с кодом " + ir.getCode() + " (запрос от шаблона сообщений класса '" + caller.getClass() + "')");
		}
		else {
			// The UI structure is fetched for every caller that is neither an agent nor a message,
			// but only a UiBuildHelper can pass. It is allowed when the target is the UI structure
			// itself or has the UI structure as its meta-inforesource.
			IInforesource uiStructure = ff.getUiStructure();
			if (caller instanceof UiBuildHelper) {
				if (ir.getMetaInforesource().is(uiStructure) || ir.is(uiStructure))
					return;
				else
					throw new StorageAccessException("Попытка выполнить операцию модификации над объектом '" + this + "' завершилась неудачно: отсутствует доступ к инфоресурсу '" + InforesourcePathes.getInforesourceFullOrShortName(ir) + "' с кодом " + ir.getCode() + " (запрос от построителя интерфейса класса '" + caller.getClass() + "')");
			}
		}

		// caller has disallowed type
		throw new StorageAccessException("Попытка выполнить операцию модификации над объектом '" + this + "' завершилась неудачно: получен caller недопустимиго типа");
	}


	/**
	 * Проверить, имеет ли агент права на чтение заданного объекта
	 *
	 * @param caller агент, запросивший доступ
	 *
	 * @throws StorageAccessException если агент не имеет прав на чтение заданного объекта
	 */
	protected void checkReadAccess(Object caller) throws StorageException {
		if (null == caller)
			throw new StorageAccessException("Проверка доступа не выполнена - не задан объект, запрашивающий доступ на чтение инфоресурса");

		// Resolves the owning inforesource in the same way as checkFullAccess; only the error text
		// differs.
		IInforesource ir;
		if (this instanceof IConcept)
			ir = ((IConcept) this).getInforesource();
		else if (this instanceof IRelation)
			ir = ((IRelationInt) this).getInforesource();
		else if (this instanceof IInforesource)
			ir = (IInforesource) this;
		else
			throw new StorageAccessException("Невозможно определить инфоресурс, которому принадлежит объект '" + this + "'");

		FundFacet ff = IacpaasToolboxImpl.get().fund();

		if (caller instanceof Agent) {
			Agent agent = (Agent) caller;
			IRunningServiceInt runningService = (IRunningServiceInt) agent.getRunningService();
			final long irId = ((IInforesourceInt) ir).getId();
			// The read set also receives ids granted by checkFullAccess, so an inforesource that
			// is writable is readable without a further search.
			if (runningService.getReadIrIds().contains(irId))
				return;
			IService service = runningService.getService();
			// The user's read right gates only the input and output rules. Each rule also matches
			// when the target is the candidate's meta-inforesource, so a service may read the
			// structure describing its inputs and outputs.
			if (ff.userHasReadAccessToIr(ir, runningService.getUserId())) {
				for (IInforesource input : service.getInputs())
					if (input.is(ir) || input.getMetaInforesource().is(ir)) {
						runningService.getReadIrIds().add(irId);
						return;
					}
				for (IInforesource output : service.getOutputs())
					if (output.is(ir) || output.getMetaInforesource().is(ir)) {
						runningService.getReadIrIds().add(irId);
						return;
					}
			}
			// Both writable and read-only solver resources grant reading, including their
			// meta-inforesources.
			for (IInforesource own : service.getSolver().getOwns())
				if (own.is(ir) || own.getMetaInforesource().is(ir)) {
					runningService.getReadIrIds().add(irId);
					return;
				}
			for (IInforesource ownR : service.getSolver().getReadOnlyOwns())
				if (ownR.is(ir) || ownR.getMetaInforesource().is(ir)) {
					runningService.getReadIrIds().add(irId);
					return;
				}
			for (IInforesource temp : runningService.getTemps())
				if (temp.is(ir) || temp.getMetaInforesource().is(ir)) {
					runningService.getReadIrIds().add(irId);
					return;
				}
			// Granted reads are added only to the read set; they do not make the inforesource
			// writable.
			IConceptGenerator logHeadGen = runningService.getLogRecordsHeadGenerator();
			if (null != logHeadGen && ir.is(logHeadGen.getInforesource())) {
				runningService.getReadIrIds().add(irId);
				return;
			}
			// Unlike in checkFullAccess, an agent may read its own agent inforesource whether or
			// not it is an instance.
			if (ir.is(agent.getAgentInforesource())) {
				runningService.getReadIrIds().add(irId);
				return;
			}
			if (agent.isInstance() && ir.is(agent.getAgentPtr().getAgentInforesource())) {
				runningService.getReadIrIds().add(irId);
				return;
			}
			throw new StorageAccessException("Попытка выполнить операцию чтения над объектом '" + this + "' завершилась неудачно: отсутствует доступ к инфоресурсу '" + InforesourcePathes.getInforesourceFullOrShortName(ir) + "' с кодом " + ir.getCode() + " (запрос от агента класса '" + caller.getClass() + "')");
		}
		else if (caller instanceof Message) {
			Message message = (Message) caller;
			// As for modification, a message may read only its own inforesource.
			if (message.getInforesource().is(ir))
				return;
			throw new StorageAccessException("Попытка выполнить операцию чтения над объектом '" + this + "' завершилась неудачно: отсутствует доступ к инфоресурсу '" + InforesourcePathes.getInforesourceFullOrShortName(ir) + "' с кодом " + ir.getCode() + " (запрос от шаблона сообщений класса '" + caller.getClass() + "')");
		}
		else {
			IInforesource uiStructure = ff.getUiStructure();
			// The UiBuildHelper rule matches the write rule: the UI structure or any inforesource
			// described by it.
			if (caller instanceof UiBuildHelper) {
				if (ir.getMetaInforesource().is(uiStructure) || ir.is(uiStructure))
					return;
				else
					throw new StorageAccessException("Попытка выполнить операцию чтения над объектом '" + this + "' завершилась неудачно: отсутствует доступ к инфоресурсу '" + InforesourcePathes.getInforesourceFullOrShortName(ir) + "' с кодом " + ir.getCode() + " (запрос от построителя интерфейса класса '" + caller.getClass() + "')");
			}
		}

		// caller has disallowed type
		throw new StorageAccessException("Попытка выполнить операцию чтения над объектом '" + this + "' завершилась неудачно: получен caller недопустимиго типа");
	}


	/** проверить, что узел имеет заданный тип
	 * @param requiredType ожидаемый тип узла */
	protected void checkType(byte requiredType) throws StorageException {
		// A type of 0 skips the cache lookup entirely; any other value is checked by the cache,
		// which throws on mismatch.
		if (0 == requiredType)
			// либо не требуется проверка
			// либо тип узла не определен
			return;
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			cache().checkType(trid(), id, requiredType);
		}
		finally {
			rl.unlock();
		}
	}


	@Override
	public boolean equals(Object obj) {
		// Compares only ids and not the concrete subclass, so any two FundObjectImpl instances
		// with the same id are equal.
		return obj instanceof FundObjectImpl && this.id == ((FundObjectImpl) obj).id;
	}


	protected RelationImpl[] makeRelationObjects(long[] relationIds, boolean isOut) throws StorageException {
		// The result has the same length and order as relationIds; an empty id array gives an
		// empty result.
		RelationImpl[] result = new RelationImpl[relationIds.length];
		for (int i = 0; i < relationIds.length; i++)
			result[i] = makeRelationObject(relationIds[i], isOut);
		return result;
	}


	protected RelationImpl makeRelationObject(long relationId, boolean isOut) throws StorageException {
		// Builds the relation wrapper through the RelationImpl constructor that takes a boolean
		// flag, passing false.
		return new RelationImpl(relationId, false);
	}


}
