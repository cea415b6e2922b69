/*
 * Imports an inforesource from its JSON form into the storage, either creating a new inforesource
 * or merging into an existing one at the same path. Strings, byte arrays, streams and files are
 * all turned into a parsed Json object, and the format is chosen from the root attribute json_type
 * (plain attribute names) or $json_type (names prefixed with $). parseJsonToIr then holds the
 * cache write lock while it checks title, path, ontology, owner and rights, creates or finds the
 * target and sets its context and comment. It releases the lock before walking the concept tree,
 * where importConceptsFromJSON sends each JSON successor to importTargetConceptFromJSON or
 * importMetaConceptFromJSON, and these recurse back into it. The instance fields universal,
 * prefix, skipExistingConcepts and clearIfExists are set during an import and read by the later
 * steps, so each step relies on the earlier ones having run on the same instance.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.BaseBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Utility for importing inforesource from JSON-presentation
 */
public final class InforesourceJSONImporter {

    /**
     * Instance testing switch. When true, the stored owner is read from the cache rather than the
     * fund, the write-right check is treated as passed, and a path with neither a container part
     * nor an e-mail element is allowed. The separate rule that a null importer is rejected outside
     * testing reads BaseBootstrapper.options.isTesting, not this field.
     */
    private boolean isTesting = false;

    /**
     * Set to true by parseJsonToIr once an existing inforesource is found. From then on, both
     * concept importers look for an existing child with the same meta and the same name, value or
     * link target, and reuse it instead of generating a duplicate. While it is true, parseJsonToIr
     * also drops the old context entries before adding those from the JSON.
     */
    private boolean skipExistingConcepts = false;
    // clear an existing inforesource before loading into it
    private boolean clearIfExists = false;

    // Если true, значит json из универсального формата (атрибуты начинаются без $)
    private boolean universal = true;

    /**
     * Prepended to every attribute name that is read: "" for the universal format and "$" for the
     * prefixed one, so "title" is read as "$title" in the latter. It is assigned in parseJsonToIr
     * from universal, so the concept importers see the value for the current import.
     */
    private String prefix = "";

    /**
     * Leaves isTesting false, so ownership and rights go through the fund facet.
     */
    public InforesourceJSONImporter() {}
    /**
     * Only sets the instance testing switch; see the field for what it changes.
     */
    public InforesourceJSONImporter(boolean isTesting) {
        this.isTesting = isTesting;
    }

    /**
     * Imports inforesource from JSON into a new inforesource.
     * @param irJsonStr inforesource in JSON format
     * @param user nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesource(String irJsonStr, IConcept user) throws StorageException {
        // The string is encoded to UTF-8 bytes and sent through the stream overload, which decodes
        // it again. getExists is false, so an inforesource already present at a complex path is
        // rejected.
        return importInforesource(new ByteArrayInputStream(irJsonStr.getBytes(StandardCharsets.UTF_8)), false, user);
    }

    /**
     * Imports inforesource from JSON OR
     * if inforesource already exists - appends it with new concepts.
     * @param irJsonStr inforesource in JSON format
     * @param user пользователь
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesourceOrGetExists(String irJsonStr, IConcept user) throws StorageException {
        // Same round trip as the plain string import, but with getExists true, so an inforesource
        // already at the JSON path is reused and extended instead of rejected.
        return importInforesource(new ByteArrayInputStream(irJsonStr.getBytes(StandardCharsets.UTF_8)), true, user);
    }

    /**
     * Imports inforesource from JSON file into a new inforesource.
     * @param jsonFile file with JSON -
     *                 inforesource in JSON format
     * @param user nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesourceFromFile(String jsonFile, IConcept user) throws StorageException {
        // Checked only when assertions are enabled; otherwise a null name reaches FileInputStream.
        assert jsonFile != null;
        IInforesourceInt ir;
        try {
            // try-with-resources closes the file whether or not the import throws. Opening or
            // closing failures are IOExceptions and are wrapped below.
            try (FileInputStream is = new FileInputStream(jsonFile)) {
                ir = importInforesource(is, false, user);
            }
        } catch (IOException e) {
            // Turns file errors such as a missing file into the StorageException the callers
            // expect.
            throw new StorageException(e);
        }
        return ir;
    }

    /**
     * Imports inforesource from JSON file into a new inforesource.
     * @param jsonFile file with JSON -
     *                 inforesource in JSON format
     * @param user nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesourceFromFile(File jsonFile, IConcept user) throws StorageException {
        // Same as the String-path overload. A null File makes FileInputStream throw
        // NullPointerException, which is not an IOException and is not wrapped here.
        IInforesourceInt ir;
        try {
            try (FileInputStream is = new FileInputStream(jsonFile)) {
                ir = importInforesource(is, false, user);
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }
        return ir;
    }

    /**
     * Imports inforesource from JSON file OR
     * if inforesource already exists - appends it with new concepts.
     * @param jsonFile file with JSON -
     *                 inforesource in JSON format
     * @param user пользователь
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesourceFromFileOrGetExists(String jsonFile, IConcept user)
            throws StorageException {
        // Opens the file and imports with getExists true, so an existing inforesource at the JSON
        // path is extended instead of rejected.
        IInforesourceInt ir;
        try {
            try (FileInputStream is = new FileInputStream(jsonFile)) {
                ir = importInforesource(is, true, user);
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }
        return ir;
    }

    /**
     * Imports inforesource from JSON.
     * By default, will be imported into new inforesource.
     * If <b>getExists</b> is set to <b>true</b>,
     * it will try to get existing inforesource with the given path.
     * If succeeded it will be appended with new concepts,
     * if not succeeded (because of inforesource does not exist),
     * then it will create a new one.
     * @param jsonInputStream stream which can get
     *                        inforesource in JSON format
     * @param getExists indicates whether already exists inforesource
     *                  or need to create a new one
     * @param user nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesource(InputStream jsonInputStream, boolean getExists, IConcept user)
            throws StorageException {
        try {
            // The whole stream is buffered in memory before parsing, because Json.read needs the
            // complete text.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] readBuffer = new byte[1000];
            int readBytes = 0;
            // Copies in chunks of up to 1000 bytes until read reports end of stream (-1). The
            // stream is not closed here; the caller owns it, as the file overloads show by closing
            // it themselves.
            while ((readBytes = jsonInputStream.read(readBuffer, 0, 1000)) > 0) {
                out.write(readBuffer, 0, readBytes);
            }
            out.close();

            // Decodes the collected bytes as UTF-8 and continues with the string overload, which
            // parses and imports.
            return importInforesource(out.toString(StandardCharsets.UTF_8.name()), getExists, user);
        } catch (Exception e) {
            // Any failure, including a StorageException from deeper layers, is printed and wrapped
            // again, so callers may get a StorageException whose cause is another
            // StorageException.
            e.printStackTrace();
            throw new StorageException(e);
        }
    }

    /**
     * Imports inforesource from JSON.
     *
     * @param irJsonBytes bytes of inforesource in JSON format payload
     * @param root user
     * @return imported inforesource
     */
    public IInforesourceInt importInforesource(byte[] irJsonBytes, boolean getExists, IConcept root)
            throws StorageException {
        // An empty container tells parseJsonToIr to take the target path from the JSON path
        // attribute instead of building it from a container and the title.
        return importInforesource(new String(irJsonBytes, StandardCharsets.UTF_8), "", getExists, root);
    }

