/*
 * Writes the current state of an information resource's concept hierarchy as JSON text, directly
 * into an output stream. Every public exportInforesource overload ends in the six-argument stream
 * version. That version writes header keys (skipped for SIMPLE), then hands the root concept to
 * one of two recursive walkers: exportRelatedConceptUM for UNIVERSAL and META, or
 * exportRelatedConceptS for SIMPLE. The walkers share the instance fields for visited concepts,
 * path caches and the exported resource id. Storage reads run in short sections under the read
 * lock rl, and each section re-checks with ConceptAndAttrUtils.exists that the concept and
 * relation being read are still present.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Сохранение текущего состояния выбранного информационного ресурса в формате JSON.
 */
public class InforesourceExporterJSON extends InforesourceExporter {
	public static final Logger L = LoggerFactory.getLogger(InforesourceExporterJSON.class);

	/**
	 * Ids of concepts already written in full. When a concept is met again, the UNIVERSAL/META
	 * walker writes a "link" to it instead of recursing, which stops cycles and repeated output of
	 * shared concepts.
	 */
	private final Set<Long> visitedConcepts = new HashSet<>();
	/**
	 * Cache of the JSON-escaped resource name plus '$', keyed by resource id. The header seeds it
	 * with the exported, meta and context resources, and getHashedIrFullPathForJSON fills it
	 * lazily for any other resource.
	 */
	private final Map<Long,String> pathesToIrs = new HashMap<>();
	/**
	 * Cache of JSON-escaped paths from the root, keyed by concept id, used when building
	 * "original" and "link" values.
	 */
	private final Map<Long,String> pathesToConcepts = new HashMap<>();
	/**
	 * Id of the resource being exported. A concept whose resource has a different id is treated as
	 * foreign: it is written as a link and never expanded.
	 */
	private long inforesourceId = 0;
	
	/**
	 * Filled once by the static block. If that block catches a StorageException, these stay 0 and
	 * null.
	 */
	private static long varElCid, listElCid;
	private static IConcept iruoRoot;
	
	static {
		// Caches the list-element and alternative-variant concept ids and the initial resource's
		// root. The walkers compare meta concepts against them, and a failure is only printed.
		try {
			varElCid = sf.getAltVariantConceptId();
			listElCid = sf.getListElementConceptId();
			iruoRoot = sf.getInitialInforesource().getRoot();
		}
		catch(StorageException ex) { ex.printStackTrace(); }
	}

	/**
	 * Запуск сохранения иерархических элементов информационных ресурсов в универсальном формате JSON.
	 *
	 * @param os
	 *            OutputStream, который будет содержать JSON-содержимое.
	 * @param inforesource
	 *            Сохраняемый инфомационный ресурс.
	 * @param user
	 * 			  Пользователь, по просьбе которого выполняется сохранение
	 * @throws StorageException
	 *             инициируется при возникновении каких-либо проблем при экспорте
	 */
	public void exportInforesource(OutputStream os, IInforesource inforesource, IConcept user) throws StorageException {
		// Casts to IInforesourceInt and always uses UNIVERSAL. Any exception, including a failed
		// cast or an I/O error on os, is rethrown wrapped in a StorageException.
		try {
			exportInforesource(os, (IInforesourceInt)inforesource, JSONFormat.UNIVERSAL, user);
			os.flush();
		}
		catch(Exception ex) {
			throw new StorageException(ex);
		}
	}

	/**
	 * Запуск формирования иерархических элементов информационных ресурсов в формате JSON,
	 * указанном в {@code jsonFormat}.
	 *
	 * @param inforesource
	 *            Информационный ресурс.
	 * @param jsonFormat
	 * 			Формат сохранения.
	 * @param user
	 * 			Пользователь, от лица которого выполняется генерация
	 * @return сгенерированный JSON-контент
	 * @throws StorageException
	 *             инициируется при возникновении каких-либо проблем при экспорте
	 */
	public String exportInforesource(IInforesource inforesource, JSONFormat jsonFormat, IConcept user) throws StorageException {
		// Buffers the whole export in memory. It is decoded as UTF-8 because every write in this
		// class encodes with UTF-8.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		exportInforesource(os, (IInforesourceInt)inforesource, jsonFormat, user);
		return os.toString(StandardCharsets.UTF_8);
	}
	
