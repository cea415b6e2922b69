package ru.taldelin.iacp.is.iacpaas.transaction;

import java.util.Stack;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageOutsideStorageThreadException;

/**
 * Указатель на конкретные данные в пределах транзакции. Хранит стек предыдущих слоёв данных и
 * имеет возможность добавления новых слоёв данных в пределах той же транзакции.
 *
 * @package ru.taldelin.iacp.is.iacpaas.transaction
 */
final class LeveledDataPtr<DATA extends Data> implements DataPtr<DATA> {
    private DATA data;
    private final Stack<DATA> previous = new Stack<>();

    LeveledDataPtr(DATA data) {
        this.data = data;
    }

    /**
     * Получить данные.
     */
    @Override
    public final DATA getData() {
        return data;
    }

    /**
     * Добавить данные поверх текущих.
     *
     * @throws AssertionError если уровень новых данных меньше уровня данных, уже
     *                        находящихся в пределах транзакции.
     */
    @Override
    public final void pushData(DATA data) {
        // Layers must come in non-decreasing transaction level. A null current value (after pop
        // emptied the pointer) means the new data becomes the only layer and nothing is stacked.
        assert this.data == null || data.transactionLevel >= this.data.transactionLevel;
        if (this.data != null) {
            previous.push(this.data);
        }
        this.data = data;
    }

    /**
     * Снять верхний слой данных.
     *
     * @return true, если данных больше нет, false - в остальных случаях.
     */
    @Override
    public final boolean pop() {
        // Предыдущих слоёв нет - данные очищаются полностью.
        if (previous.empty()) {
            data = null;
            return true;
        } else {
            data = previous.pop();
            assert data != null;
            return false;
        }
    }

    /**
     * Понижает уровень транзакции текущих данных и убирает предыдущий слой, если он оказался на
     * том же уровне.
     */
    @Override
    public void commitModification() throws StorageOutsideStorageThreadException {
        // Committing moves the top layer down one level. If the layer beneath is already on that
        // level, it is superseded and dropped, so there is at most one layer per level. Example:
        // 1000 below and 1001 on top become a single 1000 layer.
        data.transactionLevel--;
        if (!previous.empty()) {
            if (previous.peek().transactionLevel == data.transactionLevel) {
                previous.pop();
            }
        }
    }

    /**
     * Создает новый указатель с копией текущих данных.
     */
    public LeveledDataPtr<DATA> cloneForNewLayer() {
        assert data != null;
        // The copy stays on the same level as the source.
        return new LeveledDataPtr<>((DATA) data.cloneForNewLayer(data.transactionLevel));
    }
}
