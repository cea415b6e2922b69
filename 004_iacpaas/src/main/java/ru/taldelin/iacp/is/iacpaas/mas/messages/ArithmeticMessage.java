/*
 * Test message holding four values (two operands, a sum and an explanation) inside a copy of
 * "шаблон Арифметический" placed under the message root. Every getter and setter first calls
 * getArithmeticContents, which finds that copy or creates it, so even a read on a fresh message
 * generates the template. Setters update in place: they create the valued concept only when it is
 * missing and otherwise edit its value, so repeated calls never add duplicates.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class ArithmeticMessage extends Message {

    public static final class Creator extends Message.Creator {
        public Creator (ResultCreator rc) throws MasException {
            super(rc, "Проблемно-независимая предметная область / Тестирование", "Арифметика");
        }

        /**
         * Unlike the other message creators here, it addresses the target agent by name.
         */
        public ArithmeticMessage create(String agentName) throws MasException {
            return (ArithmeticMessage) createInt(agentName);
        }
    }

    public ArithmeticMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    private IConceptGenerator getArithmeticContents() throws StorageException {
        IConceptGenerator templateContentsGeneratorAxiom = msgGen();
        // next returns a concept, cast here to a generator so values can be added beneath it; null
        // means no copy exists yet.
        IConceptGenerator templateContentsGenerator = (IConceptGenerator) templateContentsGeneratorAxiom.next("шаблон Арифметический");
        if (templateContentsGenerator == null)
            templateContentsGenerator = templateContentsGeneratorAxiom.generateCopy("шаблон Арифметический");
        return templateContentsGenerator;
    }

    public long getFirst() throws StorageException {
        // The value comes back as an Object and is unboxed from Long, so setFirst must have stored
        // the operand before it is read.
        return (Long) getArithmeticContents().nextByMeta("первое слагаемое").getValue();
    }

    public void setFirst(long number) throws StorageException {
        IConceptGenerator arithmeticContents = getArithmeticContents();
        IConcept first = arithmeticContents.nextByMeta("первое слагаемое");
        // For example, setFirst(2) followed by setFirst(5) creates the concept once and then
        // overwrites it, leaving a single value 5.
        if (first == null)
            arithmeticContents.generateWithValue("первое слагаемое", number);
        else first.getEditor(this).setValue(number);
    }

    public long getSecond() throws StorageException {
        return (Long) getArithmeticContents().nextByMeta("второе слагаемое").getValue();
    }

    public void setSecond(long number) throws StorageException {
        IConceptGenerator arithmeticContents = getArithmeticContents();
        IConcept second = arithmeticContents.nextByMeta("второе слагаемое");
        if (second == null)
            arithmeticContents.generateWithValue("второе слагаемое", number);
        else second.getEditor(this).setValue(number);
    }

    public long getSum() throws StorageException {
        return (Long) getArithmeticContents().nextByMeta("сумма").getValue();
    }

    public void setSum(long number) throws StorageException {
        IConceptGenerator arithmeticContents = getArithmeticContents();
        IConcept sum = arithmeticContents.nextByMeta("сумма");
        if (sum == null)
            arithmeticContents.generateWithValue("сумма", number);
        else sum.getEditor(this).setValue(number);
    }

    public String getExplanation() throws StorageException {
        // Cast to String, matching the type setExplanation stores.
        return (String) getArithmeticContents().nextByMeta("пояснение").getValue();
    }

    public void setExplanation(String str) throws StorageException {
        IConceptGenerator arithmeticContents = getArithmeticContents();
        IConcept explanation = arithmeticContents.nextByMeta("пояснение");
        if (explanation == null)
            arithmeticContents.generateWithValue("пояснение", str);
        else explanation.getEditor(this).setValue(str);
    }

}
