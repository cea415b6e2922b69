/*
 * Keeps a per-agent folder of scripts and resources on the server, named after the agent's
 * internal name and placed under a configurable base folder. The generation production reads an
 * "action" parameter and either shows the management page, unpacks an uploaded ZIP into the
 * folder, offers a download, packs the folder into a ZIP attachment, or empties the folder. Every
 * page it shows is built by getIF, which also reports the last status message. Upload and clean
 * can optionally mirror the folder to a remote host with rsync. The processing production only
 * answers that it is not implemented.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.BaseBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

public final class AgentScriptWorksImpl extends Agent {
	//Путь к скриптам на сервере
	private final String SERVER_JS_FOLDER = System.getProperty("mas.js.folder", "/var/lib/mas/mas-js");
	public final static Logger L = LoggerFactory.getLogger(AgentScriptWorksImpl.class);
	/**
	 * Name of the request parameter that selects the branch in the generation switch.
	 */
	private final static String ACTION = "action";
	/**
	 * Page name handed to goToPage when the folder has content to download.
	 */
	private final static String AGENT_GENERATOR_JARDOWNLOAD_PAGE = "Расширенный редактор агентов JarDownload";

	static{
		// Runs once when the class is loaded, handing this class to the base agent's production
		// description.
		describeAgentProductionsSimple(AgentScriptWorksImpl.class);
	}

	public AgentScriptWorksImpl(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}

	/**
	 * Gives the generation production a creator for its reply message; the reply creator is bound
	 * to this result creator through this.
	 */
	public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
		public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);

		public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	/**
	 * Same pairing for the processing production and its reply message.
	 */
	public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
		public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);

		public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}
	
	// ===============================================================================================================
	//          GENERATION PRODUCTIONS
	// ===============================================================================================================

	public void runProduction(GenerateSubnetworkMessage msg, GenerateSubnetworkMessageResultCreator rc) throws PlatformException {

		// make first UI builder:
		UiBuildHelper ui = new UiBuildHelper( msg.getUIAbstractModel() );

		//получаем внутреннее имя агента
		IInforesource agentIr = msg.getConcept().getInforesource();
		// The internal name is a direct child of the root of the inforesource that owns the
		// message's concept, found by its meta name; it may be absent, so null is checked next.
		IConcept agentInternalNameC = agentIr.getRoot(this)
				.getDirectSuccessorByMeta("внутреннее имя", this);

		// A missing or empty name yields only an error text, before any file system work.
		if (agentInternalNameC == null || "".equals(agentInternalNameC.getValue())) {
			rc.generateSubnetworkReplyResultMessage.create()
					.setDataWithInterface(msg,
							ui.text("Не задано внутреннее имя агента"));
		} else if (!isWithinScriptsFolder((String) agentInternalNameC.getValue())) {
			// Names that would resolve outside the base folder, or onto it, are rejected here,
			// before any file system work.
			rc.generateSubnetworkReplyResultMessage.create()
					.setDataWithInterface(msg,
							ui.text("Недопустимое внутреннее имя агента"));
		} else {
			// With the default base folder, an internal name "myAgent" gives the folder
			// /var/lib/mas/mas-js/myAgent.
			String agentInternalName = (String) agentInternalNameC.getValue();
			String serverFolderForAgent = SERVER_JS_FOLDER + "/" + agentInternalName;
			Path path = Paths.get(serverFolderForAgent);
			// An empty message means getIF prints no status line.
			String errorMsg = "";

			// With no action parameter the page is just shown.
			switch(msg.getParam( ACTION, "show")) {
				case "uploadJS": //загрузка и распаковка файла
					//Получаем загруженный файл
					UiParamsMessage.File uploadedFile = msg.getFile("js_res");
					L.info("Загружен файл: " + uploadedFile.name);

					// An empty upload skips unpacking, so the folder keeps its old contents and
					// the page is shown without a status message.
					if (uploadedFile.data.getSize() > 0) {

						File agentDir = new File(serverFolderForAgent);
						if (Files.exists(path)) {
							fullDelete(agentDir); //Удаляем предыдущее содержимое
						}
						// mkdir creates only the last level, so this relies on the base folder
						// already existing.
						agentDir.mkdir();

						//размер буфера
						int BUFFER_SIZE = 1024;
						byte[] buffer = new byte[BUFFER_SIZE];

						// Entry names in the archive are decoded as UTF-8.
						try (ZipInputStream zis = new ZipInputStream(new BlobInputStream(uploadedFile.data), StandardCharsets.UTF_8)) {
							ZipEntry ze = zis.getNextEntry();

							//читаем каждый файл из архива
							while (ze != null) {
								String nextFileName = ze.getName(); //получаем имя из архива
								File nextFile = new File(agentDir + File.separator + nextFileName);

								//не допускаем выхода за пределы папки агента
								if (!nextFile.getCanonicalPath().startsWith(agentDir.getCanonicalPath() + File.separator)) {
									// For example, with folder /base/a, an entry "../b/x.js"
									// becomes /base/b/x.js, which lacks the /base/a/ prefix; the
									// throw lands in the catch below and files already written
									// stay on disk.
									throw new IOException("Недопустимый путь в архиве: " + nextFileName);
								}

								//если директория
								if (ze.isDirectory()) {
									nextFile.mkdir();
								} else { //если файл

									//Создаем директорию для файла (могут быть поддиректории)
									new File(nextFile.getParent()).mkdirs();

									//пишем содержимое элемента архива в файл
									try (FileOutputStream fos = new FileOutputStream(nextFile)) {
										int length;

										// read returns data of the current entry only and ends at
										// that entry's end, so each file gets exactly its own
										// bytes.
										while ((length = zis.read(buffer)) > 0) {
											fos.write(buffer, 0, length);
										}
										fos.flush();
									}
								}

								ze = zis.getNextEntry(); //следующий элемент архива
							}

							zis.closeEntry();
							zis.close();

							//Делаем rsync, если он включен
							if (BaseBootstrapper.options.isRsync)
								doRSync(serverFolderForAgent);

							// Success is reported only when every entry was written and rsync, if
							// enabled, was launched.
							errorMsg = "Загрузка и распаковка выполнены успешно!";
						} catch (Exception ex) {
							// Any failure, including a rejected path, becomes the status text and
							// is logged at trace level.
							errorMsg = "Ошибка при распаковке ZIP архива с ресурсами: " + ex.getMessage();
							L.trace(errorMsg);
						}
					}

					rc.generateSubnetworkReplyResultMessage.create()
							.setDataWithInterface(msg,
									getIF(ui, errorMsg, serverFolderForAgent, path));
					break;
				case "downloadJS": //переход на страницу для скачивания или сообщение об отсутствии ресурсов
					// Download is offered only when the folder exists and holds at least one
					// entry, the same test getIF uses.
					boolean doDownload = false;
					if (Files.exists(path)) {
						File dirAgent = new File(serverFolderForAgent);
						if (dirAgent.isDirectory() && dirAgent.list().length > 0)
							doDownload = true;
					}

					if (doDownload) {
						//Переход на другую страничку с параметрами
						rc.generateSubnetworkReplyResultMessage.create()
								.setDataWithInterface(msg,
										ui.goToPage(runningService, AGENT_GENERATOR_JARDOWNLOAD_PAGE,
												ui.params("file", "jScriptAndRes") ));
					} else {
						errorMsg = "Агент не имеет загруженных скриптов и ресурсов";
						rc.generateSubnetworkReplyResultMessage.create()
								.setDataWithInterface(msg,
										getIF(ui, errorMsg, serverFolderForAgent, path));
					}
					break;
				case "cleanJS": //очистка папки с ресурсами
					try {
						// If the folder never existed nothing is created, but rsync still runs
						// when enabled.
						if (Files.exists(path)) {
							File agentDir = new File(serverFolderForAgent);
							fullDelete(agentDir); //Удаляем предыдущее содержимое
							agentDir.mkdir();
						}

						//Выполнить rsync
						if (BaseBootstrapper.options.isRsync)
							doRSync(serverFolderForAgent);
					} catch (java.io.IOException ex) {
						errorMsg = "Ошибка при очистке папки с ресурсами: " + ex.getMessage();
						L.trace(errorMsg);
					}
					rc.generateSubnetworkReplyResultMessage.create()
							.setDataWithInterface(msg,
									getIF(ui, errorMsg, serverFolderForAgent, path));
					break;
				case "show": //Первоначальное отображение страницы
					rc.generateSubnetworkReplyResultMessage.create()
							.setDataWithInterface(msg,
									getIF(ui, errorMsg, serverFolderForAgent, path));
					break;
				// Packs every regular file under the agent folder into a ZIP attachment; empty
				// directories are left out because getSubFiles returns files only.
				case "down":
					try {
						//создаем файл для скачивания
						IConcept attFileZip = ui.attachment(agentInternalName + "_resources.zip");

						//создаем поток для записи в файл ZIP
						try (ZipOutputStream zos = new ZipOutputStream(ui.attachmentStream(attFileZip))) {

						//читаем директорию с файлами и записываем файлы в ZIP
						File agentDir = new File(serverFolderForAgent);
						for (File subFile : getSubFiles(agentDir)) {
							String fullEntryPath = subFile.getPath();
							ZipEntry ze = new ZipEntry(fullEntryPath.substring(agentDir.getPath().length() + 1));
							zos.putNextEntry(ze);

							//читаем содержимое файла и пишем в архив
							byte[] buffer = new byte[1024];
							int len;
							try (InputStream in = new FileInputStream(subFile)) {
								// Copies the file until read returns -1 at end of file.
								while ((len = in.read(buffer)) >= 0) {
									zos.write(buffer, 0, len);
								}
							}
						}
						zos.flush();
						zos.close();
						}

						//отправлем файл на скачивание
						rc.generateSubnetworkReplyResultMessage.create()
								.setDataWithInterface(msg, attFileZip);
					} catch (java.io.IOException ex) {
						errorMsg = "Ошибка при создании ZIP архива с ресурсами: " + ex.getMessage();
						L.trace(errorMsg);
						// On failure the management page with the error replaces the attachment.
						rc.generateSubnetworkReplyResultMessage.create()
								.setDataWithInterface(msg,
										getIF(ui, errorMsg, serverFolderForAgent, path));
					}
					break;
				// Any other action value gets only an error text.
				default:
					rc.generateSubnetworkReplyResultMessage.create()
							.setDataWithInterface(msg,
									ui.text("Неизвестный action"));
			}
		}
	}

	// ===============================================================================================================
	//          PROCESSING PRODUCTIONS
	// ===============================================================================================================

	public void runProduction(ProcessSubnetworkMessage msg, ProcessSubnetworkMessageResultCreator rc) throws PlatformException {
		// make first UI builder:
		UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		// The reply is addressed to the message's concept and carries only a text saying the
		// feature is not implemented.
		rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg.getConcept(),
				ui.text("Не реализовано"));
	}

	//папка агента должна находиться внутри папки со скриптами
	private boolean isWithinScriptsFolder(String agentInternalName) {
		try {
			// Both paths are made absolute and normalized so that ".." segments are resolved
			// before the prefix check.
			Path baseDir = Paths.get(SERVER_JS_FOLDER).toAbsolutePath().normalize();
			Path agentDir = baseDir.resolve(agentInternalName).normalize();
			// With base /var/lib/mas/mas-js: "myAgent" passes, "../etc" normalizes to
			// /var/lib/mas/etc and fails, "." equals the base and fails, and an absolute name like
			// "/tmp" replaces the base on resolve and fails.
			return agentDir.startsWith(baseDir) && !agentDir.equals(baseDir);
		} catch (java.nio.file.InvalidPathException ex) {
			// Names the platform cannot turn into a path are treated as outside the folder.
			return false;
		}
	}

	/**
	 * Deletes depth-first: children go before their directory, since File.delete removes only
	 * empty directories; a path that does not exist is left alone.
	 */
	private void fullDelete(File file) {
		if (!file.exists())
			return;

		if (file.isDirectory()) {
			for (File f : file.listFiles())
				fullDelete(f);	 //рекурсивное удаление
			file.delete(); //удаляем папку после удаления всех файлов в ней
		} else {
			file.delete();
		}
	}

	// Делаем разворачивание файлов в директории
	private List<File> getSubFiles(File file) {
		// Walks the tree depth-first and returns only files; a missing path gives an empty list
		// and a plain file gives a list with just itself.
		List<File> newSubFiles = new ArrayList<>();

		if (!file.exists())
			return newSubFiles;

		if (file.isDirectory()) {
			for (File f : file.listFiles())
				newSubFiles.addAll(getSubFiles(f));
		} else {
			newSubFiles.add(file);
		}

		return newSubFiles;
	}

	/**
	 * Builds the management page from upload, download-or-notice and clean sections plus a status
	 * line holding errorMsg.
	 */
	private IConcept getIF(UiBuildHelper ui, String errorMsg, String serverFolderForAgent, Path path) throws StorageException, UiException {
		boolean showDownload = false;
		if (Files.exists(path)) {
			File dirAgent = new File(serverFolderForAgent);
			if (dirAgent.isDirectory() && dirAgent.list().length > 0)
				showDownload = true;
		}

		// The upload field "js_res" and action "uploadJS" match what the uploadJS branch reads.
		IConcept uploadButtonAndText = ui.sec(ui.text("Укажите zip-архив со скриптами и ресурсами для загрузки и распаковки на платформе (имена файлов - латиница!):"),
				ui.space(), ui.upload("js_res", "Загрузить", "application/zip",
						ui.params( "action", "uploadJS" )));

		IConcept downloadButtonAndOrText;
		if (showDownload) {
			// The button's action name "downloadJS" selects the matching switch branch.
			downloadButtonAndOrText = ui.sec(ui.text("Агент имеет загруженные скрипты и/или ресурсы:"),
					ui.space(), ui.button("Скачать", "downloadJS"));
		} else {
			downloadButtonAndOrText = ui.text("Агент не имеет загруженных скриптов и/или ресурсов.");
		}

		IConcept cleanButton = ui.sec(ui.text("Для удаления загруженных ранее скриптов и ресурсов нажмите:"),
				ui.space(), ui.button("Очистить", "cleanJS"));

		// A timestamp is appended only to a non-empty message, so the first display shows an empty
		// status line.
		return ui.blocks(uploadButtonAndText, downloadButtonAndOrText, cleanButton,
				ui.text( errorMsg + ("".equals(errorMsg) ? "" : " (" + DataConverter.date2strNoMillisec(new Date()) + ")")));
	}

	/**
	 * Mirrors the agent folder into the remote base folder over ssh; because the source has no
	 * trailing slash, rsync copies the folder itself, and --del removes remote files missing
	 * locally. If the process cannot be started, start throws IOException, which both callers
	 * catch and turn into a status message.
	 */
	private void doRSync(String serverFolderForAgent) throws IOException {
		L.trace("Doing rSync to remote host");
		String[] command = new String[] { "rsync", "-avz", "--del", "-e", "ssh -p 65522 -i /home/mas/keys2",
				serverFolderForAgent, "mas@sync-server.example:"+SERVER_JS_FOLDER };
		L.trace(command.toString());
		// start launches rsync and returns without waiting, so its result never reaches the page.
		// Its output goes to this process's own streams.
		new ProcessBuilder(command).inheritIO().start();
	}
}
