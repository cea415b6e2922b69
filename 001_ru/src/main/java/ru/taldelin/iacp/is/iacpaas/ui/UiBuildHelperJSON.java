/*
 * Builds a tree of mjson objects that describes a user interface. Each public j-method turns its
 * arguments into one element object through jcreateUiElement. That object gets a "type" code, an
 * optional "labl", children under "iels", and two attribute objects, "atrs" and "sats", filled
 * from maps made by params. Composite builders such as jform, jsec, jtable, row and cell take
 * already built elements as children, so callers build the leaves first and nest them upward.
 * Decorators such as jklass, jid and jwidth add keys to the "sats" object of an existing element,
 * and several builders add a third object, "aats", from maps the caller supplies.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * The counter only grows, so getElementCount reports the total across every build made with the
 * same instance.
 */
public class UiBuildHelperJSON {
	
	/** element counter */
	private int elementCount = 0;
	
	/**
	 * Shared message for every UiException raised when a klass or hint argument is neither null, a
	 * String nor an IConcept.
	 */
	private static final String 
		wrongParameterClass = "Parameter klass and/or hint must be either null or of class String or IConcept"
		;
	/**
	 * Threshold for jmaxUISizeReached, which turns true only once the count exceeds it, that is at
	 * the 4001st element.
	 */
	private static final int maxUIElementsCount = 4000;
	/**
	 * One generator shared by all instances supplies the "id" of each script element from jjs; ids
	 * are random longs, so two calls can in principle get the same one.
	 */
	private static final Random randomJsIdGenerator = new Random();
	
	/**
	 * Confirmation text sent under "cont" when a caller passes promptUser as true instead of its
	 * own prompt text.
	 */
	private static final String confDefaultMsg = "Вы уверены?";
	
	
	/**
	 * Default border and background colours for jtable; row and cell declare local copies with the
	 * same values.
	 */
	private static final Color
		white = new Color(255, 255, 255)
		, black = new Color(0, 0, 0)
		;
	
	/**
	 * Wraps the given map as the "aats" object of an otherwise empty element of type "APr"; a null
	 * map yields an empty "aats".
	 */
	public Json jadditionalParams( Map<String,Object> params ) {
		Json ie = jcreateUiElement( "APr", null, null, null, null );
		jaddAdditionalAttributes( ie, params );
		return ie;
	}
	
	public Json jupload( String name, String label, String message, Map<String,Object> params ) {
		return jupload( name, label, message, null, params );
	}
	
	/**
	 * Writes the button text, a non-blank message and a trimmed non-blank MIME type into the
	 * caller's map, so a passed map is changed in place, for example " image/png " is stored as
	 * "image/png". With a null map a new one is used. The whole map becomes sats, while name is
	 * the element label.
	 */
	public Json jupload( String name, String label, String message, String mime, Map<String,Object> params ) {
		if( null == params )
			params = new HashMap<>();
		params.put( "#buttonText", label );
		
		if( null != message && !"".equals(message.trim()) )
			params.put( "#messageText", message );
		
		if( null != mime && !"".equals(mime.trim()) )
			params.put( "accept", mime.trim() );
		
		return jcreateUiElement( "UpB", name, null, params, null );
	}
	
	/**
	 * Marks the button with "unav" true and an empty action; the hint is stored as "titl" among
	 * atrs, not in sats as the icon buttons do.
	 */
	public Json jbuttonDisabled( String label, String hint ) {
		return jcreateUiElement( "Btn", label, 
				params( "act", "", "icon", false, "titl", hint, "unav", true ), null, null );
	}
	
	/**
	 * The label doubles as the action parameter, so jbutton("Save") sends "act" as "Save".
	 */
	public Json jbutton( String label ) {
		return jbutton( label, label );
	}
	
	public Json jbutton( String label, String actionParameter ) {
		return jbutton( label, actionParameter, null, false, false );
	}
	
	/**
	 * A true promptUser selects confDefaultMsg as the prompt; false gives null, which params
	 * drops, so no "cont" key is written.
	 */
	public Json jbutton( String label, String actionParameter, String formId, boolean clientSideValidation, boolean promptUser ) {
		return jbutton( label, actionParameter, formId, clientSideValidation, promptUser ? confDefaultMsg : null );
	}
	/**
	 * A null formId or promptText is left out of atrs by params, while "icon" false and "chck" are
	 * always written.
	 */
	public Json jbutton( String label, String actionParameter, String formId, boolean clientSideValidation, String promptText ) {
		return jcreateUiElement( "Btn", label, 
			params( "act", actionParameter, "fid", formId, "icon", false, "chck", clientSideValidation, "cont", promptText ),
			null, null );
	}
	
	/**
	 * Unlike the other buttons, the reset button carries its "type" in sats and has no action.
	 */
	public Json jreset( String label ) {
		return jcreateUiElement( "Btn", label, 
			params( "icon", false ), params( "type", "reset" ), null );
	}
	
