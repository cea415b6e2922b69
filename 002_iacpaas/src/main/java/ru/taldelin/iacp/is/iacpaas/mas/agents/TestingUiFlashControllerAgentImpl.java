/*
 * Test agent that answers UI parameter messages with a different kind of reply for each value of
 * the action parameter. It can return a plain string, the fund structure inforesource serialized
 * in the META JSON format, a confirmation after saving an uploaded file, or a placeholder window.
 * Each branch creates exactly one reply through the result creator, whose three Creator fields are
 * the reply types this production can emit.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnInforesourceMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnStringMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

public class TestingUiFlashControllerAgentImpl extends Agent {

    static {
        // аннотации агента
        describeAgentProductionsSimple(TestingUiFlashControllerAgentImpl.class);
    }

    public TestingUiFlashControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    //
    // Создатели результатов
    //

    public static final class UiParamsMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        public final UiReturnInforesourceMessage.Creator uiReturnInforesourceMessage = new UiReturnInforesourceMessage.Creator(this);
        public final UiReturnStringMessage.Creator uiReturnStringMessage = new UiReturnStringMessage.Creator(this);
        public UiParamsMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    //
    // продукции
    //

    public void runProduction(UiParamsMessage msg, UiParamsMessageResultCreator rc) throws PlatformException {
        // When the parameter is absent, action defaults to init.
        String action = msg.getParam("action", "init");
        UiBuildHelper i = new UiBuildHelper(msg.getUIAbstractModel());

        // submit in any letter case is turned into init, so both end in the placeholder window.
        if ("submit".equalsIgnoreCase(action)) {
            action = "init";
        }

        // The remaining comparisons are case-sensitive, so STRING or IR fall through to the
        // placeholder.
        if ("string".equals(action)) {
            rc.uiReturnStringMessage.create(rc.getSender(), msg.getUIAbstractModel()).
                    setResult("ОТВЕТ ИЗ МАСА!");

         } else if ("ir".equals(action)) {
            // The fund's structure inforesource serves as the sample data returned to the UI.
            IInforesource someIr = IacpaasToolboxImpl.get().fund().getFundStructureInforesource();
            rc.uiReturnInforesourceMessage.create(rc.getSender(), msg.getUIAbstractModel()).
                    setResult(someIr, true, JSONFormat.META);
         } else if ("newfileuploaded".equals(action)) {
        	 // The uploaded file is read from the field named mytestfile.
        	 UiParamsMessage.File f = msg.getFile("mytestfile");
             try {
                 // Each upload gets a fresh directory: the reserved temporary file name is deleted
                 // and recreated as a directory.
                 File d = File.createTempFile("mas-test", "");
                 d.delete();
                 d.mkdir();

                 File target = new File(d, f.name);
                 // Stops names such as ../x from escaping the folder; the appended separator
                 // blocks a sibling folder sharing the prefix.
                 if (!target.getCanonicalPath().startsWith(d.getCanonicalPath() + File.separator)) {
                     throw new IOException("Недопустимое имя файла: " + f.name);
                 }
                 String fn = target.getPath();
                 FileOutputStream fs = new FileOutputStream(fn);
                 fs.write(f.data.getBytes());
                 fs.close();
                 System.out.println("Файл сохранён в " + fn);
             } catch (IOException e) {
                 // Save errors are only printed, and the confirmation window is still sent with
                 // the file name.
                 e.printStackTrace();
             }
             rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).
                     setInterface(i.text("Загружен файл: " + f.name));
                     
         } else {
            // The action values init and submit, and any unrecognized action, reach this
            // placeholder text window.
            rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).
                    setInterface(i.text("js-test maybe soon?"));
        }
    }
}
