/*
 * Builds user-interface fragments as concept trees inside a buffer inforesource and hands back the
 * root concept of each new element. Every public builder ends in createUiElementAndGetAttrs, which
 * copies the single fragment relation of the inforesource's meta-structure under the buffer root
 * and fills in a label, child links, system attributes ("sats") and type-specific attributes
 * ("atrs"/"a<type>"). Container builders then remove the buffer root's links to their children, so
 * a tree ends up with only the outermost element hanging from the root. Decorator methods such as
 * klass, id and width add system attributes to an element that already exists. A counter of
 * created elements lets callers check the fragment against a fixed size cap.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import java.awt.Color;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobOutputStream;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Помощник в построении пользовательского интерфейса.
 * Создаёт в буферном ИР нужный фрагмент интерфейса и возвращает его корень.
 * Если вызвать detachElementsFromUiBufferRoot, то элементы интерфейса "открепятся" от корня этого ИР
 * и их можно будет прикрепить в другое место.
 */
public class UiBuildHelper {
  /**
   * Error text shared by every builder that accepts a class or hint as an Object and finds
   * something other than null, a String or an IConcept.
   */
  private static final String wrongParameterClass = "Parameter klass and/or hint must be either null or of class String or IConcept";
  /**
   * Default background colour for the short table, row and cell overloads; it is formatted as
   * "#ffffff".
   */
  private static final Color white = new Color(255, 255, 255);
  /**
   * Default border colour for the short table, row and cell overloads; it is formatted as
   * "#000000".
   */
  private static final Color black = new Color(0, 0, 0);

  /**
   * Public system-attribute keys; in this class only the width, height and split-position names
   * are used through the constants, while "clas", "titl" and "id" are also written as literals.
   */
  public static final String CLASS_ATTRIBUTE     = "clas";
  public static final String HINT_ATTRIBUTE      = "titl";
  public static final String ID_ATTRIBUTE        = "id";
  public static final String WIDTH_ATTRIBUTE     = "iacpaas-width";
  public static final String HEIGHT_ATTRIBUTE    = "iacpaas-height";
  public static final String SPLIT_POSITION_ATTRIBUTE = "iacpaas-split-position";

  /**
   * Generator on the buffer inforesource's root; every new element is generated under it, so each
   * one starts out linked from the root.
   */
  private final IConceptGenerator uiIrRootGen;
  /**
   * Incremented once per element created, decremented by removeUiElements, and compared with
   * maxUIElementsCount.
   */
  private int elementCount;

  /**
   * Static, so all instances share one value, and each constructor call overwrites it with the
   * relation taken from its own inforesource's meta-structure.
   */
  private static IRelation newUiFragment = null;
  /**
   * The meta-inforesource root must have exactly one outgoing relation; only the assert enforces
   * this, and rs[0] is read either way.
   */
  public UiBuildHelper(IInforesource uiInforesource) throws StorageException {
    uiIrRootGen = uiInforesource.getGenerator(this).generateFromRoot();
    IInforesource uiStructure = uiInforesource.getMetaInforesource();
    IRelation[] rs = uiStructure.getRoot(this).getOutcomingRelations(this);
    assert rs.length == 1;
    newUiFragment = rs[0];
    elementCount = 0;
	}

  /**
   * Produces an "APr" element with no label or children; every entry of params is written as a
   * misc attribute under "aats".
   */
  public IConcept additionalParams(Map<String, Object> params) throws StorageException {
    return addMiscAttributes(createUiElementAndGetAttrs("APr", null, null, null, null), params);
  }

  /**
   * The limit is on the UTF-8 byte count, not the character count: a name of 128 Cyrillic letters
   * takes 256 bytes and is rejected, while 255 ASCII characters pass.
   */
  public IConcept attachment(String filename) throws StorageException, UiException {
    int fnl;
    if ((fnl = filename.getBytes(StandardCharsets.UTF_8).length) > 255) throw new UiException("Задано недопустимое имя файла (" +
            filename + "): длина его UTF-8 представления составляет " + fnl + " байт, что превышает максимально допустимые 255 байт");
    final IConceptGenerator c = createUiElement("DoB", filename, null, null, null);
	  // Walks element root -> "atrs" -> its first child, which is the "aDoB" node that
	  // createUiElementAndGetAttrs made for this element.
	  final IConcept iConcept = c.getDirectSuccessor("atrs", this).getDirectSuccessors(this)[0];
    final IConceptGenerator atrs = (IConceptGenerator) iConcept;
    // Starts the attachment with an empty Blob under "cont"; attachmentStream looks for exactly
    // this node, so attachment must run before attachmentStream on the same element.
    atrs.generateWithValue("cont", new Blob());
    return c;
  }

  /**
   * Takes the element root returned by attachment and returns a stream that writes into its "cont"
   * blob through that concept's editor.
   */
  public OutputStream attachmentStream(IConcept ie) throws StorageException {
    final IConcept iConcept0 = ie.getDirectSuccessor("atrs", this).getDirectSuccessors(this)[0];
    // The blob node is looked up by meta name "cont" under the "aDoB" node found on the line
    // above.
    final IConcept iConcept = iConcept0.getDirectSuccessorByMeta("cont", this);
    final IConceptEditor x = iConcept.getEditor(this);
    return new BlobOutputStream(x);
  }

  /**
   * Passes no MIME filter and no message to the full overload.
   */
  @Deprecated
  public IConcept upload(String name, String label, Map<String, Object> params) throws StorageException {
    return upload(name, label, null, params, null);
  }

  /**
   * Passes no MIME filter to the full overload.
   */
  public IConcept upload(String name, String label, Map<String, Object> params, String message) throws StorageException {
    return upload(name, label, null, params, message);
  }