	/**
	 * The hint check runs before anything is built, so a rejected hint leaves the counter
	 * unchanged. All values, the hint included, go into atrs.
	 */
	public Json jcheckbox( String label, boolean checked, boolean disabled, Object hint ) throws UiException {
		if( hint != null && !(hint instanceof IConcept || hint instanceof String) ) 
			throw new UiException( wrongParameterClass );
		return jcreateUiElement( "Chk", label, null,
			params( "chkd", checked, "iavl", disabled, "titl", hint ), null );
	}
	
	/**
	 * Same check as the shorter overload; name and value are added to atrs, each omitted when
	 * null.
	 */
	public Json jcheckbox( String label, String name, String value, boolean checked, boolean disabled, Object hint ) 
		throws UiException
	{
		if( hint != null && !(hint instanceof IConcept || hint instanceof String) ) 
			throw new UiException( wrongParameterClass );
		return jcreateUiElement( "Chk", label, null, 
			params( "chkd", checked, "iavl", disabled, "name", name, "val", value, "titl", hint ), null );
	}
	
	/**
	 * The file path joins agent name and file name with a slash, e.g. "a" and "main.js" give
	 * "a/main.js". Width, height and a fresh random long id go to atrs, and the caller's params
	 * become sats.
	 */
	public Json jjs( String agentInternalName, String filename, int width, int height, Map<String,Object> params ) {
		return jcreateUiElement( "JSc", null, 
			params( "file", agentInternalName + "/" + filename, "wid", width, "hei", height, "id", randomJsIdGenerator.nextLong() ), 
			params, null );
	}
	
	public Json jform( Json... elements ) {
		return jform( null, elements );
	}
	
	/**
	 * A null formId is dropped, giving an empty atrs; null entries among elements are skipped by
	 * jcreateUiElement.
	 */
	public Json jform( String formId, Json... elements ) {		
		return jcreateUiElement( "Frm", null, params( "fid", formId ), null, elements );
	}
	
	public Json jiconButton( Object klass, String actionParameter, Object hint, Map<String,Object> params ) throws UiException
	{
		return jiconButton( klass, actionParameter, hint, false, params );
	}
	
	public Json jiconButton( Object klass, String actionParameter, Object hint, boolean promptUser, Map<String,Object> params ) 
		throws UiException
	{
		return jiconButton( klass, actionParameter, hint, promptUser ? confDefaultMsg : null, params ); 
	}
	
	/**
	 * Both klass and hint must pass the type check before any element is created. klass and hint
	 * go into sats, the action and prompt into atrs, and params into aats.
	 */
	public Json jiconButton( Object klass, String actionParameter, Object hint, String promptText, 
			Map<String,Object> params ) 
			throws UiException
	{
		if( ( klass == null || klass instanceof String || klass instanceof IConcept ) 
		&&  ( hint == null || hint instanceof String || hint instanceof IConcept ) )
		{
			Json 
				ie = jcreateUiElement( "Btn", null, 
					params( "act", actionParameter, "icon", true, "cont", promptText ), 
					params( "clas", klass, "titl", hint ), null );
			jaddAdditionalAttributes( ie, params );
			return ie;
		}
		else
			throw new UiException( wrongParameterClass );
		
	}
	
	/**
	 * Differs from the previous overload by writing the prompt under "ptxt", with
	 * promptResponseVariableName under "pnam", instead of "cont".
	 */
	public Json jiconButton( Object klass, String actionParameter, Object hint, String promptText, 
			String promptResponseVariableName, Map<String,Object> params ) 
			throws UiException
	{
		if( ( klass == null || klass instanceof String || klass instanceof IConcept ) 
		&&  ( hint == null || hint instanceof String || hint instanceof IConcept ) )
		{
			Json 
				ie = jcreateUiElement( "Btn", null, 
					params( "act", actionParameter, "icon", true, 
					"ptxt", promptText, "pnam", promptResponseVariableName ), 
					params( "clas", klass, "titl", hint ), null );
			jaddAdditionalAttributes( ie, params );
			return ie;
		}
		else
			throw new UiException( wrongParameterClass );
	}
	
	/**
	 * Besides "unav" true this sends "conf" false, a key no other builder here writes, and an
	 * empty action.
	 */
	public Json jiconButtonDisabled( Object klass, Object hint ) throws UiException {
		if( ( klass == null || klass instanceof String || klass instanceof IConcept ) 
		&&  ( hint == null || hint instanceof String || hint instanceof IConcept ) )
		{
			return jcreateUiElement( "Btn", null, 
				params( "act", "", "icon", true, "conf", false, "unav", true ), 
				params( "clas", klass, "titl", hint ), null );
		}
		else
			throw new UiException( wrongParameterClass );
	}
	
