/*
 * Mutable holder for the four ids needed to run one production block; the no-argument constructor
 * leaves them all zero.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

public class ProductionBlockInfo {

    public long agentPtrId;
    public long messageId;
    public long senderPtrId;
    public long runningAuthorityId;
    
    public ProductionBlockInfo() {}

    public ProductionBlockInfo(long agentPtrId, long messageId, long senderPtrId, long runningAuthorityId) {
        this.agentPtrId = agentPtrId;
        this.messageId = messageId;
        this.senderPtrId = senderPtrId;
        this.runningAuthorityId = runningAuthorityId;
    }
    
}
