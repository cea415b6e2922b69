/*
 * Разбор текстового описания инфоресурсов (ТПИР) в дерево, которое обходит InforesourceImporterTree.
 * Лексемы даёт InforesourceImporterLexer (004), их номера - в InforesourceImporterLexer.tokens.
 *
 * Текст пишет InforesourceExporterTPIR:
 *   ИР [<<< метаИР] [<ИР контекста>]...        заголовок
 *   {  или  ~ALT{                              блок связей корня
 *     [~спецификатор] [~ограничитель] имя      понятие (метаинформация)
 *     имя [str]                                терминал-сорт
 *     метапонятие [имя или значение]           понятие (информация)
 *     [значение]                               терминал-значение
 *     -> ИР$/путь/к/понятию;                   ссылка;  <- ИР$/путь;  клон
 *     ... #r комментарий связи #c комментарий понятия
 *     !{ или !~ALT{ ... }                      метасвязи внутри информации
 *   }
 * Одна связь - одна строка, поэтому слова имени берутся только с той же строки. Имена, значения и
 * пути берутся из исходного текста, вместе с символами, которых лексер не знает (он их пропускает).
 */
parser grammar InforesourceImporterParser;

options {
    tokenVocab = InforesourceImporterLexer;
    output = AST;
    ASTLabelType = CommonTree;
}

tokens {
    FUND; IR; HEADER; BLOCK; META_BLOCK; ITEM; SPEC; NAME; SORT; LINK; CLONE; IR_NAME; PATH; BRACKET;
}

@header {
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;
}

