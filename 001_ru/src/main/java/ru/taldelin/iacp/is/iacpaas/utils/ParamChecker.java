package ru.taldelin.iacp.is.iacpaas.utils;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Класс для проверки параметров входных методов, например, на недопустимость null в параметрах или на недопустимость пустой строки
 *
 * Все методы класса принимают вариативное количество аргументов
 * */
public class ParamChecker {

    /**
     * Проверка на недопустимость null в параметрах
     *
     * @param objects массив, где первый объект (нулевой индекс) -- отображаемое имя параметра, а второй -- проверяемый параметр и т.д.
     *                если нужно отследить больше параметров, то в соответствующий метод передаётся два последующих объекта и т.д.,
     * */
    public static void checkObjects(Object... objects) throws StorageException {
        // Arguments come as (display name, value) pairs. The pair count is checked only when
        // assertions are enabled.
        assert objects.length > 0 && objects.length % 2 == 0;
        for (int i = 0; i < objects.length; i = i + 2) {
            Object paramValue = objects[i + 1];
            // Stops at the first null value in argument order and names that pair in the message.
            if (paramValue == null) {
                throw new StorageException(objects[i].toString() + " не может быть null");
            }
        }
    }

    /**
     * Проверка на недопустимость null и недопустимость пустой строки в параметрах
     *
     * @param objects массив, где первый объект (нулевой индекс) -- отображаемое имя параметра, а второй -- проверяемый параметр и т.д.
     *                если нужно отследить больше параметров, то в соответствующий метод передаётся два последующих объекта и т.д.,
     * */
    public static void checkObjectsAndStrings(Object... objects) throws StorageException {
        assert objects.length > 0 && objects.length % 2 == 0;
        for (int i = 0; i < objects.length; i = i + 2) {
            Object paramValue = objects[i + 1];
            if (paramValue == null)
                throw new StorageException(objects[i].toString() + " не может быть null");
            // Strings are trimmed first, so "  " is rejected like "". Values that are not strings
            // are checked only for null.
            if (paramValue instanceof String && ((String) paramValue).trim().equalsIgnoreCase(""))
                throw new StorageException(objects[i].toString() + " не может быть пустой или состоящей только из пробельных символов строкой");
        }
    }

    /**
     * Treats null and a zero-length array alike as empty.
     */
    public static boolean isArrayEmpty(long[] array) {
        return array == null || array.length == 0;
    }

    public static void checkStringsForWhiteSpaces(String... strings) throws StorageException {
        assert strings.length > 0 && strings.length % 2 == 0;
        for (int i = 0; i < strings.length; i = i + 2) {
            String paramValue = strings[i + 1];
            // Passes only if the value already equals its DataConverter.trim form. Uses the same
            // (name, value) pair layout as above.
            if (!paramValue.equals(DataConverter.trim(paramValue)))
                throw new StorageException(strings[i] + " не должен содержать начальных и конечных пробельных символов (для их удаления необходимо использовать метод DataConverter.trim())");
        }
    }

    public static boolean equalsToSome(String patternString, String... comparedStrings) {
        return equalsToSome(patternString, false, comparedStrings);
    }

    /**
     * Returns true on the first match. An empty list of compared strings gives false.
     */
    public static boolean equalsToSome(String patternString, boolean ignoreCase, String... comparedStrings) {
        for (String str : comparedStrings) {
            if (ignoreCase) {
                if (patternString.equalsIgnoreCase(str))
                    return true;
            } else {
                if (patternString.equals(str))
                    return true;
            }
        }
        return false;
    }

}
