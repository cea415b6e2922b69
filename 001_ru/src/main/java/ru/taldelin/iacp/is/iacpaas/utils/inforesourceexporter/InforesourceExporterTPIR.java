package ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

/**
 * Writes an inforesource in TPIR text by a depth-first walk from its root. The output, the visited
 * maps and the mode flags are instance fields that each export resets at its start, so one
 * instance can be used for several exports in turn.
 */
public class InforesourceExporterTPIR extends InforesourceExporter {
    
    public static final Logger L = LoggerFactory.getLogger(InforesourceExporterTPIR.class);
    
    /*
    Особые символы языка ТПИР.
    Для ссылок и клонов
    */
    private static final String END_LINK_SYMBOL = ";";              //закрывающая скобка ссылки
    /**
     * A reference is written as LINK_SYMBOL, the IR name, INFORESOURCE_END_NAME_SYMBOL, the path
     * and END_LINK_SYMBOL. For example, a root of IR X gives "-> X$;" and a concept with path p in
     * X gives "-> X$p;".
     */
    private static final String LINK_SYMBOL = "-> ";          //открывающие скобки ссылки
    /**
     * A clone uses the same form with this prefix, for example "<- X$p;".
     */
    private static final String CLONE_SYMBOL = "<- ";          //открывающие скобки клона
    private static final String INFORESOURCE_END_NAME_SYMBOL = "$"; //окончание имени ИР (вид "pIR$путь-к-ссылаемому-понятию"

    
    /*
    Вспомогательные константы
    */
    private static final String EXPORTED_PREFIX = "exported ";      //добавка к имени ИР при экспорте для тестирования
    private static final String NEW_LINE = "\n";
    
    
    /*
    Поля для хранения строкового представления ИР, посещённых понятий и ИР
    */
    private StringBuilder text = new StringBuilder();
    /**
     * Having a key means visited, whatever the value is. An empty value marks a concept that is
     * visited but whose path has not been computed yet. exportLinkedConcept fills the path in
     * lazily, and the two checks for "" stop a real path from being overwritten by an empty one.
     */
    private Map<Long, String> visitedConcepts = new HashMap<>();    //посещённые понятия (путь до них и их ИД)
    /**
     * Caches the printed name of each IR by its id, so each name is resolved only once. The entry
     * points preload the IRUO id with a fixed name, so references to the IRUO never compute its
     * full name.
     */
    private Map<Long, String> visitedIrs = new HashMap<>();        //посещённые ИР   (полное имя ИР и их ИД)
    
    /**
     * Only concepts of this IR are expanded. Concepts of every other IR are written as references,
     * and this id also decides whether the test-mode prefix is added to a reference.
     */
    private long inforesourceId = 0;    //ИД того ИР, в котором был запущен обход (который экспортируется всегда полностью)
    
    /*
    Сведения об ИРУО
    */
    private static IConceptInt iruoRoot;    //концепт корня ИРУО
    private static long iruoSet;            //ИД ИРУО-концепта элемента списка
    private static long iruoAlt;            //ИД ИРУО-концепта альтернативного варианта
    private static long iruoIrId;           //ИД ИРУО-ИР
    
    /*
    Вспомогательные флаги
    */
    private boolean isWholeIrMetaByIruo = false;
    /**
     * Set while the meta-relation block of a concept is being written. While it is set, children
     * are written the same way as in whole-IR-by-IRUO mode: specifiers inline, no meta names, no
     * separate meta block.
     */
    private boolean isSwitchedToMetaFromTarget = false;
    
