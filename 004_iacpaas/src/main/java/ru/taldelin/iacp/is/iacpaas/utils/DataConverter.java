package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Класс для преобразования типов данных ядра платформы
 *
 */
public class DataConverter
{
	/**
	 * Accepts four fixed-width forms, checked from longest to shortest. matches() needs the whole
	 * string to fit, so extra text is rejected. A null argument throws NullPointerException.
	 * Fields are read at fixed offsets: day 0-2, month 3-5, year 6-10, hour 11-13, minute 14-16,
	 * second 17-19, millisecond 20-23. The default time zone is used.
	 */
	public static Date str2date(String stringedDate)
	{
		// лексические шаблоны и соответствующие им шаблоны строкового представления даты
		String fullDateTimeRegExp = "\\d{2}\\.\\d{2}\\.\\d{4}-\\d{2}:\\d{2}:\\d{2}\\.\\d{3}";
		String dateTimeNoMillisecRegExp = "\\d{2}\\.\\d{2}\\.\\d{4}-\\d{2}:\\d{2}:\\d{2}";
		String dateTimeNoSecRegExp = "\\d{2}\\.\\d{2}\\.\\d{4}-\\d{2}:\\d{2}";
		String dateNoTimeRegExp = "\\d{2}\\.\\d{2}\\.\\d{4}";
		
		String fullDateTimeTemplateStr = "ДД.ММ.ГГГГ-чч:мм:сс.ссс";
		String dateTimeNoMillisecTemplateStr = "ДД.ММ.ГГГГ-чч:мм:сс";
		String dateTimeNoSecTemplateStr = "ДД.ММ.ГГГГ-чч:мм";
		String dateNoTimeTemplateStr = "ДД.ММ.ГГГГ";
		
		// если дата имеет вид [ДД.ММ.ГГГГ-чч:мм:сс.ссс]...
		if (stringedDate.matches(fullDateTimeRegExp))
		{
			Calendar calendar = new GregorianCalendar();
			// With strict checking, an impossible date such as 31.02.2021 throws
			// IllegalArgumentException in getTime() instead of rolling over into March.
			calendar.setLenient(false);
			// Clearing removes the current time, so fields that are not set, such as seconds and
			// milliseconds, stay zero.
			calendar.clear();
			
			// YEAR
			calendar.set(Integer.parseInt(stringedDate.substring(6, 10)),
			// MONTH
					Integer.parseInt(stringedDate.substring(3, 5)) - 1,
			// DATE
					Integer.parseInt(stringedDate.substring(0, 2)),
			// HOUR
					Integer.parseInt(stringedDate.substring(11, 13)),
			// MINUTES
					Integer.parseInt(stringedDate.substring(14, 16)),
			// SECONDS
					Integer.parseInt(stringedDate.substring(17, 19)));
			
			// MILLISECS
			Date date = calendar.getTime();
			// Milliseconds are added to the epoch value. For example, 01.02.2020-10:20:30.045
			// gives the time at 10:20:30 plus 45 ms.
			return new Date(date.getTime() + Integer.parseInt(stringedDate.substring(20, 23)));
		}
		
		// если дата имеет вид [ДД.ММ.ГГГГ-чч:мм:сс]...
		if (stringedDate.matches(dateTimeNoMillisecRegExp))
		{
			Calendar calendar = new GregorianCalendar();
			calendar.setLenient(false);
			calendar.clear();
			
			// YEAR
			calendar.set(Integer.parseInt(stringedDate.substring(6, 10)),
			// MONTH
					Integer.parseInt(stringedDate.substring(3, 5)) - 1,
			// DATE
					Integer.parseInt(stringedDate.substring(0, 2)),
			// HOUR
					Integer.parseInt(stringedDate.substring(11, 13)),
			// MINUTES
					Integer.parseInt(stringedDate.substring(14, 16)),
			// SECONDS
					Integer.parseInt(stringedDate.substring(17, 19)));
			
			return calendar.getTime();
		}
		
		// если дата имеет вид [ДД.ММ.ГГГГ-чч:мм]...
		if (stringedDate.matches(dateTimeNoSecRegExp))
		{
			Calendar calendar = new GregorianCalendar();
			calendar.setLenient(false);
			calendar.clear();
			
			// YEAR
			calendar.set(Integer.parseInt(stringedDate.substring(6, 10)),
			// MONTH
					Integer.parseInt(stringedDate.substring(3, 5)) - 1,
			// DATE
					Integer.parseInt(stringedDate.substring(0, 2)),
			// HOUR
					Integer.parseInt(stringedDate.substring(11, 13)),
			// MINUTES
					Integer.parseInt(stringedDate.substring(14, 16)));
			
			return calendar.getTime();
		}
		
		// если дата имеет вид [ДД.ММ.ГГГГ]
		if (stringedDate.matches(dateNoTimeRegExp))
		{
			Calendar calendar = new GregorianCalendar();
			calendar.setLenient(false);
			calendar.clear();
			
			// Calendar months start at zero: "05" becomes 4, which is May.
			calendar.set(Integer.parseInt(stringedDate.substring(6, 10)),
					Integer.parseInt(stringedDate.substring(3, 5)) - 1,
					Integer.parseInt(stringedDate.substring(0, 2)));
			
			return calendar.getTime();
		}
		
		// если заданное значение не соответствует ни одному из заданных шаблонов...
		throw new IllegalArgumentException("Задано недопустимое значение '" + stringedDate
				+ "' типа '" + ValueType.DATE.toHumanString() + "' (допустимыми значениями "
				+ "являются значения в одном из следующих форматов: '"
				+ fullDateTimeTemplateStr + "', '"
				+ dateTimeNoMillisecTemplateStr + "', '"
				+ dateTimeNoSecTemplateStr + "', '"
				+ dateNoTimeTemplateStr + "')");
	}
	
