/*
 * Stores a failure report in a message inforesource: four value fields (failure text, moment of
 * failure, exception name and stack trace) and links to a service and a user. Each setter first
 * deletes the existing direct successor with the same meta name through the message generator,
 * then generates a new one, so repeated calls replace fields rather than add them. Setters return
 * this so calls can be chained. Getters read through messageInforesource and return null for a
 * field that was never set.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages.system;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Сообщение о сбое: момент сбоя, название исключения, текст сообщения, стек вызовов,
 * а также сервис и пользователь, к которым относится сбой.
 */
public final class FailureMessage extends Message {

	/**
	 * Wraps an existing message inforesource, which the getters later read as messageInforesource.
	 */
	public FailureMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}
	
	/**
	 * Writes all four fields in one call, each by delete-then-generate. If a StorageException is
	 * thrown partway, the earlier fields are already replaced and the failing field may already be
	 * deleted.
	 */
	public FailureMessage setFailureInfo(
			Date failureDate, String failureException, String failureMessage, String failureStackTrace
	) throws StorageException {
		IConceptGenerator msgGen = msgGen();
		
		// this is passed as the context object for both the lookup and the delete.
		IConcept errorText = msgGen.getDirectSuccessorByMeta("сообщение о сбое", this);
		if (errorText != null)
			errorText.delete(this);
		
		msgGen.generateWithValue("сообщение о сбое", failureMessage);
		
		IConcept errorDate = msgGen.getDirectSuccessorByMeta("момент сбоя", this);
		if (errorDate != null)
			errorDate.delete(this);
		
		msgGen.generateWithValue("момент сбоя", failureDate);
		
		IConcept exception = msgGen.getDirectSuccessorByMeta("название исключения", this);
		if (exception != null)
			exception.delete(this);
		
		msgGen.generateWithValue("название исключения", failureException);
		
		IConcept stackTrace = msgGen.getDirectSuccessorByMeta("стек вызовов", this);
		if (stackTrace != null)
			stackTrace.delete(this);
		
		msgGen.generateWithValue("стек вызовов", failureStackTrace);
		
		return this;
	}
	
	public Date getFailureDate() throws StorageException {
		// getValue is generic, so the cast is checked only at runtime; a stored value of another
		// type fails with ClassCastException.
		IConcept cFailureDate = messageInforesource.getSuccessorByMeta("момент сбоя", this);
		if (cFailureDate != null)
			return (Date)cFailureDate.getValue();
		
		return null;
	}
	
	public String getFailureException() throws StorageException {
		IConcept cFailureException = messageInforesource.getSuccessorByMeta("название исключения", this);
		if (cFailureException != null)
			return (String)cFailureException.getValue();
		
		return null;
	}
	
	public String getFailureMessage() throws StorageException {
		IConcept cFailureMessage = messageInforesource.getSuccessorByMeta("сообщение о сбое", this);
		if (cFailureMessage != null)
			return (String)cFailureMessage.getValue();
		
		return null;
	}
	
	public String getFailureStackTrace() throws StorageException {
		IConcept cStackTraceMessage = messageInforesource.getSuccessorByMeta("стек вызовов", this);
		if (cStackTraceMessage != null)
			return (String)cStackTraceMessage.getValue();
		
		return null;
	}
	
	/**
	 * Stored as a link to serviceRoot (generateULink), not as a value. Any previous link is
	 * deleted first, so a single link remains.
	 */
	public FailureMessage setServiceRoot(IConcept serviceRoot) throws StorageException {
		IConceptGenerator msgGen = msgGen();
		IConcept serviceInMsg = msgGen.getDirectSuccessorByMeta("сервис", this);
		if (serviceInMsg != null)
			serviceInMsg.delete(this);
		
		msgGen.generateULink("сервис", serviceRoot);
		
		return this;
	}
	
	public IConcept getServiceRoot() throws StorageException {
		// Resolves the link written by setServiceRoot by following the "сервис" path.
		return messageInforesource.getSingleLinkedSuccessorByPath("сервис", this);
	}
	
	public FailureMessage setUser(IConcept user) throws StorageException {
		IConceptGenerator msgGen = msgGen();
		IConcept userInMsg = msgGen.getDirectSuccessorByMeta("пользователь", this);
		if (userInMsg != null)
			userInMsg.delete(this);
		
		// Same replace-by-link scheme as setServiceRoot, under the "пользователь" meta name.
		msgGen.generateULink("пользователь", user);
		
		return this;
	}
	
	public IConcept getUser() throws StorageException {
		return messageInforesource.getSingleLinkedSuccessorByPath("пользователь", this);
	}
	
}
