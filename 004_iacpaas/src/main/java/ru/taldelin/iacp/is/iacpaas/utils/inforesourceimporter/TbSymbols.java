package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

/**
 * Константы символов импорта
 */
public abstract class TbSymbols {
    /**
     * Обозначение текущего раздела
     */
    final static public String CURRENT_SECTION = "текущий раздел";

}
