/*
 * Declares JNI entry points for the central node. initDispatcher returns a dispatcher handle that
 * every other call takes. The calls wait for work nodes, start production blocks on them and
 * collect results, and the test methods exchange ping and pong.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

abstract class NativeCentralNodeConnector extends Connector {
    protected native long initDispatcher(int workNodeCount);
    protected native void internalWaitWorkNodeConnecting(long dispatcher);

    protected native void internalRunProductionBlock(long dispatcher, long workNodeId, long ptcbInst, long prevPtcbStInst, long ptcbA2St, long ptcbA2StIn);

    protected native long[] internalGetWorkNodeIds(long dispatcher);
    protected native long[] internalGetFreeWorkNodeIds(long dispatcher);
    protected native ReturnResultInfo internalWaitResult(long dispatcher);

    protected native void test_internalPong(long dispatcher, long workNodeId);
    protected native long test_internalWaitPing(long dispatcher);
}
