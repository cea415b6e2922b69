package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Что ожидается в тексте на текущем шаге разбора: типы лексем ("Constant", "Id",
 * "concreteSyntax") и сами элементы конкретного синтаксиса.
 */
public class TerminalMatch {
    private Set<String> expectedLexemTypes;
    private Vector<String> concreteSyntaxElements;

    public TerminalMatch() {
        expectedLexemTypes = new HashSet<String>();
        concreteSyntaxElements = new Vector<String>();
    }

    public void setLexemTypeExpected(String lexemType) {
        expectedLexemTypes.add(lexemType);
    }

    public boolean getLexemTypeExpected(String lexemType) {
        return expectedLexemTypes.contains(lexemType);
    }

    /**
     * Повторно добавляемый элемент не дублируется.
     */
    public void addConcreteSyntaxElement(String element) {
        if (!concreteSyntaxElements.contains(element))
            concreteSyntaxElements.addElement(element);
    }

    public int getConcreteSyntaxElementsCount() {
        return concreteSyntaxElements.size();
    }

    public String getConcreteSyntaxElement(int index) {
        return concreteSyntaxElements.get(index);
    }

    /**
     * Является ли строка началом хотя бы одного из ожидаемых элементов конкретного синтаксиса.
     */
    public boolean matchConcretSyntaxPrefix(String str) {
        for (String element : concreteSyntaxElements) {
            if (element.startsWith(str))
                return true;
        }
        return false;
    }

    /**
     * Совпадает ли строка с одним из ожидаемых элементов конкретного синтаксиса.
     */
    public boolean matchConcretSyntax(String str) {
        return concreteSyntaxElements.contains(str);
    }
}
