/*
 * Turns a tree of interface-element concepts from storage into HTML markup. The public static
 * render creates a new instance. Its constructor maps the storage id of each element-type
 * inforesource, named "a" plus a code, to a renderer object. doRender then reads an element's
 * attribute relation and picks the renderer by the inforesource that relation's meta end belongs
 * to. It renders the element's "iels" children first and hands their HTML strings up to the
 * parent's renderer. Two element types skip the map and return an Attachment or a Redirect object
 * instead of a string, which is why the result type is Object. The renderers share the helpers in
 * BasicRender for escaping, building attributes and wrapping tags, including copying the element's
 * "sats" entries into the opening tag.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterTPIR;

// TODO: Сделать рендеры отдельными классами, а не внутренними.
public class HtmlRender extends HtmlRenderBase {

	/**
	 * Used by doRender to log a null element, which is then rendered as null instead of throwing.
	 */
	public static final Logger L = LoggerFactory.getLogger(HtmlRender.class);
	
	/**
	 * Contract for every renderer: it gets the element concept, its attributes concept (the end of
	 * the first "atrs" relation) and the children's HTML already rendered. The children array is
	 * null when the element has no "iels" successor. The renderer returns an HTML fragment.
	 */
	private interface IElementRender {
		String render(IConceptInt interfaceElement, IConceptInt attributes, String[] subelements) throws StorageException;
	}

	/**
	 * doRender returns null for any registered renderer of this type, before rendering children;
	 * decorate is not called from doRender.
	 */
	private interface IDecoratorRender extends IElementRender {
		String decorate(IInforesourceInt sb, HtmlRender renderObject);
	}

	/**
	 * Inner, non-static base class, so its subclasses can call the enclosing getTitle, getAttrsEx
	 * and hasSystemAttributes of the current HtmlRender instance.
	 */
	private abstract class BasicRender implements IElementRender {

		// TODO Оптимизировать
		protected String join(String[] subelements) {
			// Plain concatenation of the children with no wrapping tag.
			return join(subelements, null);
		}

		/**
		 * A null array gives an empty string, and a null tag gives bare concatenation; for example
		 * {"a","b"} with "p" gives "<p>a</p><p>b</p>". A null entry, such as a null child from
		 * doRender, is appended as the text "null" by StringBuilder.
		 */
		protected String join(String[] subelements, String tag) {
			if (subelements == null)
				return "";
			// 100 characters per child is only an initial capacity; the builder grows as needed.
			StringBuilder sb = new StringBuilder(subelements.length * 100);
			for (String subelement : subelements) {
				if (tag != null)
					sb.append('<').append(tag).append('>');
				sb.append(subelement);
				if (tag != null)
					sb.append("</").append(tag).append('>');
			}
			return sb.toString();
		}
		
		/**
		 * Builds "<tag attrs>content</tag>" and always writes a closing tag, even for input. For
		 * example, surround("span", null, s("class=\"x\""), "hi") gives <span class="x">hi</span>.
		 * An empty or null content string leaves the element empty.
		 */
		protected String surround(String tag, IConceptInt ie, String[] ownAttributes, String subelements) throws StorageException {
			StringBuilder attrs = new StringBuilder();
			// ownAttributes holds ready-made name="value" pieces, usually from htmlAttr; null
			// entries are skipped, which is how renderers drop optional attributes by passing
			// null.
			if (ownAttributes != null) {
				for (String attribute : ownAttributes) {
					if(attribute != null)
					attrs.append(' ').append(attribute);
				}
			}
			// With a null element, no system attributes are copied; several renderers pass null
			// for inner tags so that the element's "sats" land only on the outer tag.
			if (ie != null) {
				// Each "sats" child becomes name="value", taking its first successor's value
				// HTML-escaped; every such child must have at least one successor, or the [0]
				// index throws.
				IConceptInt sa = ie.getDirectSuccessorByMeta("sats");
				if (sa != null)
					for (IConceptInt systemAttribute : sa.getDirectSuccessors()) {
						String sysAttrName = systemAttribute.getName();
						// Stored four-letter names are mapped to HTML names only for title and
						// class; any other name is written as stored.
						if ("titl".equals(sysAttrName))
							sysAttrName = "title";
						if ("clas".equals(sysAttrName))
							sysAttrName = "class";
						attrs.append(' ').append(sysAttrName).append("=\"")
								.append(StringEscapeUtils.escapeHtml4(systemAttribute.getDirectSuccessors()[0].getValue().toString())).append("\"");
					}
			}
			//TODO if a tag doesn't have subelements insert slash in '<tag/>' and doesn't insert '</tag>', doesn't work - WHY?
			return "<" + tag + attrs + ">" + (subelements != null && subelements.length()>0 ? subelements : "") + "</" + tag + ">";
		}

		/**
		 * A null value gives "" so the attribute disappears; otherwise the value is HTML-escaped,
		 * so htmlAttr("value", "a\"b") gives value="a&quot;b". An empty value still yields
		 * name="".
		 */
		protected String htmlAttr(String name, String value) {
			return value == null ? "" : name + "=\"" + StringEscapeUtils.escapeHtml4(value) + "\"";
		}

		/**
		 * nameAttr, valueAttr, typeAttr, classAttr and titleAttr are fixed-name shortcuts for
		 * htmlAttr with the same null rule.
		 */
		protected String nameAttr(String value) {
			return htmlAttr("name", value);
		}

		protected String valueAttr(String value) {
			return htmlAttr("value", value);
		}

		protected String typeAttr(String value) {
			return htmlAttr("type", value);
		}

		protected String classAttr(String value) throws StorageException {
			return htmlAttr("class", value);
		}

		protected String titleAttr(String value) {
			return htmlAttr("title", value); //TODO: remove hard-coding
		}

		/**
		 * Builds an onclick attribute that calls iacpaasOnClick(this, 'query') and ends with
		 * return false. The query is made from "act", "fid" and each "aats" entry as key=value
		 * pairs joined by '&'. The call is optionally wrapped in a confirm dialog, a form validity
		 * check and a prompt. For example, act=save and fid=f1 with nothing else gives
		 * iacpaasOnClick(this, 'action=save&formid=f1'); return false; and htmlAttr then stores
		 * the & as &amp;.
		 */
		protected String makeOnClickAttribute(IConceptInt attributes) throws StorageException {
			StringBuilder attrs = new StringBuilder();
			// Each piece is added with a leading '&', which is stripped once at the end; values
			// are ECMAScript-escaped because they sit inside a single-quoted JS string.
			String action = getAttr(attributes, "act");
			if (action != null && !action.isEmpty())
				attrs.append("&action=").append(StringEscapeUtils.escapeEcmaScript(action));
			String formId = getAttr(attributes, "fid");
			if (formId != null && !formId.isEmpty())
				attrs.append("&formid=").append(StringEscapeUtils.escapeEcmaScript(formId));
		    boolean confirmation = false;
			String confirmText = getAttr(attributes, "cont");
			// Any present "cont" value, even blank, turns on the confirm dialog; a blank value is
			// replaced by a default question.
			if (confirmText != null) {
				confirmation = true;
			    confirmText = confirmText.trim();
			    if (confirmText.isEmpty())
			    	confirmText = "Вы уверены?";
			}
			String prompt_text = getAttr(attributes, "ptxt");
			// A null "ptxt" means no prompt; a blank one is replaced by a default prompt text.
			if (prompt_text != null) {
				if(prompt_text.trim().isEmpty())
					prompt_text = "Введите значение";
			}
			String prompt_name = getAttr(attributes, "pnam");
			// A blank "pnam" cancels the prompt entirely. If "pnam" is null while "ptxt" is set,
			// the prompt is still shown but its input is not added to the query.
			if (prompt_name != null) {
				if(prompt_name.trim().isEmpty()) {
					prompt_text = null;
					prompt_name = null;
				}
			}
			boolean validation = false;
			String validate = getAttr(attributes, "chck");
			// Validation is on only when "chck" is exactly "true" and "fid" is non-empty, because
			// the check looks up the form element by that id.
			if (validate != null && !validate.isEmpty()) {
				if ("true".equals(validate)) {
					if (formId != null) {
						if (!formId.isEmpty())
							validation = true;
					}
				}	
			}
			// attributes must not be null here; each "aats" child needs at least one successor,
			// whose value is sent as the parameter value.
			IConceptInt miscAttributes = attributes.getDirectSuccessorByMeta("aats");
			if (miscAttributes != null)
				for (IConceptInt a : miscAttributes.getDirectSuccessors()) {
					attrs.append('&').append(StringEscapeUtils.escapeEcmaScript(a.getName())).append('=')
								.append(StringEscapeUtils.escapeEcmaScript(a.getDirectSuccessors()[0].getValue().toString()));
			}
			// Removes the leading '&' of the first pair.
			if (attrs.length() > 0)
				attrs.deleteCharAt(0);
			// The wrappers nest in this order: confirm, then validity check, then prompt, then the
			// call. For example, with all three the code reads if(confirm(..)) {
			// if(form.checkValidity()) { let input_str = prompt(..); if(non-blank)
			// iacpaasOnClick(this, 'q&name='+input_str); } else alert(..);}. Without validation,
			// the confirm applies to the prompt block or to the bare call. The prompt input is
			// appended by JS string concatenation.
			return htmlAttr("onclick", (confirmation ? "if(confirm('" + HtmlRenderBase.maskQuote(confirmText) + "')) " : "")
					+ (validation ? "{ if(document.getElementById('" + StringEscapeUtils.escapeEcmaScript(formId) + "').checkValidity()) " : "") 
					+ (prompt_text != null ? ("{ let input_str = prompt('" + StringEscapeUtils.escapeEcmaScript(prompt_text) +"');"
					+ " if(input_str != null && input_str.trim() != '') ") : "") 
					+ "iacpaasOnClick(this, '" + attrs.toString() + (prompt_name != null ? "&" + StringEscapeUtils.escapeEcmaScript(prompt_name) + "='+input_str" : "'") + "); " 
					+ (prompt_text != null ? "} " : "")
					+ (validation ? " else alert('Заполните все обязательные поля!');} " : "")
					+ "return false;");
		}

		/**
		 * Returns null when attributes has no successor with this meta name; otherwise returns the
		 * value converted to text by DataConverter. attributes must not be null.
		 */
		protected String getAttr(IConceptInt attributes, String paramName) throws StorageException {
			IConcept v = attributes.getDirectSuccessorByMeta(paramName);
			return v == null ? null : DataConverter.getStringedValue(v.getValue());
		}

		/**
		 * Varargs shortcut so renderers can write attribute lists inline.
		 */
		protected String[] s(String... ss) {
			return ss;
		}

	}

	/**
	 * The element must have a "labl" successor holding a String, otherwise this throws.
	 */
	String getTitle(IConceptInt interfaceElement) throws StorageException {
		return (String) interfaceElement.getDirectSuccessorByMeta("labl").getValue();
	}

	/**
	 * Collects the "atrs" children whose names start with '#' as name="value" with the '#'
	 * removed, each with a leading space; for example "#style" with value color:red gives
	 * style="color:red". Child names must be non-empty for charAt(0).
	 */
	protected String decorators(IConceptInt interfaceElement) throws StorageException {
		StringBuilder res = new StringBuilder();
		IConceptInt attrs = interfaceElement.getDirectSuccessorByMeta("atrs");
		if (attrs != null) {
			for (IConceptInt p : attrs.getDirectSuccessors()) {
				String name = p.getName();
				if (name.charAt(0) == '#') {
					res.append(' ').append(name.substring(1)).append("=\"").append(StringEscapeUtils.escapeHtml4(p.getDirectSuccessors()[0].getValue().toString())).append("\"");
				}
			}
			return res.toString();
		}
		return "";
	}

	/**
	 * Turns the non-'#' "sats" children into "name=value" strings, with values unescaped and not
	 * URL-encoded. The "psid" entry is emitted only when it differs from the id of the running
	 * instance of the initial administrative service. Returns an empty array when there is no
	 * "sats".
	 */
	private String[] getUserAttrs(IConceptInt interfaceElement) throws StorageException {
		// TODO Необходима оптимизация. Желательно получить 1 вьюху и из нее уже
		// доставать все системные свойства, а не linkedSibling
		IConceptInt sysAttrs = interfaceElement.getDirectSuccessorByMeta("sats");
		if (sysAttrs != null) {
			Vector<String> v = new Vector<>();
			StorageFacet sf = IacpaasToolboxImpl.get().storage();
			for (IConceptInt p : sysAttrs.getDirectSuccessors()) {
				String name = p.getName();
				if (name.charAt(0) != '#') { // is not decorator
					if ("psid".equals(name)) { // dirty hack
						// The stored code is converted by switchCode before the comparison, and
						// the converted id is passed through switchCode again when emitted.
						long rsid = sf.switchCode((Long)p.getDirectSuccessors()[0].getValue());
						// The initial service is the concept at this fixed three-step path under
						// the fund structure root.
						IConcept initialService = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot().getSuccessor(Pathes.join(new String[] {
							"Платформа IACPaaS",
							"Административная система",
							"Запуск Административной Системы"}));
						long irsId = 0; 
						// Scans every running service and keeps the inforesource id of the last
						// one linked to the initial service; it stays 0 if none matches.
						for (IConceptInt rs : sf.getInforesource(Names.ALL_RUNNING_SERVICES_FULL_NAME).getRoot().getDirectSuccessors()) {
							if (rs.getSingleLinkedSuccessorByPath("сервис").is(initialService)) {
								irsId = ((IInforesourceInt)rs.getInforesource()).getId();
							}
						}
						// This check runs only when the JVM has assertions enabled; otherwise a 0
						// id makes any nonzero converted id differ and get emitted.
						assert irsId != 0 : "Не удалось вычислить id запущенного иниц-сервиса";
						if (rsid != irsId)
							v.add("$running-service-id=" + sf.switchCode(rsid));
					} else {
						v.add(name + "=" + p.getDirectSuccessors()[0].getValue());
					}
				}
			}
			return v.toArray(new String[v.size()]);
		} else {
			return new String[0];
		}
	}

	/**
	 * Joins getUserAttrs with '&' and drops the trailing separator, so {"a=1","b=2"} gives
	 * "a=1&b=2" and an empty array gives "".
	 */
	protected String getAttrsEx(IConceptInt interfaceElement) throws StorageException {
		StringBuilder sb = new StringBuilder();
		for (String nv : getUserAttrs(interfaceElement)) {
			sb.append(nv).append('&');
		}
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	/**
	 * Looks up a "sats" child by its own name rather than by meta name and returns its first
	 * successor's value as text, or null when "sats" or the child is absent.
	 */
	private String getSystemAttr(IConceptInt interfaceElement, String attrName) throws StorageException {
		IConceptInt sats = interfaceElement.getDirectSuccessorByMeta("sats");
		if (sats != null) {
			IConceptInt systemAttribute = sats.getDirectSuccessor(attrName);
			if (systemAttribute != null)
				return systemAttribute.getDirectSuccessors()[0].getValue().toString();
		}
		return null;
	}

	/**
	 * The attachment name is the element title, and its bytes come from the "cont" Blob under the
	 * first child of "atrs".
	 */
	private HtmlRenderBase.Attachment renderAttachment(IConceptInt ie) throws StorageException {
		return new HtmlRenderBase.Attachment(getTitle(ie),
				new BlobInputStream(((Blob) ie.getDirectSuccessorByMeta("atrs").getDirectSuccessors()[0]
						.getDirectSuccessorByMeta("cont").getValue()).getBytes()));
	}

	/**
	 * Redirect target data is the element title plus the same query string that getAttrsEx builds
	 * for links.
	 */
	private HtmlRenderBase.Redirect renderRedirect(IConceptInt ie) throws StorageException {
		return new HtmlRenderBase.Redirect(getTitle(ie), getAttrsEx(ie));
	}


	/**
	 * Keyed by the id of the element-type inforesource; it is filled in the constructor and
	 * rebuilt for every render call, because each call creates a new instance.
	 */
	private final Map<Long, IElementRender> renders = new HashMap<>();

	/**
	 * ATTACHMENT_ID and REDIRECT_ID are not registered in renders; doRender tests them first
	 * because these types yield objects, not HTML strings.
	 */
	private final long ATTACHMENT_ID;
	private final long REDIRECT_ID;

	/**
	 * True only when "sats" exists and has at least one outgoing relation; the label renderer uses
	 * it to decide whether a span wrapper is needed.
	 */
	private boolean hasSystemAttributes(IConceptInt interfaceElement) throws StorageException {
		IConceptInt sa = interfaceElement.getDirectSuccessorByMeta("sats");
		return sa != null && sa.getOutcomingRelations().length > 0;
	}

	/**
	 * Each registration looks up an inforesource by name and calls getId on the result, so every
	 * code listed here must name an existing "a"-prefixed inforesource for construction to
	 * succeed.
	 */
	private HtmlRender() throws StorageException {
		register("Sel", new SelectRender());
		register("Btn", new ButtonRender());
		register("Anc", new AnchorRender());
		register("Par", new ParagraphsRender());
		register("Blk", new BlocksRender());

		// mlin, need, unav and afoc must all be present as Booleans, since they are unboxed
		// directly. Multiline text becomes a textarea with escaped content; otherwise it becomes
		// an input whose value attribute carries the text. A missing "text" yields an empty
		// element or no value attribute.
		register("Txt", new BasicRender() {
			@Override
			public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
				boolean isMultiline = (Boolean) attributes.getDirectSuccessorByMeta("mlin").getValue();
				boolean isRequired =  (Boolean) attributes.getDirectSuccessorByMeta("need").getValue();
				boolean isDisabled =  (Boolean) attributes.getDirectSuccessorByMeta("unav").getValue();
				boolean isFocused =  (Boolean) attributes.getDirectSuccessorByMeta("afoc").getValue();
				String value = getAttr(attributes, "text");
				String text = StringEscapeUtils.escapeHtml4(value);
				if(isMultiline)
					return surround("textarea", ie, s(isRequired?" required":"", isFocused?" autofocus":"", nameAttr(getTitle(ie)), isDisabled?"disabled":null), text);
				else
					return surround("input", ie, s(isRequired?" required":"", isFocused?" autofocus":"", typeAttr("text"), nameAttr(getTitle(ie)), valueAttr(value),isDisabled?" disabled":"" ), null);
			}
		});

		register("Sec", new SecRender());
		register("Seq", new SeqRender());
		register("Sep", new SplitRender());
		register("Lnk", new LinkRender());
		// Always renders a single non-breaking space, ignoring attributes and children.
		register("Spc", new BasicRender() {
			@Override
			public String render(IConceptInt ie, IConceptInt attributes, String[] subElements) throws StorageException {
				return "&nbsp;";
			}
		});
		// "text" must be present as a String; the span is added only when the element has system
		// attributes to carry, otherwise the bare escaped text is returned.
		register("Lbl", new BasicRender() {
			@Override
			public String render(IConceptInt ie, IConceptInt attributes, String[] subElements) throws StorageException {
				String text = StringEscapeUtils.escapeHtml4((String)attributes.getDirectSuccessorByMeta("text").getValue());
				return hasSystemAttributes(ie) ? surround("span", ie, null, text) : text;
			}
		});
		// The form id comes from "fid" and is omitted when absent; the method is always post, and
		// the children are concatenated inside.
		register("Frm", new BasicRender() {
			@Override
			public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
				return surround("form", ie, s(htmlAttr("id", getAttr(attributes, "fid")), htmlAttr("method", "post")), join(subelements));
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
		register("IrT", new IrTableRender());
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

		// Resolved after registration; both names must exist in storage just like the registered
		// ones.
		ATTACHMENT_ID = getInterfaceIrId("DoB");
		REDIRECT_ID = getInterfaceIrId("Rdr");
	}

	/**
	 * HashMap.put means a later registration resolving to the same id replaces the earlier
	 * renderer.
	 */
	private void register(String elementName, IElementRender render) throws StorageException {
		renders.put(getInterfaceIrId(elementName), render);
	}

	/**
	 * The storage name is "a" plus the code, so "Txt" looks up "aTxt".
	 */
	private long getInterfaceIrId(String elementName) throws StorageException {
		return IacpaasToolboxImpl.get().storage().getInforesource("a" + elementName).getId();
	}

	/**
	 * Precondition: a non-null element has an "atrs" successor with at least one outgoing
	 * relation. Its end is the attributes concept, and the inforesource of its meta end gives the
	 * element type id. A null element is logged and returns null; as a child, that null lands in
	 * the parent's array.
	 */
	private Object doRender(IConceptInt ie) throws UiException, StorageException {
		if (ie == null) {// TODO возможно отсюда сыпется Stackoverflow
			L.error("ОШИБКА UI: Не удалось отобразить интерфейс, т.к. получен null (уже сработал GC?)");
			return null;
		}
		IRelationInt attributesRel = ie.getDirectSuccessorByMeta("atrs")
				.getOutcomingRelations()[0];
		IConceptInt attributes = (IConceptInt)attributesRel.getEnd();
		IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();

		long elementTypeId = ((IInforesourceInt)elementMetaIr).getId();

		// Attachment and redirect results are Objects rather than Strings, so they are usable only
		// as the root; as a child, the String cast below would fail.
		if (elementTypeId == ATTACHMENT_ID)
			return renderAttachment(ie);

		if (elementTypeId == REDIRECT_ID)
			return renderRedirect(ie);

		IElementRender render = renders.get(elementTypeId);
		if (render == null) {
			// An unregistered type raises UiException naming the element's meta inforesource.
			throw new UiException("Нет отрисовщика для интерфейсного элемента '" + elementMetaIr.getName() + "'");
		} else {
			if (render instanceof IDecoratorRender)
				return null;
		}
		// subElements stays null when there is no "iels", and every renderer must accept null
		// children. Children are rendered depth-first in stored order before their parent.
		String[] subElements = null;
		IConceptInt innerElements = ie.getDirectSuccessorByMeta("iels");
		if (innerElements != null) {
			IConceptInt[] subels = innerElements.getDirectSuccessors();
			subElements = new String[subels.length];
			for (int i = 0; i < subels.length; i++) {
				subElements[i] = (String)doRender(subels[i]);
			}
		}
		return render.render(ie, attributes, subElements);
	}

	/**
	 * Chooses the output by the "type" attribute. iLnk gives an anchor that fires the onclick
	 * call, wLnk gives a "###[[link|title]]###" text marker, and eLnk gives a plain anchor to the
	 * "addr" value. Any other type yields a fixed message text.
	 */
	private final class LinkRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			String type = getAttr(attributes, "type");
			if ("iLnk".equals(type)) {
				return surround("a", ie, s(makeOnClickAttribute(attributes), htmlAttr("href", "#")), StringEscapeUtils.escapeHtml4(getTitle(ie)));
			}
			if ("wLnk".equals(type)) {
				String attrs = getAttrsEx(ie);
				// The user attributes are appended after '?' and HTML-escaped; for example, link
				// "page" with "a=1&b=2" gives "page?a=1&amp;b=2".
				String link = attributes.getDirectSuccessorByMeta("link").getValue() + (attrs.length() > 0 ? ("?" + StringEscapeUtils.escapeHtml4(attrs)) : "");
				return "###[["+link+"|"+StringEscapeUtils.escapeHtml4(getTitle(ie))+"]]###";
			}
			if ("eLnk".equals(type)) {
				// The leading null is skipped by surround, leaving only href.
				return surround("a", ie, s(null, htmlAttr("href", (String)attributes.getDirectSuccessorByMeta("addr").getValue())), StringEscapeUtils.escapeHtml4(getTitle(ie)));
			}
			return "Ссылка неизвестного формата";
		}
	}

	/**
	 * "need" and "unav" are optional and default to false. If the element has "iels" children,
	 * those already-rendered options are joined. Otherwise options are built from the "vrts"
	 * variants, and "mcho" must be present to decide multiple.
	 */
	private final class SelectRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			boolean isRequired = false;
			IConcept valueRequired = attributes.getDirectSuccessorByMeta("need");
			if (valueRequired != null) {
				isRequired = (Boolean)valueRequired.getValue();
			}
			boolean isDisabled = false;
			IConcept valueDisabled = attributes.getDirectSuccessorByMeta("unav");
			if (valueDisabled != null) {
				isDisabled = (Boolean)valueDisabled.getValue();
			}

			if ((ie.getDirectSuccessorByMeta("iels") != null)) {
				return surround("select", ie, s(isRequired ? " required" : "",isDisabled?" disabled":"", nameAttr(getTitle(ie))), join(subelements));
			} else {
				StringBuilder strSubElements = new StringBuilder();
				IConceptInt variants = attributes.getDirectSuccessorByMeta("vrts");
				if (variants != null) {
					for (IConceptInt v : variants.getDirectSuccessors()) {
						// Each variant needs a Boolean "sel" and a String "val"; the visible label
						// is the variant's own name.
						strSubElements.append(surround("option", null, 
								s((Boolean) v.getDirectSuccessorByMeta("sel").getValue() ? "selected" : null,
								htmlAttr("value", (String) v.getDirectSuccessorByMeta("val").getValue())), StringEscapeUtils.escapeHtml4(v.getName())));
				}
			}
			return surround("select", ie, s(isRequired ? " required" : "",isDisabled?" disabled":"", nameAttr(getTitle(ie)),
					(boolean) attributes.getDirectSuccessorByMeta("mcho").getValue() ? "multiple" : ""),  strSubElements.toString());
			}
		}
	}

	private final class OptgroupRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// The group label is the element title, escaped through htmlAttr.
			return surround("optgroup", ie, s(htmlAttr("label", getTitle(ie))), join(subelements));
		}
	}

	private final class OptionRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// aats is fetched by name, not by meta. Its "sel" and "val" children must each have a
			// successor with meta "val". The option is selected when sel equals "true" ignoring
			// case, and the selected token is appended to the tag name passed to surround.
			IConceptInt attrs = attributes.getDirectSuccessor("aats");
			return surround("option" + ("true".equalsIgnoreCase((String) attrs.getDirectSuccessor("sel").getDirectSuccessorByMeta("val").getValue()) ? " selected" : ""), ie, s(valueAttr((String) attrs.getDirectSuccessor("val").getDirectSuccessorByMeta("val").getValue())), StringEscapeUtils.escapeHtml4(getTitle(ie)));
		}
	}

	private final class CheckBoxRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// Reads "sats" by name, and it must exist. "chkd" and "iavl" equal to "yes" give
			// checked and disabled, "name" defaults to the title, an empty "val" omits the value
			// attribute, and "titl" supplies the hint. The input is written directly, not through
			// surround, so other "sats" entries are not copied, and the escaped title follows the
			// tag as its label.
			String type = "checkbox";
			String title = getTitle(ie);
			String checked = "";
			IConceptInt systemAttrs = ie.getDirectSuccessor("sats");
			IConceptInt someAttr = systemAttrs.getDirectSuccessor("chkd");
			if (someAttr != null)
				checked = (String)someAttr.getDirectSuccessors()[0].getValue();
			checked = "yes".equals(checked) ? " checked " : "";
			
			String disabled = "";
			someAttr = systemAttrs.getDirectSuccessor("iavl");
			if (someAttr != null)
				disabled = (String)someAttr.getDirectSuccessors()[0].getValue();
			disabled = "yes".equals(disabled) ? " disabled " : "";
			
			String name = title;
			someAttr = systemAttrs.getDirectSuccessor("name");
			if (someAttr != null)
				name = (String)someAttr.getDirectSuccessors()[0].getValue();
				
			String value = "";
			someAttr = systemAttrs.getDirectSuccessor("val");
			if (someAttr != null)
				value = (String)someAttr.getDirectSuccessors()[0].getValue();

			String hint = "";
			IConceptInt hintAttr = systemAttrs.getDirectSuccessor("titl");
			if (hintAttr != null)
					hint = (String)hintAttr.getDirectSuccessors()[0].getValue();
						
			return "<input " + typeAttr(type) + nameAttr(name) + ("".equals(value) ? "" : valueAttr(value)) + checked + disabled + titleAttr(hint) + ">" + StringEscapeUtils.escapeHtml4(title);
		}
	}

	private final class RadioButtonRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// Like the checkbox, but it walks all "sats" children once. value defaults to the
			// title, name defaults to "", and "need" must be present as a Boolean to set required.
			String type = "radio";
			String checked = "";
			String disabled = "";
			String name = "";
			String value = getTitle(ie);
			boolean isRequired = (boolean) attributes.getDirectSuccessorByMeta("need").getValue();
			String hint = "";
			for (IConceptInt c : ie.getDirectSuccessorByMeta("sats").getDirectSuccessors()) {
				if ("chkd".equals(c.getName()))
					checked = (String)c.getDirectSuccessors()[0].getValue();
				else if (c.getName().equals("name"))
					name = (String)c.getDirectSuccessors()[0].getValue();
				else if (c.getName().equals("val"))
					value = (String)c.getDirectSuccessors()[0].getValue();
				else if ("iavl".equals(c.getName()))
					disabled = (String)c.getDirectSuccessors()[0].getValue();
				else if ("titl".equals(c.getName()))
					hint = (String)c.getDirectSuccessors()[0].getValue();
			}
			checked = "yes".equals(checked) ? " checked " : "";
			disabled = "yes".equals(disabled) ? " disabled " : "";
			return "<input " + (isRequired ? "required " : "") +typeAttr(type) + nameAttr(name) + valueAttr(value) + checked + disabled + titleAttr(hint) + ">" + StringEscapeUtils.escapeHtml4(getTitle(ie));

		}
	}

	/**
	 * Each child is wrapped in li and the whole in ul; since the element is passed to both, its
	 * system attributes appear on every li and on the ul. Null children give "".
	 */
	private final class ListRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			if (subelements == null)
				return "";
			StringBuilder sb = new StringBuilder(subelements.length * 100);
			for (String s : subelements)
				sb.append(surround("li", ie, null, s));
			return surround("ul", ie, null, sb.toString());
		}
	}

	private final class BlobRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// A file input whose masargs attribute carries the getAttrsEx query string; the class
			// and display style are fixed.
			return surround("input", ie, s(
					htmlAttr("class", "file-uploader"), htmlAttr("style", "display:inline-block"), nameAttr(getTitle(ie)),
					typeAttr("file"), htmlAttr("masargs", getAttrsEx(ie))), null);
		}
	}

	private final class JSRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			String filename = "/mas-js/" + attributes.getDirectSuccessorByMeta("file").getValue() + ".js";
			String width = attributes.getDirectSuccessorByMeta("wid").getValue().toString();
			String height = attributes.getDirectSuccessorByMeta("hei").getValue().toString();
			String objectId = "js-" + ie.getId(); //необходимо сделать уникальный id для каждого js-контрола
			String params = getAttrsEx(ie);
			// The user attributes follow a fixed sessionid pair, so "a=1" becomes
			// "sessionid=#formid#&a=1", and no attributes give "sessionid=#formid#".
			if(!"".equals(params))
				params = "&" + params;
				
			params = "sessionid=#formid#" + params;
			// Назначение аттрибутов скрипта
			String div_obj = surround("div", ie, s(
					htmlAttr("id", objectId),
					htmlAttr("width", width),
					htmlAttr("height", height)), null);
			
			String script = surround("script", null, s(
					htmlAttr("type", "text/javascript")),
					"$.getScript('" + StringEscapeUtils.escapeEcmaScript(filename) + "'); jsParamsString='" + StringEscapeUtils.escapeEcmaScript(params) + "'; "
					+ "getJSParams(); jsDivId='" + objectId + "'; jsDiv=$('#'+jsDivId); ");
			return div_obj+script;
		}
	}

	
	private final class AdditionalParamsRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// aats is fetched by name and must exist; each child becomes a hidden input named
			// after the child, whose value is its first successor's value.
			IConceptInt attrs = attributes.getDirectSuccessor("aats");
			StringBuilder sb = new StringBuilder();
			for (IConceptInt htmlAttr : attrs.getDirectSuccessors()) {
				sb.append(surround("input", ie, s(typeAttr("hidden"), nameAttr(htmlAttr.getName()), valueAttr(htmlAttr.getDirectSuccessors()[0].getValue().toString())), null));
			}
			return sb.toString();
		}
	}

	/**
	 * Entry point; each call builds a new renderer map. It returns an HTML String, an Attachment,
	 * a Redirect or null.
	 */
	public static Object render(IConceptInt iface) throws UiException, StorageException {
		return new HtmlRender().doRender(iface);
	}
	
	private class ButtonRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// Only the exact value "true" of "unav" disables the button; absent, empty or other
			// values leave it active.
			boolean disabled = false;
			String unav = getAttr(attributes, "unav");
			if (unav != null) {
				if (!unav.isEmpty()) {
					if ("true".equals(unav))
						disabled = true;
				}	
			}
			// "icon" must be present as a Boolean. An icon becomes an empty span with either the
			// onclick or a not-allowed cursor; a disabled button gets the disabled attribute and
			// no onclick.
			if ((boolean)attributes.getDirectSuccessorByMeta("icon").getValue()) {
				return surround("span", ie, s(disabled ? "" : makeOnClickAttribute(attributes), disabled ? "style=\"cursor:not-allowed\"":"style=\"cursor:pointer\""), null);
			} else {
			    boolean makeOnClick = true;
				// A "sats" type of "reset" leaves the button without onclick, so the browser's own
				// reset handling is not replaced by iacpaasOnClick.
				String btnTypeReset = getSystemAttr(ie, "type");
				if (btnTypeReset != null) {
					if (!btnTypeReset.isEmpty()) {
						if ("reset".equals(btnTypeReset))
							makeOnClick = false;
					}	
				}
				return surround("button", ie, s(disabled ? "disabled" : makeOnClick ? makeOnClickAttribute(attributes) : ""), StringEscapeUtils.escapeHtml4(getTitle(ie)));			
			}
		}
	}

	private class AnchorRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// The element is passed as null, so its system attributes are not copied onto this
			// div.
			return surround("div", null, s(classAttr("iacpaas-anchor")), join(subelements));
		}
	}

	private class ParagraphsRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// Each child becomes its own p element; null children give "".
			if(subelements == null)
				return "";
			else
				return join(subelements, "p");
		}
	}

	private class BlocksRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// Each child is wrapped in a span styled display: block; the element's system
			// attributes are not applied.
			if(subelements == null)
				return "";
			else
	        	{
	    			StringBuilder sb = new StringBuilder(subelements.length * 100);
	    			for (String subelement : subelements) {
	    				sb.append(surround("span", null, s(htmlAttr("style", "display: block")), subelement));
	    			}
	    			return sb.toString();
	    		}
		}
	}

	private class SecRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// Children are concatenated inside one div carrying the element's system attributes.
			return surround("div", ie, null, join(subelements));
		}
	}

	private class SeqRender extends BasicRender {		
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {			
			// Same as the section renderer but inline, using a span.
			return surround("span", ie, null, join(subelements));
		}
	}

	private class SplitRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// "ori" is parsed with Boolean.parseBoolean, so only "true" ignoring case gives
			// vertical; absent or other values give horizontal. Each child sits in its own div.
			return surround("div", ie, s(classAttr("split"), htmlAttr("iacpaas-orientation", Boolean.parseBoolean(getAttr(attributes, "ori")) ? "vertical" : "horizontal")), join(subelements, "div"));
		}
	}

	private class IrTableRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// The attributes concept must have a successor with this meta name and at least one
			// incoming relation. Its subnetwork is exported through the TPIR exporter with
			// newlines removed and runs of spaces collapsed to one.
			IConceptInt concept = attributes.getDirectSuccessorByMeta(
					"Язык ИРУО");
			boolean isMetaInformation = concept.isMetaInformation();
			String tpirMetaParamName = "data-tpir-meta";
			String tpirParamName = "data-tpir-info";
			String tpirMeta = new InforesourceExporterTPIR().exportSubNetwork(concept.getIncomingRelations()[0]).replaceAll("\\n", "").replaceAll(" +", " ");
			String tpir = "";
			// For a data concept, the first export becomes the data payload, and the meta payload
			// is re-exported from its meta concept. That meta concept is the root of the meta
			// inforesource when the concept is a root, and otherwise the meta end of its first
			// incoming relation.
			if (!isMetaInformation) {
				IConceptInt metaConcept = ConceptType.ROOT == concept.getType()
						? ((IInforesourceInt)concept.getInforesource().getMetaInforesource()).getRoot()
						: (IConceptInt)concept.getIncomingRelations()[0].getMetaRelationEnd();
				tpir = tpirMeta;
				tpirMeta = new InforesourceExporterTPIR().exportSubNetwork(metaConcept.getIncomingRelations()[0]).replaceAll("\\n", "").replaceAll(" +", " ");
			}
			StringBuilder attrs = new StringBuilder();
			IConceptInt miscAttributes = attributes.getDirectSuccessorByMeta("aats");
			if (miscAttributes != null)
				for (IConceptInt a : miscAttributes.getDirectSuccessors()) {
					// Each "aats" child becomes a data- prefixed attribute with an escaped String
					// value.
					attrs.append(" ").append(StringEscapeUtils.escapeHtml4("data-" + a.getName())).append("=\"")
							.append(StringEscapeUtils.escapeHtml4((String)a.getDirectSuccessors()[0].getValue())).append("\"");
			}
			// An empty tpir means the concept was meta information, so only data-tpir-meta is
			// emitted; otherwise both payloads are emitted.
			String[] ownAttributes = "".equals(tpir)
					? s(htmlAttr(tpirMetaParamName, tpirMeta), attrs.toString())
					: s(htmlAttr(tpirMetaParamName, tpirMeta), htmlAttr(tpirParamName, tpir), attrs.toString());
			return surround("div", ie, ownAttributes, null);
		}
	}

	private class TableRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// Absent attributes are dropped by htmlAttr, except "fram", which must be present
			// since equals is called on it; "true" gives border and anything else gives void.
			return surround("table", ie, s(
					htmlAttr("align", getAttr(attributes, "alig")),
					htmlAttr("border", getAttr(attributes, "bord")),
					htmlAttr("frame", getAttr(attributes, "fram").equals("true") ? "border" : "void"), 
					htmlAttr("bordercolor", getAttr(attributes, "boco")),
					htmlAttr("bgcolor", getAttr(attributes, "baco")),
					htmlAttr("cellpadding", getAttr(attributes, "cpad")),
					htmlAttr("cellspacing", getAttr(attributes, "cspc")),
					htmlAttr("height", getAttr(attributes, "heit")),
					htmlAttr("width", getAttr(attributes, "widt"))
					), join(subelements));
		}
	}

	private class RowRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// Row alignment and colors come from optional attributes; each one is omitted when
			// absent.
			return surround("tr", ie, s(htmlAttr("align", getAttr(attributes, "alig")),
					htmlAttr("valign", getAttr(attributes, "valg")),
					htmlAttr("bordercolor", getAttr(attributes, "boco")),
					htmlAttr("bgcolor", getAttr(attributes, "baco"))
					), join(subelements));
		}
	}

	private class CellRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// "head" and "nwrp" must both be present, since equals is called on them; "true"
			// selects th and nowrap respectively.
			boolean isHeader = getAttr(attributes, "head").equals("true");
			return surround(isHeader ? "th" : "td", ie, s(
					htmlAttr("align", getAttr(attributes, "alig")),
					htmlAttr("valign", getAttr(attributes, "valg")),
					htmlAttr("bordercolor", getAttr(attributes, "boco")),
					htmlAttr("bgcolor", getAttr(attributes, "baco")),
					htmlAttr("height", getAttr(attributes, "heit")),
					htmlAttr("width", getAttr(attributes, "widt")),
					htmlAttr("nowrap", getAttr(attributes, "nwrp").equals("true") ? "nowrap" : null)
					), join(subelements));
		}
	}
	
	private class TagRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// The tag name comes from "name"; each "aats" child is added as an escaped attribute,
			// and the children form the content.
			IConceptInt cTagName = attributes.getDirectSuccessorByMeta("name");
			String tagName = cTagName != null ? (String)cTagName.getValue() : "";
			StringBuilder attrs = new StringBuilder();
			IConceptInt miscAttributes = attributes.getDirectSuccessorByMeta("aats");
			if (miscAttributes != null)
				for (IConceptInt a : miscAttributes.getDirectSuccessors()) {
					attrs.append(" ").append(StringEscapeUtils.escapeHtml4(a.getName())).append("=\"")
							.append(StringEscapeUtils.escapeHtml4((String)a.getDirectSuccessors()[0].getValue())).append("\"");
			}
			return surround(tagName, ie, s(attrs.toString()), join(subelements));
		}
	}
	
	private class ScriptRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// The script text is inserted as is, without HTML escaping, and is empty when "text"
			// is absent; "aats" entries become escaped attributes.
			IConceptInt cScriptText = attributes.getDirectSuccessorByMeta("text");
			String scriptText = cScriptText != null ? (String)cScriptText.getValue() : "";
			StringBuilder attrs = new StringBuilder();
			IConceptInt miscAttributes = attributes.getDirectSuccessorByMeta("aats");
			if (miscAttributes != null)
				for (IConceptInt a : miscAttributes.getDirectSuccessors()) {
					attrs.append(" ").append(StringEscapeUtils.escapeHtml4(a.getName())).append("=\"")
							.append(StringEscapeUtils.escapeHtml4((String)a.getDirectSuccessors()[0].getValue())).append("\"");
			}
			return surround("script", ie, s(attrs.toString()), scriptText);
		}
	}		

	private class DtlRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			boolean isDisabled = false;
			IConcept valueDisabled = attributes.getDirectSuccessorByMeta("unav");
			if (valueDisabled != null) {
				isDisabled = (Boolean)valueDisabled.getValue();
			}
			// With no "val", the current time truncated to milliseconds is used. Otherwise the
			// stored string is parsed by DataConverter and shifted into the system default zone,
			// and LocalDateTime.toString gives the ISO form the datetime-local input expects.
			LocalDateTime ldt = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
			String strValue = getAttr(attributes, "val");
			if (strValue != null) {
				Date value = DataConverter.str2date(strValue);
				ldt =  value.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			}
			return surround("input", ie, s(
					typeAttr("datetime-local"), 
					nameAttr(getTitle(ie)), 
					valueAttr(ldt.toString()), 
					isDisabled?" disabled":"",
					htmlAttr("max", "9999-12-31T23:59")), 
					null);
		}
	}		
	
	private class DatRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			boolean isDisabled = false;
			IConcept valueDisabled = attributes.getDirectSuccessorByMeta("unav");
			if (valueDisabled != null) {
				isDisabled = (Boolean)valueDisabled.getValue();
			}
			//TODO Разобраться как правильно задавать дату по-умолчанию 
			LocalDate ld = LocalDate.now();
			String strValue = getAttr(attributes, "val");
			if (strValue != null) {
				Date value = DataConverter.str2date(strValue);
				ld =  value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			}
			return surround("input", ie, s(
					typeAttr("date"), 
					nameAttr(getTitle(ie)), 
					valueAttr(ld.toString()), 
					isDisabled?" disabled":"",
					htmlAttr("max", "9999-12-31")), 
					null);
		}
	}		

	private class TmeRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			boolean isDisabled = false;
			IConcept valueDisabled = attributes.getDirectSuccessorByMeta("unav");
			if (valueDisabled != null) {
				isDisabled = (Boolean)valueDisabled.getValue();
			}
			//TODO Разобраться как правильно задавать дату по-умолчанию 
			LocalTime lt = LocalTime.now().truncatedTo(ChronoUnit.MILLIS);
			String strValue = getAttr(attributes, "val");
			if (strValue != null) {
				Date value = DataConverter.str2date(strValue);
				lt =  value.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
			}
			return surround("input", ie, s(
					typeAttr("time"), 
					nameAttr(getTitle(ie)), 
					valueAttr(lt.toString()), 
					isDisabled?" disabled":""), 
					null);
		}
	}		

	private class NumRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			boolean isDisabled = false;
			IConcept valueDisabled = attributes.getDirectSuccessorByMeta("unav");
			if (valueDisabled != null) {
				isDisabled = (Boolean)valueDisabled.getValue();
			}
			boolean isRequired = false;
			IConcept valueRequired = attributes.getDirectSuccessorByMeta("need");
			if (valueRequired != null) {
				isRequired = (Boolean)valueRequired.getValue();
			}
			// step any lets the browser accept fractional numbers; "val" is copied as text, and
			// the value attribute is omitted when it is absent.
			return surround("input", ie, s(
					typeAttr("number"),
					htmlAttr("step","any"),
					nameAttr(getTitle(ie)), 
					valueAttr(getAttr(attributes, "val")),
					isDisabled?" disabled":"",
					isRequired?" required":""), 
					null);
		}
	}		
	
	private class IntRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			boolean isDisabled = false;
			IConcept valueDisabled = attributes.getDirectSuccessorByMeta("unav");
			if (valueDisabled != null) {
				isDisabled = (Boolean)valueDisabled.getValue();
			}
			boolean isRequired = false;
			IConcept valueRequired = attributes.getDirectSuccessorByMeta("need");
			if (valueRequired != null) {
				isRequired = (Boolean)valueRequired.getValue();
			}
			// No step attribute, so the browser's default step of 1 applies; otherwise this
			// matches the number renderer.
			return surround("input", ie, s(
					typeAttr("number"), 
					nameAttr(getTitle(ie)), 
					valueAttr(getAttr(attributes, "val")),
					isDisabled?" disabled":"",
					isRequired?" required":""), 
					null);
		}
	}		

	private class DetRender extends BasicRender {
		@Override
		public String render(IConceptInt ie, IConceptInt attributes, String[] subelements) throws StorageException {
			// "titl" must be present, since escapeHtml4 passes null through and length() is then
			// called on it; the summary comes first, followed by the children in order.
			String title = StringEscapeUtils.escapeHtml4(getAttr(attributes, "titl"));
			StringBuilder sb = new StringBuilder(title.length() * 2);
			sb.append(surround("summary", null, null, title));
			if (subelements != null)
				for(String s : subelements)
					sb.append(s);
			// The open attribute is added only when "open" parses as true.
			return surround("details", ie, s(Boolean.parseBoolean(getAttr(attributes,"open")) ? "open" : ""), sb.toString());
		}
	}		
}