    /*
    Инициализация сведений об ИРУО
    */
    static{
        // Runs once when the class loads. If storage throws, the IRUO fields keep their defaults
        // (null and 0).
        try {
            IInforesourceInt iruo = sf.getInitialInforesource();
            iruoIrId = iruo.getId();
            iruoRoot = iruo.getRoot();
            iruoSet = sf.getListElementConceptId();
            iruoAlt = sf.getAltVariantConceptId();
        } catch (StorageException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Экспортирует ИР в поток, задающий файл назначения в ТПИР-формате.
     * ИР предварительно записывается в строку, затем данная строка записывается в поток.
     * @param os файл назначения
     * @param inforesource экспортируемый ИР
     * @throws StorageException 
     */
    public void exportInforesource(OutputStream os, IInforesource inforesource)
            throws StorageException
    {
        exportInforesource(os, inforesource, false);
    }
    
    /**
     * Экспортирует ИР в файл с именем, задаваемым строкой, в формате ТПИР.
     * ИР предварительно записывается в строку, затем данная строка записывается в поток.
     * @param filename имя файла назначения
     * @param inforesource экспортируемый ИР
     * @throws StorageException 
     */
    public void exportInforesourceToFile(String filename, IInforesource inforesource)
            throws StorageException
    {
        exportInforesourceToFile(filename, inforesource, false);
    }
    
    /**
     * Экспортирует ИР в файл с именем, задаваемым строкой, в формате ТПИР.
     * ИР предварительно записывается в строку, затем данная строка записывается в поток.<p>
     * Для тестирования.
     * @param filename имя файла назначения
     * @param inforesource экспортируемый ИР
     * @param testMode true - для тестирования
     * @throws StorageException 
     */
    public void exportInforesourceToFile(String filename, IInforesource inforesource,
            boolean testMode)
            throws StorageException
    {
        // Try-with-resources closes the file even on failure. An IOException from opening or
        // closing is wrapped, and a StorageException from the export passes through unchanged.
        try (FileOutputStream os = new FileOutputStream(filename)) {
            exportInforesource(os, inforesource, testMode);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    public void exportInforesourceToFile(File file, IInforesource inforesource,
            boolean testMode)
            throws StorageException
    {
        try (FileOutputStream os = new FileOutputStream(file)) {
            exportInforesource(os, inforesource, testMode);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }
    
    /**
     * Экспортирует ИР в поток, задающий файл назначения в ТПИР-формате.
     * ИР предварительно записывается в строку, затем данная строка записывается в поток.<p>
     * Для тестирования.
     * @param os файл назначения
     * @param inforesource экспортируемый ИР
     * @param testMode true - для тестирования
     * @throws StorageException 
     */
    public void exportInforesource(OutputStream os, IInforesource inforesource,
            boolean testMode)
            throws StorageException
    {
        try {
            // The whole text is built in memory first and then written at once as UTF-8. Any
            // failure, including a write error, reaches the caller as a StorageException.
            os.write(exportInforesource(inforesource, testMode).getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    /**
     * Экспортирует ИР в строку в ТПИР-формате.
     * @param inforesource экспортируемый ИР
     * @return строковое представление ИР
     * @throws StorageException 
     */
     public String exportInforesource(IInforesource inforesource) throws StorageException {
        return exportInforesource(inforesource, false);
    }
    
    /**
     * Экспортирует ИР в строку в ТПИР-формате.
     * @param inforesource
     * @param testMode
     * @return строку с ТПИР-представлением ИР
     * @throws StorageException 
     */
    private String exportInforesource(IInforesource inforesource, boolean testMode)
            throws StorageException
    {
        try {
            L.trace("\u042d\u043a\u0441\u043f\u043e\u0440\u0442\u0435\u0440 \u0432 \u0422\u041f\u0418\u0420 \u043d\u0430\u0447\u0438\u043d\u0430\u0435\u0442 \u0440\u0430\u0431\u043e\u0442\u0443");
            
            text.setLength(0);
            visitedConcepts.clear();
            visitedIrs.clear();
            isSwitchedToMetaFromTarget = false;
            
            // Cast to the storage implementation type. A ClassCastException here is wrapped at the
            // end of the method like any other exception.
            inforesourceId = ((IInforesourceInt) inforesource).getId();

            // The lock is held only while the header is read. The traversal below runs outside it,
            // and each concept takes the lock again for itself.
            rl.lock();

            try {
                
                // An inforesource that is no longer in the cache exports as an empty string, and
                // nothing is appended.
                if (!CacheObject.exists(inforesourceId)) {
                    return "";
                }
                
                // When the meta-IR is the IRUO, every relation carries its end specifier and
                // restrictor inline and there is no separate meta block.
                isWholeIrMetaByIruo = inforesource.getMetaInforesource().is(iruoIrId);
                
                StringBuilder fullInforesourceName;
                StringBuilder fullMetaInforesourceName;
                visitedIrs.put(iruoIrId, "\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441");                
                
                
                /*
                Если обычный обход - полное имя ИР, иначе - краткое
                */
                if (!testMode) {
                    fullInforesourceName = new StringBuilder(
                            InforesourcePathes.getInforesourceFullName(inforesource));
                    fullMetaInforesourceName = new StringBuilder(
                            InforesourcePathes.getInforesourceFullName(inforesource.getMetaInforesource()));
                } else {
                    fullInforesourceName = new StringBuilder(EXPORTED_PREFIX)
                            .append(inforesource.getName());
                    fullMetaInforesourceName = new StringBuilder(
                            inforesource.getMetaInforesource().getName());
                }

                // Unless the meta-IR has this one fixed name (compared ignoring case), the header
                // becomes "name <<< meta name". For example: "A <<< B".
                if (!("\u042f\u0437\u044b\u043a \u0418\u0420\u0423\u041e".equalsIgnoreCase(inforesource.getMetaInforesource().getName()))) {
                    fullInforesourceName = new StringBuilder(fullInforesourceName)
                            .append(" <<< ")
                            .append(fullMetaInforesourceName);
                }
                
                text.append(fullInforesourceName);
                
                
                /*
                Обработка контекстных ИР
                */
                IInforesource[] contextIrs = inforesource.getInforesourceContextIrs();

                // Each context IR is added to the same header line in angle brackets, for example
                // "A <<< B <C> <D>".
                if (contextIrs.length > 0) {
                    for (IInforesource contextIr : contextIrs) {
                        if (!testMode) {
                            text.append(" <" + InforesourcePathes.getInforesourceFullName(contextIr) + ">");
                        } else {
                            text.append(" <" + InforesourcePathes.getInforesourceFullOrShortName(contextIr) + ">");
                        }
                    }
                }

                text.append(NEW_LINE);
                
            } finally {
                rl.unlock();
            }

            // The root is passed with no incoming relation and no indent. The ROOT case prints
            // nothing for itself, so only the brace block of its children follows the header.
            exportRelatedConcept(((IInforesourceInt) inforesource).getRoot(), null, "", testMode);
            
            // "%,d" groups digits by the default locale, for example 12,345.
            L.trace("\u042d\u043a\u0441\u043f\u043e\u0440\u0442\u0435\u0440 \u0432 \u0422\u041f\u0418\u0420 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b \u0441\u0442\u0440\u043e\u043a\u0443 \u0434\u043b\u0438\u043d\u043e\u0439 " + String.format("%,d", text.length()));
            
            return text.toString();
            
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }
    
    /**
     * Экспортирует подсеть у связи.
     * @param incomingRelation связь, после которой идёт экспортируемая подсеть
     * @return строку, представляющую подсеть в ТПИР-формате
     * @throws StorageException 
     */
    public String exportSubNetwork(IRelationInt incomingRelation)
            throws StorageException
    {
        try {
            IConceptInt head = null;
            
            text.setLength(0);
            visitedConcepts.clear();
            visitedIrs.clear();
            isSwitchedToMetaFromTarget = false;
            
            rl.lock();
            
            try {
                // A relation that has gone from the cache exports as an empty string.
                if (!CacheObject.exists(incomingRelation.getId())) {
                    return "";
                }

                head = (IConceptInt) incomingRelation.getEnd();
                // The walk expands only concepts of the head's IR, and everything else is written
                // as a reference.
                inforesourceId = ((IInforesourceInt) head.getInforesource()).getId();
                
                isWholeIrMetaByIruo = head.getInforesource().getMetaInforesource().is(iruoIrId);
                
                visitedIrs.put(iruoIrId, "\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441");
            } finally {
                rl.unlock();
            }

            // Starts at a two-space indent with test mode off. Because the incoming relation is
            // not null, the head's own line is written first.
            exportRelatedConcept(head, incomingRelation, "  ", false);
            
            return text.toString();
            
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }
    
    /**
     * Экспортирует содержимое ИР, связанное с заданным понятием.<p>
     * В зависимости от типа понятия вызывается один из методов
     * по экспортированию этого понятия:
     * <ul>
     * <li>корень и нетерминальное
     * <ul>
     * <li>экспорт мета-понятия (при необходимости)</li>
     * <li>экспорт имени понятия либо как ссылки либо как клона</li>
     * </ul></li>
     * <li>терминальное смысловое
     * <ul>
     * <li>экспорт имени понятия либо как ссылки либо как клона</li>
     * <li>экспорт типа значения понятия (целое/вещественное/строка и т.д.)</li>
     * </ul></li>
     * <li>терминальное значимое
     * <ul>
     * <li>экспорт мета-понятия</li>
     * <li>экспорт значения понятия либо как ссылки либо как клона</li>
     * </ul></li>
     * </ul>
     * Нетерминальные непосещённые понятия текущего ИР обходятся рекурсивно.
     * @param concept понятие, которое экспортируется
     * @param incomingRelation связь, после которой идёт экспортируемое понятие
     * @param tabs закладки <tab>, отражающие вложенность понятия
     * @param testMode true - для тестирования
     * @throws StorageException 
     */
    private void exportRelatedConcept(IConceptInt concept, IRelationInt incomingRelation,
            String tabs, boolean testMode) throws StorageException
    {
        
        // Order matters. The concept's line is written and its children are collected under the
        // lock. The lock is released, the concept is marked visited, and only then do the
        // recursive calls run, each of which takes the lock again.
        long conceptId = concept.getId();
        long conceptIrId = ((IInforesourceInt) concept.getInforesource()).getId();
        boolean needToGoDeeper = true;              //идём ли в глубину (для нетерминальных и непосещённых рекурсивно)
        boolean isSetOfAlternatives = false;        //если нетерминальное и в глубину - это множество альтернатив?
        IRelationInt[] outcomingRelations = new IRelationInt[0];    //выходные отношения понятия
        RelAndEndConc[] outcomingRelationsAndEndCs = new RelAndEndConc[0];  //выходные отношения понятия и их концы
        
        //Целевые (основные) и мета-связи ИР
        RelAndEndConc[] outcomingTargetRelationsAndEndCs = new RelAndEndConc[0];
        RelAndEndConc[] outcomingMetaRelationsAndEndCs = new RelAndEndConc[0];
        IRelationInt[] outcomingTargetRelations = new IRelationInt[0];
        IRelationInt[] outcomingMetaRelations = new IRelationInt[0];
        

        /*
        Подготовительная часть
        Подготавливаются сведения о всех связях понятия,
        включая мета-связи
        */
        rl.lock();

        try {
            // A concept or incoming relation that is missing from the cache produces no output at
            // all, not even indentation.
            if (!CacheObject.exists(conceptId)) {
                return;
            }

            if (incomingRelation != null) {
                if (!CacheObject.exists(incomingRelation.getId())) {
                    return;
                }
            }
            
            ConceptType cType = concept.getType();
            
            // In plain mode the line starts with indentation only. In IRUO mode the end specifier
            // and the restrictor come first, for example "  ~set ~ref ".
            if (incomingRelation != null) {
                if (!isWholeIrMetaByIruo && !isSwitchedToMetaFromTarget) {
                    text.append(tabs);
                } else {
                    text.append(tabs + getRelationEndSp(incomingRelation)
                            + getRelationRestrictorType(incomingRelation));
                }
            }
            
            /*
            Экспорт текущей связи и понятия, в зависимости от
            значения признака NONTERMINAL/TERMINAL_SORT/TERMINAL_VALUE
            */
            switch (cType) {
                // A ROOT reached through a relation, that is a reference to a root, is printed
                // like a nonterminal. The starting root, which has no relation, prints nothing.
                case ROOT:
                    if (incomingRelation != null) {
                        exportNonterminal(incomingRelation, conceptId, conceptIrId, testMode);
                    }
                    break;
                
                case NONTERMINAL:
                    exportNonterminal(incomingRelation, conceptId, conceptIrId, testMode);
                    break;
                
                case TERMINAL_SORT:
                    exportTerminalSort(incomingRelation, conceptId, conceptIrId, testMode);
                    break;
                
                case TERMINAL_VALUE:
                    exportTerminalValue(incomingRelation, conceptId, conceptIrId,
                            concept.getValueType(), testMode);
                    break;
                
                default:
                    throw new StorageException("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d\u043e \u043f\u043e\u043d\u044f\u0442\u0438\u0435 \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0433\u043e \u0442\u0438\u043f\u0430");
            }

            /*
            Выходные связи запрашиваются только у нетерминальных непосещённых
            понятий текущего ИР, терминальные понятия не рассматриваются
             */
            if (!ConceptType.isTerminal(cType)) {
                // A nonterminal from another IR, or one already visited, is not expanded.
                // needExportLink uses the same test, so such a concept was just written as a
                // reference.
                if ((inforesourceId != conceptIrId) || visitedConcepts.containsKey(conceptId)) {
                    needToGoDeeper = false;
                } else {
                    outcomingRelations = concept.getOutcomingRelations();
                    outcomingRelationsAndEndCs = new RelAndEndConc[outcomingRelations.length];

                    for (int i = 0; i < outcomingRelations.length; i++) {
                        outcomingRelationsAndEndCs[i]
                                = new RelAndEndConc(outcomingRelations[i],
                                        (IConceptInt) outcomingRelations[i].getEnd());
                    }

                    /*
                    Если целевая часть экспортируемого ИР описана в стандартном
                    мета-ИРУО, то мета-связи отдельно экспортировать не надо
                    */
                    if (isWholeIrMetaByIruo || isSwitchedToMetaFromTarget) {
                        // In IRUO mode all relations are walked together, and alternatives are
                        // detected from all of them.
                        isSetOfAlternatives = ConceptAndAttrUtils.isSetOfAlternatives(outcomingRelations);
                    } else {
                        /*
                        Мета-связи и основные связи разделяются
                        и выполняется их обход раздельно
                        */
                        outcomingTargetRelations = extractOutcomingRelations(outcomingRelations, true);
                        outcomingTargetRelationsAndEndCs
                                = new RelAndEndConc[outcomingTargetRelations.length];
                        
                        for (int i = 0; i < outcomingTargetRelations.length; i++) {
                            outcomingTargetRelationsAndEndCs[i]
                                    = new RelAndEndConc(outcomingTargetRelations[i],
                                            (IConceptInt) outcomingTargetRelations[i].getEnd());
                        }

                        outcomingMetaRelations = extractOutcomingRelations(outcomingRelations, false);
                        outcomingMetaRelationsAndEndCs
                                = new RelAndEndConc[outcomingMetaRelations.length];
                        
                        for (int i = 0; i < outcomingMetaRelations.length; i++) {
                            outcomingMetaRelationsAndEndCs[i]
                                    = new RelAndEndConc(outcomingMetaRelations[i],
                                            (IConceptInt) outcomingMetaRelations[i].getEnd());
                        }
                        
                        // Only the meta relations decide whether the meta block is opened as a set
                        // of alternatives.
                        isSetOfAlternatives = ConceptAndAttrUtils.isSetOfAlternatives(outcomingMetaRelations);
                    }
                }
            } else {
                needToGoDeeper = false;
            }

        } finally {
            rl.unlock();
        }
        
        /*
        Занесение в хэш-таблицу посещённых понятий (с пустым путём)
        */
        if (!needToGoDeeper) {
            // A concept that is not expanded but belongs to this IR still gets an entry, so later
            // occurrences become references. An entry that already holds a path is kept.
            if (inforesourceId == conceptIrId) {
                String storedPath = visitedConcepts.get(conceptId);
                
                if ( (null == storedPath) || 
                     ("".equals(storedPath)) ) {
                    visitedConcepts.put(conceptId, "");
                }
            }
        } else {
            // The mark is made only after the concept's own line has been written. So the first
            // occurrence is printed by name and expanded, while every later occurrence becomes a
            // reference and is not expanded again. This is also what ends cycles.
            visitedConcepts.put(conceptId, "");
            
            /*
            Вызов рекурсивных процедур
            */
            if (!isWholeIrMetaByIruo && !isSwitchedToMetaFromTarget) {
                // Plain layout: "{", the target children indented by two spaces, then an optional
                // "!{" or "!~ALT{" block with the meta children indented by four spaces, closed by
                // "  }", and finally "}".
                text.append(tabs + "{" + NEW_LINE);
                
                //рекурсивный обход основной части ИР
                if (outcomingTargetRelationsAndEndCs.length > 0) {
                    for (RelAndEndConc outcomingTargetRelationAndEndC : outcomingTargetRelationsAndEndCs) {
                        exportRelatedConcept(outcomingTargetRelationAndEndC.c, 
                                outcomingTargetRelationAndEndC.r, tabs + "  ", testMode);
                    }
                }
                
                //переход к обходу мета-связей
                if (outcomingMetaRelationsAndEndCs.length > 0) {
                    // Nested calls take the IRUO branch below while this flag is set, so it is
                    // never set twice and a plain reset afterwards is enough.
                    isSwitchedToMetaFromTarget = true;
                    text.append(tabs + (isSetOfAlternatives ? "!~ALT{" : "!{") + NEW_LINE);
                    
                    for (RelAndEndConc outcomingMetaRelationAndEndC : outcomingMetaRelationsAndEndCs) {
                        exportRelatedConcept(outcomingMetaRelationAndEndC.c,
                                outcomingMetaRelationAndEndC.r, tabs + "    ", testMode);
                    }
                    
                    text.append(tabs + "  }" + NEW_LINE);
                    isSwitchedToMetaFromTarget = false;
                }
                
                text.append(tabs + "}" + NEW_LINE);
                
            } else {
                // IRUO layout: one block, opened with "~ALT{" for alternatives or "{" otherwise,
                // with every child indented by two spaces.
                text.append(tabs + (isSetOfAlternatives ? "~ALT{" : "{") + NEW_LINE);
                
                for (RelAndEndConc outcomingRelationAndEndC : outcomingRelationsAndEndCs) {
                    exportRelatedConcept(outcomingRelationAndEndC.c,
                            outcomingRelationAndEndC.r, tabs + "  ", testMode);
                }
                
                text.append(tabs + "}" + NEW_LINE);
            }
        }
    }
    
    /**
     * Экспортирует понятие как ссылку,
     * то есть через имя его ИР и его путь.<p>
     * Если понятие - корень ИР, то добавляется только имя ИР и символ $
     * @param incomingHeadRelation связь, передающая понятие для экспортирования
     * @param conceptIrId ИД ИР понятия
     * @param testMode true - для тестирования
     * @throws StorageException 
     */
    private void exportLinkedConcept(IRelationInt incomingHeadRelation,
            long conceptIrId, boolean testMode)
            throws StorageException
    {
        // With no incoming relation (the starting root) nothing is written.
        if (incomingHeadRelation == null) {
            return;
        }

        if (!CacheObject.exists(incomingHeadRelation.getId())) {
            return;
        }
        
        IConceptInt concept = (IConceptInt) incomingHeadRelation.getEnd();

        String conceptIrName;   //имя ИР понятия
        
        // In normal mode the IR's full name is used, falling back to its short name if the full
        // name cannot be built. In test mode the short name is always used.
        conceptIrName = visitedIrs.get(conceptIrId);
        if (null == conceptIrName) {
            if (testMode) {
                conceptIrName = concept.getInforesource().getName();
            } else {
                try {
                    conceptIrName = InforesourcePathes.getInforesourceFullName(concept.getInforesource());
                } catch (StorageException ex) {
                    conceptIrName = concept.getInforesource().getName();
                }
            }
            visitedIrs.put(conceptIrId, conceptIrName);
        }
        
        // A root is referenced by its IR name alone. The IRUO root gets a fixed word. The exported
        // IR gets the test prefix in test mode, so the reference matches the header written in
        // that mode.
        if (concept.getType() == ConceptType.ROOT) { //ссылка на корень IR
            if (conceptIrId == iruoIrId) {   //ссылка на корень ИРУО
                text.append((LINK_SYMBOL) + "\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441" + INFORESOURCE_END_NAME_SYMBOL + END_LINK_SYMBOL);
            } else if (conceptIrId != inforesourceId) {  //ссылка на другой ИР по ИР
                text.append(LINK_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + END_LINK_SYMBOL);
            } else { //ссылка на текущий ИР по ИР
                if (testMode) {
                    text.append(LINK_SYMBOL + EXPORTED_PREFIX + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + END_LINK_SYMBOL);
                } else {
                    text.append(LINK_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + END_LINK_SYMBOL);
                }
            }
        } else {    //ссылка на какое-то нетерминальное или терминальное понятие
            long cId = concept.getId();
            String conceptNameOrValue = visitedConcepts.get(cId);
            
            // The path is computed once and cached. Caching also marks a concept of this IR as
            // visited, so after one reference it is never expanded.
            if ( (conceptNameOrValue == null) || ("".equals(conceptNameOrValue)) ) {
                String newPath = InforesourcePathes.getPathFromRoot(concept, true);
                conceptNameOrValue = newPath;
                visitedConcepts.put(cId, newPath);
            }
            if (conceptIrId != inforesourceId) {
                //ссылка на другой ИР по пути
                if (testMode) {
                    text.append(LINK_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + conceptNameOrValue + END_LINK_SYMBOL);
                } else {
                    text.append(LINK_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + conceptNameOrValue + END_LINK_SYMBOL);
                }
            } else {
                //ссылка на текущий ИР по пути
                if (testMode) {
                    text.append(LINK_SYMBOL + EXPORTED_PREFIX + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + conceptNameOrValue + END_LINK_SYMBOL);
                } else {
                    text.append(LINK_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + conceptNameOrValue + END_LINK_SYMBOL);
                }
            }
        }
    }
    
    /**
     * Экспортирует понятие как клон,
     * то есть через имя его ИР и его путь.<p>
     * Если понятие - корень ИР, то добавляется только имя ИР и символ $
     * @param concept понятие для экспорта как клон
     * @param testMode true для тестирования
     * @throws StorageException 
     */
    private void exportClonedConcept (IConceptInt concept, boolean testMode)
            throws StorageException {
        
        long conceptIrId = ((IInforesourceInt) concept.getInforesource()).getId();
        String conceptIrName;
        
        conceptIrName = visitedIrs.get(conceptIrId);
        if (null == conceptIrName) {
            if (testMode) {
                conceptIrName = concept.getInforesource().getName();
            } else {
                try {
                    conceptIrName = InforesourcePathes.getInforesourceFullName(concept.getInforesource());
                } catch (StorageException ex) {
                    conceptIrName = concept.getInforesource().getName();
                }
            }
            visitedIrs.put(conceptIrId, conceptIrName);
        }
        
        if (concept.getType() == ConceptType.ROOT) { //клон на корень IR
            if (conceptIrId == iruoIrId) {   //ссылка на корень ИРУО
                text.append(CLONE_SYMBOL + "\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441" + INFORESOURCE_END_NAME_SYMBOL + END_LINK_SYMBOL);
            } else if (conceptIrId != inforesourceId) {  //ссылка на другой ИР по ИР
                text.append(CLONE_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + END_LINK_SYMBOL);
            } else { //ссылка на текущий ИР по ИР
                if (testMode) {
                    text.append(CLONE_SYMBOL + EXPORTED_PREFIX + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + END_LINK_SYMBOL);
                } else {
                    text.append(CLONE_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + END_LINK_SYMBOL);
                }
            }
        } else {    //клон какого-то нетерминального или терминального понятия
            long cId = concept.getId();
            String conceptNameOrValue = visitedConcepts.get(cId);
            
            // The path is not cached here, so writing a clone does not mark the original as
            // visited.
            if ( (conceptNameOrValue == null) || ("".equals(conceptNameOrValue))) {
                conceptNameOrValue = InforesourcePathes.getPathFromRoot(concept, true);
            }
            
            if (conceptIrId != inforesourceId) { //клон на другой ИР по пути
                if (testMode) {
                    text.append(CLONE_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + conceptNameOrValue + END_LINK_SYMBOL);
                } else {
                    text.append(CLONE_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + conceptNameOrValue + END_LINK_SYMBOL);
                }
            } else {    //клон на текущий ИР по пути
                if (testMode) {
                    text.append(CLONE_SYMBOL + EXPORTED_PREFIX + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + conceptNameOrValue + END_LINK_SYMBOL);
                } else {
                    text.append(CLONE_SYMBOL + conceptIrName + INFORESOURCE_END_NAME_SYMBOL + conceptNameOrValue + END_LINK_SYMBOL);
                }
            }
        }
    }
    
    /**
     * Экспортирует нетерминальное смысловое понятие вместе с его связью.
     * Предварительно идёт запись мета-понятия, при необходимости,
     * а потом само понятие либо в виде ссылки либо в виде клона 
     * @param incomingRelation связь, передающая понятие для экспортирования
     * @param conceptId ИД экспортируемого понятия
     * @param conceptIrId ИД ИР экспортируемого понятия
     * @param testMode true для тестирования
     * @throws StorageException 
     */
    private void exportNonterminal(IRelationInt incomingRelation, long conceptId,
            long conceptIrId, boolean testMode)
            throws StorageException
    {
        // Needs a non-null incoming relation that has a meta relation. The ROOT case only calls
        // this when the relation exists.
        IConcept concept = incomingRelation.getEnd();
        IRelation metaRelation = incomingRelation.getMetaRelation();
        IConceptInt metaConcept = (IConceptInt) metaRelation.getEnd();
        boolean needExportLink = needExportLink(conceptId, conceptIrId, metaConcept);

        //признак того, что нужно выводить мета-понятие вместе с [...]
        boolean needShowMetaAndBrackets = ( (!isWholeIrMetaByIruo && !isSwitchedToMetaFromTarget)
                && ( (!RelationSpecifierType.isCopySp(metaRelation.getEndSp())) 
                    || ( metaRelation.mustCreateLink()
                        && needExportLink)));

        if (needShowMetaAndBrackets) {
            if (metaConcept.is(iruoRoot)) { //мета-понятие - корень ИРУО - выводится как 'инфоресурс ['
                text.append("\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441 [");
            } else {
                text.append(metaConcept.getName() + " [");
            }
        }
        
        if (needExportLink) { //понятие - на экспорт в виде ссылки
            exportLinkedConcept(incomingRelation, conceptIrId, testMode);
        } else { //понятие не на экспорт - проверяем на наличие оригинала понятия
            // When not written as a reference, the concept appears by its own name, or as a clone
            // of its original if it has one.
            IConcept originalConcept = concept.getOriginalConcept();
            
            if (originalConcept == null) {
                //оригинала нет, значит, само понятие
                text.append(concept.getName());
            } else {
                exportClonedConcept ((IConceptInt) originalConcept, testMode);
            }
        }

        if (needShowMetaAndBrackets) {
            text.append("]");
        }
        
        // Comments follow on the same line, relation first: " #r x #c y".
        text.append(getComments(incomingRelation) + NEW_LINE);
    }

    /**
     * Экспортирует терминальное смысловое понятие вместе с его связью.
     * К экспортированному понятию добавляется квадратная скобка с типом значения.
     * @param incomingRelation связь, передающая понятие для экспортирования
     * @param conceptId ИД экспортируемого понятия
     * @param conceptIrId ИД ИР экспортируемого понятия
     * @param testMode true для тестирования
     * @throws StorageException 
     */
    private void exportTerminalSort(IRelationInt incomingRelation, long conceptId, long conceptIrId,
            boolean testMode)
            throws StorageException
    {
        IConcept concept = incomingRelation.getEnd();
        IConceptInt metaConcept = (IConceptInt) incomingRelation.getMetaRelation().getEnd();
        
        // A reference to a sort carries no value-type tag. Brackets appear only when the meta is
        // the IRUO root.
        if (needExportLink(conceptId, conceptIrId, metaConcept)) { //понятие - на экспорт в виде ссылки
            if (metaConcept.is(iruoRoot)) {
                text.append("\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441 [ ");
            }
            
            exportLinkedConcept(incomingRelation, conceptIrId, testMode);
            
            if (metaConcept.is(iruoRoot)) {
                text.append("]");
            }
            
            text.append(NEW_LINE);
        } else { //понятие не на экспорт - проверяем на наличие оригинала понятия
            IConcept originalConcept = concept.getOriginalConcept();
            
            if (originalConcept == null) {
                //оригинала нет, значит, само понятие
                text.append(concept.getName());
            } else {
                exportClonedConcept ((IConceptInt) originalConcept, testMode);
            }

            // The type tag follows the name, for example "age [int]". An unknown value type aborts
            // the whole export.
            switch (concept.getValueType()) {
                case STRING:
                    text.append(" [str]" + getComments(incomingRelation) + NEW_LINE);
                    break;
                
                case INTEGER:
                    text.append(" [int]" + getComments(incomingRelation) + NEW_LINE);
                    break;
                
                case REAL:
                    text.append(" [real]" + getComments(incomingRelation) + NEW_LINE);
                    break;
                
                case BOOLEAN:
                    text.append(" [bool]" + getComments(incomingRelation) + NEW_LINE);
                    break;
                
                case DATE:
                    text.append(" [date]" + getComments(incomingRelation) + NEW_LINE);
                    break;
                
                case BLOB:
                    text.append(" [blob]" + getComments(incomingRelation) + NEW_LINE);
                    break;
                
                default:
                    throw new StorageException("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0442\u0438\u043f \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f");
            }
        }
    }

    /**
     * Экспортирует терминальное значимое понятие вместе с его связью.
     * Предварительно идёт запись мета-понятия, а потом значение понятия
     * либо в виде ссылки или клона
     * @param incomingRelation связь, передающая понятие для экспортирования
     * @param conceptId ИД экспортируемого понятия
     * @param conceptIrId ИД ИР экспортируемого понятия
     * @param valueType тип значения понятия
     * @param testMode true для тестирования
     * @throws StorageException 
     */
    private void exportTerminalValue(IRelationInt incomingRelation,
            long conceptId, long conceptIrId,
            ValueType valueType, boolean testMode)
            throws StorageException
    {
        String leftBr = " [";
        String rightBr = "] ";
        boolean needLink = needExportLink(conceptId, conceptIrId,
                (IConceptInt) incomingRelation.getMetaRelationEnd());
        
        // In IRUO mode a reference is set off by spaces instead of brackets.
        if ((isWholeIrMetaByIruo || isSwitchedToMetaFromTarget) && (needLink)) {
            leftBr = " ";
            rightBr = " ";
        }
        
        // In plain mode the meta name comes before the bracket, giving for example "M [5] ".
        exportTerminalValueMeta(incomingRelation);
        
        text.append(leftBr);
        
        if (needLink) { //понятие - на экспорт в виде ссылки
            exportLinkedConcept(incomingRelation, conceptIrId, testMode);
        } else { //понятие не на экспорт - проверяем на наличие оригинала понятия
            IConcept originalConcept = incomingRelation.getEnd().getOriginalConcept();
            
            if (originalConcept == null) {
                //оригинала нет, значит, выводится само значение
                exportTerminalValueVal(incomingRelation, valueType);
            } else {
                exportClonedConcept ((IConceptInt) originalConcept, testMode);
            }
        }
        text.append(rightBr + getComments(incomingRelation) + NEW_LINE);
    }
    
    /**
     * Выводит мета-понятие для терминального значимого
     * в зависимости от типа мета-понятия (только для целевой части ИР)
     * @param incomingRelation связь, передающая понятие для экспортирования
     * @throws StorageException 
     */
    private void exportTerminalValueMeta(IRelationInt incomingRelation)
            throws StorageException
    {
        IConcept metaConcept = null;
        
        if (isWholeIrMetaByIruo || isSwitchedToMetaFromTarget) {
            return;
        }
        
        metaConcept = incomingRelation.getMetaRelation().getEnd();
        
        // A root meta prints only when it is the IRUO root. A meta that is a value concept prints
        // nothing.
        switch (metaConcept.getType()) {
            //корень ИР
            case ROOT:
                if (metaConcept.is(iruoRoot)) {
                    text.append("\u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441");
                }
                break;
            
            //нетерминальное смысловое и терминальное смысловое - имя
            case NONTERMINAL:
            case TERMINAL_SORT:
                text.append(metaConcept.getName());
                break;
            
            //терминальное значимое - имен нет
            case TERMINAL_VALUE:
                break;
            
            default:
                throw new StorageException("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0442\u0438\u043f \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f");
        }
    }
    
    /**
     * Экспортирует значение терминального значимого понятия
     * @param incomingRelation связь, передающая понятие для экспортирования
     * @param valueType тип значения
     * @throws StorageException 
     */
    private void exportTerminalValueVal(IRelationInt incomingRelation,
            ValueType valueType)
            throws StorageException
    {
        IConcept concept = incomingRelation.getEnd();
        
        switch(valueType) {
            case STRING:
                // Strings are quoted, with quotes, apostrophes and backslashes replaced by escape
                // sequences.
                text.append("\"" + encodeSpecSymbols(concept.getValue().toString()) + "\"");
                break;
            
            case INTEGER:
                // The Object cast selects append(Object), so the value is written through its
                // toString.
                text.append((Object) concept.getValue());
                break;
            
            case REAL:
                text.append((Object) concept.getValue());
                break;
            
            case BOOLEAN:
                text.append((Object) concept.getValue());
                break;
            
            case DATE:
                // Dates are formatted by DataConverter rather than by Date.toString.
                text.append(DataConverter.date2str((Date) (concept.getValue())));
                break;
            
            case BLOB:
                // A blob is written through its toString inside single quotes.
                text.append("'" + ((Blob) concept.getValue()).toString() + "'");
                break;
            
            default:
                throw new StorageException("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0442\u0438\u043f \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f");
        }
    }
    
    /**
     * Создаёт строку спецификации конца отношения
     * @param incomingRelation связь с концом-понятием
     * @return спецификацию (или пустую строку)
     * @throws StorageException 
     */
    private String getRelationEndSp(IRelationInt incomingRelation)
            throws StorageException
    {
        
        // An unknown specifier aborts the whole export. Defaults are left out: COPY is left out
        // for nonterminal and value ends, and EXACTLY_ONE is left out for sort ends.
        switch (incomingRelation.getEndSp()) {
            case COPY:
                ConceptType ct = incomingRelation.getEnd().getType();
                
                return ((ct == ConceptType.NONTERMINAL)
                        || (ct == ConceptType.TERMINAL_VALUE)) ? "" : "~copy ";
            
            case COPY_MM:
                return "~copymm ";
            
            case EXACTLY_ONE:
                return (incomingRelation.getEnd().getType() == ConceptType.TERMINAL_SORT)
                        ? "" : "~one ";
            
            case EXACTLY_ONE_MM:
                return "~onemm ";
                
            case NOT_EMPTY_SET:
                return "~set ";
                
            case NOT_EMPTY_SET_MM:
                return "~setmm ";
                
            case NOT_EMPTY_LIST:
                return "~list ";
                
            case NOT_EMPTY_LIST_MM:
                return "~listmm ";
                
            case NOT_EMPTY_SEQ:
                return "~seq ";
                
            case NOT_EMPTY_SEQ_MM:
                return "~seqmm ";
                
            case NOT_EMPTY_SET_ALTERNATIVES:
                return "~alt ";
            
            case PROXY:
                return "~proxy ";
            
            default:
                throw new StorageException("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u0435 \u0441 \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u043c \u0441\u043f\u0435\u0446\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u043e\u043c");
        }
    }
    
    
    /**
     * Создаёт строку ограничителя
     * @param relation связь
     * @return ограничитель из ~ref, ~new и так далее
     * @throws StorageException 
     */
    private String getRelationRestrictorType(IRelationInt relation)
            throws StorageException
    {
        
        // Restrictors are left out where implied: NEW_ONLY on sequence relations, ALL on sort
        // ends, and LINK_NEW everywhere except sort ends, where it is printed.
        switch (relation.getRestrictorType()) {
            case LINK_ONLY:
                return "~ref ";
            
            case NEW_ONLY:
                return relation.isSeqSp() ? "" : "~new ";
            
            case CLONE_ONLY:
                return "~clone ";
            
            case LINK_CLONE:
                return "~ref-clone ";
            
            case NEW_CLONE:
                return "~new-clone ";
                
            case ALL:
                return (relation.getEnd().getType() == ConceptType.TERMINAL_SORT)
                        ? "" : "~all ";
            
            case LINK_NEW:
                return (relation.getEnd().getType() == ConceptType.TERMINAL_SORT)
                        ? "~ref-new " : "";
            
            case NONE:
                //не нужен по умолчанию
                return "";
            
            default:
                throw new StorageException("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u0435 \u0441 \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u043c \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0438\u0442\u0435\u043b\u0435\u043c");
        }
    }
    
    /**
     * Заменяет в строке специальные символы на соответствующие им экранированные последовательности.
     * Обрабатываемые символы:
     * <ul>
     * <li> '"'...
     * <li> '\''...
     * <li> '\\'...
     * </ul>
     * @param inStr исходная строка
     * @return строку с заменёнными спецсимволами (пустую, если исходная null)
     */
    private String encodeSpecSymbols(String inStr) {
        // Every other character is copied as is. For example a"b becomes a\0x34b, and a null input
        // gives an empty string.
        StringBuilder outStr = new StringBuilder();
        
        if (inStr != null) {
            for (int i = 0; i < inStr.length(); i++) {
                if (inStr.charAt(i) == '"') {
                    outStr.append("\\0x34");
                } else if (inStr.charAt(i) == '\'') {
                    outStr.append("\\0x39");
                } else if (inStr.charAt(i) == '\\') {
                    outStr.append("\\0x92");
                } else {
                    outStr.append(inStr.charAt(i));
                }
            }
        }
        return outStr.toString();
    }

    /**
     * Проверяет: надо ли экспортировать понятие как ссылку
     * (переданы ИД понятия и его ИР, а также его мета-понятие)
     * @param conceptId ИД понятия
     * @param conceptIrId ИД ИР понятия
     * @return true/false
     */
    private boolean needExportLink(long conceptId, long conceptIrId,
            IConceptInt metaConcept)
            throws StorageException
    {
        // A concept is written as a reference if it belongs to another IR, if it is already
        // visited, or if its meta is the IRUO root. In the last case the reference also caches its
        // path, so that concept is never expanded.
        return ((inforesourceId != conceptIrId)
                || (visitedConcepts.containsKey(conceptId))
                || (metaConcept.is(iruoRoot))
                );
    }
    
    /**
     * Извлекает отдельно мета-связи и целевые связи
     * @param relations набор отношений понятия
     * @param targetRels true - выбрать целевые, false - мета-связи
     * @return набор извлечённого набора отношений
     * @throws StorageException
     */
    private IRelationInt[] extractOutcomingRelations(IRelationInt[] relations,
            boolean targetRels)
            throws StorageException
    {
        List<IRelationInt> relationsList = new ArrayList<>();
        
        for (IRelationInt relation : relations) {
            IConcept metaEnd = relation.getMetaRelationEnd();
            boolean isMetaRelInIRUO = metaEnd.is(iruoSet) || metaEnd.is(iruoAlt);
            // XOR selects relations with a non-IRUO meta-end when targetRels is true, and the IRUO
            // ones when it is false.
            if (targetRels ^ isMetaRelInIRUO)   //целевые - не из ИРУО, мета-связи - из ИРУО
                relationsList.add(relation);
        }
        
        return relationsList.toArray(new IRelationInt[relationsList.size()]);
    }
  
    /**
     * Извлекает комментарии у понятия и связи (начинаются с '#')
     * @param relation связь, через которой идёт понятие 
     * @return компилированную строку (' #r <комментарий связи>' и/или ' #c <комментарий понятия>')
     * @throws StorageException 
     */
    private String getComments(IRelation relation) throws StorageException
    {
       // An empty comment adds nothing, and the relation comment always comes before the concept
       // comment.
       String cComment = "";
       String rComment = "";
       String comment = relation.getEnd().getComment();
       
       if (!("".equals(comment)))
           cComment = " #c " + comment;
       
       comment = relation.getComment();
       if (!("".equals(comment)))
           rComment = " #r " + comment;
       return (rComment + cComment);
    }
}
