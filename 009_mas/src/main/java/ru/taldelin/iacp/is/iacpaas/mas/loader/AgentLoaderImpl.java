package ru.taldelin.iacp.is.iacpaas.mas.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.tools.JavaFileObject;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AgentGeneratorInterfaceControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.AgentFiles;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

public class AgentLoaderImpl {

	private void clearOwnAndSystemCode(IInforesource inforesource) throws StorageException {
		if (! MasUtils.isAPIMessageTemplate(inforesource)) {
			clearCode(inforesource, true);
			clearCode(inforesource, false);
		}
	}

	private void clearCode(IInforesource inforesource, boolean isSystemCode) throws StorageException {
		IConceptInt code = ((IInforesourceInt) inforesource).getSuccessor("исполняемый код");
		if (code != null) {
			IRelationInt relToSomeCode = code.getOutcomingRelation(isSystemCode ? "системный байткод" : "собственный байткод");
			if (relToSomeCode != null) {
				relToSomeCode.delete();
			}
		}
	}

	public void loadOwnBytecode(IInforesourceInt ir, byte[][] impl) throws StorageException {
		for (byte[] implBytecode : impl) {
			loadOneClass(ir, implBytecode, false);
		}
	}

	/**
	 * Загружает скомпилированный байткод системных классов и классов - шаблонов сообщений в конкретный информационный ресурс
	 *
	 * @param af - скомпилированные классы загрузчика
	 * @throws StorageException
	 */
	public void loadSystemAndMessageTemplatesBytecode(AgentFiles af) throws StorageException {

		// загружаем байткод классов шаблонов сообщений и их подклассов
		for (JavaFileObject fo : af.getMessagesJavaFile()) {
			AgentFiles.AgentSourceJavaFileObject src = (AgentFiles.AgentSourceJavaFileObject)fo;

			IInforesourceInt t = (IInforesourceInt)src.getInforesource();

			byte[] cls = src.getClassJavaObject().getData();

			clearCode(t, false);

			loadOneClass(t, cls, false);

			for (AgentFiles.AgentClassJavaFileObject submo : src.getSubclasses()) {
				loadOneClass(t, submo.getData(), false);
			}
		}

		// загружаем байткод системного агента и его подклассов
		IInforesourceInt t = (IInforesourceInt)af.getAgentJavaFile().getInforesource();

		clearCode(t, true);

		loadOneClass(t, af.getAgentJavaFile().getClassJavaObject().getData(), true);

		for (AgentFiles.AgentClassJavaFileObject fo : af.getAgentJavaFile().getSubclasses()) {
			loadOneClass(t, fo.getData(), true);
		}
	}

	private void loadOneClass(IInforesource inforesource, byte[] data, boolean isSystemCode) throws StorageException {

		// проверка сигнатуры class-файла
		assert (0xCAFEBABE == (((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16 ) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF)));

		IConceptGenerator cg = ((IInforesourceInt)inforesource).getGenerator().generateFromRoot();

		IConceptGenerator code;
		code = (IConceptGenerator)((IConceptInt) cg).getSuccessorByMeta("исполняемый код");
		if (code == null) {
			code = cg.generateCopy("исполняемый код");
		}

		String sec = isSystemCode ? "системный байткод" : "собственный байткод";

		IConceptGenerator ccode = (IConceptGenerator)((IConceptInt) code).getSuccessorByMeta(sec);

		if (ccode == null) {
			ccode = code.generateCopy(sec);
		}

		ccode.generateWithValue("байткод", new Blob(null, data));

		IConceptGenerator updateTime = (IConceptGenerator)((IConceptInt) ccode).getDirectSuccessorByMeta("время обновления");

		if (updateTime == null) {
			ccode.generateWithValue("время обновления", System.currentTimeMillis());
		} else {
			((IConceptInt) updateTime).getEditor().setValue(System.currentTimeMillis());
		}
	}