    /**
     * Imports inforesource from JSON.
     * By default, will be imported into new inforesource.
     * If <b>getExists</b> is set to <b>true</b>,
     * it will try to get existing inforesource with the given path.
     * If succeded it will be appended with new concepts,
     * if not succeded (because of inforesource does not exist),
     * then it will create a new one.
     * @param irJsonBytes bytes of inforesource in JSON format payload
     * @param container name of container 
     * @param getExists indicates whether already exists inforesource
     *                  or need to create a new one
     * @param user nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesource(byte[] irJsonBytes, String container, boolean getExists,
            boolean clearIfExist, IConcept user) throws StorageException {
        // Stored on the instance rather than passed along, so the flag stays in force for later
        // imports by this object. It only matters when an existing inforesource is found.
        this.clearIfExists = clearIfExist;
        return importInforesource(new String(irJsonBytes, StandardCharsets.UTF_8), container, getExists, user);
    }

    /**
     * Imports inforesource from JSON.
     * By default, will be imported into new inforesource.
     * If <b>getExists</b> is set to <b>true</b>,
     * it will try to get existing inforesource with the given path.
     * If succeded it will be appended with new concepts,
     * if not succeded (because of inforesource does not exist),
     * then it will create a new one.
     * @param irJsonStr inforesource in JSON format
     * @param getExists indicates whether already exists inforesource
     *                  or need to create a new one
     * @param user nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesource(String irJsonStr, boolean getExists, IConcept user)
            throws StorageException {
        // Parsing happens here, so malformed JSON fails before any storage lookup or lock.
        return importInforesource(Json.read(irJsonStr), getExists, user);
    }

    /**
     * Imports inforesource from JSON.
     * By default, will be imported into new inforesource.
     * If <b>getExists</b> is set to <b>true</b>,
     * it will try to get existing inforesource with the given path.
     * If succeded it will be appended with new concepts,
     * if not succeded (because of inforesource does not exist),
     * then it will create a new one.
     * @param irJsonStr inforesource in JSON format
     * @param container name of container
     * @param getExists indicates whether already exists inforesource
     *                  or need to create a new one
     * @param user nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesource(String irJsonStr, String container, boolean getExists, IConcept user)
            throws StorageException {
        // Parses the text and passes the container on; a non-empty container replaces the JSON
        // path as the location.
        return importInforesource(Json.read(irJsonStr), container, getExists, user);
    }

    /**
     * Imports inforesource from JSON.
     * By default, will be imported into new inforesource.
     * If <b>getExists</b> is set to <b>true</b>,
     * it will try to get existing inforesource with the given path.
     * If succeded it will be appended with new concepts,
     * if not succeded (because of inforesource does not exist),
     * then it will create a new one.
     * @param irJson Json-object with inforesource representation
     * @param getExists indicates whether already exists inforesource
     *                  or need to create a new one
     * @param root nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesource(Json irJson, boolean getExists, IConcept root)
            throws StorageException {
        try {
            // A missing or JSON-null document is rejected before the format is checked.
            if (irJson == null || irJson.isNull()) {
                throw new StorageException("Ошибка при импорте инфоресурса из json-объекта: " +
                        "некорректно задано json представление инфоресурса");
            }
            // json_type is tested first, so a root carrying both markers counts as universal. In
            // the universal format each node lists its children under "successors" and names its
            // own meta in "meta". In the prefixed format every non-reserved property of a node is
            // a meta name holding a child list.
            if (irJson.has("json_type")) {
                universal = true;
            } else if (irJson.has("$json_type")){
                universal = false;
            } else {
                throw new StorageException("Неизвестный формат JSON (требуется наличие атрибута json_type " +
                        "или атрибута $json_type у корневого объекта");
            }
            // The empty container makes parseJsonToIr read the target path from the JSON itself.
            return parseJsonToIr(irJson, "", getExists, root);
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException(e);
        }
    }

    /**
     * Imports inforesource from JSON.
     * By default, will be imported into new inforesource.
     * If <b>getExists</b> is set to <b>true</b>,
     * it will try to get existing inforesource with the given path.
     * If succeded it will be appended with new concepts,
     * if not succeded (because of inforesource does not exist),
     * then it will create a new one.
     * @param irJson Json-object with inforesource representation
     * @param container name of container
     * @param getExists indicates whether already exists inforesource
     *                  or need to create a new one
     * @param root nullable
     * @return imported inforesource
     * @throws StorageException
     */
    public IInforesourceInt importInforesource(Json irJson, String container, boolean getExists, IConcept root)
            throws StorageException {
        try {
            if (irJson == null || irJson.isNull()) {
                throw new StorageException("Ошибка при импорте инфоресурса из json-объекта: " +
                        "некорректно задано json представление инфоресурса");
            }
            // Same format detection as the container-less overload; universal is an instance
            // field, so the result carries into parseJsonToIr and the concept importers.
            if (irJson.has("json_type")) {
                universal = true;
            } else
                if (irJson.has("$json_type")){
                    universal = false;
                } else {
                    throw new StorageException(
                            "Неизвестный формат JSON (требуется наличие атрибута json_type " +
                            "или атрибута $json_type у корневого объекта");
            }
            // With a non-empty container the target path becomes the container joined with the
            // title, and the JSON path attribute is not read.
            return parseJsonToIr(irJson, container, getExists, root);
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException(e);
        }
    }

    /**
     * Imports subtree of concepts from JSON.
     * @param jsonParent Json-object, containing subtree representation
     * @param attrName name of property holding the successors to import
     * @param nodeGen generator of the concept under which the successors are generated
     * @param metaParent meta concept corresponding to the parent concept
     * @throws StorageException
     */
    public void importConceptsFromJSON(Json jsonParent, String attrName, IConceptGenerator nodeGen,
                                       IConceptInt metaParent) throws StorageException {
        // Entry point for a whole subtree as well as the recursive step. It looks up one child
        // list under attrName, then sends each element to the meta or target importer, which call
        // back here for that element's own children.
        if (jsonParent == null || jsonParent.isNull()) {
            throw new StorageException("Ошибка при импорте фрагмента инфоресурса из json-объекта: " +
                    "некорректно задано json представление фрагмента инфоресурса");
        }
        // Json.at returns null for an absent property, so a node without that attribute simply has
        // no children to import.
        final Json successorsHead = jsonParent.at(attrName);
        if (successorsHead != null) {
            // The attribute must hold a JSON array; its elements are processed in array order.
            List<Json> successors = successorsHead.asJsonList();
            for (Json successor : successors) {
                // A successor with a specifier (in either naming form) describes a meta concept.
                // In that case the parent generator is cast to IConceptMetaGenerator, and the cast
                // fails if the generator is not one. Everything else is imported as a target
                // concept.
                if (successor.has("$specifier") || successor.has("specifier")) {
                    importMetaConceptFromJSON(successor, attrName, (IConceptMetaGenerator) nodeGen, metaParent);
                } else {
                    importTargetConceptFromJSON(successor, attrName, nodeGen, metaParent);
                }
            }
        }
    }

