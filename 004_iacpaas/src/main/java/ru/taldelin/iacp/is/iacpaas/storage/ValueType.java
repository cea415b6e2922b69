/*
 * Defines the six sorts of stored values, each carrying a byte identifier, a Latin name from
 * toString and a Russian display name. The enum can be built back from either the identifier or
 * one of these names, and compatible checks whether a Java object may be stored under a sort.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Перечисление сортов значений
 */

public enum ValueType {
    STRING(ValueTypeValues.STRING) {
        @Override
        public String toString() {
            return "STRING";
        }

        @Override
        public String toHumanString() {
            return "Строковое";
        }
    },

    INTEGER(ValueTypeValues.INTEGER) {
        @Override
        public String toString() {
            return "INTEGER";
        }

        @Override
        public String toHumanString() {
            return "Целое";
        }
    },

    REAL(ValueTypeValues.REAL) {
        @Override
        public String toString() {
            return "REAL";
        }

        @Override
        public String toHumanString() {
            return "Вещественное";
        }
    },

    BOOLEAN(ValueTypeValues.BOOLEAN) {
        @Override
        public String toString() {
            return "BOOLEAN";
        }

        @Override
        public String toHumanString() {
            return "Логическое";
        }
    },

    DATE(ValueTypeValues.DATE) {
        @Override
        public String toString() {
            return "DATE";
        }

        @Override
        public String toHumanString() {
            return "Дата и время";
        }
    },

    BLOB(ValueTypeValues.BLOB) {
        @Override
        public String toString() {
            return "BLOB";
        }

        @Override
        public String toHumanString() {
            return "Бинарные данные";
        }
    };
    /**
     * Taken from ValueTypeValues, where the ids run from 1 to 6 in declaration order.
     */
    public final byte id;

    private ValueType(byte id) {
        this.id = id;
    }

    /**
     * Перевести сорт значений по индексу
     *
     * @param valueType индекс сорта значений
     * @return сорт значений
     */
    public static ValueType translate(byte valueType) {
        // Ids start at 1 while values() is zero-based, so 3 maps to index 2, which is REAL; an id
        // of 0 or above 6 throws ArrayIndexOutOfBoundsException.
        return values()[valueType - 1];
    }

    /**
     * Узнать, соответствует ли значение указанному абстрактному сорту.
     */
    public boolean compatible(Object value) {
        // The switch uses the compile-time constants of ValueTypeValues as case labels; every
        // declared constant has a matching case, so default is not reached by them.
        switch (id) {
            case ValueTypeValues.STRING:
                return value instanceof String;
            case ValueTypeValues.INTEGER:
                // Any of the four boxed integral types counts as INTEGER, while a null value fails
                // every instanceof test and so is incompatible with every sort.
                return value instanceof Long || value instanceof Integer || value instanceof Byte || value instanceof Short;
            case ValueTypeValues.REAL:
                // Only floating-point boxes count as REAL, so a Long given for REAL returns false.
                return value instanceof Double || value instanceof Float;
            case ValueTypeValues.BOOLEAN:
                return value instanceof Boolean;
            case ValueTypeValues.DATE:
                return value instanceof Date;
            case ValueTypeValues.BLOB:
                return value instanceof Blob;
            default:
                return false;
        }
    }

    /**
     * The names returned here and by toString are the same pairs that getValueTypeByString
     * accepts, so either form parses back to its constant.
     */
    public abstract String toHumanString();

    public static ValueType getValueTypeByString(String stringedValueTypeName) throws StorageException {
        // A missing or empty name gets its own message, separate from the one for an unknown name.
        if (null == stringedValueTypeName || "".equals(stringedValueTypeName))
            throw new StorageException("Не указано название сорта");

        // Each branch accepts the Russian display name or the Latin toString name of one sort, for
        // example "Целое" or "INTEGER" both give INTEGER.
        if (ParamChecker.equalsToSome(stringedValueTypeName, new String[]{"Строковое", "STRING"})) {
            return ValueType.STRING;
        } else if (ParamChecker.equalsToSome(stringedValueTypeName, new String[]{"Целое", "INTEGER"})) {
            return ValueType.INTEGER;
        } else if (ParamChecker.equalsToSome(stringedValueTypeName, new String[]{"Вещественное", "REAL"})) {
            return ValueType.REAL;
        } else if (ParamChecker.equalsToSome(stringedValueTypeName, new String[]{"Логическое", "BOOLEAN"})) {
            return ValueType.BOOLEAN;
        } else if (ParamChecker.equalsToSome(stringedValueTypeName, new String[]{"Дата и время", "DATE"})) {
            return ValueType.DATE;
        } else if (ParamChecker.equalsToSome(stringedValueTypeName, new String[]{"Бинарные данные", "BLOB"})) {
            return ValueType.BLOB;
        }

        // Reached for any non-empty name that none of the six pairs matched.
        throw new StorageException("Указано недопустимое название сорта");
    }
}
