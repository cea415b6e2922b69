package ru.taldelin.iacp.is.iacpaas.storage;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptMetaEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;

/**
 * Закрытые возможности интерфейса концепта, которые 
 * разрешаются в пределах кода хранилища
 */
public interface IConceptInt extends IConcept {
	// УНИКАЛЬНЫЙ ИД
	public long getId();
	
	
	/**
	 * Storage-internal deletion with no access context. IRelationInt and IInforesourceInt declare
	 * the same long-returning signature.
	 */
	long delete() throws StorageException;
	
	
	// ИСХОДЯЩИЕ СВЯЗИ
	/**
	 * Исходящие связи концепта
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	IRelationInt[] getOutcomingRelations() throws StorageException;
	/**
	 * Исходящие связи указанного диапазона
	 * @param start Начинает с 0-й, включительно
	 * @param end По последнюю, НЕ включительно
	 */
	IRelationInt[] getOutcomingRelationsRange(long start, long end) throws StorageException;
	/**
	 * Количество исходящих связей
	 */
	public long getOutcomingRelationsAmount() throws StorageException;
	/**
	 * Исходящие связи с указанием метаконцепта связи
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	IRelationInt[] getOutcomingRelationsByMeta(String metaName) throws StorageException;
	/**
	 * Исходящие связи с указанием метаконцепта связи
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	IRelationInt[] getOutcomingRelationsByMeta(IConceptInt metaConcept) throws StorageException;
	/**
	 * Исходящая связь с указанием метаконцепта.
	 * Если связей с одинаковым метаконцептом больше одной, выбрасывает мультисвязь
	 * @exception MultipleRelations
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	IRelationInt getOutcomingRelation(String metaName) throws StorageException;
	/**
	 * Исходящая связь в указанный концепт
	 * 
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	IRelationInt getOutcomingRelation(IConcept end) throws StorageException;

	
	/**
	 * Проверяет наличие исходящей связи
	 */
	public boolean hasOutcomingRelation(IRelation relation) throws StorageException;
	/**
	 * Проверяет наличие исходящей связи с указанным метаконцептом
	 */
	public boolean hasOutcomingRelation(String metaName) throws StorageException;
	/**
	 * The plain outgoing-relation methods above are documented as not counting relations of
	 * reference concepts; these variants skip proxies instead, per their names. Only the array
	 * form returns IRelationInt. The two single lookups return IRelation, so callers needing
	 * internal relation operations must cast or use getOutcomingRelation.
	 */
	IRelationInt[] getOutcomingRelationsSkippingProxy() throws StorageException;
	public IRelation getOutcomingRelationSkippingProxy(IConcept end) throws StorageException;
	public IRelation getOutcomingRelationSkippingProxy(String metaName) throws StorageException;
	/**
	 * The public counterpart documents null for no relations and MultipleRelationsException for
	 * more than one.
	 */
	public IRelation getSingleOutcomingRelation() throws StorageException;
	
	// ВХОДЯЩИЕ СВЯЗИ
	/**
	 * Входящие связи концепта
	 */
	IRelationInt[] getIncomingRelations() throws StorageException;
	/**
	 * Входящие связи концепта, исходящие из того же ИР, что и концепт
	 * ИЛИ концепты, начало которых не входит ни в один ИР
	 */
	IRelationInt[] getIncomingRelationsFromSameInforesource() throws StorageException;
	
