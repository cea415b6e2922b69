package ru.taldelin.iacp.is.iacpaas.mas.aist;

/**
 * Ситуация Эрли очередного повторения перечислимого правила и номер набора, на котором это
 * повторение заканчивается.
 */
public class RepetitionRecursionInfo {
    EarleySetSequence.EarleySet.EarleyState earleyState;
    int pointer;

    RepetitionRecursionInfo(EarleySetSequence.EarleySet.EarleyState earleyState, int pointer) {
        this.earleyState = earleyState;
        this.pointer = pointer;
    }
}
