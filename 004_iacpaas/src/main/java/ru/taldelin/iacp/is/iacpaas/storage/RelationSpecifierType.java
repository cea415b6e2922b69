package ru.taldelin.iacp.is.iacpaas.storage;

/**
 * Спецификаторы типа отношения. Определяют некоторое отношение между
 * целевыми объектами и действия, которые надо выполнить при копировании концепта
 * при условии, что у него есть такая связка.
 */
public enum RelationSpecifierType {

    /**
     * Declaration order must match the ids in RelationSpecifierTypeValues (0 to 11), because
     * translate indexes values() by id. Reordering or inserting a constant remaps every stored
     * specifier.
     */
    COPY(RelationSpecifierTypeValues.COPY) {
        @Override
        public String toString() {
            // toString gives the bare symbol. A bracketed symbol marks the optional (_MM) variant
            // of the same specifier.
            return "=";
        }

        @Override
        public String toHumanString() {
            // Unbracketed forms start with a space so the symbol sits in the second column, where
            // it sits inside the brackets of "[=]".
            return " = (копия)";
        }

        // prompt carries no @Override, yet it implements the abstract method declared below, so
        // every constant must supply it.
        public String prompt() {
            return "копия";
        }
    },
    COPY_MM(RelationSpecifierTypeValues.COPY_MM) {
        @Override
        public String toString() {
            return "[=]";
        }

        @Override
        public String toHumanString() {
            return "[=] (возможное отсутствие)";
        }

        public String prompt() {
            return "возможное отсутствие";
        }
    },
    EXACTLY_ONE(RelationSpecifierTypeValues.EXACTLY_ONE) {
        @Override
        public String toString() {
            return "!";
        }

        @Override
        public String toHumanString() {
            return " ! (в точности один)";
        }

        public String prompt() {
            return "в точности один";
        }
    },
    EXACTLY_ONE_MM(RelationSpecifierTypeValues.EXACTLY_ONE_MM) {
        @Override
        public String toString() {
            return "[!]";
        }

        @Override
        public String toHumanString() {
            return "[!] (ноль или один)";
        }

        public String prompt() {
            return "ноль или один";
        }
    },
    NOT_EMPTY_LIST(RelationSpecifierTypeValues.NOT_EMPTY_LIST) {
        @Override
        public String toString() {
            return "*";
        }

        @Override
        public String toHumanString() {
            return " * (непустой кортеж)";
        }

        public String prompt() {
            return "непустой кортеж";
        }
    },
    NOT_EMPTY_LIST_MM(RelationSpecifierTypeValues.NOT_EMPTY_LIST_MM) {
        @Override
        public String toString() {
            return "[*]";
        }

        @Override
        public String toHumanString() {
            return "[*] (возможно пустой кортеж)";
        }

        public String prompt() {
            return "возможно пустой кортеж";
        }
    },
    /**
     * PROXY and NOT_EMPTY_SET_ALTERNATIVES have no bracketed variant and fall in none of the group
     * checks below, isFacultativeSp included.
     */
    PROXY(RelationSpecifierTypeValues.PROXY) {
        @Override
        public String toString() {
            return "~";
        }

        @Override
        public String toHumanString() {
            return " ~ (пропуск)";
        }

        public String prompt() {
            return "пропуск";
        }
    },
    NOT_EMPTY_SET_ALTERNATIVES(RelationSpecifierTypeValues.NOT_EMPTY_SET_ALTERNATIVES) {
        @Override
        public String toString() {
            return "#";
        }

        @Override
        public String toHumanString() {
            return " # (непустое множество альтернатив)";
        }

        public String prompt() {
            return "непустое множество альтернатив";
        }
    },
    NOT_EMPTY_SEQ(RelationSpecifierTypeValues.NOT_EMPTY_SEQ) {
        @Override
        public String toString() {
            return "^";
        }

        @Override
        public String toHumanString() {
            return " ^ (непустая последовательность)";
        }

        public String prompt() {
            return "непустая последовательность";
        }
    },
    NOT_EMPTY_SEQ_MM(RelationSpecifierTypeValues.NOT_EMPTY_SEQ_MM) {
        @Override
        public String toString() {
            return "[^]";
        }

        @Override
        public String toHumanString() {
            return "[^] (возможно пустая последовательность)";
        }

        public String prompt() {
            return "возможно пустая последовательность";
        }
    },
    NOT_EMPTY_SET(RelationSpecifierTypeValues.NOT_EMPTY_SET) {
        @Override
        public String toString() {
            return "+";
        }

        @Override
        public String toHumanString() {
            return " + (непустая цепь)";
        }

        public String prompt() {
            return "непустая цепь";
        }
    },
    NOT_EMPTY_SET_MM(RelationSpecifierTypeValues.NOT_EMPTY_SET_MM) {
        @Override
        public String toString() {
            return "[+]";
        }

        @Override
        public String toHumanString() {
            return "[+] (возможно пустая цепь)";
        }

        public String prompt() {
            return "возможно пустая цепь";
        }
    };

