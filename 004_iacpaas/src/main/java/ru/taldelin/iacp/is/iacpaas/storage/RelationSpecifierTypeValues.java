/*
 * Byte identifiers for the relation specifier sorts, numbered 0 to 11 and passed to the constants
 * of RelationSpecifierType.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

//Спецификаторы структуры отношения для копирования

public class RelationSpecifierTypeValues {

    /**
     * The numbering must follow the enum's declaration order, because
     * RelationSpecifierType.translate uses the byte directly as an index into values().
     */
    public static final byte COPY = 0;
    public static final byte COPY_MM = 1;
    public static final byte EXACTLY_ONE = 2;
    public static final byte EXACTLY_ONE_MM = 3;
    public static final byte NOT_EMPTY_LIST = 4;
    public static final byte NOT_EMPTY_LIST_MM = 5;
    public static final byte PROXY = 6;
    public static final byte NOT_EMPTY_SET_ALTERNATIVES = 7;
    public static final byte NOT_EMPTY_SEQ = 8;
    public static final byte NOT_EMPTY_SEQ_MM = 9;
    public static final byte NOT_EMPTY_SET = 10;
    public static final byte NOT_EMPTY_SET_MM = 11;

}
