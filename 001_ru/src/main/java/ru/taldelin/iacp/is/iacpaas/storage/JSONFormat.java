package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Набор типов форматов JSON, регламентирующий формат выгрузки и загрузки JSON файла.
 *
 */
public enum JSONFormat {
  /**
   * Универсальный формат, по стандарту.
   */
  UNIVERSAL {
    public String toString() {
      return "universal";
    }
  },
  /**
   * Формат для метаинформационных ресурсов, не по стандарту.
   */
  META {
    public String toString() {
      return "meta";
    }
  },
  /**
   * Формат для простых файлов, не по стандарту.
   */
  SIMPLE {
    public String toString() {
      return "simple";
    }
  };

  /**
   * Accepts exactly the lowercase names returned by toString. A null or empty name and an unknown
   * or differently cased name each throw StorageException, with different messages.
   */
  public static JSONFormat getJSONFormatByString(String stringedJSONFormat) throws StorageException {
    if (null != stringedJSONFormat && !"".equals(stringedJSONFormat)) {
      switch (stringedJSONFormat) {
        case "universal" : return UNIVERSAL;
        case "meta" : return META;
        case "simple" : return SIMPLE;
        default:
          throw new StorageException("Указано недопустимое имя json формата");
      }
    } else {
      throw new StorageException("Не указано имя json формата");
    }
  }

}
