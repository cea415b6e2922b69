package ru.taldelin.iacp.is.iacpaas.mas.aist;

import ru.taldelin.iacp.is.iacpaas.storage.ValueType;

/**
 * Лексема, выделенная сканером: тип (0 - константа, 1 - идентификатор, 2 - элемент конкретного
 * синтаксиса), текст и, для константы, тип её значения.
 */
public class Token {
    private int type;
    private Object value;
    private ValueType constantType;

    public Token(int type, Object value, ValueType constantType) {
        this.type = type;
        this.value = value;
        this.constantType = constantType;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public ValueType getConstantType() {
        return constantType;
    }
}