	public Json jlink( String label, Map<String,Object> params ) throws UiException {
		return jlink( label, null, params );
	}
	
	public Json jlink( String label, Object hint, Map<String,Object> params ) throws UiException {
		return jlink( label, hint, false, params );
	}
	
	public Json jlink( String label, Object hint, boolean promptUser, Map<String,Object> params ) throws UiException {
		return jlink( label, hint, promptUser ? confDefaultMsg : null, params );
	}
	
	/**
	 * The hint is validated first. The atrs "type" value "iLnk" separates this link from "eLnk" in
	 * jextlink and "wLnk" in jwikilink, which all share the element type "Lnk"; params become
	 * aats.
	 */
	public Json jlink( String label, Object hint, String promptText, Map<String,Object> params ) 
		throws UiException 
	{
		if( hint instanceof IConcept || hint instanceof String || null == hint ) {
			Json ie = jcreateUiElement( "Lnk", label, params( "type", "iLnk", "cont", promptText ), params( "titl", hint ), null );
			jaddAdditionalAttributes( ie, params );
			return ie;
		} else
			throw new UiException( wrongParameterClass );
	}
	
	/**
	 * The address goes to atrs as "addr"; with no params, aats is still written as an empty
	 * object.
	 */
	public Json jextlink( String label, Object hint, String address ) throws UiException {
		if( hint instanceof IConcept || hint instanceof String || null == hint ) {
			Json ie = jcreateUiElement( "Lnk", label, 
				params( "type", "eLnk", "addr", address ), params( "titl", hint ), null );
			jaddAdditionalAttributes( ie, null );
			return ie;
		} else
			throw new UiException( wrongParameterClass );
	}
	
	/** Создаёт список */
	public Json jlist( Json... elements ) {
		return jcreateUiElement( "Lst", null, null, null, elements );
	}
	
	/** Создаёт множественый select формы */ 
	public Json jlistbox( String label, String... values ) {
		return jlistbox( label, false, null, values );
	}
	
	/**
	 * The element label is the given label with "[]" appended, e.g. "tags" becomes "tags[]". atrs
	 * always exists here because jcreateUiElement always creates it, so the at("atrs") calls find
	 * it.
	 */
	public Json jlistbox( String label, boolean required, String[] selectedValues, String... values ) {
		Json ie = jcreateUiElement( "Sel", label+"[]", params( "need", required ), null, null );

		// A null selection is replaced by an empty array, so no variant gets "sel" true.
		if( selectedValues == null )
			selectedValues = new String[0];
		//множественный выбор
		ie.at( "atrs" ).set( "mcho", true );
		
		//варианты
		Json variants = Json.array();
		ie.at( "atrs" ).set( "vrts", variants );
		// Each value becomes a {val, sel} object, kept in input order. sel holds whether
		// ParamChecker.equalsToSome finds the value among selectedValues, so several variants can
		// be selected.
		for( String value : values ) {			
			Json var = Json.object();
			var.set( "val", value );
			var.set( "sel", ParamChecker.equalsToSome( value, selectedValues ) );  
			variants.add( var );
		}
		
		return ie;
	}
	
	/**
	 * Wraps a single element; a null element yields an anchor whose "iels" array is empty.
	 */
	public Json janchor( Json element ) {
		return jcreateUiElement( "Anc", null, null, null, new Json[]{ element } );
	}
	
	public Json jblocks( Json... elements ) {
		return jcreateUiElement( "Blk", null, null, null, elements );
	}
	
	public Json jparagraphs( Json... elements ) {
		return jcreateUiElement( "Par", null, null, null, elements );
	}
	
	/**
	 * required goes to atrs as "need", while the checked state, group name and value go to sats.
	 */
	public Json jradiobutton( String label, boolean checked, boolean required, String groupName, String value ) {
		return jcreateUiElement( "Rbt", label, params( "need", required ),
				params( "chkd", checked, "name", groupName, "val", value ), null );
	}
	
	/**
	 * This overload also carries "iavl" for disabled and the validated hint, both in sats.
	 */
	public Json jradiobutton( String label, boolean checked, boolean required, boolean disabled, String groupName, 
		String value, Object hint ) 
		throws UiException 
	{
		if( hint instanceof IConcept || hint instanceof String || null == hint ) 
			return jcreateUiElement( "Rbt", label, params( "need", required ),
				params( "chkd", checked, "iavl", disabled, "name", groupName, "val", value, "titl", hint ), 
				null );
		else
			throw new UiException( wrongParameterClass );
	}
	
	public Json jsec( Json... elements ) {
		return jcreateUiElement( "Sec", null, null, null, elements );
	}
	
	/**
	 * klass and hint are validated and placed in sats, with the children nested under iels.
	 */
	public Json jsec( Object klass, Object hint, Json... elements ) throws UiException {
		if( ( klass == null || klass instanceof IConcept || klass instanceof String ) 
		&&  ( hint == null || hint instanceof IConcept || hint instanceof String )  )
			return jcreateUiElement( "Sec", null, null, params( "clas", klass, "titl", hint ), elements );
		else
			throw new UiException( wrongParameterClass );
	}
	
