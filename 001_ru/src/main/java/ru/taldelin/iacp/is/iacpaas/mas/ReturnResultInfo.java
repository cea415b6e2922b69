/*
 * Holds the result of a production block for one node: on success the agent, message and sender
 * ids, and with isFailure the failure time, exception text, message, stack trace and
 * BlockProductException; nothing here sets or checks the fields.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.BlockProductException;

public class ReturnResultInfo {
    public long nodeId;

    public boolean isFailure;
    public long[] agents;
    public long[] messages;
    public long sender;
    public Date failureDate;
    public String failureException;
    public String failureMessage;
    public String failureStackTrace;
    public BlockProductException failureInfoEx;
}