	public void loadCodeFromJarToAgent(IInforesourceInt agent, JarInputStream jarInputStream) throws MasException, StorageException {

		loadCodeToAgent(agent, getEntriesFromJar(agent, jarInputStream));

	}
	public Map<String, Blob> getEntriesFromBlobData(IInforesource agent, Blob blobData) throws MasException, StorageException {

		try {
			return getEntriesFromJar(agent, new JarInputStream(new BlobInputStream(blobData)));
		} catch (IOException ex) {
			throw new MasException("Ошибка чтения jar архива: " + ex.getMessage());
		}

	}

	public Map<String, Blob> getEntriesFromJar(IInforesource agent, JarInputStream jarInputStream) throws MasException, StorageException {

		Map<String, Blob> entriesFromJar = new HashMap<>();

		try {
			JarEntry jarEntry;
			while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {

				String jarEntryName = jarEntry.getName().replaceAll("/", ".");

				// проверим, нет ли в jar архиве внутреннего имени агента
				if (isAgentClassName(jarEntry)) {
					String className = getAgentOrMessageClassName(jarEntryName, false);

					// проверим, что jar архив в контексте загрузки относится к данному агенту
					String agentInternalName = (String)((IInforesourceInt) agent).getSuccessorByMeta("внутреннее имя").getValue();
					if (className != null && (ParamChecker.equalsToSome(className, new String[]{agentInternalName, agentInternalName + "Impl"}))) {

						// если заданный агент во внутреннем имени содержит имя класса Agent или класса AgentImpl, то таким агентам загрузка кода запрещена
						if (MasUtils.equalsEmbeddedClassName(className, Agent.class)) {
							throw new MasException("Невозможно загрузить код класса " + className + ", так как такой класс принадлежит платформенному агенту");
						}

						entriesFromJar.put(jarEntryName, new Blob(jarEntryName, readJarEntry(jarInputStream, jarEntry)));
					}
				}

				// проверим, нет ли в jar архиве внутреннего имени шаблона сообщения
				if (isMessageTemplateClassName(jarEntry)) {
					String messageInternalName = getAgentOrMessageClassName(jarEntryName, true);
					if (messageInternalName != null) {
						for (IConcept messageTemplateRoot : AgentGeneratorInterfaceControllerAgentImpl.getMessageTemlatesIrsRoots(agent)) {
							if (messageInternalName.equals(((IConceptInt) messageTemplateRoot).getDirectSuccessorByMeta("внутреннее имя").getValue())) {

								// если заданный шаблон сообщения во внутреннем имени содержит имя класса Message, то таким шаблонам сообщения загрузка кода запрещена
								if (! MasUtils.equalsEmbeddedClassName(messageInternalName, Message.class)) {

									entriesFromJar.put(jarEntryName, new Blob(jarEntryName, readJarEntry(jarInputStream, jarEntry)));

									break;
								} else {
									throw new MasException("Запрещено загружать новый код в платформенный шаблон сообщения");
								}
							}
						}
					}
				}
			}
			return entriesFromJar;
		} catch (IOException | SecurityException ex) {
			throw new MasException("Ошибка чтения jar архива: " + ex.getMessage());
		}
	}

	public void loadCodeToAgent(IInforesource agent, Map<String, Blob> entries) throws StorageException {
		boolean agentNotCleared = true;
		Map<String, Boolean> messageNotCleared = new HashMap<>();

		for (Map.Entry<String, Blob> jarEntry : entries.entrySet()) {
			// загрузка кода в своего агента
			if (MasUtils.isAgentClassName(jarEntry.getKey())) {

				String agentClassName = getAgentOrMessageClassName(jarEntry.getKey(), false);
				byte[] data = jarEntry.getValue().getBytes();

				if (agentNotCleared) {
					this.clearOwnAndSystemCode(agent);
					agentNotCleared = false;
				}

				loadOneClass(agent, data, !agentClassName.endsWith("Impl"));
			}

			// загрузка кода в собственный шаблон сообщения
			if (MasUtils.isMessageClassName(jarEntry.getKey())) {

				String messageInternalName = getAgentOrMessageClassName(jarEntry.getKey(), true);

				if (! messageNotCleared.containsKey(messageInternalName)) {
					messageNotCleared.put(messageInternalName, true);
				}

				for (IConcept messageTemplateRoot : AgentGeneratorInterfaceControllerAgentImpl.getMessageTemlatesIrsRoots(agent)) {
					if (messageInternalName.equals(((IConceptInt) messageTemplateRoot).getDirectSuccessorByMeta("внутреннее имя").getValue())) {

						IInforesourceInt messageTemplateInforesource = (IInforesourceInt)messageTemplateRoot.getInforesource();

						byte[] data = jarEntry.getValue().getBytes();

						if (messageNotCleared.get(messageInternalName)) {
							this.clearOwnAndSystemCode(messageTemplateInforesource);

							messageNotCleared.put(messageInternalName, false);
						}

						loadOneClass(messageTemplateInforesource, data, false);

						break;
					}
				}
			}
		}

		messageNotCleared.clear();
	}

