package ru.taldelin.iacp.is.iacpaas.mas.aist;

/**
 * Класс, описывающий результат работы методов Stork.
 */
public class MethodResult {
    /**
     * Признак ошибки.
     */
    private boolean isError;

    /**
     * Описание.
     */
    private String description;

    /**
     * Данные, возвращаемые методом.
     */
    private Object returnData;

    /**
     * Конструктор, по умолчанию.
     */
    public MethodResult() {
        // A default result means success with an empty description and no data.
        this.isError = false;
        this.description = "";
        this.returnData = null;
    }

    /**
     * Конструктор, с указанием параметров.
     * @param isError признак ошибки
     * @param description сообщение
     * @param returnData данные, возвращаемое методом
     */
    public MethodResult(boolean isError, String description, Object returnData) {
        // Arguments are stored as given. After construction only the return data can change, via
        // setReturnData.
        this.isError = isError;
        this.description = description;
        this.returnData = returnData;
    }

    /**
     * Возвращает признак ошибки
     * @return true, если возникла ошибка, false, если производство завершилось успешно
     */
    public boolean isError() {
        return isError;
    }

    /**
     * Возвращает информационное сообщение
     * @return описание
     */
    public String getDescription() {
        return description;
    }

    /**
     * Возвращает результат метода
     * @return данные о результате
     */
    public Object getReturnData() {
        // Typed as Object, so callers must cast to the type the producing method stored.
        return returnData;
    }

    /**
     * Устанавливает значение, возвращаемое методом
     * @param returnData данные, возвращаемое методом
     */
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
