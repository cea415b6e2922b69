/*
 * Обход дерева InforesourceImporterParser: создание описанных в нём инфоресурсов в хранилище.
 *
 * ИР порождается от своего метаИР (без '<<<' - от ИРУО) и регистрируется в фонде по полному имени.
 * Понятия и связи создаются напрямую в Cache, как это делают генераторы:
 *  - в метаинформации (метаИР - ИРУО, а также блоки !{...}) метасвязь - связь ИРУО к
 *    'описать элемент списка' ({...}) или к 'описать вариант альтернативы' (~ALT{...}),
 *    спецификатор и ограничитель берутся из строки, а опущенные - как их опускает экспорт;
 *  - в информации метасвязь ищется среди связей метапонятия (сквозь ~proxy) по имени её конца
 *    ("метапонятие [имя]", у копии - само имя), по значению или по ссылке.
 * Ссылки и клоны, чьи цели ещё не созданы (ниже в пачке), доделываются в конце.
 * Имя ИР вида 'текущая папка/...' (TbSymbols) - в папке последнего заголовка с полным именем.
 */
tree grammar InforesourceImporterTree;

options {
    tokenVocab = InforesourceImporterParser;
    ASTLabelType = CommonTree;
}

@header {
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
}

@members {
    /** Если ИР с таким именем уже есть, он не импортируется, а берётся существующий. */
    public boolean getExistingInforesourceInsteadImport = false;

    /** Транзакция, в которой работают объекты хранилища (см. CacheObject). */
    private static final long TRID = 1L;
    private static final String IRUO_WORD = "инфоресурс";
    private static final Pattern CONTEXT = Pattern.compile("<([^<>]*)>");
    private static final Pattern DATE = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4}(-\\d{2}:\\d{2}(:\\d{2}(\\.\\d{3})?)?)?");

    /** Понятие, от которого порождаются связи строк блока, его метапонятие и вид блока (метаинформация). */
    private static final class Node {
        final long cid, metaCid;
        final boolean meta;

        Node(long cid, long metaCid, boolean meta) {
            this.cid = cid;
            this.metaCid = metaCid;
            this.meta = meta;
        }
    }

    /** Часть строки: имя или значение (NAME), сорт (SORT), ссылка (LINK) или клон (CLONE). */
    private static final class Part {
        int kind, line;
        String text, ir, path;
    }

    /** Ссылка, чья цель ещё не создана. */
    private abstract class Pending {
        final Part ref;

        Pending(Part ref) {
            this.ref = ref;
        }

        abstract void run(long target) throws StorageException;
    }

    private interface RelationTest {
        boolean test(long relationId) throws StorageException;
    }

    private static final Map<String, RelationSpecifierType> SPECIFIERS = new HashMap<String, RelationSpecifierType>();

    static {
        String[] words = { "copy", "copymm", "one", "onemm", "list", "listmm", "proxy", "alt", "seq", "seqmm", "set", "setmm" };
        for (RelationSpecifierType sp : RelationSpecifierType.values()) {
            SPECIFIERS.put(words[sp.id], sp);
        }
        SPECIFIERS.put("tuple", RelationSpecifierType.NOT_EMPTY_LIST);
        SPECIFIERS.put("tuplemm", RelationSpecifierType.NOT_EMPTY_LIST_MM);
    }

    private Cache cache;
    private StorageFacet sf;
    private long iruoIrId, iruoRootId, iruoListId, iruoAltId;
    private final Map<String, IInforesourceInt> imported = new HashMap<String, IInforesourceInt>();
    private final List<Pending> pending = new ArrayList<Pending>();
    /** Текущий ИР: описан ли он в ИРУО, и пропускается ли (взят существующий). */
    private boolean iruoIr, skipping;
    private long currentIrId;
    /** Папка последнего ИР с полным именем: ею заменяется TbSymbols.CURRENT_FOLDER в начале имён. */
    private String folder;

    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
        throws RecognitionException
    {
        throw new MismatchedTokenException(ttype, input);
    }

    @Override
    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow)
        throws RecognitionException
    {
        throw e;
    }

    private void start() throws StorageException {
        cache = Cache.getInstance();
        sf = IacpaasToolboxImpl.get().storage();
        iruoIrId = sf.getInitialInforesource().getId();
        iruoRootId = cache.getRootId(TRID, iruoIrId);
        iruoListId = sf.getListElementConceptId();
        iruoAltId = sf.getAltVariantConceptId();
    }

    private static StorageException error(int line, String message) {
        return new StorageException("Импорт ИР, строка " + line + ": " + message);
    }

    private static long[] ids(long[] ids) {
        return ids == null ? new long[0] : ids;
    }

    // ------------------------------------------------------------------ инфоресурсы

    private String fullName(String name) {
        String[] path = Pathes.split(name);
        if (path.length > 1 && folder != null && TbSymbols.CURRENT_FOLDER.equals(path[0])) {
            path[0] = folder;
            return Pathes.join(path);
        }
        return name;
    }

    private IInforesourceInt findInforesource(String name, boolean inBundle) throws StorageException {
        name = fullName(name);
        if (inBundle && imported.containsKey(name)) {
            return imported.get(name);
        }
        try {
            return sf.getInforesource(name);
        } catch (StorageException e) {
            // до появления фонда ИР с полным именем ищется по краткому
            String[] path = Pathes.split(name);
            for (IInforesourceInt ir : path.length > 1 ? sf.getInforesources() : new IInforesourceInt[0]) {
                if (ir.getName().equals(path[path.length - 1])) {
                    return ir;
                }
            }
            return null;
        }
    }

    private IInforesourceInt header(String text, int line) throws StorageException {
        String name = text;
        String meta = null;
        int generated = text.indexOf("<<<");
        if (generated >= 0) {
            name = text.substring(0, generated).trim();
            meta = text.substring(generated + 3);
        }
        String last = meta != null ? meta : name;
        List<String> contexts = new ArrayList<String>();
        int context = last.indexOf('<');
        if (context >= 0) {
            Matcher m = CONTEXT.matcher(last.substring(context));
            while (m.find()) {
                contexts.add(m.group(1).trim());
            }
            last = last.substring(0, context);
        }
        if (meta != null) {
            meta = last.trim();
        } else {
            name = last.trim();
        }
        name = fullName(name);
        folder = Pathes.isComplex(name) ? Pathes.sub(name) : folder;

        skipping = false;
        if (getExistingInforesourceInsteadImport) {
            IInforesourceInt existing = findInforesource(name, false);
            if (existing != null) {
                skipping = true;
                return existing;
            }
        }
        IInforesourceInt metaIr = meta == null ? sf.getInitialInforesource() : findInforesource(meta, true);
        if (metaIr == null) {
            throw error(line, "не найден метаинформационный ресурс '" + meta + "'");
        }
        final IInforesourceInt ir = (IInforesourceInt) metaIr.getGeneratorByMeta().generatePersistent(name);
        // ИР, зарегистрированный в фонде, достижим из него
        if (Pathes.isComplex(name) && IacpaasToolboxImpl.get().fund() != null) {
            ir.resetPersistent();
        }
        imported.put(name, ir);
        currentIrId = ir.getId();
        iruoIr = metaIr.getId() == iruoIrId;
        for (String c : contexts) {
            Part ref = new Part();
            ref.ir = c;
            ref.path = "";
            ref.line = line;
            later(ref, new Pending(ref) {
                void run(long target) throws StorageException {
                    ir.addInforesourceContextIr(sf.getInforesource(cache.getInforesourceId(target)));
                }
            });
        }
        return ir;
    }

    private Node rootNode(IInforesourceInt ir) throws StorageException {
        return skipping ? null : new Node(cache.getRootId(TRID, ir.getId()),
            cache.getRootId(TRID, cache.getMetaInforesourceId(TRID, ir.getId())), iruoIr);
    }

    // ------------------------------------------------------------------ ссылки

    private String nameOrValue(long cid) throws StorageException {
        return cache.getConceptType(TRID, cid) == ConceptType.TERMINAL_VALUE.id
            ? DataConverter.getStringedValue(cache.getConceptTerminalValueValue(TRID, cid))
            : String.valueOf(cache.getConceptName(TRID, cid));
    }

    /** Понятие по ссылке ИР$путь или 0, если его (ещё) нет. */
    private long resolve(Part ref) throws StorageException {
        IInforesourceInt ir = findInforesource(ref.ir, true);
        if (ir == null) {
            return 0;
        }
        long cid = cache.getRootId(TRID, ir.getId());
        for (String element : Pathes.split(ref.path)) {
            if (element.isEmpty()) {
                continue;
            }
            long next = 0;
            for (long r : ids(cache.getOutcomingRelationsIds(TRID, cid))) {
                long end = cache.getRelationEndId(TRID, r);
                if (element.equals(nameOrValue(end))) {
                    next = end;
                    break;
                }
            }
            if (next == 0) {
                return 0;
            }
            cid = next;
        }
        return cid;
    }

    private long resolveNow(Part ref) throws StorageException {
        long cid = resolve(ref);
        if (cid == 0) {
            throw error(ref.line, "не найдено понятие " + ref.ir + "$" + ref.path);
        }
        return cid;
    }

    /** Выполняет действие над целью ссылки сейчас или, если её ещё нет, в конце импорта. */
    private void later(Part ref, Pending action) throws StorageException {
        long target = resolve(ref);
        if (target != 0) {
            action.run(target);
        } else {
            pending.add(action);
        }
    }

    private void resolvePending() throws StorageException {
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (Iterator<Pending> i = pending.iterator(); i.hasNext();) {
                Pending p = i.next();
                long target = resolve(p.ref);
                if (target != 0) {
                    p.run(target);
                    i.remove();
                    progress = true;
                }
            }
        }
        if (!pending.isEmpty()) {
            Part ref = pending.get(0).ref;
            throw error(ref.line, "не найден объект по ссылке " + ref.ir + "$" + ref.path);
        }
    }

    // ------------------------------------------------------------------ метасвязи

    /** Связь метапонятия (сквозь связи ~proxy), удовлетворяющая условию, или 0. */
    private long findRelation(long metaCid, RelationTest test, Set<Long> seen) throws StorageException {
        if (!seen.add(metaCid)) {
            return 0;
        }
        for (long r : ids(cache.getOutcomingRelationsIds(TRID, metaCid))) {
            if (cache.getRelationEndSp(TRID, r) == RelationSpecifierType.PROXY.id) {
                long found = findRelation(cache.getRelationEndId(TRID, r), test, seen);
                if (found != 0) {
                    return found;
                }
            } else if (test.test(r)) {
                return r;
            }
        }
        return 0;
    }

    private long metaRelation(Node parent, int line, String what, RelationTest test) throws StorageException {
        long r = findRelation(parent.metaCid, test, new HashSet<Long>());
        if (r == 0) {
            throw error(line, "у метапонятия '" + nameOrValue(parent.metaCid) + "' нет метаотношения " + what);
        }
        return r;
    }

    private long metaRelationByName(Node parent, int line, final String name) throws StorageException {
        return metaRelation(parent, line, "к '" + name + "'", new RelationTest() {
            public boolean test(long r) throws StorageException {
                long end = cache.getRelationEndId(TRID, r);
                return IRUO_WORD.equals(name) ? end == iruoRootId : name.equals(nameOrValue(end));
            }
        });
    }

    /** Метаотношение строки "[значение]" без метапонятия: к терминалу-значению (с тем же значением). */
    private long metaRelationByValue(Node parent, int line, final String value) throws StorageException {
        long r = findRelation(parent.metaCid, new RelationTest() {
            public boolean test(long r) throws StorageException {
                long end = cache.getRelationEndId(TRID, r);
                return value != null && cache.getConceptType(TRID, end) == ConceptType.TERMINAL_VALUE.id
                    && value.equals(nameOrValue(end));
            }
        }, new HashSet<Long>());
        return r != 0 ? r : metaRelation(parent, line, "к значению", new RelationTest() {
            public boolean test(long r) throws StorageException {
                long end = cache.getRelationEndId(TRID, r);
                byte type = cache.getConceptType(TRID, end);
                return type == ConceptType.TERMINAL_VALUE.id || type == ConceptType.ROOT.id && end != iruoRootId;
            }
        });
    }

    /** Связь ИРУО к 'описать элемент списка' или к 'описать вариант альтернативы'. */
    private long iruoRelation(long metaCid, boolean alt, int line) throws StorageException {
        final long end = alt ? iruoAltId : iruoListId;
        for (long from : new long[] { metaCid, iruoRootId }) {
            for (long r : ids(cache.getOutcomingRelationsIds(TRID, from))) {
                if (cache.getRelationEndId(TRID, r) == end) {
                    return r;
                }
            }
        }
        throw error(line, "в ИРУО нет отношения к '" + nameOrValue(end) + "'");
    }

    private boolean isTerminal(long cid) throws StorageException {
        return ConceptType.isTerminal(ConceptType.translate(cache.getConceptType(TRID, cid)));
    }

    private ValueType valueTypeOf(long cid) throws StorageException {
        byte type = cache.getConceptType(TRID, cid);
        return type == ConceptType.TERMINAL_SORT.id ? ValueType.translate(cache.getConceptTerminalSortType(TRID, cid))
            : type == ConceptType.TERMINAL_VALUE.id ? ValueType.translate(cache.getConceptTerminalValueType(TRID, cid))
            : null;
    }

    // ------------------------------------------------------------------ понятия и связи

    private static ValueType sortType(Part sort) {
        String[] words = { "str", "int", "real", "bool", "date", "blob" };
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals(sort.text)) {
                return ValueType.values()[i];
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static Object value(Part part, ValueType type) throws StorageException {
        String s = part.text;
        Object value = null;
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            value = s.substring(1, s.length() - 1).replace("\\0x34", "\"").replace("\\0x39", "'").replace("\\0x92", "\\");
        } else if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
            byte[] bytes = new byte[(s.length() - 2) / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(s.substring(1 + 2 * i, 3 + 2 * i), 16);
            }
            value = new Blob(bytes);
        } else if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            value = Boolean.valueOf(s.toLowerCase());
        } else if (DATE.matcher(s).matches()) {
            value = DataConverter.str2date(s);
        } else {
            try {
                value = Long.valueOf(s);
            } catch (NumberFormatException e) {
                try {
                    value = Double.valueOf(s);
                } catch (NumberFormatException e2) {
                    value = type == ValueType.STRING ? s : null;
                }
            }
        }
        if (type == ValueType.REAL && value instanceof Long) {
            value = ((Long) value).doubleValue();
        }
        if (value == null) {
            throw error(part.line, "непонятное значение " + s);
        }
        return value;
    }

    private long concept(ConceptType type, String name, ValueType sort, Object value, String comment)
        throws StorageException
    {
        long cid = cache.createConcept(TRID, currentIrId, type.id);
        if (name != null) {
            cache.setConceptName(TRID, cid, name);
        }
        if (sort != null) {
            cache.setConceptTerminalSortType(TRID, cid, sort.id);
        }
        if (value != null) {
            cache.setConceptTerminalValueValue(TRID, cid, value);
        }
        if (comment != null) {
            cache.setConceptComment(TRID, cid, comment);
        }
        return cid;
    }

    /** Связь; опущенные спецификатор и ограничитель - как их опускает экспорт. */
    private void relation(long begin, long end, long metaRelation, RelationSpecifierType sp,
        RelationRestrictorType restrictor, String comment, boolean meta, boolean notify) throws StorageException
    {
        boolean sort = cache.getConceptType(TRID, end) == ConceptType.TERMINAL_SORT.id;
        if (sp == null) {
            sp = meta && sort ? RelationSpecifierType.EXACTLY_ONE : RelationSpecifierType.COPY;
        }
        if (restrictor == null) {
            restrictor = !meta || sp == RelationSpecifierType.NOT_EMPTY_SEQ || sp == RelationSpecifierType.NOT_EMPTY_SEQ_MM
                ? RelationRestrictorType.NEW_ONLY : sort ? RelationRestrictorType.ALL : RelationRestrictorType.LINK_NEW;
        }
        long r = cache.createRelation(TRID, begin, end, cache.getInforesourceId(metaRelation), metaRelation,
            sp.id, notify);
        String marks = restrictor.toString();
        boolean all = restrictor == RelationRestrictorType.ALL;
        if (all || marks.contains("ref")) {
            cache.markCreateLinkWhenGenerate(TRID, r);
        }
        if (all || marks.contains("new")) {
            cache.markCreateConceptWhenGenerate(TRID, r);
        }
        if (all || marks.contains("clone")) {
            cache.markCreateClonedConceptWhenGenerate(TRID, r);
        }
        if (comment != null) {
            cache.setRelationComment(TRID, r, comment);
        }
    }

    private void link(final long begin, Part ref, final long metaRelation, final RelationSpecifierType sp,
        final RelationRestrictorType restrictor, final String comment, final boolean meta) throws StorageException
    {
        final boolean notify = !iruoIr;
        later(ref, new Pending(ref) {
            void run(long target) throws StorageException {
                relation(begin, target, metaRelation, sp, restrictor, comment, meta, notify);
            }
        });
    }

    private void cloneOf(final long cid, final ConceptType type, Part ref) throws StorageException {
        later(ref, new Pending(ref) {
            void run(long original) throws StorageException {
                if (type == ConceptType.TERMINAL_VALUE) {
                    cache.setConceptTerminalValueClonedValue(TRID, cid, original);
                } else {
                    cache.setConceptClonedName(TRID, cid, original);
                }
            }
        });
    }

    /**
     * Создаёт связь строки (и понятие на её конце).
     * @return узел для вложенного блока или null, если от конца связи не порождают
     */
    private Node item(Node parent, boolean alt, boolean metaBlock, List<String> specs, Part head, Part bracket,
        String comment) throws StorageException
    {
        Part at = head != null ? head : bracket;
        if (parent == null) {
            if (skipping) {
                return null;
            }
            throw error(at.line, "вложенный блок у терминала или ссылки");
        }
        boolean sort = bracket != null && bracket.kind == SORT;
        Part target = bracket == null || sort ? head : bracket;
        String metaName = bracket != null && !sort && head != null ? head.text : null;
        if (target == null || target.kind == SORT || metaName != null && head.kind != NAME) {
            throw error(at.line, "непонятная строка");
        }
        String relationComment = null, conceptComment = null;
        if (comment != null) {
            String c = comment.trim();
            int cc = c.startsWith("#c ") ? 0 : c.indexOf(" #c ") + 1;
            if (c.startsWith("#r ")) {
                relationComment = c.substring(3, cc > 0 ? cc : c.length()).trim();
            }
            if (cc > 0 || c.startsWith("#c ")) {
                conceptComment = c.substring(cc + 3).trim();
            }
        }
        RelationSpecifierType sp = null;
        RelationRestrictorType restrictor = null;
        for (String word : specs) {
            RelationRestrictorType r = null;
            for (RelationRestrictorType known : RelationRestrictorType.values()) {
                r = known.toString().equals(word) ? known : r;
            }
            if (SPECIFIERS.containsKey(word)) {
                sp = SPECIFIERS.get(word);
            } else if (r != null) {
                restrictor = r;
            } else {
                throw error(at.line, "неизвестный спецификатор или ограничитель ~" + word);
            }
        }
        if (target.kind == LINK && "~>".equals(target.text) && sp == null) {
            sp = RelationSpecifierType.PROXY;
        }
        boolean meta = metaBlock || parent.meta;
        long metaRelation;
        long metaEnd;
        ConceptType type;
        String name = null;
        Object value = null;
        if (meta) {
            // метаинформация: метасвязь задаётся блоком
            metaRelation = iruoRelation(parent.metaCid, alt, at.line);
            metaEnd = alt ? iruoAltId : iruoListId;
            type = sort ? ConceptType.TERMINAL_SORT : bracket != null ? ConceptType.TERMINAL_VALUE : ConceptType.NONTERMINAL;
            if (target.kind == NAME && type == ConceptType.TERMINAL_VALUE) {
                value = value(target, null);
            } else if (target.kind == NAME) {
                name = target.text;
            }
        } else if (target == bracket || target.kind == NAME) {
            // информация: "имя" или "имя [сорт]" - копия, иначе "метапонятие [имя, значение, ссылка или клон]"
            if (target != bracket) {
                metaRelation = metaRelationByName(parent, at.line, head.text);
                name = head.text;
            } else if (metaName != null) {
                metaRelation = metaRelationByName(parent, at.line, metaName);
            } else {
                metaRelation = metaRelationByValue(parent, at.line,
                    target.kind == NAME ? DataConverter.getStringedValue(value(target, null)) : null);
            }
            metaEnd = cache.getRelationEndId(TRID, metaRelation);
            type = sort ? ConceptType.TERMINAL_SORT : bracket != null && isTerminal(metaEnd) ? ConceptType.TERMINAL_VALUE
                : ConceptType.NONTERMINAL;
            if (target.kind == NAME && bracket != null && !sort) {
                if (type == ConceptType.TERMINAL_VALUE) {
                    value = value(target, valueTypeOf(metaEnd));
                } else {
                    name = target.text;
                }
            }
        } else {
            // информация: ссылка или клон без метапонятия - метаотношение к понятию с тем же именем
            final long t = resolveNow(target);
            final String tName = nameOrValue(t);
            metaRelation = metaRelation(parent, at.line, "к '" + tName + "'", new RelationTest() {
                public boolean test(long r) throws StorageException {
                    long end = cache.getRelationEndId(TRID, r);
                    return end == t || tName.equals(nameOrValue(end));
                }
            });
            metaEnd = cache.getRelationEndId(TRID, metaRelation);
            type = sort ? ConceptType.TERMINAL_SORT : ConceptType.NONTERMINAL;
        }
        if (target.kind == LINK) {
            link(parent.cid, target, metaRelation, sp, restrictor, relationComment, meta);
            return null;
        }
        long cid = concept(type, name, sort ? sortType(bracket) : null, value, conceptComment);
        if (target.kind == CLONE) {
            cloneOf(cid, type, target);
        }
        relation(parent.cid, cid, metaRelation, sp, restrictor, relationComment, meta, !iruoIr);
        return type == ConceptType.NONTERMINAL ? new Node(cid, metaEnd, meta) : null;
    }
}

