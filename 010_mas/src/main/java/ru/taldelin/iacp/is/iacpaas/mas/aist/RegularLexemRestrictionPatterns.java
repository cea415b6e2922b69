package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.Hashtable;

import jregex.Pattern;

/**
 * Скомпилированные регулярные выражения лексических ограничений по имени типа лексемы
 * ("String", "Integer", "Real", "Id").
 */
public class RegularLexemRestrictionPatterns {
    private Hashtable<String, Pattern> patterns;

    public RegularLexemRestrictionPatterns() {
        patterns = new Hashtable<String, Pattern>();
    }

    /**
     * Повторное добавление для того же типа заменяет шаблон.
     */
    public void addPattern(String lexemTypeName, Pattern pattern) {
        patterns.put(lexemTypeName, pattern);
    }

    public Pattern getPattern(String lexemTypeName) throws StorkException {
        Pattern pattern = patterns.get(lexemTypeName);
        if (pattern == null)
            throw new StorkException("Не задан лексический шаблон для типа лексемы '" + lexemTypeName + "'");
        return pattern;
    }
}