	/**
	 * Входящие связи концепта
	 * @param skipProxy TRUE, чтобы пропустить в результат (прямые) входящие связи ссылочных концептов 
	 */
	IRelationInt[] getIncomingRelations(boolean skipProxy) throws StorageException;
	
	
	/**
	 * Все потенциально-возможные исходящие от концепта мета-связи
	 * в том числе вложенные и CONTEXT/META_CONTEXT
	 * @throws StorageException
	 * 
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	public IRelation[] getPotentialMetaRelations() throws StorageException;
	
	
	// БАЗОВЫЕ ФУНКЦИИ ДЛЯ РАБОТЫ С ПРЯМЫМИ ПОТОМКАМИ (ИСХОДЯЩИМИ КОНЦЕПТАМИ)
	/**
	 * Прямой потомок по имени или значению
	 * ВНИМАНИЕ: одинаковые имена концептов создавать нельзя
	 * @return null, если такой прямой потомок не найден
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	public IConceptInt getDirectSuccessor(Object successorName) throws StorageException;
	/**
	 * The public counterpart documents that when several successors share meta and name, the first
	 * one found is returned, so duplicates give an order-dependent result.
	 */
	public IConceptInt getDirectSuccessor(String successorMetaName, String successorName) throws StorageException;
	/**
	 * Прямой потомок по имени или значению метаконцепта
	 * опускаются связи с прокси-концептами! и ссылочными концептами! (если мы попали на их прокси).
	 * @return первый попавшийся потомок с такими признаками
	 */
	public IConceptInt getDirectSuccessorByMeta(Object successorMetaName) throws StorageException;
	/**
	 * Прямой потомок по его связи
	 * 
	 * @return null, если такой прямой потомок не найден
	 * 
	 * НЕ рассматривает связи на links-концепт и ссылочный концепт ->
	 * Но среди предков концепта нужно проверить links-концепт!
	 */
	public IConceptInt getDirectSuccessorByMeta(IRelation metaRel) throws StorageException;
	/**
	 * @return null, если такой прямой потомок не найден
	 * 
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	public IConceptInt getDirectSuccessorByOriginal(IConcept original) throws StorageException;
	/**
	 * Массив всех прямых потомков
	 * @return массив всех исходящих концептов
	 * 
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	public IConceptInt[] getDirectSuccessors() throws StorageException;
	/**
	 * Массив всех прямых потомков с указанием метаконцепта исходящей связи
	 * @return массив всех исходящих концептов c определенным метаконцептов исходящих связей
	 * 
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	public IConceptInt[] getDirectSuccessorsByMeta(String successorMetaName) throws StorageException;
	/**
	 * The three overloads are picked by static argument type. A String goes to the String form, an
	 * IConceptInt to the metaconcept form, and anything else comes here. A null literal is
	 * ambiguous between String and IConceptInt and does not compile.
	 */
	public IConceptInt[] getDirectSuccessorsByMeta(Object successorMetaName) throws StorageException;
	public IConceptInt[] getDirectSuccessorsByMeta(IConceptInt successorMetaName) throws StorageException;
	
	
	// ТОЧНЫЙ ПОТОМОК: доступ НЕ только к прямым потомкам (даже вложенных), но и к клонам прямых потомков
	/**
	 * Точный потомок по имени.
	 * Этот потомок не обязательно должен быть прямым, может быть +уровней вниз
	 * Но он всегда либо сам является прямым потомком, либо `prime`-потомком (включая свои клоны)!
	 * @throws StorageException
	 * 
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	public IConceptInt getSuccessor(String successorName) throws StorageException;
	/**
	 * Точный потомок по метаконцепту
	 * Этот потомок не обязательно должен быть прямым, может быть +уровней вниз
	 * Но он всегда либо сам является прямым потомком, либо `prime`-потомком (включая свои клоны)!
	 * @throws StorageException
	 * 
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	public IConceptInt getSuccessorByMeta(String successorMetaName) throws StorageException;
	
	
	// ПОТОМОК, СВЯЗАННЫЙ ЕДИНСТВЕННОЙ исходящей связью
	/**
	 * Переходит по путь, в котором каждый шаг имеет только одну связь
	 * Опускает связи с прокси-концептами!
	 */
	public IConceptInt getSingleLinkedSuccessorByMetaPath(String successorMetaPath) throws StorageException;
	/**
	 * Context-free form of IConcept.getSingleLinkedSuccessorByPath; each step must resolve through
	 * a single link.
	 */
	public IConceptInt getSingleLinkedSuccessorByPath(String successorPath) throws StorageException;
	/**
	 * Возвращает единственного прямого потомка (или NULL)
	 * @return NULL, если у концепта 0 потомков, Exception, если >1
	 * 
	 * НЕ учитывает исходящие связи ссылочных концептов!
	 */
	IConceptInt getSingleDirectSuccessor() throws StorageException;
	/**
	 * Проверяет, есть ли у концепта ИМЕННО ПРЯМОЙ потомок,
	 * который соответствует заданному концепту 1:1
	 * (с учетом имен, значений и иерархии потомков) 
	 */
	boolean hasDirectSuccessor(IConcept motherSample) throws StorageException;
	
	/**
	 * Same overload rule as getDirectSuccessorsByMeta: the declared argument type, not the runtime
	 * type, picks among IConcept, String and Object.
	 */
	public boolean hasDirectSuccessorWithNameOrValue(IConcept successor) throws StorageException;
	
	public boolean hasDirectSuccessorWithNameOrValue(String successorName) throws StorageException;
	
	public boolean hasDirectSuccessorWithNameOrValue(Object successorName) throws StorageException;
	
