/*
 * Builds one row per attribute of an entity spec and pairs it with the entity's value, looked up
 * by the spec attribute id, then shows the title and a formatted value. Text, boolean and date
 * cells are edited in place through setValueAt, which replaces the row's attribute with a new
 * object. Other types are not editable here, and fireRowUpdated lets code that changes a row
 * elsewhere refresh just that row. The JTable given through setTable is used only to resolve the
 * selected row.
 */
package ru.seltevo.oss.kernel.entity.client.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;

/**
 * Атрибуты сущности по её спецификации: название и значение. Текст, флаг (да/нет) и дата (дд.мм.гггг)
 * правятся в самой таблице, пустое значение удаляет атрибут; остальные типы - своими редакторами.
 */
public class EntityAttributesTableModel
    extends AbstractTableModel
{
    /**
     * Types whose value column can be edited in the table; isCellEditable maps the spec
     * attribute's type code to an EntitySpecAttrType and checks it against this list.
     */
    private static final List<EntitySpecAttrType> INLINE = List.of( EntitySpecAttrType.TEXT, EntitySpecAttrType.BOOLEAN, EntitySpecAttrType.DATE );

    private final ClientContext context;
    private List<EntityAttrEntry> rows = new ArrayList<>();
    private JTable table;

    public EntityAttributesTableModel( ClientContext context )
    {
        this.context = context;
    }

    public ClientContext getContext()
    {
        return context;
    }

    public void setTable( JTable table )
    {
        this.table = table;
    }

    public void setData( List<EntityAttrEntry> rows )
    {
        // Copies the list, so later changes to the caller's list do not reach the model; getRows
        // returns this internal list itself.
        this.rows = new ArrayList<>( rows );
        fireTableDataChanged();
    }

    /**
     * Строки по атрибутам спецификации со значениями сущности; без сущности или спецификации - пусто.
     */
    public void setData( Entity entity, EntitySpec spec )
    {
        List<EntityAttrEntry> list = new ArrayList<>();
        if( entity != null && spec != null )
        {
            for( EntitySpecAttr specAttr : spec.getAttributeList() )
            {
                // An entity with no attribute map gets a null value in every row. Example: a spec
                // with three attributes and an entity holding a value only for the second gives
                // three rows, two of them with a null value shown as empty.
                EntityAttr attr = entity.getEntityAttributes() != null ? entity.getEntityAttributes().get( specAttr.getId() ) : null;
                list.add( new EntityAttrEntry( entity, specAttr, attr ) );
            }
        }
        setData( list );
    }

    public List<EntityAttrEntry> getRows()
    {
        return rows;
    }

    public EntityAttrEntry getSelectedRow()
    {
        // The view index is converted because the table may sort or filter rows; with nothing
        // selected the result is null.
        return table == null || table.getSelectedRow() < 0 ? null : rows.get( table.convertRowIndexToModel( table.getSelectedRow() ) );
    }

    /**
     * Значение строки изменено редактором атрибута.
     */
    public void fireRowUpdated( EntityAttrEntry entry )
    {
        // EntityAttrEntry does not override equals, so the entry must be the very object held in
        // the rows; any other object fires nothing.
        int index = rows.indexOf( entry );
        if( index >= 0 )
        {
            fireTableRowsUpdated( index, index );
        }
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public String getColumnName( int column )
    {
        return column == 0 ? "Атрибут" : "Значение";
    }

    @Override
    public Object getValueAt( int row, int column )
    {
        EntityAttrEntry entry = rows.get( row );
        if( column == 0 )
        {
            return entry.getSpecAttr().getTitle();
        }
        EntityAttr attr = entry.getAttr();
        if( attr instanceof EntityAttrBoolean )
        {
            // Booleans show as да/нет and dates as dd.MM.yyyy, the same forms setValueAt accepts
            // back; other values use toString, and a missing value shows empty.
            return ((EntityAttrBoolean)attr).getValue() ? "да" : "нет";
        }
        if( attr instanceof EntityAttrDate )
        {
            return TimeUtils.format( ((EntityAttrDate)attr).getValue(), "dd.MM.yyyy" );
        }
        return attr != null ? attr.toString() : "";
    }

    @Override
    public boolean isCellEditable( int row, int column )
    {
        return column == 1 && INLINE.contains( EntitySpecAttrType.getEntitySpecAttrType( rows.get( row ).getSpecAttr().getType() ) );
    }

    /**
     * Неверная дата оставляет прежнее значение.
     */
    @Override
    public void setValueAt( Object value, int row, int column )
    {
        EntityAttrEntry entry = rows.get( row );
        String text = value != null ? value.toString().trim() : "";
        // Entities that do not implement Id give 0 as the owner id of the new attribute.
        int entityId = entry.getEntity() instanceof ru.seltevo.common.model.Id ? ((ru.seltevo.common.model.Id)entry.getEntity()).getId() : 0;
        int specAttrId = entry.getSpecAttr().getId();
        // Empty or null input removes the value for any type, dates included.
        if( text.isEmpty() )
        {
            entry.setAttr( null );
        }
        else
        {
            switch( EntitySpecAttrType.getEntitySpecAttrType( entry.getSpecAttr().getType() ) )
            {
                case BOOLEAN:
                    // True for да in any letter case, for 1, or for true in any case; every other
                    // text, such as нет or yes, gives false.
                    entry.setAttr( new EntityAttrBoolean( entityId, specAttrId, text.equalsIgnoreCase( "да" ) || text.equals( "1" ) || Boolean.parseBoolean( text ) ) );
                    break;
                case DATE:
                    java.util.Date date = TimeUtils.parseDate( text, "dd.MM.yyyy" );
                    // Text that does not parse keeps the old attribute; the update event below
                    // still fires, so the cell redraws the old value.
                    if( date != null )
                    {
                        entry.setAttr( new EntityAttrDate( entityId, specAttrId, date ) );
                    }
                    break;
                default:
                    entry.setAttr( new EntityAttrText( entityId, specAttrId, Utils.maskNull( text ) ) );
                    break;
            }
        }
        fireTableRowsUpdated( row, row );
    }
}