@members {
    // Ошибка разбора прерывает импорт (без попыток восстановления).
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

    private static int endLine(Token t) {
        int line = t.getLine();
        String text = t.getText();
        for (int i = 0; text != null && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /** Следующая лексема стоит на той же строке, где кончилась предыдущая. */
    private boolean sameLine() {
        Token next = input.LT(1);
        Token prev = input.LT(-1);
        return prev != null && next.getType() != Token.EOF && next.getLine() == endLine(prev);
    }

    private static int start(Token t) {
        return ((CommonToken) t).getStartIndex();
    }

    private static int stop(Token t) {
        return ((CommonToken) t).getStopIndex();
    }

    /** Начало текста лексемы вместе с пропущенными лексером символами перед ней. */
    private int startWithSkipped(Token t) {
        return t.getTokenIndex() > 0 ? stop(input.get(t.getTokenIndex() - 1)) + 1 : start(t);
    }

    /** Конец текста лексемы вместе с пропущенными лексером символами после неё до конца строки. */
    private int stopWithSkipped(Token t) {
        for (int i = t.getTokenIndex() + 1; i < input.size(); i++) {
            Token next = input.get(i);
            int newLine = next.getType() == WS ? next.getText().indexOf('\n') : 0;
            if (newLine != -1) {
                return start(next) + newLine - 1;
            }
        }
        return stop(t);
    }

    private String raw(int from, int to) {
        return to < from ? "" : ((CommonToken) input.LT(-1)).getInputStream().substring(from, to).trim();
    }

    /** Текст заголовка ИР без комментариев. */
    private String headerText(Token first, Token block) {
        StringBuilder text = new StringBuilder();
        for (String line : raw(startWithSkipped(first), start(block) - 1).split("\n")) {
            int comment = line.indexOf('#');
            text.append(comment < 0 ? line : line.substring(0, comment)).append(' ');
        }
        return text.toString().trim();
    }

    /** Комментарий в конце строки только что разобранной связи или null. */
    private CommonTree trailingComment() {
        Token last = input.LT(-1);
        input.LT(1);
        for (int i = last.getTokenIndex() + 1; i < input.size(); i++) {
            Token t = input.get(i);
            if (t.getChannel() == Token.DEFAULT_CHANNEL) {
                break;
            }
            if (t.getType() == COMMENT) {
                return t.getLine() == endLine(last) ? (CommonTree) adaptor.create(COMMENT, t) : null;
            }
        }
        return null;
    }
}

@rulecatch {
catch (RecognitionException re) {
    throw new IllegalArgumentException(getErrorHeader(re) + " " + getErrorMessage(re, getTokenNames()), re);
}
}

fund
    : inforesource* EOF -> ^(FUND inforesource*)
    ;

inforesource
    : header block -> ^(IR HEADER[$header.start, $header.value] block)
    ;

header returns [String value]
    : (~(LBRACE | RBRACE | REL))+ { $value = headerText($start, input.LT(1)); }
    ;

block
    : altMark? LBRACE blockElement* RBRACE -> ^(BLOCK altMark? blockElement*)
    ;

blockElement
    : item
    | metaBlock
    ;

metaBlock
    : META_GENERATION altMark? LBRACE item* RBRACE -> ^(META_BLOCK altMark? item*)
    ;

altMark
    : REL! ALTERNATIVES
    ;

item
@init { CommonTree comment = null; }
    : spec* body { comment = trailingComment(); } block? -> ^(ITEM spec* body {comment} block?)
    ;

spec
    : REL w=specWord -> SPEC[$w.start]
    ;

specWord
    : ID | REL_COPY | REL_COPY_MM | REL_EXACTLY_ONE | REL_EXACTLY_ONE_MM | REL_NOT_EMPTY_SEQ | REL_NOT_EMPTY_SEQ_MM
    | REL_NOT_EMPTY_SET | REL_NOT_EMPTY_SET_MM | REL_NOT_EMPTY_TUPLE | REL_NOT_EMPTY_TUPLE_MM | REL_PROXY
    ;

body
    : head ({sameLine()}?=> bracket)?
    | bracket
    ;

head
    : (refBody)=> cloneRef
    | link
    | name
    ;

name
    : firstWord ({sameLine()}?=> word)* -> NAME[$start, raw(startWithSkipped($start), stopWithSkipped(input.LT(-1)))]
    ;

bracket
    : l=LSBRACKET
      ( (sortType RSBRACKET)=> t=sortType RSBRACKET -> ^(BRACKET[$l] SORT[$t.start])
      | link RSBRACKET -> ^(BRACKET[$l] link)
      | (refBody RSBRACKET)=> cloneRef RSBRACKET -> ^(BRACKET[$l] cloneRef)
      | valueWords? r=RSBRACKET -> ^(BRACKET[$l] NAME[$l, raw(stop($l) + 1, start($r) - 1)])
      )
    ;

valueWords
    : ~(RSBRACKET | LINK_ATTACH | LINK_GENERATE | LINK_PROXY) (~RSBRACKET)*
    ;

link
    : a=arrow refBody -> ^(LINK[$a.start] IR_NAME[$a.start, $refBody.ir] PATH[$a.start, $refBody.path])
    ;

cloneRef
    : refBody -> ^(CLONE[$refBody.start] IR_NAME[$refBody.start, $refBody.ir] PATH[$refBody.start, $refBody.path])
    ;

// ИР$путь; - '<-' перед клоном лексер пропускает
refBody returns [String ir, String path]
    : refWord ({sameLine()}?=> refWord)* d=INFORESOURCE_CONCEPT_PATH_SEPARATOR ({sameLine()}?=> ~SEMICOLON)* s=SEMICOLON
      {
        $ir = raw(startWithSkipped($start), start($d) - 1);
        if ($ir.startsWith("<-")) {
            $ir = $ir.substring(2).trim();
        }
        $path = raw(stop($d) + 1, start($s) - 1);
      }
    ;

arrow
    : LINK_ATTACH | LINK_GENERATE | LINK_PROXY
    ;

sortType
    : TERM_SORT_STR | TERM_SORT_INT | TERM_SORT_REAL | TERM_SORT_BOOL | TERM_SORT_DATE | TERM_SORT_BLOB
    ;

firstWord
    : ID | INT_VALUE | REAL_VALUE | BOOL_VALUE | DATE_VALUE | STRING_VALUE | BLOB_VALUE
    | REL_COPY | REL_COPY_MM | REL_EXACTLY_ONE | REL_EXACTLY_ONE_MM | REL_NOT_EMPTY_SEQ | REL_NOT_EMPTY_SEQ_MM
    | REL_NOT_EMPTY_SET | REL_NOT_EMPTY_SET_MM | REL_NOT_EMPTY_TUPLE | REL_NOT_EMPTY_TUPLE_MM | REL_PROXY
    | TERM_SORT_STR | TERM_SORT_INT | TERM_SORT_REAL | TERM_SORT_BOOL | TERM_SORT_DATE | TERM_SORT_BLOB
    | ALTERNATIVES | DIRECT | STAR | EQ | COLON | PATH_SEPARATOR
    ;

refWord
    : firstWord | META_GENERATION | GENERATED
    ;

word
    : refWord | INFORESOURCE_CONCEPT_PATH_SEPARATOR | SEMICOLON | LINK_ATTACH | LINK_GENERATE | LINK_PROXY
    ;
