package ru.taldelin.iacp.is.iacpaas.storage;

// Идентификаторы сортов значений как константы времени компиляции для меток switch в ValueType

abstract class ValueTypeValues {
    /**
     * Ids start at 1, so ValueType.translate subtracts one to index values().
     */
    static final byte STRING = 0x01;
    static final byte INTEGER = 0x02;
    static final byte REAL = 0x03;
    static final byte BOOLEAN = 0x04;
    static final byte DATE = 0x05;
    static final byte BLOB = 0x06;
}
