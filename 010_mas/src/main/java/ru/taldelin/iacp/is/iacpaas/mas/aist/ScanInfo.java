package ru.taldelin.iacp.is.iacpaas.mas.aist;

/**
 * Результат одного шага сканера: распознанная лексема (null, если не распознана) и признак
 * достижения конца текста.
 */
public class ScanInfo {
    Token Token;
    boolean isEOF;

    ScanInfo() {
        Token = null;
        isEOF = false;
    }
}
