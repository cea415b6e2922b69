/*
 * Handles the user interface for loading an agent's compiled code onto the platform and for
 * reporting the result of checking that code. A generate request either returns an upload form or,
 * once a jar has been uploaded, saves the request context and sends the jar bytes to a code loader
 * agent. When a later verification-finished message arrives, it writes the outcome into the
 * agent's local inforesource. It then rebuilds the reply from the saved context and sends it to
 * the UI controller. All state between these steps lives under the root of `local`, keyed by meta
 * names. Each save method replaces the first matching relation, and each load method throws
 * StorageException if that key was never saved.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.generator.AgentGeneratorImpl;
import ru.taldelin.iacp.is.iacpaas.mas.messages.CodeVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.LoadAgentMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 *  Агент загрузки байт-кода агента.
 */
    public final class AgentByteCodeLoaderImpl
    extends Agent
{
//-----------------------------------------------------------------------------
//                             Константы
//-----------------------------------------------------------------------------

    public static final Logger L = LoggerFactory.getLogger(AgentByteCodeLoaderImpl.class);

//-----------------------------------------------------------------------------
//                            Конструктор
//-----------------------------------------------------------------------------

    static {
        // Runs once when the class loads, handing this class to describeAgentProductionsSimple
        // from Agent.
        describeAgentProductionsSimple(AgentByteCodeLoaderImpl.class);
    }

    public AgentByteCodeLoaderImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

//-----------------------------------------------------------------------------
//                         Creators of messages
//-----------------------------------------------------------------------------

    public static final class CodeVerificationHasFinishedMessageResultCreator extends ResultCreator {

        /**
         * Used by the verification-finished production to send the result interface to the UI
         * controller.
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage
                        = new GenerateSubnetworkReplyMessage.Creator(this);
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage
                        = new ProcessSubnetworkReplyMessage.Creator(this);

        public CodeVerificationHasFinishedMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Passed to the generate production: the reply creator serves the form branch, the load
     * creator serves the upload branch.
     */
    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {

        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage
                        = new GenerateSubnetworkReplyMessage.Creator(this);
        public final LoadAgentMessage.Creator loadAgentResultMessage
                        = new LoadAgentMessage.Creator(this);

        public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Result creator for the process production, which only uses the reply creator.
     */
    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {

        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage
                        = new ProcessSubnetworkReplyMessage.Creator(this);
        public final LoadAgentMessage.Creator loadAgentResultMessage
                        = new LoadAgentMessage.Creator(this);

        public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

//-----------------------------------------------------------------------------
//                              Productions
//-----------------------------------------------------------------------------

    /**
     *  Генерация интерфейса загрузки кода
     */
    public void runProduction(
        GenerateSubnetworkMessage      msg
    ,   GenerateSubnetworkMessageResultCreator rc
    ) throws PlatformException
    {
        // The UI model is saved on every generate request because the verification-finished
        // message carries no UI model, so that production rebuilds its interface through loadUiIr.
        IInforesource uiIr = msg.getUIAbstractModel();
        saveUiIr(uiIr);
        // Generator over the inforesource that holds the edited concept; it is both the target of
        // the code load and the subject shown by getIF.
        IInforesourceGenerator agentIr = msg.getConcept().getInforesource().getGenerator(this);

        // The upload control built in getIF attaches action=process, so a submitted file arrives
        // here; an absent or different action renders the form.
        if ("process".equals(msg.getParam("action")))
        {
            // The name "jar" matches the upload field name given in getIF.
            UiParamsMessage.File file = msg.getFile("jar");

            // The mode, concept, metaconcept and relation id are stored so that the
            // verification-finished production, which arrives later as a separate message, can
            // address its reply to the same element.
            setMode(true);
            saveConcept(msg.getConcept());
            saveMetaconcept(msg.getMetaConcept());
            saveRelId(msg.getMetaRelation(this));

            // Creates a code loader agent instance under the software editors folder and sends it
            // the target inforesource and raw jar bytes; no UI reply is produced on this branch.
            rc.loadAgentResultMessage.create(
                    createAgentInstance(Pathes.join(Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME, "Загрузчик кода"))
                )
                .setAgent(agentIr)
                .setCode(file.data)
            ;
        }
        else {
            // Form branch: fullIface=true yields the inforesource name, the internal name and the
            // upload control.
            rc.generateSubnetworkReplyResultMessage.create()
                .setDataWithInterface(msg, getIF(new UiBuildHelper(uiIr), agentIr, true));
        }
    }

//--------------------------------------

    /**
     *  Показать карточку агента загрузки кода
     */
    public void runProduction(
        ShowSubnetworkMessage      msg
    ,   AssignmentAgentImpl.ShowSubnetworkMessageResultCreator rc
    ) throws PlatformException
    {
        IInforesource uiIr = msg.getUIAbstractModel();
        // Saved here as well, so a later reply can still find a UI model.
        saveUiIr(uiIr);

        UiBuildHelper ui = new UiBuildHelper(uiIr);
        // The card is static text; it does not depend on the concept being shown.
        IConcept code = ui.text("При редактировании или порождении данного понятия "
                + "доступны загрузка байт-кода агента и шаблонов сообщений на платформу и его проверка");
        rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(msg, code);
    }

//--------------------------------------

    /**
     *  При обработке предлагает удалить вершину
     */
    public void runProduction(
            ProcessSubnetworkMessage      msg
            ,   ProcessSubnetworkMessageResultCreator rc
    ) throws PlatformException
    {
        // The process production only replies with a text asking the user to delete this vertex.
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        rc.processSubnetworkReplyResultMessage.create()
                .setDataWithInterface(msg,
                        ui.text("Удалите эту вершину")
                );
    }

//-----------------------------------------------------------------------------
//                               Прочие методы
//-----------------------------------------------------------------------------

    /**
     *  Отслеживание завершения процесса проверки кода агента
     */
    public void runProduction(
        CodeVerificationHasFinishedMessage           msg
    ,   CodeVerificationHasFinishedMessageResultCreator rc
    ) throws PlatformException
    {
        // The verified agent's inforesource, used for its name in the message and for the
        // completeness check in getIF.
        IInforesourceGenerator agentIr = msg.getVerifiedAgent().getGenerator(this);
        String checkingResultMessage;

        // Three outcomes: success, no compiled classes matching the internal name, or the error
        // attached to the first bad entry.
        if (msg.isSuccessful())
            checkingResultMessage =
                    "Агент '" + agentIr.getName() + "' успешно проверен"
            ;
        else {
            if (msg.isNoRelavantCode()) {
                checkingResultMessage =
                        "При проверке кода агента обнаружена ошибка: отсутсвуют " +
                        "соответствующие внутреннему имени агента скомпилированные классы"
                ;
            }
            else {
                // Follows the "результат/ошибка" successor of the first bad entry and takes its
                // first direct successor, so at least one successor must exist there.
                checkingResultMessage =
                        "При проверке кода агента обнаружена ошибка: " +
                        DataConverter.getConceptNameOrStringedValue(
                                msg.getFirstBadEntry().getSuccessor("результат/ошибка", msg).getDirectSuccessors(msg)[0]
                        )
                ;
            }
        }

        // The message stored here is read back and deleted by getIF a few lines later.
        setVerifiedAgentStatus("проверен", checkingResultMessage);

        // Needs a UI model saved by an earlier generate or show production; otherwise loadUiIr
        // throws StorageException.
        UiBuildHelper ui = new UiBuildHelper(loadUiIr());
        // The reply goes explicitly to the UI controller's agent, because this message did not
        // come from the UI. The concept, metaconcept and relation id restored from local address
        // the element, and fullIface=false yields only the result line. Example: a successful
        // check of agent X shows "Результат загрузки кода агента: Агент 'X' успешно проверен
        // (current time)".
        rc.generateSubnetworkReplyResultMessage
            .create(mas.getAgentPtr(runningService.getUiController()))
            .setDataWithInterface(loadConcept(), loadMetaconcept(), loadRelId(),
                getIF(ui, agentIr, false));
    }

//--------------------------------------

    private void setVerifiedAgentStatus(String status, String checkingResultMessage) throws StorageException {

        // Finds the single result concept under the root, or creates it below when missing.
        IConceptGenerator resultConcept = (IConceptGenerator)
                local
                    .generateFromRoot()
                    .getSuccessorByMeta("результат проверки агента", this)
        ;

        if (resultConcept == null)
            resultConcept =
                local
                    .generateFromRoot()
                    .generateCopy("результат проверки агента")
            ;

        // Removes any earlier status, so the next read of the first direct successor sees only the
        // status generated below.
        for (IRelation rel : resultConcept.getOutcomingRelations(this))
            rel.delete(this);

        // The status becomes the only child of the result concept.
        IConceptGenerator statusConcept = resultConcept.generateCopy(status);

        // The message is attached only under the "проверен" status; getIF reads it through the
        // path "проверен/результат проверки".
        if ("проверен".equals(status) && checkingResultMessage != null)
            statusConcept.generateWithValue("результат проверки", checkingResultMessage);
    }

//--------------------------------------

    private void setMode(boolean generateMode) throws StorageException {
        // Replaces the stored mode: only the first existing "режим порождения" relation is
        // deleted, then a new one holding the boolean is generated.
        IRelationInt[] relsToMode;

        if ((relsToMode = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("режим порождения")).length > 0)
            relsToMode[0].delete();

        local.generateFromRoot().generateWithValue("режим порождения", generateMode);
    }

//--------------------------------------

    private boolean getMode() throws StorageException {
        // Returns the stored Boolean, or throws if setMode never ran on this inforesource.
        IRelationInt[] relsToMode;

        if ((relsToMode = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("режим порождения")).length > 0)
            return (Boolean) relsToMode[0].getEnd().getValue();

        throw new StorageException("Не сохранён режим работы");
    }

//--------------------------------------

    private void saveUiIr(IInforesource uiIr) throws StorageException {
        // Replaces the stored link to the UI inforesource using the same
        // delete-first-then-generate pattern.
        IRelationInt[] relsToUiIr;

        if ((relsToUiIr = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("Структура интерфейса")).length > 0)
            relsToUiIr[0].delete();

        local
            .generateFromRoot()
            .generateLink("Структура интерфейса", uiIr);
    }

//--------------------------------------

    private IInforesource loadUiIr() throws StorageException {
        // Returns the inforesource at the end of the stored link.
        IRelationInt[] relsToUiIr;

        if ((relsToUiIr = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("Структура интерфейса")).length > 0)
            return relsToUiIr[0].getEnd().getInforesource();

        throw new StorageException("Не сохранён инфоресурс интерфейса");
    }

//--------------------------------------

    private void saveConcept(IConcept concept) throws StorageException {
        // Stores the concept as a "понятие" node linked through "Язык ИРУО", so the concept itself
        // is reached one step below that node.
        IRelationInt[] relsToConcept;

        if ((relsToConcept = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("понятие")).length > 0)
            relsToConcept[0].delete();

        local
            .generateFromRoot()
            .generateCopy("понятие")
            .generateLink("Язык ИРУО", concept);
    }

//--------------------------------------

    private IConcept loadConcept() throws StorageException {
        // Follows the node to its first direct successor, which is the linked concept written by
        // saveConcept.
        IRelationInt[] relsToConcept;

        if ((relsToConcept = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("понятие")).length > 0)
            return relsToConcept[0].getEnd().getDirectSuccessors(this)[0];

        throw new StorageException("Не сохранено понятие");
    }

//--------------------------------------

    private void saveMetaconcept(IConcept metaconcept) throws StorageException {
        // Same layout as saveConcept, under the "метапонятие" key.
        IRelationInt[] relsToMetaconcept;

        if ((relsToMetaconcept = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("метапонятие")).length > 0)
            relsToMetaconcept[0].delete();

        local
            .generateFromRoot()
            .generateCopy("метапонятие")
            .generateLink("Язык ИРУО", metaconcept);
    }

//--------------------------------------

    private IConcept loadMetaconcept() throws StorageException {
        // Mirrors loadConcept for the metaconcept.
        IRelationInt[] relsToMetaconcept;

        if ((relsToMetaconcept = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("метапонятие")).length > 0)
            return relsToMetaconcept[0].getEnd().getDirectSuccessors(this)[0];

        throw new StorageException("Не сохранено метапонятие");
    }

//--------------------------------------

    private void saveRelId(IRelation relation) throws StorageException {
        // Only the relation's numeric id is stored, which requires the cast to IRelationInt.
        IRelationInt[] relsToRelId;

        if ((relsToRelId = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("id метаотношения")).length > 0)
            relsToRelId[0].delete();

        local
            .generateFromRoot()
            .generateWithValue("id метаотношения", ((IRelationInt)relation).getId());
    }

//--------------------------------------

    private long loadRelId() throws StorageException {
        // The value is read back as the Long written by saveRelId.
        IRelationInt[] relsToRelId;

        if ((relsToRelId = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("id метаотношения")).length > 0)
            return (Long) relsToRelId[0].getEnd().getValue();

        throw new StorageException("Не сохранено id метаотношения");
    }

//--------------------------------------

    private IConcept getIF(
        UiBuildHelper ui
    ,   IInforesourceGenerator agentIr
    ,   boolean fullIface
    ) throws StorageException, UiException {
        // Any exception while building is caught, and its message is returned as a text concept,
        // so callers always receive an interface.
        try {
            // A null status means the agent inforesource passed the completeness check; any other
            // string is shown instead of the interface.
            String agentInforesourceComletenessStatus = new AgentGeneratorImpl().checkAgentInforesourceComleteness((IInforesourceInt) agentIr);

            if (null == agentInforesourceComletenessStatus) {
                // Shown when no result concept exists yet, i.e. before any verification has
                // finished.
                String strMessage = "ожидание файла ...";
                // The concept written by setVerifiedAgentStatus.
                IConcept result = local.getRoot(this).getSuccessorByMeta("результат проверки агента", this);

                if (result != null) {
                    // Under "проверен" the message value is read; otherwise the value of the first
                    // status child is used.
                    if (result.getDirectSuccessor("проверен", this) != null)
                        strMessage = (String) result.getSuccessorByMeta("проверен/результат проверки", this).getValue();
                    else
                        strMessage = (String) result.getDirectSuccessors(this)[0].getValue();

                    // Deleting after reading means a result is displayed once; the next render
                    // falls back to the waiting text.
                    result.delete(this);
                }

                // The full form ignores strMessage, while the short form shows it with the current
                // time, formatted without milliseconds.
                return fullIface
                    ? ui.blocks(
                          ui.sec(new IConcept[]{
                              ui.klass("code-loader-header", ui.sec(ui.text("Информационный ресурс агента: "))),
                              ui.text(InforesourcePathes.getInforesourceFullName(agentIr, ((IRunningServiceInt)runningService).getUser()))
                          }),
                          ui.sec(new IConcept[]{
                              ui.klass("code-loader-header", ui.text("Внутреннее имя агента: ")),
                              ui.text(agentIr.getSuccessorByMeta("внутреннее имя", this).getValue())
                          }),
                          ui.sec(new IConcept[]{
                              ui.klass("code-loader-header", ui.sec(ui.text("Выберите архив для загрузки кода агента на сервер:"))),
                              ui.space(),
                              ui.upload(
                                  "jar"
                              ,   "Загрузить"
                              ,   "application/zip,application/java-archive"
                              ,   ui.params("action", "process")
                              )
                          })
                    )
                    : ui.klass("code-loader-header", ui.sec(ui.text("Результат загрузки кода агента: " + strMessage + " (" + DataConverter.date2strNoMillisec(new Date()) + ")")));
            }

            // Reached only when the completeness check reported a problem, which then replaces the
            // whole interface.
            return ui.text(agentInforesourceComletenessStatus);
        } catch (Exception ex) {
            return ui.text(ex.getMessage());
        }
    }
}
