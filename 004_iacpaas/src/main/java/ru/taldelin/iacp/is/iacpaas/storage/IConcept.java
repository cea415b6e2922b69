package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Класс понятия<br>
 * описывающий общие функции понятий<br>
 */
@SuppressWarnings("JavaDoc")
public interface IConcept
		extends IFundObject {
	/**
	 * VerifyTemplateMessage reaches a whole template this way, from the concept at the end of a
	 * u-link to its inforesource.
	 */
	IInforesource getInforesource() throws StorageException;

	/**
	 * Returns an array of relations; see getOutRelation for looking up a single outgoing relation
	 * by name or by target concept.
	 */
	IRelation[] getOutcomingRelations() throws StorageException;

	/**
	 * Counterpart of getOutcomingRelations for relations that end at this concept, as seen through
	 * IRelation.getBegin and getEnd.
	 */
	IRelation[] getIncomingRelations() throws StorageException;

	/**
	 * hasName checks a candidate name without fetching it; prefer it where only equality matters.
	 */
	String getName() throws StorageException;

	/**
	 * Kept apart from the name, so changing a comment leaves name lookups such as hasName
	 * untouched.
	 */
	String getComment() throws StorageException;

	/** Возвращает значение понятия.<br> */
	<T> T getValue() throws StorageException;

	/** Тип значения.<br> */
	ValueType getValueType() throws StorageException;

	/** Тип понятия.<br> */
	ConceptType getType() throws StorageException;

	/** {@code true} если понятие является нетерминалом, {@code false} - в противном случае.<br> */
	boolean isNonterminal() throws StorageException;

	/** {@code true} если понятие является терминалом, {@code false} - в противном случае.<br> */
	boolean isTerminal() throws StorageException;

	/** Возвращает следующее понятие по отношению.<br> */
	IConcept next(String relName) throws StorageException;

	/** Возвращает предыдущее понятие по отношению.<br> */
	IConcept previous(String relName) throws StorageException;

	/** Возвращает следующее понятие по мета-отношению.<br> */
	IConcept nextByMeta(String metaRelName) throws StorageException;

	/** Возвращает предыдущее понятие по мета-отношению.<br> */
	IConcept previousByMeta(String metaRelName) throws StorageException;

	/** Метод {@link #previousByMeta(String)},<br>
	 *   но принимающий метапонятие вместо имени связи<br> */
	IConcept previousByMeta(IConcept metaConcept) throws StorageException;

	/** Возвращает ссылки на все следующие понятия по мета-отношению.<br> */
	IConcept[] nextSetByMeta(String metaRelName) throws StorageException;

	/** Возвращает следующее по связи понятие.<br> */
	IConcept goTo(String relation) throws StorageException;

	/** Возвращает следующее по связи понятие.<br> */
	IConcept goTo(String relation,
	              boolean longest) throws StorageException;

	/** Переход по мета-связи.<br> */
	IConcept gotoByMeta(String metaRelation) throws StorageException;

	/** Переход по мета-связи.<br> */
	IConcept gotoByMeta(String metaRelation,
	                    boolean longest) throws StorageException;

	/**
	 * hasChild and hasChildWithNameOrValue test membership among these concepts without building
	 * the array.
	 */
	IConcept[] getChildren() throws StorageException;

	/**
	 * Takes an access key; IConceptInt offers a no-argument getGenerator and getMetaGenerator for
	 * internal callers.
	 */
	IConceptGenerator getGenerator(Object accessKeyAddr) throws StorageException;

	/**
	 * Key-taking editor access, parallel to getGenerator above; the internal no-key form is in
	 * IConceptInt.
	 */
	IConceptEditor getEditor(Object accessKeyAddr) throws StorageException;

	/**
	 * Проверить, имеет ли понятие указанное имя
	 * @param name {@link String} имя для проверки
	 * @return {@code true} - если имеет, {@code false} - в противном случае
	 * @throws StorageException ошибка при работе с фондом
	 */
	boolean hasName(String name) throws StorageException;

	/**
	 * Получить исходящую связь из данного концепта
	 * @param relName {@link String} название связи
	 * @return {@link IRelation} исходящая связь
	 * @throws StorageException ошибка при работе с фондом
	 */
	IRelation getOutRelation(String relName) throws StorageException;

	/**
	 * Получить исходящую связь из данного концепта в указанный
	 * @param concept {@link IConcept} концепт
	 * @return {@link IRelation} исходящая связь
	 * @throws StorageException ошибка при работе с фондом
	 */
	IRelation getOutRelation(IConcept concept) throws StorageException;

	/**
	 * Перейти по указанной связи из данного концепта
	 * @param relation {@link IRelation} связь
	 * @return {@link IConcept} результирующий концепт
	 * @throws StorageException ошибка при работе с фондом
	 */
	IConcept next(IRelation relation) throws StorageException;

	/**
	 * Проверить, является ли исходящей из данного концепта данная связь
	 * @param relation {@link IRelation} связь для проверки
	 * @return {@code true} - если является исходящей, {@code false} - в противном случае
	 * @throws StorageException ошибка при работе с фондом
	 */
	boolean hasRelation(IRelation relation) throws StorageException;

	/**
	 * Проверить, есть ли у данного концепта концепт-потомок
	 * @param concept {@link IConcept} концепт-потомок для проверки
	 * @return {@code true} - если является потомком, {@code false} - в противном случае
	 * @throws StorageException ошибка при работе с фондом
	 */
	boolean hasChild(IConcept concept) throws StorageException;

	/**
	 * Проверить, есть ли у данного концепта потомок с тем же именем или значением, что и указанный
	 * @param concept {@link IConcept} концепт для поиска
	 * @return {@code true} - если найден, {@code false} - в противном случае
	 * @throws StorageException ошибка при работе с фондом
	 */
	boolean hasChildWithNameOrValue(IConcept concept) throws StorageException;

	/**
	 * Проверить, есть ли у данного концепта потомок с указанным именем или значением
	 * @param nameOrValue {@link String} имя или значение для поиска
	 * @return {@code true} - если найден, {@code false} - в противном случае
	 * @throws StorageException ошибка при работе с фондом
	 */
	boolean hasChildWithNameOrValue(String nameOrValue) throws StorageException;

	/**
	 * Проверить, есть ли у данного концепта связь с указанным именем
	 * @param relName {@link String} имя связи
	 * @return {@code true} - если такая связь есть, {@code false} - в противном случае
	 * @throws StorageException ошибка при работе с фондом
	 */
	boolean hasRelation(String relName) throws StorageException;

	/**
	 * Получить ссылочный концепт по мета-связи
	 * @param linkName {@link String} метасвязь
	 * @return {@link IConcept} концепт
	 */
	IConcept getLinkFromMeta(String linkName) throws
			StorageException;

	/**
	 * Перейти к концепту на конце данной u-связи
	 * @param linkName {@link String} имя связи
	 * @return {@link IConcept} концепт на конце связи
	 */
	IConcept goToULink(String linkName) throws StorageException;
}
