/*
 * Gives typed access to an arithmetic message: two long operands, their sum and a text
 * explanation, each stored as a valued concept under a template node in the message's generator
 * tree. Every getter and setter first finds or creates that template node, so both work on a fresh
 * message. Setters create their value concept on first use and edit it afterwards, while getters
 * expect the value to exist already.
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
	
	/**
	 * Passes the testing subject area path and the Arithmetic template name to the base creator.
	 * create casts whatever createInt returns, so it relies on the base building an
	 * ArithmeticMessage.
	 */
	public static final class Creator extends Message.Creator {
		

		public Creator(ResultCreator rc) throws MasException {
			super(rc, "Проблемно-независимая предметная область / Тестирование", "Арифметика");   
		}
				
		public ArithmeticMessage create(String agentName) throws MasException{     
			return (ArithmeticMessage) createInt(agentName);  
		}
	}

	public ArithmeticMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}
	
	// получить «Арифметические содержимое»
	private IConceptGenerator getArithmeticContents() throws StorageException {
		// Looks for the template node directly under the message root and creates it if absent, so
		// after the first call every accessor lands on the same node.
		IConceptGenerator templateContentsGeneratorRoot = msgGen();
		IConceptGenerator templateContentsGenerator = (IConceptGenerator)templateContentsGeneratorRoot.getDirectSuccessor("шаблон Арифметический", this);
		if(templateContentsGenerator == null)
			templateContentsGenerator = templateContentsGeneratorRoot.generateCopy("шаблон Арифметический");
		return templateContentsGenerator;
	}
	
	// получить «первое слагаемое» значение
	public long getFirst() throws StorageException {
		// Unboxes the stored Long. If setFirst was never called, the lookup yields null and this
		// throws; the same holds for the other getters.
		return (Long)getArithmeticContents().getDirectSuccessorByMeta("первое слагаемое", this).getValue();
	}
			
	// установить «первое слагаемое» значение
	public void setFirst(long number) throws StorageException {
		// Create-or-edit: the first call generates the concept with a boxed Long, and later calls
		// change its value in place, so only one first-operand concept exists.
		IConceptGenerator arithmeticContents = getArithmeticContents(); 
		IConcept first = arithmeticContents.getDirectSuccessorByMeta("первое слагаемое", this);
		if(first == null)
			arithmeticContents.generateWithValue("первое слагаемое", Long.valueOf(number));
		else
			first.getEditor(this).setValue(number);
	}
					
	// получить «второе слагаемое» значение
	public long getSecond() throws StorageException {
		return (Long)getArithmeticContents().getDirectSuccessorByMeta("второе слагаемое", this).getValue();
	}
			
	// установить «второе слагаемое» значение
	public void setSecond(long number) throws StorageException {
		IConceptGenerator arithmeticContents = getArithmeticContents();  
		IConcept second = arithmeticContents.getDirectSuccessorByMeta("второе слагаемое", this);
		if(second == null)
			arithmeticContents.generateWithValue("второе слагаемое", Long.valueOf(number));
		else
			second.getEditor(this).setValue(number);
	}
					
	// получить «сумма» значение
	public long getSum() throws StorageException {
		return (Long)getArithmeticContents().getDirectSuccessorByMeta("сумма", this).getValue();
	}
			
	// установить «сумма» значение
	public void setSum(long number) throws StorageException {
		IConceptGenerator arithmeticContents = getArithmeticContents(); 
		IConcept sum = arithmeticContents.getDirectSuccessorByMeta("сумма", this);
		if(sum == null)
			arithmeticContents.generateWithValue("сумма", Long.valueOf(number));
		else
			sum.getEditor(this).setValue(number);
	}
					
	// получить «пояснение» значение
	public String getExplanation() throws StorageException {
		// Casts the value to String, so the stored explanation must have been written by
		// setExplanation.
		return (String)getArithmeticContents().getDirectSuccessorByMeta("пояснение", this).getValue();
	}
			
	// установить «пояснение» значение
	public void setExplanation(String value) throws StorageException {
		IConceptGenerator arithmeticContents = getArithmeticContents(); 
		IConcept explanation = arithmeticContents.getDirectSuccessorByMeta("пояснение", this);
		if(explanation == null)
			arithmeticContents.generateWithValue("пояснение", value);
		else
			explanation.getEditor(this).setValue(value);
	}
}
