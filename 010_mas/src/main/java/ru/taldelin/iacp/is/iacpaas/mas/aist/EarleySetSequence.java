/*
 * Stores the chart of an Earley-style parse: an indexed sequence of sets, each an ordered list of
 * states. A state pairs a grammar rule with a dot position (how many right-side elements are
 * matched) and a parent pointer (the index of the set where it started). Sets are only appended,
 * one past the last index, through addEarleyState, and each set drops states equal in rule, dot
 * and parent. Set lookups find states that expect a terminal, that have completed a given left
 * side, or that wait on a given element. The two recursion methods combine these to step from a
 * completed state back to the set where it began.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.Vector;

public class EarleySetSequence {
    public static class EarleySet {
        /**
         * Chart entry whose dotPosition runs from 0 to the rule's right-side length, where equal
         * means the rule is complete. isProcessed is left out of equals, so marking a state does
         * not let an otherwise equal state into its set.
         */
        public static class EarleyState {
            CFLanguage.CFGrammar.Rule rule;
            private int dotPosition;
            private int parentPointer;
            private boolean isProcessed;

            public EarleyState(CFLanguage.CFGrammar.Rule rule, int dotPosition, int parentPointer) {
                this.dotPosition = dotPosition;
                this.parentPointer = parentPointer;
                this.rule = rule;
                isProcessed = false;
            }

            int getDotPosition() {
                return this.dotPosition;
            }

            int getParentPointer() {
                return this.parentPointer;
            }

            void setProcessed() {
                this.isProcessed = true;
            }

            boolean isProcessed() {
                return this.isProcessed;
            }

            /**
             * Renders the state as <Left -> matched • pending, dot, parentState=p, processed=f>.
             * Elements are decorated the same way on both sides of the dot. Enumerable ones are
             * wrapped in braces led by their repeat delimiter, facultative ones get ?, proxy
             * nonterminals get square brackets, and terminals of type 1 print as Id. Example: rule
             * A -> B c with dot 1 and parent 0 gives <A -> B •c, 1, parentState=0,
             * processed=false>.
             */
            @Override
            public String toString() {
                try {
                    StringBuilder strEarleyState = new StringBuilder();
                    strEarleyState.append("<");// Начало записи Earley-состояния
                    strEarleyState.append(rule.getLeftSide().getValue()).append(" -> ");// Левая часть состояния
                    for (int i = 0; i < dotPosition; ++i) {// Пройденная правая часть состояния
                        CFLanguage.CFGrammar.Elem elem = rule.getRightSideElement(i);
                        String facultativeSymbol = "";// Символ, означающий необязательность символа
                        String enumerableOpenSymbol = "";// Символы, означающие повторяемость символа - { и }
                        String enumerableCloseSymbol = "";
                        String repeatDelimiterSymbol = "";// Символ-разделитель повторяемых символов
                        String proxyOpenSymbol = "";// Скобки проксируемого нетерминала [ и ]
                        String proxyCloseSymbol = "";

                        if (elem.isEnumerable()) {// Символ повторяем
                            enumerableOpenSymbol = "{";
                            enumerableCloseSymbol = "}";
                            repeatDelimiterSymbol = elem.getRepeatDelimeter();
                        }

                        if (elem.isFacultative())// Символ необязательный
                            facultativeSymbol = "?";

                        if (elem.sort == 0) {// Нетерминалы
                            if (elem.isProxy()) {// Символ проксируемый
                                proxyOpenSymbol = "[";
                                proxyCloseSymbol = "]";
                            }

                            // For an enumerable element with delimiter ";" this gives "{; X} ",
                            // and if it is also facultative, "{; X? } ". Every element ends with a
                            // space.
                            strEarleyState.append(enumerableOpenSymbol).append(repeatDelimiterSymbol).append("".equals(repeatDelimiterSymbol) ? "" : " ").append(proxyOpenSymbol).append(elem.value).append(proxyCloseSymbol).append(facultativeSymbol).append("".equals(facultativeSymbol) || "".equals(enumerableCloseSymbol) ? "" : " ").append(enumerableCloseSymbol).append(" ");
                        }
                        else {
                            if (elem.terminalType != 1) {// Лексемы, кроме идентификаторов
                                strEarleyState.append(enumerableOpenSymbol).append(repeatDelimiterSymbol).append("".equals(repeatDelimiterSymbol) ? "" : " ").append(elem.value).append(facultativeSymbol).append("".equals(facultativeSymbol) || "".equals(enumerableCloseSymbol) ? "" : " ").append(enumerableCloseSymbol).append(" ");
                            }
                            else //  Идентификаторы
                                strEarleyState.append("Id").append(" ");
                        }
                    }
                    strEarleyState.append("•");// Точка
                    for (int i = dotPosition; i < rule.getRightSideLength(); ++i) {// Непройденная правая часть состояния
                        CFLanguage.CFGrammar.Elem elem = rule.getRightSideElement(i);
                        String facultativeSymbol = "";
                        String enumerableOpenSymbol = "";
                        String enumerableCloseSymbol = "";
                        String repeatDelimiterSymbol = "";
                        String proxyOpenSymbol = "";
                        String proxyCloseSymbol = "";

                        if (elem.isEnumerable()) { // Повторение
                            enumerableOpenSymbol = "{";
                            enumerableCloseSymbol = "}";
                            repeatDelimiterSymbol = elem.getRepeatDelimeter();
                        }

                        if (elem.isFacultative()) {
                            facultativeSymbol = "?";
                        }

                        if (elem.sort == 0) {// Нетерминалы
                            if (elem.isProxy()) { // Проксируемая
                                proxyOpenSymbol = "[";
                                proxyCloseSymbol = "]";
                            }

                            strEarleyState.append(enumerableOpenSymbol).append(repeatDelimiterSymbol).append("".equals(repeatDelimiterSymbol) ? "" : " ").append(proxyOpenSymbol).append(elem.value).append(proxyCloseSymbol).append(facultativeSymbol).append("".equals(facultativeSymbol) || "".equals(enumerableCloseSymbol) ? "" : " ").append(enumerableCloseSymbol).append(" ");
                        }
                        else {
                            if (elem.terminalType != 1) // Лексемы
                                strEarleyState.append(enumerableOpenSymbol).append(repeatDelimiterSymbol).append("".equals(repeatDelimiterSymbol) ? "" : " ").append(elem.value).append(facultativeSymbol).append("".equals(facultativeSymbol) || "".equals(enumerableCloseSymbol) ? "" : " ").append(enumerableCloseSymbol).append(" ");
                            else // Идентификаторы
                                strEarleyState.append("Id").append(" ");
                        }
                    }

                    // The final space is trimmed unless the dot came last, as in a completed rule,
                    // which renders as "A -> B •".
                    if (strEarleyState.charAt(strEarleyState.length() - 1) != '•')// Конец правой части - точка,
                        strEarleyState.deleteCharAt(strEarleyState.length() - 1);// иначе удаление последнего пробела

                    strEarleyState.append(", ").append(dotPosition);// Номер позиции условной точки
                    strEarleyState.append(", parentState=").append(parentPointer);// Указатель расширения состояния
                    strEarleyState.append(", processed=").append(isProcessed);// Статус состояния
                    strEarleyState.append(">");// Конец записи Earley-состояния

                    return strEarleyState.toString();
                } catch (StorkException e) {
                    // Any failure reading rule elements turns the whole result into the
                    // exception's info text instead of a partial rendering.
                    return e.getInfo();
                }
            }

            /**
             * States are equal when dot, parent and rule match, and rule.equals decides whether
             * rules match. Vector.contains in addEarleyState relies on this to drop duplicates.
             */
            @Override
            public boolean equals(Object otherState) {
                if (this == otherState) {
                    return true;
                }
                if (otherState == null || getClass() != otherState.getClass()) {
                    return false;
                }
                EarleyState state = (EarleyState) otherState;
                return dotPosition == state.dotPosition && parentPointer == state.parentPointer && rule.equals(state.rule);
            }
        }

        /**
         * Insertion order is kept, and it is the index order used by getEarleyState and by the
         * numbering in toString.
         */
        private Vector<EarleyState> earleyStates;

        public EarleySet() {
            earleyStates = new Vector<EarleyState>();
        }

        public Vector<EarleyState> getEarleyStates() {
            return earleyStates;
        }

        public int size() {
            return earleyStates.size();
        }

        /**
         * Добавление Earley-состояния в набор,
         * если аналогичное состояние отсутствует.
         * @param earleyState -- добавляемое в набор Earley-состояние
         */
        void addEarleyState(EarleyState earleyState) {
            if(!earleyStates.contains(earleyState))
                earleyStates.addElement(earleyState);
        }

        /**
         * Возвращение Earley-состояния по индексу в наборе.
         * @param index - индекс в наборе требуемого Earley-состяния
         * @return требуемое Earley-состояние
         * @throws StorkException -- если индекс вне границ хранилища Earley-состояний
         */
        EarleyState getEarleyState(int index) throws StorkException {
            if(index >= 0 && index < earleyStates.size())
                return earleyStates.get(index);
            else
                throw new StorkException("Index is out of bounds in EarleySetSequence.EarleySet.getEarleyState(int)");
        }


        /**
         * Collects what the set expects next. For every state whose dot is before a terminal (sort
         * 1), it passes a lexeme type name to the result: "Id" for terminal type 1,
         * "concreteSyntax" for 2 and "Constant" for 0. Any other terminal type aborts with
         * StorkException. Completed states and states waiting on a nonterminal add nothing, and
         * several states may pass the same name.
         */
        public TerminalMatch getTerminalMatch() throws StorkException {
            TerminalMatch result = new TerminalMatch();
            for (EarleyState state : earleyStates) {
                // The length check comes first, so a completed state never reads past the end of
                // its right side.
                if (state.dotPosition < state.rule.getRightSideLength() && state.rule.getRightSideElement(state.dotPosition).sort == 1) {// Терминалы
                    switch (state.rule.getRightSideElement(state.dotPosition).terminalType) {
                        case 1:
                            result.getLexemTypeExpected("Id");
                            break;
                        case 2:
                            result.getLexemTypeExpected("concreteSyntax");
                            break;
                        case 0:
                            result.getLexemTypeExpected("Constant");
                            break;
                        default:
                            throw new StorkException("Terminal type is not defined in TerminalMatch()");
                    }
                }
            }
            return result;
        }

        /**
         * Поиск Earley-состояний с полностью проитерированными правыми частями и левой частью,
         * совпадающей с заданной.
         * @param elem -- левая часть Earley-состояния состояния
         * @return -- Earley-состояния с полностью проитерированными правыми частями и левой частью, совпадающей с заданной
         */
        Vector<EarleyState> getCompletedRuleStates(CFLanguage.CFGrammar.Elem elem) {
            Vector<EarleyState> result = new Vector<EarleyState>();
            for (EarleyState earleyState : earleyStates) {
                if (earleyState.rule.getLeftSide().isEquals(elem)) {
                    // A dot at or past the right-side length counts as complete, so an empty right
                    // side is already complete at dot 0.
                    if (earleyState.getDotPosition() >= earleyState.rule.getRightSideLength())
                        result.addElement(earleyState);
                }
            }
            return result;
        }

        /**
         * Поиск Earley-состояния, у которого элемент правой части за условной точкой
         * совпадает с заданным.
         * @param elem -- искомый элемент за условной точкой
         * @return -- первое подходящее Earley-состояние или null, если такого нет
         */
        EarleyState getDottedElementState(CFLanguage.CFGrammar.Elem elem) throws StorkException {
            for (EarleyState earleyState : earleyStates) {
                // Completed states are skipped because no element follows their dot, and the first
                // match in insertion order wins.
                if (earleyState.getDotPosition() < earleyState.rule.getRightSideLength()) {
                    if (earleyState.rule.getRightSideElement(earleyState.getDotPosition()).isEquals(elem))
                        return earleyState;
                }
            }
            return null;
        }

        /**
         * Numbers states from 1, ending each line with a comma and the last with a period, as in
         * "1. <...>," then "2. <...>."; an empty set gives an empty string.
         */
        @Override
        public String toString() {
            StringBuilder strEarleySet = new StringBuilder();
            int earleyStateNumber = 1;
            for (EarleyState earleyState : earleyStates) {// Проходимся по набору Earley-состояний
                strEarleySet.append(earleyStateNumber).append(". ").append(earleyState).append(earleyStateNumber == earleyStates.size()?".":",");
                strEarleySet.append("\n");
                ++earleyStateNumber;
            }
            return strEarleySet.toString();
        }
    }

    /**
     * Index i holds set Si, and the parent pointers in states are indexes into this vector.
     */
    private Vector<EarleySet> earleySetSequence;

    public EarleySetSequence() {
        earleySetSequence = new Vector<EarleySet>();
    }

    public Vector<EarleySet> getEarleySetSequence() {
        return earleySetSequence;
    }

    public int size() {
        return earleySetSequence.size();
    }

    /**
     * setNumber may name an existing set or the next one, so it runs from 0 to size inclusive. A
     * value equal to size appends a new set holding the state: with three sets, 3 creates S3 and 4
     * throws StorkException. In an existing set, a state equal to one already there is dropped.
     */
    public void addEarleyState(int setNumber, EarleySet.EarleyState state) throws StorkException {
        if(setNumber < 0)
            throw new StorkException("Set number " + setNumber + " negative in addEarleyState(int, EarleySet.EarleyState)");

        if(setNumber > earleySetSequence.size())
            throw new StorkException("Set number " + setNumber + " is more than by 1 greater than size of earleySetSequence in addEarleyState(int, EarleySet.EarleyState)");

        if(setNumber == earleySetSequence.size()) {
            EarleySet earleySet = new EarleySet();
            earleySetSequence.addElement(earleySet);
            earleySet.addEarleyState(state);
        }
        else {
            earleySetSequence.get(setNumber).addEarleyState(state);
        }
    }

    /**
     * Bounds-checked the same way as EarleySet.getEarleyState: an index outside 0..size-1 throws
     * StorkException.
     */
    public EarleySet getEarleySet(int index) throws StorkException {
        if(index >= 0 && index < earleySetSequence.size())
            return earleySetSequence.get(index);
        else
            throw new StorkException("Index " + index + " is out of bounds in EarleySetSequence.getEarleySet(int)");
    }

    /**
     * Picks a completed state for left side elem in set setIndex whose parent set still holds a
     * state waiting on that left side, then marks it processed. The first such candidate is taken,
     * and a later one replaces it only if it is unprocessed and starts earlier. Example: with
     * candidates whose parents are 2 then 0, both unprocessed, the call gives the parent-0 state.
     * On the next call that state is processed, so the parent-2 state is returned. Null means no
     * candidate had a waiting state, and finding no completed state at all throws StorkException.
     */
    public EarleySet.EarleyState getEarleyStateForNextRecursion(int setIndex, CFLanguage.CFGrammar.Elem elem) throws StorkException {
        if(setIndex >= 0 && setIndex < earleySetSequence.size()) {

            Vector<EarleySet.EarleyState> completedEarleyStates = earleySetSequence.get(setIndex).getCompletedRuleStates(elem);
                if (completedEarleyStates.size() == 0) {
                    throw new StorkException("States with completed rules are not found in EarleySetSequence.getEarleyStateForNextRecursion(int, CFLanguage.CFGrammar.Elem)");
                }

            EarleySet.EarleyState returnState = null;

            for (EarleySet.EarleyState state : completedEarleyStates) {
                int r = state.getParentPointer();
                // The parent pointer is used directly as an index into this sequence, so it must
                // name an existing set.
                EarleySet.EarleyState st = earleySetSequence.get(r).getDottedElementState(state.rule.getLeftSide());

                if(st != null) {
                    if (returnState == null)
                        returnState = state;
                    else if (!state.isProcessed() && state.getParentPointer() < returnState.getParentPointer()) {
                        returnState = state;
                    }
                }
            }
            if(returnState != null)
                returnState.setProcessed();

            return returnState;
        }
        else {
            throw new StorkException("Index " + setIndex + " is out of bounds in EarleySetSequence.getEarleyStateForNextRecursion(int, CFLanguage.CFGrammar.Elem)");
        }
    }

    /**
     * Steps back over one use of the first right-side element X of earleyState's rule. It finds
     * completed X states in set setIndex, and in each one's parent set r it looks for a completed
     * state of the same rule as earleyState. The first hit is returned with r as the set index to
     * continue from. The result is null if nothing matches, and StorkException is thrown if set
     * setIndex has no completed X state.
     */
    public RepetitionRecursionInfo getEarleyStateForNextRepetitionRecursion(int setIndex, EarleySet.EarleyState earleyState) throws StorkException {
        if(setIndex >= 0 && setIndex < earleySetSequence.size()) {

            Vector<EarleySet.EarleyState> completedStates = earleySetSequence.get(setIndex).getCompletedRuleStates(earleyState.rule.getRightSideElement(0));
            if (completedStates.size() == 0) {
                throw new StorkException("States with completed rules are not found in EarleySetSequence.getEarleyStateForNextRecursion(int, CFLanguage.CFGrammar.Elem)");
            }

            Vector<EarleySet.EarleyState> _complstates;
            for (EarleySet.EarleyState state : completedStates) {
                int r = state.getParentPointer();
                _complstates = earleySetSequence.get(r).getCompletedRuleStates(earleyState.rule.getLeftSide());

                    // Matching uses rule.equals, so a completed state with the same left side but
                    // a different rule is skipped.
                    for (EarleySet.EarleyState _state : _complstates) {
                        if (earleyState.rule.equals(_state.rule) && _state.getDotPosition() >= _state.rule.getRightSideLength()) {
                            return new RepetitionRecursionInfo(_state, state.getParentPointer());
                        }

                }
            }
            return null;
        }
        else {
            throw new StorkException("Index " + setIndex + " is out of bounds in EarleySetSequence.getEarleyStateForNextRecursion(int, CFLanguage.CFGrammar.Elem)");
        }
    }

    /**
     * Prints each set under a header S0, S1 and so on, then its numbered states and a blank line.
     */
    @Override
    public String toString() {
        StringBuilder strEarleySetSequence = new StringBuilder();
        int earleySetNumber = 0;
        for(EarleySet earleySet : earleySetSequence) {// Проходимся по массиву наборов Earley-состояний
            strEarleySetSequence.append("S").append(earleySetNumber).append("\n");
            strEarleySetSequence.append(earleySet);
            strEarleySetSequence.append("\n" + "\n");
            ++earleySetNumber;
        }
        return strEarleySetSequence.toString();
    }
}
