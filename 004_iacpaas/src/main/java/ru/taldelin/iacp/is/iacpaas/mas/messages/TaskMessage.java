package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

@SuppressWarnings({"JavaDoc", "unused"})
public class TaskMessage extends Message {

    // Builds "Задание" messages from the "Платформа IACPaaS/Тестирование" section; create narrows
    // the generic result to TaskMessage.
    public final static class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join(
                            "Платформа IACPaaS",
                            "Тестирование"),
                    "Задание");
        }
        public TaskMessage create(String agentNodeInst) throws MasException {return (TaskMessage) super.createInt(agentNodeInst);}

    }

    public TaskMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    // Returns null when the test name was never set.
    public String getTestName() throws StorageException {
        IConcept param = messageInforesource.gotoByMeta("тест");
        return param !=null ? (String) param.getValue() : null;
    }
    // Creates the "тест" node on the first call and edits it afterwards, so repeated calls
    // overwrite rather than add.
    public void setTestName(String testName) throws StorageException {
        IConcept param;
        param = messageInforesource.gotoByMeta("тест");
        if(param == null)
            msgGen().generateWithValue("тест", testName);
        else
            param.getEditor(this).setValue(testName);
    }

    // Returns null when no task text was set.
    public String getTask() throws StorageException {
        IConcept param = messageInforesource.gotoByMeta("задание");
        return param !=null ? (String) param.getValue() : null;
    }

    public void setTask(String statusInfo) throws StorageException {
        if(messageInforesource.gotoByMeta("задание")==null)
            msgGen().generateWithValue("задание", statusInfo);
        else
            messageInforesource.gotoByMeta("задание").getEditor(this).setValue(statusInfo);
    }
    
    public String getDef() throws StorageException {
        IConcept param = messageInforesource.gotoByMeta("уточнение");
        return param !=null ? (String) param.getValue() : null;
    }

    public void setDef(String statusInfo) throws StorageException {
        if(messageInforesource.gotoByMeta("уточнение")==null)
            msgGen().generateWithValue("уточнение", statusInfo);
        else
            messageInforesource.gotoByMeta("уточнение").getEditor(this).setValue(statusInfo);
    }

    // Returns the linked concept under "поддерево"; a node that exists with no children fails on
    // the [0] index.
    public IConcept getSubtree() throws StorageException {
        IConcept subtree = messageInforesource.gotoByMeta("поддерево");
        return subtree != null ? subtree.getChildren()[0] : null;
    }
    // Exactly one link per node. The old relation is deleted before linking the new concept, so
    // the assert on the next call still sees one; it runs only with -ea.
    public void setSubtree(IConcept subtree) throws StorageException {

        if(messageInforesource.gotoByMeta("поддерево")==null)
            msgGen().generateCopy("поддерево").generateLink("Язык ИРУО", subtree);
        else {
            assert messageInforesource.gotoByMeta("поддерево").getOutcomingRelations().length == 1;
            messageInforesource.gotoByMeta("поддерево").getOutcomingRelations()[0].delete(this);
            ((IConceptGenerator) msgGen().gotoByMeta("поддерево")).generateLink("Язык ИРУО", subtree);
        }
    }

    // Same layout as the subtree: the test set is the single concept linked under "множество
    // тестов".
    public IConcept getTestCollection() throws StorageException {
        IConcept statusTree = messageInforesource.gotoByMeta("множество тестов");
        return statusTree != null ? statusTree.getChildren()[0] : null;
    }

    // Delete-then-link keeps exactly one outgoing relation; reversing the order would leave two
    // and break the [0] lookups.
    public void setTestCollection(IConcept statusTree) throws StorageException {
        if(messageInforesource.gotoByMeta("множество тестов")==null)
            msgGen().generateCopy("множество тестов").generateLink("Язык ИРУО", statusTree);
        else {
            assert messageInforesource.gotoByMeta("множество тестов").getOutcomingRelations().length == 1;
            messageInforesource.gotoByMeta("множество тестов").getOutcomingRelations()[0].delete(this);
            ((IConceptGenerator) msgGen().gotoByMeta("множество тестов")).generateLink("Язык ИРУО", statusTree);
        }
    }

    public IConcept getAgentTestsInforesource() throws StorageException {
        IConcept agentTestsTree = messageInforesource.gotoByMeta("тесты для агента");
        return agentTestsTree != null ? agentTestsTree.getChildren()[0] : null;
    }

    public void setAgentTestsInforesource(IConcept agentTestsTree) throws StorageException {
        if(messageInforesource.gotoByMeta("тесты для агента")==null)
            msgGen().generateCopy("тесты для агента").generateLink("Язык ИРУО", agentTestsTree);
        else {
            assert messageInforesource.gotoByMeta("тесты для агента").getOutcomingRelations().length == 1;
            messageInforesource.gotoByMeta("тесты для агента").getOutcomingRelations()[0].delete(this);
            ((IConceptGenerator) msgGen().gotoByMeta("тесты для агента")).generateLink("Язык ИРУО", agentTestsTree);
        }
    }

    // Returns the inforesource that contains the linked report concept, not the concept that the
    // setter takes.
    public IInforesource getAgentTestReportInforesource() throws StorageException {
        IConcept agenttestReportTree = messageInforesource.gotoByMeta("отчет по испытаниям агента");
        return agenttestReportTree != null ? agenttestReportTree.getChildren()[0].getInforesource() : null;
    }

    public void setAgentTestReportInforesource(IConcept agentTestReportTree) throws StorageException {
        if(messageInforesource.gotoByMeta("отчет по испытаниям агента")==null)
            msgGen().generateCopy("отчет по испытаниям агента").generateLink("Язык ИРУО", agentTestReportTree);
        else {
            assert messageInforesource.gotoByMeta("отчет по испытаниям агента").getOutcomingRelations().length == 1;
            messageInforesource.gotoByMeta("отчет по испытаниям агента").getOutcomingRelations()[0].delete(this);
            ((IConceptGenerator) msgGen().gotoByMeta("отчет по испытаниям агента")).generateLink("Язык ИРУО", agentTestReportTree);
        }
    }
}