	public Json jseq( Json... elements ) {
		return jcreateUiElement( "Seq", null, null, null, elements );
	}
	
	/**
	 * Same layout as jsec but with type "Seq".
	 */
	public Json jseq( Object klass, Object hint, Json... elements ) throws UiException {
		if( ( klass == null || klass instanceof IConcept || klass instanceof String ) 
		&&  ( hint == null || hint instanceof IConcept || hint instanceof String )  )
			return jcreateUiElement( "Seq", null, null, params( "clas", klass, "titl", hint ), elements );
		else
			throw new UiException( wrongParameterClass );
	}
	
	public Json jselect( String label, String... values ) {
		return jselect( label, null, false, values );
	}
	
	/**
	 * Single-choice counterpart of jlistbox: the label is kept as given, "mcho" is false, and a
	 * variant is selected when it equals selectedValue exactly.
	 */
	public Json jselect( String label, String selectedValue, boolean disabled, String... values ) 
	{
		Json ie = jcreateUiElement( "Sel", label, params( "unav", disabled ), null, null );
				
		// A null selection becomes the empty string, so only a variant whose value is "" would be
		// marked selected.
		String sv = selectedValue == null ? "" : selectedValue;
		
		ie.at( "atrs" ).set( "mcho", false );
		
		//варианты
		Json vars = Json.array();
		ie.at( "atrs" ).set( "vrts", vars );
		
		for( String value : values ) {			
			Json var = Json.object();
			var.set( "val", value );
			var.set( "sel",  sv.equals( value ) );
			vars.add( var );
		}
		
		return ie;
	}
	
	public Json jselect( String label, Json... elements ) throws UiException {
		return jselect( label, null, elements );
	}
	
	/**
	 * Options arrive here as built children, e.g. from joption, instead of plain strings.
	 */
	public Json jselect( String label, Object hint, Json... elements ) throws UiException {
		if( hint == null || hint instanceof IConcept || hint instanceof String )
			return jcreateUiElement( "Sel", label, null, params( "titl", hint ), elements );
		else
			throw new UiException( wrongParameterClass );
	}
	
	public Json jselect( String label, Object hint, boolean disabled, Json... elements ) throws UiException {
		if( hint == null || hint instanceof IConcept || hint instanceof String )
			return jcreateUiElement( "Sel", label, params( "unav", disabled ), params( "titl", hint ), elements );
		else
			throw new UiException( wrongParameterClass );
	}
	
	public Json joptgroup( String label, Json... elements ) throws UiException {
		return joptgroup( null, label, elements );
	}
	
	/**
	 * A null klass gives a null sysAttrs map, which still produces an empty sats object.
	 */
	public Json joptgroup( Object klass, String label, Json... elements ) throws UiException {
		if( klass == null || klass instanceof IConcept || klass instanceof String )
			return jcreateUiElement( "Grp", label, null, klass != null ? params( "clas", klass ) : null , elements );
		else
			throw new UiException( wrongParameterClass );
	}
	
	/**
	 * The option value and selected flag go into aats, not atrs, through jaddAdditionalAttributes.
	 */
	public Json joption( String label, String value, Object hint, boolean selected ) throws UiException {
		if( hint ==  null || hint instanceof String || hint instanceof IConcept ) {
			Json ie =  jcreateUiElement( "Opt", label, null, params( "titl", hint ), null );
			jaddAdditionalAttributes( ie, params( "val", value, "sel", selected ) );
			return ie;
		}
		else
			throw new UiException( wrongParameterClass );
	}
	
	public Json joption( String label, String value, Object hint ) throws UiException {
		return joption( label, value, hint, false );
	}
	
	public Json jspace() {
		return jcreateUiElement( "Spc", null, null, null, null );
	}
	
	public Json jtext( Object text ) throws UiException {
		return jtext( text, null );
	}
	
	/**
	 * Throws only when both parts fail: the hint is not null, not a String and not an IConcept
	 * paired with null text, and the text is neither a String nor an IConcept. For example, text
	 * "abc" with an Integer hint passes, and the hint is then stored as that number.
	 */
	public Json jtext( Object text, Object hint ) throws UiException {
		if( ( hint != null && !(hint instanceof String) && !( hint instanceof IConcept && text == null ) ) 
		&&  !( text instanceof String || text instanceof IConcept ) )
			throw new UiException( wrongParameterClass );
		return jcreateUiElement( "Lbl", null, params( "text", text ), params( "titl", hint ), null );
	}
	
	public Json jtextfield( String label ) {
		return jtextfield( label, null, false, false, false, false );
	}
	
