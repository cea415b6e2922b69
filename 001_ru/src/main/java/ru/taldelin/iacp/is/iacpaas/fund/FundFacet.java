/*
 * Interface to the fund of inforesources. It covers lookup by URI, cloning and renaming, and
 * per-resource metadata: owner, privacy, lock and the personal-fund flag. It also handles read and
 * write user lists and access checks, and returns the structural inforesources and folders the
 * fund itself is built from. Every operation declares StorageException. User questions come in
 * pairs, one taking a user concept and one taking a numeric user id.
 */
package ru.taldelin.iacp.is.iacpaas.fund;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface FundFacet extends IacpaasFacet {

	@Deprecated
    public static final byte FUND_DEFAULT_DEPTH = 3;
    
    /**
     * Quota constants fit in a byte. -1 means unlimited, 0 marks a locked quota, and factors range
     * from 1 up to Byte.MAX_VALUE, which is 127.
     */
    public static final byte UNLIMITED_QUOTA = -1;
    public static final byte LOCKED_QUOTA = 0;
    public static final byte MIN_QUOTA_FACTOR = 1;
    public static final byte MAX_QUOTA_FACTOR = Byte.MAX_VALUE;
    
	IInforesourceInt getInforesource(String inforesourceUri) throws StorageException;

	/**
	 * clone returns a new inforesource under newInforesourceUri. renameInforesource changes the
	 * URI of the given inforesource and returns nothing.
	 */
	IInforesource clone(IInforesourceInt inforesource, String newInforesourceUri) throws StorageException;
	void renameInforesource(IInforesourceInt inforesource, String newInforesourceUri) throws StorageException;

	void setInforesourceOwner(IInforesource inforesource, IConcept owner) throws StorageException;

	IConceptInt getInforesourceOwner(IInforesource inforesource) throws StorageException;

	void setInforesourcePrivacyState(IInforesource inforesource, boolean privacyState) throws StorageException;

	boolean getInforesourcePrivacyState(IInforesource inforesource) throws StorageException;

	void setInforesourceLockState(IInforesource inforesource, boolean lockState) throws StorageException;

	boolean getInforesourceLockState(IInforesource inforesource) throws StorageException;

	void setInforesourceIsInPersonalFund(IInforesource inforesource, boolean isInPersonalFund) throws StorageException;

	boolean isInforesourceInPersonalFund(IInforesource inforesource) throws StorageException;

	boolean addInforesourceReadUser(IInforesource inforesource, IConcept readUser) throws StorageException;

	boolean addInforesourceWriteUser(IInforesource inforesource, IConcept writeUser) throws StorageException;

	boolean removeInforesourceReadUser(IInforesource inforesource, IConcept readUser) throws StorageException;

	boolean removeInforesourceWriteUser(IInforesource inforesource, IConcept writeUser) throws StorageException;
	
	boolean isInforesourceReadUser(IInforesource inforesource, IConcept user) throws StorageException;

	boolean isInforesourceWriteUser(IInforesource inforesource, IConcept user) throws StorageException;

	/**
	 * Overload taking a raw user id, for callers that hold only the id rather than a user concept.
	 */
	boolean isInforesourceReadUser(IInforesource inforesource, long userId) throws StorageException;

	boolean isInforesourceWriteUser(IInforesource inforesource, long userId) throws StorageException;

	/**
	 * The read and write user lists come back as arrays of IConceptInt, and the clear methods
	 * below empty the matching list.
	 */
	IConceptInt[] getInforesourceReadUsers(IInforesource inforesource) throws StorageException;

	IConceptInt[] getInforesourceWriteUsers(IInforesource inforesource) throws StorageException;

	void clearInforesourceReadUsers(IInforesource inforesource) throws StorageException;

	void clearInforesourceWriteUsers(IInforesource inforesource) throws StorageException;

	boolean userHasReadAccessToIr(IInforesource inforesource, IConcept user) throws StorageException;

	boolean userHasWriteAccessToIr(IInforesource inforesource, IConcept user) throws StorageException;

	boolean userHasReadAccessToIr(IInforesource inforesource, long userId) throws StorageException;

	boolean userHasWriteAccessToIr(IInforesource inforesource, long userId) throws StorageException;

	/**
	 * The UI structure is returned as a plain IInforesource, while the user and fund structures
	 * come back as the internal IInforesourceInt type.
	 */
	IInforesource getUiStructure() throws StorageException;

	IInforesourceInt getUserStructure() throws StorageException;

	IInforesourceInt getFundStructureInforesource() throws StorageException;

	IConceptInt getUsersFolder() throws StorageException;

	/**
	 * Given a user's folder and an inforesource, returns the folder concept inside which that
	 * inforesource is kept.
	 */
	IConceptInt getContainerFolderForUserIr(IConceptInt userFolder, IInforesourceInt inforesource) throws StorageException;

	void _debug_printFundContents() throws StorageException;

}