    /**
     * Parse Json to InforesourceInt
     * @param jsonIr parsing inforesource
     * @param container name of container, or empty to take the path from the JSON
     * @param getExists should we find already existing inforesource or just create a new one
     * @param root nullable
     * @return newly created inforesource with data or inforesource from the storage with some added data
     * @throws StorageException
     */
    private IInforesourceInt parseJsonToIr(Json jsonIr, String container, boolean getExists, IConcept root)
            throws StorageException {
        try {
            // Stays null unless an existing inforesource is found or a new one is generated below.
            // The final branch choice depends on it.
            IInforesourceInt newIr = null;

            // The write lock covers only validation, creation and root setup. It is released in
            // the finally block before the concept tree is walked, and each concept importer then
            // takes it again for its own node, so it is never held for a whole import.
            wl.lock();
            IConceptGenerator rootGen;
            IConceptInt metaRoot;
            try {
                // A null importer is accepted only when the bootstrap options say the system is in
                // testing mode. The instance isTesting flag plays no part in this check.
                if (root == null && !BaseBootstrapper.options.isTesting) {
                    throw new StorageException("В боевом режиме запрещено импортировать, не передав пользователя");
                }

                // Derived here from universal, which the public overloads set just before; every
                // attribute read below and in the concept importers depends on it.
                this.prefix = this.universal ? "" : "$";

                // Title is required. Json.at returns null when it is absent, so asString then
                // fails, and the failure is wrapped by the catch at the end of this method.
                final String irTitle = jsonIr.at(prefix + "title").asString();

                String irPath = container;
                // Without a container, the JSON path with its last two characters removed is the
                // target path. With a container, the path is the container joined with the title,
                // so its last element is the title by construction.
                if ("".equals(irPath)) {
                    irPath = jsonIr.at(prefix + "path").asString();
                    irPath = irPath.substring(0, irPath.length() - 2);
                } else {
                    irPath = Pathes.join(irPath, irTitle);
                }
                // The split elements drive three decisions below: the last one must equal the
                // title, and the first one selects a personal fund, a fund section or no
                // container.
                final String[] irPathSplitted = Pathes.split(irPath);

                // Only possible to fail for a path read from JSON, since a container-built path
                // always ends with the title.
                if (!irTitle.equals(irPathSplitted[irPathSplitted.length - 1])) {
                    throw new StorageException("Имя инфоресурса (title) отличается от указанного в конце пути (path)");
                }
                // The root name attribute must also equal the title, so title, last path element
                // and name all agree.
                if (!irTitle.equals(jsonIr.at(prefix + "name").asString())) {
                    throw new StorageException("Имя инфоресурса (name у корня) отличается от указанного в title");
                }

                // When appending is allowed, a not-found exception is swallowed so that newIr
                // stays null and the creation branch runs instead, as the public documentation
                // promises.
                if (getExists) {
                    try {
                        newIr = sf.getInforesource(irPath);
                    } catch (StorageInforesourceNotFoundException ignored) {
                    }
                } else if (Pathes.isComplex(irPath)) {
                    if (null != sf.getInforesource(irPath)) {
                        throw new StorageException("Инфоресурс уже присутствует в хранилище");
                    }
                }

                // The ontology reference is trimmed by the same two trailing characters as the
                // path and must resolve, because its root is the meta root that every imported
                // concept is matched against.
                String ontologyPath = jsonIr.at(prefix + "ontology").asString();
                ontologyPath = ontologyPath.substring(0, ontologyPath.length() - 2);
                final IInforesourceInt ontologyIr = sf.getInforesource(ontologyPath);
                if (ontologyIr == null) {
                    throw new StorageException("Не найдена метаинформация: " + ontologyPath);
                }
                IInforesourceInt agStructure = null;
                IInforesourceInt mtStructure = null;
                // Absence of either structure is tolerated. If the first lookup throws, the second
                // is not attempted and both stay null.
                try {
                    agStructure = sf.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME);
                    mtStructure = sf.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME);
                } catch (StorageInforesourceNotFoundException ignored) {
                }

                // Inforesources whose ontology is the agent structure or the message template
                // structure cannot be imported this way.
                if (ontologyIr.is(agStructure) || ontologyIr.is(mtStructure)) {
                    throw new StorageException("Запрещено импортировать (программный) инфоресурс с " +
                            "метаинформацией '" + ontologyPath
                            + "'"
                    );
                }

                // Merge branch: an inforesource already exists, so its ontology, owner and the
                // importer's rights are checked before it is reused.
                if (null != newIr) {
                    final IInforesource savedOntology = newIr.getMetaInforesource();
                    // The declared ontology must be the one the existing inforesource was built
                    // on, otherwise the imported concepts would not match its meta tree.
                    if (!savedOntology.is(ontologyIr)) {
                        throw new StorageException("Указанная в JSON метаинформация ("
                                + ontologyPath
                                + ") не совпадает с определённый в существующем инфоресурсе ("
                                + InforesourcePathes.getInforesourceFullOrShortName(savedOntology)
                                + ")"
                        );
                    }

                    IConcept storedOwner;
                    // In instance testing mode the owner id is read from the cache entry keyed by
                    // 1L and the inforesource id, and resolved to the root of the inforesource
                    // with that id. Otherwise the fund facet supplies the owner.
                    if (isTesting) {
                        storedOwner = sf.getInforesource(Long.toString(
                                cache.getInforesourceOwnerId(1L, newIr.getId()))).getRoot();
                    } else {
                        storedOwner = ff.getInforesourceOwner(newIr);
                    }

                    // owner_id is optional; absent means null in the comparison below.
                    String importOwnerId = null;
                    if (jsonIr.has(prefix + "owner_id")) {
                        importOwnerId = jsonIr.at(prefix + "owner_id").asString();
                    }

                    // The left operand is true when both owners are known and differ; the right
                    // operand is true when exactly one is known. They cannot both be true, so the
                    // XOR acts as an OR. Example: stored owner named "42" and owner_id "42" gives
                    // false ^ false, so it passes. An owner_id missing while a stored owner exists
                    // gives false ^ true, so it throws. Both missing also passes.
                    if ((null != storedOwner && null != importOwnerId && !storedOwner.getName().equals(importOwnerId))
                            ^ (null == storedOwner ^ null == importOwnerId)) {
                        throw new StorageException("Указанный в JSON владелец не совпадает с владельцем " +
                                "существующего инфоресурса");
                    }

                    // Trace output only. The "Formula" line repeats the rights condition but calls
                    // isInforesourceWriteUser even in testing mode, when the operands before it
                    // are true.
                    L.trace("storedOwnerId=" + (null != storedOwner ? storedOwner.getName() : null));
                    L.trace("importOwnerId=" + importOwnerId);
                    L.trace("wikiUserId=" + (null != root ? root.getName() : null));
                    L.trace("Formula=" + (null != storedOwner &&
                            null != root &&
                            !storedOwner.is(root) && !ff.isInforesourceWriteUser(newIr, root)));

                    // In instance testing mode every importer counts as a writer; otherwise the
                    // fund facet decides.
                    boolean isWriter;
                    if (isTesting) {
                        isWriter = true;
                    } else {
                        isWriter = ff.isInforesourceWriteUser(newIr, root);
                    }

                    L.trace("isWriter=" + isWriter);

                    // Rejection needs all three: a known owner, a known importer who is not that
                    // owner, and no write right. A null importer or a null stored owner lets the
                    // import proceed.
                    if (null != storedOwner &&
                            null != root &&
                            !storedOwner.is(root) && !isWriter) {
                        throw new StorageException("Недостаточно прав для импорта инфоресурса");
                    }

                    // From here on the concept importers merge by matching existing children
                    // instead of always generating new ones.
                    skipExistingConcepts = true;
                    // With clearIfExists the existing content is removed first, so the import
                    // rebuilds it; context and comment are still set below.
                    if (clearIfExists) {
                        newIr.clear();
                    }
                } else {
                    // Creation branch: the JSON owner must be the importing user before anything
                    // is generated.
                    String importOwnerId = null;
                    if (jsonIr.has(prefix + "owner_id")) {
                        importOwnerId = jsonIr.at(prefix + "owner_id").asString();
                    }

                    // Same XOR pattern as the merge branch, now against the importer's name. It
                    // passes when both are null or both are equal, and throws when they differ or
                    // only one is given.
                    if ((null != importOwnerId && null != root && !importOwnerId.equals(root.getName())) ^
                            (null == importOwnerId ^ null == root)) {
                        throw new StorageException("Указанный в JSON владелец не совпадает с " +
                                "пользователем-импортёром инфоресурса");
                    }

                    // A first path element containing "@" marks a personal fund. It must equal the
                    // value of the importer's "e-mail" successor, which also requires a non-null
                    // importer cast to IConceptInt.
                    if (irPathSplitted[0].contains("@")) {
                        if (!irPathSplitted[0].equals(
                                ((IConceptInt) root).getDirectSuccessorByMeta("e-mail").getValue())
                        ) {
                            throw new StorageException("Запрещено импортировать в чужой фонд");
                        }
                    } else if (Pathes.isComplex(irPath)) {
                        final IConceptInt fundSection = ff.getFundStructureInforesource().getRoot().getDirectSuccessor(
                                irPathSplitted[0]);
                        if (fundSection == null) {
                            throw new StorageException("Не найден раздел Фонда " + irPathSplitted[0]);
                        }
                        if (!fundSection.getDirectSuccessorByMeta("администратор раздела")
                                .getDirectSuccessors()[0].is(root)) {
                            throw new StorageException("Запрещено импортировать в раздел фонда, администратором " +
                                    "которого Вы не являетесь");
                        }
                    } else {
                        // A simple path without "@" gives no place to register the inforesource,
                        // so it is allowed only in instance testing mode.
                        if (!isTesting) {
                            throw new StorageException("Не ясно, куда должен импортироваться инфоресурс - проверьте path!");
                        }
                    }

                    // The new inforesource is generated persistently through its ontology's meta
                    // generator, named by the title.
                    newIr = (IInforesourceInt) ontologyIr.getGeneratorByMeta()
                            .generatePersistent(irTitle);
                    // Registered in the fund only when the path has a container part; a
                    // single-element path, reachable only in testing, is left unregistered.
                    String[] splittedPath = Pathes.split(irPath);
                    if (splittedPath.length > 1) {
                        ((IFundInforesourcesRegistrator) ff).registerInforesource(splittedPath, newIr);
                    }
                    newIr.resetPersistent();
                    // Outside instance testing a known importer becomes the owner through the
                    // fund. Otherwise a given owner_id is stored in the cache under key 1L; it
                    // must then parse as a long, or the import fails.
                    if (null != root && !isTesting) {
                        ff.setInforesourceOwner(newIr, root);
                    } else if (null != importOwnerId) {
                        cache.setInforesourceOwnerId(1L, newIr.getId(),
                                Long.parseLong(importOwnerId));
                    }
                    // A new inforesource under a personal fund path is flagged as such in the
                    // fund.
                    if (irPathSplitted[0].contains("@") && null != ff) {
                        ff.setInforesourceIsInPersonalFund(newIr, true);
                    }
                }

                // When appending, the old context entries are removed first, so the JSON context
                // list replaces them instead of adding to them.
                if (skipExistingConcepts) {
                    for (IInforesourceInt cIr : newIr.getInforesourceContextedIrs()) {
                        newIr.removeInforesourceContextIr(cIr);
                    }
                }
                final String contextAttr = prefix + "context";
                // Each context entry is cut by the same two trailing characters as the
                // inforesource path and then resolved with getInforesource.
                if (jsonIr.has(contextAttr)) {
                    for (Json contextIr : jsonIr.at(contextAttr).asJsonList()) {
                        final String contextPath = contextIr.asString();
                        newIr.addInforesourceContextIr(sf.getInforesource(contextPath.substring(0, contextPath.length() - 2)));
                    }
                }

                // The inforesource comment is stored on its root concept.
                final String irCommentAttr = prefix + "comment";
                if (jsonIr.has(irCommentAttr)) {
                    newIr.getRoot().getEditor().setComment(jsonIr.at(irCommentAttr).asString());
                }

                // The root generator and meta root are taken while still locked and are then the
                // starting point of the tree walk after the lock is released.
                rootGen = newIr.getGenerator().generateFromRoot();
                metaRoot = ontologyIr.getRoot();
            } finally {
                wl.unlock();
            }