	public Json jtextfield( String label, String text ) {
		return jtextfield( label, text, false, false, false, false );
	}
	
	public Json jtextfield( String label, String text, boolean required, boolean disabled ) {
		return jtextfield( label, text, false, required, disabled, false );
	}

	
	public Json jtextfield( String label, String text, boolean required, boolean disabled, boolean focus ) {
		return jtextfield( label, text, false, required, disabled, focus );
	}
	
	public Json jtextfield( String label, String text, boolean required ) {
		return jtextfield( label, text, false, required, false, false );
	}
	
	/**
	 * All public text field and text area builders end here; "mlin" separates the two kinds, and a
	 * null text is omitted.
	 */
	private Json jtextfield( String label, String text, boolean multiline, boolean required,
			boolean disabled, boolean focus ) {
		return jcreateUiElement( "Txt", label, 
			params( "text", text, "mlin", multiline, "need", required, "unav", disabled, "afoc", focus ),
			null, null );
	}
	
	public Json jtextarea( String label ) {
		return jtextfield( label, null, true, false, false, false );
	}
	
	public Json jtextarea( String label, String text, boolean required ) {
		return jtextfield( label, text, true, required, false, false );
	}
	
	public Json jtextarea( String label, String text, boolean required, boolean focus ) {
		return jtextfield( label, text, true, required, false, focus );
	}

	public Json jwikilink( String articleLabel ) {
		return jwikilink( articleLabel, articleLabel, null );
	}
	
	public Json jwikilink( String articleLabel, String visibleTitle ) {
		return jwikilink( articleLabel, visibleTitle, null );
	}
	
	public Json jwikilink( String articleLabel, Map<String,Object> params ) {
		return jwikilink( articleLabel, articleLabel, params );
	}
	
	/**
	 * articleLabel goes to "link" and visibleTitle becomes the label, so the one-argument form
	 * shows the article name itself.
	 */
	public Json jwikilink( String articleLabel, String visibleTitle, Map<String,Object> params ) {
		Json ie = jcreateUiElement( "Lnk", visibleTitle, 
			params( "type", "wLnk", "link", articleLabel ), null, null );
		jaddAdditionalAttributes( ie, params );
		return ie;
	}
	
	public Json jvertsplit( Json left, Json right ) {
		return jsplit( left, right, true );
	}
	
	public Json jhorsplit( Json up, Json bottom ) {
		return jsplit( up, bottom, false );
	}

	/**
	 * isVertical is stored as "ori"; jvertsplit passes true and jhorsplit false. A null side is
	 * dropped from iels, leaving one child.
	 */
	public Json jsplit( Json first, Json second, boolean isVertical ) {
		return jcreateUiElement( "Sep", null, 
			params( "ori", isVertical ), null, new Json[]{ first, second } );
	}
	
	public Json jtable( Json... rows ) throws UiException {
		// Defaults are left alignment, border 1, a black border on white, zero padding and
		// spacing, "0" height and width (which are then omitted), and a frame.
		return jtable( null, "left", 1, black, white, "0", 0, "0", "0", true, rows );
	}
	
	public Json jtable( String hint, String hAlign, int border, Color borderColor, Color backColor, String cellPadding, 
			int cellSpacing, String height, String width, boolean frame, Json... rows ) 
		throws UiException
	{
		// Alignment is compared case-insensitively through Locale.ROOT upper-casing, so "Left"
		// passes, yet the original spelling is what gets stored.
		if( !ParamChecker.equalsToSome( hAlign.toUpperCase( Locale.ROOT ), new String[]{ "CENTER", "LEFT", "RIGHT" } ) )
			throw new UiException( "Значение параметра hAlign должно быть одной их строковых констант: center, left, right" );
		
		// The parsed numbers only decide which sizes are sent; the original strings, percent sign
		// included, are what go into atrs.
		int 
			intCellPadding = checkAndGetInt( "cellPadding", cellPadding ),
			intHeight = checkAndGetInt( "height", height ),
			intWidth = checkAndGetInt( "width", width );
			
		
		// Colours are written as lowercase hex, e.g. new Color(255, 128, 0) gives "#ff8000".
		// Padding and spacing are kept when zero or more, height and width only when at least 1,
		// so "0" drops them and "50%" keeps "50%".
		return jcreateUiElement( "Tbl", null, 
			params( "alig", hAlign, "bord", border, 
				"boco", String.format( "#%02x%02x%02x", borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue() ),
				"baco", String.format( "#%02x%02x%02x", backColor.getRed(), backColor.getGreen(), backColor.getBlue() ),
				"cpad", intCellPadding >= 0 ? cellPadding : null, 
				"cspc", cellSpacing >= 0 ? cellSpacing : null, 
				"heit", intHeight >= 1 ? height : null, 
				"widt", intWidth >= 1 ? width : null, 
				"fram", frame ), 
			params( "titl", hint ),
			rows );
	}
	
