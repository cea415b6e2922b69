/*
 * Shared base for running authorities, holding the authority, the facet and the stored
 * running-authority inforesource. Inputs, outputs and owned resources come straight from the
 * authority. The other methods read or extend the inforesource's axiom by meta name: agent
 * instances, UI controller and view, last activity time, log and launching authority.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

abstract class RunningAuthorityImpl implements IRunningAuthority {
    protected final MasFacetImpl mas;
    private final IAuthority authority;
    protected final IInforesource runningAuthority;
    /**
     * Cached on the first getDefaultPath call and never refreshed afterwards.
     */
    private String defaultPath = null;
    /**
     * Upper bound on stored log links, used by the central-node subclass when it adds a log.
     */
    final byte MAX_LOGS_COUNT = 20;

    public RunningAuthorityImpl(MasFacetImpl masFacet, IAuthority authority, IInforesource runningAuthority) {
        this.authority = authority;
        this.mas = masFacet;
        this.runningAuthority = runningAuthority;
    }

    @Override
    public IInforesource[] getInputs() throws StorageException {
        return authority.getInputs();
    }

    @Override
    public IInforesourceGenerator[] getOutputs() throws StorageException {
        return authority.getOutputs();
    }

    @Override
    public IInforesourceGenerator[] getOwns() throws StorageException {
        return authority.getOwns();
    }

    /**
     * Составной путь возвращается как есть, иначе он присоединяется к пути по умолчанию
     */
    @Override
    public String correctPath(String path) throws StorageException {
        if (Pathes.isComplex(path))
            return path;
        else
            return Pathes.join(getDefaultPath(), path);
    }


    @Override
    public String getDefaultPath() throws StorageException {
        if (defaultPath == null)
            defaultPath = authority.getDefaultPath();
        return defaultPath;
    }

    @Override
    public long getId() {
        return ((IInforesourceInt)runningAuthority).getId();
    }

    @Override
    public IInforesource getInforesource() {
        return runningAuthority;
    }

    @Override
    public final IAuthority getAuthority() {
        return authority;
    }

    @Override
    public void registerAgentInstance(IInforesource agentInstance) throws StorageException {
        IConceptGenerator cg = ( (IInforesourceInt) runningAuthority ).getGenerator().generateFromAxiom();
        // The agent-instance section is created on the first registration and reused afterwards.
        IConceptGenerator ai = ( IConceptGenerator ) cg.gotoByMeta( "экземпляры агентов" );
        if (ai == null)
            ai = cg.generateCopy("экземпляры агентов");

        // The link uses the first outgoing relation of the section's meta concept, so that meta
        // must declare at least one relation.
        ai.generateLink(ai.getMetaConcept().getOutcomingRelations()[0] , agentInstance);
    }

    @Override
    public IInforesource getUiController() throws StorageException {
        IConceptGenerator cg = ( (IInforesourceInt) runningAuthority ).getGenerator().generateFromAxiom();
        // The controller instance is created once and linked under "экземпляр Контроллер"; later
        // calls return the first child of that link.
        IConcept uici = cg.next("экземпляр Контроллер");
        if (uici == null) {
            IInforesource ucai = authority.getServiceInfo().getUiControllerAgentInforesource();
            // класс в экземпляр класс
            IInforesourceGenerator agentInstance = mas.createAgentLocalData(ucai);
            // If createAgentLocalData yields null, the controller agent's own inforesource is
            // returned and nothing is registered or linked, so the next call goes down this path
            // again.
            if (agentInstance == null)
                return ucai;
            registerAgentInstance(agentInstance);
            cg.generateULink("экземпляр Контроллер", agentInstance);
            return agentInstance;
        }
        return uici.getChildren()[0].getInforesource();
    }

    public void setUiView(AgentPtr agentView) throws StorageException {
        IConceptGenerator cg = ( (IInforesourceInt) runningAuthority ).getGenerator().generateFromAxiom();
        IConcept uicr = cg.next("экземпляр Вид");
        // Only the first view is stored; later calls with another view leave it unchanged.
        if (uicr == null) {
            cg.generateULink("экземпляр Вид", agentView.getAgentInforesource());
        }
    }

    @Override
    public IInforesource getUiView() throws StorageException {
        IConcept c = runningAuthority.getAxiom().getLinkFromMeta( "экземпляр Вид" );
        return c != null ? c.getInforesource() : null;
    }

    @Override
    public void updateActivityTime() throws StorageException {
        IConceptGenerator cg = ( (IInforesourceInt) runningAuthority ).getGenerator().generateFromAxiom();
        // The activity-time value is created on the first call and overwritten with the current
        // time afterwards.
        IConcept updateTime = cg.nextByMeta("время последней активности");
        if (updateTime == null)
            cg.generateWithValue("время последней активности", new Date());
        else
            ((IConceptInt) updateTime).getEditor().setValue(new Date());
    }

    @Override
    public IInforesourceGenerator getLogInforesource() throws StorageException {
        // Follows the "лог" link and then its "Структура лога" child to the log inforesource; the
        // result is null when no log was set up at start.
        IConcept log = runningAuthority.getAxiom().next("лог");
        if (log == null)
            return null;
        else
            return ((IInforesourceInt) log.nextByMeta("Структура лога").getInforesource()).getGenerator();
    }

    public IInforesource getParentRunningAuthority() throws StorageException {
        // Null for an authority started without a parent, because the central-node constructor
        // writes this link only when a parent exists.
        IConcept c = runningAuthority.getAxiom().getLinkFromMeta( "запустившее полномочие");
        return c != null ? c.getInforesource() : null;
    }
}
