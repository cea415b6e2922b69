/*
 * Turns a ResultCreator's message list into a non-failure ReturnResultInfo holding parallel arrays
 * of message and agent inforesource ids.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Iterator;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;

public class ResultExtractor {
    public static ReturnResultInfo extractResultCreatorFields(ResultCreator rc){
        final long[] resultMessages;
        final long[] agents;
        resultMessages = new long[rc.messages.size()];
        agents = new long[rc.messages.size()];
        Iterator<ResultCreator.Msg> it = rc.messages.iterator();
        // The iterator and the index advance together, so for a list of three messages slots 0, 1
        // and 2 of both arrays hold the ids from the same entry.
        for (int i = 0; i < rc.messages.size(); i++){
            ResultCreator.Msg m = it.next();
            resultMessages[i] = ((IInforesourceInt)m.msg.getInforesource()).getId();
            agents[i] = ((IInforesourceInt)m.agentHandler.getAgentInforesource()).getId();
        }
        ReturnResultInfo info = new ReturnResultInfo();
        info.isFailure = false;
        info.agents = agents;
        info.messages = resultMessages;
        return info;
    }
}