	/*
		Если в jar-архиве присутствуют имена файлов, относящихся к (под)классам класса "Agent"

	 	@return содержат ли entry елементы класса Agent

		@param jarEntry - элемент jar файла
	*/
	 private boolean isAgentClassName(JarEntry jarEntry) {
		return MasUtils.isAgentClassName(jarEntry.getName().replaceAll("/", ".")) && !jarEntry.isDirectory();
	}
	 
	/*
		Если в jar-архиве присутствуют имена файлов, относящихся к (под)классам класса сообщения "Message"

	 	@return содержат ли entry елементы класса Message

		@param jarEntry - элемент jar файла
	*/
	 private boolean isMessageTemplateClassName(JarEntry jarEntry) {
		return MasUtils.isMessageClassName(jarEntry.getName().replaceAll("/", ".")) && !jarEntry.isDirectory();
	}	 

	/**
	 * Получить внутреннее имя класса агента
	 * 
	 * @param entryName - элемент jar файла
	 * @return внутреннее имя агента или null при неудаче
	 */
	private String getAgentOrMessageClassName(String entryName, boolean isMessage) {

		int lastDotPosition = entryName.lastIndexOf(".");
		int preLastDotPosition = entryName.substring(0, lastDotPosition).lastIndexOf(".");

		if (lastDotPosition > 0 && preLastDotPosition > 0) {

			// получаем расширение файла
			String fileExtension = entryName.substring(lastDotPosition + 1).trim();

			// отсеиваем неклассы
			if (! "class".equals(fileExtension)) {
				return null;
			}

			// получим само внутреннее имя класса;
			String mainEntryClassName = entryName.substring(preLastDotPosition + 1, lastDotPosition).trim();

			// Проверим, что внутреннее имя непустое;
			if ("".equals(mainEntryClassName)) {
				return null;
			}

			// получли возможный постфикс внутреннего имени класса
			int dollarPosition = mainEntryClassName.indexOf("$");

			// Если постфикс есть
			if (dollarPosition > 0) {

				// Получим постфикс;
				String innerClassName = mainEntryClassName.substring(dollarPosition + 1).trim();

				// Получим имя класса
				mainEntryClassName = mainEntryClassName.substring(0, dollarPosition).trim();


				// Проверим, что постфикс не пустой;
				if ("".equals(innerClassName)) {
					return null;
				}
			}

			// уберем постфикс Message для классов-сообщений
			if (isMessage) {

				mainEntryClassName = mainEntryClassName.substring(0, mainEntryClassName.lastIndexOf("Message"));
			}

			// возвращаем имя класса
			return mainEntryClassName;
		}
		return null;
	}

	private byte[] readJarEntry(JarInputStream jarInputStream, JarEntry jarEntry) throws IOException {
		// размер элемента может быть неизвестен заранее
		if (jarEntry.getSize() < 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int readed; (readed = jarInputStream.read(buffer)) > 0; out.write(buffer, 0, readed));
			return out.toByteArray();
		}

		byte[] data = new byte[(int)jarEntry.getSize()];

		for (int offs = 0, readed; (readed = jarInputStream.read(data, offs, data.length - offs)) > 0; offs += readed);

		return data;
	}

}
