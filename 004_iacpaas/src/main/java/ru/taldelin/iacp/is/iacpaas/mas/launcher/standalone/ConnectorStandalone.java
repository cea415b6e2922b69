/*
 * Base for in-process node connectors. Each one owns a queue that other connectors fill with push
 * and its owner drains with the pop variants. pop blocks, throws StopMessageProcessing on a stop
 * message, and, unless preprocessing is bypassed, drops messages for which preprocess returns
 * true. The typed pops then require the exact message class.
 */
package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

abstract class ConnectorStandalone {

	public static final Logger L = LoggerFactory.getLogger(ConnectorStandalone.class);
	
	/**
	 * Unbounded, so put never waits for space.
	 */
	private final BlockingQueue<StandaloneMessage> queue = new LinkedBlockingDeque<>();

	protected final long nodeId;

	protected ConnectorStandalone(long nodeId) {
		this.nodeId = nodeId;
	}

	protected final void push(StandaloneMessage standaloneMessage) throws StorageException {
		try {
			L.trace("Размещаю сообщение в очереди, класс: {}", standaloneMessage.getClass());
			queue.put(standaloneMessage);
		} catch (InterruptedException e) {
			throw new StorageException(e);
		}
	}

	private StandaloneMessage pop(boolean isPreprocess) throws StorageException {
		try {
			StandaloneMessage msg;
			do {
				L.trace("Ожидаю сообщение, мой класс: {}", getClass());
				msg = queue.take();
				L.trace("Пришло сообщение, класс сообщения: {}", msg.getClass());
				// Checked before preprocess, so a stop ends processing even for
				// popIgnorePreprocess.
				if (msg instanceof StopStandaloneMessage)
					throw new StopMessageProcessing();
			} while (isPreprocess && preprocess(msg));
			return msg;
		} catch (InterruptedException e) {
			throw new StorageException(e);
		}
	}

	protected final StandaloneMessage pop() throws StorageException {
		return pop(true);
	}
	
	/**
	 * By default every message is kept.
	 */
	protected boolean preprocess(StandaloneMessage msg) {
		return false;
	}
	
	protected final <T extends StandaloneMessage> T pop(Class<T> c, boolean isPreprocess) throws StorageException {
		StandaloneMessage msg = pop(isPreprocess);
		// Exact class equality is required, so a subclass of c is rejected.
		if (!msg.getClass().equals(c)) {
			throw new StorageException("Неожиданное сообщение. Ожидалось " + c + ", получено " + msg.getClass());
		}
		return c.cast(msg);
	}

	protected final <T extends StandaloneMessage> T pop(Class<T> c) throws StorageException {
		return pop(c, true);
	}

	protected final <T extends StandaloneMessage> T popIgnorePreprocess(Class<T> c) throws StorageException {
		return pop(c, false);
	}
	
	protected final <T extends StandaloneMessage> T popx() throws StorageException {
		// Unchecked cast: a message of another class surfaces as ClassCastException at the
		// caller's assignment.
		return (T) pop();
	}
}
