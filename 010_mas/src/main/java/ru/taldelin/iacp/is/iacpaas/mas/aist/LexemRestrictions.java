/*
 * Holds an ordered list of pairs that tie a lexeme type name to a restriction string, looked up by
 * name or by position. The pair class checks its fields late. Its two-argument constructor rejects
 * nulls, but the no-argument constructor and the setters accept any value. The getters throw
 * StorkException when a field is null or empty.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.Vector;

public class LexemRestrictions {
    public static class LexemRestriction {
        private String lexemTypeName;
        private String restriction;

        public LexemRestriction() {
            lexemTypeName = null;
            restriction = null;
        }

        public LexemRestriction(String lexemTypeName, String regularRestriction) throws StorkException {
            if(lexemTypeName == null || regularRestriction == null)
                throw new StorkException("Some of arguments are null in LexemRestriction.LexemRestriction(String, String)");
            this.lexemTypeName = lexemTypeName;
            this.restriction = regularRestriction;
        }

        /**
         * Null and empty both count as missing, so a pair built with the default constructor needs
         * both setters called before these getters succeed.
         */
        public String getLexemTypeName() throws StorkException {
            if(lexemTypeName == null)
                throw new StorkException("LexemRestriction.lexemTypeName is null in LexemRestriction.getLexemTypeName()");
            if(lexemTypeName.length() == 0)
                throw new StorkException("LexemRestriction.lexemTypeName is empty in LexemRestriction.getLexemTypeName()");
            return lexemTypeName;
        }

        public void setLexemTypeName(String lexemTypeName) {
            this.lexemTypeName = lexemTypeName;
        }

        public String getRestriction() throws StorkException {
            if(restriction == null)
                throw new StorkException("LexemRestriction.restriction is null in LexemRestriction.getLexemRestriction()");
            if(restriction.length() == 0)
                throw new StorkException("LexemRestriction.restriction is empty in LexemRestriction.getLexemRestriction()");
            return restriction;
        }

        public void setRestriction(String restriction) {
            this.restriction = restriction;
        }
    }

    private Vector<LexemRestriction> lexemRestrictions;

    public LexemRestrictions() {
        this.lexemRestrictions = new Vector<LexemRestriction>();
    }

    /**
     * Duplicate names are allowed; only a null pair is rejected.
     */
    public void addLexemRestriction(LexemRestriction restriction) throws StorkException {
        if(restriction == null)
            throw new StorkException("Lexem restriction is null in lexemRestrictions.addLexemRestriction(LexemRestriction)");
        lexemRestrictions.addElement(restriction);
    }

    /**
     * Returns the restriction of the first pair added with that name, so a later duplicate is
     * never reached, and null when none matches. It reads the fields directly and skips the getter
     * checks, so an empty restriction is returned as it is. Every stored pair needs a non-null
     * name, because equals is called on it.
     */
    public String getLexemRestriction(String lexemTypeName) {
        for(LexemRestriction rest : lexemRestrictions) {
            if(rest.lexemTypeName.equals(lexemTypeName))
                return rest.restriction;
        }
        return null;
    }

    /**
     * Throws StorkException for an index outside 0..size-1 instead of letting Vector throw.
     */
    public LexemRestriction getLexemRestriction(int index) throws StorkException {
        if(lexemRestrictions == null)
            throw new StorkException("lexemRestrictions.lexemRestrictions is null in lexemRestrictions.getLexemRestriction(int)");
        if(index >= 0 && index < lexemRestrictions.size()) {
            return lexemRestrictions.get(index);
        }
        else {
            throw new StorkException("index is out of bounds in lexemRestrictions.getLexemRestriction(int)");
        }
    }

    public int size() throws StorkException {
        if(lexemRestrictions == null)
            throw new StorkException("lexemRestrictions.lexemRestrictions is null in lexemRestrictions.size()");
        return lexemRestrictions.size();
    }
}
