package ru.taldelin.iacp.is.iacpaas.mas.aist.utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import ru.taldelin.iacp.is.iacpaas.mas.aist.CFLanguage;
import ru.taldelin.iacp.is.iacpaas.mas.aist.StorkException;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

/**
 * Вспомогательные методы парсера и организатора грамматики.
 */
public class AistHelper {

    /**
     * Случайное имя (буквы и цифры), не совпадающее с именами понятий метаинформации.
     */
    public static String generateRandomString() {
        return "S" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Метаотношение, по которому от понятия можно породить понятие для элемента грамматики:
     * среди метаотношений, по которым ещё возможно порождение, ищется то, что ведёт к
     * метапонятию элемента (по его conceptId), иначе - к метапонятию с именем прототипа элемента.
     * Null, если такого нет.
     */
    public static IRelation getPotentialMetaRelation(IConceptGenerator conceptGenerator, CFLanguage.CFGrammar.Elem elem)
            throws StorageException {
        IRelation[] metaRelations = conceptGenerator.getPotentialMetaRelations();
        String conceptId = elem.getConceptId();
        if (conceptId != null) {
            long id = Long.parseLong(conceptId);
            for (IRelation metaRelation : metaRelations) {
                if (metaRelation.getEnd().is(id))
                    return metaRelation;
            }
        }
        for (IRelation metaRelation : metaRelations) {
            if (DataConverter.getConceptNameOrStringedValue(metaRelation.getEnd()).equals(elem.getPrototypeName()))
                return metaRelation;
        }
        return null;
    }

    /**
     * Значение понятия-терминала из текста лексемы по типу значения метапонятия.
     */
    public static Object stringedValueToObject(String value, ValueType valueType) throws StorkException {
        try {
            switch (valueType) {
                case STRING:
                    return value;
                case INTEGER:
                    return Long.parseLong(value);
                case REAL:
                    return Double.parseDouble(value);
                case BOOLEAN:
                    if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
                        throw new IllegalArgumentException(value);
                    return Boolean.parseBoolean(value);
                case DATE:
                    return DataConverter.str2date(value);
                case BLOB:
                    return new Blob("blob.dat", value.getBytes(StandardCharsets.UTF_8));
                default:
                    throw new StorkException("Недопустимый тип значения '" + valueType + "' для лексемы '" + value + "'");
            }
        } catch (IllegalArgumentException ex) {
            throw new StorkException("Лексема '" + value + "' не является значением типа '" + valueType.toHumanString() + "'");
        }
    }
}
