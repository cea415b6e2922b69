/*
 * Reads an authority's settings from its concept tree by meta paths. Input, output and own
 * inforesources are the children under fixed meta paths, each resolved through storage by its
 * axiom. Service info, default section, name and user come from single links or successors of the
 * root concept.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.AggregatedIacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

public class AuthorityImpl extends AggregatedIacpaasToolbox implements IAuthority{
    private final IConcept authority;

    public AuthorityImpl(IConcept authority) {
        this.authority = authority;
    }

    @Override
    public IInforesource[] getInputs() throws StorageException {
        return getInforesources("входные инфоресурсы");
    }

    @Override
    public IInforesourceGenerator[] getOutputs() throws StorageException {
        return MasUtils.convertToGenerators(getInforesources("выходные инфоресурсы"));
    }

    @Override
    public IInforesourceGenerator[] getOwns() throws StorageException {
        return MasUtils.convertToGenerators(getInforesources("приложение / Структура сервиса / собственные инфоресурсы"));
    }

    @Override
    public IServiceInfo getServiceInfo() throws StorageException {
        return new ServiceInfoImpl(authority.getLinkFromMeta("приложение / Структура сервиса").getInforesource());
    }

    @Override
    public String getDefaultPath() throws StorageException {
        return (String)authority.nextByMeta("раздел по умолчанию").getValue();
    }

    @Override
    public IConcept getRoot() {
        return authority;
    }

    @Override
    public String getName() throws StorageException {
        return authority.getName();
    }

    @Override
    public int getUserId() throws StorageException {
        // If getUser yields null, getName throws NullPointerException, which is caught here to
        // return 0. A user name that is not a decimal integer still throws NumberFormatException
        // from parseInt.
        try {
            return Integer.parseInt(getUser().getName());
        } catch (NullPointerException ex) {
            return 0;
        }
    }

    @Override
    public IConcept getUser() throws StorageException {
        try {
            // A NullPointerException raised while following the path is reported as null, so
            // callers must handle a missing user.
            return authority.gotoByMeta("полномочия в ПО / пользователь", false);
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * The result keeps the order and count of the children under path. For example, three children
     * give a three-element array, each entry being the inforesource whose axiom is that child.
     */
    private IInforesource[] getInforesources(String path) throws StorageException {
        IConcept[] children = authority.gotoByMeta(path).getChildren();
        IInforesource[] result = new IInforesource[children.length];
        for (int i = 0; i < children.length; i++)
            result[i] = storage().getInforesourceByAxiom(children[i]);
        return result;
    }
}
