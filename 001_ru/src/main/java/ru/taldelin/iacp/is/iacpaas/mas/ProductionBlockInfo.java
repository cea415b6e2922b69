/*
 * Plain holder of four long ids for one production block: agent, message, sender and running
 * service; the no-argument constructor leaves all four at zero.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

public class ProductionBlockInfo {
    public long agentPtrId;
    public long messageId;
    public long senderPtrId;
    public long runningServiceId;

    public ProductionBlockInfo() {  }

    public ProductionBlockInfo(long agentPtrId, long messageId, long senderPtrId, long runningServiceId) {
        this.agentPtrId = agentPtrId;
        this.messageId = messageId;
        this.senderPtrId = senderPtrId;
        this.runningServiceId = runningServiceId;
    }
}
