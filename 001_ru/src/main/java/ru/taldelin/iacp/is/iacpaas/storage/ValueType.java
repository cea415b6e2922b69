/*
 * Enumerates the kinds of value a concept can hold, each with a byte id from 1 to 6, an English
 * name from toString and a Russian label from toHumanString. translate restores a constant from
 * its stored id, compatible checks a Java object against the type by its id, and
 * getValueTypeByString parses either of the two text forms.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Набор типов значений в ходе обработки информационного ресурса или просто понятии.
 */
public enum ValueType {
  /**
   * Строковое значение.
   */
  STRING((byte) 1) {
    public String toString() {
      return "STRING";
    }

    public String toHumanString() {
      return "строковое";
    }
  },
  /**
   * Целое число.
   */
  INTEGER((byte) 2) {
    public String toString() {
      return "INTEGER";
    }

    public String toHumanString() {
      return "целое";
    }
  },
  /**
   * Вещественное число.
   */
  REAL((byte) 3) {
    public String toString() {
      return "REAL";
    }

    public String toHumanString() {
      return "вещественное";
    }
  },
  /**
   * Логическое значение.
   */
  BOOLEAN((byte) 4) {
    public String toString() {
      return "BOOLEAN";
    }

    public String toHumanString() {
      return "логическое";
    }
  },
  /**
   * Дата и время.
   */
  DATE((byte) 5) {
    public String toString() {
      return "DATE";
    }

    public String toHumanString() {
      return "дата и время";
    }
  },
  /**
   * Бинарные данные.
   */
  BLOB((byte) 6) {
    public String toString() {
      return "BLOB";
    }

    public String toHumanString() {
      return "бинарные данные";
    }
  };

  public final byte id;

  ValueType(byte id) {
    this.id = id;
  }

  /**
   * Ids start at 1 while ordinals start at 0, hence the minus one: translate((byte) 3) reads
   * values()[2], which is REAL. An id of 0, a negative id or one above 6 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static ValueType translate(byte valueType) {
    return ValueType.values()[valueType - 1];
  }

  /**
   * Проверка совместимости заданного значения с данным типом.
   *
   * @param value проверяемое значение
   * @return true, если значение совместимо с данным типом
   */
  public boolean compatible(Object value) {
    // Dispatches on id rather than on the constant itself. A null value fails every instanceof
    // test, so null is compatible with no type.
    switch (id) {
      case 1:  // STRING
        return value instanceof String;
      case 2:  // INTEGER
        // Only the boxed fixed-width integer classes count, so a BigInteger, or a Double holding a
        // whole number, is rejected.
        return value instanceof Long ||
                value instanceof Integer ||
                value instanceof Byte ||
                value instanceof Short;
      // Only Float or Double is accepted; an Integer is not compatible with REAL.
      case 3:  // REAL
        return value instanceof Double ||
                value instanceof Float;
      case 4:  // BOOLEAN
        return value instanceof Boolean;
      case 5:  // DATE
        return value instanceof Date;
      case 6:  // BLOB
        return value instanceof Blob;
      default: return false;
    }
  }

  public abstract String toHumanString();

  public static ValueType getValueTypeByString(String stringedValueTypeName) throws StorageException {
    if (null != stringedValueTypeName && !"".equals(stringedValueTypeName)) {
      // Both the English name and the Russian label of each constant are accepted, so the output
      // of toString or toHumanString parses back. Matching is case-sensitive, so "string" is
      // rejected.
      switch (stringedValueTypeName) {
        case "строковое":
        case "STRING" : return STRING;
        case "целое":
        case "INTEGER" : return INTEGER;
        case "вещественное":
        case "REAL" : return REAL;
        case "логическое":
        case "BOOLEAN" : return BOOLEAN;
        case "дата и время":
        case "DATE" : return DATE;
        case "бинарные данные":
        case "BLOB" : return BLOB;
        default:
          throw new StorageException("Указано недопустимое название сорта");
      }
    } else {
      throw new StorageException("Не указано название сорта");
    }
  }

}