	/**
	 * Запуск формирования иерархических элементов информационных ресурсов в формате JSON,
	 * указанном в {@code jsonFormat}.
	 *
	 * @param inforesource
	 *            Информационный ресурс.
	 * @param jsonFormat
	 * 			Формат сохранения.
	 * @param user
	 * 			Пользователь, от лица которого выполняется генерация
	 * @param startTargetConceptPath
	 * 			Путь до начального концепта, с которого должен начинаться вывод иерархии
	 * @param exportDepth
	 * 			Глубина экспорта от начального концепта
	 * @return сгенерированный JSON-контент
	 * @throws StorageException
	 *             инициируется при возникновении каких-либо проблем при экспорте
	 */
	public String exportInforesource(IInforesource inforesource, JSONFormat jsonFormat, IConcept user, String startTargetConceptPath, Integer exportDepth) throws StorageException {
		// Same buffering as above, limited to the branch named by startTargetConceptPath and to
		// exportDepth levels below its end.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		exportInforesource(os, (IInforesourceInt)inforesource, jsonFormat, user, startTargetConceptPath, exportDepth);
		return os.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Запуск формирования иерархических элементов информационных ресурсов в формате JSON,
	 * указанном в {@code jsonFormat}, в выходной поток.
	 *
	 * @param os
	 *            Поток, который будет содержать JSON-содержимое.
	 * @param inforesource
	 *            Информационный ресурс.
	 * @param jsonFormat
	 * 			Формат сохранения.
	 * @param user
	 * 			Пользователь, от лица которого выполняется генерация
	 * @throws StorageException
	 *             инициируется при возникновении каких-либо проблем при экспорте
	 */
	public void exportInforesource(OutputStream os, IInforesourceInt inforesource, JSONFormat jsonFormat, IConcept user) throws StorageException {
		// A null start path and null depth export the whole resource with no depth limit.
		exportInforesource(os, inforesource, jsonFormat, user, null, null);
	}
	
	/**
	 * Запуск формирования иерархических элементов информационных ресурсов в формате JSON,
	 * указанном в {@code jsonFormat}, в выходной поток.
	 *
	 * @param os
	 *            Поток, который будет содержать JSON-содержимое.
	 * @param inforesource
	 *            Информационный ресурс.
	 * @param jsonFormat
	 * 			Формат сохранения.
	 * @param user
	 * 			Пользователь, от лица которого выполняется генерация
	 * @param startTargetConceptPath
	 * 			Путь до начального концепта, с которого должен начинаться вывод иерархии
	 * @param exportDepth
	 * 			Глубина экспорта от начального концепта
	 * @throws StorageException
	 *             инициируется при возникновении каких-либо проблем при экспорте
	 */
	public void exportInforesource(OutputStream os, IInforesourceInt inforesource, JSONFormat jsonFormat, IConcept user, String startTargetConceptPath, Integer exportDepth) throws StorageException {
		// In META format every service key gets a "$" prefix (for example "$id", "$name"). This
		// keeps them apart from the keys built from meta-concept names in exportRelatedConceptUM.
		String metaModePrefix = jsonFormat==JSONFormat.META ? "$" : "";
		try {
			inforesourceId = inforesource.getId();
			IConceptInt metaIrRoot;
			List<IConceptInt> pathToStartFromRoot = new ArrayList<>();
			// The header and the start path are built under the lock. The lock is released before
			// the recursive walk, which takes it again in its own sections.
			rl.lock();
			try {
				if(!ConceptAndAttrUtils.exists(inforesourceId))
					throw new StorageException("Невозможно выполнить экспорт - инфоресурс отсутствует");
				IConcept startTargetConcept = null;
				// An empty path is treated like null, meaning no start restriction.
				if(startTargetConceptPath!=null && !"".equals(startTargetConceptPath)) {
					if(!startTargetConceptPath.startsWith("/"))
						throw new StorageException("Неверно задано начальное понятие - путь должен начинаться с символа 'слеш' (и не включать корневое понятие)");
					startTargetConcept = sf.findConcept(inforesource, null, null, startTargetConceptPath);
					if(startTargetConcept==null)
						throw new StorageException("Заданное начальное понятие не найдено в экспортируемом инфоресурсе по указанному пути: " + startTargetConceptPath);
					// Walks down from the root by direct successor for each path element and
					// records every step. For example, "/A/B" gives [A, B]. The walkers remove one
					// element per level and write only that child, so the output is narrowed to
					// this branch.
					IConceptInt currC = inforesource.getRoot();
					// The leading slash is dropped because the walk already starts at the root,
					// which the path does not name.
					startTargetConceptPath = startTargetConceptPath.substring(1);
					for(String pathElem: Pathes.split(startTargetConceptPath)) {
						pathToStartFromRoot.add(currC = currC.getDirectSuccessor(pathElem));
					}
				}
				os.write("{\n".getBytes(StandardCharsets.UTF_8));
				IInforesourceInt metaInforesource = (IInforesourceInt)inforesource.getMetaInforesource();
				metaIrRoot = metaInforesource.getRoot();
				// The name is resolved for the given user when one is supplied. The '$' suffix
				// separates the resource part from the concept part in later "link" and "original"
				// values.
				String pathToIr = ConceptAndAttrUtils.forJSON(user==null?InforesourcePathes.getInforesourceFullOrShortName(inforesource):InforesourcePathes.getInforesourceFullOrShortName(inforesource, user)) + '$';
				pathesToIrs.put(inforesourceId, pathToIr);
				String pathToOnto = ConceptAndAttrUtils.forJSON(InforesourcePathes.getInforesourceFullOrShortName(metaInforesource)) + '$';
				pathesToIrs.put(metaInforesource.getId(), pathToOnto);
				IInforesource[] contextIrs = inforesource.getInforesourceContextIrs();
				if(jsonFormat!=JSONFormat.SIMPLE) {
					os.write(("  \""+metaModePrefix+"title\" : \"" + ConceptAndAttrUtils.forJSON(inforesource.getName()) + "\",\n").getBytes(StandardCharsets.UTF_8));
					os.write(("  \""+metaModePrefix+"code\" : \"" + inforesource.getCode() + "\",\n").getBytes(StandardCharsets.UTF_8));
					os.write(("  \""+metaModePrefix+"path\" : \"" + pathToIr + ";\",\n").getBytes(StandardCharsets.UTF_8));
					os.write(("  \""+metaModePrefix+"date\" : \"" + DataConverter.date2str(inforesource.getModificationDate()) + "\",\n").getBytes(StandardCharsets.UTF_8));
					os.write(("  \""+metaModePrefix+"creation\" : \"" + DataConverter.date2str(inforesource.getCreationDate()) + "\",\n").getBytes(StandardCharsets.UTF_8));
					os.write(("  \""+metaModePrefix+"owner_id\" : " + Cache.getInstance().getInforesourceOwnerId(1L, inforesourceId) + ",\n").getBytes(StandardCharsets.UTF_8));
					os.write(("  \""+metaModePrefix+"json_type\" : \"" + jsonFormat.toString() + "\",\n").getBytes(StandardCharsets.UTF_8));
					os.write(("  \""+metaModePrefix+"ontology\" : \"" + pathToOnto + ";\",\n").getBytes(StandardCharsets.UTF_8));
				}
				// Context resources are registered in pathesToIrs in every format, but only
				// non-SIMPLE formats list them. The list entries are separated by commas with no
				// newlines between them.
				if(contextIrs.length>0) {
					if(jsonFormat!=JSONFormat.SIMPLE) {
						os.write(("  \""+metaModePrefix+"context\" :\n").getBytes(StandardCharsets.UTF_8));
						os.write("  [\n".getBytes(StandardCharsets.UTF_8));
					}
					for(int i=0; i<contextIrs.length; i++) {
						String pathToCont = ConceptAndAttrUtils.forJSON(InforesourcePathes.getInforesourceFullOrShortName(contextIrs[i])) + '$';
						pathesToIrs.put(((IInforesourceInt)contextIrs[i]).getId(), pathToCont);
						if(jsonFormat!=JSONFormat.SIMPLE)
							os.write(("    \"" + pathToCont + ";\"" + (i==contextIrs.length-1?"":",")).getBytes(StandardCharsets.UTF_8));
					}
					if(jsonFormat!=JSONFormat.SIMPLE)
						os.write("  ],\n".getBytes(StandardCharsets.UTF_8));
				}
			}
			finally { rl.unlock(); }
			// Whatever the format, the root is passed with a null relation. The walkers use that
			// null to skip relation-only keys and checks.
			if(jsonFormat!=JSONFormat.SIMPLE)
				exportRelatedConceptUM(os, inforesource.getRoot(), null, metaIrRoot, jsonFormat, "  ", metaModePrefix, pathToStartFromRoot, exportDepth);
			else 
				exportRelatedConceptS(os, inforesource.getRoot(), null, metaIrRoot, "  ", pathToStartFromRoot, exportDepth);
			os.write("\n}\n".getBytes(StandardCharsets.UTF_8));
			os.flush();
		}
		catch(Exception ex) {
			throw new StorageException(ex);
		}
	}

	/**
	 * Writes the keys of one concept object without its surrounding braces, which the caller
	 * writes. For nonterminals it then writes the successors, either as one "successors" array
	 * (UNIVERSAL) or as one array per meta relation keyed by the meta-concept name (META).
	 */
	private void exportRelatedConceptUM(OutputStream os, IConceptInt concept, IRelationInt relation, IConceptInt metaConcept, JSONFormat jsonFormat, String tabs, String attrPrefix, List<IConceptInt> startElems, Integer depth) throws Exception {
		IRelationInt[] outRels = new IRelationInt[0];
		Map<Long,IRelation> usedMetaRels = new HashMap<>();
		// комментарии выводятся после всех потомков понятия
		String postponedComments = "";
		long cId = concept.getId(), rId = 0;
		boolean visited, isInnerLinkByIRUO, nontermConcept;
		rl.lock();
		try {
			if(!ConceptAndAttrUtils.exists(cId)) return;
			if(relation!=null && !ConceptAndAttrUtils.exists(rId = relation.getId()))
				return;
			boolean inForeignIr = inforesourceId!=((IInforesourceInt)concept.getInforesource()).getId();
			visited = inForeignIr || visitedConcepts.contains(cId);
			// A successor whose meta concept is the initial resource's root, inside the exported
			// resource, is written as a link and is not marked visited. The same concept can
			// therefore still be expanded when reached through another relation.
			isInnerLinkByIRUO = metaConcept.is(iruoRoot) && relation!=null && !inForeignIr;
			if(!visited && !isInnerLinkByIRUO)
				visitedConcepts.add(cId);

			os.write((tabs + "\"" + attrPrefix + "id\" : " + cId).getBytes(StandardCharsets.UTF_8));
			if(relation!=null) {
				// Specifier and restrictor are written only when the meta relation ends at the
				// list-element or alternative-variant concept.
				if(isMetaEditing(relation.getMetaRelation())) {
					os.write((",\n" + tabs + "\"" + attrPrefix + "specifier\" : \"" + relation.getEndSp().prompt() + "\"").getBytes(StandardCharsets.UTF_8));
					os.write((",\n" + tabs + "\"" + attrPrefix + "restrictor\" : \"" + relation.getRestrictorType().toString() + "\"").getBytes(StandardCharsets.UTF_8));
				}
			}
			// Integer, real and boolean values are written unquoted. Dates are formatted and
			// quoted. BLOB text is quoted without escaping, and every other value type is escaped
			// for JSON.
			if(concept.getType()==ConceptType.TERMINAL_VALUE) {
				String valueParamName = attrPrefix + "value";
				String valueStr = "";
				switch(concept.getValueType()) {
					case INTEGER: case REAL: case BOOLEAN:
						valueStr += concept.getValue(); break;
					case DATE:
						valueStr += "\"" + DataConverter.date2str((Date)concept.getValue()) + "\""; break;
					case BLOB:
						valueStr += "\"" + concept.getValue().toString() + "\""; break;
					default:
						valueStr += "\"" + ConceptAndAttrUtils.forJSON(concept.getValue().toString()) + "\"";
				}
				os.write((",\n" + tabs + "\"" + valueParamName + "\" : " + valueStr).getBytes(StandardCharsets.UTF_8));
			}
			else {
				os.write((",\n" + tabs + "\"" + attrPrefix + "name\" : \"" + ConceptAndAttrUtils.forJSON(concept.getName()) + "\"").getBytes(StandardCharsets.UTF_8));
			}
			os.write((",\n" + tabs + "\"" + attrPrefix + "type\" : \"" + concept.getType().toString() + "\"").getBytes(StandardCharsets.UTF_8));
			if(concept.isTerminal()) {
				os.write((",\n" + tabs  + "\"" + attrPrefix + "valtype\" : \"" + concept.getValueType().toString() + "\"").getBytes(StandardCharsets.UTF_8));
			}
			// The meta name is escaped unless the meta concept is a non-string terminal value,
			// whose stringed value is written as is.
			if(jsonFormat==JSONFormat.UNIVERSAL) {
				os.write((",\n" + tabs + "\"" + attrPrefix + "meta\" : \"" + (ConceptType.TERMINAL_VALUE==metaConcept.getType() && ValueType.STRING!=metaConcept.getValueType()
						? DataConverter.getConceptNameOrStringedValue(metaConcept) : ConceptAndAttrUtils.forJSON(DataConverter.getConceptNameOrStringedValue(metaConcept))) + "\"").getBytes(StandardCharsets.UTF_8));
			}

			IConceptInt origC;
			// "original" is written only for a concept that is expanded here, never for a link.
			if((origC = (IConceptInt)concept.getOriginalConcept())!=null && !visited && !isInnerLinkByIRUO)
				os.write((",\n" + tabs + "\"" + attrPrefix + "original\" : \"" + getHashedIrFullPathForJSON(origC) + getHashedConceptIrPathForJSON(origC, true) + ";\"").getBytes(StandardCharsets.UTF_8));

			// Only concepts expanded here get their outgoing relations read. Every other concept
			// gets a "link" made of the resource path and the concept path plus ';', for example
			// "Name$" + "/A/B" + ";".
			if(!visited && !isInnerLinkByIRUO) {
				outRels = concept.getOutcomingRelations();
				// In META format, outgoing relations are grouped by distinct meta relation id.
				// Each group later becomes one keyed array.
				if(jsonFormat==JSONFormat.META) {
					for(IRelationInt localRel: outRels) {
						IRelationInt mr = localRel.getMetaRelation();
						usedMetaRels.putIfAbsent(mr.getId(), mr);
					}
				}
			}
			else
				os.write((",\n" + tabs + "\"" + attrPrefix + "link\" : \"" + getHashedIrFullPathForJSON(concept) + getHashedConceptIrPathForJSON(concept, true) + ";\"").getBytes(StandardCharsets.UTF_8));

			// The relation comment is written even for visited concepts. The concept comment is
			// written only on the first visit.
			if(relation!=null) {
				String rComm = relation.getComment();
				if(!rComm.isEmpty())
					postponedComments = ",\n" + tabs + "\"" + attrPrefix + "rcomment\" : \"" + ConceptAndAttrUtils.forJSON(rComm) + "\"";
			}
			if(!visited) {
				String cComm = concept.getComment();
				if(!cComm.isEmpty())
					postponedComments += ",\n" + tabs + "\"" + attrPrefix + "comment\" : \"" + ConceptAndAttrUtils.forJSON(cComm) + "\"\n";
			}
			nontermConcept = concept.isNonterminal();
		}
		finally { rl.unlock(); }

		// A null depth means no limit. Levels on the start path do not use up depth, because
		// startElems is still non-empty there. For example, with exportDepth 1 and start "/A", the
		// root and A are not counted, A drops depth to 0, and A's children are written without
		// successors.
		if(!visited && !isInnerLinkByIRUO && (depth==null || depth>0 || startElems.size()>0)) {
			if(depth!=null && startElems.size()==0)
				depth--;

			if(nontermConcept) {
				if(jsonFormat==JSONFormat.META) {
					IConceptInt onlyChild = null;
					// Removes this level's start element from the shared list. Every meta array is
					// still written, but it holds only the child that matches.
					if(startElems.size()>0)
						onlyChild = startElems.remove(0);
					for(IRelation usedMetaRel: usedMetaRels.values()) {
						IRelationInt[] currSuccessorRels = new IRelationInt[0];
						IConceptInt metaSuccessor;
						rl.lock();
						try {
							// break stops all remaining arrays if this concept or its incoming
							// relation was deleted. continue skips only a meta relation that has
							// gone.
							if(!ConceptAndAttrUtils.exists(cId)) break;
							if(relation!=null && !ConceptAndAttrUtils.exists(rId)) break;
							if(!ConceptAndAttrUtils.exists(((IRelationInt)usedMetaRel).getId())) continue;
							metaSuccessor = (IConceptInt)usedMetaRel.getEnd();
							// Only list-element and alternative-variant meta concepts keep the "$"
							// prefix on their array key. Other meta concepts use their bare name.
							String metaConcPrefix = metaSuccessor.is(varElCid) || metaSuccessor.is(listElCid) ? attrPrefix : "";

							os.write((",\n" + tabs + "\"" + metaConcPrefix + (ConceptType.TERMINAL_VALUE==metaSuccessor.getType() && ValueType.STRING!=metaSuccessor.getValueType()
									? DataConverter.getConceptNameOrStringedValue(metaSuccessor)
									: ConceptAndAttrUtils.forJSON(DataConverter.getConceptNameOrStringedValue(metaSuccessor))) + "\" :\n").getBytes(StandardCharsets.UTF_8));
							os.write((tabs + "[\n").getBytes(StandardCharsets.UTF_8));

							currSuccessorRels = concept.getOutcomingRelationsByMeta(metaSuccessor);
						}
						finally { rl.unlock(); }

						// The first written child is preceded by a newline, and each later one by
						// a comma and a newline. Skipped children therefore leave no stray commas.
						boolean someChildAlreadyOutputted = false;
						for(int i=0; i<currSuccessorRels.length; i++) {
							rl.lock();
							try {
								if(!ConceptAndAttrUtils.exists(cId)) break;
								if(relation!=null && !ConceptAndAttrUtils.exists(rId)) break;
								if(!ConceptAndAttrUtils.exists(((IRelationInt)usedMetaRel).getId())) break;
								// A deleted successor relation is skipped, while the remaining
								// ones are still written.
								if(!ConceptAndAttrUtils.exists(currSuccessorRels[i].getId())) continue;
								IConceptInt currChild = (IConceptInt)currSuccessorRels[i].getEnd();
								if(onlyChild!=null && !onlyChild.is(currChild))
									continue;
								if(someChildAlreadyOutputted)
									os.write(",\n".getBytes(StandardCharsets.UTF_8));
								else
									os.write("\n".getBytes(StandardCharsets.UTF_8));
								os.write((tabs + "{\n").getBytes(StandardCharsets.UTF_8));
								exportRelatedConceptUM(os, currChild, currSuccessorRels[i], metaSuccessor, jsonFormat, tabs + "  ", attrPrefix, startElems, depth);
								someChildAlreadyOutputted = true;
								os.write(("\n" + tabs + "}").getBytes(StandardCharsets.UTF_8));
							}
							finally { rl.unlock(); }
						}
						os.write((tabs + "]").getBytes(StandardCharsets.UTF_8));
					}
				}
				else {
					// UNIVERSAL keeps the order of getOutcomingRelations. Each child is passed the
					// end of its own relation's meta relation as its meta concept.
					os.write((",\n" + tabs + "\"successors\" :\n").getBytes(StandardCharsets.UTF_8));
					os.write((tabs + "[\n").getBytes(StandardCharsets.UTF_8));
					IConceptInt onlyChild = null;
					if(startElems.size()>0)
						onlyChild = startElems.remove(0);
					boolean someChildAlreadyOutputted = false;
					for(int i=0; i<outRels.length; i++) {
						rl.lock();
						try {
							if(!ConceptAndAttrUtils.exists(cId)) break;
							if(relation!=null && !ConceptAndAttrUtils.exists(rId)) break;
							if(!ConceptAndAttrUtils.exists(outRels[i].getId())) continue;
							IConceptInt currChild = (IConceptInt)outRels[i].getEnd();
							if(onlyChild!=null && !onlyChild.is(currChild))
								continue;
							if(someChildAlreadyOutputted)
								os.write(",\n".getBytes(StandardCharsets.UTF_8));
							else
								os.write("\n".getBytes(StandardCharsets.UTF_8));
							os.write((tabs + "{\n").getBytes(StandardCharsets.UTF_8));
							exportRelatedConceptUM(os, currChild, outRels[i], (IConceptInt)outRels[i].getMetaRelationEnd(), jsonFormat, tabs + "  ", attrPrefix, startElems, depth);
							someChildAlreadyOutputted = true;
							os.write(("\n" + tabs + "}").getBytes(StandardCharsets.UTF_8));
						}
						finally { rl.unlock(); }
					}
					os.write((tabs + "]").getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		// Written last, after any successors, so the object closes with its comments.
		os.write(postponedComments.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Writes SIMPLE JSON. A terminal value becomes a bare value, and a named concept becomes
	 * "name" : followed by its content. Successors are grouped under keys named after their meta
	 * concepts, with the brackets chosen from the meta relation's specifiers. Unlike the other
	 * walker, a visited or foreign concept gets no link: it is written with its name, and with
	 * empty braces when it is a nonterminal.
	 */
	private void exportRelatedConceptS(OutputStream os, IConceptInt concept, IRelationInt relation, IConceptInt metaConcept, String tabs, List<IConceptInt> startElems, Integer depth) throws Exception {
		IRelationInt[] outRels = new IRelationInt[0];
		Map<Long,IRelation> usedMetaRels = new HashMap<>();

		// Keeps the starting indentation for the closing brace, because tabs is indented once the
		// opening brace is written.
		String endTabs = tabs;
		long cId = concept.getId(), rId = 0;
		boolean visited, isInnerLinkByIRUO, nontermConcept, endOutputCondition;
		rl.lock();
		try {
			if(!ConceptAndAttrUtils.exists(cId)) return;
			if(relation!=null && !ConceptAndAttrUtils.exists(rId = relation.getId()))
				return;

			boolean inForeignIr = inforesourceId!=((IInforesourceInt)concept.getInforesource()).getId();
			visited = inForeignIr || visitedConcepts.contains(cId);
			isInnerLinkByIRUO = metaConcept.is(iruoRoot) && relation!=null && !inForeignIr;
			if(!visited && !isInnerLinkByIRUO)
				visitedConcepts.add(cId);

			if(concept.getType()==ConceptType.TERMINAL_VALUE) {
				String valueStr = "";
				switch(concept.getValueType()) {
					case INTEGER: case REAL: case BOOLEAN:
						valueStr += concept.getValue(); break;
					case DATE:
						valueStr += "\"" + DataConverter.date2str((Date)concept.getValue()) + "\""; break;
					case BLOB:
						valueStr += "\"" + concept.getValue().toString() + "\""; break;
					default:
						valueStr += "\"" + ConceptAndAttrUtils.forJSON(concept.getValue().toString()) + "\"";
				}
				// A terminal value is written as a bare value and the method returns. No brace is
				// opened and depth is not consumed.
				os.write((tabs + valueStr).getBytes(StandardCharsets.UTF_8));
				return;
			}
			else {
				// No name key is written for the root or under a copy-specifier meta relation. The
				// content then sits directly in its parent's container.
				if(relation==null || relation.getMetaRelation().isCopySp())
					;
				else 
					os.write((tabs + "\"" + ConceptAndAttrUtils.forJSON(concept.getName()) + "\" : ").getBytes(StandardCharsets.UTF_8));
			}

			nontermConcept = concept.isNonterminal();
			
			// By Java precedence this means nonterminal, or (terminal sort whose meta relation has
			// the one-specifier). The same expression is stored in endOutputCondition, so the
			// closing brace matches this opening one.
			if(nontermConcept || concept.getType()==ConceptType.TERMINAL_SORT && relation.getMetaRelation().isOneSp()) {
				os.write(("\n" + tabs + "{\n").getBytes(StandardCharsets.UTF_8));
				tabs += "  ";
			}
			
			outRels = concept.getOutcomingRelations();
			if(nontermConcept) {
				for(IRelationInt localRel: outRels) {
					IRelationInt mr = localRel.getMetaRelation();
					usedMetaRels.putIfAbsent(mr.getId(), mr);
				}
			}

			endOutputCondition = nontermConcept || concept.getType()==ConceptType.TERMINAL_SORT && relation.getMetaRelation().isOneSp();
		}
		finally { rl.unlock(); }

		// Same depth rule as the UNIVERSAL/META walker: a null depth means no limit, and levels on
		// the start path do not consume depth.
		if(depth==null || depth>0 || startElems.size()>0) {
			if(depth!=null && startElems.size()==0)
				depth--;

			if(!visited && !isInnerLinkByIRUO && nontermConcept) {
				// A comma line is written before every meta-concept group except the first.
				boolean showCommaBeforeMeta = false;
				String finalOut = "";
				IConceptInt onlyChild = null;
				if(startElems.size()>0)
					onlyChild = startElems.remove(0);
				for(IRelation usedMetaRel: usedMetaRels.values()) {
					IConceptInt metaSuccessor;
					List<RelAndEndConc> recs;
					boolean needBraketsForNonterm;
					rl.lock();
					try {
						if(!ConceptAndAttrUtils.exists(cId)) break;
						if(relation!=null && !ConceptAndAttrUtils.exists(rId)) break;
						if(!ConceptAndAttrUtils.exists(((IRelationInt)usedMetaRel).getId())) continue;
						
						usedMetaRel.getEndSp();
						metaSuccessor = (IConceptInt)usedMetaRel.getEnd();
						String metaConcPrefix = "";
						if(showCommaBeforeMeta)
							os.write(("\n" + tabs + ",\n").getBytes(StandardCharsets.UTF_8));
						os.write((tabs + "\"" + metaConcPrefix + (ConceptType.TERMINAL_VALUE==metaSuccessor.getType() && ValueType.STRING!=metaSuccessor.getValueType()
								? DataConverter.getConceptNameOrStringedValue(metaSuccessor)
								: ConceptAndAttrUtils.forJSON(DataConverter.getConceptNameOrStringedValue(metaSuccessor))) + "\" :\n").getBytes(StandardCharsets.UTF_8));

						// A list specifier, or a terminal sort without the one-specifier, gives an
						// array. A copy specifier or a single sort gives no bracket, and anything
						// else gives an object. finalOut is chosen by the same rules so the
						// closing bracket matches.
						if(usedMetaRel.isListSp() || metaSuccessor.getType()==ConceptType.TERMINAL_SORT && !usedMetaRel.isOneSp())
							os.write((tabs + "[\n").getBytes(StandardCharsets.UTF_8));
						else {
							if(usedMetaRel.isCopySp() || metaSuccessor.getType()==ConceptType.TERMINAL_SORT)
								;
							else 
								os.write((tabs + "{\n").getBytes(StandardCharsets.UTF_8));
						}

						// Successors are copied into recs under the lock. The child loop below
						// then runs unlocked, and each child call checks its own existence when it
						// starts.
						IRelationInt[] currSuccessorRels = concept.getOutcomingRelationsByMeta(metaSuccessor);
						recs = new ArrayList<>();
						for(IRelationInt r: currSuccessorRels)
							recs.add(new RelAndEndConc(r, (IConceptInt)r.getEnd()));
						
						// In a list of nonterminals, each element gets an extra pair of braces
						// around whatever the child call writes.
						needBraketsForNonterm = usedMetaRel.isListSp() && usedMetaRel.getEnd().isNonterminal();
						if(usedMetaRel.isListSp() || metaSuccessor.getType()==ConceptType.TERMINAL_SORT && !usedMetaRel.isOneSp())
							finalOut = tabs + "]\n";
						else {
							if(usedMetaRel.isCopySp() || metaSuccessor.getType()==ConceptType.TERMINAL_SORT)
								finalOut = "";
							else
								finalOut = tabs + "}\n";
						}
					}
					finally { rl.unlock(); }

					boolean childWritten = false;
					for(int i=0; i<recs.size(); i++) {
						IConceptInt currChild = recs.get(i).c;
						// The start-path narrowing from this level applies to every meta group, as
						// in the other walker.
						if(onlyChild!=null && !onlyChild.is(currChild))
							continue;
						if(childWritten)
							os.write(",\n".getBytes(StandardCharsets.UTF_8));
						else
							os.write("\n".getBytes(StandardCharsets.UTF_8));
						if(needBraketsForNonterm)
							os.write((tabs + "{\n").getBytes(StandardCharsets.UTF_8));
						exportRelatedConceptS(os, currChild, recs.get(i).r, metaSuccessor, tabs + "  ", startElems, depth);
						childWritten = true;
						if(needBraketsForNonterm)
							os.write(("\n" + tabs + "}").getBytes(StandardCharsets.UTF_8));
					}
					os.write(finalOut.getBytes(StandardCharsets.UTF_8));
					showCommaBeforeMeta = true;
				}
			}
		}
		// Closes the brace opened for nonterminals and single sorts, at the concept's original
		// indentation.
		if(endOutputCondition)
			os.write((endTabs + "}\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the resource part of a link or original value. It is computed once per resource id
	 * and then served from pathesToIrs.
	 */
	private String getHashedIrFullPathForJSON(IConcept concept) throws StorageException {
		IInforesourceInt ir = (IInforesourceInt)concept.getInforesource();
		long irId = ir.getId();
		String pathToIr = pathesToIrs.get(irId);
		if(pathToIr==null) {
			pathToIr = ConceptAndAttrUtils.forJSON(InforesourcePathes.getInforesourceFullOrShortName(ir)) + '$';
			pathesToIrs.put(irId, pathToIr);
		}
		return pathToIr;
	}

	/**
	 * The cache is keyed only by concept id, so the first call's preceedingSlash value fixes the
	 * stored form. Every call in this class passes true.
	 */
	private String getHashedConceptIrPathForJSON(IConceptInt concept, boolean preceedingSlash) throws StorageException  {
		long cId = concept.getId();
		String pathToC = pathesToConcepts.get(cId);
		if(pathToC==null) {
			pathToC = ConceptAndAttrUtils.forJSON(InforesourcePathes.getPathFromRoot(concept, preceedingSlash));
			pathesToConcepts.put(cId, pathToC);
		}
		return pathToC;
	}

	/**
	 * Returns true when the meta relation ends at the list-element or alternative-variant concept.
	 * The ids are read from sf on each call rather than from the static fields.
	 */
	private boolean isMetaEditing(IRelation metaRelation) throws StorageException {
		IConcept metaConceptEnd = metaRelation.getEnd();
		return metaConceptEnd.is(sf.getListElementConceptId()) ||
			metaConceptEnd.is(sf.getAltVariantConceptId());
	}

}
