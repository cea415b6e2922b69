/*
 * Maps JSON format names to the three enum constants, each printing as its lowercase name, and
 * parses those exact strings back into constants with StorageException on bad input.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public enum JSONFormat {
    /**
     * Универсальный формат.
     */
    UNIVERSAL {
        @Override
        public String toString() {
            return "universal";
        }
    },
    /**
     * Формат meta.
     */
    META {
        @Override
        public String toString() {
            return "meta";
        }
    },
    /**
     * Простой формат.
     */
    SIMPLE {
        @Override
        public String toString() {
            return "simple";
        }
    };

    /**
     * The match is case-sensitive, so "Meta" is rejected while "meta" returns META.
     */
    public static JSONFormat getJSONFormatByString(final String stringedJSONFormat) throws StorageException {
        // The null test must come first, because a switch on a null String throws
        // NullPointerException instead of the StorageException raised here.
        if (null != stringedJSONFormat && !stringedJSONFormat.isEmpty()) {
            switch (stringedJSONFormat) {
                case "universal":
                    return UNIVERSAL;
                case "meta":
                    return META;
                case "simple":
                    return SIMPLE;
                default:
                    throw new StorageException("Указано недопустимое имя json формата");
            }
        } else {
            throw new StorageException("Не указано имя json формата");
        }
    }
}
