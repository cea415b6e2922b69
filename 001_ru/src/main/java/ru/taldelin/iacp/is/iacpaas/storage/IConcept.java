package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Концепт, его основные свойства с использованием общедоступных для клиентов метаконцептов
 */
public interface IConcept extends IFundObject {
	// СВОЙСТВА
	/**
	 * Возвращает имя концепта
	 */
	public String getName() throws StorageException;
	/**
	 * Возвращает комментарий концепта
	 */
	public String getComment() throws StorageException;
	/**
	 * Возвращает значение концепта с точным типом концепта
	 * @return null, если значение не определено
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue() throws StorageException;
	/**
	 * Возвращает тип значения концепта.
	 * ValueType.NULL, если концепт нетерминальный
	 */
	public ValueType getValueType() throws StorageException;
	/**
	 * Тип концепта (терминальный / нетерминальный)
	 */
	public ConceptType getType() throws StorageException;
	/**
	 * Проверяет, является ли концепт нетерминальным
	 */
	public boolean isNonterminal() throws StorageException;
	/**
	 * Проверяет, является ли концепт терминальным
	 */
	public boolean isTerminal() throws StorageException;
	
	/**
	 * Проверяет, является ли концепт частью метаинформации
	 * Концепты, реально являющиеся метаинформацией хранятся в отдельном информационном
	 * ресурсе, но могут встраиваться и в обычные информационные ресурсы. Возможно 
	 * параллельное использование "концепты-как-концепты" и "концепты-как-метаинформация"
	 * в одном подключении.
	 */
	boolean isMetaInformation() throws StorageException;
	/**
	 * Информационный ресурс концепта
	 */
	public IInforesource getInforesource() throws StorageException;
	
	
	// ИСХОДЯЩИЕ СВЯЗИ
	/**
	 * Исходящие связи концепта
	 */
	public IRelation[] getOutcomingRelations(Object context) throws StorageException;
	/**
	 * Исходящие связи указанного диапазона
	 * @param from Начинает с 0-й, включительно
	 * @param to По последнюю, НЕ включительно
	 */
	public IRelation[] getOutcomingRelationsRange(long from, long to, Object context) throws StorageException;
	/**
	 * Количество исходящих связей
	 */
	public long getOutcomingRelationsAmount(Object context) throws StorageException;
	/**
	 * Исходящие связи с указанием метаконцепта связи
	 */
	public IRelation[] getOutcomingRelationsByMeta(String metaName, Object context) throws StorageException;
	/**
	 * Исходящая связь с указанием метаконцепта.
	 * Если связей с одинаковым метаконцептом больше одной, выбрасывает мультисвязь
	 * @throws MultipleRelationsException
	 */
	public IRelation getOutcomingRelation(String metaName, Object context) throws StorageException;
	/**
	 * Исходящая связь в указанный концепт
	 */
	public IRelation getOutcomingRelation(IConcept end, Object context) throws StorageException;
	/**
	 * Проверяет наличие исходящей связи
	 */
	public boolean hasOutcomingRelation(IRelation relation, Object context) throws StorageException;
	/**
	 * Проверяет наличие исходящей связи с указанным метаконцептом
	 */
	public boolean hasOutcomingRelation(String metaName, Object context) throws StorageException;
	/**
	 * Единственная исходящая связь
	 * Возвращает единственную связь, или NULL <br/>
	 * Или выбрасывает exception, если связей >1
	 * @throws MultipleRelationsException
	 */
	public IRelation getSingleOutcomingRelation(Object context) throws StorageException;
	
	
	// ВХОДЯЩИЕ СВЯЗИ
	/**
	 * Входящие связи концепта
	 */
	public IRelation[] getIncomingRelations(Object context) throws StorageException;
	/**
	 * Входящие связи концепта, исходящие из того же ИР, что и концепт
	 * ИЛИ концепты, начало которых не входит ни в один ИР
	 */
	public IRelation[] getIncomingRelationsFromSameInforesource(Object context) throws StorageException;
	
