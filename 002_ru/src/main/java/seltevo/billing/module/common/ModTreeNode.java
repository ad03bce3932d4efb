/*
 * Tree node holding a string attribute map, a display text and three independent flags that
 * CheckTree reads: en decides whether the node's id is reported, checked is the tick, disabled
 * blocks clicks and cascades.
 */
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Узел дерева с атрибутами (id - код узла), текстом и отметкой; en - узел можно отмечать (его код входит в коды дерева).
 */
public class ModTreeNode
    extends DefaultMutableTreeNode
{
    private final Map<String, String> attributes = new HashMap<>();
    /**
     * Starts empty rather than null, so toString and CheckTree's lower-casing search work on a
     * fresh node.
     */
    private String text = "";
    private boolean en;
    private boolean checked;
    private boolean disabled;

    public void setAttribute( String name, String value )
    {
        attributes.put( name, value );
    }

    public String getAttribute( String name )
    {
        // Null when the attribute was never set.
        return attributes.get( name );
    }

    public String getText()
    {
        return text;
    }

    public void setText( String text )
    {
        this.text = text;
    }

    public boolean isEn()
    {
        return en;
    }

    public void setEn( boolean en )
    {
        this.en = en;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked( boolean checked )
    {
        this.checked = checked;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled( boolean disabled )
    {
        this.disabled = disabled;
    }

    @Override
    public String toString()
    {
        // The tree and CheckTree's renderer show this text.
        return text;
    }
}
