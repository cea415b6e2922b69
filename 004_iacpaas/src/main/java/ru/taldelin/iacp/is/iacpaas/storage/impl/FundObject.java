/*
 * Base for stored objects (concepts, relations and information resources) identified only by a
 * long id; equality and hash code both depend on that id alone. Deleting with a sender first
 * checks full access to the owning information resource, then dispatches deletion by interface.
 * The owning resource is the concept's own, the begin concept's for a relation, or the object
 * itself for a resource. Access is granted to an agent with full access, to a message bound to
 * that resource, or to the UiBuildHelper class object.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundObject;
import ru.taldelin.iacp.is.iacpaas.storage.IFundObjectInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

class FundObject extends CacheObject implements IFundObject, IFundObjectInt
{
    /**
     * The object's sole identity; all comparisons and cache calls use it.
     */
    protected final long id;

    
    /**
     * Checks the stored type against requiredType; passing 0 skips the check.
     */
    FundObject (long id, byte requiredType) throws StorageException
    {
        this.id = id;
        checkType(requiredType);
    }

    
    /**
     * Performs no type check.
     */
    FundObject (long id)
    {
        this.id = id;
    }

    
    /* (non-Javadoc)
     * @see ru.taldelin.iacp.is.iacpaas.storage.IFundObject#is(ru.taldelin.iacp.is.iacpaas.storage.IFundObject)
     */
    @Override
    public boolean is (IFundObject fundObject)
    {
        // The argument is cast to IFundObjectInt, so an IFundObject that does not implement it
        // raises ClassCastException.
        return fundObject != null  &&  id == ((IFundObjectInt) fundObject).getId();
    }

    
    /* (non-Javadoc)
     * @see ru.taldelin.iacp.is.iacpaas.storage.IFundObject#is(long)
     */
    @Override
    public boolean is(long fundObjectId)
    {
        return id == fundObjectId;
    }

    
    /* (non-Javadoc)
     * @see ru.taldelin.iacp.is.iacpaas.storage.IFundObject#delete(java.lang.Object)
     */
    @Override
    public void delete(Object sender) throws StorageException
    {
        checkFullAccess(sender);
        // Reached only after the access check has passed.
        delete();
    }

    
    /* (non-Javadoc)
     * @see ru.taldelin.iacp.is.iacpaas.storage.IFundObjectInt#getId()
     */
    @Override
    public long getId()
    {
        return id;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode() 
     */
    @Override
    public int hashCode() 
    {
        // XORs the high and low 32-bit halves of the id. For example, id (1L<<32)|5 gives 1^5 = 4.
        // Equal ids always give equal hashes, as equals requires.
        return (int) (this.id ^ (this.id >>> 32));
    }
    
    /* (non-Javadoc)
     * @see ru.taldelin.iacp.is.iacpaas.storage.IFundObjectInt#delete()
     */
    @Override
    public void delete() throws StorageException
    {
        // IConceptInt is tested first, so an object implementing several of these interfaces is
        // deleted as a concept.
        if (this instanceof IConceptInt)
        {
            ((IConceptInt) this).delete();
        }
        else if (this instanceof IRelationInt)
        {
            ((IRelationInt) this).delete();
        }
        else if (this instanceof IInforesourceInt)
        {
            ((IInforesourceInt) this).delete();
        }
        else
        {
            throw new StorageException("Невозможно удалить объект неизвестного типа");
        }
    }
    
    /**
     * Проверяет, имеет ли sender полный доступ к ИР, которому принадлежит объект.
     * 
     * @param sender
     * @throws StorageException если sender == null или полный доступ отсутствует
     */
    protected void checkFullAccess(Object sender) throws StorageException
    {
        // A null sender is refused outright rather than treated as having no access.
        if (sender == null)
            throw new StorageException("Проверка доступа не выполнена - не задан обрабатывающий объект");
        
        IInforesource ir;
        
        if (this instanceof IConcept)
            ir = ((IConcept) this).getInforesource();
        else if (this instanceof IRelation)
            ir = ((IRelation) this).getBegin().getInforesource();
        else if (this instanceof IInforesource)
            ir = (IInforesource) this;
        else
            throw new StorageException("Невозможно определить ИР, которому принадлежит объект");
            
        // An agent passes only if it has full access to the resolved resource; otherwise the
        // message and class checks still follow.
        if (sender instanceof Agent  &&  ((Agent) sender).hasFullAccessToIr(ir))
            return;
        
        if (sender instanceof Message)
        {
            Message message = (Message) sender;
            // The message's resource must be the same resource by id.
            if (message.getInforesource().is(ir))
                return;
        }
        
        // Compares with the Class object itself, so the sender must be UiBuildHelper.class, not an
        // instance of it.
        if (sender.equals(UiBuildHelper.class))
            return;
        
        throw new StorageException("Отсутствует полный доступ к объекту");
    }
    
    protected void checkType (byte requiredType) throws StorageException
    {
        // A type of 0 means no check is required.
        if (0 != requiredType)
            cache().checkType(trid(), id, requiredType);
    }


    @Override
    public boolean equals (Object obj)
    {
        // Any two FundObject instances with the same id are equal, even if they are of different
        // subclasses.
        return obj instanceof FundObject  &&  id == ((FundObject) obj).id;
    }
}
