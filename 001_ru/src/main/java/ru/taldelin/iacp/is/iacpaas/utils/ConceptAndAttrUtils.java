package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;

/**
 * Вспомогательные операции над понятиями, их атрибутами и отношениями.
 * Преобразования значений (строковые значения, даты) наследуются от {@link DataConverter},
 * так что обе записи вызова обслуживаются одной реализацией.
 */
public class ConceptAndAttrUtils extends DataConverter {

	/**
	 * Разбиение отношений: {@code notRefOnlyRelations} - отношения, порождённые не по
	 * метаотношениям с ограничителем "только ссылка".
	 */
	public static class SelectedRelations {
		public final IRelationInt[] notRefOnlyRelations;

		SelectedRelations(IRelationInt[] notRefOnlyRelations) {
			this.notRefOnlyRelations = notRefOnlyRelations;
		}
	}

	/**
	 * Экранирование строки для записи внутри строкового литерала JSON (без обрамляющих кавычек);
	 * null даёт пустую строку
	 */
	public static String forJSON(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Существует ли в хранилище объект (инфоресурс, понятие, отношение) с заданным идентификатором
	 */
	public static boolean exists(long id) throws StorageException {
		return CacheObject.exists(id);
	}

	/**
	 * Разбор шестнадцатеричной записи байтов (в виде, который даёт {@code Blob.toString()})
	 */
	public static byte[] getByteArray(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Является ли набор отношений набором альтернатив: метаотношение отношений (порождённых
	 * по отношению к понятию ИРУО "описать вариант альтернативы") имеет спецификатор
	 * {@link RelationSpecifierType#NOT_EMPTY_SET_ALTERNATIVES}
	 */
	public static boolean isSetOfAlternatives(IRelation[] relations) throws StorageException {
		return relations.length > 0 && RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES
				== ((IRelationInt) relations[0]).getMetaRelation().getEndSp();
	}

	/**
	 * Группы отношений с одинаковым понятием-началом (в порядке первого появления)
	 */
	public static Collection<List<IRelationInt>> getRelationsWithSameBeginConcepts(IRelationInt[] relations)
			throws StorageException {
		Map<Long, List<IRelationInt>> groups = new LinkedHashMap<>();
		for (IRelationInt relation : relations) {
			long beginId = ((IConceptInt) relation.getBegin()).getId();
			groups.computeIfAbsent(beginId, k -> new ArrayList<>()).add(relation);
		}
		return groups.values();
	}

	/**
	 * Для каждого метаотношения из списка - отношения, порождённые по нему
	 * (ключ - идентификатор метаотношения, порядок - порядок списка)
	 */
	public static Map<Long, List<IRelationInt>> getRelationsWithSameMetaRelation(List<IRelationInt> metaRelations)
			throws StorageException {
		Map<Long, List<IRelationInt>> result = new LinkedHashMap<>();
		for (IRelationInt metaRelation : metaRelations)
			result.put(metaRelation.getId(), new ArrayList<>(Arrays.asList(metaRelation.getGeneratedRelations())));
		return result;
	}

	/**
	 * Отбор отношений, порождённых не по метаотношениям с ограничителем "только ссылка"
	 */
	public static SelectedRelations selectRelations(IRelationInt[] relations) throws StorageException {
		List<IRelationInt> notRefOnly = new ArrayList<>();
		for (IRelationInt relation : relations)
			if (!relation.getMetaRelation().mustCreateLink())
				notRefOnly.add(relation);
		return new SelectedRelations(notRefOnly.toArray(new IRelationInt[0]));
	}

	/**
	 * Действия перед удалением отношения, порождённого по метаотношению-последовательности:
	 * элементы последовательности того же понятия-начала с номерами больше номера удаляемого
	 * уменьшают номер на единицу (номер - имя нетерминала или целое значение терминала).
	 */
	public void performPredeleteActions(long relationId, long metaRelationId) throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final Cache cache = Cache.getInstance();
			final long beginId = cache.getRelationBeginId(1, relationId);
			final Long deletedNumber = getSeqNumber(cache, cache.getRelationEndId(1, relationId));
			if (deletedNumber == null)
				return;
			for (long rid : cache.getOutcomingRelationsIds(1, beginId)) {
				if (rid == relationId || cache.getMetaRelationId(1, rid) != metaRelationId)
					continue;
				final long endId = cache.getRelationEndId(1, rid);
				final Long number = getSeqNumber(cache, endId);
				if (number == null || number <= deletedNumber)
					continue;
				if (cache.getConceptType(1, endId) == 1)
					cache.setConceptName(1, endId, String.valueOf(number - 1));
				else
					cache.setConceptTerminalValueValue(1, endId, number - 1);
			}
		} finally {
			wl.unlock();
		}
	}

	/** Номер элемента последовательности, или null, если понятие номера не содержит */
	private static Long getSeqNumber(Cache cache, long conceptId) throws StorageException {
		final Object number = cache.getConceptType(1, conceptId) == 1
				? getStringedValue(cache.getConceptName(1, conceptId))
				: cache.getConceptTerminalValueValue(1, conceptId);
		if (number instanceof Long)
			return (Long) number;
		try {
			return number == null ? null : Long.valueOf(number.toString().trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