	// БАЗОВЫЕ ФУНКЦИИ ДЛЯ РАБОТЫ С ПРЯМЫМИ ПРЕДШЕСТВЕННИКАМИ (ВХОДЯЩИМИ КОНЦЕПТАМИ)
	/**
	 * Прямой предшественник по его имени
	 * ВНИМАНИЕ: одинаковые имена концептов создавать нельзя
	 * @return null, если такой прямой предшественник не найден
	 */
	public IConceptInt getDirectPredecessor(String predecessorName) throws StorageException;
	/**
	 * Прямой предшественник по его метаконцепту
	 * ВНИМАНИЕ: может достаточно редким (ошибочным) явлением (не желательны)
	 * @return null, если такой прямой предшественник не найден
	 */
	public IConceptInt getDirectPredecessorByMeta(String predecessorMetaName) throws StorageException;
	/**
	 * Прямой предшественник по его метаконцепту
	 * ВНИМАНИЕ: может достаточно редким (ошибочным) явлением (не желательны)
	 * @return null, если такой прямой предшественник не найден
	 */
	public IConceptInt getDirectPredecessorByMeta(IConcept metaPredecessor) throws StorageException;
	/**
	 * Массив всех прямых предшественников
	 * @return массив всех входящих концептов
	 */
	public IConceptInt[] getDirectPredecessors() throws StorageException;
	/**
	 * Массив прямых предшественников с указанием метаконцепта
	 * @return массив всех входящих концептов c определенным метаконцептом
	 */
	public IConceptInt[] getDirectPredecessorsByMeta(String predecessorMetaName) throws StorageException;
	/**
	 * Массив прямых предшественников с указанием метаконцепта
	 * @return массив всех входящих концептов c определенным метаконцептом
	 */
	public IConceptInt[] getDirectPredecessorsByMeta(IConcept metaPredecessor) throws StorageException;
	
	
	// ТОЧНЫЙ ПРЕДШЕСТВЕННИК: доступ НЕ только к прямым предшественникам, но и к клонам прямых предшественников
	/**
	 * Точный предшественник по имени
	 * Этот предшественник не обязательно должен быть прямым, может быть +уровней вверх
	 * Но он всегда либо сам является прямым предшественником, либо `prime`-предшественником (включая свои клоны)!
	 * @throws StorageException
	 */
	public IConceptInt getPredecessor(String predecessorName) throws StorageException;
	/**
	 * Точный предшественник по метаконцепту
	 * Этот предшественник не обязательно должен быть прямым, может быть +уровней вверх
	 * Но он всегда либо сам является прямым предшественником, либо `prime`-предшественником (включая свои клоны)!
	 * @throws StorageException
	 */
	public IConceptInt getPredecessorByMeta(String predecessorMetaName) throws StorageException;
	/**
	 * Returns IConcept[], not IConceptInt[] like most internal lookups here, so elements need a
	 * cast for internal operations.
	 */
	public IConcept[] getPathFromRoot() throws StorageException;
	
	
	
	// ОБЪЕКТЫ-управлАйки
	public IConceptGenerator getGenerator() throws StorageException;

	/**
	 * Для метаинформационных концептов
	 * @throws StorageException
	 */
	public IConceptMetaGenerator getMetaGenerator() throws StorageException;
	/**
	 * Unlike getGenerator and getMetaGenerator, neither editor accessor declares StorageException,
	 * so callers need no handler for it here.
	 */
	public IConceptEditorInt getEditor();
	public IConceptMetaEditor getMetaEditor();

	
	/**
	 * Сравнение подсетей для двух концептов с учетом (или без учета) порядка детей, и учитывая (или не учитывая) информационный ресурс, откуда идет подсеть.
	 */
	public boolean equalsSubNetwork(IConcept secondConcept, boolean checkInforesource, boolean ignoreSubordersOrder) throws StorageException;
	/**
	 * Сравнение подсетей для двух концептов (с учетом порядка детей), и учитывая (или не учитывая) информационный ресурс, откуда идет подсеть.
	 */
	public boolean equalsSubNetwork(IConcept secondConcept, boolean checkInforesource) throws StorageException;
	/**
	 * Returns nothing, so an incomplete concept can only be reported through StorageException or
	 * side effects. The overload takes the traverser used to discover subordinate concepts.
	 */
	public void checkCompleteness() throws StorageException;
	public void checkCompleteness(ITraverser subordersDiscoverer) throws StorageException;

	/**
	 * Seven positional arguments, with three adjacent booleans and a String between the last two
	 * flags. Swapping any of them still compiles, so keep the order exactly.
	 */
	IRelationInt[] findRelsToSubConcepts(
		IRelationInt rel, String path, boolean last_text, boolean first_text, boolean strict_order, String disabled_mpref, boolean case_insen) throws StorageException;
	
	
	// доступ к метаинформации о создании / изменении концепта
	IConcept getCreator() throws StorageException;
	Date getCreationDate() throws StorageException;
	IConcept getModifier() throws StorageException;
	Date getModificationDate() throws StorageException;
	ModificationType getModificationType() throws StorageException;
	
}
