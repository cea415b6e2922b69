/*
 * Turns a JSON tree of interface elements into HTML by dispatching on each element's "type" code.
 * The static render builds a fresh instance, whose constructor fills a map from type codes to
 * renderer objects. doRender renders an element's "iels" children first, then hands their HTML
 * strings and the element's "atrs" to that element's renderer. Types "DoB" and "Rdr" skip the map
 * and return Attachment or Redirect objects instead of markup. Renderers share BasicRender
 * helpers: surround builds a tag from its own attributes plus the element's "sats", and
 * makeOnClickAttribute builds the iacpaasOnClick handler.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mjson.Json;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

@SuppressWarnings("JavadocReference")
public class HtmlRenderJSON extends HtmlRenderBase
{
    public static final Logger L = LoggerFactory.getLogger(HtmlRenderJSON.class);
    /**
     * Type code to renderer, filled once per instance by the constructor and only read afterwards
     * by doRender.
     */
    private final Map<String, IElementRender> renders = new HashMap<>();

    /**
     * Private, so it is reached only through the static render; each top-level render call
     * registers a fresh set of renderers.
     */
    private HtmlRenderJSON() throws StorageException
    {
        register("Sel", new SelectRender());
        register("Btn", new ButtonRender());
        register("Anc", new AnchorRender());
        register("Par", new ParagraphsRender());
        register("Blk", new BlocksRender());
        // All four flags and "text" are read without has() checks, so an element of this type must
        // carry each of them in "atrs".
        register("Txt", new BasicRender() {
            @Override
            public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
            {
                boolean
                    isMultiline = attributes.at("mlin").asBoolean(),
                    isRequired = attributes.at("need").asBoolean(),
                    isDisabled = attributes.at("unav").asBoolean(),
                    isFocused = attributes.at("afoc").asBoolean();
                String
                    text = attributes.at("text").asString();

                // A multiline field puts the escaped text in the textarea body; a single-line
                // field carries it in the value attribute, which htmlAttr escapes.
                if (isMultiline)
                    return surround("textarea", ie, s(
                            isRequired ? " required" : "",
                            isFocused ? " autofocus" : "",
                            nameAttr(getTitle(ie)),
                            isDisabled ? "disabled" : null
                    ), StringEscapeUtils.escapeHtml4(text));
                return surround("input", ie,
                        s(
                                isRequired ? " required" : "",
                                isFocused ? " autofocus" : "",
                                typeAttr("text"), nameAttr(getTitle(ie)),
                                valueAttr(text),
                                isDisabled ? " disabled" : ""
                        ), null);
            }
        });
        register("Sec", new SecRender());
        register("Seq", new SeqRender());
        register("Sep", new SplitRender());
        register("Lnk", new LinkRender());

        // Returns one non-breaking space whatever the element holds.
        register("Spc", new BasicRender() {
            @Override
            public String render(@SuppressWarnings("unused") Json ie, @SuppressWarnings("unused") Json attributes,
                                 @SuppressWarnings("unused") List<String> subElements) throws StorageException
            {
                return "&nbsp;";
            }
        });
        register("Lbl", new BasicRender() {
            @Override
            public String render(Json ie, Json attributes, @SuppressWarnings("unused") List<String> subElements) throws StorageException
            {
                final String
                    text = StringEscapeUtils.escapeHtml4(attributes.at("text").asString());

                // The span is added only when "sats" has entries, so a class or title can attach
                // to it; otherwise the escaped text is returned bare.
                return hasSystemAttributes(ie) ? surround("span", ie, null, text) : text;
            }
        });
        register("Frm", new BasicRender() {
            @Override
            public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
            {
                // With no "fid", htmlAttr gets null and returns "", so the form has no id
                // attribute; the method is always post.
                String fidStr = null;
                if (attributes!=null && attributes.has("fid"))
                    fidStr = attributes.at("fid").asString();

                return surround("form", ie,
                        s(
                                htmlAttr("id", fidStr),
                                htmlAttr("method", "post")
                        ), join(subelements)
                );
            }
        });
        register("Grp", new OptgroupRender());
        register("Opt", new OptionRender());

        register("Chk", new CheckBoxRender());
        register("Rbt", new RadioButtonRender());
        register("Lst", new ListRender());

        register("APr", new AdditionalParamsRender());

        register("UpB", new BlobRender());
        register("JSc", new JSRender());

        register("Tbl", new TableRender());
        register("Row", new RowRender());
        register("Cel", new CellRender());

        register("Tag", new TagRender());
        register("Scr", new ScriptRender());

        register("Dtl", new DtlRender());
        register("Dat", new DatRender());
        register("Tme", new TmeRender());
        register("Num", new NumRender());
        register("Int", new IntRender());
        register("Det", new DetRender());

        register("Grf", new GraphRender());
    }

    /**
     * True only if "sats" exists and has at least one entry; an empty "sats" object counts as
     * none.
     */
    private boolean hasSystemAttributes(Json interfaceElement) {
        return interfaceElement.has("sats") && interfaceElement.at("sats").asJsonMap().size() > 0;
    }

    /**
     * HashMap.put replaces any earlier entry, so the last registration for a code wins.
     */
    private void register(String elementName, IElementRender render) throws StorageException
    {
        renders.put(elementName, render);
    }

    /**
     * Returns a String of HTML for ordinary elements, an Attachment or Redirect for "DoB" and
     * "Rdr", or null for null input or a decorator renderer.
     */
    private Object doRender(Json ie) throws UiException, StorageException
    {
        if (ie == null)
        {
            L.error("ОШИБКА UI: Не удалось отобразить интерфейс, т.к. получен null (уже сработал GC?)");
            return null;
        }

        // May be null when the element has no "atrs"; it is passed on as is, and only some
        // renderers, such as SelectRender and the form renderer, guard against that.
        Json attributes = ie.at("atrs");
        final String ieType = ie.at("type").asString();

        // These two codes are tested before the map lookup because they are not registered and
        // produce objects rather than markup.
        if ("DoB".equals(ieType))
            return renderAttachment(ie);
        if ("Rdr".equals(ieType))
            return renderRedirect(ie);

        // An unregistered type code stops the whole render with a UiException that names the code.
        IElementRender render = renders.get(ieType);
        if (render == null)
            throw new UiException("Нет отрисовщика для интерфейсного элемента типа "+ieType);
        // A renderer implementing IDecoratorRender yields null for its element, and its children
        // are never rendered.
        if (render instanceof IDecoratorRender)
            return null;

        List<String> subElements = null;
        // Children are rendered depth-first and in list order before the parent, so the parent
        // only joins finished strings; without "iels" the list stays null, while an empty "iels"
        // gives an empty list.
        if (ie.has("iels")) // заполняем, если элемент может иметь подэлементы
        {
            Json innerElements = ie.at("iels");
            List<Json> subels = innerElements.asJsonList();
            subElements = new ArrayList<>(subels.size());
            // Each child result is cast to String, so a nested "DoB" or "Rdr" element makes the
            // cast throw ClassCastException.
            for (Json subEl : subels)
                subElements.add((String)doRender(subEl));
        }
        return render.render(ie, attributes, subElements);
    }

    /**
     * Contract for one element type: receives the element, its "atrs" (possibly null) and its
     * already rendered children (null when it has no "iels"), and returns the HTML fragment.
     */
    private interface IElementRender {
        String render(Json ie, Json attributes, List<String> subelements) throws StorageException;
    }

    /**
     * doRender never calls render or decorate on such a renderer; it returns null for its element.
     */
    private interface IDecoratorRender extends IElementRender {
        /**
         * Окружает рендер интерфейсного элемента тэгом, который определяется декоратором
         * @param decorator декоратор интерфейса
         * @param bodyRendererObject "тело" рендеруемого интерфейсного элемента
         */
        String decorate(IInforesourceInt decorator, HtmlRenderJSON bodyRendererObject);
    }

    /**
     * An inner, non-static class, so subclasses can call the outer instance's getTitle, getAttrsEx
     * and decorators directly.
     */
    private abstract class BasicRender implements IElementRender
    {
        protected String join(List<String> subelements)
        {
            return join(subelements, null);
        }

        /**
         * Concatenates children in order, optionally wrapping each in a tag; for example ["a","b"]
         * with "p" gives "<p>a</p><p>b</p>". A null list gives "", and the capacity of 100 chars
         * per child only presizes the builder.
         */
        protected String join(List<String> subelements, String tag)
        {
            if (subelements == null)
                return "";

            StringBuilder sb = new StringBuilder(subelements.size()*100);
            for (String subelement : subelements)
            {
                if (tag!=null)
                    sb.append('<').append(tag).append('>');
                sb.append(subelement);
                if (tag!=null)
                    sb.append("</").append(tag).append('>');
            }
            return sb.toString();
        }

        /**
         * Own attributes are written first, then the element's "sats"; every attribute gets a
         * leading space, so values that already start with one, such as " required", end up with
         * two, which HTML ignores.
         */
        protected String surround(String tag, Json ie, List<String> ownAttributes, String subelements)
        throws StorageException
        {
            StringBuilder attrs = new StringBuilder();

            // подключаем переданные здесь атрибуты
            if (ownAttributes != null)
            {
                // Null entries are skipped, which lets callers pass a conditional attribute as
                // null.
                for (String attribute : ownAttributes)
                    if (attribute != null)
                        attrs.append(' ').append(attribute);
            }

            if (ie != null)
            {
                // если нужно, подключаем системные атрибуты, описанные на интерфейсном элементе
                Json sa = ie.at("sats");
                // Passing ie as null skips system attributes entirely, which several renderers do
                // for wrapper tags.
                if (sa != null)
                    for (Map.Entry<String, Json> systemAttribute : sa.asJsonMap().entrySet())
                    {
                        String sysAttrName = systemAttribute.getKey();
                        // The short keys "titl" and "clas" become title and class; any other key
                        // is written as its own attribute name without escaping, while the value
                        // is HTML-escaped. For example {"clas":"x"} gives ` class="x"`.
                        if ("titl".equals(sysAttrName)) sysAttrName = "title";
                        if ("clas".equals(sysAttrName)) sysAttrName = "class";
                        attrs.append(' ')
                             .append(sysAttrName)
                             .append("=\"")
                             .append(StringEscapeUtils.escapeHtml4(systemAttribute.getValue().asString()))
                             .append("\"");
                    }
            }
            // A null or empty body gives an empty element such as "<div attrs></div>"; the closing
            // tag is always written.
            return "<"+tag+ attrs +">"+(subelements!=null && subelements.length()>0 ? subelements : "")+"</"+tag+">";
        }


        /**
         * A null value yields "", so optional attributes can be passed unconditionally; for
         * example ("id", "a\"b") gives id="a&quot;b".
         */
        protected String htmlAttr(String name, String value) {return value == null ? "" : name+"=\""+ StringEscapeUtils.escapeHtml4(value) +"\"";}

        /**
         * The value ends up in a JavaScript string literal inside a double-quoted HTML attribute,
         * so it is first escaped for ECMAScript and then for HTML, the reverse of the order in
         * which the browser decodes it.
         */
        private String jsText(String value)
        {
            return StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(value));
        }
        protected String nameAttr(String value) {return htmlAttr("name", value);}
        protected String valueAttr(String value) {return htmlAttr("value", value);}
        protected String typeAttr(String value) {return htmlAttr("type", value);}
        protected String classAttr(String value) {return htmlAttr("class", value);}
        protected String titleAttr(String value) {return htmlAttr("title", value);}

        /**
         * Builds a query-like parameter string (action, formid, then every "aats" pair, each led
         * by '&') and wraps the iacpaasOnClick call in an optional confirm, an optional form
         * validity check and an optional prompt.
         */
        protected String makeOnClickAttribute(Json ie, Json attributes) throws StorageException
        {
            StringBuilder attrs = new StringBuilder();
            String action = "";

            // The assignment inside the condition keeps action; an empty "act" adds no parameter.
            if (attributes.has("act") && !(action = attributes.at("act").asString()).isEmpty())
                attrs.append("&action=").append(jsText(action));

            String formId = "";
            // formId stays "" when "fid" is absent or empty, and an empty formId later disables
            // validation.
            if (attributes.has("fid") && !(formId = attributes.at("fid").asString()).isEmpty())
                attrs.append("&formid=").append(jsText(formId));

            boolean confirmation = false;
            String confirmation_text = "";
            // Any "cont" key turns confirmation on; a blank value falls back to a fixed default
            // question, and a non-blank one is HTML-escaped here and quote-masked when written
            // out.
            if (attributes.has("cont")) {
                confirmation = true;
                confirmation_text = attributes.at("cont").asString().trim();
                if(confirmation_text.isEmpty()) {
                    confirmation_text = "Вы уверены?";
                } else {
                    confirmation_text = StringEscapeUtils.escapeHtml4(confirmation_text);
                }
            }

            // A blank or missing "ptxt" gets the default prompt text, but the prompt is shown only
            // when "pnam" is set too: a missing or blank "pnam" nulls both fields and drops the
            // prompt. For example pnam="x" with no "ptxt" prompts with the default text and
            // appends &x= plus the typed value.
            String prompt_text = "";
            if (attributes.has("ptxt")) prompt_text = attributes.at("ptxt").asString();
            if (prompt_text != null && prompt_text.trim().isEmpty()) {
                prompt_text = "Введите значение";
            }

            String prompt_name = "";
            if (attributes.has("pnam")) prompt_name = attributes.at("pnam").asString();
            if (prompt_name != null && prompt_name.trim().isEmpty()) {
                prompt_text = null;
                prompt_name = null;
            }

            // Validation needs both "chck" true and a non-empty form id, since the check looks the
            // form up by that id.
            boolean validation = false;
            if (
                    attributes.has("chck") && attributes.at("chck").asBoolean()
                            &&
                            !formId.isEmpty()
            ) {
                validation = true;
            }

            // Extra pairs from "aats" are appended with both key and value escaped through jsText.
            if (ie.has("aats"))
            {
                Json miscAttributes = ie.at("aats");
                for (Map.Entry<String, Json> a : miscAttributes.asJsonMap().entrySet())
                    attrs.append('&')
                            .append(jsText(a.getKey()))
                            .append('=')
                            .append(jsText(a.getValue().asString()));
            }

            // Every parameter starts with '&', so the first one is dropped; act="save" and
            // fid="f1" give "action=save&formid=f1".
            if (attrs.length() > 0)
                attrs.deleteCharAt(0); // в начале всегда стоит лишний '&' - убираем его

            // With every option on, the result is if(confirm(..)) { if(form.checkValidity()) {
            // prompt; if(input non-blank) iacpaasOnClick(this, 'params&name='+input_str); } else
            // alert(..);} return false; the "} " closes the prompt block and the else pairs with
            // the validity check. The && is written as &amp;&amp; because it sits inside an HTML
            // attribute, and return false stops the browser's default click action.
            return "onclick=\"" +
                    (confirmation ? "if(confirm('"+HtmlRenderBase.maskQuote(confirmation_text)+"')) " : "") +
                    (validation ? "{ if(document.getElementById('"+jsText(formId)+"').checkValidity()) " : "") +
                    (prompt_text != null ? "{ let input_str = prompt('"+jsText(prompt_text)+"');" +
                            " if(input_str != null &amp;&amp; input_str.trim() != '') " : "") +
                    "iacpaasOnClick(this, '"+attrs.toString() + (prompt_name != null ? "&"+jsText(prompt_name)+"='+input_str" : "'")+"); " +
                    (prompt_text != null ? "} " : "") +
                    (validation ? " else alert('Заполните все обязательные поля!');} " : "") +
                    "return false;" +
                    "\"";
        }

        /**
         * Wraps the varargs in a fixed-size list; null entries are allowed and surround skips
         * them.
         */
        protected List<String> s(String... ss) { return Arrays.asList(ss); }
    }

    /**
     * Reads "labl", which renderers use both as visible text and as the form field name, so
     * changing it changes what the server receives.
     */
    String getTitle(Json interfaceElement) throws StorageException
    {
        return interfaceElement.at("labl").asString();
    }

    /**
     * Collects "atrs" keys that start with '#', drops the '#' and emits them as escaped HTML
     * attributes; {"#data-x":"1"} gives ` data-x="1"`. An empty key makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    protected String decorators(Json interfaceElement) throws StorageException
    {
        StringBuilder res = new StringBuilder();
        Json attrs = interfaceElement.at("atrs");
        if (attrs != null)
        {
            for (Map.Entry<String, Json> p : attrs.asJsonMap().entrySet())
            {
                String name = p.getKey();
                if (name.charAt(0) == '#')
                    res.append(' ')
                            .append(name.substring(1))
                            .append("=\"")
                            .append(StringEscapeUtils.escapeHtml4(p.getValue().asString()))
                            .append("\"");
            }
            return res.toString();
        }
        return "";
    }

    /**
     * Turns "sats" into name=value strings, skipping keys that start with '#' and treating "psid"
     * specially; without "sats" it returns an empty array.
     */
    private String[] getUserAttrs(Json interfaceElement) throws StorageException
    {
        String[] res = new String[0];
        if (interfaceElement.has("sats"))
        {
            Json sats = interfaceElement.at("sats");
            Vector<String> v = new Vector<>();

            StorageFacet sf = IacpaasToolboxImpl.get().storage();

            for (Map.Entry<String, Json> p : sats.asJsonMap().entrySet())
            {
                String name = p.getKey();
                if (name.charAt(0) != '#')
                {
                    // For "psid" the stored value goes through switchCode, and the result is
                    // compared with the id of the running service whose "сервис" link points to a
                    // fixed concept in the fund structure. A parameter is emitted only when they
                    // differ, and its value is switchCode applied once more to rsid.
                    if ("psid".equals(name)) // programService ID = id сервиса активной папки
                    {
                        long rsid = sf.switchCode(p.getValue().asLong());
                        IConcept initialService =
                                IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot().getSuccessor(
                                    Pathes.join(new String[]{
                                        "Платформа IACPaaS",
                                        "Административная система",
                                        "Запуск Административной Системы"
                                    })
                                );

                        long irsId = 0;
                        // Scans every running service and keeps the last match; irsId stays 0 when
                        // none matches.
                        for (IConceptInt rs : sf.getInforesource(Names.ALL_RUNNING_SERVICES_FULL_NAME)
                                .getRoot()
                                .getDirectSuccessors())
                            if (rs.getSingleLinkedSuccessorByPath("сервис").is(initialService))
                                irsId = ((IInforesourceInt) rs.getInforesource()).getId();

                        // Checked only when assertions are enabled; otherwise a missing match
                        // leaves irsId at 0 and the comparison goes on.
                        assert irsId != 0 : "Не удалось вычислить id запущенного иниц-сервиса";
                        if (rsid != irsId)
                            v.add("$running-service-id="+sf.switchCode(rsid));
                    }
                    else
                        v.add(name+"="+p.getValue().asString());
                }
            }
            // The order follows the iteration order of the "sats" map.
            return v.toArray(new String[v.size()]);
        }
        return res;
    }

    /**
     * Joins getUserAttrs with '&', so ["a=1","b=2"] gives "a=1&b=2"; with no pairs it returns "".
     * Names and values are inserted as they are.
     */
    protected String getAttrsEx(Json interfaceElement) throws StorageException
    {
        StringBuilder sb = new StringBuilder();
        for (String nv : getUserAttrs(interfaceElement))
            sb.append(nv).append('&');
        return sb.length() > 0 ? sb.substring(0, sb.length()-1) : "";
    }

    /**
     * Returns null when "sats" is missing or lacks the key, so callers must test for null.
     */
    private String getSystemAttr(Json interfaceElement, String attrName) throws StorageException
    {
        Json sats = interfaceElement.at("sats");
        if (sats != null)
        {
            Json systemAttribute = sats.at(attrName);
            if (systemAttribute != null)
                return systemAttribute.asString();
        }
        return null;
    }

    /**
     * The attachment name comes from "labl" and its bytes from "atrs"."cont", converted by
     * ConceptAndAttrUtils.getByteArray and wrapped in a blob input stream.
     */
    private Attachment renderAttachment(Json ie) throws StorageException
    {
        return new Attachment(
                getTitle(ie),
                new BlobInputStream(new Blob(
                        ConceptAndAttrUtils.getByteArray(
                                ie.at("atrs").at("cont").asString()
                        )
                ))
        );
    }

    /**
     * The redirect target comes from "labl" and its parameter string from the element's "sats" via
     * getAttrsEx.
     */
    private Redirect renderRedirect(Json ie) throws StorageException
    {
        return new Redirect(
                getTitle(ie),
                getAttrsEx(ie)
        );
    }

    /**
     * Chooses one of three link forms by "atrs"."type": "iLnk" is an anchor driven by the click
     * handler, "wLnk" a bracketed text marker, and "eLnk" a plain anchor to "addr".
     */
    private final class LinkRender extends BasicRender
    {
        private LinkRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            String type = attributes.at("type").asString();
            // href="#" only gives the anchor something to point at; the handler ends with return
            // false, so the page does not jump.
            if ("iLnk".equals(type))
                return surround("a", ie,
                        s(
                                makeOnClickAttribute(ie, attributes),
                                htmlAttr("href", "#")
                        ), StringEscapeUtils.escapeHtml4(getTitle(ie))
                );
            else if ("wLnk".equals(type))
            {
                // The query is appended only when getAttrsEx is non-empty; link "/p" with "sats"
                // {a:1} and title T gives "###[[/p?a=1|T]]###".
                String attrs = getAttrsEx(ie);
                String link = attributes.at("link").asString() + (
                                    attrs.length()>0 ? "?"+StringEscapeUtils.escapeHtml4(attrs) : ""
                              );
                return "###[["+link+"|"+StringEscapeUtils.escapeHtml4(getTitle(ie))+"]]###";
            }
            else if ("eLnk".equals(type))
                return surround("a", ie,
                        s(
                                null,
                                htmlAttr("href", attributes.at("addr").asString())
                        ), StringEscapeUtils.escapeHtml4(getTitle(ie))
                );
            // Any other link type gives this fixed text in the output rather than an exception.
            return "Ссылка неизвестного формата";
        }
    }

    private final class SelectRender extends BasicRender
    {
        private SelectRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // A missing "atrs" is replaced by an empty object so the has() checks below work.
            if (attributes == null)
                attributes = Json.object();

            boolean isRequired = false;
            if (attributes.has("need"))
                isRequired = attributes.at("need").asBoolean();

            boolean isDisabled = false;
            if (attributes.has("unav"))
                isDisabled = attributes.at("unav").asBoolean();

            // With child elements ("Opt"/"Grp") their markup becomes the body; "mcho" is applied
            // only in the branch that builds options from "vrts".
            if (ie.has("iels")) // если есть подинтерфейсные элементы, то объединяем их отрисовки
                return surround("select", ie,
                        s(
                                isRequired ? " required" : "",
                                isDisabled ? " disabled" : "",
                                nameAttr(getTitle(ie))
                        ),
                        join(subelements));
            else // если нет, то ищем информацию об опциях
            {
                StringBuilder
                        strSubElements = new StringBuilder();

                if (attributes.has("vrts")) // если есть варианты, то превращаем их в <option></option>
                {
                    String value;
                    // Each variant's "val" is used both as the value attribute and, escaped, as
                    // the visible text; the assignment inside the call keeps the two identical.
                    // "sel" must be present in every variant.
                    for (Json v : attributes.at("vrts").asJsonList()) // создаем option на каждый
                        strSubElements.append(
                                surround("option", null,
                                        s(
                                              v.at("sel").asBoolean() ? "selected" : null,
                                              htmlAttr("value", value = v.at("val").asString())
                                        ), StringEscapeUtils.escapeHtml4(value)
                                )
                        );
                }

                // Without "vrts" the select is rendered with no options.
                return surround("select", ie,
                        s(
                                isRequired ? " required" : "",
                                isDisabled ? " disabled" : "",
                                nameAttr(getTitle(ie)),
                                attributes.has("mcho") && attributes.at("mcho").asBoolean() ? "multiple" : ""
                        ), strSubElements.toString()
                );
            }
        }
    }

    private final class OptgroupRender extends BasicRender
    {
        private OptgroupRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // The group label is the element's "labl", escaped by htmlAttr.
            return surround("optgroup", ie,
                    s(
                            htmlAttr("label", getTitle(ie))
                    ), join(subelements)
            );
        }
    }

    private final class OptionRender extends BasicRender
    {
        private OptionRender()
        {super();}

        @Override
        public String render(Json ie,
                             @SuppressWarnings("unused") Json attributes,
                             @SuppressWarnings("unused") List<String> subelements)
                throws StorageException
        {
            // Reads "sel" and "val" from "aats", not "atrs", so both keys must be there;
            // "selected" is added to the tag string passed to surround.
            Json attrs = ie.at("aats");
            return surround("option" + (attrs.at("sel").asBoolean() ? " selected" : ""),
                    ie,
                    s(
                            valueAttr(attrs.at("val").asString())
                    ), StringEscapeUtils.escapeHtml4(getTitle(ie))
            );
        }
    }

    private final class CheckBoxRender extends BasicRender
    {
        private CheckBoxRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // Everything except the label is read from "sats"; "chkd" and "iavl" are read without
            // has() checks and must be present.
            String
                    type = "checkbox",
                    title = getTitle(ie);
            Json
                    sAttrs = ie.at("sats");
            String
                    checked = "",
                    disabled = "";

            if (sAttrs.at("chkd").asBoolean())
                checked = " checked ";
            if (sAttrs.at("iavl").asBoolean())
                disabled = " disabled ";

            // The field name falls back to the label when "sats" has no "name".
            String
                    name = title;
            if (sAttrs.has("name"))
                name = sAttrs.at("name").asString();

            String
                    value = "";
            if (sAttrs.has("val"))
                value = sAttrs.at("val").asString();

            String
                    hint = "";
            if (sAttrs.has("titl"))
                hint = sAttrs.at("titl").asString();

            // The value attribute is left out when "val" is empty; the hint always yields a title
            // attribute, empty if no "titl", and the escaped label follows the input.
            return "<input "+ typeAttr(type) + nameAttr(name) + (
                        !"".equals(value) ? valueAttr(value) : ""
                    ) + checked + disabled + titleAttr(hint) + ">" + StringEscapeUtils.escapeHtml4(title);
        }
    }

    private final class RadioButtonRender extends BasicRender
    {
        private RadioButtonRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // The value defaults to the label and the name to "", so radios meant to form one
            // group need a shared "name" in "sats".
            String
                type = "radio",
                checked = "", disabled = "",
                name = "",
                value = getTitle(ie);
            // "need" is read from "atrs" without a has() check and must be present.
            boolean isRequired = attributes.at("need").asBoolean();
            String
                hint = "";

            Json sats = ie.at("sats");
            // Only the five listed "sats" keys matter; any other key falls through the switch and
            // is ignored.
            if (sats != null)
                for (Map.Entry<String, Json> c : sats.asJsonMap().entrySet())
                    switch (c.getKey())
                    {
                        case "chkd" :
                            checked = c.getValue().asBoolean() ? " checked " : "";
                            break;
                        case "name" :
                            name = c.getValue().asString();
                            break;
                        case "val" :
                            value = c.getValue().asString();
                            break;
                        case "iavl" :
                            disabled = c.getValue().asBoolean() ? " disabled " : "";
                            break;
                        case "titl" :
                            hint = c.getValue().asString();
                            break;
                    }
            return "<input "+ (isRequired ? "required " : "") + typeAttr(type) + nameAttr(name)
                             + valueAttr(value) + checked + disabled + titleAttr(hint) + ">" + StringEscapeUtils.escapeHtml4(getTitle(ie));
        }
    }

    private final class ListRender extends BasicRender
    {
        private ListRender()
        {super();}

        @Override
        public String render(Json ie,
                             @SuppressWarnings("unused") Json attributes,
                             List<String> subelements) throws StorageException
        {
            // A list with no "iels" renders as "", not an empty ul.
            if (subelements == null)
                return "";
            StringBuilder sb = new StringBuilder(subelements.size()*100);
            // The element's "sats" go on every li and again on the ul, since ie is passed to each
            // surround call.
            for (String s : subelements)
                sb.append(surround("li", ie, null, s));
            return surround("ul", ie, null, sb.toString());
        }
    }

    private final class BlobRender extends BasicRender
    {
        private BlobRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, @SuppressWarnings("unused") List<String> subelements)
                throws StorageException
        {
            // The joined "sats" parameters travel in the masargs attribute next to the file input.
            return surround("input", ie,
                    s(
                            htmlAttr("class", "file-uploader"),
                            htmlAttr("style", "display:inline-block"),
                            nameAttr(getTitle(ie)),
                            typeAttr("file"),
                            htmlAttr("masargs", getAttrsEx(ie))
                    ), null
            );
        }
    }

    private final class JSRender extends BasicRender
    {
        private JSRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, @SuppressWarnings("unused") List<String> subelements)
                throws StorageException
        {
            // For "file" = chart, "id" = 5 and "sats" {a:1}, the script path is /mas-js/chart.js,
            // the div id js-5 and the parameters "sessionid=#formid#&a=1".
            String filename = "/mas-js/" + attributes.at("file").asString() + ".js";

            String width = attributes.at("wid").asString();
            String height = attributes.at("hei").asString();
            String objectId = "js-" + attributes.at("id").asString();

            String params = getAttrsEx(ie);
            // The '&' is added only when there are parameters, so the string never ends in a
            // dangling separator.
            if (!"".equals(params)) params = "&" + params;
            params = "sessionid=#formid#" + params;

            String divObj = surround("div", ie,
                    s(
                            htmlAttr("id", objectId),
                            htmlAttr("width", width),
                            htmlAttr("height", height)
                    ), null
            );
            // The values sit in JavaScript literals in a script body, so they get ECMAScript
            // escaping only. The script loads the file, sets jsParamsString, calls getJSParams and
            // then sets jsDivId and jsDiv, in that order.
            String script = surround("script", null,
                    s(
                            htmlAttr("type", "text/javascript")
                    ), "$.getScript('" + StringEscapeUtils.escapeEcmaScript(filename) + "'); " +
                            "jsParamsString='" + StringEscapeUtils.escapeEcmaScript(params) + "'; " +
                            "getJSParams(); " +
                            "jsDivId='" + StringEscapeUtils.escapeEcmaScript(objectId) + "'; " +
                            "jsDiv=$('#'+jsDivId); "
            );

            return divObj + script;
        }
    }

    private final class AdditionalParamsRender extends BasicRender
    {
        private AdditionalParamsRender()
        {super();}

        @Override
        public String render(Json ie,
                             @SuppressWarnings("unused") Json attributes,
                             @SuppressWarnings("unused") List<String> subelements) throws StorageException
        {
            StringBuilder sb = new StringBuilder();
            // Each "aats" pair becomes a hidden input, so the pairs are submitted with the form;
            // with no "aats" the result is "".
            Json attrs = ie.at("aats");
            if (attrs != null)
                for (Map.Entry<String, Json> htmlAttr : attrs.asJsonMap().entrySet())
                    sb.append(surround(
                            "input", ie,
                            s(
                                    typeAttr("hidden"),
                                    nameAttr(htmlAttr.getKey()),
                                    valueAttr(htmlAttr.getValue().asString())
                            ), null
                    ));
            return sb.toString();
        }
    }

    /**
     * Entry point: builds a new renderer set and renders the tree, returning whatever doRender
     * returns for the root.
     */
    public static Object render(Json iface) throws UiException, StorageException
    {
        return new HtmlRenderJSON().doRender(iface);
    }

    private class ButtonRender extends BasicRender
    {
        private ButtonRender()
        {super();}


        /**
         * "icon" is read without a has() check. An icon button is an empty span whose click
         * handler is left out when "unav" is true, and the cursor style shows which case applies.
         */
        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // Проверка иконки. Если icon == true, то отображаем кнопку в виде иконки
            if(attributes.at("icon").asBoolean()) {
                boolean disabled = false;
                if (attributes.has("unav") && attributes.at("unav").asBoolean()) {
                    disabled = true;
                }
                return surround("span", ie, s((!disabled ? makeOnClickAttribute(ie, attributes) : ""), (!disabled ? "style=\"cursor:pointer\"" : "style=\"cursor:not-allowed\"")), null);
            } else {
                boolean makeOnClick = true;
                // A button whose "sats" type is "reset" gets no click handler, so the browser's
                // own reset action is not cancelled by return false.
                String btnTypeReset = getSystemAttr(ie, "type");
                if(btnTypeReset != null && !btnTypeReset.isEmpty() && "reset".equals(btnTypeReset)) {
                    makeOnClick = false;
                }
                return surround("button", ie, s((makeOnClick ? makeOnClickAttribute(ie, attributes) : "")), StringEscapeUtils.escapeHtml4(getTitle(ie)));
            }
        }
    }

    private class AnchorRender extends BasicRender
    {
        private AnchorRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // ie is passed as null, so the element's "sats" never reach this wrapper div.
            return surround("div", null, s(classAttr("iacpaas-anchor")), join(subelements));
        }
    }

    private class ParagraphsRender extends BasicRender
    {
        private ParagraphsRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // Returns "" rather than calling join with a tag when there are no children.
            if (subelements == null)
                return "";
            return join(subelements, "p");
        }
    }

    private class BlocksRender extends BasicRender
    {
        private BlocksRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            if (subelements == null)
                return "";
            StringBuilder sb = new StringBuilder(subelements.size()*100);
            // Each child gets its own block-level span with no system attributes, so each child
            // shows on its own line.
            for (String subelement : subelements)
                sb.append(surround("span", null, s(htmlAttr("style", "display: block")), subelement));
            return sb.toString();
        }
    }

    private class SecRender extends BasicRender
    {
        private SecRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // Same wrapper as "Seq", but a block div instead of an inline span.
            return surround("div", ie, null, join(subelements));
        }
    }

    private class SeqRender extends BasicRender
    {
        private SeqRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            return surround("span", ie, null, join(subelements));
        }
    }

    private class SplitRender extends BasicRender
    {

        private SplitRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // "ori" true gives vertical and false gives horizontal; each child is wrapped in a
            // plain div, and this attribute and class are what the page's scripts or styles can
            // match.
            return surround("div", ie,
                    s(classAttr("split"),
                            htmlAttr("iacpaas-orientation", attributes.at("ori").asBoolean()
                                                                ? "vertical" : "horizontal")),
                    join(subelements,"div"));
        }
    }

    private class TableRender extends BasicRender
    {
        private TableRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // Every attribute except "heit" and "widt" is read without a has() check; those two
            // become null when absent, and htmlAttr drops them. "bord" is read as an integer and
            // "fram" true maps to frame="border", false to "void".
            return surround("table", ie,
                    s(
                            htmlAttr("align", attributes.at("alig").asString()),
                            htmlAttr("border", Integer.toString(attributes.at("bord").asInteger())),
                            htmlAttr("frame", attributes.at("fram").asBoolean() ? "border" : "void"),
                            htmlAttr("bordercolor", attributes.at("boco").asString()),
                            htmlAttr("bgcolor", attributes.at("baco").asString()),
                            htmlAttr("cellpadding", attributes.at("cpad").asString()),
                            htmlAttr("cellspacing", attributes.at("cspc").asString()),
                            htmlAttr("height", attributes.has("heit") ? attributes.at("heit").asString() : null),
                            htmlAttr("width", attributes.has("widt") ? attributes.at("widt").asString() : null)

                    ), join(subelements));
        }
    }

    private class RowRender extends BasicRender
    {
        private RowRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // All four keys are read without has() checks and must be present in "atrs".
            return surround("tr", ie,
                    s(
                            htmlAttr("align", attributes.at("alig").asString()),
                            htmlAttr("valign", attributes.at("valg").asString()),
                            htmlAttr("bordercolor", attributes.at("boco").asString()),
                            htmlAttr("bgcolor", attributes.at("baco").asString())
                    ), join(subelements));
        }
    }

    private class CellRender extends BasicRender
    {
        private CellRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // "head" chooses th over td; "nwrp" false passes null, which surround skips.
            boolean isHeader = attributes.at("head").asBoolean();
            return surround(isHeader ? "th" : "td", ie,
                    s(
                            htmlAttr("align", attributes.at("alig").asString()),
                            htmlAttr("valign", attributes.at("valg").asString()),
                            htmlAttr("bordercolor", attributes.at("boco").asString()),
                            htmlAttr("bgcolor", attributes.at("baco").asString()),
                            htmlAttr("height", attributes.has("heit") ? attributes.at("heit").asString() : null),
                            htmlAttr("width", attributes.has("widt") ? attributes.at("widt").asString() : null),
                            attributes.at("nwrp").asBoolean() ? htmlAttr("nowrap", "nowrap") : null
                            ), join(subelements)
            );
        }
    }

    private class TagRender extends BasicRender
    {
        private TagRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // The tag name comes from "atrs"."name"; without it the output is "<></>".
            String tagName = "";
            if (attributes.has("name"))
                tagName = attributes.at("name").asString();
            // Addition attributes
            StringBuilder attrs = new StringBuilder();
            // Names and values from "aats" are escaped and passed to surround as one prebuilt
            // attribute string.
            if (ie.has("aats"))
            {
                for (Map.Entry<String, Json> a : ie.at("aats").asJsonMap().entrySet())
                    attrs.append(" ")
                            .append(StringEscapeUtils.escapeHtml4(a.getKey()))
                            .append("=\"")
                            .append(StringEscapeUtils.escapeHtml4(a.getValue().asString()))
                            .append("\"");
            }
            return surround(tagName, ie, s(attrs.toString()), join(subelements));
        }
    }

    private class ScriptRender extends BasicRender
    {
        private ScriptRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // The "text" value becomes the script body exactly as given, with no escaping; a
            // missing value gives an empty script element.
            String scriptText = "";
            if (attributes.has("text"))
                scriptText = attributes.at("text").asString();
            // Addition attributes
            StringBuilder attrs = new StringBuilder();
            if (ie.has("aats"))
            {
                for (Map.Entry<String, Json> a : ie.at("aats").asJsonMap().entrySet())
                    attrs.append(" ")
                            .append(StringEscapeUtils.escapeHtml4(a.getKey()))
                            .append("=\"")
                            .append(StringEscapeUtils.escapeHtml4(a.getValue().asString()))
                            .append("\"");
            }
            return surround("script", ie, s(attrs.toString()), scriptText);
        }
    }

    private class DtlRender extends BasicRender
    {
        private DtlRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            String strValue = "";
            if (attributes.has("val"))
                strValue = attributes.at("val").asString();
            // Truncation to milliseconds limits the fraction of seconds that
            // LocalDateTime.toString prints to at most three digits.
            LocalDateTime
                    ldt = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
            if (!"".equals(strValue))
            {
                // A non-empty "val" is parsed by DataConverter.str2date and shown in the server's
                // default time zone; an empty or missing value shows the current moment.
                Date value = DataConverter.str2date(strValue);
                ldt = value.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            }
            boolean isDisabled = false;
            if (attributes.has("unav"))
                isDisabled = attributes.at("unav").asBoolean();

            // возмоные типы
            // обычный текст - "text"
            // выбор файла - "file"
            // число - "number"
            // цвет - "color"
            // дата - "date"
            // неделя - "week"
            // год-месяц - "month"
            // дата и время - "datetime-local"
            // время - "time"

            return surround("input", ie,
                    s(
                            typeAttr("datetime-local"),
                            nameAttr(getTitle(ie)),
                            valueAttr(ldt.toString()),
                            isDisabled ? " disabled" : "",
                            htmlAttr("max","9999-12-31T23:59")
                    ), null);
        }
    }

    private class DatRender extends BasicRender
    {
        private DatRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            String strValue = "";
            if (attributes.has("val"))
                strValue = attributes.at("val").asString();
            // LocalDate.toString gives ISO yyyy-MM-dd, the format the date input expects; the
            // default is today in the server's time zone.
            LocalDate
                    ld = LocalDate.now();
            if (!"".equals(strValue))
            {
                Date value = DataConverter.str2date(strValue);
                ld = value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            }
            boolean isDisabled = false;
            if (attributes.has("unav"))
                isDisabled = attributes.at("unav").asBoolean();

            return surround("input", ie,
                    s(
                            typeAttr("date"),
                            nameAttr(getTitle(ie)),
                            valueAttr(ld.toString()),
                            isDisabled ? " disabled" : "",
                            htmlAttr("max","9999-12-31")
                    ), null);
        }
    }

    private class TmeRender extends BasicRender
    {
        private TmeRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            String strValue = "";
            if (attributes.has("val"))
                strValue = attributes.at("val").asString();
            // Same scheme as the date-time field: current time by default, otherwise the parsed
            // value in the server's time zone.
            LocalTime
                    lt = LocalTime.now().truncatedTo(ChronoUnit.MILLIS);
            if (!"".equals(strValue))
            {
                Date value = DataConverter.str2date(strValue);
                lt = value.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
            }
            boolean isDisabled = false;
            if (attributes.has("unav"))
                isDisabled = attributes.at("unav").asBoolean();

            return surround("input", ie,
                    s(
                            typeAttr("time"),
                            nameAttr(getTitle(ie)),
                            valueAttr(lt.toString()),
                            isDisabled ? " disabled" : ""
                    ), null);
        }
    }

    private class NumRender extends BasicRender
    {
        private NumRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            String strValue = "";
            if (attributes.has("val"))
                strValue = attributes.at("val").asString();
            boolean isDisabled = false;
            if (attributes.has("unav"))
                isDisabled = attributes.at("unav").asBoolean();
            boolean isRequired = false;
            if (attributes.has("need"))
                isRequired = attributes.at("need").asBoolean();

            // step="any" lets the browser accept fractional numbers; the integer renderer below
            // leaves it out, so the default step of 1 applies there.
            return surround("input", ie,
                    s(
                            typeAttr("number"),
                            htmlAttr("step","any"),
                            nameAttr(getTitle(ie)),
                            valueAttr(strValue),
                            isDisabled ? " disabled" : "",
                            isRequired ? " required" : ""
                    ), null);
        }
    }

    private class IntRender extends BasicRender
    {
        private IntRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            String strValue = "";
            if (attributes.has("val"))
                strValue = attributes.at("val").asString();
            boolean isDisabled = false;
            if (attributes.has("unav"))
                isDisabled = attributes.at("unav").asBoolean();
            boolean isRequired = false;
            if (attributes.has("need"))
                isRequired = attributes.at("need").asBoolean();

            // No step attribute, so the browser accepts only whole-number steps; "val" is passed
            // through as text without parsing.
            return surround("input", ie,
                    s(
                            typeAttr("number"),
                            nameAttr(getTitle(ie)),
                            valueAttr(strValue),
                            isDisabled ? " disabled" : "",
                            isRequired ? " required" : ""
                    ), null);
        }
    }

    private class DetRender extends BasicRender
    {
        private DetRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // The summary is always present, empty when there is no "titl"; children follow it
            // inside details.
            String title = "";
            if (attributes.has("titl"))
                title = StringEscapeUtils.escapeHtml4(attributes.at("titl").asString());

            StringBuilder sb = new StringBuilder(title.length()*2);
            sb.append(surround("summary", null, null, title));

            if (subelements != null)
                for (String s : subelements)
                    sb.append(s);

            boolean opened = false;
            if (attributes.has("open"))
                opened = attributes.at("open").asBoolean();

            // "open" true renders the details element expanded.
            return surround("details", ie, s(opened ? "open" : ""), sb.toString());
        }
    }

    private class GraphRender extends BasicRender
    {
        private GraphRender()
        {super();}

        @Override
        public String render(Json ie, Json attributes, List<String> subelements) throws StorageException
        {
            // "cid" must be present; a failure to read the concept here is outside the try and
            // propagates to the caller.
            IConceptInt subgraphInterfaceRoot = IacpaasToolboxImpl.get().storage()
                    .getConcept(attributes.at("cid").asLong());
            Object r;
            try
            {
                // The referenced concept is rendered by HtmlRender, so subgraph output comes from
                // that renderer rather than from this class's map.
                r = HtmlRender.render(subgraphInterfaceRoot);
            }
            catch (Throwable t)
            {
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                t.printStackTrace(printWriter);
                // Any error while rendering the subgraph, including Errors, is caught and shown in
                // the page as an escaped stack trace instead of aborting the whole render.
                r = "Ошибка при генерации интерфейса<br/><pre>"+StringEscapeUtils.escapeHtml4(result.toString())+"</pre>";
            }
            // The cast assumes HtmlRender.render returned a String; any other result type throws
            // ClassCastException.
            return (String)r;
        }
    }

}
