package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.MasOptions;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Если надо только один work внутри одного ноды, на котором выполняется еще запускальщик.
 * То это его.
 */
final class WorkNodeLauncher extends NodeSetLauncherUtils implements INodeSetLauncher
{
    private IacpaasToolbox toolbox;

    public WorkNodeLauncher(IacpaasToolbox toolbox) {
        // Sets up the work connector from the bootstrap options, so that getInstance() in launch()
        // has an instance to return.
        WorkNodeConnector.init((MasOptions) MasBootstrapper.options);
        this.toolbox = toolbox;
    }

    @Override
    public void launch() throws StorageException {
        // Runs on the calling thread and blocks until the work node finishes, so waitFinish has
        // nothing to wait for.
        processWorkNode(WorkNodeConnector.getInstance(), toolbox);
    }

    // ----- From INodeSetLauncher -----

    /**
     * Реализация у нас - не делает ничего, так как выполнение однопоточное.
     */
    @Override
    public void waitFinish() throws StorageException {
        // Ничего не делаем...
    }

    @Override
    public IRunningService getInitialRunningService() throws StorageException {
        // There is no initial service here. The assertion fails when assertions are on; otherwise
        // null is returned.
        assert false;
        return null;
    }
}
