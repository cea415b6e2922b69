/*
 * Maps a parse step number to the grammar element read at that step: addTerminal records it and
 * getTerminal looks it up.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.Hashtable;

/**
 * Распознанные в тексте терминалы (константы и идентификаторы) по номеру шага разбора, на котором
 * они прочитаны.
 */
public class TerminalsTable {
    private Hashtable<Integer, CFLanguage.CFGrammar.Elem> terminals;

    public TerminalsTable() {
        terminals = new Hashtable<Integer, CFLanguage.CFGrammar.Elem>();
    }

    /**
     * A second terminal for the same step replaces the first; Hashtable throws
     * NullPointerException on a null terminal.
     */
    public void addTerminal(int step, CFLanguage.CFGrammar.Elem terminal) {
        terminals.put(step, terminal);
    }

    public CFLanguage.CFGrammar.Elem getTerminal(int step) throws StorkException {
        CFLanguage.CFGrammar.Elem terminal = terminals.get(step);
        // A step with no recorded terminal is a StorkException, not a null result.
        if (terminal == null)
            throw new StorkException("В таблице терминалов отсутствует терминал, прочитанный на шаге " + step);
        return terminal;
    }
}