	/**
	 * Always gives the longest form, e.g. 05.03.2021-07:08:09.010, in the default time zone. Years
	 * above 9999 come out longer than four digits.
	 */
	public static String date2str(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return addZeroes(calendar.get(Calendar.DATE), 2) + "."
				+ addZeroes(calendar.get(Calendar.MONTH) + 1, 2) + "."
				+ addZeroes(calendar.get(Calendar.YEAR), 4) + "-"
				+ addZeroes(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ addZeroes(calendar.get(Calendar.MINUTE), 2) + ":"
				+ addZeroes(calendar.get(Calendar.SECOND), 2) + "."
				+ addZeroes(calendar.get(Calendar.MILLISECOND), 3);
	}
	
	public static String date2strNoMillisec(Date date)
	{
		String strDate = date2str(date);
		// Drops the ".mmm" tail (4 characters): 05.03.2021-07:08:09.010 becomes
		// 05.03.2021-07:08:09.
		return strDate.substring(0, strDate.length()-4);
	}
	
	public static String date2strNoSec(Date date)
	{
		String strDate = date2strNoMillisec(date);
		// Drops ":ss" (3 characters), giving 05.03.2021-07:08.
		return strDate.substring(0, strDate.length()-3);
	}
	
	public static String date2strNoTime(Date date)
	{
		String strDate = date2strNoSec(date);
		// Drops "-hh:mm" (6 characters), giving 05.03.2021.
		return strDate.substring(0, strDate.length()-6);
	}
	
	/**
	 * Pads on the left with zeros up to length; a longer value is returned unchanged, e.g. (7, 3)
	 * gives "007".
	 */
	private static String addZeroes(long longValue, int length)
	{
		StringBuilder strValue = new StringBuilder(String.valueOf(longValue));
		while (strValue.length() < length)
			strValue.insert(0, "0");
		return strValue.toString();
	}
	
	private static String addZeroes(int intValue, int length)
	{
		return addZeroes((long)intValue, length);
	}
	
	/**
	 * Получить строковое значение терминального концепта, типизированное в любой тип всегда возвращает строку
	 * @param concept Концепт
	 * @return Строковое значение терминального концепта, типизированного в любой тип всегда возвращает строку
	 */
	public static String getConceptStringedValue(IConcept concept) throws StorageException
	{
		// Returns null for a missing concept or value. The casts below expect the Java type that
		// matches the value type; any other type throws ClassCastException.
		if (concept == null || concept.getValue() == null)
			return null;
		switch (concept.getValueType())
		{
			case STRING :
				return (String)concept.getValue();
			case INTEGER :
				return Long.toString((Long)concept.getValue());
			case REAL :
				return Double.toString((Double)concept.getValue());
			case BOOLEAN :
				return Boolean.toString((Boolean)concept.getValue());
			case DATE :
				return DataConverter.date2str((Date)concept.getValue());
			case BLOB :
				return ((Blob)concept.getValue()).toString();
			default :
				// Value types not listed above give an empty string, not null.
				return "";
		}
	}
	
	/**
	 * Получить строковое значение произвольного объекта
	 * @param value Значение
	 * @return Строковое значение произвольного объекта
	 */
	public static String getStringedValue(Object value)
	{
		if (value == null)
			return null;
		else if (value instanceof Date)
			return DataConverter.date2str((Date)value);
		else
			return value.toString();
	}
	
	/**
	 * Получить имя концепта или его строковое значение если данный концепт терминальный
	 * @param concept Концепт-источник значения или имени
	 * @return Полученное имя или строковое значение
	 * @throws StorageException в случае возникновения ошибки
	 */
	public static String getConceptNameOrStringedValue(IConcept concept) throws StorageException
	{
		if (concept == null)
			return null;
		// Terminal value concepts give their value as text; all other concepts give their name.
		return (concept.getType() == ConceptType.TERMINAL_VALUE) ?
				getConceptStringedValue(concept) : concept.getName();
	}
	
	/**
	 * Убирает все ведущие и хвостовые пробельные символы из строки
	 * @param s Строка
	 * @return Новая строка без ведущих и/или хвостовых пробельных символов
	 */
	public static String trim(String s)
	{
		if (s == null)
			return null;
		return s.replaceAll("(^\\h*)|(\\h*$)", "");
	}
	
	/**
	 * Разбивает строку с помощью пробелов, запятой и точки с запятой
	 * @param s Многостроковая строка
	 * @return Массив соответствующих значений
	 */
	public static String[] split(String s)
	{
		// Semicolons and commas are replaced first, together with the whitespace around them, so
		// "a ; b" gives one separator, not three. A "/" already in the text also splits. "a,,b"
		// gives ["a", "", "b"]. Trailing empty items are dropped by split. A leading line break
		// survives trim and produces an empty first item. A null argument throws
		// NullPointerException.
		return trim(s).replaceAll("\\s*;\\s*", "/")
			.replaceAll("\\s*,\\s*", "/")
			.replaceAll("\\s+", "/").split("/");
	}
}
