package ru.taldelin.iacp.is.iacpaas.mas;

/**
 * How agents are placed: threads in one process, or separate processes.
 */
public enum RunStyle {
    /** все агенты работают в одном процессе, но в разных потоках */
    THREADED,
    
    THREADED_WITHOUT_NATIVE,
    
    /** все агенты работают в разных процессах, которые запускаются автоматом */
    SEPARATE_PROCESSES_WITH_AUTORUN,
    
    /** все агенты работают в разных процессах, которые запускаются вручную */
    SEPARATE_PROCESSES
    
}
