package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.List;

/**
 * Дает доступ к сообщениям ResultCreator извне пакета mas.
 */
public abstract class ResultMessagesGetter {
    /**
     * Returns the creator's own list, so changes made through it change rc's messages.
     */
    public static List<ResultCreator.Msg> get(ResultCreator rc) {
        return rc.messages;
    }
}