	/**
	 * The default row is left and middle aligned, with a black border on a white background.
	 */
	public Json row( Json... cells ) throws UiException {
		Color
			white = new Color(255, 255, 255)
			, black = new Color(0, 0, 0)
			;
		return row( null, "left", "middle", black, white, cells );
	}
	
	public Json row( String hint, String hAlign, String vAlign, Color borderColor, Color backColor, 
			Json... cells ) 
		throws UiException 
	{
		// An empty row is refused before any alignment check; at least one cell is required.
		if( cells.length == 0 ) throw new UiException( "В строке таблицы не заданы ячейки, необходимо задать не менее 1 ячейки" );
		if( !ParamChecker.equalsToSome( hAlign.toUpperCase( Locale.ROOT ), new String[]{ "CENTER", "LEFT", "RIGHT" } ) )
			throw new UiException( "Значение параметра hAlign должно быть одной их строковых констант: center, left, right" );
		// Vertical alignment accepts middle, top, bottom or baseline in any letter case.
		if( !ParamChecker.equalsToSome( vAlign.toUpperCase( Locale.ROOT ), new String[]{ "MIDDLE", "TOP", "BOTTOM", "BASELINE" } ) )
			throw new UiException( "Значение параметра hAlign должно быть одной их строковых констант: middle, top, bottom, baseline" );
		
		return jcreateUiElement( "Row", null, 
			params( "alig", hAlign, "valg", vAlign, 
				"baco", String.format( "#%02x%02x%02x", backColor.getRed(), backColor.getGreen(), backColor.getBlue() ),
				"boco", String.format( "#%02x%02x%02x", borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue() )
				), 
			params( "titl", hint ),
			cells );
	}
	
	public Json cell( Json uiElem ) throws UiException {
		Color
			white = new Color(255, 255, 255)
			, black = new Color(0, 0, 0)
			;
		// The default cell is left and top aligned, not a header, with no fixed height or width
		// and wrapping allowed.
		return cell( null, "left", "top", black, white, false, "0", "0", false, uiElem );
	}
	
	public Json cell( String hint, String hAlign, String vAlign, Color borderColor, Color backColor, boolean header, 
			String height, String width, boolean noWrap, Json uiElem ) 
		throws UiException 
	{
		if( !ParamChecker.equalsToSome( hAlign.toUpperCase( Locale.ROOT ), new String[]{ "CENTER", "LEFT", "RIGHT" } ) )
			throw new UiException( "Значение параметра hAlign должно быть одной их строковых констант: center, left, right" );
		if( !ParamChecker.equalsToSome( vAlign.toUpperCase( Locale.ROOT ), new String[]{ "MIDDLE", "TOP", "BOTTOM", "BASELINE" } ) )
			throw new UiException( "Значение параметра hAlign должно быть одной их строковых констант: middle, top, bottom, baseline" );
		
		// As in jtable, these parse only to decide whether "heit" and "widt" are sent, which needs
		// a value of at least 1.
		int 
			intHeight = checkAndGetInt( "height", height ),
			intWidth = checkAndGetInt( "width", width );
		
		return jcreateUiElement( "Cel", null, 
			params( "alig", hAlign, "valg", vAlign, 
				"baco", String.format( "#%02x%02x%02x", backColor.getRed(), backColor.getGreen(), backColor.getBlue() ),
				"boco", String.format( "#%02x%02x%02x", borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue() ),
				"heit", intHeight >= 1 ? height : null,
				"widt", intWidth >= 1 ? width : null, 
				"head", header,
				"nwrp", noWrap
				), 
			params( "titl", hint ),
			new Json[]{ uiElem } );
	}

	/**
	 * Strips one trailing percent sign and parses the rest as a decimal int: "75%" gives 75, "120"
	 * gives 120 and "-3" gives -3, while "abc" or "" raise UiException naming the parameter.
	 */
	private int checkAndGetInt( String name, String value ) 
			throws UiException 
	{
		String tempStrVal = "";
		int intVal = 0;
		if( value.endsWith( "%" )) 
			tempStrVal = value.substring( 0, value.length() - 1 );
		else 
			tempStrVal = value;
		try { 
			intVal = Integer.parseInt( tempStrVal );
		} catch( NumberFormatException ex ) {
			throw new UiException( "Указано недопустимое значение для "+name+" - должно быть целое положительное число или процент" );
		}
		return intVal;
	}
	
	/**
	 * The cast selects the varargs overload with a null array rather than an array holding one
	 * null, so the tag gets no "iels".
	 */
	public Json jtag( String name, Map<String,Object> params ) {
		return jtag( name, params, (Json[])null );
	}
	
	public Json jtag( String name, Map<String,Object> params, Json... subElements ) {
		// The tag name is written into atrs after creation, and params become aats.
		Json ie = jcreateUiElement( "Tag", null, null, null, subElements );
		ie.at( "atrs" ).set( "name", name );
		jaddAdditionalAttributes( ie, params );
		return ie;
	}
	
