/*
 * Supplies a tree element's children by calling getChildren() reflectively on the model's element
 * class, and holds a name and an optional icon per element.
 */
package ru.seltevo.common.client.tree;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import ru.seltevo.common.model.Id;

/**
 * Модель дерева с отметками над элементами с кодом; дочерние элементы - getChildren() элемента.
 */
public class BGCheckTreeModel<T extends Id>
{
    private final String name;
    private final Class<T> type;

    public BGCheckTreeModel( String name, Class<T> type )
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    @SuppressWarnings( "unchecked" )
    public List<T> getChildren( T value )
    {
        try
        {
            // The method is looked up on type, not on the runtime class of value; a null list
            // becomes an empty one.
            List<T> children = (List<T>)type.getMethod( "getChildren" ).invoke( value );
            return children != null ? children : Collections.emptyList();
        }
        catch( ReflectiveOperationException e )
        {
            // A missing or failing getChildren makes the element a leaf.
            return Collections.emptyList();
        }
    }

    public boolean isLeaf( T value )
    {
        return getChildren( value ).isEmpty();
    }

    public Icon getIcon( T value )
    {
        return null;
    }
}