	/**
	 * Все потенциально-возможные исходящие от концепта мета-связи
	 * в том числе вложенные и CONTEXT/META_CONTEXT
	 * @throws StorageException
	 */
	public IRelation[] getPotentialMetaRelations(Object context) throws StorageException;
	
	
	// БАЗОВЫЕ ФУНКЦИИ ДЛЯ РАБОТЫ С ПРЯМЫМИ ПОТОМКАМИ (ИСХОДЯЩИМИ КОНЦЕПТАМИ)
	/**
	 * Прямой потомок по его имени
	 * ВНИМАНИЕ: одинаковые имена концептов создавать нельзя
	 * @return null, если такой прямой потомок не найден
	 */
	public IConcept getDirectSuccessor(String successorName, Object context) throws StorageException;
	/**
	 * Прямой потомок по пути: метаконцепт - имя
	 * ВНИМАНИЕ: одинаковые метаконцепт-имя могут достаточно редки (не желательны)
	 * @return первый попавшийся потомок с такими признаками
	 */
	public IConcept getDirectSuccessor(String successorMetaName, String successorName, Object context) throws StorageException;
	/**
	 * Прямой потомок по его метаконцепту
	 * ВНИМАНИЕ: может достаточно редким (ошибочным) явлением (не желательны)
	 * @return null, если такой прямой потомок не найден
	 */
	public IConcept getDirectSuccessorByMeta(String successorMetaName, Object context) throws StorageException;
	/**
	 * Прямой потомок по его связи
	 * ВНИМАНИЕ: может достаточно редким (ошибочным) явлением (не желательны)
	 * @return null, если такой прямой потомок не найден
	 */
	public IConcept getDirectSuccessorByMeta(IRelation metaRel, Object context) throws StorageException;
	/**
	 * Прямой потомок по его исходному концепту (original)
	 * ВНИМАНИЕ: может достаточно редким (ошибочным) явлением (не желательны)
	 * @return null, если такой прямой потомок не найден
	 */
	public IConcept getDirectSuccessorByOriginal(IConcept original, Object context) throws StorageException;
	/**
	 * Массив всех прямых потомков
	 * @return массив всех исходящих концептов
	 */
	public IConcept[] getDirectSuccessors(Object context) throws StorageException;
	/**
	 * Массив всех прямых потомков с указанием метаконцепта исходящей связи
	 * @return массив всех исходящих концептов c определенным метаконцептов исходящих связей
	 */
	public IConcept[] getDirectSuccessorsByMeta(String successorMetaName, Object context) throws StorageException;
	
	
	// ТОЧНЫЙ ПОТОМОК: доступ НЕ только к прямым потомкам (даже вложенных), но и к клонам прямых потомков
	/**
	 * Точный потомок по имени.
	 * Этот потомок не обязательно должен быть прямым, может быть +уровней вниз
	 * Но он всегда либо сам является прямым потомком, либо `prime`-потомком (включая свои клоны)!
	 * @throws StorageException
	 */
	public IConcept getSuccessor(String successorName, Object context) throws StorageException;
	/**
	 * Точный потомок по метаконцепту
	 * Этот потомок не обязательно должен быть прямым, может быть +уровней вниз
	 * Но он всегда либо сам является прямым потомком, либо `prime`-потомком (включая свои клоны)!
	 * @throws StorageException
	 */
	public IConcept getSuccessorByMeta(String successorMetaName, Object context) throws StorageException;
	
	
	// ПОТОМОК, СВЯЗАННЫЙ ЕДИНСТВЕННОЙ исходящей связью
	/**
	 * Переходит по путь, в котором каждый шаг имеет только одну связь
	 */
	public IConcept getSingleLinkedSuccessorByMetaPath(String successorMetaPath, Object context) throws StorageException;
	/**
	 * Path counterpart of getSingleLinkedSuccessorByMetaPath: every step must have exactly one
	 * link. FailureMessage reads its service and user through the inforesource form of this with
	 * one-step paths. That is why its setters delete the old link before generating a new one.
	 */
	public IConcept getSingleLinkedSuccessorByPath(String successorPath, Object context) throws StorageException;
	/**
	 * Возвращает единственного прямого потомка (или NULL)
	 * @return NULL, если у концепта 0 потомков, Exception, если >1
	 */
	public IConcept getSingleDirectSuccessor(Object context) throws StorageException;
	
	/**
	 * The internal overload documents this as a direct successor matching the given concept 1:1,
	 * including names, values and the hierarchy beneath. A match is therefore structural and need
	 * not be the same concept.
	 */
	boolean hasDirectSuccessor(IConcept successor, Object context) throws StorageException;
	
	/**
	 * Name or value only, in contrast to the structural check of hasDirectSuccessor. The three
	 * overloads are chosen at compile time by the declared argument type.
	 */
	public boolean hasDirectSuccessorWithNameOrValue(IConcept successor, Object context) throws StorageException;
	
	/**
	 * A String expression resolves here, but the same string held in an Object variable resolves
	 * to the Object overload instead. A null literal is ambiguous between the String and IConcept
	 * overloads and does not compile.
	 */
	public boolean hasDirectSuccessorWithNameOrValue(String successorName, Object context) throws StorageException;
	
	/**
	 * Catch-all overload for values whose static type is neither String nor IConcept, such as a
	 * Date or a number.
	 */
	public boolean hasDirectSuccessorWithNameOrValue(Object successorName, Object context) throws StorageException;
	
