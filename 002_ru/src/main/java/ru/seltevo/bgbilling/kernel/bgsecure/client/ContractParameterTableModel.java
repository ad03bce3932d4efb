/*
 * Table model for a rights set's access to contract parameters. It loads parameter rows from JSON
 * or XML, applies stored "id:read:write" rules to them and turns the edited rows back into rules.
 * Each row's read and write hold an option number: 0 means default, and getUserEditerItems spells
 * out the current default in the first option text. Only rows where at least one value differs
 * from 0 are written back.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Доступ набора прав к параметрам: параметр, чтение, запись. В колонках 1 и 2 - номер варианта из
 * getUserEditerItems(): 0 - по умолчанию, 1 - разрешено, 2 - запрещено. Значения - строки "код:чтение:запись".
 */
public class ContractParameterTableModel
    extends BGTableModel<ContractParameterTableModel.Row>
{
    /**
     * Option texts indexed by option number. The renderer and getUserEditerItems both rely on this
     * 0/1/2 order.
     */
    private static final String[] ITEMS = { "По умолчанию", "Разрешено", "Запрещено" };

    /**
     * The default-access option shown in the text of option 0; setDefault limits it to 1 or 2.
     */
    private int defaultRead = 1;
    private int defaultWrite = 1;

    public ContractParameterTableModel( String name )
    {
        super( name );
    }

    @Override
    protected void initColumns()
    {
        // The column keys title, read and write match Row's getters.
        addColumn( "Параметр", -1, 300, -1, "title", true );
        addColumn( "Чтение", 150, 150, 150, "read", false, new ItemRenderer() );
        addColumn( "Запись", 150, 150, 150, "write", false, new ItemRenderer() );
    }

    public String[] getUserEditerItems()
    {
        String[] result = ITEMS.clone();
        // With defaultRead = 1 and defaultWrite = 2, option 0 reads "По умолчанию (чтение:
        // разрешено, запись: запрещено)".
        result[0] = ITEMS[0] + " (чтение: " + ITEMS[defaultRead].toLowerCase() + ", запись: " + ITEMS[defaultWrite].toLowerCase() + ")";
        return result;
    }

    public void setDefault( int read, int write )
    {
        // Any value other than 2 becomes 1. For example, setDefault(0, 2) gives read 1 and write
        // 2.
        defaultRead = read == 2 ? 2 : 1;
        defaultWrite = write == 2 ? 2 : 1;
    }

    /**
     * Параметры из JSON: id, title.
     */
    public void setData( JSONArray parameters )
    {
        List<Row> rows = new ArrayList<>();
        for( int i = 0; i < parameters.length(); i++ )
        {
            JSONObject parameter = parameters.getJSONObject( i );
            rows.add( new Row( parameter.getInt( "id" ), parameter.optString( "title" ) ) );
        }
        // Replaces all rows, and every new row starts with read and write at 0 until setValues is
        // called.
        setData( rows );
    }

    /**
     * Параметры из XML: атрибуты id, title.
     */
    public void setData( Iterable<Element> parameters )
    {
        List<Row> rows = new ArrayList<>();
        for( Element parameter : parameters )
        {
            rows.add( new Row( Utils.parseInt( parameter.getAttribute( "id" ) ), parameter.getAttribute( "title" ) ) );
        }
        setData( rows );
    }

    /**
     * Call this after setData, because it only updates rows that already exist.
     */
    public void setValues( List<String> values )
    {
        for( Row row : getRows() )
        {
            // Rules.get returns 0 when no rule matches, so parameters without a rule go back to
            // default.
            row.read = Rules.get( values, row.id, 1 );
            row.write = Rules.get( values, row.id, 2 );
        }
        fireTableDataChanged();
    }

    /**
     * Заданные правила через запятую.
     */
    public String getValues()
    {
        List<String> result = new ArrayList<>();
        for( Row row : getRows() )
        {
            // Rows left at default (0, 0) are left out. For example, id 12 with read 1 and write 0
            // gives "12:1:0".
            if( row.read > 0 || row.write > 0 )
            {
                result.add( row.id + ":" + row.read + ":" + row.write );
            }
        }
        return Utils.toString( result );
    }

    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex )
    {
        // Only the read and write columns can be edited; the parameter title is fixed.
        return columnIndex > 0;
    }

    @Override
    public void setValueAt( Object value, int rowIndex, int columnIndex )
    {
        // Values that do not parse are stored as 0, the default option.
        int index = Utils.parseInt( String.valueOf( value ), 0 );
        if( columnIndex == 1 )
        {
            getRows().get( rowIndex ).read = index;
        }
        else if( columnIndex == 2 )
        {
            getRows().get( rowIndex ).write = index;
        }
        fireTableCellUpdated( rowIndex, columnIndex );
    }

    /**
     * Вариант доступа по его номеру.
     */
    private static class ItemRenderer
        extends DefaultTableCellRenderer
    {
        @Override
        protected void setValue( Object value )
        {
            // The number is clamped to 0..2 before lookup. For example, 5 shows "Запрещено" and
            // non-numeric text shows option 0.
            super.setValue( ITEMS[Math.max( 0, Math.min( 2, Utils.parseInt( String.valueOf( value ), 0 ) ) )] );
        }
    }

    public static class Row
    {
        private final int id;
        private final String title;
        private int read;
        private int write;

        Row( int id, String title )
        {
            this.id = id;
            this.title = title;
        }

        public String getTitle()
        {
            return title;
        }

        public int getRead()
        {
            return read;
        }

        public int getWrite()
        {
            return write;
        }
    }

    /**
     * Правило "код:чтение:запись" параметра из списка.
     */
    private static class Rules
    {
        /**
         * index selects the field after the id: 1 for read and 2 for write.
         */
        static int get( List<String> values, int id, int index )
        {
            if( values != null )
            {
                for( String value : values )
                {
                    String[] parts = value.split( ":" );
                    // The first rule whose id matches wins. A short rule such as "12:1" gives read
                    // 1 and, because it has no part at index 2, write 0.
                    if( parts.length > index && Utils.parseInt( parts[0], -1 ) == id )
                    {
                        return Utils.parseInt( parts[index], 0 );
                    }
                }
            }
            return 0;
        }
    }
}