    /**
     * Stored form of the specifier. It equals ordinal() only while the order above matches
     * RelationSpecifierTypeValues.
     */
    public final byte id;

    private RelationSpecifierType(byte id) {
        this.id = id;
    }

    /**
     * There is no range check: a byte outside 0..11, any negative value included, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static RelationSpecifierType translate(byte sp) {
        return values()[sp];
    }

    /**
     * Проверка спецификатора на принадлежность к списку спецификаторов копирования:
     * = или [=]
     *
     * @param spType тип спецификатора
     * @return true - если спецификатор принадлежит списку спецификаторов копирования
     */
    public static boolean isCopySp(RelationSpecifierType spType) {
        // Comparison is by reference, so a null spType yields false here and in the other group
        // checks.
        return (spType == COPY || spType == COPY_MM);
    }

    /**
     * Проверка спецификатора на принадлежность к списку спецификаторов копирования исключительно одного объекта:
     * ! или [!]
     *
     * @param spType тип спецификатора
     * @return true - если спецификатор принадлежит списку спецификаторов копирования исключительно одного объекта
     */
    public static boolean isOneSp(RelationSpecifierType spType) {
        return (spType == EXACTLY_ONE || spType == EXACTLY_ONE_MM);
    }

    /**
     * Проверка спецификатора на принадлежность к списку спецификаторов обработки множеств:
     * + или [+]
     *
     * @param spType тип спецификатора
     * @return true - если спецификатор принадлежит списку спецификаторов обработки множеств
     */
    public static boolean isSetSp(RelationSpecifierType spType) {
        return (spType == NOT_EMPTY_SET || spType == NOT_EMPTY_SET_MM);
    }

    /**
     * Проверка спецификатора на принадлежность к списку спецификаторов обработки последовательностей:
     * ^ или [^]
     *
     * @param spType тип спецификатора
     * @return true - если спецификатор принадлежит списку спецификаторов обработки последовательностей
     */
    public static boolean isSeqSp(RelationSpecifierType spType) {
        return (spType == NOT_EMPTY_SEQ || spType == NOT_EMPTY_SEQ_MM);
    }

    /**
     * Проверка спецификатора на принадлежность к списку спецификаторов обработки списков (кортежей):
     * * или [*]
     *
     * @param spType тип спецификатора
     * @return true - если спецификатор принадлежит списку спецификаторов обработки списков (кортежей)
     */
    public static boolean isListSp(RelationSpecifierType spType) {
        return (spType == NOT_EMPTY_LIST || spType == NOT_EMPTY_LIST_MM);
    }

    /**
     * Проверка, является ли заданный спецификатор парным к данному
     * (факультативным вариантом нефакультативного или наоборот): например, = и [=]
     *
     * @param spType тип спецификатора
     * @return true - если спецификаторы различны и принадлежат одному списку спецификаторов
     */
    public boolean isContraSp(RelationSpecifierType spType) {
        return this != spType && ((isCopySp(this) && isCopySp(spType))
                || (isOneSp(this) && isOneSp(spType))
                || (isListSp(this) && isListSp(spType))
                || (isSeqSp(this) && isSeqSp(spType))
                || (isSetSp(this) && isSetSp(spType)));
    }

    /**
     * Проверка спецификатора на принадлежность к списку факультативных спецификаторов(возможных):
     *
     * @param spType тип спецификатора
     * @return true - если спецификатор является факультативным
     */
    public static boolean isFacultativeSp(RelationSpecifierType spType) {
        // Exactly the five bracketed constants. A new optional variant must be added here, or this
        // check returns false for it.
        return (spType == COPY_MM
                || spType == EXACTLY_ONE_MM
                || spType == NOT_EMPTY_SET_MM
                || spType == NOT_EMPTY_SEQ_MM
                || spType == NOT_EMPTY_LIST_MM);
    }

    /**
     * Перевод спецификатора типа относительно отношения в строку для визуального интерфейса пользователя
     *
     * @return строковое представление спецификатора
     */
    public abstract String toHumanString();

    /**
     * Перевод спецификатора типа относительно отношения в краткую строку-подсказку
     *
     * @return краткое строковое представление спецификатора
     */
    public abstract String prompt();
}