	public Json jscript( String text ) {
		return jcreateUiElement( "Scr", null, params( "text", text ), null, null );
	}
	
	public Json jdatetime( String label ) {
		return jdatetime( label, null, false );
	}
	
	/**
	 * A Date value is stored as text from DataConverter.date2strNoSec, and a null value is
	 * omitted.
	 */
	public Json jdatetime( String label, Date value, boolean disabled ) {
		return jcreateUiElement( "Dtl", label, params( "val", value, "unav", disabled ), null, null );
	}
	
	public Json jdate( String label ) {
		return jdate( label, null, false );
	}
	
	/**
	 * Same layout as jdatetime; only the type code "Dat" differs, and the date text comes from the
	 * same converter.
	 */
	public Json jdate( String label, Date value, boolean disabled ) {
		return jcreateUiElement( "Dat", label, params( "val", value, "unav", disabled ), null, null );
	}
	
	public Json jtime( String label ) {
		return jtime( label, null, false );
	}
	
	public Json jtime( String label, Date value, boolean disabled ) {
		return jcreateUiElement( "Tme", label, params( "val", value, "unav", disabled ), null, null );
	}
	
	public Json jrealfield( String label ) {
		return jrealfield( label, null, false, false );
	}
	
	public Json jrealfield( String label, String value, boolean disabled ) {
		return jrealfield( label, value, disabled, false );
	}
	
	/**
	 * The value arrives as a String and is stored unchanged; this method makes no numeric check.
	 */
	public Json jrealfield( String label,  String value, boolean disabled, boolean required ) {
		return jcreateUiElement( "Num", label, 
			params( "val", value, "unav", disabled, "need", required ), null, null );
	}
	
	public Json jintfield( String label ) {
		return jintfield( label, null, false, false );
	}
	
	public Json jintfield( String label, String value, boolean disabled ) {
		return jintfield( label, value, disabled, false );
	}
	
	public Json jintfield( String label, String value, boolean disabled, boolean required ) {
		return jcreateUiElement( "Int", label, 
			params( "val", value, "unav", disabled, "need", required ), null, null );
	}
	
	public Json junfolder( String title, Json subElement ) {
		return junfolder( title, false, subElement );
	}
	
	/**
	 * The title goes to atrs as "titl", unlike other builders that put hints in sats, and "open"
	 * is always written.
	 */
	public Json junfolder( String title, boolean opened, Json subElement ) {
		return jcreateUiElement( "Det", null, params( "titl", title, "open", opened ), null, new Json[]{ subElement } );
	}
	
	/**
	 * Adds one key to sats. Elements from jcreateUiElement always have sats, so the first branch
	 * applies to them; the second builds a fresh sats for an element made elsewhere. Both paths
	 * convert the value with convertVal, and an existing key is overwritten.
	 */
	private Json jdecorateWithAttr( String name, Object value, Json ie ) {
		if( ie.has( "sats" ) ) {
			ie.at( "sats" ).set( name, convertVal( value ) );
		} else {
			Map<String,Object> paramAsMap = new HashMap<String, Object>();
			paramAsMap.put( name, value );
			Json attr = makeSomeAttributesOrEmpty( paramAsMap );
			ie.set( "sats", attr );
		}			
		
		return ie;
	}
	
	/**
	 * klass is validated like other class arguments, then stored under "clas" in sats.
	 */
	public Json jklass( Object klass, Json element ) throws UiException {
		if( klass != null && !(klass instanceof IConcept || klass instanceof String) )
			throw new UiException( wrongParameterClass );
		
		return jdecorateWithAttr( CLASS_ATTRIBUTE, klass, element );
	}
	
	public Json jid( String id, Json element ) {
		return jdecorateWithAttr( ID_ATTRIBUTE, id, element );
	}
	
	/**
	 * The pixel width is turned into a decimal string, e.g. 300 becomes "300", matching what the
	 * String overload stores.
	 */
	public Json jwidth( int widthInPixel, Json element ) {
		return jdecorateWithAttr( WIDTH_ATTRIBUTE, Integer.toString( widthInPixel ), element );
	}
	
	public Json jwidth( String width, Json element ) {
		return jdecorateWithAttr( WIDTH_ATTRIBUTE, width, element );
	}
	
	public Json jheight( int heightInPixel, Json element ) {
		return jdecorateWithAttr( HEIGHT_ATTRIBUTE, Integer.toString( heightInPixel ), element );
	}
	
	public Json jheight( String height, Json element ) {
		return jdecorateWithAttr( HEIGHT_ATTRIBUTE, height, element );
	}
	
	public Json jsplitPosition( int splitInPixel, Json element ) {
		return jdecorateWithAttr( SPLIT_POSITION_ATTRIBUTE, Integer.toString( splitInPixel ), element );
	}
	
