package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTreeNodeStream;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Данный класс предоставляет возможность создания Инфоресурсов по их описанию, которое может быть как ввреден к виде
 * компактной строки, так и получен из блока данных или файла.
 */
public final class InforesourceBundleImporter {

	/**
	 * Обрабатывает набор описаний ИР и создаёт по ним ИР.
	 * @param is поток байт, из которого читается описание импортируемых ИР
	 * @param getExistenceInstead если в потоке содержится ИР, самоидентичный ранее созданному, то не создаётся
	 *                            новый ИР, а вместо этого берётся ранее созданный ИР.
	 * @return список импортированных ИР
	 * @throws StorageException в случае неудачи
	 */
	public static List<IInforesourceInt> importInforesources(InputStream is, boolean getExistenceInstead)
		throws StorageException
	{
		Lock writeLock = Cache.lock.writeLock();
		writeLock.lock();
		try {
			InforesourceImporterTree tree;
			InforesourceImporterParser parser;
			InforesourceImporterLexer lexer;
			ANTLRInputStream input;
			try {
				input = new ANTLRInputStream(is, "UTF-8");
				lexer = new InforesourceImporterLexer(input);
				CommonTokenStream tokens = new CommonTokenStream(lexer);

				parser = new InforesourceImporterParser(tokens);
				InforesourceImporterParser.fund_return ret = parser.fund();
				CommonTreeNodeStream simplifiedAst = new CommonTreeNodeStream(ret.getTree());
				tree = new InforesourceImporterTree(simplifiedAst);
				tree.getExistingInforesourceInsteadImport = getExistenceInstead;
				List<IInforesourceInt> importedIrs = tree.fund();
				Cache cache = Cache.getInstance();
				for(IInforesourceInt ir : importedIrs) {
					long irId = ir.getId();
					cache.setInforesourceInPersonalFund(1L, irId, false);
					cache.setInforesourceOwnerId(1L, irId, 1L);
				}
				return importedIrs;
			} catch(Exception e) {
				e.printStackTrace();
				throw new StorageException(e);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Обрабатывает набор описаний ИР и создаёт по ним ИР.
	 * @param inforesources строка с описанием импортируемых ИР
	 * @return список импортированных ИР
	 * @throws StorageException в случае неудачи
	 */
	public static List<IInforesourceInt> importInforesources(String inforesources)
		throws StorageException
	{
		return importInforesources(new ByteArrayInputStream(inforesources.getBytes(StandardCharsets.UTF_8)), false);
	}

	/**
	 * Обрабатывает набор описаний ИР и создаёт по ним ИР.
	 * @param inforesources строка с описанием импортируемых ИР
	 * @return список импортированных ИР или ИР, самоидентичных им (то есть имеющих уже созданный идентичный объект).
	 * Возвращается существующий
	 * @throws StorageException в случае неудачи
	 */
	public static List<IInforesourceInt> importInforesourcesOrGetExists(String inforesources)
		throws StorageException
	{
		return importInforesources(new ByteArrayInputStream(inforesources.getBytes(StandardCharsets.UTF_8)), true);
	}

	/**
	 * Обрабатывает набор описаний ИР из файла и создаёт по ним ИР.
	 * @param filename имя файла
	 * @return список импортированных ИР
	 * @throws StorageException в случае неудачи
	 */
	public static List<IInforesourceInt> importInforesourcesFromFile(String filename)
		throws StorageException
	{
		assert filename != null;
		try (FileInputStream fileInputStream = new FileInputStream(filename)) {
			List<IInforesourceInt> inforesources = importInforesources(fileInputStream, false);
			fileInputStream.close();
			return inforesources;
		} catch(IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Обрабатывает набор описаний ИР из файла и создаёт по ним ИР.
	 * @param file файл
	 * @return список импортированных ИР
	 * @throws StorageException в случае неудачи
	 */
	public static List<IInforesourceInt> importInforesourcesFromFile(File file)
		throws StorageException
	{
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			List<IInforesourceInt> inforesources = importInforesources(fileInputStream, false);
			fileInputStream.close();
			return inforesources;
		} catch(IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Обрабатывает набор описаний ИР из файла и создаёт по ним ИР.
	 * @param filename имя файла
	 * @return список импортированных ИР или ИР, самоидентичных им (то есть имеющих уже созданный идентичный объект).
	 * Возвращается существующий
	 * @throws StorageException в случае неудачи
	 */
	public static List<IInforesourceInt> importInforesourcesFromFileOrGetExists(String filename)
		throws StorageException
	{
		try {
			Lock writeLock = Cache.lock.writeLock();
			writeLock.lock();
			try (FileInputStream fileInputStream = new FileInputStream(filename)) {
				List<IInforesourceInt> inforesources = importInforesources(fileInputStream, true);
				fileInputStream.close();
				Cache cache = Cache.getInstance();
				for(IInforesourceInt ir : inforesources) {
					cache.setInforesourceOwnerId(1L, ir.getId(), 1L);
				}
				return inforesources;
			} finally {
				writeLock.unlock();
			}
		} catch(IOException e) {
			throw new StorageException(e);
		}
	}

}
