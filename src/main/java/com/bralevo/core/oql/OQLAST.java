/*
 * ANTLR tree node that can carry a resolved OQL type. getText adds that type to the node text for
 * display, while getLabel and setLabel read and write the plain text.
 */
package com.bralevo.core.oql;

import antlr.CommonAST;
import antlr.Token;

public class OQLAST extends CommonAST
{
    Object OqlType = null;
    private Token token;

    public OQLAST(String text)
    {
        setText(text);
    }

    public OQLAST()
    {
    }

    public OQLAST(Token tok)
    {
        super.initialize(tok);
        token = tok;
    }

    public String getText()
    {
        // A Class type contributes its class name, so text "x" gives "x [TYPE java.lang.String]".
        // Any other type object is printed with its toString.
        if (OqlType != null)
            if (OqlType instanceof Class)
                return super.getText() + " [TYPE " + ((Class)OqlType).getName() + "]";
            else
                return super.getText() + " [TYPE " + OqlType + "]";
        else
            return super.getText();
    }

    public String getLabel()
    {
        return super.getText();
    }

    public Token getToken()
    {
        return token;
    }

    public void setLabel(String s)
    {
        setText(s);
    }
}
