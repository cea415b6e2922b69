/*
 * Wraps a task message ("Задание" in the "Платформа IACPaaS"/"Тестирование" folder), reading and
 * writing its parameters as child concepts found by meta name. The test name, task text and
 * clarification are concepts that carry a string value. The subtree, test collection, agent tests
 * and test report are nodes that each hold one "Язык ИРУО" link to a concept in another
 * inforesource. Each setter looks its node up and creates it through msgGen() only when it is
 * missing, otherwise editing or relinking it, so repeated calls replace a parameter instead of
 * adding duplicates. Each getter returns null for a parameter that has not been set.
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
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

@SuppressWarnings({"JavaDoc", "unused"})
public class TaskMessage extends Message {

    // create() casts the result of createInt to TaskMessage, so the base creator must build a
    // TaskMessage for this type or a ClassCastException follows.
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

    public String getTestName() throws StorageException {
        IConcept param = messageInforesource.getSuccessorByMeta("тест", this);
        // The value is cast to String, so a non-string value under "тест" throws
        // ClassCastException.
        return param !=null ? (String) param.getValue() : null;
    }
    public void setTestName(String testName) throws StorageException {
        IConcept param;
        param = messageInforesource.getSuccessorByMeta("тест", this);
        // The node is created on the first call and its value overwritten afterwards, keeping at
        // most one "тест" node.
        if(param == null)
            msgGen().generateWithValue("тест", testName);
        else
            param.getEditor(this).setValue(testName);
    }

    public String getTask() throws StorageException {
        IConcept param = messageInforesource.getSuccessorByMeta("задание", this);
        return param !=null ? (String) param.getValue() : null;
    }

    public void setTask(String statusInfo) throws StorageException {
        // Uses the same create-or-overwrite scheme; the task text becomes the value of the single
        // "задание" node.
        if(messageInforesource.getSuccessorByMeta("задание", this)==null)
            msgGen().generateWithValue("задание", statusInfo);
        else
            messageInforesource.getSuccessorByMeta("задание", this).getEditor(this).setValue(statusInfo);
    }
    
    public String getDef() throws StorageException {
        IConcept param = messageInforesource.getSuccessorByMeta("уточнение", this);
        return param !=null ? (String) param.getValue() : null;
    }

    public void setDef(String statusInfo) throws StorageException {
        // The "уточнение" node is created once and then edited in place.
        if(messageInforesource.getSuccessorByMeta("уточнение", this)==null)
            msgGen().generateWithValue("уточнение", statusInfo);
        else
            messageInforesource.getSuccessorByMeta("уточнение", this).getEditor(this).setValue(statusInfo);
    }

    public IConcept getSubtree() throws StorageException {
        IConcept subtree = messageInforesource.getSuccessorByMeta("поддерево", this);
        // Returns the linked concept, which is the first direct successor of "поддерево". Once the
        // node exists it must have at least one successor, or [0] throws
        // ArrayIndexOutOfBoundsException.
        return subtree != null ? subtree.getDirectSuccessors(this)[0] : null;
    }
    public void setSubtree(IConcept subtree) throws StorageException {

        // The first call copies the "поддерево" node into the message and links it. Later calls
        // delete the one outgoing relation before generating the new link, so the getter's [0]
        // reads the new target and not a stale one. The assert that exactly one relation exists
        // runs only with -ea.
        if(messageInforesource.getSuccessorByMeta("поддерево", this)==null)
            msgGen().generateCopy("поддерево").generateLink("Язык ИРУО", subtree);
        else {
            assert messageInforesource.getSuccessorByMeta("поддерево", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("поддерево", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator) msgGen().getDirectSuccessorByMeta("поддерево", this)).generateLink("Язык ИРУО", subtree);
        }
    }

    public IConcept getTestCollection() throws StorageException {
        IConcept statusTree = messageInforesource.getSuccessorByMeta("множество тестов", this);
        // Returns the concept linked under "множество тестов", or null when no collection was set.
        return statusTree != null ? statusTree.getDirectSuccessors(this)[0] : null;
    }

    public void setTestCollection(IConcept statusTree) throws StorageException {
        // Follows the same relink order: the old relation is removed first, then the node is
        // re-fetched through msgGen() as an IConceptGenerator to add the new link.
        if(messageInforesource.getSuccessorByMeta("множество тестов", this)==null)
            msgGen().generateCopy("множество тестов").generateLink("Язык ИРУО", statusTree);
        else {
            assert messageInforesource.getSuccessorByMeta("множество тестов", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("множество тестов", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator) msgGen().getDirectSuccessorByMeta("множество тестов", this)).generateLink("Язык ИРУО", statusTree);
        }
    }

    public IConcept getAgentTestsInforesource() throws StorageException {
        IConcept agentTestsTree = messageInforesource.getSuccessorByMeta("тесты для агента", this);
        // Follows the same link-target lookup, under "тесты для агента".
        return agentTestsTree != null ? agentTestsTree.getDirectSuccessors(this)[0] : null;
    }

    public void setAgentTestsInforesource(IConcept agentTestsTree) throws StorageException {
        // Uses the same create-or-relink scheme, keeping one target under "тесты для агента".
        if(messageInforesource.getSuccessorByMeta("тесты для агента", this)==null)
            msgGen().generateCopy("тесты для агента").generateLink("Язык ИРУО", agentTestsTree);
        else {
            assert messageInforesource.getSuccessorByMeta("тесты для агента", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("тесты для агента", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator) msgGen().getDirectSuccessorByMeta("тесты для агента", this)).generateLink("Язык ИРУО", agentTestsTree);
        }
    }

    public IInforesource getAgentTestReportInforesource() throws StorageException {
        IConcept agenttestReportTree = messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this);
        // Returns the inforesource that owns the linked concept rather than the concept itself,
        // while the setter takes a concept.
        return agenttestReportTree != null ? agenttestReportTree.getDirectSuccessors(this)[0].getInforesource() : null;
    }

    public void setAgentTestReportInforesource(IConcept agentTestReportTree) throws StorageException {
        // Follows the same create-or-relink scheme, applied to "отчет по испытаниям агента".
        if(messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this)==null)
            msgGen().generateCopy("отчет по испытаниям агента").generateLink("Язык ИРУО", agentTestReportTree);
        else {
            assert messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator) msgGen().getDirectSuccessorByMeta("отчет по испытаниям агента", this)).generateLink("Язык ИРУО", agentTestReportTree);
        }
    }
}