            // Universal documents keep root children under "successors". Prefixed documents spread
            // them over every non-reserved root property, and each property name is handled as its
            // own meta.
            if (universal) {
                importConceptsFromJSON(jsonIr, "successors", rootGen, metaRoot);
            } else {
                for (String attrName : getDirectSuccessorsMetaNames(jsonIr)) {
                    importConceptsFromJSON(jsonIr, attrName, rootGen, metaRoot);
                }
            }
            return newIr;
        } catch (Exception ex) {
            L.trace("Exception while import");
            L.trace("Ex: " + ex.getMessage());
            StackTraceElement[] stktrace = ex.getStackTrace();
            for (int i = 0; i < stktrace.length; i++) {
                L.trace("stack trace " + i + " = " + stktrace[i].toString());
            }
            throw new StorageException(ex);
        }
    }

    /**
     * Imports target concept and its subtree. All metatype will be chosen by rules
     * @param jsonNode Json-object, containing concept representation
     * @param attrName name of property holding the successor
     * @param parentNodeGen parent concept generator
     * @param metaParent meta concept corresponding to the parent concept
     */
    private void importTargetConceptFromJSON(Json jsonNode, String attrName, IConceptGenerator parentNodeGen,
                                             IConceptInt metaParent) throws StorageException {
        // Set only when a concept (not a link) was generated or reused. The recursion into its
        // children runs after the lock is released, so the lock covers just this node's
        // generation.
        boolean needToGoDeeper = false;
        IConceptGenerator newCG = null;
        IConceptInt metaC = null;

        wl.lock();
        try {
            // If the parent concept or its meta concept is no longer present in CacheObject, this
            // node and its whole subtree are skipped without an error.
            if (!CacheObject.exists(((IConceptInt) parentNodeGen).getId())) {
                return;
            }
            if (!CacheObject.exists(metaParent.getId())) {
                return;
            }
            // In the prefixed format the property name is the meta name as it stands; in the
            // universal format the node's own "meta" field decides.
            String meta = attrName;
            if (universal) {
                meta = jsonNode.at("meta").asString();
            }

            // Proxy relations are skipped when finding the meta relation. Without one the node has
            // no place in the ontology, and the error names both the meta and the parent.
            IRelation metaR = metaParent.getOutcomingRelationSkippingProxy(meta);
            if (metaR == null) {
                throw new StorageException("Не найдено (не-прокси) метаотношение, концом которого является понятие '" +
                        meta + "' под узлом '" + DataConverter.getConceptNameOrStringedValue(parentNodeGen) + "'");
            }
            // Copy and sequence specifiers on the meta relation take precedence over the concept
            // type when the concept is generated below.
            boolean metaRelWithCopy = metaR.isCopySp();
            boolean metaRelWithSeq = metaR.isSeqSp();

            metaC = (IConceptInt) metaR.getEnd();

            // A node with a link attribute becomes a relation to an existing concept resolved by
            // path through extractConcept. Such a node is never descended into.
            IConcept link = null;
            String linkPropertyName = prefix + "link";
            if (jsonNode.has(linkPropertyName)) {
                link = extractConcept(jsonNode.at(linkPropertyName).asString());
            }
            String rcomment = "";
            String rcommentPropertyName = prefix + "rcomment";
            if (jsonNode.has(rcommentPropertyName)) {
                rcomment = jsonNode.at(rcommentPropertyName).asString();
            }
            if (link != null) { // generate link
                boolean noLinkYet = true;
                // When merging, an existing child under the same meta that is already the link
                // target means the link exists and nothing is generated.
                if (skipExistingConcepts) {
                    for (IConceptInt child : ((IConceptInt) parentNodeGen).getDirectSuccessorsByMeta(meta)) {
                        if (child.is(link)) {
                            noLinkYet = false;
                            break;
                        }
                    }
                }
                if (noLinkYet) {
                    IRelationInt r;
                    // Meta relations with the copy specifier use generateLinkCopy with the meta
                    // only; all others link to the resolved target.
                    if (metaRelWithCopy) {
                        r = (IRelationInt) parentNodeGen.generateLinkCopy(meta);
                    } else {
                        r = (IRelationInt) parentNodeGen.generateLink(meta, link);
                    }
                    // The relation comment is set only when non-empty and only on a newly
                    // generated link.
                    if (!"".equals(rcomment)) {
                        r.getEditor().setComment(rcomment);
                    }
                }
            } else {
                // The type string must match the toString of one of the four ConceptType values,
                // or the node is rejected.
                final String cts = jsonNode.at(prefix + "type").asString();
                final ConceptType ct;
                if (ConceptType.ROOT.toString().equals(cts)) {
                    ct = ConceptType.ROOT;
                } else if (ConceptType.NONTERMINAL.toString().equals(cts)) {
                    ct = ConceptType.NONTERMINAL;
                } else if (ConceptType.TERMINAL_SORT.toString().equals(cts)) {
                    ct = ConceptType.TERMINAL_SORT;
                } else if (ConceptType.TERMINAL_VALUE.toString().equals(cts)) {
                    ct = ConceptType.TERMINAL_VALUE;
                } else {
                    throw new StorageException("Неизвестный тип у импортируемого понятия");
                }

                // Terminal values are identified by their value, not a name, so the name is read
                // only for other types. A missing name stays "".
                String name = "";
                if (ct != ConceptType.TERMINAL_VALUE) {
                    String namePropertyName = prefix + "name";
                    if (jsonNode.has(namePropertyName)) {
                        name = jsonNode.at(namePropertyName).asString();
                    }
                }
                final ValueType vt;
                // Sorts and values must give a value type; other types leave it null. This also
                // keeps the value switch below from receiving null.
                if (ct == ConceptType.TERMINAL_SORT || ct == ConceptType.TERMINAL_VALUE) {
                    final String vts = jsonNode.at(prefix + "valtype").asString();
                    if (ValueType.STRING.toString().equals(vts)) {
                        vt = ValueType.STRING;
                    } else if (ValueType.INTEGER.toString().equals(vts)) {
                        vt = ValueType.INTEGER;
                    } else if (ValueType.REAL.toString().equals(vts)) {
                        vt = ValueType.REAL;
                    } else if (ValueType.BOOLEAN.toString().equals(vts)) {
                        vt = ValueType.BOOLEAN;
                    } else if (ValueType.DATE.toString().equals(vts)) {
                        vt = ValueType.DATE;
                    } else if (ValueType.BLOB.toString().equals(vts)) {
                        vt = ValueType.BLOB;
                    } else {
                        throw new StorageException("Неизвестный тип значения у импортируемого понятия");
                    }
                } else {
                    vt = null;
                }
                Object value = null;
                // The value is converted according to its type: INTEGER as long, REAL as double,
                // DATE through DataConverter.str2date, and BLOB as bytes decoded from its string
                // by ConceptAndAttrUtils.getByteArray.
                if (ct == ConceptType.TERMINAL_VALUE) {
                    String valuePropertyName = prefix + "value";
                    switch (vt) {
                        case STRING:
                            value = jsonNode.at(valuePropertyName).asString();
                            break;
                        case INTEGER:
                            value = jsonNode.at(valuePropertyName).asLong();
                            break;
                        case REAL:
                            value = jsonNode.at(valuePropertyName).asDouble();
                            break;
                        case BOOLEAN:
                            value = jsonNode.at(valuePropertyName).asBoolean();
                            break;
                        case DATE:
                            value = DataConverter.str2date(jsonNode.at(valuePropertyName).asString());
                            break;
                        case BLOB:
                            value = new Blob(ConceptAndAttrUtils.getByteArray(jsonNode.at(valuePropertyName).asString()));
                            break;
                        default:
                            throw new StorageException("Неизвестное значение у импортируемого понятия");

                    }
                }
                String comment = "";
                String commentPropertyName = prefix + "comment";
                if (jsonNode.has(commentPropertyName)) {
                    comment = jsonNode.at(commentPropertyName).asString();
                }

                // original names a concept whose name or value is cloned. The path form is
                // preferred over the numeric id when both are given.
                IConcept original = null;
                String originalPropertyName = prefix + "original";
                String originalIdPropertyName = prefix + "original_id";
                if (jsonNode.has(originalPropertyName)) {
                    original = extractConcept(jsonNode.at(originalPropertyName).asString());
                } else if (jsonNode.has(originalIdPropertyName)) {
                    original = sf.getConcept(jsonNode.at(originalIdPropertyName).asLong());
                }

                // When merging, a child is matched if its relation's meta-end name equals meta and
                // its name or stringed value equals the incoming name or value. Example: an
                // INTEGER value 5 reuses the existing child whose stringed value equals
                // DataConverter.getStringedValue(5), and its generator becomes the parent for the
                // children.
                boolean noConceptYet = true;
                if (skipExistingConcepts) {
                    Object nameOrValue = value;
                    if (null == value) {
                        nameOrValue = name;
                    }
                    for (IRelationInt outRel : ((IConceptInt) parentNodeGen).getOutcomingRelations()) {
                        if (DataConverter.getConceptNameOrStringedValue(outRel.getMetaRelationEnd()).equals(meta)) {
                            if (DataConverter.getConceptNameOrStringedValue(outRel.getEnd())
                                    .equals(DataConverter.getStringedValue(nameOrValue))
                            ) {
                                noConceptYet = false;
                                newCG = ((IConceptInt) outRel.getEnd()).getGenerator();
                                break;
                            }
                        }
                    }
                }
                // Order of choice: a copy specifier, then a sequence specifier, then the type.
                // Values and nonterminals are generated directly or cloned from original. A
                // terminal sort is refused unless copy or sequence applies, and ROOT always ends
                // in the last exception.
                if (noConceptYet) {
                    if (metaRelWithCopy) {
                        newCG = parentNodeGen.generateCopy(meta);
                    } else if (metaRelWithSeq) {
                        newCG = parentNodeGen.generateNextSeqElement(meta);
                    } else if (ct == ConceptType.TERMINAL_VALUE) {
                        if (original == null) {
                            newCG = parentNodeGen.generateWithValue(meta, value);
                        } else {
                            newCG = parentNodeGen.generateWithClonedValue(meta, original);
                        }
                    } else if (ct == ConceptType.NONTERMINAL) {
                        if (original == null) {
                            newCG = parentNodeGen.generateWithName(meta, name);
                        } else {
                            newCG = parentNodeGen.generateWithClonedName(meta, original);
                        }
                    } else if (ct == ConceptType.TERMINAL_SORT) {
                        throw new StorageException("В целевых инфоресурсах не допускается порождение терминалов-сортов, кроме как путём копирования");
                    } else {
                        throw new StorageException("Недопустимый тип понятия");
                    }
                    // The comment goes only onto newly generated concepts; a reused concept keeps
                    // its stored comment.
                    if (!"".equals(comment)) {
                        ((IConceptInt) newCG).getEditor().setComment(comment);
                    }
                }
                // Reached both for new and for reused concepts, so the children of a matched
                // concept are merged too.
                needToGoDeeper = true;
            }
        } finally {
            wl.unlock();
        }
        // Children are imported under the new or reused generator and the meta concept at the end
        // of the meta relation, mirroring how the root's children were started.
        if (needToGoDeeper) {
            if (universal) {
                importConceptsFromJSON(jsonNode, "successors", newCG, metaC);
            } else {
                for (String attrName2 : getDirectSuccessorsMetaNames(jsonNode)) {
                    importConceptsFromJSON(jsonNode, attrName2, newCG, metaC);
                }
            }
        }
    }

    /**
     * Imports metaconcept and its subtree. Metatype will be chosen by Json data
     * @param jsonNode Json-object, containing concept representation
     * @param attrName name of property holding the successor
     * @param parentNodeGen parent concept generator
     * @param metaParent meta concept corresponding to the parent concept
     */
    private void importMetaConceptFromJSON(Json jsonNode, String attrName, IConceptMetaGenerator parentNodeGen,
                                           IConceptInt metaParent) throws StorageException {
        // Mirrors the target importer, but builds meta concepts through the meta generator's
        // alt-element and list-element methods, with an explicit specifier and restrictor read
        // from the JSON.
        boolean needToGoDeeper = false;
        IConceptMetaGenerator newCMG = null;
        IConceptInt metaC = null;

        wl.lock();
        try {
            // As for target concepts, a parent or meta parent missing from CacheObject silently
            // skips this node and its subtree.
            if (!CacheObject.exists(((IConceptInt) parentNodeGen).getId())) {
                return;
            }
            if (!CacheObject.exists(metaParent.getId())) {
                return;
            }
            // In the prefixed format the prefix length is cut from the property name to get the
            // meta; the universal format takes "meta" from the node instead.
            String meta = attrName.substring(prefix.length());
            if (universal) {
                meta = jsonNode.at("meta").asString();
            }

            // Unlike the target importer, this looks up the meta relation without skipping
            // proxies.
            IRelationInt metaR = metaParent.getOutcomingRelation(meta);
            metaC = (IConceptInt) metaR.getEnd();

            String specifierPropertyName = prefix + "specifier";
            // The specifier is matched against each type's prompt() text, while the restrictor
            // below is matched against toString(). An unknown value in either aborts the import.
            final String rsts = jsonNode.at(specifierPropertyName).asString();
            final RelationSpecifierType rst;
            if (RelationSpecifierType.COPY.prompt().equals(rsts)) {
                rst = RelationSpecifierType.COPY;
            } else if (RelationSpecifierType.COPY_MM.prompt().equals(rsts)) {
                rst = RelationSpecifierType.COPY_MM;
            } else if (RelationSpecifierType.EXACTLY_ONE.prompt().equals(rsts)) {
                rst = RelationSpecifierType.EXACTLY_ONE;
            } else if (RelationSpecifierType.EXACTLY_ONE_MM.prompt().equals(rsts)) {
                rst = RelationSpecifierType.EXACTLY_ONE_MM;
            } else if (RelationSpecifierType.NOT_EMPTY_SET.prompt().equals(rsts)) {
                rst = RelationSpecifierType.NOT_EMPTY_SET;
            } else if (RelationSpecifierType.NOT_EMPTY_SET_MM.prompt().equals(rsts)) {
                rst = RelationSpecifierType.NOT_EMPTY_SET_MM;
            } else if (RelationSpecifierType.NOT_EMPTY_LIST.prompt().equals(rsts)) {
                rst = RelationSpecifierType.NOT_EMPTY_LIST;
            } else if (RelationSpecifierType.NOT_EMPTY_LIST_MM.prompt().equals(rsts)) {
                rst = RelationSpecifierType.NOT_EMPTY_LIST_MM;
            } else if (RelationSpecifierType.NOT_EMPTY_SEQ.prompt().equals(rsts)) {
                rst = RelationSpecifierType.NOT_EMPTY_SEQ;
            } else if (RelationSpecifierType.NOT_EMPTY_SEQ_MM.prompt().equals(rsts)) {
                rst = RelationSpecifierType.NOT_EMPTY_SEQ_MM;
            } else if (RelationSpecifierType.PROXY.prompt().equals(rsts)) {
                rst = RelationSpecifierType.PROXY;
            } else {
                throw new StorageException("Неизвестный спецификатор у импортируемого понятия");
            }
            String restrictorPropertyName = prefix + "restrictor";
            final String rrts = jsonNode.at(restrictorPropertyName).asString();
            final RelationRestrictorType rrt;
            if (RelationRestrictorType.NEW_ONLY.toString().equals(rrts)) {
                rrt = RelationRestrictorType.NEW_ONLY;
            } else if (RelationRestrictorType.LINK_ONLY.toString().equals(rrts)) {
                rrt = RelationRestrictorType.LINK_ONLY;
            } else if (RelationRestrictorType.CLONE_ONLY.toString().equals(rrts)) {
                rrt = RelationRestrictorType.CLONE_ONLY;
            } else if (RelationRestrictorType.NEW_CLONE.toString().equals(rrts)) {
                rrt = RelationRestrictorType.NEW_CLONE;
            } else if (RelationRestrictorType.LINK_NEW.toString().equals(rrts)) {
                rrt = RelationRestrictorType.LINK_NEW;
            } else if (RelationRestrictorType.LINK_CLONE.toString().equals(rrts)) {
                rrt = RelationRestrictorType.LINK_CLONE;
            } else if (RelationRestrictorType.ALL.toString().equals(rrts)) {
                rrt = RelationRestrictorType.ALL;
            } else {
                throw new StorageException("Неизвестный ограничитель у импортируемого понятия");
            }

            IConcept link = null;
            String linkPath = "";
            String linkPropertyName = prefix + "link";
            if (jsonNode.has(linkPropertyName)) {
                link = extractConcept(jsonNode.at(linkPropertyName).asString());
            }
            String rcomment = "";
            String rcommentPropertyName = prefix + "rcomment";
            if (jsonNode.has(rcommentPropertyName)) {
                rcomment = jsonNode.at(rcommentPropertyName).asString();
            }
            // A linked meta element refers to an existing concept resolved by path and, like a
            // target link, is not descended into.
            if (link != null) { // generate link
                boolean noLinkYet = true;
                // When merging, a relation under the same meta that already ends at the link
                // target means nothing is generated.
                if (skipExistingConcepts) {
                    IRelationInt r;
                    for (IRelationInt relToChild : ((IConceptInt) parentNodeGen).getOutcomingRelationsByMeta(meta)) {
                        if (relToChild.getEnd().is(link)) {
                            r = relToChild;
                            noLinkYet = false;
                            break;
                        }
                    }
                }
                if (noLinkYet) {
                    // Links are allowed only under the meta names 'описать вариант альтернативы'
                    // and 'описать элемент списка'; any other meta is rejected.
                    if ("описать вариант альтернативы".equals(meta)) {
                        // A meta-information target, or any non-copy specifier, gets a general
                        // link carrying the specifier and restrictor. Otherwise the copy variant
                        // is used, and for list elements only the facultative flag from
                        // isFacultativeSp is passed on.
                        if (link.isMetaInformation() || !RelationSpecifierType.isCopySp(rst)) {
                            parentNodeGen.generateAltElementLink(link, rcomment, rst, rrt);
                        } else {
                            parentNodeGen.generateAltElementLinkForCopy(link, rcomment);
                        }
                    } else if ("описать элемент списка".equals(meta)) {
                        if (link.isMetaInformation() || !RelationSpecifierType.isCopySp(rst)) {
                            parentNodeGen.generateListElementLink(link, rcomment, rst, rrt);
                        } else {
                            parentNodeGen.generateListElementLinkForCopy(link, rcomment,
                                    RelationSpecifierType.isFacultativeSp(rst));
                        }
                    } else {
                        throw new StorageException("Незвестное метапонятие - " + meta + "");
                    }
                }
            } else {
                // Type, name, value type and value are read exactly as in the target importer, so
                // the same attribute rules and errors apply.
                final String cts = jsonNode.at(prefix + "type").asString();
                final ConceptType ct;
                if (ConceptType.ROOT.toString().equals(cts)) {
                    ct = ConceptType.ROOT;
                } else if (ConceptType.NONTERMINAL.toString().equals(cts)) {
                    ct = ConceptType.NONTERMINAL;
                } else if (ConceptType.TERMINAL_SORT.toString().equals(cts)) {
                    ct = ConceptType.TERMINAL_SORT;
                } else if (ConceptType.TERMINAL_VALUE.toString().equals(cts)) {
                    ct = ConceptType.TERMINAL_VALUE;
                } else {
                    throw new StorageException("Неизвестный тип у импортируемого понятия");
                }
                String name = "";
                if (ct != ConceptType.TERMINAL_VALUE) {
                    String namePropertyName = prefix + "name";
                    if (jsonNode.has(namePropertyName)) {
                        name = jsonNode.at(namePropertyName).asString();
                    }
                }
                final ValueType vt;
                if (ct == ConceptType.TERMINAL_SORT || ct == ConceptType.TERMINAL_VALUE) {
                    final String vts = jsonNode.at(prefix + "valtype").asString();
                    if (ValueType.STRING.toString().equals(vts)) {
                        vt = ValueType.STRING;
                    } else if (ValueType.INTEGER.toString().equals(vts)) {
                        vt = ValueType.INTEGER;
                    } else if (ValueType.REAL.toString().equals(vts)) {
                        vt = ValueType.REAL;
                    } else if (ValueType.BOOLEAN.toString().equals(vts)) {
                        vt = ValueType.BOOLEAN;
                    } else if (ValueType.DATE.toString().equals(vts)) {
                        vt = ValueType.DATE;
                    } else if (ValueType.BLOB.toString().equals(vts)) {
                        vt = ValueType.BLOB;
                    } else {
                        throw new StorageException("Неизвестный тип значения у импортируемого понятия");
                    }
                } else {
                    vt = null;
                }
                Object value = null;
                if (ct == ConceptType.TERMINAL_VALUE) {
                    String valuePropertyName = prefix + "value";
                    switch (vt) {
                        case STRING:
                            value = jsonNode.at(valuePropertyName).asString();
                            break;
                        case INTEGER:
                            value = jsonNode.at(valuePropertyName).asLong();
                            break;
                        case REAL:
                            value = jsonNode.at(valuePropertyName).asDouble();
                            break;
                        case BOOLEAN:
                            value = jsonNode.at(valuePropertyName).asBoolean();
                            break;
                        case DATE:
                            value = DataConverter.str2date(jsonNode.at(valuePropertyName).asString());
                            break;
                        case BLOB:
                            value = new Blob(ConceptAndAttrUtils.getByteArray(jsonNode.at(valuePropertyName).asString()));
                            break;
                        default:
                            throw new StorageException("Неизвестное значение у импортируемого понятия");

                    }
                }
                String comment = "";
                String commentPropertyName = prefix + "comment";
                if (jsonNode.has(commentPropertyName)) {
                    comment = jsonNode.at(commentPropertyName).asString();
                }

                IConcept original = null;
                String originalPath = "";
                String originalPropertyName = prefix + "original";
                String originalIdPropertyName = prefix + "original_id";
                if (jsonNode.has(originalPropertyName)) {
                    original = extractConcept(jsonNode.at(originalPropertyName).asString());
                } else if (jsonNode.has(originalIdPropertyName)) {
                    // As for target concepts, original_id is the numeric id of the original.
                    original = sf.getConcept(jsonNode.at(originalIdPropertyName).asLong());
                }

                // Same matching rule as for target concepts, but the incoming name or value is
                // compared through its toString(). A matched concept contributes its meta
                // generator for the children.
                boolean noConceptYet = true;
                if (skipExistingConcepts) {
                    Object nameOrValue = value;
                    if (null == value) {
                        nameOrValue = name;
                    }
                    for (IRelationInt outRel : ((IConceptInt) parentNodeGen).getOutcomingRelations()) {
                        if (DataConverter.getConceptNameOrStringedValue(outRel.getMetaRelationEnd()).equals(meta)) {
                            if (DataConverter.getConceptNameOrStringedValue(outRel.getEnd()).equals(nameOrValue.toString())) {
                                noConceptYet = false;
                                newCMG = ((IConceptInt) outRel.getEnd()).getMetaGenerator();
                                break;
                            }
                        }
                    }
                }
                if (noConceptYet) {
                    // Terminal values carry the restrictor but not the specifier. List elements
                    // also get the facultative flag. original switches to the cloned-value
                    // methods.
                    if (ct == ConceptType.TERMINAL_VALUE) {
                        if (original == null) {
                            if ("описать вариант альтернативы".equals(meta)) {
                                newCMG = parentNodeGen.generateAltElementTerminalValue(value, comment, rcomment, rrt);
                            } else if ("описать элемент списка".equals(meta)) {
                                newCMG = parentNodeGen.generateListElementTerminalValue(value, comment, rcomment, rrt,
                                        RelationSpecifierType.isFacultativeSp(rst));
                            } else {
                                throw new StorageException("Незвестное метапонятие - " + meta + "");
                            }
                        } else {
                            if ("описать вариант альтернативы".equals(meta)) {
                                newCMG = parentNodeGen.generateAltElementTerminalValueWithClonedValue(original,
                                        comment, rcomment, rrt);
                            } else if ("описать элемент списка".equals(meta)) {
                                newCMG = parentNodeGen.generateListElementTerminalValueWithClonedValue(original,
                                        comment, rcomment, rrt, RelationSpecifierType.isFacultativeSp(rst));
                            } else {
                                throw new StorageException("Незвестное метапонятие - " + meta + "");
                            }
                        }
                    } else if (ct == ConceptType.NONTERMINAL) {
                        if (original == null) {
                            if ("описать вариант альтернативы".equals(meta)) {
                                newCMG = parentNodeGen.generateAltElementNonterminal(name, comment, rcomment, rst, rrt);
                            } else if ("описать элемент списка".equals(meta)) {
                                newCMG = parentNodeGen.generateListElementNonterminal(name, comment, rcomment, rst, rrt);
                            } else {
                                throw new StorageException("Незвестное метапонятие - " + meta + "");
                            }
                        } else {
                            if ("описать вариант альтернативы".equals(meta)) {
                                newCMG = parentNodeGen.generateAltElementNonterminalWithClonedName(original,
                                        comment, rcomment, rst, rrt);
                            } else if ("описать элемент списка".equals(meta)) {
                                newCMG = parentNodeGen.generateListElementNonterminalWithClonedName(original,
                                        comment, rcomment, rst, rrt);
                            } else {
                                throw new StorageException("Незвестное метапонятие - " + meta + "");
                            }
                        }
                    } else if (ct == ConceptType.TERMINAL_SORT) {
                        if (original == null) {
                            if ("описать вариант альтернативы".equals(meta)) {
                                switch (rst) {
                                    case EXACTLY_ONE:
                                    case EXACTLY_ONE_MM:
                                        newCMG = parentNodeGen.generateAltElementTerminalSortWithOneSp(
                                                name, comment, rcomment, vt, rrt);
                                        break;
                                    case NOT_EMPTY_LIST:
                                    case NOT_EMPTY_LIST_MM:
                                        newCMG = parentNodeGen.generateAltElementTerminalSortWithListSp(
                                                name, comment, rcomment, vt, rrt);
                                        break;
                                    case NOT_EMPTY_SET:
                                    case NOT_EMPTY_SET_MM:
                                        newCMG = parentNodeGen.generateAltElementTerminalSortWithSetSp(
                                                name, comment, rcomment, vt, rrt);
                                        break;
                                    case NOT_EMPTY_SEQ:
                                    case NOT_EMPTY_SEQ_MM:
                                        newCMG = parentNodeGen.generateAltElementTerminalSortWithSeqSp(
                                                name, comment, rcomment);
                                        break;
                                    default:
                                        throw new StorageException(
                                                "Непопустимый спецификатор при порождении терминала-сорта - "
                                                        + rst);
                                }
                            } else if ("описать элемент списка".equals(meta)) {
                                // The list-element sort methods take the same arguments as the
                                // alternative ones plus the facultative flag derived from the
                                // specifier.
                                switch (rst) {
                                    case EXACTLY_ONE:
                                    case EXACTLY_ONE_MM:
                                        newCMG = parentNodeGen.generateListElementTerminalSortWithOneSp(
                                                name, comment, rcomment, vt, rrt, RelationSpecifierType.isFacultativeSp(rst));
                                        break;
                                    case NOT_EMPTY_LIST:
                                    case NOT_EMPTY_LIST_MM:
                                        newCMG = parentNodeGen.generateListElementTerminalSortWithListSp(
                                                name, comment, rcomment, vt, rrt, RelationSpecifierType.isFacultativeSp(rst));
                                        break;
                                    case NOT_EMPTY_SET:
                                    case NOT_EMPTY_SET_MM:
                                        newCMG = parentNodeGen.generateListElementTerminalSortWithSetSp(
                                                name, comment, rcomment, vt, rrt, RelationSpecifierType.isFacultativeSp(rst));
                                        break;
                                    case NOT_EMPTY_SEQ:
                                    case NOT_EMPTY_SEQ_MM:
                                        newCMG = parentNodeGen.generateListElementTerminalSortWithSeqSp(
                                                name, comment, rcomment, RelationSpecifierType.isFacultativeSp(rst));
                                        break;
                                    default:
                                        throw new StorageException(
                                                "Непопустимый спецификатор при порождении терминала-сорта - "
                                                        + rst);
                                }
                            } else {
                                throw new StorageException("Незвестное метапонятие - " + meta + "");
                            }
                        } else {
                            // Cloned-name counterparts of the sort methods above, with the same
                            // specifier-to-method mapping and the same refusal of other
                            // specifiers.
                            if ("описать вариант альтернативы".equals(meta)) {
                                switch (rst) {
                                    case EXACTLY_ONE:
                                    case EXACTLY_ONE_MM:
                                        newCMG = parentNodeGen.generateAltElementTerminalSortWithOneSpWithClonedName(
                                                original, comment, rcomment, vt, rrt);
                                        break;
                                    case NOT_EMPTY_LIST:
                                    case NOT_EMPTY_LIST_MM:
                                        newCMG = parentNodeGen.generateAltElementTerminalSortWithListSpWithClonedName(
                                                original, comment, rcomment, vt, rrt);
                                        break;
                                    case NOT_EMPTY_SET:
                                    case NOT_EMPTY_SET_MM:
                                        newCMG = parentNodeGen.generateAltElementTerminalSortWithSetSpWithClonedName(
                                                original, comment, rcomment, vt, rrt);
                                        break;
                                    case NOT_EMPTY_SEQ:
                                    case NOT_EMPTY_SEQ_MM:
                                        newCMG = parentNodeGen.generateAltElementTerminalSortWithSeqSpWithClonedName(
                                                original, comment, rcomment);
                                        break;
                                    default:
                                        throw new StorageException(
                                                "Непопустимый спецификатор при порождении терминала-сорта - "
                                                        + rst);
                                }
                            } else if ("описать элемент списка".equals(meta)) {
                                switch (rst) {
                                    case EXACTLY_ONE:
                                    case EXACTLY_ONE_MM:
                                        newCMG = parentNodeGen.generateListElementTerminalSortWithOneSpWithClonedName(
                                                original, comment, rcomment, vt, rrt, RelationSpecifierType.isFacultativeSp(rst));
                                        break;
                                    case NOT_EMPTY_LIST:
                                    case NOT_EMPTY_LIST_MM:
                                        newCMG = parentNodeGen.generateListElementTerminalSortWithListSpWithClonedName(
                                                original, comment, rcomment, vt, rrt, RelationSpecifierType.isFacultativeSp(rst));
                                        break;
                                    case NOT_EMPTY_SET:
                                    case NOT_EMPTY_SET_MM:
                                        newCMG = parentNodeGen.generateListElementTerminalSortWithSetSpWithClonedName(
                                                original, comment, rcomment, vt, rrt, RelationSpecifierType.isFacultativeSp(rst));
                                        break;
                                    case NOT_EMPTY_SEQ:
                                    case NOT_EMPTY_SEQ_MM:
                                        newCMG = parentNodeGen.generateListElementTerminalSortWithSeqSpWithClonedName(
                                                original, comment, rcomment, RelationSpecifierType.isFacultativeSp(rst));
                                        break;
                                    default:
                                        throw new StorageException(
                                                "Непопустимый спецификатор при порождении терминала-сорта - "
                                                        + rst);
                                }
                            } else {
                                throw new StorageException("Незвестное метапонятие - " + meta + "");
                            }
                        }
                    } else {
                        throw new StorageException("Недопустимый тип понятия");
                    }
                }
                needToGoDeeper = true;
            }
        } finally {
            wl.unlock();
        }
        // Recurses into the children with the new or reused meta generator cast to the plain
        // generator type, and the meta concept at the end of the meta relation.
        if (needToGoDeeper) {
            if (universal) {
                importConceptsFromJSON(jsonNode, "successors", (IConceptGenerator) newCMG, metaC);
            } else {
                for (String attrName2 : getDirectSuccessorsMetaNames(jsonNode)) {
                    importConceptsFromJSON(jsonNode, attrName2, (IConceptGenerator) newCMG, metaC);
                }
            }
        }
    }

    /**
     * Used only for the prefixed format: every property of the node except the reserved
     * $-attributes is taken as a meta name that holds a child list. Example: a node with "$name",
     * "$type" and "parts" yields ["parts"].
     */
    private List<String> getDirectSuccessorsMetaNames(Json jsonNode) {
        List<String> subPropNames = new ArrayList<String>();
        // The names come in the key order of the map returned by asJsonMap, which sets the order
        // in which child groups are imported.
        Map<String, Json> subPropsAndValues = jsonNode.asJsonMap();
        for (String subPropName : subPropsAndValues.keySet()) {
            // The reserved list holds only $-prefixed names, matching the format this method is
            // called for.
            if (!ParamChecker.equalsToSome(subPropName, new String[] {
                    "$title", "$code", "$path", "$date", "$creation",
                    "$owner_id", "$json_type", "$ontology",
                    "$context", "$id", "$specifier",
                    "$restrictor", "$value", "$name", "$type",
                    "$valtype", "$comment", "$rcomment", "$meta",
                    "$original", "$original_id", "$clones", "$link", "$opredecessors"
            })) {
                subPropNames.add(subPropName);
            }
        }
        return subPropNames;
    }

    /**
     * Extracts concept by access path
     * from the (sub)inforesource registered in the storage.
     * @param path absolute path to the concept from the storage's nearest ancestor container
     * @return concept by access path
     * @throws StorageException if some concept on the path is missing
     */
    private IConceptInt extractConcept(String path) throws StorageException {
        // The last character of the path is dropped before splitting. The first element ending
        // with "$" marks the inforesource name, and i stays 0 when none does. Example: elements
        // [A, B, Ir$, c1, c2] give i = 2, so extractIr finds Ir inside A/B and then c1 and c2 are
        // followed from its root.
        final String[] pathElements = Pathes.split(path.substring(0, path.length() - 1));
        int i = 0;
        for (int j = 0; j < pathElements.length; j++) {
            if (pathElements[j].endsWith("$")) {
                i = j;
                break;
            }
        }
        IConceptInt currentConcept = extractIr(pathElements, i).getRoot();
        for (int j = i + 1; j < pathElements.length; j++) {
            currentConcept = currentConcept.getDirectSuccessor(pathElements[j]);
            // Each remaining element must be a direct successor name; the first missing one aborts
            // with the full path in the message.
            if (currentConcept == null) {
                throw new StorageException("Отсутствует понятие '" + pathElements[j]
                        + "' в пути '" + path + "'");
            }
        }
        return currentConcept;
    }

    /**
     * Extracts source inforesource by its full path
     * in the container which is in the fund.
     * To extract it, there must be exist
     * container inforesource and its named successors
     * @param pathElements splitted path to the inforesource
     * @param irNamePosition position of the inforesource name (ending with '$') in <b>pathElements</b>
     * @return nonvoid inforesource
     * @throws StorageException
     */
    private IInforesourceInt extractIr(String[] pathElements, int irNamePosition) throws StorageException {
        // An inforesource name as the very first element is looked up directly in the storage,
        // without its trailing "$".
        if (pathElements[0].endsWith("$")) {
            return sf.getInforesource(pathElements[0].substring(0, pathElements[0].length() - 1));
        }
        // a personal fund path starts with the owner's e-mail, which is resolved by extractContainer
        int i = 0;
        // For a personal fund the first element selects the user's container and is not itself a
        // concept to walk, so the walk starts at index 1. Otherwise it starts at 0 below the fund
        // structure root.
        if (pathElements[0].contains("@")) {
            i = 1;
        }
        IConceptInt currentC = extractContainer(pathElements[0]).getRoot();
        // Guards against a container inforesource without a root.
        if (currentC == null) {
            throw new StorageException("Не найден контейнер для " + pathElements[0]);
        }
        // Follows the folder elements between the container and the inforesource name by direct
        // successor names.
        for (int j = i; j < irNamePosition; j++) {
            currentC = currentC.getDirectSuccessor(pathElements[j]);
            if (currentC == null) {
                throw new StorageException("Не найден путь в контейнере " + Pathes.join(pathElements));
            }
        }
        // The inforesource name is looked up without its "$" marker, and the concept found stands
        // for the inforesource it belongs to.
        currentC = currentC.getDirectSuccessor(pathElements[irNamePosition].substring(0,
                pathElements[irNamePosition].length() - 1));
        if (currentC == null) {
            throw new StorageException("Не найден ИР в контейнере " + Pathes.join(pathElements));
        }
        return (IInforesourceInt) currentC.getInforesource();
    }

    /**
     * Extracts container inforesource by name
     * from user's or registry folders
     * @return nonvoid inforesource
     * @throws StorageException
     */
    private IInforesourceInt extractContainer(String pathStart) throws StorageException {
        // An element containing "@" is matched against the "e-mail" successor of each concept with
        // meta 'Язык ИРУО' in the users folder of the fund structure, and the first match's
        // inforesource is the container. Any other element means the fund structure itself.
        IInforesourceInt fund = ff.getFundStructureInforesource();
        if (pathStart.contains("@")) {
            for (IConceptInt userIr : fund.getRoot()
                    .getSuccessor(Names.USERS_FOLDER_FULL_NAME)
                    .getDirectSuccessorsByMeta("Язык ИРУО")) {
                if (pathStart.equals(userIr.getDirectSuccessorByMeta("e-mail").getValue())) {
                    return (IInforesourceInt) userIr.getInforesource();
                }
            }
            // No user with that e-mail was found, so the path cannot be resolved.
            throw new StorageException("Не найден пользователь " + pathStart);
        }
        return fund;
    }

    /**
     * Gets the inforesource registered in the storage
     * at the path given in the json-presentation,
     * without importing it.
     * @param jsonIr json-presentation of the inforesource
     * @return inforesource at the given path
     */
    public IInforesource getJsonIrFromSomeFund(Json jsonIr) throws StorageException {
        // Looks up without importing and without the write lock. Both attribute forms are accepted
        // regardless of format, and "path" wins when both exist.
        String irPath;
        if (jsonIr.has("path")) {
            irPath = jsonIr.at("path").asString();
        } else if (jsonIr.has("$path")) {
            irPath = jsonIr.at("$path").asString();
        } else {
            throw new StorageException("Не задан путь к инфоресурсу");
        }
        // The same two trailing characters are removed as in parseJsonToIr, and a simple path is
        // refused since it has no container part.
        irPath = irPath.substring(0, irPath.length() - 2);
        if (!Pathes.isComplex(irPath)) {
            throw new StorageException("Не задан полный путь к инфоресурсу");
        }
        return sf.getInforesource(irPath);
    }

    public final static Logger L = LoggerFactory.getLogger(InforesourceJSONImporter.class);

    /**
     * The storage facet, fund facet and cache are taken from the toolbox singleton when the class
     * is initialised, so the toolbox must be ready before this class is first used.
     */
    public static final StorageFacet sf = IacpaasToolboxImpl.get().storage();
    public static final FundFacet ff = IacpaasToolboxImpl.get().fund();
    public static final Cache cache = Cache.getInstance();
    /**
     * The write lock is shared with the Cache, so imports are serialised against other users of
     * that lock, one node at a time during the tree walk.
     */
    public static final Lock wl = Cache.lock.writeLock();
}
