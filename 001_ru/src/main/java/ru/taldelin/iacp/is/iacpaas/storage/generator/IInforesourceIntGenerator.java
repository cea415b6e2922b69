package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Внутренний интерфейс для модификации и генерации информационных ресурсов.
 */
public interface IInforesourceIntGenerator extends IInforesourceGenerator
{

	/**
	 * Создание метапонятия объекта с присоединением к нему корня ресурса <br/>
	 * ->[Sub-minus-sup]->InforesourceMetaConcept(Внутренный ресурс)->[Sub-minus-sup]->rootObject
	 * @return корень метаизображения ресурса
	 */
    IConceptMetaGenerator generateMetaFromRoot() throws StorageException;

}