@rulecatch {
catch (RecognitionException re) {
    throw new IllegalArgumentException(getErrorHeader(re) + " " + getErrorMessage(re, getTokenNames()), re);
}
}

fund returns [List<IInforesourceInt> value] throws StorageException
@init { List<IInforesourceInt> irs = new ArrayList<IInforesourceInt>(); start(); }
    : ^(FUND (ir=inforesource { irs.add($ir.value); })*) { resolvePending(); $value = irs; }
    ;

inforesource returns [IInforesourceInt value] throws StorageException
@init { IInforesourceInt ir = null; }
    : ^(IR h=HEADER { ir = header($h.text, $h.line); $value = ir; } block[rootNode(ir)])
    ;

block[Node parent] throws StorageException
    : ^(BLOCK (a=ALTERNATIVES)? (item[$parent, $a != null, false] | metaBlock[$parent])*)
    ;

metaBlock[Node parent] throws StorageException
    : ^(META_BLOCK (a=ALTERNATIVES)? item[$parent, $a != null, true]*)
    ;

item[Node parent, boolean alt, boolean meta] throws StorageException
@init { List<String> specs = new ArrayList<String>(); Node node = null; }
    : ^(ITEM (s=SPEC { specs.add($s.text); })* (h=part)? (^(BRACKET b=part))? (c=COMMENT)?
        { node = item($parent, $alt, $meta, specs, $h.value, $b.value, $c.text); }
        block[node]?)
    ;

part returns [Part value]
@init { $value = new Part(); }
    : n=NAME { $value.kind = NAME; $value.text = $n.text; $value.line = $n.line; }
    | n=SORT { $value.kind = SORT; $value.text = $n.text; $value.line = $n.line; }
    | ^(n=LINK i=IR_NAME p=PATH) { $value.kind = LINK; $value.text = $n.text; $value.line = $n.line; $value.ir = $i.text; $value.path = $p.text; }
    | ^(n=CLONE i=IR_NAME p=PATH) { $value.kind = CLONE; $value.text = $n.text; $value.line = $n.line; $value.ir = $i.text; $value.path = $p.text; }
    ;
