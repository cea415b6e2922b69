/*
 * Declares the JNI entry points of a native dispatcher: pointers and ids cross as long values, a
 * production block arrives as a ProductionBlockInfo, and its outcome goes back as arrays of agent
 * and message ids, plus a failure text on failure.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

/**
 * Низкоуровневые методы для связи с нативным модулем JNI
 *
 */
abstract class NativeWorkNodeConnector extends Connector {
    protected native long initDispatcher(long dispatcherPtr, int threadsCount);


    protected native ProductionBlockInfo internalWaitRunProductionBlock(long dispatcherPtr);

    protected native void internalReturnResult(long blockPtr, long[] agents, long[] messages);

    protected native void internalReturnFailResult(long blockPtr, String failureMessage, long[] agents, long[] messages);

    protected native long internalGetId(long ptr);

    protected native void test_internalPing(long ptr);
    protected native void test_internalWaitPong(long ptr);
}