	// БАЗОВЫЕ ФУНКЦИИ ДЛЯ РАБОТЫ С ПРЯМЫМИ ПРЕДШЕСТВЕННИКАМИ (ВХОДЯЩИМИ КОНЦЕПТАМИ)
	/**
	 * Прямой предшественник по его имени
	 * ВНИМАНИЕ: одинаковые имена концептов создавать нельзя
	 * @return null, если такой прямой предшественник не найден
	 */
	public IConcept getDirectPredecessor(String predecessorName, Object context) throws StorageException;
	/**
	 * Прямой предшественник по его метаконцепту
	 * ВНИМАНИЕ: может достаточно редким (ошибочным) явлением (не желательны)
	 * @return null, если такой прямой предшественник не найден
	 */
	public IConcept getDirectPredecessorByMeta(String predecessorMetaName, Object context) throws StorageException;
	/**
	 * Прямой предшественник по его метаконцепту
	 * ВНИМАНИЕ: может достаточно редким (ошибочным) явлением (не желательны)
	 * @return null, если такой прямой предшественник не найден
	 */
	public IConcept getDirectPredecessorByMeta(IConcept metaPredecessor, Object context) throws StorageException;
	/**
	 * Массив всех прямых предшественников
	 * @return массив всех входящих концептов
	 */
	public IConcept[] getDirectPredecessors(Object context) throws StorageException;
	/**
	 * Массив прямых предшественников с указанием метаконцепта
	 * @return массив всех входящих концептов c определенным метаконцептом
	 */
	public IConcept[] getDirectPredecessorsByMeta(String predecessorMetaName, Object context) throws StorageException;
	/**
	 * Массив прямых предшественников с указанием метаконцепта
	 * @return массив всех входящих концептов c определенным метаконцептом
	 */
	public IConcept[] getDirectPredecessorsByMeta(IConcept metaPredecessor, Object context) throws StorageException;
	
	
	// ТОЧНЫЙ ПРЕДШЕСТВЕННИК: доступ НЕ только к прямым предшественникам, но и к клонам прямых предшественников
	/**
	 * Точный предшественник по имени
	 * Этот предшественник не обязательно должен быть прямым, может быть +уровней вверх
	 * Но он всегда либо сам является прямым предшественником, либо `prime`-предшественником (включая свои клоны)!
	 * @throws StorageException
	 */
	public IConcept getPredecessor(String predecessorName, Object context) throws StorageException;
	/**
	 * Точный предшественник по метаконцепту
	 * Этот предшественник не обязательно должен быть прямым, может быть +уровней вверх
	 * Но он всегда либо сам является прямым предшественником, либо `prime`-предшественником (включая свои клоны)!
	 * @throws StorageException
	 */
	public IConcept getPredecessorByMeta(String predecessorMetaName, Object context) throws StorageException;
	
	
	// ПРИ КЛОНИРОВАНИИ
	public IConcept[] getPathFromRoot(Object context) throws StorageException;
	/**
	 * Все клоны концепта
	 * @throw Exception, если этот концепт не является original-концептом
	 */
	public IConcept[] getClonedConcepts() throws StorageException;
	/**
	 * Count of the concepts getClonedConcepts would return. That method is documented to throw
	 * when this concept is not an original, and neither takes an access context.
	 */
	public long getClonedConceptsAmount() throws StorageException;
	/**
	 * Возвращает исходный (original) концепт для этого концепта
	 */
	public IConcept getOriginalConcept() throws StorageException;
	
	/**
	 * Метаконцепт концепта. Исходные концепты с original-связью тоже имеют метаконцепт
	 */
	public IConcept getMetaConcept() throws StorageException;
	
	// ОБЪЕКТЫ-УПРАВЛЯЛКИ (генератор, редактор)
	public IConceptGenerator getGenerator(Object context) throws StorageException;
	/**
	 * Like getGenerator, the editor is obtained per access context. The storage-internal getEditor
	 * takes none and declares no StorageException.
	 */
	public IConceptEditor getEditor(Object context) throws StorageException;
	
	/**
	 * Сравнение подсетей для двух концептов с учетом (или без учета) порядка детей, 
	 * и учитывая (или не учитывая) информационный ресурс, откуда идет подсеть.
	 */
	public boolean equalsSubNetwork(
		IConcept secondConcept, 
		boolean checkInforesource, 
		boolean ignoreSubNetworkOrder, 
		Object context
	) throws StorageException;
	/**
	 * Сравнение подсетей для двух концептов (с учетом порядка детей), 
	 * и учитывая (или не учитывая) информационный ресурс, откуда идет подсеть.
	 */
	public boolean equalsSubNetwork(IConcept secondConcept, boolean checkInforesource, Object context) throws StorageException;
	/**
	 * Сравнение двух концептов без учета комментариев для них самих и комментариев всех детей.
	 */
	public boolean equalsIgnoreComments(Object thisObj);
	
}
