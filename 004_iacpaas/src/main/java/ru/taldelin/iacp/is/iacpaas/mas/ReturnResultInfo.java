/*
 * Outcome of one production-block run: either failure details, or parallel message and agent id
 * arrays, plus the node and sender.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.BlockProductException;

public class ReturnResultInfo {

    public boolean isFailure;

    public String failureInfo;
    public BlockProductException failureInfoEx;

    public long[] messages;
    public long[] agents;

    public long nodeId;
    public long sender;
}
