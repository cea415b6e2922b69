/*
 * Names the eight ways a relation may be filled when a concept is generated: by reference to an
 * existing concept, by a new concept, by a dependent clone, by any mix of these, or not at all.
 * Each constant overrides three text methods with literal strings, and none holds state. toString
 * gives a short code, toHumanString gives that code with a Russian gloss, and prompt gives a
 * Russian sentence stating what generation must or may do.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

/**
 * Because toString is overridden, the short codes differ from the constant names. Enum.valueOf
 * matches only names such as "LINK_ONLY", so passing "ref" to it throws IllegalArgumentException.
 */
public enum RelationRestrictorType
{
    /**
     * Only a reference to an already existing concept is allowed; short code "ref".
     */
    LINK_ONLY
            {
                @Override
                public String toString()
                {
                    return "ref";
                }

                @Override
                public String toHumanString()
                {
                    return "ref (ссылка на существующее понятие)";
                }

                @Override
                public String prompt()
                {
                    return "при порождении должна быть сделана ссылка на существующее понятие";
                }
            },
    /**
     * Generation must create a new concept with its own name or value; short code "new".
     */
    NEW_ONLY
            {
                @Override
                public String toString()
                {
                    return "new";
                }

                @Override
                public String toHumanString()
                {
                    return "new (создание нового понятия)";
                }

                @Override
                public String prompt()
                {
                    return "при порождении должно быть создано новое понятие с собственным именем или значением";
                }
            },
    /**
     * Generation must create a new concept whose name or value is a dependent clone; short code
     * "clone".
     */
    CLONE_ONLY
            {
                @Override
                public String toString()
                {
                    return "clone";
                }

                @Override
                public String toHumanString()
                {
                    return "clone (создание нового понятия-зависимого клона)";
                }

                @Override
                public String prompt()
                {
                    return "при порождении должно быть создано новое понятие с зависимо склонированным именем или значением";
                }
            },
    /**
     * Combined modes join the single codes with hyphens in the order ref, new, clone, so this one
     * ("ref-new") permits either a new concept or a reference.
     */
    LINK_NEW
            {
                @Override
                public String toString()
                {
                    return "ref-new";
                }

                @Override
                public String toHumanString()
                {
                    return "ref-new (создание нового или ссылка на существующее понятие)";
                }

                @Override
                public String prompt()
                {
                    return "при порождении может быть создано новое или сделана ссылка на существующее понятие";
                }
            },
    /**
     * Permits a reference or a dependently cloned new concept; short code "ref-clone".
     */
    LINK_CLONE
            {
                @Override
                public String toString()
                {
                    return "ref-clone";
                }

                @Override
                public String toHumanString()
                {
                    return "ref-clone (создание нового понятия-зависимого клона или ссылка на существующее понятие)";
                }

                @Override
                public String prompt()
                {
                    return "при порождении может быть создано новое понятие с зависимо склонированным именем или значением или сделана ссылка на существующее понятие";
                }
            },
    /**
     * Permits a new concept with either its own or a cloned value, but no reference; short code
     * "new-clone".
     */
    NEW_CLONE
            {
                @Override
                public String toString()
                {
                    return "new-clone";
                }

                @Override
                public String toHumanString()
                {
                    return "new-clone (создание нового понятия с собственным или склонированным значением)";
                }

                @Override
                public String prompt()
                {
                    return "при порождении может быть создано новое понятие с собственным или зависимо склонированным именем или значением";
                }
            },
    /**
     * Permits all three single modes at once; the code is "all" rather than a hyphenated list.
     */
    ALL
            {
                @Override
                public String toString()
                {
                    return "all";
                }

                @Override
                public String toHumanString()
                {
                    return "all (создание нового понятия с возможно склонированным значением или ссылка на существующее)";
                }

                @Override
                public String prompt()
                {
                    return "при порождении может быть создано новое понятие с собственным или зависимо склонированным значением или сделана ссылка на существующее";
                }
            },
    /**
     * Forbids generation entirely; unlike the other constants, its prompt does not restate the
     * code.
     */
    NONE
            {
                @Override
                public String toString()
                {
                    return "none";
                }

                @Override
                public String toHumanString()
                {
                    return "none (порождение невозможно)";
                }

                @Override
                public String prompt()
                {
                    return "порождение невозможно";
                }
            };

    /**
     * Each override returns the toString code followed by a parenthesised gloss, kept in step by
     * hand.
     */
    public abstract String toHumanString();

    public abstract String prompt();
}