  /**
   * Passes no message to the full overload.
   */
  @Deprecated
  public IConcept upload(String name, String label, String mime, Map<String, Object> params) throws StorageException {
    return upload(name, label, mime, params, null);
  }

  /**
   * The params map is changed in place, so the caller's map afterwards holds the added
   * "#buttonText", "#messageText" and "accept" entries; the whole map is stored as system
   * attributes of the "UpB" element.
   */
  public IConcept upload(String name, String label, String mime, Map<String, Object> params, String message) throws StorageException {
    if(params == null) params = new HashMap<String, Object>();
    params.put("#buttonText", label);
    // A message or MIME type that is null or only whitespace leaves its key out; the MIME value is
    // stored trimmed, e.g. " image/png " becomes "image/png".
    if(null != message && !"".equals(message.trim())) params.put("#messageText", message);
    if(null != mime && !"".equals(mime.trim())) params.put("accept", mime.trim());
    return createUiElement("UpB", name, null, params, null);
  }

  /**
   * The label doubles as the action value, so button("Save") sends "Save" as its action.
   */
  public IConcept button(String label) throws StorageException {
    return button(label, label);
  }

  public IConcept button(String label, String actionParamValue) throws StorageException {
    return button(label, actionParamValue, null, false, null);
  }

  /**
   * A true confirmation flag is turned into a fixed prompt text; false passes null, which params
   * drops, so no "cont" attribute is written.
   */
  public IConcept button(String label, String actionParamValue, String formId, boolean validate, boolean confirmation) throws StorageException {
    return button(label, actionParamValue, formId, validate, confirmation ? "Вы уверены?" : null);
  }

  /**
   * Made inert by an empty action and "unav" set to true; the hint is stored as the "titl" system
   * attribute.
   */
  public IConcept buttonDisabled(String label, String hint) throws StorageException {
    return goToElementRoot(createUiElementAndGetAttrs("Btn", label, params("act", "", "icon", false, "unav", true), params("titl", hint), null));
  }

  /**
   * formId and confirmationText are written only when non-null, because params drops null values;
   * validate is always written as "chck".
   */
  public IConcept button(String label, String actionParamValue, String formId, boolean validate, String confirmationText) throws StorageException {
    return goToElementRoot(createUiElementAndGetAttrs("Btn", label, params("act", actionParamValue, "fid", formId,
      "icon", false, "chck", validate, "cont", confirmationText), null, null));
  }

  /**
   * The button is marked as a reset button through the "type" system attribute rather than through
   * an action.
   */
  public IConcept reset(String label) throws StorageException {
    return goToElementRoot(createUiElementAndGetAttrs("Btn", label, params("icon", false), params("type", "reset"), null));
  }

