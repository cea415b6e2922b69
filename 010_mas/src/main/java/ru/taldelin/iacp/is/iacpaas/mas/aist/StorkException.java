package ru.taldelin.iacp.is.iacpaas.mas.aist;

/**
 * Логическая ошибка при формировании грамматики, разборе или синтезе текста.
 */
public class StorkException extends Exception {

    private final String info;

    public StorkException(String info) {
        super(info);
        this.info = info;
    }

    /**
     * Описание ошибки
     */
    public String getInfo() {
        return info;
    }
}