	public Json jsplitPosition( String split, Json element ) {
		return jdecorateWithAttr( SPLIT_POSITION_ATTRIBUTE, split, element );
	}	
	
	/**
	 * Requires the concept to be an IConceptInt; any other implementation fails with
	 * ClassCastException. Its id is stored as "cid".
	 */
	public Json graphInterface( IConcept ie ) {
		return jcreateUiElement( "Grf", null, params( "cid", ((IConceptInt)ie).getId() ), null, null );
	}
	
	/** создаёт карту параметров из аргументов: name0, value0, name1, value1 etc */
	public Map<String,Object> params( Object... objs ) {
		// The assertion runs only with assertions enabled; otherwise an odd count throws
		// ArrayIndexOutOfBoundsException when the last key's value is read.
		assert( objs.length % 2 == 0 );
		
		Map<String,Object> result = new HashMap<>( objs.length / 2 );
		for( int i = 0; i < objs.length; i += 2 ) {
			Object p = objs[i+1];
			// Pairs with a null value are dropped, keys are converted with toString, and a
			// repeated key keeps its last value. For example, params("act", "", "fid", null) gives
			// {act=""}.
			if( p != null )
				result.put( objs[i].toString(), p );
		}
		
		return result;
	}

	/**
	 * Every element passes through this factory, which is why the counter grows here and nowhere
	 * else.
	 */
	private Json jcreateUiElement( String type, String label, Map<String,Object> attrs, Map<String,Object> sysAttrs,
		Json[] subElements ) 
	{
		Json 
			ie = Json.object()
			, sats = null
			, atrs = null
			;
		
		elementCount++;
		
		if( label != null ) 
			ie.set( "labl", label );
		
		// A null or empty children array leaves "iels" out; null children are skipped, so the
		// array can still end up empty.
		if( subElements != null && subElements.length > 0 ) {
			Json
				subEls = Json.array()
			;
			for( Json el : subElements )
				if( el != null ) subEls.add( el );		
			ie.set( "iels", subEls );
		}
		
		// makeSomeAttributesOrEmpty never returns null, so sats and atrs are always set, as empty
		// objects when their maps are null or empty.
		if( (sats = makeSomeAttributesOrEmpty( sysAttrs )) != null )
			ie.set( "sats", sats );
		
		ie.set( "type", type );
		
		if( (atrs = makeSomeAttributesOrEmpty( attrs )) != null )
			ie.set( "atrs", atrs );
		
		return ie;
	}
	
	private Json makeSomeAttributesOrEmpty( Map<String,Object> someAttrs ) {
		Json atrs = Json.object();
		
		// Each value is converted with convertVal, and a null or empty map gives an empty object.
		if( someAttrs != null && !someAttrs.isEmpty() ) {
			for( Map.Entry<String,Object> entry : someAttrs.entrySet() ) {
				Object val = entry.getValue();
				atrs.set( entry.getKey(), convertVal( val ) );
			}
		}
		
		return atrs;
	}

	/**
	 * Numbers and Booleans pass through unchanged, and dates become text via
	 * DataConverter.date2strNoSec. An IConcept is replaced by a fixed text, and anything else,
	 * strings included, becomes its toString.
	 */
	private Object convertVal( Object val ) {
		if( val instanceof Number ) 
			return val;
		
		if( val instanceof IConcept ) 
			return "Unsuported type for VALUE - IConcept";
		
		if( val instanceof Boolean )
			return val;

		if( val instanceof Date )
			return DataConverter.date2strNoSec( (Date)val );
		
			
		return val.toString(); //for strings too	
	}

	/**
	 * Always sets aats, since the helper returns an object even for a null map.
	 */
	private void jaddAdditionalAttributes( Json ie, Map<String,Object> params ) {
		Json aats;
		if( (aats = makeSomeAttributesOrEmpty( params )) != null )
			ie.set( "aats", aats );
	}
	
	/** для стандартного интерфейса максимально разрешённое количество элементов - 4000 */
	public boolean jmaxUISizeReached() {
		// The comparison is strictly greater than, so exactly 4000 elements still reports false.
		return elementCount > maxUIElementsCount;
	}

	public int getElementCount() {
		return elementCount;
	}
	
	/**
	 * Keys used by the decorators; CLASS_ATTRIBUTE and HINT_ATTRIBUTE match the "clas" and "titl"
	 * keys that the builders put into sats.
	 */
	public static final String 
		CLASS_ATTRIBUTE = "clas"
		, HINT_ATTRIBUTE = "titl"
		, ID_ATTRIBUTE = "id"
		, WIDTH_ATTRIBUTE = "iacpaas-width"
		, HEIGHT_ATTRIBUTE = "iacpaas-height"
		, SPLIT_POSITION_ATTRIBUTE = "iacpaas-split-position"
	;
}
