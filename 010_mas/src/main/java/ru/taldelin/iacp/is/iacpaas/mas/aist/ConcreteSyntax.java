/*
 * Keeps an ordered set of concrete-syntax strings. addElement appends a string only when no equal
 * one is stored, and isConcreteSyntaxElement answers membership. Both scan the whole vector with
 * equals, so each call is linear in its size.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.Vector;

public class ConcreteSyntax {
    Vector<String> concreteSyntax;

    public ConcreteSyntax() {
        concreteSyntax = new Vector<String>();
    }

    public void addElement(String element) throws StorkException {
        boolean containsElement = false;
        for(String elem : concreteSyntax) {
            if(elem.equals(element)) {
                containsElement = true;
                break;
            }
        }
        if(!containsElement) {
            concreteSyntax.addElement(element);
        }
    }

    public boolean isConcreteSyntaxElement(String element) {
        for(String elem : concreteSyntax) {
            if(elem.equals(element))
                return true;
        }
        return false;
    }
}
