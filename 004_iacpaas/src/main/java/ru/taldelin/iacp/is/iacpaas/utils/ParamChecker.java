package ru.taldelin.iacp.is.iacpaas.utils;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Класс, содержащий вспомогательные методы проверки корректности параметров функций
 * 
 */
public class ParamChecker
{
	/**
	 * Arguments alternate name, value. Only values are tested; the first null one throws, and its
	 * name is put into the message.
	 */
	public static void checkObjects(Object... objects)	throws StorageException
	{
		// The assertion runs only with -ea. Without it, an odd count fails with
		// ArrayIndexOutOfBoundsException when the last name has no value.
		assert objects.length > 0 && objects.length%2 == 0;
		for (int i=0; i<objects.length; i+=2)
		{
			Object paramValue = objects[i+1];
			if (paramValue == null)
				throw new StorageException(objects[i].toString() + " не может быть null");
		}
	}
	
	public static boolean isArrayEmpty(long[] array)
	{
		// A null array counts as empty.
		return (array == null || array.length == 0);
	}

	public static void checkObjectsAndStrings(Object... objects) throws StorageException
	{
		assert objects.length > 0 && objects.length%2 == 0;
		for (int i=0; i<objects.length; i+=2)
		{
			Object paramValue = objects[i+1];
			if (paramValue == null)
				throw new StorageException(objects[i].toString() + " не может быть null");
			// если объект является типа String и пуст либо состоит из одних пробельных символов...
			if (paramValue instanceof String && ((String)paramValue).trim().equalsIgnoreCase(""))
				throw new StorageException(objects[i].toString()
						+ " не может быть пустой или состоящей только из пробельных символов строкой");
		}
	}
	
	/**
	 * Проверяет чтобы заданные строки не содержали начальных и конечных пробельных символов
	 * @param strings Строки, подлежащие проверке (массив пар ['имя параметра-строка' => 'значение параметра-строка'])
	 * @throws StorageException в случае возникновения некорректности
	 */
	public static void checkStringsForWhiteSpaces(String... strings)
			throws StorageException
	{
		assert strings.length > 0 && strings.length%2 == 0;
		for (int i=0; i<strings.length; i+=2)
		{
			String paramValue = strings[i+1];
			// Uses DataConverter.trim, so only horizontal whitespace is reported. A trailing line
			// break passes, and a null value throws NullPointerException.
			if (!(paramValue).equals(DataConverter.trim(paramValue)))
				throw new StorageException(strings[i] + " не может содержать "
						+ "начальных и конечных пробельных символов (для их удаления "
						+ "необходимо использовать метод DataConverter.trim())");
		}
	}
	
	/**
	 * Проверяет содержится ли заданное содержимое в массиве сравнения
	 * @param patternString Строка-образец для проверки
	 * @param comparedStrings Массив строк-сравнений
	 * @return true если образец содержится в массиве сравнений и false в противном случае
	 */
	public static boolean equalsToSome(String patternString, String... comparedStrings)
	{
		return equalsToSome(patternString, false, comparedStrings);
	}
	
	/**
	 * Проверяет содержится ли заданное содержимое в массиве сравнения
	 * @param patternString Строка-образец для проверки
	 * @param ignoreCase Нужно ли игнорировать регистр?
	 * @param comparedStrings Массив строк-сравнений
	 * @return true если образец содержится в массиве сравнений и false в противном случае
	 */
	public static boolean equalsToSome(String patternString, boolean ignoreCase,
			String... comparedStrings)
	{
		// An empty list gives false. A null entry never matches. A null pattern with a non-empty
		// list throws NullPointerException.
		for (String compared : comparedStrings)
			if (ignoreCase)
			{
				if (patternString.equalsIgnoreCase(compared))
					return true;
			}
			else
			{
				if (patternString.equals(compared))
					return true;
			}
		
		return false;
	}
}
