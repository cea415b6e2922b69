/*
 * Enumerates the kinds of change that can be applied to an entity. Each kind carries a byte code
 * taken from ModificationTypeValues and a Russian label from toHumanString. Codes are turned back
 * into constants by translate, which indexes values() directly, so the declaration order here must
 * stay aligned with the numeric codes 0 to 13.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

/**
 * Набор типов модификаций, характеризующих их влияние на значение и различные свойства у сущности.
 *
 */
public enum ModificationType {
  /**
   * Без модификации.
   */
  NO_MODIFICATION(ModificationTypeValues.NO_MODIFICATION) {
    // Each constant's toString returns exactly its constant name, so the result equals name().
    public String toString() {
      return "NO_MODIFICATION";
    }

    public String toHumanString() {
      return "нет модификации";
    }
  },
  /**
   * Создание сущности.
   */
  CREATION(ModificationTypeValues.CREATION) {
    public String toString() {
      return "CREATION";
    }

    public String toHumanString() {
      return "создание";
    }
  },
  /**
   * Установка/изменение имени сущности.
   */
  SET_NAME(ModificationTypeValues.SET_NAME) {
    public String toString() {
      return "SET_NAME";
    }

    public String toHumanString() {
      return "установка имени";
    }
  },
  SET_CLONED_NAME(ModificationTypeValues.SET_CLONED_NAME) {
    public String toString() {
      return "SET_CLONED_NAME";
    }

    public String toHumanString() {
      return "установка склонированного имени";
    }
  },
  /**
   * Установка/изменение значения сущности.
   */
  SET_VALUE(ModificationTypeValues.SET_VALUE) {
    public String toString() {
      return "SET_VALUE";
    }

    public String toHumanString() {
      return "установка значения";
    }
  },
  SET_CLONED_VALUE(ModificationTypeValues.SET_CLONED_VALUE) {
    public String toString() {
      return "SET_CLONED_VALUE";
    }

    public String toHumanString() {
      return "установка склонированного значения";
    }
  },
  SET_COMMENT(ModificationTypeValues.SET_COMMENT) {
    public String toString() {
      return "SET_COMMENT";
    }

    public String toHumanString() {
      return "задание комментария";
    }
  },
  SET_VALUE_TYPE(ModificationTypeValues.SET_VALUE_TYPE) {
    public String toString() {
      return "SET_VALUE_TYPE";
    }

    public String toHumanString() {
      return "установка типа значения";
    }
  },
  SET_CONCEPT_TYPE(ModificationTypeValues.SET_CONCEPT_TYPE) {
    public String toString() {
      return "SET_CONCEPT_TYPE";
    }

    public String toHumanString() {
      return "установка типа понятия";
    }
  },
  SET_SPECIFIER(ModificationTypeValues.SET_SPECIFIER) {
    public String toString() {
      return "SET_SPECIFIER";
    }

    public String toHumanString() {
      return "установка спецификатора";
    }
  },
  SET_RESTRICTOR(ModificationTypeValues.SET_RESTRICTOR) {
    public String toString() {
      return "SET_RESTRICTOR";
    }

    public String toHumanString() {
      return "установка ограничителя";
    }
  },
  SET_META_REL(ModificationTypeValues.SET_META_REL) {
    public String toString() {
      return "SET_META_REL";
    }

    public String toHumanString() {
      return "установка метаотношения";
    }
  },
  ATTACH_IR(ModificationTypeValues.ATTACH_IR) {
    public String toString() {
      return "ATTACH_IR";
    }

    public String toHumanString() {
      return "установка связи с инфоресурсом";
    }
  },
  DETACH_IR(ModificationTypeValues.DETACH_IR) {
    public String toString() {
      return "DETACH_IR";
    }

    public String toHumanString() {
      return "разрыв связи с инфоресурсом";
    }
  };

  /**
   * Byte code of the kind, the value that translate maps back. For every constant it equals its
   * ordinal: for example SET_VALUE has id 4 and is fifth in declaration order.
   */
  public final byte id;

  ModificationType(byte id) {
    this.id = id;
  }

  /**
   * Looks up by position, not by searching for a matching id. So translate((byte) 4) returns
   * values()[4], which is SET_VALUE. This is correct only while codes match declaration order, and
   * a negative code or one above 13 throws ArrayIndexOutOfBoundsException.
   */
  public static ModificationType translate(byte modificationTypeValue) {
    return ModificationType.values()[modificationTypeValue];
  }

  /**
   * The enum leaves this abstract, so every constant must override it with its Russian label.
   */
  public abstract String toHumanString();
}
