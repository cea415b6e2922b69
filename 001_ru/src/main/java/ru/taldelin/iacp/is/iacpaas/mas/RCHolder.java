package ru.taldelin.iacp.is.iacpaas.mas;

/**
 * Хранит созданный при обработке сообщения ResultCreator, чтобы он был доступен вызывающему
 * и тогда, когда блок продукций завершился исключением. До setRC возвращает null.
 */
public class RCHolder {
	private ResultCreator rc;

	public ResultCreator getRC() {
		return rc;
	}

	public void setRC(ResultCreator rc) {
		this.rc = rc;
	}
}
