/*
 * Wraps a feedback message ("ОбратнаяСвязь" in the "Платформа IACPaaS"/"Тестирование" folder) and
 * reads or writes its parameters as child concepts looked up by meta name. The test name, status
 * info and clarification are stored as concepts that carry a string value. The subtree, agent
 * tests and test report are stored as a node holding a "Язык ИРУО" link to a concept elsewhere.
 * Each setter looks the node up first and creates it through msgGen() only when it is absent;
 * otherwise it edits or relinks the node. Each getter returns null while its node has not been
 * set.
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
public class StatusMessage extends Message {

    // Binds this message type to its folder path and name. create() casts whatever createInt
    // builds, so the base creator must produce a StatusMessage for this type or the cast throws
    // ClassCastException.
    public final static class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join(
                            "Платформа IACPaaS",
                            "Тестирование"),
                    "ОбратнаяСвязь");
        }
        public StatusMessage create(String agentNodeInst) throws MasException {return (StatusMessage) super.createInt(agentNodeInst);}

    }

    public StatusMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public String getTestName() throws StorageException {
        // The stored value is cast to String, so a node holding a non-string value throws
        // ClassCastException here.
        IConcept param = messageInforesource.getSuccessorByMeta("тест", this);
        return param !=null ? (String) param.getValue() : null;
    }
    public void setTestName(String testName) throws StorageException {
        IConcept param;
        param = messageInforesource.getSuccessorByMeta("тест", this);
        // The first call creates the "тест" node and later calls overwrite its value, so repeated
        // calls never add a second node.
        if(param == null)
            msgGen().generateWithValue("тест", testName);
        else
            param.getEditor(this).setValue(testName);
    }

    public String getStatusInfo() throws StorageException {
        IConcept param = messageInforesource.getSuccessorByMeta("информация", this);
        return param !=null ? (String) param.getValue() : null;
    }

    public void setStatusInfo(String statusInfo) throws StorageException {
        // The lookup is repeated inside the else branch, so the node is fetched twice when it
        // already exists.
        if(messageInforesource.getSuccessorByMeta("информация", this)==null)
            msgGen().generateWithValue("информация", statusInfo);
        else
            messageInforesource.getSuccessorByMeta("информация", this).getEditor(this).setValue(statusInfo);
    }

    public String getDef() throws StorageException {
        IConcept param = messageInforesource.getSuccessorByMeta("уточнение", this);
        return param !=null ? (String) param.getValue() : null;
    }

    public void setDef(String statusInfo) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("уточнение", this)==null)
            msgGen().generateWithValue("уточнение", statusInfo);
        else
            messageInforesource.getSuccessorByMeta("уточнение", this).getEditor(this).setValue(statusInfo);
    }

    public IConcept getSubtree() throws StorageException {
        IConcept subtree = messageInforesource.getSuccessorByMeta("поддерево", this);
        // Returns the link target, not the "поддерево" node itself, taken as the node's first
        // direct successor. Once the node exists it must have at least one successor, or [0]
        // throws ArrayIndexOutOfBoundsException.
        return subtree != null ? subtree.getDirectSuccessors(this)[0] : null;
    }
    public void setSubtree(IConcept subtree) throws StorageException {

        // The first call copies a "поддерево" node into the message and links it to the subtree.
        // Later calls delete the node's existing outgoing relation before adding the new link, so
        // the node keeps a single target for the getter's [0]. The assert that there is exactly
        // one relation runs only when the JVM is started with -ea.
        if(messageInforesource.getSuccessorByMeta("поддерево", this)==null)
            msgGen().generateCopy("поддерево").generateLink("Язык ИРУО", subtree);
        else {
            assert messageInforesource.getSuccessorByMeta("поддерево", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("поддерево", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator) msgGen().getDirectSuccessorByMeta("поддерево", this)).generateLink("Язык ИРУО", subtree);
        }
    }

    public IConcept getAgentTestsInforesource() throws StorageException {
        IConcept agentTestsTree = messageInforesource.getSuccessorByMeta("тесты для агента", this);
        // Follows the same link-target lookup as getSubtree, under "тесты для агента".
        return agentTestsTree != null ? agentTestsTree.getDirectSuccessors(this)[0] : null;
    }

    public void setAgentTestsInforesource(IConcept agentTestsTree) throws StorageException {
        // Follows the same create-or-relink scheme as setSubtree, so each call leaves one target
        // under "тесты для агента".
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
        // Unlike the other link getters, this returns the inforesource that contains the linked
        // concept, while the setter takes a concept.
        return agenttestReportTree != null ? agenttestReportTree.getDirectSuccessors(this)[0].getInforesource() : null;
    }

    public void setAgentTestReportInforesource(IConcept agentTestReportTree) throws StorageException {
        // Follows the same create-or-relink scheme, applied to the "отчет по испытаниям агента"
        // node.
        if(messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this)==null)
            msgGen().generateCopy("отчет по испытаниям агента").generateLink("Язык ИРУО", agentTestReportTree);
        else {
            assert messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator) msgGen().getDirectSuccessorByMeta("отчет по испытаниям агента", this)).generateLink("Язык ИРУО", agentTestReportTree);
        }
    }
}
