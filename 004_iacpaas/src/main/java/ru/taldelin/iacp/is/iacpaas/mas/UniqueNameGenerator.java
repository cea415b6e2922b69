package ru.taldelin.iacp.is.iacpaas.mas;

/**
 * Генератор уникальных имен.
 * TODO Потокобезопасность. Заменить синхронайзд блоком???
 */
class UniqueNameGenerator {
    static long n;
    
    public static String generateName() {
        return Long.toString(n++);
    }
}