  /**
   * The booleans are stored as the strings "yes"/"no", not as Boolean values; a hint that is an
   * IConcept is cloned into the element.
   */
  public IConcept checkbox(String label, boolean checked, boolean disabled, Object hint) throws UiException, StorageException {
  	if((hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
  	return createUiElement("Chk", label, null, params("chkd", checked ? "yes" : "no", "iavl", disabled ? "yes" : "no", "titl", hint), null);
  }

  /**
   * Same as the shorter checkbox, plus form name and value; a null name or value is left out.
   */
  public IConcept checkbox(String label, String name, String value, boolean checked, boolean disabled, Object hint) throws UiException, StorageException {
    if ((hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
    return createUiElement("Chk", label, null, params("chkd", checked ? "yes" : "no", "iavl", disabled ? "yes" : "no", "name", name, "val", value, "titl", hint), null);
  }

  /**
   * The script path is joined as agentInternalName + "/" + filename, e.g. "viewer" and "chart.js"
   * give "viewer/chart.js"; the caller's params become system attributes.
   */
  public IConcept js(String agentInternalName, String filename, int width, int height, Map<String, Object> params) throws StorageException {
    return goToElementRoot(createUiElementAndGetAttrs("JSc", null, params("file", agentInternalName + "/" + filename, "wid", width, "hei", height), params, null));
  }

  public IConcept form(IConcept... elements) throws StorageException {
  	return form(null, elements);
  }

  /**
   * The form links to each non-null element; the elements are then detached from the buffer root
   * so that they hang only under the form.
   */
  public IConcept form(String formId, IConcept... el) throws StorageException {
    IConcept form = createUiElement("Frm", null, params("fid", formId), null, el);
    detachElementsFromUiBufferRoot(el);
    return form;
  }

  /**
   * params must be non-null; unless it already holds "$running-service-id", "psid" is set to the
   * running service's inforesource code, which changes the caller's map.
   */
  public IConcept goToPage(IRunningService rs, String name, Map<String, Object> params) throws StorageException {
    if(!params.containsKey("$running-service-id")) params.put("psid", rs.getRunningServiceInforesourceCode());
    return createUiElement("Rdr", name, null, params, null);
  }

  public IConcept iconButton(Object klass, String actionOnClick, Object hint, Map<String, Object> params) throws UiException, StorageException {
    return iconButton(klass, actionOnClick, hint, null, params);
  }

  public IConcept iconButton(Object klass, String actionOnClick, Object hint, boolean confirmation, Map<String, Object> params) throws UiException, StorageException {
    return iconButton(klass, actionOnClick, hint, confirmation ? "Вы уверены?" : null, params);
  }

  public IConcept iconButton(Object klass, String actionOnClick, Object hint, String confirmationText, Map<String, Object> params) throws UiException, StorageException {
    // Because && binds tighter than ||, the exception is thrown when either klass or hint is of an
    // unsupported type.
    if (klass != null && !(klass instanceof String) && !(klass instanceof IConcept) || hint != null && !(hint instanceof String) && !(hint instanceof IConcept)) throw new UiException(wrongParameterClass);
    // The action, icon flag and confirmation go into "aBtn"; class and hint go into system
    // attributes; the caller's params become misc attributes.
    return addMiscAttributes(createUiElementAndGetAttrs("Btn", null, params("act", actionOnClick, "icon", true, "cont" , confirmationText), params("clas", klass, "titl", hint), null), params);
  }

  /**
   * Instead of a confirmation, this variant stores a prompt text ("ptxt") and the name under which
   * the entered data is sent ("pnam").
   */
  public IConcept iconButton(Object klass, String actionOnClick, Object hint, String prompt, String dataName, Map<String, Object> params) throws UiException, StorageException {
    if (klass != null && !(klass instanceof String) && !(klass instanceof IConcept) || hint != null && !(hint instanceof String) && !(hint instanceof IConcept)) throw new UiException(wrongParameterClass);
    return addMiscAttributes(createUiElementAndGetAttrs("Btn", null, params("act", actionOnClick, "icon", true, "ptxt", prompt, "pnam", dataName), params("clas", klass, "titl", hint), null), params);
  }

  public IConcept iconButtonDisabled(Object klass, Object hint) throws UiException, StorageException {
    if (klass != null && !(klass instanceof String) && !(klass instanceof IConcept) || hint != null && !(hint instanceof String) && !(hint instanceof IConcept)) throw new UiException(wrongParameterClass);
    // Disabled through an empty action, "unav" true and "conf" false; unlike the enabled icon
    // buttons it takes no misc params.
    return createUiElement("Btn", null, params("act", "", "icon", true, "conf", false, "unav", true), params("clas", klass, "titl", hint), null);
  }

  /**
   * Delegates with no hint and no confirmation.
   */
  public IConcept link(String label, Map<String, Object> params) throws UiException, StorageException {
    return link(label, null, null, params);
  }

  public IConcept link(String label, Object hint, Map<String, Object> params) throws UiException, StorageException {
    return link(label, hint, null, params);
  }

  public IConcept link(String label, Object hint, boolean confirmation, Map<String, Object> params) throws UiException, StorageException {
    return link(label, hint, confirmation ? "Вы уверены?" : null, params);
  }

  /**
   * Marked as an internal link by type "iLnk"; the link target is expected among the misc params.
   */
  public IConcept link(String label, Object hint, String confirmationText, Map<String, Object> params) throws UiException, StorageException {
    if ((hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
    return addMiscAttributes(createUiElementAndGetAttrs("Lnk", label, params("type", "iLnk", "cont", confirmationText), params("titl", hint), null), params);
  }

  public IConcept extlink(String label, Object hint, String address) throws UiException, StorageException {
    if ((hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
    // Marked as an external link by type "eLnk" with the address in "addr"; null misc params still
    // create an empty "aats" node.
    return addMiscAttributes(createUiElementAndGetAttrs("Lnk", label, params("type", "eLnk", "addr", address), params("titl", hint), null), null);
  }

  /**
   * Wraps the elements in an "Lst" container and detaches them from the buffer root.
   */
  public IConcept list(IConcept... el) throws StorageException {
  	IConcept list = createUiElement("Lst", null, null, null, el);
  	detachElementsFromUiBufferRoot(el);
  	return list;
  }

	public IConcept listbox(String label, String... values) throws StorageException {
		return listbox(label, false, null, values);
	}

	/**
	 * The stored label gets "[]" appended, e.g. "tags" becomes "tags[]"; "mcho" true allows
	 * several choices, and a null selectedValues is treated as empty.
	 */
	public IConcept listbox(String label, boolean required, String[] selectedValues, String... values) throws StorageException {
		IConceptGenerator ie = createUiElementAndGetAttrs("Sel", label + "[]", params("need", required), null, null);
		selectedValues = selectedValues == null ? new String[] {} : selectedValues;
		ie.generateWithValue("mcho", true);
		IConceptGenerator gg = ie.generateCopy("vrts");
		// One "var" child per value, in the given order; a repeated value gives a second entry,
		// and "sel" is true when the value matches any entry of selectedValues.
		for(String value : values) {
			final IConceptGenerator g = gg.generateWithName("var", value);
			g.generateWithValue("val", value);
			g.generateWithValue("sel", ParamChecker.equalsToSome(value, selectedValues));
		}
		return goToElementRoot(ie);
	}

  /**
   * Unlike the other containers, the wrapped element is not detached, so it stays linked from the
   * buffer root as well as from the anchor.
   */
  public IConcept anchor(IConcept element) throws StorageException {
    IConcept anchor = createUiElement("Anc", null, null, null, new IConcept[]{element});
    return anchor;
  }

	/**
	 * Wraps the elements in a "Blk" container and detaches them from the buffer root.
	 */
	public IConcept blocks(IConcept... el) throws StorageException {
		IConcept blocks = createUiElement("Blk", null, null, null, el);
		detachElementsFromUiBufferRoot(el);
    return blocks;
  }

	/**
	 * Wraps the elements in a "Par" container and detaches them from the buffer root.
	 */
	public IConcept paragraphs(IConcept... el) throws StorageException {
		IConcept paragraphs = createUiElement("Par", null, null, null, el);
		detachElementsFromUiBufferRoot(el);
    return paragraphs;
  }

  /**
   * Radio buttons that share a groupName form one group; "need" goes into the "aRbt" attributes,
   * and the checked state goes into system attributes as "yes"/"no".
   */
  public IConcept radiobutton(String label, boolean checked, boolean required, String groupName, String value) throws StorageException {
    return createUiElement("Rbt", label, params("need", required), params("chkd", checked ? "yes" : "no", "name", groupName, "val", value), null);
  }

	/**
	 * Adds a disabled flag ("iavl" as "yes"/"no") and an optional hint to the shorter radiobutton.
	 */
	public IConcept radiobutton(String label, boolean checked, boolean required, boolean disabled, String groupName, String value, Object hint) throws UiException, StorageException {
    if ((hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
    return createUiElement("Rbt", label, params("need", required), params("chkd", checked ? "yes" : "no", "iavl", disabled ? "yes" : "no", "name", groupName, "val", value, "titl", hint), null);
  }

  /**
   * Wraps the elements in a "Sec" container and detaches them from the buffer root.
   */
  public IConcept sec(IConcept... el) throws StorageException {
  	IConcept sec = createUiElement("Sec", null, null, null, el);
  	detachElementsFromUiBufferRoot(el);
  	return sec;
  }

  /**
   * Same as the untyped sec, with class and hint written as system attributes.
   */
  public IConcept sec(Object klass, Object hint, IConcept... el) throws UiException, StorageException {
    if ((klass != null) && !(klass instanceof IConcept) && !(klass instanceof String) || (hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
    IConcept sec = createUiElement("Sec", null, null, params("clas", klass, "titl", hint), el);
    detachElementsFromUiBufferRoot(el);
    return sec;
  }

  /**
   * Wraps the elements in a "Seq" container and detaches them from the buffer root.
   */
  public IConcept seq(IConcept... el) throws StorageException {
    IConcept seq = createUiElement("Seq", null, null, null, el);
    detachElementsFromUiBufferRoot(el);
    return seq;
  }

  /**
   * Same as the untyped seq, with class and hint written as system attributes.
   */
  public IConcept seq(Object klass, Object hint, IConcept... el) throws UiException, StorageException {
    if ((klass != null) && !(klass instanceof IConcept) && !(klass instanceof String) || (hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
    IConcept sec = createUiElement("Seq", null, null, params("clas", klass, "titl", hint), el);
    detachElementsFromUiBufferRoot(el);
    return sec;
  }

  public IConcept select(String label, String... values) throws StorageException {
  	return select(label, null, false, values);
  }

  /**
   * A single-choice list ("mcho" false); a null selectedValue becomes "", so every option compares
   * false unless a value is itself "".
   */
  public IConcept select(String label, String selectedValue, boolean disabled, String... values) throws StorageException {
  	IConceptGenerator ie = createUiElementAndGetAttrs("Sel", label, params("unav", disabled), null, null);
  	selectedValue = selectedValue == null ? "" : selectedValue;
		ie.generateWithValue("mcho", false);
		final IConceptGenerator gg = ie.generateCopy("vrts");
		// Selection needs an exact, case-sensitive match; if values repeats the selected string,
		// each copy is marked selected.
		for(String value : values) {
			final IConceptGenerator g = gg.generateWithName("var", value);
			g.generateWithValue("val", value);
			g.generateWithValue("sel", selectedValue.equals(value));
		}
    return goToElementRoot(ie);
  }

  public IConcept select(String label, IConcept... el) throws UiException, StorageException {
  	return select(label, null, el);
  }

  /**
   * This variant takes ready-made option or optgroup elements as children instead of plain strings
   * and detaches them from the buffer root.
   */
  public IConcept select(String label, Object hint, IConcept... el) throws UiException, StorageException {
    if ((hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
    IConcept select = createUiElement("Sel", label, null, params("titl", hint), el);
    detachElementsFromUiBufferRoot(el);
    return select;
  }

	/**
	 * Same as the hint variant, plus "unav" for the disabled state.
	 */
	public IConcept select(String label, Object hint, boolean disabled, IConcept... el) throws UiException, StorageException {
    if ((hint != null) && !(hint instanceof IConcept) && !(hint instanceof String)) throw new UiException(wrongParameterClass);
    IConcept select = createUiElement("Sel", label, params("unav", disabled), params("titl", hint), el);
    detachElementsFromUiBufferRoot(el);
    return select;
  }

	public IConcept optgroup(String label, IConcept... el) throws UiException, StorageException {
  	return optgroup(null, label, el);
	}
  /**
   * When klass is null, no system-attribute map is passed, so no "sats" node is created.
   */
  public IConcept optgroup(Object klass, String label, IConcept... el) throws UiException, StorageException {
  	if((klass != null) && !(klass instanceof IConcept) && !(klass instanceof String))  throw new UiException(wrongParameterClass);
  	IConcept optgroup = createUiElement("Grp", label, null, klass != null ? params("clas", klass) : null, el);
    detachElementsFromUiBufferRoot(el);
    return optgroup;
  }

  /**
   * Value and selected state are written as misc attributes, where the Boolean is stored by its
   * toString form "true"/"false".
   */
  public IConcept option(String label, String value, Object hint, boolean selected) throws UiException, StorageException {
    if ((hint != null) && !(hint instanceof String) && !(hint instanceof IConcept)) throw new UiException(wrongParameterClass);
    return addMiscAttributes(createUiElementAndGetAttrs("Opt", label, null, params("titl", hint), null), params("val", value, "sel", selected));
  }

  /**
   * Delegates with selected set to false.
   */
  public IConcept option(String label, String value, Object hint) throws UiException, StorageException {
    return option(label, value, hint, false);
  }

  public IConcept space() throws StorageException {
    return createUiElement("Spc", null, null, null, null);
  }

  /**
   * Delegates with no hint.
   */
  public IConcept text(Object text) throws StorageException, UiException {
    return text(text, null);
  }

  /**
   * Throws only when hint is non-null and not a String, is not an IConcept paired with a null
   * text, and text is neither a String nor an IConcept; e.g. text "x" with any hint passes.
   */
  public IConcept text(Object text, Object hint) throws StorageException, UiException {
    if ((hint != null) && !(hint instanceof String) && !((text == null) && (hint instanceof IConcept)) && !(text instanceof String) && !(text instanceof IConcept)) throw new UiException(wrongParameterClass);
    // The text goes into the "aLbl" attributes, cloned if it is an IConcept; a null text writes no
    // "text" attribute.
    return createUiElement("Lbl", null, params("text", text), params("titl", hint), null);
  }

  public IConcept textfield(String label) throws StorageException {
  	return textfield(label, null, false, false, false, false);
  }

  public IConcept textfield(String label, String text) throws StorageException {
  	return textfield(label, text, false, false, false, false);
  }

  public IConcept textfield(String label, String text, boolean required, boolean disabled) throws StorageException {
  	return textfield(label, text, false, required, disabled, false);
  }

	public IConcept textfield(String label, String text, boolean required, boolean disabled, boolean focused) throws StorageException {
		return textfield(label, text, false, required, disabled, focused);
  }

	public IConcept textfield(String label, String text, boolean required) throws StorageException {
  	return textfield(label, text, false, required, false, false);
  }

	/**
	 * Shared body for text fields and text areas; "mlin" tells the two apart, and a null text is
	 * left out.
	 */
	private IConcept textfield(String label, String text, boolean multiline, boolean required, boolean disabled, boolean focused) throws StorageException {
  	return createUiElement("Txt", label, params("text", text, "mlin", multiline, "need", required, "unav", disabled, "afoc", focused), null, null);
	}

  /**
   * Calls the shared textfield with multiline set to true.
   */
  public IConcept textarea(String label) throws StorageException {
  	return textfield(label, null, true, false, false, false);
  }

  public IConcept textarea(String label, String text, boolean required) throws StorageException {
  	return textfield(label, text, true, required, false, false);
  }

	public IConcept textarea(String label, String text, boolean required, boolean focused) throws StorageException {
  	return textfield(label, text, true, required, false, focused);
  }

  /**
   * The article label doubles as the visible title.
   */
  public IConcept wikilink(String articleLabel) throws StorageException {
    return wikilink(articleLabel, articleLabel, null);
  }

  public IConcept wikilink(String articleLabel, String visibleTitle) throws StorageException {
    return wikilink(articleLabel, visibleTitle, null);
  }

  public IConcept wikilink(String articleLabel, Map<String, Object> params) throws StorageException {
    return wikilink(articleLabel, articleLabel, params);
  }

  /**
   * Marked as a wiki link by type "wLnk"; the article label is stored as "link" and the visible
   * title as the element's label.
   */
  public IConcept wikilink(String articleLabel, String visibleTitle, Map<String, Object> params) throws StorageException {
    return addMiscAttributes(createUiElementAndGetAttrs("Lnk", visibleTitle, params("type", "wLnk", "link", articleLabel), null, null), params);
  }

  public IConcept vertsplit(IConcept left, IConcept right) throws StorageException {
		return split(left, right, true);
	}

	public IConcept horsplit(IConcept up, IConcept bottom) throws StorageException {
		return split(up, bottom, false);
	}

	/**
	 * "ori" true means a vertical split (side by side); the two parts become the element's
	 * children in the given order and are detached from the buffer root.
	 */
	public IConcept split(IConcept first, IConcept second, boolean isVertical) throws StorageException {
  	IConcept split = createUiElement("Sep", null, params("ori", isVertical), null, new IConcept[]{first, second});
		detachElementsFromUiBufferRoot(first, second);
		return split;
	}

  public IConcept irtable(IConcept head, Map<String, Object> params) throws StorageException {
    // Tagged with the fixed class "table-representation" as a system attribute.
    IConceptGenerator ie = createUiElementAndGetAttrs("IrT", null, null, params("clas", "table-representation"), null);
    // The head concept is linked, not cloned, so the table points at the given inforesource
    // concept itself.
    ie.generateLink("инфоресурс", head);
    return addMiscAttributes(ie, params);
  }

  public IConcept table(IConcept... rows) throws StorageException, UiException {
    // Defaults: left alignment, border 1, no frame, black border on white, padding "0" and spacing
    // 0 (both written), and height/width "0" (both left out).
    return table(null, "left", 1, false, black, white, "0", 0, "0", "0", rows);
  }

  public IConcept table(String hint, String hAlign, int border, boolean showFrame, Color borderColor, Color backColor,
                        String cellPadding, int cellSpacing, String height, String width, IConcept... rows) throws StorageException, UiException {
	// The check is case-insensitive through Locale.ROOT upper-casing, so "Center" passes and is
	// stored as given.
	if(!ParamChecker.equalsToSome(hAlign.toUpperCase(Locale.ROOT), new String[]{"CENTER", "LEFT", "RIGHT"}))
        	throw new UiException("Значение параметра hAlign должно быть одной их строковых констант: center, left, right");
    // Each of these strings must be non-null and an integer, optionally ending in "%"; anything
    // else raises UiException before any element is created.
    int intCellPadding = checkAndGetInt("cellPadding", cellPadding);
    int intHeight = checkAndGetInt("height", height);
    int intWidth = checkAndGetInt("width", width);
    // Colours are written as lowercase hex, e.g. Color(255, 128, 0) gives "#ff8000"; padding keeps
    // the caller's original string (so "10%" stays "10%") when its number is 0 or more, and height
    // and width are kept only when their number is at least 1.
    return goToElementRoot(createUiElementAndGetAttrs("Tbl", null, params(
            "alig", hAlign, "bord", border,
            "boco", String.format("#%02x%02x%02x", borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue()),
            "baco", String.format("#%02x%02x%02x", backColor.getRed(), backColor.getGreen(), backColor.getBlue()),
            "cpad", intCellPadding >= 0 ? cellPadding : null,
            "cspc", cellSpacing >= 0 ? cellSpacing : null,
            "heit", intHeight >= 1 ? height : null,
            "widt", intWidth >= 1 ? width : null,
            "fram",showFrame
            ), params("titl", hint), rows));
  }

  /**
   * Defaults: left and middle alignment, black border and white background.
   */
  public IConcept row(IConcept... cells) throws StorageException, UiException {
    return row(null, "left", "middle", black, white, cells);
  }

  public IConcept row(String hint, String hAlign, String vAlign, Color borderColor, Color backColor, IConcept... cells) throws StorageException, UiException {
    // An empty cell list is rejected before any validation or element creation.
    if (cells.length == 0) throw new UiException("В строке таблицы не заданы ячейки, необходимо задать не менее 1 ячейки");
    if(!ParamChecker.equalsToSome(hAlign.toUpperCase(Locale.ROOT), new String[]{"CENTER", "LEFT", "RIGHT"}))
      throw new UiException("Значение параметра hAlign должно быть одной их строковых констант: center, left, right");
    if(!ParamChecker.equalsToSome(vAlign.toUpperCase(Locale.ROOT), new String[]{"MIDDLE", "TOP", "BOTTOM", "BASELINE"}))
      throw new UiException("Значение параметра vAlign должно быть одной их строковых констант: middle, top, bottom, baseline");
    // The cells become the row's children, but they are not detached from the buffer root.
    return goToElementRoot(createUiElementAndGetAttrs("Row", null, params(
      "alig", hAlign, //Sets inner cell text horizontal alignment
      "valg", vAlign, //Sets inner cell text vertical alignment
      "baco", String.format("#%02x%02x%02x", backColor.getRed(), backColor.getGreen(), backColor.getBlue()),
      "boco", String.format("#%02x%02x%02x", borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue())
    ), params("titl", hint), cells));
  }

  public IConcept cell(IConcept uiElem) throws StorageException, UiException {
    // Defaults: left/top alignment, black border on white, not a header, no height or width,
    // wrapping allowed.
    return cell(null, "left", "top", black, white, false, "0", "0", false, uiElem);
  }

  public IConcept cell(String hint, String hAlign, String vAlign, Color borderColor, Color backColor, boolean isHeader, String height, String width, boolean noWrap, IConcept uiElem) throws StorageException, UiException {
    if (!ParamChecker.equalsToSome(hAlign.toUpperCase(Locale.ROOT), new String[]{"CENTER", "LEFT", "RIGHT"}))
      throw new UiException("Значение параметра hAlign должно быть одной их строковых констант: center, left, right");
    if(!ParamChecker.equalsToSome(vAlign.toUpperCase(Locale.ROOT), new String[]{"MIDDLE", "TOP", "BOTTOM", "BASELINE"}))
      throw new UiException("Значение параметра vAlign должно быть одной их строковых констант: middle, top, bottom, baseline");
    // A "0" height or width passes validation but is then left out, because only values of 1 or
    // more are written.
    int intHeight = checkAndGetInt("height", height);
    int intWidth = checkAndGetInt("width", width);
    // The single wrapped element is linked as the cell's child and, like the row's cells, is not
    // detached from the buffer root.
    return goToElementRoot(createUiElementAndGetAttrs("Cel", null, params(
      "alig", hAlign, //Sets inner cell text horizontal alignment
      "valg", vAlign, //Sets inner cell text vertical alignment
      "baco", String.format("#%02x%02x%02x", backColor.getRed(), backColor.getGreen(), backColor.getBlue()),
      "boco", String.format("#%02x%02x%02x", borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue()),
      "heit", intHeight >= 1 ? height : null,
      "widt", intWidth >= 1 ? width : null,
      "head", isHeader,
      "nwrp", noWrap
    ), params("titl", hint), new IConcept[]{uiElem}));
  }

  public IConcept tag(String name, Map<String, Object> params) throws StorageException {
    // The cast picks the varargs overload with a null array, so no "iels" node is created and
    // detaching does nothing.
    return tag(name, params, (IConcept[])null);
  }

  /**
   * The tag name is stored as "name" in the "aTag" attributes, params become misc attributes, and
   * the sub-elements are detached from the buffer root afterwards.
   */
  public IConcept tag(String name, Map<String, Object> params, IConcept... subElements) throws StorageException {
    IConceptGenerator ie = createUiElementAndGetAttrs("Tag", null, null, null, subElements);
    ie.generateWithValue("name", name);
    IConcept tag = addMiscAttributes(ie, params);
    detachElementsFromUiBufferRoot(subElements);
    return tag;
  }

  /**
   * The script text is stored as the "text" attribute of an "Scr" element.
   */
  public IConcept script(String text) throws StorageException {
    return createUiElement("Scr", null, params("text", text), null, null);
  }

  public IConcept datetime(String label/*may be null*/) throws StorageException {
    return datetime(label, null, false);
  }

  /**
   * A null value is left out by params, so the field starts empty; the same holds for date and
   * time.
   */
  public IConcept datetime(String label/*may be null*/, Date value, boolean disabled) throws StorageException {
    return createUiElement("Dtl", label, params("val", value, "unav", disabled), null, null);
  }

  public IConcept date(String label/*may be null*/) throws StorageException {
    return date(label, null, false);
  }

  /**
   * Same layout as datetime, under type "Dat".
   */
  public IConcept date(String label/*may be null*/, Date value, boolean disabled) throws StorageException {
    return createUiElement("Dat", label, params("val", value, "unav", disabled), null, null);
  }

  public IConcept time(String label/*may be null*/) throws StorageException {
    return time(label, null, false);
  }

  /**
   * Same layout as datetime, under type "Tme".
   */
  public IConcept time(String label/*may be null*/, Date value, boolean disabled) throws StorageException {
    return createUiElement("Tme", label, params("val", value, "unav", disabled), null, null);
  }

  public IConcept realfield(String label) throws StorageException {
  	return realfield(label, null, false, false);
  }
  public IConcept realfield(String label, String value, boolean disabled) throws StorageException {
    return realfield(label, value, disabled, false);
  }

  /**
   * The value is passed as a string and written as given; required maps to "need" and disabled to
   * "unav".
   */
  public IConcept realfield(String label, String value, boolean disabled, boolean required) throws StorageException {
    return createUiElement("Num", label, params("val", value, "unav", disabled, "need", required), null, null);
  }

  public IConcept intfield(String label) throws StorageException {
  	return intfield(label, null, false, false);
  }
  public IConcept intfield(String label, String value, boolean disabled) throws StorageException {
  	return intfield(label, value, disabled, false);
  }

  /**
   * Same attribute layout as realfield, under type "Int".
   */
  public IConcept intfield(String label, String value, boolean disabled, boolean required) throws StorageException {
    return createUiElement("Int", label, params("val", value, "unav", disabled, "need", required), null, null);
  }

	public IConcept unfolder(String title, IConcept subElement) throws StorageException {
		return unfolder(title, false, subElement);
	}

	/**
	 * The title goes into the "aDet" attributes, not into the label, and the wrapped element is
	 * not detached from the buffer root.
	 */
	public IConcept unfolder(String title, boolean opened, IConcept subElement) throws StorageException {
		return createUiElement("Det", null, params("titl", title, "open", opened), null, new IConcept[]{subElement});
	}

  /**
   * Reuses the element's existing "sats" node or creates one, so repeated decoration adds to a
   * single system-attribute group.
   */
  private IConcept decorateWithAttr(String name, Object value, IConcept element) throws StorageException {
    IConceptGenerator elementGen = element.getGenerator(this);
    IConceptGenerator sysAttrs = (IConceptGenerator) elementGen.getDirectSuccessor("sats", this);
    if(sysAttrs == null)
      sysAttrs = elementGen.generateCopy("sats");
    // Numbers go to "nval", concepts are cloned into "val", and everything else is stored raw in
    // "val"; the int overloads below pass strings, so width(300, el) stores "300" under "val".
    if(value instanceof Number)
      sysAttrs.generateWithName("atr", name).generateWithValue("nval", value);
    else if(value instanceof IConcept)
      sysAttrs.generateWithName("atr", name).generateWithClonedValue("val", (IConcept) value);
    else
      sysAttrs.generateWithName("atr", name).generateWithValue("val", value);
    return element;
  }

  /**
   * Sets the element's class system attribute after the same type check the builders use.
   */
  public IConcept klass(Object klass, IConcept element) throws UiException, StorageException {
    if (klass != null && !(klass instanceof IConcept) && !(klass instanceof String)) throw new UiException(wrongParameterClass);
    return decorateWithAttr("clas", klass, element);
  }

  /**
   * Stores the id under the "id" system attribute.
   */
  public IConcept id(String id, IConcept element) throws StorageException {
    return decorateWithAttr("id", id, element);
  }

  /**
   * The pixel count is converted to a string before storing.
   */
  public IConcept width(int widthInPixel, IConcept element) throws StorageException {
    return decorateWithAttr(WIDTH_ATTRIBUTE, Integer.toString(widthInPixel), element);
  }

  /**
   * Takes the width as text, so units such as "50%" can be stored.
   */
  public IConcept width(String width, IConcept element) throws StorageException {
    return decorateWithAttr(WIDTH_ATTRIBUTE, width, element);
  }

  /**
   * The pixel count is converted to a string before storing.
   */
  public IConcept height(int heightInPixel, IConcept element) throws StorageException {
    return decorateWithAttr(HEIGHT_ATTRIBUTE, Integer.toString(heightInPixel), element);
  }

  /**
   * Takes the height as text, so units such as "50%" can be stored.
   */
  public IConcept height(String height, IConcept element) throws StorageException {
    return decorateWithAttr(HEIGHT_ATTRIBUTE, height, element);
  }

  /**
   * The pixel count is converted to a string before storing.
   */
  public IConcept splitPosition(int splitInPixel, IConcept element) throws StorageException {
    return decorateWithAttr(SPLIT_POSITION_ATTRIBUTE, Integer.toString(splitInPixel), element);
  }

  /**
   * Takes the split position as text, so forms other than a pixel count can be stored.
   */
  public IConcept splitPosition(String split, IConcept element) throws StorageException {
    return decorateWithAttr(SPLIT_POSITION_ATTRIBUTE, split, element);
  }

  // Returns a map to be used as parameters for other methods from the argument list consisting of key-value pairs; null values are skipped
  public Map<String, Object> params(Object... objs) {
    // Keys sit at even indexes and values at the odd ones after them; e.g. params("a", 1, "b",
    // null, "c", false) yields {a=1, c=false}, since false is not null and is kept.
    assert objs.length % 2 == 0;
    final Map<String, Object> result = new HashMap<String, Object>(objs.length / 2);
    for(int i = 0; i < objs.length; i += 2) {
      final Object p = objs[i + 1];
      if(p != null) result.put(objs[i].toString(), p);
    }
    return result;
  }

//---- Техника - сервисные методы ----//

	private IConceptGenerator createUiElementAndGetAttrs(String type, String label, Map<String, Object> attrs, Map<String, Object> sysAttrs, IConcept[] subElements) throws StorageException {
		// Each call copies the fragment relation under the buffer root, so the new element starts
		// out linked from the root until a container detaches it.
		final IConceptGenerator i = uiIrRootGen.generateCopy(newUiFragment);
		elementCount++;
		// A null label writes no "labl" node, which is how the unlabeled containers are built.
		if (label != null) i.generateWithValue("labl", label);
		if ((subElements != null) && (subElements.length > 0)) {
      IConceptGenerator igels = i.generateCopy("iels");
      // Null entries in subElements are skipped; children are linked, not copied, so the same
      // concept can be placed inside a container.
      for(IConcept el : subElements)  if(el != null) igels.generateLink("IfEl", el);
		}
		if ((sysAttrs != null) && !sysAttrs.isEmpty()) addAttributesInConcept(sysAttrs, i.generateCopy("sats"));
		// The type-specific node is named "a" plus the type code, e.g. "Btn" gives "aBtn"; it is
		// created even when attrs is empty, because goToElementRoot climbs from it.
		IConceptGenerator attrsCg = i.generateCopy("atrs").generateCopy("a" + type);
		if ((attrs != null) && (attrs.size() > 0)) {
			for (Map.Entry<String, Object> entry : attrs.entrySet()) {
        final Object v = entry.getValue();
        // Concept values are cloned, any CharSequence is stored as a String, and other values such
        // as Boolean, Integer or Date are passed as they are.
        if(v instanceof IConcept) attrsCg.generateWithClonedValue(entry.getKey(), (IConcept)v);
        else if(v instanceof CharSequence) attrsCg.generateWithValue(entry.getKey(), v.toString());
			  else attrsCg.generateWithValue(entry.getKey(), v);
      }
		}
		// The "a<type>" node is returned rather than the element root, so callers can add more
		// attributes before climbing back with goToElementRoot.
		return attrsCg;
	}

  /**
   * Only Long values are stored numerically under "nval"; Integer and all other non-concept values
   * are stored by their toString form, so each value must be non-null.
   */
  private void addAttributesInConcept(Map<String, Object> sysAttrs, IConceptGenerator ieAttrs) throws StorageException {
    if ((sysAttrs != null) && (sysAttrs.size() > 0)) {
      for (Map.Entry<String, Object> entry : sysAttrs.entrySet()) {
        Object val = entry.getValue();
        if (val instanceof Long) {
          ieAttrs.generateWithName("atr", entry.getKey()).generateWithValue("nval", val);
        } else {
          if (val instanceof IConcept) ieAttrs.generateWithName("atr", entry.getKey()).generateWithClonedValue("val", (IConcept) val);
          else ieAttrs.generateWithName("atr", entry.getKey()).generateWithValue("val", val.toString());
        }
      }
    }
  }

    /**
     * Always creates an "aats" node under the type node, even when params is null or empty, then
     * returns the element root.
     */
    private IConcept addMiscAttributes(IConceptGenerator ie, Map<String, Object> params) throws StorageException {
			addAttributesInConcept(params, ie.generateCopy("aats"));
			return goToElementRoot(ie);
    }

  /**
   * Climbs two levels, "a<type>" to "atrs" to the element, each time following the first incoming
   * relation; it relies on that relation leading back up the tree.
   */
  private IConceptGenerator goToElementRoot(IConcept el) throws StorageException {
    return (IConceptGenerator) el.getIncomingRelations(this)[0].getBegin().getIncomingRelations(this)[0].getBegin();
  }

  /**
   * Same as createUiElementAndGetAttrs, but returns the element root instead of its type-specific
   * attribute node.
   */
  private IConceptGenerator createUiElement(String type, String label, Map<String, Object> attrs, Map<String, Object> sysAttrs, IConcept[] subElements) throws StorageException {
    return goToElementRoot(createUiElementAndGetAttrs(type, label, attrs, sysAttrs, subElements));
  }

	// Removes the elements' links from the buffer root so that they can be connected elsewhere in the hierarchy
  private void detachElementsFromUiBufferRoot(IConcept... elements) throws StorageException {
    // Both a null array and null entries are skipped; an element that has no relation from the
    // buffer root is left alone.
    if(elements != null) for(IConcept el : elements) {
      IRelation rel;
      if(el != null && (rel = uiIrRootGen.getOutcomingRelation(el, this)) != null) rel.delete(this);
    }
  }

	/**
	 * Returns the running count of elements created, less those passed to removeUiElements.
	 */
	public int getElementCount() {
		return elementCount;
	}

	/**
	 * Upper bound for the element counter; maxUISizeReached compares against it.
	 */
	private static final int maxUIElementsCount = 4000;

	/**
	 * The test is strictly greater than, so 4000 elements are still within the limit and the
	 * 4001st makes this true.
	 */
	public boolean maxUISizeReached() {
		return elementCount > maxUIElementsCount;
	}

	/**
	 * Detaches the given elements from the buffer root and lowers the counter by the array length,
	 * nulls included.
	 */
	public void removeUiElements(IConcept... uiElements) throws StorageException {
		if(uiElements != null) {
			detachElementsFromUiBufferRoot(uiElements);
			elementCount -= uiElements.length;
		}
	}

  /**
   * One trailing "%" is stripped before parsing, so "50%" gives 50 and "120" gives 120; "-5"
   * parses to -5; other text such as "abc" or "5px" raises UiException.
   */
  private int checkAndGetInt(String name, String value) throws UiException {
    String tempStrVal = value;
    int intVal = 0;
    if (value.endsWith("%")) tempStrVal = value.substring(0, value.length() - 1);
    try {
      intVal = Integer.parseInt(tempStrVal);
    } catch (NumberFormatException ex) {
      throw new UiException("Указано недопустимое значение для " + name + " - должно быть целое положительное число или процент");
    }
    return intVal;
  }
}
