/*
 * Declares JNI entry points for a work node. Through a dispatcher handle it waits for production
 * blocks, then reports id arrays or a failure text; the test methods pair with the central node's
 * ping and pong.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

abstract class NativeWorkNodeConnector extends Connector {
    protected native long initDispatcher(long dispatcher, int workNodeCount);
    protected native ProductionBlockInfo internalWaitRunProductionBlock(long dispatcher);
    protected native void internalReturnResult(long dispatcher, long[] physicalIds, long[] logicalIds);
    protected native void internalReturnFailResult(long dispatcher, String details);

    protected native long internalGetId(long dispatcher);
    protected native void test_internalPing(long dispatcher);
    protected native void test_internalWaitPong(long dispatcher);
}
